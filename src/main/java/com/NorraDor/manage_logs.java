/*
 * An Android screen that lists exported log files from internal and external (SD) storage, lets
 * the user check rows, and shares, deletes, plots or views them. get_set_values, called from
 * onCreate, wires the list and checkbox listeners and does the first load through print_the_logs,
 * which rebuilds LogItems and a fresh adapter. A tap toggles a row's check. A long press remembers
 * the row in cur_log and opens poppy_menu, whose choice comes back through onActivityResult.
 * Pull-down menu choices arrive instead through globalVars.g_val_back, which is read and cleared
 * in onResume.
 */
package com.NorraDor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * This class never calls setContentView, so the findViewById calls in onCreate rely on the layout
 * from getLayoutResourceId already being set when super.onCreate returns.
 */
public class manage_logs extends LL_bare_nav {


 
    /**
     * Request code compared in onActivityResult; the long-press menu is started with request code
     * 0 instead.
     */
    private static final int 	REQ_PULL_DOWN_MENU		=  3;
    private CheckBox logRunsChkBx;

    private ListView lv_logs;
    /**
     * Backing list shared by reference with the adapter, so a change to a row's check state shows
     * after notifyDataSetChanged; print_the_logs clears and refills it.
     */
    ArrayList<logItem> LogItems = new ArrayList<logItem>();
    private LogItemsAdapter logsAdapter;
    /**
     * Set to the pressed row on a long press and read later by plot_it and view_log. Most loops in
     * this class also use it as their cursor, so after check all, share or send it holds the last
     * row examined, not the pressed one.
     */
    private logItem cur_log;
    private globalVars            _misGlobals = globalVars.getSingletonObject();
    obd_module toolies=new obd_module(manage_logs.this); 

    private static Constants _misConstants = Constants.getSingletonObject();
   
 	/**
 	 * Read by showProgressDialog's posted runnable when that runnable runs, not when it is posted.
 	 */
 	private String progress_msg="";
	protected Handler handler = new Handler();

	/**
	 * Static, so one dialog reference is shared by every instance of this screen.
	 */
	protected static ProgressDialog dialog;
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lv_logs=(ListView) findViewById(R.id.ListView_logs);
        logRunsChkBx=(CheckBox) findViewById(R.id.chk_all_files);
	
        // Attaches the listeners and loads the list, so both views must already be looked up
        // above.
        get_set_values();
        
        BASE_setMyTitle("Manage local exported files");
		BASE_set_notification_msgs("LL running",
				"Manage logs option", R.drawable.ll_ico_nuevo, R.drawable.ll_ico_nuevo_m, manage_logs.class);
		BASE_cur_menu_tag="logs_pullDown_menu";
		findViewById(R.id.filter_segment).setVisibility(View.GONE);
    }
 
    @Override
	protected int getLayoutResourceId() {
		return R.layout.manage_logs;
	}
	    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.manage_logs_menu, menu);
        return true;
    }
    /**
     * Returns true for every item, including unknown ids, so no other handler sees a menu
     * selection from here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
        case R.id.uncheck:  do_uncheck_all();	
							break;	

        case R.id.check:do_check_all();	
						break;	
						
        case R.id.share: do_the_share_logs();
				  		break; 
        } 
        	  return true;
    }
    /**
     * The result code is tested before the request code, so a poppy_menu result is handled
     * whatever request started it. Choice strings must match exactly after trimming, and an
     * unmatched choice is ignored.
     */
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		 
		if(resultCode== Constants.BACK_FROM_POPPY_MENU) { 
			String menu_choice = data.getStringExtra("cur_menu_option").trim();
			if(menu_choice.equals("Plot it"))
					plot_it();
			else
					if(menu_choice.equals("Delete"))
						delete_log();
					else
						if(menu_choice.equals("Send it"))
							send_log();
						else
							if(menu_choice.equals("View log"))
								view_log();
								   
		}
		else
			if(requestCode == REQ_PULL_DOWN_MENU) 														
				handle_pull_down_menu();
			 
	}
	
    // The pull-down menu sends this screen no message and its result does not come back (it is
    // started in a new task), so its choice is picked up when this screen shows again.
    @Override
    public synchronized void onResume() {
        super.onResume();
        handle_pull_down_menu();
    }

    /**
     * g_val_back holds the last pull-down choice. It is cleared even when the text matches none of
     * the three options, so the same choice is never acted on twice across resumes.
     */
    void handle_pull_down_menu() {
		if(globalVars.g_val_back != null) {
			if(globalVars.g_val_back.equals("Send Log"))
        		do_the_share_logs();
	        else
				if(globalVars.g_val_back.equals("Check All"))
					do_check_all();
				else
					if(globalVars.g_val_back.equals("UnCheck All"))
					   do_uncheck_all();
			BASE_working_pull_down_menu   = false;
			globalVars.g_val_back = null;
		}
	   
	}
	/**
	 * Shares every checked log through one chooser, with one ACTION_SEND (ACTION_SEND_MULTIPLE
	 * for several logs) per matching installed app. The first pass only decides whether to show
	 * the "must be checked" message.
	 */
	private void do_the_share_logs() {
    	int i;
    	ArrayList <String> logsToShare=new ArrayList<String>();
    	boolean something_is_checked=false;
    
    	// see if someone is checked before proceeding
    	for(i=0;i<lv_logs.getCount();i++) {
    		cur_log=(logItem) lv_logs.getItemAtPosition(i);
    		if(cur_log.isChecked()) {
    			something_is_checked=true;
    			break;
    		}
    			
    	}
    	
    	if(something_is_checked) {
    		//-- Get download directory name
    		String downloadDir=Environment.getExternalStoragePublicDirectory(
    	            Environment.DIRECTORY_DOWNLOADS).toString()+"/";
    
    		String root_dir=toolies.myRootFolder("");
			// Each checked name is appended directly to this string, so the full path is root
			// folder + g_log_path + file name.
			String work_dir   = root_dir +  globalVars.g_log_path;
            String pathtofile	= "";
         			
    		// get a list of checked items
	    	for(i=0;i<lv_logs.getCount();i++) {
				cur_log=(logItem) lv_logs.getItemAtPosition(i);
				if(cur_log.isChecked()) {
    						
					pathtofile   = work_dir   + cur_log.logname;
			    	
					File source_f = new File(pathtofile);
					Uri source_uri=Uri.fromFile(source_f);
					logsToShare.add(work_dir   + cur_log.logname);
	    				        				    				    			
				}
			}
	    	
	    	//-- Got what we need...  now setup intents
	    	// Initialize lists for our intents and resolve to 
	        //-- targeted apps
	    	List<Intent> targeShareIntents = new ArrayList<Intent>();
	    	Intent shareIntent = new Intent();
	    	// The action depends on the count: one checked log uses ACTION_SEND, and three use
	    	// ACTION_SEND_MULTIPLE.
	    	shareIntent.setAction(logsToShare.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
	    	shareIntent.setType("text/plain");
	    	// Probing with text/plain lists the installed activities that accept a plain share;
	    	// each gets its own targeted intent below if its package passes the filter.
	    	List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
	    	if(!resInfos.isEmpty()){
	    		System.out.println("Have package");
	    		for(ResolveInfo resInfo : resInfos){
	    			String packageName = resInfo.activityInfo.packageName;
	    			Log.i("Package Name", packageName);
	    			// Only packages whose names contain one of these substrings are offered. Every
	    			// other sharing app is left out of the chooser.
	    			if(packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms") 
	    					|| packageName.contains("whatsapp") || 
	    							packageName.contains("ccom.dropbox.android") || packageName.contains("com.google.android.apps.docs"))
	    			{
	    				Intent intent = new Intent();
	    				intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
	    				intent.setAction(shareIntent.getAction());
	    				if(logsToShare.size()>0){
	    					ArrayList<Uri> uris = new ArrayList<Uri>();
                            for(int k=0;k<logsToShare.size();k++)
                            {
                                String curFile=logsToShare.get(k);
                                File sourceF = new File(curFile);
                                try {
									// The authority depends on g_curAppVersion: 0 and 1 pick their
									// own authorities, and any other value uses the prod one.
									// getUriForFile throws when the authority or file location
									// does not match a configured provider, and the catch then
									// skips just that file.
									String curProvider="com.NorraDor.prod.fileprovider";
                                	if (globalVars.g_curAppVersion == 0)
										curProvider = "com.NorraDor.fileprovider";
									else if (globalVars.g_curAppVersion == 1)
										curProvider = "com.NorraDor.mode6.fileprovider";

									Uri sourceUri =  FileProvider.getUriForFile(this, curProvider, sourceF);
									  if(curFile.indexOf(".xls") != -1)
										  intent.setType("application/*");
									  else
										  intent.setType("*/*");
	                        		// With a single file this one extra is what the receiver
	                        		// reads. Each later file overwrites it, and with more than one
	                        		// URI it is replaced by the list below, which
	                        		// ACTION_SEND_MULTIPLE receivers expect.
	                        		intent.putExtra(Intent.EXTRA_STREAM,sourceUri);
	                        		uris.add(sourceUri);
	    		    				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		                        } catch (Exception ex)
                                {
                                System.out.println(ex.getMessage());
                                }

                            }
                            if(uris.size()>1)
                            	intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
						}
	    				intent.setPackage(packageName);
	    				targeShareIntents.add(intent);
	    	
	    			}
	    		}
	    	
	    		//-- Lets ya choose to share or not
	    		if(!targeShareIntents.isEmpty()){
	    			System.out.println("Have Intent");
	    			// The first targeted intent becomes the chooser's base and the rest go in
	    			// EXTRA_INITIAL_INTENTS. Removing it first keeps that app from being listed
	    			// twice.
	    			Intent chooserIntent = Intent.createChooser(targeShareIntents.remove(0), "Choose app to share");
	    			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targeShareIntents.toArray(new Parcelable[]{}));
	    			startActivity(chooserIntent);
	    		}else{
	    			System.out.println("Do not Have Intent");
	    		
	    			Toast.makeText(this, "Unable to load shared app(s)", Toast.LENGTH_LONG).show();
	    		}
	    	}
    	}else
    	   toolies.myMsgBox("An item must be checked ","OK");
    }
    private void do_send_log() {
    	int i;
    	boolean something_is_checked=false;
    
    	// see if someone is checked before proceeding
    	for(i=0;i<lv_logs.getCount();i++) {
    		cur_log=(logItem) lv_logs.getItemAtPosition(i);
    		if(cur_log.isChecked()) {
    			something_is_checked=true;
    			break;
    		}
    			
    	}
    	
    	if(something_is_checked) {
    		String root_dir=toolies.myRootFolder("");
			String work_dir   = root_dir +  globalVars.g_log_path;
    		 String pathtofile	= "";
    	     			
    		// take the first checked item
	    	for(i=0;i<lv_logs.getCount();i++) {
				cur_log=(logItem) lv_logs.getItemAtPosition(i);
				if(cur_log.isChecked()) {
    						
					pathtofile   = work_dir   + cur_log.logname;
			    	break;
	    				        				    				    			
				}
			}
       //-- Read in contents of file
    	StringBuffer body_buffy=new StringBuffer();
    	try {	
			BufferedReader brdr 	= new BufferedReader(new FileReader(new File(pathtofile)));

			try {
			 	while(true) {
			 			String line 	= brdr.readLine(); 
			 			if(line !=null) 
			 				body_buffy.append(line);
			 			else
			 				break;
			 	}	    				
		 	   }catch(IOException e){};	    				   		
			}catch(FileNotFoundException fnf){};	        			

		Intent i1 = new Intent(Intent.ACTION_SEND);
		i1.putExtra(Intent.EXTRA_SUBJECT, cur_log.logname);
		i1.putExtra("sms_body", body_buffy.toString()); 
		i1.putExtra(Intent.EXTRA_TEXT,body_buffy.toString());
  		i1.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+pathtofile)); 
  		  
 		i1.setType("text/plain");
 		try {
 			startActivity(i1);
 		}
 		catch (android.content.ActivityNotFoundException ex) { 
 			ex.printStackTrace(); 
		}
	   
    	}else
    	   toolies.myMsgBox("An item must be checked ","OK");
    } 	
    /**
     * Flips only the rows that are not yet checked, then redraws all row icons with one
     * notifyDataSetChanged. An empty list skips the refresh.
     */
    private void do_check_all() {
    	if(lv_logs.getCount()>0) {
    		for(int i=0;i<lv_logs.getCount();i++) {
    			cur_log=(logItem) lv_logs.getItemAtPosition(i);
    			if(!cur_log.isChecked()) cur_log.setChecked(true);
    		}
    		logsAdapter.notifyDataSetChanged();
    	}    	
    }
   
    /**
     * Mirror of do_check_all. Clears every checked row and refreshes once.
     */
    private void do_uncheck_all() {
    	if(lv_logs.getCount()>0) {
    		for(int i=0;i<lv_logs.getCount();i++) {
    			cur_log=(logItem) lv_logs.getItemAtPosition(i);
    			if(cur_log.isChecked()) cur_log.setChecked(false);
    		}
    		logsAdapter.notifyDataSetChanged();
    	}   	
    }
    /**
     * Reads from myRootFolder("/NorraDor/") plus the name. A result of "-1" means the read
     * failed, and then nothing opens.
     */
    void  view_log() {
    	String the_data;
    	if(cur_log.logname.indexOf(".txt") != -1) {
    		
    	}
    		// The path is built from the "/NorraDor/" root plus the bare file name, not from
    		// g_log_path as in the share code.
    		the_data=toolies.pull_log_contents(toolies.myRootFolder("/NorraDor/") + cur_log.logname);
    		if(!the_data.equals("-1"))  {
    			Intent this_w=new Intent(getApplicationContext(),pop_4_texty.class);
    			this_w.putExtra("title","viewing :" + cur_log.getName());
      			this_w.putExtra("body",the_data);
  				// These globals are set before the text popup starts; g_cur_val_back is the one
  				// whose effect on the return trip the following comment states.
  				BASE_bare_nav_got_focus = false;
  				globalVars.skip_it = true;

  				globalVars.g_cur_val_back = -1;		// when we are coming back prevents processing the back value
				startActivity(this_w);
    		}
  	}	
    /**
     * Asks for confirmation, then deletes every checked row, not only the long-pressed one,
     * passing each row's storage flag. The list is reloaded afterwards with the filter chosen by
     * the all-files checkbox, so the deleted rows disappear and all checks reset.
     */
    void delete_log() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Delete Selected file(s) ?")
				   .setCancelable(false)
				   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Local variable that shadows the field, so deleting does not move cur_log.
		        	   logItem cur_log;
		        		for(int i=0;i<lv_logs.getCount();i++) {
		    				cur_log=(logItem) lv_logs.getItemAtPosition(i);
		    				if(cur_log.isChecked()) 
		    						toolies.delete_file_Media(cur_log.logname,cur_log.isInSD);
		    			}
		        	   if(logRunsChkBx.isChecked())
		        		   	print_the_logs("*.*");
		        	   else
		        		   print_the_logs("*.txt"); 
	           }      
	       }).setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	           }
	      });
		AlertDialog alert = builder.create();			
	    alert.show();  
	    }catch(Exception e) {
	    	e.printStackTrace();
	    }
	}
    /**
     * Uses the first checked row under the external storage root plus g_log_path. With no checked
     * row the path stays empty, the file read fails silently, and an intent with an empty body is
     * still sent.
     */
    void send_log() {
    	 File root = android.os.Environment.getExternalStorageDirectory(); 
    	 String work_dir   = root + globalVars.g_log_path;
    	 String pathtofile	= "";
   			 
    	 for(int i=0;i<lv_logs.getCount();i++) {
    		 cur_log=(logItem) lv_logs.getItemAtPosition(i);
    		 if(cur_log.isChecked()) {
    			 pathtofile   = work_dir   + cur_log.logname;
    			 break;
    		}
     	 }
    	//-- Pass it to the next step
    	 	StringBuffer body_buffy=new StringBuffer();
    	    try {	
    			BufferedReader brdr 	= new BufferedReader(new FileReader(new File(pathtofile)));

    			try {
    			 	while(true) {
    			 			String line 	= brdr.readLine(); 
    			 			// Each line gets a trailing newline so the body keeps the file's line
    			 			// breaks.
    			 			if(line !=null) 
    			 				body_buffy.append(line).append("\n");
    			 			else
    			 				break;
    			 	}	    				
    			 	brdr.close();
    		 	   }catch(IOException e){};	    				   		
    			}catch(FileNotFoundException fnf){};	        			

    		Intent i1 = new Intent(Intent.ACTION_SEND);
    		i1.putExtra(Intent.EXTRA_SUBJECT, cur_log.logname);
    		i1.putExtra("sms_body", body_buffy.toString()); 
    		i1.putExtra(Intent.EXTRA_TEXT,body_buffy.toString());
      		i1.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+pathtofile)); 
      		  
     		i1.setType("text/plain");
     		try {
     			startActivity(i1);
     		}
     		catch (android.content.ActivityNotFoundException ex) { 
     			ex.printStackTrace(); 
    		}

    }
	void plot_it() {
	 		// A name passes if it contains ".gol" or "log_" anywhere. For example "log_7.txt"
	 		// passes, while "data.csv" only shows the toast. An empty file is skipped next, and
	 		// plotIt receives the bare name, not a path.
	 		if(cur_log.getName().indexOf(".gol") == -1 && cur_log.getName().indexOf("log_") == -1) 
	 				Toast.makeText(this, "Will only process  log files",Toast.LENGTH_SHORT).show();  	 
			 else 
			 	if(toolies.get_file_size(cur_log.logname)==0L) 
			 		Toast.makeText(this, "Skipping empty  log file",Toast.LENGTH_SHORT).show();  	 
			 	else  {
    				Intent plotter = new Intent(this,plotIt.class); 
    				plotter.putExtra("log_name",cur_log.logname); 
    				startActivity(plotter);					 
			 }
	}
	 	     
		 	
    // our listview handler.
    void get_set_values(){
    	
    	// Switches the listing filter: checked lists every file, unchecked lists text logs.
    	logRunsChkBx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
    	    @Override
    	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	        if (isChecked)
    	            print_the_logs("*.*");
    	        else
    	        	print_the_logs(".txt");
    	    }
    	});
    	
    	
    	
    	// A tap only toggles the row's check state, and the refresh redraws its icon; the row is
    	// not opened.
    	lv_logs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
            	logItem curProc  = (logItem) lv_logs.getItemAtPosition(pos);
            	String[] curInfo = new String[1];
            	curInfo[0]       = curProc.getSize();
                curProc.toggle(); // toggle the checkbox state
                logsAdapter.notifyDataSetChanged();
            }
        });
    	
    	// Remembers the row in cur_log for the choice that comes back in onActivityResult.
    	// Returning true consumes the press, so no tap toggle follows.
    	lv_logs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
    		@Override
    		public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {

				cur_log=(logItem) lv_logs.getItemAtPosition(position);
    			Intent poppyIntent = new Intent(getApplicationContext(),poppy_menu.class);
 	    	    poppyIntent.putExtra("cur_menu","manage_log");
				startActivityForResult(poppyIntent,0);
                return true;
			}
    	}
    	);
 
    	// First load, showing text logs.
    	print_the_logs(".txt");
    }
		/**
		 * Rebuilds the list from scratch: internal files first, then SD files, with each group
		 * sorted by name on its own. Every row starts unchecked, so a reload drops all checks. The
		 * scroll position is captured first and restored at the end, so the view does not jump to
		 * the top.
		 */
		private void print_the_logs(String this_filter) {
	    	  int top_idx,top;
	    	  top_idx = lv_logs.getFirstVisiblePosition();
	    	  View v = lv_logs.getChildAt(0);
	    	  // Pixel offset of the first visible row, or 0 when the list has no rows, so the
	    	  // restore works on an empty list.
	    	  top = (v == null) ? 0 : v.getTop();
			  LogItems.clear();
    	      //-- Get list of device logs 
	    	  String these_logs_HD[];
	    	  String these_logs_SD[];
	    	  String cur_stat="\n";
	    	  int tot_size=0;
	    	  long cur_size;
			   these_logs_HD= toolies.get_logs_list(this_filter,false);
			  
			   these_logs_SD= toolies.get_logs_list(this_filter,true);
 
			   // internal memory first
			   if(these_logs_HD != null) {
				   tot_size+=these_logs_HD.length;
				   Arrays.sort(these_logs_HD);
			   	   for(int i=0;i<these_logs_HD.length;i++) {
					   	// The size comes back as a long and is kept as decimal text in the row.
					   	// The false/true flag picks internal or SD storage for both the lookup and
					   	// the row.
					   	cur_size=toolies.get_file_size_media(these_logs_HD[i],false);
						LogItems.add(new logItem(these_logs_HD[i],Long.toString(cur_size),false,false));
				   }
			   	   cur_stat+=Integer.toString(these_logs_HD.length) + " Files - Internal Mem.";			   	   
			   }
			   
			   // SD memory
			   if(these_logs_SD != null) {
				   tot_size+=these_logs_SD.length;
				   Arrays.sort(these_logs_SD);
			   	   for(int i=0;i<these_logs_SD.length;i++) {
					   	cur_size=toolies.get_file_size_media(these_logs_SD[i],true);
						LogItems.add(new logItem(these_logs_SD[i],Long.toString(cur_size),false,true));
				   }
			   	   // cur_stat starts as "\n", so a length above 1 means an internal line was
			   	   // added. For example, 3 internal and 2 SD files give "\n3 Files - Internal
			   	   // Mem.\n2 Files - External (SD)". With SD only, the result is "\n2 Files -
			   	   // External (SD)".
			   	   if(cur_stat.length() >1) cur_stat+="\n";
			   	   cur_stat+=Integer.toString(these_logs_SD.length) + " Files - External (SD)";			   	   
			   }
			   	   
			   
			   TextView top_stat=(TextView) findViewById(R.id.lbl_status);
			   top_stat.setText(cur_stat);
			   
			   // A new adapter is created on each reload, replacing the one that the check-all and
			   // toggle handlers refresh.
			   logsAdapter= new LogItemsAdapter(this,R.layout.item_log_lv,LogItems);
			   lv_logs.setAdapter(logsAdapter);
  	           lv_logs.setSelectionFromTop(top_idx,top);
    }
    
	protected void showProgressDialog() {
		// Posting through the handler creates the dialog on the thread whose looper the handler
		// was bound to when this activity was built.
		handler.post(new Runnable() {
			public void run() {
				dialog = ProgressDialog.show(manage_logs.this, "", progress_msg, true);
			}
		});
	}
    
	
	/**
	 * Exports each checked row whose name contains ".gol". "xl" selects Excel, "csv" selects CSV
	 * with false, and any other value selects CSV with true. The progress dialog is hidden after
	 * each exported file.
	 */
	private void handle_export(String this_type) {
		int no_selected=0;
		int no_selected_logs=0;
		
		for(int i=0;i<lv_logs.getCount();i++) {
			cur_log=(logItem) lv_logs.getItemAtPosition(i);
			if(cur_log.isChecked()) no_selected++;
			if(cur_log.getName().indexOf(".gol")!=-1) no_selected_logs++;
		}
		if(no_selected==0) 
			toolies.myMsgBox("Item(s) must be selected to proceed", "Ok");
		else {
    		if(no_selected>no_selected_logs) 
    			Toast.makeText(this, "Will only process  log files",Toast.LENGTH_SHORT).show();  	 
    		for(int i=0;i<lv_logs.getCount();i++) {
				cur_log=(logItem) lv_logs.getItemAtPosition(i);
				if(cur_log.isChecked() && cur_log.getName().indexOf(".gol")!=-1) {
					progress_msg="Processing " + cur_log.logname + "...Wait";
					if("xl".equals(this_type))
						toolies.export_to_Excel(cur_log.logname);
					else
						if("csv".equals(this_type))
    						toolies.export_to_CSV(cur_log.logname,false);
    					else
    						toolies.export_to_CSV(cur_log.logname,true);
					 
    			 	hideProgressDialog();
				}
			}
		}
	}   
	/**
	 * Adapter over the same list object the activity fills. The item id is simply the position.
	 */
	private class LogItemsAdapter extends BaseAdapter 
	{
	    private ArrayList<logItem> items;

	    public LogItemsAdapter(Context context, int textViewResourceId, ArrayList<logItem> items) {                       this.items = items;  
	    }
	   
	    @Override  
	    public int getCount() {                               return items.size();  
	   }  
	   
	   @Override  
	   public Object getItem(int position) {                  return items.get(position);  
	   }  
	   
	   @Override  
	   public long getItemId(int position) {                    return position;  
	   }  
	   
	   @Override  
	   public View getView(int position, View convertView, ViewGroup parent) {                         			View v = convertView;                
	 
		   	// Reuses the recycled row view when one is given and inflates item_log_lv only when
		   	// none is.
		   	if(v  == null) {  
			   LayoutInflater vi = (LayoutInflater)manage_logs.this.	getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			   v = vi.inflate(R.layout.item_log_lv, null);                
	  			}  
	               		logItem curElt = items.get(position);   
		               if (curElt != null) {   
				                 	TextView logName = (TextView) v.findViewById(R.id.name);                         
				                 	TextView logSize = (TextView) v.findViewById(R.id.size);                        
				                 	// icon that shows storage location and check state
				                 	
				                 	ImageView item_icon= (ImageView) v.findViewById(R.id.img);
				                 	
				                 	logName.setText(curElt.getName());  
				                	logSize.setText(curElt.getSize());
				                	
				                	// The icon encodes two flags at once, giving four drawables:
				                	// SD or internal storage, each checked or unchecked.
				                	boolean cur_determine= curElt.isInSD() ;
				                	
				                	if(cur_determine) {				                	        					                		
					                	if(curElt.isChecked())
					                				item_icon.setImageResource(R.drawable.folder_sd_chkd);
					                	else
					                				item_icon.setImageResource(R.drawable.folder_sd);
				                	} else {
				                		if(curElt.isChecked())
				                			item_icon.setImageResource(R.drawable.folder_chkd);
				                		else
				                			item_icon.setImageResource(R.drawable.folder);
				                	}
	         	      }  
	         	  	return v;  
	   		}
	  }

	  
	   /**
	    * Orders integers in descending order. For example compare(5, 3) returns -1, so 5 sorts
	    * before 3.
	    */
	   public class MyIntComparable implements Comparator<Integer> {
	    @Override
	    public int compare(Integer o1, Integer o2) {
	        return (o1>o2) ? -1 : (o1.intValue()==o2.intValue()) ? 0 : 1;
	    }
	}
	   /**
	    * One row of the list. The size is kept as text, as produced by Long.toString, and setSize
	    * writes that size.
	    */
	   public class logItem {
      
	    /**
	     * A bare file name; callers join it to a directory themselves.
	     */
	    private String logname;
	    private String size;
	    private boolean checked;
	    /**
	     * Selects the storage used by delete_file_Media and by the row icon.
	     */
	    private boolean isInSD;
	    
	    public logItem(String name, String size, boolean checked, boolean isInSD) {     
	          	        this.logname 	= name;
	      	          	this.size 		= size;
	         			this.checked 	= checked;
	          	        this.isInSD		= isInSD;
	        }
	    public void setChecked (boolean checked) {			
	 	        	this.checked 	= checked;    
	 	}
	    public boolean isChecked() {      
	 	        	return this.checked;   
	 	}
	    public void setIsInSD (boolean val) {			
 	        	this.isInSD 	= val;    
 	}
	    public boolean isInSD() {      
 	        	return this.isInSD;   
 	}
	    public void setName (String name) {			
	        	           this.logname = name;    
	 	}
	    public void setSize (String size) {			
	        	           this.size 	= size;    
	 	}
	    public String getName() {      
	 	        	return this.logname;   
	 	}
	    public String getSize() {      
	 	        	return this.size;   
	 	}
	    /**
	     * Flips the check state; called on each row tap before the adapter refresh.
	     */
	    public void toggle() {      
	    		this.checked 	= !this.checked;
	      	}
	  
 	}

}
