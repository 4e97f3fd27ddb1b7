/*
 * Asks an Accuweather widget endpoint for the weather at a latitude and longitude, parses the XML
 * reply with DOM and converts its pressure to hPa as a single RefData entry. It is one of the
 * RefPressureQuery sources BaroController can pick, and GetRefPressure blocks the calling thread
 * for up to 30 seconds per timeout. The reply's own lat and lon tags, not the requested values,
 * are stored with the result.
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

public class AccuweatherRefData extends RefPressureQuery {
	private static final String TAG = "AccuweatherRefData";
	public static final String TAG_PRESSURE_UNIT = "pres";
	public static final String STR_PRESSURE_UNIT_IN = "IN";
	public static final String STR_PRESSURE_UNIT_KPA = "kPa";

	public static final String TAG_PRESSURE = "pressure";

	public static final String TAG_LATITUDE = "lat";

	public static final String TAG_LONGITUDE = "lon";

	/**
	 * hPa in one mmHg; together with mmForInch it turns inches of mercury into hPa.
	 */
	public static final float hPaFormmHg = 1.3332237f;
	public static final float mmForInch = 25.4f;

	public AccuweatherRefData(Handler tmpHandler) {
		super(tmpHandler);
	}

	@Override
	String GetCPName() {
		// Source name that BaroController.GetCPName passes on.
		return "Accuweather";
	}

	@Override
	public RefDataList GetRefPressure(double lon, double lat) {
		InputStream is = null;
		RefDataList result = null;

		try {
			// Locale.ENGLISH keeps a dot as the decimal separator in the coordinates, and %f
			// prints six decimals, so 37.5 becomes 37.500000. Latitude goes first in the query
			// although the method takes lon first.
			String strUrl = String.format(Locale.ENGLISH, "http://samsungmobile.accu-weather.com/widget/samsungmobile/weather-data.asp?metric=0&latitude=%f&longitude=%f&langid=1", lat, lon);
			// open a URL connection
			URL url = new URL(strUrl);
			URLConnection conn = url.openConnection();
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);
			is = conn.getInputStream();

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keep the parser from resolving external entities where it supports these features
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException pce) {
				// the parser does not know these features
			}
			DocumentBuilder domPaser = dbf.newDocumentBuilder();
			Document xmldoc = domPaser.parse(is);
			Element root = xmldoc.getDocumentElement();

			// From here on a parse failure leaves an empty list instead of null. A missing or
			// malformed pressure tag returns a list with count 0, while a failure before this line
			// returns null.
			result = new RefDataList();
			RefData newData = new RefData();

			float refPressure = Float.parseFloat(Util.getTagValue(TAG_PRESSURE, root));

			String strHPressureUnit = Util.getTagValue(TAG_PRESSURE_UNIT, root);
			if (strHPressureUnit.equalsIgnoreCase(STR_PRESSURE_UNIT_IN)) {
				// Inches to hPa: 29.92 in × 25.4 = 759.97 mmHg, and × 1.3332237 ≈ 1013.2 hPa.
				refPressure = mmForInch * refPressure * hPaFormmHg;
			}
			else {
				// Any unit other than IN is taken as kPa: 101.3 kPa × 10 = 1013 hPa.
				refPressure *= 10;
			}

			newData.setPressure(refPressure);
			// Height is fixed at 0 for this source; BaroController passes it on to
			// BarometerModel.updateRefPressure.
			newData.setHeight(0);
			newData.setLongitude(Float.parseFloat(Util.getTagValue(TAG_LONGITUDE, root)));
			newData.setLatitude(Float.parseFloat(Util.getTagValue(TAG_LATITUDE, root)));
			result.add(newData);
		}
		catch (Exception e) {
			Log.e(TAG, "Error in network call", e);
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}
}
