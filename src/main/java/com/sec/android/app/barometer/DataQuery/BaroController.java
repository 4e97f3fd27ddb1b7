/*
 * Coordinates one reference-pressure update: it finds a location, hands it to the weather source
 * chosen at construction, and turns the asynchronous reply into a model update plus a success or
 * failure message on the UI handler. updateRefPressure first tries last-known fixes; with none, it
 * asks the network provider for one fix and arms a 30-second timer as a fallback. The listener,
 * the timer and mWorkerHandler share isUpdate, which stays true while a request is pending and
 * blocks overlapping calls. Failures reach mUIHandler as MSG_FAIL_GET_REFERENCE_PRESSURE with a
 * RefPressureQuery error type in arg1.
 */
package com.sec.android.app.barometer.DataQuery;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sec.android.app.barometer.Model.BarometerModel;
import com.sec.android.app.barometer.Util.Util;

import java.util.Timer;
import java.util.TimerTask;

public class BaroController 
{
	private String TAG = "BaroController";
    private RefPressureQuery refPressureQuery;
	/**
	 * Shares the value 1 with MSG_FAIL_GET_REFERENCE_PRESSURE, but mWorkerHandler reads one and
	 * the UI handler reads the other, so they do not collide.
	 */
	static final int MSG_GET_REFERENCE_PRESSURE = 1;
	public static final int MSG_FAIL_GET_REFERENCE_PRESSURE = 1;
	public static final int MSG_SUCCESS_GET_REFERENCE_PRESSURE = 2;
	static final int MSG_GET_ALTITUDE_ACCURACY = 2;
	
	private Context mContext = null;
	private Handler mUIHandler = null;
	
	/**
	 * Set when a query or a location wait starts; cleared by every worker reply and by each
	 * failure path.
	 */
	private boolean isUpdate = false;
	private LocationManager mLocationManager = null;
	private LocationListener mLocationListener = null;
	
	private BarometerModel mBaroModel = null;
	private Timer timeoutTimer;
	private int TIMEOUT_DELAY = 30000;

	public BaroController(Context context, Handler handler, BarometerModel model)
	{
		mContext = context;
		 mUIHandler = handler;
		 mBaroModel = model;
		 
		if(Util.isUseWeatherbug()) 
		{
			// mWorkerHandler is declared below, but as an instance field initializer it already
			// exists when the constructor body runs, so the sources get a non-null handler.
			refPressureQuery = new WeatherbugRefData(mWorkerHandler);
		}
		else if(Util.isUseAccuweather()) 
		{
			refPressureQuery = new AccuweatherRefData(mWorkerHandler);
		}
		else 			 
		{
			refPressureQuery = new KweatherRefData(mWorkerHandler);
		}
		 	
		mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		mLocationListener = new BaroLocationListener();
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs BaroController, so
	 * replies are handled on that thread, which needs a Looper.
	 */
	private final Handler mWorkerHandler= new Handler(){
		public void handleMessage(Message msg) {
	           switch(msg.what){		
	   			case MSG_GET_REFERENCE_PRESSURE:
	   			{	
	   				// arg1 carries the source's error type; any value other than
	   				// ERROR_TYPE_NO_ERROR is forwarded to the UI unchanged.
	   				if(msg.arg1 == RefPressureQuery.ERROR_TYPE_NO_ERROR)
	   				{
	   					RefDataList val = (RefDataList)msg.obj;
						// A null list with no error is reported as a network failure, and an empty
						// list as not available.
						if(val == null) 
						{
							mUIHandler.obtainMessage(MSG_FAIL_GET_REFERENCE_PRESSURE, RefPressureQuery.ERROR_TYPE_NETWORK, 0, null).sendToTarget();
						}
						else if(val.getCount() >= 1)
						{
							// Only the first entry is used, even when the source returns several.
							RefData item = val.getRef(0);		
							
							// A null first entry updates nothing and sends no UI message, though
							// isUpdate is still cleared below.
							if(item != null)
							{
								mBaroModel.updateRefPressure(item.getPressure(), item.getHeight());
								
								mUIHandler.obtainMessage(MSG_SUCCESS_GET_REFERENCE_PRESSURE).sendToTarget(); 	
							}
						}
						else
						{
							mUIHandler.obtainMessage(MSG_FAIL_GET_REFERENCE_PRESSURE, RefPressureQuery.ERROR_TYPE_NOT_AVAILABLE, 0, null).sendToTarget();
						}
	   				}
	   				else
	   				{
	   					mUIHandler.obtainMessage(MSG_FAIL_GET_REFERENCE_PRESSURE, msg.arg1, 0, null).sendToTarget();
	   				}
	   				isUpdate = false;
	   			}
	   			break;
	           }
		}
	};
		
	public boolean updateRefPressure() 
	{
		boolean result = false;
		Location loc = null;
		
		if(!isUpdate)
		{
			// Fallback order is GPS, then network, then passive last-known fix; the first non-null
			// one is queried at once.
			loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			
			if(loc == null)
			{
				loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if(loc == null) 
				{
					loc = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
					if(loc == null)
					{
						
						Log.d(TAG, "Known Loc not founded!");
						if(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) 
						{
							// minTime 1 ms and minDistance 0 ask for the next fix as soon as
							// possible; the listener unregisters itself after the first one.
							mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 0, mLocationListener);
							result = true;
						}
						else
						{
							Log.d(TAG, "Not enabled");
							result = false;
						}
						if(!result)
						{
							// With the network provider off, the error type depends on
							// Util.isChinaICS: ERROR_TYPE_NO_NLP there, and ERROR_TYPE_NLP_OFF
							// otherwise.
							if(Util.isChinaICS())
							{
								Log.d(TAG,"There is no NLP");
								mUIHandler.obtainMessage(MSG_FAIL_GET_REFERENCE_PRESSURE, RefPressureQuery.ERROR_TYPE_NO_NLP, 0, null).sendToTarget();
							}
							else
							{
								mUIHandler.obtainMessage(MSG_FAIL_GET_REFERENCE_PRESSURE, RefPressureQuery.ERROR_TYPE_NLP_OFF, 0, null).sendToTarget();
							}
						}
						else
						{
							isUpdate = true;
							
							// Any earlier timer is cancelled first, so only one timeout is armed.
							if(timeoutTimer != null)
							{
								timeoutTimer.cancel();
								timeoutTimer = null;
							}
							timeoutTimer = new Timer();
							timeoutTimer.schedule(new TimeOutTimerTask(), TIMEOUT_DELAY);
						}
						// True here means only that a fix was requested; the pressure query starts
						// later, in the listener or the timer.
						return result;
					}
				}
			}
			
			// Latitude is passed first. A false return means the query could not start, and it is
			// reported as a network failure right away.
			result = refPressureQuery.getPressure(loc.getLatitude(), loc.getLongitude());
			if(!result) 
			{
				mUIHandler.obtainMessage(MSG_FAIL_GET_REFERENCE_PRESSURE, RefPressureQuery.ERROR_TYPE_NETWORK, 0, null).sendToTarget();
			}
			
			// isUpdate stays true only when the query started, so the worker reply is what clears
			// it.
			isUpdate = result;
			Log.d(TAG, "Known Loc founded! and result is "+result);
		}
		else Log.d(TAG, "already Updating");
		
		return result;
	}


	/**
	 * The timer is always cancelled, the other pending work only while isUpdate is set. Afterwards
	 * mLocationManager is null, so updateRefPressure must not be called again.
	 */
	public void destroy() 
	{
		if(timeoutTimer != null) timeoutTimer.cancel();
		if(isUpdate) 
		{
			mLocationManager.removeUpdates(mLocationListener);
			refPressureQuery.stopGetPressure();
		}
		
		mContext = null;
		mLocationManager = null;
		refPressureQuery.destroy();
	}

	/**
	 * Makes the same network-provider request as updateRefPressure, without setting isUpdate or
	 * arming the timer.
	 */
	private boolean RequestCurPosition() {
		Log.d(TAG, "RequestCurPosition");
		boolean result = true;
		
		if(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) 
		{
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 0, mLocationListener);
			result = true;
		}
		else
		{
			result = false;
			Log.d(TAG, "Not enabled");
		}
		return result;
	}

	/**
	 * Name of the source chosen in the constructor, for example "Accuweather".
	 */
	public String GetCPName() 
	{
		return refPressureQuery.GetCPName();
	}
	
	private class BaroLocationListener implements LocationListener
	{
		public void onLocationChanged(Location location) 
		{
			boolean result;
			
			// Removing the listener and the timer first makes this fix the only one used, so the
			// timeout cannot start a second query.
			if(mLocationManager != null) mLocationManager.removeUpdates(mLocationListener);
			
			if(timeoutTimer != null)
			{
				timeoutTimer.cancel();
				timeoutTimer = null;
			}
			
			// When isUpdate is false the request has already ended, and the fix is dropped.
			if(isUpdate)
			{
				result = refPressureQuery.getPressure(location.getLatitude(), location.getLongitude());
				if(!result) 
				{
					mUIHandler.obtainMessage(MSG_FAIL_GET_REFERENCE_PRESSURE, RefPressureQuery.ERROR_TYPE_NETWORK, 0, null).sendToTarget();
					isUpdate = false;
				}
			}
		}
		 
		public void onProviderDisabled(String provider) 
		{
			Log.d(TAG, "onProviderDisabled :" + provider);
		
			// The wait ends at once with ERROR_TYPE_NLP_OFF, just as when the provider was off
			// from the start.
			if(mLocationManager != null) mLocationManager.removeUpdates(mLocationListener);
			if(timeoutTimer != null)
			{
				timeoutTimer.cancel();
				timeoutTimer = null;
			}
			isUpdate = false;
			mUIHandler.obtainMessage(MSG_FAIL_GET_REFERENCE_PRESSURE, RefPressureQuery.ERROR_TYPE_NLP_OFF, 0, null).sendToTarget();
		}
		
		public void onProviderEnabled(String provider) 
		{
			Log.d(TAG, "onProviderEnabled : " + provider);
			
		}
		 
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
			Log.d(TAG, "onStatusChanged : " + provider + "," + status+","+extras.toString());
			
		}
	}
	
	private class TimeOutTimerTask extends TimerTask
	{
		/**
		 * Runs on the Timer's own thread, not the handler's, and reads and writes isUpdate and
		 * refPressureQuery from there.
		 */
		public void run()
		{
			// Once destroy has nulled mLocationManager, the fix lookup is skipped and the error
			// path below runs.
			Location location = null;
			Log.d(TAG, "Time Out!");
			
			//add timeout code
			if(mLocationManager != null)
			{
				mLocationManager.removeUpdates(mLocationListener);
				
				// Uses the same GPS, network, passive order as updateRefPressure.
				location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if(location == null) 
				{
					location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					
					if(location == null)
					{
						location = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
					}
				}
				
				if(location != null)
				{
					boolean result = refPressureQuery.getPressure(location.getLatitude(), location.getLongitude());
					if(!result) 
					{
						mUIHandler.obtainMessage(MSG_FAIL_GET_REFERENCE_PRESSURE, RefPressureQuery.ERROR_TYPE_NETWORK, 0, null).sendToTarget();
						isUpdate = false;
					}
					// When a query has started, isUpdate stays true until the worker reply.
					return;
				}
			}
			
			//error time out
			refPressureQuery.stopGetPressure();
			// No fix at all within 30 seconds ends the update with ERROR_TYPE_UNABLE_TO_FIX.
			mUIHandler.obtainMessage(MSG_FAIL_GET_REFERENCE_PRESSURE, RefPressureQuery.ERROR_TYPE_UNABLE_TO_FIX, 0, null).sendToTarget();
			isUpdate = false;
		}
	}
}
