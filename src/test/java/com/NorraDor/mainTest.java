/*
 * Robolectric tests for the home screen, the OBD link and the reply handling, run against a
 * shadowed Bluetooth device that obd_rig installs. start_main walks the splash screen into main,
 * and pick and click drive the title-bar menu activities, returning the intent each choice starts;
 * logsTest reuses the same flow. globalVars and base_obd keep static state, which setUp resets
 * before every test and tearDown partly undoes, so no test depends on the one before. Asynchronous
 * link work is awaited with wait_until, which advances the main looper while the device threads
 * answer.
 */
package com.NorraDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.NorraDor.elm.obd_rig;
import com.NorraDor.elm.shadow_obd_device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = shadow_obd_device.class)
public class mainTest {

	@Before
	public void setUp() {
		// The device shadow must be installed before any screen tries to connect.
		obd_rig.install();
		globalVars.mOBDService = null;
		globalVars.g_cur_veh_id = 0;
		globalVars.g_cur_task = 0;
		globalVars.g_cur_bt_address = "";
		globalVars.g_val_back = null;
		globalVars.g_BT_cur_status = -1;
		globalVars.g_BT_prev_status = -1;
		globalVars.g_BT_got_disconnected = false;
		globalVars.g_BT_not_ready = false;
		globalVars.LL_did_connect_2_car = false;
		globalVars.g_prev_task = 0;
		base_obd.BASE_connected_2_LL_interface = false;
		base_obd.BASE_pid_available_list = new ArrayList<HashMap<String, String>>();
		// Every static that records link status, task or PIDs goes back to its starting value.
		base_obd.dialog = null;
	}

	// diags_n installs a crash handler that ends the process; the next test classes keep the JVM's own
	final Thread.UncaughtExceptionHandler ueh = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void tearDown() {
		// A service created by a test would otherwise outlive it.
		if (globalVars.mOBDService != null)
			globalVars.mOBDService.stop();
		// Restores the JVM handler captured in ueh before diags_n replaced it.
		Thread.setDefaultUncaughtExceptionHandler(ueh);
	}

	/** runs the main looper, the adapter's threads answering, until the condition holds */
	static void wait_until(Callable<Boolean> done) throws Exception {
		// Thirty seconds of wall time; fail throws, ending the loop with an assertion error.
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// Advancing the looper clock by 10 ms runs messages posted by the device threads, and
			// the short sleep gives those threads real time to reply.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(1);
		}
	}

	static main start_main() {
		ActivityController<splashy_lite> splash = Robolectric.buildActivity(splashy_lite.class).setup();
		// Three seconds of looper time let the splash screen's delayed start fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(splash.get().isFinishing());
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(main.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(main.class, next).setup().get();
	}

	/** touches the title-bar menu button of a screen and picks a choice from the pull-down menu */
	static Intent pick(Activity a, String item) {
		// The title-bar button acts on ACTION_DOWN and opens pully_menu as a started activity.
		a.findViewById(R.id.top_right_img).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		pully_menu menu = Robolectric.buildActivity(pully_menu.class, shadowOf(a).getNextStartedActivity()).setup().get();
		click(menu, item);
		// Returns what the choice started, or null when it starts nothing, as with Exit LL.
		return shadowOf(a).getNextStartedActivity();
	}

	static void click(Activity menu, String item) {
		ListView lv = (ListView) menu.findViewById(R.id.Lv_poppy);
		for (int k = 0; k < lv.getCount(); k++) {
			Object it = lv.getItemAtPosition(k);
			// Rows come from either menu type; any other item type fails the cast.
			String name = it instanceof pully_menu.menuItem ? ((pully_menu.menuItem) it).getItemName() : ((poppy_menu.menuItem) it).getItemName();
			if (name.equals(item)) {
				lv.performItemClick(null, k, k);
				// Idling runs work the click posts, so the caller sees its effect at once.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail(item + " not in the menu");
	}

	static String row(main m, int position) {
		ListView lv = (ListView) m.findViewById(R.id.vehs_lv);
		// A null convertView makes the adapter build a fresh row, so the text reflects current
		// data.
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.veh_name)).getText().toString();
	}

	@Test
	public void start_opens_main_with_its_vehicle() {
		main m = start_main();
		ListView lv = (ListView) m.findViewById(R.id.vehs_lv);
		assertEquals(1, lv.getAdapter().getCount());
		// The current vehicle's row carries the "  (current)" suffix.
		assertEquals("My vehicle  (current)", row(m, 0));
		assertNull("main loads no ad", m.findViewById(R.id.adView));
		int veh = globalVars.g_cur_veh_id;
		assertEquals(1, globalVars.sql_h.pull_vehs_rows("VEH_ID = " + veh).size());

		// the next start keeps that vehicle and reads its settings
		m.getSharedPreferences("NorraDor_settings", 0).edit().putString("pidsSampleArray_" + veh, "0C|0D").putString("Log_samplingRate", "20").commit();
		// Clearing the id in memory proves the next start restores it from storage.
		globalVars.g_cur_veh_id = 0;
		m = start_main();
		assertEquals(veh, globalVars.g_cur_veh_id);
		assertEquals(1, ((ListView) m.findViewById(R.id.vehs_lv)).getAdapter().getCount());
		// The stored "0C|0D" is split on the bar into the list of PIDs to sample, and "20" becomes
		// the integer rate.
		assertEquals("[0C, 0D]", globalVars.g_pids_to_sample.toString());
		assertEquals(20, globalVars.g_sample_rate);
	}

	@Test
	public void connect_from_a_diags_task_with_no_link() throws Exception {
		main m = start_main();
		final diags_n d = Robolectric.buildActivity(diags_n.class, pick(m, "Diags")).setup().get();
		// Read DTC with no stored address makes the diags screen ask for a device through
		// startActivityForResult.
		pick(d, "Read DTC");

		// no device known yet: the screen asks for one
		wait_until(() -> shadowOf(d).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult picker = shadowOf(d).getNextStartedActivityForResult();
		BluetoothPicky p = Robolectric.buildActivity(BluetoothPicky.class, picker.intent).setup().get();
		((ListView) p.findViewById(R.id.paired_devices)).performItemClick(null, 0, 0);
		// Feeding the picker's result back to diags_n stands in for the system returning to it.
		shadowOf(d).receiveResult(picker.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());

		// Being connected is not enough; the message state must also have left S_WAITING before
		// the screens are checked.
		wait_until(() -> base_obd.BASE_connected_2_LL_interface && globalVars.g_obd_msg_state != Constants.S_WAITING);
		assertEquals(Constants.BT_CONNECTED, globalVars.mOBDService.getState());
		assertEquals("Diags    Connected to :" + obd_rig.NAME, d.getTitle().toString());
		assertEquals("Connected to :" + obd_rig.NAME, ((TextView) m.findViewById(R.id.cur_obd_status)).getText().toString());
		// A successful link stores the device address for the next start.
		assertEquals(obd_rig.ADDRESS, m.getSharedPreferences("NorraDor_settings", 0).getString("Last_BT_address", ""));
		assertTrue(globalVars.g_cur_interface.startsWith("ELM327"));
	}

	@Test
	public void a_silent_car_gives_one_timed_out_reply() throws Exception {
		main m = start_main();
		final diags_n d = Robolectric.buildActivity(diags_n.class, pick(m, "Diags")).setup().get();
		globalVars.g_cur_task = Constants.LL_READ_CODES;
		globalVars.g_cur_mode = Constants.LL_CONNECT_2_INTERFACE;
		// Task, mode and step are set directly so the link can be opened without going through the
		// diags menu.
		d.BASE_next_step_idx = -1;
		main.h_parentOBD(Constants.COMPLETE_BT_CONNECTION, obd_rig.ADDRESS);
		wait_until(() -> globalVars.g_BT_cur_status == Constants.BT_CONNECTED);

		// A silent car never answers, so the command can only end in S_FAIL.
		obd_rig.car().silent = true;
		main.h_parentOBD_n(Constants.SEND_OBD_CMD_BT, "01 0C|500\r", null, false);
		wait_until(() -> globalVars.g_obd_msg_state == Constants.S_FAIL);
		// On that failure the screen's reply becomes the bad-data marker rather than staying
		// empty.
		assertEquals(Constants.BAD_DATA_MARKER, d.BASE_cur_reply_cp);
	}

	@Test
	public void replies_are_cut_to_what_the_screens_compare() {
		// The echoed command and trailing carriage returns are dropped and spaces removed, so
		// "ELM327 v1.5" becomes "ELM327v1.5".
		assertEquals("ELM327v1.5", main.normalise("AT Z\r\rELM327 v1.5\r\r", "AT Z\r"));
		assertEquals("NODATA", main.normalise("SEARCHING...\rNO DATA\r\r", "01 01\r"));
		assertEquals("7E8064100BE3EB811\r7E906410080000000", main.normalise("7E8 06 41 00 BE 3E B8 11 \r7E9 06 41 00 80 00 00 00 \r\r", "01 00\r"));
		// SEARCHING... is dropped but the spaces of UNABLE TO CONNECT stay.
		assertEquals("UNABLE TO CONNECT", main.normalise("SEARCHING...\rUNABLE TO CONNECT\r\r", "01 00\r"));

		// The expected text may list alternatives split by a bar, as "OK|ELM".
		assertTrue(main.reply_ok("7E8064100BE3EB811", "4100"));
		assertTrue(main.reply_ok("ELM327v1.5", "OK|ELM"));
		assertFalse(main.reply_ok("NODATA", "4100"));
		// An expected "?" accepts NODATA, which fails against "4100".
		assertTrue(main.reply_ok("NODATA", "?"));
		// With the flag set, a bare question mark fails even with no expected text; cleared, it
		// passes against "?".
		globalVars.g_fail_on_question_mark = true;
		assertFalse(main.reply_ok("?", null));
		globalVars.g_fail_on_question_mark = false;
		assertTrue(main.reply_ok("?", "?"));
		// The test sets the flag true again before it ends.
		globalVars.g_fail_on_question_mark = true;
	}

	@Test
	public void prefs_get_their_permissions_asked_by_main() {
		main m = start_main();
		main.h_parentOBD(Constants.LOCATION_REQUEST, "location");
		shadowOf(Looper.getMainLooper()).idle();
		// A location request asks for fine location with LOCATION_REQUEST as its request code.
		assertEquals(Constants.LOCATION_REQUEST, shadowOf(m).getLastRequestedPermission().requestCode);
		assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(m).getLastRequestedPermission().requestedPermissions[0]);
		// The code picks the request; the same string with WRITE_SD_REQUEST yields a request under
		// that code.
		main.h_parentOBD(Constants.WRITE_SD_REQUEST, "location");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Constants.WRITE_SD_REQUEST, shadowOf(m).getLastRequestedPermission().requestCode);
	}

	@Test
	public void the_main_menu_opens_each_screen_it_names() {
		main m = start_main();
		String[] items = { "Diags", "Actions", "OBD Cmd Expert", "Logs", "Prefs", "Help", "About" };
		Class<?>[] screens = { diags_n.class, actions_n.class, cmd_expert.class, manage_DBlogs.class, prefs_settings_tab.class, help.class, about.class };
		// The item name is the assertion message, so a failure says which menu choice opened the
		// wrong screen.
		for (int i = 0; i < items.length; i++)
			assertEquals(items[i], screens[i].getName(), pick(m, items[i]).getComponent().getClassName());

		// A live service lets the test prove Exit LL stops it and clears the static.
		globalVars.mOBDService = new BluetoothOBDService(m, new android.os.Handler());
		assertNull(pick(m, "Exit LL"));
		assertTrue(m.isFinishing());
		assertNull(globalVars.mOBDService);
	}

	@Test
	public void a_vehicle_is_edited_and_deleted_through_its_menu() {
		// Main is built directly here, skipping the splash, since only its vehicle list is needed.
		ActivityController<main> c = Robolectric.buildActivity(main.class).setup();
		main m = c.get();
		globalVars.sql_h.insert_into_veh_tbl("Second", "2009", "1.8");
		// The list reloads on resume, so the new vehicle appears only after pause and resume.
		c.pause().resume();
		ListView lv = (ListView) m.findViewById(R.id.vehs_lv);
		assertEquals(2, lv.getAdapter().getCount());

		veh_menu(m, lv, "Edit");
		veh_detail v = Robolectric.buildActivity(veh_detail.class, shadowOf(m).getNextStartedActivity()).setup().get();
		assertEquals("Second", ((EditText) v.findViewById(R.id.editName)).getText().toString());
		((EditText) v.findViewById(R.id.editName)).setText("Wagon");
		v.findViewById(R.id.done_btn).performClick();
		// The edit is written on done, and the list shows it after the next resume.
		c.pause().resume();
		assertEquals("Wagon", row(m, 1));

		veh_menu(m, lv, "Delete");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Deletion waits for the confirm dialog's positive button.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(0, globalVars.sql_h.pull_vehs_rows("NAME = 'Wagon'").size());
	}

	@Test
	public void the_title_bar_acts_once_per_tap_and_its_buttons_keep_their_actions_when_swapped() {
		main m = start_main();
		View right = m.findViewById(R.id.top_right_img), left = m.findViewById(R.id.top_left_img);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			right.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		// DOWN, MOVE and UP together start the menu once, and the empty queue after it shows no
		// second start.
		assertEquals(pully_menu.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(m).getNextStartedActivity());
		// An UP alone does not act, so main keeps running.
		left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertFalse(m.isFinishing());

		// back on the right: the menu icon, now on the left, opens the menu and back closes
		m.BASE_myTitleSetDoneButtonOnLeft(false);
		// After the swap the buttons keep their roles: the left one now opens the menu and the
		// right one closes main.
		left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(pully_menu.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(m.isFinishing());
	}

	/** long-presses the second vehicle and picks a choice of the vehicle menu */
	private void veh_menu(main m, ListView lv, String item) {
		// Position 1 is the second vehicle; position 0 is the current one.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		ShadowActivity.IntentForResult asked = shadowOf(m).getNextStartedActivityForResult();
		poppy_menu menu = Robolectric.buildActivity(poppy_menu.class, asked.intent).setup().get();
		click(menu, item);
		// The poppy_menu result is delivered back to main, which acts on the chosen item.
		shadowOf(m).receiveResult(asked.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
	}
}
