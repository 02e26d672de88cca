/*
 * Shows misfire statistics per cylinder for the current vehicle in a full-screen activity: a pie
 * chart and list built from the raw record string passed in the launch intent, and a line chart of
 * every stored misfire log. work_out_misfire_stat is the hub; it parses the intent string with
 * pull_misfire_from_log, hands the pairs to draw_the_piechart_and_load_list, then reads the
 * vehicle's logs through the shared globals, parses each one the same way and feeds one row per
 * log to drawChart. The Count and EWMA buttons rerun it with a flag choosing which value is read
 * from each record. Tapping a list row redraws the chart for one cylinder from the fields the last
 * run filled (cur_data, cur_labels, plot_only_this, no_of_cyls). When the user leaves through
 * onUserLeaveHint, a notification is posted that reopens this screen.
 */
package com.NorraDor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Vector;

public class misfire_stats extends Activity {
	private globalVars _misGlobals = globalVars.getSingletonObject();
	private static Constants _misConstants = Constants.getSingletonObject();
	/**
	 * Supplies myParseDouble and get_ceiling_or_floor for the parsing and scaling below.
	 */
	obd_module toolies = new obd_module(this);
	/**
	 * Once set from a stored log it is never reset, so later Count/EWMA reruns reuse that count;
	 * without logs it is reassigned from the intent data on each run.
	 */
	int no_of_cyls = 0;
	public drawChart myChart;
	/**
	 * One String[] row per stored log holding that log's value for each cylinder, oldest log
	 * first.
	 */
	Vector cur_data;
	/**
	 * One String[] per cylinder; index 0 is the label text and index 2 is the upper value derived
	 * from the largest count.
	 */
	Vector cur_labels;
	/**
	 * 1 marks a cylinder to plot and 0 hides it; all ones after a run, a single 1 after a list
	 * tap.
	 */
	int plot_only_this[];
	/**
	 * Becomes true once any stored log has a first data line and stays true for the life of the
	 * activity.
	 */
	boolean cur_veh_has_data = false;
	ImageView drawing_img_area;
	/**
	 * Screen density factor from the globals, used to turn dp sizes into pixels.
	 */
	private float escala = globalVars.g_screen_density;
	ImageView countButton;
	ImageView ewmaButton;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this has to stay ahead of
		// the layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE); getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
														WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.misfire_stats);
		
		countButton = (ImageView) this.findViewById(R.id.misfire_count);
		ewmaButton = (ImageView) this.findViewById(R.id.misfire_ewma);
		
		// Returning true consumes the whole gesture while only ACTION_DOWN acts, so one press
		// switches the mode once and not again on release.
		countButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_DOWN) { // Evento ON
					draw_button("countButton", "Count", true, countButton);
					draw_button("ewmaButton", "EWMA", false, ewmaButton);
					work_out_misfire_stat(false);
	            }
	            return true;
			}
		});
		
		ewmaButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_DOWN) { // Evento ON
					draw_button("countButton", "Count", false, countButton);
					draw_button("ewmaButton", "EWMA", true, ewmaButton);
					work_out_misfire_stat(true);
	            }
	            return true;
			}
		});
		
		// Initial state shows Count selected, matching the false flag passed to the first run
		// below.
		draw_button("countButton", "count", true, countButton);
		draw_button("ewmaButton", "EWMA", false, ewmaButton);
		
		work_out_misfire_stat(false);
		
		// Locks whichever orientation the display already has, so turning the device does not
		// rotate the layout.
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		int height = display.getHeight();
		if (height > width) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		final ListView lv_cyls = (ListView) findViewById(R.id.cylindersListView);
		lv_cyls.setOnItemClickListener(new OnItemClickListener() {
			                @Override
			                public void onItemClick(AdapterView<?> list, View v, int pos, long id) {
			                	misfireItem itemAtPosition = (misfireItem) lv_cyls.getItemAtPosition(pos);
			                	// Without stored logs cur_data is empty, so taps are ignored.
			                	if (cur_veh_has_data) {
				    				// Makes plot_only_this hold a single 1 at the tapped row, e.g.
				    				// pos 2 with four cylinders gives {0,0,1,0}, and relabels that
				    				// cylinder Cyl#3; the row position is taken directly as the
				    				// cylinder index.
				    				for(int k = 0; k < no_of_cyls; k++) {
				    					if (k != pos) {
				    						plot_only_this[k] = 0;
				    					} else {
				    						plot_only_this[k] = 1;
				    						Object curElt = cur_labels.elementAt(k);
				    						String cur_elt_array[] = (String[]) curElt;
				    						cur_elt_array[0] = "Cyl#" + Integer.toString(k+1);
				    						cur_labels.setElementAt(cur_elt_array,k);
				    					}
				    				}
				    				myChart.draw_only_this_idx = pos;
				    				// The background is cleared before grid and series are drawn
				    				// again onto the same finalCanvas, so the previous plot does
				    				// not show through.
				    				myChart.draw_empty_background(myChart.finalCanvas);
						        	myChart.draw_the_grid(myChart.finalCanvas,cur_labels);
						        	myChart.plot_array_list_generic(myChart.finalCanvas, cur_data, cur_labels, "testy wacky now", plot_only_this);
						        	drawing_img_area.setImageBitmap(myChart.finalBitmap);
						        	drawing_img_area.invalidate();
			                	}
			                }
		});
	}
	
	void work_out_misfire_stat(boolean for_ewma) {
		// A launch without extras, as from the notification intent, yields an empty string, which
		// parses to no entries and gives the all-zero pie.
		String cur_CAN_data = (this.getIntent().getExtras() == null) ? "" : this.getIntent().getExtras().getString("cur_CAN_raw_data");
		TextView pieHeaderTxt = (TextView) findViewById(R.id.pie_title);
		
		if (for_ewma) {
			pieHeaderTxt.setText("  " + getResources().getString(R.string.lbl_misfires_ewma));
		} else {
			pieHeaderTxt.setText("  " + getResources().getString(R.string.lbl_misfires_last_current));
		}
		Vector this_data = new Vector();
		this_data = pull_misfire_from_log(cur_CAN_data, for_ewma);
		draw_the_piechart_and_load_list(this_data);
		
		drawing_img_area = (ImageView) this.findViewById(R.id.cyl_chart);
		Display display = getWindowManager().getDefaultDisplay();	
		int width = display.getWidth();
		int height = display.getHeight();
		if (height > width) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// Chart size depends on the width in density-independent pixels: more than 600 gets
			// the large chart.
			if ((width / escala) > 600) {
				myChart = new drawChart(this,0, 0, 350, 250);
			} else {
				myChart = new drawChart(this,0, 0, 160, 120);
			}
		} else {
			// Same 600 dp threshold as in portrait; e.g. 1280 px at density 2.0 is 640 dp and
			// takes the 720 by 350 chart, while 1200 px at 2.0 is exactly 600 and gets the small
			// one.
			if ((width / escala) > 600) {
				// Tablet or big screen
				myChart = new drawChart(this, 0, 0, 720, 350);
			} else {
				// Regular screen
				myChart = new drawChart(this, 0, 0, 420, 110);
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		myChart.drawChartShade = true;
		cur_labels = new Vector();
        Vector row_data = new Vector();
        Vector these_logs = new Vector();
        // Reads every Misfire log of the current vehicle in ascending time_stamp order, so
        // cur_data rows come out oldest first.
        these_logs = _misGlobals.sql_h.pull_logs_rows("  VEH_ID = "
					+ Integer.toString(_misGlobals.g_cur_veh_id)
					+ " AND LOG_TYPE='Misfire' ORDER By time_stamp  ASC");
        // Rebuilt on each run, like cur_labels above, so switching mode does not stack rows from
        // the previous run.
        cur_data = new Vector();
        if (these_logs.size() > 0) {
        	Vector cur_log_data = new Vector();
        	double max_misfire_count = 0;
        	boolean cur_labels_preped = false;
        	for(int i=0; i < these_logs.size(); i++){
	        	Object curElt = these_logs.elementAt(i);
				String cur_elt_array[] = (String[]) curElt;
				cur_log_data = _misGlobals.sql_h.pull_data_log_rows("  LOG_ID = "
						+ cur_elt_array[0] + " AND LINE_NUMBER=1 ");
				if (cur_log_data.size() > 0) {
					cur_veh_has_data = true;
					curElt = cur_log_data.elementAt(0);
					String cur_elt_array2[] = (String[]) curElt;
					Vector cur_misfire_set = new Vector();
					cur_misfire_set = pull_misfire_from_log(cur_elt_array2[1], for_ewma);
					// The first log with data fixes the cylinder count; every later log must parse
					// to at least that many entries, or elementAt throws.
					if (no_of_cyls == 0) {
						no_of_cyls = cur_misfire_set.size();
					}
					String[] cur_misfire_data = new String[no_of_cyls];
					
					for (int j=0; j < no_of_cyls; j++) {
						Object curElt3 = cur_misfire_set.elementAt(j);
						String cur_elt_array3[] = (String[]) curElt3;
						// Keeps only the text before the first space, so a value such as "7 x"
						// becomes "7" before parsing.
						int idx=cur_elt_array3[0].indexOf(" ");
						if(idx != -1){
							cur_elt_array3[0] = cur_elt_array3[0].substring(0,idx);
						}
						if (max_misfire_count < toolies.myParseDouble(cur_elt_array3[0])) {
							max_misfire_count = toolies.myParseDouble(cur_elt_array3[0]);
						}
						// Labels are added only while handling the first log with data, giving
						// exactly one label per cylinder.
						if (!cur_labels_preped) {
							String cur_item_labels[] = { "All Cylinders", "counts", "0", "0" };
							cur_labels.add(cur_item_labels);
						}
						cur_misfire_data[j] = cur_elt_array3[0];
					}
					cur_labels_preped = true;
					cur_data.add(cur_misfire_data);
				}
        	}
        	plot_only_this = new int[no_of_cyls];

        	if (cur_labels.size() > 0) {
				for(int k = 0; k < no_of_cyls; k++) {
					plot_only_this[k] = 1;
					Object curElt = cur_labels.elementAt(k);
					String cur_elt_array[] = (String[]) curElt;
					
					// Upper value comes from the largest count over all logs and cylinders: 3
					// gives 5.0, 7 gives 10.0, and anything above 10 goes through
					// get_ceiling_or_floor.
					if (max_misfire_count <= 5) {
						cur_elt_array[2] = "5.0";
					} else if (max_misfire_count <= 10) {
						cur_elt_array[2] = "10.0";
					} else {
						cur_elt_array[2] = Double.toString(toolies.get_ceiling_or_floor(max_misfire_count, true));
					}
					cur_labels.setElementAt(cur_elt_array,k);
				}
			} // if (cur_labels.size() > 0) 
        }
		// With no stored data, labels still get one entry per parsed intent pair so the grid can
		// be drawn; cur_data stays empty.
		if (!cur_veh_has_data) {
			no_of_cyls = this_data.size();
			for (int j=0; j < no_of_cyls; j++) {
				String cur_item_labels[] = { "All Cylinders", "counts", "0", "0" };
				cur_labels.add(cur_item_labels);
			}
		}
		myChart.draw_header = true;
		// The grid is skipped when there are no labels, e.g. empty intent data and no stored logs.
		if (cur_labels.size() > 0)
			myChart.draw_the_grid(myChart.finalCanvas,cur_labels);
		myChart.plot_array_list_generic(myChart.finalCanvas, cur_data, cur_labels, "testy wacky now", plot_only_this);
		drawing_img_area.setImageBitmap(myChart.finalBitmap);
	}
	
	/**
	 * Turns a record string into {value, "Cyl#n"} pairs in record order. Only records whose second
	 * character is a hex digit 2 through D are kept, giving cylinders 1 to 12. For example
	 * "A3_0B~4.5_0C~12" gives {"12","Cyl#2"} for counts and {"4.5","Cyl#2"} for EWMA.
	 */
	Vector pull_misfire_from_log(String this_log_data, boolean for_ewma) {
		Vector l_this_data = new Vector();
		// The bar is escaped because split takes a regular expression, where a bare | would match
		// the empty string and split between every character.
		String[] CAN_lines = this_log_data.split("\\|");
		for (int i = 0; i < CAN_lines.length; i++) {
			if (CAN_lines[i].length() != 0) {
				// see if valid multiple header (A)
				if (CAN_lines[i].substring(0, 1).equals("A")) {
					if ((Integer
							.parseInt(CAN_lines[i].substring(1, 2), 16) >= 2)
							&& (Integer.parseInt(
									CAN_lines[i].substring(1, 2), 16) <= 13) ) {
						String val[] = new String[2];
						String cur_counts[];
						cur_counts = CAN_lines[i].split("_");			
						// Records without exactly three underscore parts are dropped without
						// notice.
						if (cur_counts.length == 3) {
							// EWMA reads the second part, which must start with 0B; counts read
							// the third, which must start with 0C; either way the value is the
							// text after the first ~.
							if (for_ewma) {
								if (cur_counts[1].substring(0, 2).equals("0B")) {
									String cur_tokens[];
									cur_tokens = cur_counts[1].split("~");
									val[0] = cur_tokens[1];
									val[1] = "Cyl#"
											+ Integer
													.toString(Integer
															.parseInt(CAN_lines[i]
																	.substring(
																			1, 2),
																	16) - 1);
									l_this_data.addElement(val);
								}
							} else {
								if (cur_counts[2].substring(0, 2).equals("0C")) {
									String cur_tokens[];
									cur_tokens = cur_counts[2].split("~");
									val[0] = cur_tokens[1];
									val[1] = "Cyl#"
											+ Integer
													.toString(Integer
															.parseInt(CAN_lines[i]
																	.substring(
																			1, 2),
																	16) - 1);
									l_this_data.addElement(val);
								}
							}
						}
					}
				}
			}
		}
		return l_this_data;
	}
	
	/**
	 * Draws the pie chart and fills the cylinder list from the parsed {value, "Cyl#n"} pairs. An
	 * empty Vector gives the all-zero message and an empty list. Values are cut at the first
	 * space, written back into the caller's arrays, and then truncated to int.
	 */
	void draw_the_piechart_and_load_list(Vector l_this_data) {
		ImageView curPieChart;
	    curPieChart = (ImageView) findViewById(R.id.pie_chart); 
	    
	    Paint my_paint = new Paint();
		my_paint.setColor(Color.YELLOW);
		my_paint.setAntiAlias(true);
		// The pie is a 200 dp square converted to pixels with the density.
		int p_width   = (int) (200f * escala);
		int p_height  = (int) (200f * escala);
		
	    Bitmap outy = Bitmap.createBitmap(p_width, p_height, Bitmap.Config.ARGB_8888);
		Canvas my_canvas = new Canvas(outy);

		RectF rect_base = new RectF(0, 0, p_width, p_height);
		int grand_total = 0;
		Object curElt 	 = (l_this_data.size() > 0) ? l_this_data.elementAt(0) : null;
		String ss[] 	 = (String[]) curElt;
		int total_values[] = new int[l_this_data.size()];
		for (int k=0; k < l_this_data.size(); k++) {
			curElt = l_this_data.elementAt(k);
			String cur_elt_array[] = (String[]) curElt;
			int idx=cur_elt_array[0].indexOf(" ");
			if(idx != -1){
				cur_elt_array[0] = cur_elt_array[0].substring(0,idx);
			}
			total_values[k] = (int) toolies.myParseDouble(cur_elt_array[0]);
			grand_total += (int) toolies.myParseDouble(cur_elt_array[0]);
		}
		// A zero total would divide by zero in the slice angles, so that case only prints a
		// message.
		if (grand_total != 0) {
			float alpha = 0;
			float start_angle = 0;
			for (int k=0; k < total_values.length; k++) {
				   start_angle += alpha;
				   // Slice angles use integer division, so they are whole degrees and the last
				   // slice takes the remainder to close the circle; e.g. seven counts of 1 give 51
				   // degrees each and the last gets 360 - 306 = 54.
				   if (k == (total_values.length - 1) ) {  // Last elt
					   alpha = 360 - start_angle;
				   } else {
	                   alpha = total_values[k] * 360 / grand_total ;
				   }
	               my_paint.setColor(setMyColor(k));
	               my_canvas.drawArc(rect_base, start_angle, alpha,  true, my_paint);
	               int label_x = 0 , label_y = 0;
	               // Labels sit at the slice's middle angle, since 2*PI*alpha/720 is half the
	               // sweep in radians; a slice ending between 90 and 270 degrees puts its label at
	               // half the size plus 10 px from the centre, others at a quarter plus 10 px.
	               if (((start_angle + alpha) > 90) && ((start_angle + alpha) < 270)) {
	            	   label_x =  (int) (0 + p_width/2.0)  + ((int)( (p_width/2.0+10) * Math.cos( 2*Math.PI*start_angle/360 + 2*Math.PI*alpha/720))); 
	            	   label_y =  (int) (0 + p_height/2.0)  + ((int)( (p_height/2.0+10) * Math.sin( 2*Math.PI*start_angle/360 + 2*Math.PI*alpha/720))); 
	               } else {
	            	   label_x =  (int) (0 + p_width/2.0)  + ((int)( (p_width/4.0+10) * Math.cos( 2*Math.PI*start_angle/360 + 2*Math.PI*alpha/720))); 
	            	   label_y =  (int) (0 + p_height/2.0)  + ((int)( (p_height/4.0+10) * Math.sin( 2*Math.PI*start_angle/360 + 2*Math.PI*alpha/720))); 
	               }
	               my_paint.setTypeface(Typeface.DEFAULT_BOLD);
				   my_paint.setTextSize((int)(12.0f*escala));
				   my_paint.setColor(Color.rgb(255, 153, 0));
				   curElt = l_this_data.elementAt(k);
				   String cur_elt_array[] = (String[]) curElt;
			       my_canvas.drawText(cur_elt_array[1] + "(" + Integer.toString(total_values[k]) + ")", label_x, label_y, my_paint);

	           }
			} else {
				my_paint.setTypeface(Typeface.DEFAULT_BOLD);
				my_paint.setTextSize((int)(14.0f*escala));
				my_paint.setColor(Color.rgb(255, 153, 0));
				my_canvas.drawText("All counts are zero", 40,90, my_paint);
			}
	    curPieChart.setImageBitmap(outy);
	    curPieChart.invalidate();
	    ArrayList<misfireItem> misfireItems = new ArrayList<misfireItem>();
	    
	    // One row per parsed pair, in parse order; the row position is what the tap handler in
	    // onCreate uses as the cylinder index.
	    for (int i=0; i < l_this_data.size(); i++) {
	    	curElt = l_this_data.elementAt(i);
	    	String cur_elt_array[] = (String[]) curElt;
	    	String cur_val = Integer.toString((int)toolies.myParseDouble(cur_elt_array[0]));
	    	// Percentages are added only when the total is positive; e.g. 3 of a total of 12 shows
	    	// "3 (25.0%)", formatted in the default locale.
	    	if (grand_total > 0) {
	    		cur_val = cur_val + " (" + String.format("%3.1f",((toolies.myParseDouble(cur_elt_array[0])/grand_total)*100)) + "%)";
	    	}
	    	// substring(4) drops the "Cyl#" prefix, leaving just the number.
	    	misfireItems.add(new misfireItem(cur_elt_array[1].substring(4), cur_val, true));
	    }
	    misfireItemsAdapter misfireAdapter = new misfireItemsAdapter(this, R.layout.item_vehid_lv, misfireItems);	
		ListView lv_cyls = (ListView) findViewById(R.id.cylindersListView);
		lv_cyls.setAdapter(misfireAdapter);
	}
	
	/**
	 * Eight fixed colours for slices 0 to 7; any other index falls back to the same yellow as
	 * index 2.
	 */
	public int setMyColor(int for_this_idx) {
    	int this_color = Color.rgb(255, 252, 23);
    	switch(for_this_idx) {
    		case 0 :
    			this_color = Color.rgb(255, 0, 255);
    			break;
    		case 1 :
    			this_color = Color.rgb(106, 251, 146);
    			break;
    		case 2 :
    			this_color = Color.rgb(255, 252, 23);
    			break;
    		case 3 :
    			this_color = Color.rgb(224, 255, 255);
    			break;
    		case 4 :
    			this_color = Color.MAGENTA;
    			break;
    		case 5 :
    			this_color = Color.CYAN;
    			break;
    		case 6 :
    			this_color = Color.YELLOW;
    			break;
    		case 7 :
    			this_color = Color.BLUE;
    			break;
    	}
    	return this_color;
    }
	
	/**
	 * Only "countButton" and "ewmaButton" load a background; any other option leaves picy2 null
	 * and the getWidth call throws.
	 */
	private void draw_button(String for_this_option, String this_text, boolean is_selected, ImageView this_button) {
		Bitmap picy2 = null;
		float escala = globalVars.g_screen_density;
		if (for_this_option.equals("countButton")) {
			picy2 = BitmapFactory.decodeResource(getResources(),R.drawable.help_but_l);
		} else if (for_this_option.equals("ewmaButton")) {
			picy2 = BitmapFactory.decodeResource(getResources(),R.drawable.help_but_r);
		}
		// Resource bitmaps are decoded immutable by default, so the background is copied into a
		// new ARGB bitmap that a Canvas can draw on.
		Bitmap outy = Bitmap.createBitmap(picy2.getWidth(),
					picy2.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas my_canvas = new Canvas(outy);
		Rect rect_base = new Rect(0, 0, outy.getWidth(), outy.getHeight());
		my_canvas.drawBitmap(picy2, rect_base, rect_base, null);
		Paint paint = new Paint();
		// Selected text is yellow and unselected gray, both 16 dp with the baseline at 20 dp, 25
		// dp.
		if (is_selected) {
			paint.setColor(Color.YELLOW);
			paint.setTypeface(Typeface.SANS_SERIF);
			paint.setTextSize( (int)(16.0f*escala));
			my_canvas.drawText(this_text, 20*escala , 25*escala, paint);
		} else {
			paint.setColor(Color.GRAY);
			paint.setTypeface(Typeface.SANS_SERIF);
			paint.setTextSize( (int)(16.0f*escala));
			my_canvas.drawText(this_text, 20*escala , 25*escala, paint);
		}
		this_button.setImageBitmap(outy);
		this_button.invalidate();
	}
	
	/**
	 * Row model for the cylinder list: the number shown, the value text, and a flag choosing the
	 * row icon; every row built in this activity starts checked.
	 */
	public class misfireItem {
		private String cyl_no;
		private String cyl_val;
		private boolean checked;

		public misfireItem(String cyl_no, String cyl_val, boolean checked) {
			this.cyl_no = cyl_no;
			this.cyl_val = cyl_val;
			this.checked = checked;
		}
		
		public void setChecked(boolean checked) {
			this.checked = checked;
		}
		
		public boolean isChecked() {
			return checked;
		}

		public void setCylNo(String name) {
			this.cyl_no = name;
		}

		public void setcyl_val(String cyl_val) {
			this.cyl_val = cyl_val;
		}

		public String getCylNo() {
			return cyl_no;
		}
		
		public String getcyl_val() {
			return cyl_val;
		}
		
		public void toggle() {
			checked = !checked;
		}
	}

	/**
	 * Supplies misfireItem rows to the cylinders ListView; each row inflates item_misfire_lv
	 * regardless of the layout id passed in.
	 */
	private class misfireItemsAdapter extends BaseAdapter {

		private ArrayList<misfireItem> items;

		public misfireItemsAdapter(Context context, int textViewResourceId,
				ArrayList<misfireItem> items) {
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row view when the list offers one and inflates only otherwise.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_misfire_lv, null);
			}
			
			misfireItem curElt = items.get(position);
			if (curElt != null) {
				TextView cylNo = (TextView) v.findViewById(R.id.cyl_no);
				TextView cylVal = (TextView) v.findViewById(R.id.cyl_val);
				ImageView item_icon = (ImageView) v.findViewById(R.id.img); 
				cylNo.setText(curElt.getCylNo());
				cylVal.setText(curElt.getcyl_val());
				// Checked rows show the cilindro drawable scaled to 20 by 22 pixels; unchecked
				// rows show chk_off.
				if (curElt.isChecked()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					item_icon.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
						getResources(),R.drawable.cilindro,options),20,22,false));
            	} else {
            		item_icon.setImageResource(R.drawable.chk_off);
            	}
			}
			return v;
		}
	}
	
	/**
	 * Called when the user leaves by choice, e.g. pressing Home, so a notification is posted to
	 * reopen this screen.
	 */
	@Override
    public void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        put_in_background();
    }
	
	@Override
	public void onBackPressed() {
		// Records in the shared globals where the back press came from before the activity
		// finishes, so the previous screen can read it.
		_misGlobals.g_cur_val_back = Constants.BACK_FROM_LOG_OPTION;
	    super.onBackPressed();
	}
	
	private void put_in_background() {
	       NotificationManager mNotificationManager =
	                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        // The PendingIntent to launch our activity if the user selects this notification
	        Intent notificationIntent = new Intent(this, misfire_stats.class);
	        // Started from a notification outside an activity context, the intent needs
	        // FLAG_ACTIVITY_NEW_TASK.
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	       
	        // FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and refreshes its
	        // extras; this intent carries none, so the reopened screen parses an empty string.
	        PendingIntent notifyIntent = PendingIntent.getActivity(this,
	                                                            0,
	                                                            notificationIntent,
	                                                            PendingIntent.FLAG_UPDATE_CURRENT);
	        int LL_resID, LL_resID_n;
	        String LL_str, msg = "Misfire Stats";
	        LL_str = "LL Lite";
	        LL_resID = R.drawable.ll_icon_android_lite;
	        LL_resID_n = R.drawable.ll_icon_android_lite_m;
	        
	        // Title and icons depend on g_curAppVersion: 2 and 1 have their own, any other value
	        // keeps the Lite strings and icons.
	        if (_misGlobals.g_curAppVersion == 2) {
	        	LL_str = "NorraDor";
	        	LL_resID = R.drawable.ll_ico_nuevo;
	        	LL_resID_n = R.drawable.ll_ico_nuevo_m;
			} else if (_misGlobals.g_curAppVersion == 1) {
				LL_str = "LL Mode6";
				LL_resID = R.drawable.ll_ico_nuevo_mode6;
				LL_resID_n = R.drawable.ll_ico_nuevo_mode6_m;
			} 
			Notification notifyDetails;
			// Notification.Builder exists only from API 11, so older devices use the legacy
			// constructor and setLatestEventInfo, with flags marking it ongoing and cancelled on
			// tap.
			if( Build.VERSION.SDK_INT < 11 )
			{
				notifyDetails = new Notification(LL_resID, LL_str + " running", System.currentTimeMillis());
		        notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL|Notification.FLAG_ONGOING_EVENT;
		        notifyDetails.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.app_name) + " running", msg, notifyIntent);
			} else {
				Notification.Builder notifyBuilder;
				notifyBuilder = new Notification.Builder(this)
	        	.setContentTitle(LL_str + " running")
			 	.setContentText(msg)
			 	.setSmallIcon(LL_resID_n)
			 	.setContentIntent(notifyIntent);
		        notifyDetails = notifyBuilder.build();
			}
	       
	        // A fixed id means each post replaces the previous notification instead of adding
	        // another.
	        mNotificationManager.notify(Constants.LL_NOTIFICATION_ID, notifyDetails);
	    }
}
