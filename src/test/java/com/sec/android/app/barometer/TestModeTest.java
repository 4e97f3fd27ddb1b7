/*
 * Runs the app in test mode, which the file /mnt/sdcard/barodebug/testmode switches on. The
 * disclaimer then skips its sensor check, and the gauge shows a debug text. Its logging menu
 * writes tab-separated pressure and reference rows to .txt files in /mnt/sdcard. The @Before
 * snapshot of the existing logs lets rows() find the files this test made and @After delete only
 * those. The weather server from ReferenceUpdateTest is started so the logged reference updates
 * can reach a provider.
 */
package com.sec.android.app.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TestModeTest {
	static final File SDCARD = new File("/mnt/sdcard");
	static final File TEST_MODE = new File("/mnt/sdcard/barodebug/testmode");

	private final ReferenceUpdateTest weather = new ReferenceUpdateTest();
	private List<File> before;

	private List<File> logFiles() {
		File[] files = SDCARD.listFiles((dir, name) -> name.endsWith(".txt"));
		// listFiles returns null when /mnt/sdcard is missing, which counts as no logs.
		return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
	}

	@Before
	public void enterTestMode() throws Exception {
		TEST_MODE.getParentFile().mkdirs();
		TEST_MODE.createNewFile();
		before = logFiles();
		weather.startWeatherServer();
	}

	@After
	public void leaveTestMode() {
		weather.stopWeatherServer();
		TEST_MODE.delete();
		for (File f : logFiles()) {
			if (!before.contains(f)) {
				f.delete();
			}
		}
	}

	/** The rows of the log file this test made whose name starts with the given word. */
	private List<String> rows(String name) throws Exception {
		for (File f : logFiles()) {
			if (!before.contains(f) && f.getName().startsWith(name + "-")) {
				List<String> lines = Files.readAllLines(f.toPath());
				// Drops the file's first line and returns the rest.
				return lines.subList(1, lines.size());
			}
		}
		throw new AssertionError("no " + name + " log");
	}

	@Test
	public void theDisclaimerSkipsItsSensorCheck() {
		Disclaimer d = Robolectric.buildActivity(Disclaimer.class).setup().get();
		// No pressure sensor was added, yet in test mode no error dialog appears and the agree
		// button shows.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(d.findViewById(R.id.confirm).isShown());
	}

	@Test
	public void loggingWritesPressureAndReferenceRowsUntilItStops() throws Exception {
		ReferenceUpdateTest.lastKnownLocation(ReferenceUpdateTest.SEOUL_LAT, ReferenceUpdateTest.SEOUL_LON);
		GaugeTest.reference(0);
		SimpleBaroActivity a = GaugeTest.gauge().get();
		GaugeTest.pressure(1000f);
		String log = ((TextView) a.findViewById(R.id.test_log_tv)).getText().toString();
		assertEquals(View.VISIBLE, GaugeTest.visibility(a, R.id.test_log_tv));
		// 1000 hPa against the 1013.25 hPa reference gives 110.9 m in the debug text, along with
		// the reference and provider lines.
		assertTrue(log, log.startsWith("Pressure: 1000.0\nHeight:110.9"));
		assertTrue(log, log.contains("Ref P: 1013.25\nRef H:0.0\nCP name : Accuweather\nPressure : true"));

		shadowOf(a).clickMenuItem(SimpleBaroActivity.MENU_LOGGING);
		ShadowLooper.idleMainLooper();
		// Starting the log triggers a reference update, whose row appears once the provider has
		// answered.
		ReferenceUpdateTest.await(() -> referenceRows() == 1);
		String reference = rows("reference").get(0);
		// The row ends with the height of 133.00943 m (1000 hPa against the new reference of about
		// 1015.92 hPa), then the pressure, the 15 m accuracy, the reference pressure, the 0 m
		// reference height, the pressure formatted with %f, and the word update.
		assertTrue(reference, reference.endsWith("\t133.00943\t1000.0\t15.0\t" + ReferenceUpdateTest.SEOUL_ACCUWEATHER_HPA
				+ "\t0.0\t" + String.format("%f", ReferenceUpdateTest.SEOUL_ACCUWEATHER_HPA) + "\tupdate"));
		int pressureRows = rows("pressure").size();
		// One pressure row per second, so two seconds of idling adds two rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(pressureRows + 2, rows("pressure").size());
		// The first pressure row was written before the update, so it still carries the old
		// 1013.25 reference.
		assertTrue(rows("pressure").get(0).contains("\t1000.0\t15.0\t1013.25\t0.0\t1013.250000"));

		// Ten more minutes of idling produce a second reference row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		ReferenceUpdateTest.await(() -> referenceRows() == 2);

		// A long press on the altitude opens a menu whose first item stops logging.
		a.findViewById(R.id.altitude).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stop Logging", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		pressureRows = rows("pressure").size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After stopping, two more seconds add no pressure rows.
		assertEquals(pressureRows, rows("pressure").size());
	}

	/**
	 * Returns -1 while no reference log exists yet, so await keeps polling instead of failing.
	 */
	private int referenceRows() {
		try {
			return rows("reference").size();
		} catch (Exception e) {
			return -1;
		}
	}
}
