package com.NorraDor;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;

public class diags_n extends base_obd {

	/**
	 * Static and bound to the main looper, so every instance posts its UI updates to the UI
	 * thread.
	 */
	private static Handler guiHandler = new Handler(Looper.getMainLooper());
	protected TextView  cur_status;
	private TextView extraInfo;
	obd_module toolies = new obd_module(this);
	private float escala = globalVars.g_screen_density;
	private TextView spinnyTxt;
	
	@Override
	public void pop_help () {
		Dialog poppy = new Dialog(this,R.style.poppy_2);
		poppy.setContentView(R.layout.custom_dialog);
	    
	    String cur_html_text;
	    TextView title_lbl = (TextView) poppy.findViewById(R.id.poppy_title);
	    if (globalVars.g_cur_task == 1) {
	    	cur_html_text = getResources().getString(R.string.HLP_READ_DTC);
			title_lbl.setText("Read DTC(s)");
	    } else 	if (globalVars.g_cur_task == 6) {
	    	cur_html_text = getResources().getString(R.string.HLP_PENDING_FREEZE);
			title_lbl.setText("Pending/Freeze");
	    } else 	if (globalVars.g_cur_task == 11) {
	    	cur_html_text = getResources().getString(R.string.HLP_MISFIRE);
			title_lbl.setText("Misfire");
	    } else if (globalVars.g_cur_task == 9) {
	    	cur_html_text = getResources().getString(R.string.HLP_MODE6);
			title_lbl.setText("Mode 6");
	    }	else if (globalVars.g_cur_task == 16) {
	    	cur_html_text = getResources().getString(R.string.HLP_SENSOR_TESTS);
			title_lbl.setText("O2 sensor ");
	    }	else if (globalVars.g_cur_task == 7) {
	    	cur_html_text = getResources().getString(R.string.HLP_VEHICLE_INFO);
			title_lbl.setText("Veh. Info");
	    }	else {
	    	cur_html_text = getResources().getString(R.string.HLP_DIAGS);
			title_lbl.setText("Diags");
	    }
        // Not cancelable, so only the OK button closes the dialog.
        poppy.setCancelable(false);

 
		WebView cur_text = (WebView) poppy.findViewById(R.id.texty);
		cur_text.loadData(cur_html_text,"text/html",null);
		
		
		Button login = (Button) poppy.findViewById(R.id.ok_btn);
		login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
			  poppy.dismiss();
			}
		});
		poppy.show();
	
		
	}
	
	/**
	 * Replaces the adapter with an empty one, so the list shows no rows.
	 */
	private void clear_listView(ListView this_lv) {
		String[] empty_array = new String[0];
		ArrayAdapter<String> empty_adapter = new ArrayAdapter<>(this,R.layout.item_lv,empty_array);
		this_lv.setAdapter(empty_adapter);
		return;
	}
	
	@Override
	public void update_GUI(final int this_gui_idx, final Object this_val) {
	    final Object f_this_val = this_val;
	    final int f_this_gui_idx = this_gui_idx;
	    guiHandler.post(new Runnable() {
	        @Override
	        public void run() {
	            if (f_this_gui_idx == 701 ) {
	                cur_status.setText((String)f_this_val);
	            } else if (f_this_gui_idx == 711 ) {
                	extraInfo.setText((String)f_this_val);
	            } else if (f_this_gui_idx == 706) {
	                Toast.makeText(getApplicationContext(), (String)f_this_val, Toast.LENGTH_LONG).show();
	            }  else if (f_this_gui_idx == 705) {
	                toolies.myMsgBox((String) f_this_val,"OK");
	            }  else if (f_this_gui_idx == 710) {
	                spinnyTxt.setText((String)f_this_val);
	            } else if (f_this_gui_idx == 15) {
                    showProgressDialog((String)f_this_val);
                } else if (f_this_gui_idx == 13) {
                    updateProgressDialog((String)f_this_val);               	
                }                      
	        }
	    });
	}			

    /**
     * Shows a list of dtcItem rows and keeps the list it was given, not a copy. The context and
     * resource id arguments are not used.
     */
    private class DTCItemsAdapter extends BaseAdapter {

        private ArrayList<dtcItem> items;


        /**
         * Constructor
         * @param context
         * @param textViewResourceId
         * @param objects
         */
        public DTCItemsAdapter(Context context, int textViewResourceId,
                ArrayList<dtcItem> objects) {
            this.items = objects;
        }

        /**
         * Here's what the app invokes to compute the number of rows the ListView will 
         * have. Remember, the array can change dynamically as the app does things.
         */
        @Override    
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position.
            return i;
        }

        @SuppressWarnings("deprecation")
		@Override    
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_dtc_lv,null);
            }
            dtcItem curElt = items.get(position);
            // A null element leaves the recycled view's old contents in place.
            if (curElt != null) {
                TextView name  = (TextView) v.findViewById(R.id.dtc_code);
              
                TextView  desc = (TextView) v.findViewById(R.id.dtc_desc);
                TextView  type = (TextView) v.findViewById(R.id.dtc_type);
                ImageView  curVal = (ImageView) v.findViewById(R.id.checked);
                // These images are hidden on every bind, so recycled rows never show them.
                curVal.setVisibility(View.GONE);
                ImageView  curAvatar = (ImageView) v.findViewById(R.id.dtc_avatar);
                curAvatar.setVisibility(View.GONE);
                ImageView  curFlecha = (ImageView) v.findViewById(R.id.select_detail);
                curFlecha.setVisibility(View.GONE);
                name.setText(curElt.getDtcCode());
                desc.setText(curElt.getDtcDesc());
                type.setText(curElt.getDtcType());
              
            }

            return v;
        }
    }    
   
    /**
     * One trouble code row. checked has no effect on how DTCItemsAdapter draws it.
     */
    public class dtcItem {
    	
        private String dtc_code;
        private String dtcId;
        private boolean checked;
        private String dtc_desc;
        private String dtc_type;

        public dtcItem(String  dtcId,String dtc_code,String dtc_desc,String dtc_type, boolean checked) {
            this.dtc_code = dtc_code;
            this.dtcId = dtcId;
            this.checked = checked;
            this.dtc_desc = dtc_desc;
            this.dtc_type = dtc_type;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setDtcCode(String code){
            this.dtc_code = code;
        }
        
        /**
         * Sets dtcId.
         */
        public void setvehId(String dtcId){
            this.dtcId = dtcId;
        }
        
        public String getDtcCode(){
            return dtc_code;
        }
        
        public String getDtcDesc(){
            return dtc_desc;
        }

        public String getDtcType() {return  dtc_type;}
        
        public String getdtcId(){
            return dtcId;
        }
        
        public void toggle() {
            checked = !checked;
        }
    }      
    /**
     * One info row. info_main and info_xtra_data may hold "|"-separated fields that
     * infoItemsAdapter splits. In result modes info_xtra_data is min|value|max|units, where the
     * third field may be "max" or "min".
     */
    public class infoItem {
        private String info_top;
        private String info_main;
        private String info_bottom;
        private String info_xtra_data;
        private boolean checked;

        public infoItem(String info_top,String info_main,String info_bottom, String info_xtra,boolean checked) {
            this.info_top = info_top;
            this.info_main = info_main;
            this.info_bottom = info_bottom;
            this.info_xtra_data = info_xtra;
            this.checked = checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setInfoTop(String top){
            this.info_top = top;
        }
        public String getInfoTop(){
            return info_top;
        }

        public void setInfoMain(String main){
            this.info_main = main;
        }
        public String getInfoMain(){
            return info_main;
        }

        public String getInfoBottom(){
            return info_bottom;
        }

        public void setInfoBottom(String main){
            this.info_bottom = main;
        }

        public String getXtraData() {return info_xtra_data;}

        public void toggle() {
            checked = !checked;
        }
    }
    /**
     * Holds the caller's list and draws info rows. In modes 9, 11 and 16 it also renders the test
     * result and a gauge.
     */
    private class infoItemsAdapter extends BaseAdapter {

        private ArrayList<diags_n.infoItem> items;

        /**
         * Constructor
         * @param context
         * @param textViewResourceId
         * @param objects
         */
        public infoItemsAdapter(Context context, int textViewResourceId,
                                ArrayList<diags_n.infoItem> objects) {
            this.items = objects;
        }

        /**
         * Here's what the app invokes to compute the number of rows the ListView will 
         * have. Remember, the array can change dynamically as the app does things.
         */
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Modes 9, 11 and 16 inflate the layout with the result WebView and the gauge. The
                // choice is made only when a new view is inflated.
                if ((globalVars.g_cur_mode == 9) ||
                    (globalVars.g_cur_mode == 11)  ||
                    (globalVars.g_cur_mode == 16)) {
                    v = vi.inflate(R.layout.item_lv_info_mode6,null);
                } else
                    v = vi.inflate(R.layout.item_lv_info,null);
            }
            infoItem curElt = items.get(position);
            if (curElt != null) {

                TextView topInfo = (TextView) v.findViewById(R.id.dtc_type);
                TextView mainInfo  = (TextView) v.findViewById(R.id.dtc_code);
                // The first "|" field is the shown value. A second field containing "FAILED" turns
                // the result red and picks the failure icon.
                String[] main_items = curElt.info_main.split("\\|");
                TextView  bottomInfo = (TextView) v.findViewById(R.id.dtc_description);
                TextView explain_marker = (TextView) v.findViewById(R.id.explain_marker);
                TableRow  topInfo_tr = (TableRow) v.findViewById(R.id.dtc_type_back);
                // This row may be missing from the inflated layout, so skip it when it is null.
                if (null != topInfo_tr ) {
                    // A top text of exactly "INVISIBLE" hides the whole top row.
                    if (curElt.info_top.equals("INVISIBLE")) {
                        topInfo_tr.setVisibility(View.GONE);
                    }
                    else
                        topInfo_tr.setVisibility(View.VISIBLE);
                }

                topInfo.setText(curElt.info_top);
                mainInfo.setText( main_items[0]);

                bottomInfo.setText(curElt.info_bottom);
                if ((globalVars.g_cur_mode == 9) || (globalVars.g_cur_mode == 11) ||
                    (globalVars.g_cur_mode == 16)) {
                    WebView mode6Info = (WebView) v.findViewById(R.id.mode6_info);
                    String xtra_data = curElt.info_xtra_data;
                    String[] results = xtra_data.split("\\|");
                    if (results.length > 0) {
                        // An empty top text hides the label in result modes.
                        if (curElt.info_top.equals("")) {
                            topInfo.setVisibility(View.GONE);
                        } else
                            topInfo.setVisibility(View.VISIBLE);
                        try {

                            topInfo.setText(curElt.info_top);
                            boolean non_can_max = false;
                            // A third field of "max" or "min" means only one limit was sent, in
                            // results[0]. max is then set to min, so the gauge uses its
                            // single-limit path and the colour uses the one-sided rules. Fewer
                            // than three fields throws here and is caught below.
                            boolean non_can = 	(results[2].equals("max") || results[2].equals("min"));
                            double min = toolies.myParseDouble (results[0].trim());
                            double val = toolies.myParseDouble (results[1].trim());
                            double max;
                            if (non_can)
                            {
                                max = min;
                                non_can_max = results[2].equals("max");
                                // non_can_max indicates that we have a max. We have to use the max val (min) to calculate the gauge position.
                            } else
                                max = toolies.myParseDouble (results[2].trim());

                            bottomInfo.setVisibility(View.GONE);
                            mode6Info.setVisibility(View.VISIBLE);
                            String testy;
                            ImageView curMarker = (ImageView) v.findViewById(R.id.pass_fail_chk);
                            String curColor = "#3ddf00";
                            if (main_items.length > 1) {
                                if (main_items[1].indexOf("FAILED") != -1 ) {
                                    curColor = "red";
                                    Bitmap this_pic = BitmapFactory.decodeResource( getResources(), R.drawable.not_ok);
                                    curMarker.setImageBitmap(this_pic);
                                } else {
                                    Bitmap this_pic = BitmapFactory.decodeResource( getResources(),R.drawable.ok_picy);
                                    curMarker.setImageBitmap(this_pic);
                                }
                            }
                            String units = "N/A";
                            if (results.length > 3)
                                units = results[3];
                            if (non_can)  {
                                testy = getResources().getString(R.string.LL_MODE6_RESULT,
                                        curColor,
                                        toolies.myFormat_4_screen (val),
                                        "",
                                        units,
                                        "");
                            } else {
                                testy = getResources().getString(R.string.LL_MODE6_RESULT,
                                        curColor,
                                        toolies.myFormat_4_screen(val),
                                        toolies.myFormat_4_screen(max),
                                        units,
                                        toolies.myFormat_4_screen(min));
                            }
                            // Alpha is zero here, so the WebView background is transparent.
                            mode6Info.setBackgroundColor(0x000000);
                            mode6Info.loadDataWithBaseURL(null, testy, "text/html", "UTF-8", null);
                            // The rendered HTML replaces info_bottom, so later reads of
                            // getInfoBottom return the formatted result, not the raw text.
                            curElt.info_bottom = testy;
                            // escala is the screen density, so the gauge spans 10 to 110 density
                            // units in pixels. The axis is at 20, ticks reach 25, labels sit at 16
                            // and the bar is drawn from 25 to 32.
                            int start_x = (int) (10.0f * escala);
                            int end_x = (int) (110.0f * escala);
                            double cur_gauge_val = start_x;
                            // Min maps to the Min tick and max to the Max tick, leaving a quarter
                            // of the width on each side. With escala 1, min 10 and max 20: start
                            // 10, width 100, and val 15 gives 10 + (15 - 5) * 100 / 20 = 60, the
                            // midpoint. With a single limit, val equal to min lands on the centre
                            // "Val" tick.
                            if (max == min)
                                cur_gauge_val += (((end_x - start_x) / (2 * min))) * val;    // straight line logic
                            else
                                cur_gauge_val += (val - (min - ((max - min) / 2))) * ((end_x - start_x)/(2.0* (max - min)));
                            // Clamp so values far out of range still draw within the gauge.
                            if (cur_gauge_val > end_x) // reached max
                                cur_gauge_val = end_x;
                            if (cur_gauge_val < start_x) // reached min
                                cur_gauge_val = start_x;
                            ImageView curGauge = (ImageView) v.findViewById(R.id.mode6_range);
                            Paint my_paint = new Paint();
                            my_paint.setColor(0xFFFFFFFF);
                            my_paint.setTextSize(12 * escala);
                            Bitmap picy2 = BitmapFactory.decodeResource(getResources(), R.drawable.mode6_range);
                            Bitmap outy = Bitmap.createBitmap(picy2.getWidth(), picy2.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas my_canvas = new Canvas(outy);
                            Rect rect_base = new Rect(0, 0, picy2.getWidth(), picy2.getHeight());
                            my_canvas.drawBitmap(picy2, rect_base, rect_base, null);
                            my_canvas.drawLine(start_x, 20 * escala, end_x, 20 * escala, my_paint);
                            // Integer division, so with escala 1 the five ticks are 25 px apart
                            // starting at start_x.
                            int range_step = (end_x - start_x) / 4;
                            for (int i = 0; i <= 4; i++) {
                                my_canvas.drawLine(i * range_step + (10 * escala), 20 * escala, i * range_step + (10 * escala), 25 * escala, my_paint);
                                if (max == min) {
                                    if (i == 2) {
                                        my_canvas.drawText("Val", i * range_step + (10 * escala) - (5 * escala), 16 * escala, my_paint);
                                    }
                                } else {
                                    if (i == 1) {
                                        my_canvas.drawText("Min", i * range_step + (10 * escala) - (5 * escala), 16 * escala, my_paint);
                                    } else if (i == 3) {
                                        my_canvas.drawText("Max", i * range_step + (10 * escala) - (5 * escala), 16 * escala, my_paint);
                                    }
                                }
                            }
                            // Nudge the bar 2 px past the Max or Min tick when val is beyond that
                            // limit but would end within 2 px of it, so the crossing stays
                            // visible.
                            if ((val > max) && (((cur_gauge_val-(start_x + (range_step*3)))<2.0)))
                                cur_gauge_val += 2.0;
                            else if ((val > min) && ((cur_gauge_val-(start_x + range_step)) < 2.0)) {
                                cur_gauge_val+=2.0; // just slightly
                            }
                            // Misfire is mode 11. A two-limit test counts as CAN data.
                            my_paint =  work_out_bar_color(val,max,min,!non_can,non_can_max,(globalVars.g_cur_mode == 11));
                            my_canvas.drawRect(start_x, 25 * escala, (float) cur_gauge_val, 32 * escala, my_paint);
                            curGauge.setImageBitmap(outy);
                            curGauge.invalidate();
                        } catch (Exception e) {
                            Log.d("NorraDor_prod:Diags", "getView(adapter):mode6" + curElt.info_main);
                        }
                        if (globalVars.g_cur_mode != 16 )
                            explain_marker.setVisibility(View.GONE);
                        else
                            explain_marker.setVisibility(View.VISIBLE);
                    }
                } else  {
                    ImageView  curGauge = (ImageView) v.findViewById(R.id.mode6_range);
                    curGauge.setVisibility(View.GONE);
                    // Only the supported-PIDs entry shows the hint marker outside result modes.
                    if (curElt.info_top.equals("PIDS Supported:"))
                        explain_marker.setVisibility(View.VISIBLE);  // to show the hint
                    else
                        explain_marker.setVisibility(View.GONE);
                }

                // Checked rows show the bottom text in orange.
                if (curElt.checked)
                    bottomInfo.setTextColor(0xFFFF4000);
                else {
                    mainInfo.setTextColor (Color.WHITE);
                    bottomInfo.setTextColor (0xFFAFC8C7);
                }
            }

            return v;
        }
        /**
         * Picks the gauge bar colour: red outside the limits, yellow inside the marginal band if
         * that setting is on, green otherwise. is_CAN is true only when both limits are present.
         */
        private Paint work_out_bar_color(double this_val,double max,double min,boolean is_CAN,boolean non_can_max,boolean is_misfire) {
            Paint my_paint  = new Paint();
            my_paint.setColor(Color.RED);
            double mode6_threshold = 0.25;
            boolean show_marginal_pass;
            SharedPreferences ll_preferences = getSharedPreferences("NorraDor_settings", MODE_PRIVATE);
            show_marginal_pass  = (ll_preferences.getInt("Mode6_marginal_pass",0)==1) && !is_misfire ;
            if (show_marginal_pass)
                mode6_threshold = Integer.parseInt(ll_preferences.getString("Mode6_marginal_threshold", "25")) / 100.0;
            if (is_misfire) {
                // For misfire the threshold is an absolute count above min, not a fraction. The
                // default is 50 and the setting is used without dividing by 100.
                mode6_threshold = 50.0;
                show_marginal_pass = (ll_preferences.getInt("Misfire_marginal_pass",0)==1) && is_misfire ;
                if (show_marginal_pass)
                    mode6_threshold = Integer.parseInt(ll_preferences.getString("Misfire_marginal_threshold", "25"));
            }
            if (!is_CAN)  {
                // if nc && max then must lower than boundary
                if (non_can_max) {
                    // One-sided max, threshold 0.25, max 20: above 20 is red, above 15 is yellow.
                    if (this_val > max)
                        my_paint.setColor(Color.RED);
                    else if ((show_marginal_pass) && (this_val > ((1.0 - mode6_threshold) * max)))
                        my_paint.setColor(Color.YELLOW);
                    else
                        my_paint.setColor(Color.GREEN);
                } else  {   // min is valid
                    // One-sided min, threshold 0.25, min 10: below 10 is red, below 12.5 is
                    // yellow.
                    if (this_val <  min)
                        my_paint.setColor(Color.RED);
                    else if ((show_marginal_pass) && (this_val < ((1.0 + mode6_threshold) * min)))
                        my_paint.setColor(Color.YELLOW);
                    else
                        my_paint.setColor(Color.GREEN);
                }
            } else { // is CAN so has max,min
                double range = max - min;
                // Equal limits would give a zero range, so max is used as the range instead.
                if (max == min)
                    range = max;
                if (is_misfire) {
                    // misfire data: the marginal band is measured from min
                    if ((this_val < min) || (this_val > max))
                        my_paint.setColor(Color.RED);
                    else if ((show_marginal_pass) && (this_val > (min + mode6_threshold)))
                        my_paint.setColor(Color.YELLOW);
                    else
                        my_paint.setColor(Color.GREEN);
                }  else {
                    // Yellow within threshold times range of either limit. With min 10, max 20 and
                    // 0.25, that is below 12.5 or above 17.5.
                    if ((this_val > max) || (this_val < min))
                        my_paint.setColor(Color.RED);
                    else if ((show_marginal_pass) && ((this_val < (min + (range * mode6_threshold))) || (this_val > max - (range * mode6_threshold))))
                        my_paint.setColor(Color.YELLOW);
                    else
                        my_paint.setColor(Color.GREEN);
                }
            }
            return my_paint;
        }
    }


}
