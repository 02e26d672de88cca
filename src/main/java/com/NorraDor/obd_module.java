/*
 * Reads adapter replies into OBD data, formats that data, and exports stored logs. Reply text goes
 * through clean_reply and pullObdMsgs into {header, body} maps, with CAN multi-frame messages
 * joined per header; pullObdMsgsGrouped, l_workoutReadCodes and the l_pull methods build on those
 * maps. get_OBDVal and translateResponse decode single values from the pid_row table, and to_units
 * applies the Units setting, read from preferences on every call. Exports read rows through
 * globalVars.sql_h, decode each cell with get_OBDVal, shape a table in sample_table, and write it
 * through render and write_file into the SD log folder. The two lazily built static tables are
 * shared by all instances; the rest reads globalVars (protocol, current vehicle, log path) when
 * called.
 */
package com.NorraDor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The helper every screen keeps as "toolies": ELM327 reply parsing, SAE J1979 values and trouble
 * codes, text helpers, log files and exports, and a few Android helpers. The constructor only keeps
 * the context (most instances are made in field initialisers, before the activity is attached), so
 * resources and settings are read on first use.
 */
public class obd_module {

	/**
	 * Used for resources, preferences and system services, each read only when a method needs it.
	 */
	private final Context ctx;
	/**
	 * Built once from res/raw/p0_codes by get_PCode_description and shared by all instances. It
	 * stays null while the resource yields no lines, so a later call tries again.
	 */
	private static HashMap<String, String> dtc_descs = null;
	/**
	 * Maps a PID number to {name, metric unit, formula, min, max}; filled once by pid_row.
	 */
	private static HashMap<Integer, String[]> pid_table = null;
	/**
	 * The database time-stamp pattern. It is parsed as UTC and shown in local time.
	 */
	private static final String DB_DATE = "yyyy-MM-dd HH:mm:ss";

	public obd_module(Context ctx) {
		this.ctx = ctx;
	}

	// ---------------------------------------------------------------- ELM327 replies

	/** Drops the prompt, SEARCHING..., BUS INIT ...OK, NULs and empty lines; every line ends in one \r. */
	public String clean_reply(String reply) {
		if (reply == null)
			return "";
		// Every line-break kind becomes "\r" first, so one split handles replies whatever the
		// adapter's line-feed setting.
		String s = reply.replace("\r\n", "\r").replace('\n', '\r').replace(">", "").replace("\0", "");
		StringBuilder out = new StringBuilder();
		for (String line : s.split("\r")) {
			String t = line.trim();
			// The tests use a copy without spaces in upper case, so "BUS INIT: ...OK" and
			// "BUSINIT:...OK" both go; kept lines keep their spaces.
			String ns = t.replace(" ", "").toUpperCase(Locale.US);
			if (t.length() == 0 || ns.startsWith("SEARCHING") || (ns.startsWith("BUSINIT") && ns.endsWith("OK")))
				continue;
			out.append(t).append('\r');
		}
		return out.toString();
	}

	/**
	 * One {header, body} map per message of a reply: body starts at the service byte (no header, no
	 * CAN PCI, padding dropped), CAN multi-frame messages are joined per header. Lines that are not
	 * hex (NODATA, ?, STOPPED ...) are skipped; a headers-off line gives header "".
	 */
	public ArrayList<HashMap<String, String>> pullObdMsgs(String reply) {
		ArrayList<HashMap<String, String>> msgs = new ArrayList<HashMap<String, String>>();
		String cleaned = clean_reply(reply);
		// A colon appears only in the numbered lines of a headers-off CAN multi-frame reply, so
		// the whole reply becomes one message with header "".
		if (cleaned.indexOf(':') != -1) { // CAN formatting with headers off
			String body = grab_CAN_msg(cleaned);
			if (body.length() > 0 && is_hex(body))
				msgs.add(new_msg("", body));
			return msgs;
		}
		HashMap<String, HashMap<String, String>> open = new HashMap<String, HashMap<String, String>>();
		HashMap<String, StringBuilder> data_so_far = new HashMap<String, StringBuilder>();
		HashMap<String, Integer> data_len = new HashMap<String, Integer>();
		for (String line : cleaned.split("\r")) {
			line = line.replace(" ", "").toUpperCase(Locale.US);
			// Lines under four digits or not hex are skipped: "NODATA", "?" and "STOPPED" fall out
			// here.
			if (line.length() < 4 || !is_hex(line))
				continue;
			int hl = header_len(line);
			if (hl < 0)
				continue;
			String header = line.substring(0, hl);
			// These formats have no PCI byte, so the body is everything after the header.
			// "486B104100BE3EB811C9" gives header "486B10" and body "4100BE3EB811C9", whose last
			// byte is the checksum.
			if (hl == 0 || hl == 6) {
				msgs.add(new_msg(header, line.substring(hl)));
				continue;
			}
			// A CAN line needs the PCI byte and at least one data byte.
			if (line.length() < hl + 4)
				continue;
			int pci = Integer.parseInt(line.substring(hl, hl + 2), 16);
			String data = line.substring(hl + 2);
			switch (pci >> 4) {
				case 0: // single frame
					// Single frame, traced: "7E8064100BE3EB81100" has PCI 06, so the 12 digits
					// "4100BE3EB811" are kept and the padding "00" is dropped.
					int n = pci & 0x0F;
					if (n > 0)
						msgs.add(new_msg(header, data.substring(0, Math.min(2 * n, data.length()))));
					break;
				case 1: // first frame: 12-bit length, then data
					// First frame, traced: "7E81014490201314434" has PCI 10 and length (0 << 8) |
					// 0x14 = 20 bytes, so the body so far is "490201314434".
					HashMap<String, String> m = new_msg(header, data.substring(2));
					msgs.add(m);
					open.put(header, m);
					data_so_far.put(header, new StringBuilder(data.substring(2)));
					data_len.put(header, ((pci & 0x0F) << 8) | Integer.parseInt(data.substring(0, 2), 16));
					break;
				case 2: // consecutive frame
					// Consecutive frames for a header are appended in arrival order. A frame whose
					// header has had no first frame is ignored.
					StringBuilder sb = data_so_far.get(header);
					if (sb != null) {
						sb.append(data);
						// The map already in msgs is updated in place and cut to twice the
						// announced length: 20 bytes keep 40 digits, so padding in the last frame
						// falls away.
						open.get(header).put("body", sb.substring(0, Math.min(sb.length(), 2 * data_len.get(header))));
					}
					break;
				// Flow-control frames and any other frame type add nothing.
				default: // flow control
					break;
			}
		}
		return msgs;
	}

	/** Groups messages by header in order: {header, pidSet = bodies joined by "|", body = the first}. Grouping twice changes nothing. */
	public ArrayList<HashMap<String, String>> pullObdMsgsGrouped(ArrayList<HashMap<String, String>> msgs) {
		// LinkedHashMap keeps headers in the order first seen, so the groups follow the reply.
		LinkedHashMap<String, ArrayList<String>> groups = new LinkedHashMap<String, ArrayList<String>>();
		if (msgs != null) {
			for (HashMap<String, String> m : msgs) {
				String header = m.get("header") == null ? "" : m.get("header");
				ArrayList<String> bodies = groups.get(header);
				if (bodies == null) {
					bodies = new ArrayList<String>();
					groups.put(header, bodies);
				}
				// A map that is already grouped is expanded back into its bodies, which is why
				// grouping twice gives the same list.
				if (m.get("pidSet") != null)
					bodies.addAll(strArrayToArraylist(m.get("pidSet").split("\\|")));
				else if (m.get("body") != null && m.get("body").length() > 0)
					bodies.add(m.get("body"));
			}
		}
		ArrayList<HashMap<String, String>> out = new ArrayList<HashMap<String, String>>();
		for (String header : groups.keySet()) {
			ArrayList<String> bodies = groups.get(header);
			HashMap<String, String> g = new HashMap<String, String>();
			g.put("header", header);
			// Example: two "7E8" maps with bodies "4100BE3EB811" and "4120A005B011" give one map
			// with pidSet "4100BE3EB811|4120A005B011" and body "4100BE3EB811".
			g.put("pidSet", arrayToPipedStr(bodies));
			g.put("body", bodies.size() > 0 ? bodies.get(0) : "");
			out.add(g);
		}
		return out;
	}

	/**
	 * The whole response of one ECU from its grouped bodies, from the service byte on. For a VIN
	 * (49 02) the echo and item byte of each message are dropped, leaving "4902" + the data of each
	 * message in turn (non-CAN messages keep their checksum byte, which the caller removes).
	 */
	public String l_pullOBDFromSingleGroupedMsg(ArrayList<String> bodies) {
		ArrayList<String> b = new ArrayList<String>();
		if (bodies != null)
			for (String s : bodies)
				if (s != null && strip(s).length() > 0)
					b.add(strip(s));
		if (b.size() == 0)
			return "";
		String first = b.get(0);
		// Anything that is not service 49, or a single message other than 4902, comes back as its
		// first body.
		if (!first.startsWith("49") || first.length() < 6 || (b.size() == 1 && !first.startsWith("4902")))
			return first;
		// Traced: "4902013144" and "4902024A4B" give "4902" + "3144" + "4A4B" = "490231444A4B". A
		// body of six digits or fewer adds nothing.
		StringBuilder sb = new StringBuilder(first.substring(0, 4));
		for (String s : b)
			if (s.length() > 6)
				sb.append(s.substring(6));
		return sb.toString();
	}

	/** One message normalised to service + PID + data, with any header and CAN PCI removed. */
	public String l_pullOBDFromSingleMsg(String body) {
		String s = strip(body);
		// A body that already starts with the reply service (even length, 4x or 7F) is returned as
		// it is. Anything else is parsed as a reply line and the first message's body is used, or
		// the stripped text when nothing parses.
		if (s.length() % 2 == 0 && (s.startsWith("4") || s.startsWith("7F")))
			return s;
		ArrayList<HashMap<String, String>> m = pullObdMsgs(s);
		return m.size() > 0 ? m.get(0).get("body") : s;
	}

	/** Joins ELM CAN-formatted lines ("014", "0:...", "1:...") into one message, cut to the byte count. */
	public String grab_CAN_msg(String reply) {
		if (reply == null)
			return "";
		// Spaces go first, so "0: 49 02 01" becomes "0:490201" before the split.
		String s = reply.replace(">", "").replace(" ", "").replace("\n", "\r");
		int count = -1;
		boolean has_parts = false;
		String first_line = null;
		StringBuilder sb = new StringBuilder();
		for (String line : s.split("\r")) {
			if (line.length() == 0)
				continue;
			if (first_line == null)
				first_line = line;
			int idx = line.indexOf(':');
			if (idx == -1) {
				// The short hex line before the numbered lines is the byte count, so "014" means
				// 20 bytes; only the first such line counts.
				if (!has_parts && count < 0 && line.length() <= 3 && is_hex(line))
					count = Integer.parseInt(line, 16);
			} else {
				has_parts = true;
				sb.append(line.substring(idx + 1));
			}
		}
		// Without numbered lines, the first non-empty line comes back, not upper-cased.
		if (!has_parts)
			return first_line == null ? "" : first_line;
		// With 20 bytes announced and 42 digits gathered, the text is cut to 40 digits.
		if (count > 0 && sb.length() > 2 * count)
			sb.setLength(2 * count);
		return sb.toString().toUpperCase(Locale.US);
	}

	/** The mode 06 result in CR-separated bodies (or ELM CAN-formatted lines): the first one that starts with 46. */
	public String l_grab_CAN_msg(String lines) {
		if (lines == null)
			return "";
		// Numbered lines are joined by grab_CAN_msg. Otherwise the first stripped line starting
		// with 46 wins, or the first line when none does.
		if (lines.indexOf(':') != -1)
			return grab_CAN_msg(lines);
		String first = "";
		for (String line : lines.replace("\n", "\r").split("\r")) {
			line = strip(line);
			if (line.startsWith("46"))
				return line;
			if (first.length() == 0)
				first = line;
		}
		return first;
	}

	/** One map per ECU that reported codes: {header, pidSet = "P0133|P0420"}; an empty list when there are none. */
	public ArrayList<HashMap<String, String>> l_workoutReadCodes(String reply) {
		LinkedHashMap<String, ArrayList<String>> per_ecu = new LinkedHashMap<String, ArrayList<String>>();
		for (HashMap<String, String> m : pullObdMsgs(reply)) {
			String header = m.get("header"), body = m.get("body");
			// 43, 47 and 4A are the replies to the stored, pending and permanent code requests;
			// other bodies are skipped.
			if (body.length() < 4 || !(body.startsWith("43") || body.startsWith("47") || body.startsWith("4A")))
				continue;
			int count = Integer.parseInt(body.substring(2, 4), 16);
			// CAN is assumed for an 11- or 29-bit header. With headers off, it is assumed when the
			// protocol id is 6 or higher, or when the body length fits the count exactly:
			// "430201330420" is 4 + 4×2 = 12 digits.
			boolean is_can = header.length() == 3 || header.length() == 8
					|| (header.length() == 0 && (globalVars.g_curProtocolId >= 6 || body.length() == 4 + 4 * count));
			ArrayList<String> codes = per_ecu.get(header);
			if (codes == null) {
				codes = new ArrayList<String>();
				per_ecu.put(header, codes);
			}
			// On CAN, the byte after the service is the code count and the codes follow it.
			// Otherwise three two-byte slots follow the service byte directly, so "43013304200000"
			// gives "0133", "0420" and an empty "0000".
			int start = is_can ? 4 : 2;
			int slots = is_can ? count : 3;
			// The loop stops at the end of the body, so a short message yields only the complete
			// codes it holds.
			for (int i = 0; i < slots && start + 4 * i + 4 <= body.length(); i++) {
				String code = body.substring(start + 4 * i, start + 4 * i + 4);
				// "0000" is an unused slot, not a code.
				if (!code.equals("0000"))
					codes.add(pull_DTC_code(code));
			}
		}
		ArrayList<HashMap<String, String>> out = new ArrayList<HashMap<String, String>>();
		for (String header : per_ecu.keySet()) {
			// An ECU that answered with no codes is left out, so no codes at all gives an empty
			// list.
			if (per_ecu.get(header).size() == 0)
				continue;
			HashMap<String, String> e = new HashMap<String, String>();
			e.put("header", header);
			e.put("pidSet", arrayToPipedStr(per_ecu.get(header)));
			out.add(e);
		}
		return out;
	}

	/** True when the PID's bit is set in the 32-bit support mask of its group (bit 0 = MSB = PID group*32+1). */
	public boolean is_this_code_available(String mask, String pidHex, int group) {
		try {
			String m = strip(mask);
			if (m.length() < 8)
				return false;
			// Only the first eight digits (four bytes) are read, so mask is the support data with
			// the 41xx echo already removed.
			long bits = Long.parseLong(m.substring(0, 8), 16);
			// Traced: mask "BE3EB811", PID "0C", group 0. b is 11, and the bit 31 - 11 = 20 places
			// up is 1, so 0C is supported.
			int b = Integer.parseInt(strip(pidHex), 16) - 1 - 32 * group;
			return b >= 0 && b <= 31 && ((bits >> (31 - b)) & 1) == 1;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean is_this_code_available(String mask, String pidHex) {
		try {
			// The group follows from the PID: "21" gives (33 - 1) / 32 = group 1, the mask from
			// the 4120 reply.
			return is_this_code_available(mask, pidHex, (Integer.parseInt(strip(pidHex), 16) - 1) / 32);
		} catch (Exception e) {
			return false;
		}
	}

	/** Hex text to a number ("A6" is 166, "0BB8" is 3000); -1 when it is not hex. */
	public int convertStr2Byte(String hex) {
		try {
			String s = strip(hex);
			// Nothing longer than eight digits is read. An eight-digit value above 7FFFFFFF turns
			// negative through the int cast, so "FFFFFFFF" gives -1, the same as a failure.
			if (s.length() == 0 || s.length() > 8)
				return -1;
			return (int) Long.parseLong(s, 16);
		} catch (Exception e) {
			return -1;
		}
	}

	/** Two-digit upper-case hex: 10 gives "0A". */
	public String convertByte2HexStr(int v) {
		// A negative value is cut to its low byte (-1 gives "FF"); values above 255 keep every
		// digit (256 gives "100").
		return String.format("%02X", v < 0 ? v & 0xFF : v);
	}

	// ---------------------------------------------------------------- SAE J1979 values

	/** A mode 01/02 reply ("410C1AF8") as text in the current units: "1726 rpm"; "N/A" when it cannot be read. */
	public String translateResponse(String resp) {
		try {
			String s = strip(resp);
			// 41 answers mode 01 and 42 answers mode 02, with the PID next; both decode the same
			// way.
			if (s.length() < 6 || !(s.startsWith("41") || s.startsWith("42")))
				return "N/A";
			int pid = Integer.parseInt(s.substring(2, 4), 16);
			String data = s.substring(4);
			String[] row = pid_row(pid);
			// An unknown PID comes back as its raw data digits.
			if (row == null)
				return data;
			char f = row[2].charAt(0);
			int a = Integer.parseInt(data.substring(0, 2), 16);
			switch (f) {
				case 'H':
					// A support mask is shown as up to eight hex digits, as received.
					return data.substring(0, Math.min(8, data.length()));
				case 'd':
					return pull_DTC_code(data.substring(0, 4));
				case 's':
					return status_text(pid, a);
			}
			double v = get_OBDVal(s);
			if (Double.isNaN(v))
				return "N/A";
			String units = get_units(s.substring(2, 4));
			// Traced: "41057B" is 123 - 40 = 83 °C, which in English units is 181.4, shown as
			// "181.4 °F". "410D3C" is 60 km/h, which is 37.28, shown as "37.3 mph".
			String txt = v == Math.rint(v) ? myFormat(v, 0) : myFormat(v, Math.abs(v) >= 10 ? 1 : 3);
			return units.length() == 0 ? txt : txt + " " + units;
		} catch (Exception e) {
			return "N/A";
		}
	}

	/** The value of one logged sample ("410D20", "41 0C 1A F8") in the current units; NaN for "~", NODATA and the like. */
	public double get_OBDVal(String item) {
		try {
			String s = strip(item);
			if (s.length() < 5 || !(s.startsWith("41") || s.startsWith("42")))
				return Double.NaN;
			int pid = Integer.parseInt(s.substring(2, 4), 16);
			String[] row = pid_row(pid);
			if (row == null)
				return Double.NaN;
			String data = s.substring(4);
			char f = row[2].charAt(0);
			// The app's own PIDs hold decimal text after 41Ex, so "41E512.5" gives 12.5 kPa before
			// any conversion.
			if (f == 'Z')
				return to_units(pid, row[1], myParseDouble(data));
			int a = Integer.parseInt(data.substring(0, 2), 16);
			// Only the two-byte formulas read B. A one-byte reply for them throws and ends as NaN
			// in the catch.
			int ab = "RMWrgeLCVQjf".indexOf(f) != -1 ? a * 256 + Integer.parseInt(data.substring(2, 4), 16) : 0;
			double v;
			switch (f) {
				case 'P': v = a * 100.0 / 255; break;
				case 'T': v = a - 40; break;
				case 'F': v = (a - 128) * 100.0 / 128; break;
				case 'A': v = a; break;
				case 'X': v = 3 * a; break;
				case 'I': v = a / 2.0 - 64; break;
				case 'O': v = a / 200.0; break;
				case 'R': v = ab / 4.0; break;
				case 'M': v = ab / 100.0; break;
				case 'W': v = ab; break;
				case 'r': v = ab * 0.079; break;
				case 'g': v = ab * 10.0; break;
				// The short cast makes the value signed: 0xFFFC is -4, so the result is -1 Pa.
				case 'e': v = (short) ab / 4.0; break;
				case 'L': v = ab * 2.0 / 65536; break;
				case 'C': v = ab / 10.0 - 40; break;
				case 'V': v = ab / 1000.0; break;
				case 'Q': v = ab * 100.0 / 255; break;
				case 'j': v = ab / 128.0 - 210; break;
				case 'f': v = ab / 20.0; break;
				default: return Double.NaN;
			}
			return to_units(pid, row[1], v);
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	public String get_pid_name(String pid, boolean withUnits) {
		String[] row = pid_row(pid_num(pid));
		if (row == null)
			return "PID " + pid;
		String units = get_units(pid);
		// Traced: ("0C", true) gives "Engine RPM (rpm)" and an unknown "FF" gives "PID FF". A PID
		// without a unit never gets "()".
		return withUnits && units.length() > 0 ? row[0] + " (" + units + ")" : row[0];
	}

	/** The unit label under the Units setting (0 English, 1 metric). */
	public String get_units(String pid) {
		int p = pid_num(pid);
		String[] row = pid_row(p);
		if (row == null)
			return "";
		if (!english())
			return row[1];
		if (row[1].equals("°C"))
			return "°F";
		if (row[1].equals("km/h"))
			return "mph";
		if (row[1].equals("km"))
			return "mi";
		// E5 is the table's boost PID and the only kPa value that turns into psi.
		return p == 0xE5 ? "psi" : row[1];
	}

	/** The PID's upper (wantMax) or lower limit in the current units; 0..100 for an unknown PID. */
	public double get_PID_min_max(String pid, boolean wantMax) {
		int p = pid_num(pid);
		String[] row = pid_row(p);
		// Status, DTC and support rows have fewer than five columns, so they also get 0..100.
		if (row == null || row.length < 5)
			return wantMax ? 100 : 0;
		// For boost in English units the limits are fixed at -20..30 rather than converted.
		if (p == 0xE5 && english())
			return wantMax ? 30 : -20;
		// Traced: coolant "05" has max "215", which in English units is 215 × 9 / 5 + 32 = 419.
		return to_units(p, row[1], Double.parseDouble(wantMax ? row[4] : row[3]));
	}

	public String get_pid_from_curSet(ArrayList list, int idx) {
		if (list == null || idx < 0 || idx >= list.size())
			return "";
		Object o = list.get(idx);
		// Items are either arrays, whose first cell is the PID, or text such as "0C|..." cut at
		// the first "|".
		if (o instanceof String[])
			return ((String[]) o).length > 0 ? ((String[]) o)[0] : "";
		return String.valueOf(o).split("\\|")[0];
	}

	public boolean this_set_is_empty(String[] row) {
		if (row == null)
			return true;
		for (String s : row)
			if (s != null && s.length() > 0 && !s.equals(Constants.BAD_DATA_MARKER))
				return false;
		return true;
	}

	/**
	 * Hybrid battery frames seen with AT MA (CAN ID first): 03B gives current (A) and pack voltage
	 * (V); 3CB discharge and charge limits, delta SOC and SOC (%), and two temperatures (°C); 3CD two
	 * 16-bit fields. out is cleared first and stays empty for other IDs or short lines.
	 */
	public void translateHybridResponse(String line, Vector<String> out) {
		out.clear();
		String s = strip(line);
		if (s.length() < 5 || !is_hex(s))
			return;
		String id = s.substring(0, 3);
		// need is the number of bytes each known frame must carry after its three-digit ID; 0
		// marks any other ID.
		int need = id.equals("03B") ? 4 : id.equals("3CB") ? 6 : id.equals("3CD") ? 4 : 0;
		// An odd trailing digit is left out: eight digits after the ID give n = 4.
		int n = (s.length() - 3) / 2;
		int[] b = new int[n];
		for (int i = 0; i < n; i++)
			b[i] = Integer.parseInt(s.substring(3 + 2 * i, 5 + 2 * i), 16);
		if (need == 0 || n < need)
			return;
		double[] v;
		if (id.equals("03B")) {
			// The current is 12 bits in two's complement. b0 0x0F and b1 0xF6 give 0xFF6 = 4086,
			// which is 0x800 or above, so 4086 - 4096 = -10, that is -1.0 A.
			int cur = ((b[0] & 0x0F) << 8) | b[1];
			v = new double[] { (cur >= 0x800 ? cur - 0x1000 : cur) * 0.1, (b[2] << 8) | b[3] };
		} else if (id.equals("3CB")) {
			// The two temperature bytes become signed through the byte cast (0xF6 is -10 °C); the
			// two limit bytes are halved.
			v = new double[] { b[0], b[1], b[2] * 0.5, b[3] * 0.5, (byte) b[4], (byte) b[5] };
		} else {
			// The first field is signed 16-bit and the second unsigned.
			v = new double[] { (short) ((b[0] << 8) | b[1]), (b[2] << 8) | b[3] };
		}
		for (double d : v)
			out.add(myFormat(d, 1));
	}

	// ---------------------------------------------------------------- mode 06

	/** A mode 06 value scaled by its Unit And Scaling ID (J1979 appendix E): ("0A","0BB8",true) gives "366 mV". */
	public String CAN_scale_and_units(String uasidHex, String valueHex, boolean withUnits) {
		int id = convertStr2Byte(uasidHex);
		int raw = convertStr2Byte(valueHex);
		if (raw < 0)
			return "NaN";
		String[] sc = null;
		// Entries are matched on their two-digit id. An unknown id falls back to the first entry:
		// factor 1 and no unit.
		for (String e : UASIDS)
			if (Integer.parseInt(e.substring(0, 2), 16) == id)
				sc = e.split("\\|", -1);
		if (sc == null)
			sc = UASIDS[0].split("\\|", -1);
		// Ids from 0x80 hold signed values: "96" with "FF38" is 65336 - 65536 = -200, and times
		// 0.1 that gives "-20 °C".
		if (id >= 0x80 && raw >= 0x8000)
			raw -= 0x10000;
		BigDecimal scale = new BigDecimal(sc[1]);
		// Only the °C entry 16 carries an offset: "16" with "02BC" is 700 × 0.1 - 40 = 30, so "30
		// °C".
		BigDecimal v = scale.multiply(BigDecimal.valueOf(raw)).add(new BigDecimal(sc.length > 3 ? sc[3] : "0"));
		// Rounded to the factor's own decimals (0.0000305 keeps seven) with trailing zeros
		// dropped, so 0.1 × 300 prints "30" rather than "30.0".
		String txt = v.setScale(Math.max(scale.scale(), 0), java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
		return withUnits && sc[2].length() > 0 ? txt + " " + sc[2] : txt;
	}

	/**
	 * Each entry is "id|factor|unit" with an optional "|offset"; splitting with -1 keeps an empty
	 * unit.
	 */
	private static final String[] UASIDS = { "01|1|", "02|0.1|", "03|0.01|", "04|0.001|", "05|0.0000305|",
			"06|0.000305|", "07|0.25|rpm", "08|0.01|km/h", "09|1|km/h", "0A|0.122|mV", "0B|0.001|V", "0C|0.01|V",
			"0D|0.00390625|mA", "0E|0.001|A", "0F|0.01|A", "10|1|ms", "11|100|ms", "12|1|s", "13|1|mOhm", "14|1|Ohm",
			"15|1|kOhm", "16|0.1|°C|-40", "17|0.01|kPa", "18|0.0117|kPa", "19|0.079|kPa", "1A|1|kPa", "1B|10|kPa",
			"1C|0.01|°", "1D|0.5|°", "1E|0.0000305|lambda", "1F|0.05|A/F", "20|0.0039062|", "21|1|mHz", "22|1|Hz",
			"23|1|kHz", "24|1|counts", "25|1|km", "26|0.1|mV/ms", "27|0.01|g/s", "28|1|g/s", "29|0.25|Pa/s",
			"2A|0.001|kg/h", "2B|1|switches", "2C|0.01|g/cyl", "2D|0.01|mg/stroke", "2E|1|", "2F|0.01|%",
			"30|0.001526|%", "31|0.001|L", "34|1|min", "35|10|ms", "81|1|", "82|0.1|", "83|0.01|", "84|0.001|",
			"85|0.0000305|", "86|0.000305|", "8A|0.122|mV", "8B|0.001|V", "8C|0.01|V", "8D|0.00390625|mA",
			"8E|0.001|A", "90|1|ms", "96|0.1|°C", "99|0.1|kPa", "9C|0.01|°", "9D|0.5|°", "A8|1|g/s", "A9|0.25|Pa/s",
			"AD|0.01|mg/stroke", "AE|0.1|mg/stroke", "AF|0.01|%", "B0|0.003052|%", "B1|2|mV/s", "FC|0.01|kPa",
			"FD|0.001|kPa", "FE|0.25|Pa" };

	/** Text for a mode 06 monitor ID (isOBDMID) or standard test ID (J1979 appendix D). */
	public String grab_CAN_mode6_OBDMID_TESTID_description(String idHex, boolean isOBDMID) {
		int id = convertStr2Byte(idHex);
		if (id < 0 || id > 0xFF)
			return "Unknown";
		if (!isOBDMID) {
			// Test ids 01 to 0C have names; from 80 up they are manufacturer tests, and the rest
			// are reserved.
			if (id >= 1 && id <= TIDS.length)
				return TIDS[id - 1];
			return id >= 0x80 ? "Manufacturer defined test" : "Reserved";
		}
		// Multiples of 0x20 are support ranges: 0x20 gives "OBDMIDs supported [21-40]".
		if (id % 0x20 == 0)
			return "OBDMIDs supported [" + convertByte2HexStr(id + 1) + "-" + convertByte2HexStr(id + 0x20) + "]";
		// Four sensors per bank: 0x06 gives "Bank 2 - Sensor 2".
		if (id <= 0x10)
			return "O2 Sensor Monitor " + bank_sensor(id - 1);
		if (id >= 0x41 && id <= 0x50)
			return "O2 Sensor Heater Monitor " + bank_sensor(id - 0x41);
		// 0xA2 is cylinder 1 and 0xAD is cylinder 12.
		if (id >= 0xA2 && id <= 0xAD)
			return "Misfire Cylinder " + (id - 0xA1) + " Data";
		if (id >= 0x39 && id <= 0x3D)
			return new String[] { "EVAP Monitor (Cap Off / 0.150\")", "EVAP Monitor (0.090\")", "EVAP Monitor (0.040\")",
					"EVAP Monitor (0.020\")", "Purge Flow Monitor" }[id - 0x39];
		if (id == 0xA1)
			return "Misfire Monitor General Data";
		// Each range counts from 1: 0x22 gives "Catalyst Monitor Bank 2" and 0x71 gives "Secondary
		// Air Monitor 1".
		int[][] ranges = { { 0x21, 0x24 }, { 0x31, 0x34 }, { 0x35, 0x38 }, { 0x61, 0x64 }, { 0x71, 0x74 }, { 0x81, 0x84 },
				{ 0x85, 0x86 }, { 0x90, 0x91 }, { 0x98, 0x99 }, { 0xB0, 0xB1 } };
		String[] names = { "Catalyst Monitor Bank ", "EGR Monitor Bank ", "VVT Monitor Bank ", "Heated Catalyst Monitor Bank ",
				"Secondary Air Monitor ", "Fuel System Monitor Bank ", "Boost Pressure Control Monitor Bank ",
				"NOx Adsorber Monitor Bank ", "NOx/SCR Catalyst Monitor Bank ", "PM Filter Monitor Bank " };
		for (int i = 0; i < ranges.length; i++)
			if (id >= ranges[i][0] && id <= ranges[i][1])
				return names[i] + (id - ranges[i][0] + 1);
		return "Manufacturer specific";
	}

	/**
	 * Indexed by test id minus one: 0x05 gives "Rich to lean sensor switch time".
	 */
	private static final String[] TIDS = { "Rich to lean sensor threshold voltage", "Lean to rich sensor threshold voltage",
			"Low sensor voltage for switch time calculation", "High sensor voltage for switch time calculation",
			"Rich to lean sensor switch time", "Lean to rich sensor switch time", "Minimum sensor voltage for test cycle",
			"Maximum sensor voltage for test cycle", "Time between sensor transitions", "Sensor period",
			"EWMA misfire counts (last 10 cycles)", "Misfire counts (last/current cycle)" };

	// ---------------------------------------------------------------- trouble codes and ECUs

	/** Two DTC bytes as text: the two top bits pick P, C, B or U ("0133" P0133, "C123" U0123). */
	public String pull_DTC_code(String hex4) {
		String s = strip(hex4);
		if (s.length() < 4 || !is_hex(s.substring(0, 4)))
			return hex4;
		int first = Integer.parseInt(s.substring(0, 1), 16);
		// The top two bits of the first digit pick the letter and its low two bits give the next
		// digit: "9ABC" starts with 1001, so "B" and 1, giving "B1ABC".
		return "PCBU".charAt(first >> 2) + Integer.toString(first & 3) + s.substring(1, 4);
	}

	/** "P0133 description" from res/raw/p0_codes (the code and one space first); a raw "0133" is converted first. */
	public String get_PCode_description(String code) {
		if (code == null || code.trim().length() == 0)
			return "";
		String c = code.trim().toUpperCase(Locale.US);
		if (c.length() == 4 && is_hex(c))
			c = pull_DTC_code(c);
		// The class lock builds the table only once when instances on several threads ask at the
		// same time.
		synchronized (obd_module.class) {
			if (dtc_descs == null) {
				HashMap<String, String> map = new HashMap<String, String>();
				Vector<String> lines = new Vector<String>();
				getDataFromResource(lines, "p0_codes");
				for (String line : lines) {
					line = line.trim();
					if (line.length() > 5)
						map.put(line.substring(0, 5).toUpperCase(Locale.US), line.substring(5).replaceFirst("^[\\s:,-]+", ""));
				}
				if (map.size() > 0)
					dtc_descs = map;
			}
		}
		// dtc_descs is read outside the lock; once set, it is never replaced.
		String d = dtc_descs == null ? null : dtc_descs.get(c);
		return c + " " + (d == null ? "Unknown/manufacturer specific code" : d);
	}

	public String find_DTC_type(String code) {
		if (code == null || code.trim().length() < 2)
			return "";
		String c = code.trim().toUpperCase(Locale.US);
		int i = "PCBU".indexOf(c.charAt(0));
		if (i < 0)
			return "";
		char d = c.charAt(1);
		// P1xxx and P30xx to P33xx count as manufacturer codes; for C, B and U, second digits 1
		// and 2 do. "P0420" gives "Powertrain - Generic (SAE)" and "U0100" gives "Network -
		// Generic (SAE)".
		boolean manuf = (i == 0) ? (d == '1' || (d == '3' && c.length() > 2 && c.charAt(2) <= '3')) : (d == '1' || d == '2');
		return new String[] { "Powertrain", "Chassis", "Body", "Network" }[i] + (manuf ? " - Manufacturer" : " - Generic (SAE)");
	}

	/** The ECU name of one headers-on reply line ("Engine" for 7E8). */
	public String pull_ECU(String line) {
		String s = strip(line);
		int hl = is_hex(s) ? header_len(s) : -1;
		// Non-hex lines and lines with no header give "Unknown".
		return hl > 0 ? findEcuName(s.substring(0, hl)) : "Unknown";
	}

	public String findEcuName(String header) {
		String h = strip(header);
		try {
			if (h.length() == 3) {
				// 11-bit reply IDs count up from 7E8: 7E8 is Engine, 7E9 is Transmission, and 7EA
				// to 7EF are "ECU #3" to "ECU #8".
				int n = Integer.parseInt(h, 16) - 0x7E8;
				return n == 0 ? "Engine" : n == 1 ? "Transmission" : (n >= 2 && n <= 7) ? "ECU #" + (n + 1) : "Unknown";
			}
			if (h.length() == 8 || h.length() == 6) {
				// The last byte is the sender: "18DAF110" gives Engine, "486B18" gives
				// Transmission and "486B29" gives ABS/Brakes.
				String src = h.substring(h.length() - 2);
				int s = Integer.parseInt(src, 16);
				if (h.length() == 8)
					return s == 0x10 ? "Engine" : s == 0x18 ? "Transmission" : "ECU 0x" + src;
				return (s >= 0x10 && s <= 0x17) ? "Engine" : (s >= 0x18 && s <= 0x1F) ? "Transmission"
						: (s >= 0x28 && s <= 0x2F) ? "ABS/Brakes" : "ECU 0x" + src;
			}
		} catch (Exception e) {
		}
		return "Unknown";
	}

	/** Index of the engine ECU in a list of {header, ...}: the first one otherwise; -1 for an empty list. */
	public int findEngineEcuIdx(ArrayList<HashMap<String, String>> list) {
		if (list == null || list.size() == 0)
			return -1;
		for (int i = 0; i < list.size(); i++)
			if (findEcuName(list.get(i).get("header")).equals("Engine"))
				return i;
		// When no engine header is found, the first ECU is used instead.
		return 0;
	}

	/** Index in msgs of the ECU that pidList names at ecuIdx; the engine (or first) ECU when it is not there. */
	public int findEngIdxFromGroupedMsg(ArrayList<HashMap<String, String>> msgs, int ecuIdx, ArrayList<HashMap<String, String>> pidList) {
		if (msgs != null && pidList != null && ecuIdx >= 0 && ecuIdx < pidList.size()) {
			String header = pidList.get(ecuIdx).get("header");
			for (int i = 0; i < msgs.size(); i++)
				if (msgs.get(i).get("header") != null && msgs.get(i).get("header").equals(header))
					return i;
		}
		// Falls back when the index is out of range or the header has no match in msgs.
		return findEngineEcuIdx(msgs);
	}

	// ---------------------------------------------------------------- text helpers

	public String myReplace(String src, String find, String repl) {
		if (src == null)
			return "";
		if (find == null || find.length() == 0)
			return src;
		// A null replacement deletes the text; an empty find returns src unchanged.
		return src.replace(find, repl == null ? "" : repl);
	}

	public String myLTrim(String s, String tok) {
		if (s == null || tok == null || tok.length() == 0)
			return s == null ? "" : s;
		// Every leading copy goes: myLTrim("000123", "0") gives "123".
		while (s.startsWith(tok))
			s = s.substring(tok.length());
		return s;
	}

	public String myRTrim(String s, String tok) {
		if (s == null || tok == null || tok.length() == 0)
			return s == null ? "" : s;
		while (s.endsWith(tok))
			s = s.substring(0, s.length() - tok.length());
		return s;
	}

	public String padRight(String s, int len, char c) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < len)
			sb.append(c);
		return sb.toString();
	}

	/** Delimiters that end a non-empty item: ("a\rb\r\r", "\r") is 2. */
	public int count_items_in_Str(String s, String delim) {
		if (s == null || delim == null || delim.length() == 0)
			return 0;
		int n = 0, from = 0, idx;
		// An item is counted only when a delimiter follows it, so ("a\rb", "\r") is 1.
		while ((idx = s.indexOf(delim, from)) != -1) {
			if (idx > from)
				n++;
			from = idx + delim.length();
		}
		return n;
	}

	/** The first n non-empty items of s (the last one needs no delimiter), "" past the end; null for empty s or n <= 0. */
	public String[] Pull_line_into_array(String s, String delim, int n) {
		if (s == null || s.length() == 0 || n <= 0 || delim == null || delim.length() == 0)
			return null;
		String[] out = new String[n];
		int k = 0, from = 0;
		// Traced: ("a||b", "|", 3) skips the empty item and gives {"a", "b", ""}.
		while (k < n && from <= s.length()) {
			int idx = s.indexOf(delim, from);
			String item = idx == -1 ? s.substring(from) : s.substring(from, idx);
			if (item.length() > 0)
				out[k++] = item;
			if (idx == -1)
				break;
			from = idx + delim.length();
		}
		while (k < n)
			out[k++] = "";
		return out;
	}

	public ArrayList<String> strArrayToArraylist(String[] a) {
		ArrayList<String> out = new ArrayList<String>();
		if (a != null)
			for (String s : a)
				if (s != null && s.length() > 0)
					out.add(s);
		return out;
	}

	public String arrayToPipedStr(ArrayList<String> list) {
		return list == null ? "" : join(list, "|");
	}

	public boolean IsNumeric(String s) {
		// Plain decimals only: "-1.5" and ".5" pass, while "1." and "1e3" do not.
		return s != null && s.trim().matches("[-+]?\\d*\\.?\\d+");
	}

	/** '.' or ',' decimals; NaN for null, empty or anything else that is not a number. */
	public double myParseDouble(String s) {
		if (s == null)
			return Double.NaN;
		try {
			// "12,5" reads as 12.5, but a grouped "1,234.5" turns into "1.234.5" and gives NaN.
			return Double.parseDouble(s.trim().replace(',', '.'));
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	/** '.' decimals, no grouping, in every locale. */
	public String myFormat(double v, int decimals) {
		if (Double.isNaN(v))
			return "NaN";
		// Locale.US keeps the decimal point whatever the device language; a negative count of
		// decimals is treated as 0.
		return String.format(Locale.US, "%." + Math.max(decimals, 0) + "f", v);
	}

	public String myFormat_4_screen(double v) {
		if (Double.isNaN(v))
			return "N/A";
		double a = Math.abs(v);
		// Fewer decimals as the value grows: 12.3456 gives "12.35", 0.5 gives "0.500", 1234.4
		// gives "1234", and whole values get none.
		return myFormat(v, (v == Math.rint(v) || a >= 1000) ? 0 : a >= 100 ? 1 : a >= 10 ? 2 : 3);
	}

	/** Replaces the text between the first two occurrences of token, keeping both tokens. */
	public String replaceFunnyToken(String src, String token, String newVal) {
		if (src == null || token == null || token.length() == 0)
			return src;
		int a = src.indexOf(token);
		int b = a == -1 ? -1 : src.indexOf(token, a + token.length());
		if (b == -1)
			return src;
		// Traced: ("Max ll_name: XXll_valXX", "XX", "42") gives "Max ll_name: XX42XX". With fewer
		// than two tokens, src comes back unchanged.
		return src.substring(0, a + token.length()) + newVal + src.substring(b);
	}

	/** Map label template: "Max ll_name: XXll_valXX|ZZll_lat_lonZZ" (one "|", coordinates after it). */
	public String set_empty_GPS_placemark(boolean isMax) {
		return (isMax ? "Max" : "Min") + " ll_name: XXll_valXX|ZZll_lat_lonZZ";
	}

	/** Rounds outward to the next step of the value's power of ten (the same as drawChart's). */
	public double get_ceiling_or_floor(double this_val, boolean is_max) {
		// Traced: 87 as a max is (8 + 1) × 10 = 90, and as a min (8 - 1) × 10 = 70; -87 as a max
		// gives -70. 0.37 as a max works in hundredths: 37 becomes (3 + 1) × 10 = 40, so 0.4.
		if (this_val == 0.0)
			return 0.0;
		double a = Math.abs(this_val), r;
		int f = a < 10 ? 1 : a < 100 ? 10 : a < 1000 ? 100 : a < 10000 ? 1000 : a < 100000 ? 10000 : 0;
		if (a < 1.0)
			f = 0;
		int sign = is_max ? (this_val > 0 ? 1 : -1) : (this_val > 0 ? -1 : 1);
		if (a > 1) {
			r = ((int) (a / f) + sign) * f;
		} else {
			r = (int) (a * 100);
			if (r >= 1.0 && r < 9.0) f = 1;
			else if (r >= 10.0 && r < 99.0) f = 10;
			else if (r >= 100.0 && r < 999.0) f = 100;
			r = ((int) (r / f) + sign) * f;
			r = (int) r / 100.0;
		}
		return this_val < 0 ? -r : r;
	}

	/** 666 gives "yyyy-MM-dd HH:mm:ss", anything else "yyyy-MM-dd" (local time). */
	public String get_todays_date(int fmt) {
		return new SimpleDateFormat(fmt == 666 ? DB_DATE : "yyyy-MM-dd", Locale.US).format(new Date());
	}

	/** A database time stamp (UTC) in local time, same pattern; returned unchanged when it does not parse. */
	public String gmt_date_str_2_local_date_str(String utc) {
		try {
			SimpleDateFormat in = new SimpleDateFormat(DB_DATE, Locale.US);
			in.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The input is read as UTC and written in the device's default zone with the same
			// pattern.
			return new SimpleDateFormat(DB_DATE, Locale.US).format(in.parse(utc.trim()));
		} catch (Exception e) {
			return utc;
		}
	}

	public String hashArrayToJsonStr(ArrayList<HashMap<String, String>> list) {
		JSONArray a = new JSONArray();
		if (list != null)
			for (HashMap<String, String> m : list)
				a.put(new JSONObject(m));
		return a.toString();
	}

	// ---------------------------------------------------------------- logs and files

	/** External storage root (no trailing slash) + sub. */
	public String myRootFolder(String sub) {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + (sub == null ? "" : sub);
	}

	/** Log path under the root, without extension: mode 3 gives "/NorraDor/expert_20240131_102205". */
	public String work_out_log_fname_for_mode(int mode) {
		String prefix = mode == Constants.LL_EXPERT_MODE ? "expert" : "log";
		// g_log_path leads the name and no extension is added here.
		return globalVars.g_log_path + prefix + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}

	/** Names of the files in the SD (or internal) folder that match "*.*" or "*.txt"; null when the folder is missing. */
	public String[] get_logs_list(String filter, boolean inSD) {
		File[] files = media_dir(inSD).listFiles();
		if (files == null)
			return null;
		// "*.txt" becomes ".txt" and "*.*" becomes ".", which matches every file. A null filter
		// becomes "", which endsWith also matches on every name.
		String ext = filter == null ? "" : filter.replace("*", "").toLowerCase(Locale.US);
		ArrayList<String> out = new ArrayList<String>();
		for (File f : files)
			if (f.isFile() && (ext.equals(".") || f.getName().toLowerCase(Locale.US).endsWith(ext)))
				out.add(f.getName());
		return out.toArray(new String[0]);
	}

	public long get_file_size(String name) {
		// File.length gives 0 for a missing file, so a missing log reads as empty.
		return new File(media_dir(true), name).length();
	}

	public long get_file_size_media(String name, boolean inSD) {
		return new File(media_dir(inSD), name).length();
	}

	public boolean delete_file_Media(String name, boolean inSD) {
		return new File(media_dir(inSD), name).delete();
	}

	/** The file's lines joined by "\n"; "-1" when it cannot be read. */
	public String pull_log_contents(String fullPath) {
		try {
			BufferedReader r = new BufferedReader(new FileReader(fullPath));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null)
				sb.append(line).append("\n");
			r.close();
			// The last "\n" is dropped. An empty file gives "", unlike the "-1" of a read failure.
			return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
		} catch (Exception e) {
			return "-1";
		}
	}

	/** A .gol text log (header line, TAB-separated samples up to "---") as a CSV or TAB table; the new name or "-1". */
	public String export_to_CSV(String logname, boolean toText) {
		return export_gol(logname, toText ? ".txt" : ".csv");
	}

	public String export_to_Excel(String logname) {
		return export_gol(logname, ".xls");
	}

	/** A DB log as a CSV (or TAB .txt) file in the SD log folder; the file name, or "-1". Sampled logs are decoded in CSV, raw in .txt. */
	public String export_fromDB_2_CSV(String logId, boolean toText) {
		return export_db(logId, toText ? ".txt" : ".csv");
	}

	/** A DB log as an .xls (SpreadsheetML 2003) file; the file name, or "-1". */
	public String export_fromDB_2_Excel(String logId) {
		return export_db(logId, ".xls");
	}

	/** The GPS track of a log, with the max and min of each PID, as a KML file named after the local time stamp; "-1" without GPS rows. */
	public String export_fromDB_2_KML(int logId) {
		try {
			// A logs row holds its start stamp at [4]. Data rows hold the samples at [1], the UTC
			// time at [3] and "lat|lon|alt" at [4].
			Vector logs = globalVars.sql_h.pull_logs_rows("log_id=" + logId);
			Vector rows = globalVars.sql_h.pull_data_log_rows("log_id=" + logId + " ORDER BY LINE_NUMBER");
			if (logs.size() == 0)
				return "-1";
			String stamp = gmt_date_str_2_local_date_str(((String[]) logs.get(0))[4]);
			StringBuilder track = new StringBuilder();
			String[] items = null, max_at = null, min_at = null;
			double[] maxs = null, mins = null;
			for (Object o : rows) {
				String[] r = (String[]) o;
				String data = r[1] == null ? "" : r[1].replace(" ", "");
				// An end marker stops the scan; later rows are not read.
				if (data.indexOf("---") != -1 || data.indexOf("***") != -1)
					break;
				// Rows without a position are left out of both the track and the max and min.
				if (r[4] == null || r[4].indexOf("|") == -1)
					continue;
				String[] g = r[4].split("\\|");
				// KML wants longitude first, so "lat|lon" is written as "lon,lat,alt", with
				// altitude 0 when it is absent.
				String where = g[1] + "," + g[0] + "," + (g.length > 2 ? g[2] : "0");
				track.append(where).append("\n");
				String[] cells = data.split(",");
				// The first row with a position fixes the columns; later rows are compared only up
				// to the shorter length.
				if (items == null) {
					items = cells;
					maxs = new double[cells.length];
					mins = new double[cells.length];
					max_at = new String[cells.length];
					min_at = new String[cells.length];
					for (int j = 0; j < cells.length; j++) {
						maxs[j] = Double.NEGATIVE_INFINITY;
						mins[j] = Double.POSITIVE_INFINITY;
					}
				}
				for (int j = 0; j < items.length && j < cells.length; j++) {
					double v = get_OBDVal(cells[j]);
					String at = where + "|" + gmt_date_str_2_local_date_str(r[3]);
					// NaN compares false both ways, so "~" cells change nothing. A column with no
					// value keeps a null location and gets no placemark.
					if (v > maxs[j]) { maxs[j] = v; max_at[j] = at; }
					if (v < mins[j]) { mins[j] = v; min_at[j] = at; }
				}
			}
			// No row with a position gives "-1" and writes no file.
			if (items == null)
				return "-1";
			StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n");
			kml.append("<name>").append(xml(stamp)).append("</name>\n");
			kml.append("<Placemark><name>Track</name><LineString><tessellate>1</tessellate><coordinates>\n").append(track).append("</coordinates></LineString></Placemark>\n");
			for (int j = 0; j < items.length; j++) {
				String pid = cell_pid(items[j]);
				String name = get_pid_name(pid, false) + " (" + get_units(pid) + ")";
				placemark(kml, "Max " + name + ": " + num(maxs[j]), max_at[j]);
				placemark(kml, "Min " + name + ": " + num(mins[j]), min_at[j]);
			}
			kml.append("</Document>\n</kml>\n");
			// Spaces and colons are swapped so the stamp can be used as a file name.
			String fname = stamp.replace(' ', '_').replace(':', '-') + ".kml";
			write_file(fname, kml.toString());
			return fname;
		} catch (Exception e) {
			Log.e("obd_module", "export_fromDB_2_KML: " + e);
			return "-1";
		}
	}

	/**
	 * A DB log as plain text, or "-1" when it has no rows. tabulate: a header of PID names, then a
	 * line per sample (local time, TAB, decoded values, GPS); rows that are not samples come out raw.
	 */
	public String pull_rawData_fromDB(String logId, boolean tabulate) {
		try {
			// A log id that is not a number lands in the catch and gives "-1".
			Vector rows = globalVars.sql_h.pull_data_log_rows("log_id=" + Integer.parseInt(logId.trim()) + " ORDER BY LINE_NUMBER");
			if (rows.size() == 0)
				return "-1";
			StringBuilder sb = new StringBuilder();
			boolean header_done = false;
			for (Object o : rows) {
				String[] r = (String[]) o;
				String data = r[1] == null ? "" : r[1];
				String[] cells = is_sample_row(data) ? data.replace(" ", "").split(",") : null;
				// With tabulate off, every row comes out raw, one per line.
				if (!tabulate || cells == null) {
					sb.append(data).append("\n");
					continue;
				}
				boolean gps = r[4] != null && r[4].indexOf("|") != -1;
				// The header comes from the first sample row, and so does the decision to add GPS
				// columns.
				if (!header_done) {
					sb.append("Time");
					for (String c : cells)
						sb.append("\t").append(get_pid_name(cell_pid(c), true));
					sb.append(gps ? "\tLat\tLon\tAlt\n" : "\n");
					header_done = true;
				}
				sb.append(gmt_date_str_2_local_date_str(r[3]));
				for (String c : cells) {
					double v = get_OBDVal(c);
					// Values get two decimals; cells that get_OBDVal cannot read give "N/A".
					sb.append("\t").append(Double.isNaN(v) ? "N/A" : myFormat(v, 2));
				}
				if (gps)
					for (String g : r[4].split("\\|"))
						sb.append("\t").append(g);
				sb.append("\n");
			}
			return sb.toString();
		} catch (Exception e) {
			return "-1";
		}
	}

	/** "samples|HH:mm:ss" of a DB log (rows other than "---"/"***"; last time stamp minus first). */
	public String get_no_samples_and_interval(int logId) {
		int n = 0;
		long first = -1, last = -1;
		try {
			SimpleDateFormat f = new SimpleDateFormat(DB_DATE, Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			for (Object o : globalVars.sql_h.pull_data_log_rows("log_id=" + logId + " ORDER BY LINE_NUMBER")) {
				String[] r = (String[]) o;
				// Marker rows are skipped rather than ending the count, and any other text row
				// counts as a sample.
				if (r[1] == null || r[1].indexOf("---") != -1 || r[1].indexOf("***") != -1)
					continue;
				n++;
				long t = f.parse(r[3]).getTime();
				if (first < 0)
					first = t;
				last = t;
			}
		} catch (Exception e) {
			Log.e("obd_module", "get_no_samples_and_interval: " + e);
		}
		// Traced: first and last stamps 3725 s apart give "01:02:05" after the count. With no
		// rows, first and last stay -1 and the span is 0.
		long s = Math.max(0, (last - first) / 1000);
		return n + "|" + String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
	}

	/** Appends every line of res/raw/<rawName> to out. */
	public void getDataFromResource(Vector<String> out, String rawName) {
		try {
			// getIdentifier returns 0 for an unknown name, and then nothing is added.
			int id = ctx.getResources().getIdentifier(rawName, "raw", ctx.getPackageName());
			if (id == 0)
				return;
			InputStream is = ctx.getResources().openRawResource(id);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
				out.addElement(line);
			reader.close();
		} catch (Exception e) {
			Log.e("obd_module", "getDataFromResource " + rawName + ": " + e);
		}
	}

	/** False when the engine ECU's supported PIDs differ from those stored for the current vehicle. */
	public boolean checkIfSameVehicle(ArrayList<HashMap<String, String>> newList) {
		try {
			ArrayList rows = globalVars.sql_h.pull_vehs_rows_n("VEH_ID=" + globalVars.g_cur_veh_id);
			// XTRA_INFO is read as a JSON array of {header, pidSet} objects; nothing stored counts
			// as the same vehicle.
			String stored = rows.size() == 0 ? null : (String) ((HashMap) rows.get(0)).get("XTRA_INFO");
			if (stored == null || stored.trim().length() == 0)
				return true;
			JSONArray a = new JSONArray(stored);
			ArrayList<HashMap<String, String>> old = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < a.length(); i++) {
				HashMap<String, String> m = new HashMap<String, String>();
				m.put("header", a.getJSONObject(i).optString("header"));
				m.put("pidSet", a.getJSONObject(i).optString("pidSet"));
				old.add(m);
			}
			int oi = findEngineEcuIdx(old), ni = findEngineEcuIdx(newList);
			// Either list without entries also counts as the same vehicle.
			if (oi < 0 || ni < 0)
				return true;
			// Compared as sets, so order and repeats do not matter.
			return new HashSet<String>(strArrayToArraylist(old.get(oi).get("pidSet").split("\\|")))
					.equals(new HashSet<String>(strArrayToArraylist(newList.get(ni).get("pidSet").split("\\|"))));
		} catch (Exception e) {
			return true;
		}
	}

	/** Drops the sampled PIDs the new engine ECU does not support (defaults 0D, 11, 0C, 05 when none is left) and saves them. */
	public void fixSamplePidsFornewVehicle(ArrayList<HashMap<String, String>> newList) {
		int idx = findEngineEcuIdx(newList);
		if (idx < 0)
			return;
		ArrayList<String> supported = strArrayToArraylist(newList.get(idx).get("pidSet").toUpperCase(Locale.US).split("\\|"));
		ArrayList<String> keep = new ArrayList<String>();
		for (String p : globalVars.g_pids_to_sample)
			if (supported.contains(p.toUpperCase(Locale.US)) || pid_num(p) >= 0xE0)
				keep.add(p);
		// The defaults are taken only when the ECU lists them, in this order.
		if (keep.size() == 0)
			for (String p : new String[] { "0D", "11", "0C", "05" })
				if (supported.contains(p))
					keep.add(p);
		globalVars.g_pids_to_sample.clear();
		globalVars.g_pids_to_sample.addAll(keep);
		save_pids_2_sample_prefs();
	}

	/** g_pids_to_sample into the settings: "pidsSampleArray_<vehicle>" = "0D|11|0C|05" and "No_of_PIDs". */
	public void save_pids_2_sample_prefs() {
		// The PID list is kept per vehicle, but No_of_PIDs is one key shared by all vehicles.
		prefs().edit().putString("pidsSampleArray_" + globalVars.g_cur_veh_id, arrayToPipedStr(globalVars.g_pids_to_sample))
				.putInt("No_of_PIDs", globalVars.g_pids_to_sample.size()).commit();
	}

	public void read_pids_2_sample_prefs() {
		String s = prefs().getString("pidsSampleArray_" + globalVars.g_cur_veh_id, "");
		globalVars.g_pids_to_sample.clear();
		// A missing key splits to one empty item, which is dropped, leaving the list empty.
		globalVars.g_pids_to_sample.addAll(strArrayToArraylist(s.split("\\|")));
	}

	// ---------------------------------------------------------------- Android helpers

	/** An alert with one button that closes it (a Toast when the context is not an activity); safe off the main thread. */
	public void myMsgBox(final String msg, final String buttonText) {
		Runnable show = new Runnable() {
			public void run() {
				try {
					// An activity that is finishing gets a Toast instead of a dialog.
					if (ctx instanceof Activity && !((Activity) ctx).isFinishing()) {
						new AlertDialog.Builder(ctx).setMessage(msg).setNeutralButton(buttonText, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
					} else {
						Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Log.e("obd_module", "myMsgBox: " + e);
				}
			}
		};
		// Shown at once on the main thread, otherwise posted to it.
		if (Looper.myLooper() == Looper.getMainLooper())
			show.run();
		else
			new Handler(Looper.getMainLooper()).post(show);
	}

	/** Plays res/raw/<rawName> and releases the player when it ends; an unknown name does nothing. */
	public void play_mp3(String rawName) {
		try {
			int id = ctx.getResources().getIdentifier(rawName, "raw", ctx.getPackageName());
			// create returns null when the resource cannot be played.
			MediaPlayer mp = id == 0 ? null : MediaPlayer.create(ctx, id);
			if (mp == null)
				return;
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer p) {
					p.release();
				}
			});
			mp.start();
		} catch (Exception e) {
			Log.e("obd_module", "play_mp3 " + rawName + ": " + e);
		}
	}

	public String getSizeName(Context c) {
		switch (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL: return "small";
			case Configuration.SCREENLAYOUT_SIZE_NORMAL: return "normal";
			case Configuration.SCREENLAYOUT_SIZE_LARGE: return "large";
			case Configuration.SCREENLAYOUT_SIZE_XLARGE: return "xlarge";
			default: return "undefined";
		}
	}

	public int dps_2_pixels(int dp) {
		// Adding 0.5 rounds the result: 10 dp at density 1.5 is 15 px.
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	public Bitmap convertToBitmap(Drawable d, int w, int h) {
		// At least one pixel each way, because createBitmap rejects a zero size; the drawable
		// still gets w by h bounds.
		Bitmap b = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, w, h);
		d.draw(new Canvas(b));
		return b;
	}

	public void draw_bitmap_scaled(Context c, int resId, Canvas canvas, int x, int y, int w, int h) {
		Bitmap b = BitmapFactory.decodeResource(c.getResources(), resId);
		if (b == null)
			return;
		canvas.drawBitmap(b, null, new Rect(x, y, x + w, y + h), null);
		// The decoded bitmap is drawn once and recycled straight away.
		b.recycle();
	}

	public void release_bitmap(Bitmap b) {
		if (b != null && !b.isRecycled())
			b.recycle();
	}

	/** The activity's window as a PNG in the SD log folder; its absolute path, or "" on failure. */
	public String takeScreenshot(Activity a) {
		try {
			View v = a.getWindow().getDecorView().getRootView();
			// A view not yet laid out has no size and gives "".
			if (v.getWidth() <= 0 || v.getHeight() <= 0)
				return "";
			Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(b));
			// The same folder that media_dir(true) gives: the external storage root plus
			// g_log_path.
			File dir = new File(myRootFolder(globalVars.g_log_path));
			dir.mkdirs();
			File f = new File(dir, "screenshot_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".png");
			FileOutputStream out = new FileOutputStream(f);
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			b.recycle();
			return f.getAbsolutePath();
		} catch (Exception e) {
			Log.e("obd_module", "takeScreenshot: " + e);
			return "";
		}
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	// ---------------------------------------------------------------- private

	private static HashMap<String, String> new_msg(String header, String body) {
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("header", header);
		m.put("body", body);
		return m;
	}

	private static String strip(String s) {
		if (s == null)
			return "";
		// Also upper-cases, so every caller compares hex digits in one case.
		return s.replace(" ", "").replace("\r", "").replace("\n", "").replace(">", "").trim().toUpperCase(Locale.US);
	}

	private static boolean is_hex(String s) {
		// An empty string is not hex.
		return s.length() > 0 && s.matches("[0-9A-Fa-f]+");
	}

	/**
	 * Header length of a headers-on line (spaces removed): 3 for 11-bit CAN (odd length), 8 for
	 * 29-bit CAN (18DA...), 6 for J1850/ISO/KWP (second byte 6B or F1), 0 for a line without header
	 * (41.., 7F..), -1 for anything else (an echo).
	 */
	private static int header_len(String line) {
		int p = globalVars.g_curProtocolId;
		// Traced: "7E8064100BE3EB811" is 17 digits, odd, so 3; "18DAF1104100..." gives 8;
		// "486B104100BE3EB811C9" under protocols 1 to 5 gives 6; "4100BE3EB811" gives 0.
		if (line.length() % 2 == 1)
			return line.length() >= 7 ? 3 : -1;
		if (line.startsWith("18DA") && line.length() >= 12)
			return 8;
		String second = line.substring(2, 4);
		if (p <= 5 && line.length() >= 8 && (second.equals("6B") || second.equals("F1")))
			return 6;
		return (line.startsWith("4") || line.startsWith("7F")) ? 0 : -1;
	}

	private boolean english() {
		try {
			// Units 1 is metric; anything else, or a failing read, is English.
			return prefs().getInt("Units", 0) != 1;
		} catch (Exception e) {
			return true;
		}
	}

	private SharedPreferences prefs() {
		return ctx.getSharedPreferences(globalVars.PREF_PROD_FILE_NAME, Context.MODE_PRIVATE);
	}

	private static int pid_num(String pid) {
		try {
			return Integer.parseInt(strip(pid), 16);
		} catch (Exception e) {
			return -1;
		}
	}

	/** Metric value to the Units setting: °C, km/h, km and boost (kPa) convert in English. */
	private double to_units(int pid, String unit, double v) {
		if (!english())
			return v;
		// Traced: 100 km/h in English units is 62.1 mph.
		if (unit.equals("°C"))
			return v * 9 / 5 + 32;
		if (unit.equals("km/h") || unit.equals("km"))
			return v * 0.621371;
		// Boost: 100 kPa is about 14.5 psi.
		return pid == 0xE5 ? v * 0.145038 : v;
	}

	/**
	 * {name, metric unit, formula, min, max}. Formulas on data bytes A, B: P A*100/255, T A-40,
	 * F (A-128)*100/128, A A, X 3A, I A/2-64, O A/200, R (256A+B)/4, M (256A+B)/100, W 256A+B,
	 * r 0.079(256A+B), g 10(256A+B), e signed(256A+B)/4, L 2(256A+B)/65536, C (256A+B)/10-40,
	 * V (256A+B)/1000, Q (256A+B)*100/255, j (256A+B)/128-210, f (256A+B)/20; H support mask,
	 * s status text, d DTC, Z the app's own values (plain decimal text after 41Ex).
	 */
	private static synchronized String[] pid_row(int pid) {
		// Built on first use under the class lock; later calls only look up.
		if (pid_table == null) {
			HashMap<Integer, String[]> t = new HashMap<Integer, String[]>();
			String[] rows = { "01|Monitor status since DTCs cleared||s", "02|Freeze DTC||d", "03|Fuel system status||s",
					"04|Calculated engine load|%|P|0|100", "05|Engine coolant temperature|°C|T|-40|215",
					"06|Short term fuel trim Bank 1|%|F|-100|99.2", "07|Long term fuel trim Bank 1|%|F|-100|99.2",
					"08|Short term fuel trim Bank 2|%|F|-100|99.2", "09|Long term fuel trim Bank 2|%|F|-100|99.2",
					"0A|Fuel pressure|kPa|X|0|765", "0B|Intake manifold abs. pressure|kPa|A|0|255", "0C|Engine RPM|rpm|R|0|8000",
					"0D|Vehicle speed|km/h|A|0|255", "0E|Timing advance|°|I|-64|63.5", "0F|Intake air temperature|°C|T|-40|215",
					"10|MAF air flow rate|g/s|M|0|655.35", "11|Throttle position|%|P|0|100", "12|Commanded secondary air status||s",
					"13|O2 sensors present||s", "1C|OBD standard||s", "1D|O2 sensors present (4 banks)||s",
					"1E|Auxiliary input status||s", "1F|Run time since engine start|s|W|0|65535",
					"21|Distance with MIL on|km|W|0|65535", "22|Fuel rail pressure (rel.)|kPa|r|0|5177.27",
					"23|Fuel rail gauge pressure|kPa|g|0|655350", "2C|Commanded EGR|%|P|0|100", "2D|EGR error|%|F|-100|99.2",
					"2E|Commanded evaporative purge|%|P|0|100", "2F|Fuel tank level|%|P|0|100",
					"30|Warm-ups since codes cleared||A|0|255", "31|Distance since codes cleared|km|W|0|65535",
					"32|Evap system vapour pressure|Pa|e|-8192|8192", "33|Barometric pressure|kPa|A|0|255",
					"42|Control module voltage|V|V|0|20", "43|Absolute load value|%|Q|0|100",
					"44|Commanded equivalence ratio||L|0|2", "45|Relative throttle position|%|P|0|100",
					"46|Ambient air temperature|°C|T|-40|215", "47|Absolute throttle position B|%|P|0|100",
					"48|Absolute throttle position C|%|P|0|100", "49|Accelerator pedal position D|%|P|0|100",
					"4A|Accelerator pedal position E|%|P|0|100", "4B|Accelerator pedal position F|%|P|0|100",
					"4C|Commanded throttle actuator|%|P|0|100", "4D|Time run with MIL on|min|W|0|65535",
					"4E|Time since codes cleared|min|W|0|65535", "51|Fuel type||s", "52|Ethanol fuel|%|P|0|100",
					"5A|Relative accelerator pedal position|%|P|0|100", "5B|Hybrid battery pack remaining life|%|P|0|100",
					"5C|Engine oil temperature|°C|T|-40|215", "5D|Fuel injection timing|°|j|-210|302",
					"5E|Engine fuel rate|L/h|f|0|3276.75", "E0|Acceleration timing|s|Z|0|30",
					"E1|Acceleration distance|m|Z|0|500", "E2|Engine power|kW|Z|0|300", "E3|Engine torque|Nm|Z|0|600",
					"E4|Fuel economy|L/100km|Z|0|30", "E5|Boost|kPa|Z|-160|240", "E6|Fuel trim B1 3|%|Z|-100|100",
					"E7|Fuel trim B1 4|%|Z|-100|100", "E8|Fuel trim|%|Z|-100|100", "E9|Hybrid battery voltage|V|Z|0|600",
					"EA|Hybrid battery current|A|Z|-300|300", "EB|Hybrid state of charge|%|Z|0|100",
					"EC|Hybrid delta SOC|%|Z|0|100", "ED|Hybrid battery temperature 1|°C|Z|-40|100",
					"EE|Hybrid battery temperature 2|°C|Z|-40|100" };
			for (String r : rows) {
				// The -1 limit keeps empty fields: "01|Monitor status since DTCs cleared||s"
				// becomes a three-column row with an empty unit and formula s.
				String[] c = r.split("\\|", -1);
				// Keyed by the hex id; the stored row drops the id column.
				t.put(Integer.parseInt(c[0], 16), java.util.Arrays.copyOfRange(c, 1, c.length));
			}
			for (int i = 0; i < 8; i++) {
				// Eight sensors in two banks of four: i 5 gives "B2S2" at PIDs 0x19, 0x29 and
				// 0x39.
				String bs = "B" + (i / 4 + 1) + "S" + (i % 4 + 1);
				t.put(0x14 + i, new String[] { "O2 Sensor " + bs + " voltage", "V", "O", "0", "1.275" });
				t.put(0x24 + i, new String[] { "O2 Sensor " + bs + " lambda", "", "L", "0", "2" });
				t.put(0x34 + i, new String[] { "O2 Sensor " + bs + " lambda (current)", "", "L", "0", "2" });
			}
			for (int i = 0; i < 4; i++)
				t.put(0x3C + i, new String[] { "Catalyst temperature B" + (i % 2 + 1) + "S" + (i / 2 + 1), "°C", "C", "-40", "6513.5" });
			// Support rows run from 00 to C0 in steps of 0x20: 0x40 gives "PIDs supported
			// [41-60]".
			for (int i = 0; i <= 0xC0; i += 0x20)
				t.put(i, new String[] { "PIDs supported [" + String.format("%02X-%02X", i + 1, i + 0x20) + "]", "", "H" });
			pid_table = t;
		}
		return pid_table.get(pid);
	}

	private String status_text(int pid, int a) {
		switch (pid) {
			case 0x01:
				// Bit 7 is the warning lamp and the low seven bits are the code count: 0x83 gives
				// "MIL ON, 3 DTC(s)".
				return ((a & 0x80) != 0 ? "MIL ON, " : "MIL OFF, ") + (a & 0x7F) + " DTC(s)";
			case 0x03:
				return bit_names(a, new String[] { "Open loop", "Closed loop", "Open loop (load/decel)", "Open loop (system failure)", "Closed loop (feedback fault)" });
			case 0x12:
				return bit_names(a, new String[] { "Upstream", "Downstream of catalyst", "Outside atmosphere or off", "Pump on for diagnostics" });
			case 0x13:
				return bit_names(a, new String[] { "B1S1", "B1S2", "B1S3", "B1S4", "B2S1", "B2S2", "B2S3", "B2S4" });
			case 0x1D:
				return bit_names(a, new String[] { "B1S1", "B1S2", "B2S1", "B2S2", "B3S1", "B3S2", "B4S1", "B4S2" });
			case 0x1E:
				return (a & 1) != 0 ? "PTO active" : "PTO inactive";
			case 0x1C: {
				String[] std = { "OBD-II (CARB)", "OBD (EPA)", "OBD and OBD-II", "OBD-I", "Not OBD compliant", "EOBD (Europe)",
						"EOBD and OBD-II", "EOBD and OBD", "EOBD, OBD and OBD II", "JOBD (Japan)", "JOBD and OBD II",
						"JOBD and EOBD", "JOBD, EOBD, and OBD II" };
				return a >= 1 && a <= std.length ? std[a - 1] : "Standard " + a;
			}
			default: {
				// Of the status PIDs in the table, only 51 reaches this branch.
				String[] fuel = { "Gasoline", "Methanol", "Ethanol", "Diesel", "LPG", "CNG", "Propane", "Electric" };
				return a >= 1 && a <= fuel.length ? fuel[a - 1] : "Type " + a;
			}
		}
	}

	private static String bit_names(int a, String[] names) {
		StringBuilder sb = new StringBuilder();
		// Bit i names names[i]: 0x02 for PID 03 gives "Closed loop", 0x11 for PID 13 gives "B1S1,
		// B2S1", and no bit set gives "None".
		for (int i = 0; i < names.length; i++)
			if ((a & (1 << i)) != 0)
				sb.append(sb.length() > 0 ? ", " : "").append(names[i]);
		return sb.length() > 0 ? sb.toString() : "None";
	}

	private static String bank_sensor(int i) {
		// Four sensors per bank: 5 gives "Bank 2 - Sensor 2".
		return "Bank " + (i / 4 + 1) + " - Sensor " + (i % 4 + 1);
	}

	private File media_dir(boolean inSD) {
		// With inSD, the external storage root plus g_log_path; otherwise the app's private files
		// folder.
		return inSD ? new File(Environment.getExternalStorageDirectory(), globalVars.g_log_path) : ctx.getFilesDir();
	}

	private void write_file(String fname, String text) throws Exception {
		File dir = media_dir(true);
		dir.mkdirs();
		// An existing file of that name is overwritten, in UTF-8.
		Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, fname)), "UTF-8");
		w.write(text);
		w.close();
	}

	/** A sample row: comma-separated mode 01 replies or "~" cells. */
	private static boolean is_sample_row(String data) {
		String d = data.replace(" ", "");
		if (d.length() == 0)
			return false;
		boolean any = false;
		// "~" cells are allowed, but a row must hold at least one real reply: "410D20,~,410C1AF8"
		// is a sample, while "~,~" and "ATZ" are not.
		for (String c : d.split(",", -1)) {
			if (c.equals(Constants.BAD_DATA_MARKER))
				continue;
			if (!c.startsWith("41") || c.length() < 5)
				return false;
			any = true;
		}
		return any;
	}

	/** A value with at most two decimals and no trailing zeros ("19.88", "1726"); "" for NaN. */
	private static String num(double v) {
		if (Double.isNaN(v) || Double.isInfinite(v))
			return "";
		// Traced: 19.875 gives "19.88" and 1726.0 gives "1726". The infinities left by an empty
		// KML column give "".
		return BigDecimal.valueOf(v).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	private static String xml(String s) {
		// & is replaced first so the entities added after it are not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void placemark(StringBuilder kml, String name, String at) {
		if (at == null)
			return;
		// at is "lon,lat,alt|local time": the coordinates go into the point and the time into the
		// description.
		String[] p = at.split("\\|");
		kml.append("<Placemark><name>").append(xml(name)).append("</name><description>").append(xml(p[1]))
				.append("</description><Point><coordinates>").append(p[0]).append("</coordinates></Point></Placemark>\n");
	}

	/** The PID of a logged cell ("410D20" gives "0D"). */
	private static String cell_pid(String c) {
		// A "~" cell is returned as it is, so its column is named "PID ~".
		return c.length() >= 4 ? c.substring(2, 4) : c;
	}

	/** Header + one line per {time, data, gps} row: time (when with_time), decoded values, GPS. */
	private ArrayList<String[]> sample_table(ArrayList<String[]> rows, boolean with_time) {
		ArrayList<String[]> out = new ArrayList<String[]>();
		boolean gps = false;
		// GPS columns are added when any row has a position; rows without one get three empty
		// cells.
		for (String[] r : rows)
			gps |= r[2] != null && r[2].indexOf("|") != -1;
		for (String[] r : rows) {
			String[] cells = r[1].replace(" ", "").split(",");
			ArrayList<String> line = new ArrayList<String>();
			// The header is built from the first row's cells alone.
			if (out.size() == 0) {
				if (with_time)
					line.add("Time");
				for (String c : cells)
					line.add(get_pid_name(cell_pid(c), true));
				if (gps) {
					line.add("Lat");
					line.add("Lon");
					line.add("Alt");
				}
				out.add(line.toArray(new String[0]));
				line.clear();
			}
			if (with_time)
				line.add(r[0]);
			for (String c : cells)
				line.add(num(get_OBDVal(c)));
			if (gps) {
				String[] g = (r[2] == null ? "" : r[2]).split("\\|", -1);
				for (int i = 0; i < 3; i++)
					line.add(i < g.length ? g[i] : "");
			}
			out.add(line.toArray(new String[0]));
		}
		return out;
	}

	/** Writes a DB log to the SD log folder as ext (.csv, .txt or .xls) named type_stamp (.txt) or type-stamp (type in lowercase; only the .txt form passes manage_logs' plot check): sampled logs up to an end marker, decoded (.txt: raw, in the file log form plotIt reads), others as their text. */
	private String export_db(String logId, String ext) {
		try {
			int id = Integer.parseInt(logId.trim());
			Vector logs = globalVars.sql_h.pull_logs_rows("log_id=" + id);
			if (logs.size() == 0)
				return "-1";
			String[] log = (String[]) logs.get(0);
			// A logs row holds the type at [2] and the start stamp at [4]; a null type is taken as
			// LOG.
			String type = log[2] == null ? "LOG" : log[2].trim();
			ArrayList<String[]> rows = new ArrayList<String[]>();
			// These types hold samples; logs of any other type are exported as their text, one
			// cell per line.
			boolean sampled = type.equals("LOG") || type.equals("FUEL") || type.equals("BOOST") || type.equals("O2");
			for (Object o : globalVars.sql_h.pull_data_log_rows("log_id=" + id + " ORDER BY LINE_NUMBER")) {
				String[] r = (String[]) o;
				String data = r[1] == null ? "" : r[1];
				if (sampled && (data.indexOf("---") != -1 || data.indexOf("***") != -1))
					break;
				if (sampled && !is_sample_row(data))
					continue;
				rows.add(new String[] { gmt_date_str_2_local_date_str(r[3]), data, r[4] });
			}
			// A log with no rows, or a sampled log with no sample rows before its end marker,
			// gives "-1" and writes no file.
			if (rows.size() == 0)
				return "-1";
			ArrayList<String[]> table;
			if (sampled) {
				table = sample_table(rows, true);
			} else {
				table = new ArrayList<String[]>();
				for (String[] r : rows)
					table.add(new String[] { r[1] });
			}
			String stamp = gmt_date_str_2_local_date_str(log[4]);
			// Traced: type "BOOST" gives "boost_" plus the stamp for .txt, and "boost-" plus the
			// stamp for .csv or .xls. In both, spaces become "_" and colons "-".
			String fname = type.toLowerCase(Locale.US).replace(' ', '_') + (ext.equals(".txt") ? "_" : "-") + stamp.replace(' ', '_').replace(':', '-') + ext;
			// The sampled .txt keeps the raw cells, TAB-separated under a "TYPE stamp" line and
			// closed by "---", the same layout export_gol reads.
			if (sampled && ext.equals(".txt")) {
				StringBuilder t = new StringBuilder(type + " " + stamp + "\n");
				for (String[] r : rows)
					t.append(r[1].replace(" ", "").replace(',', '\t')).append("\n");
				write_file(fname, t.append("---\n").toString());
			} else
				write_file(fname, render(table, ext, type));
			return fname;
		} catch (Exception e) {
			Log.e("obd_module", "export_db: " + e);
			return "-1";
		}
	}

	private String export_gol(String logname, String ext) {
		try {
			// The .gol file is read from the SD log folder; its first line is the header and is
			// skipped.
			BufferedReader r = new BufferedReader(new FileReader(new File(media_dir(true), logname)));
			ArrayList<String[]> rows = new ArrayList<String[]>();
			String line = r.readLine(); // header line
			// Reading stops at the "---" line; "***" lines and blank lines are skipped.
			while ((line = r.readLine()) != null && line.indexOf("---") == -1) {
				if (line.indexOf("***") != -1 || line.trim().length() == 0)
					continue;
				// TABs become commas and empty cells go, so sample_table can decode the row; it
				// has no time and no position.
				rows.add(new String[] { "", join(strArrayToArraylist(line.trim().split("\t")), ","), null });
			}
			r.close();
			if (rows.size() == 0)
				return "-1";
			// "run1.gol" gives "run1.csv"; any other name just gets ext appended.
			String fname = (logname.endsWith(".gol") ? logname.substring(0, logname.length() - 4) : logname) + ext;
			write_file(fname, render(sample_table(rows, false), ext, "LOG"));
			return fname;
		} catch (Exception e) {
			Log.e("obd_module", "export_gol: " + e);
			return "-1";
		}
	}

	private static String join(ArrayList<String> items, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.size(); i++)
			sb.append(i > 0 ? sep : "").append(items.get(i));
		return sb.toString();
	}

	/** Table text: CSV (quoted where needed), TAB-separated .txt, or SpreadsheetML 2003 for .xls. */
	private static String render(ArrayList<String[]> table, String ext, String sheet) {
		StringBuilder sb = new StringBuilder();
		if (ext.equals(".xls")) {
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?mso-application progid=\"Excel.Sheet\"?>\n")
					.append("<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n")
					.append("<Worksheet ss:Name=\"").append(xml(sheet)).append("\">\n<Table>\n");
			for (String[] row : table) {
				sb.append("<Row>");
				for (String c : row) {
					// Plain decimals such as "-20" and "19.88" are typed Number; "" and "N/A" stay
					// String.
					boolean number = c.matches("-?\\d+(\\.\\d+)?");
					sb.append("<Cell><Data ss:Type=\"").append(number ? "Number" : "String").append("\">").append(xml(c)).append("</Data></Cell>");
				}
				sb.append("</Row>\n");
			}
			return sb.append("</Table>\n</Worksheet>\n</Workbook>\n").toString();
		}
		String sep = ext.equals(".txt") ? "\t" : ",";
		for (String[] row : table) {
			for (int i = 0; i < row.length; i++) {
				String c = row[i] == null ? "" : row[i];
				// Quoted only when needed, with inner quotes doubled: a"b becomes "a""b".
				if (sep.equals(",") && (c.indexOf(',') != -1 || c.indexOf('"') != -1 || c.indexOf('\n') != -1))
					c = "\"" + c.replace("\"", "\"\"") + "\"";
				sb.append(i > 0 ? sep : "").append(c);
			}
			sb.append("\n");
		}
		return sb.toString();
	}
}
