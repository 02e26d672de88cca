/*
 * Robolectric tests that drive the logs screens end to end: stored runs and DTC logs are listed,
 * filtered, checked, deleted, viewed, exported to files, shared and plotted. Each test starts the
 * app through start_main, seeds rows with log_run or dtc_log, then opens manage_DBlogs through the
 * home menu and keeps its controller and list view in the fields. Background tasks run inline, so
 * each export or load has finished before the next assertion. Exported files land in the NorraDor
 * folder on external storage, where dir() reads them back.
 */
package com.NorraDor;

import static com.NorraDor.screen_rig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** J19-J21, J24, J26: the DB logs list, viewing, exports, exported files and plots. */
@RunWith(RobolectricTestRunner.class)
public class logsTest {
	/**
	 * Home screen started fresh by setUp; open_logs builds the logs screen from its "Logs" menu
	 * intent.
	 */
	main home;
	/**
	 * Controller of the current logs screen, kept so back_to_logs can pause and resume it as a
	 * returning child would.
	 */
	ActivityController<manage_DBlogs> logs;
	ListView lv;

	@Before
	public void setUp() {
		home = start_main();
		// Running every AsyncTask on the calling thread makes exports, deletes and plot loads
		// synchronous, so the following assertions see their results.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// FileProvider keeps the roots of the first test that used it; this one's temp folder goes away
		((java.util.HashMap) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	manage_DBlogs open_logs() {
		// setup() takes the activity through create, start and resume, so the list is filled
		// before lv is read.
		logs = Robolectric.buildActivity(manage_DBlogs.class, menu(home, "Logs")).setup();
		lv = logs.get().findViewById(R.id.ListView_logs);
		return logs.get();
	}

	String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	File dir() {
		// Same folder the exports write to; File.list() on it gives null while it does not exist
		// yet.
		return new File(Environment.getExternalStorageDirectory(), "NorraDor");
	}

	/** the screen comes back from a child; the spinner it showed must be gone */
	void back_to_logs() {
		// A pause then resume is the lifecycle seen when a child screen closes, which is when the
		// screen hides its spinner.
		logs.pause().resume();
		assertEquals(View.GONE, logs.get().findViewById(R.id.progressbar_spinny).getVisibility());
	}

	@Test
	public void logs_list_filters_checks_all_and_deletes_the_checked() {
		log_run(ROWS, GPS);
		dtc_log("P0301 Cylinder 1 misfire");
		manage_DBlogs d = open_logs();
		assertEquals("Logs : My vehicle", text(d, R.id.title_text));
		// trim() because the status text carries surrounding whitespace.
		assertEquals("2 Logs", text(d, R.id.lbl_status).trim());
		// txtInfo2 narrows the list to the one LOG row, and txtInfo brings both rows back.
		d.findViewById(R.id.txtInfo2).performClick();
		assertEquals(1, lv.getCount());
		assertEquals("LOG", ((manage_DBlogs.logItem) lv.getItemAtPosition(0)).getType());
		d.findViewById(R.id.txtInfo).performClick();
		assertEquals(2, lv.getCount());
		((CheckBox) d.findViewById(R.id.chk_all_files)).setChecked(true);
		// With the all-files box ticked, the check menu item ticks every row, so the second row is
		// checked too.
		shadowOf(d).clickMenuItem(R.id.check);
		assertTrue(((manage_DBlogs.logItem) lv.getItemAtPosition(1)).isChecked());
		shadowOf(d).clickMenuItem(R.id.uncheck);
		assertFalse(((manage_DBlogs.logItem) lv.getItemAtPosition(1)).isChecked());
		// Ticking all through the pull-down menu before Delete means both rows go, and the status
		// reads 0 Logs.
		pull_down(d, "Check All");
		assertTrue(((manage_DBlogs.logItem) lv.getItemAtPosition(0)).isChecked());
		choose(d, lv, 0, "Delete");
		yes();
		assertEquals("0 Logs", text(d, R.id.lbl_status).trim());
		// The condition 1=1 matches every row, proving the rows left the database as well as the
		// list.
		assertEquals(0, globalVars.sql_h.pull_logs_rows("1=1").size());
	}

	@Test
	public void a_log_is_viewed_and_copied_to_the_clipboard() {
		dtc_log("P0301 Cylinder 1 misfire\nMIL on");
		manage_DBlogs d = open_logs();
		lv.performItemClick(null, 0, 0);
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals("viewing :DTC log", i.getStringExtra("title"));
		pop_4_texty t = open(pop_4_texty.class, i);
		t.findViewById(R.id.toClipBrd).performClick();
		ClipboardManager cb = (ClipboardManager) t.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text ends with a newline the stored log does not have.
		assertEquals("P0301 Cylinder 1 misfire\nMIL on\n", cb.getPrimaryClip().getItemAt(0).getText().toString());
		t.onBackPressed();
		back_to_logs();
	}

	@Test
	public void a_log_run_exports_to_txt_csv_and_excel_which_manage_logs_lists() throws Exception {
		log_run(ROWS, GPS);
		manage_DBlogs d = open_logs();
		// Each export is chosen on the same single run, giving one file per format.
		for (String c : new String[] { "To TXT", "To CSV", "To Desktop Excel" })
			choose(d, lv, 0, c);
		String[] files = dir().list();
		Arrays.sort(files);
		assertEquals(3, files.length);
		// After sorting, "log-" names come before "log_" names because '-' sorts before '_', so
		// the CSV and XLS come first and the TXT export last.
		assertTrue(files[0].startsWith("log-") && files[0].endsWith(".csv") && files[1].endsWith(".xls") && files[2].startsWith("log_"));
		String csv = new String(Files.readAllBytes(new File(dir(), files[0]).toPath()));
		assertTrue(csv, csv.startsWith("Time,Vehicle speed (mph),Engine RPM (rpm),Lat,Lon,Alt\n"));
		// The last CSV row holds speed, rpm and the GPS fix of the final sample.
		assertTrue(csv, csv.endsWith(",29.83,2304,51.52,-0.12,22.0\n"));
		manage_logs ml = open(manage_logs.class, menu(d, "Manage local exported logs"));
		ListView files_lv = ml.findViewById(R.id.ListView_logs);
		// Only one file shows until the all-files box is ticked, after which all three exports are
		// listed.
		assertEquals(1, files_lv.getCount());
		((CheckBox) ml.findViewById(R.id.chk_all_files)).setChecked(true);
		assertEquals(3, files_lv.getCount());
		assertTrue(text(ml, R.id.lbl_status).endsWith("3 Files - External (SD)"));
		// only the TXT export is a log that plotIt reads
		for (int k = 0; k < 3; k++)
			if (!((manage_logs.logItem) files_lv.getItemAtPosition(k)).getName().endsWith(".txt")) {
				choose(ml, files_lv, k, "Plot it");
				// The toast text contains two spaces exactly as the screen produces it.
				assertEquals("Will only process  log files", ShadowToast.getTextOfLatestToast());
			}
	}

	@Test
	public void exported_files_are_checked_sent_shared_viewed_and_deleted() {
		log_run(ROWS, GPS);
		manage_DBlogs d = open_logs();
		choose(d, lv, 0, "To TXT");
		ActivityController<manage_logs> c = Robolectric.buildActivity(manage_logs.class, menu(d, "Manage local exported logs")).setup();
		manage_logs ml = c.get();
		ListView files = ml.findViewById(R.id.ListView_logs);
		// Check All from the title bar's pull-down menu
		c.pause();
		pull_down(ml, "Check All");
		c.resume();
		assertTrue(((manage_logs.logItem) files.getItemAtPosition(0)).isChecked());

		choose(ml, files, 0, "Send it");
		Intent send = shadowOf(ml).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The trailing newline after the dashes is optional in the pattern.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).matches("LOG .+\n410D20\t410C1AF8\n410D28\t410C2000\n410D30\t410C2400\n---\n?"));

		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.whatsapp";
		ri.activityInfo.name = "com.whatsapp.Share";
		// Registering one package that resolves text/plain sends gives the share menu a target;
		// the started activity wraps the real send intent in EXTRA_INTENT.
		shadowOf(ml.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), ri);
		shadowOf(ml).clickMenuItem(R.id.share);
		Intent share = shadowOf(ml).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.whatsapp", share.getPackage());
		Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The content URI is the provider authority, the norrador root and the one exported file
		// name.
		assertEquals("content://com.NorraDor.fileprovider/norrador/" + dir().list()[0], uri.toString());

		choose(ml, files, 0, "View log");
		assertTrue(shadowOf(ml).getNextStartedActivity().getStringExtra("body").startsWith("LOG "));
		choose(ml, files, 0, "Delete");
		yes();
		// Deleting the checked file empties both the list and the folder.
		assertEquals(0, files.getCount());
		assertEquals(0, dir().list().length);
	}

	@Test
	public void a_log_run_is_plotted_from_the_db() {
		log_run(ROWS, GPS);
		manage_DBlogs d = open_logs();
		choose(d, lv, 0, "Plot it");
		plotIt p = open(plotIt.class, shadowOf(d).getNextStartedActivity());
		ListView items = p.findViewById(R.id.LogItemsListView);
		assertEquals(2, items.getCount());
		// Three samples were logged, so the plot reports 3 pts.
		assertEquals("3 pts", text(p, R.id.spinny));
		// Each plot row is a String array; its third element holds the value text of the first
		// sampled PID.
		assertTrue(((String[]) items.getItemAtPosition(0))[2].startsWith("29.82"));
		items.performItemClick(null, 1, 1);
		// Clicking the second row switches the chart to that row's PID.
		assertEquals("0C", p.myChart.cur_PID);
		// the title bar's back arrow
		p.findViewById(R.id.top_left_img).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(p.isFinishing());
		back_to_logs();
	}

	@Test
	public void a_txt_export_is_plotted_from_manage_logs() {
		log_run(ROWS, GPS);
		manage_DBlogs d = open_logs();
		choose(d, lv, 0, "To TXT");
		manage_logs ml = open(manage_logs.class, menu(d, "Manage local exported logs"));
		choose(ml, (ListView) ml.findViewById(R.id.ListView_logs), 0, "Plot it");
		plotIt p = open(plotIt.class, shadowOf(ml).getNextStartedActivity());
		ListView items = p.findViewById(R.id.LogItemsListView);
		assertEquals("0D", ((String[]) items.getItemAtPosition(0))[0]);
		assertEquals("0C", ((String[]) items.getItemAtPosition(1))[0]);
		assertTrue(((String[]) items.getItemAtPosition(0))[2].startsWith("29.82"));
		assertEquals("3 pts", text(p, R.id.spinny));
	}

	@Test
	public void empty_lists_diag_logs_and_unreadable_files_are_refused() {
		manage_DBlogs d = open_logs();
		assertEquals("0 Logs", text(d, R.id.lbl_status).trim());
		shadowOf(d).clickMenuItem(R.id.check);
		manage_logs ml = open(manage_logs.class, menu(d, "Manage local exported logs"));
		assertEquals(0, ((ListView) ml.findViewById(R.id.ListView_logs)).getCount());
		// With nothing exported the status reports internal memory, and the text starts with a
		// newline.
		assertEquals("\n0 Files - Internal Mem.", text(ml, R.id.lbl_status));

		dtc_log("P0301");
		d = open_logs();
		choose(d, lv, 0, "To CSV");
		// A DTC log yields no CSV, so the folder is not even created and list() returns null.
		assertNull(dir().list());
		choose(d, lv, 0, "Plot it");
		assertEquals("Will only plot Actions logs", ShadowToast.getTextOfLatestToast());
		// TXT export does accept a DTC log, making exactly one file.
		choose(d, lv, 0, "To TXT");
		assertEquals(1, dir().list().length);

		ml = open(manage_logs.class, menu(d, "Manage local exported logs"));
		ListView files = ml.findViewById(R.id.ListView_logs);
		// The file is removed behind the list, so View log finds nothing to read and starts no
		// activity.
		assertTrue(new File(dir(), dir().list()[0]).delete());
		choose(ml, files, 0, "View log");
		assertNull(shadowOf(ml).getNextStartedActivity());

		// A log id and database name that do not exist make the plot screen finish at once and
		// report Plot Problem in its result.
		plotIt p = open(plotIt.class, new Intent().putExtra("log_id", "99").putExtra("log_db_name", "gone"));
		assertTrue(p.isFinishing());
		assertEquals("Plot Problem", shadowOf(p).getResultIntent().getStringExtra("cur_menu_option"));
	}

	@Test
	public void a_long_pressed_log_is_deleted_with_multi_select_off() {
		log_run(ROWS, GPS);
		dtc_log("P0301");
		manage_DBlogs d = open_logs();
		// The type of the first row is recorded so that, after the delete, the surviving row can
		// be shown to be the other log.
		String pressed = ((manage_DBlogs.logItem) lv.getItemAtPosition(0)).getType();
		// The all-files box is left unticked, so Delete acts on the long-pressed row alone and one
		// of the two logs remains.
		choose(d, lv, 0, "Delete");
		yes();
		assertEquals(1, lv.getCount());
		assertFalse(pressed.equals(((manage_DBlogs.logItem) lv.getItemAtPosition(0)).getType()));
	}

	@Test
	public void several_checked_files_are_shared_together() {
		log_run(ROWS, GPS);
		manage_DBlogs d = open_logs();
		choose(d, lv, 0, "To TXT");
		choose(d, lv, 0, "To CSV");
		manage_logs ml = open(manage_logs.class, menu(d, "Manage local exported logs"));
		ListView files = ml.findViewById(R.id.ListView_logs);
		((CheckBox) ml.findViewById(R.id.chk_all_files)).setChecked(true);
		// Clicking both rows checks them, so the share covers two files.
		files.performItemClick(null, 0, 0);
		files.performItemClick(null, 1, 1);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.whatsapp";
		ri.activityInfo.name = "com.whatsapp.Share";
		for (String action : new String[] { Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE })
			shadowOf(ml.getPackageManager()).addResolveInfoForIntent(new Intent(action).setType("text/plain"), ri);
		shadowOf(ml).clickMenuItem(R.id.share);
		Intent share = shadowOf(ml).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Two checked files turn the share into one ACTION_SEND_MULTIPLE carrying both URIs.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	@Test
	public void a_pro_edition_keeps_the_database_it_first_made() {
		// The open helper is closed and the lite file deleted, so the next sql_piece must create
		// its database from scratch with the edition set to 2.
		globalVars.sql_h.db.close();
		home.deleteDatabase("norrador_lite.db");
		globalVars.g_curAppVersion = 2;
		try {
			globalVars.sql_h = new sql_piece(home);
			dtc_log("P0301");
			// A second helper reading the same row proves it opens the database the first one
			// created.
			assertEquals(1, new sql_piece(home).pull_logs_rows("1=1").size());
		} finally {
			globalVars.g_curAppVersion = 0;
			// The finally block restores the edition and the static database name so later tests
			// open the lite file again.
			ReflectionHelpers.setStaticField(sql_piece.class, "DATABASE_NAME", "norrador_lite.db");
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void plot_bars_count_from_the_pid_minimum() {
		// coolant (05) at 120 °C, on -40..215 °C: the bar is 63 % full, 58 of its 94 px
		log_run(new String[] { "4105A0", "4105A0" }, null);
		// Two samples of the same reply give a run with one PID to plot.
		manage_DBlogs d = open_logs();
		choose(d, lv, 0, "Plot it");
		plotIt p = open(plotIt.class, shadowOf(d).getNextStartedActivity());
		ListView items = p.findViewById(R.id.LogItemsListView);
		View row = items.getAdapter().getView(0, null, items);
		Bitmap bar = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.valor)).getDrawable()).getBitmap();
		// x 54 lies inside the 58 filled px and x 80 outside them; counting from zero instead, 120
		// of 215 would fill about 52 px, leaving both pixels unfilled and equal.
		assertFalse(bar.getPixel(54, 5) == bar.getPixel(80, 5));
	}
}
