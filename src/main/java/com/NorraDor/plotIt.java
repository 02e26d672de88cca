/*
 * Loads a recorded log, either from database rows selected by a log id or from a tab-separated
 * file on external storage, and shows it as a chart with a per-PID summary list. Each loader fills
 * the static shared state, and onCreate depends on that state afterwards. That state is the PID
 * code list, the sample rows in cur_log_points, and the Averages, Maxs, Mins and good-sample
 * counts. onCreate then sizes the chart to the screen and hands it the PIDs and rows.
 * rework_pids_box turns the statistics into list rows, and tapping a row redraws the chart for
 * that single PID. The inner adapter draws each row's value bar into a small bitmap.
 */
package com.NorraDor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Vector;

public class plotIt extends LL_bare_nav {

	/**
	 * Static, so the chart and its bitmap outlive this activity instance. It is replaced on every
	 * onCreate.
	 */
	public static drawChart myChart;
	private static Vector these_samples = new Vector();
	/**
	 * One String[] per sample, indexed by the PID's column. Columns that were never filled keep
	 * BAD_DATA_MARKER.
	 */
	public static Vector cur_log_points = new Vector();

	/**
	 * PID codes in column order. The statistics arrays, the list rows and each sample row's width
	 * all follow this order and size.
	 */
	private static ArrayList _pid_logitems_list = new ArrayList();
	/**
	 * Index of the highlighted list row and charted PID. It starts at 0, so the first PID is
	 * selected on entry.
	 */
	private static int cur_pid_showing = 0;
	private static int cur_log_idx = 0;
	private static Vector plot_pid_stats = new Vector();
	private static Constants _misConstants = Constants.getSingletonObject();
	protected ListView lv_log_items;
	private String[] these_labels;
	private TextView cur_status;
	protected ImageView drawing_img_area;
	private LogItemsAdapter log_items_adapter;
	boolean plotIt_got_focus = true;
	/**
	 * Backing list for the adapter. Each entry is {pid, average formatted to 3 places, max, min},
	 * built by rework_pids_box.
	 */
	private ArrayList<Object> log_items_list = null;
	private float escala = 1;

	/**
	 * Parallel arrays with one slot per PID column. They are allocated by the loader when it reads
	 * the first data line.
	 */
	private double[] Averages = null, Maxs = null, Mins = null;
	private int[] no_of_good_samples = null;
	obd_module toolies = new obd_module(this);
	private globalVars _misGlobals = globalVars.getSingletonObject();
	/**
	 * Filler for any column a sample row does not supply.
	 */
	private String BAD_DATA_MARKER = "~";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A banner ad is requested only when the app version flag is 0.
		if (globalVars.g_curAppVersion == 0) {

			AdView adView = (AdView) this.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(
					"TEST_DEVICE_ID_PLACEHOLDER").build();
			adView.loadAd(adRequest);

		}

		String cur_log_id = "";
		String cur_log_name = "";
		String cur_log_db_name = "";

		// If the extras bundle is absent, the call throws and all three names stay empty. A key
		// that is simply missing makes getString return null, and that skips the matching loader
		// below.
		try {
			cur_log_id = getIntent().getExtras().getString("log_id");
			cur_log_name = getIntent().getExtras().getString("log_name");
			cur_log_db_name = getIntent().getExtras().getString("log_db_name");
		} catch (Exception e) {
		}

		((TextView) findViewById(R.id.cur_status))
				.setText("Displaying Averages and Max/Min");
		((TextView) findViewById(R.id.bottom_lbl))
				.setText("Items on this log");

		// The database loader runs first, then the file loader. If either returns false, the
		// screen closes with a problem result and nothing below runs.
		if ((cur_log_id != null) && (!setup_this_log_byDB_ID(cur_log_id))) {
			executeDone();
			return;
		}
		if ((cur_log_name != null) && (!setup_this_log(cur_log_name))) {
			executeDone();
			return;
		}

		escala = _misGlobals.g_screen_density; // multiplicador segun la
												// densidad

		Display display = getWindowManager().getDefaultDisplay();

		int width = display.getWidth();
		int height = display.getHeight();

		// The chart size depends on orientation and on the width in density-independent pixels,
		// the pixel width divided by the density factor, compared against 600.
		if (height > width) {
			// For example, density 2 and a portrait width of 1080 px gives 540, which is not above
			// 600, so the smaller 270x160 chart is used.
			if (width / escala > 600)
				myChart = new drawChart(this, 0, 0, 350, 250);
			else
				myChart = new drawChart(this, 0, 0, 270, 160);

		} else { // valores de landscape usados como base
			if (width / escala > 600)
				myChart = new drawChart(this, 0, 0, 720, 350);
			else
				myChart = new drawChart(this, 0, 0, 420, 110);

		}

		drawing_img_area = (ImageView) findViewById(R.id.draw_img_area);
		// The ImageView shows the chart's own bitmap, so redrawing into finalCanvas followed by
		// invalidate() updates the display.
		drawing_img_area.setImageBitmap(myChart.finalBitmap);
		myChart.use_this_pids(_pid_logitems_list);
		myChart.draw_this_log(cur_log_points, 0);
		BASE_set_notification_msgs("LL lite running",
				"Plot option", R.drawable.ll_icon_android_lite,
				R.drawable.ll_icon_android_lite_m, plotIt.class);
		BASE_myTitleHideMenuButton();

		if (cur_log_name != null)
			BASE_setMyTitle("Logs - Plot[" + cur_log_name + "]");
		else
			BASE_setMyTitle("Logs - Plot[" + cur_log_db_name + "]");

		log_items_list = new ArrayList<Object>();

		lv_log_items = (ListView) findViewById(R.id.LogItemsListView);
		this.log_items_adapter = new LogItemsAdapter(this,
				R.layout.item_sample_lv, log_items_list);

		lv_log_items.setAdapter(this.log_items_adapter);

		lv_log_items.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		cur_status = (TextView) findViewById(R.id.spinny);
		// Reads slot 0, so this needs at least one PID column from the loader.
		cur_status.setText(Integer.toString(no_of_good_samples[0])+ " pts" );
				

		lv_log_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapter, View arg1,
					int position, long arg3) {

				// The tapped position is used as the PID index for the statistics, the chart and
				// the selection highlight. notifyDataSetChanged repaints the rows so the highlight
				// moves.
				if (position != -1) {

					cur_pid_showing = position;
					log_items_adapter.notifyDataSetChanged();
					cur_status.setText(Integer.toString(no_of_good_samples[position]  )+ " pts" );
					myChart.draw_only_this_idx = position;
					Object curElt = _pid_logitems_list.get(position);
					// The PID entry is split on "|" and its first field becomes the chart's
					// current PID. An entry with no "|" is used whole.
					String[] cur_elt_array = ((String) curElt).split("\\|");
					myChart.cur_PID = cur_elt_array[0];

					// The background is cleared before only the chosen column is redrawn from the
					// same sample rows.
					myChart.draw_empty_background(myChart.finalCanvas);
					myChart.draw_this_log(cur_log_points, cur_pid_showing);

					drawing_img_area.invalidate();

				}

			}
		});

		// This must follow a successful loader, because it reads the statistics arrays the loader
		// filled.
		rework_pids_box();

		cur_log_idx = 0;
	}

	
	/**
	 * Layout supplied to the base class for this screen.
	 */
	protected int getLayoutResourceId() {
		return (R.layout.plot_it);
	}



	/**
	 * The first press of Back, not an auto-repeat, clears the global skip_it flag before normal
	 * key handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			globalVars.skip_it = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * Builds one list row per PID from the finished statistics. It also refills these_samples with
	 * the PID codes and these_labels with their display names. The statistics arrays must hold at
	 * least as many slots as _pid_logitems_list.
	 */
	private void rework_pids_box() {
		String[] cur_elt_array = null;

		int sel_cnt = 0;

		these_samples.removeAllElements();

		int pid_cnt = _pid_logitems_list.size();
		

		these_labels = new String[pid_cnt];
		for (sel_cnt = 0; sel_cnt < pid_cnt; sel_cnt++) {
			Object curElt = _pid_logitems_list.get(sel_cnt);
			String[] cur_elt_stats_array = ((String) curElt).split("\\|");
			cur_elt_array = new String[4];
			// aca agrego elementos al vector
			cur_elt_array[0] = cur_elt_stats_array[0]; // nombre del PID
			// The average is formatted to 3 places, while max and min are shown with
			// Double.toString.
			cur_elt_array[1] = toolies.myFormat(Averages[sel_cnt], 3);
			cur_elt_array[2] = Double.toString(Maxs[sel_cnt]);
			cur_elt_array[3] = Double.toString(Mins[sel_cnt]);

			these_samples.addElement(cur_elt_stats_array[0]);

			these_labels[sel_cnt] = toolies.get_pid_name(cur_elt_stats_array[0], false);

			log_items_list.add(cur_elt_array);
		}
	}

	/**
	 * Reads log rows from the database, where column 1 of each row is a comma-separated sample
	 * line. Reading stops at the first line containing "---" or "***", and rows read before that
	 * are kept. It returns true once any row was stored, even if an exception is raised later.
	 */
	private boolean setup_this_log_byDB_ID(String this_log_id) {
		boolean success = false;
		int j = 0;
		File root = Environment.getExternalStorageDirectory();
		String work_dir = root + globalVars.g_log_path;
		int no_of_log_samples = 0, no_of_pid_items = 0;

		_pid_logitems_list.clear();
		cur_log_points.removeAllElements();

		try {

			Vector rs = new Vector();

			// The id is joined into the row filter as log_id=<id>.
			rs = globalVars.sql_h.pull_data_log_rows("log_id=" + this_log_id);

			if (rs.size() > 0) {

				String line = null;

				String[] theseItems = null;
				boolean do_the_pids = true;

				int cur_cnt = 0;

				for (cur_cnt = 0; cur_cnt < rs.size(); cur_cnt++) {
					Object curElt = rs.elementAt(cur_cnt);
					String[] cur_elt_array = ((String[]) curElt);

					line = cur_elt_array[1];

					// The stop test runs before parsing, so the marker line itself is never
					// stored.
					if (line.indexOf("---") != -1) {
						break;
					}

					if (line.indexOf("***") != -1) { // debug line get info on
														// build
						Toast.makeText(getBaseContext(),
								"Skipping file with debug info",
								Toast.LENGTH_SHORT).show();

						break;

					}

					// else add it to internal sample array

					no_of_pid_items = toolies.count_items_in_Str(line, ",") + 1; // this
																					// now
																					// defines
																					// the
																					// number
																					// of
																					// columns
					theseItems = toolies.Pull_line_into_array(line, ",",
							no_of_pid_items); // this now defines the number of
												// columns

					// ahora comienzan las muestras del log

					if (do_the_pids) {
						Averages = new double[no_of_pid_items];
						Maxs = new double[no_of_pid_items];
						Mins = new double[no_of_pid_items];
						no_of_good_samples = new int[no_of_pid_items];

						for (j = 0; j < no_of_pid_items; j++) {

							theseItems[j] = toolies.myReplace(theseItems[j],
									" ", "");
							// The first line, with spaces removed, supplies each column's PID as
							// characters 2 and 3. For example, "ab12cd" gives "12".
							String this_pid = theseItems[j].substring(2, 4);
							_pid_logitems_list.add(this_pid); // the header will
																// have the PID
																// (2 bytes)
																// only
							Averages[j] = 0;
							// Max starts from the PID's table value for false and Min from its
							// value for true. Samples only push them outward, so the shown max is
							// never below that start and the min never above it.
							Maxs[j] = toolies.get_PID_min_max(this_pid, false);
							Mins[j] = toolies.get_PID_min_max(this_pid, true);

							no_of_good_samples[j] = 0;

						}

						do_the_pids = false;
					}

					// A row sized to the PID count is appended first. The loop below then fills
					// its columns in place.
					add_item_to_log_vector(cur_log_points, "don't matter", -1); // This
																				// adds
																				// new
																				// empty
																				// row

					no_of_log_samples++;

					// creo un loop en los item de los datos
					for (j = 0; j < no_of_pid_items; j++) {

						add_item_to_log_vector(cur_log_points, theseItems[j], j);

						// tengo que calcular el promedio, maximos y minimos

						try {

							// Only values that parse to a number count toward the average and the
							// limits. NaN results and exceptions leave that column's count
							// unchanged.
							double cur_val = toolies.get_OBDVal(theseItems[j]);
							if (!Double.isNaN(cur_val)) {

								no_of_good_samples[j]++;
								Averages[j] = Averages[j] + cur_val;

								// calculo maximos y minimos
								if (Maxs[j] < cur_val)
									Maxs[j] = cur_val;
								if (Mins[j] > cur_val)
									Mins[j] = cur_val;
							}

						} catch (Exception e) {
							e.getMessage();
						}

					}
					// Set inside the loop, so success means at least one row was stored.
					success = true;

				} // loop through each remaining data line

			}

			if (success) {
				if (no_of_log_samples > 0) {
					// aca calculo el promedio
					for (j = 0; j < no_of_pid_items; j++) {
						// Sums become means using each column's own count of good samples, not the
						// total row count.
						Averages[j] = Averages[j] / no_of_good_samples[j];

					}
				}

			} // we are good at this point

		}

		catch (Exception e) {
			// Failures are printed and reported to the log manager. success keeps whatever value
			// it had reached.
			System.out.println(e.toString());
			manage_DBlogs.sendMessage(manage_DBlogs.DID_NOT_COMPLETE);
		}

		return (success);

	} // loop to initialize the log that is in the database

	/**
	 * Reads a tab-separated log file from the log folder on external storage. Its first line is
	 * discarded as a header. Its parsing and statistics match the database loader, and on success
	 * it also adds the PIDs to the global sampling list.
	 */
	private boolean setup_this_log(String this_log) {
		BufferedReader in_log;
		boolean success = false;
		int j = 0;
		File log_fc, root = Environment.getExternalStorageDirectory();
		String work_dir = root + globalVars.g_log_path;
		int no_of_log_samples = 0, no_of_pid_items = 0;
		in_log = null;
		
		_pid_logitems_list.clear();
		cur_log_points.removeAllElements();
		
		try {
			log_fc = new File(work_dir, this_log);
			if (log_fc.exists())
			{

				FileReader fr = new FileReader(log_fc);

				in_log = new BufferedReader(fr);

				String line = null;

				String[] theseItems = null;
				boolean do_the_pids = true;

				// first line is the header, skipped
				line = in_log.readLine();
				while (((line = in_log.readLine()) != null)
						&& (line.indexOf("---") == -1)) // stop at a line
														// containing "---"
				{
					if (line.indexOf("***") != -1) { // debug line get info on
														// build
						Toast.makeText(getBaseContext(),
								"Skipping file with debug info",
								Toast.LENGTH_SHORT).show();

						break;

					} else {

						// else add it to internal sample array

						no_of_pid_items = toolies.count_items_in_Str(line, "\t") + 1; // this
																						// now
																						// defines
																						// the
																						// number
																						// of
																						// columns
						theseItems = toolies.Pull_line_into_array(line, "\t",
								no_of_pid_items); // this now defines the number
													// of columns
						
												
						// ahora comienzan las muestras del log
		
						if (do_the_pids) {
							Averages = new double[no_of_pid_items];
							Maxs = new double[no_of_pid_items];
							Mins = new double[no_of_pid_items];
							no_of_good_samples = new int[no_of_pid_items];
							
				
							for (j = 0; j < no_of_pid_items; j++) {

								theseItems[j] = toolies.myReplace(theseItems[j],
										" ", "");
								// As in the database loader, characters 2 and 3 of the
								// space-stripped column become the PID code.
								String this_pid = theseItems[j].substring(2, 4);
								_pid_logitems_list.add(this_pid); // the header will
																	// have the PID
																	// (2 bytes)
																	// only
								Averages[j] = 0;
								Maxs[j] = toolies.get_PID_min_max(this_pid, false);
								Mins[j] = toolies.get_PID_min_max(this_pid, true);

								no_of_good_samples[j] = 0;

							}

							do_the_pids = false;

						} // loop para traer las PIDs presentes

						  
						add_item_to_log_vector(cur_log_points, "don't matter", -1); // This
																					// adds
																					// new
																					// empty
																					// row
						
						no_of_log_samples++;

						// creo un loop en los item de los datos
						for (j = 0; j < no_of_pid_items; j++) {
														
									   
							add_item_to_log_vector(cur_log_points, theseItems[j], j);
																												
							// tengo que calcular el promedio, maximos y minimos
  
							try {

								double cur_val = toolies.get_OBDVal(theseItems[j]);
								if (!Double.isNaN(cur_val)) {

									no_of_good_samples[j]++;
									Averages[j] = Averages[j] + cur_val;

									// calculo maximos y minimos
									if (Maxs[j] < cur_val)
										Maxs[j] = cur_val;
									if (Mins[j] > cur_val)
										Mins[j] = cur_val;
								}

							} catch (Exception e) {
								e.getMessage();
							}

						}

						success = true;

					} // else not debug case

				}

			}

			if (success) {
				if (no_of_log_samples > 0) {
					// aca calculo el promedio
					for (j = 0; j < no_of_pid_items; j++) {
						Averages[j] = Averages[j] / no_of_good_samples[j];

					}
				}
				
				// Only this file loader adds its PIDs to the global sampling list.
				globalVars.g_pids_to_sample.addAll(_pid_logitems_list);
				

			} // we are good at this point

		}

		catch (Exception e) {
			System.out.println(e.toString());
			// The error is shown to the user. The finally block still closes the reader.
			toolies.myMsgBox(e.toString(), "Ok");
		}
		finally { 
			try {
				if (in_log != null) in_log.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return (success);

	} // loop to initialize the log that is in a file

	/**
	 * Reads a comma-separated file with no header skip and passes every column to
	 * translateHybridResponse, which collects results in hybrid_replies. Each column's first three
	 * characters are parsed as hex. A non-hex column throws, and the outer catch shows that error
	 * in a message box.
	 */
	private boolean setup_this_hybrid_log(String this_log) {
		BufferedReader in_log;
		boolean success = false;
		int j = 0;
		File log_fc, root = Environment.getExternalStorageDirectory();
		String work_dir = root + globalVars.g_log_path;
		
		Vector hybrid_replies = new Vector();
		int no_of_log_samples = 0, no_of_pid_items = 0, no_of_hybrid_pids = 0;
		in_log = null;
				
		_pid_logitems_list.clear();
		cur_log_points.removeAllElements();
		
		try {
			log_fc = new File(work_dir, this_log);
			if (log_fc.exists())
			{

				FileReader fr = new FileReader(log_fc);

				in_log = new BufferedReader(fr);

				String line = null;

				String[] theseItems = null;
				boolean do_the_pids = true;

				while (((line = in_log.readLine()) != null)
						&& (line.indexOf("---") == -1)) // stop at a line
														// containing "---"
				{
					if (line.indexOf("***") != -1) { // debug line get info on
														// build
						Toast.makeText(getBaseContext(),
								"Skipping file with debug info",
								Toast.LENGTH_SHORT).show();

						break;

					} else {

						no_of_pid_items = toolies.count_items_in_Str(line, ",") + 1;
						theseItems = toolies.Pull_line_into_array(line, ",",
								no_of_pid_items);

						if (do_the_pids) {
							// status of each hybrid response, as hex
							for (int k = 0; k < no_of_pid_items; k++) {
								// Integer.parseInt with radix 16 accepts only hex digits, with an
								// optional sign.
								switch (Integer.parseInt(theseItems[k].substring(0, 3), 16)) {
								default:
									break;
								}
							}

							Averages = new double[no_of_hybrid_pids];
							Maxs = new double[no_of_hybrid_pids];
							Mins = new double[no_of_hybrid_pids];
							no_of_good_samples = new int[no_of_hybrid_pids];

							for (j = 0; j < no_of_hybrid_pids; j++) {

								String this_pid = toolies.get_pid_from_curSet(_pid_logitems_list, j);
								Averages[j] = 0;
								Maxs[j] = toolies.get_PID_min_max(this_pid, false);
								Mins[j] = toolies.get_PID_min_max(this_pid, true);
								no_of_good_samples[j] = 0;

							}

							do_the_pids = false;

						} // loop para traer las PIDs presentes

						add_item_to_log_vector(cur_log_points, "don't matter", -1); // This
																					// adds
																					// new
																					// empty
																					// row
						no_of_log_samples++;

						// creo un loop en los item de los datos
						for (j = 0; j < no_of_pid_items; j++) {

							// Each column of every line is handed over together with the one
							// hybrid_replies vector kept for the whole file.
							toolies.translateHybridResponse(theseItems[j], hybrid_replies);

							switch (Integer.parseInt(theseItems[j].substring(0, 3), 16)) {
							default:
								break;
							}

						}

						success = true;

					} // else not debug case

				}

			}

			if (success) {
				if (no_of_log_samples > 0) {
					// aca calculo el promedio
					for (j = 0; j < no_of_hybrid_pids; j++) {
						Averages[j] = Averages[j] / no_of_good_samples[j];

					}
										
				}
				
				globalVars.g_pids_to_sample.addAll(_pid_logitems_list);
				

			} // we are good at this point

		}

		catch (Exception e) {
			System.out.println(e.toString());
			toolies.myMsgBox(e.toString(), "Ok");
		}
		
		finally { try { if (in_log != null) in_log.close(); } catch (Exception e) { e.printStackTrace(); } }
		return (success);

	} // loop to initialize the log that is in a file
	

	/**
	 * Wraps one value in a one-element array and appends it.
	 */
	private void add_item_to_vector(Vector this_vector, String this_item) {

		String[] _sel_array = { this_item };

		this_vector.addElement(_sel_array);

	}

	// this row oriented for data log vector
	private void add_item_to_log_vector(Vector this_vector,
			String this_item_val, int this_idx) {

		if (this_idx == -1) // new row filled with the bad data marker
		{
			// The new row's width comes from the PID list, so the PIDs must be set before the
			// first row is added.
			int no_od_pids = _pid_logitems_list.size();
			String[] cur_elt_array = new String[no_od_pids];

			for (int j = 0; j < no_od_pids; j++) {
				cur_elt_array[j] = BAD_DATA_MARKER;

			}

			this_vector.addElement(cur_elt_array);
		}

		else {
			// Writes into the last row. At least one row must already exist, or elementAt(-1)
			// throws.
			int last_elt_idx = this_vector.size() - 1;
			Object curElt = this_vector.elementAt(last_elt_idx);
			String[] cur_elt_array = (String[]) curElt;
			cur_elt_array[this_idx] = this_item_val;
			this_vector.setElementAt(cur_elt_array, last_elt_idx);

		}

	}

	/**
	 * Records that Back came from the plot screen before the normal finish.
	 */
	public void onBackPressed() {
		globalVars.g_cur_val_back = Constants.BACK_FROM_PLOTTY;
		super.onBackPressed();

	}

	/**
	 * Returns a "Plot Problem" menu result to the caller and closes this screen.
	 */
	private void executeDone() {
		Intent resultIntent = new Intent();

		resultIntent.putExtra("cur_menu_option", "Plot Problem");

		setResult(Constants.BACK_FROM_POPPY_MENU, resultIntent);
		finish();

	}

	/**
	 * Shows each list row from the String[] entries in log_items_list. The highlight is decided by
	 * comparing the position with cur_pid_showing.
	 */
	private class LogItemsAdapter extends ArrayAdapter<Object> {

		private ArrayList<Object> items;

		public LogItemsAdapter(Context context, int textViewResourceId,
				ArrayList<Object> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused, and a new one is inflated only when none is passed
			// in.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_sample_lv, null);
			}

			Object curElt = items.get(position);

			if (curElt != null) {
				String[] cur_elt_array = (String[]) curElt;
				boolean showSelected = false;
				// A row is highlighted when its position equals the shown PID index and that index
				// is not -1.
				if (cur_pid_showing != -1 && cur_pid_showing == position)
					showSelected = true;

				TextView pidName = (TextView) v.findViewById(R.id.PIDname);
				TextView maxMin = (TextView) v.findViewById(R.id.MaxMin);

				ImageView item_icon = (ImageView) v.findViewById(R.id.valor);

				if (showSelected) {
					pidName.setTextColor(0xfffdd017);
					maxMin.setTextColor(Color.WHITE);
					pidName.setTypeface(Typeface.DEFAULT_BOLD);
				} else {
					pidName.setTextColor(Color.WHITE);
					pidName.setTypeface(Typeface.DEFAULT);
					maxMin.setTextColor(Color.GRAY);
				} // cuando no esta seleecionado no est'an las letras en negrita

				if (pidName != null) {
					pidName.setText(toolies.get_pid_name(cur_elt_array[0], false));

				}
				if (maxMin != null) {
					// The second text line shows the max above the min.
					maxMin.setText(cur_elt_array[2] + "\n" + cur_elt_array[3]);
				}

				// Dibujo mas graficaciones
				Bitmap logItemBmp = Bitmap.createBitmap(96, 35,	Bitmap.Config.ARGB_8888);
				Canvas logCanvas = new Canvas(logItemBmp);
				Paint my_paint = new Paint();
				Rect rect = new Rect(0, 0, logItemBmp.getWidth(), logItemBmp.getHeight());
				RectF rectF = new RectF(rect);
				// This first colour is overwritten at once by the selected or unselected fill
				// colour.
				my_paint.setColor(0x64088a08);

				if (showSelected) {
					my_paint.setColor(Color.BLACK);
				} else {
					my_paint.setColor(0x6434282c);
				}

				Rect rect1 = new Rect(1, 1, logItemBmp.getWidth() - 1, logItemBmp.getHeight() - 1);
				RectF rectF1 = new RectF(rect1);
				my_paint.setStyle(Paint.Style.FILL);
				logCanvas.drawRoundRect(rectF1, 4, 4, my_paint);

				if (showSelected) {
					my_paint.setColor(Color.YELLOW);
				} else {
					my_paint.setColor(Color.GRAY);
				}
				my_paint.setStyle(Paint.Style.STROKE);
				my_paint.setAntiAlias(true);
				logCanvas.drawRoundRect(rectF1, 4, 4, my_paint);

				// ahora con los datos
				try {
					double cur_max = 0, cur_min = 0, fractiom = 0,cur_val = 0;
					cur_max = toolies.get_PID_min_max(cur_elt_array[0], true);
					cur_min = toolies.get_PID_min_max(cur_elt_array[0], false);

					if (cur_max != cur_min) {
						cur_val = toolies.myParseDouble(cur_elt_array[1]);
						// The bar length is the average's offset from the minimum as a fraction of
						// the PID's range. For example, an average of 50 over a range of 0..100
						// gives 0.5, which is (96-2)*0.5 = 47 px. A fraction above 1 draws past the
						// bitmap edge and is clipped.
						fractiom = Math.abs((cur_val - cur_min) / (cur_max - cur_min));

						if (showSelected) {
							my_paint.setColor(0xcf6d6968);// // color of PID
															// selected
						} else {
							my_paint.setColor(0x6f6d7b8d);
						}
						my_paint.setStyle(Paint.Style.FILL);
						Rect rect2 = new Rect(2, 2,	(int) ((logItemBmp.getWidth() - 2) * fractiom),	logItemBmp.getHeight() - 2);
						RectF rectF2 = new RectF(rect2);
						// // grafico la logica de la barra
						logCanvas.drawRoundRect(rectF2, 1, 1, my_paint);
						my_paint.setColor(Color.rgb(37, 56, 60));
						my_paint.setStyle(Paint.Style.STROKE);
						// Tick spacing is (96-2)/12 = 7 px with integer division. A bar 47 px wide
						// gets ticks at 7, 14 and on up to 42, which is six lines.
						int delta = (logItemBmp.getWidth() - 2) / 12;
						for (int i = 1; (i * delta) < (int) ((logItemBmp.getWidth() - 2) * fractiom); i++) {
							logCanvas.drawLine((i * delta), 2,	(i * delta), logItemBmp.getHeight()	- 2, my_paint);
						}
					}
				} catch (RuntimeException e) {
					// A runtime failure while drawing the bar shows a toast. The average text is
					// still drawn afterwards.
					Toast.makeText(getBaseContext(), " Fallo aca", Toast.LENGTH_SHORT).show();
				}
				

				my_paint.setColor(Color.WHITE);
				my_paint.setStyle(Paint.Style.STROKE);
				my_paint.setTypeface(Typeface.DEFAULT_BOLD);

				if (showSelected) {
					my_paint.setARGB(255, 62, 53, 53);
					my_paint.setColor(0xFFFFFF00); // Text color Selected Log
													// Item
					my_paint.setTextSize(28);
					// The selected row draws the average in larger yellow text set lower, at
					// baseline 30 instead of 25.
					logCanvas.drawText(cur_elt_array[1], 0, (cur_elt_array[1]).length(), 5,	30, my_paint);
				} else {
					my_paint.setTextSize(24);
					logCanvas.drawText(cur_elt_array[1], 0,	(cur_elt_array[1]).length(), 5,	25, my_paint);
				}

				if (item_icon != null) {
					item_icon.setImageBitmap(logItemBmp);
				}
			}
			return v;
		}
	}
}
