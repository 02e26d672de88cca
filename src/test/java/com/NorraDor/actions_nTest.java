/*
 * Exercises actions_n against the sim_car that obd_rig installs. setUp resets the globalVars and
 * base_obd statics, stores the last-used adapter and log settings, and builds main and then
 * actions_n. Tests choose a job through pick and use wait_for to run the looper until the database
 * or the screen shows progress. Results are read from the log tables through log_id and rows, and
 * from the views. tearDown stops any OBD service a test left running.
 */
package com.NorraDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.NorraDor.elm.obd_rig;
import com.NorraDor.elm.shadow_obd_device;
import com.NorraDor.elm.sim_car;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Vector;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = shadow_obd_device.class)
public class actions_nTest {

	private Application app;
	/**
	 * The simulated car; tests change its answers through pin and ignition_on while a job runs.
	 */
	private sim_car car;
	private actions_n act;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		car = obd_rig.install();
		// Statics outlive a test in the same process, so every connection and logging flag is set
		// back to its start value here.
		base_obd.BASE_connected_2_LL_interface = false;
		base_obd.dialog = null;
		// FileProvider keeps the roots of the first test that used it, and each test has its own temp folder
		((java.util.HashMap) org.robolectric.util.ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
		globalVars.mOBDService = null;
		globalVars.g_BT_cur_status = -1;
		globalVars.g_BT_prev_status = -1;
		globalVars.LL_did_connect_2_car = false;
		globalVars.g_BT_got_disconnected = false;
		globalVars.g_BT_not_ready = false;
		globalVars.g_cur_obd_protocol = "";
		globalVars.g_prev_task = 0;
		globalVars.is_logging = false;
		// the adapter was picked before and is used again; runs are kept as logs
		app.getSharedPreferences("NorraDor_settings", 0).edit().putInt("Last_BT_used", 1)
				.putString("Last_BT_address", obd_rig.ADDRESS).putInt("Log_run", 1).commit();
		// main is set up first and then actions_n, the screen the tests drive.
		Robolectric.buildActivity(main.class).setup();
		act = Robolectric.buildActivity(actions_n.class).setup().get();
	}

	@After
	public void tearDown() {
		if (globalVars.mOBDService != null)
			globalVars.mOBDService.stop();
	}

	/** runs the main looper, the clock a little ahead of the adapter's threads, until done */
	private void wait_for(Callable<Boolean> done) throws Exception {
		// The 30 s deadline is wall time. done is checked before each pass, so a condition that
		// already holds returns at once.
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
			Thread.sleep(10);
		}
	}

	private void pick(String choice) {
		// The choice is placed in g_val_back before message 25 is sent to actions_n.
		globalVars.g_val_back = choice;
		actions_n.sendMessage(25);
	}

	private int log_id(String type) {
		// type is pasted into the where clause. The last row returned is taken as the newest log,
		// column 0 holds its id, and -1 means no log of that type exists yet.
		Vector logs = globalVars.sql_h.pull_logs_rows("LOG_TYPE='" + type + "'");
		return logs.size() == 0 ? -1 : Integer.parseInt(((String[]) logs.lastElement())[0]);
	}

	private Vector rows(int id) {
		// All data rows of the log in LINE_NUMBER order; by the assertions below, column 1 holds
		// the sampled replies and column 4 holds the GPS text.
		return globalVars.sql_h.pull_data_log_rows("log_id=" + id + " ORDER BY LINE_NUMBER");
	}

	private String status() {
		return ((TextView) act.findViewById(R.id.cur_status)).getText().toString();
	}

	@Test
	public void log_run_writes_a_LOG_log_that_logXtraDetail_opens_with_gps_rows() throws Exception {
		// Fine location is granted and Log_GPS is set before the run starts, so the run is able to
		// write positions.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		app.getSharedPreferences("NorraDor_settings", 0).edit().putInt("Log_GPS", 1).commit();
		pick("Log Run");
		// Two rows are logged before any location is simulated, so the first row predates any fix
		// and must have an empty GPS column.
		wait_for(() -> log_id("LOG") != -1 && rows(log_id("LOG")).size() >= 2);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.4168);
		here.setLongitude(-3.7038);
		here.setAltitude(650);
		shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE)).simulateLocation(here);
		final int id = log_id("LOG");
		final int before = rows(id).size();
		// Two more rows after the fix make sure the last sample row, just before the closing row,
		// was written after the position arrived.
		wait_for(() -> rows(id).size() >= before + 2);
		act.findViewById(R.id.stop).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Vector data = rows(id);
		// The first sample row holds one reply per PID, comma separated: 410D, 4111, 410C and 4105
		// in that order.
		String[] first = ((String[]) data.firstElement())[1].split(",");
		assertEquals(4, first.length);
		assertTrue(first[0].startsWith("410D") && first[1].startsWith("4111") && first[2].startsWith("410C") && first[3].startsWith("4105"));
		assertEquals("", ((String[]) data.firstElement())[4]);
		// The GPS column reads latitude|longitude|altitude; the altitude prints as 650.0 because
		// it is a double.
		assertEquals("40.4168|-3.7038|650.0", ((String[]) data.elementAt(data.size() - 2))[4]);
		assertEquals("---", ((String[]) data.lastElement())[1]);
		String info = ((String[]) globalVars.sql_h.pull_logs_rows("LOG_ID=" + id).firstElement())[3];
		// The closing --- row does not count as a sample: a log of 7 rows reads 6 samples.
		assertEquals((data.size() - 1) + " samples", info);
		assertFalse(globalVars.is_logging);

		logXtraDetail detail = Robolectric.buildActivity(logXtraDetail.class,
				new Intent(app, logXtraDetail.class).putExtra("log_id", Integer.toString(id)).putExtra("log_name", "run")).setup().get();
		// The thumbnails are split over two layouts, and together they must hold four, matching
		// the four PIDs of the first row.
		int thumbs = ((LinearLayout) detail.findViewById(R.id.thumbies_layout)).getChildCount()
				+ ((LinearLayout) detail.findViewById(R.id.thumbies_layout2)).getChildCount();
		assertEquals(4, thumbs);
	}

	@Test
	public void o2_diag_reads_the_sensor_mask_and_logs_the_o2_voltages() throws Exception {
		pick("O2 Diag");
		wait_for(() -> log_id("O2") != -1 && rows(log_id("O2")).size() >= 1);
		act.findViewById(R.id.stop).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// the car reports B1S1, B1S2, B2S1 and B2S2: PIDs 14, 15, 18 and 19
		assertEquals(0x33, globalVars.g_o2_snsr_mask);
		String[] first = ((String[]) rows(log_id("O2")).firstElement())[1].split(",");
		assertEquals(4, first.length);
		// The O2 log samples the sensors in mask order, with one reply per sensor.
		assertTrue(first[0].startsWith("4114") && first[1].startsWith("4115") && first[2].startsWith("4118") && first[3].startsWith("4119"));
	}

	@Test
	public void share_copies_the_text_and_offers_the_screenshot_to_the_sharing_apps() throws Exception {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("text/plain");
		ComponentName mailer = new ComponentName("com.example.mail", "com.example.mail.Send");
		// Registers an activity that answers ACTION_SEND for text/plain, so the share has a
		// package to target.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailer);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailer, filter);
		pick("Log Run");
		wait_for(() -> log_id("LOG") != -1 && rows(log_id("LOG")).size() >= 1);
		act.findViewById(R.id.stop).performClick();

		pick("Share");
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The inner send intent must name the package registered above.
		assertEquals("com.example.mail", send.getPackage());
		Uri shot = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The screenshot goes out as a content URI under the app's FileProvider authority.
		assertEquals("com.NorraDor.fileprovider", shot.getAuthority());
		String copied = ((ClipboardManager) app.getSystemService(app.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
		// The reading is also copied as text to the clipboard, and that text must mention rpm.
		assertTrue(copied, copied.contains("rpm"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void hybrid_reads_the_three_battery_frames() throws Exception {
		pick("Hybrid");
		// Both conditions must hold: the spinner is hidden and at least one frame ID appears in
		// the status.
		wait_for(() -> act.findViewById(R.id.progressbar_spinny).getVisibility() != android.view.View.VISIBLE && status().contains("ID:"));
		assertTrue(status(), status().contains("ID: 03B") && status().contains("ID: 3CB") && status().contains("ID: 3CD"));
		// the whole reading shows, measured with real fonts
		TextView tv = act.findViewById(R.id.cur_status);
		// With 13 or more lines, the status view must be at least as tall as its text layout, so
		// no line of the reading is clipped.
		assertTrue(tv.getLineCount() >= 13 && tv.getHeight() >= tv.getLayout().getHeight());
	}

	@Test
	public void no_data_soft_resets_three_times_then_stops_with_a_message() throws Exception {
		pick("Log Run");
		wait_for(() -> log_id("LOG") != -1 && rows(log_id("LOG")).size() >= 1);
		// With the ignition off after rows have been logged, the car goes quiet, and logging must
		// then stop on its own.
		car.ignition_on = false;
		wait_for(() -> !globalVars.is_logging);
		shadowOf(Looper.getMainLooper()).idle();

		// Three soft resets are counted before the run gives up.
		assertEquals(3, globalVars.g_retries_nodata);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Retried 3 times"));
		// the rows before the car went quiet are kept, the empty cycles are not
		int id = log_id("LOG");
		assertEquals("---", ((String[]) rows(id).lastElement())[1]);
	}

	private Bitmap shown(int id) {
		return ((BitmapDrawable) ((ImageView) act.findViewById(id)).getDrawable()).getBitmap();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void log_run_bars_count_from_the_pid_minimum() throws Exception {
		// coolant (05) spans -40..215 °C: at 90 °C a bar is 51 % full, counted from the minimum
		car.pin(0x05, 90);
		pick("Log Run");
		wait_for(() -> log_id("LOG") != -1 && rows(log_id("LOG")).size() >= 1);
		LinearLayout thumbies = act.findViewById(R.id.thumbies_layout);
		// Index 3 is the fourth thumbnail, matching the fourth sampled PID, which is 05 in the
		// order the first test asserts.
		thumbies.getChildAt(3).performClick();
		final int id = log_id("LOG");
		final int before = rows(id).size();
		// Waiting for a new row after the tap means both images have been drawn from a 90 °C
		// reading.
		wait_for(() -> rows(id).size() > before);
		act.findViewById(R.id.stop).performClick();

		// the thumbnail's yellow bar runs from x 20 over 115 px, to x 78
		Bitmap thumb = ((BitmapDrawable) ((ImageView) thumbies.getChildAt(3)).getDrawable()).getBitmap();
		// (90 + 40) / 255 ≈ 0.51 and 20 + 0.51 × 115 ≈ 78, so x 73 lies inside the bar and x 85
		// lies past its end; both are read 15 px above the bottom edge.
		int in = thumb.getPixel(73, thumb.getHeight() - 15), out = thumb.getPixel(85, thumb.getHeight() - 15);
		// Yellow is tested as strong red with little blue, and the pixel past the bar's end must
		// fail that same test.
		assertTrue(Integer.toHexString(in), Color.red(in) > 120 && Color.blue(in) < 80);
		assertFalse(Integer.toHexString(out), Color.red(out) > 120 && Color.blue(out) < 80);
		// the chart's cyan bar runs from x 2 over 298 px, to x 151
		Bitmap chart = shown(R.id.draw_img_area);
		// On row 2 of the chart, x 140 lies before the bar's end and must show green, while x 160
		// lies after it and must show none.
		assertTrue(Integer.toHexString(chart.getPixel(140, 2)), Color.green(chart.getPixel(140, 2)) > 40);
		assertEquals(0, Color.green(chart.getPixel(160, 2)));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void log_run_gauge_scales_the_hybrid_state_of_charge_to_its_own_range() throws Exception {
		// EB (hybrid state of charge, 0..140 on the dial) and 5B (0..100) are both in %
		Bitmap[] gauges = new Bitmap[2];
		// EB in the first pass and 5B in the second, each followed by 0D in the current vehicle's
		// sample list.
		String[] first = { "EB", "5B" };
		for (int k = 0; k < 2; k++) {
			app.getSharedPreferences("NorraDor_settings", 0).edit().putString("pidsSampleArray_" + globalVars.g_cur_veh_id, first[k] + "|0D").commit();
			// LOG logs are counted before the run, so wait_for can spot the new one.
			final int logs = globalVars.sql_h.pull_logs_rows("LOG_TYPE='LOG'").size();
			pick("Log Run");
			wait_for(() -> globalVars.sql_h.pull_logs_rows("LOG_TYPE='LOG'").size() > logs);
			// A copy of the gauge is kept so both pictures can be compared after the two runs.
			gauges[k] = shown(R.id.gauge_img_area).copy(Bitmap.Config.ARGB_8888, false);
			act.findViewById(R.id.stop).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Two PIDs in the same unit but with different ranges must not produce the same gauge
		// picture.
		assertFalse(gauges[0].sameAs(gauges[1]));
	}
}
