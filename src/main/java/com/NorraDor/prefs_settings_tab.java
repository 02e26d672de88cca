/*
 * Settings screen that edits the app config through a second, widget-facing store. onCreate
 * inflates the preference tree, then load_settings copies the ints and strings of
 * "NorraDor_settings" into "tmp"-prefixed keys of the default shared preferences and removes
 * fields whose features are off, after which onCreate prunes options by API level and app version.
 * While the screen is resumed, onSharedPreferenceChanged checks each widget edit, writes the
 * matching config key and some globalVars fields, and marks the screen dirty. Leaving with Back
 * reports that flag to the caller for vehicle tasks, while leaving by user choice posts a
 * notification that onResume cancels.
 */
package com.NorraDor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.widget.Toast;


/**
 * Settings screen over two stores. The widgets read and write "tmp"-prefixed keys in the default
 * shared preferences. The rest of the app reads its own keys, mostly ints, from
 * "NorraDor_settings". load_settings copies the config into the widgets, and
 * onSharedPreferenceChanged copies each widget edit back.
 */
public class prefs_settings_tab extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private globalVars _misGlobals = globalVars.getSingletonObject();
    private static Constants _misConstants = Constants.getSingletonObject();
    private long curID;

	obd_module toolies = new obd_module(this);
	
    /**
     * Reset to false in onCreate and set to true after every handled preference change, even one
     * rejected by the range checks; executeDone sends it back as the string "true" or "false".
     */
    private boolean is_dirty = false;
    
	// Vehicle results returned to the caller
    private String vehNameResult = null;
    private String vehMYResult = null;
    private String vehEngDispResult = null; 
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		is_dirty = false;
		
		// Pick up the current values when we started
		addPreferencesFromResource(R.layout.prefs_settings_tab);
		// load_settings must run after the tree is inflated, because it looks up and removes
		// widgets with findPreference; running it before the removals below also means it still
		// finds the SD check-box on every API level.
		load_settings();
		
		CheckBoxPreference mode6_chk = (CheckBoxPreference) findPreference("tmpMode6_chk");

	    // Removes the pref for saving to SD card on SDK 23 and up
		if  (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			// The null check covers load_settings having already removed the SD check-box from
			// general_category when no external storage is mounted, in which case findPreference
			// no longer finds it.
			CheckBoxPreference sdSavePref = (CheckBoxPreference) findPreference("tmpSaveToSd");
			if (sdSavePref != null)  {
				PreferenceCategory mCategory = (PreferenceCategory) findPreference("general_category");
				mCategory.removePreference(sdSavePref);	 
			}
		}
		else {
			// We are on the OLD Android API, so force the save to SD option to zero
			SharedPreferences ll_preferences = getSharedPreferences("NorraDor_settings", MODE_PRIVATE);
		    // Below API 23 the config gets SaveToSd 0 on every open, so the next load_settings
		    // shows the box unticked whatever was chosen before.
		    SharedPreferences.Editor ll_prefs_editor = ll_preferences.edit();	
			ll_prefs_editor.putInt("SaveToSd",0);
			ll_prefs_editor.commit();	
		}

		// Remove option if we are LITE version
		if (globalVars.g_curAppVersion == 0) {
			// App version 0 drops both threshold categories from the screen, so neither the Mode6
			// nor the misfire check-box or field can be edited there.
			PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference("prefs_screen");
			if (preferenceScreen != null) {
				PreferenceCategory mCategory = (PreferenceCategory) findPreference("mode6_category");
				preferenceScreen.removePreference(mCategory);	 
				
				PreferenceCategory misfireCategory = (PreferenceCategory) findPreference("misfire_category");
				preferenceScreen.removePreference(misfireCategory);	

			}
		}
		
		
	}
		
	
    /**
     * Runs for every key written to the default preferences while the screen is resumed, including
     * the writes this method makes itself. Each branch maps one widget key to its config key:
     * threshold and rate fields are parsed and range-checked, and check-boxes become 0/1 ints.
     * Both editors are committed once at the end, so any branch may queue writes to either store.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	// Changed settings
    	int val_n =0;
    	
    	SharedPreferences ll_preferences = getSharedPreferences("NorraDor_settings", MODE_PRIVATE);
	    SharedPreferences.Editor ll_prefs_editor = ll_preferences.edit();	

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor prefs_editor = sharedPrefs.edit();
    	boolean show_err_msg = false;
    	Preference connectionPref = findPreference(key);
    	
		// marginal_pass edit marker
    	if (key.equals("tmpMode6Threshold")) {	
            String val = null;
        	
        	try {
        		// The text is parsed and then re-rendered, so "07" is stored as "7"; the accepted
        		// range is 1 to 99 inclusive. For "42" the summary shows a bold 42, the pass flag
        		// becomes 1, the threshold string "42" and g_mode6_threshold 42.
        		val_n = Integer.parseInt(sharedPreferences.getString(key, "1"));	
        		int new_Val = val_n;
        		val = Integer.toString(val_n);
	        	if (new_Val >= 1 && new_Val <=99) {
	        		// INSIDE RANGE
	    	        EditTextPreference textyPref = (EditTextPreference) findPreference("tmpMode6Threshold");
	    	        String def_newval = getResources().getString(R.string.marginal_out_of_range);
	    	        textyPref.setSummary(Html.fromHtml(def_newval + ": " +  "<b><font color=\"" + "#FF9900" +"\">" + val + "</font></b>" ));
	    	     	ll_prefs_editor.putInt("Mode6_marginal_pass", 1);
	    	     	ll_prefs_editor.putString("Mode6_marginal_threshold", val);
	    	     	globalVars.g_mode6_threshold = val_n;
	        	}
	        	else {
	        		// OUTSIDE RANGE
	        	    show_err_msg = true;
	        	}
        	} 
	        catch (NumberFormatException e) {
				// ERROR
	        	 show_err_msg = true;
	        }
        	
        	if (show_err_msg) {
    	        // On "0", "100" or non-digits the config is left alone and the widget text is put
    	        // back to the current g_mode6_threshold, which this class sets to 100 whenever the
    	        // Mode6 check-box is cleared.
    	        Toast.makeText(getApplicationContext(), getResources().getString(R.string.sample_mode6_out_of_range), Toast.LENGTH_LONG).show();	        	 
    	        prefs_editor.putString("tmpMode6Threshold",Integer.toString(globalVars.g_mode6_threshold));
    		}
    	}
		// misfire_pass edit marker
    	else if (key.equals("tmpMisfireThreshold")) {	
            String val = null;
        	
        	try {
        		// Same parsing and 1 to 99 range as the Mode6 threshold, but writing the Misfire_
        		// keys and g_misfire_threshold; the toast on failure reuses the Mode6 range
        		// message.
        		val_n = Integer.parseInt(sharedPreferences.getString(key, "1"));
        		int new_Val = val_n;
        		val = Integer.toString(val_n);
	        	if (new_Val >= 1 && new_Val <=99) {
	        		// INSIDE RANGE
	    	        EditTextPreference textyPref = (EditTextPreference) findPreference("tmpMisfireThreshold");
	    	        String def_newval = getResources().getString(R.string.marginal_out_of_range);
	    	        textyPref.setSummary(Html.fromHtml(def_newval + ": " +  "<b><font color=\"" + "#FF9900" +"\">" + val + "</font></b>" ));
	    	     	ll_prefs_editor.putInt("Misfire_marginal_pass", 1);
	    	     	ll_prefs_editor.putString("Misfire_marginal_threshold", val);
	    	     	globalVars.g_misfire_threshold = val_n;
	        	}
	        	else {
	        		// OUTSIDE RANGE
	        	    show_err_msg = true;
	        	}
        	} 
	        catch (NumberFormatException e) {
				// ERROR
	        	 show_err_msg = true;
	        }
        	
        	if (show_err_msg) {
    	        Toast.makeText(getApplicationContext(), getResources().getString(R.string.sample_mode6_out_of_range), Toast.LENGTH_LONG).show();	        	 
    	        // Rejected input is restored from g_misfire_threshold, not from the config store.
    	        prefs_editor.putString("tmpMisfireThreshold",Integer.toString(globalVars.g_misfire_threshold));
    		}
    	}
		// Sample rate
    	else if (key.equals("tmpSampleRate")) {	
	        // Unlike the thresholds, the typed text is stored as typed once it passes the 10 to
	        // 300 check, so "050" is saved as "050" while g_sample_rate gets the parsed 50.
	        String val = sharedPreferences.getString(key, "10");
        	boolean wrong_val = false;
        	
        	try {
	        	int new_Val = Integer.parseInt(val);
	        	if (new_Val >= 10 && new_Val <=300) {
	        		// INSIDE RANGE
	    	        EditTextPreference textyPref = (EditTextPreference) findPreference("tmpSampleRate");
	    	        String def_newval = getResources().getString(R.string.my_sample_range);
	    	        textyPref.setSummary(Html.fromHtml(def_newval + ": " +  "<b><font color=\"" + "#FF9900" +"\">" + val + "</font></b>" ));
	    	     	ll_prefs_editor.putString("Log_samplingRate", val.toString());	
	    	     	globalVars.g_sample_rate = Integer.parseInt(val);	
	        	}
	        	else {
	        		// OUTSIDE RANGE
	        	    wrong_val = true;
	        	}
        	} 
	        catch (NumberFormatException e) {
				// ERROR
	        	 wrong_val = true;
	        }
        	
        	if (wrong_val) {
    	        Toast.makeText(getApplicationContext(), getResources().getString(R.string.sample_out_of_range),
    	                Toast.LENGTH_LONG).show();    	        
    	        // A bad rate is replaced by the config's Log_samplingRate, or "10" when that key
    	        // is missing, so the field shows the last value that passed the check.
    	        prefs_editor.putString("tmpSampleRate", ll_preferences.getString("Log_samplingRate", "10"));
    		}
    	}
    	else {
    		// Is this a boolean?
            Boolean bool = sharedPreferences.getBoolean(key, false);
    		
        	// Units is inverted: ticked stores 0 and unticked stores 1, matching load_settings,
        	// which ticks the box when Units is 0.
        	if (key.equals("tmpUnits")) {	
        		if (bool == true)
        			ll_prefs_editor.putInt("Units", 0);
        		else
        			ll_prefs_editor.putInt("Units", 1);
        	}

        	else if (key.equals("tmpLogRuns")) {	
        		if (bool == true)
        			ll_prefs_editor.putInt("Log_run", 1);
        		else
        			ll_prefs_editor.putInt("Log_run", 0);
        	}
        	
        	else if (key.equals("tmpLogTimeStamp")) {	
        		// Besides the config int, g_time_stamp is updated at once, so code reading the
        		// global sees the change without reloading the config.
        		if (bool == true) {
        			ll_prefs_editor.putInt("Log_timeStamp", 1);
        			globalVars.g_time_stamp = true;
        		}
        		else {
        			ll_prefs_editor.putInt("Log_timeStamp", 0);
        			globalVars.g_time_stamp = false;
        		}
        	}    	
        	
        	else if (key.equals("tmpLogDebug")) {	
        		if (bool == true)
        			ll_prefs_editor.putInt("Log_debug", 1);
        		else
        			ll_prefs_editor.putInt("Log_debug", 0);
        	}
        	
        	else if (key.equals("tmpConnectToLastBtUsed")) {	
        		if (bool == true)
        			ll_prefs_editor.putInt("Last_BT_used", 1);
        		else
        			ll_prefs_editor.putInt("Last_BT_used", 0);
        	}
        	
        	else if (key.equals("tmpLogGPS")) {	
        		if (bool == true) {
        			ll_prefs_editor.putInt("Log_GPS", 1);
				    // On API 23 and up, ticking GPS also passes LOCATION_REQUEST to
				    // main.h_parentOBD; the config int is queued before that call whatever it
				    // does.
				    if  (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				    	  main.h_parentOBD(Constants.LOCATION_REQUEST, "location");
				    }
        		}
        		else
        			ll_prefs_editor.putInt("Log_GPS", 0);
        	}
        	
        	else if (key.equals("tmpSaveToSd")) {	
        		if (bool == true)	{
        			ll_prefs_editor.putInt("SaveToSd", 1);
				    // Same pattern for SD saving with WRITE_SD_REQUEST; unticking only clears the
				    // int.
				    if  (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				    	  main.h_parentOBD(Constants.WRITE_SD_REQUEST, "location");
				    }
        		}
        		else
        			ll_prefs_editor.putInt("SaveToSd", 0);
        	}

        	else if (key.equals("tmpSampleRate_chk")) {	
        		// The rate field is rebuilt rather than shown again: ticking creates a new
        		// EditTextPreference bound to tmpSampleRate, adds it to sampling_category and
        		// stores its current text, default "10", as Log_samplingRate. Unticking removes
        		// the field and stores "-1", the marker load_settings reads as off.
        		EditTextPreference textyPref = (EditTextPreference) findPreference("tmpSampleRate");
        		PreferenceCategory mCategory = (PreferenceCategory) findPreference("sampling_category");
        		if (bool == true) {

           	        // Adds the EditText dialog thingy if we ticked the check-box
            		textyPref = new EditTextPreference(this);
    		        textyPref.setKey("tmpSampleRate");
    		        textyPref.setDefaultValue("10");
        			textyPref.setTitle("My sample rate ");
        			String curVal = sharedPreferences.getString("tmpSampleRate", "10");
	    	        String def_newval = getResources().getString(R.string.my_sample_range);
	    	        textyPref.setSummary(Html.fromHtml(def_newval + ": " +  "<b><font color=\"" + "#FF9900" +"\">" + curVal + "</font></b>" ));
    		        mCategory.addPreference(textyPref);
    		        // Now save details
        			ll_prefs_editor.putString("Log_samplingRate", curVal);
        			globalVars.g_sample_rate = Integer.parseInt(curVal);
        		}
        		else {
        			mCategory.removePreference(textyPref);
        			ll_prefs_editor.putString("Log_samplingRate", "-1");
        			// g_sample_rate also becomes -1, so the off state shows in the global as well
        			// as in the config.
        			globalVars.g_sample_rate = Integer.parseInt("-1");
        		}
        	}
        	
      	
        	else if (key.equals("tmpMode6_chk")) {	
        		// Same add and remove scheme as the sample rate. When ticked, the pass flag
        		// follows the stored widget text: "25" gives flag 1, threshold "25" and
        		// g_mode6_threshold 25.
        		EditTextPreference textyPref = (EditTextPreference) findPreference("tmpMode6Threshold");
        		PreferenceCategory mCategory = (PreferenceCategory) findPreference("mode6_category");
        		if (bool == true) {

           	        // Adds the EditText dialog thingy if we ticked the check-box
            		textyPref = new EditTextPreference(this);
    		        textyPref.setKey("tmpMode6Threshold");
    		        // Until a threshold is typed, the default "100" is saved with the pass flag 0,
    		        // so reopening the screen shows the box unticked.
    		        textyPref.setDefaultValue("100");
        			textyPref.setTitle("Marginal Mode6 PASS marker ");
        			val_n = Integer.parseInt(sharedPreferences.getString("tmpMode6Threshold", "100"));	
        	        String val = Integer.toString(val_n);
	    	        String def_newval = getResources().getString(R.string.marginal_out_of_range);
	    	        textyPref.setSummary(Html.fromHtml(def_newval + ": " +  "<b><font color=\"" + "#FF9900" +"\">" + val + "</font></b>" ));
    		        mCategory.addPreference(textyPref);
    		        // Now save details
        			ll_prefs_editor.putInt("Mode6_marginal_pass", val_n < 100 ? 1 : 0);
        			ll_prefs_editor.putString("Mode6_marginal_threshold", val);
        			globalVars.g_mode6_threshold = val_n;
        		}
        		else {
        			mCategory.removePreference(textyPref);
        			// The pass flag is 1 for on and 0 for off; the value, 1 to 99, is kept under
        			// Mode6_marginal_threshold.
        			ll_prefs_editor.putInt("Mode6_marginal_pass", 0);
        			globalVars.g_mode6_threshold = 100;
        		}
        	}
        	
        	
        	else if (key.equals("tmpMisfire_chk")) {	
        		// Mirror of the Mode6 branch for the misfire keys, with the same "100" default and
        		// val_n < 100 rule for the pass flag; unticking keeps Misfire_marginal_threshold
        		// and sets g_misfire_threshold to 100.
        		EditTextPreference textyPref = (EditTextPreference) findPreference("tmpMisfireThreshold");
        		PreferenceCategory mCategory = (PreferenceCategory) findPreference("misfire_category");
        		if (bool == true) {

           	        // Adds the EditText dialog thingy if we ticked the check-box
            		textyPref = new EditTextPreference(this);
    		        textyPref.setKey("tmpMisfireThreshold");
    		        textyPref.setDefaultValue("100");
        			textyPref.setTitle("Marginal Misfire PASS marker ");
        			val_n = Integer.parseInt(sharedPreferences.getString("tmpMisfireThreshold", "100"));	
        	        String val = Integer.toString(val_n);
	    	        String def_newval = getResources().getString(R.string.marginal_out_of_range);
	    	        textyPref.setSummary(Html.fromHtml(def_newval + ": " +  "<b><font color=\"" + "#FF9900" +"\">" + val + "</font></b>" ));
    		        mCategory.addPreference(textyPref);
    		        // Now save details
        			ll_prefs_editor.putInt("Misfire_marginal_pass", val_n < 100 ? 1 : 0);
        			ll_prefs_editor.putString("Misfire_marginal_threshold", val);
        			globalVars.g_misfire_threshold = val_n;
        		}
        		else {
        			mCategory.removePreference(textyPref);
        			ll_prefs_editor.putInt("Misfire_marginal_pass", 0);
        			globalVars.g_misfire_threshold = 100;
        		}
        	}
        }
        
        // Apply these new settings straight away please ;-) 
        ll_prefs_editor.commit();	
        prefs_editor.commit();	

        is_dirty = true;
    }


	
	/**
	 * Copies the config store into the widget keys and hides the fields of features that are off.
	 * Nothing here writes to "NorraDor_settings".
	 */
	void load_settings() {
		// Grab existing values from config file
		SharedPreferences ll_preferences = getSharedPreferences("NorraDor_settings", MODE_PRIVATE);
		int this_val;

 		// Get handle to Android shared prefs object
 		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
 		SharedPreferences.Editor prefs_editor = sharedPrefs.edit();	 		

 		// Units check-box
		this_val = ll_preferences.getInt("Units", 0);
        // Each check-box is ticked when its int is 1, except Units, which is ticked when it is 0;
        // a missing int counts as 0, so a fresh install shows Units ticked and the rest unticked.
        prefs_editor.putBoolean("tmpUnits",  this_val == 0);
        
		// Log runs check-box
		this_val = ll_preferences.getInt("Log_run", 0);
        prefs_editor.putBoolean("tmpLogRuns",  this_val == 1);

		// Time-stamp check-box
		this_val = ll_preferences.getInt("Log_timeStamp", 0);
        prefs_editor.putBoolean("tmpLogTimeStamp",  this_val == 1);
        
		// Last BT device used check-box
		this_val = ll_preferences.getInt("Last_BT_used", 0);		
        prefs_editor.putBoolean("tmpConnectToLastBtUsed",  this_val == 1);
        
		// GPS check-box
		this_val = ll_preferences.getInt("Log_GPS", 0);
        prefs_editor.putBoolean("tmpLogGPS",  this_val == 1);

		// Save to SD-Card check box
		CheckBoxPreference saveToSDChk = (CheckBoxPreference) findPreference("tmpSaveToSd");
		this_val = ll_preferences.getInt("SaveToSd", 0);
        prefs_editor.putBoolean("tmpSaveToSd",  this_val == 1);   
        
	    // When external storage is not mounted the SD check-box is removed from the tree, though
	    // its tmp key is still written above.
	    Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if (!isSDPresent) {
			PreferenceCategory mCategory = (PreferenceCategory) findPreference("general_category");
			if (mCategory != null)			
				mCategory.removePreference(saveToSDChk);	 
		}

		// Sample rate check-box and field
		String sampleRateStr = ll_preferences.getString("Log_samplingRate", "-1");
		// Log_samplingRate "-1", which is also the default when the key is missing, means sampling
		// is off: the box is unticked and the rate field removed.
		prefs_editor.putBoolean("tmpSampleRate_chk",  !sampleRateStr.equals("-1"));

		EditTextPreference textyPref = (EditTextPreference) findPreference("tmpSampleRate");
		if (sampleRateStr.equals("-1")) {
			// Not set so remove the rate field
			PreferenceCategory mCategory = (PreferenceCategory) findPreference("sampling_category");
    		if (textyPref != null)
    	        mCategory.removePreference(textyPref);	 
		}
		else {
			// A stored rate such as "30" is copied into the field, and the summary shows the
			// my_sample_range text followed by a bold 30.
			if (textyPref != null)
				prefs_editor.putString("tmpSampleRate",  sampleRateStr);
	    	String def_newval = getResources().getString(R.string.my_sample_range);
	    	textyPref.setSummary(Html.fromHtml(def_newval + ": " +  "<b><font color=\"" + "#FF9900" +"\">" + sampleRateStr + "</font></b>" ));
		}

		// SUBROUTINE for mode6 settings
		this_val = ll_preferences.getInt("Mode6_marginal_pass", 0);
        // Mode6 is on when the stored pass flag is 1. 0, also the default, is off.
        prefs_editor.putBoolean("tmpMode6_chk",  this_val == 1);
		// With the pass flag at 1 the threshold string, default "25", is parsed and written back
		// in normal form; any flag other than 1 removes the field from mode6_category.
		textyPref = (EditTextPreference) findPreference("tmpMode6Threshold");		
		if (this_val != 1) {
			PreferenceCategory mCategory = (PreferenceCategory) findPreference("mode6_category");
    		if (textyPref != null)
    	        mCategory.removePreference(textyPref);	 
		}
		else {
			this_val = Integer.parseInt(ll_preferences.getString("Mode6_marginal_threshold", "25"));
			if (textyPref != null)
				prefs_editor.putString("tmpMode6Threshold",Integer.toString(this_val));
			textyPref.setSummary(Html.fromHtml("Value in (%) of Max/Min : " +  "<b><font color=\"" + "#FF9900" +"\">" + Integer.toString(this_val) + "</font></b>"));
		}	
		
		
		// SUBROUTINE for misfire settings
		this_val = ll_preferences.getInt("Misfire_marginal_pass", 0);
        // Same rule as Mode6: 1 is on, 0 or missing is off.
        prefs_editor.putBoolean("tmpMisfire_chk",  this_val == 1);
		// Same rules for the misfire field, with its own fixed summary text.
		textyPref = (EditTextPreference) findPreference("tmpMisfireThreshold");		
		if (this_val != 1) {
			PreferenceCategory mCategory = (PreferenceCategory) findPreference("misfire_category");
    		if (textyPref != null)
    	        mCategory.removePreference(textyPref);	 
		}
		else {
			this_val = Integer.parseInt(ll_preferences.getString("Misfire_marginal_threshold", "25"));
			if (textyPref != null)
				prefs_editor.putString("tmpMisfireThreshold",Integer.toString(this_val));
			textyPref.setSummary(Html.fromHtml("Value as count of misfires : " +  "<b><font color=\"" + "#FF9900" +"\">" + Integer.toString(this_val) + "</font></b>"));
		}
		
		// From onCreate this runs before onResume registers the listener, so this commit does not
		// echo back through onSharedPreferenceChanged into the config store.
		prefs_editor.commit();
	}
	
	@SuppressWarnings("deprecation")
	public void reset_2_defaults() {
		SharedPreferences ll_preferences = getSharedPreferences("NorraDor_settings", MODE_PRIVATE);
		int this_val;
		boolean this_val_bool = false;

 		// Get handle to Android shared prefs object
 		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
 		SharedPreferences.Editor prefs_editor = sharedPrefs.edit();	 		

 		// Units check-box
		this_val = ll_preferences.getInt("Units", 0);
		this_val_bool = this_val == 0;
        prefs_editor.putBoolean("tmpUnits",  this_val_bool);
        
		// Log runs check-box
		this_val = ll_preferences.getInt("Log_run", 0);
        prefs_editor.putBoolean("tmpLogRuns",  this_val == 1);

		// Time-stamp check-box
		this_val = ll_preferences.getInt("Log_timeStamp", 0);
        prefs_editor.putBoolean("tmpLogTimeStamp",  this_val == 1);
        
		// Last BT device used check-box
		this_val = ll_preferences.getInt("Last_BT_used", 0);		
        prefs_editor.putBoolean("tmpConnectToLastBtUsed",  this_val == 1);
        
		// GPS check-box
		this_val = ll_preferences.getInt("Log_GPS", 0);
        prefs_editor.putBoolean("tmpLogGPS",  this_val == 1);
        
		String sampleRateStr = ll_preferences.getString("Log_samplingRate", "-1");
		// These check-box keys are read as ints from the config store, not from the widget store,
		// and decide whether the old tree's field is removed.
		this_val = ll_preferences.getInt("tmpSampleRate_chk", 0);
		// If we had a change we should REMOVE this
		if (this_val == 1) {
			EditTextPreference textyPref = (EditTextPreference) findPreference("tmpSampleRate");
			PreferenceCategory mCategory = (PreferenceCategory) findPreference("sampling_category");
    		if (textyPref != null)
    	        mCategory.removePreference(textyPref);	  
		}
		// SetChecked
		prefs_editor.putBoolean("tmpSampleRate_chk",  !sampleRateStr.equals("-1"));
		
		
		// SUBROUTINE for mode6 settings
		this_val = ll_preferences.getInt("Mode6_marginal_pass", 0);
		this_val_bool = this_val == 1;
		
		this_val = ll_preferences.getInt("tmpMode6_chk", 0);
		// If we had a change we should REMOVE this
		if (this_val == 1) {
			EditTextPreference textyPref = (EditTextPreference) findPreference("tmpMode6Threshold");
			PreferenceCategory mCategory = (PreferenceCategory) findPreference("mode6_category");
    		if (textyPref != null)
    	        mCategory.removePreference(textyPref);	 
		}
		// SetChecked
		prefs_editor.putBoolean("tmpMode6_chk",  this_val_bool);
		
		// SUBROUTINE for misfire settings
		this_val = ll_preferences.getInt("Misfire_marginal_pass", 0);
		this_val_bool = this_val == 1;
		
		this_val = ll_preferences.getInt("tmpMisfire_chk", 0);
		// If we had a change we should REMOVE this
		if (this_val == 1) {
			EditTextPreference textyPref = (EditTextPreference) findPreference("tmpMisfireThreshold");
			PreferenceCategory mCategory = (PreferenceCategory) findPreference("misfire_category");
    		if (textyPref != null)
    	        mCategory.removePreference(textyPref);	 
		}
		// SetChecked
		prefs_editor.putBoolean("tmpMisfire_chk",  this_val_bool);
		
		prefs_editor.commit();
		// Dropping the screen and inflating the resource again builds fresh widgets that take
		// their state from the keys just committed; the removals above acted on the old tree.
		this.setPreferenceScreen(null);
		addPreferencesFromResource(R.layout.prefs_settings_tab);
	}
	
	
	/**
	 * Rebuilds the tree from the resource without touching either store, so the widgets re-read
	 * the current tmp keys and any field that load_settings removed is shown again.
	 */
	public void refresh_me() {
		this.setPreferenceScreen(null);
		addPreferencesFromResource(R.layout.prefs_settings_tab);		
	}
	
	
	/**
	 * Edits reach onSharedPreferenceChanged only between this registration and the matching one in
	 * onPause, so writes made while the screen is paused never reach the config store through the
	 * listener.
	 */
	@Override
	protected void onResume() {
	        super.onResume();

	        // Set up a listener whenever a key changes
	        getPreferenceScreen().getSharedPreferences()
	                .registerOnSharedPreferenceChangeListener(this);
	        
	    	// Cancel any notification we can see from the Launcher 
	        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        // Same id that put_in_background posts under, so coming back to the screen removes the
	        // notification posted on leaving.
	        mNotificationManager.cancel(Constants.LL_NOTIFICATION_ID);
	        
	}

	@Override
	protected void onPause() {
	        super.onPause();

	        // Unregister the listener whenever a key changes
	        getPreferenceScreen().getSharedPreferences()
	                .unregisterOnSharedPreferenceChangeListener(this);
	}
	
	
	/**
	 * executeDone sets the result and calls finish before the default back handling runs, so the
	 * caller receives the result set there.
	 */
	@Override
	public void onBackPressed() {
		//send back OK flag
		executeDone();
	    super.onBackPressed();
	}
	

	/**
	 * A result is set only when g_cur_task is the vehicle edit or add task: it carries is_dirty as
	 * a string plus each vehicle extra that is not null, with BACK_FROM_VEHICLE_EDIT or
	 * BACK_FROM_VEHICLE_ADD as the result code. For any other task no result is set and the
	 * activity simply finishes.
	 */
	private void executeDone() {
	    Intent resultIntent = new Intent();
	    SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
	    	    	    
    	if (globalVars.g_cur_task == Constants.EDIT_VEHICLE_INFO || globalVars.g_cur_task == Constants.ADD_VEHICLE_INFO) {
        	if (is_dirty)
        		resultIntent.putExtra( "is_dirty", "true");
        	else
        		resultIntent.putExtra( "is_dirty", "false");

	    	if (vehNameResult != null)
	    		resultIntent.putExtra( "cur_veh_name", vehNameResult);
	    	if (vehMYResult != null)
				resultIntent.putExtra( "cur_veh_modelYear", vehMYResult);
	    	if (vehEngDispResult != null)
				resultIntent.putExtra( "cur_veh_engDisp", vehEngDispResult);
	    	if (globalVars.g_cur_task == Constants.EDIT_VEHICLE_INFO)
		    	setResult(Constants.BACK_FROM_VEHICLE_EDIT, resultIntent);  
	    	else
	    		setResult(Constants.BACK_FROM_VEHICLE_ADD, resultIntent);  
    	}
	    
	    finish();
	}



	@Override
	public void onUserLeaveHint() {
	    super.onUserLeaveHint();

	    put_in_background();
	}
	

	/**
	 * Posts a notification under id 666121, which onResume cancels. Tapping it opens this screen.
	 */
	private void put_in_background() {
		// Put a notification on the screen
	    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	
	    // Creates an explicit intent for an Activity in your app
	    Intent notificationIntent = new Intent(this, prefs_settings_tab.class);
	
	    // The pending intent reopens this activity in a new task; with request code 0 and
	    // FLAG_UPDATE_CURRENT, a repeated post reuses one pending intent and updates its extras.
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    PendingIntent notifyIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
	    @SuppressWarnings("deprecation")
	    
	    Notification notifyDetails = null;
	    String msg = "Prefs options";
		
		// Icons and title start as the Lite set; g_curAppVersion 2 and 1 switch them, and any
		// other value, 0 included, keeps Lite.
		int LL_resID = R.drawable.ll_icon_android_lite;
		int LL_resID_n = R.drawable.ll_icon_android_lite_m;
		String LL_str = "LL Lite";
    	if (globalVars.g_curAppVersion == 2) {
    		LL_resID = R.drawable.ll_ico_nuevo;
    		LL_resID_n = R.drawable.ll_ico_nuevo_m;
    		LL_str = "NorraDor";
    	}
    	else if (globalVars.g_curAppVersion == 1) {
    		LL_resID = R.drawable.ll_ico_nuevo_mode6;
    		LL_resID_n = R.drawable.ll_ico_nuevo_mode6_m;
    		LL_str = "LL Mode6";
    	}
	    
	    // Below Honeycomb the older constructor and setLatestEventInfo are used with the ongoing
	    // and auto-cancel flags and the app_name title; from Honeycomb on, the Builder takes the
	    // "_m" icon and the version-specific title.
	    if  (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
	    	notifyDetails = new Notification(
	    			LL_resID,
	    	        LL_str + " running",
	    	        System.currentTimeMillis());
	    	
	    	//always on the top of the list
		    notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
		    notifyDetails.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.app_name) + " running", msg, notifyIntent);
	    }
	    else {
			Notification.Builder mBuilder =
			        new Notification.Builder(this)
			        .setContentTitle(LL_str + " running")
			        .setContentText(msg).setSmallIcon(
			    			LL_resID_n)
			        .setContentIntent(notifyIntent);
			notifyDetails = mBuilder.build();
	    }

	    mNotificationManager.notify(Constants.LL_NOTIFICATION_ID, notifyDetails);	
	}
}
