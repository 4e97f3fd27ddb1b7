/*
 * Checks the unit settings end to end. The gauge's settings menu item starts SettingsActivity, and
 * its height and pressure unit lists store the chosen index as a string in default preferences.
 * The same gauge, once restarted and resumed, draws altitude, accuracy and pressure in the new
 * units. choose() taps a list preference and an entry in its dialog. The test then feeds a reading
 * and compares digit and range images.
 */
package com.sec.android.app.barometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Taps the list preference and then the entry at the given index in its dialog. The list posts
	 * its dismissal to the dialog's window, which isn't drawn here, so the test dismisses it.
	 */
	static void choose(ListPreference list, int index) {
		// performClick(PreferenceScreen) is not public, so it is called by reflection with a null
		// screen to open the list's dialog.
		ReflectionHelpers.callInstanceMethod(list, "performClick",
				ClassParameter.from(android.preference.PreferenceScreen.class, null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(index);
		// Idling after the dismissal runs the posted work, so the summary and the stored value are
		// updated before the assertions.
		dialog.dismiss();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void unitsChosenInSettingsShowOnTheGauge() {
		GaugeTest.reference(0);
		ActivityController<SimpleBaroActivity> gauge = GaugeTest.gauge();
		SimpleBaroActivity a = gauge.get();
		GaugeTest.pressure(1000f);

		// The MENU_SETTINGS item starts SettingsActivity, and the test builds that activity from
		// the started intent.
		shadowOf(a).clickMenuItem(SimpleBaroActivity.MENU_SETTINGS);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// The gauge is paused and stopped as it would be when the settings screen covers it, so
		// restart().resume() later brings it back.
		gauge.pause().stop();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
				.findFragmentById(android.R.id.content);
		// Both lists are looked up by keys held in string resources, which store the values under
		// height_unit and pressure_unit.
		ListPreference height = (ListPreference) fragment.findPreference(a.getString(R.string.height_unit_key));
		ListPreference pressure = (ListPreference) fragment.findPreference(a.getString(R.string.pressure_unit_key));
		// Each summary shows the current entry: Meter and mb by default.
		assertEquals("Meter", height.getSummary().toString());
		assertEquals("mb", pressure.getSummary().toString());

		choose(height, 1);
		choose(pressure, 1);
		assertEquals("Feet", height.getSummary().toString());
		assertEquals("inHg", pressure.getSummary().toString());
		// Index 1 of each list is saved as the string "1".
		assertEquals("1", GaugeTest.prefs().getString("height_unit", null));
		assertEquals("1", GaugeTest.prefs().getString("pressure_unit", null));

		gauge.restart().resume();
		// 1000.4 hPa shows as 29.5 inHg, with the decimal point visible. Against the 1013.25 hPa
		// reference it gives about 107.5 m, drawn as 353 ft, and the 15 m accuracy reads as 50 ft.
		GaugeTest.pressure(1000.4f);
		assertEquals("Accuracy +/- 50ft", ((TextView) a.findViewById(R.id.accuracy)).getText().toString());
		assertEquals(R.drawable.num_altitude_ft, GaugeTest.image(a, R.id.alti_num_unit));
		assertEquals(R.drawable.num_altitude_3, GaugeTest.image(a, R.id.alti_num_2));
		assertEquals(R.drawable.num_altitude_5, GaugeTest.image(a, R.id.alti_num_1));
		assertEquals(R.drawable.num_altitude_3, GaugeTest.image(a, R.id.alti_num_0));
		assertEquals(View.GONE, GaugeTest.visibility(a, R.id.baro_num_3));
		assertEquals(R.drawable.baro_num_2, GaugeTest.image(a, R.id.baro_num_2));
		assertEquals(R.drawable.baro_num_9, GaugeTest.image(a, R.id.baro_num_1));
		assertEquals(View.VISIBLE, GaugeTest.visibility(a, R.id.baro_num_dot));
		assertEquals(R.drawable.baro_num_5, GaugeTest.image(a, R.id.baro_num_0));
		// In inHg the range background switches to its inHg image.
		assertEquals(R.drawable.barometer_img_bg_inhg_28, GaugeTest.image(a, R.id.baro_range));
	}
}
