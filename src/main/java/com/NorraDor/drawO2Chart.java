/*
 * Renders an oxygen-sensor display for Android: an engine and exhaust diagram with a dot, a label
 * and a value readout per sensor, and a chart background onto which that diagram can be overlaid.
 * work_out_sensor_lay_out paints the layout for a given sensor count and mask into gaugeBitmap and
 * records each sensor's dot position in dots_pos. set_sensor_value then uses those positions and
 * the stored mask to repaint one sensor's dot state and its value in place. draw_the_o2_sensors
 * and draw_the_chart_and_gauge compose the results onto a caller's canvas, stretched to
 * finalBitmap's size, with cur_gauge_mode deciding whether and how opaquely the diagram appears.
 * Layout coordinates are written in unscaled units and multiplied by the screen density held in
 * escala.
 */
package com.NorraDor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Holds three drawing surfaces: chartBitmap and finalBitmap sized to the density-scaled chart
 * size, and gaugeBitmap sized to the engine_block resource's own pixels; whatever is drawn into
 * gaugeBitmap is later stretched onto the target canvas at finalBitmap's size.
 */
public class drawO2Chart {
    /**
     * tmpBitmap is replaced on every draw_this_bitmap call by the resource it just decoded;
     * gaugeBitmap is the diagram surface that work_out_sensor_lay_out, set_sensor_value and
     * work_out_base_gauge each wrap in a fresh Canvas.
     */
    public Bitmap tmpBitmap, gaugeBitmap; 
    private Bitmap chartBitmap, base_eng_block;
    public Bitmap finalBitmap;
    public Canvas finalCanvas;
    private Canvas chartCanvas;
    /**
     * One entry per sensor dot, stored as an unscaled "x|y" string; the list index is the sensor
     * index passed to draw_snsr_dot and set_sensor_value, so entries must be added in the same
     * order as the label indices. Cleared and refilled by each work_out_sensor_lay_out call.
     */
    private ArrayList<String> dots_pos = new ArrayList<String>(); 
    /**
     * fieldWidth and fieldHeight track the scaled pixel size of chartBitmap and finalBitmap, set
     * in the constructor and again in set_chart_size.
     */
    private int fieldHeight, fieldWidth, yCoord, xCoord, r_prev_y, r_prev_x, r_cur_maxX;
    private double r_cur_maxY, r_cur_minY;
    /**
     * Mask given to the last work_out_sensor_lay_out call; set_sensor_value reads it to place
     * readouts, so both calls must describe the same sensor configuration.
     */
    int cur_sensor_mask=0;
    public double cur_PID_Val=0;
    public String cur_PID="";
    private boolean some_sampling_done = false;
    private Vector _pid_logitems_list = new Vector();
	private static globalVars _misGlobals = globalVars.getSingletonObject();
	private static Constants _misConstants = Constants.getSingletonObject();
    private Vector local_cur_points = new Vector();
    public Vector cur_sample_set = new Vector();
    public Vector l_val_points = new Vector();
    private int MAX_POINTS_REAL_TIME=20;
    private int MAX_POINTS_2_DRAW_WITH_MARKER=30;
    /**
     * Computed once at field initialisation from MAX_POINTS_REAL_TIME: 20 * 5 = 100; changing
     * MAX_POINTS_REAL_TIME afterwards does not update it.
     */
    private int MAX_PAGES_2_FLUSH=MAX_POINTS_REAL_TIME*5;
    public int no_of_chart_rows=4;
    public int draw_only_this_idx=-1;
    public int cur_gauge_mode=0; //0 draws the chart only, any other mode overlays the gauge (mode 1 semi-transparent)
    private Context cur_app_context; //The context
    private Vector r_these_labels = new Vector();
    public boolean draw_header=true;
    /**
     * Screen density copied once when the object is built; scale_this and every text size use this
     * copy, so later changes to globalVars.g_screen_density do not reach an existing instance.
     */
    private float escala = globalVars.g_screen_density;
    /**
     * Helper created in the constructor; used here to draw the scaled chart background and to
     * release bitmaps in destroy_me.
     */
    obd_module toolies;
    
    /**
     * Width and height arrive in unscaled units and are multiplied by escala, e.g. 320 x 240 at
     * density 1.5 becomes 480 x 360 pixels. The engine_block resource is decoded once into
     * base_eng_block, and gaugeBitmap takes that resource's decoded size rather than the chart
     * size.
     */
    public drawO2Chart(Context a_context, int x, int y, int this_chart_width, int this_chart_height) {
    	int this_scaled_width=0, this_scaled_height=0;
    	cur_app_context = a_context;
    	toolies = new obd_module(cur_app_context);
    	this_scaled_width = scale_this(this_chart_width);
    	this_scaled_height = scale_this(this_chart_height);
    	l_val_points.removeAllElements();
        base_eng_block=BitmapFactory.decodeResource(a_context.getResources(),
                				R.drawable.engine_block);        
    	gaugeBitmap = Bitmap.createBitmap(base_eng_block.getWidth(),base_eng_block.getHeight(),Bitmap.Config.ARGB_8888);
    	chartBitmap = Bitmap.createBitmap(this_scaled_width,this_scaled_height,Bitmap.Config.ARGB_8888);
        finalBitmap = Bitmap.createBitmap(this_scaled_width,this_scaled_height,Bitmap.Config.ARGB_8888);
        fieldWidth=this_scaled_width;
        fieldHeight=this_scaled_height;
        finalCanvas = new Canvas(finalBitmap);
        chartCanvas = new Canvas(chartBitmap);
    }             
      
    
    /**
     * The first argument becomes the bitmap width and fieldWidth, and the second the height and
     * fieldHeight. The old bitmaps are recycled, so any caller
     * still holding the public finalBitmap or finalCanvas must fetch them again after this call.
     */
    public void set_chart_size(int this_chart_width, int this_chart_height){
        // Multiplied by the density and truncated, e.g. 201 at density 1.5 gives 301.5, stored as
        // 301.
        this_chart_width = (int)(this_chart_width * escala);
        this_chart_height = (int)(this_chart_height * escala);
        // Each old bitmap is recycled before its replacement is allocated, so its pixel memory can
        // be freed before the new one is requested.
        if (chartBitmap!=null){
            chartBitmap.recycle(); //Release the memory
        	chartBitmap = Bitmap.createBitmap(this_chart_width,this_chart_height,Bitmap.Config.ARGB_8888);
        }
        if (finalBitmap!=null){
        	finalBitmap.recycle(); //Now release this
        	finalBitmap = Bitmap.createBitmap(this_chart_width,this_chart_height,Bitmap.Config.ARGB_8888);
        }
        // Both canvases are rebuilt because the previous ones still point at the recycled bitmaps.
        finalCanvas = new Canvas(finalBitmap);
        chartCanvas = new Canvas(chartBitmap);
        fieldWidth=this_chart_width;
        fieldHeight=this_chart_height;
    }
    
    /**
     * Draws the o2_chart_back resource stretched to finalBitmap's current width and height at the
     * origin of whatever canvas is passed; work_out_sensor_lay_out uses it to start gaugeBitmap
     * and draw_the_chart_and_gauge to start the final image.
     */
    public void draw_empty_background(Canvas this_canvas){
        Paint paint = new Paint();
        Rect sourcRect = new Rect(0, 0, finalBitmap.getWidth(), 
                                        finalBitmap.getHeight());
        RectF destRect = new RectF(sourcRect);
        
        toolies.draw_bitmap_scaled(cur_app_context, R.drawable.o2_chart_back, this_canvas,0,0,sourcRect.width(),sourcRect.height());
    }   
    
    /**
     * Decodes the resource on every call and draws it at one third of its decoded size with its
     * top-left corner at (x, y); a 90 x 60 image at (10, 20) fills the rectangle from 10,20 to
     * 40,40. The divisor is the fixed scaling_f, and the decoded image stays in tmpBitmap until
     * the next call.
     */
    void draw_this_bitmap(Context this_context, int this_bimap_rsrc,Canvas this_canvas,
    		int x,int y, int scaling){
        int scaling_f=3;
        
        tmpBitmap = BitmapFactory.decodeResource(this_context.getResources(),
				this_bimap_rsrc);
        
        int w = tmpBitmap.getWidth();
        int h = tmpBitmap.getHeight();        
        Rect s = new Rect(0, 0, w, h);
        Rect d = new Rect(x, y, (w/scaling_f)+x, (h/scaling_f)+y);
        this_canvas.drawBitmap(tmpBitmap, s, d, null); 
    }
    
    /**
     * Draws a sensor label with its baseline at (x, y): the label whose cur_idx equals sel_idx
     * uses bold 10-unit text in a darker teal, every other label 9-unit sans-serif text in a
     * lighter teal, both sizes multiplied by escala.
     */
    void draw_snsr_label(Canvas this_canvas,int x,int y,String this_text,int cur_idx,int sel_idx){
        Paint my_paint_selected = new Paint();    
        my_paint_selected.setStyle(Paint.Style.STROKE);
        my_paint_selected.setColor(Color.argb(255,102,153,153));
        my_paint_selected.setAntiAlias(true);
        my_paint_selected.setTypeface(Typeface.DEFAULT_BOLD);
        // On API levels above 11 the selected label switches from outlined to filled glyphs; the
        // unselected paint keeps STROKE on every level.
        if (Build.VERSION.SDK_INT>11){
    	    my_paint_selected.setStyle(Paint.Style.FILL);
        }
        my_paint_selected.setTextSize(escala * 10);
        
        Paint my_paint_not_selected = new Paint();    
        my_paint_not_selected.setStyle(Paint.Style.STROKE);
        my_paint_not_selected.setColor(Color.argb(255,102,204,204));
        my_paint_not_selected.setAntiAlias(true);
        my_paint_not_selected.setTypeface(Typeface.SANS_SERIF);
        my_paint_not_selected.setTextSize(escala * 9);
        
        if (cur_idx==sel_idx){
            this_canvas.drawText(this_text, 0, 
            					this_text.length(), x, y,
                                my_paint_selected);
        }else{
            this_canvas.drawText(this_text, 0, 
			                    this_text.length(), x, y,
			                    my_paint_not_selected);
        }
    }
    
    /**
     * Redraws every recorded dot, not just one: the dot at cur_idx gets the image for cur_state (0
     * off, 1 on, -1 bad) and each other dot is drawn again with the off image. A cur_state outside
     * those three draws nothing for the chosen dot, and a call made before all dots are added only
     * touches the dots recorded so far.
     */
    void draw_snsr_dot(Canvas this_canvas,int cur_idx,int cur_state){
    	int dot_idx=0;
    	String[] this_dot_xy_pos;
        for(dot_idx=0;dot_idx<dots_pos.size();dot_idx++){
            // Splits on a literal pipe; the backslashes are needed because split takes a regular
            // expression, in which a bare | would match the empty string.
            this_dot_xy_pos = dots_pos.get(dot_idx).split("\\|");
            if (cur_idx==dot_idx){
                //The currently selected dot
                if (cur_state==0){
                    // The icon's corner is moved 8 units left and 5 units up before scaling, e.g.
                    // "100|58" at density 2 places it at (184, 106).
                    draw_this_bitmap(cur_app_context,R.drawable.o2_pipe_snsr_off, this_canvas,
                    		scale_this(Integer.parseInt(this_dot_xy_pos[0])-8),scale_this(Integer.parseInt(this_dot_xy_pos[1])-5),666);
                }else if (cur_state==1){
                    draw_this_bitmap(cur_app_context,R.drawable.o2_pipe_snsr_on, this_canvas,
                    		scale_this(Integer.parseInt(this_dot_xy_pos[0])-8),scale_this(Integer.parseInt(this_dot_xy_pos[1])-5),666);
                }else if (cur_state==-1){
                    draw_this_bitmap(cur_app_context,R.drawable.o2_pipe_snsr_bad, this_canvas,
                    		scale_this(Integer.parseInt(this_dot_xy_pos[0])-8),scale_this(Integer.parseInt(this_dot_xy_pos[1])-5),666);
                }
                
            }else{
                draw_this_bitmap(cur_app_context,R.drawable.o2_pipe_snsr_off, this_canvas,
                		scale_this(Integer.parseInt(this_dot_xy_pos[0])-8),scale_this(Integer.parseInt(this_dot_xy_pos[1])-5),666);
            }
            
        }
    }
    
    /**
     * Truncates toward zero, e.g. 45 at density 1.33 gives 59.85, returned as 59.
     */
    private int scale_this(int this_value){
    	return (int)(escala * this_value);
    }
    
    /**
     * Rebuilds the whole diagram in gaugeBitmap for one sensor configuration and must run before
     * set_sensor_value, which needs dots_pos and cur_sensor_mask from it. Drawing order matters
     * because later images cover earlier ones: background, engine block, top cylinder bank,
     * catalyst, pipes, the Cyl #1 marker, then the extra parts, dots and labels for each count.
     * Counts outside 1 to 6 get only the common parts and no dots.
     */
    public void work_out_sensor_lay_out(Context this_context, int this_sensor_mask, int no_of_sensors, int cur_sel_idx){
    	// w and h are the engine block's size scaled by density, and the block is drawn at a third
    	// of that, e.g. a 300 x 150 resource at density 2 fills 200 x 100 pixels starting at (10,
    	// 120).
    	int w = scale_this(base_eng_block.getWidth()) , h = scale_this(base_eng_block.getHeight());
    	Canvas gauge_canvas = new Canvas(gaugeBitmap);
        // Paints the chart background from the origin first, covering dots and readouts a previous
        // layout left in that area.
        draw_empty_background(gauge_canvas);
        dots_pos.clear();
    	cur_sensor_mask=this_sensor_mask;
        Rect s = new Rect(0, 0, base_eng_block.getWidth(), base_eng_block.getHeight());
        Rect d = new Rect(scale_this(5), scale_this(60), scale_this(5)+(w/3), scale_this(60)+(h/3));
        gauge_canvas.drawBitmap(base_eng_block, s, d, null);
        draw_this_bitmap(this_context,R.drawable.cyl_bank_top,gauge_canvas,scale_this(20),scale_this(56),666);        
        // The first catalyst is drawn for 1, 2 and 4 sensors and for counts outside 1 to 6; the
        // 3-, 5- and 6-sensor layouts place their own catalysts in the switch below.
        if (no_of_sensors==5 || no_of_sensors==3 || no_of_sensors==6){
        	 //No cat here for 3, 5 or 6 sensor configs
        }else{
        	draw_this_bitmap(this_context,R.drawable.catalytic,gauge_canvas,scale_this(115),scale_this(53),666);
        }
        
        draw_this_bitmap(this_context,R.drawable.pipe_long,gauge_canvas,scale_this(60),scale_this(55),666);
        // The second top pipe goes at x 146 for 1, 2 or 4 sensors, is left out for 5, and goes at
        // x 155 for any other count.
        if (no_of_sensors==4 || no_of_sensors==2 || no_of_sensors==1){
            draw_this_bitmap(this_context,R.drawable.pipe_long,gauge_canvas,scale_this(146),scale_this(55),666);
        }else{
        	if (no_of_sensors==5){
        	 //No pipe here for 5 sensors config
            }else{
                draw_this_bitmap(this_context,R.drawable.pipe_long,gauge_canvas,scale_this(155),scale_this(55),666);
            }
        }
        Paint my_paint_fill = new Paint();    
        my_paint_fill.setStyle(Paint.Style.FILL);
        my_paint_fill.setColor(Color.BLUE);
        my_paint_fill.setAntiAlias(true);
        Paint my_paint = new Paint();    
        my_paint.setStyle(Paint.Style.STROKE);
        my_paint.setColor(Color.WHITE);
        my_paint.setAntiAlias(true);
        my_paint.setTypeface(Typeface.DEFAULT);
        my_paint.setTextSize(escala * 9);
                
        // Two-segment leader line, up from (32, 55) to (40, 33) and then across to (70, 33),
        // ending under the Cyl #1 text drawn at y 30.
        gauge_canvas.drawLine(scale_this(32),scale_this(55),scale_this(40),scale_this(33),my_paint);
        gauge_canvas.drawLine(scale_this(40),scale_this(33),scale_this(70),scale_this(33),my_paint);
        // Draws characters 0 to 6 of the string, which is the whole six-character text, at (50,
        // 30) density units.
        gauge_canvas.drawText("Cyl #1", 0, 0+6, 50*escala, 30*escala, my_paint);
                
        switch (no_of_sensors){
            case 1:
                // Bit value 2 in the mask moves the single sensor to the right-hand position at x
                // 164 labelled S12; any mask without that bit uses the S11 position at x 100.
                if ((this_sensor_mask & 2)>0){
                    dots_pos.add("164|58");
                    draw_snsr_dot(gauge_canvas,0,0);
                    draw_snsr_label(gauge_canvas,scale_this(164),scale_this(48),"S12",0,cur_sel_idx);
                }else{
                    dots_pos.add("100|58");
                    draw_snsr_dot(gauge_canvas,0,0);
                    draw_snsr_label(gauge_canvas,scale_this(98),scale_this(48),"S11",0,cur_sel_idx);
                }
                break;
                
            case 2:
                // Masks with bit value 16 or 32 set are treated as two banks, and within that only
                // 17 and 34 are drawn, so any other mask with those bits leaves dots_pos empty and
                // draws no second bank.
                if ((this_sensor_mask & 0x30)!=0){
                	//Two banks, only drawn for the 17 and 34 masks
                	if (this_sensor_mask==17 || this_sensor_mask==34){
                		draw_this_bitmap(this_context,R.drawable.cyl_bank_bottom,gauge_canvas,scale_this(20),scale_this(109),666);
                		draw_this_bitmap(this_context,R.drawable.pipe_long,gauge_canvas,scale_this(62),scale_this(109),666);
            			draw_this_bitmap(this_context,R.drawable.pipe_long,gauge_canvas,scale_this(148),scale_this(109),666);
            			draw_this_bitmap(this_context,R.drawable.catalytic,gauge_canvas,scale_this(115),scale_this(107),666);
                		// 17 puts both sensors at x 100 (S11 above, S21 below) and 34 puts both at
                		// x 164 (S12, S22); dot index 0 is the top bank and index 1 the bottom
                		// bank.
                		if (this_sensor_mask==17){
                			dots_pos.add("100|58");
                			dots_pos.add("100|112");
                			draw_snsr_dot(gauge_canvas,0,0);
                			draw_snsr_dot(gauge_canvas,1,0);
                			draw_snsr_label(gauge_canvas,scale_this(98),scale_this(45),"S11",0,cur_sel_idx);
                			draw_snsr_label(gauge_canvas,scale_this(98),scale_this(129),"S21",1,cur_sel_idx);
                		}else{
                			dots_pos.add("164|58");
                			dots_pos.add("164|112");
                			draw_snsr_dot(gauge_canvas,0,0);
                			draw_snsr_dot(gauge_canvas,1,0);
                			draw_snsr_label(gauge_canvas,scale_this(164),scale_this(45),"S12",0,cur_sel_idx);
                			draw_snsr_label(gauge_canvas,scale_this(164),scale_this(129),"S22",1,cur_sel_idx);
                		}
                	}
                }else{
                    // Masks without bits 16 and 32 place both sensors on the top bank, index 0 at
                    // x 100 and index 1 at x 164.
                    dots_pos.add("100|58");
                    dots_pos.add("164|58");
                    draw_snsr_dot(gauge_canvas,0,0);                        
                    draw_snsr_dot(gauge_canvas,1,0);
                    draw_snsr_label(gauge_canvas,scale_this(98),scale_this(45),"S11",0,cur_sel_idx);
                    draw_snsr_label(gauge_canvas,scale_this(164),scale_this(45),"S12",1,cur_sel_idx);
                }
                break;
                
            case 3:
            	draw_this_bitmap(this_context,R.drawable.pipe_long,gauge_canvas,scale_this(118),scale_this(55),666);
            	draw_this_bitmap(this_context,R.drawable.catalytic,gauge_canvas,scale_this(86),scale_this(53),666);
            	draw_this_bitmap(this_context,R.drawable.catalytic,gauge_canvas,scale_this(155),scale_this(53),666);
            	// Three sensors in one row, indices 0 to 2 from left to right.
            	dots_pos.add("80|58");
            	dots_pos.add("126|58");
            	dots_pos.add("196|58");
            	     
            	draw_snsr_dot(gauge_canvas,0,0);
            	draw_snsr_dot(gauge_canvas,1,0);
            	draw_snsr_dot(gauge_canvas,2,0);
            	draw_snsr_label(gauge_canvas,scale_this(75),scale_this(74),"S11",0,cur_sel_idx);
            	draw_snsr_label(gauge_canvas,scale_this(115),scale_this(74),"S12",1,cur_sel_idx);
            	draw_snsr_label(gauge_canvas,scale_this(190),scale_this(74),"S13",2,cur_sel_idx);            
            	break;
            	
            case 4:
            	// Top-bank dots 0 and 1 are drawn before the bottom-bank images and again by the
            	// calls for dots 2 and 3, since each draw_snsr_dot call repaints every dot
            	// recorded so far.
            	dots_pos.add("100|58");
            	dots_pos.add("175|58");
            	draw_snsr_dot(gauge_canvas,0,0);
            	draw_snsr_dot(gauge_canvas,1,0);
            	
                draw_this_bitmap(this_context,R.drawable.cyl_bank_bottom,gauge_canvas,scale_this(18),scale_this(109),666);
                draw_this_bitmap(this_context,R.drawable.pipe_long,gauge_canvas,scale_this(62),scale_this(109),666);
            	draw_this_bitmap(this_context,R.drawable.pipe_long,gauge_canvas,scale_this(148),scale_this(109),666);
            	draw_this_bitmap(this_context,R.drawable.catalytic,gauge_canvas,scale_this(115),scale_this(107),666);
                
            	dots_pos.add("100|112");
            	dots_pos.add("175|112");
            	draw_snsr_dot(gauge_canvas,2,0);
            	draw_snsr_dot(gauge_canvas,3,0);
            	draw_snsr_label(gauge_canvas,scale_this(98),scale_this(45),"S11",0,cur_sel_idx);
            	draw_snsr_label(gauge_canvas,scale_this(174),scale_this(45),"S12",1,cur_sel_idx);
            	draw_snsr_label(gauge_canvas,scale_this(98),scale_this(129),"S21",2,cur_sel_idx);
            	draw_snsr_label(gauge_canvas,scale_this(174),scale_this(129),"S22",3,cur_sel_idx);            	
                break;
                
            case 5:
            	// Five sensors: indices 0 to 2 belong to the top bank, the third of them lower at
            	// y 84, and indices 3 and 4 to the bottom bank at y 114.
            	draw_this_bitmap(this_context,R.drawable.pipe_long,gauge_canvas,scale_this(78),scale_this(111),666);
            	draw_this_bitmap(this_context,R.drawable.pipe_long,gauge_canvas,scale_this(78),scale_this(55),666);
            	draw_this_bitmap(this_context,R.drawable.pipe_long,gauge_canvas,scale_this(150),scale_this(82),666);
            	
            	draw_this_bitmap(this_context,R.drawable.pipe_long,gauge_canvas,scale_this(52),scale_this(111),666);
            	draw_this_bitmap(this_context,R.drawable.y_pipe,gauge_canvas,scale_this(132),scale_this(59),666);
            	
            	draw_this_bitmap(this_context,R.drawable.cyl_bank_bottom,gauge_canvas,scale_this(18),scale_this(109),666);
            	draw_this_bitmap(this_context,R.drawable.catalytic,gauge_canvas,scale_this(82),scale_this(52),666);
            	draw_this_bitmap(this_context,R.drawable.catalytic,gauge_canvas,scale_this(153),scale_this(79),666);
            	draw_this_bitmap(this_context,R.drawable.catalytic,gauge_canvas,scale_this(82),scale_this(109),666);
            	
            	//Top bank
            	dots_pos.add("78|57");
            	dots_pos.add("122|57");
            	dots_pos.add("195|84");

            	draw_snsr_dot(gauge_canvas,0,0);
            	draw_snsr_dot(gauge_canvas,1,0);
            	draw_snsr_dot(gauge_canvas,2,0);
            	
            	//Bottom bank
            	dots_pos.add("78|114");
            	dots_pos.add("122|114");
            	draw_snsr_dot(gauge_canvas,3,0);
            	draw_snsr_dot(gauge_canvas,4,0);
            
            	draw_snsr_label(gauge_canvas,scale_this(80),scale_this(72),"S11",0,cur_sel_idx);
            	draw_snsr_label(gauge_canvas,scale_this(110),scale_this(72),"S12",1,cur_sel_idx);
            	draw_snsr_label(gauge_canvas,scale_this(190),scale_this(77),"S13",2,cur_sel_idx);
            	draw_snsr_label(gauge_canvas,scale_this(80),scale_this(105),"S21",3,cur_sel_idx);
            	draw_snsr_label(gauge_canvas,scale_this(110),scale_this(105),"S22",4,cur_sel_idx);            	
            	break;

            case 6:            	
            	// Six sensors as two rows of three at matching x positions, indices 0 to 2 for
            	// bank 1 at y 58 and 3 to 5 for bank 2 at y 115.
            	draw_this_bitmap(this_context,R.drawable.pipe_long,gauge_canvas,scale_this(110),scale_this(55),666);
            	
            	draw_this_bitmap(this_context,R.drawable.pipe_long,gauge_canvas,scale_this(52),scale_this(111),666);
            	draw_this_bitmap(this_context,R.drawable.pipe_long,gauge_canvas,scale_this(110),scale_this(111),666);
            	draw_this_bitmap(this_context,R.drawable.pipe_long,gauge_canvas,scale_this(130),scale_this(111),666);
            	draw_this_bitmap(this_context,R.drawable.pipe_long,gauge_canvas,scale_this(182),scale_this(111),666);
            	
            	draw_this_bitmap(this_context,R.drawable.cyl_bank_bottom,gauge_canvas,scale_this(18),scale_this(109),666);
            	draw_this_bitmap(this_context,R.drawable.catalytic,gauge_canvas,scale_this(80),scale_this(53),666);
            	draw_this_bitmap(this_context,R.drawable.catalytic,gauge_canvas,scale_this(157),scale_this(53),666);
            	
            	draw_this_bitmap(this_context,R.drawable.catalytic,gauge_canvas,scale_this(80),scale_this(108),666);
            	draw_this_bitmap(this_context,R.drawable.catalytic,gauge_canvas,scale_this(157),scale_this(108),666);
            	
            	//Bank 1
            	dots_pos.add("76|58");
            	dots_pos.add("120|58");
            	dots_pos.add("194|58");

            	draw_snsr_dot(gauge_canvas,0,0);
            	draw_snsr_dot(gauge_canvas,1,0);
            	draw_snsr_dot(gauge_canvas,2,0);
            	
            	draw_snsr_label(gauge_canvas,scale_this(72),scale_this(72),"S11",0,cur_sel_idx);
            	draw_snsr_label(gauge_canvas,scale_this(110),scale_this(72),"S12",1,cur_sel_idx);
            	draw_snsr_label(gauge_canvas,scale_this(190),scale_this(72),"S13",2,cur_sel_idx);
            	
            	//Bank 2
            	dots_pos.add("76|115");
            	dots_pos.add("120|115");
            	dots_pos.add("194|115");

            	draw_snsr_dot(gauge_canvas,3,0);
            	draw_snsr_dot(gauge_canvas,4,0);
            	draw_snsr_dot(gauge_canvas,5,0);
            	
            	draw_snsr_label(gauge_canvas,scale_this(72),scale_this(106),"S21",3,cur_sel_idx);
            	draw_snsr_label(gauge_canvas,scale_this(110),scale_this(106),"S22",4,cur_sel_idx);
            	draw_snsr_label(gauge_canvas,scale_this(190),scale_this(106),"S23",5,cur_sel_idx);
            	
            	break;
        }
    }
    
    /**
     * Draws a readout string with its baseline at (x, y) over a light grey box; the selected index
     * gets brighter green 10-unit text, the others darker green 9-unit text, and any value
     * containing NaN is replaced by the red text "No Rep.".
     */
    void draw_snsr_value(Canvas this_canvas,int x,int y,String this_snsr_val,int cur_idx,int sel_idx){
    	String this_val = this_snsr_val;
        Paint my_paint = new Paint();    
        my_paint.setStyle(Paint.Style.STROKE);
        my_paint.setColor(Color.GREEN);
        my_paint.setAntiAlias(true);
        if (Build.VERSION.SDK_INT>11){
    		my_paint.setStyle(Paint.Style.FILL);
        }        
        my_paint.setTypeface(Typeface.DEFAULT_BOLD);
        my_paint.setTextSize(escala * 10);       
        
        if (cur_idx==sel_idx){
            my_paint.setTextSize(escala * 10);
            my_paint.setColor(Color.argb(255, 18, 183, 10));
        }else{
            my_paint.setTextSize(escala * 9);
            my_paint.setColor(Color.argb(255, 33, 110, 29));
        }                
        // The NaN test reads the untouched copy in this_val, while the text that is later measured
        // and drawn is this_snsr_val, which is replaced here.
        if (this_val.indexOf("NaN")!=-1){
        	my_paint.setColor(Color.RED);
        	this_snsr_val="No Rep.";
        }
                
        Paint my_paint_b = new Paint();    
        my_paint_b.setStyle(Paint.Style.FILL);
        my_paint_b.setColor(Color.LTGRAY);
        
        Rect txt_boundRect= new Rect();
        
        my_paint.getTextBounds(this_snsr_val, 0, this_snsr_val.length(), txt_boundRect);
        // The box is at least 30 density units wide and widens to the measured text width when the
        // text is wider.
        float boxy_w=30*escala;

        if (txt_boundRect.width()>boxy_w){
        	boxy_w=txt_boundRect.width();
        }        
        
        // Extra height above the text: 0 at density 1 or less, 2*escala between 1 and 2, 4*escala
        // from 2 and 5*escala from 3; e.g. density 1.5 adds 3 pixels and density 3 adds 15.
        float delta_h =2*escala;
        if (escala<=1.0f){
        	delta_h=0;
        }else if (escala>=3){
        	delta_h=5*escala;
        }else if (escala>=2){
        	delta_h=4*escala;
        }

        // The box runs from 2*escala below the baseline to the text height plus delta_h above it,
        // and is painted before the text so the text stays on top.
        this_canvas.drawRect(x,y+(2*escala),x+boxy_w,y-txt_boundRect.height()-delta_h, my_paint_b);
        this_canvas.drawText(this_snsr_val, 0,this_snsr_val.length(),x, y, my_paint);
    }
    
    /**
     * Updates one sensor on gaugeBitmap using the positions and mask from the last
     * work_out_sensor_lay_out call: its dot turns on, or bad when the value contains NaN, and the
     * value with "V" appended is drawn at a fixed place chosen by the count and index. Returns
     * false if drawing the readout throws; the dot is drawn before the try, so an exception there
     * reaches the caller instead.
     */
    public boolean set_sensor_value(int this_sensor_idx, int this_sel_idx,String this_value, int no_of_sensors){
    	String cur_value = this_value;
    	Canvas gauge_canvas = new Canvas(gaugeBitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        if (cur_value.indexOf("NaN")==-1){
            draw_snsr_dot(gauge_canvas,this_sensor_idx,1);
        }else{        	
        	draw_snsr_dot(gauge_canvas,this_sensor_idx,-1);
        }
        
        try{
        	// One, two and four sensors share one index table; the count and cur_sensor_mask only
        	// change where indices 0 and 1 go.
        	if (no_of_sensors==1 || no_of_sensors==2 || no_of_sensors==4){
        		switch(this_sensor_idx){
        		case 0:
        			// With one sensor and bit value 2 set, the readout moves to the right-hand
        			// column at x 170, matching the S12 dot that layout places for that mask.
        			if ((cur_sensor_mask & 2)>0 && no_of_sensors==1){
        				draw_snsr_value(gauge_canvas,scale_this(170),scale_this(35),cur_value + "V",this_sensor_idx,this_sel_idx);
        			}else if (cur_sensor_mask==34 && no_of_sensors==2){
        				//B1S2, B2S2 sensors
        				draw_snsr_value(gauge_canvas,scale_this(170),scale_this(35),cur_value + "V",this_sensor_idx,this_sel_idx);
        			}else if (cur_sensor_mask==17 && no_of_sensors==2){
        				//B1S1, B2S1 sensors
        				draw_snsr_value(gauge_canvas,scale_this(98),scale_this(35),cur_value + "V",this_sensor_idx,this_sel_idx);
        			}else{
        				draw_snsr_value(gauge_canvas,scale_this(98),scale_this(35),cur_value + "V",this_sensor_idx,this_sel_idx);
        			}
        			break;
        		case 1:
        			// For two sensors, index 1 is the bottom bank (y 139) under mask 17 or 34 and
        			// the top right otherwise; e.g. mask 17 puts it at (98, 139) density units,
        			// which at density 2 is (196, 278) pixels.
        			if (no_of_sensors==2){
        				if (cur_sensor_mask==17){
        					draw_snsr_value(gauge_canvas,scale_this(98),scale_this(139),cur_value + "V",this_sensor_idx,this_sel_idx);
        				}else if (cur_sensor_mask==34){
            				draw_snsr_value(gauge_canvas,scale_this(170),scale_this(139),cur_value + "V",this_sensor_idx,this_sel_idx);
            			}else{
            				draw_snsr_value(gauge_canvas,scale_this(170),scale_this(35),cur_value + "V",this_sensor_idx,this_sel_idx);
            			}
        			}else{
        				draw_snsr_value(gauge_canvas,scale_this(170),scale_this(35),cur_value + "V",this_sensor_idx,this_sel_idx);        				
        			}
        			break;
        		// Indices 2 and 3 are the bottom-bank positions used by the four-sensor layout.
        		case 2:
        			draw_snsr_value(gauge_canvas,scale_this(98),scale_this(139),cur_value + "V",this_sensor_idx,this_sel_idx);
        			break;
        		case 3:
        			draw_snsr_value(gauge_canvas,scale_this(174),scale_this(139),cur_value + "V",this_sensor_idx,this_sel_idx);
        			break;
        		default:
        			break;
        		}
        	} else if (no_of_sensors==3){
        		switch(this_sensor_idx){
        		case 0:
        			draw_snsr_value(gauge_canvas,scale_this(60),scale_this(45),cur_value + "V",this_sensor_idx,this_sel_idx);
        			break;
        		case 1:
        			draw_snsr_value(gauge_canvas,scale_this(120),scale_this(45),cur_value + "V",this_sensor_idx,this_sel_idx);
        			break;
        		case 2:
        			draw_snsr_value(gauge_canvas,scale_this(180),scale_this(84),cur_value + "V",this_sensor_idx,this_sel_idx);
        			break;
        		default:
        			break;
        		}
        	} else if (no_of_sensors==6){
        		switch(this_sensor_idx){
        		case 0:
        			draw_snsr_value(gauge_canvas,scale_this(60),scale_this(45),cur_value + "V",this_sensor_idx,this_sel_idx);
        			break;
        		case 1:
        			draw_snsr_value(gauge_canvas,scale_this(120),scale_this(45),cur_value + "V",this_sensor_idx,this_sel_idx);
        			break;
        		case 2:
        			draw_snsr_value(gauge_canvas,scale_this(180),scale_this(45),cur_value + "V",this_sensor_idx,this_sel_idx);
        			break;
        		case 3:
        			draw_snsr_value(gauge_canvas,scale_this(60),scale_this(130),cur_value + "V",this_sensor_idx,this_sel_idx);
        			break;
        		case 4:
        			draw_snsr_value(gauge_canvas,scale_this(120),scale_this(130),cur_value + "V",this_sensor_idx,this_sel_idx);
        			break;
        		case 5:
        			draw_snsr_value(gauge_canvas,scale_this(180),scale_this(130),cur_value + "V",this_sensor_idx,this_sel_idx);
        			break;
        		default:
        			break;
        		}
        	}else if (no_of_sensors==5){
    			switch(this_sensor_idx){
    			case 0:
    				draw_snsr_value(gauge_canvas,scale_this(60),scale_this(45),cur_value + "V",this_sensor_idx,this_sel_idx);
    				break;
    			case 1:
    				draw_snsr_value(gauge_canvas,scale_this(120),scale_this(45),cur_value + "V",this_sensor_idx,this_sel_idx);
    				break;
    			case 2:
    				draw_snsr_value(gauge_canvas,scale_this(180),scale_this(65),cur_value + "V",this_sensor_idx,this_sel_idx);
    				break;
    			case 3:
    				draw_snsr_value(gauge_canvas,scale_this(60),scale_this(130),cur_value + "V",this_sensor_idx,this_sel_idx);
    				break;
    			case 4:
    				draw_snsr_value(gauge_canvas,scale_this(120),scale_this(130),cur_value + "V",this_sensor_idx,this_sel_idx);
    				break;
    			default:
    				break;
    			}
        	}               	
        }catch(Exception e){
        	return false;
        }
        return true;        
    }
    
    /**
     * Draws the engine block onto gaugeBitmap at fixed pixel coordinates that are not
     * density-scaled, from (5, 45) to half the block's width and height, over whatever is already
     * there. It runs on every composite draw that shows the diagram.
     */
    public void work_out_base_gauge(Context this_context){
    	int w = base_eng_block.getWidth(), h = base_eng_block.getHeight();
    	Canvas gauge_canvas = new Canvas(gaugeBitmap);
        Paint paint = new Paint();
        Rect s = new Rect(0, 0, w, h);
        Rect d = new Rect(5, 45, (w/2), (h/2));
        gauge_canvas.drawBitmap(base_eng_block, s, d, null);
    }
    
    /**
     * Redraws the engine block into gaugeBitmap, then stretches the whole of gaugeBitmap over the
     * target canvas at finalBitmap's size without drawing the chart; mode 1 uses alpha 102 of 255,
     * about 40 percent opacity, and any other mode full opacity.
     */
    void draw_the_o2_sensors(Canvas to_this_canvas){
        work_out_base_gauge(cur_app_context); //Draw base gauge
          Rect s = new Rect(0, 0, gaugeBitmap.getWidth(), gaugeBitmap.getHeight());
          Rect d = new Rect(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());
          Paint painty = new Paint();
          if (cur_gauge_mode==1){
              painty.setAlpha(102);
          }else{
              painty.setAlpha(255);
          }
  	      to_this_canvas.drawBitmap(gaugeBitmap, s, d, painty);        
    }
      	
      /**
       * Builds the full image in layers: background, chartBitmap stretched to finalBitmap's size,
       * then the diagram only when cur_gauge_mode is not 0. Source rectangles come from each
       * bitmap's own size while the destination comes from finalBitmap's, so after set_chart_size
       * both layers still fill the new area.
       */
      void draw_the_chart_and_gauge(Canvas to_this_canvas){
          Rect s = new Rect(0, 0, gaugeBitmap.getWidth(), gaugeBitmap.getHeight());
          Rect d = new Rect(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());
          Paint painty = new Paint();
          //Draw the chart first
          Rect mr = new Rect(0, 0, chartBitmap.getWidth(), chartBitmap.getHeight());
          draw_empty_background(to_this_canvas);
	      to_this_canvas.drawBitmap(chartBitmap, mr, d, painty);
          if (cur_gauge_mode!=0){
              work_out_base_gauge(cur_app_context); //Draw base gauge
              if (cur_gauge_mode==1){
        	      painty.setAlpha(102);
              }else{
            	  painty.setAlpha(255);
              }
  	          to_this_canvas.drawBitmap(gaugeBitmap, s, d, painty);
          }          
      }
    
      /**
       * Hands finalBitmap and chartBitmap to toolies.release_bitmap; every draw method here reads
       * the size of one or both of these bitmaps.
       */
      public void destroy_me(){
    	  	toolies.release_bitmap(finalBitmap);
    	  	toolies.release_bitmap(chartBitmap);
    }

}
