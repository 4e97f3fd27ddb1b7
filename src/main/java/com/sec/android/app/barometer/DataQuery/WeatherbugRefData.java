/*
 * Fetches current conditions for one coordinate from a remote XML feed and turns them into a
 * single-entry RefDataList for RefPressureQuery. Pressure and coordinates come from namespaced
 * elements under the root, and height is fixed at zero. A failure before the list is created
 * returns null, which the base class reports as a network error. A failure while reading the entry
 * leaves an empty list, which the base class treats as success.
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WeatherbugRefData extends RefPressureQuery {
	public WeatherbugRefData(Handler hdl) {
		super(hdl);
	}
	private static final String TAG = "WeatherbugRefData";   
    
    public static final String TAG_LONGITUDE = "aws:longitude";
    public static final String TAG_LATITUDE  = "aws:latitude";
    public static final String TAG_PRESSURE  = "aws:pressure";
    public static final String TAG_HEIGHT  = "height";

    public static final float mmForInch = 25.4f;
	public static final float hPaFormmHg = 1.3332237f;

	@Override
	String GetCPName() {
		return "Weatherbug";
	}
    
    @Override
    public RefDataList GetRefPressure(double longitude, double latitude) {
    	InputStream is = null;
        RefDataList items = null;
    	
        try {
        	// Here latitude comes before longitude, and Locale.ENGLISH keeps '.' as the decimal
        	// separator.
        	String req = String.format(Locale.ENGLISH, "http://YOUR_API_CODE.api.wxbug.net/getLiveWeatherRSS.aspx?ACode=YOUR_API_CODE&lat=%f&long=%f&UnitType=1&OutputType=1", latitude, longitude);
        	URL text = new URL(req);
        	Log.d(TAG, text.toString());
        	URLConnection connection = text.openConnection();
        	// 30-second connect and read timeouts end a stalled request with an IOException caught
        	// below.
        	connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            is = connection.getInputStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not expand entity references from the downloaded document
            dbf.setExpandEntityReferences(false);
            DocumentBuilder domPaser = dbf.newDocumentBuilder();
            Document xmldoc = domPaser.parse(is);
            Element root = xmldoc.getDocumentElement();
            
            // Created before any field is read, so from here on the method returns a non-null
            // list.
            items = new RefDataList();
            try {
            	RefData item = new RefData();
            	float pressure = Float.parseFloat(Util.getTagValue(TAG_PRESSURE, root));

            	item.setPressure(pressure);
            	// Height is always 0.0, whatever the reply holds.
            	item.setHeight(0.0f);
            	item.setLongitude(Float.parseFloat(Util.getTagValue(TAG_LONGITUDE, root)));
            	item.setLatitude(Float.parseFloat(Util.getTagValue(TAG_LATITUDE, root)));
        			// Added only after all three parses succeed, so a failure leaves the list
        			// empty.
        			items.add(item);
            } catch (Exception err1) {
            	Log.e(TAG, "Error in network call", err1);
            }
            
       } catch (Exception err) {
            // Catches every exception, including runtime errors from URL building or parsing, and
            // leaves items as it was.
            Log.e(TAG, "Error in network call", err);
       } finally {
        	// Closes the stream on every path once it was opened.
        	if (is != null) {
        		try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        } 

        return items;
    }    
}
