/*
 * Wraps one SQLite database holding vehicles, log headers (LOGGIES), log data lines, vehicle
 * images and P1 codes. The constructor opens it through the inner OpenHelper, which picks the file
 * name from globalVars.g_curAppVersion and creates or upgrades the schema before any other call
 * runs. Inserts bind their text values and then read last_insert_rowid() on the same connection to
 * return the new key, and most insert failures are shown as a Toast rather than thrown. Read
 * methods append a caller-supplied SQL condition after WHERE and copy each cursor row into String
 * arrays or maps. The image methods scale and PNG-encode a Bitmap into a blob, and decode it back.
 */
package com.NorraDor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Holds the sql calls for the vehicle, log and image tables.
 */

public class sql_piece {
	private static final String VEH_TABLE = "VEHICLES";
	private static final String LOG_TABLE = "LOGGIES";

	/**
	 * Holds many lines per log; rows are tied to a LOGGIES row only by the LOG_ID value, with no
	 * key of their own.
	 */
	private static final String LOG_DATA_TABLE = "LOGGIES_DATA";

	public SQLiteDatabase myDB = null;

	public Context context;
	public SQLiteDatabase db;
	/**
	 * Compiled once in the constructor and reused by insert(), which rebinds parameter 1 on each
	 * call.
	 */
	private SQLiteStatement insertStmt;

	private static final String INSERT = "insert into " + VEH_TABLE + "(name) values (?)";

	/**
	 * Raising this makes SQLiteOpenHelper run onUpgrade on existing files whose stored version is
	 * lower.
	 */
	private static final int DATABASE_VERSION = 4;
	/**
	 * Used as the file name when g_curAppVersion is neither 1 nor 2; non-final because onCreate
	 * reassigns it.
	 */
	private static String DATABASE_NAME = "norrador_lite.db";
	private static Constants _misConstants = Constants.getSingletonObject();;
	private globalVars _misGlobals = globalVars.getSingletonObject();

	public sql_piece(Context context) {
		/* open a db connection */
		this.context = context;
		OpenHelper openHelper = new OpenHelper(this.context);
		// getWritableDatabase creates or upgrades the file here, so onCreate or onUpgrade runs
		// during construction on first use.
		this.db = openHelper.getWritableDatabase();
		// Must follow getWritableDatabase, because compiling the statement needs the VEHICLES
		// table to exist.
		this.insertStmt = this.db.compileStatement(INSERT);

	} /* end sql_piece */

	/* db calls */
	/* vehicle table */
	public int insert_into_veh_tbl(String name, String model_year, String eng_vol) {
		int ret_val = -1;
		try {
			// The three values are bound in the order of the column list, so reordering one side
			// alone shifts data between columns.
			this.db.execSQL("insert into " + VEH_TABLE + " ( NAME , MODEL_YEAR , ENG_VOL  )  " + " values (?,?,?  )", new Object[] { name, model_year, eng_vol });
		} /* end try */
		catch (Exception e) {
			// The catch does not return early, so the id read below after a failure is whatever
			// this connection inserted last.
			Toast.makeText(this.context, "Insert " + VEH_TABLE + " failed check syntax", Toast.LENGTH_LONG).show();
		} /* end catch */
		/* pluck out the last new ID.. */
		Cursor c = this.db.rawQuery("select last_insert_rowid()", null);
		if (c.moveToFirst()) {

			// VEH_ID is an INTEGER PRIMARY KEY, so the rowid read here is the new vehicle's
			// VEH_ID.
			ret_val = Integer.parseInt(c.getString(0));
		} /* end if the cursor moved to a new position */
		c.close();
		return ret_val;

	} /* end insert_into_veh_tbl */

	/* log table */
	public int add_2_LOG_DB(String type, int veh_id, String info) {
		int ret_val = -1;
		try {
			// veh_id is written into the SQL as a number literal; type and info are bound to
			// LOG_TYPE and INFO.
			this.db.execSQL("insert into " + LOG_TABLE + " ( VEH_ID , LOG_TYPE, INFO ) " + " values (" + veh_id + ",?,? )", new Object[] { type, info });
		} /* end try */
		catch (Exception ex) {
			Toast.makeText(this.context, "Insert add_2_LOG_DB:" + ex.getMessage(), Toast.LENGTH_LONG).show();
			// Returns -1 at once, so a caller can tell a failed insert from a real LOG_ID.
			return ret_val;
		} /* end catch */
		/* pluck out the last new ID.. */
		Cursor c = this.db.rawQuery("select last_insert_rowid()", null);
		if (c.moveToFirst()) {

			ret_val = Integer.parseInt(c.getString(0));
		} /* end if the cursor moved to a new position */
		c.close();
		return ret_val;
	} /* end add_2_LOG_DB */

	public int append_2_LOG_DB(String this_data, String GPS_data, int line_no, int log_id) {
		int ret_val = -1;
	    try {
			// log_id and line_no go in as number literals; this_data fills DATA and GPS_data fills
			// DATA2.
			this.db.execSQL("insert into " + LOG_DATA_TABLE + " ( LOG_ID, DATA, LINE_NUMBER , DATA2)  " + " values (" + log_id + ",?,"+line_no+",? ) ", new Object[] { this_data, GPS_data });
		} /* end try */
		catch (Exception ex) {
			Toast.makeText(this.context, "Insert append_2_LOG_DB:" + ex.getMessage(), Toast.LENGTH_LONG).show();
		} /* end catch */
		Cursor c = this.db.rawQuery("select last_insert_rowid()", null);
		if (c.moveToFirst()) {
			// LOGGIES_DATA declares no primary key, so this is SQLite's implicit rowid, not a
			// column value.
			ret_val = Integer.parseInt(c.getString(0));
		} /* end if the cursor moved to a new position */
		c.close();
		return ret_val;
	} /* end append_2_LOG_DB */

	/* Used for banks/payees/or other forms of organizational entity */
	public long insert_bank_bill2(String name, String Info, int Fom_bank_ID , int Is_bank , int Tab_set) {
		// Stays -1 if compiling or inserting throws; otherwise executeInsert supplies the new
		// rowid.
		long ret_val = -1;

		try {

			/* build the query statement. */
			SQLiteStatement stmt = this.db.compileStatement("INSERT INTO " + LOG_TABLE + " (name , Info ,  Fom_bank_ID  , Is_bank, Tab_set)  VALUES(?,?,?,?,?);");
			stmt.bindString(1, name);
			stmt.bindString(2, Info);
			stmt.bindLong(3, Fom_bank_ID);
			stmt.bindLong(4, Is_bank);
			stmt.bindLong(5, Tab_set);
			ret_val = stmt.executeInsert();

		} catch (Exception e) {
			Toast.makeText(this.context, "Insert bank/payee failed check syntax" + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		return ret_val;
	} /* end insert_bank_bill2 */


	/* adds a new transaction to the log data table */
	public long insert_trans2(int acct_ID, String amt, String Due_date, String Trans_date , int repeat , int billType, int Tab_set) {
		// Parameters are bound by position 1 to 7 in the order of the column list, with Trans_date
		// sixth after billType.
		long ret_val = -1;

		try {
			/* build the query statement. */
			SQLiteStatement stmt = this.db.compileStatement("INSERT INTO " + LOG_DATA_TABLE + " (acct_id , amt , Due_date , repeat, billType, Trans_date , Tab_set )  VALUES(?,?,?,?,?,?,?);");
			stmt.bindLong(1, acct_ID);
			stmt.bindString(2, amt);
			stmt.bindString(3, Due_date);
			stmt.bindLong(4, repeat);
			stmt.bindLong(5, billType);
			stmt.bindString(6, Trans_date);
			stmt.bindLong(7, Tab_set);
			ret_val = stmt.executeInsert();
		}  catch (Exception e) {
			Toast.makeText(this.context, "Insert trans failed check syntax", Toast.LENGTH_LONG).show();
		}
		return ret_val;
	} /* end insert_trans2 */


	/* adds a transaction row to the log data table */
	public void insert_trans(int acct_ID, String amt, String Due_date, String Trans_date , int Tab_set) {
		// No try block here, so an SQLException reaches the caller instead of a Toast.
		this.db.execSQL("insert into " + LOG_DATA_TABLE + " ( acct_id, amt , Due_date , Trans_date  , Tab_set )  " + " values (?,?,?,?,? )", new Object[] { acct_ID, amt, Due_date, Trans_date, Tab_set });
	} /* end insert_trans */
	
	
	/* return the count of bank rows in the given tab */
	public int bank_in_tab(int this_tab) {
		// getCount runs the query through, returning the number of rows with Is_bank 1 in that
		// Tab_set.
		Cursor c = this.db.rawQuery("SELECT name,id FROM " + LOG_TABLE + " WHERE Is_bank =1 AND Tab_set = "+Integer.toString(this_tab), null);
		return c.getCount();
	} /* end bank_in_tab */
	
	/* return the count of the number of line items that meet the filter */
	public int rows_with_fiter_acct(String filter){
		// filter is pasted after WHERE as written, so it must be a complete condition such as
		// "Tab_set = 2"; an empty string leaves a bare WHERE and the query fails.
		Cursor c = this.db.rawQuery("SELECT name,id FROM " + LOG_TABLE + " WHERE  "+filter, null);
		return c.getCount();
	} /* end rows_with_fiter_acct */
	
	/* return the count of the number of line items that meet the filter */
	public int rows_with_fiter_trans(String filter){
		Cursor c = this.db.rawQuery("SELECT amt,due_date FROM " + LOG_DATA_TABLE + " WHERE  "+filter, null);
		return c.getCount();
	} /* end rows_with_fiter_trans */	
	
	public boolean do_update_vehicles(String col_name, String col_value, String filter) {
		ContentValues args = new ContentValues();
		args.put(col_name, col_value);
		// True only when exactly one row changed; no match or several matches both give false, and
		// a null filter updates every row.
		return this.db.update(VEH_TABLE, args, filter, null) == 1;
	} /* end do_update_vehicles */

	public void do_update_logs(String col_name, String col_value, String filter) {
		ContentValues args = new ContentValues();
		args.put(col_name, col_value);
		// The count of updated rows is discarded, so callers cannot tell whether anything matched.
		this.db.update(LOG_TABLE, args, filter, null);
	} /* end do_update_logs */

	public long insert(String name) {
		// Only the name column is set; the other vehicle columns stay at their defaults or null.
		this.insertStmt.bindString(1, name);
		return this.insertStmt.executeInsert();
	}

	public void deleteAll() {
		// A null where clause removes every vehicle row.
		this.db.delete(VEH_TABLE, null, null);
	}

	public List<String> selectAll() {
		List<String> list = new ArrayList<String>();
		// Names come back sorted descending; an empty table gives an empty list.
		Cursor cursor = this.db.query(VEH_TABLE, new String[] { "name" }, null, null, null, null, "name desc");
		if (cursor.moveToFirst()) {
			do {
				list.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	public Vector pull_vehs_rows(String filter) {
		String[] cur_rs = null;
		Vector this_rs = new Vector();
		try {
			Cursor cursor = this.db.rawQuery("SELECT * FROM " + VEH_TABLE + " WHERE " + filter + ";", null);

			if (cursor.moveToFirst()) {
				do {
					// Columns are read by position 0 to 5, so the table's column order decides
					// which value lands in each array slot.
					cur_rs = new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5) };
					this_rs.add(cur_rs);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

		} catch (Exception e) {
			// On an error the rows gathered so far are returned, which may be an empty Vector.
			Log.d("sql_piece.java:pull_vehs_rows::", e.getMessage());
		}
		return this_rs;
	} /* end pull_vehs_rows */

	
	/* returns each row as a map of column name to value */
	public ArrayList pull_vehs_rows_n(String filter) {
		HashMap<String, String> cur_rs = null;
		ArrayList this_rs = new ArrayList();
		try {
			Cursor cursor = this.db.rawQuery("SELECT * FROM " + VEH_TABLE + " WHERE " + filter + ";", null);

			if (cursor.moveToFirst()) {
				do {
					// A fresh map per row keeps rows from sharing entries; keys are the column
					// names the cursor reports, such as VEH_ID.
					cur_rs = new HashMap<String, String>();
					cur_rs.put(cursor.getColumnName(0), cursor.getString(0));
					cur_rs.put(cursor.getColumnName(1), cursor.getString(1));
					cur_rs.put(cursor.getColumnName(2), cursor.getString(2));
					cur_rs.put(cursor.getColumnName(3), cursor.getString(3));
					cur_rs.put(cursor.getColumnName(4), cursor.getString(4));
					cur_rs.put(cursor.getColumnName(5), cursor.getString(5));
					this_rs.add(cur_rs);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			Log.d("sql_piece.java:pull_vehs_rows::", e.getMessage());
		}
		return this_rs;
	} /* end pull_vehs_rows_n */
	
	
	public Vector pull_logs_rows(String filter) {
		String[] cur_rs = null;
		Vector this_rs = new Vector();

		// No try block, so a bad filter throws to the caller.
		Cursor cursor = this.db.rawQuery("SELECT * FROM " + LOG_TABLE + " WHERE " + filter + ";", null);
		if (cursor.moveToFirst()) {
			do {
				// Five positional columns, matching LOG_ID, VEH_ID, LOG_TYPE, INFO and time_stamp
				// in the create statement.
				cur_rs = new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4) };
				this_rs.add(cur_rs);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return this_rs;
	} /* end pull_logs_rows */

	public Vector pull_data_log_rows(String filter) {
		String[] cur_rs = null;
		Vector this_rs = new Vector();
		Cursor cursor = this.db.rawQuery("SELECT * FROM " + LOG_DATA_TABLE + " WHERE " + filter + ";", null);
		if (cursor.moveToFirst()) {
			do {
				// Five positional columns, in the create order LOG_ID, DATA, LINE_NUMBER,
				// time_stamp, DATA2.
				cur_rs = new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4) };
				this_rs.add(cur_rs);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return this_rs;
	} /* end pull_data_log_rows */

	public Vector pull_trans_rows(String filter) {
		String[] cur_rs = null;
		Vector this_rs = new Vector();
		// ORDER BY is appended after the filter, so the filter must not carry its own ORDER BY or
		// LIMIT.
		Cursor cursor = this.db.rawQuery("SELECT * FROM " + LOG_DATA_TABLE + " WHERE " + filter + " " + " " + " ORDER BY DUE_DATE ASC;", null);
		if (cursor.moveToFirst()) {
			do {
				cur_rs = new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7) };
				this_rs.add(cur_rs);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return this_rs;
	} /* end pull_trans_rows */

	public int delete_Vehicle_byID(String id) {
		int ret_val = -1;
		try {
			// The id is bound as an argument; 1 is returned whenever no exception occurs, even if
			// no row matched.
			this.db.delete(VEH_TABLE, "veh_id=?", new String[] { id });
			ret_val = 1;
		} catch (Exception e) {
			Toast.makeText(this.context, "Delete vehicle failed :" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
		return ret_val;
	}/* end delete_Vehicle_byID */

	public int delete_LOG_byID(int id) {
		int ret_val = -1;
		try {
			// Data lines are deleted before the header, and a failure here returns -1 before the
			// header is touched.
			this.db.delete(LOG_DATA_TABLE, "LOG_ID" + "=" + Integer.toString(id), null);
			ret_val = 1;
		} catch (Exception e) {
			Toast.makeText(this.context, "delete_LOG_byID failed :1:" + e.getMessage(), Toast.LENGTH_LONG).show();
			return ret_val;
		}
		try {
			this.db.delete(LOG_TABLE, "LOG_ID" + "=" + Integer.toString(id), null);
			ret_val = 1;
		} catch (Exception e) {
			Toast.makeText(this.context, "delete_LOG_byID failed :2:" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
		return ret_val;
	}/* end delete_LOG_byID */

	public List<String> selectAll2() {
		List<String> list = new ArrayList<String>();
		Cursor cursor = this.db.query(LOG_TABLE, new String[] { "id", "name" }, null, null, null, null, "name desc");
		if (cursor.moveToFirst()) {
			do {
				// Only the first requested column, id, is added; name serves just for the sort.
				list.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	} /* end selectAll2 */
	
	
	/**
	 * Owns creation and upgrade of the schema; the outer class only uses the database it returns.
	 */
	private class OpenHelper extends SQLiteOpenHelper {
		OpenHelper(Context context) {
			// the edition's file from the first open on, the same name onCreate records
			super(context, globalVars.g_curAppVersion == 2 ? "norrador_prod.db" : globalVars.g_curAppVersion == 1 ? "norrador_mode6.db" : DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String val_holder;
			// Mirrors the constructor's file-name choice into the static DATABASE_NAME; any other
			// value leaves the default in place.
			if (globalVars.g_curAppVersion == 2) {
				val_holder = "norrador_prod.db";
				DATABASE_NAME = val_holder;
			}
			else if (globalVars.g_curAppVersion == 1){
				DATABASE_NAME = "norrador_mode6.db";
			}

			/*----creating vehicles---*/
			db.execSQL("CREATE TABLE IF NOT EXISTS " + VEH_TABLE + "   (VEH_ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, MODEL_YEAR TEXT, ENG_VOL TEXT, XTRA_INFO TEXT, time_stamp DATETIME Default CURRENT_TIMESTAMP)");
			// IF NOT EXISTS lets onUpgrade call this method again on a populated file without
			// errors or data loss.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + LOG_TABLE + "   (LOG_ID INTEGER PRIMARY KEY AUTOINCREMENT, VEH_ID INTEGER , LOG_TYPE TEXT, INFO TEXT, time_stamp DATETIME Default CURRENT_TIMESTAMP)");
			// LINE_NUMBER orders a log's lines; rows link to LOGGIES only by the LOG_ID value.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + LOG_DATA_TABLE + "  (LOG_ID INTEGER ,  DATA TEXT,  LINE_NUMBER INTEGER, time_stamp DATETIME Default CURRENT_TIMESTAMP, DATA2 TEXT)");

			// Holds one PNG blob in PICY per row, linked to a vehicle by VEH_ID.
			db.execSQL("CREATE TABLE IF NOT EXISTS VEH_IMAGES  (VEH_IMAGE_ID INTEGER PRIMARY KEY AUTOINCREMENT, VEH_ID INTEGER ,IMG_NAME TEXT, PICY BLOB, INFO TEXT, time_stamp DATETIME Default CURRENT_TIMESTAMP)");
			db.execSQL("CREATE TABLE IF NOT EXISTS P1_CODES  (ID INTEGER PRIMARY KEY AUTOINCREMENT, MAKER TEXT , PCODE TEXT, DESCRIPTION TEXT, GRUPO TEXT, time_stamp DATETIME Default CURRENT_TIMESTAMP)");
		} //end onCreate

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("Example", "Upgrading database, this will drop tables and recreate.");
			/*-------------------------------- upgrades as a catch all ---------------------------------------------------*/
			db.execSQL("CREATE TABLE IF NOT EXISTS VEH_IMAGES  (VEH_IMAGE_ID INTEGER PRIMARY KEY AUTOINCREMENT, VEH_ID INTEGER ,IMG_NAME TEXT, PICY BLOB, INFO TEXT, time_stamp DATETIME Default CURRENT_TIMESTAMP)");
			db.execSQL("CREATE TABLE IF NOT EXISTS P1_CODES  (ID INTEGER PRIMARY KEY AUTOINCREMENT, MAKER TEXT , PCODE TEXT, DESCRIPTION TEXT, GRUPO TEXT, time_stamp DATETIME Default CURRENT_TIMESTAMP)");
			try {
				// ALTER fails when the column already exists; the catch logs it so the upgrade
				// still continues to the next step.
				db.execSQL("ALTER TABLE LOGGIES_DATA ADD COLUMN DATA2 TEXT default null ");
	        } catch (SQLException mSQLException) {
	            Log.d("onUpgrade::" , mSQLException.getMessage()); 
	        }
			try {
				db.execSQL("ALTER TABLE VEHICLES ADD COLUMN XTRA_INFO TEXT default NULL ");
	        } catch (SQLException mSQLException) {
	            Log.d("onUpgrade::" , mSQLException.getMessage()); 
	        }
			// Runs last so any base table still missing is created, while existing tables keep
			// their rows.
			onCreate(db);
		}
	} /* end OpenHelper */
	
	
	
	/*handle the blob bitmap.. image*/
	public String do_update_vehicle_image(String this_veh_id, Bitmap this_image, String this_vehImageId ) {
		String ret_val = null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		/* scale down images wider than the thumbnail size */
		if (this_image.getWidth() > (80 * globalVars.g_screen_density)) {
			this_image = Bitmap.createScaledBitmap(this_image, (int) (80 * globalVars.g_screen_density), (int) (80 * globalVars.g_screen_density), false);
		}
		/* compress at full quality */
		this_image.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] avatar = baos.toByteArray();

		try {
			// REPLACE only replaces on a unique-key conflict, and the only unique column,
			// VEH_IMAGE_ID, is not bound, so each call adds a new row.
			SQLiteStatement stmt = this.db.compileStatement("REPLACE INTO VEH_IMAGES "
					+ "  (  VEH_ID , IMG_NAME , PICY )  VALUES(?,?,?);");
			/* lil binding factory */
			stmt.bindLong(1, Integer.parseInt(this_veh_id));
			stmt.bindString(2, "cur_picy");
			/*Drop in the update  block of work*/
			stmt.bindBlob(3, avatar);
			/* or lil wrappup... */
			stmt.executeInsert();
		} catch (Exception e) {
			Toast.makeText(this.context, "Insert trans failed check syntax", Toast.LENGTH_LONG).show();
		}
		// Always null; success or failure is only visible through the Toast.
		return ret_val;
	} /* end do_update_vehicle_image */
	
	public Bitmap pull_veh_image(String filter) {
		Bitmap ret_val = null;
		byte[] image_bytes =null;
		// filter is pasted after WHERE, typically selecting rows by VEH_ID.
		Cursor cursor = this.db.rawQuery("SELECT VEH_ID, PICY from VEH_IMAGES  WHERE " + filter + ";", null);
		if (cursor.moveToFirst()) {
			do {
				image_bytes = cursor.getBlob(1);
		        ByteArrayInputStream inputStream = new ByteArrayInputStream(image_bytes);
		        // Each row overwrites the previous result, so the last row the cursor returns
		        // wins; no rows or undecodable bytes leave null.
		        ret_val = BitmapFactory.decodeStream(inputStream);			} while (cursor.moveToNext());
		}
		cursor.close();
		return ret_val;
	} /* end pull_veh_image */


}/* end sql_piece */
