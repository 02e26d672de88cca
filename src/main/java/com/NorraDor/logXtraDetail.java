/*
 * Shows statistics and charts for one stored vehicle log read from the app's database. onCreate
 * takes the log id from the launching intent. setup_this_log_byDB_ID then turns the log's rows
 * into a row-per-sample vector of raw items and per-PID average, maximum and minimum. From those,
 * onCreate builds a main chart, a summary strip and one thumbnail per PID, split across two rows.
 * Touching a thumbnail runs replotBitmapTask, which redraws the main chart for that PID's column.
 * Buttons export the log to KML and share it, or open plot, raw-text and map screens. The static
 * PID list and indexes are shared by these methods, and the list and these_samples must be filled,
 * in the same order, before any chart is built.
 */
package com.NorraDor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.Vector;

public class logXtraDetail extends LL_bare_nav {

	private static final String TAG = "NorraDor_prod:logXtraDetail";
		/**
		 * Gates the stop log in onStop; the other lifecycle logs print regardless.
		 */
		private static final boolean D = true;  
		  
		// Message types sent from the BluetoothService Handler  
		public static final int MESSAGE_STATE_CHANGE = 1;  
		public static final int MESSAGE_READ = 2;  
		public static final int MESSAGE_WRITE = 3;  
		public static final int MESSAGE_DEVICE_NAME = 4;  
		public static final int MESSAGE_TOAST = 5;  
		public static final int UPDATE_STATUS = 66;
		public static final int INVALIDATE_A_VIEW = 72;
		public static final int SET_GAUGE_IMAGE_BITMAP= 73;
		public static final int DRAW_TITLE_PROGRESS = 74;				
		public static final int UPDATE_TOAST = 68;

		/**
		 * Index into _pid_logitems_list of the PID the main chart shows. It is static, so it
		 * outlives the activity; onCreate resets it to 0, and thumbnail taps and flings move it.
		 */
		private static int cur_pid_showing = 0;
		  
		// Key names received from the BluetoothService Handler  
		public static final String DEVICE_NAME = "device_name";  
		public static final String TOAST = "toast";  
		  
		// Intent request codes  
		private static final int REQUEST_CONNECT_DEVICE = 1;  
		private static final int REQUEST_ENABLE_BT = 2;
		private static final int REQ_PULL_DOWN_MENU = 3;

		// Swipe detection limits
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		/**
		 * Created in onCreate only after the log loads; replotBitmapTask and the map button use
		 * it.
		 */
		ProgressDialog curProgress;
		
		protected static ProgressDialog dialog;
		protected ListView lv_BT_devices;
		protected ListView lv_log_items;
	    protected PopupWindow mPopup;
	    protected ArrayList<String> devices;
		
		/**
		 * Loop counter for load_thumbies_scroll; the touch listeners it installs read the touched
		 * view rather than this field.
		 */
		int f_this_idx;
		
		protected ImageView drawing_img_area;
		protected ImageView drawing_zoom_img_area;

		/**
		 * Reused argument list for replotBitmapTask: element 0 is the option code, element 1 the
		 * chart to draw on.
		 */
		ArrayList<Object> parms = new ArrayList<Object>();

		protected ImageView gauge_zoom_img;
		private ToneGenerator mToneGenerator;
	    private AudioManager mAudioManager;
	 	private Bitmap titleFlowBitmap;				
	 	private StringBuffer buffer = new StringBuffer(); 
	
	 	/**
	 	 * Static, so shared by every instance of this screen.
	 	 */
	 	private static Vector plot_pid_stats = new Vector();
	
		protected TextView cur_status;
		protected TextView dtc_status;
		
		/**
		 * Static column index advanced by menu item 667 and by MyCount.onTick; both wrap it back
		 * to 0 after the last PID.
		 */
		private static int cur_log_idx=0;

		private int screen_pixels_h;
		private int screen_pixels_w;
		
		static boolean connected_2_car_port = false;
		
		private static Constants _misConstants = Constants.getSingletonObject();
		/**
		 * Static list of PID strings, one per log column, in the order of the log's first row;
		 * setup clears and refills it.
		 */
		private static ArrayList _pid_logitems_list = new ArrayList();
		private static int cur_log_DB_id= -1;
		private static int sample_cnt=0;
		
		/**
		 * Per-column running sums, later divided into averages, plus extremes and counts of
		 * numeric readings; all four arrays are sized to the column count of the first row.
		 */
		private double[] Averages = null;
		private double[] Maxs = null;
		private double[] Mins = null;
		private int[] no_of_good_samples=null;
		
		protected String cur_address = "";

		protected Handler handler = new Handler();
		
		private int p_gauge_h;
		private int p_gauge_w;
		
		protected String cur_cmd = "";
		protected String cur_cmd_g = "";
		
		protected String cur_expected_reply_g = "";
		
		protected boolean got_a_nodata = false;
		protected int no_data_set_cnt = 0;
		
		protected String cur_status_msg = "";
		
		protected String cur_log_ID = "";
		protected String cur_log_name = "";
		protected OutputStream bt_output = null;
		protected String cur_Title = "logXtraDetail - Sample";
		protected boolean display_mode_is_zoomed = false;
		protected boolean activity_started_by_parent = false;
		protected String tmp_rcvBuffer = "";
		
		protected String odb_curReplyMsg = ""; 
		protected String odb_curReplyBuffyMsg = "";
		
		private globalVars _misGlobals = globalVars.getSingletonObject();
		private int idx1 = 0;

		private float escala = 1;
		private Menu logXtraDetailMenu;

		String p_cur_01_pid;  
		
    	public drawChart myChart;
    	
		String cur_PID = "";
		protected boolean do_the_drawy = false;
		protected String g_this_reply = "";
		protected int g_cur_idx = 0;
		
		/**
		 * One String[] per log line, one slot per PID, holding the raw item text or
		 * BAD_DATA_MARKER.
		 */
		protected Vector cur_log_points = new Vector();
		
		/**
		 * One {pid, average, max, min} String[] per PID, in _pid_logitems_list order; onCreate and
		 * replotBitmapTask index it by column.
		 */
		private ArrayList these_samples  = new ArrayList();
		

		LinearLayout thumbies_scroll = null;
		LinearLayout thumbies_scroll2 = null;
			
		private int next_step_idx;
		private String progress_msg = "";
		obd_module toolies = new obd_module(this);
		String p_cur_avail_pids = "";
		
		String cur_log_set = "";
		String cur_log_set_cp_4_DB_saving = "";
		String cur_log_file_name = "";
		
		CountDownTimer obdTimeOutTimer ;
		CountDownTimer sampleDelayedTimer ;
		
		private boolean keep_logging = false;
		
		int spinny = 0;
		long startTimerRef =0;
		
		CountDownTimer bt_connectTimeoutTimer = null;

		boolean english_units = true;
		
		private Thread.UncaughtExceptionHandler defaultUEH;
		
		int cur_CAN_idx = 0;

		/**
		 * One thumbnail chart per PID, in the same order as _pid_logitems_list.
		 */
		private ArrayList<drawPidItem> pid_thumb_charts = new ArrayList<drawPidItem>(); 

		Handler guiHandler = new Handler(Looper.getMainLooper());

		   /**
		    * Placeholder written into a log row for any column that has no value yet.
		    */
		   private String BAD_DATA_MARKER = "~";

		/**
		 * Set by each thumbnail's touch listener before handle_click_a_thumb runs;
		 * replotBitmapTask reads its tag to learn which column to plot.
		 */
		private ImageView curTouchedThumbView;
		private GestureDetector gestureDetector;
		private GestureDetector gestureDetectorChart;
		View.OnTouchListener gestureListener;
		View.OnTouchListener gestureListenerChart;
		private String[] these_labels;
		private TextView title_bar_text;
		/**
		 * Selection state for thumbnails.
		 */
		private Vector<Integer> cur_thumbs_selected = new Vector<Integer>();

		// exits the process, then hands the exception to the default handler
		private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable ex)
			{
				System.exit(2);
				defaultUEH.uncaughtException(thread, ex);
			}
		};
		
		@Override
		public  void onBackPressed()
		{
			// Records where the user is returning from before the base class handles back;
			// onDestroy sets the same value.
			globalVars.g_cur_val_back = Constants.BACK_FROM_LOG_OPTION;
			
		  super.onBackPressed();
		}
		
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	
	    	Log.d(TAG, "onActivityResult " + resultCode);
	        // Both cases reset the shared Bluetooth app state to 0 whatever the result.
	        switch (requestCode) {
	        case REQUEST_CONNECT_DEVICE:
	        	globalVars.g_BT_cur_App_state = 0;
	            // When DeviceListActivity returns with a device to connect
	            if (resultCode == Activity.RESULT_OK) {
	                // Get the device MAC address
	                String address = data.getExtras()
	                                     .getString(BluetoothPicky.EXTRA_DEVICE_ADDRESS);
	                
	                // The picked address is kept globally and copied into this screen's
	                // cur_address.
	                globalVars.g_cur_bt_address = address;
	                
	                cur_address = globalVars.g_cur_bt_address;
	            }
	            break;
	        case REQUEST_ENABLE_BT:
	        	globalVars.g_BT_cur_App_state = 0;
	            // When the request to enable Bluetooth returns
	            if (resultCode != Activity.RESULT_OK) {
	                // User did not enable Bluetooth or an error occurred
	            	leave_cur_op_gracefully("");
	                Log.d(TAG, "BT not enabled");
	                Toast.makeText(this, "BT not enbled ...", Toast.LENGTH_SHORT).show();
	            }
	            
	            break;
	        }
	    }

	    
	    /**
	     * Accumulates text in the shared buffer; nothing here reads it back.
	     */
	    private void appendString(String string) {
			buffer.append(string);
		}	    
	    
		/**
		 * Loads one stored log. The first row's line sets the PID columns and the stat arrays.
		 * Every row is added to cur_log_points and folded into per-column average, max and min.
		 * these_samples then gets one {pid, avg, max, min} entry per column. Returns true once at
		 * least one row has been processed and nothing threw.
		 */
		private boolean setup_this_log_byDB_ID(String this_log_id) {
			boolean success = false;
    		File root = Environment.getExternalStorageDirectory();
    		String extStore = root + globalVars.g_log_path;      

    		cur_log_ID = this_log_id;
    		int no_of_log_samples=0;
    		int no_of_pid_items=0;
    		boolean do_the_pids = false;
       		
       		// Both containers are emptied first, so a reload never mixes columns or rows from an
       		// earlier log.
       		_pid_logitems_list.clear();
    		cur_log_points.removeAllElements();
       		
	    	try 
	    	{
	    		Vector rs = new Vector();
	    		String line;
	        	do_the_pids = true;
	        	String[] cur_elt_array;
	        	Object curElt;
	         	
	    		// Each row is a String[] whose element 1 holds one comma-separated log line. A
	    		// non-numeric id makes parseInt throw, which lands in the catch below.
	    		rs = globalVars.sql_h.pull_data_log_rows("log_id=" + Integer.parseInt(this_log_id));
	    	
	    		if (rs.size() > 0)
	    		{
	    			for (int cur_cnt = 0; cur_cnt < rs.size(); cur_cnt++)
	            	{
	            		curElt = rs.elementAt(cur_cnt);
	            		cur_elt_array = (String[]) curElt;
	            		
	    		    	line= cur_elt_array[1];
	    		    			
	         			// A line containing "---" ends the load; rows read before it still count.
	         			if (line.indexOf("---") != -1)
	        			break;
	         			
	        			if (line.indexOf("***") != -1)
	        			{
	            			Toast.makeText(getBaseContext(), "Skipping file with debug info", Toast.LENGTH_SHORT).show();
	        				break;
	        			}
	        			
	        			// Items are separators plus one, so "a,b,c" gives 3 columns.
	        			no_of_pid_items = toolies.count_items_in_Str(line,",") + 1;
	        			
	        			String[] theseItems= new String[no_of_pid_items];
	        			
	        			String this_pid;
	        			
	        			theseItems = toolies.Pull_line_into_array(line, ",", no_of_pid_items);
	        			
	        			// Runs only for the first row processed: it fixes the column count and PID
	        			// order for the whole log.
	        			if (do_the_pids)
	        			{
	    					Averages = new double[no_of_pid_items];
	    					Maxs = new double[no_of_pid_items];
	    					Mins = new double[no_of_pid_items];
	    					no_of_good_samples = new int[no_of_pid_items];

	    					for (int j=0; j < no_of_pid_items; j++)
	        				{
	    	    	   			theseItems[j] = toolies.myReplace(theseItems[j]," ","");  
	    	    	   			
	    	    	   			// The PID is the two characters after the first two of the
	    	    	   			// space-stripped item: "41 0D 00" becomes "410D00", and indices
	    	    	   			// 2–3 give "0D".
	    	    	   			this_pid = theseItems[j].substring(2,4);    	    	   			
	    	  
	    			    		_pid_logitems_list.add(this_pid);	
	    			    		
	    			    		Averages[j] = 0;
	    			    		
	    			    		// The bounds start from get_PID_min_max. A reading replaces
	    			    		// Maxs[j] only when it is larger and Mins[j] only when it is
	    			    		// smaller, so a column whose readings never pass a seed reports
	    			    		// that seed.
	    			    		Maxs[j] = toolies.get_PID_min_max(this_pid, false);

	    			    		Mins[j] = toolies.get_PID_min_max(this_pid, true);
	    			    		no_of_good_samples[j]=0;
	    			    	}
	    					
	    	    			do_the_pids = false;
	        			}

        				double cur_val;
        				// Opens a new row filled with markers; the loop below then fills one slot
        				// per column with the raw item text.
        				add_item_to_log_vector(cur_log_points, "don't matter", -1);
      
        			    no_of_log_samples++;
        			    
	        			for (int j=0; j < no_of_pid_items; j++)
	        			{
	        				add_item_to_log_vector(cur_log_points, theseItems[j], j);
		 	      
	        				// Each item is parsed on its own, so one failing item leaves the rest
	        				// of the row's statistics intact.
	        				try{
		        		        cur_val = toolies.get_OBDVal(theseItems[j]);

		        		        // NaN readings are stored in the row but kept out of the count,
		        		        // sum and extremes.
		        		        if (!Double.isNaN(cur_val))
		        		        {
		        		        	no_of_good_samples[j]++;
		        		        	Averages[j] += cur_val;
	
		        		        	if (Maxs[j] < cur_val)
		        		        		Maxs[j]=cur_val;
		        		        	
		        		        	if (Mins[j] > cur_val)
		        		        		Mins[j]=cur_val;
		        		        }
	        				}catch(Exception e){
	        					e.getMessage();
	        				}
	        			}		    
	            	
	            		// Set once any row reaches this point, so a log whose first line is "---"
	            		// or "***" returns false.
	            		success = true;
	            	}
	            	
	    			if (success)
	    			{
	    				if (no_of_log_samples > 0)
	    				{
	    					these_samples.clear();
	    					
	    					for (int j = 0; j <no_of_pid_items; j++)
	    		     		{
	    							// Turns each sum into a mean over numeric readings only. For
	    							// readings 10 and 20 in a column with 2 good samples, this
	    							// gives 15. A column with no numeric readings divides 0.0 by
	    							// 0, which in double arithmetic gives NaN.
	    							Averages[j] /= no_of_good_samples[j];

	    		    				curElt = _pid_logitems_list.get(j);	    			    				
	    			    			String this_item = (String) curElt;
	    			    			// Splitting on "|" keeps the part before any bar; an item with
	    			    			// no bar comes back whole as tokens[0].
	    			    			final String[] tokens = this_item.split("\\|");	  
	    			    			
	    		    				cur_elt_array= new String[4];
	    		    				
	    	    					cur_elt_array[0] = tokens[0];
	    	    					// The average is formatted through myFormat with 3 as the
	    	    					// precision argument; max and min use Double.toString.
	    	    					cur_elt_array[1] = toolies.myFormat(Averages[j],3);
	    	    					cur_elt_array[2] = Double.toString(Maxs[j]) ;
	    	    					cur_elt_array[3] = Double.toString(Mins[j]) ;
	    		    				these_samples.add(cur_elt_array);
	    					}
	    				}
		    			
			    		// This appends, so whatever g_pids_to_sample already held stays ahead of
			    		// these PIDs.
			    		globalVars.g_pids_to_sample.addAll(_pid_logitems_list);
	    			}
	    		}
	 		}
		catch ( Exception e ) 
		{ System.out.println ( e.toString() ); 
		  success = false;
		  		
		// send message to the handler of the new thread 
		  manage_DBlogs.sendMessage(manage_DBlogs.DID_NOT_COMPLETE);
		}

			// After an exception this returns false, as the stats were not built.
			return success;
		}
		
		/**
		 * With index -1, appends a new row sized to the current PID count and filled with
		 * BAD_DATA_MARKER. Otherwise it writes the value into that column of the last row, so at
		 * least one row must already exist. For 3 PIDs, -1 followed by index 1 and "410C1A" gives
		 * {"~","410C1A","~"}.
		 */
		private void add_item_to_log_vector(Vector to_this_vector, String this_item_val, int this_idx) {

			if (this_idx == -1)
			{
				int no_od_pids = _pid_logitems_list.size();
	    			
	    		String[] cur_elt_array = new String[no_od_pids];
	    		for (int j=0; j<no_od_pids; j++)
	    			cur_elt_array[j]=BAD_DATA_MARKER;
	    		
				to_this_vector.addElement(cur_elt_array);	
			}
			else
			{
				// grab last element of array
				int last_elt_idx = to_this_vector.size() - 1;
				Object curElt2 = to_this_vector.elementAt(last_elt_idx);			
				String[] cur_elt_array2 = (String[]) curElt2;
				
				cur_elt_array2[this_idx] = this_item_val;
				
				to_this_vector.setElementAt(cur_elt_array2, last_elt_idx);
			}
		}
		
		void set_obd_state(int this_state)
		{
			// S_WAITING records the request start time in uptime milliseconds. S_IDLE clears the
			// flag. Other values change nothing.
			if (this_state == Constants.S_WAITING)
			{			
				startTimerRef = SystemClock.uptimeMillis();
				globalVars.g_obd_msg_state = Constants.S_WAITING;
			}
			else
				if (this_state == Constants.S_IDLE)
					globalVars.g_obd_msg_state = Constants.S_IDLE;
		}
		
		   /**
		    * Shows a dialog whose only button just closes it.
		    */
		   public void myMsgBox(String msg, String button_text) {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setMessage(msg);
				alertbox.setNeutralButton(button_text, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
				alertbox.show();
			}
		   
		   @Override
		   public void onSaveInstanceState(Bundle savedInstanceState) {

				// Save our current mode */
				savedInstanceState.putInt("cur_mode", globalVars.g_cur_mode);

				super.onSaveInstanceState(savedInstanceState);
		}
		   

		   @Override
		   public void onCreate(Bundle savedInstanceState) {
		    	    
		       super.onCreate(savedInstanceState);

			    
				// The ad banner is requested only when the global app version flag is 0.
				if (globalVars.g_curAppVersion == 0)
				{
					AdView adView = (AdView)this.findViewById(R.id.adView);
					AdRequest adRequest = new AdRequest.Builder()
			        .addTestDevice("YOUR_TEST_DEVICE_ID")
			        .build();
			        adView.loadAd(adRequest);
				}

				
			    	String cur_log_id = "";
			    	cur_log_name = "";
			    	String log_db_name = "";
			    	
        		    	// Each extra is read in its own try, so a missing extras bundle leaves
        		    	// that value as the empty string. A missing key yields null, which the
        		    	// check below catches.
        		    	try{ cur_log_id = getIntent().getExtras().getString("log_id");}catch(Exception e){}//empty string default
        		    	try{ cur_log_name = getIntent().getExtras().getString("log_name");}catch(Exception e){}//empty string default
        		    	try{ log_db_name = getIntent().getExtras().getString("log_db_name");}catch(Exception e){}//empty string default
			    	
        		    	// The screen is only built when the log loads. A missing id skips setup, and a
        		    	// non-numeric id makes parseInt fail inside setup; either way the block is skipped.
        		    	if ((cur_log_id != null) && (setup_this_log_byDB_ID(cur_log_id)))
        		    	{
				    	    // The dialog is created here, before any button or thumbnail can show
				    	    // or dismiss it.
				    	    curProgress = new ProgressDialog(this);
				    	    curProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);

							mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
							// The tone generator is what playSound checks for before beeping.
							mToneGenerator = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME); 
			    	        globalVars.g_BT_cur_App_state = 0;

							int no_of_pids_2_sample = globalVars.g_pids_to_sample.size();

			    	    	escala = globalVars.g_screen_density; 

			    			SharedPreferences ll_preferences = getSharedPreferences("NorraDor_settings",0);
			    			int units = ll_preferences.getInt("Units", 0);
			    			
			    			// A stored Units value of 1 switches to metric; any other value keeps
			    			// English units.
			    			if (units == 1)
			    				english_units = false;

							cur_pid_showing = 0;

			    	    	cur_status = (TextView) findViewById(R.id.cur_status);
			    	    	dtc_status = (TextView) findViewById(R.id.no_of_dtc);
			    					    
			    	    	// Get an instance of the Display object
			    	    	Display display = getWindowManager().getDefaultDisplay();

			    	    	// Get the width of the screen in pixels as an integer
			    	    	int width = display.getWidth(); 
			    	    	int height = display.getHeight();
			    	        
			    	        p_gauge_w = 295;
			    	        p_gauge_h = 240;
			    	    	
			    			// Orientation is locked to whichever way the screen already is, and
			    			// the chart size is chosen to match.
			    			if (height > width)
			    			{
			    				setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

			    				// Chart width in density-independent units. With a 1080-pixel
			    				// width and a density of 3, 1080 is greater than 960, so the width
			    				// is 1080/3 − 50 = 310. On narrower screens it stays 270.
			    				if (width > (320*escala))
			    					myChart = new drawChart(this, 0, 0, (int)(width/escala - 50), 60); 
			    				else
			    					myChart = new drawChart(this, 0, 0, 270, 60); 
			    			}   
			    			else
			    			{
				    			myChart = new drawChart(this, 0, 0, 420, 110); 
				    			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
			    			}
			    			
       				    		myChart.drawChartShade = true;
			    				
			    				drawing_img_area = (ImageView)findViewById(R.id.draw_img_area);		

					            // A null tag keeps the main image apart from thumbnails, whose tag
					            // carries their column index.
					            drawing_img_area.setTag(null);
					    		drawing_img_area.setImageBitmap(myChart.finalBitmap);
			    				
				    			drawPidItem topDetail = new drawPidItem(getApplicationContext(), 0, 0, 310, 60); 
				    			topDetail.use_this_pids(_pid_logitems_list);
   			    				// Passing cur_log_ID to parseInt here follows a successful setup,
   			    				// which already parsed the same id.
   			    				topDetail.draw_cur_stats_xtra(toolies.get_no_samples_and_interval(Integer.parseInt(cur_log_ID)));
				    			ImageView cur_thumb = (ImageView) findViewById(R.id.top_detail);
				    			cur_thumb.setScaleType(ImageView.ScaleType.FIT_XY);
		    			    	cur_thumb.setImageBitmap(topDetail.finalBitmap);
		    			    	
		    			    	myChart.use_this_pids(_pid_logitems_list);

		    			    	// actually init the graphics....
		    			    	Object curElt = _pid_logitems_list.get(0);				    					    			
		    			    	// The log's first PID, as setup built _pid_logitems_list.
		    			    	final String[] tokens = ((String) curElt).split("\\|");
			    		    	myChart.cur_PID = tokens[0];
				                // i indexes _pid_logitems_list, these_samples and the new
				                // thumbnail together; this works because setup filled both lists
				                // in the same column order.
				                for (int i = 0; i < _pid_logitems_list.size(); i++)
				                {
									curElt = _pid_logitems_list.get(i);
									
									final String[] tokens1 = ((String) curElt).split("\\|");
			    			    						
									drawPidItem curChart = new drawPidItem(getApplicationContext(), 0, 0, 155, 120);
									 
									curElt = these_samples.get(i);		
								
									final String[] cur_elt_array2 = (String[]) curElt;
									
									curChart.use_this_pids(_pid_logitems_list);
									curChart.cur_PID = tokens1[0];
									// Each thumbnail draws only its own column and shows that
									// column's average as its value.
									curChart.draw_only_this_idx = i;
									curChart.isThumbnail = true;
									
									curChart.cur_PID_Val =toolies.myParseDouble(cur_elt_array2[1]);
									
									curChart.cur_sample_set.setElementAt(cur_elt_array2, i);
									
									curChart.draw_cur_stats();

			    		    		pid_thumb_charts.add(curChart);
				                }
		    		    	
		    		    	load_thumbies_scroll();

		    		    	DisplayMetrics metrics = new DisplayMetrics(); 
		    		    	getWindowManager().getDefaultDisplay().getMetrics(metrics); 
		    		    	screen_pixels_w=metrics.widthPixels; 
		    		    	screen_pixels_h = metrics.heightPixels;
			    	    	
			    	    	globalVars.g_cur_task = Constants.LL_RUN_LOG;
			    	    	
							globalVars.g_cur_mode = Constants.LL_RUN_LOG;
							
    						// The main chart gets the stats for every column; replotBitmapTask
    						// later reads its entry at the selected index.
    						myChart.cur_sample_set.clear();
    						
    						myChart.cur_sample_set.addAll(these_samples);
    					
    						// Draws column 0 first, which matches cur_pid_showing being reset to 0
    						// above.
    						myChart.draw_this_log(cur_log_points, 0);
    						BASE_setMyTitle("Stats - Log(" + cur_log_name + ")");

    				    	BASE_set_notification_msgs("LL lite running", "logXtraDetail option", R.drawable.ll_icon_android_lite, R.drawable.ll_icon_android_lite_m, logXtraDetail.class);
 
    				    	BASE_myTitleHideMenuButton() ;

							ImageView kmlButton = (ImageView)findViewById(R.id.xtra_kml); 
							kmlButton.setOnClickListener(new ImageView.OnClickListener()
							{
						         @Override
						         public void onClick(View v) {
						        	 
								Vector rs2 = new Vector();
						  		// The log's summary row is fetched again on every tap; an empty
						  		// result stops the export.
						  		rs2 = globalVars.sql_h.pull_logs_rows("log_id=" + cur_log_ID);
				            	
								if ( rs2.size() == 0)
				            	{
				            		toolies.myMsgBox("No data to process", "Ok");
				            	}
				            	else
				            	{
									Object curElt = rs2.elementAt(0);
									final String[] ss = (String[]) curElt;

									// These two flags are set the same way before each action
									// below that opens another screen.
									BASE_bare_nav_got_focus = false;
				    	    		
				    	    		globalVars.skip_it = true;
				    	    		
			        	    		// The export returns the file name, or "-1" when there is no
			        	    		// GPS data or processing fails.
			        	    		String fname = toolies.export_fromDB_2_KML(Integer.parseInt(cur_log_ID));
				    	    			
			        	    		if ( fname.equals("-1"))
				    	    		{
				    	    			Toast.makeText(getApplicationContext(), "No GPS Data or fail to process", Toast.LENGTH_LONG).show();
				    	    		}
				    	    		else
				    	    		{
				    	    			Toast.makeText(getApplicationContext(), "Export to KML " + fname, Toast.LENGTH_LONG).show();
				    					
				    					// On success, the KML file is offered for sending through
				    					// an email chooser.
				    					handle_email_kml(fname);
				    	    		}
				    	    		hideProgressDialog();				    			
				    	        }
				            	    }
							});
							
							
							ImageView plotButton = (ImageView)findViewById(R.id.xtra_plot); 
							plotButton.setOnClickListener(new ImageView.OnClickListener()
							{
						         @Override
						         public void onClick(View v) {
										Vector rs2 = new Vector();
								  		rs2 = globalVars.sql_h.pull_logs_rows("log_id=" + cur_log_ID);
										Object curElt = rs2.elementAt(0);
										final String[] cur_elt_array = (String[]) curElt;
								
						            	// Plotting goes ahead only when column 3 of the log row
						            	// starts with a digit.
						            	if (! toolies.IsNumeric(cur_elt_array[3].substring(0,1)))						            	{
						            		toolies.myMsgBox("No data to process", "Ok");
						            	}
						            	else
						            	{
										
											BASE_bare_nav_got_focus = false;
											BASE_bare_skip_menu_check = true;
											
											Toast.makeText(logXtraDetail.this, "Working Plot data ...", Toast.LENGTH_LONG).show();
											
											globalVars.g_cur_val_back = -1;
											
											final Intent plotter = new Intent(getApplicationContext(), plotIt.class);
											plotter.putExtra("log_id", cur_log_ID);
											plotter.putExtra("log_db_name", cur_log_name);
											
						        			// The plot screen starts 200 ms later, with request
						        			// code 666; its extras carry the log id and name.
						        			new Handler().postDelayed(new Runnable(){
												@Override
												public void run()
												{
											        startActivityForResult(plotter, 666);
												}}, 200);
										}

						            }
							});

							ImageView viewButton = (ImageView)findViewById(R.id.xtra_view); 
							viewButton.setOnClickListener(new ImageView.OnClickListener()
							{
						         @Override

						         public void onClick(View v) {

						        	 // pull_rawData_fromDB returns "-1" when there is nothing to
						        	 // show, and the tap then does nothing.
						        	 String the_data = toolies.pull_rawData_fromDB(cur_log_ID, true);
						        	 
						        	 if (! the_data.equals("-1"))
						        	 {
					        	              Intent this_w = new Intent(getApplicationContext(), pop_4_texty.class);
					        	              
					        		          this_w.putExtra("title", "viewing :" + cur_log_name  + " log");
					        		          this_w.putExtra("body", the_data);

					      					BASE_bare_nav_got_focus = false;
					    	    		
					      					globalVars.skip_it = true;
	          	              
						        		          startActivity(this_w);
						        	 }
						          }
							});
							
							ImageView mapButton = (ImageView)findViewById(R.id.xtra_map); 
							mapButton.setOnClickListener(new ImageView.OnClickListener()
							{
						         @Override
						         public void onClick(View v) {
						        	 
								Vector rs2 = new Vector();
						  		rs2 = globalVars.sql_h.pull_logs_rows("log_id=" + cur_log_ID);
				            	
								if ( rs2.size() == 0)
				            	{
				            		toolies.myMsgBox("No data to process", "Ok");
				            	}
				            	else
				            	{
									Object curElt = rs2.elementAt(0);
									final String[] ss = (String[]) curElt;

									BASE_bare_nav_got_focus = false;
				    	    		
				    	    		globalVars.skip_it = true;
				    	    		
				    	    		Toast.makeText(logXtraDetail.this, "Working GPS data ...", Toast.LENGTH_LONG).show();
		        	    		 
			        	    		// The map opens only after a KML export succeeds; its extra is
			        	    		// the log id alone.
			        	    		String fname = toolies.export_fromDB_2_KML(Integer.parseInt(cur_log_ID));
				    	    			
			        	    		curProgress.dismiss();
				    	    		
			        	    		if ( fname.equals("-1"))
				    	    		{
				    	    			Toast.makeText(getApplicationContext(), "No GPS Data or fail to process", Toast.LENGTH_LONG).show();
				    	    		}
				    	    		else
				    	    		{
				    	    			
					        	              final Intent this_w = new Intent(getApplicationContext(), log_map_view.class);
                                              
					        		          this_w.putExtra("log_id", cur_log_ID);
                          	              
				    	    			BASE_bare_nav_got_focus = false;
				    	    			globalVars.skip_it = true;
											
					        			// The map screen is started 200 ms later, on the main
					        			// thread.
					        			new Handler().postDelayed(new Runnable(){
											@Override
											public void run()
											{
										           startActivity(this_w);
											}}, 200);
				    	    		}
				    	        }
				            	    }
							});
        		    	}
		}
		@Override
		protected int getLayoutResourceId() {
			// The layout resource the base class uses for this screen.
			return R.layout.logxtradetail  ;
		}
		   
		   void refresh_a_thumbie(int this_idx) {
			 	View ternimal;
			 	
	        	int count = thumbies_scroll.getChildCount();
	        	
	        	for (int i = 0; i < count; i++) 
	        	{
	        		if (this_idx == i)
	        		{
	        		ternimal = thumbies_scroll.getChildAt(i);
	        		
	        		break;
	        		}
	        	}
						
		}

		  /**
		   * Walks from the last child down, so each removal leaves the indices of the children
		   * still to visit unchanged.
		   */
		  void clear_thumbies_scroll() {

			View v;
			
			for (int i = thumbies_scroll.getChildCount() -1; i >= 0; i--)
			{
				v = thumbies_scroll.getChildAt(i);
				((LinearLayout)v.getParent()).removeView(v);
			}
		}
		
		void load_thumbies_scroll() {		
		    	    		
    	    	thumbies_scroll = (LinearLayout) findViewById(R.id.thumbies_layout);
    	    	thumbies_scroll2 = (LinearLayout) findViewById(R.id.thumbies_layout2);
    	    	
      			ImageView cur_thumb;
      			
    			// Thumbnails go alternately into the two rows: with 5 PIDs, indices 0, 2 and 4 go
    			// in the first row and 1 and 3 in the second.
    			for (f_this_idx = 0 ; f_this_idx < pid_thumb_charts.size(); f_this_idx++)
    			{
    		    	cur_thumb = new ImageView(this);

    		    	cur_thumb.setScaleType(ImageView.ScaleType.FIT_XY);
    		    	
    			    cur_thumb.setOnTouchListener(new View.OnTouchListener() { 
    			        public boolean onTouch(View v, MotionEvent e) 
    			        { 
    			        	
    			        	// The touched view is recorded for every event, but the replot starts
    			        	// only on ACTION_DOWN. Returning false leaves the event to other
    			        	// handlers.
    			        	curTouchedThumbView = (ImageView) v;
    			  			if(e.getAction() == MotionEvent.ACTION_DOWN) 
    						{ 
    			  				handle_click_a_thumb();
    						}

    			            return false;
    			        }
    			        
    			    });
    			    
					drawPidItem cur_thumb_chart = pid_thumb_charts.get(f_this_idx);
					
	    			cur_thumb.setImageBitmap(cur_thumb_chart.finalBitmap);
 
	    			// The tag holds the column index as text; replotBitmapTask parses it back to
	    			// choose the column.
	    			cur_thumb.setTag(Integer.toString(f_this_idx));
	    			
	    			// alternate the thumbnails between the two rows
	    			if (f_this_idx % 2 == 0)
	    				thumbies_scroll.addView(cur_thumb);
	    			else
	    				thumbies_scroll2.addView(cur_thumb);
		    	}
			
		}

		   @Override
		   public  void onStart()
		    {
		    	 super.onStart();
		         Log.e(TAG, "++ ON START ++");

		        }
		   
		   @Override
		   public synchronized void onPause()
		    {
		    	 super.onPause();
		         Log.e(TAG, "- ON PAUSE -");

		        }

		        @Override
		        public void onStop() {
		            super.onStop();
		            if(D) Log.e(TAG, "-- ON STOP --");
		        }		
		        
		        @Override
		        protected void onDestroy() {
		    		super.onDestroy();
		    		
		    		// Clears the logging flag so nothing treats the screen as still logging.
		    		if (keep_logging)
		    		{
		    	       	keep_logging = false;
		    		}

		        	globalVars.g_prev_task = Constants.LL_RUN_LOG;
		        	globalVars.g_cur_val_back = Constants.BACK_FROM_LOG_OPTION;
		    				            
		    			// The main image's bitmap is detached and recycled before the chart
		    			// objects release their own resources.
		    			release_this_bitmap(R.id.draw_img_area);
					    if (myChart != null) 
			                myChart.destroy_me();
					
		    			
					    if (pid_thumb_charts != null)
		    			{
						    if (pid_thumb_charts.size() > 0)
						    {
			    				// The loop bound is the PID count, which equals the thumbnail
			    				// count because onCreate builds one thumbnail per PID.
			    				for (int i = 0; i < _pid_logitems_list.size() ; i++)
			    					pid_thumb_charts.get(i).destroy_me();

						    }
		    			}
		    	}
		    
			    
		        protected void onFinish() {
		        	Toast.makeText(this, "I'm finishing the stuff here", Toast.LENGTH_SHORT).show();
		        }
		 		
		    	private void release_this_bitmap(int this_res_ID) {
		    		
		    		ImageView imageView = (ImageView)findViewById(this_res_ID);
		    		
		    		Drawable drawable = imageView.getDrawable();
		    		// The view drops its reference before the bitmap is recycled, so it never
		    		// draws a recycled bitmap.
		    		imageView.setImageDrawable(null); //release the old ref
		    		
		    		if (drawable instanceof BitmapDrawable) {
		    		    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
		    		    Bitmap bitmap = bitmapDrawable.getBitmap();
		    		    bitmap.recycle();
		    		}
				}		
				  
				@Override       
				public boolean onKeyDown(int keyCode, KeyEvent event) 
				{       
					boolean ret_code = true;
					
					// Only the first back press counts; held-key repeats go to the base class.
					if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))    
					{ 
						// While zoomed, back is consumed and does nothing.
						if (display_mode_is_zoomed)
							return ret_code;

						if (keep_logging)
						{
							Toast.makeText(this, "Stopping log ... ", Toast.LENGTH_SHORT).show();
							Handler handler = new Handler();
				            // While logging, back shows a notice and finishes the screen 1600 ms
				            // later; the key is consumed.
				            handler.postDelayed(new Runnable() {
				                public void run() {
				                	finish();
				                }
				            }, 1600);
							return ret_code;
						}
					}

					ret_code = super.onKeyDown(keyCode, event);
							
					return ret_code;
					}   
		        
				 @Override       
				 public boolean onCreateOptionsMenu(Menu menu) {       
				 	
					 getMenuInflater();
				 
				 	// The menu is kept so leave_cur_op_gracefully can retitle item 0 later.
				 	logXtraDetailMenu = menu;
				 
				 	if (keep_logging)
					 	menu.getItem(0).setTitle("Stop");
				 	
				 	return true;
				 }

				    @Override
				    public boolean onOptionsItemSelected(MenuItem item) {       
				        int pid_cnt;
				        
				        switch (item.getItemId()) {       

					        case R.id.hybrid:
				                
					        	// Allowed when the protocol is not yet known (empty string) or
					        	// contains "CAN"; other protocols get a notice.
					        	if ((globalVars.g_cur_obd_protocol.equals(""))
					        		|| (globalVars.g_cur_obd_protocol.indexOf("CAN") != -1))
							{
				        			_pid_logitems_list.size();
							}
					  			else
					  				myMsgBox("Only CAN vehicles support this feature", "OK");

					  		   	break;
					        	
		        		case 10666:	
		        				// Cycles the gauge mode 0 → 1 → 2 → 0, then replots the shown PID.
		        				if (myChart.cur_gauge_mode <= 1)
		        					myChart.cur_gauge_mode++;
		        				else
		        					myChart.cur_gauge_mode = 0;

		        				myChart.replot_realtime_chart(cur_pid_showing);
			        			drawing_img_area.invalidate();
	
							   break;

				            case 666:
				            	idx1 += 1;
	
				                // idx1 cycles through 0, 1 and 2.
				                idx1 = idx1 % 3;
				                
							   break;


		        			case 667:
				            	pid_cnt = _pid_logitems_list.size();
				            	
				            	String this_reply="41 0D 00\r\r>";
		  						// Drops any echo up to and including "...", then strips spaces, CR
		  						// and ">": "41 0D 00\r\r>" becomes "410D00".
		  						int idx = this_reply.indexOf("...");
		  						if (idx != -1)
		  						{
		  							this_reply = this_reply.substring(idx+3);
		  						}
		  						
		  		    	        this_reply = toolies.myReplace(this_reply," ","");  
		  		    	        this_reply = toolies.myReplace(this_reply,"\r","");  
		  		    	        this_reply = toolies.myReplace(this_reply,"\r\n","");  
		  		    	        this_reply = toolies.myReplace(this_reply,">","");  

		  		    	        Toast.makeText(getBaseContext(), " LOG 00007", Toast.LENGTH_SHORT).show();
		  		    		        			    	        
		         				cur_status_msg = "Got proper reply: ("+ this_reply+ ")";
		         				
		  		    	        Toast.makeText(getBaseContext(), " LOG 000010", Toast.LENGTH_SHORT).show();

		        				// The main image is refreshed only when the column just handled is
		        				// the one on screen.
		        				if (cur_log_idx == cur_pid_showing)
		        			        drawing_img_area.invalidate();
		        				
        				        Toast.makeText(getBaseContext(), " LOG 000011", Toast.LENGTH_SHORT).show();
	                			
		                		// check if circular buffer wrapped and we need to place a marker
				            	// for prior incomplete sample
				            	
	            				if (cur_log_idx == pid_cnt-1)
	            				{
	        						add_item_to_log_vector(cur_log_points, "don't matter", -1);	

	        						myChart.add_item_to_local_log_vector(BAD_DATA_MARKER, 0, pid_cnt);
	        					}
		            			
		  		    	        Toast.makeText(getBaseContext(), " LOG 000012", Toast.LENGTH_SHORT).show();

	            				cur_log_idx ++;
	            				
		            			if (cur_log_idx > pid_cnt-1)
		            			{
		            				cur_log_idx = 0;
		            			}
		            			
		    					Object curElt = _pid_logitems_list.get(cur_log_idx);	 
		   	    			    final String[] cur_elt_array = (String[]) curElt;
		   	    			    		
		  	    				cur_cmd = "01 " + cur_elt_array[0] + "\r"; 
		  	    				// Stamps the request start time and marks the request as waiting.
		  	    				set_obd_state(Constants.S_WAITING);
		  	    				
		  	    		        Toast.makeText(getBaseContext(), " LOG 000013", Toast.LENGTH_SHORT).show();
		            			
		  	    			    // Marks the next step of the request sequence.
		  	    			    next_step_idx = 1;

						   break;

				        	default:
				        		break;
				        }
				        return true;

				    }
				  	
				  	/**
				  	 * Returns true when the caller should stop its current step. On the second
				  	 * consecutive no-data reply and each one after it, a soft reset ("AT WS",
				  	 * expecting "OK") is queued and the retry count rises. Starting from 0
				  	 * retries, three resets run, and the next no-data reply shows the bail-out
				  	 * message instead. Any reply with data resets both counters.
				  	 */
				  	private boolean handle_nodata_check() {
						boolean break_it = false;

		    			if (got_a_nodata)
		    			{
		    				no_data_set_cnt++;
		    				
		    				if (no_data_set_cnt > 1)
		    				{
		    					if (globalVars.g_retries_nodata > 2)
		    					{
		    						myMsgBox("Retried 3 times and still NO DATA. Please Check... Bailing out", "OK");
		    						leave_cur_op_gracefully("");
		    						
		    						break_it = true;
		    					}
		    					else
			    				{
		    						next_step_idx = 0;
			    					cur_cmd_g = "AT WS\n";
				                	cur_expected_reply_g = "OK";

			    					globalVars.g_cur_mode = Constants.LL_WORK_SOFT_RESET;
			    					globalVars.g_retries_nodata++;

			    					break_it = true;
			    				}				    					
		    				}
		    			}
		    			else
		    			{
		    				no_data_set_cnt = 0;
		    				
		    				globalVars.g_retries_nodata = 0;
		    			}    						
		    			
						return break_it;
					}
				      
				  	public void getDataFromResource(Vector pull_it_here, String this_resource_file_name)
				  	{
				  	
			    		try{
				  	        // Reads every line of the raw resource p0_codes into the vector, one
				  	        // string per element. An IOException shows its message in a dialog,
				  	        // keeping any lines read so far.
				  	        InputStream is = this.getResources().openRawResource(R.raw.p0_codes);
			    			    BufferedReader reader = new BufferedReader(new InputStreamReader(is)); 
			    			    String line;
			    			    
			    			    while (( line = reader.readLine()) != null)
			    			    {
			    			    	pull_it_here.addElement(line);
			    			    }
			    			    reader.close();
				  	        is.close();
			    		}
			    		catch (IOException ex)
			    		{
			    			myMsgBox("Error:"+ex.getMessage() ,"OK");
			    		}
			    		
				  	}				  	

				  	/**
				  	 * Wraps a single string in a one-element array, matching the String[] rows
				  	 * used elsewhere.
				  	 */
				  	private void add_item_to_vector(Vector to_this_vector, String this_item) {
	    				String[] cur_elt_array = new String[1];
	    				
							cur_elt_array[0] = this_item;
						to_this_vector.addElement(cur_elt_array);	
					}
				  	
				  	
					private void add_update_item_to_log_vector(Vector to_this_vector, String this_item_val, int this_idx, int no_of_pids) {
		
						// A value for column 0 starts a new row, unless this_set_is_empty reports
						// the last row as empty, in which case that row is reused. Other columns
						// update the last row. lastElement throws on an empty vector, so at least
						// one row must exist.
						if (this_idx == 0)
						{
							if (toolies.this_set_is_empty((String[]) to_this_vector.lastElement()))
								update_item_to_log_vector(to_this_vector, this_item_val, this_idx, no_of_pids);
							else
								add_item_to_log_vector(to_this_vector, this_item_val, this_idx, no_of_pids);
						}
						else
							update_item_to_log_vector(to_this_vector, this_item_val, this_idx, no_of_pids);							
									
					}
					
					/**
					 * Builds a row of no_of_pids markers holding one value: 3 PIDs, index 0 and
					 * "410D00" give {"410D00","~","~"}.
					 */
					private void add_item_to_log_vector(Vector to_this_vector, String this_item_val, int this_idx, int no_of_pids) {
	    				String[] cur_elt_array = new String[no_of_pids];
	    				
	    				for (int j=0; j < no_of_pids; j++)
	    					cur_elt_array[j] = BAD_DATA_MARKER;
	    				
	    				cur_elt_array[this_idx] = this_item_val;
	    				
						to_this_vector.addElement(cur_elt_array);	
					}

					private void update_item_to_log_vector(Vector to_this_vector, String this_item_val, int this_idx, int no_of_pids) {
		
						// grab last element of array
						int last_elt_idx = to_this_vector.size() - 1;
						
						Object curElt2 = to_this_vector.elementAt(last_elt_idx);			
						String[] cur_elt_array2 = (String[]) curElt2;
						
						cur_elt_array2[this_idx] = this_item_val;
						
						to_this_vector.setElementAt(cur_elt_array2, last_elt_idx);
					}
					
					private String get_pid_from_curSet(int this_idx) {

						Object curElt = _pid_logitems_list.get(this_idx);	 
	    				String[] cur_elt_array = (String[]) curElt;
	    				
						return  cur_elt_array[0];
					}

					
					/**
					 * Appends one {name, pid, "-"} row per selected entry; the name comes from
					 * get_pid_name for the entry's first element.
					 */
					public void load_log_list(Vector on_these_items, Vector this_pid_selection) {
						int selectedEltsCnt = this_pid_selection.size();
						Object curElt;
						
						for ( int count = 0; count < selectedEltsCnt ; count++)
				    	{
							curElt = this_pid_selection.elementAt(count);
			    			final String[] cur_elt_array = (String[]) curElt;
			    			
		    				String[] cur_elt_array2 = {
		    						toolies.get_pid_name(cur_elt_array[0], false),
		    					cur_elt_array[0],
		    					"-"
		    				};
	
		    				on_these_items.add(cur_elt_array2);
				    	}				
					}

					private void leave_cur_op_gracefully(String this_msg) {
						MenuItem start_stop_item=null;
						
						// Only acts while logging: it restores the start image, titles menu item 0
						// "Start" when a menu exists, and clears the flag.
						if (keep_logging)
						{
							ImageView star_stopButton = (ImageView)findViewById(R.id.start); 							
							Bitmap this_pic = BitmapFactory.decodeResource(getResources(), R.drawable.start);		           
				            star_stopButton.setImageBitmap(this_pic);
				        	
				            if (logXtraDetailMenu != null)
								start_stop_item = logXtraDetailMenu.getItem(0); 
							
							if (start_stop_item != null)
								start_stop_item.setTitle("Start");
					       	
					       	keep_logging = false;
						}
					}
					
					public void get_set_pids_values() {
						
			    		SharedPreferences ll_preferences = getSharedPreferences("NorraDor_settings",0);
						// The PID list is stored per vehicle, under a key that ends in the current
						// vehicle id.
						String curName = "pidsSampleArray_" + Integer.toString(globalVars.g_cur_veh_id);
					
						// With no stored list, four default PIDs replace the global list and are
						// saved; otherwise the saved list is read back.
						if (ll_preferences.getString(curName, null) == null)
						{
						// 	prefs don't exist yet for the list

							Vector temp1 = new Vector();
							add_item_to_vector(temp1, "Log Runs");

					    	globalVars.g_pids_to_sample.clear();
							
							String [] val = {"0D"};							
					    	globalVars.g_pids_to_sample.add(val[0]);

					    	val = new String []{"11"};
					    	globalVars.g_pids_to_sample.add(val[0]);
					    	
					    	val = new String [] {"0C"};
					    	globalVars.g_pids_to_sample.add(val[0]);
					    	
					    	val = new String [] {"05"};
					    	globalVars.g_pids_to_sample.add(val[0]);
					    		
					    	toolies.save_pids_2_sample_prefs();
						}
						else
						{
							
							Vector temp2 = new Vector();
							add_item_to_vector(temp2, "Log Runs");
							
							int no_od_pids = ll_preferences.getInt("No_of_PIDs", 0);

							toolies.read_pids_2_sample_prefs();
						}
					
					}
					

					private void play_mp3() {
						// Any failure to create or start the player is ignored.
						try {
	                		MediaPlayer playr = MediaPlayer.create(this, R.raw.iclick);
	                		playr.start();
				        } catch (Exception e){
				        }
						
					}
					
					private int playSound(boolean success) {
						// Returns 1 ms when no tone generator exists. Otherwise it returns 300 ms,
						// the larger of 1 and 300, for either the 500 ms success beep or the 900
						// ms error tone.
						int msecDelay = 1;
	        	        if (success) {
	        	            if (mToneGenerator != null) {
            	                mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 500);
            	                msecDelay = StrictMath.max(msecDelay, 300);
	        	            }
	        	        } else {
	        	            if (mToneGenerator != null) {
            	                mToneGenerator.startTone(ToneGenerator.TONE_SUP_ERROR, 900);
            	                msecDelay = StrictMath.max(msecDelay, 300);
	        	            }
	        	        }
						return msecDelay;
					}

					
					private void draw_title_progress(int this_state) {

						Canvas myCanvas = new Canvas(titleFlowBitmap);
						Paint paint = new Paint();

						// CLEAR mode wipes every pixel of the title bitmap to transparent.
						myCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
					}
					
				    public void pop_help() {

				        final Dialog poppy = new Dialog(this, R.style.poppy_2);
				        
				        poppy.setContentView(R.layout.custom_dialog);
				        
				        String cur_html_text = "";
				        
				        // The dialog cannot be cancelled by back or an outside touch; only its OK
				        // button closes it.
				        poppy.setCancelable(false);
				        
				        WebView texty = (WebView) poppy.findViewById(R.id.texty);

				        texty.loadData(cur_html_text, "text/html", null);

				        		
				        Button ok_btn = (Button) poppy.findViewById(R.id.ok_btn);
				        // if the OK button is clicked, close the custom dialog
				        ok_btn.setOnClickListener(new View.OnClickListener() {
				                public void onClick(View v) {
				                        poppy.dismiss();
				                }
				        });

				        poppy.show();
				    }

				    
				  	/**
				  	 * A countdown whose ticks build replies in the "41 <pid> <byte>" form with a
				  	 * random byte. Each tick uses the shared static cur_log_idx and cycles it
				  	 * through 0, 1 and 2.
				  	 */
				  	public class MyCount extends CountDownTimer {
				    	public MyCount(long millisInFuture, long countDownInterval) {
				    		super(millisInFuture, countDownInterval);
                              
				    	}
				    		    	
			    		@Override
			    		public void onFinish() {

			    			cur_status.setText("termino ya");

			    		}

			    		@Override
			    		public void onTick(long millisUntilFinished) {
			    			
			    			Message myMsg;
							Random rand = new Random();
							
							String this_reply ="";
							int i = cur_log_idx;
							
							byte this_byte;
							
							try
							{
								// Any failure while building the reply is shown as the status text
								// instead.
								this_byte = (byte)(rand.nextInt() & 0xFF);

								String random_byte = Integer.toHexString(this_byte).substring(0,2) ;    		          	

								
								if (random_byte.length() < 2)
								{
									random_byte = "0" + random_byte;
								}

								if (random_byte.equals("FF"))
									random_byte = "CF";
								
						      	switch(cur_log_idx)
						      	{
							      	case 0:
										this_reply="41 0D " + random_byte + "\r\r>";
							      		break;
								      	case 1:
								      		this_reply="41 11 " + random_byte +  "\r\r>";
								      		break;
								      	case 2:
								      		this_reply="41 0C " + random_byte + random_byte + "\r\r>";
								      		break;
					      			}
					      		
								myMsg = new Message();
								myMsg.what = cur_log_idx;
								myMsg.obj = this_reply;

								cur_log_idx++;

					      		// Only three columns are used here, so the index wraps after 2.
					      		if (cur_log_idx > 2)
					      			cur_log_idx = 0;
							}
							catch(Exception e)
							{
								this_reply = e.getMessage();
								cur_status.setText(this_reply);
							}
			    		}
				    	
				   }


				  	  	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

				  		   @Override
				  		   public boolean onDown(MotionEvent e) {
				  		    // Returning true from onDown lets the detector go on to report the
				  		    // fling.
				  		    return true;
				  		   }

				  		   
				  			   @Override
				  			   public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
				  			   {


				  						try {
				  		    	   // A swipe that drifts more than 250 px vertically is not
				  		    	   // treated as a horizontal fling.
				  		    	   if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				  		           {
				  		            return false;
				  		           }

				  		    		int cur_cnt = _pid_logitems_list.size();
				  		    		
				  		        // right to left swipe

				  		           if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
				  		           {

				  		        	   if ( cur_pid_showing < cur_cnt - 1)
					  		        	   {
					  		        		   cur_pid_showing ++;
					  		        		   int g_cur_task = globalVars.g_cur_task;
					  		        	   }
				  		           } 
				  		           else 
				  		           {
				  		        	   if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
				  		        	   {
				  		        		   if ((cur_pid_showing > 0))
				  		        		   {
				  		        			   cur_pid_showing --;
				  		        			   int g_cur_task = globalVars.g_cur_task;
				  		        		   }
				  		            } 
				  		           }
				  		    	} catch (Exception e) {
				  		    		Log.d("gesture fling", e.getMessage());
				  		    	}
				  		    	// Always returns false, even when it changes the shown PID.
				  		    	return false;

				  			   }
				  	  	}
				  	  	
					    void handle_click_a_thumb() {
							
							// Only views with a tag, which load_thumbies_scroll gives each
							// thumbnail, start a replot. Option 0 redraws the main chart.
							if (curTouchedThumbView.getTag() != null)
							{	
								parms.clear(); 					    		
	                			parms.add(0);
	                			parms.add(myChart);
	                			new replotBitmapTask().execute(parms, null, null);	        								
							}
							
						}
					    
					    
					    void handle_email_kml(String path_2_kml) {
					    	String logData = "KML from LL log: " + path_2_kml
					    			+ "\n\nFor use wth either Google maps or Google Earth";
					    	Intent i = new Intent(Intent.ACTION_SEND);
					    	i.setType("message/rfc822");
					    	i.putExtra(Intent.EXTRA_SUBJECT, "KML from LL:" + path_2_kml);

					    	// the attachment
					    	try
					    	{
					    	File root = Environment.getExternalStorageDirectory();
					    	String extStore = root + globalVars.g_log_path;
					    	i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + extStore + path_2_kml));

					    	// If no app can handle the chooser, the exception is caught and
					    	// nothing happens.
					    	startActivity(Intent.createChooser(i, "Send mail...Use Gmail"));
					    	}
					    	catch (ActivityNotFoundException ex)
					    	{
					    		
					    	}

					    }

					    
						/**
						 * Redraws the main chart for the touched thumbnail's column. onPreExecute
						 * sets up the chart on the UI thread, doInBackground draws the log on a
						 * worker thread, and onPostExecute refreshes the view. The result is 1 on
						 * success, or -1 when the task is cancelled, the option is unknown or
						 * drawing throws.
						 */
						private class replotBitmapTask extends AsyncTask<ArrayList<Object>, Void, Integer> 
						{
							int cur_option = -1;
							drawChart thisChart;
							int cur_thumbie_idx = -1;

						@Override
						protected void onPreExecute() 
						{
							super.onPreExecute();
							curProgress.setMessage("Plotting...");
							curProgress.show();
							
							// The column comes from the touched thumbnail's tag and becomes the
							// shared cur_pid_showing.
							cur_pid_showing = Integer.parseInt(curTouchedThumbView.getTag().toString());

							myChart.draw_only_this_idx = cur_pid_showing;
					    				
					        Object curElt = _pid_logitems_list.get(cur_pid_showing);				    	
					        final String[] tokens = ((String) curElt).split("\\|");
					        myChart.cur_PID = tokens[0];

					        Object log_2_show = myChart.cur_sample_set.get(cur_pid_showing);				    	
    		    			final String[] log_vals = (String[]) log_2_show;
    		    			// The chart's value is the column's average, element 1 of its entry in
    		    			// cur_sample_set.
    		    			myChart.cur_PID_Val  = toolies.myParseDouble(log_vals[1]);

    		    			myChart.draw_empty_background(myChart.finalCanvas);

						}
		
						@Override
						protected Integer doInBackground(ArrayList<Object>... params) 
						{
							Integer ret_val = -1;
				
							if (!this.isCancelled()) 
							{
								ArrayList<Object> passed = params[0];
								
								//- task replot real time bitmap...only get options, no action taken
			            	    cur_option = (Integer)passed.get(0);
								thisChart = (drawChart)passed.get(1);
								
								try
								{
			                		switch (cur_option)
			                		{	
			                			case 0:
			                				thisChart.draw_this_log(cur_log_points, cur_pid_showing);
			                				ret_val = 1;
			                				break;
			                		}
			            		}
			            		catch( Exception ex )
			            	    { 
			            	    }	
							}
		    			
							return ret_val;
						}
		
						@Override
						protected void onPostExecute(Integer result) {
							super.onPostExecute(result);
							
							if (result == -1)
							{
								Log.v("drawCart:replotRealtimeTask", "Fallo");
							}
							else
							{
								try
								{
			                		switch (cur_option)
			                		{	
			                			case 0:
			                				// On success the refreshed bitmap is shown and the
			                				// progress dialog closed.
			                				drawing_img_area.invalidate();
			                				curProgress.dismiss();	                				
			                				break;
			                		}
								}
								catch(Exception ex){ Log.v("Fallo onResult", ""); }
				
							}
							
						}
		
					}	

	    	Handler rcvOBDErrorsHandler = new Handler()
		    {
		        @Override
		        public void handleMessage(Message msg)
		        {
		        	// Messages posted here must carry a String in obj; it is shown in a dialog
		        	// with an OK button.
		        	myMsgBox( (String) msg.obj, "OK");
		        }                                  
		    };


}
