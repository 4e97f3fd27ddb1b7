/*
 * Fetches a reference air pressure for a location in two network steps. GetRefPressure first
 * resolves the coordinates to a place id through the Flickr places API (GetWOEID) and stores it in
 * mWOEID. It then reads the Yahoo weather feed for that id (GetYahooData). Both steps stream XML
 * through a pull parser over a connection with 3-second connect and read timeouts. A failure in
 * either step makes GetRefPressure return null; otherwise it returns a one-item list holding the
 * pressure converted to hPa.
 */
package com.sec.android.app.barometer.DataQuery;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class YahooRefData extends RefPressureQuery {

	/**
	 * Holds the place id and name read from one place element; GetWOEID fills only those two
	 * fields, so the coordinates keep their 0.0 defaults.
	 */
	public static class WOEID_Data {
		public int mWOEID = 0;
		public double mLatitude = 0.0;
		public double mLongitude = 0.0;
		public String mAreaName = "";

		public String toString() {
			String strRes = "";
			strRes = "[" + mWOEID + "," + mAreaName + "," + mLatitude + "," + mLongitude + "]";
			return strRes;
		}
	}

	private WOEID_Data mWOEID = null;
	private Yahoo_Data mYahooData = null;
	private static final String TAG = "YahooRefValue";

	public YahooRefData(Handler hdl) {
		super(hdl);
	}

	private WOEID_Data GetWOEID(double latitude, double longitude) {
		WOEID_Data resData = null;
		String strTemp = "";
		try {
			String strUrl = "http://api.flickr.com/services/rest/?method=flickr.places.findByLatLon&api_key=YOUR_FLICKR_API_KEY&lat=%f&lon=%f";
			// Locale.ENGLISH keeps a decimal point in %f whatever the device locale, so 37.5
			// becomes 37.500000 rather than 37,500000.
			strUrl = String.format(Locale.ENGLISH, strUrl, latitude, longitude);
			URL url;

			url = new URL(strUrl);
			XmlPullParserFactory parserCreator;

			parserCreator = XmlPullParserFactory.newInstance();
			XmlPullParser parser = parserCreator.newPullParser();

			URLConnection connection = url.openConnection();
			connection.setReadTimeout(3000);
			connection.setConnectTimeout(3000);
			parser.setInput(connection.getInputStream(), null);

			int parserEvent = parser.getEventType();
			String tag;
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					// Each place element replaces resData, so when the response lists several
					// places the last one wins.
					if (tag.compareTo("place") == 0) {
						strTemp = parser.getAttributeValue(null, "woeid");
						resData = new WOEID_Data();
						resData.mWOEID = Integer.parseInt(strTemp);

						resData.mAreaName = parser.getAttributeValue(null, "name");
						Log.d(TAG, resData.toString());

					}
					
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					break;
				case XmlPullParser.TEXT:
					tag = parser.getName();
					break;
				}
				parserEvent = parser.next();
			}
		} catch (Exception e) {
			// Any failure, including a missing or non-numeric woeid attribute, is only logged; the
			// method then returns whatever resData held at that point, which may be null.
			Log.e(TAG, "Error in network call", e);
		}

		return resData;
	}

	/**
	 * mWOEID must be set first, as GetRefPressure does. An I/O or XML error returns what was
	 * read so far; a missing attribute or a bad number returns null.
	 */
	public Yahoo_Data GetYahooData() {
		Yahoo_Data resData = null;

		boolean isTTLTag = false;
		boolean islastBuildDateTag = false;

		try {
			String strUrl = "http://weather.yahooapis.com/forecastrss?w=%d";
			strUrl = String.format(Locale.ENGLISH, strUrl, mWOEID.mWOEID);
			Log.d(TAG, strUrl);

			URL url;

			url = new URL(strUrl);
			XmlPullParserFactory parserCreator;

			parserCreator = XmlPullParserFactory.newInstance();
			XmlPullParser parser = parserCreator.newPullParser();

			URLConnection connection = url.openConnection();
			connection.setReadTimeout(3000);
			connection.setConnectTimeout(3000);
			parser.setInput(connection.getInputStream(), null);

			int parserEvent = parser.getEventType();
			String tag;
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if (tag != null && tag.compareTo("yweather:atmosphere") == 0) {

						if (resData == null) {
							resData = new Yahoo_Data();
						}
						// Only the raw number is stored here. The unit comes from the
						// yweather:units element and is applied only in gethPaPressure, so the two
						// elements may arrive in either order.
						resData.setPressure(Float.parseFloat(parser.getAttributeValue(null, "pressure")));
					}
					if (tag != null && tag.compareTo("yweather:condition") == 0) {

						if (resData == null) {
							resData = new Yahoo_Data();
						}
						resData.mTemperature = Integer.parseInt(parser.getAttributeValue(null, "temp"));
					}
					if (tag != null && tag.compareTo("yweather:units") == 0) {

						if (resData == null) {
							resData = new Yahoo_Data();
						}
						
						// Only the exact value "in" marks inches of mercury; any other unit string
						// is treated as hPa.
						if(parser.getAttributeValue(null, "pressure").compareTo("in") == 0)
						{
							resData.mIshPa = false;
						}
						else
						{
							resData.mIshPa = true;
						}
					}

					// The ttl and lastBuildDate flags only mark when the parser is inside those
					// elements, so that their text can be logged; they do not affect the result.
					if (tag != null && tag.compareTo("ttl") == 0) {
						isTTLTag = true;
					}
					if (tag != null && tag.compareTo("lastBuildDate") == 0) {
						islastBuildDateTag = true;
					}

					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();

					if (tag != null && tag.compareTo("ttl") == 0) {
						isTTLTag = false;
					}
					if (tag != null && tag.compareTo("lastBuildDate") == 0) {
						islastBuildDateTag = false;
					}

					break;
				case XmlPullParser.TEXT:
					tag = parser.getName();
					if (isTTLTag) {
						Log.d(TAG, "XmlPullParser.TEXT = <" + tag + ">" + parser.getText());
					}
					if (islastBuildDateTag) {
						Log.d(TAG, "XmlPullParser.TEXT = <" + tag + ">" + parser.getText());
					}

					break;
				}
				parserEvent = parser.next();
			}
		} catch (IOException e) {
			Log.e(TAG, "Error in IOException call", e);

		} catch (XmlPullParserException e) {
			Log.e(TAG, "Error in XmlPullParserException call", e);
			e.printStackTrace();
		} catch (RuntimeException e) {
			Log.e(TAG, "Error in parsing call", e);
			resData = null;
		}

		return resData;
	}

	@Override
	public RefDataList GetRefPressure(double longitude, double latitude) {
		RefDataList items = null;
		// The method receives longitude first, but GetWOEID takes latitude first, so the arguments
		// are passed here in the opposite order.
		mWOEID = GetWOEID(latitude, longitude);
		if (mWOEID == null) {
			Log.d(TAG, "mWOEID is null");
		} else {
			// GetYahooData reads mWOEID, so it runs only after the lookup above has produced a
			// non-null id.
			mYahooData = GetYahooData();
			if (mYahooData == null) {
				Log.d(TAG, "mYahooData is null");
			} else {
				Log.d(TAG, mYahooData.toString());
				
				items = new RefDataList();
				
				// For example, a feed giving 29.92 in inches yields about 29.92 × 25.4 × 1.3332 ≈
				// 1013.2 hPa here, while a feed already in hPa passes through unchanged.
				RefData item = new RefData(mYahooData.gethPaPressure(), 0);
				items.add(item);
			}
		}
		return items;
	}


	@Override
	String GetCPName() {
		// Fixed label identifying this source.
		return "Yahoo";
	}

}
