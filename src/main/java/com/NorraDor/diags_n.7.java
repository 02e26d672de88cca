package com.NorraDor;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import java.util.Vector;

public class diags_n extends base_obd {

	protected TextView cur_status;
	private TextView extraInfo, spinnyTxt;
	protected String cur_Title = "Diags";
	
	private ImageView pullDownMenuButton, doneTopButton;
	
	ProgressBar cur_progress;
	ListView lv_info;
	
	/**
	 * Each element is a String[3] info item, which is rebuilt in that shape after a restore.
	 */
	Vector cur_info_items = new Vector();
	
	String cur_CAN_raw_data = "";
	Vector pid_cur_flags = new Vector();
	Vector pid_cur_labels = new Vector();
	
	private Thread.UncaughtExceptionHandler defaultUEH;
	private boolean isCustomTitleSupported = false;
	private TextView title_bar_text;
	
	obd_module toolies = new obd_module(this);
	/**
	 * These 11 readiness slots start at -1, which stands for no value read yet.
	 */
	int[] cur_readines_values = {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
	String[] cur_codes = null;
	
	boolean is_Tablet = false;
	int spinny = 0;
	
	private boolean skip_msgs = false; //set when BACK is pressed
	//----------------------------------------------
	private static Handler pullyMenuHandler;   
	//****************************************
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must come before setContentView, or Android throws. Its result
		// decides later whether the custom title bar or setTitle is used.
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
		BASE_set_notification_msgs(LL_str+ " running", "Diagns option", LL_resID,LL_resID_n, diags_n.class);    
		
	      //---------------------------------------------
		 // Set unCaughtExceptionHandler
      defaultUEH = Thread.getDefaultUncaughtExceptionHandler();  
      // The previous process-wide handler is saved before it is replaced.
      Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler); 
		 
      // Both LARGE and XLARGE screens count as tablets, because the masked size is compared with
      // >=.
      is_Tablet = ((getBaseContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
      
		SharedPreferences ll_preferences = getSharedPreferences("NorraDor_settings", Context.MODE_PRIVATE);
		// Only a stored 1 turns logging on. Any other value leaves BASE_do_the_log as it was.
		if(ll_preferences.getInt("Log_run", 0) == 1) BASE_do_the_log = true;
		
		//DEBUGGY STUFF
		globalVars.LL_debug  = (ll_preferences.getInt("Log_debug", 0) == 1);
		if (globalVars.LL_debug) {
			globalVars.debuggy_sample_cnt = 0;
			// A debug log record is opened on every debug run. onDestroy deletes it again if no
			// samples were counted.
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
		lv_dtczoom.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
			@Override

			
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {						
					// A long press on the zoomed code list closes the zoom.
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
		lv_info.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
			@Override	
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {						
				if (globalVars.g_cur_mode  == 0x0b) {
				    // Focus is dropped before leaving, so returning from the misfire screen does
				    // not resume OBD work.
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
				// Only row 0 in mode 0x07 opens the supported-PIDs popup, and other rows do
				// nothing.
				if ((position == 0) && (globalVars.g_cur_mode  == 0x07))
				{
					String cur_html_text = "";
					String[] curTokens;

					infoItem curInfoItem = (infoItem)lv_info.getItemAtPosition(position);
					String thisText = curInfoItem.info_main;
                    if (thisText.length() > 0)
                    {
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
                        		
                        		for (int label_index=0;label_index < pid_cur_labels.size();label_index++ )
                        		{
                        			// The flags run parallel to the labels, and only a flag string
                        			// equal to "1" lists the label. A non-numeric flag makes
                        			// parseInt throw.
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
        	                
        	                 // The dialog cannot be cancelled, so the OK button is the only way to
        	                 // close it.
        	                 poppy.setCancelable(false);		
        	               	 WebView weby = ((WebView)poppy.findViewById(R.id.texty));
        	               	 weby.loadData(cur_html_text,"text/html",null);
        	                  
        	                 Button login = (Button) poppy.findViewById(R.id.ok_btn);
        	                 login.setOnClickListener(new View.OnClickListener()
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
				else if (globalVars.g_cur_mode  == 0x10) {
					infoItem curInfoItem = (infoItem)lv_info.getItemAtPosition(position);
					String mode6_cues = curInfoItem.info_bottom;
					String testID_str = "01";
			        String heady="O2 Sensor";
					String dialogTitle="O2 Test Results Hints";
					int idx=0;
					
					//build the heady
					String tempy = curInfoItem.info_main;
					// The pipe is escaped because split takes a regex. Index 0 always exists,
					// since split returns at least the whole string.
					String[] main_tokens = tempy.split("\\|");
					if (main_tokens.length > 2) {
						// Only the third field is searched, and the heading keeps the text from
						// "Bank" onward. Otherwise "O2 Sensor" stays.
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
					// This takes exactly the two characters after the first "(" as the test ID, so
					// "(0A" gives "0A" and then "o2_0a_val.png". Fewer than two characters after
					// "(" makes substring throw.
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

	                Button login = (Button) poppy.findViewById(R.id.ok_btn);
	                login.setOnClickListener(new View.OnClickListener()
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
			// A stored mode of -1 or below means no diagnostic screen was active, so nothing is
			// restored.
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
			// The default array keeps 11 readiness slots at -1 when nothing was saved.
			if (dummy != null) cur_readines_values = dummy;
			//Restore the dtcs:
			cur_codes = savedInstanceState.getStringArray("cur_codes");
			//and cur info_items: we gotta recreate the object :(
			String[] cur_into_items_t = savedInstanceState.getStringArray("cur_info_items");
			// The saved array is flat, three strings per item, and is regrouped into String[3]
			// entries. Six strings give two entries; seven give a third entry whose last two slots
			// stay null.
			if (cur_into_items_t != null)  {
				String[] elts = null;
				for (int i=0;i<cur_into_items_t.length;i++ )  {
					if (i%3 == 0)  {
						if (i!=0)  cur_info_items.add(elts);
						elts = new String[3];
					}
					elts[i%3] = cur_into_items_t[i];
				}		
				// The loop adds each entry only when the next one starts, so the last group is
				// added here.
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
			// The shared layout lacks this button in some builds, so findViewById can return null
			// here.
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
         // pullDownMenuButton and doneTopButton are assigned inside customTitleBar_init, so that
         // call must come first.
         Bitmap tempy = BitmapFactory.decodeResource(this.getResources(), R.drawable.menu_3dot);
		 pullDownMenuButton.setImageBitmap(tempy);  // set the bitmap
		 pullDownMenuButton.setOnTouchListener(new View.OnTouchListener() {
	             @Override
	             public boolean onTouch(View v, MotionEvent e) {
	            	 // Setting these flags keeps OBD work from resuming while the menu activity is
	            	 // on top.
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
		        	 pullyIntent.setFlags(pullyIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
		        	 pullyIntent.putExtra("cur_menu","diags_pullDown_menu");
		        	 // Request code 3 marks menu results, 2 the Bluetooth enable request and 1 the
		        	 // device picker.
		        	 startActivityForResult(pullyIntent, 3);
	            	 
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
            	 do_pressed_back();
                 return true;
            }
		});	
		 //---------------------------------------------
		 //setup Message Handlers
         pullyMenuHandler = new Handler() {  
             @Override
             public void handleMessage(Message msg) {         
             	 if (msg.what == 25) handle_pull_down_menu();
             };  
        };  
		 
		 //RUN 1ST TIME DIAGS case !!
		 if (getIntent().hasExtra("RUN_1ST_TIME")) {
			 do_the_dtc();
		 }

    }//end of onCreate
    //************************************************************
	//Some LifeCycles Methods	
	//************************************************************
	 public static void sendMessage(int w) {  
	        // This throws until some diags_n instance has run onCreate, because the handler is
	        // still null before that.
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

		 // Marks this screen as the previous task for whichever screen opens next.
		 globalVars.g_prev_task = 1; //1st scree if that util gets fixed !!
		 			 
		 //2 update the DEBUGY if empty!!! remove the pointer then
		 if (globalVars.LL_debug)
			 if (globalVars.cur_Debuggylog_DB_id != -1) {
				 // An empty debug log is deleted. Otherwise its INFO field records the sample
				 // count, for example "12 Raw Data".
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
		 getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.item_cust_title);
		 title_bar_text = (TextView) findViewById(R.id.title_text);
		 title_bar_text.setText(this_title);
		 doneTopButton = (ImageView) findViewById(R.id.top_left_img);
		 pullDownMenuButton = (ImageView) findViewById(R.id.top_right_img);
		 }	

	 @Override
	 public void myTitleBarSetText(final String this_title)	{
		// Without custom title support, the plain window title is used and title_bar_text is not
		// touched.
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
			// The Bluetooth state is set to 4 before the system enable request is launched. Result
			// code 2 identifies the reply.
			globalVars.g_BT_cur_App_state = 4;
    		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);   		
    		startActivityForResult(enableIntent, 2);
	 }
	
	 //overloading and general adjusting
	 @Override
	 public void pick_BT_2_connect(){
			// The Bluetooth state is set the same way before the device picker opens, with result
			// code 1.
			globalVars.g_BT_cur_App_state = 4;
			Intent serverIntent = new Intent(this, BluetoothPicky.class);
			startActivityForResult(serverIntent, 1);
	 }
	 //---------------------------------------------
	 //overide the keyEvent to process BACK Method
	 
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean result = true;  //exit it
		// Only the first BACK event is handled here, and auto-repeats go straight to the base
		// class.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {		
		    	//ouh-oh is a new press btn
			 skip_msgs = true;  //skip the messages for back the the diags screen
			ListView lv_codes_zoomed = (ListView)findViewById(R.id.ListView_CodesZoomed);
			// While the zoomed list is visible, BACK only closes the zoom and is consumed. The
			// screen stays open.
			if (lv_codes_zoomed.getVisibility() == View.VISIBLE) {
				zoom_dtc(false);
				return result;
			}

		    }
		    result = super.onKeyDown(keyCode, event);
		    return result;
   }

	
   //************************************************************

}//end of DiagsClass
