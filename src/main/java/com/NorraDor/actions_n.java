/*
 * The screen drives its tasks as step machines. Each command goes out through main, and the next
 * call to work_current_task picks up at BASE_next_step_idx with the reply in BASE_cur_reply_cp,
 * with globalVars.g_cur_mode choosing the sampler, the hybrid reader, the interface connect or the
 * soft-reset resume. Sampling sends one "01 xx" request per PID; each reply updates the chart,
 * gauge and thumbnail, and each complete cycle is written as one comma-joined row to the DB log.
 * globalVars.is_logging is the shared run flag: it blocks a second start, cancels delayed sends
 * and makes stop_logging do its work only once.
 */
package com.NorraDor;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The Actions screen: live PID logging (Log Run), live O2 sensor voltages (O2 Diag), Share and the
 * hybrid reading. It is built on base_obd, whose connect_2_interface sets the adapter up and whose
 * handler receives main's replies.
 */
public class actions_n extends base_obd {

	/**
	 * Takes the pull-down choice (BACK_FROM_POPPY_MENU) and main's stop request
	 * (STOP_ACTIONS_LOGGING). Set in onCreate.
	 */
	private static Handler actions_handler;

	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	private TextView cur_status, title_bar_text;
	private ProgressBar cur_progress;
	private ImageView chart_img, gauge_img, doneTopButton, pullDownMenuButton;
	private LinearLayout thumbies;

	private drawChart myChart;
	private myGauge gauge;
	private drawO2Chart o2Chart;
	/**
	 * Index i matches cur_pids index i and child i of thumbies.
	 */
	private ArrayList<drawPidItem> thumb_charts = new ArrayList<drawPidItem>();

	/**
	 * PIDs sampled in the current run, one "01 xx" request each per cycle.
	 */
	private ArrayList<String> cur_pids = new ArrayList<String>();
	/**
	 * Holds one reply line per PID for the current cycle, or "~" for a PID that gave no data; it
	 * is joined with commas into one log row.
	 */
	private String[] cur_row;
	/**
	 * cur_pid_idx is the PID whose reply is awaited; cur_pid_showing is the PID that the big chart
	 * and the gauge follow.
	 */
	private int cur_pid_idx = 0, cur_pid_showing = 0;
	/**
	 * What Start runs: the last sampling task picked in the menu, Log Run at first.
	 */
	private int start_task = Constants.LL_RUN_LOG;
	/**
	 * Counts cycles in a row without any value, so that two of them trigger a soft reset.
	 */
	private boolean got_data_in_cycle = false;
	private int no_data_cycles = 0;

	/**
	 * A cur_log_id of -1 means no DB log for this run; line_no numbers its rows and no_of_samples
	 * counts the stored cycles.
	 */
	private int cur_log_id = -1, line_no = 0, no_of_samples = 0;
	/**
	 * Holds the text of the last complete cycle or the hybrid result; Share copies it to the
	 * clipboard and sends it.
	 */
	private String logText = "";

	private LocationManager loc_mgr;
	private Location last_location;
	private LocationListener loc_listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			last_location = location;
		}
	};

	private String[] hybrid_cmds = { "AT CRA 03B", "AT CRA 3CB", "AT CRA 3CD" };
	/**
	 * First label of each CAN ID in R.array.hybrid_labels.
	 */
	private int[] hybrid_label_idx = { 0, 2, 8 };
	/**
	 * Refilled by toolies.translateHybridResponse for each matching line.
	 */
	private Vector<String> hybrid_replies = new Vector<String>();
	private int cur_CAN_idx = 0;

	/**
	 * main routes the replies of the actions tasks here. STOP_ACTIONS_LOGGING stops a run;
	 * everything else goes to base_obd's handler, which this screen set in onCreate.
	 */
	public static void h_callChildMethod(int this_op, int this_idx, String this_msg) {
		if (this_op == Constants.STOP_ACTIONS_LOGGING)
			actions_handler.sendEmptyMessage(Constants.STOP_ACTIONS_LOGGING);
		else
			base_obd.h_callChildMethod(this_op, this_idx, this_msg);
	}

	public static void sendMessage(int w) {
		actions_handler.sendEmptyMessage(w);
	}

	private void sendOBDMessage_n(String message, String expectedReply, boolean msg_hasHdrs) {
		// Every command of this screen goes to main, together with the reply it expects and
		// whether headers are on.
		main.h_parentOBD_n(Constants.SEND_OBD_CMD_BT, message, expectedReply, msg_hasHdrs);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.actions_n);

		String LL_str = "LL Lite";
		int LL_resID = R.drawable.ll_icon_android_lite;
		int LL_resID_n = R.drawable.ll_icon_android_lite_m;
		// g_curAppVersion picks the edition: 0 shows the ad banner and keeps the Lite name and
		// icons, 2 and any other value use their own name and icons for the notification.
		if (globalVars.g_curAppVersion == 0) {
			AdView adView = (AdView) findViewById(R.id.adView);
			adView.setVisibility(View.VISIBLE);
			adView.loadAd(new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build());
		} else if (globalVars.g_curAppVersion == 2) {
			LL_str = "NorraDor"; LL_resID = R.drawable.ll_ico_nuevo; LL_resID_n = R.drawable.ll_ico_nuevo_m;
		} else {
			LL_str = "NorraDor Mode6"; LL_resID = R.drawable.ll_ico_nuevo_mode6; LL_resID_n = R.drawable.ll_ico_nuevo_mode6_m;
		}
		BASE_set_notification_msgs(LL_str + " running", "Actions option", LL_resID, LL_resID_n, actions_n.class);

		// as diags: the Log_run setting decides whether runs are kept as DB logs
		SharedPreferences ll_preferences = getSharedPreferences("NorraDor_settings", MODE_PRIVATE);
		// BASE_do_the_log decides in start_sampling whether a DB log record is opened at all.
		BASE_do_the_log = (ll_preferences.getInt("Log_run", 0) == 1);

		cur_status = (TextView) findViewById(R.id.cur_status);
		cur_progress = (ProgressBar) findViewById(R.id.progressbar_spinny);
		chart_img = (ImageView) findViewById(R.id.draw_img_area);
		gauge_img = (ImageView) findViewById(R.id.gauge_img_area);
		thumbies = (LinearLayout) findViewById(R.id.thumbies_layout);
		BASE_obd_stat = (TextView) findViewById(R.id.cur_obd_status);

		findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				do_the_sampling(start_task);
			}
		});
		findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stop_logging();
			}
		});

		// This sets pullDownMenuButton and doneTopButton, so it must run before their listeners
		// are set just below.
		customTitleBar_init("Actions");
		pullDownMenuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BASE_obd_got_focus = false; // no notification while the menu is up
				// The choice is cleared before the menu opens, so handle_pull_down_menu never acts
				// on an old choice.
				globalVars.g_val_back = null;
				Intent pullyIntent = new Intent(getApplicationContext(), pully_menu.class);
				pullyIntent.setFlags(pullyIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
				pullyIntent.putExtra("cur_menu", "actions_pullDown_menu");
				startActivityForResult(pullyIntent, 3);
			}
		});
		doneTopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Created here, so the static h_callChildMethod and sendMessage only reach this screen
		// once onCreate has run.
		actions_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Constants.BACK_FROM_POPPY_MENU)
					handle_pull_down_menu();
				else if (msg.what == Constants.STOP_ACTIONS_LOGGING)
					stop_logging();
			}
		};
	}

	@Override
	public void customTitleBar_init(String this_title) {
		// setFeatureInt only works because onCreate requested FEATURE_CUSTOM_TITLE before
		// setContentView.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.item_cust_title);
		title_bar_text = (TextView) findViewById(R.id.title_text);
		title_bar_text.setText(this_title);
		doneTopButton = (ImageView) findViewById(R.id.top_left_img);
		doneTopButton.setImageResource(R.drawable.lefty_flecha);
		pullDownMenuButton = (ImageView) findViewById(R.id.top_right_img);
		pullDownMenuButton.setImageResource(R.drawable.menu_3dot);
	}

	void handle_pull_down_menu() {
		String choice = globalVars.g_val_back;
		// The choice is consumed, so a repeated BACK_FROM_POPPY_MENU does nothing.
		globalVars.g_val_back = null;
		if (choice == null)
			return;
		if (choice.equals("Log Run")) {
			do_the_sampling(Constants.LL_RUN_LOG);
		} else if (choice.equals("O2 Diag")) {
			do_the_sampling(Constants.LL_O2_SENSOR_DIAG);
		} else if (choice.equals("Share")) {
			do_the_sharing();
		} else if (choice.equals("Hybrid")) {
			do_the_hybrid();
		}
	}

	/**
	 * Sets the task for main's routing and starts it: at once when connected, else main connects
	 * first and sends HANDLE_BT_1ST_CONNECT, which resumes it.
	 */
	private void start_cur_task(int this_task) {
		// Both are set: g_cur_mode changes while connecting or soft-resetting, and g_cur_task
		// keeps the task to return to, as the soft-reset branch shows.
		globalVars.g_cur_task = this_task;
		globalVars.g_cur_mode = this_task;
		BASE_next_step_idx = 0;
		globalVars.g_this_delta = 3000;
		cur_progress.setVisibility(View.VISIBLE);
		// When not connected, main first connects and then resumes the task (see the comment
		// above).
		if (globalVars.g_BT_cur_status == Constants.BT_CONNECTED)
			main.l_work_current_task("");
		else
			main.h_parentOBD(Constants.START_CUR_OP, "");
	}

	/**
	 * LL_RUN_LOG = Log Run, LL_O2_SENSOR_DIAG = O2 Diag.
	 */
	private void do_the_sampling(int this_task) {
		// Only one run at a time; Log Run and O2 Diag share the flag.
		if (globalVars.is_logging) {
			update_GUI(Constants.UPDATE_TOAST, "Stop the current run first");
			return;
		}
		start_task = this_task;
		globalVars.is_logging = true;
		// The retry counters start from zero for every run, so earlier soft resets do not count
		// against a new one.
		globalVars.g_retries_nodata = 0;
		no_data_cycles = 0;
		update_GUI(Constants.UPDATE_STATUS, this_task == Constants.LL_RUN_LOG ? "Starting Log Run" : "Starting O2 Diag");
		start_cur_task(this_task);
	}

	private void do_the_hybrid() {
		if (globalVars.is_logging) {
			update_GUI(Constants.UPDATE_TOAST, "Stop the current run first");
			return;
		}
		// Only a known non-CAN protocol is refused, as in diags.
		if (!(globalVars.g_cur_obd_protocol.equals("")) && (globalVars.g_cur_obd_protocol.indexOf("CAN") == -1)) {
			myMsgBox("Only CAN vehicles support this feature", "OK");
			return;
		}
		// Hybrid reading always starts with the first CAN ID and an empty result text.
		cur_CAN_idx = 0;
		logText = "";
		update_GUI(Constants.UPDATE_STATUS, "Starting hybrid reading");
		start_cur_task(Constants.LL_HYBRID_LOG);
	}

	@Override
	public void work_current_task() {
		// if in the middle of reading the supported PIDs, give it its turn
		if (BASE_p_inner_cur_task == Constants.LL_INNER_PID_SUPPORT) {
			l_inner_process_pid_support(BASE_p_next_step_inner);
			return;
		}
		// BASE_next_step_idx is the step of whichever task g_cur_mode names.
		if (globalVars.g_cur_mode == Constants.LL_CONNECT_2_INTERFACE) {
			connect_2_interface(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == Constants.LL_RUN_LOG || globalVars.g_cur_mode == Constants.LL_O2_SENSOR_DIAG) {
			work_sampling(BASE_next_step_idx);
		} else if (globalVars.g_cur_mode == Constants.LL_WORK_SOFT_RESET) {
			// reply to AT WS: carry on sampling with a new cycle
			globalVars.g_cur_mode = globalVars.g_cur_task;
			// After a stop during the reset, nothing is sent. Otherwise the run goes on with
			// cur_pid_idx, which end_of_cycle left at 0, so the cycle restarts at the first PID.
			if (globalVars.is_logging)
				request_cur_pid();
		} else if (globalVars.g_cur_mode == Constants.LL_HYBRID_LOG) {
			work_hybrid(BASE_next_step_idx);
		}
	}

	/**
	 * Log Run and O2 Diag: headers off, (O2: 01 13 for the sensor mask,) then one "01 xx" request
	 * per PID, cycling until stopped. Each cycle is one row of the log.
	 */
	private void work_sampling(int for_this_step) {
		// stop_logging clears the flag, so a reply that arrives after Stop ends here.
		if (!globalVars.is_logging)
			return;
		switch (for_this_step) {
		case 0:
			if (!BASE_connected_2_LL_interface) {
				// The task is remembered in g_cur_task while the mode switches to the interface
				// setup.
				globalVars.g_cur_mode = Constants.LL_CONNECT_2_INTERFACE;
				connect_2_interface(0);
				return;
			}
			// the logged items are header-less replies such as 410D20
			BASE_next_step_idx = 1;
			sendOBDMessage_n("AT H0\r", "OK", false);
			break;
		case 1:
			if (globalVars.g_cur_task == Constants.LL_O2_SENSOR_DIAG) {
				BASE_next_step_idx = 2;
				sendOBDMessage_n("01 13\r", null, false);
				break;
			}
			// per vehicle; 0D, 11, 0C and 05 while none are saved
			if (getSharedPreferences("NorraDor_settings", MODE_PRIVATE).getString("pidsSampleArray_" + globalVars.g_cur_veh_id, null) == null) {
				globalVars.g_pids_to_sample.clear();
				globalVars.g_pids_to_sample.add("0D");
				globalVars.g_pids_to_sample.add("11");
				globalVars.g_pids_to_sample.add("0C");
				globalVars.g_pids_to_sample.add("05");
			} else {
				toolies.read_pids_2_sample_prefs();
			}
			cur_pids.clear();
			// The global list is copied, so the run keeps its own PIDs while it lasts.
			cur_pids.addAll(globalVars.g_pids_to_sample);
			set_up_log_view();
			start_sampling("LOG");
			break;
		case 2:
			String mask_reply = pull_item(BASE_cur_reply_cp, "13");
			// Example: the line "411333" gives "33", that is 0x33, so bits 0, 1, 4 and 5 are set
			// and PIDs 14, 15, 18 and 19 are sampled. A reply without data ("~") is shorter than 6
			// characters, gives mask 0 and so no sensors.
			globalVars.g_o2_snsr_mask = mask_reply.length() < 6 ? 0 : Integer.parseInt(mask_reply.substring(4, 6), 16);
			// bit b of the mask is bank 1 sensors 1-4 then bank 2 sensors 1-4, PID 14 + b
			cur_pids.clear();
			for (int b = 0; b < 8; b++)
				if ((globalVars.g_o2_snsr_mask & (1 << b)) != 0)
					cur_pids.add(String.format("%02X", 0x14 + b));
			if (cur_pids.size() == 0) {
				update_GUI(Constants.UPDATE_MSGBOX, "No O2 sensors reported by the car (01 13)");
				leave_cur_op_gracefully("fallo");
				return;
			}
			set_up_o2_view();
			start_sampling("O2");
			break;
		case 3:
			handle_pid_reply();
			break;
		default:
			break;
		}
	}

	private void start_sampling(String log_type) {
		// The row array is sized once per run; after the last PID of a cycle it is stored and then
		// overwritten by the next cycle.
		cur_row = new String[cur_pids.size()];
		cur_pid_idx = 0;
		cur_pid_showing = 0;
		got_data_in_cycle = false;
		no_of_samples = 0;
		line_no = 0;
		cur_log_id = -1;
		if (BASE_do_the_log)
			cur_log_id = globalVars.sql_h.add_2_LOG_DB(log_type, globalVars.g_cur_veh_id, "0 samples");
		SharedPreferences ll_preferences = getSharedPreferences("NorraDor_settings", MODE_PRIVATE);
		last_location = null;
		if (ll_preferences.getInt("Log_GPS", 0) == 1) {
			loc_mgr = (LocationManager) getSystemService(LOCATION_SERVICE);
			try {
				// GPS fixes are requested every 1000 ms with no minimum distance; without the
				// permission this throws SecurityException and the run goes on without GPS.
				loc_mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, loc_listener);
			} catch (SecurityException e) {
				loc_mgr = null;
				update_GUI(Constants.UPDATE_TOAST, "No location permission: logging without GPS");
			}
		}
		update_GUI(Constants.UPDATE_STATUS, (globalVars.g_cur_task == Constants.LL_RUN_LOG ? "Logging " : "O2 sensors ") + android.text.TextUtils.join(", ", cur_pids));
		request_cur_pid();
	}

	/**
	 * Sends "01 xx" for cur_pid_idx, after g_sample_rate ms when a rate is set.
	 */
	private void request_cur_pid() {
		// Every reply during sampling is handled at step 3.
		BASE_next_step_idx = 3;
		// For example, PID "0D" gives "01 0D\r". The delayed send reads cur_cmd when it runs, so
		// only one request may be in flight.
		cur_cmd = "01 " + cur_pids.get(cur_pid_idx) + "\r";
		if (globalVars.g_sample_rate > 0) {
			handler.postDelayed(new Runnable() {
				public void run() {
					// A stop during the delay drops the pending request.
					if (globalVars.is_logging)
						sendOBDMessage_n(cur_cmd, null, false);
				}
			}, globalVars.g_sample_rate);
		} else {
			sendOBDMessage_n(cur_cmd, null, false);
		}
	}

	/**
	 * The line of the reply that answers this PID ("410D20"), or "~" when there is none (NO DATA,
	 * time-out, ?).
	 */
	private String pull_item(String this_reply, String this_pid) {
		// The reply may hold several lines, for example from more than one ECU. Spaces are removed
		// before the compare and the first matching line wins: "41 0D 20" becomes "410D20".
		String[] lines = this_reply.split("\r");
		for (int i = 0; i < lines.length; i++) {
			String liny = toolies.myReplace(lines[i], " ", "");
			if (liny.startsWith("41" + this_pid))
				return liny;
		}
		return Constants.BAD_DATA_MARKER;
	}

	private void handle_pid_reply() {
		String pid = cur_pids.get(cur_pid_idx);
		String item = pull_item(BASE_cur_reply_cp, pid);
		cur_row[cur_pid_idx] = item;
		double val = toolies.get_OBDVal(item);
		// A NaN, which is what a missing reply gives, does not count as data for the cycle.
		if (!Double.isNaN(val))
			got_data_in_cycle = true;
		show_value(cur_pid_idx, val);

		cur_pid_idx++;
		// After the last PID the index wraps to 0. A false from end_of_cycle means it has already
		// sent the next command or ended the run.
		if (cur_pid_idx == cur_pids.size()) {
			cur_pid_idx = 0;
			if (!end_of_cycle())
				return;
		}
		request_cur_pid();
	}

	/**
	 * Stores the row, and on two cycles in a row without any data soft-resets the adapter (AT WS),
	 * at most three times, then gives up. Returns false when sampling does not go on at once.
	 */
	private boolean end_of_cycle() {
		// Only cycles with at least one value are stored; a PID without data stays "~" in the row.
		if (got_data_in_cycle) {
			String gps = "";
			if (loc_mgr != null && last_location != null)
				gps = last_location.getLatitude() + "|" + last_location.getLongitude() + "|" + last_location.getAltitude();
			if (cur_log_id != -1)
				globalVars.sql_h.append_2_LOG_DB(android.text.TextUtils.join(",", cur_row), gps, line_no++, cur_log_id);
			no_of_samples++;
			no_data_cycles = 0;
			globalVars.g_retries_nodata = 0;
			build_log_text();
		} else if (++no_data_cycles > 1) {
			if (globalVars.g_retries_nodata > 2) {
				myMsgBox("Retried 3 times and still NO DATA. Please Check... Bailing out", "OK");
				leave_cur_op_gracefully("fallo");
				return false;
			}
			globalVars.g_retries_nodata++;
			no_data_cycles = 0;
			update_GUI(Constants.UPDATE_STATUS, "NO DATA .. soft reset of the interface (" + globalVars.g_retries_nodata + ")");
			// The mode switch sends the AT WS reply to the soft-reset branch of work_current_task,
			// which resumes sampling.
			globalVars.g_cur_mode = Constants.LL_WORK_SOFT_RESET;
			sendOBDMessage_n("AT WS\r", "OK|ELM", false);
			return false;
		}
		// The flag is cleared both after a stored row and after a first empty cycle, so each cycle
		// is judged on its own.
		got_data_in_cycle = false;
		return true;
	}

	private void build_log_text() {
		StringBuilder buffy = new StringBuilder();
		for (int i = 0; i < cur_pids.size(); i++) {
			String pid = cur_pids.get(i);
			// One line per PID, such as name, value with two decimals, then units; this text is
			// what Share sends.
			buffy.append(toolies.get_pid_name(pid, false) + ": " + toolies.myFormat(toolies.get_OBDVal(cur_row[i]), 2) + " " + toolies.get_units(pid) + "\n");
		}
		logText = buffy.toString();
	}

	private void set_up_log_view() {
		myChart = new drawChart(this, 0, 0, 300, 110);
		myChart.drawChartShade = true;
		// The chart is given all the PIDs but draws only the one at draw_only_this_idx, which
		// starts at the first PID.
		myChart.use_this_pids(cur_pids);
		myChart.cur_PID = cur_pids.get(0);
		myChart.draw_only_this_idx = 0;
		chart_img.setImageBitmap(myChart.finalBitmap);

		gauge = new myGauge(this, 0, 0, 150, 120);
		gauge.cur_PID = cur_pids.get(0);
		gauge.work_out_cur_gauge(this);
		gauge_img.setImageBitmap(gauge.finalGaugeBitmap);
		gauge_img.setVisibility(View.VISIBLE);

		thumbies.removeAllViews();
		thumb_charts.clear();
		for (int i = 0; i < cur_pids.size(); i++) {
			drawPidItem curChart = new drawPidItem(getApplicationContext(), 0, 0, 155, 120);
			curChart.use_this_pids(cur_pids);
			curChart.cur_PID = cur_pids.get(i);
			curChart.draw_only_this_idx = i;
			curChart.isThumbnail = true;
			// the thumbnail shows the chart's running {pid, value, max, min}
			curChart.cur_sample_set.setElementAt(myChart.cur_sample_set.get(i), i);
			curChart.draw_cur_stats();
			thumb_charts.add(curChart);

			ImageView cur_thumb = new ImageView(this);
			cur_thumb.setScaleType(ImageView.ScaleType.FIT_XY);
			cur_thumb.setImageBitmap(curChart.finalBitmap);
			// The tag carries the thumbnail's index, so the shared listener knows which PID was
			// tapped.
			cur_thumb.setTag(Integer.valueOf(i));
			cur_thumb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// chart and gauge follow the picked PID
					cur_pid_showing = (Integer) v.getTag();
					myChart.cur_PID = cur_pids.get(cur_pid_showing);
					myChart.draw_only_this_idx = cur_pid_showing;
					gauge.cur_PID = cur_pids.get(cur_pid_showing);
					gauge.rendered_facePlate = false;
				}
			});
			thumbies.addView(cur_thumb);
		}
	}

	private void set_up_o2_view() {
		thumbies.removeAllViews();
		thumb_charts.clear();
		gauge_img.setVisibility(View.GONE);
		o2Chart = new drawO2Chart(this, 0, 0, 300, 150);
		// The layout is worked out from the same mask that built cur_pids, so sensor slots and PID
		// indexes match.
		o2Chart.work_out_sensor_lay_out(this, globalVars.g_o2_snsr_mask, cur_pids.size(), 0);
		chart_img.setImageBitmap(o2Chart.gaugeBitmap);
	}

	private void show_value(int this_idx, double this_val) {
		String val_str = toolies.myFormat(this_val, 2);
		if (globalVars.g_cur_task == Constants.LL_O2_SENSOR_DIAG) {
			// O2 values only go to the sensor chart; there are no thumbnails, gauge or stats in
			// this view.
			o2Chart.set_sensor_value(this_idx, cur_pid_showing, val_str, cur_pids.size());
			chart_img.invalidate();
			return;
		}
		int no_of_pids = cur_pids.size();
		// Index 0 starts a new row in the chart's local log and later PIDs fill it, so the chart
		// keeps one row per cycle even when a value is missing.
		if (this_idx == 0)
			myChart.add_item_to_local_log_vector(val_str, 0, no_of_pids);
		else
			myChart.update_item_to_local_log_vector(val_str, this_idx, no_of_pids);
		// A missing value still takes its place in the chart row, but the stats and thumbnail keep
		// their last value.
		if (Double.isNaN(this_val))
			return;

		// running {pid, value, max, min}, shared with the thumbnail
		String[] stats = (String[]) myChart.cur_sample_set.get(this_idx);
		stats[1] = val_str;
		// "max" and "min" are the placeholders before the first value. Example: values 20, 35 and
		// 12 give a max of "35.00" and a min of "12.00".
		if (stats[2].equals("max") || this_val > toolies.myParseDouble(stats[2]))
			stats[2] = val_str;
		if (stats[3].equals("min") || this_val < toolies.myParseDouble(stats[3]))
			stats[3] = val_str;

		drawPidItem thumb = thumb_charts.get(this_idx);
		thumb.cur_PID_Val = this_val;
		thumb.draw_empty_background(thumb.finalCanvas);
		thumb.draw_the_gauge(thumb.finalCanvas);
		thumb.draw_cur_stats();
		thumbies.getChildAt(this_idx).invalidate();

		// Only the PID being shown redraws the big chart and the gauge; the others only update
		// their thumbnails.
		if (this_idx == cur_pid_showing) {
			myChart.cur_PID_Val = this_val;
			myChart.replot_realtime_chart(this_idx);
			chart_img.invalidate();
			gauge.cur_PID_Val = this_val;
			gauge.work_out_cur_gauge(this);
			gauge_img.invalidate();
		}
	}

	/**
	 * Ends a Log Run or O2 Diag: the log gets its end marker and an INFO starting with the sample
	 * count; a log without samples is dropped.
	 */
	void stop_logging() {
		// Stop, Back, onDestroy and leave_cur_op_gracefully all call this, and the flag makes
		// every call after the first a no-op.
		if (!globalVars.is_logging)
			return;
		globalVars.is_logging = false;
		// GPS updates are removed so the listener no longer receives fixes.
		if (loc_mgr != null) {
			loc_mgr.removeUpdates(loc_listener);
			loc_mgr = null;
		}
		if (cur_log_id != -1) {
			if (no_of_samples == 0) {
				globalVars.sql_h.delete_LOG_byID(cur_log_id);
			} else {
				globalVars.sql_h.append_2_LOG_DB("---", "", line_no++, cur_log_id);
				globalVars.sql_h.do_update_logs("INFO", Integer.toString(no_of_samples) + " samples", " LOG_ID=" + Integer.toString(cur_log_id));
			}
			// Reset so that a later call cannot touch this log again.
			cur_log_id = -1;
		}
		update_GUI(Constants.UPDATE_STATUS, "Stopped after " + no_of_samples + " samples");
		cur_progress.setVisibility(View.GONE);
	}

	/**
	 * Hybrid battery reading, as diags: for each CAN ID set the receive filter (AT CRA), monitor
	 * (AT MA) and decode the line that carries the ID. Headers must be on for the IDs.
	 */
	private void work_hybrid(int for_this_step) {
		// Hybrid reading does not set is_logging, so Stop and the sampling checks do not affect
		// it.
		switch (for_this_step) {
		case 0:
			if (!BASE_connected_2_LL_interface) {
				globalVars.g_cur_mode = Constants.LL_CONNECT_2_INTERFACE;
				connect_2_interface(0);
				return;
			}
			BASE_next_step_idx = 1;
			// Headers are turned on here because decoding looks for the CAN ID in each line.
			sendOBDMessage_n("AT H1\r", "OK", false);
			break;
		case 1:
			// For each ID, step 1 or 3 sends AT CRA, step 2 starts AT MA, and step 3 decodes the
			// monitored lines.
			send_any_reply(hybrid_cmds[cur_CAN_idx] + "\r", 2);
			break;
		case 2:
			if (BASE_cur_reply_cp.indexOf("UNABLE TO CONNECT") != -1) {
				myMsgBox(getResources().getString(R.string.dlg_no_reply_fromCar_chk), "OK");
				leave_cur_op_gracefully("");
				return;
			}
			send_any_reply("AT MA\r", 3);
			break;
		case 3:
			CharSequence[] hybridLabels = getResources().getTextArray(R.array.hybrid_labels);
			// Taking the text after "AT CRA " gives the ID, for example "03B".
			String cur_ID = hybrid_cmds[cur_CAN_idx].substring(7);
			String[] obd_lines = BASE_cur_reply_cp.split("\r");
			for (int i = 0; i < obd_lines.length; i++) {
				// other ECUs may talk on the bus too
				if (obd_lines[i].indexOf(cur_ID) != -1) {
					toolies.translateHybridResponse(obd_lines[i], hybrid_replies);
					logText += "ID: " + cur_ID + "\n";
					for (int j = 0; j < hybrid_replies.size(); j++)
						logText += hybridLabels[hybrid_label_idx[cur_CAN_idx] + j] + " " + hybrid_replies.elementAt(j) + "\n";
					// Only the first line that carries the ID is decoded.
					break;
				}
			}
			cur_CAN_idx++;
			// While IDs remain, the loop goes back to step 2 for the next filter.
			if (cur_CAN_idx < hybrid_cmds.length) {
				send_any_reply(hybrid_cmds[cur_CAN_idx] + "\r", 2);
				break;
			}
			// stops the monitor and lifts the receive filter
			send_any_reply("AT CRA\r", -1);
			// logText is still empty only when no monitored line carried any of the IDs.
			if (logText.length() == 0) {
				update_GUI(Constants.UPDATE_STATUS, getResources().getString(R.string.dlg_no_hybrid_data_chk));
				myMsgBox("Did not read Hybrid Data .. Check/Retry", "OK");
			} else {
				update_GUI(Constants.UPDATE_STATUS, logText);
			}
			// stop_logging returns at once here, because hybrid reading never set is_logging.
			leave_cur_op_gracefully("done");
			break;
		default:
			break;
		}
	}

	/**
	 * A command whose reply, "?" included, is taken as it comes (as diags sends them).
	 */
	private void send_any_reply(String cmd, int next_step) {
		BASE_next_step_idx = next_step;
		// A "?" reply must not fail these commands.
		globalVars.g_fail_on_question_mark = false;
		sendOBDMessage_n(cmd, "?|0", false);
	}

	private void do_the_sharing() {
		// An empty path means no screenshot was taken, and each target then gets the text instead
		// of an image.
		String shotToShare = toolies.takeScreenshot(this);
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// The text also goes to the clipboard, because an image share carries no text; the toast
		// below tells the user to paste it.
		clipboard.setPrimaryClip(ClipData.newPlainText("label", logText));

		List<Intent> targetShareIntents = new ArrayList<Intent>();
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// One explicit intent is built for each app that accepts text/plain.
		List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
		for (ResolveInfo resInfo : resInfos) {
			String packageName = resInfo.activityInfo.packageName;
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
			intent.setAction(Intent.ACTION_SEND);
			if (shotToShare.equals("")) {
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, logText);
			} else {
				// the authority of the running edition's FileProvider
				String curProvider = "com.NorraDor.prod.fileprovider";
				if (globalVars.g_curAppVersion == 0)
					curProvider = "com.NorraDor.fileprovider";
				else if (globalVars.g_curAppVersion == 1)
					curProvider = "com.NorraDor.mode6.fileprovider";
				// The FileProvider gives a content URI, and the read-grant flag lets the target
				// app open the screenshot.
				Uri uri = FileProvider.getUriForFile(actions_n.this, curProvider, new File(shotToShare));
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			intent.setPackage(packageName);
			targetShareIntents.add(intent);
		}
		if (!targetShareIntents.isEmpty()) {
			// The first intent becomes the chooser's target and the rest are added as initial
			// intents, so each app is listed once.
			Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Choose app to share");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[targetShareIntents.size()]));
			startActivity(chooserIntent);
			Toast.makeText(this, "PASTE cur contents from clipboard if not set automatically", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "Unable to load shared app(s)", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void leave_cur_op_gracefully(String this_msg) {
		stop_logging();
		cur_progress.setVisibility(View.GONE);
		// A non-empty message names the sound to play, such as "fallo" on failure or "done".
		if (!this_msg.equals(""))
			toolies.play_mp3(this_msg);
		hideProgressDialog();
	}

	@Override
	public void update_GUI(final int this_gui_idx, final Object this_val) {
		// Posting to the handler lets any thread call this while the views are changed on the
		// handler's thread.
		handler.post(new Runnable() {
			public void run() {
				if (this_gui_idx == Constants.UPDATE_STATUS) {
					cur_status.setText((String) this_val);
				} else if (this_gui_idx == Constants.UPDATE_TOAST) {
					Toast.makeText(getApplicationContext(), (String) this_val, Toast.LENGTH_LONG).show();
				} else if (this_gui_idx == Constants.UPDATE_MSGBOX) {
					myMsgBox((String) this_val, "OK");
				} else if (this_gui_idx == Constants.SHOW_PROGRESS_DIALOG) {
					showProgressDialog((String) this_val);
				} else if (this_gui_idx == Constants.UPDATE_PROGRESS_DIALOG) {
					updateProgressDialog((String) this_val);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result resets the Bluetooth app state before it is handled.
		globalVars.g_BT_cur_App_state = 0;
		if (requestCode == REQUEST_CONNECT_DEVICE && resultCode == Activity.RESULT_OK) {
			// "-666" marks a paired device; any other has to be paired in the settings first
			if (!data.getExtras().getString("NON_PAIRED_ADDR").equals("-666")) {
				Toast.makeText(this, getResources().getString(R.string.toast_bt_not_paired_doit_now), Toast.LENGTH_LONG).show();
				startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
				leave_cur_op_gracefully("");
				return;
			}
			globalVars.g_cur_bt_address = data.getExtras().getString(BluetoothPicky.EXTRA_DEVICE_ADDRESS);
			globalVars.g_cur_bt_name = data.getExtras().getString(BluetoothPicky.EXTRA_DEVICE_NAME);
			// Marked as disconnected before main completes the connection to the picked address.
			globalVars.g_BT_got_disconnected = true;
			main.h_parentOBD(Constants.COMPLETE_BT_CONNECTION, globalVars.g_cur_bt_address);
		} else if (requestCode == REQUEST_ENABLE_BT) {
			if (resultCode == Activity.RESULT_OK) {
				main.h_parentOBD(Constants.BT_WAS_ENABLED, "");
			} else {
				leave_cur_op_gracefully("");
				Toast.makeText(this, getResources().getString(R.string.toast_bt_notEnabled_leavng), Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == REQUEST_CONNECT_DEVICE) {
			leave_cur_op_gracefully("");
		}
	}

	@Override
	public void onBackPressed() {
		// The run is closed, with its log finished, before the screen goes away.
		stop_logging();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		stop_logging();
		super.onDestroy();
	}
}
