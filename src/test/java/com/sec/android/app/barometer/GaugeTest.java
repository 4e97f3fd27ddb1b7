/*
 * Checks how SimpleBaroActivity turns sensor readings into images. Pressure shows as digit
 * drawables taken from the median of the last five values. A range background switches with
 * hysteresis, and a handle turns within it. Altitude is measured against a reference kept in
 * default shared preferences, and the accuracy widens with the age of that reference. The gauge
 * also shows the provider's logo and link. Tests seed preferences with reference(), build the
 * gauge through gauge(), and feed readings through pressure(), which idles the main looper so the
 * posted UI updates land before the assertions.
 */
package com.sec.android.app.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class GaugeTest {

	/**
	 * The app's default shared preferences, where the gauge reads its flags and reference values.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Opens the gauge with a pressure sensor, past its first-launch notice. */
	static ActivityController<SimpleBaroActivity> gauge() {
		DisclaimerTest.addPressureSensor();
		// FirstLaunch set to false skips the "Information" notice, so no dialog is pending when
		// later tests count dialogs.
		prefs().edit().putBoolean("FirstLaunch", false).commit();
		return Robolectric.buildActivity(SimpleBaroActivity.class).setup();
	}

	/** Saves a reference of 1013.25 hPa at 0 m, updated the given minutes ago. */
	static void reference(int minutesAgo) {
		// The age comes from the wall clock. At 150 minutes the gauge shows "Accuracy +/- 35m",
		// and at 300 minutes it hides the altitude and warns, as the accuracy test checks.
		prefs().edit().putFloat("REF_PRESSURE", 1013.25f).putFloat("REF_ALTITUDE", 0)
				.putLong("Last_Pressure_update_time", Calendar.getInstance().getTimeInMillis() - minutesAgo * 60000L)
				.commit();
	}

	/** Sends pressure sensor readings (hPa), then runs what they posted. */
	static void pressure(float... values) {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		for (float v : values) {
			// Each value goes out as its own event, one after another, so the gauge receives the
			// readings in the order given.
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sm.getDefaultSensor(Sensor.TYPE_PRESSURE)).setValues(new float[] { v })
					.setTimestamp(1).build());
		}
		// The gauge posts its display updates, so the looper must run before any image is read.
		ShadowLooper.idleMainLooper();
	}

	static int image(Activity a, int id) {
		// Reads the resource id the ImageView's drawable was created from, so digits and
		// backgrounds compare by resource id.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	static float handleDegrees(Activity a) {
		// Reads the end angle of the handle's current rotate animation from its private mToDegrees
		// field.
		return ReflectionHelpers.getField(a.findViewById(R.id.handle).getAnimation(), "mToDegrees");
	}

	@Test
	public void pressureShowsAsDigitImagesFromTheMedianOfTheLastFive() {
		SimpleBaroActivity a = gauge().get();
		// The median of 1000, 1001, 1030, 1002 and 1003 is 1002, so the 1030 outlier has no
		// effect. In hPa it shows as the digits 1, 0, 0, 2 with the decimal point hidden.
		pressure(1000f, 1001f, 1030f, 1002f, 1003f);
		assertEquals(R.drawable.baro_num_1, image(a, R.id.baro_num_3));
		assertEquals(R.drawable.baro_num_0, image(a, R.id.baro_num_2));
		assertEquals(R.drawable.baro_num_0, image(a, R.id.baro_num_1));
		assertEquals(R.drawable.baro_num_2, image(a, R.id.baro_num_0));
		assertEquals(View.GONE, visibility(a, R.id.baro_num_dot));

		// The last five are now 1002, 1003, 990, 990 and 990, with a median of 990. The thousands
		// digit is therefore hidden and the hundreds digit shows 9.
		pressure(990f, 990f, 990f);
		assertEquals(View.GONE, visibility(a, R.id.baro_num_3));
		assertEquals(R.drawable.baro_num_9, image(a, R.id.baro_num_2));
	}

	@Test
	public void theRangeImageHoldsTheValueWithHysteresisAndTheHandleTurnsWithinIt() {
		SimpleBaroActivity a = gauge().get();
		assertEquals(R.drawable.barometer_img_bg_960, image(a, R.id.baro_range));
		// 958 lies below 960, yet the 960 background stays: this is the hysteresis. The expected
		// handle angle is the reading's offset from 1015 times a fixed factor per hPa.
		pressure(958f);
		assertEquals(R.drawable.barometer_img_bg_960, image(a, R.id.baro_range));
		assertEquals((958 - 1015) * 2.5714285f, handleDegrees(a), 0.01f);

		// Two readings of 900 make the median of 958, 900, 900 equal to 900. That is far enough to
		// switch to the 850 background, whose handle offset is taken from 905.
		pressure(900f, 900f);
		assertEquals(R.drawable.barometer_img_bg_850, image(a, R.id.baro_range));
		assertEquals((900 - 905) * 2.5714285f, handleDegrees(a), 0.01f);
	}

	@Test
	public void landscapeUsesTheHorizonImages() {
		ActivityController<SimpleBaroActivity> c = gauge();
		// Adding the landscape qualifier and sending a configuration change makes the gauge load
		// its landscape resources.
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange();
		SimpleBaroActivity a = c.get();
		pressure(600f);
		assertEquals(R.drawable.barometer_img_bg_horizon520, image(a, R.id.baro_range));
		assertEquals(R.drawable.baro_num_6_horizon, image(a, R.id.baro_num_2));
	}

	@Test
	public void altitudeComesFromTheSavedReferenceWithAMinusSignBelowZero() {
		// The reference is 1013.25 hPa at 0 m, saved just now. A reading of 1020 hPa lies below
		// it, so the gauge shows the minus sign and the two digits 5, 5 in metres.
		reference(0);
		SimpleBaroActivity a = gauge().get();
		pressure(1020f);
		assertEquals(View.VISIBLE, visibility(a, R.id.alti_num_minus));
		assertEquals(View.GONE, visibility(a, R.id.alti_num_2));
		assertEquals(R.drawable.num_altitude_5, image(a, R.id.alti_num_1));
		assertEquals(R.drawable.num_altitude_5, image(a, R.id.alti_num_0));
		assertEquals(R.drawable.num_altitude_m, image(a, R.id.alti_num_unit));

		// The median of 1020, 1000, 1000 is 1000, which lies about 111 m above the reference. The
		// minus sign goes and three digits show.
		pressure(1000f, 1000f);
		assertEquals(View.GONE, visibility(a, R.id.alti_num_minus));
		assertEquals(R.drawable.num_altitude_1, image(a, R.id.alti_num_2));
		assertEquals(R.drawable.num_altitude_1, image(a, R.id.alti_num_1));
		assertEquals(R.drawable.num_altitude_1, image(a, R.id.alti_num_0));
	}

	@Test
	public void accuracyGrowsWithTheReferencesAgeAndAt50mTheAltitudeHidesWithOneWarning() {
		// A reference 150 minutes old gives 35 m. The altitude stays visible and no dialog has
		// been shown.
		reference(150);
		SimpleBaroActivity a = gauge().get();
		pressure(1000f);
		assertEquals("Accuracy +/- 35m", ((TextView) a.findViewById(R.id.accuracy)).getText().toString());
		assertTrue(a.findViewById(R.id.altitude).isShown());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		// At 300 minutes the accuracy reaches 50 m. Altitude and accuracy become invisible, and a
		// warning naming 4 hours appears.
		reference(300);
		a = gauge().get();
		pressure(1000f);
		assertEquals(View.INVISIBLE, visibility(a, R.id.altitude));
		assertEquals(View.INVISIBLE, visibility(a, R.id.accuracy));
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Warning", shadowOf(warning).getTitle().toString());
		assertTrue(shadowOf(warning).getMessage().toString().contains("4 hours"));
		// A further updateRefPressure call while the reference is still old must not raise a
		// second warning, so the count of shown dialogs stays at 1.
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		a.updateRefPressure();
		ShadowLooper.idleMainLooper();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void theFirstLaunchNoticeShowsOnce() {
		// FirstLaunch is left unset here, unlike in gauge(), so the notice appears.
		reference(0);
		DisclaimerTest.addPressureSensor();
		// The first gauge is stopped and destroyed before the second is built. The second
		// therefore starts from whatever preferences the first left behind.
		Robolectric.buildActivity(SimpleBaroActivity.class).setup().stop().destroy();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Information", shadowOf(notice).getTitle().toString());
		assertEquals("Connect to internet", notice.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

		Robolectric.buildActivity(SimpleBaroActivity.class).setup();
		// Only the first launch's notice was ever shown, so the second launch showed nothing new.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void theProviderButtonOpensItsSiteBesideItsLogo() {
		SimpleBaroActivity a = gauge().get();
		// With the default device model, the gauge shows logo_1, and the button opens that
		// provider's site in an ACTION_VIEW intent.
		assertEquals(R.drawable.logo_1, image(a, R.id.provider_linkb));
		a.findViewById(R.id.url_bt).performClick();
		Intent site = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.accuweather.com", site.getDataString());

		// Changing Build.MODEL makes a newly built gauge pick the other provider's logo and site.
		ShadowBuild.setModel("SHV-E210K");
		a = gauge().get();
		assertEquals(R.drawable.logo_2, image(a, R.id.provider_linkb));
		a.findViewById(R.id.url_bt).performClick();
		assertEquals("http://www.kweather.co.kr", shadowOf(a).getNextStartedActivity().getDataString());
	}
}
