/*
 * Queries a remote XML service for reference pressure points near a coordinate, and serves as the
 * concrete lookup that RefPressureQuery's worker thread calls. GetRefPressure builds the request
 * URL and opens a connection with 30-second timeouts. It parses the reply into a DOM, checks the
 * result code, and turns each srch_pt element into a RefData in a RefDataList. It returns null
 * when the reply's result is not 1 or when a failure happens before the list exists; the base
 * class reports that as a network error.
 */
package com.sec.android.app.barometer.DataQuery;

import android.os.Handler;
import android.util.Log;

import com.sec.android.app.barometer.Util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class KweatherRefData extends RefPressureQuery {
	public KweatherRefData(Handler hdl) {
		super(hdl);
	}
	private static final String TAG = "KweatherRefData";   
    
	/**
	 * XML element names in the reply: result and srch_cnt are read from the root, and the rest
	 * from each srch_pt element.
	 */
	public static final String TAG_RESULT  = "result";
	public static final String TAG_SRCH_COUNT = "srch_cnt";
	public static final String TAG_SRCH_PT = "srch_pt";
    public static final String TAG_AREAID = "area_id";
    public static final String TAG_DISTANCE = "distance";
    public static final String TAG_PRESSURE  = "pa";
    public static final String TAG_HEIGHT  = "height";

    public static final String TAG_LONGITUDE = "lon";
    public static final String TAG_LATITUDE  = "lat";

    /**
     * 25.4 millimetres make one inch, and 1.3332237 hectopascals make one millimetre of mercury.
     */
    public static final float mmForInch = 25.4f;
	public static final float hPaFormmHg = 1.3332237f;

	@Override
	String GetCPName() { return "Kweather"; }

    @Override
    public RefDataList GetRefPressure(double longitude, double latitude) {
    	RefDataList items = null;
    	InputStream is = null;
    	
        try {
        	// Locale.ENGLISH keeps '.' as the decimal separator in every device locale, and %f
        	// gives six decimals, so a longitude of 126.978 becomes "126.978000"; longitude fills
        	// lon= first.
        	String req = String.format(Locale.ENGLISH, "http://wasclp.kweather.co.kr/getXML_lonlat.php?lon=%f&lat=%f", longitude, latitude);
        	URL text = new URL(req);
        	Log.d(TAG, text.toString());
        	URLConnection connection = text.openConnection();
        	// Both timeouts are 30000 ms, so a stalled connect or read ends with a timeout
        	// IOException, caught below, instead of holding the worker thread.
        	connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            is = connection.getInputStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not expand entity references from the downloaded document
            dbf.setExpandEntityReferences(false);
            DocumentBuilder domPaser = dbf.newDocumentBuilder();
            Document xmldoc = domPaser.parse(is);
            Element root = xmldoc.getDocumentElement();

            // This log line parses both tags itself, so a result or srch_cnt value that
            // Integer.parseInt rejects throws here, before items is set, and the method returns
            // null through the RuntimeException handler.
            Log.d(TAG, "result " + Integer.parseInt(Util.getTagValue(TAG_RESULT, root))  + " srch_cnt " + Integer.parseInt(Util.getTagValue(TAG_SRCH_COUNT, root)));
            // Any result other than 1 returns null because items is still unset; srch_cnt is only
            // logged, and the entry count comes from the elements actually found.
            if (Integer.parseInt(Util.getTagValue(TAG_RESULT, root)) != 1)  return items;
            
        	items = new RefDataList();

        	// Matches srch_pt elements at any depth, in document order.
        	NodeList childCountNode = root.getElementsByTagName(TAG_SRCH_PT);
        	if (childCountNode.getLength() > 0) {
        		for (int childno = 0 ; childno < childCountNode.getLength(); childno++) {
        			Element eElement = (Element)childCountNode.item(childno);
        			RefData item = new RefData();
        			// Each parse can throw NumberFormatException, and the item is added only after
        			// all six succeed, so a partly read entry is dropped.
        			item.setArea_id(Integer.parseInt(Util.getTagValue(TAG_AREAID, eElement)));
        			item.setDistance(Float.parseFloat(Util.getTagValue(TAG_DISTANCE, eElement)));
        			item.setPressure(Float.parseFloat(Util.getTagValue(TAG_PRESSURE, eElement)));
        			item.setHeight(Float.parseFloat(Util.getTagValue(TAG_HEIGHT, eElement)));
        			item.setLongitude(Float.parseFloat(Util.getTagValue(TAG_LONGITUDE, eElement)));
        			item.setLatitude(Float.parseFloat(Util.getTagValue(TAG_LATITUDE, eElement)));
        			items.add(item);
        		}
        	}
			return items;
        	
       } catch (IOException err) {
            Log.e(TAG, "Error in IOException call", err);
	   } catch (SAXException err) {
		    Log.e(TAG, "Error in SAXException call", err );
		    err.printStackTrace();
       } catch (ParserConfigurationException err) {
    	    Log.e(TAG, "Error in ParserConfigurationException call", err );
            err.printStackTrace();
       } catch (RuntimeException err) {
    	    // An empty or non-numeric field; the entries read before it are kept.
    	    Log.e(TAG, "Error in parsing call", err );
       } finally {
        	// Runs on every exit, including the early return for a bad result code.
        	if (is != null) {
        		try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        } 

        // Reached only after a caught exception: null if it came before the list was created,
        // otherwise the entries parsed so far.
        return items;
    }    
}
