/*
 * Shows the settings screen and keeps each list preference's summary showing its chosen entry.
 * Stored unit values are numeric strings used as indices. onCreate parses them to pick the height
 * label from a two-item meter/feet array and the pressure label from the pressure_unit resource
 * array, then registers for changes. onSharedPreferenceChanged refreshes a changed list's summary,
 * and onDestroy unregisters.
 */
package com.sec.android.app.barometer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		// Order matters: a stored value of "0" maps to meters and "1" to feet.
		CharSequence[] height_unit_array = { getString(R.string.height_unit_meter),
			getString(R.string.height_unit_feet) };

		ListPreference height_lp = (ListPreference) findPreference(getString(R.string.height_unit_key));
		height_lp.setEntries(height_unit_array);

		// This default is used only when no SharedPreferences are attached, and it selects feet.
		String height_unit_value = "1";
		SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
		if (sp != null) {
			sp.registerOnSharedPreferenceChangeListener(this);
			height_unit_value = sp.getString(getString(R.string.height_unit_key), (String) height_unit_array[0]);
		}
		int height_unit = Integer.valueOf(height_unit_value);
		String height_unit_desc = (String) height_unit_array[height_unit];
		if (!TextUtils.isEmpty(height_unit_desc)) {
			height_lp.setSummary(height_unit_desc);
		}

		String pressure_unit_value = sp.getString(getString(R.string.pressure_unit_key),
				getResources().getStringArray(R.array.pressure_unit)[0]);
		int pressure_unit = Integer.valueOf(pressure_unit_value);
		String pressure_unit_desc = getResources().getStringArray(R.array.pressure_unit)[pressure_unit];
		if (!TextUtils.isEmpty(pressure_unit_desc)) {
			ListPreference listPref = (ListPreference) findPreference(getString(R.string.pressure_unit_key));
			listPref.setSummary(pressure_unit_desc);
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// Non-list preferences are ignored; a list's summary becomes the label of its selected
		// entry.
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			CharSequence listDesc = listPref.getEntry();
			if (!TextUtils.isEmpty(listDesc)) {
				pref.setSummary(listDesc);
			}
		}
	}

	@Override
	public void onDestroy() {
		SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
		if (sp != null) {
			// Pairs with the registration in onCreate so that changes after destruction no longer
			// reach this fragment.
			sp.unregisterOnSharedPreferenceChangeListener(this);
		}
		super.onDestroy();
	}
}
