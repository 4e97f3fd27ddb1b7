/*
 * Runs a long barometer test: start() takes a screen-dim wake lock and, depending on the static
 * flags, queues messages on innerHandler that log the model's pressure every second, ask the
 * controller to refresh the reference pressure every ten minutes, and start worker threads that
 * fetch reference pressures per region from several weather sources into per-region log files.
 * Most handler cases queue their own next message only while isTesting is true; the pressure-log
 * case instead checks pressureLogging, and the new-API case is requeued from its worker thread.
 * stop() clears the flag, releases the lock, closes the logs and removes pending messages. As a
 * BarometerObserver it also logs each reference-pressure update.
 */
package com.sec.android.app.barometer.test;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.sec.android.app.barometer.DataQuery.AccuweatherNewRefData;
import com.sec.android.app.barometer.DataQuery.AccuweatherRefData;
import com.sec.android.app.barometer.DataQuery.BaroController;
import com.sec.android.app.barometer.DataQuery.KmaDataQuery;
import com.sec.android.app.barometer.DataQuery.KweatherRefData;
import com.sec.android.app.barometer.DataQuery.RefData;
import com.sec.android.app.barometer.DataQuery.RefDataList;
import com.sec.android.app.barometer.DataQuery.WeatherbugRefData;
import com.sec.android.app.barometer.DataQuery.WorldweatherOnlineRefData;
import com.sec.android.app.barometer.Model.BarometerModel;
import com.sec.android.app.barometer.Model.BarometerObserver;
import com.sec.android.app.barometer.R;
import com.sec.android.app.barometer.Util.Logging;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TestModule implements BarometerObserver{
	private String TAG = "TestModule";
	private Context mContext;
	private BarometerModel mBaro;
	private BaroController mControl;

	private Logging pressureLogging = null;
	private Logging referenceLogging = null;
	private Logging newApiLogging = null;

	/**
	 * Every source below is built with kmaHandler, which the constructor can pass because field
	 * initializers run before the constructor body.
	 */
	private KmaDataQuery kma;
	private KweatherRefData kweather;
	private AccuweatherRefData accweather;
	private WeatherbugRefData weatherbug;
    private AccuweatherNewRefData accnewapi;
    private WorldweatherOnlineRefData worldweather;
	private ArrayList<Region> countryList;
	private ArrayList<Region> koreaCityList;
	/**
	 * Index x in each of these lists is the log file for countryList.get(x); the worker threads
	 * rely on that alignment.
	 */
	private ArrayList<Logging> accweatherLoggings;
	private ArrayList<Logging> weatherbugLoggings;
	private ArrayList<Logging> worldweatherLoggings;
	/**
	 * Set only at the end of start() and cleared at the start of stop(); each handler case and
	 * worker reads it to decide whether to queue the next run.
	 */
	private boolean isTesting = false;
	PowerManager.WakeLock wl;

	/**
	 * 1000*60*10 = 600000 ms, i.e. ten minutes; the Kweather interval below is the same value.
	 */
	private static final int AUTO_UPDATE_REQUEST_INTERVAL = 1000*60*10;
	private static final int KWEATHER_REQUEST_INTERVAL = 1000*60*10;
	private static final int PRESSURE_LOG_REQUEST_INTERVAL = 1000;

	private static final int REQUEST_LOGGING_CURRENT_PRESSURE = 1;
	private static final int REQUEST_KWEATHER_DATA = 2;
	private static final int REQUEST_UPDATE_REF_PRESSURE = 3;
	private static final int REQUEST_ACCUWEATHER_DATA = 4;
	private static final int REQUEST_WEATHERBUG_DATA = 5;
	private static final int REQUEST_TESTING_ACCUWEATHER_NEW_API = 6;
	private static final int REQUEST_WORLDWEATHER_DATA = 7;
	/**
	 * Nothing in this class assigns these flags, so with these values only pressure logging and
	 * auto-update run; start() and stop() must test the same flags so every log opened is later
	 * closed.
	 */
	private static boolean LOGGING_PRESSURE = true;
	private static boolean LOGGING_CALCULATE_PRESSURE = false;
	private static boolean AUTOUPDATE = true;
	private static boolean LOGGING_EACH_COUNTRY_ACCUWEATHER = false;
	private static boolean LOGGING_EACH_COUNTRY_WEATHERBUG = false;
	private static boolean LOGGING_TESTING_NEW_ACCUWEATHER = false;
	private static boolean LOGGING_EACH_COUNTRY_WORLDWEATHER = false;

	/**
	 * Both handlers are created with no Looper argument, so this object must be built on a thread
	 * that has a Looper, and all handler cases run on that thread.
	 */
	public TestModule(Context ctx, BarometerModel model, BaroController control){
		mContext = ctx;
		mBaro = model;
		mBaro.registerObserver(this);
		mControl = control;
		kma = new KmaDataQuery(mContext, kmaHandler);
		kweather = new KweatherRefData(kmaHandler);
		accweather = new AccuweatherRefData(kmaHandler);
		weatherbug = new WeatherbugRefData(kmaHandler);
		accnewapi = new AccuweatherNewRefData(kmaHandler);
		worldweather = new WorldweatherOnlineRefData(kmaHandler);
		initCountryRegionList();
		initKoreaRegionList();
	}
	
	/**
	 * Reports five of the seven flags; the new-API and WorldWeatherOnline flags are not included.
	 */
	public String GetcurrentMode() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Pressure : ").append(LOGGING_PRESSURE).append("\n");
		buffer.append("AutoUpdate : ").append(AUTOUPDATE).append("\n");
		buffer.append("Accuweather : ").append(LOGGING_EACH_COUNTRY_ACCUWEATHER).append("\n");
		buffer.append("Weatherbug : ").append(LOGGING_EACH_COUNTRY_WEATHERBUG).append("\n");
		buffer.append("KMALogging : ").append(LOGGING_CALCULATE_PRESSURE);
		return buffer.toString();
	}
	
	/**
	 * Shared by every reference-data source created in the constructor. Only MESSAGE_PRESSURE is
	 * handled here; every other message is ignored.
	 */
	private final android.os.Handler kmaHandler = new android.os.Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case KmaDataQuery.MESSAGE_PRESSURE:
				Bundle b = (Bundle)msg.obj;
				float p = b.getFloat(KmaDataQuery.KEY_PRESSURE);
				// SensorManager.getAltitude treats the first argument as the sea-level pressure,
				// so alt is the height of the current sensor reading relative to the received
				// pressure p.
				float alt = SensorManager.getAltitude(p, mBaro.getCurrentPressure());
				float height = 34;
				// Reduces p to a fixed height of 34 m with the standard-atmosphere formula; for p
				// = 1013.25, (1 - 34/44330)^5.255 ≈ 0.99598, giving about 1009.18. The result only
				// goes to logcat, not to a file.
				float reCalCurrentPressure = (float) (p * Math.pow(1f - height / 44330, 5.255));
				String fileLogStr = String.format("%f\t%f\t%f\t%f\t",
						p, mBaro.getCurrentPressure(), alt, reCalCurrentPressure);
				Log.d(TAG, "kmaQuery : "+fileLogStr);
				break;
			}
		}
	};
	
	private final android.os.Handler innerHandler = new android.os.Handler(){
		@Override
		public void handleMessage(Message msg){
			float sl;
			Message rMsg;
			switch(msg.what){
			case REQUEST_LOGGING_CURRENT_PRESSURE:
				// This loop ends by itself: stopLoggingPressure() sets pressureLogging to null, so
				// the next firing neither logs nor requeues.
				if (pressureLogging != null) {
					// reference pressure reduced to sea level
					sl = (float) (mBaro.getRefPressure() / Math.pow(1
							- mBaro.getRefAltitude() / 44330, 5.255));				
					String fileLogStr = String.format("%s\t%f",
							mBaro.toString(), sl);
					pressureLogging.addLogging(fileLogStr);

					rMsg = innerHandler.obtainMessage(REQUEST_LOGGING_CURRENT_PRESSURE);
					innerHandler.sendMessageDelayed(rMsg, PRESSURE_LOG_REQUEST_INTERVAL);
				}
				break;

			case REQUEST_KWEATHER_DATA:
				Log.d(TAG, "inner 2");
				// The fetch runs on a new thread so the blocking queries stay off the handler's
				// thread; every firing starts another thread whether or not the previous one has
				// finished.
				Thread kthread = new Thread(new GetkweatherRefPressure_Run());
				kthread.start();
				if(isTesting){
					Log.d(TAG, "REQUEST_KWEATHER_DATA! one more");
					rMsg = innerHandler.obtainMessage(REQUEST_KWEATHER_DATA);
					innerHandler.sendMessageDelayed(rMsg, KWEATHER_REQUEST_INTERVAL);
				}
				break;

			case REQUEST_UPDATE_REF_PRESSURE: 
				// Runs on the handler thread; when the first message is handled after start()
				// returns, isTesting is already true and the ten-minute cycle continues.
				mControl.updateRefPressure();
				if (isTesting) {
					Log.d(TAG, "REQUEST_UPDATE_REF_PRESSURE! one more");
					rMsg = innerHandler.obtainMessage(REQUEST_UPDATE_REF_PRESSURE);
					innerHandler.sendMessageDelayed(rMsg, AUTO_UPDATE_REQUEST_INTERVAL);
				}
				break;

			case REQUEST_ACCUWEATHER_DATA:
				Log.d(TAG, "inner 4");
				Thread sthread = new Thread(new GetAccweatherRefPressure_Run());
				sthread.start();
				if(isTesting){
					Log.d(TAG, "REQUEST_ACCUWEATHER_DATA! one more");
					rMsg = innerHandler.obtainMessage(REQUEST_ACCUWEATHER_DATA);
					innerHandler.sendMessageDelayed(rMsg, AUTO_UPDATE_REQUEST_INTERVAL);
				}
				break;

			case REQUEST_WEATHERBUG_DATA:
				Log.d(TAG, "inner 5");
				Thread wthread = new Thread(new GetWeatherbugRefPressure_Run());
				wthread.start();
				if(isTesting){
					Log.d(TAG, "REQUEST_WEATHERBUG_DATA! one more");
					rMsg = innerHandler.obtainMessage(REQUEST_WEATHERBUG_DATA);
					innerHandler.sendMessageDelayed(rMsg, AUTO_UPDATE_REQUEST_INTERVAL);
				}
				break;
				
				case REQUEST_TESTING_ACCUWEATHER_NEW_API:
	                Log.d(TAG, "inner 6");
	                // No requeue here; GetNewAPITest_Run posts the next message itself once its
	                // query has finished.
	                Thread nthread = new Thread(new GetNewAPITest_Run());
	                nthread.start();
	                break;

			case REQUEST_WORLDWEATHER_DATA:
				Log.d(TAG, "inner 7");
				Thread dthread = new Thread(new GetWorldweatherRefPressure_Run());
				dthread.start();
				if(isTesting){
					Log.d(TAG, "REQUEST_WORLDWEATHER_DATA! one more");
					rMsg = innerHandler.obtainMessage(REQUEST_WORLDWEATHER_DATA);
					innerHandler.sendMessageDelayed(rMsg, AUTO_UPDATE_REQUEST_INTERVAL);
				}
				break;
				
			}
		}
	};
	/**
	 * Creates one log file per country for each enabled source, in countryList order, then
	 * staggers the first fetch of each source by 20 s so they don't query at once. Example: with
	 * only Weatherbug and WorldWeatherOnline enabled, Weatherbug starts at 0 ms and
	 * WorldWeatherOnline at 20000 ms. The shared header names five columns; the WorldWeatherOnline
	 * files use their own three-column header.
	 */
	private void startCountryLogging(){
		Message msg;
		String temp = String.format("AreaID\tDistance\tHeight\tPressure\tSeaLevel");
		long delaytime = 0;
		if(LOGGING_EACH_COUNTRY_ACCUWEATHER){
			accweatherLoggings = new ArrayList<Logging>();
			for(Region r : countryList){
				Logging l = new Logging();
				l.makeloggingFile(r.name+"_acc", true);
				l.addItemTitle(temp);
				accweatherLoggings.add(l);
			}

			msg = innerHandler.obtainMessage(REQUEST_ACCUWEATHER_DATA);
			innerHandler.sendMessageDelayed(msg, delaytime);
			delaytime += 20000;
		}

		if(LOGGING_EACH_COUNTRY_WEATHERBUG){
			weatherbugLoggings = new ArrayList<Logging>();
			for(Region r : countryList){
				Logging l = new Logging();
				l.makeloggingFile(r.name+"_weatherbug", true);
				l.addItemTitle(temp);
				weatherbugLoggings.add(l);
			}

			msg = innerHandler.obtainMessage(REQUEST_WEATHERBUG_DATA);
			innerHandler.sendMessageDelayed(msg, delaytime);
			delaytime += 20000;
		}
		
		if (LOGGING_EACH_COUNTRY_WORLDWEATHER) {
			worldweatherLoggings = new ArrayList<Logging>();
			for(Region r : countryList){
				Logging l = new Logging();
				l.makeloggingFile(r.name+"_worldweather", true);
				l.addItemTitle("ObservationTime\tLocalObsTime\tSea Level");
				worldweatherLoggings.add(l);
			}

			msg = innerHandler.obtainMessage(REQUEST_WORLDWEATHER_DATA);
			innerHandler.sendMessageDelayed(msg, delaytime);
			delaytime += 20000;
		}
	}

	/**
	 * Closes and cancels only the sources whose flag is set, matching what startCountryLogging
	 * opened; removeMessages cancels pending fetches but not a worker thread that is already
	 * running.
	 */
	private void stopCountryLogging() {
		if(LOGGING_EACH_COUNTRY_ACCUWEATHER){
			for(Logging l : accweatherLoggings){
				l.stopLogging();
			}
			innerHandler.removeMessages(REQUEST_ACCUWEATHER_DATA);
		}

		if(LOGGING_EACH_COUNTRY_WEATHERBUG){
			for(Logging l : weatherbugLoggings){
				l.stopLogging();
			}
			innerHandler.removeMessages(REQUEST_WEATHERBUG_DATA);
		}
		
		if (LOGGING_EACH_COUNTRY_WORLDWEATHER) {
			for (Logging l : worldweatherLoggings) {
				l.stopLogging();
			}
			innerHandler.removeMessages(REQUEST_WORLDWEATHER_DATA);
		}

	}

	/**
	 * Reads comma-separated lines from the raw resource: column 0 becomes the region name, columns
	 * 1 and 2 become Region's first two constructor arguments, parsed as doubles. Lines with fewer
	 * than three fields or starting with # are skipped, so "CityA,37.5,127.0" yields one region
	 * named CityA. Country regions get no Logging and code 0; their logs live in the per-source
	 * lists.
	 */
	private void initCountryRegionList(){
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			countryList = new ArrayList<Region>();
			Resources res = mContext.getResources();
			is = res.openRawResource(R.raw.list);
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			String line;
			while((line = br.readLine()) != null){
				String[] items = line.split(",");
				// A non-numeric field in column 1 or 2 still throws NumberFormatException from
				// Double.valueOf, which is not caught here.
				if(items.length < 3 || items[0].startsWith("#")){
					continue;
				}
				countryList.add(
						new Region(Double.valueOf(items[1]), Double.valueOf(items[2]), items[0], null, 0));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {
				if(is != null){
					is.close();
				}
				if(isr != null){
					isr.close();
				}
				if(br != null){
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
	}


    /**
     * Each city carries its own Logging and a numeric code that GetkweatherRefPressure_Run passes
     * to the KMA minute query; the name becomes the log file prefix.
     */
    private void initKoreaRegionList() {
        koreaCityList = new ArrayList<Region>();
		koreaCityList.add(new Region(36.214222, 126.065550, "외연도", new Logging(), 669));
    	koreaCityList.add(new Region(34.150214, 126.540080, "보길도", new Logging(), 720));
    	koreaCityList.add(new Region(37.427742, 128.159870, "안흥", new Logging(), 583));
        koreaCityList.add(new Region(37.380756, 128.660950, "정선군", new Logging(), 217));
        koreaCityList.add(new Region(34.787694, 128.725900, "서이말", new Logging(), 909));
        koreaCityList.add(new Region(37.836200, 128.018680, "두촌면", new Logging(), 522));
        koreaCityList.add(new Region(37.431608, 127.141270, "성남", new Logging(), 572));
        koreaCityList.add(new Region(37.239478, 131.867210, "독도", new Logging(), 96));
        koreaCityList.add(new Region(37.272300, 126.985300, "수원", new Logging(), 119));
        
    }
	
    /**
     * Opens one "<name>_kma" file per city with a header whose columns follow the row written by
     * GetkweatherRefPressure_Run, then queues the first Kweather fetch at once; the handler
     * repeats it every ten minutes while isTesting holds.
     */
    private void startComputePressureVerify(){		
		for (Region r : koreaCityList) {
			r.log.makeloggingFile(r.name+"_kma", true);
			String temp = String.format("KMA pressure\tInterpolation\tExpectedPressure\tExpectedPressure2\tAreaID\tDistance\tHeight\tPressure\tSeaLevel");
			r.log.addItemTitle(temp);
		}
		Message msg = innerHandler.obtainMessage(REQUEST_KWEATHER_DATA);
		msg.sendToTarget();
	}
    
	private void stopComputePressureVerify(){
		for (Region r : koreaCityList) {
			r.log.stopLogging();
		}
		innerHandler.removeMessages(REQUEST_KWEATHER_DATA);
	}
	
    
	/**
	 * Returns false without doing anything when a test is already running. isTesting is set only
	 * after every first message is queued; the handler cases read it when they run, not when
	 * queued.
	 */
	public boolean start() {
		if(!isTesting){
			PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
			// SCREEN_DIM_WAKE_LOCK keeps the screen on (dimmed) and the CPU awake for the whole
			// test; stop() releases it.
			wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
			wl.acquire();

			if(LOGGING_PRESSURE){
				startLoggingPressure();
			}
			if (AUTOUPDATE) {
				Message msg = innerHandler.obtainMessage(REQUEST_UPDATE_REF_PRESSURE);
				msg.sendToTarget();
			}
			if (LOGGING_CALCULATE_PRESSURE) {
				startComputePressureVerify();
			}

			if(LOGGING_EACH_COUNTRY_ACCUWEATHER || LOGGING_EACH_COUNTRY_WEATHERBUG || LOGGING_EACH_COUNTRY_WORLDWEATHER){
				startCountryLogging();
			}
			if (LOGGING_TESTING_NEW_ACCUWEATHER) {
				newApiLogging = new Logging();
				newApiLogging.makeloggingFile("NewAPITest", true);
				Message msg = innerHandler.obtainMessage(REQUEST_TESTING_ACCUWEATHER_NEW_API);
				innerHandler.sendMessage(msg);
			}
			isTesting = true;
		}else{
			return false;
		}
		return true;
	}

	/**
	 * Returns false when no test is running, so wl.release() is reached only after start()
	 * acquired it. isTesting is cleared first so any case or worker that runs afterwards does not
	 * queue another round.
	 */
	public boolean stop() {
		if(isTesting){
			isTesting = false;
			wl.release();
			if(LOGGING_PRESSURE){
				stopLoggingPressure();
			}
			if (LOGGING_CALCULATE_PRESSURE) {
				stopComputePressureVerify();
			}
			if (AUTOUPDATE) {
				innerHandler.removeMessages(REQUEST_UPDATE_REF_PRESSURE);
			}

			if (LOGGING_EACH_COUNTRY_ACCUWEATHER
					|| LOGGING_EACH_COUNTRY_WEATHERBUG
					|| LOGGING_EACH_COUNTRY_WORLDWEATHER) {
				stopCountryLogging();
			}
			if (LOGGING_TESTING_NEW_ACCUWEATHER) {
				newApiLogging.stopLogging();
				innerHandler.removeMessages(REQUEST_TESTING_ACCUWEATHER_NEW_API);
			}

		}else{
			return false;
		}
		return true;
	}

	/**
	 * The first sample is queued at once, after which the handler samples every second. Both files
	 * share one header; the reference file is written only by updateRefPressure().
	 */
	private void startLoggingPressure(){
		
		pressureLogging = new Logging();
		pressureLogging.makeloggingFile("pressure", true);
		String temp = String.format("Expected\tcurrent P\tAccuracy\tRef Pressure\tRef Altitude"
				+ "\tReCalculatedPressure");
		pressureLogging.addItemTitle(temp);
		Message msg = innerHandler.obtainMessage(REQUEST_LOGGING_CURRENT_PRESSURE);
		msg.sendToTarget();

		referenceLogging = new Logging();
		referenceLogging.makeloggingFile("reference", true);
		referenceLogging.addItemTitle(temp);
	}

	/**
	 * Setting the fields to null stops the one-second loop and makes updateRefPressure() skip
	 * logging.
	 */
	private void stopLoggingPressure(){
		pressureLogging.stopLogging();
		pressureLogging = null;
		referenceLogging.stopLogging();
		referenceLogging = null;
	}

	/**
	 * Current pressure is sampled by the one-second timer instead of on each update, so this
	 * callback does nothing.
	 */
	@Override
	public void updateCurrentPressure(float p) {
	}

	@Override
	public void updateRefPressure() {
		if (referenceLogging != null) {
			float sl = (float) (mBaro.getRefPressure() / Math.pow(1
					- mBaro.getRefAltitude() / 44330, 5.255));
			String fileLogStr = String.format("%s\t%f\tupdate",
					mBaro.toString(), sl);
			referenceLogging.addLogging(fileLogStr);
		}

	}

    /**
     * Queries the new API at the fixed coordinates (1.1, 1.1) on a worker thread; a null result
     * writes nothing. Posting the next message from this thread works because Handler accepts
     * messages from any thread.
     */
    private class GetNewAPITest_Run implements Runnable{

        @Override
        public void run() {
            // The next run is scheduled only while the test runs, 10 minutes after this one.
            if (newApiLogging != null) {
                String tmp = accnewapi.GetRefPressure(1.1, 1.1);
                if (tmp != null) {
                    newApiLogging.addLogging(tmp);
                }
                if (isTesting) {
                    Message rMsg = innerHandler.obtainMessage(REQUEST_TESTING_ACCUWEATHER_NEW_API);
                    innerHandler.sendMessageDelayed(rMsg, AUTO_UPDATE_REQUEST_INTERVAL);
                }
            }
            Log.d(TAG, "Get GetNewAPITest_Run Data!!");
        }
        
    }
    
	/**
	 * For each Korean city, fetches the Kweather reference list (longitude first, then latitude)
	 * and the KMA minute pressure, then writes one row to that city's file. When the list is null
	 * the row is just "Network Error" and the KMA value is dropped.
	 */
	private class GetkweatherRefPressure_Run implements Runnable {

		@Override
		public void run() {
			String item;
			for (Region r : koreaCityList) {
				RefDataList list = kweather.GetRefPressure(r.longitude, r.latitude);
				float pressure = kma.ExecuteMinuteKMAQuarry(r.kmaCode);
				if(list != null){

					// Three estimates of the city's pressure from the same reference list: by
					// interpolation at the city's position, by distance, and by calculatate1
					// against the city as a RefData point.
					double calByInterpolationPressure = CalInterpolationPressure.calByInterpolation(r.latitude, r.longitude, list);
					float calByDistance = CalExpectedPressure.calwithDistance(list);
					// The two zero arguments come first; the city's longitude and latitude are
					// narrowed to float to build the point compared against the list.
					RefData current = new RefData(0, 0, (float)r.longitude, (float)r.latitude);
					float calOneValue = CalExpectedPressure.calculatate1(current, list);
					item = String.format("%f\t%f\t%f\t%f\t%s", 
							pressure, calByInterpolationPressure, 
							calByDistance, calOneValue, list.toString());
					Log.d(TAG, item);
				}else{
					item = String.format("Network Error");
				}
				r.log.addLogging(item);
			}
			Log.d(TAG, "Get Kweather Data!!");
		}

	}
	
	/**
	 * Runs every country in order and writes to the log at the same index, so accweatherLoggings
	 * must have been filled by startCountryLogging before the first message fires.
	 */
	private class GetAccweatherRefPressure_Run implements Runnable {
		@Override
		public void run() {
			String items;
			for(int x=0; x < countryList.size(); x++){
				Region r = countryList.get(x);
				RefDataList list = accweather.GetRefPressure(r.longitude, r.latitude);
				if(list != null){
					items = String.format("%s", list.toString());
				}else{
					items = String.format("Network Error");
				}
				Logging l = accweatherLoggings.get(x);
				l.addLogging(items);
			}
			Log.d(TAG, "Get Accuweather Data!!");
		}
	}

	/**
	 * Same loop as the AccuWeather worker, writing each country's result or "Network Error" to the
	 * matching Weatherbug log.
	 */
	private class GetWeatherbugRefPressure_Run implements Runnable {
		@Override
		public void run() {
			String items;
			for(int x=0; x < countryList.size(); x++){
				Region r = countryList.get(x);
				RefDataList list = weatherbug.GetRefPressure(r.longitude, r.latitude);
				if(list != null){
					items = String.format("%s", list.toString());
				}else{
					items = String.format("Network Error");
				}
				Logging l = weatherbugLoggings.get(x);
				l.addLogging(items);
			}
			Log.d(TAG, "Get Weatherbug Data!!");
		}
	}
	/**
	 * This source returns a String rather than a RefDataList, and it is logged as returned with no
	 * "Network Error" substitution.
	 */
	private class GetWorldweatherRefPressure_Run implements Runnable {
		   @Override
		   public void run() {
		    String item;
		    for(int x=0; x < countryList.size(); x++){
		     Region r = countryList.get(x);
		     item = worldweather.GetRefPressure(r.longitude, r.latitude);
		     Logging l = worldweatherLoggings.get(x);
		     l.addLogging(item);
		    }
		    Log.d(TAG, "Get Worldweather Data!!");
		   }
		  }

}
