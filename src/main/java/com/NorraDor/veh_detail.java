/*
 * Shows a form for one vehicle's name, model year and engine displacement with an avatar picture,
 * and saves it through globalVars.sql_h. onCreate picks add or edit mode from the "cur_mode" extra
 * and, in edit mode, loads the stored row into the form. The done button runs handle_edit_done,
 * which checks the name, calls work_save_vehicle and closes the screen. work_save_vehicle calls
 * save_vehicle to insert or update the row, records the outcome in globalVars for the calling
 * screen, and stores the avatar if a new one was picked.
 */
package com.NorraDor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.Vector;

public class veh_detail extends LL_bare_nav {
	
	ImageView avatarImageView;
	/**
	 * Static, so every instance shares it, and set_cur_mode or set_cur_vehicle can change it;
	 * onCreate overwrites it, so a value set before the screen starts does not survive.
	 */
	static int    cur_mode;
	private static final int ADD_VEHICLE                 = 101;
	private static final int LOAD_VEHICLE                = 100;
	private static final int EDIT_VEHICLE       				 = 102;
	private static globalVars       _misGlobals         = globalVars.getSingletonObject();
	private static Constants         _misConstants       = Constants.getSingletonObject();
	/**
	 * -1 means no vehicle; set_cur_vehicle treats it as add mode.
	 */
	static int cur_vehicleID  = -1;
	private EditText this_name;
	private EditText this_model_year;
	private TextView this_label;
	private EditText this_eng_disp;
	private EditText this_no_of_loops;
	private               String this_str;
	boolean is_obd_screen = false;
	Activity myTabs = this.getParent();
	boolean isDirty =false;
	/**
	 * Only when this is true does work_save_vehicle write the picture to the database.
	 */
	private boolean avatar_changed = false;
	String  orig_name = "";
	String  orig_weight = "";
	String  orig_nick = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		
		BASE_setMyTitle("Add vehicle");
		
		// A missing extras bundle or a null "title" throws here and is ignored, so the "Add
		// vehicle" title stays.
		try {
				Bundle bundle = this.getIntent().getExtras();
				this_str = bundle.getString("title");
			  if(this_str.length() > 0)
			  {
				  BASE_setMyTitle(this_str);
				}
		}
		catch (Exception e) {
		}
		
		BASE_myTitleHideMenuButton();
		
		BASE_set_notification_msgs("LL lite running","Add/Edit veh option",R.drawable.ll_icon_android_lite, R.drawable.ll_icon_android_lite_m,veh_detail.class);
		
		// These fields must be bound before load_a_vehicle runs, because it writes the stored
		// values into them.
		this_name    = (EditText)findViewById(R.id.editName);
		this_model_year = (EditText)findViewById(R.id.editModelYear);
		this_eng_disp = (EditText)findViewById(R.id.editEngDisp);
		
		isDirty = false;
		
		// Edit is the default when no "cur_mode" extra arrives. cur_vehicleID is static, so it
		// then keeps whatever value set_cur_vehicle or an earlier screen left in it.
		cur_mode = EDIT_VEHICLE;

		avatarImageView = ((ImageView)findViewById(R.id.veh_avatar));
		
		// long press lets the user pick a cropped picture from the gallery
		avatarImageView.setOnLongClickListener (new View.OnLongClickListener() {
      public boolean onLongClick(View inView) {
        // The extras ask the picker for a square 200 by 200 crop returned as a bitmap; the answer
        // comes back through onActivityResult under BACK_FROM_PICK_AVATAR.
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("return-data", true);
        veh_detail.this.startActivityForResult(Intent.createChooser(intent, veh_detail.this.getResources().getString(R.string.lbl_select_pic_use_gallery)), Constants.BACK_FROM_PICK_AVATAR); 	
   		  return true;
   		}
			
		});
		
		// The extra is "Edit|<id>" in edit mode, e.g. "Edit|7" splits into "Edit" and "7", loads
		// vehicle 7 and sets cur_vehicleID to 7; any value without "Edit" means add.
		if(getIntent().hasExtra("cur_mode")) {
			String cur_mode_tmp = getIntent().getExtras().getString("cur_mode");
				
				if(cur_mode_tmp.indexOf("Edit") != -1) {
				  BASE_setMyTitle("Edit vehicle");
				  cur_mode = EDIT_VEHICLE;	
					
				  String tokens[] = cur_mode_tmp.split("\\|");
				  load_a_vehicle(Integer.parseInt(tokens[1]));
				  cur_vehicleID=Integer.parseInt(tokens[1]);
				}
				else {
					BASE_setMyTitle("Add vehicle");
				  cur_mode = ADD_VEHICLE;
				}
		}
	  Button cancelButton = (Button) findViewById(R.id.done_btn);
	  cancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
      	 // In add mode the button only shows a not-available message and saves nothing.
      	 if(cur_mode == ADD_VEHICLE)
         { 
          Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_not_avail_4_lite), Toast.LENGTH_SHORT).show();
         }
         else
         {
        	 handle_edit_done();
         }
      }
    });
	}
	
	@Override
	protected int getLayoutResourceId() {
	  return R.layout.veh_detail;
	}

	/**
	 * Blocks a name that is empty after trimming, e.g. "   ". In add mode it asks whether the new
	 * vehicle becomes current; in edit mode it keeps the vehicle current only if it already was.
	 */
	private void handle_edit_done() {
  	boolean make_cur = false;
  	EditText name_edit;
  	name_edit = (EditText)findViewById(R.id.editName);
  	   if(name_edit.getText().toString().trim().equals("")) {
  	      Toast.makeText(getApplicationContext(), getResources().getString(R.string.TOAST_NAME_CANNOT_BLANK), Toast.LENGTH_SHORT).show();
  	   }
  	   else {
  	   	if(cur_mode == ADD_VEHICLE) {
  	      AlertDialog.Builder builder = new AlertDialog.Builder(this);
  	      builder.setMessage(getResources().getString(R.string.DLG_MAKE_CUR_PATIENT))
  	          .setCancelable(false)
  	          .setPositiveButton(getResources().getString(R.string.YES_lbl), new DialogInterface.OnClickListener() {
  	          public void onClick(DialogInterface dialog, int id) {
  	            work_save_vehicle(true);
  	          	dialog.cancel(); 
  	          	finish();
  	          	// This runs after work_save_vehicle, so choosing Yes reports 23 in place of the 22
  	          	// that a successful add sets.
  	          	globalVars.g_cur_val_back = Constants.BACK_FROM_VEHICLE_ADD_MAKE_CUR;
  	          }
  	      }).setNegativeButton("No", new DialogInterface.OnClickListener() {
  	          public void onClick(DialogInterface dialog, int id) {
  	          	work_save_vehicle(false);	
  	            dialog.cancel();
  	            finish();
  	          }
  	      });
  	      AlertDialog alert = builder.create();
          alert.show();
  	   	}
  	   	else {
  	   		// On a successful edit, save_vehicle returns cur_vehicleID, so g_cur_veh_id keeps the
  	   		// same value.
  	   		if(globalVars.g_cur_veh_id == cur_vehicleID)
  	   		  make_cur = true;
  	   		
  	   	  work_save_vehicle(make_cur);
  	   	  // The screen closes whether or not the save worked; a failure only leaves a toast
  	   	  // behind.
  	   	  finish();	
  	   	}
  	   }
  }

	/**
	 * A positive result is the saved vehicle's id. The avatar is written after the row exists,
	 * because it is keyed by that id. SAVE_CANCEL and SAVE_EMPTY end silently; any other
	 * non-positive result shows a failure toast.
	 */
	private int work_save_vehicle(boolean make_cur) {
		int ret_val = save_vehicle();
		if(ret_val > 0) {
			if(make_cur)
				globalVars.g_cur_veh_id = ret_val;
			if(cur_mode == ADD_VEHICLE)
		   globalVars.g_cur_val_back = Constants.BACK_FROM_VEHICLE_ADD;
			else
				globalVars.g_cur_val_back = Constants.BACK_FROM_VEHICLE_EDIT;
		
			if(avatar_changed) {  
				// avatar_changed is set only right after setImageBitmap, and ImageView wraps a
				// bitmap in a BitmapDrawable, so this cast matches that case.
				Bitmap curAvatar = ((BitmapDrawable) avatarImageView.getDrawable()).getBitmap();
				globalVars.sql_h.do_update_vehicle_image(Integer.toString(ret_val), curAvatar, "");
			}
		}
		else {
			if(ret_val != Constants.SAVE_CANCEL &&
				 ret_val != Constants.SAVE_EMPTY)
		    Toast.makeText(getApplicationContext(), getResources().getString(R.string.TOAST_PROBLEM_SAVING_VEHICLE), Toast.LENGTH_SHORT).show();
		}
		return ret_val;
	}
	
	/**
	 * Only the avatar request is handled. data is null when the user leaves the picker, and
	 * handle_avatar_img checks for that.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  	super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
	    case Constants.BACK_FROM_PICK_AVATAR:
	      handle_avatar_img(data);
	      break;		    	
	  }
	}
	  
  private void handle_avatar_img(Intent data) {
	  if(data !=null) {
		  
	  	// Below API 11 the cropped bitmap arrives in the "data" extra; from API 11 on, the picture
	  	// is read from the returned content URI.
	  	if(Build.VERSION.SDK_INT < 11) {
			  Bundle extras = data.getExtras();
	
			  if (extras != null) {
			    // the cropped image comes back as an extra
			    Bitmap curAvatar = extras.getParcelable("data");
			    avatarImageView.setImageBitmap(curAvatar);
			    avatarImageView.invalidate();
			    avatar_changed = true;
				  isDirty = true;
			  }
		  }
		  else
		  { // newer versions return a content uri to read the image from
		  	if(data.getData() != null) {
	    	InputStream inputStream;
	    	try {
	    		inputStream = getContentResolver().openInputStream(data.getData()); 
					// decodeStream gives null for content it cannot decode; throwing sends that
					// case to the same toast as a read failure.
					Bitmap curAvatar = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
					if (curAvatar == null)
						throw new java.io.IOException("not a picture");
	      avatarImageView.setImageBitmap(curAvatar);
				avatar_changed = true;
				isDirty = true;
	    	}
	    	catch (Exception e) {
	    		Toast.makeText(getApplicationContext(), "Cannot read the picture", Toast.LENGTH_SHORT).show();
	    	}
		  	}
		  }
	  }
	}

	/**
	 * Leaving with back saves nothing and leaves the globalVars outcome as it was.
	 */
	public void onBackPressed() {
		super.onBackPressed();
  }
	
	/**
	 * Closes the screen without saving.
	 */
	private void executeDone() {
  	Intent i = new Intent(); 
	 finish();
	}
	
  /**
   * onCreate resets cur_mode, so this has effect only on code that reads it after onCreate.
   */
  public static void set_cur_mode(int this_mode)
  {
    cur_mode = this_mode;
  }
  
  /**
   * Any id other than -1 selects edit mode. The id itself survives onCreate; the mode does not.
   */
  public static void set_cur_vehicle(int this_id)
  {
  	cur_vehicleID = this_id;
  	cur_mode = veh_detail.EDIT_VEHICLE;
  	if(cur_vehicleID == -1)
	    cur_mode = veh_detail.ADD_VEHICLE;
  }
  
	/**
	 * Fills the form only when exactly one row matches. Index 1 is the name, 2 the model year and
	 * 3 the displacement. With zero or several rows the fields stay as the layout left them.
	 */
	void load_a_vehicle(int this_vehicleID) {
    String[] elts;
    Vector rs;
    setTitle("YaPL- Edit patient");
    rs = new Vector<String[]>();
    rs = globalVars.sql_h.pull_vehs_rows("VEH_ID = " + Integer.toString(this_vehicleID));
    if(rs.size() == 1)
    {
  		elts = (String[]) rs.elementAt(0);
  		this_name.setText(elts[1]);
    	this_model_year.setText(elts[2]);
    	this_eng_disp.setText(elts[3]);
    
    	// A vehicle without a stored picture gets the car_base drawable.
    	Bitmap avatar = globalVars.sql_h.pull_veh_image(" VEH_ID = " + Integer.toString(this_vehicleID));
    	if(avatar != null) {
    	  avatarImageView.setImageBitmap(avatar);
    	}
    	else {
    	  avatarImageView.setImageResource(R.drawable.car_base);	
    	}
    }
  	return;
	}
	
	/**
	 * Returns SAVE_EMPTY when all three fields are blank. A blank name with other fields filled
	 * gives SAVE_EDIT_FAILED. Add mode returns the id from the insert; edit mode returns
	 * cur_vehicleID if any update worked, else SAVE_CANCEL.
	 */
	int save_vehicle() {
		int ret_val = Constants.SAVE_CANCEL;
		EditText name_edit;
  	name_edit = (EditText)findViewById(R.id.editName);
  	EditText model_year_edit = (EditText)findViewById(R.id.editModelYear);
  	EditText eng_disp_edit = (EditText)findViewById(R.id.editEngDisp);
  	if(name_edit.getText().toString().trim().equals("") &&
  		 model_year_edit.getText().toString().trim().equals("") &&			
  		 eng_disp_edit.getText().toString().trim().equals("")
  		)
  	{
  		ret_val = Constants.SAVE_EMPTY;
    }
   else if(!name_edit.getText().toString().trim().equals("")) {
   	 	if(cur_mode == veh_detail.ADD_VEHICLE) {
   	 		// Only the name is trimmed here; e.g. " Van ", " 2010" stores "Van" and " 2010".
   	 		ret_val = globalVars.sql_h.insert_into_veh_tbl(name_edit.getText().toString().trim(), 
   	 		                                              model_year_edit.getText().toString(),
   	 		                                              eng_disp_edit.getText().toString()
   	 		                                             );
   	 	}
   	 	else {
   	 		// The updates are ORed together, so a single successful column update counts the whole
   	 		// edit as saved.
   	 		boolean success = false;
   	 		if (this_name.getText() != null) {
   	 			success |= globalVars.sql_h.do_update_vehicles("NAME",
   	 				this_name.getText().toString(),
					"  VEH_ID =" + Integer.toString(cur_vehicleID));   
   	 		}
   	 		
   	 		if (model_year_edit != null) {
   	 			success |= globalVars.sql_h.do_update_vehicles("MODEL_YEAR",
   	 				this_model_year.getText().toString(),
					" VEH_ID =" + Integer.toString(cur_vehicleID));   	 		
   	 		}
   	 		
   	 		if (eng_disp_edit != null) {
   	 			// The displacement field is stored in the ENG_VOL column.
   	 			success |= globalVars.sql_h.do_update_vehicles("ENG_VOL",
   	 				this_eng_disp.getText().toString(),
					" VEH_ID =" + Integer.toString(cur_vehicleID));   	 		
   	 		}
  	 		
   	 		if(success)
   	 			ret_val = cur_vehicleID;
   	 	}	
   }
  else {					  	
  	ret_val = Constants.SAVE_EDIT_FAILED;
  	// work_save_vehicle then adds its own failure toast, since SAVE_EDIT_FAILED is neither
  	// SAVE_CANCEL nor SAVE_EMPTY.
  	Toast.makeText(this, getResources().getString(R.string.TOAST_NAME_CANNOT_BLANK), Toast.LENGTH_LONG).show();
  }
  return ret_val;
  }
	
}
