/*
 * Stand-in for the car behind the ELM327 adapter (a device; host side only): a CAN car, 11-bit IDs at
 * 500 kbaud (ISO 15765-4), with an engine ECU (asked on 7E0, answers from 7E8) and, while
 * second_ecu is set, a transmission ECU (7E1 / 7E9). Its answers are encoded from its state with
 * the SAE J1979 formulas; live values move with the time since the car was made. A hybrid car also
 * broadcasts its battery frames 03B, 3CB and 3CD, which the adapter shows under AT MA.
 */
package com.NorraDor.elm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class sim_car {
	public static final int ENGINE = 0x7E8, TRANS = 0x7E9;

	/** the adapter takes commands and answers nothing at all, not even its prompt (time-out tests) */
	public volatile boolean silent = false;
	/** false: no ECU answers, so the adapter reports NO DATA (or UNABLE TO CONNECT while searching) */
	public volatile boolean ignition_on = true;
	/** the adapter is out of reach: the RFCOMM connect fails */
	public volatile boolean adapter_off = false;
	public volatile boolean second_ecu = true;
	public volatile boolean hybrid = true;
	/** a compression-ignition engine: 01 01 reports the diesel monitors (byte B bit 3) */
	public volatile boolean diesel = false;
	/** no ECU answers mode 07, so the adapter reports NO DATA (as some cars do with no pending codes) */
	public volatile boolean pending_no_data = false;
	/** the transmission answers before the engine (the order on the bus is not fixed) */
	public volatile boolean trans_first = false;

	/** stored codes of the engine ECU (mode 03), pending ones (mode 07), stored codes of the transmission */
	public final List<String> codes = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> pending = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> trans_codes = Collections.synchronizedList(new ArrayList<String>());
	/** misfire counts of the current driving cycle, cylinders 1 to 4 (mode 06 A2..A5, the sum on A1) */
	public final int[] misfires = { 37, 0, 2, 0 };
	/** rich to lean switch time in ms of the sensors B1S1, B1S2, B2S1, B2S2 (mode 06 01, 02, 05, 06) */
	public final int[] o2_switch_ms = { 62, 0, 58, 0 };
	/** false after a clear (04): the non-continuous monitors report incomplete in 01 01 */
	public volatile boolean monitors_complete = true;
	public volatile String vin = "1N0RRAD0R5T000001";
	public volatile double battery_volts = 14.1;
	/** what the adapter prints for a request instead of the ECUs' answers, keyed "0120", e.g. a cut line "7E8 01 41" */
	public final Map<String, String> replies = Collections.synchronizedMap(new HashMap<String, String>());

	private final long t0 = System.nanoTime();
	private final Map<Integer, Double> pinned = Collections.synchronizedMap(new HashMap<Integer, Double>());
	private Map<Integer, Double> freeze = null;
	private String freeze_code = null;

	// mode 01 PIDs each ECU supports, mode 02 PIDs kept in the freeze frame, mode 06 monitor IDs
	private static final int[] ENGINE_PIDS = { 0x01, 0x04, 0x05, 0x0B, 0x0C, 0x0D, 0x0F, 0x10, 0x11, 0x13, 0x14, 0x15,
			0x18, 0x19, 0x1C, 0x1F, 0x21, 0x33, 0x42, 0x46 };
	private static final int[] TRANS_PIDS = { 0x01, 0x0D, 0x1C };
	private static final int[] FREEZE_PIDS = { 0x04, 0x05, 0x0C, 0x0D, 0x0F, 0x11 };
	private static final int[] MIDS = { 0x01, 0x02, 0x05, 0x06, 0xA1, 0xA2, 0xA3, 0xA4, 0xA5 };
	// O2 sensors as PIDs 14..1B count them (bank 1 sensors 1..4, then bank 2): those PID 13 reports
	private static final int O2_MAP = 0x33;

	/** a car with code P0301 stored (freeze frame on it), P0420 pending, both ECUs, hybrid frames */
	public sim_car() {
		store_code("P0301");
		pending.add("P0420");
	}

	/** Stores a code; the first one since the last clear takes the freeze frame. */
	public synchronized void store_code(String code) {
		codes.add(code);
		if (freeze == null) {
			freeze_code = code;
			freeze = new HashMap<Integer, Double>();
			for (int pid : FREEZE_PIDS)
				freeze.put(pid, value(pid));
		}
	}

	/** Holds a mode 01 PID (e.g. 0x0C) at a value in its own units (rpm, km/h, °C, g/s, V ...); NaN lets it move again. */
	public void pin(int pid, double v) {
		if (Double.isNaN(v))
			pinned.remove(pid);
		else
			pinned.put(pid, v);
	}

	/** Clears everything mode 04 clears. */
	public synchronized void clear_codes() {
		codes.clear();
		pending.clear();
		trans_codes.clear();
		freeze = null;
		freeze_code = null;
		Arrays.fill(misfires, 0);
		monitors_complete = false;
	}

	private double secs() {
		return (System.nanoTime() - t0) / 1e9;
	}

	/** The live value of a mode 01 PID in its own units. */
	public double value(int pid) {
		Double p = pinned.get(pid);
		if (p != null)
			return p;
		double t = secs();
		double rpm = pinned.containsKey(0x0C) ? pinned.get(0x0C) : 750 + 900 * (1 - Math.cos(2 * Math.PI * t / 20));
		double load = 20 + 15 * (rpm - 750) / 1800;
		switch (pid) {
			case 0x04: return load;
			case 0x05: return Math.min(90, 20 + 2 * t);
			case 0x0B: return 30 + load;
			case 0x0C: return rpm;
			case 0x0D: return 50 + 40 * Math.sin(2 * Math.PI * t / 30);
			// Intake air stays at 25 °C, as barometric pressure (0x33) stays at 101 kPa and
			// ambient air (0x46) at 18 °C, where a real engine's sensors move.
			case 0x0F: return 25;
			case 0x10: return rpm / 1000 * 4.5;
			case 0x11: return 12 + 0.6 * load;
			case 0x14: case 0x18: return 0.45 + 0.40 * Math.sin(2 * Math.PI * t);		// upstream: switching
			case 0x15: case 0x19: return 0.65 + 0.03 * Math.sin(2 * Math.PI * t / 7);	// downstream: steady
			case 0x1F: return Math.floor(t);
			// This is a fixed 12 km while any code is stored, not a distance that grows with
			// driving as on a real car.
			case 0x21: return codes.isEmpty() ? 0 : 12;
			case 0x33: return 101;
			case 0x42: return battery_volts;
			case 0x46: return 18;
			default: return 0;
		}
	}

	/** One ECU's answer: who sent it and the bytes from the service byte on. */
	public static class answer {
		public final int id;
		public final byte[] data;

		answer(int id, int[] data) {
			this.id = id;
			this.data = new byte[data.length];
			for (int i = 0; i < data.length; i++)
				this.data[i] = (byte) data[i];
		}
	}

	/** The answers to a functional (7DF) request, engine first unless trans_first; none when no ECU has one. */
	public synchronized List<answer> request(int[] req) {
		// Every request is treated as functional (7DF), so this car cannot be asked one ECU alone
		// by a physical request to 7E0 or 7E1 as a real car can.
		List<answer> out = new ArrayList<answer>();
		if (!ignition_on || req.length == 0 || (pending_no_data && req[0] == 0x07))
			return out;
		if (second_ecu && trans_first)
			add(out, TRANS, trans(req));
		add(out, ENGINE, engine(req));
		if (second_ecu && !trans_first)
			add(out, TRANS, trans(req));
		if (req[0] == 0x04 && out.size() > 0)
			clear_codes();
		return out;
	}

	private static void add(List<answer> out, int id, int[] data) {
		if (data != null)
			out.add(new answer(id, data));
	}

	private int[] engine(int[] req) {
		int pid = req.length > 1 ? req[1] : -1;
		switch (req[0]) {
			case 0x01:
				if (pid < 0)
					return null;
				if (pid % 0x20 == 0)
					return mask_reply(0x41, ENGINE_PIDS, pid);
				if (!has(ENGINE_PIDS, pid))
					return null;
				return cat(new int[] { 0x41, pid }, pid == 0x01 ? status(codes, true) : encode(pid, value(pid)));
			case 0x02:
				// PID and frame number; only frame 0 is kept
				if (req.length < 3 || req[2] != 0)
					return null;
				int[] kept = freeze == null ? new int[] { 0x02 } : cat(new int[] { 0x02 }, FREEZE_PIDS);
				if (pid % 0x20 == 0) {
					int[] m = mask_reply(0x42, kept, pid);
					return m == null ? null : new int[] { 0x42, pid, 0x00, m[2], m[3], m[4], m[5] };
				}
				if (pid == 0x02)
					return cat(new int[] { 0x42, 0x02, 0x00 }, freeze_code == null ? new int[] { 0, 0 } : dtc(freeze_code));
				if (freeze == null || !freeze.containsKey(pid))
					return null;
				return cat(new int[] { 0x42, pid, 0x00 }, encode(pid, freeze.get(pid)));
			case 0x03:
				return codes_reply(0x43, codes);
			case 0x04:
				return new int[] { 0x44 };
			case 0x06:
				if (pid < 0)
					return null;
				if (pid % 0x20 == 0)
					return mask_reply(0x46, MIDS, pid);
				return mode6(pid);
			case 0x07:
				return codes_reply(0x47, pending);
			case 0x09:
				if (pid == 0x00)
					return mask_reply(0x49, new int[] { 0x02 }, 0);
				if (pid == 0x02) {
					int[] r = new int[20];
					r[0] = 0x49;
					r[1] = 0x02;
					r[2] = 0x01;
					for (int i = 0; i < 17; i++)
						r[3 + i] = vin.charAt(i);
					return r;
				}
				return null;
			default:
				return null;
		}
	}

	private int[] trans(int[] req) {
		int pid = req.length > 1 ? req[1] : -1;
		switch (req[0]) {
			case 0x01:
				if (pid < 0)
					return null;
				if (pid % 0x20 == 0)
					return mask_reply(0x41, TRANS_PIDS, pid);
				if (!has(TRANS_PIDS, pid))
					return null;
				return cat(new int[] { 0x41, pid }, pid == 0x01 ? status(trans_codes, false) : encode(pid, value(pid)));
			case 0x03:
				return codes_reply(0x43, trans_codes);
			case 0x04:
				return new int[] { 0x44 };
			case 0x07:
				return new int[] { 0x47, 0x00 };
			default:
				return null;
		}
	}

	/** PID 01: MIL and code count; the engine reports its ignition type (spark unless diesel) and its monitors. */
	private int[] status(List<String> stored, boolean engine) {
		int a = (stored.isEmpty() ? 0 : 0x80) | Math.min(stored.size(), 0x7F);
		if (!engine)
			return new int[] { a, 0, 0, 0 };
		// B: misfire, fuel system and components supported (continuous: complete); C: catalyst,
		// evap, O2 sensor and O2 heater supported; D: the same bits while incomplete
		return new int[] { a, diesel ? 0x0F : 0x07, 0x65, monitors_complete ? 0x00 : 0x65 };
	}

	/** The data bytes of a mode 01 / 02 PID from a value in its own units (SAE J1979). */
	private int[] encode(int pid, double v) {
		switch (pid) {
			case 0x04: case 0x11: return new int[] { b(v * 255 / 100) };
			case 0x05: case 0x0F: case 0x46: return new int[] { b(v + 40) };
			case 0x0B: case 0x0D: case 0x33: return new int[] { b(v) };
			case 0x0C: return w(v * 4);
			case 0x10: return w(v * 100);
			case 0x13: return new int[] { O2_MAP };
			case 0x14: case 0x15: case 0x18: case 0x19:
				// voltage at 0.005 V a bit; the upstream sensors trim fuel (128 = 0 %), the others do not
				int trim = (pid == 0x14 || pid == 0x18) ? 128 + (int) Math.round(3 * Math.sin(secs())) : 0xFF;
				return new int[] { b(v / 0.005), trim };
			case 0x1C: return new int[] { 0x01 };
			case 0x1F: case 0x21: return w(v);
			case 0x42: return w(v * 1000);
			default: return new int[] { 0 };
		}
	}

	/** mode 06 results of one monitor: MID TID UASID value min max, one block a test */
	private int[] mode6(int mid) {
		List<int[]> tests = new ArrayList<int[]>();
		if (mid == 0x01 || mid == 0x05) {
			int s = mid == 0x01 ? 0 : 2;
			tests.add(new int[] { 0x05, 0x10, o2_switch_ms[s], 0, 100 });			// rich to lean switch time, ms
			tests.add(new int[] { 0x07, 0x0A, mv(0.05), 0, mv(0.30) });				// minimum sensor voltage
			tests.add(new int[] { 0x08, 0x0A, mv(0.85), mv(0.60), mv(1.10) });		// maximum sensor voltage
		} else if (mid == 0x02 || mid == 0x06) {
			tests.add(new int[] { 0x07, 0x0A, mv(0.62), 0, mv(0.70) });
			tests.add(new int[] { 0x08, 0x0A, mv(0.68), mv(0.50), mv(1.10) });
		} else if (mid >= 0xA1 && mid <= 0xA5) {
			int n = 0;
			if (mid == 0xA1)
				for (int m : misfires)
					n += m;
			else
				n = misfires[mid - 0xA2];
			tests.add(new int[] { 0x0B, 0x24, n, 0, 0xFFFF });	// misfires, last ten cycles (EWMA)
			tests.add(new int[] { 0x0C, 0x24, n, 0, 0xFFFF });	// misfires, this cycle
		} else {
			return null;
		}
		int[] r = { 0x46 };
		for (int[] t : tests)
			r = cat(r, new int[] { mid, t[0], t[1], t[2] >> 8, t[2] & 0xFF, t[3] >> 8, t[3] & 0xFF, t[4] >> 8, t[4] & 0xFF });
		return r;
	}

	private static int mv(double volts) {
		return (int) Math.round(volts / 0.000122);
	}

	/**
	 * A support mask: service byte, the asked PID and 32 bits for the next 32 IDs; the last bit is
	 * set while any higher ID is supported. Nothing comes back for a group past the last ID.
	 */
	private static int[] mask_reply(int service, int[] ids, int base) {
		TreeSet<Integer> set = new TreeSet<Integer>();
		for (int id : ids)
			set.add(id);
		if (base > 0 && set.ceiling(base + 1) == null)
			return null;
		long bits = 0;
		for (int i = 1; i <= 32; i++) {
			int id = base + i;
			boolean on = i == 32 ? set.ceiling(id) != null : set.contains(id);
			if (on)
				bits |= 1L << (32 - i);
		}
		return new int[] { service, base, (int) (bits >> 24) & 0xFF, (int) (bits >> 16) & 0xFF, (int) (bits >> 8) & 0xFF, (int) bits & 0xFF };
	}

	private static int[] codes_reply(int service, List<String> list) {
		int[] r = { service, list.size() };
		synchronized (list) {
			for (String c : list)
				r = cat(r, dtc(c));
		}
		return r;
	}

	/** "P0301" as two bytes: system in the top two bits, then the digits */
	static int[] dtc(String code) {
		int sys = "PCBU".indexOf(Character.toUpperCase(code.charAt(0)));
		int rest = Integer.parseInt(code.substring(1), 16);
		int v = (sys << 14) | rest;
		return new int[] { v >> 8, v & 0xFF };
	}

	/** The hybrid battery frames on the bus now: {id, data bytes ...} each, checksum last. */
	public List<int[]> broadcast() {
		List<int[]> out = new ArrayList<int[]>();
		if (!hybrid || !ignition_on)
			return out;
		double t = secs();
		double amps = 5 + 15 * Math.sin(2 * Math.PI * t / 10);
		double volts = 215 - 0.3 * amps;
		double soc = 58 + 3 * Math.sin(2 * Math.PI * t / 60);
		int cur = (int) Math.round(amps * 10) & 0xFFF;
		int v = (int) Math.round(volts);
		int a = (int) Math.round(amps);
		out.add(frame(0x03B, new int[] { cur >> 8, cur & 0xFF, v >> 8, v & 0xFF }));
		// discharge and charge limits (kW), delta SOC and SOC at 0.5 %, two battery temperatures (°C)
		out.add(frame(0x3CB, new int[] { 21, 25, b(3.0 * 2), b(soc * 2), 31, 32 }));
		// battery current (A, signed) and pack voltage (V)
		out.add(frame(0x3CD, new int[] { (a >> 8) & 0xFF, a & 0xFF, v >> 8, v & 0xFF }));
		return out;
	}

	private static int[] frame(int id, int[] data) {
		int sum = (id >> 8) + (id & 0xFF) + data.length + 1;
		for (int d : data)
			sum += d;
		int[] f = new int[data.length + 2];
		f[0] = id;
		System.arraycopy(data, 0, f, 1, data.length);
		f[f.length - 1] = sum & 0xFF;
		return f;
	}

	private static boolean has(int[] ids, int id) {
		for (int i : ids)
			if (i == id)
				return true;
		return false;
	}

	private static int b(double v) {
		return Math.max(0, Math.min(255, (int) Math.round(v)));
	}

	private static int[] w(double v) {
		int x = Math.max(0, Math.min(0xFFFF, (int) Math.round(v)));
		return new int[] { x >> 8, x & 0xFF };
	}

	private static int[] cat(int[] a, int[] b) {
		int[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
