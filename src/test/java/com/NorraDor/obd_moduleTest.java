/*
 * Checks obd_module's reply parsing, value conversion and log export under Robolectric, feeding it
 * raw adapter replies, hex responses and logs written through sql_piece, and asserting the exact
 * strings it returns. Parsing reads globalVars.g_curProtocolId, conversions read the Units value
 * in NorraDor_settings, and exports read globalVars.sql_h, so each test sets what it needs first.
 * setUp and tearDown save and restore those statics and the default time zone. Exported files are
 * read back from external storage under globalVars.g_log_path.
 */
package com.NorraDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class obd_moduleTest {

	private Context ctx;
	private obd_module toolies;
	/**
	 * Statics that tests change are saved in setUp and put back in tearDown, so one test's
	 * protocol, database or zone never reaches the next.
	 */
	private TimeZone saved_tz;
	private int saved_proto;
	private sql_piece saved_sql;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		toolies = new obd_module(ctx);
		saved_tz = TimeZone.getDefault();
		saved_proto = globalVars.g_curProtocolId;
		saved_sql = globalVars.sql_h;
		// Pinned to UTC so time handling in the exports does not depend on the host's zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(saved_tz);
		globalVars.g_curProtocolId = saved_proto;
		// A test that built its own sql_piece left it in globalVars.sql_h. Its database is closed
		// before the saved handle is restored; otherwise it would stay open across tests.
		if (globalVars.sql_h != saved_sql)
			globalVars.sql_h.db.close();
		globalVars.sql_h = saved_sql;
	}

	/**
	 * Writes the Units value the conversions read: the asserts show 1 gives km/h and °C, and 0
	 * gives mph and °F. commit() writes at once, so the next conversion already sees it.
	 */
	private void units(int u) {
		ctx.getSharedPreferences("NorraDor_settings", 0).edit().putInt("Units", u).commit();
	}

	/**
	 * Flattens each message map to header=value; in list order, so a whole grouped reply is
	 * checked with one string. A missing key prints as null.
	 */
	private String msgs(ArrayList<HashMap<String, String>> list, String key) {
		StringBuilder sb = new StringBuilder();
		for (HashMap<String, String> m : list)
			sb.append(m.get("header")).append("=").append(m.get(key)).append(";");
		return sb.toString();
	}

	/** base_obd's PID scan: a headers-on 01 00 reply from two ECUs gives each ECU's supported PIDs. */
	@Test
	public void pid_scan_reply_gives_each_ecus_mask() {
		// With protocol id 6 the CAN-style reply is split by its 7E8 and 7E9 headers.
		globalVars.g_curProtocolId = 6;
		String reply = "SEARCHING...\r7E8 06 41 00 BE 3F A8 13 00\r7E9 06 41 00 98 18 00 01 00\r\r>";
		ArrayList<HashMap<String, String>> grouped = toolies.pullObdMsgsGrouped(toolies.pullObdMsgs(reply));
		assertEquals("7E8=4100BE3FA813;7E9=410098180001;", msgs(grouped, "pidSet"));
		// The grouped pidSet is |-separated. Joining it back and cutting the 4100 prefix (4 chars)
		// leaves the 32-bit mask for PIDs 01 to 20.
		String mask = toolies.l_pullOBDFromSingleGroupedMsg(new ArrayList<String>(Arrays.asList(grouped.get(0).get("pidSet").split("\\|")))).substring(4);
		assertEquals("BE3FA813", mask);
		List<String> pids = new ArrayList<String>();
		// Each mask bit, counted from the MSB, stands for one PID. B=1011 gives 01, 03, 04; E=1110
		// gives 05, 06, 07; 3=0011 gives 0B, 0C; and so on, up to the last 3=0011, which gives 1F
		// and 20.
		for (int i = 1; i <= 32; i++)
			if (toolies.is_this_code_available(mask, toolies.convertByte2HexStr(i), 0))
				pids.add(toolies.convertByte2HexStr(i));
		assertEquals("[01, 03, 04, 05, 06, 07, 0B, 0C, 0D, 0E, 0F, 10, 11, 13, 15, 1C, 1F, 20]", pids.toString());
		// 7E8 is the first group, so the engine ECU index is 0, and a 7E9 header maps to
		// Transmission.
		assertEquals(0, toolies.findEngineEcuIdx(grouped));
		assertEquals("Transmission", toolies.pull_ECU("7E906410098180001"));
		// grouping again (diags does it on every step) keeps the same sets
		assertEquals(msgs(grouped, "pidSet"), msgs(toolies.pullObdMsgsGrouped(grouped), "pidSet"));
	}

	@Test
	public void replies_in_every_frame_format_give_header_and_body() {
		globalVars.g_curProtocolId = -1;
		// CAN multi-frame (VIN, 20 bytes), cut to the first-frame length
		String vin = "7E81014490201314731\r7E8214A433534343452\r7E82237323532333637\r\r>";
		assertEquals("7E8=4902013147314A43353434345237323532333637;", msgs(toolies.pullObdMsgs(vin), "body"));
		// 29-bit, non-CAN (checksum kept), headers off, CAN-formatted headers off, no data
		assertEquals("18DAF110=4100BE3EB811;", msgs(toolies.pullObdMsgs("18DAF110064100BE3EB811"), "body"));
		assertEquals("486B10=4100BE3EB811B9;", msgs(toolies.pullObdMsgs("48 6B 10 41 00 BE 3E B8 11 B9\r"), "body"));
		assertEquals("=410C1AF8;", msgs(toolies.pullObdMsgs("41 0C 1A F8 \r\r>"), "body"));
		// 00A announces 0x00A = 10 bytes, so the numbered frames are cut to 43 04 01 33 04 20 01
		// 71 01 72 and the zero padding is left out.
		assertEquals("=43040133042001710172;", msgs(toolies.pullObdMsgs("00A\r0:430401330420\r1:01710172000000\r\r>"), "body"));
		// NO DATA, with or without the space, and a bare ? give no messages. An empty list gives
		// engine index -1.
		assertEquals(0, toolies.pullObdMsgs("NODATA\r\r>").size());
		assertEquals(0, toolies.pullObdMsgs("?\r>").size());
		assertEquals(-1, toolies.findEngineEcuIdx(toolies.pullObdMsgs("NO DATA")));
		assertEquals("410C1AF8", toolies.l_pullOBDFromSingleMsg("7E804410C1AF8"));
		assertEquals("4902013147314A43353434345237323532333637",
				toolies.grab_CAN_msg("014\r0:490201314731\r1:4A433534343452\r2:37323532333637\r\r>"));
		// The trailing > prompt and one of the two line ends are dropped.
		assertEquals("12.3V\r", toolies.clean_reply("12.3V\r\r>"));
	}

	/** diags_n's VIN step: CAN gives 4902 + the VIN; non-CAN gives the layout whose checksums it removes at 6, 11, 16, 21, 26. */
	@Test
	public void vin_layout_matches_the_vehicle_info_step() {
		ArrayList<HashMap<String, String>> g = toolies.pullObdMsgsGrouped(toolies.pullObdMsgs(
				"7E81014490201314731\r7E8214A433534343452\r7E82237323532333637\r"));
		// On CAN the result is 4902 followed by the VIN's ASCII bytes. The 01 count byte seen in
		// the raw body is not in it.
		assertEquals("4902" + hex("1G1JC5444R7252367"),
				toolies.l_pullOBDFromSingleGroupedMsg(toolies.strArrayToArraylist(g.get(0).get("pidSet").split("\\|"))));
		// Protocol 2 is read as non-CAN: each line carries 49 02, a sequence byte, four data bytes
		// and a checksum.
		globalVars.g_curProtocolId = 2;
		String reply = "486B10 49 02 01 00000031 01\r486B10 49 02 02 47314A43 02\r486B10 49 02 03 35343434 03\r"
				+ "486B10 49 02 04 52373235 04\r486B10 49 02 05 32333637 05\r";
		g = toolies.pullObdMsgsGrouped(toolies.pullObdMsgs(reply));
		String r = toolies.l_pullOBDFromSingleGroupedMsg(toolies.strArrayToArraylist(g.get(0).get("pidSet").split("\\|")));
		// The result is 4902, then each line's four data bytes and its checksum, so the checksums
		// fall at bytes 6, 11, 16, 21 and 26. Skipping them leaves 4902, three zero pad bytes and
		// the 17 VIN bytes.
		String kept = "";
		for (int k = 0; k < r.length() / 2; k++)
			if (!(k == 6 || k == 11 || k == 16 || k == 21 || k == 26))
				kept += r.substring(k * 2, k * 2 + 2);
		assertEquals("4902000000" + hex("1G1JC5444R7252367"), kept);
	}

	/**
	 * Upper-case two-digit hex of each char, e.g. 1 becomes 31 and G becomes 47.
	 */
	private static String hex(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
			sb.append(String.format("%02X", (int) c));
		return sb.toString();
	}

	@Test
	public void trouble_codes_per_ecu_with_descriptions() {
		globalVars.g_curProtocolId = 6;
		// 7E8's frames hold 43 with count 04 and codes 0133, 0420, 0171, 0172. 7E9 holds one code,
		// 0300. 7EA reports 00 codes and so gets no entry.
		String can = "7E8100A430401330420\r7E82101710172000000\r7E904430103000000\r7EA 02 43 00\r\r>";
		assertEquals("7E8=P0133|P0420|P0171|P0172;7E9=P0300;", msgs(toolies.l_workoutReadCodes(can), "pidSet"));
		assertEquals(0, toolies.l_workoutReadCodes("NODATA").size());
		// In the non-CAN form the codes follow 43 as byte pairs, and the last byte is a checksum.
		// All-zero pairs are skipped, so 486B18 yields only C123, shown as U0123.
		globalVars.g_curProtocolId = 3;
		assertEquals("486B10=P0410|P1201|P0230;486B18=U0123;",
				msgs(toolies.l_workoutReadCodes("486B104304101201023055\r486B1843C12300000000AA\r"), "pidSet"));
		// The top two bits of the first digit pick the letter and the rest stays. 4 = 0100 has 01,
		// giving C0401; 9 = 1001 has 10, giving B1234; F = 1111 has 11, giving U with 3FFF left.
		assertEquals("P0133", toolies.pull_DTC_code("0133"));
		assertEquals("C0401", toolies.pull_DTC_code("4401"));
		assertEquals("B1234", toolies.pull_DTC_code("9234"));
		assertEquals("U3FFF", toolies.pull_DTC_code("FFFF"));
		assertEquals("P0300 Random/Multiple Cylinder Misfire Detected", toolies.get_PCode_description("P0300"));
		// A bare 0300 gets the P prefix too, and an unknown code still starts with the code and a
		// space.
		assertEquals("Random/Multiple Cylinder Misfire Detected", toolies.get_PCode_description("0300").substring(6));
		assertTrue(toolies.get_PCode_description("P1999").startsWith("P1999 "));
		assertEquals("Powertrain - Generic (SAE)", toolies.find_DTC_type("P0300"));
		assertEquals("Powertrain - Manufacturer", toolies.find_DTC_type("P1201"));
		assertEquals("Network - Generic (SAE)", toolies.find_DTC_type("U0123"));
		// Both header forms end in 10, and both map to Engine.
		assertEquals("Engine", toolies.findEcuName("486B10"));
		assertEquals("Engine", toolies.findEcuName("18DAF110"));
	}

	@Test
	public void pid_values_follow_the_units_setting() {
		units(1);
		// 0x1AF8 = 6904, divided by 4, gives 1726 rpm. Spaces in a reply are ignored, so 0x20
		// gives 32 km/h.
		assertEquals("1726 rpm", toolies.translateResponse("410C1AF8"));
		assertEquals("32 km/h", toolies.translateResponse("41 0D 20"));
		// 0x7B = 123, minus 40, gives 83 °C; for PID 14, 0x80 = 128 × 0.005 gives 0.640 V.
		assertEquals("83 °C", toolies.translateResponse("41057B"));
		assertEquals("0.640 V", toolies.translateResponse("411480FF"));
		assertEquals("MIL ON, 2 DTC(s)", toolies.translateResponse("4101820765A0"));
		assertEquals("OBD-II (CARB)", toolies.translateResponse("411C01"));
		// A 7F negative response reads as N/A.
		assertEquals("N/A", toolies.translateResponse("7F0112"));
		// 0x0F = 15, × 100 / 255, gives about 5.88.
		assertEquals(5.88, toolies.get_OBDVal("41110F"), 0.01);
		assertEquals(255.0, toolies.get_PID_min_max("0D", true), 0);
		assertEquals("km/h", toolies.get_units("0d"));
		units(0);
		// With Units 0 the same 32 km/h becomes 19.9 mph and 83 °C becomes 181.4 °F; get_OBDVal
		// keeps more digits (19.88).
		assertEquals("19.9 mph", toolies.translateResponse("410D20"));
		assertEquals("181.4 °F", toolies.translateResponse("41057B"));
		assertEquals(19.88, toolies.get_OBDVal("410D20"), 0.01);
		assertEquals(-40.0, toolies.get_PID_min_max("05", false), 0.01);
		assertEquals(30.0, toolies.get_PID_min_max("E5", true), 0);
		assertEquals("psi", toolies.get_units("E5"));
		// A ~ or NODATA reply gives NaN instead of throwing, and an id that is not a listed PID
		// still gets a max of 100.
		assertTrue(Double.isNaN(toolies.get_OBDVal("~")));
		assertTrue(Double.isNaN(toolies.get_OBDVal("NODATA")));
		assertEquals(100.0, toolies.get_PID_min_max("-15", true), 0);
		assertEquals("Engine RPM", toolies.get_pid_name("0c", false));
	}

	@Test
	public void support_masks_pick_bits_from_the_msb() {
		// BE = 1011 1110 has bit 1 set and bit 2 clear, and the last bit of 11 is PID 20.
		assertTrue(toolies.is_this_code_available("BE3EB811", "01"));
		assertFalse(toolies.is_this_code_available("BE3EB811", "02"));
		assertTrue(toolies.is_this_code_available("BE3EB811", "20"));
		// The third argument picks the block of 0x20 PIDs the mask covers. In block 1, PID 40 is
		// the 32nd bit, the last one of 00000001; in block 0 it lies past the mask.
		assertTrue(toolies.is_this_code_available("00000001", "40", 1));
		assertFalse(toolies.is_this_code_available("00000001", "40", 0));
		// misfire: 06 A0 mask, test IDs A1..B0 in group 5
		assertTrue(toolies.is_this_code_available("7FF80000", "A2", 0xA2 / 0x20));
		assertFalse(toolies.is_this_code_available("7FF80000", "A1", 0xA1 / 0x20));
		// A mask shorter than 8 hex digits gives false.
		assertFalse(toolies.is_this_code_available("BE3E", "01"));
		assertEquals(6, toolies.convertStr2Byte("A6".substring(1)));
		assertEquals(3000, toolies.convertStr2Byte("0BB8"));
		assertEquals("0A", toolies.convertByte2HexStr(10));
	}

	@Test
	public void mode6_results_are_scaled_and_named() {
		// Only the first line is kept.
		String r = toolies.l_grab_CAN_msg("46A20B24000C0000FFFF\r46A20C240003000000FF\r");
		assertEquals("46A20B24000C0000FFFF", r);
		// The bytes are 46 A2 0B 24 000C …: unit 24 with value 0x000C = 12 gives counts.
		assertEquals("12 counts", toolies.CAN_scale_and_units(r.substring(6, 8), r.substring(8, 12), true));
		// For unit 0A, 0x0BB8 = 3000 × 0.122 gives 366 mV. For 0B, 500 × 0.001 gives 0.5, with no
		// units when false. For 16, 800 × 0.1 - 40 gives 40 °C. Unit 81 reads FFFF as signed, so
		// -1.
		assertEquals("366 mV", toolies.CAN_scale_and_units("0A", "0BB8", true));
		assertEquals("0.5", toolies.CAN_scale_and_units("0B", "01F4", false));
		assertEquals("40 °C", toolies.CAN_scale_and_units("16", "0320", true));
		assertEquals("-1", toolies.CAN_scale_and_units("81", "FFFF", false));
		// The same code is looked up as an OBDMID with true and as a test id with false;
		// lower-case 0c matches 0C.
		assertEquals("O2 Sensor Monitor Bank 1 - Sensor 2", toolies.grab_CAN_mode6_OBDMID_TESTID_description("02", true));
		assertEquals("Misfire Cylinder 1 Data", toolies.grab_CAN_mode6_OBDMID_TESTID_description("A2", true));
		assertEquals("EWMA misfire counts (last 10 cycles)", toolies.grab_CAN_mode6_OBDMID_TESTID_description("0B", false));
		assertEquals("Misfire counts (last/current cycle)", toolies.grab_CAN_mode6_OBDMID_TESTID_description("0c", false));
	}

	/**
	 * Builds a fresh sql_piece in globalVars.sql_h, which tearDown closes. It holds three samples
	 * and the --- end marker. Row 1 has ~ for a missing RPM and row 2 has no GPS. Fixed time
	 * stamps replace the stored ones so the file name and interval are known.
	 */
	private int store_log() {
		globalVars.sql_h = new sql_piece(ctx);
		int id = globalVars.sql_h.add_2_LOG_DB("LOG", 1, "3 samples");
		globalVars.sql_h.append_2_LOG_DB("410D20,410C1AF8", "45.1|-93.2|250.0", 0, id);
		globalVars.sql_h.append_2_LOG_DB("410D40,~", "45.2|-93.3|251.0", 1, id);
		globalVars.sql_h.append_2_LOG_DB("410D10,410C0FA0", "", 2, id);
		globalVars.sql_h.append_2_LOG_DB("---", "", 3, id);
		// The marker's 10:01:11 is later than the last sample, so the interval of 00:01:10
		// asserted below shows the marker is not counted.
		String[][] stamps = { { "2013-05-01 10:00:00", "0" }, { "2013-05-01 10:00:05", "1" }, { "2013-05-01 10:01:10", "2" }, { "2013-05-01 10:01:11", "3" } };
		for (String[] s : stamps)
			globalVars.sql_h.db.execSQL("UPDATE LOGGIES_DATA SET time_stamp=? WHERE LOG_ID=? AND LINE_NUMBER=?", new Object[] { s[0], id, s[1] });
		globalVars.sql_h.db.execSQL("UPDATE LOGGIES SET time_stamp=? WHERE LOG_ID=?", new Object[] { "2013-05-01 10:00:00", id });
		return id;
	}

	private String read(String fname) throws Exception {
		return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory() + globalVars.g_log_path, fname).toPath()), "UTF-8");
	}

	@Test
	public void db_log_exports_to_csv_txt_and_kml() throws Exception {
		units(1);
		int id = store_log();
		String fname = toolies.export_fromDB_2_CSV(Integer.toString(id), false);
		// The file name comes from the log's time stamp. Speeds 0x20, 0x40 and 0x10 give 32, 64
		// and 16 km/h, and 0x0FA0 = 4000 / 4 gives 1000 rpm. The ~ and the missing GPS give empty
		// cells.
		assertEquals("log-2013-05-01_10-00-00.csv", fname);
		assertEquals("Time,Vehicle speed (km/h),Engine RPM (rpm),Lat,Lon,Alt\n"
				+ "2013-05-01 10:00:00,32,1726,45.1,-93.2,250.0\n"
				+ "2013-05-01 10:00:05,64,,45.2,-93.3,251.0\n"
				+ "2013-05-01 10:01:10,16,1000,,,\n", read(fname));
		// The text form writes the name and time, then each row with tabs for commas, up to and
		// including the marker.
		assertEquals("LOG 2013-05-01 10:00:00\n410D20\t410C1AF8\n410D40\t~\n410D10\t410C0FA0\n---\n", read(toolies.export_fromDB_2_CSV(Integer.toString(id), true)));
		assertTrue(read(toolies.export_fromDB_2_Excel(Integer.toString(id))).contains("<Cell><Data ss:Type=\"Number\">1726</Data></Cell>"));
		String kml = read(toolies.export_fromDB_2_KML(id));
		// KML coordinates are lon,lat,alt, and only rows with GPS are in the track.
		assertTrue(kml.contains("<coordinates>\n-93.2,45.1,250.0\n-93.3,45.2,251.0\n</coordinates>"));
		assertTrue(kml.contains("<name>Max Vehicle speed (km/h): 64</name><description>2013-05-01 10:00:05</description><Point><coordinates>-93.3,45.2,251.0</coordinates>"));
		assertEquals("3|00:01:10", toolies.get_no_samples_and_interval(id));
		// Raw data shows values with two decimals and N/A for the ~.
		assertTrue(toolies.pull_rawData_fromDB(Integer.toString(id), true).contains("2013-05-01 10:00:05\t64.00\tN/A\t45.2\t-93.3\t251.0\n"));
		// An unknown log id gives -1 from both calls.
		assertEquals("-1", toolies.export_fromDB_2_CSV("9999", false));
		assertEquals("-1", toolies.pull_rawData_fromDB("9999", false));
	}

	@Test
	public void text_log_exports_to_csv_up_to_the_end_marker() throws Exception {
		units(1);
		File dir = new File(Environment.getExternalStorageDirectory() + globalVars.g_log_path);
		dir.mkdirs();
		// A .gol file: a name line, tab-separated rows, the --- marker, then a row that must not
		// be exported.
		Files.write(new File(dir, "log_1.gol").toPath(), "Log run\n410D20\t410C1AF8\n410D40\t~\n---\n410D50\t410C0000\n".getBytes("UTF-8"));
		// The CSV takes the .gol base name, has no time column, and leaves out the row after ---.
		assertEquals("log_1.csv", toolies.export_to_CSV("log_1.gol", false));
		assertEquals("Vehicle speed (km/h),Engine RPM (rpm)\n32,1726\n64,\n", read("log_1.csv"));
	}

	@Test
	public void kml_needs_gps_rows_and_diag_logs_export_as_text() throws Exception {
		globalVars.sql_h = new sql_piece(ctx);
		// A DTC log has text and no GPS, so KML export returns -1, while the text export and raw
		// data give the text back with a final newline.
		int id = globalVars.sql_h.add_2_LOG_DB("DTC", 1, "Code and flags");
		globalVars.sql_h.append_2_LOG_DB("DTC Read on 2013-05-01\nP0300-Random", "", 0, id);
		assertEquals("-1", toolies.export_fromDB_2_KML(id));
		assertEquals("DTC Read on 2013-05-01\nP0300-Random\n", read(toolies.export_fromDB_2_CSV(Integer.toString(id), true)));
		assertEquals("DTC Read on 2013-05-01\nP0300-Random\n", toolies.pull_rawData_fromDB(Integer.toString(id), false));
	}
}
