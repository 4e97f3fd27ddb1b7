/*
 * Gates the barometer screen behind a disclaimer. onCreate reads the last stored acceptance time;
 * if it is recent, it launches SimpleBaroActivity and finishes at once. Otherwise it checks for a
 * pressure sensor (outside test mode), and onStart builds the disclaimer layout. Pressing agree
 * launches the barometer and, when the checkbox is ticked, stores the current time.
 */
package com.sec.android.app.barometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.sec.android.app.barometer.Model.BarometerModel;
import com.sec.android.app.barometer.Util.Util;

import java.util.Calendar;

public class Disclaimer extends Activity {
	private String LAST_ACCEPT_TIME_KEY = "LastAcceptTime";
	/**
	 * In seconds: 3 × 24 × 60 × 60 = 259200, compared against a millisecond difference divided by
	 * 1000.
	 */
	private static final long ACCEPT_POSTPONE_TIME = 3 * 24 * 60 * 60;
	private static final int DO_NOT_SHOW_DAYS = 3;

	private SharedPreferences pref = null;

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("Disclimer", "onCreate");

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key yields 0, so the elapsed time is the whole epoch time and the disclaimer
		// is shown.
		long lastAcceptTime = pref.getLong(LAST_ACCEPT_TIME_KEY, 0);
		Calendar c = Calendar.getInstance();
		long curTime = c.getTimeInMillis();

		// if the disclaimer was accepted within the last 72 hours, go straight to the barometer
		if ((curTime - lastAcceptTime) / 1000 < ACCEPT_POSTPONE_TIME) {
			startBarometer();
			finish();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			// Test mode skips the sensor check, so the disclaimer also appears on devices without
			// the sensor.
			if (!Util.isTestMode()) {
				if (!BarometerModel.checkSensorAvailable(this))
					showNoSensorDialog();
			}
		}
	}

	private void initView() {
		setContentView(R.layout.disclaimer);

		setTitle(R.string.disclaimer_title);

		final CheckBox cb = (CheckBox) findViewById(R.id.donotshow);
		cb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		// Fills the day count into the string resource so the checkbox label states three days.
		String str = String.format(getResources().getString(
				R.string.donotshowdays), DO_NOT_SHOW_DAYS);
		cb.setText(str);

		Button agree = (Button) findViewById(R.id.confirm);
		agree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a ticked checkbox records the time; an unticked agree leaves the old value,
				// so the disclaimer returns on the next launch.
				if (cb.isChecked()) {
					Calendar c = Calendar.getInstance();

					SharedPreferences.Editor editor = pref.edit();
					editor.putLong(LAST_ACCEPT_TIME_KEY, c.getTimeInMillis());
					editor.commit();
				}
				startBarometer();
				// Finishing removes the disclaimer, so Back from the barometer does not return to
				// it.
				finish();
			}
		});

	}

	private void showNoSensorDialog() {
		AlertDialog warnning = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert).setTitle(
						R.string.error)
				.setMessage(
						"This application need barometer sensor. This device does not have barometer sensor.")
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Acknowledging the missing-sensor message closes the activity
								// rather than leaving the disclaimer open.
								finish();
							}
						}).create();
		warnning.show();
	}

	private void startBarometer() {
		Intent intent = new Intent(Disclaimer.this, SimpleBaroActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("Disclimer", "onStart");
		// Building the layout here rather than in onCreate rebuilds it each time the activity
		// becomes visible.
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("Disclimer", "onDestroy");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		initView();
		Log.d("Disclimer", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

}
