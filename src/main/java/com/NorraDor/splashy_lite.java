package com.NorraDor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

public class splashy_lite extends Activity {

	 //show the splash for 3 seconds, then open the main view
	 @Override
	 protected void onCreate(Bundle savedInstanceState)
     {
           super.onCreate(savedInstanceState);
           
         getClass().getPackage().getName();

         
         // 3000 ms in total. The 1000 ms ticks do nothing, and only onFinish matters.
         new CountDownTimer(3000, 1000) {
             public void onTick(long millisUntilFinished) {
             }
             public void onFinish() {
         		Intent intent = new Intent(splashy_lite.this,main.class);
				startActivity(intent);
         		// Finishing the splash keeps Back on main from returning to it.
         		finish();            }
         }.start();
            
     }
	
	
	 
}//end
