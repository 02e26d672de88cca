/*
 * Runs the app's screens end to end from main: log statistics, the log map, vehicle editing, help
 * and about, status-bar notices and the shared progress dialog. Logs come from screen_rig's
 * log_run into the database main opened, so the first log gets id 1. later() moves the main
 * looper's clock to run delayed work. Private fields of the ad view and the map are read with
 * ReflectionHelpers.
 */
package com.NorraDor;

import static com.NorraDor.screen_rig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;

/** J23 log statistics, J25 the log's map, J28 a vehicle's details, J30 help and about, J3 notices, J31 ads. */
@RunWith(RobolectricTestRunner.class)
public class screensTest {
	main home;

	@Before
	public void setUp() {
		home = start_main();
	}

	/** the stats screen of the newest log, reached by tapping it in the Logs list */
	logXtraDetail detail() {
		// Row 0 of the Logs list is tapped; the tests expect it to be the log just stored.
		manage_DBlogs d = open(manage_DBlogs.class, menu(home, "Logs"));
		((ListView) d.findViewById(R.id.ListView_logs)).performItemClick(null, 0, 0);
		return open(logXtraDetail.class, shadowOf(d).getNextStartedActivity());
	}

	void later(int ms) {
		// Moves the looper's clock on, so posts delayed by up to ms run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void log_stats_show_a_thumbnail_per_pid_and_hand_on_kml_plot_and_map() {
		log_run(ROWS, GPS);
		logXtraDetail x = detail();
		assertTrue(text(x, R.id.title_text).startsWith("Stats - Log("));
		LinearLayout row2 = x.findViewById(R.id.thumbies_layout2);
		assertEquals(1, ((LinearLayout) x.findViewById(R.id.thumbies_layout)).getChildCount());
		assertEquals(1, row2.getChildCount());
		assertEquals("0D", x.myChart.cur_PID);
		String[] speed = (String[]) x.myChart.cur_sample_set.get(0);
		// Speeds of 32, 40 and 48 km/h average 40 km/h = 24.855 mph. The max 48 and min 32 give
		// 29.82 and 19.88 mph, so this entry holds average, max and min after its first slot.
		assertEquals("24.855", speed[1]);
		assertTrue(speed[2].startsWith("29.82") && speed[3].startsWith("19.88"));
		// Touching the second row's thumbnail switches the chart to RPM.
		row2.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle();
		assertEquals("0C", x.myChart.cur_PID);
		assertNotNull(ReflectionHelpers.getField(x.findViewById(R.id.adView), "cur_request"));

		x.findViewById(R.id.xtra_kml).performClick();
		// The KML button starts a chooser wrapping an email with the .kml file attached.
		Intent mail = shadowOf(x).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		Uri kml = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(kml.getPath().endsWith(".kml") && new File(kml.getPath()).length() > 0);

		x.findViewById(R.id.xtra_plot).performClick();
		// Plot and map start after a delay, so the clock is moved on before the intent is checked.
		later(300);
		assertEquals(plotIt.class.getName(), shadowOf(x).getNextStartedActivity().getComponent().getClassName());
		x.findViewById(R.id.xtra_map).performClick();
		later(300);
		Intent map = shadowOf(x).getNextStartedActivity();
		assertEquals(log_map_view.class.getName(), map.getComponent().getClassName());
		assertEquals("1", map.getStringExtra("log_id"));
	}

	List<MarkerOptions> markers(log_map_view v) {
		GoogleMap gm = ((SupportMapFragment) v.getSupportFragmentManager().findFragmentById(R.id.mv)).getMap();
		// Reads the markers the map object keeps in its private field.
		return ReflectionHelpers.getField(gm, "markers");
	}

	@Test
	public void the_map_marks_max_and_min_of_each_pid_and_switches_map_type() {
		log_run(ROWS, GPS);
		log_map_view v = open(log_map_view.class, new Intent().putExtra("log_id", "1"));
		later(1100);
		HashSet<String> titles = new HashSet<String>();
		for (MarkerOptions m : markers(v))
			titles.add(m.getTitle().replaceAll(": .*", "") + "@" + m.getPosition().latitude);
		// Four titles means a max and a min for each of the two PIDs. RPM peaks at 2304 in the
		// last row (lat 51.52), and speed is lowest in the first row (51.5).
		assertEquals(4, titles.size());
		assertTrue(titles.contains("Max Engine RPM (rpm)@51.52") && titles.contains("Min Vehicle speed (mph)@51.5"));
		GoogleMap gm = ((SupportMapFragment) v.getSupportFragmentManager().findFragmentById(R.id.mv)).getMap();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, (int) (Integer) ReflectionHelpers.getField(gm, "map_type"));
		// S switches to satellite and T turns traffic on.
		v.onKeyDown(KeyEvent.KEYCODE_S, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S));
		v.onKeyDown(KeyEvent.KEYCODE_T, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_T));
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, (int) (Integer) ReflectionHelpers.getField(gm, "map_type"));
		assertTrue((Boolean) ReflectionHelpers.getField(gm, "traffic"));
	}

	@Test
	public void a_log_without_gps_rows_gets_no_kml_and_no_map() {
		log_run(ROWS, null);
		logXtraDetail x = detail();
		x.findViewById(R.id.xtra_kml).performClick();
		// With no GPS rows, KML export fails with a toast, the map button starts nothing, and the
		// map shows no markers.
		assertEquals("No GPS Data or fail to process", ShadowToast.getTextOfLatestToast());
		x.findViewById(R.id.xtra_map).performClick();
		later(300);
		assertNull(shadowOf(x).getNextStartedActivity());
		log_map_view v = open(log_map_view.class, new Intent().putExtra("log_id", "1"));
		later(1100);
		assertEquals(0, markers(v).size());
	}

	@Test
	public void a_vehicle_is_edited_from_mains_list_and_a_blank_name_is_refused() {
		ListView vehs = home.findViewById(R.id.vehs_lv);
		choose(home, vehs, 0, "Edit");
		veh_detail v = open(veh_detail.class, shadowOf(home).getNextStartedActivity());
		EditText name = v.findViewById(R.id.editName);
		assertEquals("My vehicle", name.getText().toString());
		// A name of only a space counts as blank, and the screen stays open.
		name.setText(" ");
		v.findViewById(R.id.done_btn).performClick();
		assertEquals("Vehicle name cannot be blank", ShadowToast.getTextOfLatestToast());
		assertFalse(v.isFinishing());

		name.setText("Civic");
		((EditText) v.findViewById(R.id.editModelYear)).setText("2004");
		((EditText) v.findViewById(R.id.editEngDisp)).setText("1.7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri pic = Uri.parse("content://media/external/images/1");
		// The picker result points at a content URI backed by a 40×40 PNG, so the avatar can be
		// read and stored.
		shadowOf(v.getContentResolver()).registerInputStream(pic, new ByteArrayInputStream(png.toByteArray()));
		v.findViewById(R.id.veh_avatar).performLongClick();
		shadowOf(v).receiveResult(shadowOf(v).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(pic));
		v.findViewById(R.id.done_btn).performClick();
		assertTrue(v.isFinishing());
		String[] row = (String[]) globalVars.sql_h.pull_vehs_rows("VEH_ID = 1").get(0);
		assertEquals("Civic|2004|1.7", row[1] + "|" + row[2] + "|" + row[3]);
		assertNotNull(globalVars.sql_h.pull_veh_image(" VEH_ID = 1"));
	}

	@Test
	public void help_shows_six_pages_and_about_the_version() {
		help h = open(help.class, menu(home, "Help"));
		assertEquals("NorraDor lite 1.0", text(h, R.id.cur_version));
		WebView page = h.findViewById(R.id.quick_help);
		HashSet<String> pages = new HashSet<String>();
		for (int i = 5; i >= 0; i--) {
			// The six info buttons have consecutive ids starting at txtInfo, and each must load a
			// different page.
			h.findViewById(R.id.txtInfo + i).performClick();
			pages.add(shadowOf(page).getLastLoadData().data);
		}
		assertEquals(6, pages.size());
		assertTrue(pages.contains(h.getString(R.string.HLP_EXPERT)));
		about a = open(about.class, menu(home, "About"));
		assertTrue(text(a, R.id.about_top).startsWith("NorraDor lite v1.0"));
		assertTrue(text(a, R.id.myOSVersion).contains("SDK 35"));
	}

	@Test
	public void a_screen_in_the_background_leaves_a_notice_that_reopens_it() {
		ActivityController<help> c = Robolectric.buildActivity(help.class, menu(home, "Help")).setup();
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// Leaving posts the notice with the screen's text and an intent for it; resuming clears
		// it.
		c.userLeaving();
		Notification n = shadowOf(nm).getNotification(Constants.LL_NOTIFICATION_ID);
		assertEquals("Help option", shadowOf(n).getContentText());
		assertEquals(help.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		c.pause().resume();
		assertNull(shadowOf(nm).getNotification(Constants.LL_NOTIFICATION_ID));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void menus_and_the_item_editor_reopen_from_their_notices() {
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		Class<?>[] screens = { pully_menu.class, poppy_menu.class, edit_item.class };
		String[] menus = { "main_pullDown_menu", "veh_menu", null };
		globalVars.g_cur_task = 0;
		for (int k = 0; k < screens.length; k++) {
			// Each screen is built with the extra it reads, left, and reopened from the notice's
			// intent; it must not finish straight away.
			Robolectric.buildActivity((Class<Activity>) screens[k], new Intent(home, screens[k]).putExtra("cur_menu", menus[k])).setup().userLeaving();
			Intent notice = shadowOf(shadowOf(nm).getNotification(666121).contentIntent).getSavedIntent();
			assertFalse(open((Class<Activity>) screens[k], notice).isFinishing());
		}
	}

	@Test
	public void progress_shows_on_the_screen_in_front_after_another_closed_over_its_own() {
		ActivityController<help> h = Robolectric.buildActivity(help.class, menu(home, "Help")).setup();
		// Help is paused and about opened over it. About asks for progress, then closes while help
		// resumes.
		h.pause();
		ActivityController<about> a = Robolectric.buildActivity(about.class, new Intent(home, about.class)).setup();
		LL_bare_nav.BASE_send_handler_msg(Constants.SHOW_PROGRESS_DIALOG, "about");
		idle();
		a.pause();
		h.resume();
		a.stop().destroy();
		// a worker asks for progress: help, in front again, shows it
		LL_bare_nav.BASE_send_handler_msg(Constants.SHOW_PROGRESS_DIALOG, "help");
		idle();
		// The next request is shown on help, the screen now in front.
		assertSame(h.get(), LL_bare_nav.dialog.getOwnerActivity());
		assertTrue(LL_bare_nav.dialog.isShowing());
		// Hidden again, so no dialog is left showing.
		LL_bare_nav.BASE_send_handler_msg(Constants.HIDE_PROGRESS_DIALOG, null);
		idle();
	}

	@Test
	public void log_stats_take_the_logs_own_pids_and_skip_a_log_they_cannot_load() {
		// The chart starts at the log's own first PID, 0D, not at 05 still in g_pids_to_sample.
		globalVars.g_pids_to_sample.add("05");	// a Log Run's PIDs still in the list
		log_run(ROWS, GPS);
		assertEquals("0D", detail().myChart.cur_PID);
		// a later row wider than the first, and no log id at all: the screen opens without stats
		int id = log_run(new String[] { "410D20,410C1AF8", "410D28,410C2000,410B30" }, null);
		assertNull(open(logXtraDetail.class, new Intent().putExtra("log_id", "" + id).putExtra("log_name", "x")).myChart);
		assertNull(open(logXtraDetail.class, new Intent().putExtra("log_name", "x")).myChart);
	}

	@Test
	public void the_map_fits_a_long_track_without_altitudes_once_and_opens_without_a_log() {
		// GPS without altitude. Markers are placed once, and resuming does not add more.
		log_run(ROWS, new String[] { "51.0|-0.5", "51.5|-0.1", "52.0|0.3" });
		ActivityController<log_map_view> c = Robolectric.buildActivity(log_map_view.class, new Intent().putExtra("log_id", "1")).setup();
		later(1100);
		assertEquals(4, markers(c.get()).size());
		c.pause().resume();
		later(1100);
		assertEquals(4, markers(c.get()).size());
		// reopened from the status-bar notice: no log, no markers
		log_map_view bare = open(log_map_view.class, new Intent());
		later(1100);
		assertEquals(0, markers(bare).size());
	}
}
