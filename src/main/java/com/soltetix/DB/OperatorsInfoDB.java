/*
 * Keeps a SQLite table of mobile operators, each row holding a display name, a USSD code and an
 * APN, and seeds it when the table is first created. A caller builds the object with a Context,
 * calls open, then reads, inserts, updates or deletes rows by _id, and finally calls close.
 */
package com.soltetix.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvolio.lib.R;

public class OperatorsInfoDB {
	
	private final Context context;

	private static final String DB_NAME = "opertaors_info_db";
	private static final String DB_TABLE = "operators_info_table";
	private static final int DB_VERSION = 1;
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name"; 
	public static final String COLUMN_USSD = "ussd";
	public static final String COLUMN_APN = "apn";
	
	/**
	 * Both stay null until open runs; getData, Update, Insert and Delete all use db, so open must
	 * come first.
	 */
	private DBHelper dbHelper;
	private SQLiteDatabase db;
	
	private static final String DB_CREATE =
			"create table " + DB_TABLE + "(" +
					COLUMN_ID + " integer primary key autoincrement, " +
					COLUMN_NAME + " text, " +
					COLUMN_USSD + " text, " +
					COLUMN_APN + " text" +
                ");";

	public OperatorsInfoDB(Context context) {
		this.context = context;
	}
	
	public void open(){
		dbHelper = new DBHelper(context, DB_NAME, null, DB_VERSION);
		db = dbHelper.getWritableDatabase();
	}
	
	public void close(){
		if(dbHelper!=null)
			dbHelper.close();
	}
	
	/**
	 * selection is a raw WHERE clause with no bound arguments, and null returns every row; the
	 * caller must close the returned cursor.
	 */
	public Cursor getData(String selection) {
		return db.query(DB_TABLE, null, selection, null, null, null, null);
	}
	
	public void Update(long id, String name, String ussd, String apn){
		
		ContentValues cv = new ContentValues();
		
		cv.put(OperatorsInfoDB.COLUMN_NAME, name);
		cv.put(OperatorsInfoDB.COLUMN_USSD, ussd);
		cv.put(OperatorsInfoDB.COLUMN_APN, apn);
		
    	db.update(OperatorsInfoDB.DB_TABLE, cv, OperatorsInfoDB.COLUMN_ID + "=" + String.valueOf(id), null);
    }
    
    public void Insert(String name, String ussd, String apn){
    	
    	ContentValues cv = new ContentValues();
		
		cv.put(OperatorsInfoDB.COLUMN_NAME, name);
		cv.put(OperatorsInfoDB.COLUMN_USSD, ussd);
		cv.put(OperatorsInfoDB.COLUMN_APN, apn);
		
    	db.insert(OperatorsInfoDB.DB_TABLE, null, cv);
    }
    
    public void Delete(long id){
    	db.delete(OperatorsInfoDB.DB_TABLE, OperatorsInfoDB.COLUMN_ID + " = " + id, null);
    }
    
	private class DBHelper extends SQLiteOpenHelper{

		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
	
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB_CREATE);
			// Names come from the resource array and pair by index with the USSD code and APN
			// below, so the resource's entry order must follow these two ten-entry arrays and it
			// may hold at most ten names.
			String[] name = context.getResources().getStringArray(R.array.operators);
			String[] ussd = {"", "*100#", "*102#", "*100#", "*102#", "*105#", "*100#", "*101*1#", "*100*11#", "*102#"};
			String[] apn = {"", "internet.mts.ru", "internet.beeline.ru", "internet", "internet.usi.ru", "internet.tele2.ru", "internet.smarts.ru", "internet.etk.ru", "inet.bwc.ru", "inet.ycc.ru"};
			// One ContentValues is reused; each pass overwrites all three keys before inserting,
			// so no value carries over from the previous row.
			ContentValues cv = new ContentValues();
	
			for(int i = 0; i < name.length; i++) {
				cv.put(OperatorsInfoDB.COLUMN_NAME, name[i]);
				cv.put(OperatorsInfoDB.COLUMN_USSD, ussd[i]);
				cv.put(OperatorsInfoDB.COLUMN_APN, apn[i]);
				db.insert(OperatorsInfoDB.DB_TABLE, null, cv);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

}
