/*
 * Shows the help screen on top of LL_bare_nav. onCreate sets the title, the notification texts and
 * the version label, then loads the first help page as HTML into a WebView. onClick handles taps
 * on the segment tabs, whose tags hold their index: it highlights the tapped tab, dims the others,
 * and loads the matching page only when the index has changed. Both methods depend on consecutive
 * resource ids, with tabs counted from txtInfo and pages from HLP_CONNECT, so index i maps to base
 * + i.
 */
package com.NorraDor;

import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

public class  help extends LL_bare_nav {

	
	private static Constants _misConstants = Constants.getSingletonObject();
	private globalVars _misGlobals = globalVars.getSingletonObject();
	
	private int curSegIdx = 0;
	/**
	 * -1 never matches a tab index, so the first tap reloads the page, even on tab 0, which
	 * onCreate already shows.
	 */
	private int oldSegIdx = -1;
	/**
	 * Bounds the restyling loop, so tab ids run from txtInfo to txtInfo+5.
	 */
	private int NO_OF_SEGMENTS = 6;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); //call base-class for header stuff
       
        BASE_setMyTitle("Help NorraDor");
        BASE_set_notification_msgs("LL running",
        		                    "Help option",
        		                     R.drawable.ll_ico_nuevo, 
        		                     R.drawable.ll_ico_nuevo_m, 	
        		                     help.class ); 	
       	BASE_myTitleHideMenuButton();
       	
       	 getResources();
       	
       	 // put in the version string:
       	 TextView cur_version = (TextView)findViewById(R.id.cur_version);
         
         // Any failure here, such as a package lookup error, is swallowed and leaves the label
         // unchanged.
         try{
          String curVersion = "NorraDor ";
          
          // Only 0 and 1 add an edition word; any other value shows "NorraDor " plus the version
          // name.
          if (globalVars.g_curAppVersion==0){
          	curVersion = "NorraDor lite ";
          } else if (globalVars.g_curAppVersion==1){
          	curVersion = "NorraDor Mode6 ";
          }
          
          // With g_curAppVersion 1 this gives "NorraDor Mode6 " followed by the package's
          // versionName.
          String version = curVersion + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
          cur_version.setText(version);
          }catch (Exception e) {
          }
         Display display = getWindowManager().getDefaultDisplay(); 
         int screen_width = display.getWidth(); 
         
         String cur_html_text;
       	     cur_html_text = getResources().getString(R.string.HLP_CONNECT);
        
         WebView weby = (WebView) findViewById(R.id.quick_help);
         weby.getSettings().setJavaScriptEnabled(true);
         weby.loadData(cur_html_text, "text/html", null);	
         
    }

	@Override
	protected int getLayoutResourceId() {
		return R.layout.help;
	}
	
	public void onClick(View v) {
		String curSel = (String) v.getTag();
		
		// The tag must be a decimal string, or parseInt throws NumberFormatException.
		curSegIdx = Integer.parseInt(curSel);
		
		// set top segment
		v.setBackgroundResource(R.drawable.borde_cuadrao_solido);
		((TextView)v).setTextColor(0xFFFFFFFF);	 //hard-code white 
		
		// segment views have consecutive ids starting at txtInfo
		int curResId = R.id.txtInfo;
		int curWebId = R.string.HLP_CONNECT;
		View other_seg;
		// With curSegIdx 2, the views at txtInfo+0, +1, +3, +4 and +5 get the dimmed colour and
		// plain border.
		for (int i = 0; i < NO_OF_SEGMENTS; i++) {

			if (i != curSegIdx) {
				other_seg = findViewById(curResId+i);
				((TextView)other_seg).setTextColor(0xFFA3A396);
				other_seg.setBackgroundResource(R.drawable.borde_cuadrao);
			}
		}
		
		// now set the correct HTML into the browser window
		
		if (oldSegIdx != curSegIdx){
		 // Tab 3 loads the string resource at HLP_CONNECT+3.
		 String cur_html_text = getResources().getString(curWebId+curSegIdx);
		 WebView weby = (WebView) findViewById(R.id.quick_help);
         weby.loadData(cur_html_text, "text/html", null);
		}
		// Tapping the same tab again restyles the tabs but skips reloading the WebView.
		oldSegIdx = curSegIdx;
		

	}
}
