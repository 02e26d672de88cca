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

public class diags_n extends base_obd {
	/**
	 * D turns on the debug log in onActivityResult.
	 */
	private static final boolean D = true;
	private static final int REQ_PULL_DOWN_MENU = 3;

	private static Handler pullyMenuHandler;
	private static final String TAG = "NorraDor_prod:Diags";
	private static final int REQUEST_ENABLE_BT = 2;
	private static String cur_voltage = "N/A";
	static String logText = "";
	private static int cur_log_idx = 0;
	public static final int UPDATE_TOAST = 68;
	public static final int DRAW_TITLE_PROGRESS = 74;

	static boolean connecting_2_car_port = false;
	private static Constants _misConstants = Constants.getSingletonObject();
	private static CharSequence[] veh_info_items;
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;

	// Layout Views
	private ListView lv1;
	ListView lv_info;
	private TextView moreInfo, title_bar_text;
	private ImageView doneTopButton,
			pullDownMenuButton;

	private DTCItemsAdapter DTCsAdapter;
	private Bitmap titleFlowBitmap;
	private TextView spinnyTxt, extraInfo;

	private Thread.UncaughtExceptionHandler defaultUEH;

	private StringBuffer buffer = new StringBuffer();
	protected String cur_address = "";
	protected Handler handler = new Handler();

	protected String cur_cmd = "";

	protected String cur_status_msg = "";
	private int p_curEcuIdx = -1;
	protected String cur_Title = "Diags";

	ProgressBar cur_progress;
	protected TextView cur_status;
	protected PopupWindow mPopup;

	String cur_log_file_name = "";

	protected String prev_group = "";

	static int no_of_codes = 0;

	private static Handler guiHandler = new Handler(Looper.getMainLooper());
	// ///////// tabs
	int curTabIdx = 0;

	private int NO_OF_TABS = 2;

	// 4 processars
	protected String tmp_rcvBuffer = "";
	Vector cur_subaru_items = new Vector();

	Vector cur_info_items = new Vector();
	String[] cur_info_item;

	String cur_CAN_raw_data = "";

	Vector cur_extra_PIDS = new Vector(); // 01 PID list of extra PIDs for
											// handling...
	int p_cur_xtra_PID_idx;
	String p_cur_01_pid = "";
	String p_cur_avail_pids = "";
	String[] pidsSet;
	int cur_pid;

	// other processars
	Vector pid_cur_flags = new Vector();
	Vector pid_cur_labels = new Vector();

	ArrayList test_IDs = new ArrayList();
	int cur_pid_set = 0;

	int p_cur_pid_idx = 0;

	Vector hybrid_cmds = new Vector();
	Vector hybrid_replies = new Vector();
	int cur_CAN_idx = 0;
	String prev_cmd = "";

	private String progress_msg = "";
	private boolean cur_task_done = false;
	private boolean isCustomTitleSupported = false;
	obd_module toolies = new obd_module(this);
	String cur_interface = "";
	String cur_protocol = "";
	private globalVars _misGlobals = globalVars.getSingletonObject();
	/**
	 * There is one slot per readiness flag, and -1 is logged as [N/A].
	 */
	int[] cur_readines_values = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	String[] cur_codes = null;
	private float escala = globalVars.g_screen_density;
	boolean is_Tablet = false;
	private boolean got_a_CAN_msg = false;
	int cur_item_idx = 0, items_cnt = 0;

	int spinny = 0;
	long startTimerRef = 0;
	CharSequence[] hybridLabels;
	private boolean skip_msgs = false;

	// stops the OBD service and exits on any uncaught exception
	private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			// The OBD service is stopped before exiting, only when one exists.
			if (globalVars.mOBDService != null) {
				globalVars.mOBDService.stop();
			}
			System.exit(2);
			defaultUEH.uncaughtException(thread, ex);
		}
	};

	// //////////
	public void tabClick(View v) {
		String curSel = (String) v.getTag();
		curTabIdx = Integer.parseInt(curSel);
		// On xlarge screens the tab index is stored, but nothing is restyled or switched.
		if (toolies.getSizeName(getApplicationContext()).equals("xlarge")) {
			return; // tablets DONT DO no tabitties...
		}
		v.setBackgroundResource(R.drawable.upper_rounded_only_lit);
		((TextView) v).setTextColor(Color.WHITE);

		int curResId = R.id.tab_1;

		for (int i = 0; i < NO_OF_TABS; i++) {
			if (i != curTabIdx) {
				// Inactive tabs are found as R.id.tab_1 + i, so the tab views need consecutive ids
				// in tab order.
				View v_tmp = (View) findViewById(curResId + i);
				((TextView) v_tmp).setTextColor(0xffa3a396);
				v_tmp.setBackgroundResource(R.drawable.upper_rounded_only);
			}
		}
		setCurTab(curTabIdx);
	}

	void setCurTab(int thisCurTabIdx) {
		 
		// Only index 0 shows the first table; any other index shows the second.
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
		System.out.println("sendOBDMessage_n::DEBGGY this_message="
				+ message);
		main.h_parentOBD_n(4, message, expectedReply, msg_hasHdrs);
		return;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D)
			Log.d(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When the device picker returns with a device to connect
			globalVars.g_BT_cur_App_state = 0;
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(
						BluetoothPicky.EXTRA_DEVICE_ADDRESS);
				String bt_name = data.getExtras().getString(
						BluetoothPicky.EXTRA_DEVICE_NAME);
				// "-666" in NON_PAIRED_ADDR marks a device that is already paired. Any other value
				// opens a dialog offering the Bluetooth settings and returns without connecting.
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
				globalVars.g_cur_bt_address = address;
				globalVars.g_cur_bt_name = bt_name;
				globalVars.g_BT_got_disconnected = true;
				cur_address = globalVars.g_cur_bt_address;

				// Attempt to connect to the device
				main.h_parentOBD(7, address);
			}
			break;
		case REQUEST_ENABLE_BT:
			globalVars.g_BT_cur_App_state = 0;
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a BT session
				main.h_parentOBD(10, "");
			} else {
				// User did not enable Bluetooth or an error occured
				leave_cur_op_gracefully("");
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
		// There is nothing to do unless a menu item was picked.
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
		// The pick is cleared even when it matched no label, so each pick is handled once.
		working_pull_down_menu = false;
		globalVars.g_val_back = null;
	}

	/**
	 * master switchbox thingy lol
	 */
	@Override
	public void work_current_task() {
		// if in the middle of doing reading pids,give it its turn
		if (BASE_p_inner_cur_task == 17) {
			// Task 17 (reading PIDs) is checked before the mode switch and returns early, so no
			// mode step runs on this turn.
			l_inner_process_pid_support(BASE_p_next_step_inner);
			return;
		}
		// if configuring interface, give it its turn
		
		if (globalVars.g_cur_mode == 0) {
			connect_2_interface(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == 1) {
			work_out_read_codes(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == 6) {
			work_out_pending_freeze(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == 7) {
			work_out_vehicle_info(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == 9) {
			work_mode6_support(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == 11) {
			work_misfire_reading(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == 16) {
			work_O2_mode(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == 2) {
			work_out_clear_codes(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == 12) {
			work_out_hybrid(BASE_next_step_idx);
		}
	}

	private void work_current_task_n(String this_messy) {
		// The reply is stored first because every step reads it from BASE_cur_reply_cp.
		BASE_cur_reply_cp = this_messy;
		// if configuring interface, give it its turn
		if (globalVars.g_cur_mode == 0) {
			connect_2_interface(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == 1) {
			work_out_read_codes(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == 6) {
			work_out_pending_freeze(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == 7) {
			work_out_vehicle_info(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == 9) {
			work_mode6_support(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == 11) {
			work_misfire_reading(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == 16) {
			work_O2_mode(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == 2) {
			work_out_clear_codes(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == 12) {
			work_out_hybrid(BASE_next_step_idx);
		}
		return;
	}

	private void work_out_read_codes(int for_this_step) {
		try {
			switch (for_this_step) {
			case 0:
				cur_status.setText("Starting Read codes");
				progress_msg = "Starting Read code(s)";
				update_GUI(15, progress_msg);
				// before anything else,connect 2 inner if not done
				if (!BASE_connected_2_LL_interface) {
					// When not connected yet, the mode is switched to 0 and connecting starts at
					// step 0 instead of reading codes.
					BASE_next_step_idx = 0;
					globalVars.g_cur_mode = 0; // we premute other pending
												// ops...
					connect_2_interface(BASE_next_step_idx);
					return;
				}
				logText = "";
				globalVars.g_cur_state = 3;
				extraInfo.setText("");
				extraInfo.setText(extraInfo.getText() + "Interface: "
						+ globalVars.g_cur_interface);

				int no_of_ECUs = BASE_pid_available_list.size();

				extraInfo.setText(extraInfo.getText() + "\nNo of ECU(s): "
						+ Integer.toString(no_of_ECUs));
				extraInfo.setText(extraInfo.getText() + "\nProtocol: "
						+ globalVars.g_cur_obd_protocol);

				updateProgressDialog("Connected to Interface ...");
				cur_progress.setVisibility(View.VISIBLE);

				// Headers are switched on with AT H1 before 01 01 and 03 are sent, which both go
				// out with msg_hasHdrs true.
				cur_cmd = "AT H1" + '\r';

				BASE_next_step_idx = 111;
				sendOBDMessage_n(cur_cmd, "OK", false);
				break;
			case 1:
				connecting_2_car_port = false;
				// "~" is handled as a timed-out reply. The interface is marked disconnected and
				// the step reset to 0, so the next read reconnects before sending anything.
				if (BASE_cur_reply_cp.equals("~")) {
					BASE_connected_2_LL_interface = false;
					BASE_next_step_idx = 0;
					update_GUI(701,
							getResources()
									.getString(R.string.dlg_timedOut_retry));
					update_GUI(705,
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
					// Only one retry is allowed, since g_retries < 1 lets a NODATA reply through
					// once. The retry sends AT ST FF with the next step set to 0, so its reply
					// re-enters step 0, which sends AT H1 and then 01 01 again.
					cur_cmd = "AT ST FF" + '\r';
					BASE_next_step_idx = 0;
					sendOBDMessage_n(cur_cmd, "OK", false);
					break;
				}
				this_reply = toolies.clean_reply(this_reply);
				globalVars.g_retries = 0; // reset
				update_GUI(701, "Initial  reply: ["
						+ this_reply + "]");

				this_reply = toolies.myReplace(this_reply, " ", "");
				globalVars.LL_did_connect_2_car = true;
	
				int p_engineECUIdx = toolies
						.findEngineEcuIdx(globalVars.dtcMsgs);
	
				// The first six characters of the engine ECU's body are dropped below, leaving the
				// readiness bytes. A body shorter than six characters throws, and the catch then
				// ends the whole read.
				p_cur_01_pid = (String) globalVars.dtcMsgs.get(p_engineECUIdx)
						.get("body");
				// overrite with just the readiness flags
				p_cur_01_pid = p_cur_01_pid.substring(6);
	
				// project the readiness flags out
				handle_readiness_codes(p_cur_01_pid);
	
				cur_cmd = "03" + '\r';
				BASE_next_step_idx = 222;
				sendOBDMessage_n(cur_cmd, null, true);
				break;
			case 111: // and for some, this is step 2 - now send the 01 01 to
						// the car
				if (BASE_cur_reply_cp.equals("~")) {
					BASE_connected_2_LL_interface = false;
					BASE_next_step_idx = 0;
					update_GUI(701,
							getResources()
									.getString(R.string.dlg_timedOut_retry));
					update_GUI(705,
							getResources()
									.getString(R.string.dlg_timedOut_retry));
					leave_cur_op_gracefully("fallo");
					return;
				}
				this_reply = BASE_cur_reply_cp;
	
				final int l_TO_value_for_testing = 15000;
				// Step 111 runs on the reply to AT H1. The number after "|" is a 15000 time-out
				// sent along with this 01 01 request.
				cur_cmd = "01 01" + "|" + Integer.toString(l_TO_value_for_testing)
						+ '\r'; // read codes are ALWAYS 0101
				BASE_next_step_idx = 1;
				sendOBDMessage_n(cur_cmd, null, true);
				break;
			case 222: // got reply for 03 to ensure dtc existance
				if (BASE_cur_reply_cp.equals("~")) {
					BASE_connected_2_LL_interface = false;
					BASE_next_step_idx = 0;
					update_GUI(705,
							getResources()
									.getString(R.string.dlg_timedOut_retry));
					update_GUI(701,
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
				// NODATA means no codes, whatever l_workoutReadCodes made of the reply.
				if (bcd.equals("NODATA")) {
					codes_rcvd.clear(); // bandaid so that processing is easier
				}
	
				// PROCESS INFO
				TextView codesLabel = (TextView) findViewById(R.id.codes_lbl);
				
				Boolean emptySet = false;
				if (codes_rcvd.size() > 0) {
					emptySet = ((HashMap) codes_rcvd.get(0)).get("pidSet") == null;
				}
				// A first entry without a "pidSet" is taken as the whole set being empty, so it
				// shows "(0)" just like an empty list.
				if ((emptySet) || codes_rcvd.size() == 0) {
					// no codes
					codesLabel.setText("(0) DTC codes");
					logText = logText + "No DTC codes\n";
				} else {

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
						// Each ECU's codes arrive as one "|" separated string, so "P0301|P0420"
						// adds 2 to no_of_codes. The count was set back to zero just above, so it
						// holds only this read.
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
					// The first readiness byte is read as hex, and bit 0x08 picks the diesel label
					// set. For example "08" gives 8 & 8 = 8, so diesel labels are used, while "07"
					// gives 0 and the other set.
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
	
					// cur_readines_values has 11 entries, so both label arrays need at least 11
					// items or the lookup throws. A value of 1 is logged as [OK], 0 as [X] and -1
					// as [N/A].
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
					// When no codes were found, the readiness tab is shown instead.
					setCurTab(1);
				}
				leave_cur_op_gracefully("");
				// -1 marks the read as finished, so the next request starts over.
				BASE_next_step_idx = -1; // next time will be -1 (fresh start)
			} // end switchoo
		} catch (Exception ex) {
			// Any exception in a step ends the whole read. The message is shown, the operation is
			// left as failed, and the step is reset to -1.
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

}// end Class
