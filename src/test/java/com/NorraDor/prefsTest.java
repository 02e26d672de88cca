/*
 * Drives the settings screen as the user reaches it from main's pull-down menu, changes its boxes
 * and fields in code, and checks what lands in NorraDor_settings as int flags and string values.
 * It also checks what main reloads once the screen returns. Tests of the marginal-pass settings
 * set globalVars.g_curAppVersion to 1 and put 0 back in finally, since at 0 those categories are
 * absent. The last test checks the notice posted when the user leaves the screen.
 */
package com.NorraDor;

import static com.NorraDor.screen_rig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J29: each setting is written where and as its readers read it; J3 for the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class prefsTest {
	main home;
	/**
	 * Set by open_prefs, so tick, type and later lifecycle calls act on the current screen.
	 */
	ActivityController<prefs_settings_tab> c;
	prefs_settings_tab p;
	SharedPreferences settings;

	@Before
	public void setUp() {
		home = start_main();
		settings = home.getSharedPreferences("NorraDor_settings", 0);
	}

	prefs_settings_tab open_prefs() {
		// Opened with the intent main starts for Prefs, so the screen runs as it does in the app.
		c = Robolectric.buildActivity(prefs_settings_tab.class, menu(home, "Prefs")).setup();
		return p = c.get();
	}

	void tick(String key, boolean on) {
		((CheckBoxPreference) p.findPreference(key)).setChecked(on);
	}

	void type(String key, String value) {
		((EditTextPreference) p.findPreference(key)).setText(value);
	}

	@Test
	public void lite_settings_are_written_as_their_readers_read_them() {
		open_prefs();
		assertNull(p.findPreference("mode6_category"));
		assertNull(p.findPreference("misfire_category"));
		// An unticked Units box stores Units 1, while the other boxes store 1 when ticked.
		tick("tmpUnits", false);
		tick("tmpLogRuns", true);
		tick("tmpLogTimeStamp", true);
		tick("tmpLogGPS", true);
		tick("tmpLogDebug", true);
		tick("tmpConnectToLastBtUsed", true);
		tick("tmpSampleRate_chk", true);
		type("tmpSampleRate", "150");
		for (String k : new String[] { "Units", "Log_run", "Log_timeStamp", "Log_GPS", "Log_debug", "Last_BT_used" })
			assertEquals(k, 1, settings.getInt(k, 0));
		assertEquals("150", settings.getString("Log_samplingRate", "-1"));
		// main reads them again when the screen closes
		globalVars.g_sample_rate = -1;
		p.onBackPressed();
		// Feeds the screen's result back to main with request code 21, as when the screen closes.
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, 21, shadowOf(p).getResultIntent());
		assertEquals(150, globalVars.g_sample_rate);
		assertTrue(globalVars.LL_debug && globalVars.g_time_stamp);

		open_prefs();
		assertFalse(((CheckBoxPreference) p.findPreference("tmpUnits")).isChecked());
		assertEquals("150", ((EditTextPreference) p.findPreference("tmpSampleRate")).getText());
		// Unticking the rate box writes -1.
		tick("tmpSampleRate_chk", false);
		assertEquals("-1", settings.getString("Log_samplingRate", ""));
	}

	@Test
	public void values_out_of_range_are_refused_with_a_toast() {
		globalVars.g_curAppVersion = 1;
		try {
			open_prefs();
			tick("tmpSampleRate_chk", true);
			// 500 lies outside 10 to 300, so it is refused with a toast.
			type("tmpSampleRate", "500");
			assertEquals("Sample rate must be 10 to 300", ShadowToast.getTextOfLatestToast());
			type("tmpSampleRate", "abc");
			// Neither 500 nor abc is stored, so the setting still holds 10.
			assertEquals("10", settings.getString("Log_samplingRate", ""));
			// the field keeps the last good rate, so the box ticks again
			tick("tmpSampleRate_chk", false);
			tick("tmpSampleRate_chk", true);
			assertEquals("10", settings.getString("Log_samplingRate", ""));
			tick("tmpMode6_chk", true);
			type("tmpMode6Threshold", "0");
			assertEquals("Value must be 1 to 99", ShadowToast.getTextOfLatestToast());
			tick("tmpMisfire_chk", true);
			type("tmpMisfireThreshold", "x");
			// the ticked boxes keep the values their fields showed
			assertEquals("25", settings.getString("Mode6_marginal_threshold", ""));
			assertEquals("50", settings.getString("Misfire_marginal_threshold", ""));
		} finally {
			globalVars.g_curAppVersion = 0;
		}
	}

	@Test
	public void marginal_pass_thresholds_are_a_flag_and_a_value_for_their_readers() {
		globalVars.g_curAppVersion = 1;
		try {
			open_prefs();
			tick("tmpMode6_chk", true);
			type("tmpMode6Threshold", "30");
			tick("tmpMisfire_chk", true);
			type("tmpMisfireThreshold", "7");
			// as base_obd and diags_n read them
			assertEquals(1, settings.getInt("Mode6_marginal_pass", 0));
			assertEquals("30", settings.getString("Mode6_marginal_threshold", "25"));
			assertEquals(1, settings.getInt("Misfire_marginal_pass", 0));
			assertEquals("7", settings.getString("Misfire_marginal_threshold", "25"));
			// Closing and reopening shows the values come back from storage.
			c.pause().stop().destroy();

			open_prefs();
			assertTrue(((CheckBoxPreference) p.findPreference("tmpMode6_chk")).isChecked());
			assertEquals("30", ((EditTextPreference) p.findPreference("tmpMode6Threshold")).getText());
			assertEquals("7", ((EditTextPreference) p.findPreference("tmpMisfireThreshold")).getText());
			// after a new start, a refused value puts back the threshold main loaded
			c.pause().stop().destroy();
			home = start_main();
			open_prefs();
			type("tmpMisfireThreshold", "0");
			// The refused 0 is replaced in the screen's own preference by the 7 main loaded.
			assertEquals("7", android.preference.PreferenceManager.getDefaultSharedPreferences(p).getString("tmpMisfireThreshold", ""));
			tick("tmpMode6_chk", false);
			assertEquals(0, settings.getInt("Mode6_marginal_pass", 1));
		} finally {
			globalVars.g_curAppVersion = 0;
		}
	}

	@Test
	public void the_settings_notice_reopens_the_settings() {
		open_prefs();
		// Leaving posts notice 666121, whose intent reopens this screen; resuming removes it.
		c.userLeaving();
		NotificationManager nm = (NotificationManager) p.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(666121);
		Intent i = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(prefs_settings_tab.class.getName(), i.getComponent().getClassName());
		c.pause().resume();
		assertNull(shadowOf(nm).getNotification(666121));
	}
}
