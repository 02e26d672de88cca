package com.NorraDor;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Diagnostics screen that runs OBD queries as step machines. Each call handles one step and stores
 * in BASE_next_step_idx the step that will process the reply to the command it sent.
 */
public class diags_n extends base_obd {
    static boolean connecting_2_car_port = false;
	ListView lv_info;
    private String progress_msg = "";
    private boolean cur_task_done = false;

    ArrayList test_IDs = new ArrayList();
    ProgressBar cur_progress;
 	obd_module toolies = new obd_module(this);

    private static String cur_voltage = "N/A";
    static String logText = "";
    private static int cur_log_idx = 0;

	int p_cur_xtra_PID_idx;

    protected String cur_cmd = "";
    private static CharSequence[] veh_info_items;
    
    protected TextView cur_status;
	private int p_curEcuIdx = -1;
 	String[] pidsSet;

 	protected String cur_status_msg = "";
    
    Vector cur_info_items = new Vector();
    
    String[] cur_info_item;
    
    int cur_pid_set = 0;

	int p_cur_pid_idx = 0;

    int cur_item_idx = 0;

    /**
     * Reads the VIN, the ECU count, the adapter voltage, and then every supported PID of every
     * ECU, adding one row per value to cur_info_items.
     */
    private void work_out_vehicle_info(int for_this_step) {
        globalVars.g_fail_on_question_mark = false;
        // Steps 0 to 3 show no per-item progress. Steps 50, 101 and 111 each count one item.
        if (for_this_step > 3) {
            cur_item_idx++;
            String this_info_data = "Querying Vehicle Info data...\n Item " + Integer.toString(p_cur_pid_idx + 1);
            // The ECU header is added only when several ECUs answer and an ECU has been chosen.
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
                    update_GUI(15, progress_msg);
                    if (!BASE_connected_2_LL_interface) {
                        // connect to the interface first
                        BASE_next_step_idx = 0;
                        globalVars.g_cur_mode = 0;
                        connect_2_interface(BASE_next_step_idx);
                        return;
                    }

                    updateProgressDialog("Connected to Interface ...");
                    logText = "";
                    globalVars.g_cur_state = 3;
                    cur_info_items.clear();
                    cur_info_item = new String[3];
                    cur_progress.setVisibility(View.VISIBLE);
                    veh_info_items = getResources().getTextArray(R.array.veh_info_items);
                    cur_cmd = "09 02\r";
                    BASE_next_step_idx = 50;
                    sendOBDMessage_n(cur_cmd, null, true);
                    p_curEcuIdx = toolies.findEngineEcuIdx(globalVars.dtcMsgs);
                    break;

                case 50:
                    String this_data;
                    String this_reply = BASE_cur_reply_cp;
                    if (this_reply.indexOf("NODATA") == -1 && this_reply.indexOf("?") == -1) {
                        // then we possibly got what we need
                        globalVars.dtcMsgs = toolies.pullObdMsgsGrouped(globalVars.dtcMsgs);
                        // p_curEcuIdx must be a valid index into dtcMsgs. A -1 from
                        // findEngineEcuIdx throws here, and the catch block ends the operation.
                        this_reply = toolies.l_pullOBDFromSingleGroupedMsg(toolies.strArrayToArraylist(globalVars.dtcMsgs.get(p_curEcuIdx).get("pidSet").split("\\|")));
                        // for protocols up to 5, drop the bytes at positions 6, 11, 16, 21 and 26
                        if (globalVars.g_curProtocolId <= 5) {
                            String revisedReply = "";
                            // Integer division drops a trailing odd hex digit. For example, 60 hex
                            // characters give cnt = 30 bytes, and removing indices 6, 11, 16, 21
                            // and 26 leaves 25 bytes (50 characters) for work_out_vin.
                            int cnt = this_reply.length() / 2;
                            for (int k = 0; k < cnt; k++) {
                                if (!(k == 6 || k == 11 || k == 16 || k == 21 || k == 26)) {
                                    revisedReply += this_reply.substring(k * 2, (k * 2) + 2);
                                }
                            }
                            this_reply = revisedReply;
                        }

                        this_data = work_out_vin(this_reply);
                    } else {
                        this_data = "N/A";
                    }
                    if (BASE_do_the_log) {
                        logText += "VIN: " + this_data + "\n\n";
                    }
                    // Each row needs a fresh array because the Vector stores the reference.
                    // Refilling one array would overwrite every row added before it.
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
                        pidsSet = BASE_pid_available_list.get(p_curEcuIdx).get("pidSet").split("\\|");
                        BASE_next_step_idx = 111;
                        // Only the first PID query of a run carries BASE_p_cur_FRAME. This relies
                        // on p_cur_pid_idx being 0 on entry, which the end of the run and the
                        // catch block both ensure.
                        cur_cmd = p_cur_PID + " " + pidsSet[p_cur_pid_idx] + " " + BASE_p_cur_FRAME + "\r";
                        sendOBDMessage_n(cur_cmd, null, true);
                    }
                    break;
                case 111: //*** process ECU info
                    this_data = "N/A";
                    if (BASE_cur_reply_cp.indexOf("?") == -1 && BASE_cur_reply_cp.indexOf("NODATA") == -1) {
                        // The body is taken from the grouped message that findEngIdxFromGroupedMsg
                        // picks for the current ECU, not from the raw reply.
                        int properEcuIdx = toolies.findEngIdxFromGroupedMsg(globalVars.dtcMsgs, p_curEcuIdx, BASE_pid_available_list);
                        this_reply = globalVars.dtcMsgs.get(properEcuIdx).get("body");
                        this_reply = toolies.l_pullOBDFromSingleMsg(this_reply);
                        this_data = toolies.translateResponse(this_reply);
                    }
                    if (BASE_do_the_log) {
                        // The PID code is read from cur_cmd characters 3 to 5, so p_cur_PID must
                        // be exactly two characters plus one space. For example, "01 0C\r" yields
                        // "0C".
                        logText += "(" + cur_cmd.substring(3, 5).toUpperCase() + ") " + toolies.get_pid_name(cur_cmd.substring(3, 5), false) + this_data;
                    }
                    cur_info_item = new String[3];
                    cur_info_item[0] = "(" + cur_cmd.substring(3, 5).toUpperCase() + ") "
                            + toolies.get_pid_name(cur_cmd.substring(3, 5), false);
                    cur_info_item[1] = this_data;
                    cur_info_items.add(cur_info_item);
                    handle_info_display(cur_info_items, lv_info);
                    if (BASE_do_the_log) {
                        logText += " = " + cur_info_item[1] + "\n" + this_data;
                    }

                    // Re-split on every pass because pidsSet belongs to the ECU at p_curEcuIdx,
                    // which changes below.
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
                        // The PID index must restart before the next ECU's set is split and its
                        // first PID is sent.
                        p_cur_pid_idx = 0;
                        pidsSet = BASE_pid_available_list.get(p_curEcuIdx).get("pidSet").split("\\|");
                        BASE_next_step_idx = 111;
                        cur_cmd = p_cur_PID + " " + pidsSet[p_cur_pid_idx] + "\r";
                        globalVars.g_fail_on_question_mark = false;
                        sendOBDMessage_n(cur_cmd, "?", true);
                        return;
                    }
                    toolies.play_mp3("done");
                    leave_cur_op_gracefully("");
                    cur_item_idx = 0;
                    p_curEcuIdx = 0;
                    p_cur_pid_idx = 0;
                    // -1 ends the step sequence. The indexes are reset so the next run starts at
                    // the first ECU and PID.
                    BASE_next_step_idx = -1;
                    break;
            }
            return;
		} catch (Exception e) {
			cur_item_idx = 0;
			p_curEcuIdx = 0;
			p_cur_pid_idx = 0;
			leave_cur_op_gracefully("fallo");
			cur_status.setText("work_vehicle_info::Err[" + e.getMessage() + "]");
		}
    }

    /**
     * Queries Mode 6 test results of the engine ECU, one test ID per request, and logs each reply
     * through handle_a_TestID.
     */
    private void work_mode6_support(int for_this_step) {
		try {
			switch (for_this_step) {
			case 0: {
				cur_status.setText("Starting Mode 6 ");
				progress_msg = "Starting Mode 6 ";
                update_GUI(15, progress_msg);
				if (!BASE_connected_2_LL_interface) {
					// connect to the interface first
					BASE_next_step_idx = 0;
					globalVars.g_cur_mode = 0;
					connect_2_interface(BASE_next_step_idx);
					return;
				}
				
				updateProgressDialog("Connected to Interface ...");
				// AT H1 turns on headers so replies can be grouped per ECU in step 3.
				cur_cmd = "AT H1\r";
				BASE_next_step_idx = 50;
				sendOBDMessage_n(cur_cmd, "OK", false);
			}
				break;
			case 50:
                logText = "";
                globalVars.g_cur_state = 3;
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
                // A "~" reply is treated as a timeout. Clearing the connected flag makes step 0
                // reconnect to the interface on the next attempt.
                if ( this_reply.equals("~")) {
                    BASE_connected_2_LL_interface = false;
                    BASE_next_step_idx = 0;
                    update_GUI(701, getResources().getString(R.string.dlg_timedOut_retry));
                    leave_cur_op_gracefully("fallo");
                    return;
                }
                this_reply = BASE_cur_reply_cp;
                // globalVars.g_retries < 1 allows exactly one retry. AT ST FF raises the adapter
                // timeout to its maximum, and step 0 then resends AT H1 and the 01 01 probe.
                if (this_reply.indexOf("NO DATA") != -1 && globalVars.g_retries<1) {
                    globalVars.g_retries++;     //try one more time
                            cur_cmd = "AT ST FF\r";
                            BASE_next_step_idx = 0;
                            sendOBDMessage_n(cur_cmd.toUpperCase(), "OK", false);
                            break;
                        }

                        // Reset on success so that a later NO DATA gets its own retry.
                        globalVars.g_retries = 0;
                        globalVars.LL_did_connect_2_car = true;
                        update_GUI(701, "Got proper reply: ["+ this_reply+"]");
                        updateProgressDialog("Querying for Mode6 data ...");
                        cur_item_idx = 0;
                        cur_pid_set = 0;
                        BASE_p_next_step_inner = 0;
                        p_cur_PID = "06";
                        BASE_p_cur_FRAME = "";
                        BASE_p_inner_cur_task = 17;
                        globalVars.g_prev_task = 9;
                        p_curEcuIdx = toolies.findEngineEcuIdx(BASE_pid_available_list);
                        // The next step is set before the inner PID-support pass starts, so step
                        // 150 is the one that follows it.
                        BASE_next_step_idx = 150;

                        l_inner_process_pid_support(BASE_p_next_step_inner);
                        break;

		    	}
				case 150://*** Mode 6 support items of the engine ECU
					if (BASE_p_workItems.size() > 0) {	    					
						//*** we have mode 6 support items, query the first test ID
						p_cur_xtra_PID_idx	= 0;
						// p_curEcuIdx was found in BASE_pid_available_list but indexes
						// BASE_p_workItems here, so both lists must keep the same ECU order.
						test_IDs = toolies.strArrayToArraylist(BASE_p_workItems.get(p_curEcuIdx).get("pidSet").split("\\|"));
						String cur_pid = ((String)(test_IDs.get(p_cur_xtra_PID_idx))).toUpperCase();
						cur_cmd = String.format("06 %s\r", cur_pid);
						BASE_next_step_idx = 3;	//get the particular Test result
						sendOBDMessage_n(cur_cmd.toUpperCase(), null, true);
					}
					else {		
						update_GUI(705, getResources().getString(R.string.dlg_not_suppted_nor_available));
						leave_cur_op_gracefully("casi_falla");
						BASE_next_step_idx = -1;
						return;
					}
					break;
                case 3: {
                    String this_reply = BASE_cur_reply_cp;
						if (this_reply.indexOf("NODATA") == -1 && this_reply.indexOf("?") == -1 && this_reply.indexOf("~") == -1) {
	                        // then we possibly got what we need
	                        globalVars.dtcMsgs = toolies.pullObdMsgsGrouped(globalVars.dtcMsgs);
                            int properEcuIdx = toolies.findEngIdxFromGroupedMsg(globalVars.dtcMsgs, p_curEcuIdx, BASE_pid_available_list);
                            // The grouped pidSet is '|'-joined. It is turned back into
                            // CR-separated lines for handle_a_TestID.
                            this_reply = globalVars.dtcMsgs.get(properEcuIdx).get("pidSet").replace("|", "\r");
	                    }
					    // The label comes from cur_log_idx, so it must equal the position in
					    // test_IDs of the test ID whose reply is being handled.
					    String cur_pid = ((String)(test_IDs.get(cur_log_idx))).toUpperCase();
                        logText += " ---- TestID("+ cur_pid+") CID/results below ---\n";
                        // On a NODATA, "?" or "~" reply only the TestID header line reaches the
                        // log.
                        if (this_reply.indexOf("NODATA") == -1 && this_reply.indexOf("?") == -1 && this_reply.indexOf("~") == -1) {
                            handle_a_TestID(this_reply);
                        }
						cur_log_idx++;
						if (cur_log_idx == test_IDs.size()) {
							cur_task_done = true;
						} else {
    						cur_item_idx++;
    					    // cur_item_idx is bumped before each request after the first. With 4
    					    // test IDs the dialog reads 1 of 4, 2 of 4, then 3 of 4.
    					    updateProgressDialog("Querying Mode6 data ...\n"+Integer.toString(cur_item_idx)+ " of " + Integer.toString(test_IDs.size()) );
							cur_pid = ((String)(test_IDs.get(cur_log_idx))).toUpperCase();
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
		// Completion runs after the switch, so it happens only on the call that handled the last
		// test ID.
		if (cur_task_done) {
			ImageView helpy = (ImageView)findViewById(R.id.diag_hlp);
			helpy.setVisibility(View.VISIBLE);
			leave_cur_op_gracefully("done");
			cur_status.setText("Current task done!");
		}
    }
}
