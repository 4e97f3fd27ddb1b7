/*
 * Exercises the reference pressure update. The gauge's "global" button leads through three confirm
 * dialogs (extra charge, provider, location use). Then comes a location fix, an HTTP request to
 * the provider picked by the device model or by a switch file, and a new reference stored through
 * BarometerModel. Before each test a fresh WeatherServer starts on a loopback port, and the JVM's
 * HTTP proxy properties point at it, so the app's provider URLs reach it unchanged and it answers
 * from its station table. update() drives BaroController directly. The other tests go through
 * SimpleBaroActivity and check dialogs, toasts, the accuracy text and each failure's own dialog.
 */
package com.sec.android.app.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sec.android.app.barometer.DataQuery.BaroController;
import com.sec.android.app.barometer.Model.BarometerModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class ReferenceUpdateTest {
	/** 1.2 km from the stand-in's Seoul station, 33 km from Suwon's. */
	static final double SEOUL_LAT = 37.5663, SEOUL_LON = 126.9779;
	/** What Accuweather's answer for Seoul, 30.00 inches, gives in hPa. */
	static final float SEOUL_ACCUWEATHER_HPA = 25.4f * 30.00f * 1.3332237f;

	static WeatherServer server;

	@Before
	public void startWeatherServer() throws Exception {
		server = new WeatherServer();
		// These properties send the app's plain HTTP connections to the loopback server, which
		// tells providers apart by request path.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void stopWeatherServer() {
		// Clearing the properties keeps later tests from connecting through a stopped server.
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	static Location location(double lat, double lon) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	static void lastKnownLocation(double lat, double lon) {
		// Sets the GPS provider's last known fix, which the gauge-driven tests use instead of
		// delivering a live fix.
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(lat, lon));
	}

	/** Runs the main looper until the condition holds, while the providers' threads answer. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 times at 50 ms intervals, about 10 seconds. It idles the main looper
		// each time so results posted from worker threads run, and it fails if the condition never
		// holds.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String dialogText() {
		// The chain's dialogs carry a custom view whose first child is the message TextView, so
		// the text is read from there.
		ViewGroup view = (ViewGroup) shadowOf(dialog()).getView();
		return ((TextView) view.getChildAt(0)).getText().toString();
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Ticks the dialog's "don't ask again" and presses OK. */
	static void tickAndConfirm() {
		// The ticked box is stored, so the same dialog is skipped on later presses, as the second
		// global press shows.
		dialog().findViewById(R.id.checkbox).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String accuracy(SimpleBaroActivity a) {
		return ((TextView) a.findViewById(R.id.accuracy)).getText().toString();
	}

	@Test
	public void theGlobalButtonLeadsThroughEveryDialogToANewReference() throws Exception {
		lastKnownLocation(SEOUL_LAT, SEOUL_LON);
		GaugeTest.reference(150);
		ActivityController<SimpleBaroActivity> gauge = GaugeTest.gauge();
		SimpleBaroActivity a = gauge.get();
		GaugeTest.pressure(1000f);
		assertEquals("Accuracy +/- 35m", accuracy(a));

		a.findViewById(R.id.global).performClick();
		// Each dialog appears only after the previous one is confirmed, in this order: extra
		// charge, provider, then location use.
		assertEquals(text(R.string.extrachargewarn), dialogText());
		tickAndConfirm();
		assertEquals(text(R.string.provider_warn), dialogText());
		tickAndConfirm();
		assertEquals(text(R.string.allow_to_use_location), dialogText());
		tickAndConfirm();
		assertEquals(text(R.string.updating), ShadowToast.getTextOfLatestToast());
		// The new reference is fresh, so the accuracy drops back to 15 m.
		await(() -> accuracy(a).equals("Accuracy +/- 15m"));
		// 1001 hPa against the new reference of about 1015.92 hPa at 0 m works out to about 125 m,
		// shown as the digits 1, 2, 5.
		GaugeTest.pressure(1001f);
		assertEquals(R.drawable.num_altitude_1, GaugeTest.image(a, R.id.alti_num_2));
		assertEquals(R.drawable.num_altitude_2, GaugeTest.image(a, R.id.alti_num_1));
		assertEquals(R.drawable.num_altitude_5, GaugeTest.image(a, R.id.alti_num_0));

		ShadowToast.reset();
		// All three dialogs were ticked, so the second press goes straight to the "updating" toast
		// and no dialog shows.
		a.findViewById(R.id.global).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(text(R.string.updating), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog().isShowing());

		gauge.pause().stop().destroy();
		// A new BarometerModel reads what the destroyed gauge stored: the pressure, the 0 m
		// altitude and the 15 m accuracy.
		BarometerModel saved = new BarometerModel(RuntimeEnvironment.getApplication());
		assertEquals(SEOUL_ACCUWEATHER_HPA, saved.getRefPressure(), 0.001f);
		assertEquals(0f, saved.getRefAltitude(), 0f);
		assertEquals(15f, saved.getAccuracy(), 0f);
	}

	@Test
	public void theFirstLaunchNoticesButtonStartsTheSameChain() {
		DisclaimerTest.addPressureSensor();
		Robolectric.buildActivity(SimpleBaroActivity.class).setup();
		// The notice's neutral "Connect to internet" button leads into the first dialog of the
		// same chain.
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(text(R.string.extrachargewarn), dialogText());
	}

	/** Updates through a controller as the gauge builds it, from a network fix, and returns the new reference. */
	static BarometerModel update() throws InterruptedException {
		BarometerModel model = new BarometerModel(RuntimeEnvironment.getApplication());
		BaroController controller = new BaroController(RuntimeEnvironment.getApplication(), new Handler(), model);
		// The network provider is enabled here. With it off, the gauge shows
		// location_service_is_off instead, as the failure test checks.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		assertTrue(controller.updateRefPressure());
		// Delivers a network fix to the listeners the controller registered when updateRefPressure
		// returned true.
		shadowOf(locationManager()).simulateLocation(location(SEOUL_LAT, SEOUL_LON));
		// Waits until the model records an update time, which happens once the provider's answer
		// has been stored.
		await(() -> model.getLastPressureUpdateTime() != 0);
		// The controller is destroyed before the next update() builds another one.
		controller.destroy();
		return model;
	}

	@Test
	public void eachProviderGetsTheValueItsAnswerCarries() throws Exception {
		BarometerModel accuweather = update();
		assertEquals(SEOUL_ACCUWEATHER_HPA, accuweather.getRefPressure(), 0.001f);
		assertEquals(0f, accuweather.getRefAltitude(), 0f);

		// For this model the provider sends every nearby station's pressure at its own height. For
		// station 108, 1016.0 × (1 − 85.8/44330)^5.255 ≈ 1005.71, which is sent as 1005.7. The
		// reference altitude becomes the station's 85.8 m.
		ShadowBuild.setModel("SHV-E300S");
		BarometerModel kweather = update();
		assertEquals(1005.7f, kweather.getRefPressure(), 0.001f);
		assertEquals(85.8f, kweather.getRefAltitude(), 0.001f);

		// The model is still set, yet the switch file selects the third provider. That provider
		// sends sea-level hPa, so the result is 1016.0 at 0 m.
		BarometerModel weatherbug = weatherbugUpdate();
		assertEquals(1016.0f, weatherbug.getRefPressure(), 0.001f);
		assertEquals(0f, weatherbug.getRefAltitude(), 0f);
	}

	static BarometerModel weatherbugUpdate() throws Exception {
		// The file's presence alone selects the third provider. It is deleted in finally so later
		// updates choose by device model again.
		File weatherbugSwitch = new File("/mnt/sdcard/barodebug/weatherbug");
		weatherbugSwitch.getParentFile().mkdirs();
		weatherbugSwitch.createNewFile();
		try {
			return update();
		} finally {
			weatherbugSwitch.delete();
		}
	}

	@Test
	public void aCommaLocaleStillSendsCoordinatesWithADot() throws Exception {
		// A German locale formats 37.5663 as "37,5663", which the server's Double.parseDouble
		// would reject. Matching results therefore show the coordinates went out with a dot.
		Locale.setDefault(Locale.GERMANY);
		try {
			ShadowBuild.setModel("SHV-E300S");
			assertEquals(1005.7f, update().getRefPressure(), 0.001f);
			assertEquals(1016.0f, weatherbugUpdate().getRefPressure(), 0.001f);
		} finally {
			Locale.setDefault(Locale.US);
		}
	}

	@Test
	public void aKweatherStationWithAnEmptyFieldEndsOutOfService() throws Exception {
		// A separate server answers every request with station 108 but an empty pressure field.
		HttpServer kweather = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		kweather.createContext("/", exchange -> {
			byte[] body = ("<root><result>1</result><srch_cnt>1</srch_cnt><srch_pt><area_id>108</area_id>"
					+ "<distance>1.2</distance><pa></pa><height>85.8</height><lon>126.9658</lon><lat>37.5714</lat>"
					+ "</srch_pt></root>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		kweather.start();
		System.setProperty("http.proxyPort", String.valueOf(kweather.getAddress().getPort()));
		try {
			ShadowBuild.setModel("SHV-E300S");
			SimpleBaroActivity a = gaugeWithItsDialogsTicked();
			lastKnownLocation(SEOUL_LAT, SEOUL_LON);
			a.findViewById(R.id.global).performClick();
			// An empty pressure field ends in the same "Out of service" dialog as having no
			// station nearby.
			await(() -> dialog() != null && "Out of service".equals(shadowOf(dialog()).getTitle().toString()));
		} finally {
			kweather.stop(0);
		}
	}

	/** The gauge, with the update chain's dialogs already ticked off, so the global button updates at once. */
	static SimpleBaroActivity gaugeWithItsDialogsTicked() {
		// Sets the three flags the chain's tick boxes store, so a global press skips every dialog.
		GaugeTest.prefs().edit().putBoolean("ExtraChargeWarnning", true).putBoolean("AccuracyWarnningOff", true)
				.putBoolean("AllowToUseLocation", true).commit();
		return GaugeTest.gauge().get();
	}

	static void noNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports the given network type as disconnected to the shadow ConnectivityManager.
		shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, false, NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void failuresEndInTheirOwnDialogOrToast() throws Exception {
		SimpleBaroActivity a = gaugeWithItsDialogsTicked();

		// With the network location provider off, the press ends in a dialog with the
		// location_service_is_off message.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		a.findViewById(R.id.global).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(text(R.string.location_service_is_off), shadowOf(dialog()).getMessage().toString());

		// This point lies far from every station in the server's table, so the provider's answer
		// is empty and the gauge shows "Out of service".
		lastKnownLocation(0, -150);
		a.findViewById(R.id.global).performClick();
		await(() -> "Out of service".equals(shadowOf(dialog()).getTitle().toString()));

		lastKnownLocation(SEOUL_LAT, SEOUL_LON);
		// With the server stopped, the request cannot connect and the gauge shows the networkerror
		// message.
		server.stop();
		a.findViewById(R.id.global).performClick();
		await(() -> text(R.string.networkerror).equals(shadowOf(dialog()).getMessage().toString()));

		// With both mobile and Wi-Fi disconnected, the error comes at once, without await. It
		// arrives as a new dialog carrying the same message as before, and its neutral button
		// opens the Wi-Fi settings.
		noNetwork(ConnectivityManager.TYPE_MOBILE);
		noNetwork(ConnectivityManager.TYPE_WIFI);
		AlertDialog error = dialog();
		a.findViewById(R.id.global).performClick();
		assertTrue(dialog() != error);
		assertEquals(text(R.string.networkerror), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("android.settings.WIFI_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
	}
}
