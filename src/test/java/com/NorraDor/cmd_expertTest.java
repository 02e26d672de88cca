/*
 * Drives cmd_expert, opened from main's OBD Cmd Expert menu entry, against the car that obd_rig
 * installs. setUp resets the connection statics, stores the last adapter and starts main. Every
 * reply ends with a > prompt, so send treats a command as answered once the prompt count in
 * obd_replies grows. script fills and confirms the script dialog. tearDown stops any OBD service
 * left running.
 */
package com.NorraDor;

import static com.NorraDor.screen_rig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.NorraDor.elm.obd_rig;
import com.NorraDor.elm.shadow_obd_device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/** J27: the command terminal, talking to the ELM327 stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = shadow_obd_device.class)
public class cmd_expertTest {
	main home;
	ActivityController<cmd_expert> c;
	/**
	 * Set by open_expert to the output view of the latest cmd_expert, so prompts and send read
	 * whichever instance was opened last.
	 */
	TextView replies;

	@Before
	public void setUp() {
		obd_rig.install();
		globalVars.mOBDService = null;
		globalVars.g_BT_cur_status = -1;
		globalVars.g_BT_prev_status = -1;
		globalVars.g_BT_got_disconnected = false;
		globalVars.g_BT_not_ready = false;
		globalVars.g_prev_task = 0;
		// the adapter was picked before and is used again
		RuntimeEnvironment.getApplication().getSharedPreferences("NorraDor_settings", 0).edit().putInt("Last_BT_used", 1)
				.putString("Last_BT_address", obd_rig.ADDRESS).commit();
		home = start_main();
	}

	@After
	public void tearDown() {
		if (globalVars.mOBDService != null)
			globalVars.mOBDService.stop();
	}

	cmd_expert open_expert() {
		// The controller is kept so that a test can end the screen and open it again.
		c = Robolectric.buildActivity(cmd_expert.class, menu(home, "OBD Cmd Expert")).setup();
		replies = c.get().findViewById(R.id.obd_replies);
		return c.get();
	}

	/** runs the main looper, the clock a little ahead of the adapter's threads, until done */
	void wait_for(Callable<Boolean> done) throws Exception {
		// Fails with timed out after 30 s of wall time instead of hanging.
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
			Thread.sleep(10);
		}
	}

	/** types a command, sends it and waits for the prompt that ends its reply */
	void send(cmd_expert x, String cmd) throws Exception {
		// Prompts are counted before sending and the wait ends when one more > appears, so a reply
		// that adds no prompt runs into the time-out.
		final int prompts = prompts();
		((EditText) x.findViewById(R.id.obd_cmd)).setText(cmd);
		x.findViewById(R.id.cmdSend).performClick();
		wait_for(() -> prompts() > prompts);
	}

	int prompts() {
		// Deletes every character except > and measures what is left: the text ab>c> gives 2.
		return replies.getText().toString().replaceAll("[^>]", "").length();
	}

	/** fills the script dialog with a range end and a loop count and presses OK */
	pop_4_txtInput script(cmd_expert x, String end, String loops) {
		// The pop_4_txtInput opened from Script is filled and confirmed, and its result intent is
		// passed back to cmd_expert with RESULT_OK as if that dialog had finished.
		pull_down(x, "Script");
		Intent ask = shadowOf(x).getNextStartedActivity();
		pop_4_txtInput in = open(pop_4_txtInput.class, ask);
		((EditText) in.findViewById(R.id.txtValue2)).setText(end);
		((EditText) in.findViewById(R.id.txtNoOfLoops)).setText(loops);
		in.findViewById(R.id.Ok_btn).performClick();
		shadowOf(x).receiveResult(ask, Activity.RESULT_OK, shadowOf(in).getResultIntent());
		return in;
	}

	@Test
	public void commands_are_answered_monitored_saved_kept_and_cleared() throws Exception {
		cmd_expert x = open_expert();
		send(x, "AT I");
		assertTrue(replies.getText().toString().contains("ELM327 v1.5\n"));
		send(x, "01 0C");
		// (?s) lets .* span line breaks; the reply must sit on its own line as 41 0C followed by
		// two hex bytes.
		assertTrue(replies.getText().toString().matches("(?s).*\n41 0C [0-9A-F]{2} [0-9A-F]{2}\n.*"));
		send(x, "AT MA");
		// Drops everything up to the AT MA command, so only the monitor output is checked.
		String monitor = replies.getText().toString().replaceAll("(?s).*AT MA", "");
		// The monitor output must contain a STOPPED line and run to more than five lines.
		assertTrue(monitor, monitor.contains("\nSTOPPED\n") && monitor.split("\n").length > 5);

		pull_down(x, "Save");
		assertEquals("Saved to local exported files", ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "NorraDor").listFiles();
		// Only the first file listed in the NorraDor folder is checked.
		assertTrue(saved[0].getName().startsWith("expert_") && saved[0].getName().endsWith(".txt"));
		String text = replies.getText().toString();
		assertEquals(text, new String(Files.readAllBytes(saved[0].toPath())));

		// The screen is ended completely, and the reopened one must show the same buffer.
		c.pause().stop().destroy();
		x = open_expert();
		assertEquals(text, replies.getText().toString());
		pull_down(x, "Clear");
		assertEquals("", replies.getText().toString());
		// A second Clear on an empty buffer only shows a toast.
		pull_down(x, "Clear");
		assertEquals("Buffer empty - Nothing to Clear", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void script_is_pro_only_and_runs_a_range_of_commands() throws Exception {
		cmd_expert x = open_expert();
		RoboMenu options = new RoboMenu(x);
		x.onCreateOptionsMenu(options);
		// At app version 0, the options menu has no script item.
		assertNull(options.findItem(R.id.script));
		// Version 2 makes the script entry available; the finally block restores 0 because
		// g_curAppVersion is static and shared with the other tests.
		globalVars.g_curAppVersion = 2;
		try {
			pop_4_txtInput in = script(x, "0D", "1");
			// The dialog comes prefilled with 01 X as the command.
			assertEquals("01 X", ((EditText) in.findViewById(R.id.OBDCmd)).getText().toString());
			yes();
			wait_for(() -> ((TextView) x.findViewById(R.id.cur_status)).getText().toString().equals("Current Script completed"));
			String text = replies.getText().toString();
			// 01 09 and 01 0D are sent but 01 0E is not, so the range end 0D is itself included
			// and nothing past it is sent.
			assertTrue(text, text.contains("01 09\r") && text.contains("01 0D\r") && !text.contains("01 0E"));
			assertTrue(text, text.contains("\n41 0C ") && text.contains("\n41 0D "));

			// an empty loop count asks for no script; a range end that is not hex sends nothing,
			// and a typed command is still answered
			script(x, "0D", "");
			script(x, "ZZ", "1");
			yes();
			send(x, "AT I");
			// Only the text after the first script's output is checked, so the earlier 01 09 does
			// not count.
			String after = replies.getText().toString().substring(text.length());
			assertTrue(after, !after.contains("01 09") && after.contains("AT I\nELM327 v1.5"));
		} finally {
			globalVars.g_curAppVersion = 0;
		}
	}
}
