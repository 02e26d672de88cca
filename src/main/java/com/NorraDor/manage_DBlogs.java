/*
 * Lists the stored logs of the current vehicle from the database, filtered by the selected tab
 * segment, and lets the user open, plot, analyse, delete or export them, with an optional copy of
 * the export to Dropbox. onCreate binds the views and handlers, and get_set_values installs the
 * list listeners and does the first print_the_logs. A tap or long press sets cur_log, and the menu
 * choice returned to onActivityResult runs an action on that row. An export runs in exportTask and
 * may start setUpDropB_Authorization on a worker thread, which either uploads with saved tokens or
 * opens the browser for OAuth 1; onResume finishes the token exchange and upload when the browser
 * returns to callBack_url. The static consumer and provider carry the request token across that
 * round trip.
 */
package com.NorraDor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Vector;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class manage_DBlogs extends LL_bare_nav {
	
	/**
	 * Message code that mHandler handles by hiding the spinner and showing a failure box; other
	 * classes post it through sendMessage.
	 */
	protected static final int DID_NOT_COMPLETE = 0;
	private static Constants _misConstants = Constants.getSingletonObject();  
	/**
	 * The "MultiSelect" box: when checked, a tap toggles a row's selection and rows show check
	 * images; when unchecked, a tap opens the log and rows show an arrow.
	 */
	private CheckBox logRunsChkBx;
	private ListView lv_logs;
	/**
	 * Replaced by a new adapter on every print_the_logs, so do_check_all and do_uncheck_all rely
	 * on print_the_logs having run at least once (get_set_values does this from onCreate).
	 */
	private LogItemsAdapter logsAdapter; 
	protected static ProgressDialog dialog;
	/**
	 * The row that menu actions act on, set by tap and long press; the loops in send_log,
	 * do_check_all, do_uncheck_all and handle_export also assign it, leaving it on the last row
	 * they visited.
	 */
	private logItem cur_log;
	ProgressBar cur_progress;
	/**
	 * Static and created in onCreate, so sendMessage works only after an instance has been
	 * created.
	 */
	private static Handler mHandler;

	String DropB_key = "YOUR_DROPBOX_APP_KEY";
	String DropB_secret = "YOUR_DROPBOX_APP_SECRET";
	// The Dropbox v1 hosts; the system properties NorraDor.dropbox_api, NorraDor.dropbox_www and
	// NorraDor.dropbox_content may point them elsewhere.
	String DropB_api = System.getProperty("NorraDor.dropbox_api", "https://api.dropbox.com");
	String DropB_www = System.getProperty("NorraDor.dropbox_www", "https://www.dropbox.com");
	String DropB_content = System.getProperty("NorraDor.dropbox_content", "https://api-content.dropbox.com");
	/**
	 * OAuth 1 endpoints: request and access tokens come from the api host, and user authorization
	 * goes through the www host.
	 */
	String request_url = DropB_api + "/1/oauth/request_token";
	String authorization_url = DropB_www + "/1/oauth/authorize";
	String access_url = DropB_api + "/1/oauth/access_token";
	/**
	 * The provider sends the browser back here after the user authorizes; onResume recognises the
	 * return by this URL's host, "myStep.com".
	 */
	String callBack_url = "myRest://myStep.com";
	/**
	 * Path segment placed after files_put, so a file named run.csv goes to DropB_content +
	 * "/1/files_put/sandbox/run.csv".
	 */
	String dropBox_root = "sandbox"; 
	/**
	 * Preferences file holding the pending file name "cur_fname" and the saved access key and
	 * secret.
	 */
	String MY_CLOUD_STR = "dropB_fname";
	/**
	 * Static so the request token held by provider and consumer outlives this instance while the
	 * browser is in front; onResume uses them to fetch the access token.
	 */
	static private CommonsHttpOAuthProvider provider;
	static private CommonsHttpOAuthConsumer consumer;
	/**
	 * Written by check_if_keys_are_good and the onResume upload thread, both off the UI thread;
	 * holds the last raw HTTP response body.
	 */
	String result = "";
	/**
	 * Backing list that the adapter reads directly; print_the_logs clears and refills it on every
	 * reload.
	 */
	ArrayList<logItem> LogItems = new ArrayList<logItem>();
	boolean manage_DBlogs_has_focus = true;
	private globalVars _misGlobals = globalVars.getSingletonObject();
	obd_module toolies = new obd_module(this);
	/**
	 * Text shown by showProgressDialog; handle_export sets it to name the log being processed.
	 */
	private String progress_msg = "";
	/**
	 * Created with the activity on the UI thread, so Runnables posted to it from worker threads
	 * run on the UI thread (used by cloud_toast and showProgressDialog).
	 */
	protected Handler handler = new Handler();
	
	/**
	 * Selected tab index, 0 to 5; it also picks the SQL filter in print_the_logs, where 0 means
	 * every log type.
	 */
	private int curSegIdx = 0;
	/**
	 * Starts at -1 so the first segment click always differs and reloads the list.
	 */
	private int oldSegIdx = -1;
	/**
	 * The segment views must have consecutive ids starting at R.id.txtInfo, since onClick reaches
	 * each one as R.id.txtInfo + i.
	 */
	private int NO_OF_SEGMENTS = 6;

	
    /**
     * Segment click handler: the view's tag holds its index as text, e.g. "2". The clicked segment
     * gets the solid border and white text, and the other five are dimmed. The list reloads only
     * when the index differs from the one last shown, so tapping the active segment again runs no
     * query.
     */
    public void onClick(View v) {
    	// The tag must parse as an integer, otherwise Integer.parseInt throws
    	// NumberFormatException.
    	curSegIdx = Integer.parseInt((String) v.getTag());
    	
		v.setBackgroundResource(R.drawable.borde_cuadrao_solido);
    	((TextView)v).setTextColor(Color.WHITE);
		int curResId = R.id.txtInfo;
		for(int i= 0 ;i < NO_OF_SEGMENTS;i++){
			if(i != curSegIdx ){
				View other_seg = findViewById(curResId + i);
				((TextView)other_seg).setTextColor(0xffa3a396);
				other_seg.setBackgroundResource(R.drawable.borde_cuadrao);
			}
		}
		
		if(oldSegIdx != curSegIdx)
    		print_the_logs(curSegIdx);
    	oldSegIdx = curSegIdx;
}
	
	/**
	 * Static entry point for other classes to post a code to mHandler; only DID_NOT_COMPLETE has a
	 * case, so any other code is ignored.
	 */
	public static  void sendMessage(int w) {
	    mHandler.sendEmptyMessage(w);
	    
    }
	
	public void onCreate(Bundle savedInstanceState) 
	{
			
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.manage_logs);  
		 
		// A stored Log_debug value of 1 turns on the global debug flag; a missing key reads as 0,
		// which leaves it off.
		globalVars.LL_debug = (getSharedPreferences("NorraDor_settings", 0)).getInt("Log_debug",0) == 1;
		
		
	
		
		 
   	   	lv_logs = (ListView) findViewById(R.id.ListView_logs);
   	   	logRunsChkBx = (CheckBox) findViewById(R.id.chk_all_files); 
   	    logRunsChkBx.setVisibility(View.VISIBLE);
   	    logRunsChkBx.setText("MultiSelect");
   	    logRunsChkBx.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
   	    	 @Override
   	    	  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
   	    		 if(isChecked){
   	    			int debug_counter = 666;
   	    			int debug_counter_next = debug_counter + 7;
   	    		 }
   	    	 } 
   	    });
   	 
   	    cur_progress = (ProgressBar) findViewById(R.id.progressbar_spinny);
    	 	    
   	    // Handles DID_NOT_COMPLETE on the UI thread by hiding the spinner and showing a message
   	    // box.
   	    mHandler = new Handler() {
   	 	   @Override
   	 	   public void  handleMessage  (Message  msg){
   	 	       switch(msg.what) {
   	 	          case DID_NOT_COMPLETE: 
   	 	        	   cur_progress.setVisibility(View.GONE);
   	 	        	   toolies.myMsgBox("Couldn't complete plotting ... Check", "OK");
   	 	        	   break;   
   	 	      }
   	 	   }
    	};
    	
    	// Cleared on entry; the action methods set it before leaving, and the next onResume turns
    	// it into BASE_bare_skip_menu_check once.
    	globalVars.skip_it = false;
		   
    	Vector<Object> this_vehicle = new Vector<Object>();
		// Fetches the current vehicle's rows, newest first, as String[] elements; column 1 of the
		// first row becomes the title.
		this_vehicle = globalVars.sql_h.pull_vehs_rows("  VEH_ID = "+ Integer.toString(globalVars.g_cur_veh_id) + " ORDER By time_stamp  DESC");
		
		// Posts the running notification, with this class as the screen it reopens.
		BASE_set_notification_msgs("LL running",
								  "DB logs option", 
								  R.drawable.ll_ico_nuevo, R.drawable.ll_ico_nuevo_m, manage_DBlogs.class);
		BASE_cur_menu_tag = "logsDB_pullDown_menu";
	    // With no row for the vehicle the title falls back to plain "Logs".
	    if( this_vehicle.size() != 0){
		    String[] elts_array = (String[]) this_vehicle.elementAt(0);    
			BASE_setMyTitle("Logs : " + elts_array[1].toString());
	    }
		else
			BASE_setMyTitle("Logs");
			 	    
    	// Must come after lv_logs and logRunsChkBx are bound, because it attaches listeners to
    	// both and loads the first list.
    	get_set_values();
    	
    	// Reached through the static sendMessageL; a BACK_FROM_POPPY_MENU message runs
    	// handle_pull_down_menu on the UI thread.
    	pullyMenuHandler = new Handler() {
        	@Override
        	public void  handleMessage  (Message  msg){
        		if(msg.what == Constants.BACK_FROM_POPPY_MENU)
        			handle_pull_down_menu();
        	}
        };
		
	}
	
	private static Handler pullyMenuHandler;
	private static final int REQ_PULL_DOWN_MENU = 3;
	/**
	 * Static, and valid only after onCreate has assigned pullyMenuHandler.
	 */
	public static  void  sendMessageL(int  w) {
			    pullyMenuHandler.sendEmptyMessage(w);
			    
		    }
	
	@Override
	protected int getLayoutResourceId() {
		// Same layout that onCreate passes to setContentView.
		return R.layout.manage_logs;
	}
	   
			

@Override
public boolean onCreateOptionsMenu(Menu menu) {
		    // Inflate the menu; this adds items to the action bar if it is present.
		    getMenuInflater().inflate(R.menu.manage_db_logs_menu, menu);
		    return true;
		}
	
@Override 
public boolean onOptionsItemSelected(MenuItem item){
	// Each of the three action bar items maps to the matching helper; true is returned for every
	// item, including unmatched ones.
	switch (item.getItemId()) {
    case R.id.manageLogs:
    		do_manage_exported_logs();
        	break;
    case R.id.uncheck:
    		do_uncheck_all();
        	break;
    case R.id.check:
    		do_check_all();
        	break;
    }
	return true;
}

private void do_manage_exported_logs() {
		
	    // Cleared before leaving for another screen, as every navigation in this class does.
	    BASE_bare_nav_got_focus = false;
		startActivity(new Intent(this, manage_logs.class));
}

private void do_check_all() {
	// The count guard keeps an empty list from reaching logsAdapter; the whole list is redrawn
	// once after every row is set.
	if( lv_logs.getCount() > 0){
		for(int i = 0;i < lv_logs.getCount();i++)
        {
    		cur_log =(logItem) lv_logs.getItemAtPosition(i);
    		if(!cur_log.isChecked()){
    			cur_log.setChecked(true);
    		}
        }
    	logsAdapter.notifyDataSetChanged();
	}   
}

private void do_uncheck_all() {
	// Mirror of do_check_all: every row is cleared, then one redraw follows.
	if( lv_logs.getCount() > 0){
		for(int i = 0;i < lv_logs.getCount();i++)
        {
    		cur_log =(logItem) lv_logs.getItemAtPosition(i);
    		if(cur_log.isChecked()){
    			cur_log.setChecked(false);
    		}
        }
    	logsAdapter.notifyDataSetChanged();
	}  
    }

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
       
    		// The long-press menu reports its choice in resultCode, not requestCode, so this
    		// branch runs for any request. The trimmed "cur_menu_option" text picks an action on
    		// cur_log; text that matches nothing does nothing. A non-matching result with request
    		// code REQ_PULL_DOWN_MENU goes to the pull-down handler instead.
    		if (resultCode == Constants.BACK_FROM_POPPY_MENU){ 
    			String menu_choice = data.getStringExtra("cur_menu_option").trim();
    			  
    				if(menu_choice.equals("Plot it"))
    					plot_it();
    				else
    				if(menu_choice.equals("View log"))
    					view_log();
    				else
        			if(menu_choice.equals("Misfire Analysis"))
        				misfire_analysis();
    				else
    				if(menu_choice.equals("Delete"))
        				delete_log();	
    				else 
    				if(menu_choice.equals("To TXT"))
        				export_to_csv_text(false,true);
    				else
    				if(menu_choice.equals("To CSV"))
        				export_to_csv_text(false,false);
    				else
    				if(menu_choice.equals("To Desktop Excel"))
    	   				export_to_excel(false);
    				else
    				if(menu_choice.equals("To TXT + cloud copy"))
        				export_to_csv_text(true,true);
    				else
    				if(menu_choice.equals("To CSV + cloud copy"))
        				export_to_csv_text(true,false);
    				else
    				if(menu_choice.equals("To Desktop Excel + cloud copy"))
    	   				export_to_excel(true);
  				} 
    		
    		
       
        else
        	if(requestCode == REQ_PULL_DOWN_MENU){
        	 handle_pull_down_menu();
		   		}
	        
	    }
	    
    void handle_pull_down_menu() {
   		// Dispatches the pull-down choice stored in g_val_back. The flag and the value are cleared
   		// afterwards even when the text matches no option, so the same choice never runs twice; a
   		// null value does nothing.
   		if(globalVars.g_val_back !=null){
    			if(globalVars.g_val_back.equals("Manage local exported logs"))
    					  do_manage_exported_logs();
    			else
    			if(globalVars.g_val_back.equals("Check All"))
    					  do_check_all();
    			else
    			if(globalVars.g_val_back.equals("UnCheck All"))
    					  do_uncheck_all();
    			BASE_working_pull_down_menu = false;
    			globalVars.g_val_back  = null;
    			return;
    	} 
	
}

  void delete_log(){
	    
	   try{
		 // Nothing is deleted until the user presses Yes; the dialog cannot be dismissed without
		 // choosing a button.
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 
		 builder.setMessage("Delete Selected log(s) ?")
		        .setCancelable(false)
		        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int id) {
       			
				// With multi select on this deletes every checked item, else the long-pressed
				// cur_log, and then reloads the current tab.
				for(int i= 0; i < lv_logs.getCount();i++){
						// This local shadows the field, so the single-select test compares each
						// row against the field through manage_DBlogs.this.cur_log by reference.
						// For example, with MultiSelect off and the third row long-pressed, only
						// that row's log_id is deleted.
						logItem cur_log =(logItem) lv_logs.getItemAtPosition(i);
						if(logRunsChkBx.isChecked() ? cur_log.isChecked() : cur_log == manage_DBlogs.this.cur_log)
							globalVars.sql_h.delete_LOG_byID(cur_log.log_id);
				}
      			// Both branches reload the current tab, so the deleted rows disappear and the
      			// scroll position is kept.
      			if(logRunsChkBx.isChecked())
        			print_the_logs(curSegIdx);
        		else
        			print_the_logs(curSegIdx);
        		                
         	  }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
         }
        });
	 
	   AlertDialog alert = builder.create();
	  
	   alert.show();
	   
	   } catch (Exception  e) {
		   // Failures while building or showing the dialog are only printed.
		   e.printStackTrace();   
	   }
    
  }
	  
  void send_log(){
		 
	  // Targets the first checked row: its file lives at external storage + g_log_path + logname.
	  // If no row is checked, pathtofile stays empty, the FileReader fails, the exception is
	  // swallowed, and the intent is sent with an empty body and the last row's name as subject.
	  File root = Environment.getExternalStorageDirectory();
	  String work_dir = root + globalVars.g_log_path;
	  String pathtofile = "";
	  
	  for(int i= 0; i < lv_logs.getCount();i++){
			cur_log =(logItem) lv_logs.getItemAtPosition(i);
			if(cur_log.isChecked()){
				pathtofile = work_dir + cur_log.logname; 
				break;
			}
		}
	  
	  StringBuffer body_buffy = new StringBuffer();
	   
	  try {
		  BufferedReader reader = new BufferedReader( new FileReader (new File(pathtofile)));
		  String line = null;
		   
		  try {
			// readLine drops line endings, so the lines are joined with no separator; an
			// IOException midway keeps only the text read so far.
			while(( line = reader.readLine())!= null){
			  body_buffy.append(line);
			 }
		  } catch (IOException e) {
		  }	
	  } catch (FileNotFoundException e) {
	  }
	   
	  Intent intent = new Intent(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_SUBJECT, cur_log.logname);
	  intent.putExtra("sms_body", body_buffy.toString());
	  intent.putExtra(Intent.EXTRA_TEXT, body_buffy.toString());
	  intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + pathtofile));
	  intent.setType("text/plain");
	 
	    
	   
	    try {
	    	// When no app handles ACTION_SEND, the exception is only printed.
	    	startActivity(intent);
	    } catch ( ActivityNotFoundException  e) {
			e.printStackTrace();
	    }
	   }  
  
  
  void view_log(){
	  String the_data = "";
	  boolean tabulate_it = false;
	  // The text view tabulates the sampled types (LOG, FUEL, BOOST, O2) and Debug; other types
	  // are shown raw.
	  tabulate_it = cur_log.log_type.equals("LOG") || cur_log.log_type.equals("FUEL") || cur_log.log_type.equals("BOOST") || cur_log.log_type.equals("O2") || cur_log.log_type.equals("Debug");
	  the_data = toolies.pull_rawData_fromDB(Integer.toString(cur_log.getLogId()), tabulate_it);
	  // pull_rawData_fromDB signals failure with "-1", in which case nothing is opened and no
	  // flags change.
	  if( !the_data.equals("-1")){
		  Intent this_w = new Intent(getApplicationContext(), pop_4_texty.class);
		  this_w.putExtra("title", "viewing :"+  cur_log.getType() + " log");
		  this_w.putExtra("body", the_data);
		  BASE_bare_nav_got_focus = false;
		  globalVars.skip_it = true;
		  cur_progress.setVisibility(View.VISIBLE);
      	  // Reset before leaving; onResume hides the spinner only once this value has become
      	  // BACK_FROM_PLOTTY or BACK_FROM_LOG_OPTION.
      	  globalVars.g_cur_val_back = -1;
		  startActivity(this_w);
	  }
  }
  
  void view_log_stat(){
	  
	  // Only the four sampled types get the statistics screen; any other type gets a toast and
	  // stops here.
	  if(!cur_log.getType().equals("LOG") && !cur_log.getType().equals("FUEL") && !cur_log.getType().equals("BOOST") && !cur_log.getType().equals("O2")){
			Toast.makeText(this, "Will only Stat Actions logs", Toast.LENGTH_SHORT).show();
			return;
	   }
	  
	   Vector<Object> cur_log_info;
	   cur_log_info = new Vector<Object>();
     
	   // Re-reads the log's row so column 3, the info text, can be tested; its first character
	   // must be numeric for there to be data.
	   cur_log_info = globalVars.sql_h.pull_logs_rows("log_id="+ cur_log.getLogId());
 	   String[] cur_elt_array = (String[]) cur_log_info.elementAt(0);
 	    
	  
	  if(!toolies.IsNumeric(cur_elt_array[3].substring(0,1))){
	  		toolies.myMsgBox("No data to process", "Ok");
	  		return;
	  }
	  
	  BASE_bare_nav_got_focus = false;
	  globalVars.skip_it = true;
	  cur_progress.setVisibility(View.VISIBLE);
   	  globalVars.g_cur_val_back = -1;
	  
	  Intent plotter = new Intent(this, logXtraDetail.class);
	  plotter.putExtra("log_id", Integer.toString(cur_log.getLogId()));
	  plotter.putExtra("log_db_name", cur_log.getName());
	  plotter.putExtra("log_name", cur_log.getName());
	  // Started for a result with request code 666; that result has no branch in onActivityResult
	  // unless its resultCode is BACK_FROM_POPPY_MENU.
	  startActivityForResult(plotter, 666);
  }
  
  
  void export_to_csv_text(boolean to_cloud,boolean is_text){
	  // Builds the two-entry list that exportTask reads: entry 0 is "to_cloud" or empty, entry 1
	  // is "text" or "csv". For example, "To CSV + cloud copy" yields ["to_cloud", "csv"].
	  ArrayList<String> parms = new ArrayList<String>();
	  // Non-sampled logs (DTC, Misfire, Mode6 and others) may only go to TXT; a CSV request for
	  // them stops with a message.
	  if(!cur_log.log_type.equals("LOG") && !cur_log.log_type.equals("FUEL") && !cur_log.log_type.equals("BOOST") && !cur_log.log_type.equals("O2") && ! is_text){
		  toolies.myMsgBox("Diags log can only be exported to TXT ", "Ok");
		  return;
	  }
	  String parm = "to_cloud";
	  if(!to_cloud)
		  parm = "";
	  parms.add(parm);
	  parm = "csv";
	  if(is_text)
		  parm = "text";
	  parms.add(parm);
	  
	  // The ArrayList is the first vararg; doInBackground reads only params[0], and the two nulls
	  // are ignored.
	  new exportTask().execute(parms,null,null);
	  return;
  }
  
  void export_to_excel(boolean to_cloud){
	  // Same list shape as export_to_csv_text, with entry 1 fixed to "excel"; only sampled types
	  // are allowed.
	  ArrayList<String> parms = new ArrayList<String>();
	  if(!cur_log.log_type.equals("LOG") && !cur_log.log_type.equals("FUEL") && !cur_log.log_type.equals("BOOST") && !cur_log.log_type.equals("O2")){
		  toolies.myMsgBox("Only sampled log files can be exported to XLS", "Ok");
		  return;
	  }
	  String parm = "to_cloud";
	  if(!to_cloud)
		  parm = "";
	  parms.add(parm);
	  parm = "excel";
	  parms.add(parm);
	  
	  new exportTask().execute(parms,null,null);
	  return;
  }
  
  void plot_it(){
		 
	   // Same type and data checks as view_log_stat, after which the plot screen opens for the log
	   // id.
	   if(!cur_log.getType().equals("LOG") && !cur_log.getType().equals("FUEL") && !cur_log.getType().equals("BOOST") && !cur_log.getType().equals("O2")){
			Toast.makeText(this, "Will only plot Actions logs", Toast.LENGTH_SHORT).show();
			return;
	   }
	   
	   Vector<Object> cur_log_info;
	   cur_log_info = new Vector<Object>();
    
	   cur_log_info = globalVars.sql_h.pull_logs_rows("log_id="+ cur_log.getLogId());
	   String[] cur_elt_array = (String[]) cur_log_info.elementAt(0);
	
  	  if(!toolies.IsNumeric(cur_elt_array[3].substring(0,1))){
  		toolies.myMsgBox("No data to process", "Ok");
  		return;
	  }
  	  BASE_bare_nav_got_focus = false;
   	  globalVars.skip_it = true;
  	  cur_progress.setVisibility(View.VISIBLE);
      globalVars.g_cur_val_back = -1;
	   
	  Intent plotter = new Intent(this, plotIt.class);
	  plotter.putExtra("log_id", Integer.toString(cur_log.getLogId()));
	  plotter.putExtra("log_db_name", cur_log.getName());
	  startActivityForResult(plotter, 666);
   }
  
  void misfire_analysis(){
		 if(!cur_log.getType().equals("Misfire")){
			Toast.makeText(this, "Only misfire logs", Toast.LENGTH_SHORT).show();
			return;
		 }
		
		Vector<Object> cur_log_data = new Vector<Object>();
  	    cur_log_data = globalVars.sql_h.pull_data_log_rows("  LOG_ID = "+ cur_log.getLogId() + " AND LINE_NUMBER=1 ");
	    // No data rows means the log was saved empty, so the user gets a message and no screen
	    // opens.
	    if(cur_log_data.size() > 0){
	    	
	    	String[] cur_elt_array2 = (String[]) cur_log_data.elementAt(0);
	    	
	    	Intent misfire_xtra = new Intent(getApplicationContext(), misfire_stats.class);
	    	misfire_xtra.putExtra("cur_CAN_raw_data",cur_elt_array2[1]); 
	    	startActivity(misfire_xtra);
	    	
	    	cur_progress.setVisibility(View.VISIBLE);
            globalVars.g_cur_val_back = -1;
            BASE_bare_nav_got_focus = false;
			globalVars.skip_it = true;
	    }
	    else
	    	toolies.myMsgBox("No misfire data to process", "Ok");
  
    }
  
  void get_set_values(){
		 
	   	// Toggling MultiSelect reloads the current tab in both states, so rows switch between
	   	// check images and arrows; every reloaded logItem starts unchecked, so earlier selections
	   	// are lost.
	   	logRunsChkBx.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
	    	 @Override
	    	  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    		 if(isChecked){	    			  
	    			 print_the_logs(curSegIdx);
	    		 }else{
	    			 print_the_logs(curSegIdx); 
	    			 }  
	    	 } 
	    });
	   	
   	    lv_logs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	   	    	@Override
	   	    public void onItemClick(AdapterView<?> adapter, View v, int pos,
	   	            long id) {
	   	    	// With MultiSelect off, a tap opens the log by type: Misfire goes to misfire
	   	    	// analysis, sampled types to the statistics screen, and all others to the raw text
	   	    	// view.
	   	    	cur_log = (logItem) lv_logs.getItemAtPosition(pos);
	   	    	String [] parsed_data = new String[1];
	   	    	parsed_data[0] = cur_log.getInfo();
	   	    	
	   	    	if(!logRunsChkBx.isChecked()){  // Multi select is off: open the clicked log
	    			if(cur_log.log_type.equals("Misfire"))
	    				misfire_analysis();
	    			else
	    			if(cur_log.getType().equals("LOG") || cur_log.getType().equals("FUEL") || cur_log.getType().equals("BOOST") || cur_log.getType().equals("O2"))
	    				view_log_stat();
	    			else
	    			view_log();
	    		}else{
	    			// In multi-select mode a tap only flips the row's selection and redraws the
	    			// list.
	    			cur_log.toggle();
				    logsAdapter.notifyDataSetChanged();
	    		}
	   	        
	   	        
	   	   }
	   	});
	   	    	
   	    lv_logs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

		    public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id){
		        // Stores the pressed row for the menu action, then opens poppy_menu under the
		        // "manage_DB_log" menu; its answer arrives in onActivityResult. Returning true
		        // consumes the press, so the tap listener does not also fire.
		        cur_log = (logItem) lv_logs.getItemAtPosition(position);
		        BASE_bare_nav_got_focus = false;
				Intent poppyIntent = new Intent(getApplicationContext(), poppy_menu.class);
				poppyIntent.putExtra("cur_menu", "manage_DB_log");
				startActivityForResult(poppyIntent, 0);
				return true;
		     
		    }
		});
	   	   
	   	 // First load, with curSegIdx at 0, which shows every log type.
	   	 print_the_logs(curSegIdx);
	}
	
	private void print_the_logs(int this_filter){
		
        String cur_filter = "";
        // Maps the tab index to a SQL fragment appended to the vehicle condition: 3 matches both
        // "O2" and "O2 Results", while 0 or any unlisted index adds no filter.
        switch(this_filter){
	    	case 1:
	    		cur_filter =" AND  LOG_TYPE='DTC' ";
	    	break;
	    	case 2:
	    		cur_filter =" AND  LOG_TYPE='LOG' ";
	    	break;
	    	case 3:
	    		cur_filter =" AND  LOG_TYPE IN('O2','O2 Results') ";
	    	break;
	    	case 4:
	    		cur_filter =" AND  LOG_TYPE='Misfire' ";
	    	break;
	    	case 5:
	    		cur_filter =" AND  LOG_TYPE='Mode6' ";
	    	break;
	    }
		 	
		Vector<Object> these_logs = new Vector<Object>();
		these_logs = globalVars.sql_h.pull_logs_rows("  VEH_ID = "+ Integer.toString(globalVars.g_cur_veh_id) + cur_filter + " ORDER By time_stamp  DESC");
		
		// Next are used to keep list in the same sroll possition
        int top_idx;
        top_idx = lv_logs.getFirstVisiblePosition();
        View v = lv_logs.getChildAt(0);
        // An empty list has no child, so the pixel offset falls back to 0.
        int top = (v == null) ? 0 : v.getTop();
        // end of list view pos scroll
        
		
    	LogItems.clear();
      	for(int i=0;i < these_logs.size();i++){
	    	//LOG Rows == > 0 = log_id  1= vehID, 
    		//			2= type, 3=info, 4= time_stamp  
	    	
	        String[] cur_elt_array = (String[]) these_logs.elementAt(i);
	           
      	    // Column 4, a GMT timestamp, is converted to local time and used as the row name;
      	    // columns 0, 2 and 3 give id, type and info, and each row starts unchecked.
      	    LogItems.add(new logItem(toolies.gmt_date_str_2_local_date_str(cur_elt_array[4]), Integer.parseInt(cur_elt_array[0]), cur_elt_array[2], cur_elt_array[3], false));
     	     
	    }
      	
    	// Status text with a leading newline, e.g. 12 rows gives "\n12 Logs ".
    	String cur_stat = "\n" + Integer.toString(these_logs.size()) + " Logs "; 
    	TextView top_stat = ( TextView) findViewById(R.id.lbl_status);
    	top_stat.setText(cur_stat);
    			
    	// A fresh adapter over the same LogItems list; the layout id passed here is not stored,
    	// and rows inflate item_db_log_lv.
    	logsAdapter = new LogItemsAdapter(this, R.layout.item_log_lv, LogItems);
		lv_logs.setAdapter(logsAdapter);
	
		lv_logs.setSelectionFromTop(top_idx, top); // with the actual top positions
	
	}
	
	/**
	 * Adapter over the list reference it is given, so changes made to LogItems appear after
	 * notifyDataSetChanged, with no copying.
	 */
	private class LogItemsAdapter extends BaseAdapter {

        private ArrayList<logItem> items;

        public LogItemsAdapter(Context context, int textViewResourceId, ArrayList<logItem> items) {
                this.items = items;
        }

        @Override
        public int getCount() {
                return items.size();
        }

        @Override
        public Object getItem(int position) {
                return items.get(position);
        }

        @Override
        public long getItemId(int position) {
                // Row ids are simply positions, not database log ids.
                return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row view when the ListView supplies one, and inflates only
                // otherwise.
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.item_db_log_lv, null);
                }
                
                logItem curElt = items.get(position);
                if (curElt != null) {
            	
                	TextView logName = (TextView) v.findViewById(R.id.name);
                	TextView info = (TextView) v.findViewById(R.id.info);
                	TextView type = (TextView) v.findViewById(R.id.type);
                	ImageView item_icon = (ImageView) v.findViewById(R.id.img);
                		
                	logName.setText(curElt.getName());
                	info.setText(curElt.getInfo());
                	type.setText(curElt.getType());
                	// The icon is picked by exact type string; "O2 Results" and "O2" get different
                	// icons, and any unlisted type, such as DTC, falls through to the edit icon.
                	if(curElt.log_type.equals("LOG")){
                		item_icon.setImageResource(R.drawable.log_m);
                	}else
                		if(curElt.log_type.equals("Misfire")){
                			item_icon.setImageResource(R.drawable.cilindro_m);
                		}else
                			if(curElt.log_type.equals("Mode6")){
                    			item_icon.setImageResource(R.drawable.mode6_m );
                			}else
                				if(curElt.log_type.equals("O2 Results")){
            	    					item_icon.setImageResource(R.drawable.o2_test_m);
                				}else
                					if(curElt.log_type.equals("Debug")){
        	    						item_icon.setImageResource(R.drawable.bug_m);
                					}else
                						if(curElt.log_type.equals("FUEL")){
        	    							item_icon.setImageResource(R.drawable.fuel_m);
                						}else
                							if(curElt.log_type.equals("BOOST")){
        	    								item_icon.setImageResource(R.drawable.boost_m);
                							}else
                								if(curElt.log_type.equals("O2")){
    	    										item_icon.setImageResource(R.drawable.o2_m);
                								}else
                					item_icon.setImageResource(R.drawable.edit);      			  				
                		
                	// In multi select mode show the item's check state, else an arrow
                	ImageView chkBoxy = (ImageView) v.findViewById(R.id.chk_boxy);
                	
                	if( logRunsChkBx.isChecked() ){
                		if(curElt.isChecked()){
    		    			chkBoxy.setImageResource(R.drawable.select_on);
    		    		}
    		    		else{
    		    			chkBoxy.setImageResource(R.drawable.select_off);
    		    		}
                	} 
    		    	else
            			chkBoxy.setImageResource(R.drawable.flecha);
                	 	
                }
                return v;
       	}
	}
	
		
	/**
	 * One list row: the name holds the local timestamp text, log_id is the database key used by
	 * delete and export, and checked is the multi-select state.
	 */
	public class logItem {

		private String logname;
        private String info;
        private boolean checked;
        private String log_type;
        private int log_id;
        
        public logItem (String name, int log_id, String log_type, String info,  boolean checked) {
        	logname = name;
        	this.info = info;
            this.checked = checked;
            this.log_type = log_type;    
            this.log_id = log_id;
        }

        public void setChecked(boolean checked) {
        	this.checked = checked;
        }

        public boolean isChecked() {
        	return checked;
        }

        public void setName(String name) {
        	logname = name;
        }

        public void setInfo(String info) {
        	this.info = info;
        }

        public String getName() {
        	return logname;
        }

        public String getInfo() {
        	return info;
        }
        
        public int getLogId() {
        	return log_id;
        }
        
        public String getType() {
        	return log_type;
        }
        
        /**
         * Flips the selection; used by taps in multi-select mode.
         */
        public void toggle() {
        	checked = !checked;
        }
        
	}
	
	
	
	/**
	 * Runs an export off the UI thread and reports on it. to_cloud and to_text are set in
	 * doInBackground and read in onPostExecute, which AsyncTask runs after doInBackground
	 * completes.
	 */
	private class exportTask extends AsyncTask<ArrayList<String>, Void, String> {                    
       
		boolean to_cloud = false;
		boolean to_text = false;
        
		protected void onPreExecute() {	
        	super.onPreExecute();
        	
        	cur_progress.setVisibility(View.VISIBLE);
        		
        }
       
        protected String doInBackground(ArrayList<String>... params) {	         
        	
       		// The two-entry list built by export_to_csv_text or export_to_excel.
       		ArrayList<String> passed = params[0];
       		String res;

       		to_cloud = passed.get(0).equals("to_cloud");
       		to_text = passed.get(1).equals("text");
       		
       		// Any second entry other than "excel" takes the CSV exporter, with to_text choosing
       		// text output over CSV.
       		if(! passed.get(1).equals("excel"))
       			res = toolies.export_fromDB_2_CSV(Integer.toString(cur_log.log_id),to_text);
        	else
        		res = toolies.export_fromDB_2_Excel(Integer.toString(cur_log.log_id));
        	
   			
        	return res;
        }
        /**
         * result is the exported file's path, or "-1" on failure. On success with a cloud request,
         * the device must be online; the Dropbox steps then run on a new thread because they do
         * network I/O.
         */
        protected void onPostExecute(String result) {
        	super.onPostExecute(result);

	       	if(!result.equals("-1")){
	        		toolies.myMsgBox("Log exported to: " + result, "Ok");
	        		if( to_cloud){
	        			if(toolies.isOnline()){
	        				// Marks the coming resume, for example returning from the browser, so
	        				// onResume sets BASE_bare_skip_menu_check.
	        				globalVars.skip_it = true;
	        				// the key check, upload and token request go over the network, off the UI thread
	        				new Thread(new Runnable() { public void run() { setUpDropB_Authorization(result); } }).start();
	        			}else{
	        					Toast.makeText(getApplicationContext(), "Cannot write to cloud\nNo access to the NET .. Check", Toast.LENGTH_SHORT).show();
	        			}
	        		}
	        }
        	else
	        	toolies.myMsgBox("Unable to Export" +  result, "Ok");
	       	
			// The spinner is hidden after both success and failure.
			cur_progress.setVisibility(View.GONE);
		}
	} 
	
	private void handle_export(String this_type){
	  	
		// no_selected counts checked rows; no_selected_logs counts every row whose name contains
		// ".gol", checked or not, and the toast shows when the first exceeds the second.
		int no_selected = 0;
		int no_selected_logs = 0;
		
		for(int i= 0; i < lv_logs.getCount();i++){
			cur_log =(logItem) lv_logs.getItemAtPosition(i);
			if(cur_log.isChecked())
				no_selected++;
			// Count how many .gol selected
			if(cur_log.getName().indexOf(".gol") != -1)
				no_selected_logs++;
		}
		
		// With nothing checked the export stops before any file work.
		if(no_selected == 0){
			toolies.myMsgBox("Item(s) must be selected to proceed", "Ok");
			return;
		}
		 
		if(no_selected > no_selected_logs){
			Toast.makeText(this, "Will only process  log files", Toast.LENGTH_SHORT).show();
		}
		
		for(int i= 0; i < lv_logs.getCount();i++){
			cur_log =(logItem) lv_logs.getItemAtPosition(i);
			// Only checked rows with ".gol" in the name are exported: "xl" gives Excel, "csv"
			// gives CSV with false, and any other type gives CSV with true.
			if(cur_log.isChecked() && cur_log.getName().indexOf(".gol") != -1){
				progress_msg = "Processing " +  cur_log.logname + "...Wait";
				if( this_type  == "xl")
					toolies.export_to_Excel(cur_log.logname);
				else
					if( this_type  == "csv")
						toolies.export_to_CSV(cur_log.logname,false);
					else
						toolies.export_to_CSV(cur_log.logname,true);
				hideProgressDialog();
			}
		}
		 
    }
	
	@Override
   	public void onResume() {
   	    
		// A data URI is present only when this screen was launched with one, such as the browser's
		// return to callBack_url; an ordinary resume has none and goes straight to the flag
		// handling.
		Uri uri = getIntent().getData();
        if (uri != null) {
        
            SharedPreferences ll_preferences = getSharedPreferences(MY_CLOUD_STR, 0);
        	String cur_fname = ll_preferences.getString("cur_fname", "");
        	
            // This runs both on a normal resume and when the browser returns from authorization.
            // Only an intent whose data host is "myStep.com", the host of callBack_url, runs the
            // token exchange and upload, once per stored "cur_fname" (a later resume or a
            // re-created screen does not repeat it), off the UI thread; every other resume skips
            // straight to the flag handling below.
            if (uri.getHost().equals("myStep.com") && !cur_fname.equals("")) {
            	// commit() writes synchronously before the thread starts, so a resume that
            	// re-enters at once already sees an empty name and does not start a second upload.
            	ll_preferences.edit().remove("cur_fname").commit();
            	new Thread(new Runnable() { public void run() {
        	String ACCESS_KEY,ACCESS_SECRET, req_url;
                // Replaced at once by the oauth_verifier query parameter, which the access-token
                // exchange needs.
                String  verifier = uri.getEncodedQuery();

                try {            
                
                	verifier = uri.getQueryParameter(oauth.signpost.OAuth.OAUTH_VERIFIER);

                    // Uses the static provider and consumer holding the request token from
                    // setUpDropB_Authorization; if they are null, the exception lands in the
                    // generic catch and shows "Cloud copy failed".
                    provider.retrieveAccessToken(consumer, verifier);
                    ACCESS_KEY = consumer.getToken();
                    ACCESS_SECRET = consumer.getTokenSecret();
                    Log.d("OAuth Dropbox", "Access token received");

                    //---save these in preferences //---
                    SharedPreferences.Editor ll_prefs_editor = ll_preferences.edit();
                    // Saved so later exports can try these tokens through check_if_keys_are_good
                    // without opening the browser.
                    ll_prefs_editor.putString("dropB_accessKey", ACCESS_KEY);
                    ll_prefs_editor.putString("dropB_accessSecret", ACCESS_SECRET);
                    ll_prefs_editor.commit();
                    
                    //------- OK Now sign it -------
                    
                    consumer.setTokenWithSecret(ACCESS_KEY, ACCESS_SECRET);
                    // A signed account-info request confirms that the new token works before the
                    // upload.
                    req_url = DropB_api + "/1/account/info";
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet request = new HttpGet(req_url);
                    consumer.sign(request);
                    ResponseHandler<String> handler = new BasicResponseHandler();

                    // A failure ends the upload in the outer catch, so the code after it, and super.onResume(), still run.
                    try {
      					result = httpclient.execute(request, handler);
      				} catch (ClientProtocolException e) {
      					e.printStackTrace();
      					cloud_toast("Protocol failure uploading the file");
      					throw e;
                    } catch (IOException e) {      						
      					e.printStackTrace();
      					Log.e("******",Log.getStackTraceString(e) );
      					cloud_toast("IO failure uploading the file");
      					throw e;
                    }
                    Log.e("###", result);
                     
                    JSONObject json_data;
                    JSONArray nameArray;
                    JSONArray valArray;
                    json_data = new JSONObject(result);
                    nameArray = json_data.names();
            		valArray = json_data.toJSONArray(nameArray);
            		// Shows the value at index 2 of the response's values in a toast.
            		cloud_toast("DropBox confirmation:" + valArray.getString(2));
                	
                    //------ Now do the upload -----
            		
            		// Now grab the XLS or Log file
            		File root = Environment.getExternalStorageDirectory();
            		// Same location rule as the export and upload_file: external storage +
            		// g_log_path + the stored file name.
            		String filepath = Environment.getExternalStorageDirectory() + globalVars.g_log_path + cur_fname;
           			FileEntity fileentity;
           			File file = new File(filepath);
           			
           			// Files with ".xls" in the name are sent as application/xls and all others as
           			// text/plain.
           			if(cur_fname.indexOf(".xls") !=-1)
           				fileentity = new FileEntity(file, "application/xls");
           			else
           				fileentity = new FileEntity(file, "text/plain");
      			
           			// For example, cur_fname "run.csv" gives DropB_content +
           			// "/1/files_put/sandbox/run.csv".
           			req_url = DropB_content + "/1/files_put/" + dropBox_root +"/" + cur_fname;           			
    			      			
    			    consumer.setTokenWithSecret(ACCESS_KEY, ACCESS_SECRET);
                    HttpPost put_request = new HttpPost(req_url);
                    put_request.addHeader("Content-Type", "text/plain");
                    put_request.setEntity(fileentity);
                    consumer.sign(put_request);
           			

                    result = "";
                    try {
                        result = httpclient.execute(put_request, handler);
         			} catch (ClientProtocolException e) {
     					e.printStackTrace();
     					Log.e("$$$$$$$",Log.getStackTraceString(e) );
     					cloud_toast("Protocol failure uploading the file");
     					throw e;
                    } catch (IOException e) {      						
                    	e.printStackTrace();
                    	Log.e("******",Log.getStackTraceString(e) );
                    	cloud_toast("IO failure uploading the file");
     					throw e;
                    }
           			
                    json_data = new JSONObject(result);
                    nameArray = json_data.names();
            		valArray = json_data.toJSONArray(nameArray);
                    // Shows the values at indexes 7 and 10 of the upload response.
                    cloud_toast("Success Loaded to Cloud!! - " + valArray.getString(7) + " " + valArray.getString(10));
                    // Cleared only after a successful upload; the connection manager is shut down
                    // on this path alone.
                    globalVars.skip_it = false;
                    httpclient.getConnectionManager().shutdown();
                	
                } catch (IOException e) {
                	// the request's own handler above has told the user
                } catch (Exception e) {
                	cloud_toast("Cloud copy failed");
                }
            	} }).start();

            } 
        } 
       
        // Hides the spinner that the action methods showed, once the screen they opened has set
        // one of these return codes, and then resets the code.
        if(globalVars.g_cur_val_back == Constants.BACK_FROM_PLOTTY || globalVars.g_cur_val_back == Constants.BACK_FROM_LOG_OPTION){
        	cur_progress.setVisibility(View.GONE);
    		globalVars.g_cur_val_back = -1;
        }
        	
        // Turns the one-shot skip flag into the base class flag and clears it, so only this resume
        // is affected.
        if(globalVars.skip_it){	
   		 	BASE_bare_skip_menu_check = true;
   		 	globalVars.skip_it = false;
   	    }
        
        // Called last, after the flags it may read are set.
        super.onResume();
    }
	
	/**
	 * Runs on the worker thread started by exportTask. It stores the exported file name for
	 * upload_file or onResume, then uploads straight away if the saved tokens pass
	 * check_if_keys_are_good. With no saved key, or keys that fail, it gets a request token and
	 * opens the browser at the authorization URL; the browser's return to callBack_url is handled
	 * in onResume.
	 */
	public void setUpDropB_Authorization(String this_fname){
	    
	 	//---get updated preferences ---
	 	SharedPreferences ll_preferences = getSharedPreferences(MY_CLOUD_STR, 0);
	 	SharedPreferences.Editor ll_prefs_editor = ll_preferences.edit();
	 	// Committed before the browser opens, so onResume can read the name on return.
	 	ll_prefs_editor.putString("cur_fname", this_fname);
    	ll_prefs_editor.commit();
	 	
	 	// New consumer and provider on every call, so any earlier request token is dropped.
	 	consumer = new CommonsHttpOAuthConsumer(DropB_key, DropB_secret);  
	 	provider = new CommonsHttpOAuthProvider(request_url,access_url,authorization_url);  
	    
	 		 
        String ACCESS_KEY = ll_preferences.getString("dropB_accessKey", "");
        String ACCESS_SECRET = ll_preferences.getString("dropB_accessSecret", "");
            
        if(!ACCESS_KEY.equals("")){
        	//Check if Keys are good:
        	Boolean good_keys = check_if_keys_are_good(ACCESS_KEY,ACCESS_SECRET);
        	if(good_keys)
        		upload_file(ACCESS_KEY,ACCESS_SECRET);
        	else
        		try{
        				BASE_bare_nav_got_focus = false;
                		// Fetches a request token into consumer and returns the authorization URL
                		// that carries callBack_url.
                		String authURL = provider.retrieveRequestToken(consumer, callBack_url);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(authURL));
                        startActivity(browserIntent);
                                
                } catch (Exception e) {
                       // Failures are only logged; the user sees no message.
                       Log.d("setUpDropB_Authorization::", "" + e);
                }
      			
       	}else{
      			try {
      				BASE_bare_nav_got_focus = false;
               		String authURL = provider.retrieveRequestToken(consumer, callBack_url);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(authURL));
                    startActivity(browserIntent);
                            
                  } catch (Exception e) {
                      Log.d("setUpDropB_Authorization::", "" + e);
                  }
      	}     	
 	        
   }
  
	/**
	 * Signs a GET to account/info with the given token pair and returns true when the request
	 * succeeds. BasicResponseHandler throws on an HTTP status of 300 or above, and a signing error
	 * or any network error also returns false. The response body is kept in the field result.
	 */
	private boolean check_if_keys_are_good(String this_key, String this_secret){
    	
	    boolean ret_val = false;
	    
	     // Creates a consumer only when none exists yet; otherwise the shared one is reused.
	     if(consumer == null){
	    		consumer = new CommonsHttpOAuthConsumer(DropB_key, DropB_secret);
	     }

	    	String req_url = DropB_api + "/1/account/info";
	            HttpClient httpclient = new DefaultHttpClient();
	            HttpGet request = new HttpGet(req_url);
		            
	            // Set keys in
	            consumer.setTokenWithSecret(this_key, this_secret);
	    
		        try {
		            consumer.sign(request);
		        } catch (Exception e) {
		        	Log.e("check_if_keys_are_good:sing with keys:", e.getMessage());
		            return ret_val;
		        }
	         
		        ResponseHandler<String> handler = new BasicResponseHandler();
		
		                try {
							result = httpclient.execute(request, handler);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
							Log.e("check_if_keys_are_good:Protocol failure uploading the file", e.getMessage());
		                    return ret_val;
		                } catch (IOException e) {      						
		                   e.printStackTrace();
		                   Log.e("******",Log.getStackTraceString(e) );
		                   Log.e("check_if_keys_are_good:IO failure uploading the file", e.getMessage());
		                    return ret_val;
		                }
		             
		                Log.e("###", result);
		                ret_val = true;
	                    return ret_val;
	    }
	       
	 
	/**
	 * Uploads the file named by the stored "cur_fname" with the given token pair. It returns true
	 * once the HTTP call succeeds, even if parsing the JSON reply fails afterwards, and false on a
	 * signing, protocol or IO error, in which case the connection manager is not shut down.
	 */
	private boolean upload_file(String this_key, String this_secret){
	    	
		boolean ret_val = false;
	    	
	        //---get updated preferences ---
	        SharedPreferences ll_preferences = getSharedPreferences(MY_CLOUD_STR, 0);
	        String cur_fname = ll_preferences.getString("cur_fname", "");
	        
	        if(consumer == null){
	 	    		consumer = new CommonsHttpOAuthConsumer(DropB_key, DropB_secret);
	        }
	    	
	        String req_url = DropB_content + "/1/files_put/" + dropBox_root +"/" + cur_fname;
	            	
	            HttpClient httpclient = new DefaultHttpClient();
	            HttpPost request = new HttpPost(req_url);
	            // Grab the exported file
	            File root = Environment.getExternalStorageDirectory();
	            String filepath = Environment.getExternalStorageDirectory() + globalVars.g_log_path + cur_fname;
	   			FileEntity fileentity;
	   			File file = new File(filepath);
	   			
	   			if(cur_fname.indexOf(".xls") !=-1)
	   				fileentity = new FileEntity(file, "application/xls");
	   			else
	   				fileentity = new FileEntity(file, "text/plain");
	   		
	            // Set keys in
	            consumer.setTokenWithSecret(this_key, this_secret);
	    
	            // Sets a text/plain Content-Type header alongside the entity's own type, which is
	            // application/xls for spreadsheets.
	            request.addHeader("Content-Type", "text/plain");
	            request.setEntity(fileentity);
			        
	            try {
		            consumer.sign(request);
		        } catch (Exception e) {
		        	Log.e("upload_file:", e.getMessage());
		            return ret_val;
		        }
			        
		        ResponseHandler<String> handler = new BasicResponseHandler();
		        
		        String result = "";
						
		                try {
							result = httpclient.execute(request, handler);
							// Marked successful as soon as the request returns, before the reply
							// is parsed.
							ret_val = true;
						} catch (ClientProtocolException e) {
							e.printStackTrace();
							Log.e("$$$$$$$",Log.getStackTraceString(e) );
							Log.e("upload_file:Protocol failure uploading the file", e.getMessage());
		                    return ret_val;
		                } catch (IOException e) {      						
		                   e.printStackTrace();
		                   Log.e("******",Log.getStackTraceString(e) );
		                   Log.e("upload_file:IO failure uploading the file", e.getMessage());
		                    return ret_val;
		                }
		       			
		                try{
			                JSONObject json_data = new JSONObject(result);
			                JSONArray nameArray = json_data.names();
			        		JSONArray valArray = json_data.toJSONArray(nameArray);
		                    // A successful parse toasts the values at indexes 7 and 10 and clears
		                    // the skip flag; a parse failure is only logged.
		                    cloud_toast("Succes load to Cloud!! - " + valArray.getString(7) + " " + valArray.getString(10));
		                    globalVars.skip_it = false;
		                }catch ( Exception  e) {
		                	Log.e("upload_file:Jason handling:", e.getMessage());
		                }
		        
		        httpclient.getConnectionManager().shutdown();               
		        return ret_val;  
	    
  }

	/** The cloud copy's network steps run off the UI thread; their toasts are posted to it. */
	void cloud_toast(final String msg) {
		// msg is final so the posted Runnable can capture it; the toast is built on the UI thread.
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	protected void showProgressDialog() {
		 // Posts the dialog creation to the UI thread and keeps it in the static dialog; the text
		 // is progress_msg as it reads when the Runnable runs, not when it was posted.
		 this.handler.post(new Runnable() {
		     @Override
		     public void run() {
		         manage_DBlogs.dialog = ProgressDialog.show(manage_DBlogs.this, "", 
		                 progress_msg, true);
		     }
		 });
		 
	 }
	 
	 /**
	  * Orders Integers in descending order: compare(5, 3) returns -1, so 5 sorts before 3, and
	  * equal values return 0.
	  */
	 public class MyIntComparable implements Comparator<Integer> {

	    @Override
	    public int compare(Integer o, Integer p) {
	        // Equality is tested with intValue() so that two distinct Integer objects holding the
	        // same value compare as equal rather than by reference.
	        return o > p ? -1 : o.intValue() == p.intValue() ? 0 : 1;
	    }

	 }
	
	

}
