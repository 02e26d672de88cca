/*
 * Draws a round dial gauge for one value into bitmaps. The face plate (background image, eleven
 * scale numbers, units text and an optional multiplier) is painted into gaugeBitmap at the plate
 * image's own size. Each call to work_out_cur_gauge clears tmpBitmap, copies the plate into it,
 * adds a two-tone needle and hub for cur_PID_Val, then stretches the result into finalGaugeBitmap
 * at the display size. Scale numbers and needle use the same angle sweep. gauge_range supplies the
 * min, max and divisor for the hex code in cur_PID, some of them depending on the stored Units
 * preference.
 */
package com.NorraDor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

/*
 * The face plate (with numbers and labels) is rendered once and reused;
 * only the needle is redrawn on each update.
 */
public class myGauge{
	/**
	 * Raw reading shown by the needle; work_out_cur_gauge divides it by the range's scale before
	 * placing it.
	 */
	public	double	cur_PID_Val		 = 0;
	/**
	 * Hex code that selects the range, parsed with Integer.parseInt(cur_PID, 16), so a non-hex
	 * string throws NumberFormatException in both drawing methods. Empty means the default 0..100
	 * range and a plate without numbers or labels.
	 */
	public 	String	cur_PID  		 = "";
	public	boolean	myGaugeShade     = false;
	/**
	 * When true, the units and multiplier texts are drawn 110*escala pixels higher.
	 */
	public	boolean labelOnTop 		 = false;
	/**
	 * Sweep ends in radians: -40 degrees here and 220 degrees (3.8397) below, 260 degrees in all.
	 * With y pointing down and the minus signs in work_clock_hand_coords, 220 lands lower right,
	 * 90 at the top and -40 lower left.
	 */
	private double	gaugeMinALPHA    = (0 * Math.PI/180) - 0.69813170079773181557125925413852;
	private double	gaugeMaxALPHA    = 3.839724354387525;
	public int 		cur_gauge_mode   = 0;
	/**
	 * Stays false while cur_PID is empty, so the bare plate is then repainted on every frame.
	 */
	public boolean	rendered_facePlate 	 = false;
	/**
	 * Screen density factor; requested sizes and most text sizes are multiplied by it.
	 */
	private float 	escala = globalVars.g_screen_density;
	private	String BAD_DATA_MARKER   = "~";
	private Context	cur_app_context;
	obd_module toolies;
	private Bitmap	base_face_plate; 
	private Bitmap	middle_face_plate; 
	/**
	 * gaugeBitmap and tmpBitmap have the plate image's pixel size, finalGaugeBitmap the scaled
	 * display size.
	 */
	public	Bitmap	gaugeBitmap;
	private	Bitmap	tmpBitmap;
	public	Bitmap  finalGaugeBitmap;
	private	int	fieldWidth;
	private	int	fieldHeight;
	private	int	xCoord;
	private	int	yCoord;
	private Rect	dest_rect;
	public	Canvas	finalCanvas;
	private	Canvas	gaugeCanvas;
	private	Canvas	tmpCanvas;
	
	private static globalVars   _misGlobals   = globalVars.getSingletonObject();
    private static Constants    _misConstants = Constants.getSingletonObject();
	
	public myGauge(Context curContext, int xVal, int yVal, int w, int h) {		
		cur_app_context = curContext;
		toolies 		= new obd_module(cur_app_context);
		// Requested size times density, truncated: w=200 at density 1.5 gives 300 pixels.
		int scaled_w	= (int) (escala * w);
		int scaled_h	= (int) (escala * h);
		try{
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inPurgeable = true;
			// The catch below only prints the message, so construction goes on to size the bitmaps
			// from base_face_plate.
			base_face_plate    = BitmapFactory.decodeResource(curContext.getResources(), R.drawable.gauge_empty_no_numbers, op);
			middle_face_plate  = BitmapFactory.decodeResource(curContext.getResources(), R.drawable.brushed_circle, op);
		}catch(Exception ex){System.out.println("myGauge_contructor::Error-" + ex.getMessage()); }
		
		gaugeBitmap	    = Bitmap.createBitmap (base_face_plate.getWidth(), base_face_plate.getHeight(), Bitmap.Config.ARGB_8888);
		tmpBitmap		= Bitmap.createBitmap (gaugeBitmap.getWidth(), gaugeBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		// dest_rect covers all of finalGaugeBitmap, so each frame is stretched over the whole
		// display bitmap.
		finalGaugeBitmap = Bitmap.createBitmap(scaled_w, scaled_h, Bitmap.Config.ARGB_8888);
		fieldWidth		= scaled_w;
		fieldHeight		= scaled_h;
		dest_rect	    = new Rect(0, 0, scaled_w, scaled_h);
		finalCanvas		= new Canvas(finalGaugeBitmap);
		gaugeCanvas		= new Canvas(gaugeBitmap);
		tmpCanvas		= new Canvas(tmpBitmap);
	}
	
	/**
	 * Replaces gaugeBitmap with a new empty bitmap of the plate's size and finalGaugeBitmap and
	 * dest_rect with the scaled size; the plate is rendered again on the next frame. A bitmap that
	 * was null stays null.
	 */
	public void set_gauge_size(int w, int h){
		int scaled_w	= (int) (escala * w);
		int scaled_h	= (int) (escala * h);
		// First, let's destroy the existing gauges, if any
		if (gaugeBitmap != null){
			gaugeBitmap.recycle();
			gaugeBitmap    = Bitmap.createBitmap (base_face_plate.getWidth(), base_face_plate.getHeight(), Bitmap.Config.ARGB_8888);
		}
		if (finalGaugeBitmap != null){
			finalGaugeBitmap.recycle();
			finalGaugeBitmap = Bitmap.createBitmap(scaled_w, scaled_h, Bitmap.Config.ARGB_8888);
		}
		// Now Re-Create Gauges with new size			
		finalCanvas	    = new Canvas(finalGaugeBitmap);
		gaugeCanvas	    = new Canvas(gaugeBitmap);
		dest_rect	    = new Rect(0, 0, scaled_w, scaled_h);
		rendered_facePlate = false;
		fieldWidth		= scaled_w;
		fieldHeight		= scaled_h;
	}
	
	/**
	 * Clears the whole canvas to transparent with PorterDuff CLEAR, wiping the previous frame's
	 * needle.
	 */
	public void draw_empty_background(Canvas this_canvas){
		Paint my_paint = new Paint();
		
		Rect centerRect = new Rect(0, 0, finalGaugeBitmap.getWidth(),finalGaugeBitmap.getHeight());
		RectF myRectF   = new RectF(centerRect);
		this_canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
	}
    
    @SuppressWarnings("deprecation")
	private int getCurTextLengthInPixels(Paint this_paint, String this_text){
		Paint.FontMetrics tp = this_paint.getFontMetrics();
		Rect rect = new Rect();
		this_paint.getTextBounds(this_text, 0, this_text.length(), rect);
	    return rect.width();
	}
	
	/**
	 * Both terms are subtracted from the centre: at 90 degrees x stays at center.x and y moves up
	 * by the radius; at 0 degrees the point lies left of the centre.
	 */
	Point work_clock_hand_coords(Point center, double cur_radious, double this_alpha){
		Point cur_point = new Point();
		// Point on the circle of the given radius at the given angle
		cur_point.x = (center.x - (int) (Math.cos(this_alpha) * cur_radious));
		cur_point.y = (center.y - (int) (Math.sin(this_alpha) * cur_radious));
		return cur_point;
	}
	
	/**
	 * Paints the plate image and, for a non-empty cur_PID, the scale numbers, units and multiplier
	 * onto this_canvas. The caller passes the angles reversed (gaugeMaxALPHA first), so position
	 * j=0 is at 220 degrees, lower right, and shows the maximum, while j=10 at -40 degrees, lower
	 * left, shows the minimum.
	 */
	void
	work_base_gauge_no_needle(Canvas this_canvas, double min_alpha, double max_alpha){
		int w = base_face_plate.getWidth();
		int h = base_face_plate.getHeight();
		Paint my_paint = new Paint();
		my_paint.setAntiAlias(true);
		Rect centerRect = new Rect(0, 0, base_face_plate.getWidth(), base_face_plate.getHeight());
		// Same source and destination rectangle, so the plate is drawn unscaled at the origin.
		this_canvas.drawBitmap(base_face_plate, centerRect, centerRect, my_paint);
		// An empty cur_PID gets the default range; the numbers and labels are then skipped.
		int [] gauge_ranges = gauge_range(cur_PID.equals("") ? -1 : Integer.parseInt(cur_PID, 16));
		if (!cur_PID.equals("")){
			my_paint.setColor(0xFFFFFFFF);
			if (gauge_ranges[1] > 100){
				my_paint.setTextSize(22 * escala);
			}else{
				my_paint.setTextSize(28 * escala);
			}
			my_paint.setTypeface(Typeface.SANS_SERIF);
			// Only this second setTypeface takes effect, so the numbers are DEFAULT_BOLD.
			my_paint.setTypeface(Typeface.DEFAULT_BOLD);
			// Ten equal steps give eleven numbers. For 0x0C (0..10) the step is 1.0 and labels
			// read 0 to 10; for 0x05 with Units 0 (-40..560) it is 60, giving -40, 20, 80 up to
			// 560.
			double step = (gauge_ranges[1] - gauge_ranges[0]) / 10.0;
			boolean less_than_10;
			// A span under 10, such as 0..2 for 0x14 to 0x1B, has a fractional step of 0.2, so
			// labels go through toolies.myFormat with argument 1 instead of integer truncation.
			if (gauge_ranges[1] - gauge_ranges[0] < 10){
				less_than_10 = true;
			}else{
				less_than_10 = false;
			}
			// Scale labels: decimals for narrow ranges, integers otherwise
			String [] gauge_dots = new String[11];
			for (int i = 0; i < 11; i++){
				if (less_than_10){
					gauge_dots[i] = toolies.myFormat(gauge_ranges[0] + i * step, 1);
				}else{
					gauge_dots[i] = Integer.toString(gauge_ranges[0] + (int) (i * step));
				}
			}
			// Number circle centre and radius are fractions of the plate (43% and 65% of width and
			// height, radius 24.5% of width), not the needle pivot used in work_out_cur_gauge.
			Point gauge_center = new Point((int) (0.43 * w), (int) (0.65 * h));
			new Point();
			// Negative because the angles arrive reversed: (-0.698 - 3.840) / 10 ≈ -0.454 rad, 26
			// degrees less per position.
			double alpha_step = (max_alpha - min_alpha) / 10.0;
			int escala_t = 1;
			for (int j = 0; j < 11; j++){
				Point cur_coordinates = work_clock_hand_coords(gauge_center, 0.245 * w, j * alpha_step + min_alpha);
				int shifty = 0;
				// escala_t is 1, so these nudges are plain pixels: the top number (j=5) moves up
				// 15, the two end numbers down 9.
				if (j == 5){
					shifty = -15;
				}else if (j == 0 || j == 10){
					shifty = escala_t * 9;
				}
				// Labels on the upper/right half are shifted according to their length
				if (j <= 5 && j > 0){
					if (gauge_dots[10 - j].length() == 1){
						if (j == 5){
							this_canvas.drawText(gauge_dots[10 - j], 0, gauge_dots[10 - j].length(), (cur_coordinates.x + 15) * escala_t, cur_coordinates.y * escala_t + shifty, my_paint);
						}else{
							this_canvas.drawText(gauge_dots[10 - j], 0, gauge_dots[10 - j].length(), (cur_coordinates.x + 30) * escala_t, cur_coordinates.y * escala_t + shifty, my_paint);
						}
					}else if (gauge_dots[10 - j].length() == 2){
						if (j == 5){
							this_canvas.drawText(gauge_dots[10 - j], 0, gauge_dots[10 - j].length(), (cur_coordinates.x + 10) * escala_t, cur_coordinates.y * escala_t + shifty, my_paint);
						}else{
							this_canvas.drawText(gauge_dots[10 - j], 0, gauge_dots[10 - j].length(), (cur_coordinates.x + 20) * escala_t, cur_coordinates.y * escala_t + shifty, my_paint);
						}
					}else{
						this_canvas.drawText(gauge_dots[10 - j], 0, gauge_dots[10 - j].length(), cur_coordinates.x * escala_t, cur_coordinates.y * escala_t + shifty, my_paint);
					}
				}else{
					this_canvas.drawText(gauge_dots[10 - j], 0, gauge_dots[10 - j].length(), cur_coordinates.x * escala_t, cur_coordinates.y * escala_t + shifty, my_paint);
				}
			}
			// Units label
			my_paint.setColor(0xFFFFFF00);
			my_paint.setTextSize(20 * escala);
			my_paint.setTypeface(Typeface.SANS_SERIF);
			my_paint.setTypeface(Typeface.DEFAULT_BOLD);
			int shiftLabel = 0;
			if (labelOnTop){
				shiftLabel = -(int) (110 * escala);
			}
			String label = toolies.get_units(cur_PID);
			// Units text from toolies.get_units, centred on the plate 20*escala above its bottom
			// edge.
			this_canvas.drawText(label, w/2 - getCurTextLengthInPixels(my_paint, label)/2, h - 20 * escala + shiftLabel, my_paint);
			// Multiplier label
			if (gauge_ranges[2] != 1){
				label = "x" + Integer.toString(gauge_ranges[2]);
				double scaling_d = gauge_ranges[2];
				this_canvas.drawText(label, w/2 - getCurTextLengthInPixels(my_paint, label)/2, h - 40 * escala + shiftLabel, my_paint);
			}
			rendered_facePlate = true;
			return;
		}
	}
	
	/**
	 * Maps this_val linearly from min_val..max_val onto alpha_min..alpha_max and draws a needle of
	 * length needle_w from (at_x, at_y) as two filled triangles in slightly different reds, each
	 * from the pivot to a side point 0.7*needle_h off the axis and on to the tip, then covers the
	 * pivot with the hub image in a fixed 44-pixel square. With work_out_cur_gauge's arguments and
	 * range 0..100, value 50 gives theta = 3.840 - 50 * 4.538/100 ≈ 1.571 rad, straight up.
	 * Through Math.abs a value above max_val gets the same angle as one equally far below it.
	 */
	void draw_gauge_needle_raw(Canvas to_this_canvas, int at_x, int at_y, double this_val, double alpha_min, double alpha_max, double min_val, double max_val, double needle_w, double needle_h){
		double theta = alpha_min - Math.abs((max_val - this_val) * ((alpha_min - alpha_max)/(max_val - min_val)));
		// Now draw the needle based on the slope and x,y center
		double x2i   = at_x - (Math.cos(theta) * needle_w); 
		double y2i   = at_y - (Math.sin(theta) * needle_w); 

		// First half of the needle
		double lambda = theta - Math.PI/2;
		float cx1 = (float) (at_x + (Math.cos(lambda) * (0.7 * needle_h)));
		float cy1 = (float) (at_y + (Math.sin(lambda) * (0.7 * needle_h)));

        Path  myPath = new Path();
        myPath.moveTo(at_x, at_y);                // start
        myPath.lineTo(cx1, cy1);  
        myPath.lineTo((float) x2i, (float) y2i);
        // complete shape
        myPath.lineTo(at_x, at_y);               
        Paint my_paint = new Paint();
        my_paint.setStyle(Paint.Style.FILL);
        my_paint.setColor (0xFFFF2000);
        my_paint.setAntiAlias(true);
        to_this_canvas.drawPath(myPath, my_paint);

		lambda = theta + Math.PI/2;
		cx1 = (float) (at_x + (Math.cos(lambda) * (0.7 * needle_h)));
		cy1 = (float) (at_y + (Math.sin(lambda) * (0.7 * needle_h)));

		myPath.reset();
        myPath.moveTo(at_x, at_y);                // start
        myPath.lineTo(cx1, cy1);  
        myPath.lineTo((float) x2i, (float) y2i);
        // complete shape
        myPath.lineTo(at_x, at_y);               
        my_paint.setColor (0xFFFF3000);
        to_this_canvas.drawPath(myPath, my_paint);
        
        my_paint.setAntiAlias(true);
        Rect centerRect = new Rect(0, 0, middle_face_plate.getWidth(),middle_face_plate.getHeight());
		Rect destRect   = new Rect(at_x - 22, at_y - 22, at_x + 22, at_y + 22);
		to_this_canvas.drawBitmap(middle_face_plate, centerRect, destRect, my_paint);
	}
	
	/**
	 * Plate and needle both get gaugeMaxALPHA as the start angle, so a reading at the range
	 * minimum points lower left, at the same angle as the minimum number. The pivot is at w/2, h/2
	 * + 44*escala of the plate image.
	 */
	public void work_out_cur_gauge(Context this_context){
		int w = base_face_plate.getWidth();
		int h = base_face_plate.getHeight();
		// Only build the face plate the first time around
		if (!rendered_facePlate){
			work_base_gauge_no_needle(gaugeCanvas, gaugeMaxALPHA, gaugeMinALPHA);
		}
		Paint my_paint = new Paint();
		
		//Prepare the background
		Rect centerRect = new Rect(0, 0, gaugeBitmap.getWidth(),gaugeBitmap.getHeight());
		// Clearing first keeps transparent parts of the plate from showing the previous frame's
		// needle.
		draw_empty_background(tmpCanvas);
        
		// Redraw the background
		tmpCanvas.drawBitmap(gaugeBitmap, centerRect, centerRect, null);
		
		// Now work out the gauge needle
		int [] gauge_ranges = gauge_range(cur_PID.equals("") ? -1 : Integer.parseInt(cur_PID, 16));
		double this_val 	= 	0;
		double	scaling_d	=	gauge_ranges[2];
		// Divides by the range's scale: a raw 3000 with 0x0C (scale 1000) is drawn at 3 on the
		// 0..10 dial.
		this_val = cur_PID_Val / scaling_d;
		draw_gauge_needle_raw(tmpCanvas, w/2, (int) (h/2 + 44 * escala), this_val, gaugeMaxALPHA, gaugeMinALPHA, gauge_ranges[0], gauge_ranges[1], 140 * escala, 10 * escala);
		// Now transfer everything to the final... display location
		finalCanvas.drawBitmap(tmpBitmap, centerRect, dest_rect, null);
	}
	
	// Returns {min, max, scale} of the gauge for the given pid
	private int[] gauge_range(int for_this_pid){
		SharedPreferences ll_preferences = cur_app_context.getSharedPreferences("NorraDor_settings", Context.MODE_PRIVATE);
        int [] vals    = new int[3];
        vals[2] = 1;
        int is_english = ll_preferences.getInt("Units", 0);  
		switch(for_this_pid){
			case 0xEB:
			case 0xEC:
				vals[0] = 0;
				vals[1] =  140;
				vals[2] = 1;
				break;
			case 0xED:
			case 0xEE:
				if (is_english == 0){
					vals[0] =  -140;
					vals[1] =  140;
				}else{
					vals[0] =  -60;
					vals[1] =  260;
				}
				vals[2] = 1;
				break;
			case 0x05:
			case 0x0F:
				if (is_english == 0){
					vals[0] = -40;
					vals[1] = 560;
				}else{
					vals[0] = -40;
					vals[1] = 260;
				}
				vals[2] = 1;
				break;
			case 0x06:
			case 0x07:
			case 0x08:
			case 0x09:
				vals[0] = -100;
				vals[1] = 100;
				vals[2] = 1;
				break;
			case 0x0B:
				if (is_english == 0){
					vals[0] =  0;
					vals[1] =  300;
				}else{
					vals[0] =  0;
					vals[1] =  100;
				}
				vals[2] = 1;
				break;
			// The only entry whose scale is not 1: readings are divided by 1000 onto a 0..10 dial.
			case 0x0C:
				vals[0] = 0;
				vals[1] = 10;
				vals[2] = 1000;
				break;
			case 0x0D:
				if (is_english == 0){
					vals[0] =  0;
					vals[1] =  200;
				}else{
					vals[0] =  0;
					vals[1] =  300;
				}
				vals[2] = 1;
				break;
			case 0x0E:
				vals[0] = -100;
				vals[1] = 100;
				vals[2] = 1;
				break;
			case 0x10:
				if (is_english == 0){
					vals[0] =  0;
					vals[1] =  300;
				}else{
					vals[0] =  0;
					vals[1] =  200;
				}
				vals[2] = 1;
				break;
			case 0x14:
			case 0x15:
			case 0x16:
			case 0x17:
			case 0x18:
			case 0x19:
			case 0x1A:
			case 0x1B:
				vals[0] =  0;
				vals[1] =  2;
				vals[2] = 1;
				break;
			case 0xE5:
				if (is_english == 0){
					vals[0] =  -20;
					vals[1] =  30;
					vals[2] = 1;
				}else{
					vals[0] =  -160;
					vals[1] =  240;
					vals[2] = 1;
				}
				break;
			case 0xE9:
				vals[0] =  0;
				vals[1] =  600;
				vals[2] = 1;
				break;
			case 0xEA:
				vals[0] =  -300;
				vals[1] =  300;
				vals[2] = 1;
				break;
			default:
				vals[0] = 0;
				vals[1] = 100;
				vals[2] = 1;
		}
		return vals;
	}
	
	/**
	 * Recycled bitmaps cannot be drawn, so no drawing method may run on this object afterwards.
	 */
	public	void	destroy_me(){	
		release_bitmap(base_face_plate);
		release_bitmap(finalGaugeBitmap);
		release_bitmap(tmpBitmap);
		release_bitmap(gaugeBitmap);
	}
	
	private void release_bitmap(Bitmap this_bmp){
		if (this_bmp != null) {
			this_bmp.recycle();
		}
	}
	
}
