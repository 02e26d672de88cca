/*
 * Keeps the start screen's vehicle list and runs the single command-and-reply cycle with the
 * adapter. Other screens post into mainHandler through the statics below. send_cmd stores one
 * pending command, and write_cmd sends it and arms reply_timeout. Reads from btHandler go to
 * on_reply, which normalises them, checks them with reply_ok, and either retries or finishes in
 * reply_done. Link events and connect results go back through route to whichever screen owns
 * globalVars.g_cur_task at that moment. reply_done and cancel_cur_op clear pending_cmd, and each
 * send_cmd overwrites every pending_* field, so only one command is followed at a time.
 */
package com.NorraDor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The start screen: the vehicles list and the main pull-down menu. It is also the one owner of the
 * adapter link. Every OBD screen sends its commands and link requests through the statics here, and
 * the replies go back to the screen that owns globalVars.g_cur_task.
 */
public class main extends LL_bare_nav {
	/**
	 * Request codes for startActivityForResult. onActivityResult tells results apart by these and
	 * by Constants.BACK_FROM_PICK_AVATAR, so all four must stay distinct.
	 */
	private static final int REQ_PULL_DOWN_MENU = 3;
	private static final int REQ_PREFS = 4;
	private static final int REQ_VEH_MENU = 25;
	// reply time-out when the caller gives none, and how often a command is sent before "~"
	private static final int DEFAULT_REPLY_TIME = 3000;
	private static final int MAX_TRIES = 3;

	/** requests from the statics (3, 4, 7, 10, 11, 22, 25, 1339, 1340) */
	private static Handler mainHandler;
	/** messages from BluetoothOBDService (1 to 5): kept apart, the two code sets collide */
	private static Handler btHandler;

	private ListView lv_vehs;
	private ArrayList<HashMap<String, String>> vehs = new ArrayList<HashMap<String, String>>();
	private vehItemsAdapter vehAdapter;
	/**
	 * VEH_ID of the last long-pressed row. The popup menu and the avatar chooser answer later with
	 * no position, so handle_veh_menu and handle_avatar_img read the id from here. It is -1 until
	 * a row has been long-pressed.
	 */
	private int menu_veh_id = -1;

	// the command waiting for its reply
	private String pending_cmd = null, pending_expected = null;
	/**
	 * pending_hdrs sends the reply through pullObdMsgs into globalVars.dtcMsgs. pending_monitor
	 * marks an ATMA, ATMR or ATMT command, and monitor_stopped makes sure the interrupting "\r"
	 * goes out only once per command.
	 */
	private boolean pending_hdrs, pending_monitor, monitor_stopped;
	/**
	 * pending_tries counts the writes of the current command, starting at 1. pending_time is the
	 * reply time-out in milliseconds, re-armed on every write, including retries and the monitor
	 * interrupt.
	 */
	private int pending_tries, pending_time;
	/**
	 * Last state the service reported. link_changed compares it with the new state so that only a
	 * drop from BT_CONNECTED is treated as a lost link.
	 */
	private int link_state = Constants.BT_DISCONNECTED;
	/**
	 * Set from MESSAGE_DEVICE_NAME and emptied before each connect, so the status line never shows
	 * an earlier device's name. When it is empty, g_cur_bt_name is used instead.
	 */
	private String dev_name = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Density first: the charts read it when they are built, and sql_piece scales avatars by it.
		globalVars.g_screen_density = getResources().getDisplayMetrics().density;
		// sql_h must exist before load_vehicles below, which reads and inserts vehicles through
		// it.
		globalVars.sql_h = new sql_piece(getApplicationContext());
		// no debug log is open until diags opens one
		globalVars.cur_Debuggylog_DB_id = -1;

		BASE_setMyTitle(getResources().getString(R.string.app_name));
		BASE_set_notification_msgs("LL Lite running", "Main", R.drawable.ll_icon_android_lite, R.drawable.ll_icon_android_lite_m, main.class);
		BASE_obd_stat = (TextView) findViewById(R.id.cur_obd_status);

		// The statics post here, so they need this onCreate to have run. btHandler runs on the
		// same main thread, so the two handlers never interleave inside a method that touches the
		// pending_* fields.
		mainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Constants.START_CUR_OP:
				case Constants.BT_WAS_ENABLED:
					start_cur_op();
					break;
				case Constants.SEND_OBD_CMD_BT:
					// h_parentOBD_n packs the command and its expected reply as a pair; arg1 is 1
					// when the reply carries headers.
					String[] cmd = (String[]) msg.obj;
					send_cmd(cmd[0], cmd[1], msg.arg1 == 1);
					break;
				case Constants.COMPLETE_BT_CONNECTION:
					connect_BT((String) msg.obj);
					break;
				case Constants.DO_CURRENT_TASK:
					route(Constants.DO_CURRENT_TASK, (String) msg.obj);
					break;
				case Constants.BT_CONNECT_CANCELLED:
					cancel_cur_op();
					break;
				case Constants.BACK_FROM_POPPY_MENU:
					handle_pull_down_menu();
					break;
				case Constants.WRITE_SD_REQUEST:
					ask_permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.WRITE_SD_REQUEST);
					break;
				case Constants.LOCATION_REQUEST:
					ask_permission(Manifest.permission.ACCESS_FINE_LOCATION, Constants.LOCATION_REQUEST);
					break;
				}
			}
		};

		// Created before any BluetoothOBDService, which connect_BT builds with this handler. Reads
		// arrive as text in obj and go to on_reply.
		btHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Constants.MESSAGE_STATE_CHANGE:
					link_changed(msg.arg1);
					break;
				case Constants.MESSAGE_DEVICE_NAME:
					dev_name = msg.getData().getString(Constants.DEVICE_NAME);
					break;
				case Constants.MESSAGE_TOAST:
					// The service has already reported the failure, so the connect time-out is
					// removed; otherwise the screen would also get a timed-out report.
					mainHandler.removeCallbacks(conn_timeout);
					route(Constants.FAILED_2_CONNECT, msg.getData().getString(Constants.TOAST));
					break;
				case Constants.MESSAGE_READ:
					on_reply((String) msg.obj);
					break;
				}
			}
		};

		load_settings();
		// 0 when nothing was saved. load_vehicles below swaps an id that is not in the table for
		// the first vehicle's id.
		globalVars.g_cur_veh_id = getSharedPreferences(globalVars.PREF_PROD_FILE_NAME, MODE_PRIVATE).getInt("Cur_veh_id", 0);
		// the PIDs to sample are kept per vehicle
		toolies.read_pids_2_sample_prefs();

		vehAdapter = new vehItemsAdapter();
		lv_vehs = (ListView) findViewById(R.id.vehs_lv);
		lv_vehs.setAdapter(vehAdapter);
		lv_vehs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The clicked row becomes current and the list is redrawn, so the "(current)" mark
				// moves to it.
				make_current(veh_id(position));
				load_vehicles();
			}
		});
		lv_vehs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				menu_veh_id = veh_id(position);
				Intent poppyIntent = new Intent(main.this, poppy_menu.class);
				poppyIntent.putExtra("cur_menu", "veh_menu");
				startActivityForResult(poppyIntent, REQ_VEH_MENU);
				return true;
			}
		});
		// adding stays veh_detail's: the Lite edition answers "not available" there
		findViewById(R.id.add_vehicle_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent addIntent = new Intent(main.this, veh_detail.class);
				addIntent.putExtra("title", "Add vehicle");
				addIntent.putExtra("cur_mode", "Add");
				startActivity(addIntent);
			}
		});
		load_vehicles();
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.main;
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// veh_detail saves its edits itself
		load_vehicles();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// main is the task root: when it goes, the app goes
		if (isFinishing())
			stop_all();
	}

	//=======================================================================================================================
	// the statics the other screens call
	public static void h_parentOBD(int what, String msg) {
		// what must be one of the codes in mainHandler's switch; any other code is taken off the
		// queue and ignored.
		mainHandler.obtainMessage(what, msg).sendToTarget();
	}

	public static void h_parentOBD_n(int what, String cmd, String expectedReply, boolean msgHasHdrs) {
		// The header flag goes in arg1 and the command with its expected reply in obj, which is
		// how the SEND_OBD_CMD_BT case unpacks them.
		mainHandler.obtainMessage(what, msgHasHdrs ? 1 : 0, 0, new String[] { cmd, expectedReply }).sendToTarget();
	}

	public static void l_work_current_task(String msg) {
		mainHandler.obtainMessage(Constants.DO_CURRENT_TASK, msg).sendToTarget();
	}

	/** the pull-down menu's choice is in globalVars.g_val_back */
	public static void sendMessage(int what) {
		mainHandler.sendEmptyMessage(what);
	}

	/**
	 * Hands a message to the screen that owns the current task. A screen that was never opened has
	 * no handler yet, and nobody there waits for the message.
	 */
	static void route(int op, String text) {
		// The task is read when the message is routed, not when the command was sent, so a reply
		// reaches whichever screen owns the task by then.
		int task = globalVars.g_cur_task;
		try {
			if (task == Constants.LL_EXPERT_MODE) {
				// cmd_expert does not handle the time-out code
				cmd_expert.h_callChildMethod(op == Constants.BT_HAS_TIMED_OUT ? Constants.FAILED_2_CONNECT : op, 666, text);
			} else if (task == Constants.LL_RUN_LOG || task == Constants.LL_O2_SENSOR_DIAG || task == Constants.LL_FUEL_CONSUMPTION
					|| task == Constants.LL_HYBRID_LOG || task == Constants.LL_BOOST_LOG || task == Constants.LL_BOOST) {
				actions_n.h_callChildMethod(op, 666, text);
			} else {
				base_obd.h_callChildMethod(op, 666, text);
			}
		} catch (NullPointerException e) {
		}
	}

	//=======================================================================================================================
	// the link
	private boolean link_up() {
		return globalVars.mOBDService != null && globalVars.mOBDService.getState() == Constants.BT_CONNECTED;
	}

	/** link up: work the task now; else bring it up and let the screen resume on 9 */
	private void start_cur_op() {
		if (link_up()) {
			route(Constants.DO_CURRENT_TASK, "");
			return;
		}
		globalVars.g_BT_got_disconnected = true;
		open_link();
	}

	private void open_link() {
		// The first missing step decides the route: no adapter gives a failure text, a disabled
		// adapter asks the screen to request enabling, no saved address asks for a device pick,
		// and otherwise the connect starts. mainHandler takes the way back in through
		// BT_WAS_ENABLED, or COMPLETE_BT_CONNECTION with an address.
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		if (bt == null)
			route(Constants.FAILED_2_CONNECT, "No Bluetooth on this device");
		else if (!bt.isEnabled())
			route(Constants.REQUEST_ENABLE_BT, "");
		else if (globalVars.g_cur_bt_address.equals(""))
			route(Constants.REQUEST_PICK_BT_DEVICE, "");
		else
			connect_BT(globalVars.g_cur_bt_address);
	}

	private void connect_BT(String address) {
		// One service is made, kept in globalVars and posts to btHandler. stop_all nulls it, so
		// the next connect builds a fresh one.
		if (globalVars.mOBDService == null)
			globalVars.mOBDService = new BluetoothOBDService(this, btHandler);
		dev_name = "";
		route(Constants.HANDLE_BT_CONNECTING, "");
		// Removing before posting keeps a single time-out armed when connect_BT runs again before
		// the first attempt has ended.
		mainHandler.removeCallbacks(conn_timeout);
		mainHandler.postDelayed(conn_timeout, Constants.OBD_INIT_CONN_TIME);
		try {
			// A malformed address makes getRemoteDevice throw. The catch drops the time-out and
			// reports the failure at once, so the screen does not wait out OBD_INIT_CONN_TIME.
			globalVars.mOBDService.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
		} catch (Exception e) {
			mainHandler.removeCallbacks(conn_timeout);
			route(Constants.FAILED_2_CONNECT, "Unable to connect device: " + e.getMessage());
		}
	}

	/**
	 * Armed by connect_BT and removed on a connect, a service failure, a cancel or stop_all. When
	 * it fires, the attempt is stopped before the screen hears of the time-out.
	 */
	private Runnable conn_timeout = new Runnable() {
		public void run() {
			globalVars.mOBDService.stop();
			route(Constants.BT_HAS_TIMED_OUT, "Unable to connect device ... Timed out");
		}
	};

	private void link_changed(int state) {
		// prev lets only a change away from BT_CONNECTED clear the connection flags. Moving
		// between other states, as a failed attempt does, leaves the flags as they are.
		int prev = link_state;
		link_state = state;
		globalVars.g_BT_cur_status = state;
		if (state == Constants.BT_CONNECTED) {
			mainHandler.removeCallbacks(conn_timeout);
			String name = dev_name.equals("") ? globalVars.g_cur_bt_name : dev_name;
			updateOBDStatus("Connected to :" + name);
			route(Constants.HANDLE_BT_1ST_CONNECT, name);
		} else if (prev == Constants.BT_CONNECTED) {
			updateOBDStatus("Not connected");
			// link lost: the next connect resumes the task after a fresh adapter set-up
			globalVars.g_BT_got_disconnected = true;
			base_obd.BASE_connected_2_LL_interface = false;
			globalVars.LL_did_connect_2_car = false;
			// A command in flight fails at once with BAD_DATA_MARKER instead of waiting out its
			// reply_timeout.
			if (pending_cmd != null)
				reply_done(Constants.BAD_DATA_MARKER, Constants.S_FAIL);
		}
		// Every state change, a connect included, also reaches the screen as the state's number
		// written as text.
		route(Constants.UPDATE_OBD_STATUS, Integer.toString(state));
	}

	/** the progress dialog was cancelled */
	private void cancel_cur_op() {
		// Both timers go and pending_cmd is cleared, so on_reply drops a late reply and no
		// time-out fires afterwards.
		mainHandler.removeCallbacks(conn_timeout);
		mainHandler.removeCallbacks(reply_timeout);
		pending_cmd = null;
		// An open link is kept for the next task; only an attempt still in progress is stopped.
		if (globalVars.mOBDService != null && globalVars.mOBDService.getState() != Constants.BT_CONNECTED)
			globalVars.mOBDService.stop();
		route(Constants.LEAVE_CUR_OP_GRACEFULLY, "");
	}

	//=======================================================================================================================
	// commands and replies
	private void send_cmd(String cmd, String expected, boolean hdrs) {
		// A positive globalVars.g_this_delta replaces the 3000 ms default for every command while
		// it stays set.
		int time_out = globalVars.g_this_delta > 0 ? globalVars.g_this_delta : DEFAULT_REPLY_TIME;
		// "01 00|15000\r": the number is this command's time-out, not part of it
		int bar = cmd.indexOf('|');
		// Traced: "01 00|15000\r" has the bar at index 5. "15000\r" trims to 15000, and the
		// command becomes "01 00\r", so the adapter never sees the number.
		if (bar != -1) {
			time_out = Integer.parseInt(cmd.substring(bar + 1).trim());
			cmd = cmd.substring(0, bar) + "\r";
		}
		// Without a link the command is not kept. g_BT_not_ready records that it went unsent,
		// while open_link starts a connect.
		if (!link_up()) {
			globalVars.g_BT_not_ready = true;
			open_link();
			return;
		}
		// Flattened only for the test below: "at ma\r" becomes "ATMA\r", so a monitor command is
		// caught whatever its spacing or case.
		String flat = cmd.replace(" ", "").toUpperCase();
		pending_cmd = cmd;
		pending_expected = expected;
		pending_hdrs = hdrs;
		pending_time = time_out;
		pending_tries = 1;
		// monitor commands print no prompt until they are interrupted
		pending_monitor = flat.startsWith("ATMA") || flat.startsWith("ATMR") || flat.startsWith("ATMT");
		monitor_stopped = false;
		write_cmd(cmd);
	}

	private void write_cmd(String cmd) {
		// S_WAITING holds until reply_done sets S_IDLE or S_FAIL.
		globalVars.g_obd_msg_state = Constants.S_WAITING;
		debug_log(cmd);
		globalVars.mOBDService.write(cmd.getBytes());
		mainHandler.removeCallbacks(reply_timeout);
		// Each write re-arms the full pending_time, so a retry or the monitor interrupt gets a
		// whole time-out of its own.
		mainHandler.postDelayed(reply_timeout, pending_time);
	}

	private Runnable reply_timeout = new Runnable() {
		public void run() {
			if (pending_cmd == null)
				return;
			// The interrupt is sent once; if no prompt follows within a further pending_time, the
			// command fails.
			if (pending_monitor && !monitor_stopped && link_up()) {
				// any byte stops the monitor, and what it caught comes back with the prompt
				monitor_stopped = true;
				write_cmd("\r");
				return;
			}
			reply_done(Constants.BAD_DATA_MARKER, Constants.S_FAIL);
		}
	};

	private void on_reply(String raw) {
		// a reply after a time-out or a cancel: nobody waits for it
		if (pending_cmd == null)
			return;
		debug_log(raw);
		String reply;
		// Expert mode takes the text as the adapter sent it, minus the prompt, with no
		// normalising, no check and no retry.
		if (globalVars.g_cur_task == Constants.LL_EXPERT_MODE) {
			reply = raw.replace(">", "");
		} else {
			reply = normalise(raw, pending_cmd);
			// Example: expected "410C|NODATA" accepts "410C1AF8" and "NODATA". "7F0112" fails, so
			// the command is written again until pending_tries reaches 3, and then BAD_DATA_MARKER
			// is routed.
			if (!reply_ok(reply, pending_expected)) {
				if (pending_tries < MAX_TRIES) {
					pending_tries++;
					write_cmd(pending_cmd);
				} else {
					reply_done(Constants.BAD_DATA_MARKER, Constants.S_FAIL);
				}
				return;
			}
		}
		// dtcMsgs is filled before reply_done routes, so it is ready when the screen gets the
		// reply.
		if (pending_hdrs)
			globalVars.dtcMsgs = toolies.pullObdMsgs(reply);
		reply_done(reply, Constants.S_IDLE);
	}

	private void reply_done(String reply, int state) {
		// pending_cmd is cleared before routing, so on_reply ignores further reads for this
		// command and the next send_cmd starts from fresh fields.
		mainHandler.removeCallbacks(reply_timeout);
		pending_cmd = null;
		globalVars.g_obd_msg_state = state;
		// the screens clear it for one command only
		globalVars.g_fail_on_question_mark = true;
		route(Constants.DO_CURRENT_TASK, reply);
	}

	/**
	 * The reply as the screens compare it: no prompt, echo, SEARCHING... or BUS INIT: ...OK lines,
	 * lines kept apart by "\r", and no spaces ("NODATA", "4100BE3EB811") unless the adapter
	 * reports an error, whose words the screens look for with their spaces.
	 */
	static String normalise(String raw, String cmd) {
		// Traced: raw "01 0C\r41 0C 1A F8 \r\r>" with cmd "01 0C\r". The echo "010C" matches the
		// first non-empty line, which is dropped. "41 0C 1A F8" is kept and its spaces go, giving
		// "410C1AF8".
		String text = raw.replace(">", "").replace("\0", "").replace("\r\n", "\r").replace("\n", "\r");
		String echo = cmd.replace("\r", "").replace(" ", "");
		StringBuilder out = new StringBuilder();
		boolean first = true;
		for (String line : text.split("\r")) {
			line = line.trim();
			if (line.length() == 0)
				continue;
			// The echo test applies only to the first non-empty line, so a later line that equals
			// the command text stays.
			boolean is_echo = first && line.replace(" ", "").equalsIgnoreCase(echo);
			first = false;
			if (is_echo || line.startsWith("SEARCHING") || (line.startsWith("BUS INIT") && line.endsWith("OK")))
				continue;
			if (out.length() > 0)
				out.append('\r');
			out.append(line);
		}
		String reply = out.toString();
		if (reply.indexOf("UNABLE TO CONNECT") == -1 && reply.indexOf("ERROR") == -1 && reply.indexOf("STOPPED") == -1)
			reply = reply.replace(" ", "");
		return reply;
	}

	/**
	 * expected holds alternatives split by "|", each found anywhere in the reply; "?" takes any
	 * reply and null takes all. A lone "?" (not understood) fails while g_fail_on_question_mark is
	 * set.
	 */
	static boolean reply_ok(String reply, String expected) {
		if (reply.equals("?") && globalVars.g_fail_on_question_mark)
			return false;
		if (expected == null)
			return true;
		// Alternatives are found anywhere in the reply. With headers on, "7E8064100BE3EB811"
		// passes for "4100" because that text appears inside it.
		for (String alt : expected.split("\\|")) {
			if (alt.equals("?") || reply.indexOf(alt) != -1)
				return true;
		}
		return false;
	}

	private void debug_log(String text) {
		// The counter is global and shared by commands and replies, so entries keep their order
		// within the open log.
		if (globalVars.LL_debug && globalVars.cur_Debuggylog_DB_id != -1) {
			globalVars.debuggy_sample_cnt++;
			globalVars.sql_h.append_2_LOG_DB(text, "", globalVars.debuggy_sample_cnt, globalVars.cur_Debuggylog_DB_id);
		}
	}

	private void ask_permission(String permission, int request) {
		// Below API 23, permissions are granted at install, so nothing is asked; a permission
		// already granted is not asked for again.
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] { permission }, request);
	}

	//=======================================================================================================================
	// settings and vehicles
	void load_settings() {
		SharedPreferences ll_preferences = getSharedPreferences(globalVars.PREF_PROD_FILE_NAME, MODE_PRIVATE);
		// The rate is stored as text; "-1" when it was never set.
		globalVars.g_sample_rate = Integer.parseInt(ll_preferences.getString("Log_samplingRate", "-1"));
		globalVars.g_time_stamp = ll_preferences.getInt("Log_timeStamp", 0) == 1;
		// Each threshold is the stored text when its marginal-pass switch is 1 ("25" when unset),
		// and 100 otherwise.
		globalVars.g_mode6_threshold = ll_preferences.getInt("Mode6_marginal_pass", 0) == 1 ? Integer.parseInt(ll_preferences.getString("Mode6_marginal_threshold", "25")) : 100;
		globalVars.g_misfire_threshold = ll_preferences.getInt("Misfire_marginal_pass", 0) == 1 ? Integer.parseInt(ll_preferences.getString("Misfire_marginal_threshold", "25")) : 100;
		globalVars.LL_debug = ll_preferences.getInt("Log_debug", 0) == 1;
		// the last device is connected to again only when the user asked for that
		if (ll_preferences.getInt("Last_BT_used", 0) == 1) {
			globalVars.g_cur_bt_address = ll_preferences.getString("Last_BT_address", "");
			globalVars.g_cur_bt_name = ll_preferences.getString("Last_BT_device", "");
		}
	}

	/** Reads the vehicles; there is always one, and the current one is one of them. */
	void load_vehicles() {
		// Ordered by VEH_ID, so position 0 holds the lowest id, which is the fallback below.
		vehs = globalVars.sql_h.pull_vehs_rows_n("1=1 ORDER BY VEH_ID");
		// An empty table gets one default vehicle and is read again, so veh_id(0) below has a row
		// to read.
		if (vehs.size() == 0) {
			globalVars.sql_h.insert_into_veh_tbl("My vehicle", "", "");
			vehs = globalVars.sql_h.pull_vehs_rows_n("1=1 ORDER BY VEH_ID");
		}
		boolean found = false;
		for (int i = 0; i < vehs.size(); i++) {
			if (veh_id(i) == globalVars.g_cur_veh_id)
				found = true;
		}
		if (!found)
			make_current(veh_id(0));
		vehAdapter.notifyDataSetChanged();
	}

	private int veh_id(int position) {
		// VEH_ID comes back as text in the row map.
		return Integer.parseInt(vehs.get(position).get("VEH_ID"));
	}

	private void make_current(int id) {
		globalVars.g_cur_veh_id = id;
		// g_cur_veh_id is set first because the per-vehicle PID key read next is built from it.
		// commit writes before returning.
		SharedPreferences.Editor ll_prefs_editor = getSharedPreferences(globalVars.PREF_PROD_FILE_NAME, MODE_PRIVATE).edit();
		ll_prefs_editor.putInt("Cur_veh_id", id);
		ll_prefs_editor.commit();
		// the PIDs to sample are kept per vehicle
		toolies.read_pids_2_sample_prefs();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_PULL_DOWN_MENU:
			handle_pull_down_menu();
			break;
		case REQ_PREFS:
			load_settings();
			break;
		case REQ_VEH_MENU:
			// The popup reports a choice through this result code rather than RESULT_OK, with the
			// option in the cur_menu_option extra.
			if (resultCode == Constants.BACK_FROM_POPPY_MENU)
				handle_veh_menu(data.getStringExtra("cur_menu_option"));
			break;
		case Constants.BACK_FROM_PICK_AVATAR:
			// data is null when the chooser is left without a pick, and handle_avatar_img then
			// does nothing.
			handle_avatar_img(data);
			break;
		}
	}

	void handle_pull_down_menu() {
		// The choice is consumed: it is set to null before acting, so the BACK_FROM_POPPY_MENU
		// message and onActivityResult, which both land here, open a screen only once.
		if (globalVars.g_val_back == null)
			return;
		String choice = globalVars.g_val_back;
		globalVars.g_val_back = null;
		if (choice.equals("Diags"))
			startActivity(new Intent(this, diags_n.class));
		else if (choice.equals("Actions"))
			startActivity(new Intent(this, actions_n.class));
		else if (choice.equals("OBD Cmd Expert"))
			startActivity(new Intent(this, cmd_expert.class));
		else if (choice.equals("Logs"))
			startActivity(new Intent(this, manage_DBlogs.class));
		else if (choice.equals("Prefs"))
			startActivityForResult(new Intent(this, prefs_settings_tab.class), REQ_PREFS);
		else if (choice.equals("Help"))
			startActivity(new Intent(this, help.class));
		else if (choice.equals("About"))
			startActivity(new Intent(this, about.class));
		else if (choice.equals("Exit LL")) {
			// stop_all runs here and again from onDestroy. The second pass finds mOBDService null
			// and only cancels the notices again.
			stop_all();
			finish();
		}
	}

	/** stops any logging and the link, and takes the notices down */
	private void stop_all() {
		// Logging is stopped through actions_n before the link closes.
		if (globalVars.is_logging)
			actions_n.h_callChildMethod(Constants.STOP_ACTIONS_LOGGING, 666, "");
		mainHandler.removeCallbacks(conn_timeout);
		mainHandler.removeCallbacks(reply_timeout);
		if (globalVars.mOBDService != null)
			globalVars.mOBDService.stop();
		globalVars.mOBDService = null;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(Constants.LL_NOTIFICATION_ID);
		mNotificationManager.cancel(Constants.LL_PROD_NOTIFICATION_ID);
		mNotificationManager.cancel(Constants.LL_MODE6_NOTIFICATION_ID);
	}

	void handle_veh_menu(String choice) {
		// Copied into a final so the dialog's Yes acts on this vehicle even if another long press
		// changes menu_veh_id while the dialog is open.
		final int this_id = menu_veh_id;
		if (choice.equals("Edit")) {
			Intent editIntent = new Intent(this, veh_detail.class);
			editIntent.putExtra("title", "Edit vehicle");
			// The mode carries the id, for example "Edit|3".
			editIntent.putExtra("cur_mode", "Edit|" + Integer.toString(this_id));
			startActivity(editIntent);
		} else if (choice.equals("Change Avatar")) {
			// The extras ask for a 200×200 square crop returned in the result. handle_avatar_img
			// accepts either a content Uri or that "data" bitmap.
			final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("scale", true);
			intent.putExtra("outputX", 200);
			intent.putExtra("outputY", 200);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("return-data", true);
			startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.lbl_select_pic_use_gallery)), Constants.BACK_FROM_PICK_AVATAR);
		} else if (choice.equals("Delete")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Delete this vehicle?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						globalVars.sql_h.delete_Vehicle_byID(Integer.toString(this_id));
						// If the deleted vehicle was current, load_vehicles makes the lowest
						// remaining id current, or adds "My vehicle" when none is left.
						load_vehicles();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			builder.create().show();
		}
	}

	private void handle_avatar_img(Intent data) {
		if (data == null)
			return;
		Bitmap avatar = null;
		try {
			// A content Uri is preferred over the bitmap extra. A read or decode failure lands in
			// the catch and leaves avatar null, so nothing is saved.
			if (data.getData() != null) {
				InputStream inputStream = getContentResolver().openInputStream(data.getData());
				avatar = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
			} else if (data.getExtras() != null) {
				avatar = data.getExtras().getParcelable("data");
			}
		} catch (Exception e) {
		}
		if (avatar != null) {
			globalVars.sql_h.do_update_vehicle_image(Integer.toString(menu_veh_id), avatar, "");
			load_vehicles();
		}
	}

	//=======================================================================================================================
	// one row a vehicle: avatar, name, model year and engine; the current one is marked
	private class vehItemsAdapter extends BaseAdapter {
		public int getCount() {
			return vehs.size();
		}

		public Object getItem(int position) {
			return vehs.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, so every view is set on each call, including the default car_base
			// image; otherwise a recycled row would keep another vehicle's picture.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_vehid_lv, null);
			}
			HashMap<String, String> veh = vehs.get(position);
			String name = veh.get("NAME");
			if (veh_id(position) == globalVars.g_cur_veh_id)
				name = name + "  (current)";
			((TextView) v.findViewById(R.id.veh_name)).setText(name);
			((TextView) v.findViewById(R.id.veh_info)).setText((nz(veh.get("MODEL_YEAR")) + " " + nz(veh.get("ENG_VOL"))).trim());
			ImageView avatarView = (ImageView) v.findViewById(R.id.veh_avatar);
			// The image is read from the database on every getView call, that is, whenever a row
			// is drawn.
			Bitmap avatar = globalVars.sql_h.pull_veh_image(" VEH_ID = " + veh.get("VEH_ID"));
			if (avatar != null)
				avatarView.setImageBitmap(avatar);
			else
				avatarView.setImageResource(R.drawable.car_base);
			return v;
		}

		private String nz(String s) {
			return s == null ? "" : s;
		}
	}
}
