/*
 * Preference screen for a vehicle's name, model year and engine displacement, used for both the
 * edit and add tasks chosen by globalVars.g_cur_task. When editing, onCreate first writes the
 * values passed in the intent into the shared preferences and shows them as summaries. While the
 * screen is resumed, the change listener records each edited value and marks the screen dirty.
 * Back returns those values in a result intent. Leaving the app posts a notification that reopens
 * the screen; onResume cancels it.
 */
package com.NorraDor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.text.Html;

public class edit_item extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
  private long curID;
  private globalVars _misGlobals = globalVars.getSingletonObject();															// start of global variable list
  private static Constants _misConstants = Constants.getSingletonObject();
  obd_module toolies = new obd_module(this);
  private boolean is_dirty = false;
  private String vehNameResult = null;
  private String vehMYResult = null;
  private String vehEngDispResult = null;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.is_dirty = false;
    // The preference layout is loaded only for these two tasks, and getPreferenceScreen below
    // depends on it.
    if(globalVars.g_cur_task == Constants.EDIT_VEHICLE_INFO || globalVars.g_cur_task == Constants.ADD_VEHICLE_INFO)
    	addPreferencesFromResource(R.layout.edit_item);
    SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
    if(globalVars.g_cur_task == Constants.EDIT_VEHICLE_INFO){
  	  // The notification's intent has no extras; getStringExtra then gives null, as for a missing key.
  	  String cur_val = getIntent().getStringExtra("cur_veh_name");
  	  SharedPreferences.Editor ll_prefs_editor = sp.edit();
  	  // SharedPreferences treats putString with null as removing the key, so a missing extra
  	  // clears the stored value.
  	  ll_prefs_editor.putString("cur_veh_name", cur_val);
  	  ll_prefs_editor.commit();
  	  EditTextPreference ediNamePref = (EditTextPreference)findPreference("cur_veh_name");
      if(ediNamePref != null)
        if(cur_val != null)
          ediNamePref.setSummary(Html.fromHtml("<b><font color=\"#B0C4DE\">"+cur_val+"</font></b>"));
      cur_val = getIntent().getStringExtra("cur_veh_modelYear");
	  ll_prefs_editor = sp.edit();
	  ll_prefs_editor.putString("cur_veh_modelYear", cur_val);
	  ll_prefs_editor.commit();
	  EditTextPreference editModelYearPref = (EditTextPreference)findPreference("cur_veh_modelYear");
      if(editModelYearPref != null)
        if(cur_val != null)
          editModelYearPref.setSummary(Html.fromHtml("<b><font color=\"#B0C4DE\">"+cur_val+"</font></b>"));
      cur_val = getIntent().getStringExtra("cur_veh_engDisp");
	  ll_prefs_editor = sp.edit();
	  ll_prefs_editor.putString("cur_veh_engDisp", cur_val);
	  ll_prefs_editor.commit();
	  EditTextPreference editEngDispPref = (EditTextPreference)findPreference("cur_veh_engDisp");
      if(editEngDispPref != null)
        if(cur_val != null)
          editEngDispPref.setSummary(Html.fromHtml("<b><font color=\"#B0C4DE\">"+cur_val+"</font></b>"));
    }
  }
  /**
   * The listener is registered only in onResume, after onCreate, so the seeding commits above do
   * not set is_dirty; later edits do. Changed values are shown in a different color from the
   * seeded ones.
   */
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    findPreference(key);
    is_dirty = true;
    getResources();
    // startsWith also matches longer keys that begin with this name. The default shows only when
    // the key is missing, as after a null was stored.
    if(key.startsWith("cur_veh_name")){
      vehNameResult = sharedPreferences.getString("cur_veh_name", "Not there yet");
      EditTextPreference editNamePref = (EditTextPreference)findPreference("cur_veh_name");
      editNamePref.setSummary(Html.fromHtml("<b><font color=\"#FF9900\">"+vehNameResult+"</font></b>"));
      onContentChanged();
    }
    if(key.startsWith("cur_veh_modelYear")){
      vehMYResult = sharedPreferences.getString("cur_veh_modelYear", "Not there yet");
      EditTextPreference editInfoPref = (EditTextPreference)findPreference("cur_veh_modelYear");
      editInfoPref.setSummary(Html.fromHtml("<b><font color=\"#FF9900\">"+vehMYResult+"</font></b>"));
      onContentChanged();
    }
    if(key.startsWith("cur_veh_engDisp")){
      vehEngDispResult = sharedPreferences.getString("cur_veh_engDisp", "Not there yet");
      EditTextPreference editNamePref = (EditTextPreference)findPreference("cur_veh_engDisp");
      editNamePref.setSummary(Html.fromHtml("<b><font color=\"#FF9900\">"+vehEngDispResult+"</font></b>"));
      onContentChanged();
    }
  }
  @Override
  protected void onResume() {
    super.onResume();
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Removes the notification posted when the user left, since the screen is visible again.
    mNotificationManager.cancel(Constants.LL_NOTIFICATION_ID);
  }
  @Override
  protected void onPause() {
    super.onPause();
    // Unregistering here means changes made while paused are not recorded as edits.
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }
  @Override
  public void onBackPressed() {
    executeDone();
    super.onBackPressed();
  }
  /**
   * Each vehicle value is added only if it changed this session, so the caller keeps its own value
   * for the others. The result code tells an edit apart from an add.
   */
  private void executeDone(){
	Intent resultIntent = new Intent();
    SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
    if(globalVars.g_cur_task == Constants.EDIT_VEHICLE_INFO || globalVars.g_cur_task == Constants.ADD_VEHICLE_INFO){
      if(this.is_dirty)
        resultIntent.putExtra("is_dirty", "true");
      else
        resultIntent.putExtra("is_dirty", "false");
      if(this.vehNameResult != null)
    	resultIntent.putExtra("cur_veh_name", this.vehNameResult);
      if(this.vehMYResult != null)
    	resultIntent.putExtra("cur_veh_modelYear", this.vehMYResult);
      if(this.vehEngDispResult != null)
      	resultIntent.putExtra("cur_veh_engDisp", this.vehEngDispResult);
      if(globalVars.g_cur_task == Constants.EDIT_VEHICLE_INFO)
        setResult(Constants.BACK_FROM_VEHICLE_EDIT, resultIntent);
      else
        setResult(Constants.BACK_FROM_VEHICLE_ADD, resultIntent);
    }
    finish();
  }
  @Override 
  public void onUserLeaveHint(){ 
    super.onUserLeaveHint();
    put_in_background();
  }
  private void put_in_background(){
    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    Intent notificationIntent = new Intent(this, edit_item.class);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // FLAG_UPDATE_CURRENT reuses any existing PendingIntent for this activity and updates its
    // extras.
    PendingIntent notifyIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    String msg = "edit option";
    Notification notifyDetails;
    // Notification.Builder exists only from API 11, so older systems use the legacy constructor
    // and setLatestEventInfo.
    if(Build.VERSION.SDK_INT < 11){
		notifyDetails = new Notification(R.drawable.ll_icon_android_lite, "LL lite running", System.currentTimeMillis());
		notifyDetails.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
		notifyDetails.setLatestEventInfo(this.getApplicationContext(), getResources().getString(R.string.app_name) + " running", msg, notifyIntent);
    }else{
    	Notification.Builder nb = new Notification.Builder(this);
    	nb.setContentTitle("LL lite running");
    	nb.setContentText(msg);
    	nb.setSmallIcon(R.drawable.ll_icon_android_lite_m);
    	nb.setContentIntent(notifyIntent);
    	notifyDetails = nb.build();
    }
    // Posting under the same id replaces any earlier notification from this screen, and onResume
    // cancels that id.
    mNotificationManager.notify(Constants.LL_NOTIFICATION_ID, notifyDetails);
 }
}
