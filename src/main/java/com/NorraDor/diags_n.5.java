package com.NorraDor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Each work_* method runs one step per call. It reads the last reply from BASE_cur_reply_cp and
 * sets BASE_next_step_idx before sending the next command.
 */
public class diags_n extends base_obd {
	
	ListView lv_info;

	private static int cur_log_idx = 0;
	static String logText = "";

	protected String cur_cmd = ""; 

	String [] cur_info_item;

	static boolean connecting_2_car_port = false;
	
	int p_cur_xtra_PID_idx;

	protected TextView cur_status;
	ProgressBar cur_progress;
	protected String cur_status_msg = "";
	private int p_curEcuIdx = -1;
	protected String tmp_rcvBuffer = "";
	Vector<String[]> cur_info_items = new Vector<String[]>();
	Vector<String> cur_extra_PIDS = new Vector<String>();
	ArrayList<String> test_IDs = new ArrayList<String>();
	int cur_pid, cur_pid_set = 0;

	
	CharSequence[] hybridLabels;
    Vector<String> hybrid_cmds = new Vector<String>();
	Vector<String> hybrid_replies = new Vector<String>();

	int cur_CAN_idx = 0;
	String prev_cmd = "";

	private String progress_msg = "";
	private boolean cur_task_done = false;
	
    obd_module toolies = new obd_module(this);

	int cur_item_idx = 0;

	
	/**
	 * Step order is 0, 50, 1, 2, then 3 once per supported test ID.
	 */
	private void work_misfire_reading(int for_this_step)
	{
		try {
			String this_reply;
			switch (for_this_step) {
				case 0:
					cur_status.setText("Starting Misfire reading ");
					progress_msg = "Starting Misfire reading ";
					update_GUI(15,progress_msg);
					if(BASE_connected_2_LL_interface==false){
						BASE_next_step_idx = 0;
						globalVars.g_cur_mode = 0;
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
					// "~" marks a timed-out reply. Clearing the connected flag makes the next
					// attempt connect again.
					if(this_reply.equals("~")) {
						BASE_connected_2_LL_interface=false;
						BASE_next_step_idx = 0;
						cur_status.setText(R.string.dlg_timedOut_retry);
						leave_cur_op_gracefully("fallo");
						return;
					}
					
					// Only one retry. After AT ST FF, step 0 reruns the whole sequence, and
					// g_retries is reset once a usable reply arrives.
					if(this_reply.indexOf("NO DATA")!=-1 && globalVars.g_retries<1)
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
					if(where!=-1) this_reply=this_reply.substring(where+3);  // we don't care about the responding ECUs
					this_reply = toolies.myReplace(this_reply, " ", "");
					this_reply = toolies.myReplace(this_reply, "\r", "");
				
					updateProgressDialog("Querying for Misfire data ...");
					cur_item_idx=0;
					cur_pid_set = 5;
					globalVars.g_retries=0;
					// This engine ECU index picks the grouped message that steps 2 and 3 read.
					p_curEcuIdx = toolies.findEngineEcuIdx(BASE_pid_available_list);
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
					ArrayList<String> tmp_list = toolies.strArrayToArraylist(globalVars.dtcMsgs.get(p_curEcuIdx).get("pidSet").split("\\|"));
					actual_data = toolies.l_pullOBDFromSingleGroupedMsg(tmp_list);			
					test_IDs.clear();
					String testIDStr;
					// The first four characters of the data are dropped; the rest is the support
					// mask.
					String curMask =actual_data.substring(4);
					// The 16 test IDs 0xA1..0xB0 all give testID/0x20 == 5 (161/32 = 5, 176/32 =
					// 5), so every one is checked in mask group 5, the same value as cur_pid_set.
					for (int testID = 0xA1; testID<=0xB0; testID++)
					{
						testIDStr = toolies.convertByte2HexStr(testID);
						if(toolies.is_this_code_available(curMask,testIDStr,testID/0x20))
						{
							test_IDs.add(testIDStr);
						}
					}
					p_cur_xtra_PID_idx = 0;
					// If no test ID is supported, get(0) throws and the catch below ends the
					// operation with "fallo".
					String cur_pid2 = test_IDs.get(p_cur_xtra_PID_idx);

					cur_cmd = String.format("06 %s\r", cur_pid2);
					BASE_next_step_idx = 3;
					sendOBDMessage_n(cur_cmd.toUpperCase(), null,true);
					
				break;
				case 3:
					this_reply = BASE_cur_reply_cp;
					// Unless the reply is exactly "NODATA", it is replaced by the engine ECU's
					// grouped pidSet with "|" turned into CR.
					if(!this_reply.equals("NODATA"))
					{
						globalVars.dtcMsgs = toolies.pullObdMsgsGrouped(globalVars.dtcMsgs);
						this_reply = globalVars.dtcMsgs.get(p_curEcuIdx).get("pidSet").replace("|", "\r");
					}
					cur_pid2 = test_IDs.get(cur_log_idx);
					if(this_reply.indexOf("NODATA")!=-1 || this_reply.indexOf("?")!=-1){
						// do nothing
					}else{
						handle_a_TestID(this_reply);
					}
					p_cur_xtra_PID_idx++;
					
					// Only after the last test ID does cur_task_done let the completion code below
					// run.
					if(p_cur_xtra_PID_idx == test_IDs.size())
					{
						cur_task_done = true;
						break;
					}else{
						// Counts replies handled, for the "n of total" progress text.
						cur_item_idx++;
						updateProgressDialog("Querying Misfire data ...\n"+Integer.toString(cur_item_idx)+" of "+Integer.toString(test_IDs.size()));
						cur_pid2 = test_IDs.get(p_cur_xtra_PID_idx);
						cur_cmd = "06 "+cur_pid2+"\r";
						BASE_next_step_idx = 3;
						sendOBDMessage_n(cur_cmd.toUpperCase(), null,true);
					}
					break;
					
				case 50:
					logText = "";
					globalVars.g_cur_state = 3;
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
		// Every step reaches here; until the task is done this returns and waits for the next
		// reply.
		if(cur_task_done==false)
		{  // ongoing, no need to do completion stuff
			return;
		}
		
		  // so we're done, do some cosmetics
		ImageView tmpImgView = (ImageView) findViewById(R.id.diag_hlp);
		leave_cur_op_gracefully("done");
		cur_status.setText("Current task done! Long press on any row for O2 mode");
   	}

	/**
	 * Step 0 asks for confirmation; step 1 checks the reply to mode 04.
	 */
	private void work_out_clear_codes(int for_this_step)
	{
		String this_reply;
		switch (for_this_step) {
			case 0:
				cur_status.setText("Starting Clear codes");
				if(BASE_connected_2_LL_interface==false){
					BASE_next_step_idx = 0;
					globalVars.g_cur_mode = 0;
					connect_2_interface(0);
					return;
				}

				try{
					// the user wants to make sure before proceeding
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getResources().getString(R.string.dlg_are_u_sure_clear_codes))
					       .setCancelable(false)
					       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					           // "04" is sent only from Yes; No just closes the dialog and no step
					           // 1 follows.
					           public void onClick(DialogInterface dialog, int id) {
					   				update_GUI(15,"Starting Clear codes");
					   				cur_cmd = "04\r";
					   				BASE_next_step_idx = 1;
					   				try {
										sendOBDMessage_n(cur_cmd, null, true);
										set_obd_state(1);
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
				// A positive mode 04 reply is 0x04 + 0x40, so a successful clear starts with "44".
				if(this_reply.indexOf("44")==0)
				{
					myMsgBox(getResources().getString(R.string.dlg_errors_cleared), "OK");

					// clear it here, when we land back onto main screen it can re-set
					String[] empty_array = new String[0];
			        // One empty adapter is set on both lists, so both show blank until the next
			        // scan.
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
					if(globalVars.g_curProtocolId>5){  // CAN doesn't report 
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
		
	/**
	 * Step order is 0, 101, then 1 once per array entry.
	 */
	public void work_out_subaru(int for_this_step)
	{
		try {
			String this_reply;
			switch (for_this_step) {
				case 0:
					cur_status.setText("Starting Read subart Info");
					if(BASE_connected_2_LL_interface==false){
						BASE_next_step_idx = 0;
						globalVars.g_cur_mode = 0;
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
						// Each kept entry is "command|label": tokens[0] is sent, tokens[1] becomes
						// the row title.
						cur_extra_PIDS.add((String)cur_extra_PIDSn[i].toString());
					}
					
					// An empty array makes elementAt(0) throw, which the catch turns into a
					// failure message.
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
					// The reply counts only if the last command sent starts with this entry's
					// command; otherwise it is dropped and nothing more is sent.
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
					// Finished once every entry has one reply.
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
			// Headers go back off; next step -1 means this reply is not handled here.
			sendOBDMessage_n("AT H0\r", null, false);
			BASE_next_step_idx = -1;
			leave_cur_op_gracefully("");
		}
	}

	/**
	 * Steps 0 and 1 alternate for each hybrid command.
	 */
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
						globalVars.g_cur_mode = 0;
						connect_2_interface(0);
						return;
					}
					globalVars.g_cur_state = 3;
					// Cleared only on the first pass, so rows for all IDs accumulate.
					if(cur_CAN_idx==0)
					{
						clear_listView(lv_info);	
						cur_info_items.clear();
						cur_progress.setVisibility(View.VISIBLE);
					}
					
					// The reply parsed here belongs to the command at cur_CAN_idx-1. Step 1 sends
					// AT MA, bumps the index and comes back to step 0.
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
								toolies.translateHybridResponse(this_reply, hybrid_replies);
								
								cur_info_item = new String[3];
								cur_info_item[0] = "ID: "+cur_ID;
								// Label slots per ID: 03B uses 0-1, 3CB uses 2-7, 3CD uses 8-9. So
								// hybrid_replies needs at least 2, 6 or 2 entries. Any other ID
								// leaves the text null.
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
								append_2_log(cur_info_item[0]+"\n"+cur_info_item[1]+"\n\n", logText);
								
								handle_info_display(cur_info_items, lv_info);
								// Only the first matching line of a reply is used.
								break;
							}
						}
					}
					// check if we are done in this case
					if(cur_CAN_idx>2)
					{
						BASE_next_step_idx = -1;
						sendOBDMessage_n(cur_cmd, "?|0", false);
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
					
					cur_cmd = hybrid_cmds.elementAt(cur_CAN_idx)+"\r";
					try {
						sendOBDMessage_n(cur_cmd.toUpperCase(), "?|0", false);
						set_obd_state(1);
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
					cur_cmd = "AT MA\r";
					BASE_next_step_idx = 0;
					cur_CAN_idx++;  // next in list
					try {
						sendOBDMessage_n(cur_cmd, "?|0", false);
						set_obd_state(1);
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
	
}
