/*
 * Holds the app's shared mutable state as public static fields: the current task and mode,
 * Bluetooth and phone status, PID sampling settings, supported-PID masks, the interface and
 * protocol strings, DTC messages and retry counters. Any class in the package reads and writes
 * these fields directly, and nothing guards access to them. The instance handed out by
 * getSingletonObject carries no state of its own, because every field is static.
 */
package com.NorraDor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

class globalVars {

    public static int g_cur_task;
    public static int g_cur_mode;
    public static int g_prev_task;
    public static int g_cur_veh_id = 0 ;
    
    /**
     * Raw Vector, so elements are untyped and callers must cast. Each Vector method is
     * synchronized on its own, but a sequence of calls is not.
     */
    public static Vector g_cur_replies = new Vector();
    
    // globals to communicate with the UI
  
    public static int  g_loaded_this_gui_mode = -1; // init to something invalid


    public static int  g_cur_idx;
    public static int  g_cur_state;
    public static int  g_cur_val_back;
    public static String g_val_back;
    
    /**
     * Both status fields start equal at -1, before any status has been recorded.
     */
    public static int g_BT_cur_status = -1;
	public static int g_BT_prev_status = -1;
	
	public static boolean g_BT_got_disconnected = false;
	public static boolean g_fail_on_question_mark = true;
	
	public static int g_cur_Phone_state = 0;
	
    public static boolean LL_debug = false; //for the debuggy log
    public static int debuggy_sample_cnt = 0;

    public static boolean LL_did_connect_2_car = false;
    
    public static int g_BT_cur_App_state;
	public static boolean g_BT_not_ready;
	public static int cur_Debuggylog_DB_id;
    
    public static boolean skip_it = false;
    
    /**
     * Starts empty. Holds PID strings as text, and every list operation is left to its callers.
     */
    public static ArrayList<String> g_pids_to_sample  = new  ArrayList<String>();;
    public static int g_sample_rate = -1;
	public static boolean g_time_stamp = false;
	public static int g_mode6_threshold = 100;
	public static int g_misfire_threshold = 100;
	public static String g_log_path =  "/NorraDor/" ;
	
	/**
	 * The three supported-OBD mask strings start empty until something assigns them.
	 */
	public static String g_Supported_obd_mask_0 = "" ;
	public static String g_Supported_obd_mask_1  = "" ;
	public static String g_Supported_obd_mask_2  = "" ;
	public static boolean veh_notice_sent = false;
	public static int g_o2_snsr_mask = 0;
	public static int g_cur_barom_press = 101;
	public static boolean is_touch_screen = false;
	public static boolean is_logging = false;
	public static String g_cur_bt_address =  "";
	public static String g_cur_bt_name =  "";
	
	
	
	public static float g_screen_density = 1.0f;
	
	//possible values: 0=lite 1=Mode6
	public static int g_curAppVersion = 0;
 
	
	/**
	 * Set only inside getSingletonObject. The object has no instance fields, so holding it gives
	 * nothing beyond the statics.
	 */
	private static globalVars ref;
	public static sql_piece sql_h;
    //Lazily creates the shared instance
    public static globalVars getSingletonObject()
    {
        if (ref == null)
            synchronized(globalVars.class)
            {
                ref = new globalVars();
            }
        
        return ref;
    }

    public static final String PREF_PROD_FILE_NAME = "NorraDor_settings";

    
	public static BluetoothOBDService mOBDService = null;
	public static boolean g_terminal_mode = false;
	
	//g_cur_interface : device string
	public static String g_cur_interface = "";
	//g_cur_obd_protocol: protocol string
	public static String g_cur_obd_protocol = "";
	
	
	//DTC troubles made global:
	public static ArrayList<HashMap<String, String>> dtcMsgs = new ArrayList<HashMap<String, String>>();
	//protocol ID chosen by user
	public static int g_curProtocolId = -1;
	
	public static int g_obd_msg_state;
	
	public static int g_curAppMode = -1;
	
	public static int g_retries;
	public static int g_retries_nodata;
	public static int g_this_delta;
	public static int g_replies_expected;
	
	
}
