/*
 * Drives the Disclaimer activity under Robolectric. Agreeing finishes it and starts
 * SimpleBaroActivity. A ticked "do not show" box makes later launches forward straight to the
 * gauge, until the saved "LastAcceptTime" is more than 72 hours old. A device without a pressure
 * sensor gets an "Error" dialog, and its OK button finishes the activity. The other test classes
 * reuse the static helpers here, and they call addPressureSensor before building any gauge.
 */
package com.sec.android.app.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerTest {

	/**
	 * Registers a pressure sensor with the shadow SensorManager. Without it the Disclaimer shows
	 * its "Error" dialog instead of the agree screen, as the last test checks.
	 */
	static void addPressureSensor() {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
	}

	/** Launches the disclaimer, ticks the box if asked, agrees, and returns the intent it started. */
	static Intent agree(boolean tick) {
		Disclaimer d = Robolectric.buildActivity(Disclaimer.class).setup().get();
		CheckBox box = d.findViewById(R.id.donotshow);
		assertEquals("Do not show for 3 days", box.getText().toString());
		if (tick) {
			box.performClick();
		}
		d.findViewById(R.id.confirm).performClick();
		assertTrue(d.isFinishing());
		// The intent the finishing disclaimer started, or null if it started none.
		return shadowOf(d).getNextStartedActivity();
	}

	@Test
	public void agreeOpensTheGaugeAndATickedBoxSkipsTheDisclaimer() {
		addPressureSensor();
		Intent gauge = agree(true);
		assertEquals(SimpleBaroActivity.class.getName(), gauge.getComponent().getClassName());
		SimpleBaroActivity baro = Robolectric.buildActivity(SimpleBaroActivity.class, gauge).setup().get();
		assertTrue(baro.findViewById(R.id.pressure).isShown());

		// A fresh launch after a ticked agreement finishes at once and forwards to the gauge
		// without showing anything.
		Disclaimer again = Robolectric.buildActivity(Disclaimer.class).setup().get();
		assertTrue(again.isFinishing());
		assertEquals(SimpleBaroActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void disclaimerShowsAgainWithoutTheBoxOrAfter72Hours() {
		addPressureSensor();
		agree(false);
		// Without the tick nothing is skipped: the new disclaimer stays open and starts no
		// activity.
		Disclaimer again = Robolectric.buildActivity(Disclaimer.class).setup().get();
		assertFalse(again.isFinishing());
		assertNull(shadowOf(again).getNextStartedActivity());

		// Writing an acceptance time 73 hours back puts it past the 72-hour window, so even a
		// stored acceptance no longer skips the disclaimer.
		long hours73Ago = Calendar.getInstance().getTimeInMillis() - 73 * 3600 * 1000L;
		PreferenceManager.getDefaultSharedPreferences(again).edit().putLong("LastAcceptTime", hours73Ago).commit();
		assertFalse(Robolectric.buildActivity(Disclaimer.class).setup().get().isFinishing());
	}

	@Test
	public void withoutAPressureSensorADialogSaysSoAndItsOkClosesTheApp() {
		Disclaimer d = Robolectric.buildActivity(Disclaimer.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		assertFalse(d.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The finish is only checked after the main looper has run what the OK click posted.
		ShadowLooper.idleMainLooper();
		assertTrue(d.isFinishing());
	}
}
