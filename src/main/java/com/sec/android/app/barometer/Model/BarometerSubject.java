/*
 * Registration and notification contract for objects that push pressure changes to observers.
 */
package com.sec.android.app.barometer.Model;

public interface BarometerSubject {
	public void registerObserver(BarometerObserver o);

	public void removeObserver(BarometerObserver o);

	public void notifyCurrentPressure();
	
	public void notifyRefPressureUpdated();
}
