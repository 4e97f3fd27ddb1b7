/*
 * Holds a named location's latitude and longitude together with the Logging instance and integer
 * code given at construction.
 */
package com.sec.android.app.barometer.test;

import com.sec.android.app.barometer.Util.Logging;

class Region {
	public String name;
	public double latitude;
	public double longitude;
	public Logging log;
	public int kmaCode;

	public Region(double latitude, double longitude, String name, Logging log,
			int code) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.name = name;
		this.log = log;
		this.kmaCode = code;
	}
}
