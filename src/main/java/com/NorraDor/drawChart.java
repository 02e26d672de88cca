/*
 * Draws sampled PID values into off-screen bitmaps: a line chart with grid and axis labels in
 * chartBitmap, an optional dial gauge in gaugeBitmap, and a composite in finalBitmap that callers
 * read. Samples come in through the add/update methods as String[] rows in l_val_points, one
 * column per PID, with "~" in any column not yet filled. use_this_pids has to run first so that
 * the PID list, cur_sample_set and the per-PID label rows line up by index. draw_the_grid sets
 * drawSizes, the plot rectangle that every scale_point call maps into, so a grid must be drawn
 * before points are plotted. The realtime methods add one segment per call and keep the last pixel
 * position and Y range in the r_ fields; they fall back to a full replot when a page of points
 * fills or a value leaves the label range, and then composite the chart plus the value overlay, or
 * the gauge, onto finalCanvas.
 */
package com.NorraDor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Vector;

@SuppressWarnings({"UnusedDeclaration", "FieldCanBeLocal"})
public class drawChart {


    private static globalVars _misGlobals = globalVars.getSingletonObject();
    private static Constants _misConstants = Constants.getSingletonObject();

    // Cap image drawn over the needle pivot, scaled into a 44 x 44 px square by
    // draw_gauge_needle_raw.
    private Bitmap middle_face_plate;
    // Repainted from scratch by work_out_base_gauge each time a gauge is composited, so anything
    // drawn into it between composites is lost.
    public Bitmap gaugeBitmap;
    // Incremental plotting draws onto this layer without clearing it, so it holds every segment
    // drawn since the last draw_empty_background call on chartCanvas.
    private Bitmap chartBitmap;
    // set_chart_size recycles this bitmap and replaces it, so a caller that keeps the old
    // reference must fetch the field again after a resize.
    public Bitmap finalBitmap;
    // Dial background, copied 1:1 into gaugeBitmap before the labels and needle are added.
    private Bitmap base_face_plate;

    // Pixel size of chartBitmap and finalBitmap (dp already multiplied by density); draw_the_grid
    // lays out the plot area inside it.
    private int fieldWidth;
    private int fieldHeight;

    public Canvas finalCanvas;
    private Canvas chartCanvas;

    // Plot rectangle as {left, top, width, height} in pixels, rewritten by every draw_the_grid
    // call. Until the first grid it is all zeros, so points scaled before then collapse toward the
    // top-left corner.
    private int[] drawSizes = new int[4];

    // The current value shown as the large number, as the length of the cyan bar and as the needle
    // position.
    public double cur_PID_Val = 0.0;
    // Hex PID code as text. An empty string selects the default gauge range with no labels, and
    // the comparison against the E-codes in draw_value_4_thumbnail ignores case.
    public String cur_PID = "";
    // When set, realtime point markers and the max/min text are not drawn, and the dark value band
    // covers 80% of the height instead of 36%.
    public boolean isThumbnail = false;
    // When set, each realtime segment also gets a translucent filled area down to the bottom of
    // the Y range.
    public boolean drawChartShade = false;
    // Decides where work_out_labels_4_realtime takes its ranges: true uses the max/min strings in
    // cur_sample_set, false uses the PID limits narrowed by a quarter of their span at each end.
    public boolean some_sampling_done = false;


    private Context cur_app_context;

    // PID descriptors in column order: entry i matches column i of each row in l_val_points and
    // slot i of cur_sample_set.
    private ArrayList _pid_logitems_list = new ArrayList();
    private Vector local_cur_points = new Vector();
    // One slot per PID as {pid, current, max, min} strings; the max/min entries feed the realtime
    // labels and the max/min text in the value overlay.
    public ArrayList cur_sample_set = new ArrayList();

    // Sample rows, each a String[] with one column per PID; "~" marks a column not yet filled and
    // "NaN" a value that is skipped.
    public Vector l_val_points = new Vector();
    // Page length: a realtime replot happens whenever the row count is a multiple of 20, and a
    // full realtime replot reserves 20 empty slots on the x axis for the points still to come.
    private int MAX_POINTS_REAL_TIME = 20;
    // Point markers are drawn only while the plotted set has fewer than 30 rows; beyond that only
    // the lines are drawn.
    private int MAX_POINTS_2_DRAW_WITH_MARKER = 30;
    // 100 rows. Once a page boundary is reached with at least 200 rows, the 100 rows that follow
    // row 0 are removed before the replot.
    private int MAX_PAGES_2_FLUSH = (MAX_POINTS_REAL_TIME * 5);

    // Pixel position of the last plotted realtime point, where the next segment starts in
    // plot_this_point_realtime.
    private int r_prev_x;
    private int r_prev_y;
    // Rounded Y range and x-axis extent (in points) used by the incremental plotting until the
    // next full replot recomputes them.
    private double r_cur_maxY;
    private double r_cur_minY;
    private int r_cur_maxX;

    // Label rows {name, units, max, min} for the realtime chart, rebuilt on each full replot and
    // widened in place by the first realtime point.
    private Vector r_these_labels = new Vector();

    // Grid divisions in both directions; 4 gives three dashed lines each way.
    public int no_of_chart_rows = 4;
    // When set, draw_the_grid adds the gauge cue image at the top-right corner of the plot area.
    public boolean with_gauge_marker = false;
    // Label row used by the grid and by the overlay's max/min text. With -1 the grid uses row 0,
    // and the overlay's cur_sample_set.get(-1) throws, so that text is skipped.
    public int draw_only_this_idx = -1;
    // 0 draws no gauge, 1 composites the gauge at alpha 102 of 255, and any other value composites
    // it opaque.
    public int cur_gauge_mode = 0;
    // When false, the plot top margin shrinks from 25 dp to 5 dp, and neither the title line nor
    // the large value text is drawn.
    public boolean draw_header = true;
    // Selects the darker plot gradient and the brighter dashed grid lines.
    boolean is_Tablet = false;
    private replotRealtimeTask curChart_redrawTask = null;


    // Screen density read once when the instance is created; every dp size in this class is
    // multiplied by it.
    private float escala = globalVars.g_screen_density;
    // Filler written into the columns of a new row that have not been reported yet.
    private String BAD_DATA_MARKER = "~";

    obd_module toolies;

    // w and h are in dp and are multiplied by the screen density. For example, 200 x 100 at
    // density 2 gives 400 x 200 px. gaugeBitmap takes the face plate's own size, because the gauge
    // is drawn 1:1 into it and stretched only when composited.
    public drawChart(Context curContext, int xVal, int yVal, int w, int h) {

        w = (int) (escala * w);
        h = (int) (escala * h);
        l_val_points.removeAllElements();
        cur_app_context = curContext;
        toolies = new obd_module(cur_app_context);

        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPurgeable = true;
            base_face_plate = BitmapFactory.decodeResource(curContext.getResources(), R.drawable.gauge_empty_no_numbers, opt);
            middle_face_plate = BitmapFactory.decodeResource(curContext.getResources(), R.drawable.brushed_circle, opt);
        } catch (Exception e) {
            System.out.println("drawChart_contructor::Error-" + e.getMessage());
        }

        gaugeBitmap = Bitmap.createBitmap(base_face_plate.getWidth(), base_face_plate.getHeight(), Bitmap.Config.RGB_565);
        // Chart and final bitmaps share one pixel size, so stretching chartBitmap onto finalBitmap
        // during compositing is in effect a 1:1 copy.
        chartBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        finalBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        fieldWidth = w;
        fieldHeight = h;
        finalCanvas = new Canvas(finalBitmap);
        chartCanvas = new Canvas(chartBitmap);

        // Starts the composite fully transparent, so nothing shows until something has been
        // plotted.
        draw_empty_background(finalCanvas);
        // Counts as a tablet when the screen layout size class is LARGE or above.
        is_Tablet = ((curContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) ? false : true;
    }

    // Resizes the chart and final bitmaps to w x h dp, scaled by density as in the constructor.
    // gaugeBitmap keeps its size because it is stretched at composite time. The new bitmaps start
    // empty, so the caller must draw a grid again before plotting.
    public void set_chart_size(int w, int h) {
        w = (int) (escala * w);
        h = (int) (escala * h);

        // The old bitmap is recycled before it is replaced, so its pixels can no longer be drawn
        // or read through any reference still held elsewhere.
        if (chartBitmap != null) {
            chartBitmap.recycle();
            chartBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        if (finalBitmap != null) {
            finalBitmap.recycle();
            finalBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        // A Canvas stays bound to the bitmap it was made with, so both canvases must be rebuilt or
        // they would keep drawing into the recycled bitmaps.
        finalCanvas = new Canvas(finalBitmap);
        chartCanvas = new Canvas(chartBitmap);
        fieldWidth = w;
        fieldHeight = h;
    }

    // Erases the whole canvas it is given to transparent pixels through PorterDuff CLEAR, whatever
    // bitmap that canvas is bound to.
    public void draw_empty_background(Canvas this_canvas) {
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());
        RectF rectF = new RectF(rect);

        this_canvas.drawColor(0, PorterDuff.Mode.CLEAR);
    }

    // Replaces the PID list and appends one sample slot {pid, "0.0", "max", "min"} per PID. The
    // "max"/"min" placeholders make plotting fall back to the PID limits. cur_sample_set is
    // cleared too, so slot i always belongs to PID i.
    public void use_this_pids(ArrayList this_pid_list) {
        // Both lists are cleared before refilling so that slot i lines up with PID i, even when
        // the new list is shorter than the old one.
        _pid_logitems_list.clear();
        cur_sample_set.clear();
        _pid_logitems_list.addAll(this_pid_list);
        int no_of_pids = _pid_logitems_list.size();

        for (int i = 0; i < no_of_pids; i++) {
            // The first element is whatever toolies.get_pid_from_curSet returns for entry i; the
            // current value starts at "0.0".
            String[] cur_elt_array = {toolies.get_pid_from_curSet(_pid_logitems_list, i), "0.0", "max", "min"};
            cur_sample_set.add(cur_elt_array);
        }
    }

    // Plots the newest row of l_val_points for column only_this_idx onto chartCanvas and returns
    // true when something was drawn. Unlike plot_this_point_realtime, it searches back for the
    // last valid row instead of relying on r_prev_x/y, and the caller passes how many rows it has
    // already plotted so that repeated calls without new data do nothing. On success the chart
    // plus value overlay is composited onto finalCanvas.
    public boolean plot_this_point_realtimeBG(int prev_no_of_plotted_points, int only_this_idx) {
        Canvas graphics = chartCanvas;
        Vector cur_labels = new Vector();
        Point cur_point = new Point();
        Point prev_point = new Point();
        Point zero_point = new Point();
        boolean it_is_good_2_draw = true;
        boolean did_some_plot = false;

        try {

            if (only_this_idx == 0)
                only_this_idx = 0;

            // With no rows there is nothing to draw, and the method returns false.
            int these_many_points = l_val_points.size();
            if (these_many_points == 0)
                return did_some_plot;

            Object curSet_val = l_val_points.lastElement();
            String[] curSet = (String[]) curSet_val;

            // The caller has already plotted every row, so the method returns false and does not
            // composite.
            if (prev_no_of_plotted_points >= these_many_points)
                return did_some_plot;

            if (these_many_points == 1 && only_this_idx == 3)
                these_many_points = 1;

            // Skip the last sample when it holds no valid value for this index
            String[] cur_elts = (String[]) curSet_val;
            // A newest row whose column still holds "NaN" or the "~" filler is not drawn; the
            // method waits until that column gets a real value.
            if (cur_elts[only_this_idx].equals("NaN") || cur_elts[only_this_idx].equals("~"))
                return did_some_plot;

            // At each page boundary, for example 20, 40 or 60 rows, the whole chart is redrawn.
            // plot_array_list_realtime then stretches the x axis to rows + 20, so for 40 rows the
            // existing points fill two thirds of the width.
            if ((these_many_points % MAX_POINTS_REAL_TIME) == 0) {
                if (these_many_points >= (MAX_PAGES_2_FLUSH * 2)) {
                    // Removing from index 100 down to 1 keeps the lower indices stable while
                    // deleting. For example, 200 rows become 100: row 0 stays and the rows from
                    // the old index 101 onward shift down.
                    for (int i = MAX_PAGES_2_FLUSH; i > 0; i--) {
                        l_val_points.remove(i);
                        int cnt = l_val_points.size();
                    }
                }
                draw_empty_background(graphics);
                // Labels are rebuilt before the grid because draw_the_grid reads its Y range and
                // its left margin from them.
                r_these_labels = work_out_labels_4_realtime();
                draw_the_grid(graphics, r_these_labels);
                plot_array_list_realtime(graphics, l_val_points, r_these_labels, "dummy title", only_this_idx);
                did_some_plot = true;
            } else {
                Paint my_paint = new Paint();
                int cur_x;
                int cur_y;
                my_paint.setColor(setMyColor(only_this_idx));
                Object curElt = l_val_points.elementAt(these_many_points - 1);
                String[] cur_point_vals = (String[]) curElt;

                // The first row only sets up the scale: it fixes the Y range, widens it if the
                // value falls outside, and records the point's pixel position. No segment is drawn
                // yet.
                if (these_many_points == 1) {
                    curElt = _pid_logitems_list.get(only_this_idx);
                    String[] cur_pids_array = (String[]) curElt;
                    r_these_labels = work_out_labels_4_realtime();
                    String[] cur_label_vals = (String[]) r_these_labels.elementAt(only_this_idx);

                    // The "max"/"min" placeholders stand for the PID's own limits. Either way the
                    // bound is rounded outward by get_ceiling_or_floor.
                    if (cur_label_vals[2].equals("max"))
                        r_cur_maxY = get_ceiling_or_floor(toolies.get_PID_min_max(cur_pids_array[0], true), true);
                    else
                        r_cur_maxY = get_ceiling_or_floor(toolies.myParseDouble(cur_label_vals[2]), true);

                    if (cur_label_vals[3].equals("min"))
                        r_cur_minY = get_ceiling_or_floor(toolies.get_PID_min_max(cur_pids_array[0], false), false);
                    else
                        r_cur_minY = get_ceiling_or_floor(toolies.myParseDouble(cur_label_vals[3]), false);

                    // A first value outside the range is written into the label row and the grid
                    // is redrawn. For example, a value of 130 against a max label of 100 sets the
                    // label max to 130, and the rounded max becomes 140.
                    boolean redraw = false;
                    if (r_cur_minY > toolies.myParseDouble(cur_point_vals[only_this_idx])) {
                        cur_label_vals[3] = cur_point_vals[only_this_idx];
                        r_cur_minY = get_ceiling_or_floor(toolies.myParseDouble(cur_label_vals[3]), false);
                        redraw = true;
                    }
                    if (r_cur_maxY < toolies.myParseDouble(cur_point_vals[only_this_idx])) {
                        cur_label_vals[2] = cur_point_vals[only_this_idx];
                        r_cur_maxY = get_ceiling_or_floor(toolies.myParseDouble(cur_label_vals[2]), true);
                        redraw = true;
                    }
                    if (redraw) {
                        r_these_labels.setElementAt(cur_label_vals, only_this_idx);
                        draw_empty_background(graphics);
                        draw_the_grid(graphics, r_these_labels);
                    }

                    cur_point = scale_point(0, toolies.myParseDouble(cur_point_vals[only_this_idx]), cur_point, drawSizes[0], drawSizes[1], drawSizes[2], drawSizes[3], r_cur_maxX, 0.0, r_cur_maxY, r_cur_minY);
                    if (cur_point == null) {
                        cur_point.x = 0;
                        cur_point.y = 0;
                    }
                    r_prev_x = cur_point.x;
                    r_prev_y = cur_point.y;
                    // Set after scaling the first point, so the following points on this page are
                    // placed on a 0..20 axis.
                    r_cur_maxX = MAX_POINTS_REAL_TIME;
                    some_sampling_done = true;
                    did_some_plot = true;
                } else {
                    int cnt_2_prev_point;
                    String[] prev_point_vals;
                    // Walks back from the second-newest row to the nearest row whose column holds
                    // a real value, so gaps of "~" or "NaN" are bridged by a single segment.
                    for (cnt_2_prev_point = (these_many_points - 2); cnt_2_prev_point >= 0; cnt_2_prev_point--) {
                        Object prevSet_val = l_val_points.elementAt(cnt_2_prev_point);
                        cur_elts = (String[]) prevSet_val;
                        if (!cur_elts[only_this_idx].equals("NaN") && !cur_elts[only_this_idx].equals("~"))
                            break;
                    }
                    // The loop reaches -1 only when no earlier row holds a value for this column;
                    // nothing is drawn then.
                    if (cnt_2_prev_point == -1)
                        return did_some_plot;
                    else
                        prev_point_vals = cur_elts;

                    String[] prev_cur_label_vals = (String[]) r_these_labels.elementAt(only_this_idx);
                    // A value above the label max or below the label min would fall outside the
                    // grid, so the whole chart is replotted with fresh labels instead of drawing
                    // one segment.
                    if ((toolies.myParseDouble(prev_cur_label_vals[2]) < toolies.myParseDouble(cur_point_vals[only_this_idx]))
                            || (toolies.myParseDouble(prev_cur_label_vals[3]) > toolies.myParseDouble(cur_point_vals[only_this_idx]))) {
                        replot_realtime_chart(only_this_idx);
                        did_some_plot = true;
                    } else {
                        // Both ends are scaled with the current r_ range, so the x positions are
                        // the row indices on the page axis set by the last full replot or by the
                        // first point.
                        prev_point = scale_point(cnt_2_prev_point, toolies.myParseDouble(prev_point_vals[only_this_idx]), prev_point, drawSizes[0], drawSizes[1], drawSizes[2], drawSizes[3], r_cur_maxX, 0.0, r_cur_maxY, r_cur_minY);
                        cur_point = scale_point(these_many_points - 1, toolies.myParseDouble(cur_point_vals[only_this_idx]), cur_point, drawSizes[0], drawSizes[1], drawSizes[2], drawSizes[3], r_cur_maxX, 0.0, r_cur_maxY, r_cur_minY);
                        cur_x = cur_point.x;
                        cur_y = cur_point.y;
                        graphics.drawLine(prev_point.x, prev_point.y, cur_x, cur_y, my_paint);

                        if (drawChartShade) {
                            // Scaling r_cur_minY gives the y pixel of the bottom of the range. The
                            // path then forms a trapezoid from the segment straight down to that
                            // line.
                            zero_point = scale_point(these_many_points - 1, r_cur_minY, zero_point, drawSizes[0], drawSizes[1], drawSizes[2], drawSizes[3], r_cur_maxX, 0.0, r_cur_maxY, r_cur_minY);
                            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                            Path pth = new Path();
                            pth.moveTo(prev_point.x, prev_point.y);
                            pth.lineTo(cur_x, cur_y);
                            pth.lineTo(cur_x, zero_point.y);
                            pth.lineTo(prev_point.x, zero_point.y);
                            pth.lineTo(prev_point.x, prev_point.y);
                            p.setColor(0xff800000);
                            // The gradient runs from the origin to the segment's end and replaces
                            // the solid colour set above, so only the translucent blues show.
                            p.setShader(new LinearGradient(0, 0, cur_x, cur_y, 0x332E9AFE, 0x6600BFFF, Shader.TileMode.MIRROR));
                            graphics.drawPath(pth, p);
                        }

                        // A 4 x 4 px square centred on the new point, drawn only on non-thumbnail
                        // charts with fewer than 30 rows.
                        if (these_many_points < MAX_POINTS_2_DRAW_WITH_MARKER)
                            if (!(isThumbnail))
                                graphics.drawRect(cur_x - 2, cur_y - 2, (cur_x - 2) + 4, (cur_y - 2) + 4, my_paint);

                        did_some_plot = true;
                    }
                }

            }
        } catch (Exception ee) {
            // Any exception during plotting skips the composite, so finalCanvas keeps showing the
            // previous frame.
            it_is_good_2_draw = false;
            System.out.print("plot_this_point_realtime:: " + ee.getMessage());
        }
        if (it_is_good_2_draw) {
            draw_the_chart_and_Value(finalCanvas);
        }

        return did_some_plot;
    }

    // Draws a finished log straight onto finalCanvas: labels from the data, then the grid, then
    // column only_this_idx, then the gauge on top when cur_gauge_mode is not 0. finalCanvas is not
    // cleared first, so a caller redrawing over an older chart must clear it.
    public void draw_this_log(Vector from_this_data, int only_this_idx) {

        Canvas graphics = finalCanvas;
        Paint my_paint = new Paint();
        Vector cur_labels = new Vector();
        my_paint.setColor(Color.BLUE);
        cur_labels = work_out_labels(from_this_data);
        draw_the_grid(graphics, cur_labels);
        plot_array_list(graphics, from_this_data, cur_labels, "Thi is the Title", only_this_idx);
        if (cur_gauge_mode != 0)
            this.draw_the_gauge(finalCanvas);
    }

    // Realtime plotting of the newest row for column only_this_idx onto chartCanvas. It draws from
    // the stored r_prev_x/y to the new point and then composites the chart, gauge and value
    // overlay onto finalCanvas. this_point is used only to skip "NaN" values.
    public void plot_this_point_realtime(Object this_point, int only_this_idx) {
        Canvas graphics = chartCanvas;
        Vector cur_labels = new Vector();
        Point cur_point = new Point();
        Point zero_point = new Point();
        boolean it_is_good_2_draw = true;
        int these_many_points;
        // Element 1 of the passed array is tested for "NaN" before anything else, and such a call
        // returns without drawing or compositing.
        String this_data = ((String[]) this_point)[1];

        if (this_data.equals("NaN"))
            return;

        try {
            these_many_points = l_val_points.size();
            if (these_many_points == 0)
                return;

            if (these_many_points == 2)
                these_many_points = 2;

            // On a page boundary, replot_realtime_chart redraws everything and composites the
            // chart plus value onto finalCanvas; the composite at the end then repeats it with the
            // gauge added.
            if ((these_many_points % MAX_POINTS_REAL_TIME) == 0) {
                if (these_many_points >= (MAX_PAGES_2_FLUSH * 2)) {
                    for (int i = MAX_PAGES_2_FLUSH; i > 0; i--) {
                        l_val_points.remove(i);
                        int cnt = l_val_points.size();
                    }
                }
                replot_realtime_chart(only_this_idx);
            } else {
                Paint my_paint = new Paint();
                int cur_x;
                int cur_y;
                my_paint.setColor(setMyColor(only_this_idx));
                Object curElt = l_val_points.elementAt(these_many_points - 1);
                String[] cur_point_vals = (String[]) curElt;

                // The first-row setup matches plot_this_point_realtimeBG: it fixes the Y range,
                // widens it around the first value, stores the pixel position, and draws no
                // segment.
                if (these_many_points == 1) {
                    curElt = _pid_logitems_list.get(only_this_idx);
                    String[] cur_pids_array = (String[]) curElt;
                    r_these_labels = work_out_labels_4_realtime();
                    String[] cur_label_vals = (String[]) r_these_labels.elementAt(only_this_idx);

                    if (cur_label_vals[2].equals("max"))
                        r_cur_maxY = get_ceiling_or_floor(toolies.get_PID_min_max(cur_pids_array[0], true), true);
                    else
                        r_cur_maxY = get_ceiling_or_floor(toolies.myParseDouble(cur_label_vals[2]), true);

                    if (cur_label_vals[3].equals("min"))
                        r_cur_minY = get_ceiling_or_floor(toolies.get_PID_min_max(cur_pids_array[0], false), false);
                    else
                        r_cur_minY = get_ceiling_or_floor(toolies.myParseDouble(cur_label_vals[3]), false);

                    boolean redraw = false;
                    if (r_cur_minY > toolies.myParseDouble(cur_point_vals[only_this_idx])) {
                        cur_label_vals[3] = cur_point_vals[only_this_idx];
                        r_cur_minY = get_ceiling_or_floor(toolies.myParseDouble(cur_label_vals[3]), false);
                        redraw = true;
                    }
                    if (r_cur_maxY < toolies.myParseDouble(cur_point_vals[only_this_idx])) {
                        cur_label_vals[2] = cur_point_vals[only_this_idx];
                        r_cur_maxY = get_ceiling_or_floor(toolies.myParseDouble(cur_label_vals[2]), true);
                        redraw = true;
                    }
                    if (redraw) {
                        r_these_labels.setElementAt(cur_label_vals, only_this_idx);
                        draw_empty_background(graphics);
                        draw_the_grid(graphics, r_these_labels);
                    }

                    cur_point = scale_point(0, toolies.myParseDouble(cur_point_vals[only_this_idx]), cur_point, drawSizes[0], drawSizes[1], drawSizes[2], drawSizes[3], r_cur_maxX, 0.0, r_cur_maxY, r_cur_minY);
                    if (cur_point == null) {
                        cur_point.x = 0;
                        cur_point.y = 0;
                    }
                    r_prev_x = cur_point.x;
                    r_prev_y = cur_point.y;
                    r_cur_maxX = MAX_POINTS_REAL_TIME;
                    some_sampling_done = true;
                } else {
                    // A value outside the label row's max/min leads to a full replot, which also
                    // resets r_prev_x/y to the last point it plotted.
                    String[] prev_cur_label_vals = (String[]) r_these_labels.elementAt(only_this_idx);
                    if ((toolies.myParseDouble(prev_cur_label_vals[2]) < toolies.myParseDouble(cur_point_vals[only_this_idx]))
                            || (toolies.myParseDouble(prev_cur_label_vals[3]) > toolies.myParseDouble(cur_point_vals[only_this_idx]))) {
                        replot_realtime_chart(only_this_idx);
                    } else {
                        cur_point = scale_point(these_many_points - 1, toolies.myParseDouble(cur_point_vals[only_this_idx]), cur_point, drawSizes[0], drawSizes[1], drawSizes[2], drawSizes[3], r_cur_maxX, 0.0, r_cur_maxY, r_cur_minY);
                        cur_x = cur_point.x;
                        cur_y = cur_point.y;
                        // The segment starts at the stored previous pixel position, whatever rows
                        // lie in between, so rows skipped because of "NaN" leave no gap.
                        graphics.drawLine(r_prev_x, r_prev_y, cur_x, cur_y, my_paint);
                        if (drawChartShade) {
                            zero_point = scale_point(these_many_points - 1, r_cur_minY, zero_point, drawSizes[0], drawSizes[1], drawSizes[2], drawSizes[3], r_cur_maxX, 0.0, r_cur_maxY, r_cur_minY);
                            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                            Path pth = new Path();
                            pth.moveTo(r_prev_x, r_prev_y);
                            pth.lineTo(cur_x, cur_y);
                            pth.lineTo(cur_x, zero_point.y);
                            pth.lineTo(r_prev_x, zero_point.y);
                            pth.lineTo(r_prev_x, r_prev_y);
                            p.setColor(0xff800000);
                            p.setShader(new LinearGradient(0, 0, cur_x, cur_y, 0x332E9AFE, 0x6600BFFF, Shader.TileMode.MIRROR));
                            graphics.drawPath(pth, p);
                        }
                        if (these_many_points < MAX_POINTS_2_DRAW_WITH_MARKER)
                            if (!(isThumbnail))
                                graphics.drawRect(cur_x - 2, cur_y - 2, (cur_x - 2) + 4, (cur_y - 2) + 4, my_paint);

                        // Stores the new end so the next call continues the line from here.
                        r_prev_x = cur_x;
                        r_prev_y = cur_y;
                    }
                }

            }
        } catch (Exception ee) {
            it_is_good_2_draw = false;
            System.out.print("plot_this_point_realtime:: " + ee.getMessage());
        }
        if (it_is_good_2_draw) {
            // The gauge is composited over the chart before the value overlay, so the overlay band
            // and the text stay on top.
            draw_the_chart_and_gauge(finalCanvas);
            draw_value_4_thumbnail(finalCanvas);
        }
    }

    // Full redraw of the realtime chart for one column: it clears chartCanvas, rebuilds labels and
    // grid, plots every row with fresh r_ ranges and positions, and then composites the chart plus
    // value overlay onto finalCanvas.
    public void replot_realtime_chart(int for_this_idx) {
        Canvas graphics = chartCanvas;
        draw_empty_background(graphics);
        // With more than one row the labels come from the max/min in cur_sample_set; with one row
        // or none they come from the PID limits narrowed by a quarter of their span.
        some_sampling_done = l_val_points.size() > 1;

        r_these_labels = work_out_labels_4_realtime();
        draw_the_grid(graphics, r_these_labels);
        plot_array_list_realtime(graphics, l_val_points, r_these_labels, "dummy title", for_this_idx);
        draw_the_chart_and_Value(finalCanvas);
    }

    // Draws a stored log onto chartCanvas, using labels computed from the data and plotting column
    // only_this_idx. Nothing is cleared or composited here.
    public void draw_this_log_realtime(Vector from_this_data, int only_this_idx) {
        Canvas graphics = chartCanvas;
        String[] cur_elt_array;
        Vector cur_labels = new Vector();
        if (cur_labels.size() == 0) {
            cur_labels = work_out_labels(from_this_data);
        } else {
            Object curElt = cur_sample_set.get(only_this_idx);
            cur_elt_array = (String[]) curElt;
            Object curLbl = cur_labels.elementAt(only_this_idx);
            String[] cur_lbl_array = (String[]) curLbl;
            cur_lbl_array[2] = cur_elt_array[2];
            cur_lbl_array[3] = cur_elt_array[3];
            cur_labels.setElementAt(curLbl, only_this_idx);
        }
        draw_the_grid(graphics, cur_labels);
        plot_array_list(graphics, from_this_data, cur_labels, "Thi is the Title", only_this_idx);
    }

    // Width in pixels of the text's bounding box at the paint's current size and typeface.
    private int getCurTextLengthInPixels(Paint this_paint, String this_text) {
        Paint.FontMetrics fm = this_paint.getFontMetrics();
        Rect bounds = new Rect();
        this_paint.getTextBounds(this_text, 0, this_text.length(), bounds);
        return bounds.width();
    }

    // Lays out and paints the plot area and then sets drawSizes, which every later scale_point
    // call depends on. Only one label row is used: row 0 when draw_only_this_idx is -1, otherwise
    // that row.
    public void draw_the_grid(Canvas this_g, Vector these_labels) {

        String[] cur_elt_array;
        Object curElt;

        if (draw_only_this_idx == -1)
            curElt = these_labels.elementAt(0);
        else
            curElt = these_labels.elementAt(draw_only_this_idx);

        cur_elt_array = (String[]) curElt;

        // The max and min are rounded outward so the plotted values lie inside the grid, for
        // example 47..93 becomes 30..100.
        double rounded_max = get_ceiling_or_floor(toolies.myParseDouble(cur_elt_array[2]), true);
        double rounded_min = get_ceiling_or_floor(toolies.myParseDouble(cur_elt_array[3]), false);
        Paint paint = new Paint();
        paint.setTextSize(15 * escala);
        // The left margin is the pixel width of the rounded max at text size 15 dp, wider than the
        // 10 dp axis labels, so these fit inside it.
        int left_margin_d = getCurTextLengthInPixels(paint, toolies.myFormat(rounded_max, 2));

        int p_height = fieldHeight;
        int p_width = fieldWidth;
        int label_h = (int) (25.0f * escala);

        if (!draw_header)
            label_h = (int) (5.0f * escala);

        // For example, a 400 x 200 px field at density 2 with a 30 px margin and a header gives
        // left 32, top 50, width 364 and height 145.
        drawSizes = new int[]{left_margin_d + 2, label_h, p_width - 6 - left_margin_d, p_height - label_h - 5};

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xfff5f5dc);
        paint.setColor(0x33f5f5dc);

        LinearGradient shader;
        // drawSizes[2] and [3] are a width and a height, but they are passed here as the
        // gradient's end point.
        if (is_Tablet)
            shader = new LinearGradient(drawSizes[0], drawSizes[1], drawSizes[2], drawSizes[3], 0xff1f1f14, 0xf0444444, Shader.TileMode.MIRROR);
        else
            shader = new LinearGradient(drawSizes[0], drawSizes[1], drawSizes[2], drawSizes[3], 0xff585858, 0xf0848484, Shader.TileMode.MIRROR);

        paint.setShader(shader);
        // The filled rectangle covers only the plot area; the margins keep whatever the canvas
        // already held.
        this_g.drawRect(drawSizes[0], drawSizes[1], drawSizes[0] + drawSizes[2], drawSizes[1] + drawSizes[3], paint);

        paint.setShader(null);
        paint.setColor(0x40deded6);

        paint.setStyle(Paint.Style.STROKE);
        this_g.drawRect(drawSizes[0], drawSizes[1], drawSizes[0] + drawSizes[2], drawSizes[1] + drawSizes[3], paint);

        if (is_Tablet)
            paint.setColor(0x59c0c0c0);
        else
            paint.setColor(0x20c0c0c0);

        // Dashes and gaps are 3 dp each.
        paint.setPathEffect(new DashPathEffect(new float[]{3 * escala, 3 * escala}, 0));

        int i;
        // Inner lines at i/no_of_chart_rows of the height and width. With 4 rows and a height of
        // 145 px they fall 36, 72 and 108 px below the top.
        for (i = 1; i < no_of_chart_rows; i++) {
            this_g.drawLine(drawSizes[0], drawSizes[1] + ((drawSizes[3] * i) / (no_of_chart_rows)), drawSizes[0] + drawSizes[2], drawSizes[1] + ((drawSizes[3] * i) / (no_of_chart_rows)), paint);
            this_g.drawLine(drawSizes[0] + ((drawSizes[2] * i) / (no_of_chart_rows)), drawSizes[1], drawSizes[0] + ((drawSizes[2] * i) / (no_of_chart_rows)), drawSizes[1] + drawSizes[3], paint);
        }

        // The rounded bounds are passed as 2-decimal strings, and print_axis_values_4_grid parses
        // them again.
        print_axis_values_4_grid(this_g, cur_elt_array[1], toolies.myFormat(rounded_max, 2), toolies.myFormat(rounded_min, 2), cur_elt_array[0], 2, draw_only_this_idx);

        if (with_gauge_marker) {
            Bitmap gauge_cue = BitmapFactory.decodeResource(cur_app_context.getResources(), R.drawable.gauge_cue);
            int w = gauge_cue.getWidth();
            int h = gauge_cue.getHeight();
            Rect rect = new Rect(0, 0, w, h);
            // The cue is drawn at half its size, with its right edge on the plot's right edge and
            // its top at the top of the canvas.
            Rect rect_dest = new Rect(drawSizes[0] + drawSizes[2] - w / 2, 0, drawSizes[0] + drawSizes[2], h / 2);
            this_g.drawBitmap(gauge_cue, rect, rect_dest, null);
        }
    }

    // Writes three Y labels in the left margin (min, midpoint and max, at the bottom, middle and
    // top of the plot) and, when draw_header is set, the title line "label - units" above the
    // plot.
    public void print_axis_values_4_grid(Canvas thisDrawingArea, String cur_units, String cur_max, String cur_min, String cur_label, int x_guide, int this_idx) {
        double delta = 0;
        int cur_x_guide;

        // The step between labels is half the span; for example, 0..100 gives 0, 50 and 100.
        delta = (toolies.myParseDouble(cur_max) - toolies.myParseDouble(cur_min)) / 2.0;
        Paint paint = new Paint();
        paint.setColor(setMyColor(this_idx));

        Typeface font = Typeface.SANS_SERIF;
        paint.setTypeface(font);
        paint.setTextSize(10 * escala);

        cur_x_guide = x_guide + 6;

        boolean with_no_decimals = true;
        // The test equals max + delta < 10. Small ranges get two decimals, and their column starts
        // 14 px further left to fit the wider text. For example, 0..4 gives 6 < 10, so it prints "
        // 0.00", "  2.00" and "  4.00".
        if ((toolies.myParseDouble(cur_min) + 3 * delta) < 10) {
            with_no_decimals = false;
            cur_x_guide = x_guide - 8;
        }

        for (int i = 0; i < 3; i++) {
            String this_str;
            if (with_no_decimals)
                this_str = String.format("%.0f", (toolies.myParseDouble(cur_min) + i * delta));
            else
                this_str = String.format("%6.2f", (toolies.myParseDouble(cur_min) + i * delta));
            if (i == 4)
                thisDrawingArea.drawText(this_str, cur_x_guide, drawSizes[1] + drawSizes[3] - (drawSizes[3] * i) / 5 - 6, paint);
            else
                thisDrawingArea.drawText(this_str, cur_x_guide, drawSizes[1] + drawSizes[3] - (drawSizes[3] * i) / 2 + 5, paint);
        }

        if (draw_header) {
            paint.setColor(Color.rgb(255, 153, 0));
            paint.setTextSize(12 * escala);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // 13 px above the plot top, inside the header margin that draw_the_grid reserved.
            thisDrawingArea.drawText("  " + cur_label + " - " + cur_units, x_guide - 2, drawSizes[1] - 13, paint);
        }
    }

    // Colour for a column index: indices 0 to 3, 6 and 7 each have their own colour, and every
    // other index falls back to the same yellow as index 2.
    public int setMyColor(int for_this_idx) {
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

    // Maps a (row index, value) pair linearly into the plot rectangle, with y growing downward
    // from maxY. For example, with drawSizes {32, 50, 364, 145}, x 0..20 and y 0..100, the point
    // (5, 25) gives x = 32 + (int)(5 * 18.2) = 123 and y = 50 + (int)(75 * 1.45) = 158. drawPoint
    // is not read; a new Point is returned.
    private Point scale_point(int this_x, double this_y, Point drawPoint, int scr_x, int scr_y, int scr_width, int src_height, double maxX, double minX, double maxY, double minY) {
        Point temp = new Point();
        int temp_x = scr_x + (int) ((this_x - minX) * (scr_width / (maxX - minX)));
        int temp_y;
        // A flat range would divide by zero, so y is pinned to 0, the top edge of the canvas, not
        // of the plot.
        if (maxY == minY)
            temp_y = 0;
        else
            temp_y = scr_y + (int) ((maxY - this_y) * (src_height / (maxY - minY)));
        try {
            temp.x = temp_x;
            temp.y = temp_y;
        } catch (Exception e) {
            temp = null;
        }
        return temp;
    }

    // Rounds a value outward by one step of its own power of ten: maxima go up and minima go down,
    // even when the value is already round. For example, the max 47 becomes 50, the min 47 becomes
    // 30, the max 50 becomes 60 and the max -47 becomes -30. Zero stays zero.
    public double get_ceiling_or_floor(double this_val, boolean is_max) {
        double this_rounded;
        int this_10_factor = 0;
        if (this_val == 0.0)
            this_rounded = 0.0;
        else {
            int this_sign;
            double this_min_tmp = Math.abs(this_val);
            // The step is the power of ten at or below the magnitude, set here for magnitudes from
            // 1 up to 100000.
            if (this_min_tmp >= 1.0 && this_min_tmp < 10.0) this_10_factor = 1;
            else if (this_min_tmp >= 10.0 && this_min_tmp < 100.0) this_10_factor = 10;
            else if (this_min_tmp >= 100.0 && this_min_tmp < 1000.0) this_10_factor = 100;
            else if (this_min_tmp >= 1000.0 && this_min_tmp < 10000.0) this_10_factor = 1000;
            else if (this_min_tmp >= 10000.0 && this_min_tmp < 100000.0) this_10_factor = 10000;

            // The step is added to the magnitude when moving away from zero and subtracted when
            // moving toward zero: outward means up for a positive max or a negative min, and down
            // otherwise.
            if (is_max)
                if (this_val > 0)
                    this_sign = 1;
                else
                    this_sign = -1;
            else
                this_sign = (this_val > 0) ? -1 : 1;

            if (this_min_tmp > 1)
                this_rounded = ((int) (this_min_tmp / this_10_factor) + this_sign) * this_10_factor;
            else {
                // Magnitudes up to 1 are handled in hundredths. For example, the max 0.37 becomes
                // 37, then (3 + 1) * 10 = 40, which is 0.4; the min 0.37 gives 0.2.
                this_rounded = (int) (this_min_tmp * 100);
                if (this_rounded >= 1.0 && this_rounded < 9.0) this_10_factor = 1;
                else if (this_rounded >= 10.0 && this_rounded < 99.0) this_10_factor = 10;
                else if (this_rounded >= 100.0 && this_rounded < 999.0) this_10_factor = 100;
                this_rounded = ((int) (this_rounded / this_10_factor) + this_sign) * this_10_factor;
                this_rounded = (int) this_rounded / 100.0;
            }
            // The rounding works on the magnitude, so the sign is put back at the end.
            if (this_val < 0)
                this_rounded = -this_rounded;
        }
        return this_rounded;
    }

    // Builds one label row {name, units, max, min} per PID from a stored log. It scans rows 1
    // onward for each column's extremes, or uses the PID limits when the log has only one row. Row
    // 0 is read but never scanned.
    public Vector work_out_labels(Vector from_this_data) {
        int j, i;
        double cur_val;
        double cur_max;
        double cur_min;

        Vector cur_labels = new Vector();
        Object curElt = from_this_data.elementAt(0);
        String[] ss = (String[]) curElt;

        double delta;
        for (i = 0; i < _pid_logitems_list.size(); i++) {
            // token_4_local_vector => [PID_name, PID_units, PIDMax, PIDMin]
            String[] cur_pid_labels = {"", "", "", ""};
            curElt = _pid_logitems_list.get(i);
            // Each PID entry is split on "|", and only the first token is used to look up name,
            // units and limits.
            String[] tokens = ((String) curElt).split("\\|");

            cur_pid_labels[0] = toolies.get_pid_name(tokens[0], false);
            cur_pid_labels[1] = toolies.get_units(tokens[0]);
            if (from_this_data.size() > 1) {
                // The flags are the opposite of those in the single-row branch, so the search
                // starts with the max at the PID's lower limit and the min at its upper limit, and
                // values found in the data replace both.
                cur_max = toolies.get_PID_min_max(tokens[0], false);
                cur_min = toolies.get_PID_min_max(tokens[0], true);

                for (j = 1; j < from_this_data.size(); j++) {
                    Object curElt2 = from_this_data.elementAt(j);
                    String[] cur_elt_array2 = (String[]) curElt2;

                    cur_val = toolies.get_OBDVal(cur_elt_array2[i]);
                    if (cur_max < cur_val)
                        cur_max = cur_val;
                    if (cur_min > cur_val)
                        cur_min = cur_val;
                }
                cur_pid_labels[2] = toolies.myFormat(cur_max, 2);
                cur_pid_labels[3] = toolies.myFormat(cur_min, 2);
            } else {
                // With a single row the range is the PID limits pulled in by a quarter of the span
                // at each end; for example, 0..200 gives 150 and 50.
                cur_max = toolies.get_PID_min_max(tokens[0], true);
                cur_min = toolies.get_PID_min_max(tokens[0], false);
                delta = (cur_max - cur_min) / 4;
                cur_pid_labels[2] = toolies.myFormat(cur_max - delta, 2);
                cur_pid_labels[3] = toolies.myFormat(cur_min + delta, 2);
            }

            cur_labels.addElement(cur_pid_labels);
        }
        return cur_labels;
    }

    // Builds the realtime label rows: names and units from the PID list, plus ranges from
    // cur_sample_set once sampling has begun, or narrowed PID limits before that.
    public Vector work_out_labels_4_realtime() {
        Vector cur_labels = new Vector();

        for (int i = 0; i < _pid_logitems_list.size(); i++) {
            // token_4_local_vector => [PID_name, PID_units, PIDMax, PIDMin]
            String[] cur_pid_labels = new String[4];
            Object curElt = _pid_logitems_list.get(i);
            String[] tokens = ((String) curElt).split("\\|");

            cur_pid_labels[0] = toolies.get_pid_name(tokens[0], false);
            cur_pid_labels[1] = toolies.get_units(tokens[0]);
            if (some_sampling_done) {
                Object curElt2 = cur_sample_set.get(i);
                String[] cur_elt_array = (String[]) curElt2;
                // A slot whose max is the "~" filler leaves this row's max and min as null.
                if (!(cur_elt_array[2].equals(BAD_DATA_MARKER))) {
                    cur_pid_labels[2] = cur_elt_array[2];
                    cur_pid_labels[3] = cur_elt_array[3];
                }
            } else {
                // Same narrowing as in work_out_labels: the limits minus a quarter of the span at
                // each end.
                double cur_max = toolies.get_PID_min_max(tokens[0], true);
                double cur_min = toolies.get_PID_min_max(tokens[0], false);
                double delta = (cur_max - cur_min) / 4;
                cur_pid_labels[2] = toolies.myFormat(cur_max - delta, 2);
                cur_pid_labels[3] = toolies.myFormat(cur_min + delta, 2);
            }
            cur_labels.addElement(cur_pid_labels);
        }
        return cur_labels;
    }

    // Plots every column whose flag in the only_this_idx mask equals 1, each with its own label
    // range and colour, across the full width (x from 0 to the row count). The mask must have at
    // least as many entries as row 0 has columns; otherwise the index exception is caught and
    // false is returned.
    @SuppressWarnings({"ConstantConditions", "RedundantIfStatement"})
    public boolean plot_array_list_generic(Canvas this_g, Vector this_array_list, Vector these_labels, String this_title, int[] only_this_idx) {
        Paint my_paint = new Paint();
        Point cur_point = new Point();
        cur_point.set(0, 0);
        double cur_maxX;
        double cur_minX;
        double cur_maxY;
        double cur_minY;
        int cur_start_x = 0;
        int cur_points_2_plot;

        try {
            cur_points_2_plot = this_array_list.size();
            cur_start_x = 0;
            cur_points_2_plot = cur_points_2_plot;
            cur_maxX = cur_points_2_plot;
            cur_minX = 0.0;
            Object curElt1 = this_array_list.elementAt(0);

            String[] ss = (String[]) curElt1;
            int nParms = 0;
            for (nParms = 0; nParms < ((String[]) curElt1).length; nParms++) {
                // Each selected column uses its own rounded Y range, so several lines on one grid
                // can have different scales.
                if (only_this_idx[nParms] == 1) {
                    Object curElt2 = these_labels.elementAt(nParms);
                    String[] cur_elt_array2 = (String[]) curElt2;
                    cur_maxY = get_ceiling_or_floor(toolies.myParseDouble(cur_elt_array2[2]), true);
                    cur_minY = get_ceiling_or_floor(toolies.myParseDouble(cur_elt_array2[3]), false);
                    cur_points_2_plot = this_array_list.size();
                    cur_maxX = cur_points_2_plot;
                    curElt2 = this_array_list.elementAt(0);
                    cur_elt_array2 = (String[]) curElt2;
                    java.lang.Double cur_OBD_val = toolies.myParseDouble(cur_elt_array2[nParms]);
                    cur_point = scale_point(0, cur_OBD_val, cur_point, drawSizes[0], drawSizes[1], drawSizes[2], drawSizes[3], cur_maxX, cur_minX, cur_maxY, cur_minY);
                    int cur_x = cur_point.x;
                    int cur_y = cur_point.y;

                    my_paint.setColor(setMyColor(nParms));
                    // The marker is a 4 x 4 px square, drawn only while fewer than 30 rows are
                    // plotted.
                    if (cur_points_2_plot < MAX_POINTS_2_DRAW_WITH_MARKER)
                        this_g.drawRect(cur_x - 2, cur_y - 2, (cur_x - 2) + 4, (cur_y - 2) + 4, my_paint);

                    int prev_x = cur_x;
                    int prev_y = cur_y;
                    for (int lRow = (cur_start_x + 1); lRow < (cur_start_x + cur_points_2_plot); lRow++) {
                        curElt2 = this_array_list.elementAt(lRow);
                        cur_elt_array2 = (String[]) curElt2;
                        cur_OBD_val = toolies.myParseDouble(cur_elt_array2[nParms]);
                        // NaN values are skipped without moving prev_x/prev_y, so the next valid
                        // point connects straight back across the gap.
                        if (!(Double.isNaN(cur_OBD_val))) {
                            cur_point = scale_point(lRow, cur_OBD_val, cur_point, drawSizes[0], drawSizes[1], drawSizes[2], drawSizes[3],
                                    cur_maxX, cur_minX, cur_maxY, cur_minY);
                            cur_x = cur_point.x;
                            cur_y = cur_point.y;
                            if (cur_points_2_plot < MAX_POINTS_2_DRAW_WITH_MARKER)
                                this_g.drawRect(cur_x - 2, cur_y - 2, (cur_x - 2) + 4, (cur_y - 2) + 4, my_paint);

                            this_g.drawLine(prev_x, prev_y, cur_x, cur_y, my_paint);
                            prev_x = cur_x;
                            prev_y = cur_y;
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            System.out.print("Error " + e.getMessage());
            Log.d("plot_array_list_generic", "Error " + e.getMessage());
            try {
                return false;
            } catch (Exception ee) {
                return false;
            }
        }
    }

    // Plots one column of a stored log across the full width (x from 0 to the row count) with the
    // rounded label range, and returns false if anything throws. The values are read through
    // toolies.get_OBDVal, while the realtime plotter uses myParseDouble.
    @SuppressWarnings({"ConstantConditions", "RedundantIfStatement"})
    public boolean plot_array_list(Canvas this_g, Vector this_array_list, Vector these_labels, String this_title, int only_this_idx) {
        Paint my_paint = new Paint();
        Point cur_point = new Point();
        cur_point.set(0, 0);
        double cur_maxX, cur_minX, cur_maxY, cur_minY;
        int cur_start_x = 0;
        int cur_points_2_plot;

        try {
            cur_points_2_plot = this_array_list.size();
            cur_start_x = 0;
            cur_points_2_plot = cur_points_2_plot;
            cur_maxX = cur_points_2_plot;
            cur_minX = 0.0;
            Object curElt = this_array_list.elementAt(0);
            String[] ss = (String[]) curElt;

            int nParms = only_this_idx;

            Object curElt2 = these_labels.elementAt(nParms);
            String[] cur_elt_array2 = (String[]) curElt2;
            cur_maxY = get_ceiling_or_floor(toolies.myParseDouble(cur_elt_array2[2]), true);
            cur_minY = get_ceiling_or_floor(toolies.myParseDouble(cur_elt_array2[3]), false);

            cur_points_2_plot = this_array_list.size();
            cur_maxX = cur_points_2_plot;
            curElt2 = this_array_list.elementAt(0);
            cur_elt_array2 = (String[]) curElt2;
            Double cur_OBD_val = toolies.get_OBDVal(cur_elt_array2[nParms]);
            cur_point = scale_point(0, cur_OBD_val, cur_point, drawSizes[0], drawSizes[1], drawSizes[2], drawSizes[3],
                    cur_maxX, cur_minX, cur_maxY, cur_minY);
            int cur_x = cur_point.x;
            int cur_y = cur_point.y;

            my_paint.setColor(setMyColor(nParms));
            if (cur_points_2_plot < MAX_POINTS_2_DRAW_WITH_MARKER)
                this_g.drawRect(cur_x - 2, cur_y - 2, (cur_x - 2) + 4, (cur_y - 2) + 4, my_paint);

            int prev_x = cur_x;
            int prev_y = cur_y;
            // Each valid value is joined to the previous valid one; NaN results leave the previous
            // point in place.
            for (int lRow = (cur_start_x + 1); lRow < ((cur_start_x + cur_points_2_plot - 1)); lRow++) {
                Object curElt21 = this_array_list.elementAt(lRow);
                String[] cur_elt_array21 = (String[]) curElt21;
                double cur_OBD_val1 = toolies.get_OBDVal(cur_elt_array21[nParms]);
                if (!(Double.isNaN(cur_OBD_val1))) {
                    cur_point = scale_point(lRow, cur_OBD_val1, cur_point, drawSizes[0], drawSizes[1], drawSizes[2], drawSizes[3],
                            cur_maxX, cur_minX, cur_maxY, cur_minY);
                    cur_x = cur_point.x;
                    cur_y = cur_point.y;
                    if (cur_points_2_plot < MAX_POINTS_2_DRAW_WITH_MARKER)
                        this_g.drawRect(cur_x - 2, cur_y - 2, (cur_x - 2) + 4, (cur_y - 2) + 4, my_paint);

                    this_g.drawLine(prev_x, prev_y, cur_x, cur_y, my_paint);
                    prev_x = cur_x;
                    prev_y = cur_y;
                }
            }
            return true;
        } catch (Exception e) {
            System.out.print("Error " + e.getMessage());
            Log.d("drawChart", "Error " + e.getMessage());
            try {
                return false;
            } catch (Exception ee) {
                return false;
            }
        }
    }

    // Full realtime plot of one column. It sets r_cur_maxX to the row count + 20 and the rounded
    // r_cur_maxY/minY from the labels, draws every row on that scale, and stores the last pixel
    // position in r_prev_x/y so incremental calls can continue from it. It returns false if
    // anything throws.
    public boolean plot_array_list_realtime(Canvas this_g, Vector this_array_list, Vector these_labels, String this_title, int only_this_idx) {
        Paint my_paint = new Paint();
        Point cur_point = new Point();
        Point zero_point = new Point();
        cur_point.set(0, 0);
        double cur_maxX, cur_minX, cur_maxY, cur_minY;
        int cur_start_x = 0;
        int cur_points_2_plot;

        try {
            cur_points_2_plot = this_array_list.size();
            cur_start_x = 0;
            cur_points_2_plot = cur_points_2_plot;
            // For example, 40 rows give an axis from 0 to 60, so the line ends two thirds across
            // and the next 20 points fill the rest of the page.
            cur_maxX = cur_points_2_plot + MAX_POINTS_REAL_TIME;
            r_cur_maxX = (int) cur_maxX;
            cur_minX = 0.0;
            Object curElt = this_array_list.elementAt(0);
            String[] ss = (String[]) curElt;

            int nParms = only_this_idx;

            Object curElt2 = these_labels.elementAt(nParms);
            String[] cur_elt_array2 = (String[]) curElt2;
            r_cur_maxY = get_ceiling_or_floor(toolies.myParseDouble(cur_elt_array2[2]), true);
            r_cur_minY = get_ceiling_or_floor(toolies.myParseDouble(cur_elt_array2[3]), false);

            cur_points_2_plot = this_array_list.size();
            cur_maxX = cur_points_2_plot;
            curElt2 = this_array_list.elementAt(0);
            cur_elt_array2 = (String[]) curElt2;
            double cur_OBD_val = toolies.myParseDouble(cur_elt_array2[nParms]);
            cur_point = scale_point(0, cur_OBD_val, cur_point, drawSizes[0], drawSizes[1], drawSizes[2], drawSizes[3],
                    r_cur_maxX, cur_minX, r_cur_maxY, r_cur_minY);
            int cur_x, cur_y;
            // A null point would put the first marker at the canvas origin instead of failing.
            if (cur_point == null) {
                cur_x = 0;
                cur_y = 0;
            } else {
                cur_x = cur_point.x;
                cur_y = cur_point.y;
            }

            my_paint.setColor(setMyColor(nParms));
            if (cur_points_2_plot < MAX_POINTS_2_DRAW_WITH_MARKER)
                this_g.drawRect(cur_x - 2, cur_y - 2, (cur_x - 2) + 4, (cur_y - 2) + 4, my_paint);

            int prev_x = cur_x;
            int prev_y = cur_y;
            for (int lRow = (cur_start_x + 1); lRow < (cur_start_x + cur_points_2_plot); lRow++) {
                Object curElt21 = this_array_list.elementAt(lRow);
                String[] cur_elt_array21 = (String[]) curElt21;
                double cur_OBD_val1 = toolies.myParseDouble(cur_elt_array21[nParms]);
                // The NaN check applies to the parsed value, so a row counts as missing only if
                // myParseDouble returns NaN for it.
                if (!(Double.isNaN(cur_OBD_val1))) {
                    cur_point = scale_point(lRow, cur_OBD_val1, cur_point, drawSizes[0], drawSizes[1], drawSizes[2], drawSizes[3],
                            r_cur_maxX, cur_minX, r_cur_maxY, r_cur_minY);
                    cur_x = cur_point.x;
                    cur_y = cur_point.y;
                    if (cur_points_2_plot < MAX_POINTS_2_DRAW_WITH_MARKER)
                        if (!(isThumbnail))
                            this_g.drawRect(cur_x - 2, cur_y - 2, (cur_x - 2) + 4, (cur_y - 2) + 4, my_paint);
                    this_g.drawLine(prev_x, prev_y, cur_x, cur_y, my_paint);
                    if (drawChartShade) {
                        // Only the y of this scaled point is used: the bottom of the Y range,
                        // which the shaded trapezoid reaches down to.
                        zero_point = scale_point(lRow - 1, r_cur_minY, zero_point, drawSizes[0], drawSizes[1], drawSizes[2], drawSizes[3], r_cur_maxX, 0.0, r_cur_maxY, r_cur_minY);
                        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                        Path pth = new Path();
                        pth.moveTo(prev_x, prev_y);
                        pth.lineTo(cur_x, cur_y);
                        pth.lineTo(cur_x, zero_point.y);
                        pth.lineTo(prev_x, zero_point.y);
                        pth.lineTo(prev_x, prev_y);
                        p.setColor(0xff800000);
                        p.setShader(new LinearGradient(0, 0, cur_x, cur_y, 0x332E9AFE, 0x6600BFFF, Shader.TileMode.MIRROR));
                        this_g.drawPath(pth, p);
                    }
                    prev_x = cur_x;
                    prev_y = cur_y;
                }
            }
            // Lets plot_this_point_realtime draw its next segment from the last point plotted
            // here.
            r_prev_x = prev_x;
            r_prev_y = prev_y;
            return true;
        } catch (Exception e) {
            System.out.print("plot_array_list_realtime:: " + e.getMessage());
            try {
                return false;
            } catch (Exception ee) {
                return false;
            }
        }
    }

    // Paints a needle pointing from the pivot (at_x, at_y) as two filled triangles in slightly
    // different reds, one on each side of the needle's axis, and then draws the centre cap over
    // the pivot.
    void draw_gauge_needle_raw(Canvas to_this_canvas, int at_x, int at_y, double this_val, double alpha_min, double alpha_max, double min_val, double max_val, double needle_w, double needle_h) {
        // The angle moves linearly from alpha_min at max_val to alpha_max at min_val. For example,
        // the midpoint value gives the average of the two angles.
        double theta = alpha_min - Math.abs((max_val - this_val) * ((alpha_min - alpha_max) / (max_val - min_val)));

        // The tip lies needle_w from the pivot, and the cos/sin signs are negated to point it
        // along theta on a y-down canvas.
        double x2 = at_x - Math.cos(theta) * needle_w;
        double y2 = at_y - Math.sin(theta) * needle_w;
        // Turning theta by a right angle gives the base corners, 0.7 * needle_h from the pivot on
        // either side.
        double lambda = theta - Math.PI / 2;
        float cx1 = (float) (at_x + Math.cos(lambda) * (0.7 * needle_h));
        float cy1 = (float) (at_y + Math.sin(lambda) * (0.7 * needle_h));

        Path myPath = new Path();
        myPath.moveTo((float) at_x, (float) at_y);
        myPath.lineTo(cx1, cy1);
        myPath.lineTo((float) x2, (float) y2);
        myPath.lineTo((float) at_x, (float) at_y);

        Paint my_paint = new Paint();
        my_paint.setStyle(Paint.Style.FILL);
        my_paint.setColor(0xFFFF2000);
        my_paint.setAntiAlias(true);
        to_this_canvas.drawPath(myPath, my_paint);

        lambda = theta + Math.PI / 2;
        cx1 = (float) (at_x + Math.cos(lambda) * (0.7 * needle_h));
        cy1 = (float) (at_y + Math.sin(lambda) * (0.7 * needle_h));

        myPath.reset();
        myPath.moveTo((float) at_x, (float) at_y);
        myPath.lineTo(cx1, cy1);
        myPath.lineTo((float) x2, (float) y2);
        myPath.lineTo((float) at_x, (float) at_y);

        my_paint.setColor(0xFFFF3000);
        to_this_canvas.drawPath(myPath, my_paint);
        my_paint.setAntiAlias(true);

        // The whole cap bitmap is scaled into a 44 x 44 px square centred on the pivot, covering
        // the base of both triangles.
        Rect centerRect = new Rect(0, 0, middle_face_plate.getWidth(), middle_face_plate.getHeight());
        Rect destRect = new Rect(at_x - 22, at_y - 22, at_x + 22, at_y + 22);
        to_this_canvas.drawBitmap(middle_face_plate, centerRect, destRect, my_paint);
    }

    // Repaints gaugeBitmap: the face plate, then (for a non-empty cur_PID) eleven tick labels
    // around the dial, the units and an "xN" scale label, and finally the needle for cur_PID_Val.
    // cur_PID is parsed as hex, and a non-hex string makes Integer.parseInt throw
    // NumberFormatException, which this method does not catch.
    public void work_out_base_gauge(Context this_context) {
        int h, w;

        w = base_face_plate.getWidth();
        h = base_face_plate.getHeight();
        double scaling = 1;

        Canvas gauge_canvas = new Canvas(gaugeBitmap);
        Paint my_paint = new Paint();

        Rect rect = new Rect(0, 0, w, h);
        // The face plate is copied at its own size onto the bitmap created with its dimensions, so
        // no scaling happens.
        gauge_canvas.drawBitmap(base_face_plate, rect, rect, null);

        int[] gauge_ranges = {0, 0, 0};
        // An empty cur_PID gets the default range; the labels are then skipped below.
        gauge_ranges = gauge_range(cur_PID.equals("") ? -1 : Integer.parseInt(cur_PID, 16));

        if (!cur_PID.equals("")) {
            my_paint.setColor(Color.WHITE);
            my_paint.setTextSize(33 * escala);
            Typeface font = Typeface.SANS_SERIF;
            my_paint.setTypeface(font);
            my_paint.setTypeface(Typeface.DEFAULT_BOLD);

            // There are eleven labels, ten steps apart. For example, -40..260 gives a step of 30
            // and labels -40, -10, 20 up to 260.
            double step = (gauge_ranges[1] - gauge_ranges[0]) / 10.0;

            boolean less_than_10 = false;
            // Spans under 10 get one-decimal labels; for example, 0..2 gives 0.0, 0.2 up to 2.0.
            if (gauge_ranges[1] - gauge_ranges[0] < 10)
                less_than_10 = true;

            String[] gauge_dots = new String[11];
            for (int i = 0; i < 11; i++) {
                if (less_than_10)
                    gauge_dots[i] = toolies.myFormat(gauge_ranges[0] + i * step, 1);
                else
                    gauge_dots[i] = Integer.toString(gauge_ranges[0] + (int) (i * step));
            }

            // A top label above 200 shrinks the text from 33 dp to 28 dp.
            if (toolies.myParseDouble(gauge_dots[10]) > 200)
                my_paint.setTextSize(28 * escala);

            // The positions are fixed dp offsets from the left edge and from the bottom of the
            // plate, tracing the dial from label 0 at the lower left, over the top at label 5,
            // down to label 10 at the lower right.
            gauge_canvas.drawText(gauge_dots[0], 0, gauge_dots[0].length(), 100 * escala, h - 40 * escala, my_paint);
            gauge_canvas.drawText(gauge_dots[1], 0, gauge_dots[1].length(), 75 * escala, h - 75 * escala, my_paint);
            gauge_canvas.drawText(gauge_dots[2], 0, gauge_dots[2].length(), 70 * escala, h - 125 * escala, my_paint);
            gauge_canvas.drawText(gauge_dots[3], 0, gauge_dots[3].length(), 85 * escala, h - 165 * escala, my_paint);
            gauge_canvas.drawText(gauge_dots[4], 0, gauge_dots[4].length(), 105 * escala, h - 194 * escala, my_paint);

            // Label 5 sits at the top; its x is chosen by string length, moving left as the text
            // gets longer.
            if (gauge_dots[5].length() == 1)
                gauge_canvas.drawText(gauge_dots[5], 0, gauge_dots[5].length(), 172 * escala, h - 207 * escala, my_paint);
            else if (gauge_dots[5].length() == 2)
                gauge_canvas.drawText(gauge_dots[5], 0, gauge_dots[5].length(), 165 * escala, h - 207 * escala, my_paint);
            else
                gauge_canvas.drawText(gauge_dots[5], 0, gauge_dots[5].length(), 148 * escala, h - 207 * escala, my_paint);

            // From label 6 onward the x offset marks the label's centre, because half the measured
            // text width is subtracted.
            gauge_canvas.drawText(gauge_dots[6], 224 * escala - getCurTextLengthInPixels(my_paint, gauge_dots[6]) / 2, h - 194 * escala, my_paint);

            if (gauge_dots[7].length() == 1)
                gauge_canvas.drawText(gauge_dots[7], 255 * escala - getCurTextLengthInPixels(my_paint, gauge_dots[7]) / 2, h - 165 * escala, my_paint);
            else if (gauge_dots[7].length() == 2)
                gauge_canvas.drawText(gauge_dots[7], 248 * escala - getCurTextLengthInPixels(my_paint, gauge_dots[7]) / 2, h - 165 * escala, my_paint);
            else
                gauge_canvas.drawText(gauge_dots[7], 240 * escala - getCurTextLengthInPixels(my_paint, gauge_dots[7]) / 2, h - 165 * escala, my_paint);

            if (gauge_dots[8].length() == 1)
                gauge_canvas.drawText(gauge_dots[8], 270 * escala - getCurTextLengthInPixels(my_paint, gauge_dots[8]) / 2, h - 125 * escala, my_paint);
            else if (gauge_dots[8].length() == 2)
                gauge_canvas.drawText(gauge_dots[8], 274 * escala - getCurTextLengthInPixels(my_paint, gauge_dots[8]) / 2, h - 125 * escala, my_paint);
            else
                gauge_canvas.drawText(gauge_dots[8], 260 * escala - getCurTextLengthInPixels(my_paint, gauge_dots[8]) / 2, h - 125 * escala, my_paint);

            gauge_canvas.drawText(gauge_dots[9], 260 * escala - getCurTextLengthInPixels(my_paint, gauge_dots[9]) / 2, h - 75 * escala, my_paint);
            gauge_canvas.drawText(gauge_dots[10], 225 * escala - getCurTextLengthInPixels(my_paint, gauge_dots[10]) / 2, h - 30 * escala, my_paint);

            my_paint.setColor(Color.YELLOW);
            my_paint.setTextSize(20 * escala);
            font = Typeface.SANS_SERIF;
            my_paint.setTypeface(font);
            my_paint.setTypeface(Typeface.DEFAULT_BOLD);
            String label = toolies.get_units(cur_PID);
            gauge_canvas.drawText(label, w / 2 - getCurTextLengthInPixels(my_paint, label) / 2, h - 20 * escala, my_paint);
            // A scale other than 1 is shown as "xN" above the units, and the needle value is
            // divided by it. For example, range 0..10 with scale 1000 puts 3500 at 3.5.
            if (gauge_ranges[2] != 1) {
                label = "x" + Integer.toString(gauge_ranges[2]);
                scaling = gauge_ranges[2];
                gauge_canvas.drawText(label, w / 2 - getCurTextLengthInPixels(my_paint, label) / 2, h - 40 * escala, my_paint);
            }
        }
        // The pivot sits 44 dp below the plate's centre, and the needle is 140 dp long with a base
        // 7 dp either side of its axis.
        draw_gauge_needle_raw(gauge_canvas,                                      // Canvas to_this_canvas,
                w / 2,                                                   // int at_x,
                (int) (h / 2 + 44 * escala),                             // int at_y,
                cur_PID_Val / scaling,                                   // double this_val,
                3.839724354387525,                                       // double alpha_min,
                -0.6981317007977318,                                     // double alpha_max,
                gauge_ranges[0],                                        // double min_val,
                gauge_ranges[1],                                        // double max_val,
                140 * escala,
                10 * escala);
    }

    // Rebuilds the gauge and stretches it over the whole of the given canvas, using finalBitmap's
    // size as the target, at alpha 102 of 255 in mode 1 and opaque otherwise.
    void draw_the_gauge(Canvas to_this_canvas) {
        work_out_base_gauge(cur_app_context);

        Rect rect = new Rect(0, 0, gaugeBitmap.getWidth(), gaugeBitmap.getHeight());
        Rect rect_dest = new Rect(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());

        Paint painty = new Paint();
        if (cur_gauge_mode == 1)
            painty.setAlpha(102);
        else
            painty.setAlpha(255);
        to_this_canvas.drawBitmap(gaugeBitmap, rect, rect_dest, painty);
    }

    // Clears the given canvas, stretches the chart layer over it at finalBitmap's size, and in any
    // gauge mode other than 0 rebuilds the gauge and draws it on top with the same alpha rule as
    // draw_the_gauge.
    void draw_the_chart_and_gauge(Canvas to_this_canvas) {
        Paint painty;
        Rect rect = new Rect(0, 0, gaugeBitmap.getWidth(), gaugeBitmap.getHeight());
        Rect rect_dest = new Rect(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());
        painty = new Paint();

        Rect recty = new Rect(0, 0, chartBitmap.getWidth(), chartBitmap.getHeight());
        draw_empty_background(to_this_canvas);
        to_this_canvas.drawBitmap(chartBitmap, recty, rect_dest, painty);

        if (cur_gauge_mode != 0) {
            work_out_base_gauge(cur_app_context);
            if (cur_gauge_mode == 1)
                painty.setAlpha(102);
            else
                painty.setAlpha(255);
            to_this_canvas.drawBitmap(gaugeBitmap, rect, rect_dest, painty);
        }
    }

    // Same as draw_the_chart_and_gauge but without the gauge; the value overlay is drawn over the
    // chart instead.
    void draw_the_chart_and_Value(Canvas to_this_canvas) {
        Rect rect_dest = new Rect(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());
        Paint painty = new Paint();
        Rect recty = new Rect(0, 0, chartBitmap.getWidth(), chartBitmap.getHeight());
        draw_empty_background(to_this_canvas);
        to_this_canvas.drawBitmap(chartBitmap, recty, rect_dest, painty);
        draw_value_4_thumbnail(to_this_canvas);
    }

    // Draws the value overlay across the top of the canvas: a dark translucent band, a cyan bar
    // proportional to cur_PID_Val with tick lines for most PIDs, the value as large text when
    // draw_header is set, and the max/min text on non-thumbnail charts.
    void draw_value_4_thumbnail(Canvas to_this_canvas) {
        Rect rect_dest;
        // The band height is 80% of the final height on thumbnails and 36% otherwise; for example,
        // a height of 200 px gives 160 or 72 px.
        if (isThumbnail)
            rect_dest = new Rect(0, 0, finalBitmap.getWidth(), (int) (finalBitmap.getHeight() * 0.8));
        else
            rect_dest = new Rect(0, 0, finalBitmap.getWidth(), (int) (finalBitmap.getHeight() * 0.36));
        Paint painty = new Paint();

        painty.setColor(0xff000000);
        painty.setAlpha(47);
        to_this_canvas.drawRect(rect_dest, painty);

        // No bar is drawn for PIDs E4, E5 and E9 through EE.
        if ((!(cur_PID.toUpperCase().equals("E4"))) &&
                (!(cur_PID.toUpperCase().equals("E5"))) &&
                (!(cur_PID.toUpperCase().equals("E9"))) &&
                (!(cur_PID.toUpperCase().equals("EA"))) &&
                (!(cur_PID.toUpperCase().equals("EB"))) &&
                (!(cur_PID.toUpperCase().equals("EC"))) &&
                (!(cur_PID.toUpperCase().equals("ED"))) &&
                (!(cur_PID.toUpperCase().equals("EE")))
                ) {
            try {
                double delta;
                double cur_max = toolies.get_PID_min_max(cur_PID, true);
                double cur_min = toolies.get_PID_min_max(cur_PID, false);
                // The bar length is the value's offset from the minimum as a fraction of the PID
                // span. For example, 50 on a 0..200 range fills a quarter of the width. Any
                // runtime failure here only skips the bar.
                delta = Math.abs((cur_PID_Val - cur_min) / (cur_max - cur_min));
                painty.setColor(Color.CYAN);
                painty.setStyle(Paint.Style.FILL);

                Rect rect = new Rect(2, 2, (int) ((rect_dest.width() - 2) * delta), (int) (finalBitmap.getHeight() * 0.35) - 2);
                RectF rectF = new RectF(rect);
                painty.setAlpha(47);
                to_this_canvas.drawRoundRect(rectF, 1, 1, painty);

                painty.setColor(Color.rgb(37, 56, 60));
                painty.setStyle(Paint.Style.STROKE);

                // Tick lines are spaced a twelfth of the band width apart and drawn only over the
                // filled part of the bar. For example, a width of 400 gives a spacing of 33 px.
                int delta_x_4_lines = (rect_dest.width() - 2) / 12;
                for (int i = 1; i * delta_x_4_lines < (int) ((rect_dest.width() - 2) * delta); i++) {
                    to_this_canvas.drawLine(i * delta_x_4_lines, 2, i * delta_x_4_lines, (int) (finalBitmap.getHeight() * 0.35) - 2, painty);
                }
            } catch (RuntimeException e) {
            }
        }

        if (draw_header) {
            painty.setColor(Color.rgb(252, 223, 255));
            painty.setTextSize(30 * escala);
            painty.setTypeface(Typeface.DEFAULT_BOLD);
            String formattedVal;
            // The style was set to STROKE for the tick lines; on API levels above 11 it is set
            // back to FILL for the text.
            if (Build.VERSION.SDK_INT > 11)
                painty.setStyle(Paint.Style.FILL);
            formattedVal = toolies.myFormat(cur_PID_Val, 2);
            // Values above 1000 are shown without decimals.
            if (cur_PID_Val > 1000)
                formattedVal = toolies.myFormat(cur_PID_Val, 0);

            painty.setAlpha(111);

            int top_pos = (int) (40 * escala);
            if (isThumbnail)
                top_pos = (int) (50 * escala);

            // The text is centred on the band using the width of the two-decimal form.
            to_this_canvas.drawText(formattedVal, rect_dest.width() / 2 - this.getCurTextLengthInPixels(painty, toolies.myFormat(cur_PID_Val, 2)) / 2, top_pos, painty);
        }

        if (!isThumbnail) {
            try {
                // The index comes from draw_only_this_idx; with -1 the get throws, and the catch
                // skips the max/min text.
                Object curElt = cur_sample_set.get(draw_only_this_idx);
                String[] cur_elt_array = (String[]) curElt;
                painty.setColor(Color.YELLOW);
                painty.setTextSize(14 * escala);
                painty.setAlpha(79);
                painty.setTypeface(Typeface.DEFAULT_BOLD);
                // Max and min are right-aligned at the band's right edge, on baselines 15 dp and
                // 35 dp from the top.
                to_this_canvas.drawText(cur_elt_array[2], rect_dest.width() - this.getCurTextLengthInPixels(painty, cur_elt_array[2]), (int) (15 * escala), painty);
                to_this_canvas.drawText(cur_elt_array[3], rect_dest.width() - this.getCurTextLengthInPixels(painty, cur_elt_array[3]), (int) (35 * escala), painty);
            } catch (RuntimeException e) {
            }
        }
    }

    // Records one PID reading. Index 0 starts a new row unless toolies.this_set_is_empty reports
    // that the newest row is empty, in which case that row is filled; every other index writes
    // into the newest row. l_val_points must already hold a row, because lastElement throws
    // NoSuchElementException on an empty Vector.
    public void add_update_item_to_local_log_vector(String this_item_val, int this_idx, int no_of_pids) {
        if (this_idx == 0) {
            if (toolies.this_set_is_empty((String[]) l_val_points.lastElement()))
                update_item_to_local_log_vector(this_item_val, this_idx, no_of_pids);
            else
                add_item_to_local_log_vector(this_item_val, this_idx, no_of_pids);
        } else
            update_item_to_local_log_vector(this_item_val, this_idx, no_of_pids);
    }

    // Appends a row with "~" in every column except this_idx. For example, 3 PIDs with index 0 and
    // value "12" give {"12", "~", "~"}.
    public void add_item_to_local_log_vector(String this_item_val, int this_idx, int no_of_pids) {
        String[] cur_elt_array = new String[no_of_pids];
        for (int j = 0; j < no_of_pids; j++)
            cur_elt_array[j] = BAD_DATA_MARKER;
        cur_elt_array[this_idx] = this_item_val;
        l_val_points.addElement(cur_elt_array);
    }

    // Writes the value into the newest row's array in place, replacing whatever that column held,
    // including the "~" filler.
    public void update_item_to_local_log_vector(String this_item_val, int this_idx, int no_of_pids) {
        int last_elt_idx = l_val_points.size() - 1;
        Object curElt2 = l_val_points.elementAt(last_elt_idx);
        String[] cur_elt_array2 = (String[]) curElt2;
        cur_elt_array2[this_idx] = this_item_val;
        l_val_points.setElementAt(cur_elt_array2, last_elt_idx);
    }

    // Resets the Y range, the current value and each slot's current value to zero while keeping
    // the max/min strings. It assumes cur_sample_set has one slot per PID, which use_this_pids
    // keeps true.
    public void reset_realtime_vars() {
        r_cur_maxY = 0.0;
        r_cur_minY = 0.0;
        cur_PID_Val = 0.0;
        if (cur_sample_set.size() > 0) {
            for (int i = 0; i < _pid_logitems_list.size(); i++) {
                Object curElt = cur_sample_set.get(i);
                String[] cur_elt_array = (String[]) curElt;
                cur_elt_array[1] = "0.0";
                cur_sample_set.set(i, cur_elt_array);
            }
        }
    }

    // Returns {min, max, scale} for the gauge dial. Some PIDs get a different range depending on
    // the "Units" preference (0 or not), and anything unlisted, including the -1 used for an empty
    // PID, gets 0..100 at scale 1.
    private int[] gauge_range(int for_this_pid) {
        SharedPreferences ll_preferences = cur_app_context.getSharedPreferences("NorraDor_settings", Context.MODE_PRIVATE);
        int[] vals = {0, 0, 0};
        // The preference is read on every call, so a change of units shows up the next time the
        // gauge is rebuilt.
        int is_english = ll_preferences.getInt("Units", 0);
        switch (for_this_pid) {
            case 0x0b:
                vals[0] = 0;
                if (is_english == 0)
                    vals[1] = 300;
                else
                    vals[1] = 100;
                vals[2] = 1;
                break;
            case 0x05:
            case 0x0f:
                if (is_english == 0) {
                    vals[0] = -40;
                    vals[1] = 560;
                } else {
                    vals[0] = -40;
                    vals[1] = 260;
                }
                vals[2] = 1;
                break;
            case 0x0c:
                vals[0] = 0;
                vals[1] = 10;
                vals[2] = 1000;
                break;
            case 0x10:
                if (is_english == 0) {
                    vals[0] = 0;
                    vals[1] = 300;
                } else {
                    vals[0] = 0;
                    vals[1] = 200;
                }
                vals[2] = 1;
                break;
            case 0x0d:
                if (is_english == 0) {
                    vals[0] = 0;
                    vals[1] = 200;
                } else {
                    vals[0] = 0;
                    vals[1] = 300;
                }
                vals[2] = 1;
                break;
            case 0x0e:
                vals[0] = -100;
                vals[1] = 100;
                vals[2] = 1;
                break;
            case 0xEB:
                vals[0] = 0;
                vals[1] = 140;
                vals[2] = 1;
                break;

            case 0xEC:
                vals[0] = 0;
                vals[1] = 140;
                vals[2] = 1;
                break;

            case 0xED:
            case 0xEE:
                if (is_english == 0) {
                    vals[0] = -140;
                    vals[1] = 140;
                } else {
                    vals[0] = -60;
                    vals[1] = 260;
                }
                vals[2] = 1;
                break;

            // Covers codes 0x14 through 0x1B, all with a 0..2 range.
            case 0x14 + 5:
            case 0x14 + 6:
            case 0x14 + 7:
            case 0x14 + 1:
            case 0x14 + 2:
            case 0x14 + 3:
            case 0x14 + 4:
            case 0x14 + 0:
                vals[0] = 0;
                vals[1] = 2;
                vals[2] = 1;
                break;

            case 0xE9:
                vals[0] = 0;
                vals[1] = 600;
                vals[2] = 1;
                break;

            case 0xEA:
                vals[0] = -300;
                vals[1] = 300;
                vals[2] = 1;
                break;

            default:
                vals[0] = 0;
                vals[1] = 100;
                vals[2] = 1;

        }
        return vals;
    }

    // Releases the bitmaps through toolies and empties every list, so the instance cannot draw
    // again afterward.
    public void destroy_me() {
        toolies.release_bitmap(base_face_plate);
        toolies.release_bitmap(finalBitmap);
        toolies.release_bitmap(chartBitmap);
        toolies.release_bitmap(gaugeBitmap);
        _pid_logitems_list.clear();
        local_cur_points.removeAllElements();
        cur_sample_set.clear();
        l_val_points.removeAllElements();
    }

    // Runs a full realtime replot through AsyncTask. The ArrayList passed to execute carries the
    // column index as its first element, and a failure only logs a message in onPostExecute.
    private class replotRealtimeTask extends AsyncTask<ArrayList<Integer>, Void, Boolean> {
        Canvas graphics = chartCanvas;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work; replot_realtime_chart then
            // rebuilds the labels once more.
            r_these_labels = work_out_labels_4_realtime();
        }

        @Override
        protected Boolean doInBackground(ArrayList<Integer>... params) {
            // params comes from the execute() call: params[0] is the first paramter sent to execute()

            ArrayList<Integer> list = params[0];
            boolean b;
            try {
                // An empty list makes get(0) throw, which is caught and reported as false.
                int for_this_idx = (list.get(0));
                replot_realtime_chart(for_this_idx);
                // The replot already composited chart plus value; this second composite adds the
                // gauge and draws the value overlay again on top.
                draw_the_chart_and_gauge(finalCanvas);
                draw_value_4_thumbnail(finalCanvas);
                b = true;
            } catch (Exception e) {
                b = false;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!(result)) {
                Log.v("drawCart:replotRealtimeTask", "Fallo");
            }
        }
    }
}
