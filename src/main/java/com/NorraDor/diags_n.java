/*
 * Runs on-board diagnostics queries through a connected adapter and shows the results on one
 * screen: stored and pending trouble codes, readiness flags, freeze frame data, vehicle info, mode
 * 06 test results, misfire and O2 test results, and hybrid data. A menu, button or option entry (a
 * do_the_* method) sets globalVars.g_cur_task and g_cur_mode and resets BASE_next_step_idx to 0.
 * work_current_task, or work_current_task_n after storing the reply, then passes that step index
 * to the step machine for the current mode. Each step reads BASE_cur_reply_cp, adds rows to
 * cur_info_items or fills an adapter, sets the next step and sends the next command.
 * leave_cur_op_gracefully ends a run by stopping the progress UI, playing a sound and writing
 * logText to the log database; infoItemsAdapter draws the rows, with a pass/fail gauge for mode
 * 06, misfire and O2 results.
 */
package com.NorraDor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.text.NumberFormat;
import android.widget.ArrayAdapter;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.SimpleAdapter;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.CountDownTimer;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import java.io.File;
import java.util.List;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableRow;

/**
 * Diagnostics screen that runs OBD queries as step machines. Each call handles one step and stores
 * in BASE_next_step_idx the step that will process the reply to the command it sent.
 *
 * Diagnostics screen that reads service 06 test results one request at a time and shows one row
 * per result in lv_info.
 *
 * Each work_* method runs one step per call. It reads the last reply from BASE_cur_reply_cp and
 * sets BASE_next_step_idx before sending the next command.
 */
@SuppressWarnings({"Convert2Diamond", "ForLoopReplaceableByForEach", "UseSparseArrays", "WeakerAccess", "BooleanMethodIsAlwaysInverted"})
public class diags_n extends base_obd {
	// Debug switch; when true, onActivityResult logs the result code it receives.
	private static final boolean D = true;
	// Request code passed to startActivityForResult when the pull-down menu activity is opened
	// from the title bar.
	private static final int REQ_PULL_DOWN_MENU = 3;

	// Static handler assigned in onCreate and used by sendMessage. A static call made before any
	// onCreate has run finds it null. With several instances, the handler from the latest onCreate
	// receives the messages.
	private static Handler pullyMenuHandler;
	private static final String TAG = "NorraDor_prod:Diags";
	private static final int REQUEST_ENABLE_BT = 2;
	// Battery voltage from the last AT RV reply, or "N/A". It is static, so the value stays
	// between runs until vehicle info reads it again.
	private static String cur_voltage = "N/A";
	// Static text report built up by the step machines. leave_cur_op_gracefully writes it to the
	// log database and do_the_sharing copies it to the clipboard. Most runs clear it when they
	// start.
	static String logText = "";
	// Static index into test_IDs of the mode 06 or O2 reply now being handled. do_the_mode6,
	// do_the_misfire and do_the_O2_mode reset it to 0 before a run.
	private static int cur_log_idx = 0;
	public static final int UPDATE_TOAST = 68;
	public static final int DRAW_TITLE_PROGRESS = 74;

	// Cleared when the first reply from the car reaches step 1 of a step machine.
	static boolean connecting_2_car_port = false;
	private static Constants _misConstants = Constants.getSingletonObject();
	// Labels for vehicle info rows, loaded from resources in vehicle info step 0.
	private static CharSequence[] veh_info_items;
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;

	// Layout Views
	private ListView lv1;
	// Result list for every task except trouble codes and readiness. handle_info_display replaces
	// its adapter each time a row is added.
	ListView lv_info;
	private TextView moreInfo, title_bar_text;
	private ImageView doneTopButton,
			pullDownMenuButton;

	// Adapter for the trouble code list. handle_DTC_codes and l_handle_DTC_codes replace it with a
	// new one each time codes are shown.
	private DTCItemsAdapter DTCsAdapter;
	private Bitmap titleFlowBitmap;
	private TextView spinnyTxt, extraInfo;

	// Handler that was installed before this activity's handler. onCreate saves it before
	// installing _unCaughtExceptionHandler.
	private Thread.UncaughtExceptionHandler defaultUEH;

	private StringBuffer buffer = new StringBuffer();
	protected String cur_address = "";
	protected Handler handler = new Handler();

	protected String cur_cmd = "";

	protected String cur_status_msg = "";
	// Index of the ECU being queried. Most steps set it from findEngineEcuIdx on
	// BASE_pid_available_list, and vehicle info counts it up through that list. While it is -1,
	// the vehicle info progress text leaves out the ECU header.
	private int p_curEcuIdx = -1;
	protected String cur_Title = "Diags";

	ProgressBar cur_progress;
	protected TextView cur_status;
	protected PopupWindow mPopup;

	String cur_log_file_name = "";

	// Header of the last group row added by handle_a_TestID. Each mode 6, misfire and O2 run
	// resets it to "" so that the first row always shows its header.
	protected String prev_group = "";

	// Number of codes found by the last read. setcurDiagsScreen resets it to 0, and read codes
	// switches to the Flags tab while it stays 0.
	static int no_of_codes = 0;

	// Bound to the main looper. update_GUI posts to it, so worker threads can call update_GUI and
	// the views are still changed only on the UI thread.
	private static Handler guiHandler = new Handler(Looper.getMainLooper());
	// ///////// tabs
	int curTabIdx = 0;

	// Number of tabs that tabClick restyles. The tabs are found by counting up from R.id.tab_1.
	private int NO_OF_TABS = 2;

	// 4 processars
	protected String tmp_rcvBuffer = "";
	Vector cur_subaru_items = new Vector();

	// One entry per result row. [0] is the header; handle_info_display replaces it with
	// "INVISIBLE" when it repeats in mode 6, misfire or O2. [1] is the main text, to which
	// "|FAILED" or "|Passed" may be appended. [2] is the bottom text. [3] is "|"-joined gauge
	// data. Pending/freeze, vehicle info and hybrid read only [0] and [1]; other tasks read all
	// four.
	Vector<String[]> cur_info_items = new Vector<String[]>();
	// Scratch row, rebuilt before each add. handle_00_replies appends text to [1] of whatever row
	// is current, so the caller must allocate it first.
	String[] cur_info_item;

	// Raw CAN mode 06 results, collected as "|TID_CID~value_CID~value..." with one group per
	// message. Misfire and O2 runs store it as a second log entry, and a long press in misfire
	// mode passes it to misfire_stats.
	String cur_CAN_raw_data = "";

	// Each entry is "command|label". The fixed-list reader fills it from every second entry of its
	// array resource.
	Vector<String> cur_extra_PIDS = new Vector<String>(); // 01 PID list of extra PIDs for
											// handling...
	int p_cur_xtra_PID_idx;
	// Readiness part of the 01 01 reply: the engine body with its first six characters dropped.
	// Step 222 of read codes reads its first byte again to check the diesel bit.
	String p_cur_01_pid = "";
	String p_cur_avail_pids = "";
	// Supported PIDs of the current ECU: its "pidSet" string split on "|".
	String[] pidsSet;
	// Index of the current entry in the fixed-list reader. The O2 and misfire entry points preset
	// it to 0x14*8 (160).
	int cur_pid;

	// other processars
	Vector pid_cur_flags = new Vector();
	// Parallel to pid_cur_flags. Each nhandle_avail_pids call appends 32 labels here and 32
	// "0"/"1" flags there, so the caller must clear both vectors before decoding a new group.
	Vector pid_cur_labels = new Vector();

	// Hex test IDs that mode 6, misfire and O2 query one after another. Each reply's step picks
	// the next ID from this list.
	ArrayList<String> test_IDs = new ArrayList<String>();
	int cur_pid_set = 0;

	// Index into pidsSet of the PID just requested by the freeze data and vehicle info loops.
	int p_cur_pid_idx = 0;

	// Commands that set the adapter's CAN receive address, one per hybrid module, sent in order
	// while cur_CAN_idx counts from 0.
	Vector<String> hybrid_cmds = new Vector<String>();
	// Values decoded from the last matching hybrid frame by translateHybridResponse. The frame's
	// ID decides which hybridLabels entries name them.
	Vector<String> hybrid_replies = new Vector<String>();
	// Number of hybrid commands already sent and monitored, from 0 to 3. work_out_hybrid parses
	// frames for the command at cur_CAN_idx - 1.
	int cur_CAN_idx = 0;
	// Last command sent by the fixed-list reader. A reply is accepted only while this still starts
	// with the command of the current entry.
	String prev_cmd = "";

	private String progress_msg = "";
	// Set when the last test ID of a mode 6, misfire or O2 run has been handled. The completion
	// code after each step machine's switch checks it. The do_the_* entry points for those tasks
	// and for vehicle info reset it.
	private boolean cur_task_done = false;
	// Result of requestWindowFeature(FEATURE_CUSTOM_TITLE). When false, myTitleBarSetText uses the
	// plain activity title instead.
	private boolean isCustomTitleSupported = false;
	// Helper built around this activity. It parses replies, formats codes and plays the sounds
	// named by leave_cur_op_gracefully.
	obd_module toolies = new obd_module(this);
	String cur_interface = "";
	String cur_protocol = "";
	private globalVars _misGlobals = globalVars.getSingletonObject();
	// Eleven readiness monitors: 1 is complete, 0 is supported but not complete, -1 is not
	// supported. Indexes 0-2 come from the low bits of byte B, and 3-10 from bytes C and D.
	int[] cur_readines_values = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	// Code strings from the canned test menu entry, or from the saved state restored in onCreate.
	String[] cur_codes = null;
	// Screen density from globalVars. Every gauge coordinate and text size in infoItemsAdapter is
	// multiplied by it.
	private float escala = globalVars.g_screen_density;
	boolean is_Tablet = false;
	private boolean got_a_CAN_msg = false;
	// cur_item_idx counts handled items for the "n of m" progress text and is reset at the start
	// and end of runs.
	int cur_item_idx = 0, items_cnt = 0;

	int spinny = 0;
	// Uptime in milliseconds, recorded each time set_obd_state receives S_WAITING.
	long startTimerRef = 0;
	// Loaded again from resources on every work_out_hybrid call.
	CharSequence[] hybridLabels;
	// Set when back is pressed, on both the key and the title-bar arrow.
	private boolean skip_msgs = false;

	// stops the OBD service and exits on any uncaught exception
	private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			if (globalVars.mOBDService != null) {
				globalVars.mOBDService.stop();
			}
			System.exit(2);
			defaultUEH.uncaughtException(thread, ex);
		}
	};

	// //////////
	public void tabClick(View v) {
		// The tab view's tag holds its index as text: tag "1" selects the second tab. A tag that
		// is not a number makes parseInt throw.
		String curSel = (String) v.getTag();
		curTabIdx = Integer.parseInt(curSel);
		// On xlarge screens the index is stored but the method returns here, with no restyling and
		// no change of table.
		if (toolies.getSizeName(getApplicationContext()).equals("xlarge")) {
			return; // tablets DONT DO no tabitties...
		}
		v.setBackgroundResource(R.drawable.upper_rounded_only_lit);
		((TextView) v).setTextColor(Color.WHITE);

		int curResId = R.id.tab_1;

		// Other tabs are found as R.id.tab_1 + i, so this needs the tab ids to be consecutive,
		// with the second tab's id one above tab_1.
		for (int i = 0; i < NO_OF_TABS; i++) {
			if (i != curTabIdx) {
				View other_tab = (View) findViewById(curResId + i);
				((TextView) other_tab).setTextColor(0xffa3a396);
				other_tab.setBackgroundResource(R.drawable.upper_rounded_only);
			}
		}
		setCurTab(curTabIdx);
	}

	void setCurTab(int thisCurTabIdx) {
		 
		// Index 0 shows first_lv; any other index shows second_lv. The hidden table is set to
		// GONE, so it takes no layout space.
		if (thisCurTabIdx == 0) {
			TableLayout this_table = (TableLayout) findViewById(R.id.first_lv);
			this_table.setVisibility(View.VISIBLE);

			TableLayout this_table1 = (TableLayout) findViewById(R.id.second_lv);
			this_table1.setVisibility(View.GONE);
		} else {
			TableLayout this_table = (TableLayout) findViewById(R.id.first_lv);
			this_table.setVisibility(View.GONE);

			TableLayout this_table1 = (TableLayout) findViewById(R.id.second_lv);
			this_table1.setVisibility(View.VISIBLE);
		}
	}

	//
	// methods for handlers
	//
	private void sendOBDMessage_n(String message, String expectedReply,
			boolean msg_hasHdrs) {
		// The step machines send every command through here to main.h_parentOBD_n with
		// SEND_OBD_CMD_BT. The expected reply (null, "OK", "?" or "?|0") and the header flag are
		// passed through unchanged. Callers set BASE_next_step_idx before calling, because the
		// next reply is handled by that step.
		System.out.println("sendOBDMessage_n::DEBGGY this_message="
				+ message);
		main.h_parentOBD_n(Constants.SEND_OBD_CMD_BT, message, expectedReply, msg_hasHdrs);
		return;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D)
			Log.d(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
		// REQUEST_CONNECT_DEVICE comes from pick_BT_2_connect and REQUEST_ENABLE_BT from
		// ask_2_enable_BT. Both set g_BT_cur_App_state to 4, and each case below sets it back to 0
		// first, whatever the result.
		case REQUEST_CONNECT_DEVICE:
			// When the device picker returns with a device to connect
			globalVars.g_BT_cur_App_state = 0;
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(
						BluetoothPicky.EXTRA_DEVICE_ADDRESS);
				String bt_name = data.getExtras().getString(
						BluetoothPicky.EXTRA_DEVICE_NAME);
				// A NON_PAIRED_ADDR extra other than "-666" means the picked device is not paired.
				// The user is asked whether to open the system Bluetooth settings, and the method
				// returns without storing the address or connecting.
				if (!data.getExtras().getString("NON_PAIRED_ADDR")
						.equals("-666")) {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setMessage(
								getResources().getString(
										R.string.toast_bt_not_paired_doit_now))
								.setCancelable(false)
								.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												startActivity(new Intent(
														android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
											}
										})
								.setNegativeButton("No",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return;
				}
				// The picked address and name go into the globals, and g_BT_got_disconnected is
				// set, before main is asked with COMPLETE_BT_CONNECTION to connect to the address.
				globalVars.g_cur_bt_address = address;
				globalVars.g_cur_bt_name = bt_name;
				globalVars.g_BT_got_disconnected = true;
				cur_address = globalVars.g_cur_bt_address;

				// Attempt to connect to the device
				main.h_parentOBD(Constants.COMPLETE_BT_CONNECTION, address);
			}
			break;
		case REQUEST_ENABLE_BT:
			globalVars.g_BT_cur_App_state = 0;
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a BT session
				main.h_parentOBD(Constants.BT_WAS_ENABLED, "");
			} else {
				// User did not enable Bluetooth or an error occured
				leave_cur_op_gracefully("");
				// Refusing to enable Bluetooth ends the current operation with no sound, then logs
				// and shows a short toast.
				Log.d(TAG, "BT not enabled");
				Toast.makeText(
						this,
						getResources().getString(
								R.string.toast_bt_notEnabled_leavng),
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	//
	// if here, means they picked an item on the pull down menu
	//
	void handle_pull_down_menu() {
		// Runs when pullyMenuHandler receives BACK_FROM_POPPY_MENU. The menu activity leaves the
		// picked label in g_val_back, and null returns at once. Labels must match exactly; an
		// unknown label starts nothing.
		if (globalVars.g_val_back == null) {
			return;
		}

		if (globalVars.g_val_back.equals("Read DTC")) {
			do_the_dtc();
		} else if (globalVars.g_val_back.equals("Clear Codes")) {
			do_the_clear_codes();
		} else if (globalVars.g_val_back.equals("Share")) {
			do_the_sharing();
		} else if (globalVars.g_val_back.equals("Pending/Freeze")) {
			do_the_pending_freeze();
		} else if (globalVars.g_val_back.equals("Misfire")) {
			do_the_misfire();
		} else if (globalVars.g_val_back.equals("O2 sensor test results")) {
			do_the_O2_mode();
		} else if (globalVars.g_val_back.equals("Mode6")) {
			do_the_mode6();
		} else if (globalVars.g_val_back.equals("Vehicle Info")) {
			do_the_vehInfo();
		} else if (globalVars.g_val_back.equals("Hybrid Reading")) {
			do_the_hybrid();
		}
		// Both are cleared after dispatching, so a later message does not run the same item again.
		// The title-bar touch handler set them before opening the menu.
		working_pull_down_menu = false;
		globalVars.g_val_back = null;
	}

	/**
	 * master switchbox thingy lol
	 */
	@Override
	public void work_current_task() {
		// if in the middle of doing reading pids,give it its turn
		if (BASE_p_inner_cur_task == Constants.LL_INNER_PID_SUPPORT) {
			// The PID-support pass (LL_INNER_PID_SUPPORT) is checked before the mode switch and returns, so no
			// mode step runs on this turn.
			l_inner_process_pid_support(BASE_p_next_step_inner);
			// Returning here skips the mode dispatch, so a step machine waits until the inner pass
			// hands control back by clearing BASE_p_inner_cur_task.
			return;
		}
		// if configuring interface, give it its turn
		
		if (globalVars.g_cur_mode == Constants.LL_CONNECT_2_INTERFACE) {
			// The mode, not the task, picks the machine. A step 0 that finds no interface
			// connection switches g_cur_mode to LL_CONNECT_2_INTERFACE, so later calls go to
			// connect_2_interface. A mode without a branch here does nothing.
			connect_2_interface(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == Constants.LL_READ_CODES) {
			work_out_read_codes(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == Constants.LL_READ_PENDING_FREEZE) {
			work_out_pending_freeze(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == Constants.LL_READ_VEHICLE_INFO) {
			work_out_vehicle_info(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == Constants.LL_MODE_6) {
			work_mode6_support(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == Constants.LL_READ_MISFIRE) {
			work_misfire_reading(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == Constants.LL_O2_SENSOR_XTRA) {
			work_O2_mode(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == Constants.LL_CLEAR_CODES) {
			work_out_clear_codes(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == Constants.LL_READ_HYBRID) {
			work_out_hybrid(BASE_next_step_idx);
		}
	}

	// Same dispatch as work_current_task, but the reply is stored in BASE_cur_reply_cp first,
	// because every step reads it from there. There is no check for the inner PID-support pass.
	private void work_current_task_n(String this_messy) {
		BASE_cur_reply_cp = this_messy;
		// if configuring interface, give it its turn
		if (globalVars.g_cur_mode == Constants.LL_CONNECT_2_INTERFACE) {
			connect_2_interface(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == Constants.LL_READ_CODES) {
			work_out_read_codes(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == Constants.LL_READ_PENDING_FREEZE) {
			work_out_pending_freeze(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == Constants.LL_READ_VEHICLE_INFO) {
			work_out_vehicle_info(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == Constants.LL_MODE_6) {
			work_mode6_support(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == Constants.LL_READ_MISFIRE) {
			work_misfire_reading(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == Constants.LL_O2_SENSOR_XTRA) {
			work_O2_mode(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == Constants.LL_CLEAR_CODES) {
			work_out_clear_codes(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == Constants.LL_READ_HYBRID) {
			work_out_hybrid(BASE_next_step_idx);
		}
		return;
	}

	// Reads stored trouble codes and readiness flags in four steps. Step 0 turns headers on with
	// AT H1; 111 sends 01 01; 1 reads the readiness bytes from the engine ECU's reply and sends
	// 03; 222 lists the codes, fills the DTC list and builds the log. A "~" reply at 1, 111 or 222
	// counts as a timeout that drops the interface connection. Any exception shows a message box
	// and leaves the step at -1.
	private void work_out_read_codes(int for_this_step) {
		try {
			switch (for_this_step) {
			case 0:
				cur_status.setText("Starting Read codes");
				progress_msg = "Starting Read code(s)";
				update_GUI(Constants.SHOW_PROGRESS_DIALOG, progress_msg);
				// before anything else,connect 2 inner if not done
				if (!BASE_connected_2_LL_interface) {
					// When not connected yet, the mode becomes LL_CONNECT_2_INTERFACE and connecting starts at
					// step 0 instead of reading codes.
					BASE_next_step_idx = 0;
					globalVars.g_cur_mode = Constants.LL_CONNECT_2_INTERFACE; // we premute other pending
												// ops...
					connect_2_interface(BASE_next_step_idx);
					return;
				}
				// logText is cleared and the state set to S_LOGGING here, because
				// leave_cur_op_gracefully writes a log only in that state.
				logText = "";
				globalVars.g_cur_state = Constants.S_LOGGING;
				extraInfo.setText("");
				extraInfo.setText(extraInfo.getText() + "Interface: "
						+ globalVars.g_cur_interface);

				// The ECU count shown is the number of entries in BASE_pid_available_list, which
				// was filled while connecting.
				int no_of_ECUs = BASE_pid_available_list.size();

				extraInfo.setText(extraInfo.getText() + "\nNo of ECU(s): "
						+ Integer.toString(no_of_ECUs));
				extraInfo.setText(extraInfo.getText() + "\nProtocol: "
						+ globalVars.g_cur_obd_protocol);

				updateProgressDialog("Connected to Interface ...");
				cur_progress.setVisibility(View.VISIBLE);

				// AT H1 turns headers on, so later replies carry ECU addresses. The grouped
				// messages in globalVars.dtcMsgs keep one "header" per responding ECU.
				cur_cmd = "AT H1" + '\r';

				// Step 111 comes next, not step 1: it sends 01 01 once AT H1 has been answered.
				BASE_next_step_idx = 111;
				sendOBDMessage_n(cur_cmd, "OK", false);
				break;
			case 1:
				connecting_2_car_port = false;
				// "~" is how a timed-out reply arrives. The interface is marked disconnected and
				// the step goes back to 0, so the next try reconnects before reading.
				if (BASE_cur_reply_cp.equals("~")) {
					BASE_connected_2_LL_interface = false;
					BASE_next_step_idx = 0;
					update_GUI(Constants.UPDATE_STATUS,
							getResources()
									.getString(R.string.dlg_timedOut_retry));
					update_GUI(Constants.UPDATE_MSGBOX,
							getResources()
									.getString(R.string.dlg_timedOut_retry));
					leave_cur_op_gracefully("fallo");
					return;
				}
				updateProgressDialog("Car responding ...");
				// ok
				String this_reply = BASE_cur_reply_cp;
	
				// more cryptic: even though headers are on, it seems if NODATA
				// then the headers
				// aren't shown
				if (this_reply.indexOf("NODATA") != -1
						&& globalVars.g_retries < 1) {
					// try again
					globalVars.g_retries++;
					// One retry only. After a NODATA while g_retries is 0, AT ST FF (the adapter's
					// longest reply timeout) is sent and the machine restarts at step 0, which
					// sends AT H1 and 01 01 again. A second NODATA goes on to parsing, because
					// g_retries is then 1.
					cur_cmd = "AT ST FF" + '\r';
					BASE_next_step_idx = 0;
					sendOBDMessage_n(cur_cmd, "OK", false);
					break;
				}
				this_reply = toolies.clean_reply(this_reply);
				// Reset so the next run gets its own retry.
				globalVars.g_retries = 0; // reset
				update_GUI(Constants.UPDATE_STATUS, "Initial  reply: ["
						+ this_reply + "]");

				this_reply = toolies.myReplace(this_reply, " ", "");
				globalVars.LL_did_connect_2_car = true;
	
				// The readiness bytes come from the engine ECU's entry in globalVars.dtcMsgs, not
				// from the raw reply, so other ECUs' answers to 01 01 are ignored.
				int p_engineECUIdx = toolies
						.findEngineEcuIdx(globalVars.dtcMsgs);
	
				// Dropping the first six characters leaves the readiness bytes. A body of
				// "41018307E5E5" gives p_cur_01_pid "07E5E5", and handle_readiness_codes reads 07,
				// E5 and E5 from it.
				p_cur_01_pid = globalVars.dtcMsgs.get(p_engineECUIdx)
						.get("body");
				// overrite with just the readiness flags
				p_cur_01_pid = p_cur_01_pid.substring(6);
	
				// project the readiness flags out
				handle_readiness_codes(p_cur_01_pid);
	
				// 03 asks for stored codes. The header flag is true so the reply can be split per
				// ECU before step 222 parses it.
				cur_cmd = "03" + '\r';
				BASE_next_step_idx = 222;
				sendOBDMessage_n(cur_cmd, null, true);
				break;
			case 111: // and for some, this is step 2 - now send the 01 01 to
						// the car
				if (BASE_cur_reply_cp.equals("~")) {
					BASE_connected_2_LL_interface = false;
					BASE_next_step_idx = 0;
					update_GUI(Constants.UPDATE_STATUS,
							getResources()
									.getString(R.string.dlg_timedOut_retry));
					update_GUI(Constants.UPDATE_MSGBOX,
							getResources()
									.getString(R.string.dlg_timedOut_retry));
					leave_cur_op_gracefully("fallo");
					return;
				}
				this_reply = BASE_cur_reply_cp;
	
				final int l_TO_value_for_testing = 15000;
				cur_cmd = "01 01" + "|" + Integer.toString(l_TO_value_for_testing)
						+ '\r'; // read codes are ALWAYS 0101
				BASE_next_step_idx = 1;
				sendOBDMessage_n(cur_cmd, null, true);
				break;
			case 222: // got reply for 03 to ensure dtc existance
				if (BASE_cur_reply_cp.equals("~")) {
					BASE_connected_2_LL_interface = false;
					BASE_next_step_idx = 0;
					update_GUI(Constants.UPDATE_MSGBOX,
							getResources()
									.getString(R.string.dlg_timedOut_retry));
					update_GUI(Constants.UPDATE_STATUS,
							getResources()
									.getString(R.string.dlg_timedOut_retry));
					leave_cur_op_gracefully("fallo");
					return;
				}
				if (BASE_do_the_log)
					logText = "DTC Read on "
							+ toolies.get_todays_date(666)+"\n\n";

				String bcd = BASE_cur_reply_cp;
	
				ArrayList codes_rcvd;
				codes_rcvd = toolies.l_workoutReadCodes(bcd);
				// l_workoutReadCodes returns one map per ECU with "header" and "pidSet" (codes
				// joined by "|"). A reply of exactly NODATA is forced to an empty list so that the
				// no-codes branch below handles it.
				if (bcd.equals("NODATA")) {
					codes_rcvd.clear(); // bandaid so that processing is easier
				}
	
				// PROCESS INFO
				TextView codesLabel = (TextView) findViewById(R.id.codes_lbl);
				
				// Only the first ECU entry is checked: a missing pidSet there counts as no codes,
				// the same as an empty list.
				Boolean emptySet = false;
				if (codes_rcvd.size() > 0) {
					emptySet = ((HashMap) codes_rcvd.get(0)).get("pidSet") == null;
				}
				if ((emptySet) || codes_rcvd.size() == 0) {
					// no codes
					codesLabel.setText("(0) DTC codes");
					logText = logText + "No DTC codes\n";
				} else {

					// The DTC list is filled before counting. Codes are counted across all ECUs:
					// pidSets "A|B" and "C" give no_of_codes 3, and the log gets one "...ECU :"
					// block per ECU.
					handle_DTC_codes(codes_rcvd);

					no_of_codes = 0;
	
					String codeKey;
					String[] curCodes;
					int k = 0;
	
					String logText_tmp = "";
	
					for (HashMap<String, String> thisECU : (ArrayList<HashMap<String, String>>) codes_rcvd) {
						codeKey = thisECU.get("pidSet");
						// convert "|" separated codes to array
						curCodes = codeKey.split("\\|");
						no_of_codes += curCodes.length;
						logText_tmp = logText_tmp + "...ECU :"
								+ thisECU.get("header") + "\n";
						for (k = 0; k < curCodes.length; k++) {
							logText_tmp = logText_tmp
									+ curCodes[k]
									+ "-"
									+ toolies.get_PCode_description(curCodes[k])
									+ "\n";
						}
					}
					codesLabel.setText("(" + Integer.toString(no_of_codes)
							+ ") DTC Codes");
					if (no_of_codes == 0) {
						logText = logText
								+ "------DTC Codes read:------------- \n NO CODES\n";
					} else {
						logText = logText + "No of Error Code(s): "
								+ Integer.toString(no_of_codes) + "\n\n";
						logText = logText + logText_tmp;
					} // end real number of codes
				}// end else codes not null
	
				toolies.play_mp3("done");

				// show readiness
				if (BASE_do_the_log) {
					logText = logText
							+ "\n------Readiness Flags read:------------- \n";
	
					Resources res;
					// the diesel flag picks the label list
					boolean isDiesel = false;
					// Bit 3 (value 8) of the first readiness byte picks the diesel label set, the
					// same test handle_readiness_codes uses. "07" gives 7 & 8 = 0, so the spark
					// label set is used.
					int my_int = Integer.parseInt(p_cur_01_pid.substring(0, 2), 16);
					if ((my_int & 8) != 0) {
						isDiesel = true;
					}
	
					CharSequence[] readinessLabels;
	
					res = getResources();
					if (isDiesel) {
						readinessLabels = res.getTextArray(R.array.readiness_labelsDiesel);
					} else {
						readinessLabels = res.getTextArray(R.array.readiness_labels);
					}
					String r_val = "";
	
					// Each of the 11 values is written as [OK] for 1, [X] for 0 and [N/A] for -1,
					// followed by the label at the same index, so both label arrays need at least
					// 11 entries.
					for (int i = 0; i < cur_readines_values.length; i++) {
	
						if (cur_readines_values[i] == 1)
							r_val = "[OK]";
						else if (cur_readines_values[i] == 0)
							r_val = "[X]";
						else if (cur_readines_values[i] == -1)
							r_val = "[N/A]";
						logText = logText + r_val + readinessLabels[i] + "\n";
					}
				}
				
				//set tab
				if (no_of_codes==0){ // swizzle into readiness page
					// With no codes the Flags tab (index 1) comes up instead of an empty code
					// list.
					setCurTab(1);
				}
				leave_cur_op_gracefully("");
				BASE_next_step_idx = -1; // next time will be -1 (fresh start)
			} // end switchoo
		} catch (Exception ex) {
			// Any parse error, such as a body shorter than six characters or a missing map key,
			// lands here. The run ends with the "fallo" sound and the step reset to -1.
			cur_status_msg = "work_out_read_codes::Err[" + ex.getMessage()
					+ "]";
			cur_status.setText(cur_status_msg);
			myMsgBox(cur_status_msg, "OK");
			leave_cur_op_gracefully("fallo");
			cur_progress.setVisibility(View.GONE);
			BASE_next_step_idx = -1;
		}
		cur_progress.setVisibility(View.GONE);
	}// end read codes

	// Reads pending codes and freeze frame data. Steps: 0 sends AT H1; 50 clears the list and
	// sends 01 01; 1 keeps the readiness bytes and sends 07; 2 lists pending codes and sends 02 02
	// 00; 3 reads the code that stored the freeze frame and starts the inner PID-support pass for
	// mode 02. Steps 51 and 52 then query each supported PID of frame 00 and add one row per
	// value.
	private void work_out_pending_freeze(int for_this_step) {
		TextView codesLabel = (TextView) findViewById(R.id.codes_lbl);
		try {
			switch (for_this_step) {
			case 0:
				update_GUI(Constants.UPDATE_STATUS, "Starting Read codes");
				/* show another waiting window */
				progress_msg = "Starting Read Pending code(s)/Freeze Data";
				update_GUI(Constants.SHOW_PROGRESS_DIALOG, progress_msg);
			    codesLabel.setText("Pending Codes");
			    
				if (!BASE_connected_2_LL_interface) {
					BASE_next_step_idx = 0;
					globalVars.g_cur_mode = Constants.LL_CONNECT_2_INTERFACE;
					connect_2_interface(BASE_next_step_idx);
					return;
				} else {
					updateProgressDialog("Connected to Interface ...");
					BASE_next_step_idx = 50;
					cur_cmd = "AT H1\r";
					sendOBDMessage_n(cur_cmd, "OK", false);
					return;
				}
			case 50:
		        /* clear the contents */
				logText = "";
				globalVars.g_cur_state = Constants.S_LOGGING;
				clear_listView(lv_info);
				cur_info_items.clear();
				cur_progress.setVisibility(View.VISIBLE);
				updateProgressDialog("Querying Pending code(s) ...");
				cur_cmd = "01 01|" + Integer.toString(15000);
		        cur_cmd += "\r";
		        BASE_next_step_idx = 1;
				sendOBDMessage_n(cur_cmd, null, true);
				return;
			case 1:
				connecting_2_car_port = false;
				// Here a timeout is detected from g_obd_msg_state S_FAIL, not from a "~" reply as
				// in read codes.
				if(globalVars.g_obd_msg_state == Constants.S_FAIL) {
					BASE_connected_2_LL_interface = false;
					BASE_next_step_idx = 0;
					update_GUI(Constants.UPDATE_STATUS, getResources().getString(R.string.dlg_timedOut_retry));
					leave_cur_op_gracefully("fallo");
					return;
				}
				String this_reply = BASE_cur_reply_cp;
				
				if(this_reply.indexOf("NODATA") != -1 && globalVars.g_retries < 1) {
					globalVars.g_retries++;
					cur_cmd = "AT ST FF\r";
					BASE_next_step_idx = 0;
					sendOBDMessage_n(cur_cmd, "OK", false);
					
					return;
				}
				globalVars.LL_did_connect_2_car = true;
				cur_status.setText("Got proper reply: [" + this_reply + "]");
				update_GUI(Constants.UPDATE_STATUS, "Got proper reply: [" + this_reply +"]");
			 	p_cur_01_pid = toolies.myReplace(this_reply," ", "").substring(6);
				// 07 asks for pending codes. The "?" expected reply is handed on to the sender
				// together with the command.
				cur_cmd = "07\r";
				BASE_next_step_idx = 2;
				sendOBDMessage_n(cur_cmd, "?", true);
				return;
			case 2:
				updateProgressDialog("Querying Freeze Data ...");
				this_reply = BASE_cur_reply_cp;
				// A reply starting with "~" ends the run as a failed read, with a message box.
				if(this_reply.indexOf("~") == 0) {
					update_GUI(Constants.UPDATE_MSGBOX, getResources().getString(R.string.dlg_failed_rcv_codes));
					leave_cur_op_gracefully("fallo");
					return;
				}
				ArrayList codes_rcvd = new ArrayList();
				String curDTCCode;
				// On NODATA codes_rcvd stays empty and only the status line changes, so the run
				// still goes on to freeze data.
				if(this_reply.indexOf("NODATA") == -1)
					codes_rcvd = toolies.l_workoutReadCodes(this_reply);
				else
					update_GUI(Constants.UPDATE_STATUS, "Your vehicle does not support this feature or no Freeze Data");
				if (BASE_do_the_log)
					logText = "------Pending Codes read:------------- \n";
				Boolean emptySet = false;
				if(codes_rcvd.size() > 0) {
					emptySet = ((HashMap)codes_rcvd.get(0)).get("pidSet") == null;
				}
				if(!emptySet && codes_rcvd.size() != 0) {
					handle_DTC_codes(codes_rcvd);
					
					no_of_codes = 0;
					for(Object ecuCodes : codes_rcvd) {
						HashMap<String, String> thisECU = (HashMap<String, String>) ecuCodes;
						String[] curCodes = thisECU.get("pidSet").split("\\|");
						no_of_codes += (curCodes.length);
						if (BASE_do_the_log) {	
							logText += "...ECU :" + thisECU.get("header") + "\n";
							for(int k = 0; k < curCodes.length; k++) {
								logText += curCodes[k] +  "-" +
										toolies.get_PCode_description(curCodes[k]) + "\n";
							}
						}
					}
					codesLabel.setText("(" +  Integer.toString(no_of_codes) + ") Pending codes");
					cur_status.setText("Codes read!. Scroll for full description");
				} else {
					if (BASE_do_the_log)
						logText += "No Pending Codes \n\n";
					codesLabel.setText("(0) Pending codes");
				}	
				// The engine ECU; step 3 finds its entry in the 02 reply by header.
				p_curEcuIdx = toolies.findEngineEcuIdx(BASE_pid_available_list);
				// 02 02 00 reads PID 02 of freeze frame 00. The data bytes of its reply are the
				// trouble code that caused the frame to be stored.
				cur_cmd = "02 02 00\r";
				BASE_next_step_idx = 3;
				sendOBDMessage_n(cur_cmd, null, true);
				return;
			case 3:
				this_reply = BASE_cur_reply_cp;
				if(this_reply.indexOf("~") == 0) {
					update_GUI(Constants.UPDATE_MSGBOX, getResources().getString(R.string.dlg_failed_rcv_codes));
					leave_cur_op_gracefully("fallo");
					return;
				}
				if(globalVars.dtcMsgs.size() > 0) {
					// With grouped messages present, the engine ECU's body replaces the raw reply.
					// findEngIdxFromGroupedMsg maps p_curEcuIdx, an index into
					// BASE_pid_available_list, onto the grouped list.
					this_reply = globalVars.dtcMsgs.get(toolies.findEngIdxFromGroupedMsg(globalVars.dtcMsgs, p_curEcuIdx, BASE_pid_available_list)).get("body");
				}
				// The NODATA and "?" tests come first so substring(6, 10) runs only on a real
				// reply; a body under 10 characters still throws. "0000" is no freeze DTC.
				if(this_reply.indexOf("NODATA") == 0 || this_reply.indexOf("?") == 0
						|| (this_reply.substring(6, 10).equals("0000"))) {
					cur_progress.setVisibility(View.GONE);
					update_GUI(Constants.UPDATE_STATUS, getResources().getString(R.string.dlg_not_suppted_nor_available));
					if (BASE_do_the_log)
						logText += "No Freeze data or not Available\n";
					cur_info_item = new String [3];
					cur_info_item[0] = "";
					cur_info_item[1] = "No Freeze data or not Available";
					cur_info_items.add(cur_info_item);
					handle_info_display(cur_info_items, lv_info);
					leave_cur_op_gracefully("iclick");
					return;
				}
				// Characters 6-10 hold the code. In a body "4202000133", characters 0-5 are
				// "420200" and the code is "0133", which pull_DTC_code formats for the row.
				curDTCCode = this_reply.substring(6, 10);
				cur_info_item = new String [3];
				cur_info_item[0] =  "";
				cur_info_item[1] =  "Freezed by: " + 
						toolies.pull_DTC_code(curDTCCode) + " | " +
						toolies.get_PCode_description(curDTCCode); 
						
				if (BASE_do_the_log)
					logText += cur_info_item[1] + "\n\n";
				cur_info_items.add(cur_info_item);
				handle_info_display(cur_info_items, lv_info);

				globalVars.g_retries = 0;
				cur_pid = 0;
				cur_pid_set = 0;
				test_IDs.clear();
				// This will query for its PID support now
				BASE_next_step_idx = 5;
				// Setup for the inner pass: p_cur_PID "02" with frame "00" makes
				// l_inner_process_pid_support query mode 02 support, and BASE_p_inner_cur_task
				// makes work_current_task run that pass first. This machine resumes at step 51
				// with BASE_p_workItems filled.
				BASE_p_next_step_inner = 0;
				p_cur_PID = "02"; /* the next round of PID support values will get stored */
				BASE_p_cur_FRAME = "00";
				BASE_p_inner_cur_task = Constants.LL_INNER_PID_SUPPORT;
				globalVars.g_prev_task = Constants.LL_READ_PENDING_FREEZE;
				// Reset to 0, so steps 51 and 52 read the first entry of BASE_p_workItems and of
				// globalVars.dtcMsgs.
				p_curEcuIdx = 0;
				BASE_next_step_idx = 51;
				l_inner_process_pid_support(BASE_p_next_step_inner);
				return;
			case 4:
				this_reply = BASE_cur_reply_cp;
				if(this_reply.equals("~")) {
					update_GUI(Constants.UPDATE_STATUS, getResources().getString(R.string.dlg_timedOut_retry));
					leave_cur_op_gracefully("fallo");
					return;
				}

				this_reply = BASE_cur_reply_cp;
				
				globalVars.g_retries = 0;
				cur_pid = 0;
				cur_pid_set = 0;
				test_IDs.clear();
				// This will query for its PID support now
				BASE_p_next_step_inner = 0;
				p_cur_PID = "02"; /* the next round of PID support values will get stored */
				BASE_p_cur_FRAME = "00";
				globalVars.g_prev_task = Constants.LL_INNER_PID_SUPPORT;
				p_curEcuIdx = 0;
				BASE_next_step_idx = 51;
				l_inner_process_pid_support(BASE_p_next_step_inner);
				
				set_obd_state(Constants.S_WAITING);
				return;
			case 51:
				// BASE_p_workItems holds per-ECU "pidSet" lists from the inner pass. An empty list
				// means no mode 02 PIDs, and the run ends with the "done" sound.
				if(BASE_p_workItems.size() > 0) { 
					pidsSet = BASE_p_workItems.get(p_curEcuIdx).get("pidSet").split("\\|");
					p_cur_pid_idx = 0;
					BASE_next_step_idx = 52;
					// The command is mode, PID and frame, for example "02 0C 00\r". Step 52 gets
					// the PID back from cur_cmd.substring(3, 5).
					cur_cmd = p_cur_PID + " " + pidsSet[p_cur_pid_idx] + " " + BASE_p_cur_FRAME + "\r";
					sendOBDMessage_n(cur_cmd, null, true);
					return;
				} else {
					leave_cur_op_gracefully("done");
					BASE_next_step_idx = -1;
					return;
				}
			case 52:
				String this_freeze_data = "N/A";
				// The value comes from the first grouped message, not from BASE_cur_reply_cp. A
				// reply containing "?" or NODATA leaves the row at "N/A".
				if (BASE_cur_reply_cp.indexOf("?") ==-1 && BASE_cur_reply_cp.indexOf("NODATA") ==-1) {
					this_reply = globalVars.dtcMsgs.get(p_curEcuIdx).get("body");
					// Characters 4-5, the frame number in a mode 02 reply, are cut out before
					// translateResponse: "420C001AF8" becomes "420C1AF8".
					this_reply = this_reply.substring(0,4) + this_reply.substring(6);
					this_freeze_data = toolies.translateResponse(this_reply);
				}
				if (BASE_do_the_log)
					logText += "(" + cur_cmd.substring(3, 5).toUpperCase() + ") " + 
						toolies.get_pid_name(cur_cmd.substring(3, 5), false);
				// update list view
				cur_info_item = new String [3];
				cur_info_item[0] =  "(" + cur_cmd.substring(3, 5).toUpperCase() + ") " + 
						toolies.get_pid_name(cur_cmd.substring(3, 5), false);
				cur_info_item[1] = this_freeze_data;
				cur_info_items.add(cur_info_item);
				handle_info_display(cur_info_items, lv_info);
				if (BASE_do_the_log)
					logText += " = " + cur_info_item[1] + "\n";
				// pidsSet is read again on each step, so the index keeps walking the same list.
				// After the last PID the run ends and the step is set to -1.
				pidsSet = BASE_p_workItems.get(p_curEcuIdx).get("pidSet").split("\\|");
				p_cur_pid_idx++;
				if(p_cur_pid_idx < pidsSet.length) {
					BASE_next_step_idx = 52;
					cur_cmd = p_cur_PID + " " + pidsSet[p_cur_pid_idx] + " " + BASE_p_cur_FRAME + "\r";
					// With g_fail_on_question_mark cleared, a "?" reply to one PID does not stop
					// the loop; step 52 records it as "N/A".
					globalVars.g_fail_on_question_mark = false;
					sendOBDMessage_n(cur_cmd, "?", true);
				} else {
					leave_cur_op_gracefully("done");
					BASE_next_step_idx = -1;
					return;
				}
				return;
			default:
				return;
			}
		} catch (Exception e) {
			cur_status_msg = "work_out_pending_freeze::Err[" + e.getMessage() + "]";
			myMsgBox(cur_status_msg, "Ok");
			leave_cur_op_gracefully("fallo");
			return;
			
		}
	}
	
	/** This could be tricky when dealing with multiple ECUs */
	private void handle_00_replies(String this_reply, int this_pid_group) {
		// Parses a reply to a PID-support request (mode 01 PID 00, 20 or 40) that can hold one
		// line per ECU. The engine's 32-bit mask goes into g_Supported_obd_mask_0, _1 or _2 for
		// this_pid_group 0, 1 or 2, and one text line per ECU is appended to cur_info_item[1].
		String cur_ECU;
		/** This could (SHOULD) be several lines of data
		 * as it is supported by several ECUs (perhaps) */
		this_reply = toolies.myRTrim(this_reply, "\r") + "\r";
		// Trailing CRs were trimmed and exactly one added back, so every line ends with CR and the
		// CR count equals the number of ECU lines.
		int no_of_ECUs = toolies.count_items_in_Str(this_reply, "\r");
		String [] CAN_lines = toolies.Pull_line_into_array(this_reply, "\r", no_of_ECUs);
		String this_pid_msg = " [01-20]";
		if(this_pid_group == 1) {
			this_pid_msg = "  [21-40]";
		} else if(this_pid_group == 2) {
			this_pid_msg = " [41-60]"; 
		}
		boolean found_engine = false;
		for(int i = 0; i < no_of_ECUs; i++) {
			String this_liny = CAN_lines[i];
			this_liny = toolies.myReplace(this_liny, "\r", "");
			cur_ECU = toolies.pull_ECU(this_liny);
			// Lines starting "7E" (11-bit CAN headers) lose 5 characters: "7E8064100BE1FA813"
			// becomes "4100BE1FA813". Other lines lose 10 characters when characters 10-14 hold a
			// "41xx" echo and characters 6-10 do not; otherwise they lose 6.
			String this_liny_val =
					(!this_liny.substring(0, 2).equals("7E")) ?
						(((this_liny.substring(10, 14).equals("4100") &&
								!this_liny.substring(6, 10).equals("4100")) ||
							(this_liny.substring(10, 14).equals("4120") &&
								!this_liny.substring(6, 10).equals("4120")) ||
							(this_liny.substring(10, 14).equals("4140") &&
								!this_liny.substring(6, 10).equals("4140")) ||
							(this_liny.substring(10, 14).equals("4160") &&
								!this_liny.substring(6, 10).equals("4160"))) ?
								this_liny.substring(10) : this_liny.substring(6)) :
					this_liny.substring(5);
			// Skipping the four "41xx" characters keeps the 8 mask digits: "4100BE1FA813" gives
			// "BE1FA813".
			this_liny_val = this_liny_val.substring(4, 12);
			// A single responder counts as the engine even when pull_ECU names it otherwise.
			if(cur_ECU.equals("Engine") || no_of_ECUs == 1) {
				found_engine = true;
				if(this_pid_group == 0) {
					globalVars.g_Supported_obd_mask_0 = this_liny_val;
					nhandle_avail_pids(globalVars.g_Supported_obd_mask_0, 0);
				} else if(this_pid_group == 1) {
					globalVars.g_Supported_obd_mask_1 = this_liny_val;
					nhandle_avail_pids(globalVars.g_Supported_obd_mask_1, 1);
				} else if(this_pid_group == 2) {
					globalVars.g_Supported_obd_mask_2 = this_liny_val;
					nhandle_avail_pids(globalVars.g_Supported_obd_mask_2, 2);
				}
			}
			// Only the first line carries the group label, as in "BE1FA813 -- :Engine   [21-40]".
			// The vehicle info popup splits these lines on "--" and looks for the range text.
			if(i == 0) {
				if(cur_info_item[1] == null) {
					cur_info_item[1] = this_liny_val + " -- :" + cur_ECU + " " + this_pid_msg + "\n";
				} else {
					cur_info_item[1] += this_liny_val + " -- :" + cur_ECU + " " + this_pid_msg + "\n";
				}
			} else {
				cur_info_item[1] += "  " + this_liny_val + " -- :" + cur_ECU + "\n";
			}
		}
		if(!found_engine) {
			/** If we didn't find the engine, we will take the first reply as the gbl
			 * supported PIDs */
			String this_liny = CAN_lines[0];
			this_liny = toolies.myReplace(this_liny, "\r", "");
			String this_liny_val =
					(!this_liny.substring(0, 2).equals("7E")) ?
						(((this_liny.substring(10, 14).equals("4100") &&
								!this_liny.substring(6, 10).equals("4100")) ||
							(this_liny.substring(10, 14).equals("4120") &&
								!this_liny.substring(6, 10).equals("4120")) ||
							(this_liny.substring(10, 14).equals("4140") &&
								!this_liny.substring(6, 10).equals("4140")) ||
							(this_liny.substring(10, 14).equals("4160") &&
								!this_liny.substring(6, 10).equals("4160"))) ?
								this_liny.substring(10) : this_liny.substring(6)) :
					this_liny.substring(5);
			this_liny_val = this_liny_val.substring(4, 12);
			if(this_pid_group == 0) {
				globalVars.g_Supported_obd_mask_0 = this_liny_val;
				nhandle_avail_pids(globalVars.g_Supported_obd_mask_0, 0);
			} else if(this_pid_group == 1) {
				globalVars.g_Supported_obd_mask_1 = this_liny_val;
				nhandle_avail_pids(globalVars.g_Supported_obd_mask_1, 1);
			} else if(this_pid_group == 2) {
				globalVars.g_Supported_obd_mask_2 = this_liny_val;
				nhandle_avail_pids(globalVars.g_Supported_obd_mask_2, 2);
			}
				
		
		}
				
	}
	
	/***********
	 * VIN studio
	 *************/
	
	private String work_out_vin(String this_reply) {
		// Characters after the first four are decoded as hex pairs: "4902" followed by 34 hex
		// digits gives 17 characters. A trailing odd digit is dropped by the integer division.
		final int data_len = 2;
		/* we are getting bytes in hex */
		int no_of_bytes;
		String vin_hex;
		no_of_bytes = 0;
		vin_hex = this_reply.substring(4);
		no_of_bytes = vin_hex.length() / data_len;
		String cur_VIN = "";
		for (int i= 0; i<no_of_bytes; i++) {
			try {
				cur_VIN += (char) Integer.parseInt(vin_hex.substring(i*data_len, i*data_len + data_len),16);
			} catch (Exception e) {
				cur_VIN = "N/A";
			}
		}
		return cur_VIN;
	}
	
	// Decodes a VIN from one of two raw reply shapes. If the reply contains ":" it is treated as
	// CAN: grab_CAN_msg joins the frames and, when the result starts with "49", pairs from
	// position 6 on are decoded. Otherwise each CR-separated line is one frame: the first gives
	// one character from positions 12-14 and each later line gives four characters from 6-14.
	private String work_out_vin_oldie(String this_reply) {
		/** try to make a general VIN function */
		String cur_VIN;
		this_reply = toolies.myReplace(this_reply, " ", "");
		int no_of_lines, i;
		String cur_reply;
		
		/** if I'm using CAN code, we've got to leave the "\n" and just work with them */
		if (this_reply.indexOf(":") != -1) {
			String this_VIN = toolies.grab_CAN_msg(this_reply);
			int no_of_bytes = this_VIN.length() / 2;
			cur_VIN = "";
			if(this_VIN.substring(0, 2).equals("49")) {
				for (i= 0; i<no_of_bytes; i++) {
					try {
						// The empty catch skips pairs that fail to parse and pairs past the end of
						// the string, because the loop bound counts characters from position 0.
						cur_VIN += (char) Integer.parseInt(this_VIN.substring((i*2+6), (i*2+6) + 2),16);
					} catch (Exception e) {
						
					}
				}
			} else {
				cur_VIN = "N/A";
			}
		} else {
			
			// The line count and the split both use CR, so newlines and the ">" prompt are removed
			// first.
			this_reply = toolies.myReplace(this_reply, "\n", "");
			this_reply = toolies.myReplace(this_reply, ">", "");
			no_of_lines = toolies.count_items_in_Str(this_reply, "\r");
			String [] obd_lines = toolies.Pull_line_into_array(this_reply, "\r", no_of_lines);
			if(obd_lines != null) {
				i=0;
				cur_reply = obd_lines[i];		
				cur_reply = toolies.myReplace(cur_reply, " ", "");
				cur_VIN = "" + (char) Integer.parseInt(cur_reply.substring(12, 14),16);
				for (i= 1; i<no_of_lines; i++) {
					cur_reply = obd_lines[i];		
					cur_VIN += (char) Integer.parseInt(cur_reply.substring(6, 8),16);
					cur_VIN += (char) Integer.parseInt(cur_reply.substring(8, 10),16);
					cur_VIN += (char) Integer.parseInt(cur_reply.substring(10, 12),16);
					cur_VIN += (char) Integer.parseInt(cur_reply.substring(12, 14),16);
				}
			} else {
				cur_VIN = "N/A";
			}
		}
		return cur_VIN;
	}

    // Reads vehicle info. Step 0 sends 09 02 for the VIN; 50 decodes it, adds VIN and ECU count
    // rows and sends AT RV; 101 records the voltage and starts on the supported mode 01 PIDs of
    // each ECU in BASE_pid_available_list; 111 adds one row per PID and moves on to the next PID,
    // then the next ECU. The run ends with step -1.
    private void work_out_vehicle_info(int for_this_step) {
        globalVars.g_fail_on_question_mark = false;
        // Steps above 3 (50, 101 and 111) count up cur_item_idx and update the progress dialog
        // with the item number and, when there are several ECUs, the ECU header.
        if (for_this_step > 3) {
            cur_item_idx++;
            String this_info_data = "Querying Vehicle Info data...\n Item " + Integer.toString(p_cur_pid_idx + 1);
            if (BASE_p_workItems.size() > 1 && p_curEcuIdx != -1) {
                this_info_data += " for ECU: " + BASE_p_workItems.get(p_curEcuIdx).get("header");
            }
            updateProgressDialog(this_info_data);
        }
        try {
            switch (for_this_step) {
                case 0:
                    cur_status.setText("Starting Read vehicle Info");
                    progress_msg = "Starting Read Vehicle Info";
                    update_GUI(Constants.SHOW_PROGRESS_DIALOG, progress_msg);
                    if (!BASE_connected_2_LL_interface) {
                        // connect to the interface first
                        BASE_next_step_idx = 0;
                        globalVars.g_cur_mode = Constants.LL_CONNECT_2_INTERFACE;
                        connect_2_interface(BASE_next_step_idx);
                        return;
                    }

                    updateProgressDialog("Connected to Interface ...");
                    logText = "";
                    globalVars.g_cur_state = Constants.S_LOGGING;
                    cur_info_items.clear();
                    cur_info_item = new String[3];
                    cur_progress.setVisibility(View.VISIBLE);
                    veh_info_items = getResources().getTextArray(R.array.veh_info_items);
                    cur_cmd = "09 02\r";
                    BASE_next_step_idx = 50;
                    sendOBDMessage_n(cur_cmd, null, true);
                    // Set after the send. It is ready before step 50 runs, which uses it to pick
                    // the engine's VIN message.
                    p_curEcuIdx = toolies.findEngineEcuIdx(BASE_pid_available_list);
                    break;

                case 50:
                    String this_data;
                    String this_reply = BASE_cur_reply_cp;
                    if (this_reply.indexOf("NODATA") == -1 && this_reply.indexOf("?") == -1) {
                        // then we possibly got what we need
                        globalVars.dtcMsgs = toolies.pullObdMsgsGrouped(globalVars.dtcMsgs);
                        // p_curEcuIdx names the engine in BASE_pid_available_list; its entry in the
                        // grouped reply is found by header. An empty reply throws here, and the
                        // catch block ends the operation.
                        this_reply = toolies.l_pullOBDFromSingleGroupedMsg(toolies.strArrayToArraylist(globalVars.dtcMsgs.get(toolies.findEngIdxFromGroupedMsg(globalVars.dtcMsgs, p_curEcuIdx, BASE_pid_available_list)).get("pidSet").split("\\|")));
                        // for protocols up to 5, drop the bytes at positions 6, 11, 16, 21 and 26
                        if (globalVars.g_curProtocolId <= 5) {
                            String revisedReply = "";
                            // The loop copies the reply two hex digits at a time and skips bytes
                            // 6, 11, 16, 21 and 26. A 44-digit reply (22 bytes) loses bytes 6, 11,
                            // 16 and 21 and keeps 18 bytes in 36 digits.
                            int cnt = this_reply.length() / 2;
                            for (int k = 0; k < cnt; k++) {
                                if (!(k == 6 || k == 11 || k == 16 || k == 21 || k == 26)) {
                                    revisedReply += this_reply.substring(k * 2, (k * 2) + 2);
                                }
                            }
                            this_reply = revisedReply;
                        }

                        // Any failure in the grouping or lookup above throws to the catch, which
                        // ends the whole run rather than showing "N/A".
                        this_data = work_out_vin(this_reply);
                    } else {
                        this_data = "N/A";
                    }
                    if (BASE_do_the_log) {
                        logText += "VIN: " + this_data + "\n\n";
                    }
                    cur_info_item = new String[3];
                    cur_info_item[0] = " VIN:";
                    cur_info_item[1] = this_data;
                    cur_info_items.add(cur_info_item);
                    if (BASE_do_the_log) {
                        logText += "No of ECU(s): " + Integer.toString(BASE_pid_available_list.size()) + "\n\n";
                    }
                    cur_info_item = new String[3];
                    cur_info_item[0] = " No of ECU(s): :";
                    cur_info_item[1] = Integer.toString(BASE_pid_available_list.size());
                    cur_info_items.add(cur_info_item);
                    // AT RV goes to the adapter itself, so the header flag is false.
                    cur_cmd = "AT RV\r";
                    BASE_next_step_idx = 101;
                    sendOBDMessage_n(cur_cmd, null, false);
                    break;

                case 101:
                    this_reply = BASE_cur_reply_cp;
                    // a reply starting with "?" means no voltage reading
                    if (this_reply.indexOf("?") == 0) {
                        cur_voltage = "N/A";
                        cur_status.setText("Voltage not available for this vehicle ");

                    } else {
                        cur_status.setText("Got proper reply: (" + this_reply + ")");
                        // The voltage text is the cleaned reply with CRs removed, shown as the
                        // adapter returns it.
                        this_reply = toolies.clean_reply(this_reply);
                        // it's the response
                        cur_voltage = toolies.myReplace(this_reply, "\r", "");
                    }
                    if (BASE_do_the_log) {
                        logText += "Voltage: " + cur_voltage + "\n\n";
                    }
                    cur_info_item = new String[3];
                    cur_info_item[0] = "Voltage ";
                    cur_info_item[1] = cur_voltage;
                    cur_info_items.add(cur_info_item);
                    // start querying the available PIDs, ECU by ECU
                    p_curEcuIdx = 0;
                    p_cur_PID = "01";
                    // The ECU list was filled while connecting. With an empty list nothing more is
                    // sent after the voltage row.
                    if (BASE_pid_available_list.size() > 0) {
                        if (BASE_pid_available_list.size() > 1) {
                            String cur_Intended_Addr = BASE_pid_available_list.get(p_curEcuIdx).get("header");
                            this_data = "--> ECU: " + cur_Intended_Addr + " "
                                    + toolies.findEcuName(cur_Intended_Addr);
                            cur_info_item = new String[3];
                            cur_info_item[0] = "";
                            cur_info_item[1] = this_data;
                            cur_info_items.add(cur_info_item);
                            handle_info_display(cur_info_items, lv_info);
                            if (BASE_do_the_log) {
                                logText += this_data + "\n";
                            }
                        }
                        // Only PIDs listed as supported for this ECU are queried. The list comes
                        // from the "pidSet" string split on "|".
                        pidsSet = BASE_pid_available_list.get(p_curEcuIdx).get("pidSet").split("\\|");
                        BASE_next_step_idx = 111;
                        // A Pending/Freeze run leaves its PID index and frame behind: start at the
                        // first PID, and mode 01 takes no frame number.
                        p_cur_pid_idx = 0;
                        // Mode 01 takes no frame, so the command is only mode and PID, for example
                        // "01 0C\r".
                        cur_cmd = p_cur_PID + " " + pidsSet[p_cur_pid_idx] + "\r";
                        sendOBDMessage_n(cur_cmd, null, true);
                    }
                    break;
                case 111: //*** process ECU info
                    this_data = "N/A";
                    if (BASE_cur_reply_cp.indexOf("?") == -1 && BASE_cur_reply_cp.indexOf("NODATA") == -1) {
                        // The reply is read from the grouped messages by header, so each ECU's row
                        // shows its own value even when several ECUs answer.
                        int properEcuIdx = toolies.findEngIdxFromGroupedMsg(globalVars.dtcMsgs, p_curEcuIdx, BASE_pid_available_list);
                        this_reply = globalVars.dtcMsgs.get(properEcuIdx).get("body");
                        this_reply = toolies.l_pullOBDFromSingleMsg(this_reply);
                        this_data = toolies.translateResponse(this_reply);
                    }
                    if (BASE_do_the_log) {
                        logText += "(" + cur_cmd.substring(3, 5).toUpperCase() + ") " + toolies.get_pid_name(cur_cmd.substring(3, 5), false);
                    }
                    cur_info_item = new String[3];
                    cur_info_item[0] = "(" + cur_cmd.substring(3, 5).toUpperCase() + ") "
                            + toolies.get_pid_name(cur_cmd.substring(3, 5), false);
                    cur_info_item[1] = this_data;
                    cur_info_items.add(cur_info_item);
                    handle_info_display(cur_info_items, lv_info);
                    if (BASE_do_the_log) {
                        logText += " = " + cur_info_item[1] + "\n";
                    }

                    // p_cur_pid_idx walks the current ECU's pidSet. Once past the end, p_curEcuIdx
                    // moves on, and a header row for the next ECU is added if one remains.
                    pidsSet = BASE_pid_available_list.get(p_curEcuIdx).get("pidSet").split("\\|");
                    p_cur_pid_idx++;
                    if (p_cur_pid_idx < pidsSet.length) {
                        BASE_next_step_idx = 111;
                        cur_cmd = p_cur_PID + " " + pidsSet[p_cur_pid_idx] + "\r";
                        globalVars.g_fail_on_question_mark = false;
                        sendOBDMessage_n(cur_cmd, "?", true);
                        return;
                    }
                    // next ECU
                    p_curEcuIdx++;
                    // The ECU loop ends at the list size. Each new ECU restarts p_cur_pid_idx at 0
                    // and reads its own pidSet.
                    if (p_curEcuIdx < BASE_pid_available_list.size()) {
                        String cur_Intended_Addr = BASE_pid_available_list.get(p_curEcuIdx).get("header");
                        this_data = "--> ECU: " + cur_Intended_Addr + " "
                                + toolies.findEcuName(cur_Intended_Addr);
                        cur_info_item = new String[3];
                        cur_info_item[0] = "";
                        cur_info_item[1] = this_data;
                        cur_info_items.add(cur_info_item);
                        handle_info_display(cur_info_items, lv_info);
                        if (BASE_do_the_log) {
                            logText += "\n" + this_data + "\n";
                        }
                        p_cur_pid_idx = 0;
                        pidsSet = BASE_pid_available_list.get(p_curEcuIdx).get("pidSet").split("\\|");
                        BASE_next_step_idx = 111;
                        cur_cmd = p_cur_PID + " " + pidsSet[p_cur_pid_idx] + "\r";
                        globalVars.g_fail_on_question_mark = false;
                        sendOBDMessage_n(cur_cmd, "?", true);
                        return;
                    }
                    // All counters go back to 0 and the step to -1, so the next vehicle info run
                    // starts from step 0.
                    toolies.play_mp3("done");
                    leave_cur_op_gracefully("");
                    cur_item_idx = 0;
                    p_curEcuIdx = 0;
                    p_cur_pid_idx = 0;
                    BASE_next_step_idx = -1;
                    break;
            }
            return;
		} catch (Exception e) {
			// The counters are reset here too, so a failed run does not leave the next one
			// starting mid-list.
			cur_item_idx = 0;
			p_curEcuIdx = 0;
			p_cur_pid_idx = 0;
			leave_cur_op_gracefully("fallo");
			cur_status.setText("work_vehicle_info::Err[" + e.getMessage() + "]");
		}
    }

    // Reads mode 06 on-board test results. Step 0 sends AT H1; 50 clears the list and sends 01 01;
    // 1 starts the inner PID-support pass for mode 06; 150 takes the engine ECU's supported test
    // IDs into test_IDs and sends the first; 3 passes each reply to handle_a_TestID and sends the
    // next, until cur_log_idx reaches the list size.
    private void work_mode6_support(int for_this_step) {
		try {
			switch (for_this_step) {
			case 0: {
				cur_status.setText("Starting Mode 6 ");
				progress_msg = "Starting Mode 6 ";
                update_GUI(Constants.SHOW_PROGRESS_DIALOG, progress_msg);
				if (!BASE_connected_2_LL_interface) {
					// connect to the interface first
					BASE_next_step_idx = 0;
					globalVars.g_cur_mode = Constants.LL_CONNECT_2_INTERFACE;
					connect_2_interface(BASE_next_step_idx);
					return;
				}
				
				updateProgressDialog("Connected to Interface ...");
				cur_cmd = "AT H1\r";
				BASE_next_step_idx = 50;
				sendOBDMessage_n(cur_cmd, "OK", false);
			}
				break;
			case 50:
                logText = "";
                globalVars.g_cur_state = Constants.S_LOGGING;
                cur_progress.setVisibility(View.VISIBLE);
			    clear_listView(lv_info);
                cur_info_items.clear();
                cur_cmd = "01 01|"+Integer.toString(15000)+"\r";

                BASE_next_step_idx = 1;
                sendOBDMessage_n(cur_cmd, null, true);
                break;
			case 1: {
				connecting_2_car_port = false;
				String this_reply = BASE_cur_reply_cp;
                if ( this_reply.equals("~")) {
                    BASE_connected_2_LL_interface = false;
                    BASE_next_step_idx = 0;
                    update_GUI(Constants.UPDATE_STATUS, getResources().getString(R.string.dlg_timedOut_retry));
                    leave_cur_op_gracefully("fallo");
                    return;
                }
                this_reply = BASE_cur_reply_cp;
                // Same one-time retry as read codes: after NODATA, AT ST FF is sent and the
                // machine restarts at step 0.
                if (this_reply.indexOf("NODATA") != -1 && globalVars.g_retries<1) {
                    globalVars.g_retries++;     //try one more time
                            cur_cmd = "AT ST FF\r";
                            BASE_next_step_idx = 0;
                            sendOBDMessage_n(cur_cmd.toUpperCase(), "OK", false);
                            break;
                        }

                        globalVars.g_retries = 0;
                        globalVars.LL_did_connect_2_car = true;
                        update_GUI(Constants.UPDATE_STATUS, "Got proper reply: ["+ this_reply+"]");
                        updateProgressDialog("Querying for Mode6 data ...");
                        cur_item_idx = 0;
                        cur_pid_set = 0;
                        BASE_p_next_step_inner = 0;
                        // p_cur_PID "06" with an empty frame makes the inner pass collect mode 06
                        // support. g_prev_task and BASE_p_inner_cur_task are set for that pass,
                        // and this machine resumes at step 150.
                        p_cur_PID = "06";
                        BASE_p_cur_FRAME = "";
                        BASE_p_inner_cur_task = Constants.LL_INNER_PID_SUPPORT;
                        globalVars.g_prev_task = Constants.LL_MODE_6;
                        p_curEcuIdx = toolies.findEngineEcuIdx(BASE_pid_available_list);
                        BASE_next_step_idx = 150;

                        l_inner_process_pid_support(BASE_p_next_step_inner);
                        break;

		    	}
				case 150://*** Mode 6 support items of the engine ECU
					if (BASE_p_workItems.size() > 0) {	    					
						//*** we have mode 6 support items, query the first test ID
						p_cur_xtra_PID_idx	= 0;
						// p_curEcuIdx was found in BASE_pid_available_list; the same ECU's entry in
						// BASE_p_workItems is found by header.
						test_IDs = toolies.strArrayToArraylist(BASE_p_workItems.get(toolies.findEngIdxFromGroupedMsg(BASE_p_workItems, p_curEcuIdx, BASE_pid_available_list)).get("pidSet").split("\\|"));
						// Test IDs are sent upper-cased; "0a" gives "06 0A\r".
						String cur_pid = test_IDs.get(p_cur_xtra_PID_idx).toUpperCase();
						cur_cmd = String.format("06 %s\r", cur_pid);
						BASE_next_step_idx = 3;	//get the particular Test result
						sendOBDMessage_n(cur_cmd.toUpperCase(), null, true);
					}
					else {		
						update_GUI(Constants.UPDATE_MSGBOX, getResources().getString(R.string.dlg_not_suppted_nor_available));
						leave_cur_op_gracefully("casi_falla");
						BASE_next_step_idx = -1;
						return;
					}
					break;
                case 3: {
                    String this_reply = BASE_cur_reply_cp;
						// For a usable reply, the engine's grouped message replaces the raw one,
						// with its "|"-joined lines turned into CR-separated lines for
						// handle_a_TestID. An error reply keeps the raw text, and only the log
						// header is written for that ID.
						if (this_reply.indexOf("NODATA") == -1 && this_reply.indexOf("?") == -1 && this_reply.indexOf("~") == -1) {
	                        // then we possibly got what we need
	                        globalVars.dtcMsgs = toolies.pullObdMsgsGrouped(globalVars.dtcMsgs);
                            int properEcuIdx = toolies.findEngIdxFromGroupedMsg(globalVars.dtcMsgs, p_curEcuIdx, BASE_pid_available_list);
                            this_reply = globalVars.dtcMsgs.get(properEcuIdx).get("pidSet").replace("|", "\r");
	                    }
					    // cur_log_idx tracks progress here, not p_cur_xtra_PID_idx. do_the_mode6
					    // resets it before a run.
					    String cur_pid = test_IDs.get(cur_log_idx).toUpperCase();
                        logText += " ---- TestID("+ cur_pid+") CID/results below ---\n";
                        if (this_reply.indexOf("NODATA") == -1 && this_reply.indexOf("?") == -1 && this_reply.indexOf("~") == -1) {
                            handle_a_TestID(this_reply);
                        }
						cur_log_idx++;
						if (cur_log_idx == test_IDs.size()) {
							cur_task_done = true;
						} else {
    						cur_item_idx++;
    					    updateProgressDialog("Querying Mode6 data ...\n"+Integer.toString(cur_item_idx)+ " of " + Integer.toString(test_IDs.size()) );
							cur_pid = test_IDs.get(cur_log_idx).toUpperCase();
							cur_cmd = "06 "+ cur_pid+"\r";
							BASE_next_step_idx = 3;
							sendOBDMessage_n(cur_cmd, null, true);
						}
						break;
                    }
			}
		} catch (Exception e) {
			leave_cur_op_gracefully("fallo");
			cur_status_msg = "work_mode6_support::Did not fully complete:" + e.getMessage();
			myMsgBox("work_mode6_support::Err" + e.getMessage(), "Ok");
		}
		// Runs after the switch once the last ID has been handled: it shows the help icon and ends
		// the run with the "done" sound.
		if (cur_task_done) {
			ImageView helpy = (ImageView)findViewById(R.id.diag_hlp);
			helpy.setVisibility(View.VISIBLE);
			leave_cur_op_gracefully("done");
			cur_status.setText("Current task done!");
		}
    }

    private void handle_a_TestID(String from_this_reply)
    {
        // Parses one mode 06 reply and adds a row per test result, checking the test value against its limit (or min/max on CAN)

        if (BASE_cur_reply_cp.equals("NODATA")) {
            // Row for a reply of exactly NODATA. The header uses characters 2-4 of the trimmed
            // command, and there are no limits to show.
            String curTID = cur_cmd.trim().substring(2,4);

            cur_info_item = new String[4];
            cur_info_item[0] = " TestID(" + curTID + ")";
            cur_info_item[1] = "";
            cur_info_item[2] = "NO DATA";
            cur_info_item[3] = "";

            cur_info_items.add(cur_info_item);
            handle_info_display(cur_info_items,lv_info);
        }
        else if (globalVars.g_curProtocolId<=5 && globalVars.g_curProtocolId>0) {
            // Protocols 1 to 5 use the non-CAN layout: each CR-separated line has the TID at 2-4,
            // the CID at 4-6, the test value at 6-10 and the limit at 10-14.
            String[] obd_lines=null;
            int no_of_lines = 0;

            String curTID, curCID;
            curTID="";
            curCID="";

            int test_val,limit_val;
            boolean is_max;
            obd_lines = from_this_reply.split("\r");
            no_of_lines = obd_lines.length;

            if (obd_lines!=null) {

                for (int j = 0; j < no_of_lines; j++) {

                    String cur_reply = obd_lines[j];
                    curTID = cur_reply.substring(2, 4);
                    curCID = cur_reply.substring(4, 6);

                    // the high bit of the CID tells whether the limit is a minimum
                    is_max = (((toolies.convertStr2Byte(curCID) & 0x80) > 0) ? false : true);
                    // The CID's high bit picks the limit type. CID "85" has it set, so the limit
                    // is a minimum and the CID shows as "05". CID "05" would mean a maximum.
                    curCID = toolies.convertByte2HexStr(toolies.convertStr2Byte(curCID) & 0x7f);

                    test_val = toolies.convertStr2Byte(cur_reply.substring(6, 10));
                    limit_val = toolies.convertStr2Byte(cur_reply.substring(10, 14));
                    cur_info_item = new String[4];
                    cur_info_item[0] =   " TestID(" + curTID + ")";
                    cur_info_item[1] =   "CID (" + curCID + ")";

                    // Here the header [0] is always filled in; handle_info_display hides repeated
                    // headers for mode 6, misfire and O2.
                    if (prev_group.equals( " TestID(" + curTID + ")")==false) {
                        prev_group= cur_info_item[0] ;
                    }
                    else {
                        prev_group="";

                    }

                    // [3] is "limit|test|max" or "limit|test|min", for example "100|120|max". The
                    // adapter reads the first field as the limit and the second as the value, and
                    // a third field of "max" or "min" tells it the row is non-CAN.
                    if (is_max) {
                        cur_info_item[3] = String.valueOf(limit_val) + "|"+String.valueOf(test_val) + "|max";
                    }else
                    {
                        cur_info_item[3] = String.valueOf(limit_val) + "|"+String.valueOf(test_val) + "|min";
                    }

                    logText += "\t" + curCID;
                    // Only strict comparisons fail. With a max of 100, a test value of 120 fails
                    // and 80 or 100 passes. With a min of 100, a value of 80 fails.
                    if (is_max) {
                        if (test_val > limit_val) {
                            logText += "test val (" + test_val + ") is greater than max(" + limit_val + ") FAILED\n";
                            cur_info_item[1] += "|FAILED";
                            cur_info_item[2] = "test val (" + test_val + ") is greater than max(" + limit_val + ")";
                            cur_info_item[3] += "| is greater than max(" + limit_val + ")";

                        } else {
                            logText += "test val (" + test_val + ") is less than max(" + limit_val + ") Passed\n";
                            cur_info_item[1] += "|Passed";
                            cur_info_item[2] = "test val (" + test_val + ") is less than max(" + limit_val + ")";
                            cur_info_item[3] += "| is less than max(" + limit_val + ")";

                        }
                    } else {
                        if (test_val < limit_val) {
                            logText += "test val (" + test_val + ") is less than min(" + limit_val + ") FAILED\n";
                            cur_info_item[1] += "|FAILED";
                            cur_info_item[2] = "test val (" + test_val + ") is less than min(" + limit_val + ")";
                            cur_info_item[3] += "| is less than min(" + limit_val + ")";
                        } else {
                            logText += "test val (" + test_val + ") is greater than min(" + limit_val + ") Passed\n";
                            cur_info_item[1] += "|Passed";
                            cur_info_item[2] = "test val (" + test_val + ") is greater than min(" + limit_val + ")";
                            cur_info_item[3] += "| is greater than min(" + limit_val + ")";

                        }

                    }
                    cur_info_items.add(cur_info_item);
                    handle_info_display(cur_info_items,lv_info);
                }
                handle_info_display(cur_info_items,lv_info);
            }
        }
        else
        {
            // CAN protocols
            String this_CAN_mode6 = toolies.l_grab_CAN_msg(from_this_reply);
            // After the leading "46" each result takes 18 characters, so a 38-character message
            // holds (38 - 2) / 18 = 2 results. Leftover characters are ignored.
            int no_of_msgs=(this_CAN_mode6.length()-2)/18;
            if (this_CAN_mode6.substring(0,2).equals("46"))
            {
                for (int ii=0;ii<no_of_msgs;ii++) {
                    try {
                        String cur_CID_result = this_CAN_mode6;
                        // After the leading "46", each result takes 18 chars: OBDMID at 0-2, TID
                        // at 2-4, unit and scaling byte at 4-6, value at 6-10, min at 10-14 and
                        // max at 14-18; a shorter message throws, the catch below logs it, and no
                        // row is added.
                        cur_CID_result = cur_CID_result.substring(2 + 18 * ii);

                        String curTID = cur_CID_result.substring(0, 2);
                        String curCID = cur_CID_result.substring(2, 4);

                        String curUnitScale = cur_CID_result.substring(4, 6);
                        // The first result of a message starts a new "|TID_CID~value" group in
                        // cur_CAN_raw_data; later results add "_CID~value" to it.
                        String curVal = toolies.CAN_scale_and_units(curUnitScale, cur_CID_result.substring(6, 10),true).trim();
                        if (ii==0) {
                            cur_CAN_raw_data+= "|" + curTID + "_" + curCID + "~" + curVal;
                        }else
                        {
                            cur_CAN_raw_data+= "_" + curCID + "~" + curVal;
                        }

                        // throws if the value is not numeric
                        NumberFormat nf = NumberFormat.getInstance();
                        nf.parse(curVal).doubleValue();

                        String testUnit = "";
                        // A value with a unit, such as "12.5 mV", is split into "12.5" and unit
                        // "mV". A value without a space has no unit.
                        int idx = curVal.indexOf(" ");
                        if (idx != -1) {
                            testUnit = curVal.substring(idx + 1);
                            curVal = curVal.substring(0, idx);
                        }

                        String curMin = toolies.CAN_scale_and_units(curUnitScale, cur_CID_result.substring(10, 14),false);
                        String curMax = toolies.CAN_scale_and_units(curUnitScale, cur_CID_result.substring(14, 18),false);
                        String OBDMID_desc = toolies.grab_CAN_mode6_OBDMID_TESTID_description(curTID, true);

                        cur_info_item = new String[4];

                        // Only the first row of a new OBDMID gets the header text. Later rows of
                        // the same OBDMID get "", and the adapter hides an empty header.
                        if (prev_group.equals(" OBDMID(" + curTID + ") " + OBDMID_desc) == false) {
                            cur_info_item[0] = " OBDMID(" + curTID + ") " + OBDMID_desc;
                            prev_group = cur_info_item[0];

                        }else
                        {
                            cur_info_item[0] = "";

                        }

                        cur_info_item[1] = "TID(" + curCID + ") " + toolies.grab_CAN_mode6_OBDMID_TESTID_description(curCID,false);
                        // [3] is "min|value|max|unit|(TID) description". The adapter uses the
                        // first four fields for the result text and the gauge.
                        cur_info_item[3]=curMin+"|"+curVal+"|"+curMax+"|"+testUnit+"|"+"("+curTID+") "+OBDMID_desc;

                        logText += " OBDMID(" + curTID + ") " + OBDMID_desc+"\n          TID - " + toolies.grab_CAN_mode6_OBDMID_TESTID_description(curCID,false);

                        if (testUnit.equals("")) {
                            logText += curCID+"-     Min(" + curMin + ") [" + curVal + "] Max(" + curMax + ") ";
                            cur_info_item[2] =  "\tMin(" + curMin + ") [" + curVal + "]\n \tMax(" + curMax + ") ";
                        }
                        else {
                            logText += curCID+"- (" + testUnit + ")\n  \tMin(" + curMin + ")\n [" + curVal + "] \tMax(" + curMax + ") ";
                            cur_info_item[2] =  "\tMin(" + curMin + ")\n ("+testUnit+") [" + curVal + "]\n \tMax(" + curMax + ") ";
                        }

                        // A value outside [min, max] fails. A value equal to either limit passes.
                        if ((toolies.myParseDouble(curVal) < toolies.myParseDouble(curMin)) ||
                                (toolies.myParseDouble(curVal) > toolies.myParseDouble(curMax))) {
                            cur_info_item[1] += "|FAILED";

                            logText += "FAILED\n ";
                        } else {
                            cur_info_item[1] += "|Passed";
                            logText += "Passed\n ";
                        }
                        cur_info_item[1] += "|(" + curTID + ") " + OBDMID_desc;

                        cur_info_items.add(cur_info_item);
                        handle_info_display(cur_info_items,lv_info);

                    }
                    catch (Exception ex)
                    {
                        Log.i("NorraDor_prod:Diags", "handle_a_TestID: " +ex.getMessage());
                    }
                }

            }

            else {

                // A CAN message that does not start with "46" adds no rows, only "N/A" in the log.
                logText += "N/A" + "\r ";
            }

        }

    }
    // Reads O2 sensor monitoring results. Step 0 clears the list and sends 01 01; 1 finds the
    // engine ECU and sends 06 00; 2 keeps the test IDs 01-10 that the engine's mask marks as
    // supported and sends the first; 3 passes each reply to handle_a_TestID and sends the next,
    // until cur_log_idx reaches the list size.
    private void work_O2_mode(int for_this_step)
    {
        try {
            switch (for_this_step) {
                case 0:
                    cur_status.setText("Starting O2 Mode reading ");
                    progress_msg="Starting O2 Mode reading ";
                    update_GUI(Constants.SHOW_PROGRESS_DIALOG, progress_msg);
                    if ( BASE_connected_2_LL_interface== false) {
                        BASE_next_step_idx = 0;
                        globalVars.g_cur_mode=Constants.LL_CONNECT_2_INTERFACE;

                        connect_2_interface(BASE_next_step_idx);
                        return;
                    }
                    updateProgressDialog("Connected to Interface ...");
                    logText="";
                    globalVars.g_cur_state=Constants.S_LOGGING;
                    cur_progress.setVisibility(View.VISIBLE);
                    clear_listView(lv_info);
                    cur_info_items.clear();

                    cur_cmd = "01 01" + "|" + Integer.toString(15000) + "\r";
                    BASE_next_step_idx = 1;
                    sendOBDMessage_n(cur_cmd, null,true);
                    break;

                case 1:
                    String this_reply;
                    connecting_2_car_port=false;
                    // A message state of S_FAIL is handled as a timeout: the interface is marked
                    // disconnected and the step index goes back to 0.
                    if (globalVars.g_obd_msg_state==Constants.S_FAIL) {
                        BASE_connected_2_LL_interface =false;
                        BASE_next_step_idx = 0;
                        cur_status.setText(R.string.dlg_timedOut_retry);
                        leave_cur_op_gracefully("fallo");
                        return;
                    }
                    this_reply = BASE_cur_reply_cp;

                    // retry once after "AT ST FF" when there is no data
                    if (BASE_cur_reply_cp.indexOf("NODATA")!=-1 && globalVars.g_retries<1) {

                        globalVars.g_retries++;
                        cur_cmd = "AT ST FF" + "\r";
                        BASE_next_step_idx = 0;
                        sendOBDMessage_n(cur_cmd, "OK",false);
                        break;
                    }
                    globalVars.g_retries=0;
                    cur_status.setText("Got proper reply: [" + this_reply + "]");

                    p_curEcuIdx = toolies.findEngineEcuIdx(BASE_pid_available_list);

                    updateProgressDialog("Querying for O2 results data ...");

                    cur_item_idx = 0;

                    cur_pid_set = 0;
                    cur_pid = 0;
                    globalVars.g_retries = 0;
                    // 06 00 asks for the mask of supported test IDs, which step 2 decodes.
                    cur_cmd = "06 00" + "\r";
                    BASE_next_step_idx = 2;
                    sendOBDMessage_n(cur_cmd, null,true);
                    break;

                case 2:
                    this_reply = BASE_cur_reply_cp;
                    if (this_reply.indexOf("NODATA")!=-1 || this_reply.indexOf("?")!=-1)
                    {
                        leave_cur_op_gracefully("");
                        myMsgBox(getResources().getString(R.string.dlg_not_suppted_nor_available),"Ok");
                        return;
                    }

                    globalVars.dtcMsgs = toolies.pullObdMsgsGrouped(globalVars.dtcMsgs);
                    String pid_set = globalVars.dtcMsgs.get(toolies.findEngIdxFromGroupedMsg(globalVars.dtcMsgs, p_curEcuIdx, BASE_pid_available_list)).get("pidSet");

                    // the supported test IDs are taken from the mask in the engine ECU's reply
                    String l_actual_data = toolies.l_pullOBDFromSingleGroupedMsg(toolies.strArrayToArraylist(pid_set.split("\\|")));

                    String curMask;
                    test_IDs.clear();
                    String testPID;
                    // The first four characters (the "4600" echo) are dropped, so "4600C0000000"
                    // leaves the mask "C0000000".
                    curMask = l_actual_data.substring(4);

                    // Only IDs 1 to 16, sent as "01" to "10". i is always below 32 here, so group
                    // 0 is passed every time.
                    for (int i = 1; i <= 16; i++) {
                        testPID = toolies.convertByte2HexStr(i);
                        if (toolies.is_this_code_available(curMask,testPID,(i<32 ? 0: 1))){
                            test_IDs.add(testPID);
                        }
                    }


                    p_cur_xtra_PID_idx=0;
                    // With no supported IDs, get(0) throws and the catch ends the run.
                    String cur_pid = test_IDs.get(p_cur_xtra_PID_idx);
                    cur_cmd="06 " + String.format("%s\r", cur_pid);
                    BASE_next_step_idx=3;
                    sendOBDMessage_n(cur_cmd.toUpperCase(),null,true);
                    break;
                case 3:
                    globalVars.dtcMsgs = toolies.pullObdMsgsGrouped(globalVars.dtcMsgs);
                    // Unlike mode 6, the grouped engine message is read even for an error reply. A
                    // missing entry throws to the catch, which ends the run with the "fallo"
                    // sound.
                    this_reply = globalVars.dtcMsgs.get(toolies.findEngIdxFromGroupedMsg(globalVars.dtcMsgs, p_curEcuIdx, BASE_pid_available_list)).get("pidSet").replace("|", "\r");

                    String cur_test_id = test_IDs.get(cur_log_idx);

                    if (this_reply.indexOf("NODATA")==-1 && this_reply.indexOf("?")==-1) {
                        handle_a_TestID(this_reply);
                    }

                    cur_log_idx++;
                    if (cur_log_idx==test_IDs.size()) {
                        cur_task_done = true;
                        break;
                    }
                    cur_item_idx++;
                    updateProgressDialog("Querying O2 Results data ..."+"\n"+Integer.toString(cur_item_idx)+" of "+Integer.toString(test_IDs.size()));
                    cur_pid = test_IDs.get(cur_log_idx);
                    cur_cmd ="06 " + cur_pid + "\r";
                    BASE_next_step_idx=3;
                    sendOBDMessage_n(cur_cmd.toUpperCase(),null,true);
                    break;

            }
        }catch (Exception ex)
        {
            leave_cur_op_gracefully("");
            toolies.play_mp3("fallo");
            cur_status.setText("work_O2_mode::Did not fully complete:" + ex.getMessage());
        }

        // Ends the run once the last ID has been handled. The rows can then be tapped for the O2
        // hint popup set up in onCreate.
        if (cur_task_done)
        {
            ImageView iv = (ImageView) findViewById(R.id.diag_hlp);
            leave_cur_op_gracefully("done");
            cur_status.setText("Current task done! Tap on any row for hints");


        }
    }

	
	// Reads misfire test results through mode 06. Step 0 sends AT H1; 50 clears the list and sends
	// 01 01; 1 sends 06 A0; 2 keeps the supported test IDs from A1 to B0; 3 passes each reply to
	// handle_a_TestID and sends the next, until p_cur_xtra_PID_idx reaches the list size.
	private void work_misfire_reading(int for_this_step)
	{
		try {
			String this_reply;
			switch (for_this_step) {
				case 0:
					cur_status.setText("Starting Misfire reading ");
					progress_msg = "Starting Misfire reading ";
					update_GUI(Constants.SHOW_PROGRESS_DIALOG,progress_msg);
					if(BASE_connected_2_LL_interface==false){
						BASE_next_step_idx = 0;
						globalVars.g_cur_mode = Constants.LL_CONNECT_2_INTERFACE;
						connect_2_interface(0);
						return;
					}else{
						updateProgressDialog("Connected to Interface ...");

						cur_cmd = "AT H1\r";  // set headers so to look for the best ECU
						BASE_next_step_idx = 50;
					}
					sendOBDMessage_n(cur_cmd, "OK", false);
				break;
				
				case 1:
					connecting_2_car_port=false;
					this_reply = BASE_cur_reply_cp;
					if(this_reply.equals("~")) {
						BASE_connected_2_LL_interface=false;
						BASE_next_step_idx = 0;
						cur_status.setText(R.string.dlg_timedOut_retry);
						leave_cur_op_gracefully("fallo");
						return;
					}
					
					if(this_reply.indexOf("NODATA")!=-1 && globalVars.g_retries<1)
					{
						globalVars.g_retries++;
						cur_cmd = "AT ST FF\r";
						BASE_next_step_idx = 0;
						sendOBDMessage_n(cur_cmd, "OK", false);
						break;
					}

					cur_status.setText("Got proper reply: ["+this_reply+"]");
					// we must have a valid reply, extract and see if it makes any sense
					int where = this_reply.indexOf("...");
					// Everything up to and including "..." is dropped before spaces and CRs are
					// removed.
					if(where!=-1) this_reply=this_reply.substring(where+3);  // we don't care about the responding ECUs
					this_reply = toolies.myReplace(this_reply, " ", "");
					this_reply = toolies.myReplace(this_reply, "\r", "");
				
					updateProgressDialog("Querying for Misfire data ...");
					cur_item_idx=0;
					cur_pid_set = 5;
					globalVars.g_retries=0;
					p_curEcuIdx = toolies.findEngineEcuIdx(BASE_pid_available_list);
					// 06 A0 returns the support mask for the IDs above A0. Step 2 tests A1 to B0
					// against it.
					cur_cmd = "06 A0\r";
					BASE_next_step_idx = 2; // get the list we support
					sendOBDMessage_n(cur_cmd.toUpperCase(), null, true);
				break;

				// handle the fetched information
				case 2:
					this_reply = BASE_cur_reply_cp;
					if(this_reply.indexOf("NODATA")!=-1 || this_reply.indexOf("?")!=-1){
						leave_cur_op_gracefully("casi_falla");
						myMsgBox(getResources().getString(R.string.dlg_not_suppted_nor_available),"Ok");
						return;
					}
					
					if(this_reply.indexOf("NODATA")!=-1 || this_reply.indexOf("?")!=-1){
						break;
					}

					String	actual_data="";
					globalVars.dtcMsgs = toolies.pullObdMsgsGrouped(globalVars.dtcMsgs);
					actual_data = toolies.l_pullOBDFromSingleGroupedMsg(toolies.strArrayToArraylist(globalVars.dtcMsgs.get(toolies.findEngIdxFromGroupedMsg(globalVars.dtcMsgs, p_curEcuIdx, BASE_pid_available_list)).get("pidSet").split("\\|")));
					test_IDs.clear();
					String testIDStr;
					String curMask =actual_data.substring(4);
					for (int testID = 0xA1; testID<=0xB0; testID++)
					{
						testIDStr = toolies.convertByte2HexStr(testID);
						// testID / 0x20 is 5 for every ID from 0xA1 (161) to 0xB0 (176), the same
						// group value step 1 stored in cur_pid_set.
						if(toolies.is_this_code_available(curMask,testIDStr,testID/0x20))
						{
							test_IDs.add(testIDStr);
						}
					}
					p_cur_xtra_PID_idx = 0;
					String cur_test_id = test_IDs.get(p_cur_xtra_PID_idx);

					cur_cmd = String.format("06 %s\r", cur_test_id);
					BASE_next_step_idx = 3;
					sendOBDMessage_n(cur_cmd.toUpperCase(), null,true);
					
				break;
				case 3:
					this_reply = BASE_cur_reply_cp;
					if(!this_reply.equals("NODATA"))
					{
						globalVars.dtcMsgs = toolies.pullObdMsgsGrouped(globalVars.dtcMsgs);
						this_reply = globalVars.dtcMsgs.get(toolies.findEngIdxFromGroupedMsg(globalVars.dtcMsgs, p_curEcuIdx, BASE_pid_available_list)).get("pidSet").replace("|", "\r");
					}
					cur_test_id = test_IDs.get(cur_log_idx);
					if(this_reply.indexOf("NODATA")!=-1 || this_reply.indexOf("?")!=-1){
						// do nothing
					}else{
						handle_a_TestID(this_reply);
					}
					p_cur_xtra_PID_idx++;
					
					// p_cur_xtra_PID_idx drives this loop. do_the_misfire clears test_IDs, and
					// step 2 resets this index to 0 before the first query.
					if(p_cur_xtra_PID_idx == test_IDs.size())
					{
						cur_task_done = true;
						break;
					}else{
						cur_item_idx++;
						updateProgressDialog("Querying Misfire data ...\n"+Integer.toString(cur_item_idx)+" of "+Integer.toString(test_IDs.size()));
						cur_test_id = test_IDs.get(p_cur_xtra_PID_idx);
						cur_cmd = "06 "+cur_test_id+"\r";
						BASE_next_step_idx = 3;
						sendOBDMessage_n(cur_cmd.toUpperCase(), null,true);
					}
					break;
					
				case 50:
					logText = "";
					globalVars.g_cur_state = Constants.S_LOGGING;
					cur_progress.setVisibility(View.VISIBLE);
					clear_listView(lv_info);	
					cur_info_items.clear();
					cur_cmd = "01 01|"+Integer.toString(15000)+"\r";
					BASE_next_step_idx = 1; // stash list of ECUs in the car found with this
					sendOBDMessage_n(cur_cmd, null,true);
				break;
			}
			
		}catch(Exception e)
		{
			leave_cur_op_gracefully("fallo");
			cur_status.setText("work_misfire_reading::Did not fully complete:"+e.getMessage());
		}
		if(cur_task_done==false)
		{  // ongoing, no need to do completion stuff
			return;
		}
		
		  // so we're done, do some cosmetics
		ImageView tmpImgView = (ImageView) findViewById(R.id.diag_hlp);
		leave_cur_op_gracefully("done");
		cur_status.setText("Current task done! Long press on any row for Misfire analysis");
   	}

	// Clears stored codes with mode 04 after the user confirms. Step 0 only shows the dialog; its
	// Yes button sets step 1 and sends 04. Step 1 reads the reply and shows whether the clear
	// succeeded.
	private void work_out_clear_codes(int for_this_step)
	{
		String this_reply;
		switch (for_this_step) {
			case 0:
				cur_status.setText("Starting Clear codes");
				if(BASE_connected_2_LL_interface==false){
					BASE_next_step_idx = 0;
					globalVars.g_cur_mode = Constants.LL_CONNECT_2_INTERFACE;
					connect_2_interface(0);
					return;
				}

				try{
					// the user wants to make sure before proceeding
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getResources().getString(R.string.dlg_are_u_sure_clear_codes))
					       .setCancelable(false)
					       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					           // Runs when Yes is tapped. No just closes the dialog, leaving the
					           // run at step 0 with nothing sent.
					           public void onClick(DialogInterface dialog, int id) {
					   				update_GUI(Constants.SHOW_PROGRESS_DIALOG,"Starting Clear codes");
					   				cur_cmd = "04\r";
					   				BASE_next_step_idx = 1;
					   				try {
										sendOBDMessage_n(cur_cmd, null, true);
										set_obd_state(Constants.S_WAITING);
									} catch (Exception e) {
										Toast.makeText(getBaseContext(), "Write to port failed: "+e.getMessage(), Toast.LENGTH_SHORT).show();				
									}
					              }
					           })
					       .setNegativeButton("No", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.cancel();
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();
					
				}catch(Exception e){
					e.printStackTrace();
				}
			break;
			case 1:	
				this_reply = BASE_cur_reply_cp;
				// "UNABLE TO CONNECT", or a BUS INIT reply with ERROR, shows a message and leaves
				// the switch without reaching the end-of-run call at the bottom.
				if(this_reply.indexOf("UNABLE TO CONNECT")!=-1)
				{
					myMsgBox(getResources().getString(R.string.dlg_no_reply_fromCar_chk), "OK");
					break;
				}
				if(this_reply.indexOf("BUS INIT:")!=-1 && this_reply.indexOf("ERROR")!=-1)
				{
					cur_status_msg = "("+this_reply+") "+getResources().getString(R.string.dlg_obdBus_failed_chk);
					cur_status.setText(cur_status_msg);
					myMsgBox(cur_status_msg, "OK");
					break;
				}
				// A positive mode 04 reply is 0x04 + 0x40, so a successful clear starts with "44"
				// (with headers on, the body of the first message does).
				if(this_reply.indexOf("44")==0 || (globalVars.dtcMsgs.size() > 0 && globalVars.dtcMsgs.get(0).get("body").indexOf("44")==0))
				{
					// On success both code lists are emptied, and the screen asks for a rescan to
					// confirm.
					myMsgBox(getResources().getString(R.string.dlg_errors_cleared), "OK");

					// clear it here, when we land back onto main screen it can re-set
					String[] empty_array = new String[0];
			        ArrayAdapter <String> empty_adapter = new ArrayAdapter <String>
			        (this,R.layout.item_lv, empty_array);
			        ListView lv_codes = (ListView)findViewById(R.id.ReadinessListView);
			        lv_codes.setAdapter(empty_adapter);
			        lv_codes = (ListView)findViewById(R.id.ListView_Codes);
			        lv_codes.setAdapter(empty_adapter);
					
					cur_status_msg="";
					tmp_rcvBuffer = "";
					toolies.play_mp3("done");
					cur_status.setText("Codes cleared!. Rescan to double check");
				}else
				{
					// Without "44", protocols above 5 show a not-confirmed message and keep the
					// lists. Protocols 1 to 5 empty the lists anyway.
					if(globalVars.g_curProtocolId>5){
						myMsgBox(getResources().getString(R.string.dlg_no_success_conf_chk), "OK");
					}else{

						String[] empty_array = new String[0];
				        ArrayAdapter <String> empty_adapter = new ArrayAdapter <String>
				        (this,R.layout.item_lv, empty_array);
				        ListView lv_codes = (ListView)findViewById(R.id.ReadinessListView);
				        lv_codes.setAdapter(empty_adapter);
				        lv_codes = (ListView)findViewById(R.id.ListView_Codes);
				        lv_codes.setAdapter(empty_adapter);
					}
				}
				leave_cur_op_gracefully("");
			break;
		}

	}
		
	// Reads a fixed list of values with headers off. Step 0 sends AT H0; 101 loads every second
	// entry of the array resource (each "command|label") into cur_extra_PIDS and sends the first
	// command; 1 adds a row with the label and the raw reply, then sends the next command until
	// the list ends.
	public void work_out_subaru(int for_this_step)
	{
		try {
			String this_reply;
			switch (for_this_step) {
				case 0:
					cur_status.setText("Starting Read subart Info");
					if(BASE_connected_2_LL_interface==false){
						BASE_next_step_idx = 0;
						globalVars.g_cur_mode = Constants.LL_CONNECT_2_INTERFACE;
						connect_2_interface(0);
						return;
					}
					String cur_cmd_n = "AT H0\r";
					BASE_next_step_idx = 101;
					sendOBDMessage_n(cur_cmd_n, "OK", false);
				break;
	
				case 101:
					this_reply = BASE_cur_reply_cp;
					if(this_reply.indexOf("~")==0)
					{
						cur_status.setText("Failed to receive data");
						leave_cur_op_gracefully("");
						return;
					}
	
					cur_info_items.clear();
					cur_extra_PIDS.removeAllElements();
					CharSequence[] cur_extra_PIDSn = getResources().getTextArray(R.array.SUBARU_EURO4);
					// only every second entry of the array is taken
					for (int i=0;i<cur_extra_PIDSn.length;i+=2)
					{
						cur_extra_PIDS.add(cur_extra_PIDSn[i].toString());
					}
					
					String[] tokens = {};
					tokens = cur_extra_PIDS.elementAt(0).toString().split("\\|");
			
					   
					cur_cmd_n = tokens[0].toString()+"\r";
					BASE_next_step_idx = 1;
					sendOBDMessage_n(cur_cmd_n, null, false);
					
					prev_cmd = cur_cmd_n;
					cur_pid = 0;
				break;
	
				case 1:
					this_reply = BASE_cur_reply_cp;
					if(this_reply.indexOf("~")==0 ||this_reply.indexOf("?")==0)
					{
						cur_status.setText("Failed to receive data");
						leave_cur_op_gracefully("");
						return;
					}
					
					tokens = cur_extra_PIDS.elementAt(cur_pid).toString().split("\\|");
					// The reply is checked against the command that was sent. If prev_cmd does not
					// start with the current entry's command, the method returns without
					// advancing, so the same entry waits for the next reply.
					if(prev_cmd.indexOf(tokens[0].toString())!=0)
					{
						return;
					}
					cur_info_item = new String[3];
					cur_info_item[0] = tokens[1].toString();
					cur_info_item[1] = this_reply;
					cur_info_items.add(cur_info_item);		
					handle_info_display(cur_info_items, lv_info);
					
					cur_pid ++;  
					if(cur_pid>=cur_extra_PIDS.size())
					{
						playSound(true);
						leave_cur_op_gracefully("");
						cur_status.setText("Read succesfully");
						return;
					}
					
					tokens = cur_extra_PIDS.elementAt(cur_pid).toString().split("\\|");
				   
					cur_cmd_n = tokens[0].toString()+"\r";
					prev_cmd = cur_cmd_n;		
					BASE_next_step_idx = 1;
					sendOBDMessage_n(cur_cmd_n, null, false);   
					break;
			}
		}catch(Exception ex){
			cur_status.setText("work_vehicle_info::Did not fully complete("+ex.getMessage()+")");
			// On any error headers are turned off again, the step is reset to -1 and the run ends.
			sendOBDMessage_n("AT H0\r", null, false);
			BASE_next_step_idx = -1;
			leave_cur_op_gracefully("");
		}
	}

	// Reads three hybrid CAN frames by monitoring. Each pass of step 0 sends "AT CRA" with the
	// next address, then step 1 sends "AT MA" and counts up cur_CAN_idx, and the following step 0
	// parses the monitored lines for the previous address. With cur_CAN_idx at 1, 2 and 3, the
	// frames for 03B, 3CB and 3CD are read. After the third, the filter is reset and the run ends.
	private void work_out_hybrid (int for_this_step)
	{
		String this_reply;
		hybridLabels = getResources().getTextArray(R.array.hybrid_labels);
	
		try{
			globalVars.g_fail_on_question_mark = false;
			switch (for_this_step) {
				case 0:
	
					cur_status_msg = "Starting hybrid reading";
					if(BASE_connected_2_LL_interface==false){
						BASE_next_step_idx = 0;
						globalVars.g_cur_mode = Constants.LL_CONNECT_2_INTERFACE;
						connect_2_interface(0);
						return;
					}
					globalVars.g_cur_state = Constants.S_LOGGING;
					// Only the first pass (cur_CAN_idx 0) clears the log, the list and the rows;
					// later passes keep adding to them.
					if(cur_CAN_idx==0)
					{
						logText = "";
						clear_listView(lv_info);	
						cur_info_items.clear();
						cur_progress.setVisibility(View.VISIBLE);
					}
					
					if(cur_CAN_idx>0)
					{
						this_reply = BASE_cur_reply_cp;
						// look for the specific CAN ID by FlowControl allocation
						String cur_ID = hybrid_cmds.elementAt(cur_CAN_idx-1).substring(7);
						int no_of_lines = toolies.count_items_in_Str(this_reply, "\r");
						String[] obd_lines;
						obd_lines = toolies.Pull_line_into_array(this_reply, "\r",no_of_lines);
						for(int i=0;i<no_of_lines;i++)
						{
							if(obd_lines[i].indexOf(cur_ID)!=-1 ) // there could be other CAN PID replies coming through from other ECUs (think eco-running)
							{
								this_reply = obd_lines[i];
								// Only the first line containing the ID is used.
								// translateHybridResponse fills hybrid_replies, and the ID picks
								// the labels: indexes 0-1 for 03B, 2-7 for 3CB and 8-9 for 3CD.
								toolies.translateHybridResponse(this_reply, hybrid_replies);
								
								cur_info_item = new String[3];
								cur_info_item[0] = "ID: "+cur_ID;
								if (cur_ID.equals("03B"))
								{
									cur_info_item[1] = hybridLabels[0] + " " + hybrid_replies.elementAt(0) + "\n" + hybridLabels[1] + " " + hybrid_replies.elementAt(1);
								} else if (cur_ID.equals("3CB"))
								{
									cur_info_item[1] = hybridLabels[2] + " " + hybrid_replies.elementAt(0) + "\n" + hybridLabels[3] + " " + hybrid_replies.elementAt(1) + "\n" +
													hybridLabels[4] + " " + hybrid_replies.elementAt(2) + "\n" + hybridLabels[5] + " " + hybrid_replies.elementAt(3) + "\n" +
													hybridLabels[6] + " " + hybrid_replies.elementAt(4) + "\n" + hybridLabels[7] + " " + hybrid_replies.elementAt(5); 
								} else if (cur_ID.equals("3CD"))
								{
									cur_info_item[1] = hybridLabels[8] + " " + hybrid_replies.elementAt(0) + "\n" + hybridLabels[9] + " " + hybrid_replies.elementAt(1);
								}
								cur_info_items.add(cur_info_item);
								logText += cur_info_item[0]+"\n"+cur_info_item[1]+"\n\n";
								
								handle_info_display(cur_info_items, lv_info);
								break;
							}
						}
					}
					// check if we are done in this case
					if(cur_CAN_idx>2)
					{
						// With all three IDs read, "AT CRA" without an address removes the receive
						// filter and the step goes to -1. With no rows at all, a message box
						// reports that nothing was read.
						BASE_next_step_idx = -1;
						sendOBDMessage_n("AT CRA\r", "?|0", false);
						leave_cur_op_gracefully("");
						toolies.play_mp3("done");
						if(cur_info_items.size()==0)
						{
							cur_status.setText(getResources().getString(R.string.dlg_no_hybrid_data_chk));
							myMsgBox("Did not read Hybrid Data .. Check/Retry", "OK");
						}else{
							cur_status.setText("Hybrid data read");
							leave_cur_op_gracefully("");
						}
						break;
					}
					
					// cur_CAN_idx is 0, 1 or 2 here, picking the next "AT CRA" command from
					// hybrid_cmds.
					cur_cmd = hybrid_cmds.elementAt(cur_CAN_idx)+"\r";
					try {
						sendOBDMessage_n(cur_cmd.toUpperCase(), "?|0", false);
						set_obd_state(Constants.S_WAITING);
					} catch (Exception e) {
						Toast.makeText(getBaseContext(), "Setting AT CRA failed: "+e.getMessage(), Toast.LENGTH_SHORT).show();				
					}
					
					BASE_next_step_idx = 1;
					
				break;
				
				case 1: // do next item in list
					this_reply = BASE_cur_reply_cp;
					if(this_reply.indexOf("UNABLE TO CONNECT")!=-1)
					{
						leave_cur_op_gracefully("");
						myMsgBox(getResources().getString(R.string.dlg_no_reply_fromCar_chk), "OK");
						return;
					}
					if(this_reply.indexOf("BUS INIT:")!=-1 && this_reply.indexOf("ERROR")!=-1)
					{
						cur_status_msg = "("+this_reply+") "+getResources().getString(R.string.dlg_obdBus_failed_chk);
						myMsgBox(cur_status_msg, "OK");
						leave_cur_op_gracefully("");
						break;
					}
					// AT MA shows all frames that pass the receive-address filter. Step 0 parses
					// them on the next call, and cur_CAN_idx moves on.
					cur_cmd = "AT MA\r";
					BASE_next_step_idx = 0;
					cur_CAN_idx++;  // next in list
					try {
						sendOBDMessage_n(cur_cmd, "?|0", false);
						set_obd_state(Constants.S_WAITING);
					} catch (Exception e) {
						Toast.makeText(getBaseContext(), "Setting AT MA failed: "+e.getMessage(), Toast.LENGTH_SHORT).show();				
					}
				break;
			}

		}catch (Exception ex) 
		{
			toolies.play_mp3("casi_falla");
			cur_status_msg = "work_hyvrid_read::Err["+ex.getMessage()+"]";
			cur_status.setText(cur_status_msg);
			myMsgBox(cur_status_msg, "OK");
			cur_progress.setVisibility(View.GONE);
			leave_cur_op_gracefully("");
		}
	}
	
	// Parses a code reply into DTC strings in codes_rcvd, which is emptied first. It uses one of
	// three layouts: non-CAN lines, a single CAN frame, or a multi-frame CAN message, which is
	// recognised by a ":".
	private void work_reply_to_error_codes_pid(String this_pid, String this_reply, Vector codes_rcvd) {
		//
		// Use valid replies only
		//
		String these_errors = toolies.myReplace(this_reply, " ", "");
		int error_count = 0;
		int cnt, start_byte;

		// Clear arrays
		error_count = globalVars.g_cur_replies.size();
		codes_rcvd.removeAllElements();

		String can_no_of_codes;
		int i;

		// Expected reply mode, e.g. "43" for a mode 03 request
		String pid_reply = "4" + this_pid.substring(1,2);
		// The expected reply mode is built as "4" followed by the second character of this_pid, so
		// "03" expects "43".
		if (these_errors.indexOf(":") == -1) {
			//
			// Here for non-CAN at the very least
			//
			if (globalVars.g_cur_obd_protocol.indexOf("CAN") == -1) {
				these_errors = toolies.clean_reply(these_errors);
				error_count = toolies.count_items_in_Str(these_errors, "\r");
				
				String[] obd_lines = toolies.Pull_line_into_array(these_errors, "\r", error_count);
				
				if (obd_lines != null) {
					for(i = 0; i < error_count; i++) {
						String cur_reply = obd_lines[i];
						
						//
						// Extra length check here
						//
						if (cur_reply.length() < 14) {
							// Short lines are padded with "0" to 14 characters so that the three
							// 4-digit code slots (2-6, 6-10, 10-14) can always be read. Zero slots
							// are skipped: "43013300000000" yields only the code from "0133".
							cur_reply = toolies.padRight(cur_reply, 14, '0');
						}
						// Stop on malformed data
						try {
							if (0 < Integer.parseInt(cur_reply.substring(2,6), 16)) {
								codes_rcvd.addElement(toolies.pull_DTC_code(cur_reply.substring(2,6)));
							}
							if (0 < Integer.parseInt(cur_reply.substring(6,10), 16)) {
								codes_rcvd.addElement(toolies.pull_DTC_code(cur_reply.substring(6,10)));
							}
							if (0 < Integer.parseInt(cur_reply.substring(10,14), 16)) {
								codes_rcvd.addElement(toolies.pull_DTC_code(cur_reply.substring(10,14)));
							}
						} catch (Exception e) {
							break;
						}
					}
				}
				else {
					return;
				}
				
			}
			else {
				// For CAN make sure the first byte matches the expected reply mode
				if (these_errors.substring(0, 2).equals(pid_reply)) {
					// For a single frame the code count is at 2-4. The codes follow in 4-digit
					// slots from position 4: "430201330420" gives "0133" and "0420".
					can_no_of_codes = these_errors.substring(2, 4);
					//
					// Then parse the codes
					//
					i = Integer.parseInt(can_no_of_codes) * 4;
					for(cnt = 0; ((((start_byte = cnt * 4 + 4) + 4 < these_errors.length() + 1) && (cnt < i / 4))); cnt++) {
						try {
							codes_rcvd.addElement(toolies.pull_DTC_code(these_errors.substring(start_byte, start_byte + 4)));
						}
						catch (Exception e) {
							break;
						}
					}
				}
			}
			// Done with straight forward non-CAN
			return;
		}
		// Multi-frame CAN reply
		else {
			these_errors = toolies.grab_CAN_msg(these_errors);
			// For CAN make sure the first byte matches the expected reply mode
			if (these_errors.substring(0, 2).equals(pid_reply)) {
				can_no_of_codes = these_errors.substring(2, 4);
				// The count is parsed as hex here, and code n (from 0) is read at (n + 1) * 4. The
				// loop stops at the count or at the end of the joined data, whichever comes first.
				i = Integer.parseInt(can_no_of_codes, 16);

					//
					// Then parse the codes
					//
					for(cnt = 0; (((start_byte = (cnt + 1) * 4 + 4) < these_errors.length() + 1) && (cnt < i)); cnt++) {
						try {
							codes_rcvd.addElement(toolies.pull_DTC_code(these_errors.substring((cnt + 1) * 4, (cnt + 1) * 4 + 4)));
						}
						catch (Exception e) {
							break;
						}
					}
				}

			return;
		}
	}
	
	//
	// Handles readiness codes
	//
	private void handle_readiness_codes(String bytes_b_c_d) {
		// Fills cur_readines_values from three readiness bytes. For "07E5E5", byte B = 0x07: bits
		// 0-2 are set and bits 4-6 are clear, so indexes 0-2 become 1. Bytes C and D are both 0xE5
		// (1110 0101): bits 0, 2, 5, 6 and 7 are supported and not complete, giving 0; bits 1, 3
		// and 4 are unsupported, giving -1. Indexes 3-10 therefore read 0,-1,0,-1,-1,0,0,0.
		int i, mask;
		
		//
		// 1st 3 bits first
		//
		mask = 0x01;
		for (i = 0; i < 3; i++) {
			if ((Integer.parseInt(bytes_b_c_d.substring(0,2),16) & mask) != 0) {
				if ((Integer.parseInt(bytes_b_c_d.substring(0,2),16) & mask * 16) != 0) {
					cur_readines_values[i] = 0;
				}
				else {
					cur_readines_values[i] = 1;
				}
			}
			else {
				cur_readines_values[i] = -1;
			}
			mask *= 2;
		}
		
		// Bit 3 of byte B marks a diesel engine, and it picks the label set in
		// print_readiness_codes. 0x07 & 0x08 is 0, so the labels are the spark-ignition set.
		boolean isDiesel = ((
				Integer.parseInt(bytes_b_c_d.substring(0,2),16)
				& 0x08
				) != 0
				);
		
		//
		// Now the last 8
		//
		int support_byte = Integer.parseInt(bytes_b_c_d.substring(2,4),16);
		// Bit n of byte C says monitor n+3 is supported, and the same bit of byte D says it is
		// still incomplete. Supported and clear means complete (1).
		int ready_byte = Integer.parseInt(bytes_b_c_d.substring(4,6),16);
		mask = 0x01;
		for (i = 3; i < 11; i++) {
			if ((support_byte & mask) != 0) {
				if ((ready_byte & mask) != 0) {
					cur_readines_values[i] = 0;
				}
				else {
					cur_readines_values[i] = 1;
				}
			}
			else {
				cur_readines_values[i] = -1;
			}
			mask *= 2;
		}
		// Done, now print
		print_readiness_codes (isDiesel);
	}
	
	//
	// Called to interpret which PIDs support is availible for
	//
	private void handle_avail_pids(String these_codes) {
		// Decodes an 8-hex-digit support mask into 32 flags and labels, from the top bit of the
		// first 16-bit half down to the bottom bit of the second.
		int[] cur_flags = new int[0x20];
		String[] cur_labels = new String[0x20];
		int i, cur_PID;
		long this_mask, cur_byty;
		
		// 00 FE FA 12 for example
		// NOTES:
		// first 2 bytes are b 1 and 2 (1st and 2nd byte here), second 2 are
		// b3 and 4. The most sig. bit corresponds to the 1st and
		// the least sig. bit to the 32nd cmnd return values in binary
		// 0 = not supported
		// 1 = supported

		this_mask = 0x8000;
		cur_byty = Long.parseLong(these_codes.substring(0, 4), 16);

		// For "BE1FA813", i 0-15 test 0xBE1F and i 16-31 test 0xA813, with the mask running from
		// 0x8000 down. PID 01 is supported (bit 15 of BE1F is set) and PID 02 is not.
		for (i = 0; i < 32; i++) {

			if (i == 16) {
				this_mask = 0x8000;
				cur_byty = Long.parseLong(these_codes.substring(4, 8), 16);
			}

			cur_PID = i + 1;

			cur_flags[i] = 0;
			if ((cur_byty & this_mask) != 0) {
				cur_flags[i] = 1;
			}

			// PIDs below 16 get a leading zero, so 5 gives " 05 - ...". toHexString is lower case,
			// so 10 gives " 0a".
			if (cur_PID < 16) {
				cur_labels[i] = " 0" + Integer.toHexString(cur_PID) + " - "
						+ toolies.get_pid_name("0" + Integer.toHexString(cur_PID), false);
			} else {
				cur_labels[i] = " " + Integer.toHexString(cur_PID) + " - "
						+ toolies.get_pid_name(Integer.toHexString(cur_PID), false);
			}
			this_mask >>= 1;
		}
	}
	
	// Same decoding as handle_avail_pids, but each group adds 0x20 to the PID, and the results are
	// appended to pid_cur_flags and pid_cur_labels. Group 1 turns i = 0 into PID 0x21 (33). Groups
	// above 0 never reach the leading-zero branch.
	private void nhandle_avail_pids(String these_codes, int this_pid_group) {
		int i, cur_PID, cur_flag;
		String cur_label;
		long this_mask, cur_byty;
		
		// 00 FE FA 12 for example
		// NOTES:
		// first 2 bytes are b 1 and 2 (1st and 2nd byte here), second 2 are
		// b3 and 4. The most sig. bit corresponds to the 1st and
		// the least sig. bit to the 32nd cmnd return values in binary
		// 0 = not supported
		// 1 = supported

		this_mask = 0x8000;
		cur_byty = Long.parseLong(these_codes.substring(0, 4), 16);

		for (i = 0; i < 32; i++) {

			if (i == 16) {
				this_mask = 0x8000;
				cur_byty = Long.parseLong(these_codes.substring(4, 8), 16);
			}

			// Group 2 covers PIDs 0x41 to 0x60. this_pid_group is expected to be 0, 1 or 2,
			// matching the three mask strings.
			cur_PID = i + 1 + (0x20 * (this_pid_group));
			cur_flag = 0;
			if ((cur_byty & this_mask) != 0) {
				cur_flag = 1;
			}
			pid_cur_flags.addElement(Integer.toString(cur_flag));

			if (cur_PID < 16) {
				cur_label = " 0" + Integer.toHexString(cur_PID) + " - "
						+ toolies.get_pid_name("0" + Integer.toHexString(cur_PID), false);
			} else {
				cur_label = " " + Integer.toHexString(cur_PID) + " - "
						+ toolies.get_pid_name(Integer.toHexString(cur_PID), false);
			}
			pid_cur_labels.addElement(cur_label);

			this_mask >>= 1;
		}
	}
	
	//
	// Prints the readiness codes stored in cur_readines_values array
	//
	private void print_readiness_codes(boolean isDiesel) {
		// Builds the 11 readiness rows, each with an icon for its state, and sets the summary
		// label. Values 1,1,1,0,-1,0,-1,-1,0,0,0 give "Readiness Flags: 3(OK) of 8(avail)": three
		// complete, plus five incomplete counted as available.
		ListView lv_readiness;
		
		Resources res = getResources();
		CharSequence[] readinessLabels;
		if (isDiesel) {
			readinessLabels = res.getTextArray(R.array.readiness_labelsDiesel);
		} else {
			readinessLabels = res.getTextArray(R.array.readiness_labels);
		}
		
		int ok_cnt = 0;
		int avail_cnt = 0;
		HashMap<String, Object> item;
		
		//
		// Build one row per readiness flag
		//
        ArrayList<HashMap<String, Object>> readinessItems = new ArrayList<HashMap<String, Object>>();
		for(int i = 0; i < 0xb; i++) {
			item = new HashMap<String, Object>();
			if (cur_readines_values[i] == 1) {
				ok_cnt++;
				avail_cnt++;
				item.put("img", R.drawable.ok_pic);
			}
			else if (cur_readines_values[i] == 0) {
				avail_cnt++;
				item.put("img", R.drawable.close_pic);
			}
			else {
				item.put("img", R.drawable.not_avail);
			}
			
			item.put("username", readinessLabels[i]);
			readinessItems.add(item);
		}
		
		TextView lbl_bot = (TextView) findViewById(R.id.bottom_lbl);
		lbl_bot.setText("Readiness Flags: " + Integer.toString(ok_cnt) + "(OK) of " + Integer.toString(avail_cnt) + "(avail)");
		
        // No row has an "age" key, so SimpleAdapter leaves that text view empty.
        String[] keys = new String[] { "img", "username", "age" };
        
        SimpleAdapter saImageItems = new SimpleAdapter(this, readinessItems, R.layout.item_lv, keys, new int[] { R.id.img, R.id.name, R.id.age });

        lv_readiness = (ListView) findViewById(R.id.ReadinessListView);
		//
		// Set the adapter
		//
        lv_readiness.setAdapter(saImageItems);
	}
	//
	// DTC CODES
	//
	private void l_handle_DTC_codes(String [] these_codes) {
        // Fills the code list from a flat array. A description longer than six characters loses
        // its first six characters before it is shown.
        ListView lv_dtcs;
		//
		// Create and initialize an array adapter which will handle
		// drawing the individual items
		//
        ArrayList<dtcItem> DTCsItems_n = new ArrayList<dtcItem>();
        for (int i = 0; i < these_codes.length; i++) {
    		String this_desc = toolies.get_PCode_description(these_codes[i]);
    		if (this_desc.length() > 6)
    			this_desc = this_desc.substring(6);
    		
    		DTCsItems_n.add(new dtcItem(these_codes[i],
    				these_codes[i], 
    				this_desc, 
    				toolies.find_DTC_type(these_codes[i]) , 
    				true)
    				);
    		
        }

		this.DTCsAdapter = new DTCItemsAdapter(this, R.layout.item_dtc_lv, DTCsItems_n);

        lv_dtcs = (ListView) findViewById(R.id.ListView_Codes);
		//
		// Set the adapter
		//
        lv_dtcs.setAdapter(this.DTCsAdapter);
    }
	
// Fills the code list from per-ECU maps. With more than one ECU, each ECU gets a header row whose
// code and description are empty and whose type field holds "--> ECU: header name".
private void handle_DTC_codes(ArrayList codesRcvd) {
	ListView lv_dtcs;
	//
	// Create and initialize an array adapter which will handle
	// drawing the individual items
	//
    ArrayList<dtcItem> DTCsItems_n = new ArrayList<dtcItem>();
	for (HashMap<String, String> thisECU : ((ArrayList<HashMap<String, String>>)codesRcvd)) {
		String[] curCodes = thisECU.get("pidSet").split("\\|");
		String curHeader = thisECU.get("header");
		
		if (codesRcvd.size() > 1) {
			DTCsItems_n.add(new dtcItem("","","",
            		"--> ECU: " + curHeader + " " + toolies.findEcuName(curHeader), true));
		}
		
	    for (int i = 0; i < curCodes.length; i++) {
			String this_desc = toolies.get_PCode_description(curCodes[i]);
			if (this_desc.length() > 6)
				this_desc = this_desc.substring(6);
			
			DTCsItems_n.add(new dtcItem(curCodes[i],
					curCodes[i], 
					this_desc, 
					toolies.find_DTC_type(curCodes[i]) , 
					true)
					);
    	}
    }

	this.DTCsAdapter = new DTCItemsAdapter(this, R.layout.item_dtc_lv, DTCsItems_n);

    lv_dtcs = (ListView) findViewById(R.id.ListView_Codes);
	//
	// Set the adapter
	//
    lv_dtcs.setAdapter(this.DTCsAdapter);
	}

// Rebuilds the whole list from these_lines on every call with a new adapter. A step that adds one
// row therefore redraws every row, and the rows that the loop marks "INVISIBLE" stay marked.
private void handle_info_display(Vector these_lines, ListView this_list) {
	
	String[] elts; 

	int i;
	boolean makeInvisible;
    
	/*
	Instantiate an array adapter which will handle choosing the 
	correct view to use
	*/
    ArrayList<infoItem> curInfoItems = new ArrayList<infoItem>();
	infoItemsAdapter infoAdapter = new infoItemsAdapter(this, R.layout.item_lv_info, curInfoItems);
	
	String prev_heady = "";
	Object curElt;
	ArrayList<String[]> cleanedInfoItems = new ArrayList<String[]>();
	
	makeInvisible = false;
	for (i = 0; i < these_lines.size(); i++){
		makeInvisible = false;
		/* 
		Create infoItem elements and add to the
		listview item. Repeated headers are marked invisible.
		*/
		curElt = these_lines.elementAt(i);
		

		elts = (String[])curElt;
		
		
		// For mode 6, misfire and O2, a header equal to the row above is replaced by "INVISIBLE". The
		// comparison uses the unchanged header, so a run of repeats hides all but the first. This
		// edits the arrays held in these_lines.
		if (globalVars.g_cur_task == Constants.LL_MODE_6 || globalVars.g_cur_task == Constants.LL_READ_MISFIRE || 
				globalVars.g_cur_task == Constants.LL_O2_SENSOR_XTRA )  {
			if (i != 0) {
				makeInvisible = prev_heady.equals(elts[0]);
			}
			prev_heady = elts[0];
			if (makeInvisible) {
				elts[0] = "INVISIBLE";
			}
		}
		// Pending/freeze, vehicle info and hybrid need only two columns. All other tasks need four.
		if (globalVars.g_cur_task == Constants.LL_READ_PENDING_FREEZE || globalVars.g_cur_task == Constants.LL_READ_VEHICLE_INFO || globalVars.g_cur_task == Constants.LL_READ_HYBRID) {
			curInfoItems.add(new infoItem(elts[0], elts[1], "","", false));
		} else {
			// A main text containing "FAIL" makes the row checked, and the adapter then draws its
			// bottom text in orange-red.
			if (elts[1].indexOf("FAIL") != -1) { 
				curInfoItems.add(new infoItem(elts[0], elts[1], elts[2], elts[3], true));
			} else {
				curInfoItems.add(new infoItem(elts[0], elts[1], elts[2], elts[3], false));
			}
		}
	}
	//
	// now set it all	
	//
	this_list.setAdapter(infoAdapter);
}
/*
 * This handler tracks the OBD message state
 */
@Override
void set_obd_state(int this_state) {
	// Only S_WAITING and S_IDLE change the state; S_WAITING also restarts the timer reference.
	if (this_state == Constants.S_WAITING) {	
		startTimerRef = SystemClock.uptimeMillis();
		globalVars.g_obd_msg_state = Constants.S_WAITING;
	} else {
		if (this_state == Constants.S_IDLE) {
			globalVars.g_obd_msg_state = Constants.S_IDLE;
		}
	}
}

/*
 * leave this operation
 *  
 */
@Override
public void leave_cur_op_gracefully(String this_msg) {
	 // this_msg names the sound to play: "done", "fallo", "casi_falla" and "iclick" are used in
	 // this class. "" plays nothing.
	 cur_progress.setVisibility(ProgressBar.GONE);
	 if (this_msg.equals("") == false) {
		toolies.play_mp3(this_msg);
	 }
	 
	 // log the data
	 
	 if (BASE_do_the_log == true) {
		 // Logging happens only in state S_LOGGING with non-blank logText. The mode picks the log type,
		 // and any other mode is logged as DTC.
		 if (globalVars.g_cur_state == Constants.S_LOGGING && diags_n.logText.trim().length() > 0) {
			 String type = "DTC", desc = "Code and flags";
			 if (globalVars.g_cur_mode == Constants.LL_MODE_6) {
				type = "Mode6";
				desc = "Test results";
			 } else if (globalVars.g_cur_mode == Constants.LL_READ_MISFIRE) {
				 type = "Misfire";
				 desc = "Misfire counts per cylinder";
			 } else if (globalVars.g_cur_mode == Constants.LL_O2_SENSOR_XTRA) {
				 type = "O2 Results";
				 desc = "Monitoring test results";
			 } else if (globalVars.g_cur_mode == Constants.LL_READ_PENDING_FREEZE) {
				 type = "Freeze";
				 desc = "Pending and Freeze Data";
			 } else if (globalVars.g_cur_mode == Constants.LL_READ_VEHICLE_INFO) {
				 type = "Vinfo";
				 desc = "Additional data";
			 } else if (globalVars.g_cur_mode == Constants.LL_READ_HYBRID) {
				 type = "Hybrid";
				 desc = "Specific data";
			 }
			 // add_2_LOG_DB creates an entry from the type, the vehicle id and the description,
			 // and returns -1 when no entry was made. The report text is appended only to a valid
			 // id.
			 int cur_id = globalVars.sql_h.add_2_LOG_DB(type,
	 				 globalVars.g_cur_veh_id,
	 				 desc);
			 if (cur_id != -1) {
				 globalVars.sql_h.append_2_LOG_DB(diags_n.logText,"",0,cur_id);
				 }
			 // Misfire and O2 also store the raw CAN data as a second entry flagged 1.
			 if (globalVars.g_cur_mode == Constants.LL_READ_MISFIRE || globalVars.g_cur_mode == Constants.LL_O2_SENSOR_XTRA) {
				 globalVars.sql_h.append_2_LOG_DB(cur_CAN_raw_data,"",1,cur_id);
			 }
		 }
		 
		 	// show the share button
		 
			if (globalVars.g_curAppVersion != 0) {
	 			// The share button appears only when logging is on and the app version is not 0.
	 			findViewById(R.id.share_it).setVisibility(View.VISIBLE);
			} 
	 }
	 
	 //
	 // Turn off progress indicators
	 //
	globalVars.g_cur_state = Constants.S_IDLE;
	// The state was set to S_IDLE just above, after the log step, because that step only logs
	// while the state is S_LOGGING.
	this.setProgressBarIndeterminateVisibility(false);
	hideProgressDialog();
}

@Override
public void myMsgBox(String this_msg, String button_text) {
		// Shows the dialog and returns at once. Its one neutral button closes it without any
		// action.
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setMessage(this_msg);

        alertbox.setNeutralButton(button_text, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface arg0, int arg1) 
            {


            }
        });

        alertbox.show();
}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the current row list to the system for a restarted instance of this activity.
		return cur_info_items;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	}
	//****************************************
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must come before setContentView. The custom title layout itself is
		// installed later by customTitleBar_init.
		isCustomTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		//PROD some screen differences...
		if (globalVars.g_curAppVersion ==  2) setContentView(R.layout.diags_prod);
		else if (globalVars.g_curAppVersion ==  1) setContentView(R.layout.diags_mode6);
		else setContentView(R.layout.diags);
	
		String LL_str = "LL Lite";
		int LL_resID = R.drawable.ll_icon_android_lite;
		int LL_resID_n = R.drawable.ll_icon_android_lite_m;	
		//show the add ...
		if (globalVars.g_curAppVersion ==  0)  {
			//Look up the AdView as a resource and load a request.
		    AdView adView = (AdView)this.findViewById(R.id.adView);
		    adView.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
			adView.loadAd(adRequest);
		}
		else if (globalVars.g_curAppVersion ==  2) {LL_str = "NorraDor"; LL_resID = R.drawable.ll_ico_nuevo; LL_resID_n = R.drawable.ll_ico_nuevo_m;}
		else { LL_str = "NorraDor Mode6"; LL_resID = R.drawable.ll_ico_nuevo_mode6; LL_resID_n = R.drawable.ll_ico_nuevo_mode6_m;}
		// Sets the notification texts and icons for this screen. The layout and icons depend on
		// g_curAppVersion.
		BASE_set_notification_msgs(LL_str+ " running", "Diagns option", LL_resID,LL_resID_n, diags_n.class);    
		
	      //---------------------------------------------
		 // Set unCaughtExceptionHandler
      defaultUEH = Thread.getDefaultUncaughtExceptionHandler();  
      // The previous default handler is saved before this activity's handler is installed.
      Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler); 
		 
      // A large or xlarge screen layout counts as a tablet.
      is_Tablet = ((getBaseContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
      
		SharedPreferences ll_preferences = getSharedPreferences("NorraDor_settings", Context.MODE_PRIVATE);
		// Logging is switched on only when the Log_run preference is 1. Otherwise BASE_do_the_log
		// keeps its existing value.
		if(ll_preferences.getInt("Log_run", 0) == 1) BASE_do_the_log = true;
		
		//DEBUGGY STUFF
		globalVars.LL_debug  = (ll_preferences.getInt("Log_debug", 0) == 1);
		// A debug log entry is created now. onDestroy deletes it again if no raw samples were
		// written to it.
		if (globalVars.LL_debug) {
			globalVars.debuggy_sample_cnt = 0;
			globalVars.cur_Debuggylog_DB_id  = globalVars.sql_h.add_2_LOG_DB("Debug",globalVars.g_cur_veh_id,"Raw data");
		}
			
		cur_status = (TextView) findViewById(R.id.cur_status);
		extraInfo = (TextView) findViewById(R.id.ExtraInfo);
		//spinny progress text thingy
		spinnyTxt = (TextView) findViewById(R.id.spinny);
		spinnyTxt.setText("");
		
		ListView view1 = (ListView) findViewById(R.id.ListView_Codes);
		
		//ZOOMY STUFF
		ListView lv_dtczoom = (ListView) findViewById(R.id.ListView_CodesZoomed);
		// A long press on the zoomed code list goes back to the normal list.
		lv_dtczoom.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
			@Override

			
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {						
					zoom_dtc(false);
			   return true;
			}
		});
		
		setTitle(cur_Title);
		//----------------------------------------------------------------
		//*************
		//Status message as a Toast OBD board related
		//*************
		BASE_obd_stat = (TextView) findViewById(R.id.cur_obd_status); 
		//---------------
		//** ItemClickListeners:
		//---------------
		lv_info = (ListView) findViewById(R.id.ListView_MoreInfo);
		// In misfire mode a long press opens misfire_stats with the raw CAN data.
		// BASE_obd_got_focus is cleared first, before the other activity takes the screen.
		lv_info.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
			@Override	
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {						
				if (globalVars.g_cur_mode  == Constants.LL_READ_MISFIRE) {
				    BASE_obd_got_focus = false;
					Intent misfire_xtra = new Intent(getApplicationContext(), misfire_stats.class);
					misfire_xtra.putExtra("cur_CAN_raw_data", cur_CAN_raw_data);
					startActivity(misfire_xtra);
				}
			   return true;
			}
		});	
		
		lv_info.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3)
			{
				// Only a "PIDS Supported:" row 0 in vehicle info opens the supported-PIDs popup; the
				// VIN row and other rows do nothing.
				if ((position == 0) && (globalVars.g_cur_mode  == Constants.LL_READ_VEHICLE_INFO) && ((infoItem)lv_info.getItemAtPosition(position)).info_top.equals("PIDS Supported:"))
				{
					String cur_html_text = "";
					String[] curTokens;

					infoItem curInfoItem = (infoItem)lv_info.getItemAtPosition(position);
					String thisText = curInfoItem.info_main;
                    if (thisText.length() > 0)
                    {
                    	// Each line, such as "BE1FA813 -- :Engine  [21-40]", splits on "--" into a
                    	// mask part and a label part. "21-40" selects group 1 and "41-60" group 2;
                    	// any other label is group 0.
                    	String[] cur_lines = thisText.split("\n");
                        if (cur_lines.length > 0)
                        {
                        	String line;
                        	for (String line_index: cur_lines)
                        	{
                        		// we have to parse the line now
                        		//21-40----260:0 (00000000000000100000000000000:0 or 0)41-60----70:0 (00000000000000100000000000000:0)1-20----bfa0:0 (1010111111100000:0)
                        		line = line_index;
                        		int cur_group = 0;
                        		//first divied by the -- delimeter
                        		curTokens = line.split("--");
                        		cur_html_text += "<table  bgcolor=#e6e6a8><tr><td>";
                        		cur_html_text += "<h3> " +toolies.myReplace(curTokens[1],":","") + "-" + curTokens[0] + "</h3> "; 
                        		cur_html_text += "</td></tr>";
                        		//Now determine which group
								if (curTokens[1].indexOf("21-40") != -1) cur_group = 1;
								else if (curTokens[1].indexOf("41-60") != -1) cur_group = 2;
								//Now senf them all down for processing
								pid_cur_flags.removeAllElements();
								pid_cur_labels.removeAllElements();
								
								nhandle_avail_pids(toolies.myReplace(curTokens[0]," ",""), cur_group);
                        		cur_html_text += "<tr><td bgcolor=#f6f6d5> <font size=- 3>";
                        		
                        		// Only PIDs whose flag is "1" are listed under their group
                        		// heading.
                        		for (int label_index=0;label_index < pid_cur_labels.size();label_index++ )
                        		{
                        			if (Integer.parseInt((String)pid_cur_flags.elementAt(label_index)) == 1)
                        					cur_html_text += (String)pid_cur_labels.elementAt(label_index)+"<br>";                        		    
                        		}
                        		cur_html_text += "</font> </td></tr></table><p>";
                      
                        	} //end of for loop
        	                 final Dialog poppy = new Dialog(view.getContext(), R.style.poppy_3);
        	                 poppy.setContentView(R.layout.custom_dialog);
        	                 TextView poppyTitle = (TextView) poppy.findViewById(R.id.poppy_title);
        	                 // ----------------------------------------------
        	                 poppyTitle.setText("PIDS Supported:");
        	                
        	                 poppy.setCancelable(false);		
        	               	 WebView weby = ((WebView)poppy.findViewById(R.id.texty));
        	               	 weby.loadDataWithBaseURL(null, cur_html_text, "text/html", "utf-8", null);
        	                  
        	                 Button ok_btn = (Button) poppy.findViewById(R.id.ok_btn);
        	                 ok_btn.setOnClickListener(new View.OnClickListener()
        	                 {
        	                       @Override
        	                       public void onClick(View v)
        	                       {
        	                            poppy.dismiss();
        	                       }
        	                 });
        	                 
        	                 poppy.show();
				
                        }//end of if block
                    }
				}//end of IF mode
				else if (globalVars.g_cur_mode  == Constants.LL_O2_SENSOR_XTRA) {
					infoItem curInfoItem = (infoItem)lv_info.getItemAtPosition(position);
					// info_bottom was replaced with the rendered result HTML when the adapter drew
					// the row, so the hint shows that HTML.
					String mode6_cues = curInfoItem.info_bottom;
					String testID_str = "01";
			        String heady="O2 Sensor";
					String dialogTitle="O2 Test Results Hints";
					int idx=0;
					
					//build the heady
					// The pipe is escaped because split takes a regex. Index 0 always exists,
					// since split returns at least the whole string.
					String[] main_tokens = curInfoItem.info_main.split("\\|");
					if (main_tokens.length > 2) {
						idx = main_tokens[2].indexOf("Bank");
						if (idx != -1) heady = main_tokens[2].substring(idx);
					}
					//generate the Html
					String Html_texty =  "<font color=gray>"+heady+ "</font><hr> <table cellspacing=0 cellpadding=5>"
										+"<tr><td width=60%><font size=-1 color=blue>"     
										+toolies.myReplace(main_tokens[0],"TID","")+ "</font></td><td>"
										+mode6_cues+"</td></tr><table> ";
					//grab the testID
					idx = curInfoItem.info_main.indexOf("(");
					// The test ID is the two characters after the first "(" in info_main. "TID(05)
					// ...|Passed|(01) Bank 1 Sensor 1" gives "05", then "o2_05_val.png".
					// main_tokens[2] gives the heading "Bank 1 Sensor 1".
					if (idx != -1) testID_str = curInfoItem.info_main.substring(idx+1,idx+1+2);
					
					testID_str = "o2_"+testID_str+"_val.png" ;

					String resPath = "file:///android_res/drawable/"+testID_str.toLowerCase();
			    	String hintHTML = getResources().getString(R.string.LL_O2_TESTS_HINTS,Html_texty,resPath);
			        final Dialog poppy = new Dialog(view.getContext(), R.style.poppy_3);
	                poppy.setContentView(R.layout.custom_dialog);
	                final TextView poppyTitle = (TextView) poppy.findViewById(R.id.poppy_title);
	                poppyTitle.setText(dialogTitle);
	                poppy.setCancelable(false);
	               	WebView weby = (WebView)(poppy.findViewById(R.id.texty));
	               	weby.loadDataWithBaseURL(null, hintHTML, "text/html", "utf-8",null);

	                Button ok_btn = (Button) poppy.findViewById(R.id.ok_btn);
	                ok_btn.setOnClickListener(new View.OnClickListener()
	                 {
	                    @Override
	                    public void onClick(View v)
	                    {
	                        poppy.dismiss();
	                    }
	                 });
	                 
	                 poppy.show();
			
					
					
				} //end of O2 TESTS !!!	
			 }
		});			
		//----------------------------------------------
		if (savedInstanceState != null) {
			 // Restore value of members from saved state
			int this_mode = savedInstanceState.getInt("cur_mode");
			// A mode above -1 is restored, and the screen layout for it is set up again.
			if (this_mode >  -1)  {
				globalVars.g_cur_mode  = this_mode;
				setcurDiagsScreen(this_mode);
			}
			
			//
			//todo: dtc status!!!
			String str_val = savedInstanceState.getString("dtc_status");
			str_val = savedInstanceState.getString("extra_info");
			if (str_val != null) extraInfo.setText(str_val);
			//cur_status
			str_val = savedInstanceState.getString("more_info");
			if (str_val != null) str_val = savedInstanceState.getString("cur_status");
			if (str_val != null) cur_status.setText(str_val);

			//** Restore the readiness codes
			int[] dummy = savedInstanceState.getIntArray("cur_readiness");
			if (dummy != null) cur_readines_values = dummy;
			//Restore the dtcs:
			cur_codes = savedInstanceState.getStringArray("cur_codes");
			//and cur info_items: we gotta recreate the object :(
			String[] cur_into_items_t = savedInstanceState.getStringArray("cur_info_items");
			if (cur_into_items_t != null)  {
				String[] elts = null;
				// The saved rows come as a flat array of three strings each: six strings rebuild
				// two rows. The last row is added after the loop.
				for (int i=0;i<cur_into_items_t.length;i++ )  {
					if (i%3 == 0)  {
						if (i!=0)  cur_info_items.add(elts);
						elts = new String[3];
					}
					elts[i%3] = cur_into_items_t[i];
				}		
				cur_info_items.add(elts);
				//then call the handler !!
				handle_info_display(cur_info_items,lv_info);
	
			}
		}
		//------------------------------------------
		cur_progress = (ProgressBar) findViewById(R.id.progressbar_spinny);
		//---------------------
		//settin those buttons
		//**************** VEHINFO ** CLEAR DTC's & DTCs***

		if (globalVars.g_curAppVersion !=  0) {
			// Versions other than 0 get the diagnostic buttons. Version 2 also gets the pending
			// and vehicle info buttons.
			ImageView dtcButton = (ImageView) findViewById(R.id.diag_dtc);
			dtcButton.setOnClickListener(new View.OnClickListener()
			{
			            @Override
			            public void onClick(View v) {
							v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mi_animacion));
			            	do_the_dtc();
			            }  
			        });
			ImageView clearButton = (ImageView) findViewById(R.id.diag_clear);
			clearButton.setOnClickListener(new View.OnClickListener()
			{
			            @Override
			            public void onClick(View v) {
							v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mi_animacion));
			            	do_the_clear_codes();
			            }  
			        });
			//Only for Prod Version 
			if (globalVars.g_curAppVersion ==  2) {
				ImageView pendingButton = (ImageView) findViewById(R.id.diag_pending);
				pendingButton.setOnClickListener(new View.OnClickListener()
				{
				            @Override
				            public void onClick(View v) {
								v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mi_animacion));
				            	do_the_pending_freeze();
				            }  
				        });
				ImageView vehInfoButton = (ImageView) findViewById(R.id.diag_vehInfo);
				vehInfoButton.setOnClickListener(new View.OnClickListener()
				{
				            @Override
				            public void onClick(View v) {
								v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mi_animacion));
				            	do_the_vehInfo();
				            }  
				        });				
			}//end of SHOW if VehInfor && pending codes
	
			//**********************************
			
			//and share but troubles
			ImageView shareButton = (ImageView) findViewById(R.id.share_it);
			shareButton.setOnClickListener(new View.OnClickListener()
			{
			            @Override
			            public void onClick(View v) {
			        	  //lets use this to take care of the reset process
			 	        BASE_obd_got_focus = false; 
			            	do_the_sharing();
			            }  
			        });
			//---------------
			//misfire
			//**********************************
			ImageView misfireButton = (ImageView) findViewById(R.id.diag_misfire);
			
			misfireButton.setOnClickListener(new View.OnClickListener()
			{
			            @Override
			            public void onClick(View v) {
							v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mi_animacion));
			            	do_the_misfire();
			            }  
			        });
			//----------------------------
			//O2 MODE
			ImageView o2_modeButton = (ImageView) findViewById(R.id.diag_o2_mode);
			if (o2_modeButton != null) {  //since we share the XML but is not present in other avs
				o2_modeButton.setOnClickListener(new View.OnClickListener()
				{
				            @Override
				            public void onClick(View v) {
								v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mi_animacion));
				            	do_the_O2_mode();
				            }  
				        });				
			}
			
			//MODE6:
			ImageView mode6Button = (ImageView) findViewById(R.id.diag_mode6);
			mode6Button.setOnClickListener(new View.OnClickListener()
			{
			            @Override
			            public void onClick(View v) {
							v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mi_animacion));
			            	do_the_mode6();
			            }  
			        });
			//----------------------------
			//Hybrid
			//**********************************
			//hybrid
			ImageView hybridButton = (ImageView) findViewById(R.id.diag_hybrid);
			
			hybridButton.setOnClickListener(new View.OnClickListener()
			{
			            @Override
			            public void onClick(View v) {
							v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mi_animacion));
			            	do_the_hybrid();
			            }  
			        });
					  
		}//end of MODE6 -not for LITE
		 //HELP and HINTS
		//**********************************
		ImageView hlpButton = (ImageView) findViewById(R.id.diag_hlp);
		hlpButton.setOnClickListener(new View.OnClickListener()
		{
		            @Override
		            public void onClick(View v) {
		            	pop_help();
		            	}  
		        });
		//------------------------------------------------------------------------------
		 //custom Title
		customTitleBar_init("Diags ");
		myTitleBarSetText("Diags");
         Bitmap tempy = BitmapFactory.decodeResource(this.getResources(), R.drawable.menu_3dot);
		 // doneTopButton and pullDownMenuButton are assigned in customTitleBar_init, which runs
		 // just before this.
		 pullDownMenuButton.setImageBitmap(tempy);  // set the bitmap
		 pullDownMenuButton.setOnTouchListener(new View.OnTouchListener() {
	             @Override
	             public boolean onTouch(View v, MotionEvent e) {
	            	 // Only ACTION_DOWN opens the menu. Other touch events are consumed and do
	            	 // nothing.
	            	 if (e.getAction() != MotionEvent.ACTION_DOWN) return true;
	            	 working_pull_down_menu = true;
	            	 BASE_obd_got_focus = false; //to avoid resuming the OBD work
	            	 globalVars.g_val_back = null;  // temp to clear the global conn dlvar
	            	 Bitmap zTempy = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.menu_3dot_touched);   
		        	 pullDownMenuButton.setImageBitmap(zTempy);
		        	 //temp countdomb timer to set bak the regular icon
		        	 CountDownTimer pullyMenuTimeOutTimer = new CountDownTimer(600, 250) {
		        	     public void onTick(long millisUntilFinished) {
		        	     }
		
		        	     public void onFinish() {
		        	    	 Bitmap zTempy = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.menu_3dot);   
		    	        	 pullDownMenuButton.setImageBitmap(zTempy);
		        	     }
		        	 };                  
		        	 
		        	 pullyMenuTimeOutTimer.start();
		        	 //call the pullyMenu Activity
		        	 Intent pullyIntent = new Intent(getApplicationContext(),pully_menu.class);
		        	 // The menu activity is started with FLAG_ACTIVITY_NEW_TASK. Its choice comes
		        	 // back through sendMessage and handle_pull_down_menu, as shown here.
		        	 pullyIntent.setFlags(pullyIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
		        	 pullyIntent.putExtra("cur_menu","diags_pullDown_menu");
		        	 startActivityForResult(pullyIntent, REQ_PULL_DOWN_MENU);
	            	 
		             return true;
	
				}  
			});
	    //done/left/back top green arrow
	    //---------------------------------------------
		 tempy = BitmapFactory.decodeResource(getResources(), R.drawable.lefty_flecha);
		 doneTopButton.setImageBitmap(tempy); 
		 
		 doneTopButton.setOnTouchListener(new View.OnTouchListener() {
             @Override
             public boolean onTouch(View v, MotionEvent e) {
            	 if (e.getAction() != MotionEvent.ACTION_DOWN) return true;
            	 do_pressed_back();
                 return true;
            }
		});	
		 //---------------------------------------------
		 //setup Message Handlers
         pullyMenuHandler = new Handler() {  
             @Override
             public void handleMessage(Message msg) {         
             	 // BACK_FROM_POPPY_MENU is the only message acted on.
             	 if (msg.what == Constants.BACK_FROM_POPPY_MENU) handle_pull_down_menu();
             };  
        };  
		 
		 //RUN 1ST TIME DIAGS case !!
		 if (getIntent().hasExtra("RUN_1ST_TIME")) {
			 // An intent carrying RUN_1ST_TIME starts a code read as soon as the screen is built.
			 do_the_dtc();
		 }

    }//end of onCreate
    //************************************************************
	//Some LifeCycles Methods	
	//************************************************************
	 public static void sendMessage(int w) {  
	        // Static, so the menu activity can call it without a reference to this screen. It
	        // needs onCreate to have run, because the handler is assigned there.
	        pullyMenuHandler.sendEmptyMessage(w);
	 }
	 
	 @Override
	 public void onStart() { 
		 super.onStart(); 
		 Log.e("NorraDor_prod:Diags", "++ ON START ++"); 
	 }	 	 
	 
	 @Override
	 public synchronized void onPause() { 
		 super.onPause(); 
		 Log.e("NorraDor_prod:Diags", "- ON PAUSE -"); 
	 }

	 @Override
	 public void onStop() { 
		 super.onStop(); 
		 Log.e("NorraDor_prod:Diags", "-- ON STOP --"); 
	 }	 
	 //************************************************
	 // The final call you receive before your 
	 // activity is destroyed. 
	 @Override 
	 protected void onDestroy() { 
		 super.onDestroy();	

		 // The previous task is reset to 1 when this screen is destroyed.
		 globalVars.g_prev_task = 1; //1st scree if that util gets fixed !!
		 			 
		 //2 update the DEBUGY if empty!!! remove the pointer then
		 if (globalVars.LL_debug)
			 if (globalVars.cur_Debuggylog_DB_id != -1) {
				 // An empty debug entry is deleted. Otherwise its info field is updated with the
				 // number of raw samples.
				 if (globalVars.debuggy_sample_cnt == 0) globalVars.sql_h.delete_LOG_byID(globalVars.cur_Debuggylog_DB_id );
				 else globalVars.sql_h.do_update_logs("INFO", Integer.toString(globalVars.debuggy_sample_cnt) +" Raw Data"," LOG_ID=" + Integer.toString(globalVars.cur_Debuggylog_DB_id) );
			}
		 
	  } 
	 
		// Here you are when everything is done.
	 @Override
	 protected void onFinish() {
			Toast.makeText(this, "I'm finishing the stuff here", Toast.LENGTH_SHORT).show();
	 }
	 //**********************************
	 
	 @Override
	 public void customTitleBar_init (String this_title){ 
		 // setFeatureInt works only because onCreate requested FEATURE_CUSTOM_TITLE before
		 // setContentView. The title views are looked up from that layout.
		 getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.item_cust_title);
		 title_bar_text = (TextView) findViewById(R.id.title_text);
		 title_bar_text.setText(this_title);
		 doneTopButton = (ImageView) findViewById(R.id.top_left_img);
		 pullDownMenuButton = (ImageView) findViewById(R.id.top_right_img);
		 }	

	 @Override
	 public void myTitleBarSetText(final String this_title)	{
		// Without the custom title, the plain activity title is used.
		if (isCustomTitleSupported == false)  setTitle(this_title);
		else {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int widthPixels = displaymetrics.widthPixels;
			int heightPixels = displaymetrics.heightPixels;
			title_bar_text.setText(this_title);
		}			
	};	//end of isCustom call
	 //---------------------------------------------
	 // overloading
	 
	 @Override
	 public void ask_2_enable_BT(){
			// State 4 marks that a Bluetooth activity is open. onActivityResult sets it back to 0.
			globalVars.g_BT_cur_App_state = 4;
    		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);   		
    		startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	 }
	
	 //overloading and general adjusting
	 @Override
	 public void pick_BT_2_connect(){
			globalVars.g_BT_cur_App_state = 4;
			Intent serverIntent = new Intent(this, BluetoothPicky.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	 }
	 //---------------------------------------------
	 //overide the keyEvent to process BACK Method
	 
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean result = true;  //exit it
		// The first back press (no repeat) closes the zoomed code list if it is showing and
		// consumes the key. Otherwise the key goes to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {		
		    	//ouh-oh is a new press btn
			 skip_msgs = true;  //skip the messages for back the the diags screen
			ListView lv_codes_zoomed = (ListView)findViewById(R.id.ListView_CodesZoomed);
			if (lv_codes_zoomed.getVisibility() == View.VISIBLE) {
				zoom_dtc(false);
				return result;
			}

		    }
		    result = super.onKeyDown(keyCode, event);
		    return result;
   }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Version 2 and version 1 each have their own menu; every other version uses the default
        // menu.
        if (globalVars.g_curAppVersion == 2)
            inflater.inflate(R.menu.diags_prod_menu, menu);
        else if (globalVars.g_curAppVersion == 1)  //mode6 build
            inflater.inflate(R.menu.diags_mode6_menu, menu);
        else inflater.inflate(R.menu.diags_menu, menu);

        return true;
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.read_dtc:
                do_the_dtc();
                break;
            case R.id.clear_codes:
                do_the_clear_codes();
                break;
            case R.id.misfire:
                do_the_misfire();
                break;
            case R.id.pending_freeze:
                do_the_pending_freeze();
                break;
            case R.id.mode6:
                do_the_mode6();
                break;
            case R.id.hybrid:
                do_the_hybrid();
                break;
            case R.id.veh_info:
                do_the_vehInfo();
                break;
            case 666:
                // canned replies used to exercise the DTC display
                cur_status.setText("Codes read successfully!!");
                // Canned 01 01 reply. With spaces removed, "41018307E5E5" gives readiness bytes
                // "07E5E5" from position 6.
                String this_reply= "41 01 83 07 E5 E5";
                this_reply = toolies.myReplace(this_reply," ","");

                if (((ListView) this.findViewById(R.id.ReadinessListView)).getCount() > 0) {
                    String[] empty_array2 = new String[0];
                    ArrayAdapter lineas2 = new ArrayAdapter<String>(this, R.layout.item_lv, empty_array2);
                    ((ListView) this.findViewById(R.id.ReadinessListView)).setAdapter(lineas2);
                    ((ListView) this.findViewById(R.id.ListView_Codes)).setAdapter(lineas2);
                }

                this.handle_readiness_codes(this_reply.substring(6));

                if ((Integer.parseInt(this_reply.substring(4, 6), 16) & 0x80) == 0x80)
                {
                }
                // The code count is the low seven bits of byte A: 0x83 & 0x7F = 3.
                int no_of_codes = (Integer.parseInt(this_reply.substring(4, 6), 16) & 0x7F);

                extraInfo.setText("Interface: ELM 327 v1.2a\n" + "Protocol: ISO 9141-2");

                // Canned 03 reply without ":", so the non-CAN branch below parses it.
                this_reply = "43 04 10 12 01 02 30\r\r>";
                this_reply = toolies.myReplace(this_reply," ","");

                Vector codes_rcvd = new Vector();
                codes_rcvd.removeAllElements();

                // note elm can be different than expected responses because of CAN and header on or off....
                if (this_reply.indexOf(":") != -1) //we know this is CAN as it contains a :
                {
                    String these_errors = toolies.grab_CAN_msg(this_reply);
                    // The CAN branch, used when the reply holds ":". The count at 2-4 bounds how
                    // many 4-digit codes are read from position 4 on.
                    if (these_errors.substring(0, 2).equals("43")) //embedded 43 !!!
                    {
                        int can_no_of_codes = Integer.parseInt(these_errors.substring(2, 4));
                        for (int i = 0; i < can_no_of_codes; i++) {
                            try {
                                String blankStr = "";
                                int nextEnd = (i + 1) * 4 + 4;
                                if ((nextEnd < (blankStr + these_errors + "1").length()) && (i < can_no_of_codes))
                                    codes_rcvd.addElement(toolies.pull_DTC_code(these_errors.substring((i + 1) * 4, (i + 1) * 4 + 4)));
                            } catch (Exception ignored) {
                                break;
                            }
                        }
                    }
                } else {
                    this_reply = toolies.myReplace(this_reply, "\n", "");
                    this_reply = toolies.myReplace(this_reply, ">", "");
                    int no_of_lines = toolies.count_items_in_Str(this_reply, "\r");
                    String[] obd_lines = toolies.Pull_line_into_array(this_reply, "\r", no_of_lines);
                    if (obd_lines != null) {
                        // For "43041012010230" the slots give "0410", "1201" and "0230". The first
                        // slot is added even when it is zero; the other two only when they are
                        // above zero.
                        for (int j = 0; j < no_of_lines; j++) {
                            String cur_reply = obd_lines[j];
                            int cur_len = cur_reply.length();
                            if (cur_len < 14)
                                cur_reply = toolies.padRight(cur_reply, 14, '0');
                            try {
                                codes_rcvd.addElement(toolies.pull_DTC_code(cur_reply.substring(2, 6)));
                                if (Integer.parseInt(cur_reply.substring(6, 10), 16) > 0)
                                    codes_rcvd.addElement(toolies.pull_DTC_code(cur_reply.substring(6, 10)));
                                if (Integer.parseInt(cur_reply.substring(10, 14), 16) > 0)
                                    codes_rcvd.addElement(toolies.pull_DTC_code(cur_reply.substring(10, 14)));
                            } catch (Exception ignored) {
                                break;
                            }
                        }
                    }
                }
                cur_codes = new String[codes_rcvd.size()];
                for (int k = 0; k < codes_rcvd.size(); k++) {
                    cur_codes[k] = (String) codes_rcvd.elementAt(k);
                }
                // A warning is shown when the parsed count differs from the count in byte A.
                if (codes_rcvd.size() != no_of_codes)
                    cur_status.setText("Codes read...but different no of codes recvd");
                break;
        }
        return true;
    }
    void do_pressed_back(){
        // Closes the zoomed list if it is showing, then finishes the activity.
        skip_msgs = true;
        ListView lv_codes_zoomed = (ListView) this.findViewById(R.id.ListView_CodesZoomed);
        if (lv_codes_zoomed.getVisibility() == View.VISIBLE)
            zoom_dtc(false);
        finish();
    }
    private void do_the_dtc() {
        // Each do_the_* entry resets the step to 0 and sets both g_cur_task, which drives the
        // layout, help and row format, and g_cur_mode, which picks the step machine.
        // setcurDiagsScreen reads g_cur_task, so the task must be set before it is called.
        BASE_next_step_idx = 0;
        globalVars.g_cur_task = Constants.LL_READ_CODES;
        globalVars.g_cur_mode = Constants.LL_READ_CODES;
        tmp_rcvBuffer = "";
        globalVars.g_obd_msg_state = Constants.S_SUCCESS;
        globalVars.g_this_delta = 3000;
        setcurDiagsScreen(globalVars.g_cur_task);
        String[] empty_array = new String[0];
        ArrayAdapter empty_adapter = new ArrayAdapter<String>(this, R.layout.item_lv, empty_array);
        ((ListView) this.findViewById(R.id.ReadinessListView)).setAdapter(empty_adapter);
        ((ListView) this.findViewById(R.id.ListView_Codes)).setAdapter(empty_adapter);
        cur_status_msg = "";
        tmp_rcvBuffer = "";
        this.setProgressBarIndeterminateVisibility(true);
        // When Bluetooth is BT_CONNECTED the current task continues directly. Any other status goes
        // through main.h_parentOBD(START_CUR_OP, "").
        if (globalVars.g_BT_cur_status == Constants.BT_CONNECTED)
            main.l_work_current_task("");
        else
            main.h_parentOBD(Constants.START_CUR_OP,"");
    }

    // No setcurDiagsScreen call here, so the current lists stay until step 1 empties them. The run
    // always starts through START_CUR_OP, even when Bluetooth is connected.
    private void do_the_clear_codes() {
        BASE_next_step_idx = 0;
        globalVars.g_cur_task = Constants.LL_CLEAR_CODES;
        globalVars.g_cur_mode = Constants.LL_CLEAR_CODES;
        tmp_rcvBuffer = "";
        globalVars.g_obd_msg_state = Constants.S_SUCCESS;
        main.h_parentOBD(Constants.START_CUR_OP,"");
    }
    private void do_the_pending_freeze() {
        BASE_next_step_idx = 0;
        globalVars.g_cur_task = Constants.LL_READ_PENDING_FREEZE;
        globalVars.g_cur_mode = Constants.LL_READ_PENDING_FREEZE;
        tmp_rcvBuffer = "";
        globalVars.g_obd_msg_state = Constants.S_SUCCESS;
        globalVars.g_this_delta = 3000;
        setcurDiagsScreen(globalVars.g_cur_task);
        cur_status_msg = "";
        tmp_rcvBuffer = "";
        if (globalVars.g_BT_cur_status == Constants.BT_CONNECTED)
            main.l_work_current_task("");
        else
            main.h_parentOBD(Constants.START_CUR_OP,"");
    }
    private void do_the_misfire() {
        test_IDs.clear();
        cur_log_idx = 0;
        // 0x14*8 is 160 (0xA0). The misfire run also clears the raw CAN data, the log and the
        // group header before starting.
        cur_pid = 0x14*8;
        cur_task_done = false;
        cur_CAN_raw_data = "";
        logText = "";
        prev_group = "";
        BASE_next_step_idx = 0;
        globalVars.g_cur_task = Constants.LL_READ_MISFIRE;
        globalVars.g_cur_mode = Constants.LL_READ_MISFIRE;
        tmp_rcvBuffer = "";
        globalVars.g_obd_msg_state = Constants.S_SUCCESS;
        globalVars.g_this_delta = 3000;
        setcurDiagsScreen(globalVars.g_cur_task);
        cur_status_msg = "";
        tmp_rcvBuffer = "";
        if (globalVars.g_BT_cur_status == Constants.BT_CONNECTED)
            main.l_work_current_task("");
        else
            main.h_parentOBD(Constants.START_CUR_OP,"");
    }
    private void do_the_O2_mode() {
        test_IDs.clear();
        cur_log_idx = 0;
        cur_pid = 0x14*8;
        cur_task_done = false;
        cur_CAN_raw_data = "";
        logText = "";
        prev_group = "";
        // The O2 run also resets g_retries, so its NODATA retry in step 1 is always available.
        globalVars.g_retries = 0;
        BASE_next_step_idx = 0;
        globalVars.g_cur_task = Constants.LL_O2_SENSOR_XTRA;
        globalVars.g_cur_mode = Constants.LL_O2_SENSOR_XTRA;
        tmp_rcvBuffer = "";
        globalVars.g_obd_msg_state = Constants.S_SUCCESS;
        globalVars.g_this_delta = 3000;
        setcurDiagsScreen(globalVars.g_cur_task);
        cur_status_msg = "";
        tmp_rcvBuffer = "";
        if (globalVars.g_BT_cur_status == Constants.BT_CONNECTED)
            main.l_work_current_task("");
        else
            main.h_parentOBD(Constants.START_CUR_OP,"");
    }

    private void do_the_vehInfo() {
        BASE_next_step_idx = 0;
        globalVars.g_cur_task = Constants.LL_READ_VEHICLE_INFO;
        globalVars.g_cur_mode = Constants.LL_READ_VEHICLE_INFO;
        tmp_rcvBuffer = "";
        globalVars.g_obd_msg_state = Constants.S_SUCCESS;
        globalVars.g_this_delta = 3000;
        cur_task_done = false;
        setcurDiagsScreen(globalVars.g_cur_task);
        cur_status_msg = "";
        tmp_rcvBuffer = "";
        if (globalVars.g_BT_cur_status == Constants.BT_CONNECTED)
            main.l_work_current_task("");
        else
            main.h_parentOBD(Constants.START_CUR_OP,"");
    }
    private void do_the_mode6() {
        test_IDs.clear();
        cur_log_idx = 0;
        cur_pid=0;
        cur_task_done = false;
        BASE_next_step_idx = 0;
        prev_group = "";
        globalVars.g_cur_task = Constants.LL_MODE_6;
        globalVars.g_cur_mode = Constants.LL_MODE_6;
        tmp_rcvBuffer = "";
        globalVars.g_obd_msg_state = Constants.S_SUCCESS;
        globalVars.g_this_delta = 3000;
        setcurDiagsScreen(globalVars.g_cur_task);
        cur_status_msg = "";
        tmp_rcvBuffer = "";
        if (globalVars.g_BT_cur_status == Constants.BT_CONNECTED)
            main.l_work_current_task("");
        else
            main.h_parentOBD(Constants.START_CUR_OP,"");
    }
    private void do_the_sharing() {
        // takeScreenshot returns the screenshot path, or "" when there is none. With "" a plain
        // text intent is shared instead of the image.
        String shotToShare = toolies.takeScreenshot(this);
        // API 11 and above use the content clipboard; older versions use the text clipboard. Both
        // get the full logText.
        if (Build.VERSION.SDK_INT >= 11)
        {
            //noinspection deprecation
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", logText);
            clipboard.setPrimaryClip(clip);
        }
        else
        {

            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(logText);
        }
        List<Intent> targetShareIntents = new ArrayList<Intent>();

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // One explicit send intent is built for each app that accepts text/plain. The first
        // becomes the chooser's base and the rest are offered as EXTRA_INITIAL_INTENTS.
        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfos.isEmpty()){
            System.out.println("Have package");
            for (ResolveInfo resInfo : resInfos) {
                String packageName = resInfo.activityInfo.packageName;
                Log.i("Package Name", packageName);
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                if (shotToShare.equals(""))
                {
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, "Text");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                }
                else {
                    File file = new File(shotToShare);
                    // The FileProvider authority depends on the app version. It must match the
                    // provider declared for that build, or getUriForFile throws.
                    String curProvider = "com.NorraDor.prod.fileprovider";
                    if (globalVars.g_curAppVersion == 0)
                        curProvider = "com.NorraDor.fileprovider";
                    else if (globalVars.g_curAppVersion == 1)
                        curProvider = "com.NorraDor.mode6.fileprovider";

                    Uri uri = FileProvider.getUriForFile(diags_n.this, curProvider, file);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                intent.setPackage(packageName);
                targetShareIntents.add(intent);
            }
            if (!targetShareIntents.isEmpty()) {
                System.out.println("Have Intent");
                Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Choose app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[targetShareIntents.size()]));
                startActivity(chooserIntent);
                Toast.makeText(diags_n.this, "PASTE cur contents from clipboard if not set automatically", Toast.LENGTH_LONG).show();
            }
            else {
                System.out.println("Do not Have Intent");
                Toast.makeText(diags_n.this, "Unable to load shared app(s)", Toast.LENGTH_LONG).show();
            }
        }
    }
    private void do_the_hybrid() {
        // Only CAN protocols are accepted. A blank protocol name (not yet detected) is let
        // through.
        if (!(globalVars.g_cur_obd_protocol.equals("")) && (globalVars.g_cur_obd_protocol.indexOf("CAN") == -1))
        {
            myMsgBox("Only CAN vehicles support this feature","OK");
            return;
        }
        hybrid_cmds.removeAllElements();
        // CAN receive addresses queried for the hybrid modules
        hybrid_cmds.add("AT CRA 03B");
        hybrid_cmds.add("AT CRA 3CB");
        hybrid_cmds.add("AT CRA 3CD");
        BASE_next_step_idx = 0;
        cur_CAN_idx = 0;
        globalVars.g_cur_task = Constants.LL_READ_HYBRID;
        globalVars.g_cur_mode = Constants.LL_READ_HYBRID;
        globalVars.g_this_delta = 3000;
        setcurDiagsScreen(globalVars.g_cur_task);
        cur_status_msg = "";
        tmp_rcvBuffer = "";
        if (globalVars.g_BT_cur_status == Constants.BT_CONNECTED)
            main.l_work_current_task("");
        else
            main.h_parentOBD(Constants.START_CUR_OP,"");
    }
    private void zoom_dtc(boolean zoom_in) {
        ListView lv_codes = (ListView) this.findViewById(R.id.ListView_Codes);
        ListView lv_codes_zoomed = (ListView) this.findViewById(R.id.ListView_CodesZoomed);
        if (zoom_in)
        {
            lv_codes.setVisibility(View.GONE);
            lv_codes_zoomed.setVisibility(View.VISIBLE);
        }
        else
        {
            lv_codes.setVisibility(View.VISIBLE);
            lv_codes_zoomed.setVisibility(View.GONE);
        }
    }
    private void setcurDiagsScreen(int for_this_mode) {
        // Empties all four lists and resets the counters, then shows the sections for
        // globalVars.g_cur_task. xlarge screens show both tables side by side, so there the tabs
        // are not toggled.
        android.widget.LinearLayout infoSection = (android.widget.LinearLayout) findViewById(R.id.new_info_section);
        LinearLayout codesSection = (LinearLayout) findViewById(R.id.codes_section);
        ListView lv_readiness = (ListView) this.findViewById(R.id.ReadinessListView);
        ListView lv_codes = (ListView) this.findViewById(R.id.ListView_Codes);
        ListView lv_codesZoomed = (ListView) this.findViewById(R.id.ListView_CodesZoomed);
        ListView lv_moreInfo = (ListView) this.findViewById(R.id.ListView_MoreInfo);
        TextView bottom_lbl = (TextView) this.findViewById(R.id.bottom_lbl);
        View top_divider = findViewById(R.id.top_divider);
        TextView tab_1 = (TextView) findViewById(R.id.tab_1);
        TextView tab_2 = (TextView) findViewById(R.id.tab_2);

        ImageView view1 = (ImageView) findViewById(R.id.diag_hlp);
        String[] empty_array = new String[0];
        ArrayAdapter empty_adapter = new ArrayAdapter<String>(this, R.layout.item_lv, empty_array);
        ((ListView) this.findViewById(R.id.ReadinessListView)).setAdapter(empty_adapter);
        ((ListView) this.findViewById(R.id.ListView_Codes)).setAdapter(empty_adapter);
        ((ListView) this.findViewById(R.id.ListView_CodesZoomed)).setAdapter(empty_adapter);
        ((ListView) this.findViewById(R.id.ListView_MoreInfo)).setAdapter(empty_adapter);
        no_of_codes=0;
        cur_status_msg = "";
        tmp_rcvBuffer = "";
        lv_codes.setVisibility(View.VISIBLE);
        lv_codesZoomed.setVisibility(View.GONE);
        codesSection.setVisibility(View.VISIBLE);
        if (globalVars.g_cur_task == Constants.LL_READ_PENDING_FREEZE) {
            myTitleBarSetText(cur_Title + " - Pending/Freeze");
            tab_1.setText("Pending");
            tab_2.setText("Freeze");
            tab_1.setBackgroundResource(R.drawable.upper_rounded_only_lit);
            tab_2.setBackgroundResource(R.drawable.upper_rounded_only);
            setCurTab(0);
            // On smaller screens pending/freeze shows the tab bar with the Pending tab selected.
            // xlarge keeps both tables visible.
            if (!toolies.getSizeName(getApplicationContext()).equals("xlarge"))
            {
                ((TableLayout) this.findViewById(R.id.second_lv)).setVisibility(View.GONE);
                ((TableLayout) this.findViewById(R.id.first_lv)).setVisibility(View.VISIBLE);
                this.findViewById(R.id.tabs).setVisibility(View.VISIBLE);
            }
            bottom_lbl.setText("Freeze Data:");
            lv_moreInfo.setVisibility(View.VISIBLE);
            lv_readiness.setVisibility(View.GONE);
            lv_codes.setVisibility(View.VISIBLE);
            infoSection.setVisibility(View.GONE);
        }
        else if ((globalVars.g_cur_task == Constants.LL_READ_VEHICLE_INFO))
        {
            myTitleBarSetText(cur_Title + " - Vehicle Info");
            if (toolies.getSizeName(getApplicationContext()).equals("xlarge")) {
                codesSection.setVisibility(View.GONE);
            }
            else
            {
                ((TableLayout) this.findViewById(R.id.second_lv)).setVisibility(View.VISIBLE);
                ((TableLayout) this.findViewById(R.id.first_lv)).setVisibility(View.GONE);
                this.findViewById(R.id.tabs).setVisibility(View.GONE);
            }
            bottom_lbl.setText("Vehicle Info:");
            if (toolies.getSizeName(getApplicationContext()).equals("xlarge")) {
                codesSection.setVisibility(View.GONE);
            }
            lv_moreInfo.setVisibility(View.VISIBLE);
            lv_readiness.setVisibility(View.GONE);
            lv_codes.setVisibility(View.GONE);
            infoSection.setVisibility(View.GONE);

        }
        else if ((globalVars.g_cur_task == Constants.LL_READ_MISFIRE))
        {
            myTitleBarSetText(cur_Title + " - Misfire");
            bottom_lbl.setText("Misfire Read:");
            if (toolies.getSizeName(getApplicationContext()).equals("xlarge")) {
                codesSection.setVisibility(View.GONE);
            }
            else
            {
                ((TableLayout) this.findViewById(R.id.second_lv)).setVisibility(View.VISIBLE);
                ((TableLayout) this.findViewById(R.id.first_lv)).setVisibility(View.GONE);
                this.findViewById(R.id.tabs).setVisibility(View.GONE);
            }

            lv_moreInfo.setVisibility(View.VISIBLE);
            lv_readiness.setVisibility(View.GONE);
            lv_codes.setVisibility(View.GONE);
            infoSection.setVisibility(View.GONE);
        }
        else if ((globalVars.g_cur_task == Constants.LL_O2_SENSOR_XTRA))
        {
            myTitleBarSetText(cur_Title + " - O2 Test Results");
            bottom_lbl.setText("O2 monitoring test Results:");
            if (toolies.getSizeName(getApplicationContext()).equals("xlarge")) {
                codesSection.setVisibility(View.GONE);
            }
            else
            {
                this.findViewById(R.id.tabs).setVisibility(View.GONE);
                ((TableLayout) this.findViewById(R.id.second_lv)).setVisibility(View.VISIBLE);
                ((TableLayout) this.findViewById(R.id.first_lv)).setVisibility(View.GONE);
            }

            lv_moreInfo.setVisibility(View.VISIBLE);
            lv_readiness.setVisibility(View.GONE);
            lv_codes.setVisibility(View.GONE);
            infoSection.setVisibility(View.GONE);
        }
        else if ((globalVars.g_cur_task == Constants.LL_MODE_6) || (globalVars.g_cur_task == Constants.LL_READ_HYBRID))
        {
            if (globalVars.g_cur_task == Constants.LL_MODE_6)
                myTitleBarSetText(cur_Title + " - Mode 6");
            else
                myTitleBarSetText(cur_Title + " - Read Hybrid Data");

            bottom_lbl.setText("Mode 6 Data:");
            if (globalVars.g_cur_task == Constants.LL_READ_HYBRID)
                bottom_lbl.setText("Hybrid Reading:");
            if (toolies.getSizeName(getApplicationContext()).equals("xlarge")) {
                codesSection.setVisibility(View.GONE);
            }
            else
            {
                this.findViewById(R.id.tabs).setVisibility(View.GONE);
                ((TableLayout) this.findViewById(R.id.second_lv)).setVisibility(View.VISIBLE);
                ((TableLayout) this.findViewById(R.id.first_lv)).setVisibility(View.GONE);
            }

            lv_moreInfo.setVisibility(View.VISIBLE);
            lv_readiness.setVisibility(View.GONE);
            lv_codes.setVisibility(View.GONE);
            infoSection.setVisibility(View.GONE);
        }
        else
        {
            myTitleBarSetText(cur_Title + " - Read DTC");
            tab_1.setText("DTC");
            tab_2.setText("Flags");
            tab_1.setBackgroundResource(R.drawable.upper_rounded_only_lit);
            tab_2.setBackgroundResource(R.drawable.upper_rounded_only);
            setCurTab(0);

            bottom_lbl.setText("Readiness Flags:");
            if (!toolies.getSizeName(getApplicationContext()).equals("xlarge")) {
                this.findViewById(R.id.tabs).setVisibility(View.VISIBLE);
                ((TableLayout) this.findViewById(R.id.second_lv)).setVisibility(View.GONE);
                ((TableLayout) this.findViewById(R.id.first_lv)).setVisibility(View.VISIBLE);
            }
            codesSection.setVisibility(View.VISIBLE);
            lv_moreInfo.setVisibility(View.GONE);
            lv_readiness.setVisibility(View.VISIBLE);
            lv_codes.setVisibility(View.VISIBLE);
            // The info section is hidden whenever landscape orientation is requested.
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                infoSection.setVisibility(View.VISIBLE);
        }
    }
	
	@Override
	public void pop_help () {
		// Shows the help text for the current task, with a general diagnostics text for any other
		// task.
		Dialog poppy = new Dialog(this,R.style.poppy_2);
		poppy.setContentView(R.layout.custom_dialog);
	    
	    String cur_html_text;
	    TextView title_lbl = (TextView) poppy.findViewById(R.id.poppy_title);
	    if (globalVars.g_cur_task == Constants.LL_READ_CODES) {
	    	cur_html_text = getResources().getString(R.string.HLP_READ_DTC);
			title_lbl.setText("Read DTC(s)");
	    } else 	if (globalVars.g_cur_task == Constants.LL_READ_PENDING_FREEZE) {
	    	cur_html_text = getResources().getString(R.string.HLP_PENDING_FREEZE);
			title_lbl.setText("Pending/Freeze");
	    } else 	if (globalVars.g_cur_task == Constants.LL_READ_MISFIRE) {
	    	cur_html_text = getResources().getString(R.string.HLP_MISFIRE);
			title_lbl.setText("Misfire");
	    } else if (globalVars.g_cur_task == Constants.LL_MODE_6) {
	    	cur_html_text = getResources().getString(R.string.HLP_MODE6);
			title_lbl.setText("Mode 6");
	    }	else if (globalVars.g_cur_task == Constants.LL_O2_SENSOR_XTRA) {
	    	cur_html_text = getResources().getString(R.string.HLP_SENSOR_TESTS);
			title_lbl.setText("O2 sensor ");
	    }	else if (globalVars.g_cur_task == Constants.LL_READ_VEHICLE_INFO) {
	    	cur_html_text = getResources().getString(R.string.HLP_VEHICLE_INFO);
			title_lbl.setText("Veh. Info");
	    }	else {
	    	cur_html_text = getResources().getString(R.string.HLP_DIAGS);
			title_lbl.setText("Diags");
	    }
        poppy.setCancelable(false);

 
		WebView cur_text = (WebView) poppy.findViewById(R.id.texty);
		// loadData with a null encoding. The help resources are HTML strings.
		cur_text.loadData(cur_html_text,"text/html",null);
		
		
		Button ok_btn = (Button) poppy.findViewById(R.id.ok_btn);
		ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
			  poppy.dismiss();
			}
		});
		poppy.show();
	
		
	}
	
	private void clear_listView(ListView this_lv) {
		String[] empty_array = new String[0];
		ArrayAdapter<String> empty_adapter = new ArrayAdapter<>(this,R.layout.item_lv,empty_array);
		this_lv.setAdapter(empty_adapter);
		return;
	}
	
	@Override
	public void update_GUI(final int this_gui_idx, final Object this_val) {
	    // Posts to the main-looper handler, so it can be called from any thread. Indexes not
	    // listed below are ignored.
	    final Object f_this_val = this_val;
	    final int f_this_gui_idx = this_gui_idx;
	    guiHandler.post(new Runnable() {
	        @Override
	        public void run() {
	            if (f_this_gui_idx == Constants.UPDATE_STATUS ) {
	                cur_status.setText((String)f_this_val);
	            } else if (f_this_gui_idx == Constants.UPDATE_XTRA_INFO ) {
                	extraInfo.setText((String)f_this_val);
	            } else if (f_this_gui_idx == Constants.UPDATE_TOAST) {
	                Toast.makeText(getApplicationContext(), (String)f_this_val, Toast.LENGTH_LONG).show();
	            }  else if (f_this_gui_idx == Constants.UPDATE_MSGBOX) {
	                toolies.myMsgBox((String) f_this_val,"OK");
	            }  else if (f_this_gui_idx == Constants.UPDATE_SPINNYTXT) {
	                spinnyTxt.setText((String)f_this_val);
	            } else if (f_this_gui_idx == Constants.SHOW_PROGRESS_DIALOG) {
                    showProgressDialog((String)f_this_val);
                } else if (f_this_gui_idx == Constants.UPDATE_PROGRESS_DIALOG) {
                    updateProgressDialog((String)f_this_val);               	
                }                      
	        }
	    });
	}			

    // Keeps the caller's list as is and draws one code row per entry.
    private class DTCItemsAdapter extends BaseAdapter {

        private ArrayList<dtcItem> items;


        /**
         * Constructor
         * @param context
         * @param textViewResourceId
         * @param objects
         */
        public DTCItemsAdapter(Context context, int textViewResourceId,
                ArrayList<dtcItem> objects) {
            this.items = objects;
        }

        /**
         * Here's what the app invokes to compute the number of rows the ListView will 
         * have. Remember, the array can change dynamically as the app does things.
         */
        @Override    
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressWarnings("deprecation")
		@Override    
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A new view is inflated only when no recycled view is given. The check, avatar and
            // arrow icons are hidden on every bind.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_dtc_lv,null);
            }
            dtcItem curElt = items.get(position);
            if (curElt != null) {
                TextView name  = (TextView) v.findViewById(R.id.dtc_code);
              
                TextView  desc = (TextView) v.findViewById(R.id.dtc_desc);
                TextView  type = (TextView) v.findViewById(R.id.dtc_type);
                ImageView  checked_icon = (ImageView) v.findViewById(R.id.checked);
                checked_icon.setVisibility(View.GONE);
                ImageView  curAvatar = (ImageView) v.findViewById(R.id.dtc_avatar);
                curAvatar.setVisibility(View.GONE);
                ImageView  curFlecha = (ImageView) v.findViewById(R.id.select_detail);
                curFlecha.setVisibility(View.GONE);
                name.setText(curElt.getDtcCode());
                desc.setText(curElt.getDtcDesc());
                type.setText(curElt.getDtcType());
              
            }

            return v;
        }
    }    
   
    // One row of the code list. A header row has empty code and description and the ECU text in
    // dtc_type.
    public class dtcItem {
    	
        private String dtc_code;
        private String dtcId;
        private boolean checked;
        private String dtc_desc;
        private String dtc_type;

        /**
         * The argument order is dtcId first, then code. The callers pass the code for both.
         */
        public dtcItem(String  dtcId,String dtc_code,String dtc_desc,String dtc_type, boolean checked) {
            this.dtc_code = dtc_code;
            this.dtcId = dtcId;
            this.checked = checked;
            this.dtc_desc = dtc_desc;
            this.dtc_type = dtc_type;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setDtcCode(String code){
            this.dtc_code = code;
        }
        
        public void setDtcId(String dtcId){
            this.dtcId = dtcId;
        }
        
        public String getDtcCode(){
            return dtc_code;
        }
        
        public String getDtcDesc(){
            return dtc_desc;
        }

        public String getDtcType() {return  dtc_type;}
        
        public String getdtcId(){
            return dtcId;
        }
        
        public void toggle() {
            checked = !checked;
        }
    }      
    // One row of the info list. info_top is the header ("INVISIBLE" hides it). info_main is
    // "|"-joined, with the shown text first. info_bottom is the bottom text, and the adapter
    // replaces it with the rendered result HTML. info_xtra_data is the "|"-joined gauge data.
    public class infoItem {
        private String info_top;
        private String info_main;
        private String info_bottom;
        private String info_xtra_data;
        private boolean checked;

        public infoItem(String info_top,String info_main,String info_bottom, String info_xtra,boolean checked) {
            this.info_top = info_top;
            this.info_main = info_main;
            this.info_bottom = info_bottom;
            this.info_xtra_data = info_xtra;
            this.checked = checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setInfoTop(String top){
            this.info_top = top;
        }
        public String getInfoTop(){
            return info_top;
        }

        public void setInfoMain(String main){
            this.info_main = main;
        }
        public String getInfoMain(){
            return info_main;
        }

        public String getInfoBottom(){
            return info_bottom;
        }

        public void setInfoBottom(String main){
            this.info_bottom = main;
        }

        public String getXtraData() {return info_xtra_data;}

        public void toggle() {
            checked = !checked;
        }
    }
    /**
     * Holds the caller's list and draws info rows. For mode 6, misfire and O2 it also renders the test
     * result and a gauge.
     */
    private class infoItemsAdapter extends BaseAdapter {

        private ArrayList<diags_n.infoItem> items;

        /**
         * Constructor
         * @param context
         * @param textViewResourceId
         * @param objects
         */
        public infoItemsAdapter(Context context, int textViewResourceId,
                                ArrayList<diags_n.infoItem> objects) {
            this.items = objects;
        }

        /**
         * Here's what the app invokes to compute the number of rows the ListView will 
         * have. Remember, the array can change dynamically as the app does things.
         */
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Mode 6, misfire and O2 inflate the layout with the result WebView and the gauge. The
                // choice is made only when a new view is inflated.
                if ((globalVars.g_cur_mode == Constants.LL_MODE_6) ||
                    (globalVars.g_cur_mode == Constants.LL_READ_MISFIRE)  ||
                    (globalVars.g_cur_mode == Constants.LL_O2_SENSOR_XTRA)) {
                    v = vi.inflate(R.layout.item_lv_info_mode6,null);
                } else
                    v = vi.inflate(R.layout.item_lv_info,null);
            }
            infoItem curElt = items.get(position);
            if (curElt != null) {

                TextView topInfo = (TextView) v.findViewById(R.id.dtc_type);
                TextView mainInfo  = (TextView) v.findViewById(R.id.dtc_code);
                // Only the text before the first "|" is shown. main_items[1], when present, holds
                // Passed or FAILED and picks the marker.
                String[] main_items = curElt.info_main.split("\\|");
                TextView  bottomInfo = (TextView) v.findViewById(R.id.dtc_description);
                TextView explain_marker = (TextView) v.findViewById(R.id.explain_marker);
                TableRow  topInfo_tr = (TableRow) v.findViewById(R.id.dtc_type_back);
                // Only some row layouts have the header row, hence the null check.
                if (null != topInfo_tr ) {
                    if (curElt.info_top.equals("INVISIBLE")) {
                        topInfo_tr.setVisibility(View.GONE);
                    }
                    else
                        topInfo_tr.setVisibility(View.VISIBLE);
                }

                topInfo.setText(curElt.info_top);
                mainInfo.setText( main_items[0]);

                bottomInfo.setText(curElt.info_bottom);
                if ((globalVars.g_cur_mode == Constants.LL_MODE_6) || (globalVars.g_cur_mode == Constants.LL_READ_MISFIRE) ||
                    (globalVars.g_cur_mode == Constants.LL_O2_SENSOR_XTRA)) {
                    WebView mode6Info = (WebView) v.findViewById(R.id.mode6_info);
                    String xtra_data = curElt.info_xtra_data;
                    String[] results = xtra_data.split("\\|");
                    if (results.length > 0) {
                        // An empty header, as in later rows of the same OBDMID, hides the header
                        // text.
                        if (curElt.info_top.equals("")) {
                            topInfo.setVisibility(View.GONE);
                        } else
                            topInfo.setVisibility(View.VISIBLE);
                        try {

                            topInfo.setText(curElt.info_top);
                            boolean non_can_max = false;
                            // Non-CAN data is "limit|value|max" or "limit|value|min". CAN data has
                            // a number in the third field, so "20|30|40" parses as min 20, value
                            // 30, max 40.
                            boolean non_can = 	(results[2].equals("max") || results[2].equals("min"));
                            double min = toolies.myParseDouble (results[0].trim());
                            double val = toolies.myParseDouble (results[1].trim());
                            double max;
                            if (non_can)
                            {
                                max = min;
                                non_can_max = results[2].equals("max");
                                // non_can_max indicates that we have a max. We have to use the max val (min) to calculate the gauge position.
                            } else
                                max = toolies.myParseDouble (results[2].trim());

                            bottomInfo.setVisibility(View.GONE);
                            mode6Info.setVisibility(View.VISIBLE);
                            String testy;
                            ImageView curMarker = (ImageView) v.findViewById(R.id.pass_fail_chk);
                            // Green unless the status field holds FAILED, which also swaps the
                            // marker icon.
                            String curColor = "#3ddf00";
                            if (main_items.length > 1) {
                                if (main_items[1].indexOf("FAILED") != -1 ) {
                                    curColor = "red";
                                    Bitmap this_pic = BitmapFactory.decodeResource( getResources(), R.drawable.not_ok);
                                    curMarker.setImageBitmap(this_pic);
                                } else {
                                    Bitmap this_pic = BitmapFactory.decodeResource( getResources(),R.drawable.ok_picy);
                                    curMarker.setImageBitmap(this_pic);
                                }
                            }
                            String units = "N/A";
                            if (results.length > 3)
                                units = results[3];
                            // Non-CAN rows show only the value and unit. CAN rows also show max
                            // and min.
                            if (non_can)  {
                                testy = getResources().getString(R.string.LL_MODE6_RESULT,
                                        curColor,
                                        toolies.myFormat_4_screen (val),
                                        "",
                                        units,
                                        "");
                            } else {
                                testy = getResources().getString(R.string.LL_MODE6_RESULT,
                                        curColor,
                                        toolies.myFormat_4_screen(val),
                                        toolies.myFormat_4_screen(max),
                                        units,
                                        toolies.myFormat_4_screen(min));
                            }
                            // 0x000000 has alpha 0, so the WebView background is transparent.
                            mode6Info.setBackgroundColor(0x000000);
                            mode6Info.loadDataWithBaseURL(null, testy, "text/html", "UTF-8", null);
                            // The rendered HTML is stored back into the row for the O2 hint popup.
                            curElt.info_bottom = testy;
                            // At density 1 the gauge runs from x 10 to 110. With min 20, max 40
                            // and value 30: min - (max - min) / 2 is 10, (30 - 10) * 100 / 40 =
                            // 50, so the bar ends at 60, the midpoint. Min maps to 35 and max to
                            // 85.
                            int start_x = (int) (10.0f * escala);
                            int end_x = (int) (110.0f * escala);
                            double cur_gauge_val = start_x;
                            // With equal limits the scale is 100 / (2 * min). A value equal to min
                            // ends at 60, and twice min reaches 110.
                            if (max == min)
                                cur_gauge_val += (((end_x - start_x) / (2 * min))) * val;    // straight line logic
                            else
                                cur_gauge_val += (val - (min - ((max - min) / 2))) * ((end_x - start_x)/(2.0* (max - min)));
                            if (cur_gauge_val > end_x) // reached max
                                cur_gauge_val = end_x;
                            if (cur_gauge_val < start_x) // reached min
                                cur_gauge_val = start_x;
                            ImageView curGauge = (ImageView) v.findViewById(R.id.mode6_range);
                            Paint my_paint = new Paint();
                            my_paint.setColor(0xFFFFFFFF);
                            my_paint.setTextSize(12 * escala);
                            Bitmap picy2 = BitmapFactory.decodeResource(getResources(), R.drawable.mode6_range);
                            Bitmap outy = Bitmap.createBitmap(picy2.getWidth(), picy2.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas my_canvas = new Canvas(outy);
                            Rect rect_base = new Rect(0, 0, picy2.getWidth(), picy2.getHeight());
                            my_canvas.drawBitmap(picy2, rect_base, rect_base, null);
                            my_canvas.drawLine(start_x, 20 * escala, end_x, 20 * escala, my_paint);
                            // range_step is 25 at density 1, so the ticks sit at 10, 35, 60, 85
                            // and 110. "Min" and "Max" label ticks 1 and 3, which the mapping
                            // above puts at min and max; "Val" labels the middle tick when the
                            // limits are equal.
                            int range_step = (end_x - start_x) / 4;
                            for (int i = 0; i <= 4; i++) {
                                my_canvas.drawLine(i * range_step + (10 * escala), 20 * escala, i * range_step + (10 * escala), 25 * escala, my_paint);
                                if (max == min) {
                                    if (i == 2) {
                                        my_canvas.drawText("Val", i * range_step + (10 * escala) - (5 * escala), 16 * escala, my_paint);
                                    }
                                } else {
                                    if (i == 1) {
                                        my_canvas.drawText("Min", i * range_step + (10 * escala) - (5 * escala), 16 * escala, my_paint);
                                    } else if (i == 3) {
                                        my_canvas.drawText("Max", i * range_step + (10 * escala) - (5 * escala), 16 * escala, my_paint);
                                    }
                                }
                            }
                            // A value above max whose bar ends less than 2 px past the Max tick,
                            // or above min and less than 2 px past the Min tick, is drawn 2 px
                            // longer.
                            if ((val > max) && (((cur_gauge_val-(start_x + (range_step*3)))<2.0)))
                                cur_gauge_val += 2.0;
                            else if ((val > min) && ((cur_gauge_val-(start_x + range_step)) < 2.0)) {
                                cur_gauge_val+=2.0; // just slightly
                            }
                            // A two-limit test counts as CAN data.
                            my_paint =  work_out_bar_color(val,max,min,!non_can,non_can_max,(globalVars.g_cur_mode == Constants.LL_READ_MISFIRE));
                            my_canvas.drawRect(start_x, 25 * escala, (float) cur_gauge_val, 32 * escala, my_paint);
                            curGauge.setImageBitmap(outy);
                            curGauge.invalidate();
                        } catch (Exception e) {
                            // Any parse or drawing error is only logged, and the row keeps
                            // whatever the inflated or recycled view already showed.
                            Log.d("NorraDor_prod:Diags", "getView(adapter):mode6" + curElt.info_main);
                        }
                        if (globalVars.g_cur_mode != Constants.LL_O2_SENSOR_XTRA )
                            explain_marker.setVisibility(View.GONE);
                        else
                            explain_marker.setVisibility(View.VISIBLE);
                    }
                } else  {
                    // Other modes hide the gauge. Only the "PIDS Supported:" row shows the hint
                    // marker.
                    ImageView  curGauge = (ImageView) v.findViewById(R.id.mode6_range);
                    curGauge.setVisibility(View.GONE);
                    if (curElt.info_top.equals("PIDS Supported:"))
                        explain_marker.setVisibility(View.VISIBLE);  // to show the hint
                    else
                        explain_marker.setVisibility(View.GONE);
                }

                // Rows marked checked (a failed test) get orange-red bottom text. Other rows get
                // white main text and grey-green bottom text.
                if (curElt.checked)
                    bottomInfo.setTextColor(0xFFFF4000);
                else {
                    mainInfo.setTextColor (Color.WHITE);
                    bottomInfo.setTextColor (0xFFAFC8C7);
                }
            }

            return v;
        }
        /**
         * Picks red, yellow or green for the gauge bar. Yellow is a marginal pass and appears only
         * when the preference for it is on.
         */
        private Paint work_out_bar_color(double this_val,double max,double min,boolean is_CAN,boolean non_can_max,boolean is_misfire) {
            Paint my_paint  = new Paint();
            my_paint.setColor(Color.RED);
            double mode6_threshold = 0.25;
            boolean show_marginal_pass;
            SharedPreferences ll_preferences = getSharedPreferences("NorraDor_settings", MODE_PRIVATE);
            // The mode 06 margin is a percentage preference divided by 100, 25 by default, so
            // 0.25. parseInt throws on a value that is not a number.
            show_marginal_pass  = (ll_preferences.getInt("Mode6_marginal_pass",0)==1) && !is_misfire ;
            if (show_marginal_pass)
                mode6_threshold = Integer.parseInt(ll_preferences.getString("Mode6_marginal_threshold", "25")) / 100.0;
            if (is_misfire) {
                // Misfire uses an absolute margin instead: 50 by default, or its own preference
                // value when its marginal preference is on.
                mode6_threshold = 50.0;
                show_marginal_pass = (ll_preferences.getInt("Misfire_marginal_pass",0)==1) && is_misfire ;
                if (show_marginal_pass)
                    mode6_threshold = Integer.parseInt(ll_preferences.getString("Misfire_marginal_threshold", "25"));
            }
            if (!is_CAN)  {
                // if nc && max then must lower than boundary
                if (non_can_max) {
                    // With a max of 100 and a margin of 0.25: 120 is red, 80 is yellow (above 75)
                    // and 70 is green.
                    if (this_val > max)
                        my_paint.setColor(Color.RED);
                    else if ((show_marginal_pass) && (this_val > ((1.0 - mode6_threshold) * max)))
                        my_paint.setColor(Color.YELLOW);
                    else
                        my_paint.setColor(Color.GREEN);
                } else  {   // min is valid
                    if (this_val <  min)
                        my_paint.setColor(Color.RED);
                    else if ((show_marginal_pass) && (this_val < ((1.0 + mode6_threshold) * min)))
                        my_paint.setColor(Color.YELLOW);
                    else
                        my_paint.setColor(Color.GREEN);
                }
            } else { // is CAN so has max,min
                // Equal limits use max as the range, so the margin is a fraction of that limit.
                double range = max - min;
                if (max == min)
                    range = max;
                if (is_misfire) {
                    // misfire data: the marginal band is measured from min
                    if ((this_val < min) || (this_val > max))
                        my_paint.setColor(Color.RED);
                    else if ((show_marginal_pass) && (this_val > (min + mode6_threshold)))
                        my_paint.setColor(Color.YELLOW);
                    else
                        my_paint.setColor(Color.GREEN);
                }  else {
                    // With min 0, max 100 and a margin of 0.25, values under 25 or over 75 are
                    // yellow, 50 is green, and anything outside 0-100 is red.
                    if ((this_val > max) || (this_val < min))
                        my_paint.setColor(Color.RED);
                    else if ((show_marginal_pass) && ((this_val < (min + (range * mode6_threshold))) || (this_val > max - (range * mode6_threshold))))
                        my_paint.setColor(Color.YELLOW);
                    else
                        my_paint.setColor(Color.GREEN);
                }
            }
            return my_paint;
        }
    }
}// end Class
