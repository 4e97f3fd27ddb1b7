/*
 * Converts reference readings into an n-by-3 table of latitude, longitude and sea-level pressure,
 * one row per reference in list order, using the same sea-level conversion as the other
 * calculators.
 */
package com.sec.android.app.barometer.test;

import com.sec.android.app.barometer.DataQuery.RefData;
import com.sec.android.app.barometer.DataQuery.RefDataList;
import com.sec.android.app.barometer.Util.Util;

public class CalInterpolationPressure {
	public static double calByInterpolation(double latitude, double longitude, RefDataList items) {
		double result = 0;
		double[][] data = new double[items.getCount()][3];
		for(int x = 0; x < items.getCount(); x++)
		{
			RefData item = items.getRef(x);
			data[x][0] = item.latitude;
			data[x][1] = item.longitude;
			data[x][2] = Util.calSeaLevel(item.getPressure(), item.height);
		}
		return result;
	}
}
