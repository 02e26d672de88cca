/*
 * Shows a full-screen pull-down menu whose entries and alignment depend on the "cur_menu" extra,
 * and hands the picked entry's name back to the screen that opened it. onCreate builds the item
 * list for that menu, and the adapter turns each item into a row with an icon chosen from its
 * name. A tap on a row sends that name to executeDone; a touch outside the list sends "nada".
 * executeDone sets the activity result, stores the name in globalVars.g_val_back, messages the
 * matching screen for some menus, then finishes. pully_got_focus links onResume and
 * onUserLeaveHint, so a status-bar notification is posted only while the menu has been resumed,
 * and cleared on the next resume.
 */
package com.NorraDor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class pully_menu extends Activity {

	private static Constants _misConstants = Constants.getSingletonObject();

	ListView lv_poppyMenuItems;
	/**
	 * The same list object is handed to menuAdapter, so entries added to it later in onCreate
	 * become the adapter's rows once notifyDataSetChanged runs.
	 */
	ArrayList<menuItem> menuListItems;
	private menuItemsAdapter menuAdapter;
	/**
	 * Gates the background notification in put_in_background. Each known menu sets it false in
	 * onCreate, and onResume sets it true, so only a menu that has reached onResume posts one.
	 */
	boolean pully_got_focus = true;	
	private globalVars _misGlobals = globalVars.getSingletonObject();
	/**
	 * Holds what executeDone returns: a row's display name, or "nada" when the touch lands outside
	 * the list.
	 */
	String cur_menu_option = "";
	/**
	 * Decides three things: which layout onCreate loads, which entries it adds, and which screen
	 * executeDone messages.
	 */
	String cur_menu = "";
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView below; Android throws if content
		// has already been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Bundle extras = getIntent().getExtras();
		// the notification reopens the menu with no extras: it shows the main menu then
		cur_menu = extras == null ? "main_pullDown_menu" : extras.getString("cur_menu");
		
		//pick the layout (left or right aligned) for the menu being shown
		
		if(cur_menu.equals("main_pullDown_menu")){
			// The main and log map menus use the pully_menu layout, and the diags, actions, logs
			// and command expert menus use pully_menu_right.
			setContentView(R.layout.pully_menu);
			pully_got_focus =false;
		}else if(cur_menu.equals("diags_pullDown_menu")){
			setContentView(R.layout.pully_menu_right);
			pully_got_focus =false;
		}else if(cur_menu.equals("actions_pullDown_menu")){
			setContentView(R.layout.pully_menu_right);	
			pully_got_focus =false;
		}else if(cur_menu.equals("logsDB_pullDown_menu") || cur_menu.equals("logs_pullDown_menu") || cur_menu.equals("cmdExpert_pullDown_menu")){
			setContentView(R.layout.pully_menu_right);	
			pully_got_focus =false;
		}else if(cur_menu.equals("log_map_view_pullDown_menu")){
			setContentView(R.layout.pully_menu);
			pully_got_focus =false;
		}
		
		// Making the window fill the screen means touches outside the list still land in this
		// activity, where onTouchEvent treats them as a dismissal.
		getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DITHER, 
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		menuListItems = new ArrayList<menuItem>();
		// The constructor keeps only the list; every row is inflated from pully_menu_item_lv
		// inside getView.
		menuAdapter = new menuItemsAdapter(this, R.layout.pully_menu_item_lv, menuListItems);
		lv_poppyMenuItems = (ListView) findViewById(R.id.Lv_poppy);
		lv_poppyMenuItems.setAdapter(menuAdapter);
		lv_poppyMenuItems.setClickable(true);
		lv_poppyMenuItems.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// executeDone branches on the cur_menu field, the name of this menu.
				menuItem picked_item = (menuItem)lv_poppyMenuItems.getItemAtPosition(position);
				// Callers receive the display string itself, so renaming an entry here changes the
				// value every receiving screen compares against.
				cur_menu_option = picked_item.getItemName();
				executeDone();
		    }
		});
		
		//generate menu items per menu being show
		if(cur_menu.equals("actions_pullDown_menu")){
			// The second argument is shown in the row's menu_id text view. The checked flag is
			// stored, but getView never reads it.
			menuListItems.add(new menuItem("Log Run","0",true));
			// Version 2 adds two entries, so the actions menu has 6 rows there and 4 for any other
			// version.
			if(globalVars.g_curAppVersion==2) {//nuevo only
				menuListItems.add(new menuItem("Fuel Consumption","1",true));
				menuListItems.add(new menuItem("Boost","0",true));				
			}
		   	menuListItems.add(new menuItem("O2 Diag","0",true));
		   	menuListItems.add(new menuItem("Share","1",true));
		   	menuListItems.add(new menuItem("Hybrid","0",true));			
		}else if(cur_menu.equals("main_pullDown_menu")){
		    // The main menu has the same eight entries whatever the app version.
		    menuListItems.add(new menuItem("Diags","0",true));
		    menuListItems.add(new menuItem("Actions","1",true));
		    menuListItems.add(new menuItem("OBD Cmd Expert","1",true));
		    menuListItems.add(new menuItem("Logs","0",true));
		    menuListItems.add(new menuItem("Prefs","0",true));
		    menuListItems.add(new menuItem("Help","0",true));
		    menuListItems.add(new menuItem("About","1",true));
		    menuListItems.add(new menuItem("Exit LL","1",true));
		}else if(cur_menu.equals("logsDB_pullDown_menu")){
			menuListItems.add(new menuItem("Manage local exported logs","0",true));
		    menuListItems.add(new menuItem("UnCheck All","1",true));
		    menuListItems.add(new menuItem("Check All","0",true));		
		}else if(cur_menu.equals("cmdExpert_pullDown_menu")){
			menuListItems.add(new menuItem("Clear","0",true));
		    menuListItems.add(new menuItem("Save","1",true));
		    if(globalVars.g_curAppVersion==2){//Nuevo
		    	menuListItems.add(new menuItem("Script","0",true));
		    }
		}else if(cur_menu.equals("logs_pullDown_menu")){
			menuListItems.add(new menuItem("Send Log","0",true));
		    menuListItems.add(new menuItem("UnCheck All","1",true));
		    menuListItems.add(new menuItem("Check All","0",true));		
		}else if(cur_menu.equals("log_map_view_pullDown_menu")){
			//(String itemName, String id, boolean chk)
			menuListItems.add(new menuItem("Hybrid Map","0",true));
		    menuListItems.add(new menuItem("Standard","1",true));
		    menuListItems.add(new menuItem("Satellite","0",true));		
		}else if(cur_menu.equals("diags_pullDown_menu")){
			// Row count depends on the version: 3 fixed + 5 + "Hybrid Reading" gives 9 for version
			// 2, 3 + 3 + 1 gives 7 for version 1, and 4 for any other value.
			menuListItems.add(new menuItem("Read DTC","0",true));
		    menuListItems.add(new menuItem("Clear Codes","1",true));
		    menuListItems.add(new menuItem("Share","1",true));
		    if(globalVars.g_curAppVersion==2){//Nuevo
		    	menuListItems.add(new menuItem("Pending/Freeze","0",true));
			    menuListItems.add(new menuItem("Misfire","0",true));
			    menuListItems.add(new menuItem("O2 sensor test results","0",true));
			    menuListItems.add(new menuItem("Mode6","0",true));
			    menuListItems.add(new menuItem("Vehicle Info","0",true));
		    }else if(globalVars.g_curAppVersion==1){//LL Mode6
		    	menuListItems.add(new menuItem("Misfire","0",true));
			    menuListItems.add(new menuItem("O2 sensor test results","0",true));
			    menuListItems.add(new menuItem("Mode6","0",true));
		    }
			menuListItems.add(new menuItem("Hybrid Reading","0",true));
		}else{
			// Used for any cur_menu value that matches none of the names above.
			menuListItems.add(new menuItem("Delete","0",true));
		    menuListItems.add(new menuItem("Edit","1",true));
		    menuListItems.add(new menuItem("Change Avatar","0",true));
		}

		//force repaint
		menuAdapter.notifyDataSetChanged();
	}//end-onCreate

	//=======================================================================================================================
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_DOWN closes the menu at once with "nada". ACTION_MOVE falls through to
		// ACTION_UP's break, so moves and releases do nothing. Returning true marks every touch as
		// handled.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: 
				cur_menu_option = "nada";
				executeDone();
	    		break;
	
			case MotionEvent.ACTION_MOVE:
	
			case MotionEvent.ACTION_UP:
				// finger leaves the screen
				break;
		}

	return true;
	}
	//======================================================================================================================= 
	@Override
	protected void onResume() {
        super.onResume();
        //if coming back to main LL...remove notification about being in background
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification that put_in_background posts under the same ID.
        nm.cancel(Constants.LL_NOTIFICATION_ID);
        // Coming back to the foreground arms put_in_background, so a later Home press can post the
        // notification again.
        pully_got_focus = true;
	}
	//=======================================================================================================================
	@Override
	public void onBackPressed() {
		// Back finishes the menu without setResult, without touching g_val_back and without
		// messaging any screen, so a caller waiting for a result gets RESULT_CANCELED.
		super.onBackPressed();
	}
	//=======================================================================================================================
	private void executeDone(){
		// The result must be set before finish() at the end, or the caller would not receive it.
		final Intent resultIntent = new Intent();
		resultIntent.putExtra("cur_menu_option", cur_menu_option);
		setResult(Constants.BACK_FROM_POPPY_MENU, resultIntent);
		
		//send message back immediately...will support activity for now
		globalVars.g_val_back = cur_menu_option;
    	
		// Only five menus get a direct message. The logs, log map and fallback menus deliver their
		// choice only through the result intent and g_val_back.
		if(cur_menu.equals("diags_pullDown_menu")){
        	diags_n.sendMessage(Constants.BACK_FROM_POPPY_MENU);//to diags
        }else if(cur_menu.equals("main_pullDown_menu")){
        	main.sendMessage(Constants.BACK_FROM_POPPY_MENU);//to main
        }else if(cur_menu.equals("actions_pullDown_menu")){
        	actions_n.sendMessage(Constants.BACK_FROM_POPPY_MENU);//to actions
        }else if(cur_menu.equals("cmdExpert_pullDown_menu")){
        	cmd_expert.sendMessage(Constants.BACK_FROM_POPPY_MENU);//to cmd expert
        }else if(cur_menu.equals("logsDB_pullDown_menu")){
        	manage_DBlogs.sendMessageL(Constants.BACK_FROM_POPPY_MENU);//to manage logs
        }
		
		finish();		
	}
	//=======================================================================================================================
	@Override
	public void onUserLeaveHint() {
	    // Android calls this when the user leaves by choice, such as with Home, but not when
	    // executeDone or Back finishes the activity.
	    super.onUserLeaveHint();        
    	put_in_background();	    
	}
	//=======================================================================================================================
    private void put_in_background() {
    	
    	// False until onResume runs, so a menu left before it is first resumed posts nothing.
    	if(pully_got_focus){
        	//create notification to signal we are in service mode
        	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        	// The intent carries no extras, so tapping the notification reopens this activity
        	// showing the main menu. FLAG_ACTIVITY_NEW_TASK is set because the notification starts
        	// it from outside any task.
        	Intent notificationIntent = new Intent(this, pully_menu.class);
        	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	// Request code 0 with FLAG_UPDATE_CURRENT makes repeated posts reuse one PendingIntent
        	// and refresh its intent.
        	PendingIntent notifyIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);        	
        	Notification notifyDetails;
        	
        	String msg = "Pull menu";        	
        	String LL_str = "LL Lite";
        	int LL_resID = R.drawable.ll_icon_android_lite;
        	// Label and icon follow the version: 2 gives "NorraDor", 1 gives "LL Mode6", and any
        	// other value keeps "LL Lite".
        	if(globalVars.g_curAppVersion == 2){//nuevo
        		LL_str="NorraDor";
        		LL_resID = R.drawable.ll_ico_nuevo;
	        }else if(globalVars.g_curAppVersion == 1){//LL MODE6
	        	LL_str="LL Mode6";
	        	LL_resID = R.drawable.ll_ico_nuevo_mode6;
	        }
        	
        	// Below API 11 it uses the old Notification constructor with setLatestEventInfo. Only
        	// that path uses LL_resID and the flags, and its title comes from the app_name string
        	// rather than LL_str. From API 11 on, Notification.Builder is used with a fixed small
        	// icon.
        	if(android.os.Build.VERSION.SDK_INT < 11){        		        		
	            notifyDetails = new Notification(LL_resID,LL_str+" running", System.currentTimeMillis()); 
	            notifyDetails.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;            	
	            notifyDetails.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.app_name)+" running", msg, notifyIntent);
        	}else{                    			         
        		 notifyDetails = new Notification.Builder(this)
        		    .setContentTitle(LL_str+" running")
        		    .setContentText(msg)
        		    .setSmallIcon(R.drawable.ll_icon_android_lite_m)
        		    .setContentIntent(notifyIntent)
        		    .build();
        	}
        	        	
            // Posting under a fixed ID replaces any earlier notification from this menu instead of
            // stacking a new one.
            mNotificationManager.notify(Constants.LL_NOTIFICATION_ID, notifyDetails);
        }                	
    }    
    //=======================================================================================================================
    //menu item class
    public class menuItem
    {
    	private String name;
    	private String id;
    	private boolean checked;
    	private String pic_name;
     	
    	/**
    	 * The name doubles as the value returned to callers and as the key for choosing the row
    	 * icon.
    	 */
    	public menuItem(String itemName, String id, boolean chk) {
    		
    		name = itemName;
    		this.id = id;
    		checked = chk;
    	}

    	public void setChecked(boolean chk){
    		checked = chk;
    	}

    	public boolean isChecked(){
    		return checked;
    	}

    	public void setId(String id){
    		this.id = id;
    	}

    	public String getId(){
    		return id;
    	}

    	public void setItemName(String itemName){
    		name = itemName;
    	}

    	public String getItemName(){
    		return name;
    	}     	

    	public void toggle() {
	       checked = !checked;
    	}
    }//end-item
    //=======================================================================        
    //menu item array adapter
    private class menuItemsAdapter extends BaseAdapter {

    	/**
    	 * Shares the activity's menuListItems, so the adapter sees items added there after
    	 * construction.
    	 */
    	private ArrayList<menuItem> items;
    	 	
    	public menuItemsAdapter(Context context, int textViewResourceId, ArrayList<menuItem> objects) {
    		items = objects;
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
    		// Row ids are just positions, so the id given to onItemClick equals the position.
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View v = convertView;

    		// Android passes back recycled rows as convertView. A new row is inflated only when
    		// none is offered, and every field below is reset on each call, so a reused row never
    		// keeps old text or an old icon.
    		if (v == null) {
    			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			v = vi.inflate(R.layout.pully_menu_item_lv, null);
    		}
    	
    		menuItem curElt = items.get(position);
    		if (curElt != null) {
    			TextView itemName = (TextView)v.findViewById(R.id.name);
    			TextView itemId = (TextView)v.findViewById(R.id.menu_id);
    			
    			itemName.setText(curElt.getItemName());
    			itemId.setText(curElt.getId());
    			    			
    			ImageView item_icon = (ImageView) v.findViewById(R.id.img);
    			
    			// Icons are chosen by substring, in order, so specific names must come before
    			// names they contain. "Hybrid Reading" is tested before "Hybrid", so it gets
    			// hybrid while "Hybrid Map" gets hybrid_m. "UnCheck All" is tested before "Check
    			// All", which it contains, and "Clear Codes" before "Clear". Matching is
    			// case-sensitive, so "Manage local exported logs" skips "Logs" and gets
    			// manage_ico. "Send Log", "Standard", "Delete" and similar names match nothing and
    			// fall to edit. "Log Run" alone is compared exactly.
    			if(curElt.name.equals("Log Run"))
    				item_icon.setImageResource(R.drawable.log_m);
    			else if(curElt.name.indexOf("Fuel Consumption")!=-1)
					item_icon.setImageResource(R.drawable.fuel_m);
    			else if(curElt.name.indexOf("O2 Diag")!=-1)
					item_icon.setImageResource(R.drawable.o2_m);
    			else if(curElt.name.indexOf("Boost")!=-1)
    				item_icon.setImageResource(R.drawable.boost_m);
    			else if(curElt.name.indexOf("Hybrid Reading")!=-1)
    				item_icon.setImageResource(R.drawable.hybrid);
    			else if(curElt.name.indexOf("Hybrid")!=-1)
    				item_icon.setImageResource(R.drawable.hybrid_m);
    			//diags
    			else if(curElt.name.indexOf("Read DTC")!=-1)
    				item_icon.setImageResource(R.drawable.codes);
    			else if(curElt.name.indexOf("Clear Codes")!=-1)
    				item_icon.setImageResource(R.drawable.clear_codes);
    			else if(curElt.name.indexOf("Share")!=-1)
    				item_icon.setImageResource(R.drawable.share);
    			else if(curElt.name.indexOf("Pending/Freeze")!=-1)
    				item_icon.setImageResource(R.drawable.pending_freeze);
    			else if(curElt.name.indexOf("Misfire")!=-1)
    				item_icon.setImageResource(R.drawable.misfire);
    			else if(curElt.name.indexOf("O2 sensor test results")!=-1)
    				item_icon.setImageResource(R.drawable.o2_m);
    			else if(curElt.name.indexOf("Mode6")!=-1)
    				item_icon.setImageResource(R.drawable.mode6);
    			else if(curElt.name.indexOf("Vehicle Info")!=-1)
    				item_icon.setImageResource(R.drawable.veh_info);
    			//main
    			else if(curElt.name.indexOf("Diags")!=-1)
    				item_icon.setImageResource(R.drawable.diags);
    			else if(curElt.name.indexOf("Actions")!=-1)
    				item_icon.setImageResource(R.drawable.actions);
    			else if(curElt.name.indexOf("OBD Cmd Expert")!=-1)
    				item_icon.setImageResource(R.drawable.obd_mode);
    			else if(curElt.name.indexOf("Logs")!=-1)
    				item_icon.setImageResource(R.drawable.logs);
    			else if(curElt.name.indexOf("Prefs")!=-1)
    				item_icon.setImageResource(R.drawable.tab_settings);
    			else if(curElt.name.indexOf("About")!=-1)
    				item_icon.setImageResource(R.drawable.ll_logo);
    			else if(curElt.name.indexOf("Help")!=-1)
    				item_icon.setImageResource(R.drawable.ic_menu_help);
    			else if(curElt.name.indexOf("Exit LL")!=-1)
    				item_icon.setImageResource(R.drawable.close_pic);
    			//logs
    			else if(curElt.name.indexOf("Manage local exported logs")!=-1)
    				item_icon.setImageResource(R.drawable.manage_ico);
    			else if(curElt.name.indexOf("UnCheck All")!=-1)
    				item_icon.setImageResource(R.drawable.chk_off);
    			else if(curElt.name.indexOf("Check All")!=-1)
    				item_icon.setImageResource(R.drawable.chk_on);	
    			//expert
    			else if(curElt.name.indexOf("Clear")!=-1)
    				item_icon.setImageResource(R.drawable.erase1);
    			else if(curElt.name.indexOf("Save")!=-1)
    				item_icon.setImageResource(R.drawable.save);
    			else if(curElt.name.indexOf("Script")!=-1)
    				item_icon.setImageResource(R.drawable.script);
    			else 
    				item_icon.setImageResource(R.drawable.edit);	
    		}
    			
    		// The returned row may be a recycled view whose text and icon were just reset above.
    		return v;
    	}
    	
    }//end-menu item array adapter		
}
