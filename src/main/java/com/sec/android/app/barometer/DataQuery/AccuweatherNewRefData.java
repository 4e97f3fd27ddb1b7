/*
 * Downloads a historical current-conditions feed as JSON and flattens it into text that alternates
 * observation times and metric pressures. It runs synchronously on the calling thread. Any
 * failure, from the connection to a missing JSON key, is logged and makes the whole result null.
 */
package com.sec.android.app.barometer.DataQuery;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccuweatherNewRefData{
	private static final String TAG = "AccuweatherRefData";
	public static final String TAG_PRESSURE_UNIT = "pres";
	public static final String STR_PRESSURE_UNIT_IN = "IN";
	public static final String STR_PRESSURE_UNIT_KPA = "kPa";

	public static final String TAG_PRESSURE = "pressure";

	public static final String TAG_LATITUDE = "lat";

	public static final String TAG_LONGITUDE = "lon";

	public static final float hPaFormmHg = 1.3332237f;
	public static final float mmForInch = 25.4f;

	public AccuweatherNewRefData(Handler tmpHandler) {
	}

	public String GetRefPressure(double lon, double lat) {
		InputStream is = null;
		// Collects the whole response, each line followed by a newline, so the JSON parser sees
		// the full body at once.
		StringBuilder buf = new StringBuilder();
		StringBuffer stMsg = new StringBuffer();

		String result = null;

		try {
			String strUrl = String.format("http://apidev.accuweather.com/currentconditions/v1/223670/historical.json?apikey=YOUR_API_KEY&language=es&details=true");
			// open a URL connection
			URL url = new URL(strUrl);
			URLConnection conn = url.openConnection();

			// Both the connect and the read give up after 30 seconds.
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);

			is = conn.getInputStream();

			BufferedReader reader = new BufferedReader(new InputStreamReader(is));

			String line;
			while ((line = reader.readLine()) != null) {
				buf.append(line + "\n");
			}

			is.close();

			// The body must be a top-level array. Each element needs LocalObservationDateTime and
			// Pressure.Metric.Value, or the getter throws and no partial text is returned.
			JSONArray ja = new JSONArray(buf.toString());
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jObj = ja.getJSONObject(i);
				String time = jObj.getString("LocalObservationDateTime");
				JSONObject jPressure = jObj.getJSONObject("Pressure");

				JSONObject jMetric = jPressure.getJSONObject("Metric");
				double metricPressure = jMetric.getDouble("Value");
				// Two entries give "t1\t1012.4\tt2\t1011.9\t", with a tab after the last value
				// too.
				stMsg.append(time).append("\t").append(metricPressure).append("\t");
			}

			Log.d(TAG, "NewAPI: " + stMsg.toString());
			result = stMsg.toString();
		}
		catch (Exception e) {
			Log.e(TAG, "Error in network call", e);
		}
		finally {
			// Closes the stream when an exception skipped the close inside the try; on success the
			// stream is closed a second time here.
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Null after any exception; an empty array yields an empty string.
		return result;
	}
}
