/*
 * Shows a barometer screen with a rotating gauge handle, pressure and estimated altitude drawn
 * from digit images, and an accuracy line. BarometerModel calls the BarometerObserver methods,
 * which only post messages to mUIHandler. That handler reads the model and redraws on the UI
 * thread, and the accuracy message reposts itself every ten minutes between onStart and onStop.
 * The refresh button starts a chain of dialogs (network, extra charge, accuracy, location consent)
 * that ends in BaroController requesting a reference pressure; its failures come back through
 * mMsgHandler as dialogs or toasts. Units live in the default SharedPreferences and are reread
 * whenever either unit key changes.
 */
package com.sec.android.app.barometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.android.app.barometer.DataQuery.BaroController;
import com.sec.android.app.barometer.DataQuery.RefPressureQuery;
import com.sec.android.app.barometer.Model.BarometerModel;
import com.sec.android.app.barometer.Model.BarometerObserver;
import com.sec.android.app.barometer.Util.Util;
import com.sec.android.app.barometer.test.TestModule;

import java.util.ArrayList;
import java.util.Calendar;

public class SimpleBaroActivity extends Activity implements
	BarometerObserver, SharedPreferences.OnSharedPreferenceChangeListener{

	private static final String TAG = "SimpleBaro";

	static final int UNIT_PRESSURE_MB = 0;
	static final int UNIT_PRESSURE_INHG = 1;
	static final int UNIT_HEIGHT_METER = 0;	
	static final int UNIT_HEIGHT_FEET = 1;

	/**
	 * Feet per metre; a model altitude in metres is multiplied by it when the feet unit is chosen.
	 */
	static final float feetformm = 3.28084f;
	/**
	 * Inches of mercury per millibar, so 1013 mb becomes about 29.91 inHg.
	 */
	static final float inHgformmb = 0.0295301f;
	
	/* accuracy threshold (m); at or above it the altitude is hidden */
	private static int MAX_ACCURACY = 50; // 50 m  

	/* rotation degrees per pressure unit of the gauge handle */
	private static float DEGREE_UNIT_MB =  2.5428572f;
	/**
	 * onCreate replaces both degree units according to screen density before any handle angle is
	 * computed.
	 */
	private static float DEGREE_UNIT_INHG =  92.0f ;
	
	private BaroController mBaroWorker;

	/**
	 * Both units are 0 or 1, matching the UNIT_* constants, and are parsed from string
	 * preferences.
	 */
	private int current_height_unit = 0;
	private int current_pressure_unit = 0;
	
	private BarometerModel mBaroModel = null;
									
	static final int MENU_LOGGING = 11;
	static final int MENU_SETTINGS = 12;
	
	/**
	 * what codes handled by mUIHandler; MESSAGE_UPDATE_ACCURACY also reschedules itself.
	 */
	static final int MESSAGE_TOAST = 0;
	static final int MESSAGE_UPDATE_CURRENT_PRESSURE = 1;
	static final int MESSAGE_UPDATE_ACCURACY = 2;
	/**
	 * Keys in the default SharedPreferences that record which one-time dialogs were acknowledged
	 * and when the hidden-altitude warning was last shown.
	 */
	static final String PREF_FIRST_LAUNCH = "FirstLaunch";
	static final String PREF_ALLOW_TO_USE_LOCATION = "AllowToUseLocation";
	static final String PREF_ACCURACY_WARNNING_OFF = "AccuracyWarnningOff";
	static final String PREF_EXTRA_CHARGE_WARNNING = "ExtraChargeWarnning";
	static final String PREF_ACCURACY_INVISABLE_WARNING_TIME = "AccuracyInvisableWarningTime";

	/* accuracy warnning dialog */
	private final int UPDATE_ACCURACY_WARRNING_INTERVAL = 24*60*60; //sec ( one day)
	/* accuracy update interval */
	private final int ACCURACY_UPDATE_INTERVAL = 10*60; //sec (10 min )
	/* minimum time between two warnings about the hidden altitude */
	private final int ACCURACY_INVISABLE_WARNNING_INTERVAL = 10*60; //sec 

	/**
	 * Dial ranges in millibar, highest first. Row i pairs with image i of range_img_portrait and
	 * range_img_landscape, so the tables must keep the same length and order. Neighbouring rows
	 * share a boundary value.
	 */
	private int[][] baro_range_mb = {{960,1070},{850,960},{740,850},{630,740},{520,630}};
	private int[] range_img_portrait = {R.drawable.barometer_img_bg_960, 
		R.drawable.barometer_img_bg_850, R.drawable.barometer_img_bg_740, 
		R.drawable.barometer_img_bg_630, R.drawable.barometer_img_bg_520};
	
	private int[] range_img_landscape = {R.drawable.barometer_img_bg_horizon960, 
		R.drawable.barometer_img_bg_horizon850, R.drawable.barometer_img_bg_horizon740, 
		R.drawable.barometer_img_bg_horizon630, R.drawable.barometer_img_bg_horizon520};
	
	/**
	 * inHg dial ranges in the same order and count as baro_range_mb, so currentRange indexes
	 * either table.
	 */
	private int[][] baro_range_inhg = {{28,31},{25,28},{22,25},{19,22},{16,19}};
	private int[] range_img_portrait_inhg = {R.drawable.barometer_img_bg_inhg_28, 
		R.drawable.barometer_img_bg_inhg_25, R.drawable.barometer_img_bg_inhg_22, 
		R.drawable.barometer_img_bg_inhg_19, R.drawable.barometer_img_bg_inhg_16};
	
	private int[] range_img_landscape_inhg = {R.drawable.barometer_img_bg_inhg_horizon28, 
		R.drawable.barometer_img_bg_inhg_horizon25, R.drawable.barometer_img_bg_inhg_horizon22, 
		R.drawable.barometer_img_bg_inhg_horizon19, R.drawable.barometer_img_bg_inhg_horizon16};
	

	/**
	 * Active range table and dial images, chosen by initViews from orientation and pressure unit.
	 */
	private int[][] baro_range = baro_range_mb;
	private int[] range_img = range_img_portrait;
	
	/**
	 * Index of the dial face shown. It survives initViews and unit changes and is moved only by
	 * calculateDegree.
	 */
	private int currentRange = 0;
	/* barometer number img cache */
	private int[] baro_num_img = {R.drawable.baro_num_0,R.drawable.baro_num_1,
	        				R.drawable.baro_num_2, R.drawable.baro_num_3,
	        				R.drawable.baro_num_4, R.drawable.baro_num_5,
	        				R.drawable.baro_num_6, R.drawable.baro_num_7,
	        				R.drawable.baro_num_8, R.drawable.baro_num_9};
	
	private int[] baro_num_horizon_img = {R.drawable.baro_num_0_horizon,R.drawable.baro_num_1_horizon,
			R.drawable.baro_num_2_horizon, R.drawable.baro_num_3_horizon,
			R.drawable.baro_num_4_horizon, R.drawable.baro_num_5_horizon,
			R.drawable.baro_num_6_horizon, R.drawable.baro_num_7_horizon,
			R.drawable.baro_num_8_horizon, R.drawable.baro_num_9_horizon};
	
	/**
	 * Digit images indexed by digit value 0..9; initViews switches to the landscape set in
	 * landscape.
	 */
	private int[] pressure_num_img = baro_num_img;
	
	/* altitude number img cache */
	private int[] alt_num_img = {R.drawable.num_altitude_0,R.drawable.num_altitude_1,
			R.drawable.num_altitude_2, R.drawable.num_altitude_3,
			R.drawable.num_altitude_4, R.drawable.num_altitude_5,
			R.drawable.num_altitude_6, R.drawable.num_altitude_7,
			R.drawable.num_altitude_8, R.drawable.num_altitude_9};

	/**
	 * Values last drawn as digits. Setting them to 0 forces a full redraw on the next pressure
	 * message, so onStart, onConfigurationChanged and unit changes reset them.
	 */
	private int current_pressure = 0;	
	private int current_accuracy = 0;
	private int current_altitude = 0;
	/**
	 * Angle the handle was last animated to; the next rotation starts from here so the handle
	 * moves on without jumping.
	 */
	private float destination_degree = 0f;

	private TextView tv_accuracy = null;
	private LinearLayout ll_altitude = null;

	private LinearLayout ll_pressure = null;
	
	private ImageView iv_handle = null;
	
	/**
	 * Kept so a new toast cancels the one still showing instead of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * One slot shared by every dialog. Most show methods dismiss whatever it holds before
	 * replacing it.
	 */
	private AlertDialog warnningDiag = null;
	private boolean isTestMode = false;
	private boolean isLogging = false;
	private TestModule test_Module = null;
	float testcount = 0f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// In test mode the model runs from onCreate to onDestroy; otherwise only from onStart to
		// onStop.
		isTestMode = Util.isTestMode();
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		/* adjust degree unit according to dpi_device */
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Log.d(TAG, "metrics.density is "+metrics.density+" metrics.densitydip is "+metrics.densityDpi);
		// 480 dpi is the xxhdpi bucket; it gets smaller degrees per unit than every other density.
		if( metrics.densityDpi == 480) { // xxhdpi
			DEGREE_UNIT_MB = 2.325f; 
			DEGREE_UNIT_INHG = 86.0f;
		} else {
			DEGREE_UNIT_MB =  2.5714285f;
			DEGREE_UNIT_INHG = 94.0f;
		}
				
		mBaroModel = new BarometerModel(getApplicationContext());
		// The controller gets mMsgHandler for its results and shares the same model instance.
		mBaroWorker = new BaroController(getApplicationContext(), mMsgHandler, mBaroModel);
		mBaroModel.registerObserver(this);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing preference gives "0", meaning millibar and metres.
		current_height_unit = Integer.valueOf(pref.getString(getString(R.string.height_unit_key), "0"));
		current_pressure_unit = Integer.valueOf(pref.getString(getString(R.string.pressure_unit_key), "0"));
		pref.registerOnSharedPreferenceChangeListener(this);
		
		Log.d(TAG, "onCreate()");
		
		
		if(isTestMode) {
			test_Module = new TestModule(this, mBaroModel, mBaroWorker);
			mBaroModel.start();
		}
	}

	private void initViews() {

		// setContentView rebuilds every view, so the margin changes below start from the layout's
		// own values on each call and never pile up. The view fields must be fetched again
		// afterwards.
		setContentView(R.layout.simplebaro);
 
		Log.d(TAG, "initViews");
		Configuration config = getResources().getConfiguration();		
		
		if( config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			pressure_num_img = baro_num_horizon_img;
			if(current_pressure_unit == UNIT_PRESSURE_MB ) {
				baro_range = baro_range_mb;
				range_img = range_img_landscape;
			} else {
				baro_range = baro_range_inhg;
				range_img = range_img_landscape_inhg;
			}
		} else {	// portrait mode
			pressure_num_img = baro_num_img;
			if(current_pressure_unit == UNIT_PRESSURE_MB ) {
				baro_range = baro_range_mb;
				range_img = range_img_portrait;
			} else {
				baro_range = baro_range_inhg;
				range_img = range_img_portrait_inhg;
			}
					
		}

		// Without a hardware menu key the screen keeps an on-screen key bar, so the gauge is
		// shifted up 80 px in portrait, or the background is swapped and the right margin grown by
		// 10 px in landscape.
		if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
					
					RelativeLayout barometer_img = (RelativeLayout) findViewById(R.id.main);
					FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) barometer_img.getLayoutParams();
					Log.d(TAG,"Device has no Haardware key");
					if( config.orientation == Configuration.ORIENTATION_PORTRAIT)
						param.topMargin -= 80;
					else {
						ImageView bg = (ImageView) findViewById(R.id.bg);
						bg.setImageResource(R.drawable.simple_baro_bg_horizon_softkey);
						param.rightMargin += 10;
					}
					barometer_img.setLayoutParams(param);

		}

		final ImageButton global = (ImageButton)findViewById(R.id.global);
		global.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateReferencePressure();
			}
		});

		ImageView ib = (ImageView)findViewById(R.id.provider_linkb);
		ImageButton ib_cp = (ImageButton) findViewById(R.id.url_bt);

		String url;
			
		// A Util flag selects the provider page opened by the url button and the logo shown next
		// to it.
		if (Util.isUseAccuweather()) {
			url = "http://www.accuweather.com";
			ib.setImageResource(R.drawable.logo_1);
		} else {
			url = "http://www.kweather.co.kr";
			ib.setImageResource(R.drawable.logo_2);
		} 

		final String s = url;
		
		ib_cp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(s));
				startActivity(i);
			}
		});
		tv_accuracy = (TextView) findViewById(R.id.accuracy);
		ll_altitude = (LinearLayout) findViewById(R.id.altitude);
		ll_pressure = (LinearLayout) findViewById(R.id.pressure);  
		iv_handle = (ImageView) findViewById(R.id.handle);
		
		// The test log text and the context menu for logging exist only in test mode.
		if(isTestMode) {
			TextView tv = (TextView)findViewById(R.id.test_log_tv);
			tv.setVisibility(View.VISIBLE);
			registerForContextMenu(ll_altitude);
		}
		
		/* baro range image of global */
		final ImageView iv = (ImageView)findViewById(R.id.baro_range);
		// Shows the dial face for the remembered range until calculateDegree picks another.
		iv.setImageResource(range_img[currentRange]);
		
		/* top unit iamge of Altiude */
		ImageView unit = (ImageView) findViewById(R.id.alti_num_unit);
		if(current_height_unit == UNIT_HEIGHT_FEET) {
			unit.setImageResource(R.drawable.num_altitude_ft);
		} else {
			unit.setImageResource(R.drawable.num_altitude_m);
		}
		
		/* set focus on global refresh button */
		global.requestFocus();
	}
	
	private void	showFirstLaunchWarnningDialog() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isFirstRun = pref.getBoolean(PREF_FIRST_LAUNCH, true);
		// The flag is committed before the dialog shows, so it appears once even if the user
		// leaves without answering. Its neutral button starts the same chain as the refresh
		// button.
		if(isFirstRun) {
			SharedPreferences.Editor ed = pref.edit();
			ed.putBoolean(PREF_FIRST_LAUNCH, false);
			ed.commit();
			View v = getLayoutInflater().inflate(R.layout.firstwarnning, null);
			warnningDiag = new AlertDialog.Builder(this)
						.setIcon(R.drawable.tw_ic_dialog_info_holo_dark)
						.setTitle(R.string.information)
						.setView(v)
						.setPositiveButton(android.R.string.ok, null)
						.setNeutralButton(R.string.connect_to_internet, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										updateReferencePressure();
									}
						}).create();
			warnningDiag.show();
		}
	}

	private void showNetworkErrorDialog() {
		// Replaces any dialog on screen; the neutral button opens the system Wi-Fi settings.
		if(warnningDiag != null && warnningDiag.isShowing()) {
			warnningDiag.dismiss();
		}

		warnningDiag = new AlertDialog.Builder(this)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle(R.string.error)
								.setMessage(R.string.networkerror)
								.setPositiveButton(android.R.string.ok, null)
								.setNeutralButton(R.string.wifi_setting, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										Intent intent = new Intent("android.settings.WIFI_SETTINGS");
										intent.addCategory("android.intent.category.DEFAULT");
										startActivity(intent);		
									}
								}).create();
		warnningDiag.show();
		
	}

	private void showAccuracyWarnDialog() {
		/* shown until the checkbox "Don't ask again" is checked */
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Once the box was checked on OK, later calls skip the dialog and go straight to the
		// location check.
		boolean warnning = pref.getBoolean(PREF_ACCURACY_WARNNING_OFF, false);
		
		if( warnning == false) {
			/* show warning message Logic */
			View v = getLayoutInflater().inflate(R.layout.update_accuracy_warnning, null);
			final CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
			cb.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {} 
			});

			if(warnningDiag != null && warnningDiag.isShowing()) {
				warnningDiag.dismiss();
			}

			warnningDiag = new AlertDialog.Builder(this)
								.setView(v)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle(R.string.warning)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The flag is saved only if the box is checked when OK is
										// pressed; either way the chain continues.
										if(cb.isChecked()) {
											SharedPreferences.Editor ed = pref.edit();
											ed.putBoolean(PREF_ACCURACY_WARNNING_OFF, true);
											ed.commit();
										}
										checkAllowUseLocationNupdate();
									}
								}).create();
			warnningDiag.show();
		} else {
			/* start update */
			checkAllowUseLocationNupdate();
		}
		
	}
	
	private void showExtraChargeDialog() {
        /* show extra charge warnning */
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		View v = getLayoutInflater().inflate(R.layout.extra_charge_warnning, null);
		final CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
		cb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {} 
		});
		
		if(warnningDiag != null && warnningDiag.isShowing()) {
			warnningDiag.dismiss();
		}
		warnningDiag = new AlertDialog.Builder(this)
							.setView(v)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle(R.string.warning)
							.setNegativeButton(android.R.string.cancel, null)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(cb.isChecked()) {
										SharedPreferences.Editor ed = pref.edit();
										ed.putBoolean(PREF_EXTRA_CHARGE_WARNNING, true);
										ed.commit();
									}
									showAccuracyWarnDialog();
								}
							}).create();
		warnningDiag.show();
	}

	private void update() {
		// The toast appears only when the controller returns true for the request.
		if(mBaroWorker.updateRefPressure()){
			showToast(getResources().getText(R.string.updating).toString());
		}
	}
	
	/**
	 * First matching branch wins, in this order: China ICS model, no connection, mobile data
	 * without the extra-charge flag, then the accuracy warning. With both Wi-Fi and 3G up and the
	 * flag unset, the extra-charge dialog still shows.
	 */
	private void updateReferencePressure() {
		/* extra charge warning logic */
		boolean extra_charge_warn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_EXTRA_CHARGE_WARNNING, false);
		boolean isWifiConnect = Util.IsWifiAvailable(this); 
		boolean is3gConnect = Util.Is3GAvailable(this);
		/* network setting logic */
		if(Util.isChinaICS()) {
			showNeedFirmwareUpdate();
		} else if((isWifiConnect == false)&&(is3gConnect == false)) {
			/* current network is not available */
			Log.d(TAG, "No internet Connection!");
			showNetworkErrorDialog();
		} else if((is3gConnect == true)&&(extra_charge_warn==false)) {
			showExtraChargeDialog();
			
		} else {
			showAccuracyWarnDialog();
		}
	}
	
	private void checkAllowUseLocationNupdate() {
		// Without stored consent the user is asked first; the request goes out only from that
		// dialog's OK.
		boolean allow_to_use_location = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_ALLOW_TO_USE_LOCATION, false);
		if(allow_to_use_location) {
			update();
		} else {
			showAllowUseLocation();
		}
	}
	
	private void showAllowUseLocation() {
		/* ask for permission to use the location */
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		View v = getLayoutInflater().inflate(R.layout.allow_to_use_location, null);
		final CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
		cb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {} 
		});
		
		if(warnningDiag != null && warnningDiag.isShowing()) {
			warnningDiag.dismiss();
		}
		warnningDiag = new AlertDialog.Builder(this)
							.setView(v)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle(R.string.warning)
							.setNegativeButton(android.R.string.cancel, null)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(cb.isChecked()) {
										SharedPreferences.Editor ed = pref.edit();
										ed.putBoolean(PREF_ALLOW_TO_USE_LOCATION, true);
										ed.commit();
									}
									update();
								}
							}).create();
		warnningDiag.show();

	}
	
	/**
	 * Shown when the controller reports ERROR_TYPE_NOT_AVAILABLE.
	 */
	private void showOutOfServiceDialog() {	
		if(warnningDiag != null && warnningDiag.isShowing()) {
			warnningDiag.dismiss();
		}
		warnningDiag = new AlertDialog.Builder(this)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle(R.string.out_of_service)
							.setMessage(R.string.out_of_service_contents)
							.setPositiveButton(android.R.string.ok, null)
							.create();
		warnningDiag.show();
	}
	
	private void showHideAltitudeWarnning() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		final Calendar c = Calendar.getInstance();
		long curTime = c.getTimeInMillis();
		// onDestroy stores 0, so the first check after a new launch always finds the interval
		// passed.
		long savedTime = pref.getLong(PREF_ACCURACY_INVISABLE_WARNING_TIME, 0);
		long passed_time = (curTime - savedTime)/1000; //second
		// Shown at most once per 600 seconds, and never over another dialog that is showing, so it
		// does not interrupt the refresh chain.
		if(passed_time > ACCURACY_INVISABLE_WARNNING_INTERVAL) {
			if (warnningDiag == null || warnningDiag.isShowing() == false) {
				String msg = String.format(getResources().getString(R.string.four_hour_passed_warnning), 4);
				warnningDiag = new AlertDialog.Builder(this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(R.string.warning)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).create();
				warnningDiag.show();
				SharedPreferences.Editor ed = pref.edit();
				ed.putLong(PREF_ACCURACY_INVISABLE_WARNING_TIME, curTime);
				ed.commit();
			}
		}
	}

	private void showLocationServiceoffWarnning() {
		if(warnningDiag != null && warnningDiag.isShowing()) {
			warnningDiag.dismiss();
		}

		warnningDiag = new AlertDialog.Builder(this)
		.setIconAttribute(android.R.attr.alertDialogIcon)
		.setTitle(R.string.error)
		.setMessage(R.string.location_service_is_off)
		.setPositiveButton(android.R.string.ok, null).create();
		warnningDiag.show();
		Log.d(TAG, "showLocationServiceoffWarnning");
	}
	/* Only for China ICS model */
	private void showNeedFirmwareUpdate() {
		if(warnningDiag != null && warnningDiag.isShowing()) {
			warnningDiag.dismiss();
		}

		warnningDiag = new AlertDialog.Builder(this)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle(R.string.error)
								.setMessage(R.string.needtoupdate)
								.setPositiveButton(android.R.string.ok, null).create();
		warnningDiag.show();
		Log.d(TAG, "showNeedFirmwareUpdate");
	}
	
	/* finds the gauge range holding the pressure and returns the handle angle within it */
	private float calculateDegree(float pressure) {
		// The buffer widens each range by 3 mb or 0.1 inHg so a pressure near a boundary stays on
		// the current dial instead of flipping back and forth.
		float RANGE_BUFFER = (current_pressure_unit == UNIT_PRESSURE_MB)? 3.0f : 0.1f;
		float rotation_pressure = pressure;
		float min,max;
		int matched_range = currentRange;
		boolean find_range = false;
		// Search starts at the shown range and walks up (lower index) or down until the pressure
		// fits. Past either end it pins to the last range and clamps the angle to that edge.
		// Example in mb from range 0 with 900: 900 < 957, so range 1 (847..963) matches.
		while(find_range == false) {
			min = (float)baro_range[matched_range][0] - RANGE_BUFFER;
			max = (float)baro_range[matched_range][1] + RANGE_BUFFER;
			if (pressure > max) {
				matched_range--;
				if(matched_range < 0) {
					matched_range = 0;
					find_range = true;
					rotation_pressure = max;
				}
				continue;
			} 
			if (pressure < min) {
				matched_range++;
				if(matched_range >= baro_range.length) {
					matched_range = baro_range.length -1;
					find_range = true;
					rotation_pressure = min;
				}
				continue;
			}            
			find_range = true;
			rotation_pressure = pressure;
		}
		
		// Only a change of range swaps the dial image.
		if(currentRange != matched_range) {
			ImageView iv = (ImageView)findViewById(R.id.baro_range);
			iv.setImageResource(range_img[matched_range]);
			currentRange = matched_range;
		}
		// The angle is measured from the range middle. Continuing the example, middle 905 gives
		// (900 - 905) * 2.5714285 ≈ -12.86 degrees. A clamped 1800 mb pins to range 0 at 1073,
		// giving (1073 - 1015) * 2.5714285 ≈ 149.14.
		float middle_pressure = (baro_range[matched_range][0] + baro_range[matched_range][1])/2.0f;
		return (rotation_pressure - middle_pressure) * (current_pressure_unit == UNIT_PRESSURE_MB ?DEGREE_UNIT_MB : DEGREE_UNIT_INHG);
	}
	
	/**
	 * Feet figure for an accuracy in metres: each 10 m step adds 30 on a base of 50. For example
	 * 20 m gives 50 + (2 - 1) * 30 = 80, and 5 m gives 50 - 30 = 20.
	 */
	private int ftAccuracy(int meter) {
		int result = 50;
		result = result + (((meter/10) - 1)*30);
		return result;
	}
	
	/**
	 * Place 0 is the units digit view and places run to 4; any other place returns null.
	 */
	private ImageView getAltitudeNumViewOfDigits(int place) {
		ImageView v = null;

		switch(place) {
		case 0:
			v = (ImageView)findViewById(R.id.alti_num_0);
			break;
		case 1:
			v = (ImageView)findViewById(R.id.alti_num_1);
			break;
		case 2:
			v = (ImageView)findViewById(R.id.alti_num_2);
			break;
		case 3:
			v = (ImageView)findViewById(R.id.alti_num_3);
			break;
		case 4:
			v = (ImageView)findViewById(R.id.alti_num_4);
			break;
		}
		
		return v;
	}
	
	/**
	 * Same mapping as the altitude digits, for four pressure places 0..3.
	 */
	private ImageView getPressureNumViewOfDigits(int place) {
		ImageView v = null;

		switch(place) {
		case 0:
			v = (ImageView)findViewById(R.id.baro_num_0);
			break;
		case 1:
			v = (ImageView)findViewById(R.id.baro_num_1);
			break;
		case 2:
			v = (ImageView)findViewById(R.id.baro_num_2);
			break;
		case 3:
			v = (ImageView)findViewById(R.id.baro_num_3);
			break;
		}
		return v;
	}
	 	
	/**
	 * Created on the thread that builds the activity, so every redraw here runs on the UI thread.
	 */
	private final Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			float degree = 0;
			switch (msg.what) {
			case MESSAGE_TOAST:
				// Cancelling first stops toasts from stacking when updates arrive quickly.
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT);
				toast.show();
				break;
				
			case MESSAGE_UPDATE_CURRENT_PRESSURE:
				ImageView v;
				// The value is read from the model when the message is handled, not from the
				// posted message, so coalesced messages lose nothing.
				float fPressure = mBaroModel.getCurrentPressure();
				// Clamped to 100..1800 mb, so the mb display has 3 or 4 digits and never reaches
				// zero.
				if (fPressure < 100.0f) {
					fPressure = 100.0f;
				} else if(fPressure > 1800.0f) {
					fPressure = 1800.0f;
				}
				int pressure;
				// inHg is shown in tenths: 1013 mb becomes 29.914 inHg, giving 299 with the dot
				// visible. The angle still uses the unscaled 29.914.
				if(current_pressure_unit == UNIT_PRESSURE_INHG) {
					fPressure *= inHgformmb;
					pressure = (int) (fPressure*10.0f + 0.5);
				} else{
					pressure = (int) (fPressure + 0.5);
				}
				degree = calculateDegree(fPressure);
				// The old animation is cleared before a new one starts from the last target;
				// fillAfter keeps the handle at the new angle.
				if (destination_degree != degree ) {
					iv_handle.clearAnimation();
					iv_handle.setAnimation(null);
					Animation an = new RotateAnimation(destination_degree,
							degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

					destination_degree = degree;
					an.setDuration(200);
					an.setRepeatCount(0);
					an.setRepeatMode(Animation.REVERSE);
					an.setFillAfter(true);	
					iv_handle.startAnimation(an);
						
				}
				// Digits are collected least significant first, so index i goes to place i. Places
				// above the value's length are hidden, so 950 after 1013 hides place 3.
				if (pressure != current_pressure) {
					ArrayList<Integer> numbers = new ArrayList<Integer>();
					current_pressure = pressure;
					int val, num;
					val = current_pressure;
					while (val > 0) {
						numbers.add(val % 10);
						val /= 10;	
					}
					int i;	
					for (i = 0; i < numbers.size(); i++) {
						v = getPressureNumViewOfDigits(i);
						num = numbers.get(i);
						if(v != null) {
							v.setImageResource(pressure_num_img[num]);
							v.setVisibility(View.VISIBLE);
						} else {
							Log.e(TAG,"pressure v is null!!!!! i:"+i+" num:"+num+" val:"+val);
						}
					}
					for(i = numbers.size();i < 4; i++) {
						v = getPressureNumViewOfDigits(i);
						if(v != null)
							v.setVisibility(View.GONE);
					}
					
					numbers.clear();
					// The dot shows only for inHg, whose value is drawn in tenths.
					ImageView dot = (ImageView)findViewById(R.id.baro_num_dot);
					if(current_pressure_unit == UNIT_PRESSURE_INHG){
						dot.setVisibility(View.VISIBLE);
					} else {
						dot.setVisibility(View.GONE);
					}
				}

				// At 50 m accuracy or worse the altitude is hidden, except in test mode.
				if (current_accuracy >= MAX_ACCURACY && isTestMode == false) {
					ll_altitude.setVisibility(View.INVISIBLE);
				} else {
					ll_altitude.setVisibility(View.VISIBLE);
				}
				/* altitude information */
				int altitude = (int) (mBaroModel.getExpectedAltitude()+ 0.5);
				if(current_height_unit == UNIT_HEIGHT_FEET) {
					altitude = (int) (mBaroModel.getExpectedAltitude()*feetformm+0.5);
				}
				
				// While the altitude is hidden, current_altitude is not updated, so the value is
				// redrawn once it becomes visible again. An altitude of 0 shows one 0 digit.
				if (altitude != current_altitude && ll_altitude.isShown()) {
					ArrayList<Integer> numbers = new ArrayList<Integer>();
					current_altitude = altitude;
					int val, num;
					// Digits come from the absolute value and a separate minus image marks
					// negatives; a value needing more than five places finds no view and is only
					// logged.
					val = Math.abs(current_altitude);
					do {
						numbers.add(val % 10);
						val /= 10;	
					} while (val > 0);
					ImageView iv = (ImageView)findViewById(R.id.alti_num_minus);
					if(current_altitude < 0) {
						iv.setVisibility(View.VISIBLE);
					} else {
						iv.setVisibility(View.GONE);
					}
					int i;	
					for (i = 0; i < numbers.size(); i++) {
						v = getAltitudeNumViewOfDigits(i);
						num = numbers.get(i);
						if(v != null) {
							v.setImageResource(alt_num_img[num]);
							v.setVisibility(View.VISIBLE);
						} else {
							Log.e(TAG,"altitude v is null!!!!! i:"+i+" num:"+num+" val:"+val);
						}
					}
					for(i = numbers.size();i < 5; i++) {
						v = getAltitudeNumViewOfDigits(i);
						if(v != null)
							v.setVisibility(View.GONE);
					}
					
					numbers.clear();
				}
				
				// test_Module is created in onCreate whenever isTestMode is set, so it is present
				// here.
				if(isTestMode) {
					String testlog = new StringBuilder("Pressure: ")
						.append(fPressure).append("\nHeight:").append(mBaroModel.getExpectedAltitude())
						.append("\nRef P: ").append(mBaroModel.getRefPressure())
						.append("\nRef H:").append(mBaroModel.getRefAltitude())
						.append("\nCP name : ").append(mBaroWorker.GetCPName())
						.append("\n").append(test_Module.GetcurrentMode())
						.toString();
					TextView textview = (TextView) findViewById(R.id.test_log_tv);
					textview.setText(testlog);
				}

				// The feet unit converts the accuracy with ftAccuracy before formatting, e.g. "+/-
				// 80ft" for 20 m.
				if (current_accuracy < MAX_ACCURACY) {
					tv_accuracy.setVisibility(View.VISIBLE);
					int acc = 0;
						
					if(current_height_unit == UNIT_HEIGHT_FEET) {
						acc = ftAccuracy(current_accuracy);
					} else {
						acc = current_accuracy;
					}

					String str = new StringBuilder(getResources().getString(R.string.accuracy))
							.append(" +/- ").append(acc).append(
									(current_height_unit == UNIT_HEIGHT_FEET) ? "ft" : "m").toString();
					tv_accuracy.setText(str);
				}
				break;
			case MESSAGE_UPDATE_ACCURACY:
				Log.d(TAG,"MESSAGE_UPDATE_ACCURACY");
				// The model accuracy is truncated to whole metres.
				int acc = (int) (mBaroModel.getAccuracy());
				
				if (acc != current_accuracy) {
					current_accuracy = acc;
					Log.d(TAG, "Cur Acc is " + current_accuracy);
				}
				
				// Above 50 m the hidden-altitude warning may show, subject to its 600-second
				// limit.
				if (acc > MAX_ACCURACY) {
					showHideAltitudeWarnning();
					tv_accuracy.setVisibility(View.INVISIBLE);
				} else {
					tv_accuracy.setVisibility(View.VISIBLE);
				}
				
				
				if(tv_accuracy.isShown()) {
					Log.d(TAG,"tv_accuracy.isShown()");
					int accvalue = 0;
					
					if(current_height_unit == UNIT_HEIGHT_FEET) {
						accvalue = ftAccuracy(current_accuracy);
					} else {
						accvalue = current_accuracy;
					}
						
					String str = new StringBuilder(getResources().getString(R.string.accuracy))
					.append(" +/- ").append(accvalue).append(
							(current_height_unit == UNIT_HEIGHT_FEET) ? "ft" : "m").toString();

					tv_accuracy.setText(str);
				}

				// Queues the next accuracy check in 600 seconds; onStop removes it, and
				// updateRefPressure replaces it with an immediate one.
				autoAccuracyUpdate(ACCURACY_UPDATE_INTERVAL);
				break;
			}
		}
	};

	/**
	 * Receives the outcome of the controller's reference-pressure request, with the error type in
	 * arg1.
	 */
	private final Handler mMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case BaroController.MSG_FAIL_GET_REFERENCE_PRESSURE:
				Log.d(TAG,"Fail P . type is "+msg.arg1);
				switch(msg.arg1) {
				case RefPressureQuery.ERROR_TYPE_NETWORK: // network error
				case RefPressureQuery.ERROR_TYPE_TIME_OUT: // reference pressure not received
					// Dialogs are skipped while the activity is finishing, since their window
					// would have nothing to attach to.
					if( isFinishing() == false)
						showNetworkErrorDialog();
					break;
				case RefPressureQuery.ERROR_TYPE_NLP_OFF: // location service off
					if( isFinishing() == false)
						showLocationServiceoffWarnning();
					break;
				case RefPressureQuery.ERROR_TYPE_NO_NLP: // China ICS firmware update needed
					if( isFinishing() == false)
						showNeedFirmwareUpdate();
					break;
				case RefPressureQuery.ERROR_TYPE_UNABLE_TO_FIX: // location not found
					// A failed location fix only shows a toast, which goes through mUIHandler.
					showToast(getResources().getString(R.string.unable_to_find_location));
					break;
				case RefPressureQuery.ERROR_TYPE_NOT_AVAILABLE: // out of service
					if( isFinishing() == false)
						showOutOfServiceDialog();
					break;
				}
				break;
			case BaroController.MSG_SUCCESS_GET_REFERENCE_PRESSURE:
				Log.d(TAG,"Pressure Updated!");
				break;
			}
		}
	};
	
	private void showToast(String str) {
		// Posting through mUIHandler lets callers on any thread show a toast.
		mUIHandler.obtainMessage(MESSAGE_TOAST, str).sendToTarget();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SETTINGS, 0, R.string.settings)
		.setIcon(R.drawable.tw_action_bar_icon_setting_holo_dark);

		Log.d(TAG, "Testmode is "+isTestMode);
		
		// Logging is offered only in test mode, so MENU_LOGGING is absent otherwise and
		// onPrepareOptionsMenu finds null.
		if( isTestMode)
			menu.add(0, MENU_LOGGING, 1, "Logging");
		
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(MENU_LOGGING);
		if(item != null) {
			if(isLogging)
				item.setTitle("Stop logging");
			else
				item.setTitle("start Logging");
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case MENU_SETTINGS:
				Intent i = new Intent(SimpleBaroActivity.this, SettingsActivity.class);
				startActivity(i);
				break;
			case MENU_LOGGING:
				// The same toggle as the test-mode context menu; both share isLogging.
				if(isLogging == false) {
					if(startLogging())
						isLogging = true;
				} else {
					stopLogging();
					isLogging = false;
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	// Test Mode Logging
	private boolean startLogging() {
		// Always returns true, so the callers set isLogging after every start.
		boolean result = true;
		if(isTestMode)
			test_Module.start();
		return result;
	}
	
	private void stopLogging() {
		if(isTestMode)
			test_Module.stop();
	}

	private void autoAccuracyUpdate(int sec) {
		// For the 600-second interval this gives 600000 ms.
		long delayMillis = sec*1000;
		Message msg = mUIHandler.obtainMessage(MESSAGE_UPDATE_ACCURACY);
		mUIHandler.sendMessageDelayed(msg, delayMillis);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG,"onStart");
		/* in test mode the model is started in onCreate */
		if(isTestMode==false){
			// The model is started before initViews, and the digit caches are reset after it, so
			// the first pressure message draws every digit into the new views.
			mBaroModel.start();
		}				
		initViews();
		current_pressure = 0;
		current_altitude = 0;
		showFirstLaunchWarnningDialog();
		// Runs an accuracy check at once; that check also starts the ten-minute cycle.
		mUIHandler.obtainMessage(MESSAGE_UPDATE_ACCURACY).sendToTarget();

	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG,"onStop");
		// In test mode the model keeps running after onStop and is stopped in onDestroy.
		if(isTestMode==false)
			mBaroModel.stop();
		// Pending redraws are dropped, so no message touches the views while stopped and no second
		// accuracy cycle starts on the next onStart.
		mUIHandler.removeMessages(MESSAGE_UPDATE_CURRENT_PRESSURE);
		mUIHandler.removeMessages(MESSAGE_UPDATE_ACCURACY);
	}

	@Override
	public void updateCurrentPressure(float p){
		// Removing the pending message first keeps at most one redraw queued however often the
		// model reports.
		mUIHandler.removeMessages(MESSAGE_UPDATE_CURRENT_PRESSURE);
		mUIHandler.obtainMessage(MESSAGE_UPDATE_CURRENT_PRESSURE).sendToTarget();
	}

	@Override
	public void updateRefPressure(){
		Log.d(TAG,"updateRefPressure");
		// A new reference pressure runs the accuracy check at once and restarts its ten-minute
		// timer.
		mUIHandler.removeMessages(MESSAGE_UPDATE_ACCURACY);
		mUIHandler.obtainMessage(MESSAGE_UPDATE_ACCURACY).sendToTarget();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "Destroy!!");
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = pref.edit();
		// Clearing the time lets the hidden-altitude warning show on the next launch's first
		// check.
		ed.putLong(PREF_ACCURACY_INVISABLE_WARNING_TIME, 0);
		ed.commit();
		pref.unregisterOnSharedPreferenceChangeListener(this);
		// Test mode skips stopping in onStop, so the model is stopped here before it is destroyed.
		if(isTestMode) {
			mBaroModel.stop();	
		}
		mBaroModel.destroy();
		mBaroWorker.destroy();
		
		
		tv_accuracy = null;
		ll_altitude.removeAllViews();
		ll_altitude = null;
		
		ll_pressure.removeAllViews();
		ll_pressure = null;
		
		iv_handle = null;
		
		super.onDestroy();
	}
	
	/* context menu for test mode logging */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.d(TAG, "onCreateContextMenu");
		switch(item.getItemId()) {
		case MENU_LOGGING:
			if(isLogging == false) {
				if(startLogging()) {
					isLogging = true;
				}
			} else {
				stopLogging();
				isLogging = false;
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		Log.d(TAG, "onCreateContextMenu");
		// The title follows isLogging, which the options menu also toggles.
		if(isLogging) {
			menu.add(0, MENU_LOGGING, 0, "Stop Logging");
		} else {
			menu.add(0, MENU_LOGGING, 0, "start Logging");
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG,"newConfig.orientation "+newConfig.orientation);
		// Views are rebuilt for the new orientation with new digit and dial image sets. The caches
		// are reset and a redraw posted, so the current reading appears without waiting for the
		// model.
		initViews();
		current_pressure = 0;
		current_altitude = 0;
		mUIHandler.obtainMessage(MESSAGE_UPDATE_CURRENT_PRESSURE).sendToTarget();
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences pref, String key) {
		String height_key = getString(R.string.height_unit_key);
		String pressure_key = getString(R.string.pressure_unit_key);
		
		// Only the two unit keys matter; both units are reread together.
		if(key.equals(height_key) || key.equals(pressure_key)) {
			current_height_unit = Integer.valueOf(pref.getString(height_key, "0"));
			current_pressure_unit = Integer.valueOf(pref.getString(pressure_key, "0"));
			Log.d(TAG,"key is "+key+" current_height_unit is "+current_height_unit + " current_pressure_unit is "+current_pressure_unit);
			// Zeroed caches make the next pressure message redraw every digit in the new units.
			current_pressure = 0;
			current_altitude = 0;
		}
	}
}
