/*
 * Drives a log export with a cloud copy through the app and a local dropbox_v1_server.
 * export_with_cloud_copy starts the server, points the app's three Dropbox endpoints at it through
 * system properties, stores a DTC log and triggers the export through export. It then fetches the
 * authorize URL the app opened, reads the redirect callback and delivers it to a fresh
 * manage_DBlogs, stopping the server first when offline is set. toast_starting polls the main
 * looper for the outcome toast. tearDown clears the properties and stops the server so the next
 * test starts without them.
 */
package com.NorraDor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.NorraDor.dropbox.dropbox_v1_server;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J22: an export with cloud copy goes through the OAuth steps to the Dropbox v1 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudCopyTest {

	/**
	 * Assigned only by export_with_cloud_copy and checked for null in tearDown, so a test that
	 * fails before starting the server still tears down.
	 */
	private dropbox_v1_server server;

	@After
	public void tearDown() {
		System.clearProperty("NorraDor.dropbox_api");
		System.clearProperty("NorraDor.dropbox_www");
		System.clearProperty("NorraDor.dropbox_content");
		if (server != null) server.stop();
	}

	/**
	 * Stores a DTC log, exports it "To TXT + cloud copy" from manage_DBlogs, plays the browser on
	 * the authorize page the app opens, and hands the callback back to a new manage_DBlogs (with
	 * the server gone first when offline). Returns the exported file's name.
	 */
	private String export_with_cloud_copy(long token_life_ms, boolean offline) throws Exception {
		// token_life_ms goes straight to the server: the tests pass Long.MAX_VALUE for a token
		// that keeps working and 0 for one the upload is refused with.
		server = new dropbox_v1_server(token_life_ms);
		System.setProperty("NorraDor.dropbox_api", server.base_url());
		System.setProperty("NorraDor.dropbox_www", server.base_url());
		System.setProperty("NorraDor.dropbox_content", server.base_url());
		// A new sql_piece on the test application; the id that add_2_LOG_DB returns ties the
		// misfire line to that DTC log.
		globalVars.sql_h = new sql_piece(RuntimeEnvironment.getApplication());
		int log_id = globalVars.sql_h.add_2_LOG_DB("DTC", globalVars.g_cur_veh_id, "1 DTC");
		globalVars.sql_h.append_2_LOG_DB("P0301 Cylinder 1 Misfire Detected", "", 0, log_id);

		manage_DBlogs logs = export();

		// the export runs as an AsyncTask; the app then opens the authorize page in the browser
		Intent browse = null;
		// Polls for up to 10 s of wall time. Each pass runs the main looper so the export's result
		// gets posted, then takes the next started activity and keeps it only if it is an
		// ACTION_VIEW intent, so other started intents are dropped.
		for (long end = System.currentTimeMillis() + 10000; browse == null && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(logs).getNextStartedActivity();
			if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) browse = next;
			else Thread.sleep(20);
		}
		assertNotNull("authorize page opened", browse);

		// Redirects are not followed so that the 302 and its Location header, which is the
		// callback the app expects, can be read directly.
		HttpURLConnection page = (HttpURLConnection) new URL(browse.getDataString()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		String callback = page.getHeaderField("Location");
		assertTrue(callback, callback.startsWith("myRest://myStep.com?"));

		// The export's file name comes from the dropB_fname preferences; the empty default shows
		// only if the export stored none.
		String fname = logs.getSharedPreferences("dropB_fname", 0).getString("cur_fname", "");
		// Stopping the server after the browser step and before the callback leaves the token
		// exchange with no server, which a_failed_token_exchange_is_told expects to end in a
		// failure toast.
		if (offline) server.stop();
		// The callback reaches a new manage_DBlogs as an ACTION_VIEW intent, the way a browser
		// would hand it back, and setup takes that activity through its start-up calls.
		Robolectric.buildActivity(manage_DBlogs.class, new Intent(Intent.ACTION_VIEW, Uri.parse(callback))).setup();
		return fname;
	}

	/** exports the newest log "To TXT + cloud copy" from a new manage_DBlogs */
	private manage_DBlogs export() {
		manage_DBlogs logs = Robolectric.buildActivity(manage_DBlogs.class).setup().get();
		ListView lv = logs.findViewById(R.id.ListView_logs);
		// Long-clicks row 0, whose popup is then caught as an activity started for a result.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		Intent popup = shadowOf(logs).getNextStartedActivityForResult().intent;
		// The popup's answer is fed back with request code 25 and the menu text as the
		// cur_menu_option extra, as if the user had picked that entry.
		shadowOf(logs).receiveResult(popup, 25, new Intent().putExtra("cur_menu_option", "To TXT + cloud copy"));
		return logs;
	}

	/** the network steps run off the UI thread: idles the main looper until the latest toast starts with text */
	private String toast_starting(String text) throws InterruptedException {
		// Sleeps 20 ms between passes for at most 10 s. String.valueOf turns a missing toast into
		// the text null, so the check does not throw before any toast appears.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text)) break;
		}
		// Returns the latest toast even on time-out, so the caller's assertion message shows what
		// was actually shown.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void cloud_copy_uploads_the_export_and_confirms() throws Exception {
		// The token never runs out and the server stays up for the whole exchange.
		String fname = export_with_cloud_copy(Long.MAX_VALUE, false);

		String done = toast_starting("Success Loaded to Cloud!! - /" + fname);
		assertTrue(done, done.startsWith("Success Loaded to Cloud!! - /" + fname));
		byte[] exported = Files.readAllBytes(new File(Environment.getExternalStorageDirectory() + globalVars.g_log_path + fname).toPath());
		assertTrue(new String(exported, StandardCharsets.UTF_8).contains("P0301"));
		// The uploaded bytes under /sandbox/ must equal the exported file on external storage byte
		// for byte.
		assertArrayEquals(exported, server.file("/sandbox/" + fname));
		assertTrue(ShadowToast.showedToast("DropBox confirmation:NorraDor user"));

		// the saved keys take the next export up without the browser
		globalVars.sql_h.append_2_LOG_DB("P0420 Catalyst Efficiency Below Threshold", "", 1, 1);
		// Same export path, but this time no browser step is played, so only the kept keys can
		// account for the second success toast.
		manage_DBlogs logs = export();
		assertTrue(toast_starting("Succes load to Cloud!! - /").startsWith("Succes load to Cloud!! - /"));
		fname = logs.getSharedPreferences("dropB_fname", 0).getString("cur_fname", "");
		assertTrue(new String(server.file("/sandbox/" + fname), StandardCharsets.UTF_8).contains("P0420"));
	}

	@Test
	public void refused_token_ends_in_failure_message() throws Exception {
		// With a token life of 0 the upload must fail, and no file may reach /sandbox/.
		String fname = export_with_cloud_copy(0, false);

		assertEquals("Protocol failure uploading the file", toast_starting("Protocol failure"));
		assertNull(server.file("/sandbox/" + fname));
	}

	@Test
	public void a_failed_token_exchange_is_told() throws Exception {
		String fname = export_with_cloud_copy(Long.MAX_VALUE, true);

		assertEquals("Cloud copy failed", toast_starting("Cloud copy failed"));
		assertNull(server.file("/sandbox/" + fname));
	}
}
