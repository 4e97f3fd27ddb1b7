/*
 * Callbacks a subject invokes when current or reference pressure changes.
 */
package com.sec.android.app.barometer.Model;

public interface BarometerObserver {
	public void updateCurrentPressure(float pressure);
	public void updateRefPressure();
}
