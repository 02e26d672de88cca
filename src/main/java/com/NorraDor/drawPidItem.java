/*
 * Turns one PID's readings into a drawn panel and keeps the per-PID data behind it. The
 * constructor sizes the bitmaps from the density scale and paints the face plate into finalBitmap
 * through finalCanvas. use_this_pids must run before the label and stats methods, because it
 * builds cur_sample_set with one row per PID in list order. The log methods add rows to
 * l_val_points one PID column at a time. draw_cur_stats and draw_cur_stats_xtra then draw text and
 * the bar onto finalCanvas, and destroy_me releases the bitmaps and empties every collection.
 */
package com.NorraDor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Vector;

/*
 * Draws a single PID item: a face plate with the PID name, the current value with units,
 * the max/min statistics and a broken horizontal bar showing the value relative to full scale.
 * It also keeps the label, sample and logged value sets for the selected PIDs.
 */

public class drawPidItem {

	private static globalVars _misGlobals = globalVars.getSingletonObject(); 							// start of global variable list
	private static Constants _misConstants = Constants.getSingletonObject();
	/**
	 * Sizes passed in are multiplied by this density ratio to get bitmap pixels; text sizes and
	 * text positions use it too.
	 */
	private float escala = globalVars.g_screen_density; 												// this is the ratio that we translate pixels on the screen to pixels on any canvas
	private int xCoord;
	private int yCoord;
	private int fieldWidth;
	private int fieldHeight;
	private Rect dest_rect;
	private Context cur_app_context;

	private Canvas gaugeCanvas;
	public Canvas finalCanvas;
	private Canvas chartCanvas;
	private Canvas tmpCanvas;
	public Bitmap finalBitmap;
	private Bitmap middle_face_plate;
	public double cur_PID_Val = 0;
	public String cur_PID = "";
	public boolean isThumbnail = false;
	public boolean drawPidItemShade = false;
	public boolean some_sampling_done = false;
	private Bitmap base_face_plate;
	private ArrayList _pid_logitems_list = new ArrayList();
	private Vector local_cur_points = new Vector();
	/**
	 * One String[4] per selected PID, in _pid_logitems_list order: PID, current value, max, min.
	 */
	public Vector cur_sample_set = new Vector();
	/**
	 * Logged rows; each row holds one value string per PID column, and BAD_DATA_MARKER marks a
	 * column with no value yet.
	 */
	public Vector l_val_points = new Vector();
	private int MAX_POINTS_REAL_TIME = 20;
	public int no_of_chart_rows = 4;
	public boolean with_gauge_marker = false;
	public int draw_only_this_idx = -1;
	public int cur_gauge_mode = 0;
	public boolean draw_header = true;
	private Bitmap chartBitmap;
	/**
	 * Marks missing data: in cur_PID it means no PID is shown, and in a log row or a max entry it
	 * means no value.
	 */
	private String BAD_DATA_MARKER = "~";

	obd_module toolies;

	public Bitmap finalGaugeBitmap;


	/**
	 * w and h are scaled by escala. The plate choice depends on the scaled width: with escala 1.5,
	 * w 200 gives 300 px and the small plate, while w 201 gives 301 px and the large plate.
	 */
	public drawPidItem(Context curContext, int xVal, int yVal, int w, int h) {
		this.cur_app_context = curContext;
		this.toolies = new obd_module(this.cur_app_context);
		int pixelWidth = (int) (escala * (float) w), pixelHeight = (int) (escala * (float) h);
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			if (pixelWidth > 300)
				this.base_face_plate = BitmapFactory.decodeResource(curContext.getResources(), R.drawable.boxy_l, options);
			else
				this.base_face_plate = BitmapFactory.decodeResource(curContext.getResources(), R.drawable.boxy, options);
		} catch (Exception ex) {
			// A decode failure is only printed, which leaves base_face_plate null; draw_the_gauge
			// below then needs it.
			System.out.println("myGauge_contructor::Error-" + ex.getMessage());
		}
		this.finalBitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
		this.finalGaugeBitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
		this.fieldWidth = pixelWidth;
		this.fieldHeight = pixelHeight;
		this.dest_rect = new Rect(0, 0, pixelWidth, pixelHeight);
		this.finalCanvas = new Canvas(this.finalBitmap);
		// Paints the plate once at construction, so finalBitmap shows it before any stats are
		// drawn on top.
		draw_the_gauge(this.finalCanvas);


	}

	/**
	 * Applies the density scale as the constructor does. Each bitmap is replaced only if one
	 * already exists; the canvas is always rebuilt, so drawing goes to the current finalBitmap.
	 */
	public void set_chart_size(int w, int h) {
		int pixelWidth = (int) (this.escala * (float) w), pixelHeight = (int) (this.escala * (float) h);
		if (this.chartBitmap != null) {
			this.chartBitmap.recycle();
			this.chartBitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
		}
		if (this.finalBitmap != null) {
			this.finalBitmap.recycle();
			this.finalBitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
		}
		this.finalCanvas = new Canvas(this.finalBitmap);
		if (this.chartBitmap != null)
			this.chartCanvas = new Canvas(this.chartBitmap);
		this.fieldWidth = pixelWidth;
		this.fieldHeight = pixelHeight;
	}

	/**
	 * Clears the whole canvas to transparent. CLEAR mode ignores any paint, so only the canvas
	 * passed in matters.
	 */
	public void draw_empty_background(Canvas this_canvas) {
		Paint mypaint = new Paint();
		Rect temp_rect = new Rect(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());
		RectF dst_rect = new RectF(temp_rect);

		this_canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	}

	/**
	 * Copies the list rather than keeping the caller's, and rebuilds cur_sample_set so both stay
	 * the same length.
	 */
	public void use_this_pids(ArrayList this_pid_list) {
		this._pid_logitems_list.clear();
		this.cur_sample_set.removeAllElements();
		this._pid_logitems_list.addAll(this_pid_list);
		int no_of_pids = this._pid_logitems_list.size();

		for (int i = 0; i < no_of_pids; i++) {
			// Each entry starts as [pid, "0.0", "max", "min"]. cur_sample_set was emptied above, so
			// index i lines up with _pid_logitems_list.
			String[] cur_elt_array_0 = { this.toolies.get_pid_from_curSet(this._pid_logitems_list, i), "0.0", "max", "min" };
			cur_sample_set.addElement(cur_elt_array_0);

		}
	}

	/**
	 * Gives the width of the glyph bounds, which draw_cur_stats uses to right-align a value
	 * against a fixed x.
	 */
	private int getCurTextLengthInPixels(Paint this_paint, String this_text) {
		this_paint.getFontMetrics();
		Rect bounds = new Rect();
		this_paint.getTextBounds(this_text, 0, this_text.length(), bounds);
		return bounds.width();
	}

	// to which ever plot you give you will get a specifc color assigned to it
	public int setMyColor(int for_this_idx) {
		// Indexes without a case (4, 5, 8 and up, negatives) keep this default, the same color as
		// case 2.
		int this_color = Color.rgb(255, 252, 23);
		switch (for_this_idx) {
		case 0:
			this_color = Color.rgb(255, 0, 255);
			break;
		case 1:
			this_color = Color.rgb(106, 251, 146);
			break;
		case 2:
			this_color = Color.rgb(255, 252, 23);
			break;
		case 3:
			this_color = Color.rgb(224, 255, 255);
			break;
		case 6:
			this_color = Color.YELLOW;
			break;
		case 7:
			this_color = Color.BLUE;
			break;
		}
		return this_color;
	}

	// labels per PID: [name] [units] [max] [min]
	public Vector work_out_labels(Vector from_this_data) {
		Vector cur_labels = new Vector();
		Object curElt = from_this_data.elementAt(0);
		String[] cur_elt_array = (String[]) curElt;

		for (int i = 0; i < this._pid_logitems_list.size(); i++) {
			String[] cur_pid_labels = new String[4];
			curElt = this._pid_logitems_list.get(i);
			cur_elt_array = (String[]) curElt;
			cur_pid_labels[0] = this.toolies.get_pid_name(cur_elt_array[0], false);
			cur_pid_labels[1] = this.toolies.get_units(cur_elt_array[0]);
			// search for cur max
			if (from_this_data.size() > 1) {
				// The seeds use the opposite flags from the else branch, so the scan over the
				// samples then moves each bound.
				double cur_max = this.toolies.get_PID_min_max(cur_elt_array[0], false);
				double cur_min = this.toolies.get_PID_min_max(cur_elt_array[0], true);
				for (int j = 1; j < from_this_data.size(); j++) {
					Object curSetElt = from_this_data.elementAt(j);
					String[] cur_elt_array_ii = (String[]) curSetElt;
					double cur_OBD_val = this.toolies.get_OBDVal(cur_elt_array_ii[i]);
					if (cur_max < cur_OBD_val)
						cur_max = cur_OBD_val;
					if (cur_min > cur_OBD_val)
						cur_min = cur_OBD_val;
				}
				cur_pid_labels[2] = this.toolies.myFormat(cur_max, 2);
				cur_pid_labels[3] = this.toolies.myFormat(cur_min, 2);
			} else {
				// set as 3/4 up and 1/4 down from max
				double cur_max = this.toolies.get_PID_min_max(cur_elt_array[0], true);
				double cur_min = this.toolies.get_PID_min_max(cur_elt_array[0], false);
				// Example: a range of 0 to 8000 gives a delta of 2000, so the labels become max
				// 6000 and min 2000.
				double delta = (cur_max - cur_min) / 4.0d;
				cur_pid_labels[2] = this.toolies.myFormat(cur_max - delta, 2);
				cur_pid_labels[3] = this.toolies.myFormat(cur_min + delta, 2);
			}
			cur_labels.addElement(cur_pid_labels);
		}
		return cur_labels;
	}

	// for real time use we just use min max
	public Vector work_out_labels_4_realtime() {
		Vector cur_labels = new Vector();
		String[] cur_elt_array;
		for (int i = 0; i < this._pid_logitems_list.size(); i++) {
			String[] cur_pid_labels = new String[4];
			Object curElt = this._pid_logitems_list.get(i);
			cur_elt_array = (String[]) curElt;
			cur_pid_labels[0] = this.toolies.get_pid_name(cur_elt_array[0], false);
			cur_pid_labels[1] = this.toolies.get_units(cur_elt_array[0]);
			// search for cur max
			// if we have done some sampling then show the max min otherwise just give
			// (max-min)*3/4
			if (this.some_sampling_done) {
				Object curSetElt = this.cur_sample_set.elementAt(i);
				cur_elt_array = (String[]) curSetElt;
				// If the stored max is the marker, label slots 2 and 3 stay null.
				if (!cur_elt_array[2].equals(BAD_DATA_MARKER)) {
					cur_pid_labels[2] = cur_elt_array[2];
					cur_pid_labels[3] = cur_elt_array[3];
				}
			} else {
				double cur_max = this.toolies.get_PID_min_max(cur_elt_array[0], true);
				double cur_min = this.toolies.get_PID_min_max(cur_elt_array[0], false);
				double delta = (cur_max - cur_min) / 4.0d;
				cur_pid_labels[2] = this.toolies.myFormat(cur_max - delta, 2);
				cur_pid_labels[3] = this.toolies.myFormat(cur_min + delta, 2);
			}
			cur_labels.addElement(cur_pid_labels);
		}
		return cur_labels;
	}

	void draw_the_gauge(Canvas to_this_canvas) {
		// Stretches the whole plate over the full finalBitmap, whatever its size, whichever canvas
		// is given.
		Rect temp_rect_src = new Rect(0, 0, this.base_face_plate.getWidth(), this.base_face_plate.getHeight());
		Rect temp_rect = new Rect(0, 0, this.finalBitmap.getWidth(), this.finalBitmap.getHeight());
		Paint mypaint = new Paint();
		mypaint.setAlpha(0xff);
		to_this_canvas.drawBitmap(this.base_face_plate, temp_rect_src, temp_rect, mypaint);
	}

	/**
	 * Column 0 begins a new row unless the last row counts as empty, and any other column fills
	 * the last row. l_val_points must already hold a row, since lastElement throws on an empty
	 * Vector. Example with 3 PIDs: values for 0, 1, 2 fill one row; the next value for 0 starts a
	 * new row [v, "~", "~"].
	 */
	public void add_update_item_to_local_log_vector(String this_item_val, int this_idx, int no_of_pids) {
		if (this_idx == 0) {
			if (this.toolies.this_set_is_empty((String[]) this.l_val_points.lastElement()))
				this.update_item_to_local_log_vector(this_item_val, this_idx, no_of_pids);
			else
				this.add_item_to_local_log_vector(this_item_val, this_idx, no_of_pids);
		} else
			this.update_item_to_local_log_vector(this_item_val, this_idx, no_of_pids);
	}

	public void add_item_to_local_log_vector(String this_item_val, int this_idx, int no_of_pids) {
		// Prefilling with the marker means columns not reported for this row read as bad data.
		String[] cur_elt_array = new String[no_of_pids];
		for (int j = 0; j < no_of_pids; j++)
			cur_elt_array[j] = BAD_DATA_MARKER;
		cur_elt_array[this_idx] = this_item_val;
		this.l_val_points.addElement(cur_elt_array);
	}

	public void update_item_to_local_log_vector(String this_item_val, int this_idx, int no_of_pids) {
		String[] last_elt_array;
		int last_elt_idx = this.l_val_points.size() - 1;
		Object lastElt = this.l_val_points.elementAt(last_elt_idx);
		last_elt_array = (String[]) lastElt;
		// Changes the last row in place; earlier rows are never touched.
		last_elt_array[this_idx] = this_item_val;
		this.l_val_points.setElementAt(last_elt_array, last_elt_idx);
	}

	// we will write the cur stats to the screen
	public void draw_cur_stats() {
		Canvas thisDrawingArea = this.finalCanvas;
		String[] cur_elt_array = null;
		Point starty = new Point();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(12 * this.escala);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		boolean bad_data = this.cur_PID.equals(BAD_DATA_MARKER);
		String liny = this.toolies.get_pid_name(this.cur_PID, false);
		if (bad_data)
			liny = "No Data";
		paint.setColor(Color.WHITE);
		starty.x = (int) (20 * this.escala);
		starty.y = (int) (30 * this.escala);
		thisDrawingArea.drawText(liny, starty.x, starty.y, paint);
		// cur value
		paint.setTextSize(24 * this.escala);
		liny = "";
		if (this.cur_sample_set.size() > 0) {
			// draw_only_this_idx must be a valid index here; this line is outside the try below.
			Object curElt = this.cur_sample_set.elementAt(this.draw_only_this_idx);
			cur_elt_array = (String[]) curElt;
			// Precision falls as size grows: above 100 gets 1 decimal, above 10 gets 2, otherwise
			// 3. For example, 2345.678 is shown with 1 decimal and 7.5 with 3.
			if (this.toolies.myParseDouble(cur_elt_array[1]) > 100.0d)
				liny = this.toolies.myFormat(this.toolies.myParseDouble(cur_elt_array[1]), 1);
			else if (this.toolies.myParseDouble(cur_elt_array[1]) > 10.0d)
				liny = this.toolies.myFormat(this.toolies.myParseDouble(cur_elt_array[1]), 2);
			else
				liny = this.toolies.myFormat(this.toolies.myParseDouble(cur_elt_array[1]), 3);
		}
		if (bad_data)
			liny = "N/A";
		int sizy = getCurTextLengthInPixels(paint, liny);
		// Right-aligns the value so its end sits at 90 scaled units, just left of the units drawn
		// at 95.
		starty.x = (int) (90 * this.escala - sizy);
		starty.y = (int) (60 * this.escala);
		thisDrawingArea.drawText(liny, starty.x, starty.y, paint);
		// units
		if (!bad_data) {
			paint.setTextSize(18 * this.escala);
			
			liny = this.toolies.get_units(this.cur_PID);
			sizy = getCurTextLengthInPixels(paint, liny);
			starty.x = (int) (95 * this.escala);
			starty.y = (int) (60 * this.escala);
			thisDrawingArea.drawText(liny, starty.x, starty.y, paint);
			// max
			paint.setTextSize(14 * this.escala);
			// With no samples, liny still holds the units text, which is drawn in the max slot
			// below.
			if (this.cur_sample_set.size() > 0) {
				if (this.toolies.myParseDouble(cur_elt_array[2]) > 100.0d)
					liny = "Max: " + this.toolies.myFormat(this.toolies.myParseDouble(cur_elt_array[2]), 1);
				else if (this.toolies.myParseDouble(cur_elt_array[2]) > 10.0d)
					liny = "Max: " + this.toolies.myFormat(this.toolies.myParseDouble(cur_elt_array[2]), 2);
				else
					liny = "Max: " + this.toolies.myFormat(this.toolies.myParseDouble(cur_elt_array[2]), 3);
			}
			starty.x = (int) (20 * this.escala);
			starty.y = (int) (75 * this.escala);
			thisDrawingArea.drawText(liny, starty.x, starty.y, paint);
			// min
			if (this.cur_sample_set.size() > 0) {
				if (this.toolies.myParseDouble(cur_elt_array[3]) > 100.0d)
					liny = "Min: " + this.toolies.myFormat(this.toolies.myParseDouble(cur_elt_array[3]), 1);
				else if (this.toolies.myParseDouble(cur_elt_array[3]) > 10.0d)
					liny = "Min: " + this.toolies.myFormat(this.toolies.myParseDouble(cur_elt_array[3]), 2);
				else
					liny = "Min: " + this.toolies.myFormat(this.toolies.myParseDouble(cur_elt_array[3]), 3);
			}
			starty.x = (int) (20 * this.escala);
			starty.y = (int) (90 * this.escala);
			thisDrawingArea.drawText(liny, starty.x, starty.y, paint);
			// display a broken horizontal bar marking cur value relative to full scale reading

			try {
				if (this.cur_sample_set.size() > 0) {
					// The track runs from 20 px to 20 px short of the right edge, between 22 and 8
					// px above the bottom.
					Rect temp_rect_dest = new Rect(20, this.finalBitmap.getHeight() - 22, this.finalBitmap.getWidth() + 20 - 40, this.finalBitmap.getHeight() - 8);
					paint.setColor(0x6F6D7B8D);
					thisDrawingArea.drawRect(temp_rect_dest, paint);
					double cur_max = this.toolies.get_PID_min_max(this.cur_PID, true);
					double cur_min = this.toolies.get_PID_min_max(this.cur_PID, false);
					// The fraction is the value's offset from the minimum over the span of the
					// range, and abs draws values below the minimum as positive length. Example: a
					// range of 0 to 8000 and a value of 2000 give 0.25. A zero span gives
					// Infinity, which is capped to 1 below. 0/0 gives NaN, which passes the cap
					// and casts to a zero-length bar.
					double fractiom = Math.abs((this.cur_PID_Val - cur_min) / (cur_max - cur_min));
					if (fractiom > 1.0d)
						fractiom = 1.0d;
					paint.setColor(Color.YELLOW);
					paint.setStyle(Paint.Style.FILL);
					int bar_len = (int) (temp_rect_dest.width() * fractiom);
					Rect temp_rect_dest2 = new Rect(temp_rect_dest.left, temp_rect_dest.top, temp_rect_dest.left + bar_len, temp_rect_dest.bottom);
					RectF dst_rect = new RectF(temp_rect_dest2);
					paint.setAlpha(127);
					thisDrawingArea.drawRect(dst_rect, paint);
					paint.setColor(Color.rgb(37, 56, 60));
					paint.setStyle(Paint.Style.STROKE);
					// Ticks every 1/16 of the track. The +20 matches the track's left edge, and
					// ticks stop at the bar's end.
					int delta = temp_rect_dest.width() / 16;
					int i = 1;
					while ((i * delta) < bar_len) {
						thisDrawingArea.drawLine((i * delta) + 20, temp_rect_dest.top, (i * delta) + 20, temp_rect_dest.bottom, paint);
						i++;
					}
				}
			} catch (RuntimeException e) {
			}
		}
	}

	// we will write the xtra stats samples and duration
	public void draw_cur_stats_xtra(String this_xtra) {
		Canvas thisDrawingArea = this.finalCanvas;
		String[] valItems = this_xtra.split("\\|");
		Point starty = new Point();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(18 * this.escala);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		String liny = "Samples:";
		paint.setColor(Color.WHITE);
		starty.x = (int) (30 * this.escala);
		starty.y = (int) (25 * this.escala);
		thisDrawingArea.drawText(liny, starty.x, starty.y, paint);
		liny = "Duration:";
		starty.x = (int) (160 * this.escala);
		starty.y = (int) (25 * this.escala);
		thisDrawingArea.drawText(liny, starty.x, starty.y, paint);
		// values
		paint.setTextSize(16 * this.escala);
		liny = valItems[0];
		starty.x = (int) (95 * this.escala);
		starty.y = (int) (45 * this.escala);
		thisDrawingArea.drawText(liny, starty.x, starty.y, paint);
		liny = valItems[1];
		starty.x = (int) (190 * this.escala);
		starty.y = (int) (45 * this.escala);
		thisDrawingArea.drawText(liny, starty.x, starty.y, paint);

	}

	/**
	 * After this the bitmaps are released and all four collections are empty; use_this_pids
	 * refills two of them.
	 */
	public void destroy_me() {
		this.toolies.release_bitmap(this.base_face_plate);
		this.toolies.release_bitmap(this.finalBitmap);
		this.toolies.release_bitmap(this.chartBitmap);
		this._pid_logitems_list.clear();
		this.local_cur_points.removeAllElements();
		this.cur_sample_set.removeAllElements();
		this.l_val_points.removeAllElements();
	}

}
