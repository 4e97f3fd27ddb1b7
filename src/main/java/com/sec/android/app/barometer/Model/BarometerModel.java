/*
 * Turns pressure sensor readings into a smoothed current pressure and an altitude, and pushes
 * changes to registered observers. The sensor listener is active between start and stop. It feeds
 * each reading into a five-sample window whose median becomes the current pressure, and only a
 * changed median recomputes altitude and notifies. Altitude is the barometric height relative to a
 * reference pressure, plus a reference altitude. The constructor loads that pair and its update
 * time from default shared preferences, and stop or saveData writes them back. Changing the
 * reference recomputes altitude and sends a separate reference notification.
 */
package com.sec.android.app.barometer.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class BarometerModel implements BarometerSubject {

	private static final String TAG = "BarometerModel";

	private Context mCtx;

	private static final String PREF_REF_PRESSURE = "REF_PRESSURE";
	private static final String PREF_REF_ALTITUDE = "REF_ALTITUDE";
	private static final String PREF_LAST_PRESSURE_UPDATE_TIME = "Last_Pressure_update_time";

	private SensorManager mSensorManager;
	private float mAltitudeFromPressure = 0;
	/**
	 * Written only in updateAltitude, where it is always set equal to mAltitudeFromPressure.
	 */
	private float mExpectedAlt = 0;
	private float mCurrentPressure = 0;
	/**
	 * Starts at the standard atmosphere, 1013.25 hPa, until a stored or supplied reference
	 * replaces it.
	 */
	private float mRefPressure = SensorManager.PRESSURE_STANDARD_ATMOSPHERE;
	private float mRefAltitude = 0;

	/**
	 * Wall-clock time in ms of the last updateRefPressure; 0 means reset or never set, and
	 * getAccuracy measures from it.
	 */
	private long mLastPressureUpdateTime = 0;

	private static final int MAX_SIZE_PRESSURE_LIST = 5;
	private ArrayList<Float> mPressureList;

	private ArrayList<BarometerObserver> observers;

	@Override
	public void registerObserver(BarometerObserver o) {
		// Duplicates are not checked, so an observer added twice is notified twice.
		observers.add(o);
	}

	@Override
	public void removeObserver(BarometerObserver o) {
		// Removes only the first occurrence; an observer that is not registered is ignored.
		int i = observers.indexOf(o);
		if (i >= 0) {
			observers.remove(i);
		}
	}

	@Override
	public void notifyCurrentPressure() {
		for (int i = 0; i < observers.size(); i++) {
			BarometerObserver observer = observers.get(i);
			observer.updateCurrentPressure(mCurrentPressure);
		}
	}

	@Override
	public void notifyRefPressureUpdated() {
		for (int i = 0; i < observers.size(); i++) {
			BarometerObserver observer = observers.get(i);
			observer.updateRefPressure();
		}
	}

	public BarometerModel(Context ctx) {
		mCtx = ctx;
		observers = new ArrayList<BarometerObserver>();
		// Preferences are read before any sensor data arrives, so the first altitude already uses
		// the stored reference.
		loadPref();
		mSensorManager = (SensorManager) mCtx.getSystemService(mCtx.SENSOR_SERVICE);
		mPressureList = new ArrayList<Float>();
	}

	public void start() {
		// The registration result is only logged; checkSensorAvailable can tell beforehand whether
		// a pressure sensor exists.
		boolean result = mSensorManager.registerListener(mPressureListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_UI);
		Log.d(TAG, "register result is " + result);
	}

	public void stop() {
		mSensorManager.unregisterListener(mPressureListener);
		// Saving here persists any reference that was set while the listener was running.
		saveData();
	}

	public void destroy() {
		observers.clear();
		mCtx = null;
		mPressureList.clear();
	}

	private void loadPref() {
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(mCtx);
		mRefPressure = mPref.getFloat(PREF_REF_PRESSURE, SensorManager.PRESSURE_STANDARD_ATMOSPHERE);
		mRefAltitude = mPref.getFloat(PREF_REF_ALTITUDE, 0);
		mLastPressureUpdateTime = mPref.getLong(PREF_LAST_PRESSURE_UPDATE_TIME, 0);
	}

	public void saveData() {
		SharedPreferences mPref = PreferenceManager
				.getDefaultSharedPreferences(mCtx);
		SharedPreferences.Editor ed = mPref.edit();
		ed.putFloat(PREF_REF_PRESSURE, mRefPressure);
		ed.putFloat(PREF_REF_ALTITUDE, mRefAltitude);
		ed.putLong(PREF_LAST_PRESSURE_UPDATE_TIME, mLastPressureUpdateTime);
		// commit writes synchronously and returns a success flag, which is ignored here.
		ed.commit();
	}

	private void updateCurPressure(float current) {
		// Drops the oldest sample once the window holds five, so at most five readings are kept.
		if (mPressureList.size() >= MAX_SIZE_PRESSURE_LIST)
			mPressureList.remove(0);

		mPressureList.add(current);

		Float[] array = new Float[mPressureList.size()];
		mPressureList.toArray(array);
		Arrays.sort(array);

		// Index length/2 picks the middle of an odd count and the upper of the two middle values
		// of an even count. For example, [1011, 1009, 1010] sorts to [1009, 1010, 1011] and gives
		// 1010, while [1000, 1002] gives 1002.
		int center = array.length / 2;
		float medianPressure = array[center];

		// Floats are compared exactly; an unchanged median skips the altitude work and the
		// notifications.
		if (medianPressure != mCurrentPressure) {
			mCurrentPressure = medianPressure;
			updateAltitude();
			notifyCurrentPressure();
		}
	}

	private void updateAltitude() {
		// getAltitude applies the standard barometric formula relative to mRefPressure, so a
		// reference of 1013.25 and a current 1001.3 give about 100; the stored reference altitude
		// is then added.
		mAltitudeFromPressure = SensorManager.getAltitude(mRefPressure, mCurrentPressure) + mRefAltitude;
		mExpectedAlt = mAltitudeFromPressure;
	}

	private SensorEventListener mPressureListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// values[0]: Atmospheric pressure in hPa (millibar)
			float[] value = event.values;
			updateCurPressure(value[0]);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	public float getRefPressure() {
		return mRefPressure;
	}
	
	public float getRefAltitude(){
		return mRefAltitude;
	}
	
	public void updateRefPressure(float SeaLevelPressure)
	{
		// A sea-level pressure implies a reference altitude of 0.
		updateRefPressure(SeaLevelPressure, 0.0f);
	}

	public void updateRefPressure(float refPressure, float refHeight) {
		Calendar c = Calendar.getInstance();
		mLastPressureUpdateTime = c.getTimeInMillis();
		this.setRefPressure(refPressure, refHeight);
	}

	public void resetRefPressure() {
		this.mLastPressureUpdateTime = 0;
		// Setting the timestamp to 0 makes getAccuracy count the hours since the epoch.
		this.setRefPressure(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, 0);
	}

	private void setRefPressure(float refPressure, float refHeight) {
		mRefPressure = refPressure;
		mRefAltitude = refHeight;
		Log.d(TAG, "Ref updated");

		updateAltitude();
		// Only reference observers are told here, even though the altitude changed;
		// current-pressure observers are not notified again.
		notifyRefPressureUpdated();
	}

	public float getAltitudeFromPressure() {
		return this.mAltitudeFromPressure;
	}

	public float getCurrentPressure() {
		return this.mCurrentPressure;
	}

	public float getExpectedAltitude() {
		return this.mExpectedAlt;
	}

	public long getLastPressureUpdateTime() {
		return mLastPressureUpdateTime;
	}

	public static boolean checkSensorAvailable(Context ctx) {
		SensorManager mSensorManager = (SensorManager) ctx.getSystemService(ctx.SENSOR_SERVICE);
		Sensor s = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

		return s == null ? false : true;
	}

	@Override
	public String toString() {
		StringBuffer line = new StringBuffer();
		line.append(mExpectedAlt).append("\t");
		line.append(mCurrentPressure).append("\t");
		line.append(getAccuracy()).append("\t");
		line.append(mRefPressure).append("\t");
		line.append(mRefAltitude);

		return line.toString();
	}

	public float getAccuracy() {
		Calendar c = Calendar.getInstance();
		long currentTime = c.getTimeInMillis();
		// Integer division truncates to whole hours, so 2.5 hours since the update gives 2 and an
		// accuracy value of 15 + 20 = 35.
		int hour = (int) ((currentTime - mLastPressureUpdateTime) / 1000 / 3600);
		float acc = 15 + 10 * hour;
		return acc;
	}

}
