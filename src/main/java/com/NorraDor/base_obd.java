/*
 * A base Activity that drives an OBD interface through numbered steps, and also runs the progress
 * dialogs, status-bar notices, Bluetooth prompts and the PID list that all its screens share. Each
 * connect step sets BASE_next_step_idx, marks the link as waiting and sends one AT or OBD command
 * through main.h_parentOBD_n, then returns. The reply comes back on obd_TxHandler as
 * DO_CURRENT_TASK and is stored in BASE_cur_reply_cp. It is then handed to work_current_task,
 * which is empty here and has to route it back to the right step. The connect sequence resets the
 * interface, reads its ID and protocol, then runs l_inner_process_pid_support, which groups the
 * supported PIDs per ECU header into BASE_p_workItems and then BASE_pid_available_list. Static
 * fields are shared by every instance, and each dialog change is posted through handler so that it
 * runs on the main thread.
 */
package com.NorraDor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class base_obd extends Activity {
	/**
	 * Set true only by step 501 of either connect sequence, once the interface answers and the PID
	 * list is stored; nothing in this class sets it back to false.
	 */
	public static boolean				BASE_connected_2_LL_interface		= false;

	private static final boolean			D					= true;
	public static final int					DRAW_TITLE_PROGRESS					= 74;
	private static final String				TAG					= "NorraDor_prod:Diags";
	public static final int					UPDATE_TOAST						= 68;

	/**
	 * Static, so it outlives any one screen. Each entry is a map with a "header" key (the ECU's
	 * reply header) and a "pidSet" key (pipe-joined hex PIDs). It is replaced by a copy of
	 * BASE_p_workItems once the PID query ends, and step 501 saves it as JSON.
	 */
	public static ArrayList<HashMap<String, String>>	BASE_pid_available_list	= new ArrayList<HashMap<String, String>>();

	/**
	 * Do the progress dialogs
	 */
	protected static ProgressDialog			dialog;

	private static Constants				_misConstants		= Constants.getSingletonObject();

	/**
	 * Static and reassigned on every onCreate, so messages sent through h_callChildMethod reach
	 * the handler of the most recently created instance.
	 */
	private static Handler					obd_TxHandler;

	/**
	 * Sends a message to the obd_TxHandler
	 * 
	 * @param this_op
	 * @param this_idx
	 * @param this_msg
	 */
	public static void h_callChildMethod(int this_op, int this_idx,
			String this_msg) {
		// what carries the op code, obj the text and arg1 the index. The handler reads obj as a
		// String for most ops and uses arg1 only for REQUEST_UPDATE_GUI, where it picks the GUI
		// target.
		Message myMsg = Message.obtain();
		myMsg.what = this_op;
		myMsg.obj = this_msg;
		myMsg.arg1 = this_idx;
		System.out.println("h_callChildMethod::diags DEBuGGY this_message="
				+ this_msg);
		// obd_TxHandler is assigned only in onCreate, so at least one instance must have been
		// created before this is called.
		obd_TxHandler.sendMessage(myMsg);
	}

	/**
	 * Passes the command on with SEND_OBD_CMD_BT, together with the reply text the caller waits
	 * for (a pipe list such as "OK|ELM", or null) and the header flag. The reply comes back
	 * through obd_TxHandler and is not returned here.
	 */
	private void sendOBDMessage_n(String message, String expectedReply,
			boolean msg_hasHdrs) {
		System.out
				.println("obdbase::sendOBDMessage_n::DEBGGY this_message="
						+ message);
		main.h_parentOBD_n(Constants.SEND_OBD_CMD_BT, message, expectedReply, msg_hasHdrs);
	}

	/**
	 * Appends to the instance's StringBuffer, which is separate from buffyLog used by
	 * append_2_log.
	 */
	private void appendString(String string) {
		buffer.append(string);
	}

	private StringBuffer					buffer				= new StringBuffer();

	/**
	 * The connect step that should handle the next reply. Each step sets it just before sending,
	 * so a reply is always matched with the step that asked for it.
	 */
	public int								BASE_next_step_idx;
	public boolean							BASE_obd_got_focus	= false;
	public String							BASE_cur_bg_msg		= "";
	/**
	 * The last reply handed in by DO_CURRENT_TASK. Exactly "~" is handled everywhere as a
	 * time-out, and any "?" in it counts as not understood.
	 */
	public String							BASE_cur_reply_cp	= "";

	/**
	 * The latest progress text. The cancel listener reads it when the user cancels, so a cancel
	 * reports the newest message, not the one the dialog was opened with.
	 */
	public String							BASE_cur_progress_txt	= "";
	
	/**
	 * Working list built by l_inner_process_pid_support: one map per ECU header, holding "header"
	 * and a pipe-joined "pidSet".
	 */
	public ArrayList<HashMap<String, String>>	BASE_p_workItems					= new ArrayList<HashMap<String, String>>();		

	private String							curProgressMsg	= "";
	/**
	 * Built while the Activity is being constructed, on the main thread, so runnables posted to it
	 * touch views on the UI thread whatever thread calls the dialog helpers.
	 */
	protected Handler						handler							= new Handler();

	// Intent request codes
	private static final int				REQUEST_CONNECT_DEVICE	= 1;
	private static final int				REQUEST_ENABLE_BT		= 2;
	private static final int				REQ_PULL_DOWN_MENU		= 3;

	protected String						cur_cmd					= "";

	protected String						cur_status_msg			= "", cur_Title = "Diags";

	public boolean							BASE_do_the_log			= false;
	String									cur_log_file_name		= "";
	StringBuilder							buffyLog				= new StringBuilder();
	protected String						tmp_rcvBuffer			= "";

	String[]								cur_info_item;
	int										cur_pid;
	ListView								lv_info;

	/**
	 * Returned by onRetainNonConfigurationInstance, so it survives a configuration change such as
	 * rotation.
	 */
	Vector									cur_info_items			= new Vector();
	/**
	 * Filled by nhandle_avail_pids with 32 entries per call, as "0"/"1" strings, in step with
	 * pid_cur_labels; nothing here clears either vector.
	 */
	Vector									pid_cur_flags			= new Vector();
	Vector									pid_cur_labels			= new Vector();
	Vector									test_IDs				= new Vector();
	int										cur_pid_set				= 0;

	TextView								BASE_obd_stat			= null;

	private String							progress_msg			= "";

	private boolean							isCustomTitleSupported	= false;

	/**
	 * Helper built around this Activity; every parse, resource lookup and sound call in this class
	 * goes through it.
	 */
	obd_module								toolies					= new obd_module(this);

	String									cur_interface			= "";
	String									cur_protocol			= "";

	private globalVars						_misGlobals				= globalVars
																			.getSingletonObject();

	public String							BASE_p_cur_FRAME					= "";
	public int								BASE_p_inner_cur_task;
	public int								BASE_p_next_step_inner;
	public String							p_cur_PID;

	/**
	 * Start index of the current block of 32 PIDs (0, 32, 64, ...). It is reset to 0 by step 0 of
	 * the PID query and advanced by 32 after each reply.
	 */
	private int								p_cur_pid_idx			= -1;
	/**
	 * Uptime in milliseconds stamped each time the state is set to waiting, as the reference point
	 * for a reply timer.
	 */
	long									startTimerRef			= 0;


	/**
	 * Set when BACK is pressed; nothing in this class reads it.
	 */
	private boolean							skip_msgs				= false;

	boolean									working_pull_down_menu	= false;


	private AudioManager	mAudioManager;
	private ToneGenerator	mToneGenerator;

	private Thread.UncaughtExceptionHandler defaultUEH;

	/*
	 * stop the OBD service before leaving on an uncaught exception
	 */
	private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		// Stops the shared OBD service, if one exists, before the process exits with status 2.
		public void uncaughtException(Thread thread, Throwable ex) {
			if (globalVars.mOBDService != null)
				globalVars.mOBDService.stop();
			System.exit(2);
			defaultUEH.uncaughtException(thread, ex);
		}
	};


	/**
	 * Opens the single shared dialog the first time, or just swaps its message if one is already
	 * open, so repeated calls never stack dialogs.
	 */
	protected void showProgressDialog(String this_msg) {
		// kept so that the cancel listener can pass it on
		final String f_this_msg = this_msg;
		BASE_cur_progress_txt = this_msg;
		handler.post(new Runnable() {
			public void run() {
				if (dialog == null) {
					// The screen is kept on for as long as the dialog is shown; hideProgressDialog
					// clears the flag again.
					getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					dialog = ProgressDialog.show(base_obd.this, "", f_this_msg,
							true);
					dialog.setCancelable(true);
					// Cancelling with BACK sends BT_CONNECT_CANCELLED to main with the latest
					// progress text.
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							main.h_parentOBD(Constants.BT_CONNECT_CANCELLED, BASE_cur_progress_txt);
						}
					});
				} else {
					dialog.setMessage(f_this_msg);
				}
			}
		});
	}

	/**
	 * Only changes the text when a dialog is open. The text is still saved in
	 * BASE_cur_progress_txt, so a later cancel reports it.
	 */
	protected void updateProgressDialog(String this_msg) {
		final String f_this_msg = this_msg;
		BASE_cur_progress_txt = this_msg;
		handler.post(new Runnable() {
			public void run() {
				if (dialog != null)
					dialog.setMessage(f_this_msg);
			}
		});
	}

	/**
	 * Does nothing if the subclass never set BASE_obd_stat.
	 */
	protected void updateOBDStatus(String this_msg) {
		// post it to the local textView
		final String f_this_msg = this_msg;
		handler.post(new Runnable() {
			public void run() {
				if (BASE_obd_stat != null)
					BASE_obd_stat.setText(f_this_msg);
			}
		});
	}

	/**
	 * Nulling the static dialog lets the next showProgressDialog build a fresh one, not reuse a
	 * dismissed one.
	 */
	protected void hideProgressDialog() {
		handler.post(new Runnable() {
			public void run() {
				if (dialog != null) {
					getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					dialog.dismiss();
					dialog = null;
				}
			}
		});
	}

	/*
	 * if successful, will get a list of the PIDs that the car supports
	 * so that the others can be compared against this list 
	 * 
	 * This is gonna be the main() of this class
	 */
	public void connect_2_interface(int	for_this_step) {
		
		// Any exception thrown in a step, such as a substring or index error on a short reply,
		// plays the failure sound, posts the error text and leaves the operation.
		try {
			switch  (for_this_step) {
				// Step 0 resets the interface only while the car link is not yet up; if
				// globalVars.LL_did_connect_2_car is set it sends AT E0 and keeps the interface as
				// it is.
				case 0: 
					BASE_cur_reply_cp = "";
					h_callChildMethod(Constants.ADD_STATUS_2_PROGRESS_DIALOG, 666, "Connecting to Interface");

					if (globalVars.LL_did_connect_2_car) { // if connected to car already, then no reset
						cur_cmd = "AT E0\r";
					} else {  // reset the interface
						cur_cmd = "AT Z\r";
					}

					set_obd_state(Constants.S_WAITING);
					BASE_next_step_idx = 1;
					sendOBDMessage_n(cur_cmd,  "OK|ELM", false);
					break;
				// Runs after either command from step 0 and sends AT E0 in both cases. Step 0
				// accepts an "OK" or "ELM" reply.
				case 1:  // check the result of the ATE
					update_GUI(Constants.UPDATE_PROGRESS_DIALOG, "Starting Connect to interface");
					if (BASE_cur_reply_cp.equals("~" )) {
						update_GUI(Constants.UPDATE_MSGBOX, getResources().getString(R.string.dlg_unable_2_connect_timeOut_try_again));
						leave_cur_op_gracefully("");
						break;
					}

					cur_cmd = "AT E0\r";
					set_obd_state(Constants.S_WAITING);
					BASE_next_step_idx = 2;
					sendOBDMessage_n(cur_cmd,  "OK", false);
					break;
				case 2:
					if (BASE_cur_reply_cp.equals("~" )) {
						update_GUI(Constants.UPDATE_STATUS, getResources().getString(R.string.dlg_unable_2_connect_timeOut_try_again));
						leave_cur_op_gracefully("");
						break;
					}

					cur_cmd = "AT I\r";
					globalVars.g_retries  = 0;
					set_obd_state(Constants.S_WAITING);
					BASE_next_step_idx = 250; // after this, we go to sup protocol
					sendOBDMessage_n(cur_cmd,  "ELM", false);
					break;
				// A protocol text without "AUTO" (checked case-insensitively) sends AT SP A6, and
				// then step 251 asks AT DP again and comes back here. A text with "AUTO" goes on
				// to AT H1 and step 301.
				case 3: // now check the protocol   
					if (BASE_cur_reply_cp.equals("~" )) {
						update_GUI(Constants.UPDATE_MSGBOX, getResources().getString(R.string.dlg_unable_2_connect_timeOut_try_again));
						leave_cur_op_gracefully("");
						break;
					}

					// The reply is saved as g_cur_obd_protocol before the AUTO check, so it holds
					// the latest AT DP text even when the protocol is set again.
					if (BASE_cur_reply_cp.indexOf("?") != -1) {
						update_GUI(Constants.UPDATE_MSGBOX, getResources().getString(R.string.dlg_didnt_understand_try_again));
						leave_cur_op_gracefully("");
						break;
					}
					update_GUI(Constants.UPDATE_STATUS, "ECU encoding is : :" +BASE_cur_reply_cp);
					globalVars.g_cur_obd_protocol = BASE_cur_reply_cp;

					if (BASE_cur_reply_cp.toUpperCase().indexOf("AUTO") == -1) {
						cur_cmd = "AT SP A6\r";  // automatic protocol, trying 6 first
						globalVars.g_retries  = 0;
						set_obd_state(Constants.S_WAITING);
						BASE_next_step_idx = 251;
						sendOBDMessage_n(cur_cmd,  "OK", false);
						break;
					} 
					cur_cmd = "AT H1\r";  // turn ON the ID's in Front of the reply Frames
					set_obd_state(Constants.S_WAITING);
					globalVars.g_retries = 0;
					BASE_next_step_idx = 301;
					sendOBDMessage_n(cur_cmd,  "OK", false);
					break;
				// Step 4 handles the first 01 00 reply from the timer in step 301. Here it only
				// checks that the car answered; the PID masks are read later by
				// l_inner_process_pid_support.
				case 4:  // Initial 01 00 goes here
					if (BASE_cur_reply_cp.equals("~" )) {
						leave_cur_op_gracefully("");
						break;
					}
					
					// nothing at all, or unrecognized data?
					if (BASE_cur_reply_cp.indexOf("NODATA") != -1 || BASE_cur_reply_cp.indexOf("?") != -1) {
						update_GUI(Constants.UPDATE_STATUS, "No data for [01 00]");
						leave_cur_op_gracefully("");
						break;
					}
					
					update_GUI(Constants.UPDATE_STATUS, "Initial  reply: (" + BASE_cur_reply_cp +  ")");
					// cur_info_item must exist before handle_00_replies adds to its index 1, so it
					// is made with three slots here.
					cur_info_item = new String[3];

					// ask the interface for the protocol number
					cur_cmd = "AT DPN\r";
					set_obd_state(Constants.S_WAITING);
					globalVars.g_retries  = 0;
					BASE_next_step_idx = 401;
					// The expected reply "A" matches an automatic protocol number, which step 401
					// reads.
					sendOBDMessage_n(cur_cmd,  "A", false);
					break;
				// Step 5 runs once the PID query has ended and work_current_task has led back
				// here. It sets the longest reply timeout before the final step 501.
				case 5:  
					if (BASE_cur_reply_cp.equals("~" )) {
						leave_cur_op_gracefully("");
						break;
					}
					cur_cmd = "AT ST FF\r"; // longest reply timeout
					set_obd_state(Constants.S_WAITING);
					BASE_next_step_idx = 501;
					sendOBDMessage_n(cur_cmd,  "OK", false);
					break;
				// Records the interface ID only the first time, while g_cur_interface is still
				// empty, so reconnects keep the first ID.
				case 250:  // for this_step .. acting on the AT I
					if (BASE_cur_reply_cp.equals("~" )) {
						update_GUI(Constants.UPDATE_STATUS, getResources().getString(R.string.dlg_unable_2_connect_timeOut_try_again));
						leave_cur_op_gracefully("");
						break;
					}

					if (globalVars.g_cur_interface.length() == 0) {
						update_GUI(Constants.UPDATE_STATUS, "Interface uses :" +BASE_cur_reply_cp);
						globalVars.g_cur_interface = BASE_cur_reply_cp;
					}

					cur_cmd = "AT DP\r";

					set_obd_state(Constants.S_WAITING);
					BASE_next_step_idx = 3;
					sendOBDMessage_n(cur_cmd,  "ISO|SAE|AUTO", false);
					break;
				// Step 251 follows AT SP A6 and asks AT DP again, which returns to step 3 to read
				// the new protocol text.
				case 251: // action above on AT SP A6
					if (BASE_cur_reply_cp.equals("~" )) {
						leave_cur_op_gracefully("");
						break;
					} 
					cur_cmd = "AT DP\r";

					set_obd_state(Constants.S_WAITING);
					BASE_next_step_idx = 3;
					sendOBDMessage_n(cur_cmd,  "AUTO|ISO|SAE", false);
					break;
				case 260:
					if (BASE_cur_reply_cp.equals("~" )) {
						leave_cur_op_gracefully("");
						break;
					} 
					cur_cmd = "AT H1\r";  // turn ON the ID's in Front of the reply Frames
					set_obd_state(Constants.S_WAITING);
					BASE_next_step_idx = 301;
					sendOBDMessage_n(cur_cmd,  "OK", false);
					break;
				// Step 301 follows AT H1. Headers must be on before the PID queries, because the
				// grouping in l_inner_process_pid_support keys each ECU by its reply header.
				case 301: // waiting for the settings after the prots
					if (BASE_cur_reply_cp.equals("~" )) {
						leave_cur_op_gracefully("");
						break;
					} 
					h_callChildMethod(Constants.ADD_STATUS_2_PROGRESS_DIALOG, 666, "Connected to Interface!!");
					int this_delay = 2500;
					// A one-shot 2.5 s timer with empty ticks: only onFinish acts, and it sends 01
					// 00 with Constants.OBD_INIT_CONN_TIME after a pipe. Because this case returns
					// at once, the status line below is posted before the command is sent.
					new CountDownTimer(this_delay, 1000) {
				     	public void onTick(long millisUntilFinished) {
				     	}
				     	public void onFinish() {
				     		h_callChildMethod(Constants.ADD_STATUS_2_PROGRESS_DIALOG, 666, "Connecting to car's OBD");
				     		cur_cmd = "01 00|" + Integer.toString(Constants.OBD_INIT_CONN_TIME) + "\r";
				     		globalVars.g_retries = 0;
				     		set_obd_state(Constants.S_WAITING);
				     		BASE_next_step_idx = 4;
				     		sendOBDMessage_n(cur_cmd,  "4100", false);
				     	}
				    }.start(); //countdowntimer    
					
					update_GUI(Constants.UPDATE_STATUS, "PIDS Supported: \n");
					break;
				case 401:
					// which protocol does this interface use to talk to the ECU?
					globalVars.g_curProtocolId = toolies.convertStr2Byte(BASE_cur_reply_cp.substring(1));
					Vector<String> Protocols_desc = new Vector<String>();
					toolies.getDataFromResource(Protocols_desc, "sup_protocols");

					// The second pipe field of that resource line becomes the protocol name. A
					// short reply or a missing line throws and ends in the catch block.
					globalVars.g_cur_obd_protocol = Protocols_desc.get(globalVars.g_curProtocolId).split("\\|")[1];
					
					update_GUI(Constants.UPDATE_STATUS, "ECU encoding is : :" +globalVars.g_cur_obd_protocol);

					// query the supported PIDs in mode 1
					p_cur_PID = "01";
					// Mode "01" with no frame suffix, so the PID query sends commands such as "01
					// 00\r".
					BASE_p_cur_FRAME = "";
					// Marks the query as part of connecting, so that at the end of the PID query
					// it checks whether this is the same vehicle.
					globalVars.g_prev_task = Constants.LL_CONNECT_2_INTERFACE;
					BASE_p_next_step_inner = 0;
					BASE_p_workItems.clear();
					BASE_p_inner_cur_task = Constants.LL_INNER_PID_SUPPORT;
					// Left at 5 so that when the inner query hands back through work_current_task,
					// the outer sequence resumes with AT ST FF.
					BASE_next_step_idx = 5;
					l_inner_process_pid_support(BASE_p_next_step_inner);
					break;
				case 501: // $note$:  connected to interface, got the interface & proto type, set the timeout
					if (BASE_cur_reply_cp.equals("~" )) {
						update_GUI(Constants.UPDATE_STATUS, "Unable to connect to interface ... Timed out .. Try again");
						leave_cur_op_gracefully("");
						break;
					}
					if (BASE_cur_reply_cp.indexOf("?") != -1) {
						update_GUI(Constants.UPDATE_STATUS, getResources().getString(R.string.dlg_didnt_understand_try_again));
						leave_cur_op_gracefully("");
						break;
					}
					update_GUI(Constants.UPDATE_STATUS, "Got the PIDs.. starting current task");
					
					// From here the interface counts as connected for every instance, because the
					// flag is static.
					BASE_connected_2_LL_interface = true;
					// Saves the supported-PID list as a JSON string in the XTRA_INFO column of the
					// current vehicle's row, keyed by g_cur_veh_id.
					globalVars.sql_h.do_update_vehicles("XTRA_INFO", toolies.hashArrayToJsonStr(BASE_pid_available_list), " VEH_ID="+Integer.toString(globalVars.g_cur_veh_id));
					cur_interface = globalVars.g_cur_interface;
					BASE_next_step_idx = 0;
					// BASE_next_step_idx is back at 0 and the mode is set to the pending task
					// before control goes back to the task that asked for the connection.
					globalVars.g_cur_mode = globalVars.g_cur_task;
					work_current_task();
					break;
				default:
					break;

			}
		} catch (Exception e) {
			// Plays the "fallo" sound file, whereas the older sequence plays the error tone
			// through playSound(false).
			toolies.play_mp3("fallo");
			update_GUI(Constants.UPDATE_STATUS, "connect_2_interface::Err ["+e.getMessage() + "]");
			leave_cur_op_gracefully("");
		}

	}

	
	/**
	 * Older form of the connect sequence. It reads the mode 01 PID masks itself through
	 * handle_00_replies at steps 4, 402 and 403, asking 01 20 and 01 40 only when the prior mask
	 * flags them. Then it turns headers off with AT H0 before steps 5 and 501.
	 */
	public void connect_2_interface_oldie(int	for_this_step) {
		
		try {
			String this_reply;

			switch  (for_this_step) {
				case 0: 
					BASE_cur_reply_cp = "";
					h_callChildMethod(Constants.ADD_STATUS_2_PROGRESS_DIALOG, 666, "Connecting to Interface");

					if (globalVars.LL_did_connect_2_car) { // if connected to car already, then no reset
						cur_cmd = "AT E0\r";
					} else {  // reset the interface
						cur_cmd = "AT Z\r";
					}

					set_obd_state(Constants.S_WAITING);
					BASE_next_step_idx = 1;
					sendOBDMessage_n(cur_cmd,  "OK|ELM", false);
					break;
				case 1:  // check the result of the ATE
					if (BASE_cur_reply_cp.equals("~" )) {
						update_GUI(Constants.UPDATE_MSGBOX, getResources().getString(R.string.dlg_unable_2_connect_timeOut_try_again));
						leave_cur_op_gracefully("");
						break;
					}

					cur_cmd = "AT E0\r";
					set_obd_state(Constants.S_WAITING);
					BASE_next_step_idx = 2;
					sendOBDMessage_n(cur_cmd,  "OK", false);
					break;
				case 2:
					if (BASE_cur_reply_cp.equals("~" )) {
						update_GUI(Constants.UPDATE_STATUS, getResources().getString(R.string.dlg_unable_2_connect_timeOut_try_again));
						leave_cur_op_gracefully("");
						break;
					}

					cur_cmd = "AT I\r";
					globalVars.g_retries  = 0;
					set_obd_state(Constants.S_WAITING);
					BASE_next_step_idx = 250; // after this, we go to sup protocol
					sendOBDMessage_n(cur_cmd,  "ELM", false);
					break;
				case 3: // now check the protocol   
					if (BASE_cur_reply_cp.equals("~" )) {
						update_GUI(Constants.UPDATE_MSGBOX, getResources().getString(R.string.dlg_unable_2_connect_timeOut_try_again));
						leave_cur_op_gracefully("");
						break;
					}

					if (BASE_cur_reply_cp.indexOf("?") != -1) {
						update_GUI(Constants.UPDATE_MSGBOX, getResources().getString(R.string.dlg_didnt_understand_try_again));
						leave_cur_op_gracefully("");
						break;
					}
					update_GUI(Constants.UPDATE_STATUS, "ECU encoding is : :" +BASE_cur_reply_cp);
					globalVars.g_cur_obd_protocol = BASE_cur_reply_cp;

					// This AUTO test is case-sensitive, and when AUTO is missing the sequence goes
					// to step 260, which sends AT H1 directly and does not ask AT DP again.
					if (BASE_cur_reply_cp.indexOf("AUTO") == -1) {
						cur_cmd = "AT SP A6\r";  // automatic protocol, trying 6 first
						globalVars.g_retries  = 0;
						set_obd_state(Constants.S_WAITING);
						BASE_next_step_idx = 260;
						sendOBDMessage_n(cur_cmd,  "OK", false);
						break;
					} 
					cur_cmd = "AT H1\r";  // turn ON the ID's in Front of the reply Frames
					set_obd_state(Constants.S_WAITING);
					globalVars.g_retries = 0;
					BASE_next_step_idx = 301;
					sendOBDMessage_n(cur_cmd,  "OK", false);
					break;
				case 4:  // Initial 01 00 goes here
					this_reply = BASE_cur_reply_cp;
					if (BASE_cur_reply_cp.equals("~" )) {
						leave_cur_op_gracefully("");
						break;
					}
					// Spaces are removed before the NODATA test, so "NO DATA" also matches. A
					// NODATA or "?" reply is only reported here; the sequence still goes on.
					this_reply = toolies.myReplace(this_reply, " ", "");
					
					// nothing at all, or unrecognized data?
					if (this_reply.indexOf("NODATA") != -1 || this_reply.indexOf("?") != -1) {
						update_GUI(Constants.UPDATE_STATUS, "No data for [01 00] .. trying next");
					} else {
						update_GUI(Constants.UPDATE_STATUS, "Initial  reply: (" + this_reply +  ")");

						this_reply = toolies.myReplace(this_reply, ">", "");

						cur_info_item = new String[3];

						handle_00_replies(this_reply, 0);
					}
					
					// Asks 01 20 only if the 01 00 mask flags PID 0x20, the bit that shows the
					// next block is supported. Otherwise it turns headers off and goes straight to
					// step 5.
					if (toolies.is_this_code_available(globalVars.g_Supported_obd_mask_0, "20")) {
						cur_cmd = "01 20\r";

						set_obd_state(Constants.S_WAITING);
						BASE_next_step_idx = 402;
						// A null expected reply with the header flag set, so multi-ECU replies
						// arrive with their headers for handle_00_replies to split.
						sendOBDMessage_n(cur_cmd, null, true);
					} else {
						cur_cmd = "AT H0\r";
						set_obd_state(Constants.S_WAITING);
						BASE_next_step_idx = 5;
						sendOBDMessage_n(cur_cmd,  "OK", false);
					}
					break;
				case 5:  
					if (BASE_cur_reply_cp.equals("~" )) {
						leave_cur_op_gracefully("");
						break;
					}
					cur_cmd = "AT ST FF\r"; // longest reply timeout
					set_obd_state(Constants.S_WAITING);
					BASE_next_step_idx = 501;
					sendOBDMessage_n(cur_cmd,  "OK", false);
					break;
				case 250:  // for this_step .. acting on the AT I
					if (BASE_cur_reply_cp.equals("~" )) {
						update_GUI(Constants.UPDATE_STATUS, getResources().getString(R.string.dlg_unable_2_connect_timeOut_try_again));
						leave_cur_op_gracefully("");
						break;
					}

					if (globalVars.g_cur_interface.length() == 0) {
						update_GUI(Constants.UPDATE_STATUS, "Interface uses :" +BASE_cur_reply_cp);
						globalVars.g_cur_interface = BASE_cur_reply_cp;
					}

					cur_cmd = "AT DP\r";

					set_obd_state(Constants.S_WAITING);
					BASE_next_step_idx = 3;
					sendOBDMessage_n(cur_cmd,  "ISO|SAE|AUTO", false);
					break;
				case 260: // action above on AT SP A6
					if (BASE_cur_reply_cp.equals("~" )) {
						leave_cur_op_gracefully("");
						break;
					} 
					cur_cmd = "AT H1\r";  // turn ON the ID's in Front of the reply Frames
					set_obd_state(Constants.S_WAITING);
					BASE_next_step_idx = 301;
					sendOBDMessage_n(cur_cmd,  "OK", false);
					break;
				case 301: // waiting for the settings after the prots
					if (BASE_cur_reply_cp.equals("~" )) {
						leave_cur_op_gracefully("");
						break;
					} 
					h_callChildMethod(Constants.ADD_STATUS_2_PROGRESS_DIALOG, 666, "Connected to Interface!!");
					int this_delay = 2500;
					new CountDownTimer(this_delay, 1000) {
				     	public void onTick(long millisUntilFinished) {
				     	}
				     	public void onFinish() {
				     		h_callChildMethod(Constants.ADD_STATUS_2_PROGRESS_DIALOG, 666, "Connecting to car's OBD");
				     		cur_cmd = "01 00|" + Integer.toString(Constants.OBD_INIT_CONN_TIME) + "\r";
				     		globalVars.g_retries = 0;
				     		set_obd_state(Constants.S_WAITING);
				     		BASE_next_step_idx = 4;
				     		sendOBDMessage_n(cur_cmd,  null, true);
				     	}
				    }.start(); //countdowntimer    
					
					update_GUI(Constants.UPDATE_STATUS, "PIDS Supported: \n");
					break;
				case 402:
					this_reply = BASE_cur_reply_cp;
					if (BASE_cur_reply_cp.equals("~" )) {
						leave_cur_op_gracefully("");
						break;
					}

					this_reply = toolies.myReplace(this_reply, " ", "");
					
					// nothing at all, or unrecognized data?
					if (this_reply.indexOf("NODATA") != -1 || this_reply.indexOf("?") != -1) {
						update_GUI(Constants.UPDATE_STATUS, "No data for [01 20] .. trying next");
					} else {
						update_GUI(Constants.UPDATE_STATUS, "Initial  reply: (" + this_reply +  ")");

						this_reply = toolies.myReplace(this_reply, ">", "");
						handle_00_replies(this_reply, 1);
					}
					
					// Same chain for the next block: PID 0x40 in the 21–40 mask decides whether 01
					// 40 is sent. The last argument 1 picks that block's offset.
					if (toolies.is_this_code_available(globalVars.g_Supported_obd_mask_1, "40", 1)) {
						cur_cmd = "01 40\r";
						globalVars.g_retries = 0;
						set_obd_state(Constants.S_WAITING);
						BASE_next_step_idx = 403;
						sendOBDMessage_n(cur_cmd, null, true);
					} else {
						cur_cmd = "AT H0\r";
						set_obd_state(Constants.S_WAITING);
						BASE_next_step_idx = 5;
						sendOBDMessage_n(cur_cmd,  "OK", false);
					}
					break;
				case 403: // at the end of this, go on with step 5
					this_reply = BASE_cur_reply_cp;
					if (BASE_cur_reply_cp.equals("~" )) {
						leave_cur_op_gracefully("");
						break;
					}

					this_reply = toolies.myReplace(this_reply, " ", "");
					
					// nothing at all, or unrecognized data?
					if (this_reply.indexOf("NODATA") != -1 || this_reply.indexOf("?") != -1) {
						update_GUI(Constants.UPDATE_STATUS, "No data for [01 40] ...");
					} else {
						update_GUI(Constants.UPDATE_STATUS, "Initial  reply: (" + this_reply +  ")");

						this_reply = toolies.myReplace(this_reply, ">", "");
						handle_00_replies(this_reply, 2);
					}
					
					// After the last mask read, headers go off before the timeout step, whatever
					// the 01 40 reply was.
					cur_cmd = "AT H0\r";
					set_obd_state(Constants.S_WAITING);
					BASE_next_step_idx = 5;
					sendOBDMessage_n(cur_cmd,  "OK", false);
					break;
				case 501: // $note:  connected to interface, got the interface & proto type, set the timeout

					if (BASE_cur_reply_cp.equals("~" )) {
						update_GUI(Constants.UPDATE_STATUS, "Unable to connect to interface ... Timed out .. Try again");
						leave_cur_op_gracefully("");
						break;
					}
					if (BASE_cur_reply_cp.indexOf("?") != -1) {
						update_GUI(Constants.UPDATE_STATUS, getResources().getString(R.string.dlg_didnt_understand_try_again));
						leave_cur_op_gracefully("");
						break;
					}
					update_GUI(Constants.UPDATE_STATUS, "Got the PIDs.. starting current task");
					
					BASE_connected_2_LL_interface = true;
					
					cur_interface = globalVars.g_cur_interface;
					// Carriage returns and ">" prompts are stripped from the stored interface ID
					// before it is shown as extra info.
					cur_interface = toolies.myReplace(cur_interface, "\r", "");
					cur_interface = toolies.myReplace(cur_interface, ">", "");
					update_GUI(Constants.UPDATE_XTRA_INFO, "Interface: " +cur_interface + "\n");
					BASE_next_step_idx = 0;
					globalVars.g_cur_mode = globalVars.g_cur_task;
					work_current_task();
					break;
				default:
					break;

			}
		} catch (Exception e) {
			playSound(false);
			update_GUI(Constants.UPDATE_STATUS, "connect_2_interface::Err ["+e.getMessage() + "]");
			leave_cur_op_gracefully("");
		}

	}
	
	
	/**
	 * Queries the supported PIDs of every ECU, 32 at a time, and groups
	 * them per ECU header into BASE_p_workItems.
	 * 
	 * @param curStep
	 */
	void l_inner_process_pid_support(int curStep) {
		// delta is the length of the frame suffix added to each command. The mask is cut after
		// delta+4 characters, the suffix plus the four-hex-digit mode/PID echo. Example: with no
		// suffix, "4100" followed by eight digits leaves just the eight digits.
		int delta = BASE_p_cur_FRAME.trim().length();
		// These collections are made fresh on every call. Only BASE_p_workItems and p_cur_pid_idx
		// carry data from one reply to the next.
		ArrayList<HashMap<String, String>> tmp_workItems = new ArrayList<HashMap<String,String>>();
		HashMap<String, String> pidsSet = new HashMap<String, String>();
		HashMap<String, String> curPidsSet = new HashMap<String, String>();
		ArrayList<String> curItemSet = new ArrayList<String>();

		try {
			switch (curStep) {
				// Step 0 sends the first block request, "01 00" plus any frame suffix. It expects
				// to be called again with BASE_p_next_step_inner once each reply is in
				// BASE_cur_reply_cp.
				case 0:  // $note: kinda initialization
					h_callChildMethod(Constants.UPDATE_PROGRESS_DIALOG, 666, "Querying PIDs");
					p_cur_pid_idx = 0; // start at PID 00
					BASE_p_workItems.clear();
					cur_cmd =  p_cur_PID + " 00" + BASE_p_cur_FRAME + "\r";
					sendOBDMessage_n(cur_cmd, null, true); 
					BASE_p_next_step_inner = 1;
					break;
				// A reply with NODATA, "?" or the "~" time-out marker is not parsed, but the block
				// index still moves on, so one silent block does not stop the query.
				case 1:
					if (BASE_cur_reply_cp.indexOf("NODATA") == -1 &&
							BASE_cur_reply_cp.indexOf("?") == -1 &&
							BASE_cur_reply_cp.indexOf("~") == -1 ) {
						tmp_workItems.clear();
						// Splits the raw reply into single OBD messages, then groups them by ECU
						// header. Each group holds "header" and a pipe-joined "pidSet" of its raw
						// pieces.
						tmp_workItems = toolies.pullObdMsgs(BASE_cur_reply_cp);
						
						ArrayList<HashMap<String, String>> parsedObd = toolies.pullObdMsgsGrouped(tmp_workItems);
						
						
						for (HashMap<String,String> thisEcu : parsedObd) {			
							ArrayList<String> tempy = new ArrayList<String>(Arrays.asList(thisEcu.get("pidSet").split("\\|")));
							String curMask = toolies.l_pullOBDFromSingleGroupedMsg(tempy);
							
							curMask = curMask.substring(delta+4);
							pidsSet.put("header", thisEcu.get("header"));
							
							// if Mode 01, just pad it
							if ((cur_cmd.substring(0,2)).equals("01") && curMask.length() < 8) {
								// Mode 01 masks are padded on the right with '0' to eight hex
								// digits, so a short reply counts the missing bits as unsupported
								// and no lookup runs past the end.
								curMask = toolies.padRight(curMask, 8, '0');
							}
									
							// curItemSet is reused across ECUs and emptied first. Clearing is
							// safe, because whatever it held was already stored as a piped string.
							if (curItemSet.size() > 0)
								curItemSet.clear();
							// Tests PIDs p_cur_pid_idx+1 to p_cur_pid_idx+32 against this block's
							// mask. Example: at index 32 it tests 21 to 40 hex, with block number
							// 1 passed so the helper can offset into the mask.
							for (int i = 1; i <= 32; i++) {
								String testPID = toolies.convertByte2HexStr( (p_cur_pid_idx+i)).toUpperCase();
								
								if (toolies.is_this_code_available(curMask, testPID, p_cur_pid_idx/32)) {
									curItemSet.add(testPID);
								}					     
							}	
							
							// An ECU already in BASE_p_workItems gets this block's PIDs appended
							// to its pidSet, so each header appears only once however many blocks
							// it answers.
							boolean foundSameECU = false;
							
							// if there are already Sets, then check to see if this guy
							// is one of them
							if (BASE_p_workItems.size() > 0) {
								for (int i = 0; i < BASE_p_workItems.size(); i++) {
									curPidsSet = BASE_p_workItems.get(i);
									if ((curPidsSet.get("header")).equals(thisEcu.get("header"))) {
										foundSameECU = true;
										break;
									}
								}
							}
							
							// now put in the PidSubSet - it could have been set before as well
							if (!foundSameECU) {
								pidsSet.put("pidSet",  toolies.arrayToPipedStr(curItemSet));
								BASE_p_workItems.add(pidsSet);
								// pidsSet and curItemSet are replaced, not cleared, because the
								// map just added is now owned by BASE_p_workItems and must not
								// change.
								pidsSet = new HashMap<String, String>();
								curItemSet = new ArrayList<String>();
							} else {
								if (curPidsSet.size() > 0) {
									// Appends this block's PIDs to the stored pipe list. Example:
									// "01|03" plus ["21","23"] becomes "01|03|21|23".
									tempy = toolies.strArrayToArraylist((curPidsSet.get("pidSet").split("\\|")));
									tempy.addAll(curItemSet);
									curPidsSet.put("pidSet", toolies.arrayToPipedStr(tempy));
								} else {
									curPidsSet.put("pidSet", toolies.arrayToPipedStr(curItemSet));
								}
							}
						}
					}
					
					// Six blocks are asked in all, at indexes 0, 32, 64, 96, 128 and 160 (PIDs 00,
					// 20, 40, 60, 80 and A0). When the index reaches 0xC0 the query ends.
					p_cur_pid_idx += 32;
					if (p_cur_pid_idx < 0xC0) { // ask for the next group of 32
						cur_cmd =  p_cur_PID + toolies.convertByte2HexStr(p_cur_pid_idx) + BASE_p_cur_FRAME + "\r";
		              	cur_cmd = cur_cmd.toUpperCase();
						// Later block requests are uppercased, since convertByte2HexStr output may
						// be lowercase. They pass "?" as the expected reply.
						sendOBDMessage_n(cur_cmd , "?", true); 
						BASE_p_next_step_inner=1; 
						break;
					}
					
					// Only a query started by the connect sequence compares the result with the
					// stored vehicle. Any other caller just resets the inner markers and goes back
					// to its task.
					if (globalVars.g_prev_task == Constants.LL_CONNECT_2_INTERFACE) { 
		            	   // $note$ .. so we have the supported PIDs now, check it
		        		if (!  toolies.checkIfSameVehicle(BASE_p_workItems)) {
		        			// When the PID set differs from the stored vehicle, the user chooses.
		        			// Yes rewrites the sample PIDs for the new car and keeps the new list;
		        			// No drops it and leaves the operation.
		        			AlertDialog.Builder builder;
		        			try {
			        			builder = new AlertDialog.Builder(this);
			        			builder.setMessage(getResources().getString(R.string.dlg_veh_diff_continue))
			        	           .setCancelable(false)
			        	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			        	               public void onClick(DialogInterface dialog, int id) {
			        	            	   // fix the pids for a new type of car
				                           toolies.fixSamplePidsFornewVehicle(BASE_p_workItems);
				                           BASE_pid_available_list.clear();
				                           // The static list is replaced by a new copy, so readers
				                           // that kept the old list still see the old contents.
				                           BASE_pid_available_list = new ArrayList<HashMap<String, String>>(BASE_p_workItems);
				                           BASE_p_next_step_inner = -1;
				                           BASE_p_inner_cur_task = -1;
				                           work_current_task(); 
			        	               }  
			        	           }).setNegativeButton("No", new DialogInterface.OnClickListener() {
			        	               public void onClick(DialogInterface dialog, int id) {
			        	            	   // $note$: it's a different car .. and so we can't use the PIDs we currently have
			                           		BASE_p_next_step_inner = -1;
			                           		// Setting both inner markers to -1 shows that no inner
			                           		// PID task is running any more.
			                           		BASE_p_inner_cur_task = -1;
			                           		leave_cur_op_gracefully("");
			        	                    dialog.cancel();
			        	               }
			        	           });
			        			
				        		AlertDialog alert = builder.create();
				        		alert.show();
		        			}catch (Exception e) {
		        				e.printStackTrace();
		        			}
		        		} else {  // same vehicle
		                	BASE_pid_available_list.clear();
		                	BASE_pid_available_list = new ArrayList<HashMap<String, String>>(BASE_p_workItems);
		                	BASE_p_next_step_inner = -1;
		                	BASE_p_inner_cur_task = -1;
		                	// get back to the task at hand
		                	work_current_task(); 
		                }
					} else {
	                	BASE_p_next_step_inner = -1;
	                	BASE_p_inner_cur_task = -1;
						work_current_task(); 
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			// A parse error in any block ends the whole query: the inner markers are reset and the
			// operation is left, so no partial list is published.
			Log.d("base_obd:l_inner_process_pid_support:", e.toString());
			BASE_p_next_step_inner = -1;
			BASE_p_inner_cur_task = -1;
			leave_cur_op_gracefully("");
		}
	}

	
	

	/**
	 * Returns -666 for any recognised error reply. Otherwise it returns the reply cleaned by
	 * clean_reply, with leading \r removed. A ? counts only when it is the first character.
	 */
	public String check_initial_car_repl(String	this_cmd, String this_reply) {
		// -666 is the error result. The three error checks run in order, and a "?" counts only as
		// the reply's first character. For example "41 00 ?" is not an error and goes on to
		// cleaning.
		String ret_val = "-666";
		if (this_reply.indexOf("UNABLE TO CONNECT") != -1 ) {
			cur_status_msg = getResources().getString(R.string.dlg_no_reply_fromCar_chk);
			myMsgBox(cur_status_msg, "OK");
		} else if (this_reply.indexOf("?") == 0) {
			cur_status_msg = getResources().getString(R.string.dlg_didnt_understand_try_again);
			update_GUI(Constants.UPDATE_STATUS, cur_status_msg);
			Toast.makeText(this, cur_status_msg, Toast.LENGTH_SHORT)
					.show();
		} else if (this_reply.indexOf("BUS INIT:") != -1
				&& this_reply.indexOf("ERROR") != -1) {
			cur_status_msg = "(" + this_reply + ") " + getResources().getString(R.string.dlg_obdBus_failed_chk);
			update_GUI(Constants.UPDATE_STATUS, cur_status_msg);
			myMsgBox(cur_status_msg, "OK");
		} else {
			// Otherwise the reply is cleaned and its leading carriage returns are removed, and
			// that is the return value.
			ret_val = this_reply;
			ret_val = toolies.clean_reply(ret_val);
			ret_val = toolies.myLTrim(ret_val, "\r");
		}

		return (ret_val);
	}

	
	/**
	 * Splits the reply into one line per ECU and works out the supported PID mask.
	 * this will be used for mode 01
	 * @param this_reply
	 * @param this_pid_group
	 */
	private void handle_00_replies(String this_reply, int this_pid_group) {
		// Trailing carriage returns are collapsed to exactly one, so the count of "\r" equals the
		// number of ECU lines. Example: "A\rB\r\r" becomes "A\rB\r", two lines.
		this_reply = toolies.myRTrim(this_reply, "\r");
		this_reply = this_reply + "\r";
		int no_of_ECUs =  toolies.count_items_in_Str(this_reply, "\r");
		
		String[] CAN_lines = toolies.Pull_line_into_array(this_reply, "\r", no_of_ECUs);
		
		// Label for the PID range of the block being read: 0 → 01-20, 1 → 21-40, 2 → 41-60.
		String	this_pid_msg = " [01-20]";
		
		if (this_pid_group == 1) {
			this_pid_msg = "  [21-40]";
		} else if (this_pid_group == 2) {
			this_pid_msg = " [41-60]";
		}
		boolean found_engine = false;
		
		for (int i = 0; i < no_of_ECUs; i++) {
			String this_liny = CAN_lines[i];
			this_liny = toolies.myReplace(this_liny, "\r", "");
			
			String cur_ECU = toolies.pull_ECU(this_liny);
			String this_liny_val = "";
			
			// Lines starting with "7E" have a five-character prefix: three header digits and a
			// two-digit length. "7E8064100BE3EB811" gives "4100BE3EB811".
			if (this_liny.substring(0, 2).equals("7E")) { // trim the start if starts with 7E
				this_liny_val = this_liny.substring(5);
			} else {
				// Other lines have a six-character header, unless characters 10–14 hold a
				// 4100/4120/4140/4160 echo and characters 6–10 do not. Then the data starts at 10,
				// which covers a ten-character prefix.
				if ((this_liny.substring(10, 14).equals("4100") && ! this_liny.substring(6,10).equals("4100")) ||
					 (this_liny.substring(10, 14).equals("4120") && ! this_liny.substring(6,10).equals("4120")) ||
					 (this_liny.substring(10, 14).equals("4140") && ! this_liny.substring(6,10).equals("4140")) ||
					 (this_liny.substring(10, 14).equals("4160") && ! this_liny.substring(6,10).equals("4160"))
					) {
					this_liny_val = this_liny.substring(10);
				} else {
					this_liny_val = this_liny.substring(6);
				}
			} 
			
			// Skips the four-digit echo and keeps the eight mask digits. "4100BE3EB811" gives
			// "BE3EB811". Lines shorter than twelve data characters throw.
			this_liny_val = this_liny_val.substring(4,12);
			// The global mask comes from the ECU named "Engine", or from the only ECU. If neither
			// applies, the first line is used after the loop.
			if (cur_ECU.equals("Engine") || no_of_ECUs == 1) {
					found_engine = true;
					if (this_pid_group == 0) {
						globalVars.g_Supported_obd_mask_0 = this_liny_val;
						nhandle_avail_pids(globalVars.g_Supported_obd_mask_0, 0);
					} else if (this_pid_group == 1) {
						globalVars.g_Supported_obd_mask_1 = this_liny_val;
					nhandle_avail_pids(globalVars.g_Supported_obd_mask_1, 1);
				} else if (this_pid_group == 2) {
						globalVars.g_Supported_obd_mask_2 = this_liny_val;
					    nhandle_avail_pids(globalVars.g_Supported_obd_mask_2, 2);
				}
			}

			// pid_cur_labels and pid_cur_flags set above
			if (i == 0) {
				if (cur_info_item[1] == null) {
					cur_info_item[1] = this_liny_val + " -- :" + cur_ECU + " " + this_pid_msg + "\n";
				} else {
					cur_info_item[1] += this_liny_val + " -- :" + cur_ECU + " " + this_pid_msg + "\n";
				}
			} else {
				cur_info_item[1] += "  " + this_liny_val + " -- :" + cur_ECU + "\n";
			}
		}
		// With no engine line, the first line is parsed the same way, so the global mask for this
		// block is always set.
		if (! found_engine) {
			String this_liny = CAN_lines[0];
			this_liny = toolies.myReplace(this_liny, "\r", "");
			String this_liny_val = "";
			if (this_liny.substring(0, 2).equals("7E")) {
				this_liny_val = this_liny.substring(5);
			} else {
				if ((this_liny.substring(10, 14).equals("4100") && ! this_liny.substring(6,10).equals("4100")) ||
					 (this_liny.substring(10, 14).equals("4120") && ! this_liny.substring(6,10).equals("4120")) ||
					 (this_liny.substring(10, 14).equals("4140") && ! this_liny.substring(6,10).equals("4140")) ||
					 (this_liny.substring(10, 14).equals("4160") && ! this_liny.substring(6,10).equals("4160"))
					) {
					this_liny_val = this_liny.substring(10);
				} else {
					this_liny_val = this_liny.substring(6);
				}
			} 
			this_liny_val = this_liny_val.substring(4,12);
			if (this_pid_group == 0) {
				globalVars.g_Supported_obd_mask_0 = this_liny_val;
					nhandle_avail_pids(globalVars.g_Supported_obd_mask_0, 0);
				} else if (this_pid_group == 1) {
					globalVars.g_Supported_obd_mask_1 = this_liny_val;
					nhandle_avail_pids(globalVars.g_Supported_obd_mask_1, 1);
				} else if (this_pid_group == 2) {
					globalVars.g_Supported_obd_mask_2 = this_liny_val;
					nhandle_avail_pids(globalVars.g_Supported_obd_mask_2, 2);
				}
			}
	}
	
	/**
	 * Works out the flags and labels for one 32-PID mask
	 */
	private void handle_avail_pids(String these_codes) {

		int[] cur_flags = new int[32];
		String[] cur_labels = new String[32];

		long this_mask = 1 << 15;   // 0x8000
		long cur_byty = Long.parseLong(these_codes.substring(0, 4), 16);
		for (int i = 0; i < 32; i++) {
			if (i == 16) {
				this_mask = 1 << 15;  // 0x8000
				cur_byty =Long.parseLong(these_codes.substring(4, 8), 16);
			}

			int cur_PID = i + 1;
			cur_flags[i] = 0;
			if ((cur_byty & this_mask) != 0) {
				cur_flags[i] = 1;
			}
			if (cur_PID < 16) {
				cur_labels[i] = " 0" + Integer.toHexString(cur_PID) + " - " + toolies.get_pid_name("0" + Integer.toHexString(cur_PID), false);
			} else {
				cur_labels[i] = " " + Integer.toHexString(cur_PID) + " - " + toolies.get_pid_name(Integer.toHexString(cur_PID), false);
			}
			this_mask >>= 1;
		}
	}
	
	/*
	 * Same as above, but adds the flags and labels for the given
	 * group of 32 PIDs
	 */
	private void nhandle_avail_pids(String these_codes, int this_pid_group) {
		// The 32-bit mask is read as two 16-bit halves, each tested from bit 0x8000 downward. 1 <<
		// 15 is an int shift, which stays positive here.
		long this_mask = 1 << 15; // 0x8000
		long cur_byty = Long.parseLong(these_codes.substring(0, 4), 16);
		for (int i = 0; i < 32; i++) {
			// At the 17th PID the mask resets to 0x8000 and the second four hex digits are loaded.
			if (i == 16) {
				this_mask = 1 << 15; // 0x8000 -- same as above
				cur_byty = Long.parseLong(these_codes.substring(4, 8), 16);
			}

			// PIDs are numbered by block: in block 1, i = 0 is PID 33 (0x21). Example: mask
			// "BE3EB811" gives 0xBE3E, binary 1011111000111110, so PID 01 is on, 02 off and 03 on.
			int cur_PID = i + 1 + (32 * this_pid_group);
			int cur_flag = 0;

			if ((cur_byty & this_mask) != 0) {
				cur_flag = 1;
			}

			// The flag and the label are appended in the same order, so index k of pid_cur_flags
			// matches index k of pid_cur_labels.
			pid_cur_flags.addElement(Integer.toString(cur_flag));

			String cur_label;
			// PIDs under 16 get a leading "0" so that every label shows two lowercase hex digits.
			// 5 becomes " 05 - " plus the name, 26 becomes " 1a - " plus the name.
			if (cur_PID < 16) {
				cur_label = " 0" + Integer.toHexString(cur_PID) + " - "
						+ toolies.get_pid_name("0"
								+ Integer.toHexString(cur_PID), false);
			} else {
				cur_label = " " + Integer.toHexString(cur_PID) + " - "
						+ toolies.get_pid_name(Integer
								.toHexString(cur_PID), false);
			}
			pid_cur_labels.addElement(cur_label);

			this_mask >>= 1;
		}
	}


	/**
	 * Only S_WAITING and S_IDLE change the global state, and only waiting stamps startTimerRef;
	 * any other value is ignored.
	 */
	void set_obd_state(int this_state) {
		if (this_state == Constants.S_WAITING) { // waiting 4 reply
			startTimerRef = SystemClock.uptimeMillis();
			globalVars.g_obd_msg_state = Constants.S_WAITING;
		} else  if (this_state == Constants.S_IDLE){
			globalVars.g_obd_msg_state = Constants.S_IDLE;
		}
	}

	// meant to be overridden
	public void leave_cur_op_gracefully(String this_msg) { }
	
 	/**
 	 * The neutral button's listener is empty; the button only closes the box. The call returns at
 	 * once and does not wait for the user.
 	 */
 	public void myMsgBox(String this_msg, String button_text) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

		// set the message to display
		alertbox.setMessage(this_msg);

		alertbox.setNeutralButton(button_text,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
		alertbox.show();

		return;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands cur_info_items to the system so that a recreated instance can take them back
		// instead of asking the car again.
		return cur_info_items;
	}
 	
	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
				this.mAudioManager	= (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
				// If the audio service or tone generator fails, the error is only logged and
				// mToneGenerator stays null. playSound checks for that.
				this.mToneGenerator	= new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
				
			} catch (Exception e) {
				Log.e("base_obd:onCreate::Error:", e.getMessage());
			}
			
			// messages for the main thread
			obd_TxHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					
					// Before any dispatch, every message polls the OBD service state; a change is
					// reported once as UPDATE_OBD_STATUS with the state number as text.
					if (globalVars.mOBDService != null) { 
						globalVars.g_BT_cur_status = globalVars.mOBDService.getState();
						if (globalVars.g_BT_cur_status != globalVars.g_BT_prev_status) {
							globalVars.g_BT_prev_status  = globalVars.g_BT_cur_status;
							h_callChildMethod(Constants.UPDATE_OBD_STATUS, 666, Integer.toString(globalVars.g_BT_cur_status));
						}
					}
					if (msg.what == Constants.REQUEST_ENABLE_BT) {
						ask_2_enable_BT();
					} else if (msg.what == Constants.REQUEST_PICK_BT_DEVICE) {
						pick_BT_2_connect();
					} else if (msg.what == Constants.DO_CURRENT_TASK) {

						// The reply text goes into BASE_cur_reply_cp before work_current_task
						// runs, so the step that runs reads this reply.
						BASE_cur_reply_cp = (String) msg.obj;
						
						work_current_task();
		    		}  else if (msg.what == Constants.SHOW_PROGRESS_DIALOG) {
		    			
		    			curProgressMsg = (String) msg.obj;
		    			showProgressDialog((String) msg.obj);
		    			
		    		}  else if (msg.what == Constants.UPDATE_PROGRESS_DIALOG) {

		    			curProgressMsg =  (String) msg.obj;
		    			updateProgressDialog((String) msg.obj);
		    			
		    		} else if (msg.what == Constants.UPDATE_OBD_STATUS) {
	    				updateOBDStatus((String) msg.obj);
	    			} else if (msg.what == Constants.ADD_STATUS_2_PROGRESS_DIALOG) {
						// Appends the new line to curProgressMsg but does not store the result.
						// Two additions in a row show the base message plus only the second line.
						String curMsg = curProgressMsg + "\n" + (String) msg.obj;
						updateProgressDialog(curMsg);
		    		} else if (msg.what == Constants.HIDE_PROGRESS_DIALOG) {
		    			hideProgressDialog();
		    		} else if (msg.what == Constants.HANDLE_BT_CONNECTING) {
		    			
		    			// An empty saved Bluetooth address gives the first-connect text; any other
		    			// address gives the setup text.
		    			if  (globalVars.g_cur_bt_address.equals("")) {
		    				progress_msg = " Connecting ... Please wait";
		    			} else {
		    				progress_msg = "Setting Diags  ... Please wait";
		    			}
						
		    			showProgressDialog(progress_msg);
		    			
		    		} else if (msg.what == Constants.HANDLE_BT_1ST_CONNECT) {
		    			hideProgressDialog();
		    
		    			// After the first connection the title shows the device name, and both the
		    			// name and g_cur_bt_address are saved in the NorraDor_settings
		    			// preferences.
		    			setTitle(cur_Title + "    Connected to :" + (String) msg.obj);

		    			// $note$:  set the status so that we don't refresh prematurely
		    			globalVars.g_BT_cur_status = Constants.BT_CONNECTED;

		    			// remember the last device
		    			SharedPreferences ll_preferences = getSharedPreferences("NorraDor_settings", MODE_PRIVATE);
			    		SharedPreferences.Editor ll_prefs_editor = ll_preferences.edit();
			    		
			    		ll_prefs_editor.putString("Last_BT_device", (String) msg.obj);
			    		ll_prefs_editor.putString("Last_BT_address", globalVars.g_cur_bt_address);
			    		ll_prefs_editor.commit(); // applies the above ...
		    			
			    		if (globalVars.g_BT_not_ready) {
			    			globalVars.g_BT_not_ready = false;
			    		}
			    		
			    		// When the link had dropped earlier, the flag is cleared and the pending
			    		// task restarts at once.
			    		if (globalVars.g_BT_got_disconnected) {
			    			globalVars.g_BT_got_disconnected = false;
			    			work_current_task();
			    		}

		    		} else if (msg.what == 5) {
		    			// ignored
		    		} else if (msg.what == Constants.LEAVE_CUR_OP_GRACEFULLY) {
		    			 leave_cur_op_gracefully((String) msg.obj);
		    		} else if (msg.what == Constants.FAILED_2_CONNECT) {
		    			hideProgressDialog();
		    			update_GUI(Constants.UPDATE_TOAST, (String) msg.obj);
		    			toolies.play_mp3("fallo");
		    			setProgressBarIndeterminateVisibility(false);
		    		} else if (msg.what == Constants.BT_HAS_TIMED_OUT) {
		    			hideProgressDialog();
		    			update_GUI(Constants.UPDATE_TOAST, (String) msg.obj);
		    			toolies.play_mp3("fallo");
		    			setProgressBarIndeterminateVisibility(false);
		    		} else if (msg.what == Constants.REQUEST_UPDATE_GUI) {
		    			update_GUI(msg.arg1, (String) msg.obj);
		    		} 
				}
			}; 
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "++ ON START ++");
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		Log.e(TAG, "+ ON RESUME +");
		
		// The notification ID is chosen from g_curAppVersion in the same way as in
		// BASE_notify_statusBar, so resuming cancels exactly the notice that leaving posted.
		int notificationID = 666121;
		if (globalVars.g_curAppVersion == 2) {
			notificationID = 666122;				
		} else 	if (globalVars.g_curAppVersion == 1) {
			notificationID = 666123;				
		} 
		
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationID);
		BASE_obd_got_focus = true;
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		Log.e(TAG, "- ON PAUSE -");
	}

	 

	@Override
	public void onStop() {
		super.onStop();
		Log.e(TAG, "-- ON STOP --");
	}

	@Override
	protected void onDestroy() { 

		super.onDestroy();
    	// g_prev_task is set to 1 so that a later PID query does not count as part of connecting.
    	globalVars.g_prev_task = 1;
		// For a debug log row, zero samples deletes the row and otherwise the sample count is
		// stored in its INFO column.
		if (globalVars.LL_debug && globalVars.cur_Debuggylog_DB_id != -1) {
			// if the size was 0, then delete the entry
			if (globalVars.debuggy_sample_cnt == 0) {
					globalVars.sql_h.delete_LOG_byID(globalVars.cur_Debuggylog_DB_id);
			} else {
					globalVars.sql_h.do_update_logs("INFO", Integer.toString(globalVars.debuggy_sample_cnt) + " Raw Data", " LOG_ID=" + Integer.toString(globalVars.cur_Debuggylog_DB_id));
			}
		}
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving posts the status-bar notice only while the phone is idle and the app state is
		// not 4. ask_2_enable_BT and pick_BT_2_connect set state 4 before opening their screens,
		// so those screens post no notice.
		if (globalVars.g_BT_cur_App_state != 4 && globalVars.g_cur_Phone_state == TelephonyManager.CALL_STATE_IDLE) { // phone idle
			BASE_notify_statusBar();
		}
	}
	
	protected void onFinish() {
		Toast.makeText(this, "I'm finishing the stuff here", Toast.LENGTH_SHORT).show();
	}
	
	private TextView	title_bar_text; 
	private ImageView	img_4_title_bar; 
	private ImageView	pullDownMenuButton;  
	
	
	/**
	 * setFeatureInt only works if the subclass requested FEATURE_CUSTOM_TITLE before
	 * setContentView, and the views looked up here are those of the custom title layout.
	 */
	public void customTitleBar_init(String this_title) {
		// Custom TITLE BAR - this is initialization stuff
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.item_cust_title);
		
		title_bar_text = (TextView) findViewById(R.id.title_text);
		
		title_bar_text.setText(this_title);
		
		img_4_title_bar = (ImageView) findViewById(R.id.top_left_img);
		pullDownMenuButton =  (ImageView) findViewById(R.id.menu_img);
		
		
	}
	
	public void myTitleBarSetText(String this_title) {
		
		if (!isCustomTitleSupported) {
			setTitle(this_title);
		} else {
			Display display = getWindowManager().getDefaultDisplay(); 
			int width = display.getWidth();
			int height = display.getHeight();
			
			// In portrait the title is cut or padded with spaces to exactly 36 characters, so a
			// 40-character title keeps its first 36. In landscape one space is appended.
			if (height > width) {  // look like in portrait mode
				if ( this_title.length() > 36) {
					this_title = this_title.substring(0, 36);
				} else if (this_title.length() < 36){
					this_title = toolies.padRight(this_title, 36, ' ');
				}
				
			} else { // landscape
				this_title = this_title + " ";
			}
			
			title_bar_text.setText(this_title);
				
		}
	
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// handle BACK key
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)){
			// Only the first BACK press sets the flag; the key still goes to the superclass, so
			// normal BACK handling goes on.
			skip_msgs = true;				
			ListView lv_all = ((ListView) findViewById(R.id.ListView_CodesZoomed));
		} 
		
		return super.onKeyDown(keyCode, event);
	}
	
	public void pop_help() {
		 
		// A modal dialog that cannot be cancelled, so only its OK button closes it.
		final Dialog poppy = new Dialog(this, R.style.poppy_3);
		 
		poppy.setContentView(R.layout.custom_dialog);
 
        TextView view = (TextView) poppy.findViewById(R.id.poppy_title);
        
		String cur_html_text = "";
 
        poppy.setCancelable(false);
         
        WebView web = (WebView) poppy.findViewById(R.id.texty);
        web.loadData(cur_html_text, "text/html", null);
         
        Button ok_btn = (Button) poppy.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
             
            @Override
            public void onClick(View v) {
                poppy.dismiss();
            }
        });
 
        poppy.show();
		
	}
	
	/**
	 * A success beep lasts 500 ms and a failure tone 900 ms. The result is 300 when a tone was
	 * started and 1 when there is no tone generator.
	 */
	public int playSound(boolean success) {
		int msecDelay = 1;
		
		if (success) {
			if (this.mToneGenerator	!= null) {
				this.mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 500);
				msecDelay = StrictMath.max(msecDelay, 300);				
			}
		} else {
			if (this.mToneGenerator	!= null) {
				this.mToneGenerator.startTone(ToneGenerator.TONE_SUP_ERROR, 900);
				msecDelay = StrictMath.max(msecDelay, 300);				
			}
		}
		return(msecDelay);
				
	} 


	////////////////////////////////////////////////////////////
	//   ALL DEBUGGY LOGS @!!
	///////////////////////////////////////////////////////////
	/**
	 * Rebuilds the log buffer from toThisStr and this_text when logging is on
	 */
	public void append_2_log(String this_text, String toThisStr) {
		
		try {
			// While logging is on, buffyLog is rebuilt as toThisStr followed by this_text, so
			// earlier content not passed in toThisStr is dropped.
			if (BASE_do_the_log ) {
				buffyLog =  new StringBuilder(toThisStr);
				buffyLog.append(this_text);
				buffyLog.toString();
			} 
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Empty here. Every status line, message box and toast in this class goes through it, so
	 * nothing is shown unless it is overridden.
	 */
	public void update_GUI(int this_gui_idx, Object this_val) {
		
	}
	
    private Class<?> 				notification_class;
    private String					notification_cur_op;
    private int 					notfication_iconID;
    private int 					notfication_iconIDSmall;
    private String					notification_title;
    
	/**
	 * Must be called before BASE_notify_statusBar, which reads every field set here, including the
	 * Activity class that the notice reopens.
	 */
	public void BASE_set_notification_msgs(String title, String cur_op, int iconID, int iconIdSmall, Class<?> this_class) {
		notification_title = title;
		notification_cur_op = cur_op;
		notfication_iconID = iconID;
		notfication_iconIDSmall = iconIdSmall;
		notification_class = this_class;
	}
    
	public void BASE_notify_statusBar() {
		// BASE_obd_got_focus is set in onResume, so a notice is only posted after the screen has
		// been resumed at least once.
		if (BASE_obd_got_focus ) {
			    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			    Intent notificationIntent = new Intent(this, notification_class);
			    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    // FLAG_UPDATE_CURRENT makes a pending intent that already exists take this
			    // intent's data instead of keeping the old data.
			    PendingIntent notifyIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        // notification class is set by the subclass 
				String msg = notification_cur_op;
		    	Notification notifyDetails;
		    	// Below API 11 the old constructor and setLatestEventInfo are used with the large
		    	// icon. Newer systems use Notification.Builder with the small icon.
		    	if (Build.VERSION.SDK_INT < 11) {
		    		notifyDetails = new Notification(notfication_iconID, notification_title, System.currentTimeMillis());
		    		notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
		    		notifyDetails.setLatestEventInfo(
		    			this.getApplicationContext(), getResources().getString(R.string.app_name) + " running", msg, notifyIntent);
		    	} else {
		    		notifyDetails = new Notification.Builder(this)
		    				.setContentTitle(notification_title)
		    				.setContentText(msg)
		    				.setSmallIcon(notfication_iconIDSmall)
		    				.setContentIntent(notifyIntent).build();
		    	}
		    	
		    	int notificationID = 666121;
		    	if (globalVars.g_curAppVersion == 2) {
		    		notificationID = 666122;				
		    	} else 	if (globalVars.g_curAppVersion == 1) {
		    		notificationID = 666123;				
		    	} 
		    	mNotificationManager.notify(notificationID, notifyDetails);
		}
	}
	
	/**
	 * State 4 keeps onUserLeaveHint from posting a notice while the system Bluetooth prompt is
	 * open. Its result comes back with request code REQUEST_ENABLE_BT.
	 */
	public void ask_2_enable_BT() {
		globalVars.g_BT_cur_App_state = 4;
		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	}
	
	/**
	 * Opens BluetoothPicky for a result with request code REQUEST_CONNECT_DEVICE, after setting
	 * the same state 4.
	 */
	public void pick_BT_2_connect() { // This method launches the menu form for us to pick the Bluetoth connection
		globalVars.g_BT_cur_App_state = 4;
		// ++ Launch the device picker ++
		Intent serverIntent = new Intent(this, BluetoothPicky.class);
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}
	
	public void work_current_task() {
		
	}
	
	
	/**
	 * This object is to represent 1 parameter of the Read OBD function
	 */
	public class infoItem {
		private String info_top;
		private String info_main;
		private String info_bottom;
		private String info_xtra_data;  // code
		private boolean checked;
	 

		/**
		 * One list row: three display texts, an extra data string and a checked flag; toggle flips
		 * the flag.
		 */
		public infoItem(
				String info_top, 
				String info_main, 
				String info_bottom,
				String info_xtra,
				boolean checked){ 
			 this.info_top = info_top;
			 this.info_main = info_main;
			 this.info_bottom = info_bottom;
			 this.info_xtra_data = info_xtra;
			 this.checked = checked;
		 }
		 public void setChecked(boolean checked){
			 this.checked = checked;
		 }
		 public boolean isChecked(){
			 return this.checked;
		 }

		 public void setInfoTop(String top){
			 this.info_top = top;
		 }
		public String getInfoTop(){
			 return this.info_top;
		 }
		public void setInfoMain(String main){
			 this.info_main = main;
		 }
		public String getInfoMain(){
			 return this.info_main;
		 }
		public String getInfoBottom(){
			 return this.info_bottom;
		 }
		public void setInfoBottom(String main){
			 this.info_bottom = main;
		 }
		public String getXtraData() {
			return this.info_xtra_data;
		}

		public void toggle(){
			this.checked = !this.checked;
		}
	 } 

	/**
	 * Adapter that shows infoItem rows with the item_lv_info layout. Its context and resource
	 * arguments are ignored, and the list passed in is used as it is.
	 */
	private class infoItemsAdapter extends BaseAdapter  {

		 
		 private ArrayList<infoItem> items;
	 
		 public infoItemsAdapter(Context context, int textViewResourceId, ArrayList<infoItem> items) {
			 this.items = items;
		 }
		 
		 public int getCount() {
			 return this.items.size();
		 }
	 
		 public Object getItem(int position) {
			 return this.items.get(position);
		 }
	 
		 public long getItemId(int position) {
			 return position;
		 }
		 
		 public View getView(int position, View convertView, ViewGroup parent) {
			 View v = convertView;
			 // Recycled rows are reused, so every view state set below has to be set again for
			 // each row.
			 if (v == null) {
				 LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 v = vi.inflate(R.layout.item_lv_info, null);
			 }
	 
			 infoItem curElt = this.items.get(position);
	 
			 if (curElt != null) {
				 TextView topInfo = (TextView) v.findViewById(R.id.dtc_type);
				 TextView mainInfo = (TextView) v.findViewById(R.id.dtc_code);
				 TextView bottomInfo = (TextView) v.findViewById(R.id.dtc_description);
				 TextView explainMarker = (TextView) v.findViewById(R.id.explain_marker);
	
				 topInfo.setText(curElt.info_top);
				 // Only the text before the first "|" of info_main is shown.
				 mainInfo.setText(curElt.info_main.split("\\|")[0]);
				 bottomInfo.setText(curElt.info_bottom);
					
				ImageView jImage = (ImageView) v.findViewById(R.id.mode6_range);
							 
				 jImage.setVisibility(View.GONE);
				 
				 // set the visibility on the explain marker
				 if (curElt.info_top.equals("PIDS Supported:")) {
					 explainMarker.setVisibility(View.VISIBLE);
				 } else {
					 explainMarker.setVisibility(View.GONE);
				 }
					
				 // Checked rows get an orange-red bottom line; other rows get a white main line
				 // and a grey bottom line.
				 if (curElt.checked) {
					 bottomInfo.setTextColor(0xffff4000);
				 } else{
					 mainInfo.setTextColor(Color.WHITE);
					 bottomInfo.setTextColor(0xffafc7c7);
				 }
			}
			 return v;
		}
			
		/**
		 * @category Mode 6 Formatting
		 * 
		 * 
		 * This method will return a paint color that is based 
		 * upon the given value and for this information.
		 * 
		 * 
		 * this is establishing the right pass/fail values.
		 * 
		 * 
		 * @param this_val - The values that I'm working with
		 * @param max 		- MAX limit for that this_val setting
		 * @param min 	- MIN limit for that this_val setting
		 * @param is_CAN	- is_CAN or not .. if not, then it's bigger is better
		 * 					- if true, (CAN) than it has min and max bounds to work with.
		 * @param non_can_max - only when not CAN .. then do we possibly use this.  indicates
		 * 					-- that we are looking a a SMALLER is better Test
		 * @param is_misfire - misfire test, uses its own threshold
		 * @return - paint color to paint the current value
		 */
		private Paint work_out_bar_color(double this_val, double max, double min, boolean is_CAN, boolean non_can_max, boolean is_misfire) {
			// Red is the default, so any case that no branch sets stays red.
			Paint my_paint = new Paint();
			my_paint.setColor(Color.RED);

			// The default marginal band is 25%, a fraction. It is replaced only when the marginal
			// pass setting is on; the stored percentage is divided by 100, so "10" gives 0.10.
			double mode6_threshold = 0.25;
			boolean show_marginal_pass = false;
			SharedPreferences ll_preferences = getSharedPreferences("NorraDor_settings", MODE_PRIVATE);
	    	if (ll_preferences.getInt("Mode6_marginal_pass", 0) == 1 && ! is_misfire) {
	    		show_marginal_pass = true;
	    	}
	    	
			if (show_marginal_pass) {
				// this is a percentage, so divide by 100
			   	mode6_threshold = Integer.parseInt(ll_preferences.getString("Mode6_marginal_threshold", "25")) / 100.0;
			}
	    	
	    	// Misfire tests use an absolute threshold, not a fraction: 50 by default, or the raw
	    	// "Misfire_marginal_threshold" value when the misfire setting is on.
	    	if (is_misfire) {
	    		mode6_threshold = 50;
	    		if (ll_preferences.getInt("Misfire_marginal_pass", 0) == 1 && is_misfire) {
		    		show_marginal_pass = true;
		    	}
	    		if (show_marginal_pass) {
	    			mode6_threshold = Integer.parseInt(ll_preferences.getString("Misfire_marginal_threshold", "25"));
				}
		    	
	    	}
	    	
			// Non-CAN tests check one bound. With non_can_max the value must stay at or below max;
			// without it, at or above min.
			if (! is_CAN) {
				 if (non_can_max) {
					 if (this_val > max) {
						 my_paint.setColor(Color.RED);
					 } else {
						 // Yellow is a pass within the top band. With max 100 and threshold 0.25,
						 // 110 is red, 80 yellow and 70 green.
						 if (show_marginal_pass && this_val > ((1.0 - mode6_threshold) * max)) {
							 my_paint.setColor(Color.YELLOW);
						 } else {
							 my_paint.setColor(Color.GREEN);
						 }
					 }
				 } else { // then what is MAX here is really min
					 // With min 40 and threshold 0.25, 30 is red, 45 yellow and 60 green.
					 if (this_val < min) {
						 my_paint.setColor(Color.RED);
					 } else {
						 if (show_marginal_pass && this_val < ((1.0 + mode6_threshold) * min)) {
							 my_paint.setColor(Color.YELLOW);
						 } else {
							 my_paint.setColor(Color.GREEN);
						 }

					 }
				 }
			} else {
				 // CAN tests check both bounds. When max equals min, the range is taken as max so
				 // the bands still have a width.
				 double range = (max - min);
				 if (max == min) {
					 range = max;
				 }
				 if (is_misfire) {
					 
					 if (this_val < min || this_val > max) {
							 my_paint.setColor(Color.RED);
					 } else {
						 // For misfires, yellow means more than threshold counts above min while
						 // still inside the limits. With min 0 and threshold 50, 60 is yellow.
						 if (show_marginal_pass && this_val > (min + mode6_threshold)) {
							 my_paint.setColor(Color.YELLOW);
						 } else {
							 my_paint.setColor(Color.GREEN);
						 }
					 }
					 
				 } else {
					 if (this_val < min || this_val > max) {
						 my_paint.setColor(Color.RED);
					 } else {
						 // Yellow within range × threshold of either bound. With min 0, max 100
						 // and threshold 0.25, 20 and 90 are yellow, 50 is green and 110 is red.
						 if (show_marginal_pass && (this_val < (min + (range * mode6_threshold)) || this_val > (max - (range * mode6_threshold)))) {
							 my_paint.setColor(Color.YELLOW);
						 } else {
							 my_paint.setColor(Color.GREEN);
						 }
					 }
				 }
			}

			return(my_paint);
		}
	}
	 


}
