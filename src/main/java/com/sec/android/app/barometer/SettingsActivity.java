package com.sec.android.app.barometer;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows SettingsFragment, the height and pressure unit lists.
 */
public class SettingsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment()).commit();
	}
}
