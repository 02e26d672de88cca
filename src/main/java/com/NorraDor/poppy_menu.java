/*
 * Shows a small list menu whose entries depend on the "cur_menu" extra and hands the tapped
 * entry's label back to the caller. onCreate picks a layout, fills menuListItems and binds it
 * through menuItemsAdapter. A row click stores the label in cur_menu_option, and executeDone
 * returns it as a result and finishes. When the user leaves with poppy_got_focus set,
 * put_in_background posts a notification that relaunches this activity, and onResume cancels that
 * notification by the same ID.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class poppy_menu extends Activity {
	private static Constants _misConstants = Constants.getSingletonObject();
	ListView lv_poppyMenuItems;
	
	private menuItemsAdapter menuAdapter;
    ArrayList<menuItem> menuListItems;

    boolean is_obd_screen = false;
    /**
     * Only the pull-down menu sets this false in onCreate, and onResume sets it true again.
     * put_in_background posts its notification only while this is true.
     */
    boolean poppy_got_focus = true;
    
    private globalVars _misGlobals = globalVars.getSingletonObject();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cur_menu;
        
        // Has to come before setContentView, because Android rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		Bundle extras = getIntent().getExtras();
		// The launching intent carries a "cur_menu" string extra. The notification reopens the
		// menu with no extras, which shows the default menu at the end of the list below.
		cur_menu = extras == null ? "" : extras.getString("cur_menu");
		
		// The pull-down menu gets its own layout. Every other value, including "" from a
		// notification relaunch, uses poppy_menu.
		if (cur_menu.equals("actions_pullDown_menu")){
    		setContentView(R.layout.pully_menu);
    		poppy_got_focus = false;
		}else{
    		setContentView(R.layout.poppy_menu);
		}
       
		getWindow().setFlags(LayoutParams.FLAG_BLUR_BEHIND, LayoutParams.FLAG_BLUR_BEHIND);
        
        menuListItems = new ArrayList<menuItem>();
        
		// The layout argument is ignored by the adapter. getView inflates
		// R.layout.poppy_menu_item_lv itself.
		menuAdapter = new menuItemsAdapter(this, R.layout.poppy_menu_item_lv, menuListItems);    
		
        lv_poppyMenuItems = (ListView) findViewById(R.id.Lv_poppy);
        lv_poppyMenuItems.setAdapter(menuAdapter);
        lv_poppyMenuItems.setClickable(true);
		
		lv_poppyMenuItems.setOnItemClickListener(new OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	// getItemAtPosition returns the adapter's getItem, which is the menuItem at that
		    	// row.
		    	menuItem picked_item = (menuItem)lv_poppyMenuItems.getItemAtPosition(position);
		    	// The label, not the id string, is returned, so the caller must match on exact
		    	// text such as "To CSV + cloud copy".
		    	cur_menu_option = picked_item.getItemName();
		    	
		    	executeDone();
		        
		    }
		});

	    // The second argument of each menuItem is shown as text in the row's menu_id view.
	    if (cur_menu.equals("manage_DB_log")){
	    	menuListItems.add(new menuItem("Plot it","0",true));
	    	menuListItems.add(new menuItem("Misfire Analysis","0",true));
	    	
	    	menuListItems.add(new menuItem("Delete","1",true));
	    	menuListItems.add(new menuItem("View log","1",true));	
	    	menuListItems.add(new menuItem("To TXT","1",true));	
	    	menuListItems.add(new menuItem("To CSV","0",true));	
	    	menuListItems.add(new menuItem("To Desktop Excel","0",true));
	    	menuListItems.add(new menuItem("To TXT + cloud copy","1",true));	
	    	menuListItems.add(new menuItem("To CSV + cloud copy","0",true));	
	    	menuListItems.add(new menuItem("To Desktop Excel + cloud copy","1",true));	
	    	}else{	
				if (cur_menu.equals("manage_log")){
			    	menuListItems.add(new menuItem("Plot it","0",true));
			    	menuListItems.add(new menuItem("View log","1",true));	
			    	menuListItems.add(new menuItem("Delete","1",true));	
			    	menuListItems.add(new menuItem("Send it","0",true));
				}else{	
					// This repeats the check from the layout choice, so the pull-down layout
					// always gets these three entries.
					if (cur_menu.equals("actions_pullDown_menu")){
				    	menuListItems.add(new menuItem("xxxDelete","0",true));
				    	menuListItems.add(new menuItem("xxxxxEdit","1",true));	
				    	menuListItems.add(new menuItem("xxxChange Avatar","0",true));	
					}else{	
				    	// This is the fallback for any unrecognised cur_menu, including the empty
				    	// value used when the notification reopens the menu.
				    	menuListItems.add(new menuItem("Delete","0",true));
				    	menuListItems.add(new menuItem("Edit","1",true));	
				    	menuListItems.add(new menuItem("Change Avatar","0",true));
					}
				}
	    }
	    

			// Rows added after setAdapter appear only after this call, because the adapter reads
			// the same list.
			menuAdapter.notifyDataSetChanged();

    }

	@Override
	protected void onResume() {

		super.onResume();
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the notification that put_in_background posted, matching it by
		// Constants.LL_NOTIFICATION_ID.
		mNotificationManager.cancel(Constants.LL_NOTIFICATION_ID);
		
		poppy_got_focus = true;
	}	
	
    @Override
    public void onBackPressed() {

    	super.onBackPressed(); 
    	
    }

    /**
     * Stays "" until a row is clicked. A back press finishes through super.onBackPressed with no
     * result set, so the caller gets RESULT_CANCELED.
     */
    String cur_menu_option = "";
    
    private void executeDone() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("cur_menu_option", cur_menu_option);
        // The result code is Constants.BACK_FROM_POPPY_MENU rather than RESULT_OK, so the caller
        // must test for that code.
        setResult(Constants.BACK_FROM_POPPY_MENU, resultIntent);
        finish();
    }	


	@Override
	public void onUserLeaveHint() {

		super.onUserLeaveHint();
		// Android calls onUserLeaveHint when the user chooses to leave, for example with Home. A
		// finish from a row click or back press does not trigger it.
		put_in_background();
	}
	
	private void put_in_background() {
		if (poppy_got_focus){
			
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			Intent notificationIntent = new Intent(this,poppy_menu.class);
			// FLAG_ACTIVITY_NEW_TASK is needed to start the activity from a
			// notification. setFlags replaces any flags already on the intent.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call and
			// updates it in place.
			PendingIntent notifyIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification notifyDetails;

			CharSequence tickerText = "Pop menu";
			
			long when = System.currentTimeMillis();
			String LL_str = "LL Lite";
			int LL_resID =  R.drawable.ll_icon_android_lite;
			
			int LL_resID_n =  R.drawable.ll_icon_android_lite_m;
			
			// Version 2 and version 1 choose their own label and icons. Any other value keeps the
			// "LL Lite" defaults set above.
			if (globalVars.g_curAppVersion == 2){
				LL_str = "NorraDor";
				LL_resID =  R.drawable.ll_ico_nuevo;
				LL_resID_n =  R.drawable.ll_ico_nuevo_m;
			}else{
				if (globalVars.g_curAppVersion == 1){
					LL_str = "LL Mode6";
					LL_resID =  R.drawable.ll_ico_nuevo_mode6;
					LL_resID_n =  R.drawable.ll_ico_nuevo_mode6_m;
				}
			}

			// Below API 11 the old constructor uses LL_resID and the app_name title. The builder
			// path uses the LL_resID_n small icon and the LL_str title instead.
			if (Build.VERSION.SDK_INT < 11) {
	    		notifyDetails = new Notification(LL_resID, LL_str + " running", when);
	    		// FLAG_AUTO_CANCEL removes the notification when it is tapped. FLAG_ONGOING_EVENT
	    		// keeps it from being cleared by the user's clear-all.
	    		notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
	    		notifyDetails.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.app_name) + " running", tickerText, notifyIntent);
			} else {
				notifyDetails = new Notification.Builder(this)
				.setContentTitle(LL_str + " running")
		        .setContentText(tickerText)
		        .setSmallIcon(LL_resID_n)
		        .setContentIntent(notifyIntent).build();
			}
			// Reusing the same ID replaces any earlier notification from this activity instead of
			// stacking a new one.
			mNotificationManager.notify(Constants.LL_NOTIFICATION_ID, notifyDetails);
		}
					
		
	}
	
	private class menuItemsAdapter extends BaseAdapter {

		private ArrayList<menuItem> items;

		public menuItemsAdapter(Context context, int textViewResourceId, ArrayList<menuItem> objects) {
			super();
			// Keeps a reference to the activity's own list, so later additions show up after
			// notifyDataSetChanged.
			items = objects;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled rows are reused as they are. Every field is set again below, so nothing
			// left over from an old row stays visible.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.poppy_menu_item_lv, null);
			}
			menuItem curElt = items.get(position);

			if (curElt != null) {

		        TextView itemName = (TextView) v.findViewById(R.id.name);
		        TextView itemId = (TextView) v.findViewById(R.id.menu_id);
		        itemName.setText(curElt.getItemName());
		        itemId.setText(curElt.getId());

		        ImageView item_icon = (ImageView)v.findViewById(R.id.img);
		        
		        // Only an exact "Delete" gets the delete icon, and then "Plot" and "View" are
		        // checked by substring. For example, "xxxDelete" and "To CSV" both fall through to
		        // the edit icon, while "View log" gets the view icon.
		        if (curElt.name.equals("Delete")){
		        	item_icon.setImageResource(R.drawable.delete);
		        }else{
		        	if (curElt.name.indexOf("Plot") != -1){
		        		item_icon.setImageResource(R.drawable.plot);
		        	}else{
		        		if (curElt.name.indexOf("View") != -1){
			        		item_icon.setImageResource(R.drawable.view);
			        	}else{
			        		item_icon.setImageResource(R.drawable.edit);
			        	}
		        	}
		        }
		        
			}
			return v;
		}
	} 	


	/**
	 * This is an inner, non-static class, so instances are created through the enclosing activity,
	 * as onCreate does.
	 */
	public class menuItem
    {
		private String name;
        private String id;
        private boolean checked;
        private String pic_name;
        
        public menuItem(String name, String _id, boolean _checked) {
                this.name = name;
                this.id = _id;
                this.checked = _checked;
        }
        
        public void setChecked(boolean _checked){
                this.checked = _checked;
        }
        
        public boolean isChecked(){
                return this.checked;
        }
        
        public void setId(String _id){
                this.id = _id;
        }
        
        public String getId(){
                return this.id;
        }
        
        public void setItemName(String name){
                this.name = name;
        }
        
        public String getItemName(){
                return this.name;
        }
        
        public void toggle(){
        	// Flips checked, so true becomes false and false becomes true.
        	this.checked = this.checked == true ? false : true;
        }
	}
}
