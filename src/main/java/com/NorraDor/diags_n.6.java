package com.NorraDor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class diags_n extends base_obd {
	static String logText = "";
	private DTCItemsAdapter DTCsAdapter;
	ProgressBar cur_progress;
	Vector cur_info_items = new Vector();
	String cur_CAN_raw_data = "";
	Vector pid_cur_flags = new Vector();
	Vector pid_cur_labels = new Vector();
	
	obd_module toolies = new obd_module(this);
	// Readiness codes
	int[] cur_readines_values = {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
	long startTimerRef = 0L;
	
	private void work_reply_to_error_codes_pid(String this_pid, String this_reply, Vector codes_rcvd) {
		//
		// Use valid replies only
		//
		String these_errors = toolies.myReplace(this_reply, " ", "");
		int error_count = 0;
		int cnt, start_byte;

		// Clear arrays
		error_count = globalVars.g_cur_replies.size();
		// The output is emptied first, so it holds only this reply's codes, even after an early
		// return.
		codes_rcvd.removeAllElements();

		String can_no_of_codes;
		int i;

		// Expected reply mode, e.g. "43" for a mode 03 request
		String pid_reply = "4" + this_pid.substring(1,2);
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
							// Padding with '0' keeps the three substrings in range. Padded slots
							// parse as 0 and add nothing, so "430133" becomes "43013300000000" and
							// yields only "0133".
							cur_reply = toolies.padRight(cur_reply, 14, '0');
						}
						// Stop on malformed data
						try {
							// Each line is the mode byte, then three 4-hex-char code slots at
							// offsets 2, 6 and 10. All-zero slots are empty and skipped.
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
							// A non-hex slot ends the loop over all lines, not just this one.
							// Codes already added stay in codes_rcvd.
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
					can_no_of_codes = these_errors.substring(2, 4);
					//
					// Then parse the codes
					//
					i = Integer.parseInt(can_no_of_codes) * 4;
					// The byte after the reply mode is the code count, read as a decimal number.
					// Each code then takes 4 hex chars from offset 4 on. The loop stops at the
					// count or when a whole code no longer fits. For "430201330420", count 02
					// gives "0133" and "0420".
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
				i = Integer.parseInt(can_no_of_codes);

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
		// Each slot ends up 1 for supported and complete, 0 for supported but incomplete, and -1
		// for unsupported. print_readiness_codes counts 1 as OK. bytes_b_c_d needs at least 6 hex
		// chars.
		int i, mask;
		
		//
		// 1st 3 bits first
		//
		mask = 0x01;
		for (i = 0; i < 3; i++) {
			if ((Integer.parseInt(bytes_b_c_d.substring(0,2),16) & mask) != 0) {
				// For the first three monitors, the incomplete bit sits 4 bits above the support
				// bit. For example, 0x15 gives slot 0 = 0, slot 1 = -1 and slot 2 = 1.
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
		
		// Bit 3 of the first byte only picks the diesel label set. It changes no slot value.
		boolean isDiesel = ((
				Integer.parseInt(bytes_b_c_d.substring(0,2),16)
				& 0x08
				) != 0
				);
		
		//
		// Now the last 8
		//
		int support_byte = Integer.parseInt(bytes_b_c_d.substring(2,4),16);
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

		for (i = 0; i < 32; i++) {

			// The 8 hex chars are read as two 16-bit halves, so the mask restarts at the top bit
			// for the second half. The first bit is PID 1.
			if (i == 16) {
				this_mask = 0x8000;
				cur_byty = Long.parseLong(these_codes.substring(4, 8), 16);
			}

			cur_PID = i + 1;

			cur_flags[i] = 0;
			if ((cur_byty & this_mask) != 0) {
				cur_flags[i] = 1;
			}

			// Only PIDs below 0x10 get a leading zero, as in " 0a - ".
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

			// Group n covers PIDs n*0x20+1 to n*0x20+0x20, so group 1 is 0x21 to 0x40.
			cur_PID = i + 1 + (0x20 * (this_pid_group));
			cur_flag = 0;
			if ((cur_byty & this_mask) != 0) {
				cur_flag = 1;
			}
			// Both vectors are only appended to here, so flags and labels of successive groups
			// stay aligned by index. Flags are stored as the strings "0" or "1".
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
		// There is one row per readiness slot, so the label array must hold at least 11 entries.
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
	
private void handle_DTC_codes(ArrayList codesRcvd) {
	ListView lv_dtcs;
	//
	// Create and initialize an array adapter which will handle
	// drawing the individual items
	//
    ArrayList<dtcItem> DTCsItems_n = new ArrayList<dtcItem>();
	// Each entry carries the ECU "header" and its codes joined by '|'. An empty pidSet still
	// splits into one row with an empty code.
	for (HashMap<String, String> thisECU : ((ArrayList<HashMap<String, String>>)codesRcvd)) {
		String[] curCodes = ((String)thisECU.get("pidSet")).split("\\|");
		String curHeader = thisECU.get("header");
		
		// ECU header rows appear only when more than one ECU replied.
		if (codesRcvd.size() > 1) {
			DTCsItems_n.add(new dtcItem("","","",
            		"--> ECU: " + curHeader + " " + toolies.findEcuName(curHeader), true));
		}
		
	    for (int i = 0; i < curCodes.length; i++) {
			String this_desc = toolies.get_PCode_description(curCodes[i]);
			// Descriptions of 6 chars or fewer are shown whole. Longer ones lose their first 6
			// chars.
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
		
		
		// For tasks 9, 11 and 16, a header equal to the row above is replaced by "INVISIBLE". The
		// comparison uses the unchanged header, so a run of repeats hides all but the first. This
		// edits the arrays held in these_lines.
		if (globalVars.g_cur_task == 9 || globalVars.g_cur_task == 11 || 
				globalVars.g_cur_task == 16 )  {
			if (i != 0) {
				makeInvisible = prev_heady.equals(elts[0]);
			}
			prev_heady = elts[0];
			if (makeInvisible) {
				elts[0] = "INVISIBLE";
			}
		}
		// Tasks 6, 7 and 12 need only two columns. All other tasks need four.
		if (globalVars.g_cur_task == 6 || globalVars.g_cur_task == 7 || globalVars.g_cur_task == 12) {
			curInfoItems.add(new infoItem(elts[0], elts[1], "","", false));
		} else {
			// Any second column containing "FAIL" flags the row.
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
	// Only 1 and 0 change the state. Passing 1 also restarts the timer reference.
	if (this_state == 1) {	
		startTimerRef = SystemClock.uptimeMillis();
		globalVars.g_obd_msg_state = 1;
	} else {
		if (this_state == 0) {
			globalVars.g_obd_msg_state = 0;
		}
	}
}

/*
 * leave this operation
 *  
 */
@Override
public void leave_cur_op_gracefully(String this_msg) {
	 cur_progress.setVisibility(ProgressBar.GONE);
	 // An empty message plays nothing. this_msg must not be null.
	 if (this_msg.equals("") == false) {
		toolies.play_mp3(this_msg);
	 }
	 
	 // log the data
	 
	 if (BASE_do_the_log == true) {
		 // Logging happens only in state 3 with non-blank logText. The mode picks the log type,
		 // and any other mode is logged as DTC.
		 if (globalVars.g_cur_state == 3 && diags_n.logText.trim().length() > 0) {
			 String type = "DTC", desc = "Code and flags";
			 if (globalVars.g_cur_mode == 9) {
				type = "Mode6";
				desc = "Test results";
			 } else if (globalVars.g_cur_mode == 11) {
				 type = "Misfire";
				 desc = "Misfire counts per cylinder";
			 } else if (globalVars.g_cur_mode == 16) {
				 type = "O2 Results";
				 desc = "Monitoring test results";
			 } else if (globalVars.g_cur_mode == 6) {
				 type = "Freeze";
				 desc = "Pending and Freeze Data";
			 } else if (globalVars.g_cur_mode == 7) {
				 type = "Vinfo";
				 desc = "Additional data";
			 } else if (globalVars.g_cur_mode == 12) {
				 type = "Hybrid";
				 desc = "Specific data";
			 }
			 int cur_id = globalVars.sql_h.add_2_LOG_DB(type,
	 				 globalVars.g_cur_veh_id,
	 				 desc);
			 if (cur_id != -1) {
				 globalVars.sql_h.append_2_LOG_DB(diags_n.logText,"",0,cur_id);
				 }
			 // Modes 11 and 16 also store the raw CAN data as a second entry flagged 1.
			 if (globalVars.g_cur_mode == 11 || globalVars.g_cur_mode == 16) {
				 globalVars.sql_h.append_2_LOG_DB(cur_CAN_raw_data,"",1,cur_id);
			 }
		 }
		 
		 	// show the share button
		 
			if (globalVars.g_curAppVersion != 0) {
	 			findViewById(R.id.share_it).setVisibility(View.VISIBLE);
			} 
	 }
	 
	 //
	 // Turn off progress indicators
	 //
	globalVars.g_cur_state = 0;
	this.setProgressBarIndeterminateVisibility(false);
	hideProgressDialog();
}

@Override
public void myMsgBox(String this_msg, String button_text) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setMessage(this_msg);

        // The listener does nothing, so the button only closes the box.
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
		// Returning the live vector keeps the info rows across a configuration change.
		Vector data = cur_info_items;
	    return data;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	}
}
