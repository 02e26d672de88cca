/*
 * Shows a title and body text passed as the intent extras "title" and "body", with a button that
 * copies the body to the clipboard. OK and the back key both close the screen through executeDone
 * with RESULT_OK.
 */
package com.NorraDor;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class pop_4_texty extends Activity{

    private TextView this_value;    
	private TextView this_body;
	private String   this_str;
    boolean 	is_obd_screen = false;
	private static Constants _misConstants = Constants.getSingletonObject();
	private globalVars _misGlobals = globalVars.getSingletonObject();

 	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pop_4_texty);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,WindowManager.LayoutParams.FLAG_BLUR_BEHIND);  
       
        // getExtras returns null without extras and getString returns null for a missing key; the
        // resulting NullPointerException is swallowed, leaving the layout's own text. An empty
        // title is also left unchanged.
        try{
          	this_str = getIntent().getExtras().getString("title");
        	if (this_str.length() > 0){
            	TextView title_lbl = (TextView) findViewById(R.id.poppy_title);
        		title_lbl.setText(this_str);
        	}
        }catch(Exception e){	
        }
        
        try{
            this_body  = (TextView)findViewById(R.id.body);
            this_body.setText(getIntent().getExtras().getString("body"));
        }catch(Exception e){	
        }
	    
     // Copy to clipboard button 
	    final Button copyLog_button = (Button) findViewById(R.id.toClipBrd);
	    copyLog_button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	TextView body = (TextView) findViewById(R.id.body);
	        	// getText is cast to String, so the body must hold plain text.
	        	String   logText = (String) body.getText();
	        	// API 11 and later use ClipData with the label "label"; older releases use the
	        	// text-only android.text.ClipboardManager.
	        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	        		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
	        		android.content.ClipData clip = android.content.ClipData.newPlainText("label", logText);
	        		clipboard.setPrimaryClip(clip);
	        	} else {
	        		android.text.ClipboardManager   clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	        		clipboard.setText(logText); 
	        	}
	        }
	    });
     // OK button 
	    final Button ok_button = (Button) findViewById(R.id.Ok_btn);
	    ok_button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            executeDone();
	        }
	    });           
    }
    
   
    @Override
    public void onBackPressed(){
        executeDone();
    }
    
    private	void
    executeDone(){
		Intent resultIntent = new Intent();
    	// Records in the shared globalVars that control is coming back from this screen; the
    	// result intent itself carries no extras.
    	globalVars.g_cur_val_back = Constants.BACK_FROM_LOG_OPTION;
   	    setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
}
