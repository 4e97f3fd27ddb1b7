/*
 * Holds one reference pressure point: pressure, station height, area id, distance and coordinates,
 * all public fields that default to zero. Providers fill it through setters, and toString formats
 * it as a tab-separated row with an extra value from Util.calSeaLevel.
 */
package com.sec.android.app.barometer.DataQuery;

import com.sec.android.app.barometer.Util.Util;

public class RefData {
	public float pressure = 0;
	public float height = 0;
	public int area_id = 0;
	public float distance = 0;
	public float longitude = 0;
	public float latitude  = 0; 
	
	public RefData() {}
	/**
	 * Leaves area_id, distance, longitude and latitude at zero.
	 */
	public RefData(float pressure, float height) {
		this.pressure = pressure;
		this.height = height;
	}
	
	public RefData(float pressure, float height, float longitude, float latitude) {
		this.pressure = pressure;
		this.height = height;
		this.longitude = longitude;
		this.latitude = latitude;
	}
	
	public float getPressure() {
		return pressure;
	}
	public void setPressure(float pressure) {
		this.pressure = pressure;
	}
	public float getHeight() {
		return height;
	}
	public void setHeight(float height) {
		this.height = height;
	}
	public int getArea_id() {
		return area_id;
	}
	public void setArea_id(int area_id) {
		this.area_id = area_id;
	}
	public float getDistance() {
		return distance;
	}
	public void setDistance(float distance) {
		this.distance = distance;
	}	
	public String toString() {
		StringBuffer oneLine = new StringBuffer();
		// Taken from Util.calSeaLevel(pressure, height) and written as the fifth column.
		float p0 = Util.calSeaLevel(pressure, height);
		// Columns are area_id, distance, height, pressure, p0, so area_id 7, distance 2.5, height
		// 30.0 and pressure 1005.0 give "7\t2.5\t30.0\t1005.0\t" plus p0, with no trailing tab.
		oneLine.append(area_id).append("\t");
		oneLine.append(distance).append("\t");
		oneLine.append(height).append("\t");
		oneLine.append(pressure).append("\t");
		oneLine.append(p0);
		return oneLine.toString();
	}
	public float getLongitude() {
		return longitude;
	}
	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}
	public float getLatitude() {
		return latitude;
	}
	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}
}
