package com.NorraDor;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Diagnostics screen that reads service 06 test results one request at a time and shows one row
 * per result in lv_info.
 */
public class diags_n extends base_obd {

    protected TextView cur_status;
    ProgressBar cur_progress;
    /**
     * logText is static, so the log text builds up across instances until step 0 clears it.
     */
    static String logText = "";
    protected String cur_cmd = "";

    String[] cur_info_item=null;

    static boolean connecting_2_car_port=false;
    int cur_pid;

    private int p_curEcuIdx=-1;
    protected String prev_group="";
    private static int cur_log_idx=0;
    int p_cur_xtra_PID_idx;

    ListView lv_info;
    int cur_item_idx=0;
    Vector cur_info_items=new Vector();
    String cur_CAN_raw_data="";

    ArrayList test_IDs= new ArrayList();

    int cur_pid_set=0;

    private String progress_msg = "";
    private boolean cur_task_done = false;

    obd_module toolies=new obd_module(this);

    private void handle_a_TestID(String from_this_reply)
    {
        // Parses one mode 06 reply and adds a row per test result, checking the test value against its limit (or min/max on CAN)

        if (BASE_cur_reply_cp.equals("NODATA")) {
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
            String[] obd_lines=null;
            int no_of_lines = 0;

            String curTID, curCID;
            curTID="";
            curCID="";

            int test_val,limit_val;
            boolean is_max;
            // Each carriage-return line is one result: TID at 2-4, CID at 4-6, test value at 6-10,
            // limit at 10-14; a line shorter than 14 characters throws out of this method into the
            // caller's catch.
            obd_lines = from_this_reply.split("\r");
            no_of_lines = obd_lines.length;

            if (obd_lines!=null) {

                for (int j = 0; j < no_of_lines; j++) {

                    String cur_reply = obd_lines[j];
                    curTID = cur_reply.substring(2, 4);
                    curCID = cur_reply.substring(4, 6);

                    // the high bit of the CID tells whether the limit is a minimum
                    is_max = (((toolies.convertStr2Byte(curCID) & 0x80) > 0) ? false : true);
                    // The CID is shown without its flag bit, so "85" becomes "05" with a minimum
                    // limit, while "05" stays "05" with a maximum limit.
                    curCID = toolies.convertByte2HexStr(toolies.convertStr2Byte(curCID) & 0x7f);

                    test_val = toolies.convertStr2Byte(cur_reply.substring(6, 10));
                    limit_val = toolies.convertStr2Byte(cur_reply.substring(10, 14));
                    cur_info_item = new String[4];
                    cur_info_item[0] =   " TestID(" + curTID + ")";
                    cur_info_item[1] =   "CID (" + curCID + ")";

                    // prev_group is shared with the CAN branch; here two consecutive lines with
                    // the same TID clear it, but the row label always shows the TID.
                    if (prev_group.equals( " TestID(" + curTID + ")")==false) {
                        prev_group= cur_info_item[0] ;
                    }
                    else {
                        prev_group="";

                    }

                    if (is_max) {
                        // Packed as limit|test|max or min, then extended below, for example
                        // "100|120|max| is greater than max(100)".
                        cur_info_item[3] = String.valueOf(limit_val) + "|"+String.valueOf(test_val) + "|max";
                    }else
                    {
                        cur_info_item[3] = String.valueOf(limit_val) + "|"+String.valueOf(test_val) + "|min";
                    }

                    logText += "\t" + curCID;
                    if (is_max) {
                        // A value equal to the maximum passes, and below, a value equal to the
                        // minimum passes too.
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
            int no_of_msgs=1;
            // "46" is the positive response to service 06; any other reply only appends "N/A" to
            // the log and adds no row.
            if (this_CAN_mode6.substring(0,2).equals("46"))
            {
                for (int ii=0;ii<no_of_msgs;ii++) {
                    try {
                        String cur_CID_result = this_CAN_mode6;
                        // After the leading "46" is dropped, the layout is OBDMID at 0-2, TID at
                        // 2-4, unit and scaling byte at 4-6, value at 6-10, min at 10-14 and max
                        // at 14-18; a shorter message throws, the catch below logs it, and no row
                        // is added.
                        cur_CID_result = cur_CID_result.substring(2);

                        String curTID = cur_CID_result.substring(0, 2);
                        String curCID = cur_CID_result.substring(2, 4);

                        String curUnitScale = cur_CID_result.substring(4, 6);
                        String curVal = toolies.CAN_scale_and_units(curUnitScale, cur_CID_result.substring(6, 10),true).trim();
                        if (ii==0) {
                            cur_CAN_raw_data+= "|" + curTID + "_" + curCID + "~" + curVal;
                        }else
                        {
                            cur_CAN_raw_data+= "_" + curCID + "~" + curVal;
                        }

                        // throws if the value is not numeric
                        NumberFormat nf = NumberFormat.getInstance();
                        // NumberFormat parses only a leading number in the default locale, so a
                        // unit suffix such as "12.5 kPa" still parses, while the raw data above
                        // has already been appended even when this throws.
                        nf.parse(curVal).doubleValue();

                        String testUnit = "";
                        // Splits at the first space, so "12.5 kPa" gives a value of "12.5" and a
                        // unit of "kPa".
                        int idx = curVal.indexOf(" ");
                        if (idx != -1) {
                            testUnit = curVal.substring(idx + 1);
                            curVal = curVal.substring(0, idx);
                        }

                        String curMin = toolies.CAN_scale_and_units(curUnitScale, cur_CID_result.substring(10, 14),false);
                        String curMax = toolies.CAN_scale_and_units(curUnitScale, cur_CID_result.substring(14, 18),false);
                        String OBDMID_desc = toolies.grab_CAN_mode6_OBDMID_TESTID_description(curTID, true);

                        cur_info_item = new String[4];

                        // Only the first row of a run with the same OBDMID carries the header;
                        // later rows leave column 0 blank so they group under it.
                        if (prev_group.equals(" OBDMID(" + curTID + ") " + OBDMID_desc) == false) {
                            cur_info_item[0] = " OBDMID(" + curTID + ") " + OBDMID_desc;
                            prev_group = cur_info_item[0];

                        }else
                        {
                            cur_info_item[0] = "";

                        }

                        cur_info_item[1] = "TID(" + curCID + ") " + toolies.grab_CAN_mode6_OBDMID_TESTID_description(curCID,false);
                        // Packed as min|value|max|unit|(OBDMID) description, for example
                        // "0|12.5|100|kPa|(01) ...".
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

                        // Both bounds are inclusive: with min 0 and max 100, a value of exactly
                        // 100 passes.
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

                logText += "N/A" + "\r ";
            }

        }

    }
    /**
     * Runs one step of the O2 read; each step sets BASE_next_step_idx and sends one command, and
     * the reply is handled in the step that was set.
     */
    private void work_O2_mode(int for_this_step)
    {
        try {
            switch (for_this_step) {
                case 0:
                    cur_status.setText("Starting O2 Mode reading ");
                    progress_msg="Starting O2 Mode reading ";
                    update_GUI(15, progress_msg);
                    // Without an interface connection, this connects first and returns, and the
                    // step index is left at 0.
                    if ( BASE_connected_2_LL_interface== false) {
                        BASE_next_step_idx = 0;
                        globalVars.g_cur_mode=0;

                        connect_2_interface(BASE_next_step_idx);
                        return;
                    }
                    updateProgressDialog("Connected to Interface ...");
                    logText="";
                    globalVars.g_cur_state=3;
                    cur_progress.setVisibility(View.VISIBLE);
                    clear_listView(lv_info);
                    cur_info_items.clear();

                    globalVars.g_retries=0;
                    cur_cmd = "01 01" + "|" + Integer.toString(15000) + "\r";
                    BASE_next_step_idx = 1;
                    sendOBDMessage_n(cur_cmd, null,true);
                    break;

                case 1:
                    String this_reply;
                    connecting_2_car_port=false;
                    // A message state of -1 is handled as a timeout: the interface is marked
                    // disconnected and the step index goes back to 0.
                    if (globalVars.g_obd_msg_state==-1) {
                        BASE_connected_2_LL_interface =false;
                        BASE_next_step_idx = 0;
                        cur_status.setText(R.string.dlg_timedOut_retry);
                        leave_cur_op_gracefully("fallo");
                        return;
                    }
                    this_reply = BASE_cur_reply_cp;

                    // retry once after "AT ST FF" when there is no data
                    if (BASE_cur_reply_cp.indexOf("NO DATA")!=-1 && globalVars.g_retries<1) {

                        globalVars.g_retries++;
                        cur_cmd = "AT ST FF" + "\r";
                        BASE_next_step_idx = 0;
                        sendOBDMessage_n(cur_cmd, "OK",false);
                        break;
                    }
                    globalVars.g_retries=0;
                    cur_status.setText("Got proper reply: [" + this_reply + "]");

                    // This index picks the engine ECU's grouped reply in steps 2 and 3.
                    p_curEcuIdx = toolies.findEngineEcuIdx(BASE_pid_available_list);

                    updateProgressDialog("Querying for O2 results data ...");

                    cur_item_idx = 0;

                    cur_pid_set = 0;
                    cur_pid = 0;
                    globalVars.g_retries = 0;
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
                    String pid_set = globalVars.dtcMsgs.get(p_curEcuIdx).get("pidSet");

                    // the supported test IDs are taken from the mask in the engine ECU's reply
                    String l_actual_data = toolies.l_pullOBDFromSingleGroupedMsg(toolies.strArrayToArraylist(pid_set.split("\\|")));

                    String curMask;
                    test_IDs.clear();
                    String testPID;
                    // Drops the first two bytes (the service and the requested TID) so that only
                    // the support mask remains.
                    curMask = l_actual_data.substring(4);

                    // Only test IDs 01 through 10 hex are probed against the mask.
                    for (int i = 1; i <= 16; i++) {
                        testPID = toolies.convertByte2HexStr(i);
                        if (toolies.is_this_code_available(curMask,testPID,(i<32 ? 0: 1))){
                            test_IDs.add(testPID);
                        }
                    }


                    p_cur_xtra_PID_idx=0;
                    // With no supported test ID this get throws, and the outer catch ends the
                    // operation with the failure sound.
                    String cur_pid = (String) test_IDs.get(p_cur_xtra_PID_idx);
                    cur_cmd="06 " + String.format("%s\r", cur_pid);
                    BASE_next_step_idx=3;
                    sendOBDMessage_n(cur_cmd.toUpperCase(),null,true);
                    break;
                case 3:
                    globalVars.dtcMsgs = toolies.pullObdMsgsGrouped(globalVars.dtcMsgs);
                    // The grouped reply separates lines with '|', which are turned into carriage
                    // returns because the non-CAN parsing splits on them.
                    this_reply = globalVars.dtcMsgs.get(p_curEcuIdx).get("pidSet").replace("|", "\r");

                    // cur_log_idx is static, so it is shared by all instances and keeps its value
                    // between runs; it must name the test ID whose reply is being handled.
                    String cur_test_id = (String) test_IDs.get(cur_log_idx);

                    if (this_reply.indexOf("NODATA")==-1 && this_reply.indexOf("?")==-1) {
                        handle_a_TestID(this_reply);
                    }

                    // After the last test ID, cur_task_done makes the code after the switch finish
                    // the operation instead of sending another request.
                    cur_log_idx++;
                    if (cur_log_idx==test_IDs.size()) {
                        cur_task_done = true;
                        break;
                    }
                    cur_item_idx++;
                    // For example, after the first reply out of 5 test IDs this shows "1 of 5".
                    updateProgressDialog("Querying O2 Results data ..."+"\n"+Integer.toString(cur_item_idx)+" of "+Integer.toString(test_IDs.size()));
                    cur_pid = (String) test_IDs.get(cur_log_idx);
                    cur_cmd ="06 " + cur_pid + "\r";
                    BASE_next_step_idx=3;
                    sendOBDMessage_n(cur_cmd.toUpperCase(),null,true);
                    break;

            }
        }catch (Exception ex)
        {
            // Any exception from any step lands here, including parse errors thrown by
            // handle_a_TestID.
            leave_cur_op_gracefully("");
            toolies.play_mp3("fallo");
            cur_status.setText("work_O2_mode::Did not fully complete:" + ex.getMessage());
        }

        if (cur_task_done)
        {
            ImageView iv = (ImageView) findViewById(R.id.diag_hlp);
            leave_cur_op_gracefully("done");
            cur_status.setText("Current task done! Long press on any row for Misfire analysis");


        }
    }

 }
