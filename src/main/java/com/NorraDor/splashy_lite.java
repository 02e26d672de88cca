package com.NorraDor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

public class splashy_lite extends Activity {

	 private CountDownTimer splash_timer;

	 //show the splash for 3 seconds, then open the main view
	 @Override
	 protected void onCreate(Bundle savedInstanceState)
     {
           super.onCreate(savedInstanceState);
           
         getClass().getPackage().getName();

         
         // 3000 ms in total. The 1000 ms ticks do nothing, and only onFinish matters.
         splash_timer = new CountDownTimer(3000, 1000) {
             public void onTick(long millisUntilFinished) {
             }
             public void onFinish() {
         		Intent intent = new Intent(splashy_lite.this,main.class);
				startActivity(intent);
         		// Finishing the splash keeps Back on main from returning to it.
         		finish();            }
         }.start();
            
     }

	 // leaving the splash with Back ends it, so the timer opens no main screen afterwards
	 @Override
	 protected void onDestroy()
	 {
		 super.onDestroy();
		 splash_timer.cancel();
	 }
	
	
	 
}//end
