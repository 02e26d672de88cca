package com.NorraDor;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class diags_n extends base_obd {
	static String logText = "";
	static boolean connecting_2_car_port = false;
	static int no_of_codes = 0;
	String[] cur_info_item;
	int cur_pid;
	ProgressBar cur_progress;
	protected TextView cur_status;
	ListView lv_info;
	String[] pidsSet;
	private int p_curEcuIdx = -1;
	protected String cur_cmd = "";
	protected String cur_status_msg = "";
	Vector cur_info_items = new Vector();
	String p_cur_01_pid = "";
	ArrayList test_IDs = new ArrayList();
	int cur_pid_set = 0;
	int p_cur_pid_idx = 0;
	private String progress_msg = "";
	obd_module toolies = new obd_module(this);
	/**
	 * Step machine: each case sends one command and sets BASE_next_step_idx, and the reply
	 * re-enters here with that step. Any exception ends the operation as "fallo".
	 */
	private void work_out_pending_freeze(int for_this_step) {
		TextView codesLabel = (TextView) findViewById(R.id.codes_lbl);
		try {
			switch (for_this_step) {
			case 0:
				update_GUI(701, "Starting Read codes");
				/* show another waiting window */
				progress_msg = "Starting Read Pending code(s)/Freeze Data";
				update_GUI(15, progress_msg);
			    codesLabel.setText("Pending Codes");
			    
				if (!BASE_connected_2_LL_interface) {
					BASE_next_step_idx = 0;
					globalVars.g_cur_mode = 0;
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
				globalVars.g_cur_state = 3;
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
				if(globalVars.g_obd_msg_state == -1) {
					BASE_connected_2_LL_interface = false;
					BASE_next_step_idx = 0;
					update_GUI(701, getResources().getString(R.string.dlg_timedOut_retry));
					leave_cur_op_gracefully("fallo");
					return;
				}
				String this_reply = BASE_cur_reply_cp;
				
				// Only one NODATA retry while g_retries is below 1; it resends from step 0 after
				// raising the timeout with AT ST FF.
				if(this_reply.indexOf("NODATA") != -1 && globalVars.g_retries < 1) {
					globalVars.g_retries++;
					cur_cmd = "AT ST FF\r";
					BASE_next_step_idx = 0;
					sendOBDMessage_n(cur_cmd, "OK", false);
					
					return;
				}
				globalVars.LL_did_connect_2_car = true;
				cur_status.setText("Got proper reply: [" + this_reply + "]");
				update_GUI(701, "Got proper reply: [" + this_reply +"]");
			 	// Drops the first six hex characters of the space-free reply; a shorter reply
			 	// throws and ends in the catch below.
			 	p_cur_01_pid = toolies.myReplace(this_reply," ", "").substring(6);
				cur_cmd = "07\r";
				BASE_next_step_idx = 2;
				sendOBDMessage_n(cur_cmd, "?", true);
				return;
			case 2:
				updateProgressDialog("Querying Freeze Data ...");
				this_reply = BASE_cur_reply_cp;
				if(this_reply.indexOf("~") == 0) {
					update_GUI(705, getResources().getString(R.string.dlg_failed_rcv_codes));
					leave_cur_op_gracefully("fallo");
					return;
				}
				ArrayList codes_rcvd = new ArrayList();
				String curDTCCode;
				if(this_reply.indexOf("NODATA") == -1)
					codes_rcvd = toolies.l_workoutReadCodes(this_reply);
				
				update_GUI(701, "Your vehicle does not support this feature or no Freeze Data");
				if (BASE_do_the_log)
					logText = "------Pending Codes read:------------- \n";
				// Only the first ECU's pidSet is checked; if it is null, the whole set counts as
				// empty.
				Boolean emptySet = false;
				if(codes_rcvd.size() > 0) {
					emptySet = ((HashMap)codes_rcvd.get(0)).get("pidSet") == null;
				}
				if(!emptySet && codes_rcvd.size() != 0) {
					handle_DTC_codes(codes_rcvd);
					
					// no_of_codes is static and is zeroed here before summing codes across ECUs.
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
					codesLabel.setText("(" +  Integer.toString(no_of_codes) + ") DTC Codes");
					cur_status.setText("Codes read!. Scroll for full description");
				} else {
					if (BASE_do_the_log)
						logText = "No Pending Codes \n\n";
					codesLabel.setText("(0) Pending codes");
				}	
				// Picks which dtcMsgs entry step 3 reads the freeze-frame body from.
				p_curEcuIdx = toolies.findEngineEcuIdx(globalVars.dtcMsgs);
				cur_cmd = "02 02 00\r";
				BASE_next_step_idx = 3;
				sendOBDMessage_n(cur_cmd, null, true);
				return;
			case 3:
				this_reply = BASE_cur_reply_cp;
				if(this_reply.indexOf("~") == 0) {
					update_GUI(705, getResources().getString(R.string.dlg_failed_rcv_codes));
					leave_cur_op_gracefully("fallo");
					return;
				}
				// The NODATA and "?" tests come first so substring(6, 10) runs only on a real
				// reply; a reply under 10 characters still throws.
				if(this_reply.indexOf("NODATA") == 0 || this_reply.indexOf("?") == 0
						|| (this_reply.substring(6, 10).equals("0000"))) {
					cur_progress.setVisibility(View.GONE);
					update_GUI(701, getResources().getString(R.string.dlg_not_suppted_nor_available));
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
				if(globalVars.dtcMsgs.size() > 0) {
					this_reply = globalVars.dtcMsgs.get(p_curEcuIdx).get("body");
				}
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
				BASE_p_next_step_inner = 0;
				p_cur_PID = "02"; /* the next round of PID support values will get stored */
				BASE_p_cur_FRAME = "00";
				BASE_p_inner_cur_task = 17;
				globalVars.g_prev_task = 6;
				p_curEcuIdx = 0;
				// p_curEcuIdx was reset to 0 above, so step 51 walks the pidSet of the first work
				// item only.
				BASE_next_step_idx = 51;
				l_inner_process_pid_support(BASE_p_next_step_inner);
				return;
			case 4:
				this_reply = BASE_cur_reply_cp;
				if(this_reply.equals("~")) {
					update_GUI(701, getResources().getString(R.string.dlg_timedOut_retry));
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
				globalVars.g_prev_task = 17;
				p_curEcuIdx = 0;
				BASE_next_step_idx = 51;
				l_inner_process_pid_support(BASE_p_next_step_inner);
				
				set_obd_state(1);
				return;
			case 51:
				// An empty work list ends the operation at once with no freeze data PIDs queried.
				if(BASE_p_workItems.size() > 0) { 
					pidsSet = BASE_p_workItems.get(p_curEcuIdx).get("pidSet").split("\\|");
					p_cur_pid_idx = 0;
					BASE_next_step_idx = 52;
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
				if (BASE_cur_reply_cp.indexOf("?") ==-1 && BASE_cur_reply_cp.indexOf("NODATA") ==-1) {
					this_reply = globalVars.dtcMsgs.get(p_curEcuIdx).get("body");
					// Drops chars 4-5, the frame number echoed back by mode 02, so
					// translateResponse gets mode, PID and data, e.g. "420C001AF8" becomes
					// "420C1AF8".
					this_reply = this_reply.substring(0,4) + this_reply.substring(6);
					this_freeze_data = toolies.translateResponse(this_reply);
				}
				if (BASE_do_the_log)
					logText += "(" + cur_cmd.substring(3, 5).toUpperCase() + ") " + 
						toolies.get_pid_name(cur_cmd.substring(3, 5), false) + this_freeze_data;
				// update list view
				cur_info_item = new String [3];
				cur_info_item[0] =  "(" + cur_cmd.substring(3, 5).toUpperCase() + ") " + 
						toolies.get_pid_name(cur_cmd.substring(3, 5), false);
				cur_info_item[1] = this_freeze_data;
				cur_info_items.add(cur_info_item);
				handle_info_display(cur_info_items, lv_info);
				if (BASE_do_the_log)
					logText += " = " + cur_info_item[1] + "\n";
				pidsSet = BASE_p_workItems.get(p_curEcuIdx).get("pidSet").split("\\|");
				p_cur_pid_idx++;
				// Each reply comes back to step 52 until every PID in pidsSet has been asked for.
				if(p_cur_pid_idx < pidsSet.length) {
					BASE_next_step_idx = 52;
					cur_cmd = p_cur_PID + " " + pidsSet[p_cur_pid_idx] + " " + BASE_p_cur_FRAME + "\r";
					// A "?" or NODATA reply is shown as N/A at the top of step 52 instead of
					// stopping the loop.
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
		String cur_ECU;
		/** This could (SHOULD) be several lines of data
		 * as it is supported by several ECUs (perhaps) */
		this_reply = toolies.myRTrim(this_reply, "\r") + "\r";
		int no_of_ECUs = toolies.count_items_in_Str(this_reply, "\r");
		String [] CAN_lines = toolies.Pull_line_into_array(this_reply, "\r", no_of_ECUs);
		// Group 0, 1 and 2 map to PID ranges 01-20, 21-40 and 41-60; any other group keeps the
		// first label and stores no mask.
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
			// Picks where the value starts: lines headed "7E" start at char 5, others at 10 when
			// chars 10-14 hold a 41xx group echo that chars 6-10 do not, else at 6. For
			// "7E8064100BE3EB811", substring(5) gives "4100BE3EB811" and the mask below is
			// "BE3EB811".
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
			// Skips the four-char "41xx" echo and keeps eight hex chars, the 32-bit support mask
			// for this group; a shorter line throws StringIndexOutOfBoundsException.
			this_liny_val = this_liny_val.substring(4, 12);
			// With a single reply line, that ECU is treated as the engine.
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
			// The first line carries the group label; cur_info_item must already hold at least two
			// slots.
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
		// No engine line found, so the first line's mask is used as the supported set.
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
		final int data_len = 2;
		/* we are getting bytes in hex */
		int no_of_bytes;
		String tmpStr;
		no_of_bytes = 0;
		// The first four characters are skipped and each following hex pair becomes one character;
		// an odd trailing character is ignored.
		tmpStr = this_reply.substring(4);
		no_of_bytes = tmpStr.length() / data_len;
		String cur_VIN = "";
		for (int i= 0; i<no_of_bytes; i++) {
			try {
				cur_VIN += (char) Integer.parseInt(tmpStr.substring(i*data_len, i*data_len + data_len),16);
			} catch (Exception e) {
				// A pair that is not hex replaces what was built with "N/A", and later pairs still
				// append to it.
				cur_VIN = "N/A";
			}
		}
		return cur_VIN;
	}
	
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
			// The payload must start with "49", or the result is "N/A".
			if(this_VIN.substring(0, 2).equals("49")) {
				for (i= 0; i<no_of_bytes; i++) {
					try {
						// Pairs are read from offset 6 on; pairs that run past the end throw and
						// are dropped by the empty catch.
						cur_VIN += (char) Integer.parseInt(this_VIN.substring((i*2+6), (i*2+6) + 2),16);
					} catch (Exception e) {
						
					}
				}
			} else {
				cur_VIN = "N/A";
			}
		} else {
			
			this_reply = toolies.myReplace(this_reply, "\n", "");
			this_reply = toolies.myReplace(this_reply, ">", "");
			no_of_lines = toolies.count_items_in_Str(this_reply, "\r");
			String [] obd_lines = toolies.Pull_line_into_array(this_reply, "\r", no_of_lines);
			if(obd_lines != null) {
				i=0;
				cur_reply = obd_lines[i];		
				cur_reply = toolies.myReplace(cur_reply, " ", "");
				// The first line gives one character at chars 12-14, and each later line gives
				// four from chars 6-14.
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
}
