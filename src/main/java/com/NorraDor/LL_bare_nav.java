/*
 * Base activity for the app's screens: each subclass supplies a layout, and onCreate installs it
 * together with a custom title bar, where one icon opens the pully_menu activity and the other
 * acts as back. Each screen builds its own Handler and copies it into the static LL_bare_Handler
 * in both onCreate and onResume. As a result, BASE_send_handler_msg from any thread reaches the
 * screen most recently created or resumed, which then shows, updates or hides the shared static
 * progress dialog or sets its OBD status text. The dialog and status helpers post their work to
 * the handler field, so callers need not be on the UI thread. When onUserLeaveHint fires, a
 * status-bar notification is posted from the values given to BASE_set_notification_msgs, and
 * onResume cancels it.
 */
package com.NorraDor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/** Base activity with a custom title bar (back and pull-down menu buttons),
 * progress dialog helpers and a status bar notification while in background.
 */
public abstract class LL_bare_nav extends Activity 
{
	// constants
	private static final int REQ_PULL_DOWN_MENU = 3;
	private static Constants _misConstants = Constants.getSingletonObject(); // singleton
	private globalVars _misGlobals = globalVars.getSingletonObject();
	/**
	 * Each subclass returns the layout id that onCreate hands to setContentView, as about does
	 * with R.layout.about.
	 */
	protected abstract int getLayoutResourceId();
		public ImageView pullDownMenuButton;
	private ImageView doneTopButton;
	/**
	 * Kept so that BASE_myTitleSetDoneButtonOnLeft can move the same listeners to whichever view
	 * takes each role.
	 */
	private OnTouchListener menu_touch, back_touch;
		private TextView title_bar_text;
		public boolean done_on_left = true;
			/**
			 * Sent to pully_menu as the cur_menu extra on every menu touch, so a subclass chooses
			 * the menu by changing this before the touch.
			 */
			public String BASE_cur_menu_tag = "main_pullDown_menu";
/** receives and handles msgs from other threads 
 * that want the GUI updated */
private static Handler LL_bare_Handler;
/** this screen's own handler; onResume makes it the static one, so messages reach the screen in front */
private Handler my_bare_Handler;

/**
 * Set from requestWindowFeature in onCreate; when it is false, the title views and listeners stay
 * null, and the title methods here either fall back to setTitle or do nothing.
 */
private boolean isCustomTitleSupported = false;
obd_module toolies = new obd_module(this);
/**
 * Cleared on a menu touch and set again in onResume; BASE_notify_statusBar posts only while it is
 * true.
 */
public boolean BASE_bare_nav_got_focus = true;		// sometimes when menu activated, we don't want to annoy the user by notification
public boolean BASE_bare_skip_menu_check = false;
    private String notification_title;

    /**
     * Optional status view; updateOBDStatus drops messages while it is null, so a subclass opts in
     * by assigning it.
     */
    TextView BASE_obd_stat = null;
	/**
	 * Created along with the activity, so runnables posted to it run on the UI thread; this is
	 * what lets worker threads call the dialog helpers.
	 */
	protected Handler handler = new Handler();
		/**
		 * Static and shared by all screens: showProgressDialog creates it only while it is null,
		 * and hideProgressDialog resets it to null so the next show builds a new one, as does
		 * onDestroy of the screen that owns it.
		 */
		protected static ProgressDialog dialog; 
	public boolean BASE_working_pull_down_menu = false;    
	// header title etc set here
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
       	// requestWindowFeature must come before setContentView, and it returns false where the
       	// custom title cannot be used.
       	isCustomTitleSupported = requestWindowFeature(
                Window.FEATURE_CUSTOM_TITLE);
        
 		setContentView(getLayoutResourceId());

		if (isCustomTitleSupported)
		{
			
			// The title reads "bare" until BASE_setMyTitle replaces it.
			customTitleBar_init("bare");

	      	pullDownMenuButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.menu_3dot));
	      	pullDownMenuButton.setOnTouchListener(menu_touch = new OnTouchListener()
	      	{
				public boolean onTouch(View v, MotionEvent e)
				{
					// Only ACTION_DOWN opens the menu; every other action is consumed, so a single
					// touch opens it just once.
					if (e.getAction() != MotionEvent.ACTION_DOWN) return true;
					BASE_bare_nav_got_focus = false;		// sometimes when menu activated, we don't want to annoy user with notification
					      	pullDownMenuButton.setImageBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.menu_3dot_touched));
					      	
				        // restore the normal menu icon shortly after the touch
				        CountDownTimer  pullyMenuTimeOutTimer = new CountDownTimer(600, 250)
				        {
				             // Ticks do nothing; only onFinish, 600 ms after the touch, has an
				             // effect.
				             public void onTick(long millisUntilFinished)
				             {
				             }
				             public void onFinish()
				             {
						      	pullDownMenuButton.setImageBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.menu_3dot));
				            }
				        }; 
				        pullyMenuTimeOutTimer.start();
				        
				        Intent pullyIntent = new Intent(getApplicationContext(), pully_menu.class);
				         // Adds FLAG_ACTIVITY_NEW_TASK to the existing flags and asks for a result
				         // under REQ_PULL_DOWN_MENU (3).
				         pullyIntent.setFlags(pullyIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
				        	pullyIntent.putExtra("cur_menu", BASE_cur_menu_tag);
				        	startActivityForResult(pullyIntent, REQ_PULL_DOWN_MENU);  	
					    	        	return true;
				}
			});	
	      	
	      	doneTopButton.setOnTouchListener(back_touch = new OnTouchListener()
	      	{
				public boolean onTouch(View v, MotionEvent e)
				{
					if (e.getAction() != MotionEvent.ACTION_DOWN) return true;
					onBackPressed(); 
					return true;
				}
			});	
		}			

		// Messages whose what matches none of the branches below are ignored.
		LL_bare_Handler = my_bare_Handler = new Handler() 
		{
	        @Override
	        public void handleMessage(Message msg) 
	        {
	     	   if (msg.what == Constants.SHOW_PROGRESS_DIALOG)
	     	   {
	    		  showProgressDialog((String) msg.obj);
	     	   }
	     	   else if (msg.what == Constants.UPDATE_PROGRESS_DIALOG)
	     	   {
	    		  showProgressDialog((String) msg.obj);
	     	   }
	     	   else if (msg.what == Constants.UPDATE_OBD_STATUS)
	     	   {
	    		   updateOBDStatus((String) msg.obj);
	    	   }
	     	   else if (msg.what == Constants.HIDE_PROGRESS_DIALOG)
	     	   {
	      	      hideProgressDialog();
	     	   }
	     	   else if (msg.what == Constants.FAILED_2_CONNECT)
	     	   {
	      	      hideProgressDialog();
	     	   }
	        }
		};
    }

	@Override
	public void onUserLeaveHint() 
	{
		super.onUserLeaveHint();		    

		// Posts the notification when the user navigates away, unless a menu touch has cleared the
		// focus flag.
		BASE_notify_statusBar();
	}

	@Override
	public synchronized void onResume()
	{
		super.onResume();
		   	// Picks the ID the same way BASE_notify_statusBar does, so this cancel removes the
		   	// notification this app version posted; LITE, and any value other than PRO or MODE6,
		   	// falls back to LL_NOTIFICATION_ID.
		   	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		    int notificationID = Constants.LL_NOTIFICATION_ID;

		    if (globalVars.g_curAppVersion == Constants.PRO)
			    {
		    		notificationID = Constants.LL_PROD_NOTIFICATION_ID;
			    }
		    else if (globalVars.g_curAppVersion == Constants.MODE6)
		    {
	    		notificationID = Constants.LL_MODE6_NOTIFICATION_ID;
		    }
		    
		    mNotificationManager.cancel(notificationID);
		// Restored here after a menu touch cleared it, so the next leave hint can notify again.
		BASE_bare_nav_got_focus = true;
		LL_bare_Handler = my_bare_Handler;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Checks the owner because the static dialog may have been opened by another screen that
		// is still alive.
		if (dialog != null && dialog.getOwnerActivity() == this)
		{
			dialog.dismiss();
			dialog = null;
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

    public void BASE_setMyTitle(String this_title)
    {
		myTitleBarSetText(this_title);		
	}
    
	/**
	 * Must run after setContentView, because it looks up the title views that onCreate then
	 * attaches its listeners to.
	 */
	private void customTitleBar_init(String this_title)
	{		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.item_cust_title);
		title_bar_text = (TextView)findViewById(R.id.title_text);
		title_bar_text.setText(this_title);
		pullDownMenuButton = (ImageView) findViewById(R.id.top_right_img);
		doneTopButton = (ImageView) findViewById(R.id.top_left_img);
		// At this point menu_touch and back_touch are still null, so this call attaches null
		// listeners and sets menu_ico; onCreate then replaces the icon with menu_3dot and sets the
		// real listeners.
		BASE_myTitleSetDoneButtonOnLeft(true);
	}
	
	public void myTitleBarSetText(String this_title)
	{
		// Add a proper title text if the phone doesn't support our custom title
        if (!isCustomTitleSupported) 
        {
            setTitle(this_title);
        } 
		else
		{
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager ().getDefaultDisplay ().getMetrics (displaymetrics);
			int screenWidthPixels = displaymetrics.widthPixels;
			int screenHeightPixels = displaymetrics.heightPixels;
			title_bar_text.setText(this_title);
		}
	}
	
	/**
	 * true puts the menu icon on the right and back on the left; false swaps the images, the field
	 * references and the touch listeners.
	 */
	public void BASE_myTitleSetDoneButtonOnLeft(boolean on_the_left)
	{										
		if (isCustomTitleSupported)
		{
			if (on_the_left)
			{			
				pullDownMenuButton = (ImageView) findViewById(R.id.top_right_img);
		      	pullDownMenuButton.setImageBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.menu_ico));								      	
		      	
		      	doneTopButton = (ImageView) findViewById(R.id.top_left_img);
		      	doneTopButton.setImageBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.back_ico));    							      	
			}
			else
			{
				pullDownMenuButton = (ImageView) findViewById(R.id.top_left_img);
		      	pullDownMenuButton.setImageBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.menu_ico));								      	
		      										     	 
		      	doneTopButton = (ImageView) findViewById(R.id.top_right_img);
		      	doneTopButton.setImageBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.back_ico));    							      	
			}
			// Reattaching the stored listeners is what makes a swap take effect, since the views
			// keep their roles by field and not by position.
			pullDownMenuButton.setOnTouchListener(menu_touch);
			doneTopButton.setOnTouchListener(back_touch);
		}
	}
	
	public void myTitleSetDoneButtonImage(int thisResourceId)
	{										
		if (isCustomTitleSupported)
		{
	      	doneTopButton.setImageBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(), thisResourceId));    							      				
		}
	}
	
	public void BASE_myTitleHideMenuButton()
	{										
		if (isCustomTitleSupported)
		{
			// GONE also removes the button's space from the layout.
			pullDownMenuButton.setVisibility(View.GONE);
		}
	}
	    private String notification_cur_op;
	    private int notfication_iconID;
	    private int notfication_iconIDSmall;
		private Class<?> notification_class;

    /**
     * Must be called before the first leave hint, because BASE_notify_statusBar builds its intent
     * from notification_class, and the texts and icon ids stay null or 0 until this runs.
     */
    public void BASE_set_notification_msgs(String title, String cur_op, int iconID, int iconIdSmall, Class<?> this_class)
    {
	    notification_title = title;
	    notification_cur_op = cur_op;
	    notfication_iconID = iconID; 
	    notfication_iconIDSmall = iconIdSmall;
	    notification_class = this_class;
    }
    
    public void BASE_notify_statusBar()
    {
    	if(BASE_bare_nav_got_focus)
    	{
		    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		    // The PendingIntent to launch our activity if the user selects this notification
		    Intent notificationIntent = new Intent(this, notification_class);
		    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    // With request code 0 and FLAG_UPDATE_CURRENT, a repeat post reuses the same
		    // PendingIntent and updates its extras.
		    PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
		            notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		
		    // Set the info for the views that show in the notification panel.
		    String msg = notification_cur_op;
		    
		    Notification notification; 
		    // Below API 11, the old constructor and setLatestEventInfo use the large icon and an
		    // app-name title. From API 11 on, Notification.Builder uses the small icon and
		    // notification_title and sets no extra flags.
		    if (android.os.Build.VERSION.SDK_INT < 11 )
		    {
		    	notification = new Notification(notfication_iconID, notification_title, System.currentTimeMillis());
			    // AUTO_CANCEL removes the notification when it is tapped, and ONGOING_EVENT stops
			    // it from being cleared along with other notifications.
			    notification.flags |= (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT);
	
			    notification.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.app_name) + " running", msg, contentIntent);
		    }
		    else
		    {
		    	notification = new Notification.Builder(this)
		        .setContentTitle(notification_title)
		        .setContentText(msg ).setSmallIcon(notfication_iconIDSmall)
		        .setContentIntent(contentIntent)
		        .build();
		    }
		    int notificationID = Constants.LL_NOTIFICATION_ID;

		    if (globalVars.g_curAppVersion == Constants.PRO)
			    {
		    		notificationID = Constants.LL_PROD_NOTIFICATION_ID;
			    }
		    else if (globalVars.g_curAppVersion == Constants.MODE6)
		    {
	    		notificationID = Constants.LL_MODE6_NOTIFICATION_ID;
		    }
		    
		    mNotificationManager.notify(notificationID, notification);
    	}
    }


public void showProgressDialog(final String this_msg)
{
	handler.post(
	        new Runnable() 
	        {
	           public void run() 
	           {
	        	   // Creates a dialog only when none exists and otherwise just replaces its
	        	   // message, so repeated show requests keep a single dialog; the owner is
	        	   // recorded for onDestroy's check.
	        	   if (dialog == null)
	        	   {
	        		   dialog = ProgressDialog.show(LL_bare_nav.this, "", this_msg, true);
	        		   dialog.setOwnerActivity(LL_bare_nav.this);
	        	   }
	        	   else
	        		   dialog.setMessage(this_msg);
	           }
	        });
}
	public void updateProgressDialog(final String this_msg)
{
	handler.post(
	        new Runnable() 
	        {
	           public void run() 
	           {
	        	   // Does nothing when no dialog is open, unlike showProgressDialog.
	        	   if (dialog != null)
	        	   {
	        		   dialog.setMessage(this_msg);
	        		}
	           }
	        });
}
public void updateOBDStatus(final String this_msg)
{
	handler.post(
	        new Runnable() 
	        {
	           public void run() 
	           {
	        	   if (BASE_obd_stat != null)
	        	   {
	        		   BASE_obd_stat.setText(this_msg);
	        		}
	           }
	        });
}
public void hideProgressDialog()
{
	 handler.post(
		        new Runnable() 
		        {
		           public void run() {
					   // The null check makes any hide request after the first do nothing.
					   if(dialog != null)
				{
				   dialog.dismiss();
				   dialog = null; 
				}
		           }
		        });
}
/**
 * Callable from any thread, but only after some LL_bare_nav screen has run onCreate, since
 * LL_bare_Handler is null before that; the message goes to the screen whose handler was stored
 * last.
 */
public static void BASE_send_handler_msg(int this_op, String this_msg)
{
	// Message.obtain takes a message from the shared pool instead of allocating a new one.
	Message myMsg = Message.obtain();
	myMsg.what = this_op;
	myMsg.obj = this_msg;
	LL_bare_Handler.sendMessage(myMsg);
}
}
