/*
 * Text input dialog driven by intent extras: "title", "value" and its label "value_lbl" are read,
 * and a non-empty "Template" switches to a command form that shows the command row and, when
 * given, a second field ("2nd_parm" with "From_lbl" and "To_lbl") and a loop count
 * ("no_of_loops"). OK returns the edited strings under the same keys with RESULT_OK; Cancel and
 * back finish without setting a result.
 */
package com.NorraDor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class pop_4_txtInput extends Activity{

    private EditText this_value;    
    private EditText this_value2;    
    private EditText this_obdCmd;    
    private TextView this_label;
    private	String   this_str;
    private	EditText this_no_of_loops;
    
    /**
     * Set only when "Template" is non-empty; decides which extras executeDone returns.
     */
    boolean 	is_obd_screen = false;
	
 	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_4_txtinput);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,WindowManager.LayoutParams.FLAG_BLUR_BEHIND);  
       
        try{
          	this_str = getIntent().getExtras().getString("title");
        	// An empty or absent title keeps the activity's default title.
        	if (this_str.length() > 0){
        		setTitle(this_str);
        	}
        }catch(Exception e){	
        }
        
        try{
            this_value  = (EditText)findViewById(R.id.txtValue);
            this_value.setText(getIntent().getExtras().getString("value"));
            this_label  = (TextView)findViewById(R.id.input_lbl);
            this_label.setText(getIntent().getExtras().getString("value_lbl"));
        }catch(Exception e){	
        }
        
        // One try covers all three optional parts: a missing "Template" makes this_str null,
        // length() throws, and "2nd_parm" and "no_of_loops" are then never read.
        try{
           	this_str = getIntent().getExtras().getString("Template");
        	if (this_str.length() > 0){
        		is_obd_screen = true;
            	LinearLayout top_row = (LinearLayout) findViewById(R.id.top_row);
                top_row.setVisibility(View.VISIBLE);
            	
                this_obdCmd  = (EditText)findViewById(R.id.OBDCmd);
            	this_obdCmd.setText(this_str);
        	}
        	this_str = getIntent().getExtras().getString("2nd_parm");
        	if (this_str.length() > 0){
            	LinearLayout parm_two = (LinearLayout) findViewById(R.id.parm_two);
                parm_two.setVisibility(View.VISIBLE);
            	// With a second parameter, input_lbl is relabelled from "From_lbl", replacing the
            	// "value_lbl" text set above.
            	this_label  = (TextView)findViewById(R.id.input_lbl);
                this_label.setText(getIntent().getExtras().getString("From_lbl"));
                this_label  = (TextView)findViewById(R.id.input_lbl2);
                this_label.setText(getIntent().getExtras().getString("To_lbl"));
                this_value2  = (EditText)findViewById(R.id.txtValue2);
                this_value2.setText(this_str);
        	}
        	this_str = getIntent().getExtras().getString("no_of_loops");
        	if (this_str.length() > 0){
            	LinearLayout bottom_row = (LinearLayout) findViewById(R.id.bottom_row);
                bottom_row.setVisibility(View.VISIBLE);
                this_no_of_loops = (EditText)findViewById(R.id.txtNoOfLoops);
                this_no_of_loops.setText(this_str);
        	}
        	
        }catch(Exception e){	
        }
      

     // OK button 
	    final Button ok_button = (Button) findViewById(R.id.Ok_btn);
	    ok_button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            executeDone();
	        }
	    });    
	    
	    // Cancel button 
	    final Button cancel_button = (Button) findViewById(R.id.cancel_btn);
	    cancel_button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	finish();
	        }
	    });    
    }
    
    @Override
    public void onBackPressed(){
        // Default handling finishes with RESULT_CANCELED, the same outcome as Cancel.
        super.onBackPressed();
    }
    
    private	void
    executeDone(){
    	Intent resultIntent = new Intent();

    	// Plain mode returns only "value". Command mode also reads this_value2 and
    	// this_no_of_loops, which are assigned only when "2nd_parm" and "no_of_loops" were
    	// non-empty, so callers that pass "Template" must pass both.
    	if (!is_obd_screen){
        	resultIntent.putExtra("value", this_value.getText().toString());
       	    setResult(Activity.RESULT_OK, resultIntent);
    	}else{
        	resultIntent.putExtra("Template", this_obdCmd.getText().toString());
        	resultIntent.putExtra("value",    this_value.getText().toString());
        	resultIntent.putExtra("2nd_parm", this_value2.getText().toString());
        	resultIntent.putExtra("no_of_loops", this_no_of_loops.getText().toString());
       	    setResult(Activity.RESULT_OK, resultIntent);    		
    	}
        finish();
    }
}
