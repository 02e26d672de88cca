/*
 * Static helpers shared by the screen tests. They start main and walk its pull-down and popup
 * menus by handing Robolectric the intents and results the app would get. They also write logs
 * into globalVars.sql_h in the row layout the app uses. Most steps end with idle(), so work posted
 * to the main looper runs before the test looks.
 */
package com.NorraDor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test side: main as the user starts it, the screens' menus, and logs stored the way the app stores them. */
class screen_rig {

	static main start_main() {
		// These statics outlive an activity, so they are cleared before each new main.
		globalVars.g_pids_to_sample.clear();
		globalVars.g_cur_val_back = -1;
		return Robolectric.buildActivity(main.class).setup().get();
	}

	/** touches the title bar's menu button and picks an item of the pull-down menu it opens */
	static void pull_down(Activity a, String item) {
		a.findViewById(R.id.top_right_img).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The touch starts pully_menu, built here from that intent. The row whose name equals item
		// is clicked; if no name matches, none is.
		pully_menu m = open(pully_menu.class, shadowOf(a).getNextStartedActivity());
		ListView lv = m.findViewById(R.id.Lv_poppy);
		for (int k = 0; k < lv.getCount(); k++)
			if (((pully_menu.menuItem) lv.getItemAtPosition(k)).getItemName().equals(item))
				lv.performItemClick(null, k, k);
		idle();
	}

	/** the screen a pull-down choice starts */
	static Intent menu(Activity a, String item) {
		pull_down(a, item);
		return shadowOf(a).getNextStartedActivity();
	}

	/** long-presses a row and picks a choice of the popup menu it opens */
	static void choose(Activity a, ListView lv, int pos, String choice) {
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
		Intent poppy = shadowOf(a).getNextStartedActivity();
		// Stands in for the popup: its result comes back as if choice had been picked.
		shadowOf(a).receiveResult(poppy, Constants.BACK_FROM_POPPY_MENU, new Intent().putExtra("cur_menu_option", choice));
		idle();
	}

	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** a Log Run as actions_n stores it: a row per cycle ("410D20,410C1AF8"), GPS in DATA2, the end marker, INFO = sample count */
	static int log_run(String[] rows, String[] gps) {
		// Rows are numbered from 0, the --- marker takes the next number, and INFO is set last to
		// the count.
		int id = globalVars.sql_h.add_2_LOG_DB("LOG", globalVars.g_cur_veh_id, "0 samples");
		for (int i = 0; i < rows.length; i++)
			globalVars.sql_h.append_2_LOG_DB(rows[i], gps == null ? "" : gps[i], i, id);
		globalVars.sql_h.append_2_LOG_DB("---", "", rows.length, id);
		globalVars.sql_h.do_update_logs("INFO", rows.length + " samples", " LOG_ID=" + id);
		return id;
	}

	/**
	 * Speeds 32, 40 and 48 km/h; RPM 1726, 2048 and 2304. GPS is lat|lon|alt.
	 */
	static final String[] ROWS = { "410D20,410C1AF8", "410D28,410C2000", "410D30,410C2400" };
	static final String[] GPS = { "51.50|-0.10|20.0", "51.51|-0.11|21.0", "51.52|-0.12|22.0" };

	/** a Read DTC result as diags_n stores it with Log_run on */
	static int dtc_log(String text) {
		int id = globalVars.sql_h.add_2_LOG_DB("DTC", globalVars.g_cur_veh_id, "Code and flags");
		globalVars.sql_h.append_2_LOG_DB(text, "", 0, id);
		return id;
	}
}
