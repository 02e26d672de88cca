/*
 * A screen where the user types commands for an OBD Bluetooth interface, sends them, and reads the
 * replies in a scrolling text view. It can also run a script that puts each hex value of a range
 * into a template command and repeats the range a set number of times. Commands go out through
 * sendOBDMessage_n to main.h_parentOBD_n. Replies come back through the static h_callChildMethod
 * into obd_TxHandler, then work_current_task, then work_out_script_mode while a script runs.
 * Connection state is shared through globalVars statics. The handlers used by the static entry
 * points are created in onCreate, so those entry points only work after an instance exists. The
 * reply text is kept in preferences across launches.
 */
package com.NorraDor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;

public class cmd_expert extends LL_bare_nav{
	
	/**
	 * Popup window field; no code shown here reads or assigns it.
	 */
	protected PopupWindow mPopup;
	private static final String TAG 	= "cmd_exprt";
	private static final boolean D 		= true;
	public static final String TOAST 			= "toast";
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT 		= 2;
	private static final int REQ_PULL_DOWN_MENU 	= 3;
	/**
	 * Collects a "--SENT:" line for each manually sent command and anything passed to
	 * appendString; it is separate from the text shown on screen.
	 */
	private StringBuffer buffer = new StringBuffer();
	public static final int UPDATE_TOAST 			= 68;
	private String progress_msg = "";
	/**
	 * Static so the static sendMessage can reach it; each onCreate replaces it, so messages go to
	 * the most recently created instance.
	 */
	private static Handler pullyMenuHandler;
	/**
	 * Static target of h_callChildMethod, assigned in onCreate; until then it is null, and again
	 * the last-created instance wins.
	 */
	private static Handler obd_TxHandler;
	ProgressBar cur_progress;
	protected TextView cur_status;
	private TextView replies_text;
	private ScrollView replies_scroller;
	private EditText obd_text;
	private static Constants 	_misConstants 	= Constants.getSingletonObject();
	protected Handler handler = new Handler();
	/**
	 * cur_cmd holds the last command sent, ending in "\r", so the connect handler can resend it
	 * after a reconnect.
	 */
	protected String cur_address = "", cur_cmd = "", cur_status_msg = "";
	protected String tmp_rcvBuffer = "", tmp_curMsg = "";
	protected String cur_Title 	= "OBD Cmd Expert";
	protected Handler rcvHandler;
	private globalVars 	_misGlobals 	= globalVars.getSingletonObject();
	obd_module toolies = new obd_module(this);
	protected String cur_reply_cp = "";
	Handler guiHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * expert_has_focus is set true in onResume and false when the script dialog opens.
	 */
	private boolean connected_2_LL_interface = false, expert_has_focus = false;
	/**
	 * Script defaults shown in the script dialog; step 0 replaces them with the values last
	 * confirmed, so the dialog is prefilled with the previous script.
	 */
	private String odbCmd_script = "01 X", fromByte_script = "09", toByte_script = "0C";
	/**
	 * byte_idx is the value put in place of X in the current command, next_step_idx is the script
	 * step run on the next reply, and loops_idx counts passes over the range starting at 1.
	 */
	private int no_of_loops_script = 1, byte_idx, next_step_idx, loops_idx;
	/**
	 * is_expert_script sends replies to the script logic; cur_task_done switches the status line
	 * to the completed text once a script finishes.
	 */
	private boolean is_expert_script = false, cur_task_done = false, skip_msgs = false;
	// values returned by the script input dialog, applied when the script starts
	private String odbCmd_script_tmp, fromByte_script_tmp, toByte_script_tmp;
	private int no_of_loops_script_tmp;
	
	/**
	 * Entry point other classes use to pass an operation, an index and a text (for example a
	 * reply) into this screen; the message is queued to obd_TxHandler and handled on that
	 * handler's thread.
	 */
	public static void h_callChildMethod(int this_op, int this_idx, String this_msg) {
		Message myMsg = Message.obtain();
		myMsg.what = this_op;
		myMsg.obj = this_msg;
		myMsg.arg1 = this_idx;
		System.out.println("h_callChildMethod::diags DEBuGGY this_message=" + this_msg);
		obd_TxHandler.sendMessage(myMsg);
	}
	
	/**
	 * The header flag and expected reply are passed on unchanged; manual commands pass "?|0" and
	 * script steps pass null.
	 */
	private void sendOBDMessage_n(String message, String expectedReply, boolean msg_hasHdrs) {
		System.out.println(" >>> actions:sendOBDMessage_n::DEBGGY this_message=" + message);
		main.h_parentOBD_n(Constants.SEND_OBD_CMD_BT, message, expectedReply, msg_hasHdrs);
	}
	/*
	 * Handles the results of BluetoothPicky, the BT enable request,
	 * the script input dialog and the pull-down menu.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(D) Log.d(TAG, "onActivityResult " + resultCode);

		// Each case handles the result of a different activity started by this screen, matched by
		// the request code it was started with.
		switch(requestCode) {
		case REQUEST_CONNECT_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				// Clears the app state value 4 that ask_2_enable_BT and pick_BT_2_connect set
				// before launching their activities.
				globalVars.g_BT_cur_App_state = 0;
				String address = data.getExtras().getString(BluetoothPicky.EXTRA_DEVICE_ADDRESS);
				String bt_name 	= data.getExtras().getString(BluetoothPicky.EXTRA_DEVICE_NAME);
				// BluetoothPicky reports a device that still needs pairing through the
				// NON_PAIRED_ADDR extra. Any value other than the "-666" marker opens the pairing
				// prompt instead of connecting.
				if (!data.getExtras().getString("NON_PAIRED_ADDR").equals("-666")) {
					try
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(getResources().getString(R.string.toast_bt_not_paired_doit_now))
						.setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
							}
						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}
				else {
					globalVars.g_cur_bt_address = address;
					globalVars.g_cur_bt_name = bt_name;
					// Marking the link as disconnected makes the HANDLE_BT_1ST_CONNECT branch
					// resend cur_cmd, or resume the script, once the connection completes.
					globalVars.g_BT_got_disconnected = true;
					cur_address = globalVars.g_cur_bt_address;

					// Attempt to connect to the device
					main.h_parentOBD(Constants.COMPLETE_BT_CONNECTION, address);
				}
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				main.h_parentOBD(Constants.BT_WAS_ENABLED, "");
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, "BT not enabled", Toast.LENGTH_SHORT).show();
			}
			break;
		case Constants.GRAB_OBD_SCRIPT:
			if (resultCode == RESULT_OK) {
				// Get the result
				odbCmd_script_tmp = data.getStringExtra("Template");
				fromByte_script_tmp = data.getStringExtra("value");
				toByte_script_tmp = data.getStringExtra("2nd_parm");
				// A loop count that is not a decimal integer, e.g. an empty field, asks for no script.
				try {
					no_of_loops_script_tmp = Integer.parseInt(data.getStringExtra("no_of_loops"));
				} catch (NumberFormatException e) {
					// This break leaves the whole switch, so no confirmation is shown and no
					// script state changes.
					break;
				}
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setMessage("Are you sure you want to run this script ?")
    			.setCancelable(false)
    			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					try {
        					// Step 0 has to be first because it loads the _tmp values and sets the
        					// counters.
        					next_step_idx = 0;
        					is_expert_script = true;
        		    		// When already connected the task is started through
        		    		// main.l_work_current_task. Otherwise a connection is started, and the
        		    		// HANDLE_BT_1ST_CONNECT branch runs step next_step_idx once it
        		    		// succeeds.
        		    		if (globalVars.g_BT_cur_status == Constants.BT_CONNECTED) {
        		    			main.l_work_current_task("");
        		    		}
        		    		else {
        		    			main.h_parentOBD(Constants.START_CUR_OP, "");
        		    		}
    					}
    					catch (Exception e) {} // IGNORE
    				}
    			})
    			.setNegativeButton("No", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					dialog.cancel();
    				}
    			});
    			AlertDialog alert = builder.create();
    			alert.show();
			}
			break;
		case REQ_PULL_DOWN_MENU:
			handle_pull_down_menu();
			break;
		}
	}
	/**
	 * Runs the action chosen in the pull-down menu, passed in globalVars.g_val_back. It is reached
	 * both from the REQ_PULL_DOWN_MENU result and from a BACK_FROM_POPPY_MENU message. Clearing
	 * the flag and the value afterwards stops a second call from replaying the same choice, and a
	 * null value does nothing.
	 */
	void handle_pull_down_menu() {
		if (globalVars.g_val_back != null) {
			if (globalVars.g_val_back.equals("Clear")) {
				do_clear();
			} else if (globalVars.g_val_back.equals("Save")) {
				do_save();
			} else if (globalVars.g_val_back.equals("Script")) {
				do_script();
			}				
			BASE_working_pull_down_menu = false;
			globalVars.g_val_back = null;
		}
	}
    private void appendString(String string) {
        buffer.append(string);
    }	
        
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The view is looked up again here before its text is saved under "replies_txt"; onCreate
        // reads that key back.
        replies_text = (TextView) findViewById(R.id.obd_replies);
    	savedInstanceState.putString("replies_txt", replies_text.getText().toString());
    	super.onSaveInstanceState(savedInstanceState);
    }
        /** Called when the activity is first created. */
         @Override
         public void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
    		// In app mode 0 the banner view is given a test-device ad request.
    		if (globalVars.g_curAppMode == 0)
    		{
    				AdView adView = (AdView) this.findViewById(R.id.adView);
    				AdRequest adRequest = new AdRequest.Builder()
   					 .addTestDevice("75D4C59B9E44F8E642DA3C1D75EB0F24")
   				    .build();
    				adView.loadAd(adRequest);
    		}  
    		
    		// Marks this screen as both the current task and the current mode for the rest of the
    		// app.
    		globalVars.g_cur_task = Constants.LL_EXPERT_MODE;
    		globalVars.g_cur_mode = Constants.LL_EXPERT_MODE;
    		
    		obd_TxHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Each message first reads the service state; the status display is refreshed
					// only when it differs from the last one seen.
					if(globalVars.mOBDService != null) {
  	    				globalVars.g_BT_cur_status = globalVars.mOBDService.getState();
  	    				if (globalVars.g_BT_cur_status != globalVars.g_BT_prev_status)
  	    				{
  	    					globalVars.g_BT_prev_status = globalVars.g_BT_cur_status;
  	    					updateOBDStatus(Integer.toString(globalVars.g_BT_cur_status));
  	    				}
  	    			}
					if (msg.what == Constants.REQUEST_ENABLE_BT){
						// Bluetooth must be enabled
						ask_2_enable_BT();
					}
					else if (msg.what == Constants.REQUEST_PICK_BT_DEVICE){
						// a device must be picked
						pick_BT_2_connect();
					}
					else if (msg.what == Constants.DO_CURRENT_TASK){
						// incoming reply
						toolies.play_mp3("iclick");
						// The ">" added here becomes a prompt on its own line in
						// work_current_task. For example, "41 00\r" becomes "41 00\r>" and then
						// shows as "41 00\n\n>".
						cur_reply_cp = (String) msg.obj + ">";
						work_current_task();
					}
					else if (msg.what == Constants.HIDE_PROGRESS_DIALOG) {
						hideProgressDialog();
					}
					else if (msg.what == Constants.UPDATE_PROGRESS_DIALOG) {
						updateProgressDialog((String)msg.obj);
					}
					else if (msg.what == Constants.HANDLE_BT_CONNECTING) {
						if (globalVars.g_cur_bt_address.equals("")) progress_msg = " Setting up ... Please wait";
						else progress_msg = "Querying OBD  ... Please wait";
						setProgressBarIndeterminateVisibility(true) ;
					}
					else if (msg.what == Constants.HANDLE_BT_1ST_CONNECT) {
						// connected to the interface
						connected_2_LL_interface = true;
						hideProgressDialog();
						setTitle(cur_Title+"    Connected to :"+(String)msg.obj);
						// Both flags trigger the same resend of the pending command or script
						// step. Each flag is cleared after use, so one connect event sends at most
						// twice, once per flag that was set.
						if (globalVars.g_BT_not_ready) {
							if(is_expert_script)
							{
								work_out_script_mode(next_step_idx);
							}
							else {
								sendOBDMessage_n(cur_cmd, "?|0", false);
							}
							globalVars.g_BT_not_ready = false;
						}
						if (globalVars.g_BT_got_disconnected) {
							globalVars.g_BT_got_disconnected = false;
							if(is_expert_script)
							{
								work_out_script_mode(next_step_idx);
							}
							else 
							{
								sendOBDMessage_n(cur_cmd, "?|0", false);
							}
						}
					}
					else if(msg.what == Constants.FAILED_2_CONNECT) {
						// connection failed
						hideProgressDialog();
						// The failure text arrives in msg.obj and is shown as a long toast through
						// update_GUI.
						update_GUI(UPDATE_TOAST, (String)msg.obj);
						setProgressBarIndeterminateVisibility(false) ;
					}
				}
    		};
    		
    		BASE_obd_stat = (TextView)findViewById(R.id.cur_obd_status);
    	
    		replies_text = (TextView)findViewById(R.id.obd_replies);
    		replies_text.setText("");
    		
    		obd_text = (EditText)findViewById(R.id.obd_cmd);
    	
    		cur_status = (TextView)findViewById(R.id.cur_status);
    	
    		replies_scroller = (ScrollView)findViewById(R.id.obd_replies_scroller);
    		// Tag the base class uses for the pull-down menu of this screen.
    		BASE_cur_menu_tag = "cmdExpert_pullDown_menu";
    		BASE_setMyTitle(cur_Title);
    		
    		// for Notification msgs
   			String LL_str = "LL Lite";
   			int LL_resID = R.drawable.ll_icon_android_lite;
   			int LL_resID_n = R.drawable.ll_icon_android_lite_m;
   			// Version 0 shows the banner and keeps the lite label and icons. Version 2 and every
   			// other value switch the notification label and icons.
   			if (globalVars.g_curAppVersion == 0) {
   				AdView adView = (AdView) this.findViewById(R.id.adView);
   				adView.setVisibility(View.VISIBLE);
   				/* Request for Ads */
   				AdRequest adRequest = new AdRequest.Builder()
   					 .addTestDevice("A0000028463DCD")
   				    .build();
   				adView.loadAd(adRequest);
           	}   			
   			else if (globalVars.g_curAppVersion == 2) {
   				LL_str = "NorraDor";
   				LL_resID = R.drawable.ll_ico_nuevo;
   				LL_resID_n = R.drawable.ll_ico_nuevo_m;
   			}
   			else {
   				LL_str = "NorraDor Mode6";
   				LL_resID = R.drawable.ll_ico_nuevo_mode6;
   				LL_resID_n = R.drawable.ll_ico_nuevo_mode6_m;
   			}
   			// The notification uses the label chosen above plus " running" and leads back to this
   			// class.
   			BASE_set_notification_msgs(LL_str + " running", "Cmd expert option", 
   					LL_resID, LL_resID_n, cmd_expert.class);
    		SharedPreferences ll_preferences = getSharedPreferences("NorraDor_settings", MODE_PRIVATE);
    		Display display = getWindowManager().getDefaultDisplay();
    	   	int width = display.getWidth();
    	   	int height = display.getHeight();
    		// Fixes the orientation to whichever side is longer when the screen is created, so
    		// rotating the device does not recreate the activity.
    		if (height > width) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    		Button btnSend = (Button) findViewById(R.id.cmdSend);
    		btnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// First read of the field without the "\r", used for the empty check and the red
            	// echo in the replies view.
            	cur_cmd = ""+obd_text.getText();
           		if (cur_cmd.equals("")) {
           			AlertDialog.Builder builder = new AlertDialog.Builder(cmd_expert.this);
        			builder.setMessage("You MUST type a cmd to proceed!")
        			.setCancelable(false)
        			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					dialog.cancel();
        				}
        			});
        			AlertDialog alert = builder.create();
        			alert.show();
           		}
           		else {
           			// Dismiss keyboard
           			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
           			mgr.hideSoftInputFromWindow(obd_text.getWindowToken(), 0);
            	
           			buffer.append("--SENT:" + cur_cmd + "\n");
           			replies_text.append(Html.fromHtml("<font color=red>"+cur_cmd+"</font>"));
            	
           			// Send a message using content of the edit text widget
           				cur_cmd = new StringBuilder().append(""+obd_text.getText()+"\r").toString();
                   	
           				globalVars.g_terminal_mode = false;
           				// Spaces are removed and the text upper-cased before the check, so "at ma"
           				// and "ATMA" both count. Any command containing ATMA, ATMR or ATMT turns
           				// terminal mode on, and any other command turns it off.
           				String cur_cmd_tmp = toolies.myReplace(cur_cmd, " ", "").toUpperCase();
           				// monitor commands switch to terminal mode
           				if ( (cur_cmd_tmp.indexOf("ATMA") != -1) || (cur_cmd_tmp.indexOf("ATMR") != -1) 
           				 		|| cur_cmd_tmp.indexOf("ATMT") != -1  ) globalVars.g_terminal_mode = true;
           				if (globalVars.g_BT_cur_status == Constants.BT_CONNECTED) {
           					sendOBDMessage_n(cur_cmd, "?|0", false);
           				}
           				else {
           					// When not connected, the connection is started first.
           					// HANDLE_BT_1ST_CONNECT then sends cur_cmd, which already holds this
           					// command.
           					main.h_parentOBD(Constants.START_CUR_OP, "");
           				}
           		}
           	}
        	});
            cur_progress = (ProgressBar)findViewById(R.id.progressbar_spinny);
    	    
    	    // Saved state from a recreation takes priority; otherwise the text stored in onDestroy
    	    // is restored, but only when the previous task was this screen.
    	    if (savedInstanceState != null) {
    	    	String strValue = savedInstanceState.getString("replies_txt");
                if (strValue != null)
                	replies_text.setText(strValue);
    	    }
    	    else if (globalVars.g_prev_task == Constants.LL_EXPERT_MODE) {
    	    	String prev_replies = ll_preferences.getString("expertReplies", "");
    	    	if (!prev_replies.equals("")) {
    	    		replies_text.setText(prev_replies);
    	    		// The scroll is posted so it runs after the restored text has been laid out;
    	    		// scrolling at once would use the old height.
    	    		replies_scroller.post(new Runnable() {
	                	@Override
	                	public void run() {
	                		replies_scroller.fullScroll(ScrollView.FOCUS_DOWN);
	                	}
            		});
    	    	}
    	    }
        	ImageView hlpButton = (ImageView) findViewById(R.id.expert_hlp);
        	// The help icon may be absent from the layout, so the listener is attached only if it
        	// is found.
        	if (hlpButton != null) {
        		hlpButton.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				pop_help();
        			}
        		});
        	}
        	pullyMenuHandler = new Handler() {
   			@Override
   			public void handleMessage(Message msg) {
    				if (msg.what == Constants.BACK_FROM_POPPY_MENU) {
    					handle_pull_down_menu();
    				}
    			}
        	};    		
         }
         
         /**
          * Static way for other classes to send a code such as BACK_FROM_POPPY_MENU to the current
          * instance. It works only after onCreate has created pullyMenuHandler.
          */
         public static void sendMessage(int w) {
             pullyMenuHandler.sendEmptyMessage(w);
         } 
         
         @Override
         protected int getLayoutResourceId()
         {
              return R.layout.cmd_expert;
         }
         
         @Override
         public void onStart() {
             super.onStart();
             Log.e(TAG, "++ ON START ++");
         }
         
         @Override
         public synchronized void onResume() {
             super.onResume();
        	 expert_has_focus = true;
     		 NotificationManager mNotifymanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        	 // Removes the notification shown while the app runs, since this screen is now in
        	 // front.
        	 mNotifymanager.cancel(Constants.LL_NOTIFICATION_ID);

             Log.e(TAG, "+ ON RESUME +");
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
     	 public void onUserLeaveHint() {
    		super.onUserLeaveHint();
    		if (globalVars.g_BT_cur_App_state != 4) {
    		}
    	 }
         
         @Override 
         protected void onDestroy() { 
        	 super.onDestroy();
		 		// Recorded even when nothing is saved, so the next onCreate knows to look for
		 		// stored replies.
		 		globalVars.g_prev_task = Constants.LL_EXPERT_MODE;
        	 // Blank text is not written, so the preference keeps the text stored earlier and that
        	 // text comes back next time.
        	 if (!replies_text.getText().toString().trim().equals(""))
        	 {
        		 SharedPreferences ll_preferences = getSharedPreferences("NorraDor_settings", MODE_PRIVATE);
        		 SharedPreferences.Editor ll_prefs_editor = ll_preferences.edit();
            	 ll_prefs_editor.putString("expertReplies", replies_text.getText().toString());
            	 ll_prefs_editor.commit();
        	 }
         }
        
        public void ask_2_enable_BT(){
     	   
     	   // App state 4 is cleared again in the connect-device result handler.
     	   globalVars.g_BT_cur_App_state = 4;
           Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
           startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
        
        public void pick_BT_2_connect(){

     	   	globalVars.g_BT_cur_App_state = 4;
     	   	// ask for device 2 connect 2. LAUNCHES BluetoothPicky
     	   	Intent serverIntent = new Intent(this, BluetoothPicky.class);
     	   	startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        }
        
        public boolean onKeyDown(int keyCode, KeyEvent event) {
		    	// Only the first press counts; key repeats, which have a repeat count above 0, are
		    	// ignored here.
		    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
		    		skip_msgs = true;
		    	}
		    	return super.onKeyDown(keyCode, event);
        }
        
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                MenuInflater inflater = getMenuInflater();
                // App version 0 gets one menu resource and all other versions get the other. Both
                // are handled by the same three item ids below.
                if (globalVars.g_curAppVersion == 0)                		
                	inflater.inflate(R.menu.cmd_expert_menu, menu);
                else 
                	inflater.inflate(R.menu.cmd_prod_expert_menu, menu);
                return true;
        }
        
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                // Handle item selection
                switch (item.getItemId()) {
                case R.id.clear_box:
                		do_clear();
                        break;
                case R.id.save_box:
                		do_save();
                        break;                        
                case R.id.script:
                		do_script();
                        break;                        
                }
                return true;
        }
        /**
         * Clears only the on-screen replies; the sent-command buffer and stored preference are
         * left as they are.
         */
        void do_clear() {
    		if (replies_text.length() > 0) 
    			replies_text.setText("");
    		else Toast.makeText(this, "Buffer empty - Nothing to Clear", Toast.LENGTH_SHORT).show();
        }
        
        void do_save() {
        	boolean val;
        	// Text of one character or less counts as nothing to save.
        	if(replies_text.getText().toString().length() > 1 ) {
        		val = write_cur_text(replies_text.getText().toString());
        		if (!val) Toast.makeText(this, "Error saving file", Toast.LENGTH_SHORT).show();
        		else Toast.makeText(this, "Saved to local exported files", Toast.LENGTH_SHORT).show();	
        	}
        	else Toast.makeText(this, "No File created - Nothing to save", Toast.LENGTH_SHORT).show();
        }
        
        /**
         * Opens the text-input activity with the current script values as defaults. The values
         * come back as extras with the same keys and are handled under GRAB_OBD_SCRIPT in
         * onActivityResult.
         */
        void do_script() {
        	Intent this_w = new Intent(this, pop_4_txtInput.class);
        		this_w.putExtra("title", "           OBD Expert Script           ");
        		this_w.putExtra("Template", odbCmd_script);
        		this_w.putExtra("From_lbl", "Cmd:");
        		this_w.putExtra("value", fromByte_script);
        		this_w.putExtra("To_lbl", "X Range:");
        		this_w.putExtra("2nd_parm", toByte_script);
        		this_w.putExtra("no_of_loops", Integer.toString(no_of_loops_script));         	
        		expert_has_focus = false;
        		startActivityForResult(this_w, Constants.GRAB_OBD_SCRIPT);            	
        }
        /**
         * Shows one reply and decides what comes next. The reply's line ends are made uniform
         * before it is appended, the view scrolls to the bottom, and then either the next script
         * step runs or the status line shows the reply.
         */
        private void work_current_task() {
    		// CRLF is replaced first so that each pair becomes one newline; replacing lone CR
    		// first would turn every pair into two newlines.
    		cur_reply_cp = toolies.myReplace(cur_reply_cp, "\r\n", "\n");
    		cur_reply_cp = toolies.myReplace(cur_reply_cp, "\r", "\n");
    		cur_reply_cp = toolies.myReplace(cur_reply_cp, ">", "\n>");
    		replies_text.append("\n" + cur_reply_cp);
			replies_scroller.post(new Runnable() {
		         @Override
		         public void run() {
		        	 replies_scroller.fullScroll(ScrollView.FOCUS_DOWN);
		         }
			 });
			if(is_expert_script)
	        	work_out_script_mode(next_step_idx);
	        else { 
	        	if (cur_task_done) {
	     		   cur_status.setText("Current script completed");
	        	} else {
	        		cur_status.setText("Reply[" + cur_reply_cp + "] received");
	        	}
	        }
			setProgressBarIndeterminateVisibility(false) ;
        }        
        /**
         * The script is a small state machine driven by replies. Step 0 loads the settings and
         * sends the first command, and each reply then enters step 1, which either sends the next
         * command or ends the script. Example: template "01 X", range "09" to "0C", one loop. Step
         * 0 sends the value 9, and replies then send 10, 11 and 12. The reply to 12 fails the
         * range check, loops_idx becomes 2, which is more than 1, so the script completes after
         * four commands.
         */
        private void work_out_script_mode(int for_this_step) {
	        	String this_reply = "";
	        	switch (for_this_step) {
	        		case 0:
	        			cur_status.setText("Starting Expert script mode");
	        			try {
	        			// set vars
	        			odbCmd_script = odbCmd_script_tmp ;
	        			fromByte_script = fromByte_script_tmp;
	        			toByte_script = toByte_script_tmp; 
	        			no_of_loops_script = no_of_loops_script_tmp;
	        			cur_task_done = false;
	        			cur_cmd = odbCmd_script;
	        			// Range bounds are parsed as hex, so "09" is 9 and "0C" is 12. A bound that is
	        			// not hex ends in the catch below before anything is sent. Step 1 parses them
	        			// again on every reply.
	        			byte_idx = Integer.parseInt(fromByte_script, 16);
	        			Integer.parseInt(toByte_script, 16);
	        			cur_cmd = toolies.myReplace(odbCmd_script, "X",
		        				toolies.convertByte2HexStr(byte_idx) ) +"\r";
		        		try {
		        			// Starts the first pass; the count of loops applies to complete passes
		        			// over the range.
		        			loops_idx = 1;
		        			replies_text.setText(replies_text.getText() + cur_cmd);
	        				next_step_idx = 1;
	        				// next_step_idx is set before sending, so the reply that comes back is
	        				// handled by step 1.
	        				sendOBDMessage_n(cur_cmd, null, false);
		        		} 
		        		catch (Exception e) {
		        			Toast.makeText(getBaseContext(), "Write to port failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		        		}        		
		        		// The spinner stays visible until one of the completion branches in step 1
		        		// hides it.
		        		cur_progress.setVisibility(ProgressBar.VISIBLE);
	        			}
	        			catch (Exception ex) {
	        				ex.printStackTrace();
	        			}
	        		break;
	        		case 1:
	        			this_reply = cur_reply_cp;
		        		// A reply saying no link to the vehicle stops processing with a message
		        		// box. The script flags are left unchanged, so a later reply enters step 1
		        		// again.
		        		if (this_reply.indexOf("UNABLE TO CONNECT") != -1) {
		        			toolies.myMsgBox(getResources().getString(R.string.dlg_no_reply_fromCar_chk), "OK");
		        			break;
		        		} else if ((this_reply.indexOf("BUS INIT:") != -1) && 
		        									(this_reply.indexOf("ERROR") != -1)) {
		        			cur_status_msg = "(" + this_reply + ") " + getResources().getString(R.string.dlg_obdBus_failed_chk);
		        			cur_status.setText(cur_status_msg);
		        			toolies.myMsgBox( cur_status_msg ,"OK");
		        			break;
		        		} else { // good work out carry on
		        			// A loop count of 0 still sends the step 0 command, and its reply ends
		        			// the script here.
		        			if (loops_idx <= no_of_loops_script) {
		        				// Both bounds are parsed again on every reply. If the start is
		        				// above the end, for example "0C" to "09", this check never
		        				// passes, so each pass sends only the start value.
		        				if (byte_idx >= Integer.parseInt(fromByte_script, 16)  &&
		        					byte_idx < Integer.parseInt(toByte_script, 16) ) {
		        					byte_idx++;
		        					cur_cmd = odbCmd_script;
		        					cur_cmd = toolies.myReplace(odbCmd_script, "X",
		        							toolies.convertByte2HexStr(byte_idx) ) +"\r";
		        					replies_text.setText(replies_text.getText() + cur_cmd);
		        					next_step_idx = 1;
		        					sendOBDMessage_n(cur_cmd, null, false);
		        				}
		        				else {
		        					// range done, start the next loop if any
		        					loops_idx++;
		        					if (loops_idx <= no_of_loops_script) {
			        					byte_idx = Integer.parseInt(fromByte_script, 16);
			        					cur_cmd = toolies.myReplace(odbCmd_script, "X",
			        							toolies.convertByte2HexStr(byte_idx) ) +"\r";
			        					next_step_idx = 1;
			        					replies_text.setText(replies_text.getText() + cur_cmd);
			        					sendOBDMessage_n(cur_cmd, null, false);
			        					break;
		        					}
		        					else {
		        						cur_task_done = true;
		        						cur_status.setText("Current Script completed");
		        						cur_progress.setVisibility(ProgressBar.GONE);
		        						is_expert_script = false;
		        					}
		        				}
		        			} else {
		        				is_expert_script = false;
	        					cur_task_done = true;
	        					cur_status.setText("Current Script completed");
	        					cur_progress.setVisibility(ProgressBar.GONE);
		        			}
		        		}
	        	        // Ends the script whenever the loop counter has passed the requested
	        	        // count, whichever branch above ran.
	        	        if (loops_idx > no_of_loops_script) {
	        	        	is_expert_script = false;
        					cur_task_done = true;
        					cur_status.setText("Current Script completed");
        					cur_progress.setVisibility(ProgressBar.GONE);
	        	        }
	        			// Both fields are reset after each script reply is handled.
	        			cur_status_msg = "";
	        			tmp_rcvBuffer = "";
        			break;
	        	}
        }
        
        /**
         * Writes the replies to a new text file named by work_out_log_fname_for_mode plus ".txt".
         * It returns true only when the file did not exist before and was written. An existing
         * file is never overwritten; a message box is shown instead and false is returned. Any
         * exception is shown in a message box and also gives false.
         */
        private boolean write_cur_text(String this_text) {
        	String work_dir;
        	boolean ret_val = false;
        	String cur_log_file_name = toolies.work_out_log_fname_for_mode(Constants.LL_EXPERT_MODE) + ".txt";
        	try{
        		work_dir = toolies.myRootFolder("/NorraDor");
        		File directory = new File(work_dir);
        		if(!directory.exists()){
        			// The result of mkdir is not checked; a failure shows up as an exception when
        			// the file is written.
        			directory.mkdir();
        		}
        		File f = new File(toolies.myRootFolder("") + cur_log_file_name);
        		if (!f.exists()) {
        			FileWriter fw = new FileWriter(f);
        			BufferedWriter out_log_writer = new BufferedWriter(fw);
        			out_log_writer.write(this_text);
        			out_log_writer.close();
        			ret_val = true;
        		}
        		else {
        			toolies.myMsgBox("Log (" + cur_log_file_name+") already exists .. Please check", "Ok");
        		}
        	}
        	catch(Exception e)
        	{
        		System.out.println(e.toString());
        		toolies.myMsgBox("write_cur_text::" + e.toString(), "Ok");
        	}
        	return ret_val;
        }        
        /**
         * Shows the help HTML from resources in a WebView dialog. The dialog cannot be cancelled
         * with back, so the OK button is the only way to close it.
         */
        public void pop_help() {
    		final Dialog poppy = new Dialog(cmd_expert.this,  R.style.poppy_3);
    		poppy.setContentView(R.layout.custom_dialog);
    		TextView poppyTitle = (TextView) poppy.findViewById(R.id.poppy_title);
    		String cur_html_text = cmd_expert.this.getResources().getString(R.string.HLP_EXPERT);
    		poppyTitle.setText("Expert Hints");
    		poppy.setCancelable(false);
    		WebView wbv = (WebView) poppy.findViewById(R.id.texty);
    		wbv.loadData(cur_html_text, "text/html", null);
    		Button ok_btn = (Button) poppy.findViewById(R.id.ok_btn);			
    		ok_btn.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				poppy.dismiss();
    			}
    		} );
    		poppy.show();
    	}
        /**
         * Posts to the main looper so that code on any thread can update the UI safely. Only
         * UPDATE_TOAST is acted on, and its value must be a String.
         */
        public void update_GUI(int this_gui_idx, Object this_val) {
        	final Object f_this_val = this_val;
        	final int f_this_gui_idx = this_gui_idx;
        	guiHandler.post(new Runnable() {
        		@Override
        		public void run() {
        		switch (f_this_gui_idx) {
	    		case UPDATE_TOAST:
					Toast.makeText(getApplicationContext(), (String)f_this_val,Toast.LENGTH_LONG).show();
					break;
	    		}
        		}
        	});
        }
}
