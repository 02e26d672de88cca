/*
 * Stand-in for the ELM327 v1.5 OBD-II interpreter (a device; host side only), the adapter the app
 * reaches over its Bluetooth serial link. It reads what the app writes to the socket, runs the AT
 * commands, passes OBD requests to the car (sim_car) on CAN 11-bit 500 kbaud, and writes the
 * answers back as the adapter does: echo, SEARCHING..., headers, ISO 15765 frames, NO DATA, ?, and
 * the '>' prompt. AT MA prints the bus frames until any byte comes in, then STOPPED.
 */
package com.NorraDor.elm;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import android.bluetooth.BluetoothSocket;

public class elm327 {
	static final String VERSION = "ELM327 v1.5";
	private static final String[] PROTOCOLS = { "AUTO", "SAE J1850 PWM", "SAE J1850 VPW", "ISO 9141-2",
			"ISO 14230-4 (KWP 5BAUD)", "ISO 14230-4 (KWP FAST)", "ISO 15765-4 (CAN 11/500)", "ISO 15765-4 (CAN 29/500)",
			"ISO 15765-4 (CAN 11/250)", "ISO 15765-4 (CAN 29/250)", "SAE J1939 (CAN 29/250)", "USER1 (CAN 11/125)",
			"USER2 (CAN 11/50)" };
	// the car talks ISO 15765-4, 11-bit IDs at 500 kbaud
	private static final int CAR_PROTOCOL = 6;
	private static final int MONITOR_MS = 50;

	private final sim_car car;
	private volatile boolean plugged = true;

	private boolean echo, headers, linefeeds, spaces;
	private int protocol;			// as set by AT SP: 0 (automatic) to C
	private boolean auto;			// the adapter may search
	private boolean found;			// it has found the car's protocol
	private int cra = -1;			// CAN receive address filter, -1 = none
	private String last = "";		// a bare CR runs the last command again
	private boolean monitoring;
	private StringBuilder line = new StringBuilder();

	public elm327(sim_car car) {
		this.car = car;
		reset();
	}

	private void reset() {
		echo = true;
		headers = false;
		linefeeds = false;
		spaces = true;
		protocol = 0;
		auto = true;
		found = false;
		cra = -1;
		monitoring = false;
	}

	/** Pulls the adapter off the car: its links end as a lost connection. */
	public void shut() {
		plugged = false;
	}

	/** Serves one socket on its own thread, from its connect until it is closed. */
	void serve(final BluetoothSocket socket) {
		final ShadowBluetoothSocket s = Shadow.extract(socket);
		Thread t = new Thread("elm327") {
			public void run() {
				run_link(socket, s.getOutputStreamSink(), s.getInputStreamFeeder());
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private static String socket_state(BluetoothSocket socket) {
		Object shadow = Shadow.extract(socket);
		Object state = ReflectionHelpers.getField(shadow, "state");
		return state.toString();
	}

	private void run_link(BluetoothSocket socket, PipedInputStream from_app, PipedOutputStream to_app) {
		long next_frames = 0;
		try {
			while (plugged) {
				String st = socket_state(socket);
				if (st.equals("CLOSED"))
					break;
				if (!st.equals("CONNECTED")) {
					Thread.sleep(5);
					continue;
				}
				int n = from_app.available();
				if (n > 0) {
					byte[] buf = new byte[n];
					n = from_app.read(buf, 0, n);
					StringBuilder out = new StringBuilder();
					synchronized (this) {
						for (int i = 0; i < n; i++)
							take((char) (buf[i] & 0xFF), out);
					}
					send(to_app, out);
				} else if (monitoring && System.currentTimeMillis() >= next_frames) {
					// Each round prints the car's frames as they stand at that moment, every 50
					// ms, where the real chip prints each frame as it arrives on the bus.
					next_frames = System.currentTimeMillis() + MONITOR_MS;
					send(to_app, monitor_lines());
				} else {
					Thread.sleep(5);
				}
			}
		} catch (Exception e) {
			// the app's end is gone
		}
		try {
			// what the app reads ends here, as on a dropped link
			to_app.close();
		} catch (IOException e) {
		}
	}

	private static void send(PipedOutputStream to_app, CharSequence text) throws IOException {
		if (text.length() == 0)
			return;
		to_app.write(text.toString().getBytes(StandardCharsets.ISO_8859_1));
		to_app.flush();
	}

	/** One byte from the app; whatever the adapter prints goes to out. */
	void take(char c, StringBuilder out) {
		// Unlike the real adapter, bytes that arrive while silent are dropped rather than
		// buffered, so a command sent then is lost even after silent is cleared.
		if (car.silent)
			return;
		if (monitoring) {
			// any byte stops the monitor, and is used up doing so
			monitoring = false;
			out.append("STOPPED").append(eol()).append(eol()).append('>');
			return;
		}
		if (c == '\r') {
			String raw = line.toString();
			line.setLength(0);
			run(raw, out);
		} else if (c >= ' ') {
			line.append(c);
		}
	}

	private String eol() {
		return linefeeds ? "\r\n" : "\r";
	}

	private void run(String raw, StringBuilder out) {
		if (echo)
			out.append(raw).append(eol());
		String cmd = raw.replace(" ", "").toUpperCase(Locale.US);
		if (cmd.length() == 0)
			cmd = last;
		else
			last = cmd;
		List<String> lines = new ArrayList<String>();
		if (cmd.length() == 0) {
			out.append('>');
			return;
		}
		if (cmd.startsWith("AT"))
			at(cmd.substring(2), lines);
		else
			obd(cmd, lines);
		if (monitoring)
			return;
		for (String l : lines)
			out.append(l).append(eol());
		out.append(eol()).append('>');
	}

	private void at(String a, List<String> lines) {
		if (a.equals("Z") || a.equals("WS")) {
			reset();
			lines.add("");
			lines.add(VERSION);
		} else if (a.equals("D")) {
			reset();
			lines.add("OK");
		} else if (a.equals("I")) {
			lines.add(VERSION);
		} else if (a.equals("@1")) {
			lines.add("OBDII to RS232 Interpreter");
		} else if (a.matches("[EHLS][01]")) {
			boolean on = a.charAt(1) == '1';
			switch (a.charAt(0)) {
				case 'E': echo = on; break;
				case 'H': headers = on; break;
				case 'L': linefeeds = on; break;
				default: spaces = on; break;
			}
			lines.add("OK");
		} else if (a.matches("SPA?[0-9A-C]")) {
			protocol = Integer.parseInt(a.substring(a.length() - 1), 16);
			auto = protocol == 0 || a.length() == 4;
			found = false;
			lines.add("OK");
		} else if (a.matches("ST[0-9A-F]{2}")) {
			lines.add("OK");
		} else if (a.equals("DP")) {
			int p = found ? CAR_PROTOCOL : protocol;
			lines.add(p == 0 ? "AUTO" : (auto ? "AUTO, " : "") + PROTOCOLS[p]);
		} else if (a.equals("DPN")) {
			int p = found ? CAR_PROTOCOL : protocol;
			lines.add((auto ? "A" : "") + Integer.toHexString(p).toUpperCase(Locale.US));
		} else if (a.equals("RV")) {
			lines.add(String.format(Locale.US, "%.1fV", car.battery_volts));
		} else if (a.equals("CRA")) {
			cra = -1;
			lines.add("OK");
		} else if (a.matches("CRA[0-7][0-9A-F]{2}")) {
			cra = Integer.parseInt(a.substring(3), 16);
			lines.add("OK");
		} else if (a.equals("MA")) {
			if (auto && car.ignition_on)
				found = true;
			monitoring = true;
		} else {
			// Commands the real ELM327 v1.5 accepts, such as AT SH or AT CAF0, get ? here just as
			// unknown ones do.
			lines.add("?");
		}
	}

	private void obd(String cmd, List<String> lines) {
		if (cmd.length() < 2 || cmd.length() > 16 || cmd.length() % 2 != 0 || !cmd.matches("[0-9A-F]+")) {
			lines.add("?");
			return;
		}
		int[] req = new int[cmd.length() / 2];
		for (int i = 0; i < req.length; i++)
			req[i] = Integer.parseInt(cmd.substring(2 * i, 2 * i + 2), 16);
		if (!found) {
			if (auto) {
				lines.add("SEARCHING...");
				if (!car.ignition_on) {
					lines.add("UNABLE TO CONNECT");
					return;
				}
				found = true;
			} else if (protocol != CAR_PROTOCOL) {
				// a fixed protocol the car does not speak
				lines.add(protocol >= 3 && protocol <= 5 ? "BUS INIT: ...ERROR" : protocol == 8 || protocol >= 10 ? "CAN ERROR" : "NO DATA");
				return;
			} else {
				found = true;
			}
		}
		if (car.replies.containsKey(cmd)) {
			lines.add(car.replies.get(cmd));
			return;
		}
		int n = lines.size();
		for (sim_car.answer a : car.request(req)) {
			if (cra == -1 || cra == a.id)
				frames(a.id, a.data, lines);
		}
		if (lines.size() == n)
			lines.add("NO DATA");
	}

	/** One ECU's answer as ISO 15765-2 frames, the way the adapter prints them. */
	private void frames(int id, byte[] data, List<String> lines) {
		String hdr = String.format("%03X", id);
		int len = data.length;
		if (len <= 7) {
			if (headers)
				lines.add(join(hdr, len, data, 0, len, 7));
			else
				lines.add(join(null, -1, data, 0, len, 0));
			return;
		}
		// first frame: 12-bit length and 6 bytes, then consecutive frames of 7 numbered 1, 2 ...
		if (headers)
			lines.add(join(hdr, 0x10 | (len >> 8), new byte[] { (byte) len }, 0, 1, 0) + sep() + join(null, -1, data, 0, 6, 0));
		else {
			lines.add(String.format("%03X", len));
			lines.add("0:" + sep() + join(null, -1, data, 0, 6, 0));
		}
		int seq = 1;
		for (int at = 6; at < len; at += 7, seq++) {
			int n = Math.min(7, len - at);
			if (headers)
				lines.add(join(hdr, 0x20 | (seq & 0x0F), data, at, n, 7));
			else
				lines.add(Integer.toHexString(seq & 0x0F).toUpperCase(Locale.US) + ":" + sep() + join(null, -1, data, at, n, 7));
		}
	}

	private String sep() {
		return spaces ? " " : "";
	}

	/** header, then the PCI byte (-1: none), then n bytes of data, padded with 00 to pad bytes */
	private String join(String hdr, int pci, byte[] data, int from, int n, int pad) {
		StringBuilder sb = new StringBuilder();
		if (hdr != null)
			sb.append(hdr);
		if (pci >= 0)
			add_byte(sb, pci);
		for (int i = 0; i < Math.max(n, pad); i++)
			add_byte(sb, i < n ? data[from + i] & 0xFF : 0);
		return sb.toString();
	}

	private void add_byte(StringBuilder sb, int b) {
		if (sb.length() > 0)
			sb.append(sep());
		sb.append(String.format("%02X", b));
	}

	/** one round of the bus frames that pass the CRA filter */
	private synchronized String monitor_lines() {
		StringBuilder out = new StringBuilder();
		if (!monitoring)
			return "";
		for (int[] f : car.broadcast()) {
			if (cra != -1 && cra != f[0])
				continue;
			byte[] data = new byte[f.length - 1];
			for (int i = 1; i < f.length; i++)
				data[i - 1] = (byte) f[i];
			out.append(join(headers ? String.format("%03X", f[0]) : null, -1, data, 0, data.length, 0)).append(eol());
		}
		return out.toString();
	}
}
