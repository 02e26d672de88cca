/*
 * Runs diags_n's jobs end to end against the car that obd_rig installs. setUp resets every static
 * a former test may have left in base_obd, globalVars and diags_n, then stores the adapter and
 * logging preferences. open builds main, picks Diags from its pull-down menu and builds diags_n
 * from the intent that main starts. run picks a job from diags_n's menu, and settle drives the
 * looper until no reply has been awaited for 3 s of looper time. Tests then read the lists,
 * labels, dialogs and database logs; those that need the pro entries set g_curAppVersion to 2 and
 * restore 0 in finally.
 */
package com.NorraDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

/** The diagnostics jobs, from main's Diags through diags_n's step machines to the screen, the car answering. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = shadow_obd_device.class)
public class diags_nTest {
	sim_car car;
	main home;
	ActivityController<diags_n> dc;
	diags_n d;
	/**
	 * When set, runs once per settle pass, letting a test change the car while a job is under way.
	 */
	Runnable hook;
	/**
	 * Captured when the test instance is created, before diags_n can install its own handler.
	 */
	Thread.UncaughtExceptionHandler ueh = Thread.getDefaultUncaughtExceptionHandler();

	@Before
	public void setUp() {
		car = obd_rig.install();
		// what a former test left behind in the statics
		base_obd.BASE_connected_2_LL_interface = false;
		base_obd.BASE_pid_available_list = new ArrayList<HashMap<String, String>>();
		base_obd.dialog = null;
		globalVars.mOBDService = null;
		globalVars.dtcMsgs = new ArrayList<HashMap<String, String>>();
		globalVars.g_BT_cur_status = globalVars.g_BT_prev_status = -1;
		globalVars.LL_did_connect_2_car = globalVars.g_BT_got_disconnected = globalVars.g_BT_not_ready = false;
		globalVars.g_cur_interface = globalVars.g_cur_obd_protocol = "";
		// g_retries starts at 0, so no_data_is_retried_once sees the first retry as the value 1.
		globalVars.g_retries = globalVars.g_prev_task = globalVars.g_cur_state = globalVars.g_cur_task = 0;
		globalVars.g_val_back = null;
		diags_n.logText = "";
		// the user connects to the adapter picked before and has results logged
		prefs().putInt("Last_BT_used", 1).putString("Last_BT_address", obd_rig.ADDRESS)
				.putString("Last_BT_device", obd_rig.NAME).putInt("Log_run", 1).commit();
	}

	@After
	public void tearDown() {
		if (globalVars.mOBDService != null)
			globalVars.mOBDService.stop();
		// diags_n puts in a handler that ends the process on any uncaught exception
		Thread.setDefaultUncaughtExceptionHandler(ueh);
	}

	/**
	 * Returns an editor rather than the preferences themselves, so callers must commit.
	 */
	static android.content.SharedPreferences.Editor prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("NorraDor_settings", 0).edit();
	}

	/** main as the launcher leaves it, then Diags from its pull-down menu */
	void open() {
		home = Robolectric.buildActivity(main.class).setup().get();
		pick(home, "Diags");
		// diags_n is built from the intent that main started, so it receives whatever main passes
		// along.
		Intent i = shadowOf(home).getNextStartedActivity();
		dc = Robolectric.buildActivity(diags_n.class, i).setup();
		d = dc.get();
	}

	/** touches the title-bar menu button and picks the item in the pull-down menu it opens */
	static void pick(Activity from, String item) {
		ListView lv = menu(from);
		// Item names are compared exactly. The first match is clicked with its position as the id,
		// and a name that is missing fails the test.
		for (int k = 0; k < lv.getCount(); k++) {
			if (((pully_menu.menuItem) lv.getItemAtPosition(k)).getItemName().equals(item)) {
				lv.performItemClick(null, k, k);
				return;
			}
		}
		fail(item + " is not in the menu");
	}

	static ListView menu(Activity from) {
		// Only ACTION_DOWN is sent to the title-bar image; the menu activity is then built from
		// the started intent, and its Lv_poppy list is returned.
		from.findViewById(R.id.top_right_img).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent i = shadowOf(from).getNextStartedActivity();
		return (ListView) Robolectric.buildActivity(pully_menu.class, i).setup().get().findViewById(R.id.Lv_poppy);
	}

	/** a diags job from its pull-down menu, run until the adapter is quiet */
	void run(String job) {
		pick(d, job);
		settle();
	}

	/**
	 * Runs the looper, the adapter's threads answering, until nothing waits for a reply for 3 s.
	 * While a reply is due the clock goes slower, so that the reply time-outs leave the adapter time.
	 */
	void settle() {
		long end = System.currentTimeMillis() + 60000;
		// 300 quiet passes in a row at 10 ms of looper time make the 3 s. Any pass in S_WAITING
		// resets the count and idles only 4 ms.
		for (int quiet = 0; quiet < 300; ) {
			// 60 s of wall time bounds the whole job.
			assertTrue("the job never ends", System.currentTimeMillis() < end);
			boolean waiting = globalVars.g_obd_msg_state == Constants.S_WAITING;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waiting ? 4 : 10));
			if (hook != null)
				hook.run();
			quiet = waiting ? 0 : quiet + 1;
			try {
				// 1 ms of real sleep gives the adapter's threads a turn between passes; an
				// interrupt is ignored.
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}
	}

	String text(int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	ListView list(int id) {
		return (ListView) d.findViewById(id);
	}

	/** the rows of the codes list: "code|description" or the ECU header */
	String codes() {
		StringBuilder sb = new StringBuilder();
		ListView lv = list(R.id.ListView_Codes);
		for (int k = 0; k < lv.getCount(); k++) {
			diags_n.dtcItem it = (diags_n.dtcItem) lv.getItemAtPosition(k);
			// A row with an empty code is an ECU header and prints its type, such as --> ECU: 7E8
			// Engine.
			sb.append(it.getDtcCode().equals("") ? it.getDtcType() : it.getDtcCode() + "|" + it.getDtcDesc()).append('\n');
		}
		return sb.toString();
	}

	/** the rows of the results list, "top|main" a line */
	String info() {
		StringBuilder sb = new StringBuilder();
		ListView lv = list(R.id.ListView_MoreInfo);
		for (int k = 0; k < lv.getCount(); k++) {
			diags_n.infoItem it = (diags_n.infoItem) lv.getItemAtPosition(k);
			sb.append(it.getInfoTop()).append('|').append(it.getInfoMain()).append('\n');
		}
		return sb.toString();
	}

	int rows() {
		return list(R.id.ListView_MoreInfo).getCount();
	}

	/** a line of the newest DB log of that type */
	static String stored(String type, int line) {
		// Sorting by LOG_ID DESC makes logs[0] the latest log of that type.
		Object[] logs = globalVars.sql_h.pull_logs_rows("LOG_TYPE='" + type + "' ORDER BY LOG_ID DESC").toArray();
		assertTrue("no " + type + " log", logs.length > 0);
		// Reading data[0] without a check makes a missing line throw instead of returning.
		Object[] data = globalVars.sql_h.pull_data_log_rows("LOG_ID=" + ((String[]) logs[0])[0] + " AND LINE_NUMBER=" + line).toArray();
		return ((String[]) data[0])[1];
	}

	static String message() {
		// The latest dialog is cast to AlertDialog, so any other kind of dialog there throws.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** the help pop-up's title */
	String help() {
		d.findViewById(R.id.diag_hlp).performClick();
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.poppy_title)).getText().toString();
	}

	/** a row tapped as the user taps it */
	void tap(int row) {
		ListView lv = list(R.id.ListView_MoreInfo);
		// Passes the row view the adapter builds rather than null, so a listener that reads the
		// view gets one.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
	}

	@Test
	public void read_dtc_shows_codes_of_each_ecu_and_readiness() {
		// Added before open, so the first Read DTC already sees a second code from the
		// transmission, two codes in all.
		car.trans_codes.add("P0700");
		open();
		run("Read DTC");
		assertEquals("(2) DTC Codes", text(R.id.codes_lbl));
		assertEquals("--> ECU: 7E8 Engine\nP0301|Cylinder 1 Misfire Detected\n--> ECU: 7E9 Transmission\n"
				+ "P0700|Transmission Control System Malfunction\n", codes());
		// 7 monitors are available and all 7 are complete.
		assertEquals("Readiness Flags: 7(OK) of 7(avail)", text(R.id.bottom_lbl));
		ListView flags = list(R.id.ReadinessListView);
		// Row 3 reads Catalyst for this car; once diesel is set, the same row reads NMHC Catalyst.
		assertEquals("Catalyst", ((HashMap) flags.getItemAtPosition(3)).get("username").toString());
		// The stored DTC log holds code-code description lines and [OK] readiness lines.
		assertTrue(stored("DTC", 0).contains("P0700-P0700 Transmission Control System Malfunction\n"));
		assertTrue(stored("DTC", 0).contains("[OK]Catalyst\n"));
		assertEquals("Read DTC(s)", help());
		// the tabs switch between the codes and the flags
		d.findViewById(R.id.tab_2).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.second_lv).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.first_lv).getVisibility());
		d.findViewById(R.id.tab_1).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.first_lv).getVisibility());

		car.diesel = true;
		run("Read DTC");
		assertEquals("NMHC Catalyst", ((HashMap) list(R.id.ReadinessListView).getItemAtPosition(3)).get("username").toString());
	}

	@Test
	public void clear_codes_after_yes_and_no_keeps_them() {
		open();
		run("Read DTC");
		pick(d, "Clear Codes");
		settle();
		assertEquals("Clear all trouble codes and readiness data?", message());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		// No leaves the car's codes untouched.
		assertEquals("[P0301]", car.codes.toString());

		pick(d, "Clear Codes");
		settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Trouble codes cleared", message());
		// After Yes the codes list is empty without a rescan.
		assertEquals("Codes cleared!. Rescan to double check", text(R.id.cur_status));
		assertEquals(0, list(R.id.ListView_Codes).getCount());
		run("Read DTC");
		// The label changes with the count: (0) DTC codes here, (2) DTC Codes in the first test.
		assertEquals("(0) DTC codes", text(R.id.codes_lbl));
		assertEquals("", codes());
		// no codes: the flags are shown
		assertEquals(View.VISIBLE, d.findViewById(R.id.second_lv).getVisibility());
	}

	@Test
	public void hybrid_reading_shows_and_logs_the_battery_frames() {
		open();
		run("Read DTC");
		run("Hybrid Reading");
		assertEquals("Hybrid data read", text(R.id.cur_status));
		String rows = info();
		assertTrue(rows, rows.startsWith("ID: 03B|HV battery current "));
		// Frame 3CB holds the discharge and charge limits, each on its own line.
		assertTrue(rows, rows.contains("ID: 3CB|Discharge limit 21.0\nCharge limit 25.0\n"));
		assertTrue(rows, rows.contains("ID: 3CD|"));
		String log = stored("Hybrid", 0);
		assertTrue(log, log.startsWith("ID: 03B\nHV battery current "));
		// The Hybrid log is stored separately from the DTC read that came before it.
		assertFalse(log, log.contains("DTC"));
		// the receive filter is lifted: the next read hears the ECUs again
		car.trans_codes.add("P0700");
		run("Read DTC");
		assertEquals("(2) DTC Codes", text(R.id.codes_lbl));
	}

	@Test
	public void share_hands_screenshot_and_text_on() {
		// A resolver for text/plain ACTION_SEND gives the share a single package to target.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "org.example.mail";
		mail.activityInfo.name = "org.example.mail.Send";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		open();
		run("Read DTC");
		run("Share");
		Intent chooser = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("org.example.mail", send.getPackage());
		assertEquals("image/*", send.getType());
		Uri shot = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.NorraDor.fileprovider", shot.getAuthority());
		// The receiving app is granted read permission on the screenshot URI.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		ClipboardManager clip = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);
		// The codes text goes to the clipboard alongside the screenshot.
		assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains("P0301-P0301 Cylinder 1 Misfire Detected"));
	}

	@Test
	public void pending_codes_and_freeze_frame() {
		// Version 2 makes the pro entries available; finally restores 0 for the tests that follow.
		globalVars.g_curAppVersion = 2;
		try {
			open();
			run("Pending/Freeze");
			assertEquals("(1) Pending codes", text(R.id.codes_lbl));
			assertEquals("Codes read!. Scroll for full description", text(R.id.cur_status));
			assertEquals("P0420|Catalyst System Efficiency Below Threshold (Bank 1)\n", codes());
			String rows = info();
			// The freeze frame heads the results with the code that froze it, followed by PID 02
			// holding that same code.
			assertTrue(rows, rows.startsWith("|Freezed by: P0301 | P0301 Cylinder 1 Misfire Detected\n(02) Freeze DTC|P0301\n"));
			// The intake air temperature is shown in °F.
			assertTrue(rows, rows.contains("(0F) Intake air temperature|77 °F\n"));
			assertTrue(stored("Freeze", 0).contains("(0F) Intake air temperature = 77 °F\n(11)"));
			assertEquals("Pending/Freeze", help());

			// NO DATA to 07: no pending codes, the freeze frame is still read
			car.pending_no_data = true;
			run("Pending/Freeze");
			assertEquals("(0) Pending codes", text(R.id.codes_lbl));
			assertTrue(info(), info().startsWith("|Freezed by: P0301 | P0301 Cylinder 1 Misfire Detected\n"));

			// no freeze frame after a clear
			car.clear_codes();
			run("Pending/Freeze");
			assertEquals("(0) Pending codes", text(R.id.codes_lbl));
			// With no freeze frame, the results collapse to a single row.
			assertEquals("|No Freeze data or not Available\n", info());
		} finally {
			globalVars.g_curAppVersion = 0;
		}
	}

	@Test
	public void vehicle_info_first_and_after_pending_freeze() {
		globalVars.g_curAppVersion = 2;
		try {
			open();
			run("Vehicle Info");
			// Before Pending/Freeze has run, Vehicle Info already starts with the VIN.
			assertTrue(info(), info().startsWith(" VIN:|1N0RRAD0R5T000001\n"));
			run("Pending/Freeze");
			run("Vehicle Info");
			String rows = info();
			// After Pending/Freeze, the ECU count, the voltage and each ECU's PID readings follow
			// the VIN.
			assertTrue(rows, rows.startsWith(" VIN:|1N0RRAD0R5T000001\n No of ECU(s): :|2\nVoltage |14.1V\n"
					+ "|--> ECU: 7E8 Engine\n(01) Monitor status since DTCs cleared|MIL ON, 1 DTC(s)\n"));
			assertTrue(rows, rows.contains("(42) Control module voltage|14.1 V\n"));
			assertTrue(rows, rows.contains("|--> ECU: 7E9 Transmission\n(01) Monitor status since DTCs cleared|MIL OFF, 0 DTC(s)\n"));
			assertTrue(stored("Vinfo", 0).contains("\n(42) Control module voltage = 14.1 V\n(46)"));
			// the VIN row is no list of supported PIDs
			tap(0);
			assertEquals("Veh. Info", help());
		} finally {
			globalVars.g_curAppVersion = 0;
		}
	}

	@Test
	public void mode6_shows_every_test_of_each_monitor() {
		globalVars.g_curAppVersion = 2;
		try {
			// A first O2 switch time of 150 ms is over the test's maximum of 100, so that test
			// reports FAILED.
			car.o2_switch_ms[0] = 150;
			open();
			run("Mode6");
			assertEquals("Current task done!", text(R.id.cur_status));
			String rows = info();
			assertTrue(rows, rows.startsWith(" OBDMID(01) O2 Sensor Monitor Bank 1 - Sensor 1|TID(05) Rich to lean sensor switch time|FAILED|"));
			assertTrue(rows, rows.contains("|TID(08) Maximum sensor voltage for test cycle|Passed|(01) O2 Sensor Monitor Bank 1 - Sensor 1\n"));
			assertTrue(rows, rows.contains("|TID(0C) Misfire counts (last/current cycle)|Passed|(A2) Misfire Cylinder 1 Data\n"));
			// 20 rows: every test of every monitor gets a row of its own.
			assertEquals(20, rows());
			assertTrue(stored("Mode6", 0).contains("[150] \tMax(100) FAILED"));
			assertEquals("Mode 6", help());
		} finally {
			globalVars.g_curAppVersion = 0;
		}
	}

	@Test
	public void misfire_counts_and_their_statistics() {
		globalVars.g_curAppVersion = 2;
		try {
			open();
			run("Misfire");
			// The assertions below look at the second run's rows and its stored log.
			run("Misfire");
			assertEquals("Current task done! Long press on any row for Misfire analysis", text(R.id.cur_status));
			assertEquals(10, rows());
			String raw = "|A1_0B~39 counts_0C~39 counts|A2_0B~37 counts_0C~37 counts|A3_0B~0 counts_0C~0 counts"
					+ "|A4_0B~2 counts_0C~2 counts|A5_0B~0 counts_0C~0 counts";
			assertEquals(raw, stored("Misfire", 1));
			ListView lv = list(R.id.ListView_MoreInfo);
			// A long press on row 2 starts misfire_stats with the raw counts in cur_CAN_raw_data.
			lv.getOnItemLongClickListener().onItemLongClick(lv, null, 2, 2);
			Intent i = shadowOf(d).getNextStartedActivity();
			assertEquals(raw, i.getStringExtra("cur_CAN_raw_data"));
			misfire_stats m = Robolectric.buildActivity(misfire_stats.class, i).setup().get();
			ListView cyls = (ListView) m.findViewById(R.id.cylindersListView);
			// The stats screen must list four cylinder rows.
			assertEquals(4, cyls.getCount());
			assertEquals("Misfire", help());
		} finally {
			globalVars.g_curAppVersion = 0;
		}
	}

	@Test
	public void engine_results_when_the_transmission_answers_first() {
		globalVars.g_curAppVersion = 2;
		try {
			// With the transmission answering first, each job must still show the engine's full
			// row count.
			car.trans_first = true;
			open();
			String[] jobs = { "O2 sensor test results", "Misfire", "Mode6" };
			int[] results = { 10, 10, 20 };
			for (int k = 0; k < jobs.length; k++) {
				run(jobs[k]);
				assertEquals(jobs[k], results[k], rows());
			}
		} finally {
			globalVars.g_curAppVersion = 0;
		}
	}

	@Test
	public void o2_sensor_test_results() {
		globalVars.g_curAppVersion = 2;
		try {
			open();
			run("O2 sensor test results");
			assertEquals("Current task done! Tap on any row for hints", text(R.id.cur_status));
			assertEquals(10, rows());
			assertTrue(info().contains(" OBDMID(05) O2 Sensor Monitor Bank 2 - Sensor 1|TID(05) Rich to lean sensor switch time|Passed|"));
			assertTrue(stored("O2 Results", 1).startsWith("|01_05~62 ms_07~50.02 mV_08~849.974 mV|02_07~"));
			// Tapping a row opens the hints pop-up.
			tap(0);
			assertEquals("O2 Test Results Hints", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.poppy_title)).getText().toString());
			// The help title carries a trailing space.
			assertEquals("O2 sensor ", help());
		} finally {
			globalVars.g_curAppVersion = 0;
		}
	}

	@Test
	public void lite_offers_no_pro_entries_and_shows_the_ad() {
		open();
		// menu sent only the down event; the leftover started intents are drained so the up event
		// can be checked on its own.
		ListView lv = menu(d);
		// the up event of the tap opens no second menu
		while (shadowOf(d).getNextStartedActivity() != null);
		d.findViewById(R.id.top_right_img).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(null, shadowOf(d).getNextStartedActivity());
		StringBuilder items = new StringBuilder();
		for (int k = 0; k < lv.getCount(); k++)
			items.append(((pully_menu.menuItem) lv.getItemAtPosition(k)).getItemName()).append('|');
		// Lite lists only these four entries.
		assertEquals("Read DTC|Clear Codes|Share|Hybrid Reading|", items.toString());
		// A PopupMenu supplies a real Menu for onCreateOptionsMenu to fill.
		Menu options = new PopupMenu(d, null).getMenu();
		d.onCreateOptionsMenu(options);
		for (int id : new int[] { R.id.misfire, R.id.pending_freeze, R.id.mode6, R.id.veh_info })
			assertEquals(null, options.findItem(id));
		assertNotNull(options.findItem(R.id.read_dtc));
		// The lite layout has no view with the id diag_mode6.
		assertEquals(null, d.findViewById(R.id.diag_mode6));
		assertEquals(View.VISIBLE, d.findViewById(R.id.adView).getVisibility());
		assertEquals("Diags", help());
	}

	@Test
	public void results_are_listed_in_the_logs() {
		open();
		run("Read DTC");
		run("Hybrid Reading");
		pick(home, "Logs");
		manage_DBlogs logs = Robolectric.buildActivity(manage_DBlogs.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView lv = (ListView) logs.findViewById(R.id.ListView_logs);
		StringBuilder types = new StringBuilder();
		for (int k = 0; k < lv.getCount(); k++)
			types.append(((manage_DBlogs.logItem) lv.getItemAtPosition(k)).getType()).append('|');
		// Both jobs leave a log behind, one of type Hybrid and one of type DTC.
		assertTrue(types.toString(), types.toString().contains("Hybrid|") && types.toString().contains("DTC|"));
	}

	@Test
	public void debug_log_keeps_the_raw_traffic() {
		prefs().putInt("Log_debug", 1).commit();
		open();
		run("Read DTC");
		// The diags screen is destroyed before the Debug log is read.
		dc.pause().stop().destroy();
		Object[] logs = globalVars.sql_h.pull_logs_rows("LOG_TYPE='Debug'").toArray();
		assertEquals(1, logs.length);
		String[] log = (String[]) logs[0];
		// The info column reads N Raw Data with N at least 1, and N must equal the log's number of
		// data rows.
		assertTrue(log[3], log[3].matches("[1-9][0-9]* Raw Data"));
		assertEquals(Integer.parseInt(log[3].split(" ")[0]), globalVars.sql_h.pull_data_log_rows("LOG_ID=" + log[0]).size());
	}

	// ---- the branches the jobs rest on

	@Test
	public void a_cut_pid_mask_line_ends_the_connect() {
		open();
		// the engine answers the PID scan's 01 20 with a line too short to hold a mask
		car.replies.put("0120", "7E8 01 41");
		run("Read DTC");
		// The connect ends: the progress dialog is cleared and the link flag is down.
		assertEquals("the progress is gone", null, base_obd.dialog);
		assertFalse(base_obd.BASE_connected_2_LL_interface);
	}

	@Test
	public void no_data_is_retried_once() {
		globalVars.g_curAppVersion = 2;
		try {
			open();
			run("Read DTC");
			// the car answers NO DATA to the first 01 01 of each job and wakes up for the retry
			hook = new Runnable() {
				public void run() {
					// Ignition comes on once the retry counter reaches 1, so only the first
					// request of each job sees NO DATA.
					if (globalVars.g_retries == 1)
						car.ignition_on = true;
				}
			};
			String[] jobs = { "Read DTC", "Mode6", "Misfire", "O2 sensor test results" };
			// Read DTC is checked by its label and the other jobs by their row counts, so the 0 is
			// never used.
			int[] results = { 0, 20, 10, 10 };
			for (int k = 0; k < jobs.length; k++) {
				car.ignition_on = false;
				run(jobs[k]);
				// The ignition being on after the job proves the retry took place.
				assertTrue(jobs[k], car.ignition_on);
				if (k == 0)
					assertEquals("(1) DTC Codes", text(R.id.codes_lbl));
				else
					assertEquals(jobs[k], results[k], rows());
			}
			// a car that keeps answering NO DATA ends the O2 job after its one retry
			hook = null;
			car.ignition_on = false;
			run("O2 sensor test results");
			// Without the hook, every try gets NO DATA and the job ends with this message.
			assertEquals("Not supported by this vehicle or not available", message());
		} finally {
			globalVars.g_curAppVersion = 0;
		}
	}

	@Test
	public void no_reply_times_out_and_the_next_run_connects_again() {
		open();
		run("Read DTC");
		// A silent car gives no reply at all, so the job must time out and drop the connection.
		car.silent = true;
		run("Read DTC");
		assertEquals("Timed out, retry", text(R.id.cur_status));
		assertFalse(base_obd.BASE_connected_2_LL_interface);
		car.silent = false;
		// The next run has to connect again from the start.
		run("Read DTC");
		assertEquals("(1) DTC Codes", text(R.id.codes_lbl));
	}

	@Test
	public void misfire_stats_reopens_from_its_notification_with_no_data() {
		home = Robolectric.buildActivity(main.class).setup().get();
		String raw = "|A2_0B~37 counts_0C~37 counts|A3_0B~0 counts_0C~0 counts";
		ActivityController<misfire_stats> mc = Robolectric.buildActivity(misfire_stats.class,
				new Intent(RuntimeEnvironment.getApplication(), misfire_stats.class).putExtra("cur_CAN_raw_data", raw)).setup();
		// Leaving the activity must post the notification whose content intent is read back below.
		mc.userLeaving();
		NotificationManager nm = (NotificationManager) mc.get().getSystemService(Context.NOTIFICATION_SERVICE);
		Intent again = shadowOf(shadowOf(nm).getNotification(666121).contentIntent).getSavedIntent();
		// The first instance is destroyed before the reopen, so the new one starts from the
		// notification's saved intent alone.
		mc.destroy();
		misfire_stats m = Robolectric.buildActivity(misfire_stats.class, again).setup().get();
		// No cylinders are listed, yet the activity stays open.
		assertEquals(0, ((ListView) m.findViewById(R.id.cylindersListView)).getCount());
		assertFalse(m.isFinishing());
	}
}
