/*
 * Keeps the app's device list, an SMS command log, extra integers per log row and three lookup
 * tables (modes, settings, gprs) in one SQLite database; the lookup tables map a mode number and a
 * device model to string keys. The constructor first fills the static MODE_ strings and then opens
 * the database, which makes the nested helper create or upgrade the schema and seed the lookup
 * tables from those strings. After that, callers add, change and delete devices through compiled
 * statements, and add log rows and update their status; a status change also signals the
 * activity's notification task.
 */
package com.soltetix.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.dorvolio.SolteTixActivity;

import java.util.ArrayList;
import java.util.List;

public class SolteTixDB{
	
	public static final String MODE_TABLE_NAME = "modes";
	public static final String GPRS_TABLE_NAME = "gprs";
	public static final String SETTINGS_TABLE_NAME = "settings";
	public static final String TABLE_NAME = "devices";
	public static final String LOG_TABLE_NAME = "smslog";
	public static final String SMSLOG_EXTRA_TABLE_NAME = "smslog_extra";
	private static final String DATABASE_NAME = "soltetix_data";
	private static final int DATABASE_VERSION = 43;

	public static final String DEVICE_COLUMN_ID = "_id";
	public static final String DEVICE_COLUMN_NUMBER = "num";
	public static final String DEVICE_COLUMN_PASS = "pass";
	public static final String DEVICE_COLUMN_IMEI = "imei";
	public static final String DEVICE_COLUMN_OPER = "oper";
	
	public static final String LOG_COMMAND = "command";
	public static final String LOG_DATE = "date";
	public static final String LOG_STATUS = "status";
	public static final String LOG_NAME = "name";
	public static final String LOG_TYPE = "type";
	public static final String LOG_ID = "_id";
	public static final String LOG_DEVICE_ID = "device_id";
	
	/**
	 * Codes stored in the smslog status column: send results and inbox use negative values, and 0
	 * means no status.
	 */
	public static final int LOG_STATUS_SEND_FAILED = -1;
	public static final int LOG_STATUS_SEND_SUCCSESS = -2;
	public static final int LOG_STATUS_INBOX = -3;
	public static final int LOG_STATUS_SEND_SUCCSESS_ANSWER = -4;
	public static final int LOG_STATUS_SEND_FAILED_GSM = -5;
	public static final int LOG_STATUS_SEND_SUCCSESS_GSM = -6;
	public static final int LOG_STATUS_SEND_SUCCSESS_ANSWER_GSM = -7;
	public static final int LOG_STATUS_NONE = 0;
	
	public static final int LOG_TYPE_GSM=0;
	public static final int LOG_TYPE_INTERNET=1;
	
	public static final String SMSLOG_EXTRA_COLUMN_ID = "_id";
	public static final String SMSLOG_EXTRA_COLUMN_SMSLOG_ID = "smslog_id";
	public static final String SMSLOG_EXTRA_COLUMN_ACTION_STRING_INDEX = "action_string_index";

	public static final int SE = 6;
	public static final int SE_PLUS = 7;
	public static final int TERMO = 10;
	
	/**
	 * иммо режимы
	 */
	public static final int MODE_METKA = 100;
	public static final int MODE_IMMO = 101;
	
	/**
	 * настройки предпусковок
	 */
	public static final int SET_WEBASTO_MARK = 102;
	public static final int SET_OWNER_NUM = 103;
	public static final int SET_SMS_LANGUAGE = 104;
	public static final int SET_DEVICE_PASS = 105;
	public static final int SET_DEVICE_TIME = 106;
	public static final int SET_WEBASTO_TIME = 107;
	public static final int SET_WARM_SALON = 108;
	public static final int SET_WARM_MODE = 109;
	public static final int SET_TIMER = 110;
	public static final int REQUEST_POS = 111;

	private static class OpenHelper extends SQLiteOpenHelper{


		/**
		 * Each row links one smslog _id to one integer; several rows may share the same smslog_id.
		 */
		private static final String CREATE_SMS_LOG_EXTRA = "CREATE TABLE "+SMSLOG_EXTRA_TABLE_NAME+"("+
		SMSLOG_EXTRA_COLUMN_ID+" integer primary key autoincrement,"+
		SMSLOG_EXTRA_COLUMN_SMSLOG_ID+" integer,"+
		SMSLOG_EXTRA_COLUMN_ACTION_STRING_INDEX+" integer)";

		/**
		 * Id counter shared by every seeded row across modes, settings and gprs. It starts at -1
		 * so the first id is 0, and each SolteTixDB builds a fresh helper, so every seeding run
		 * numbers its rows from 0 again.
		 */
		private int mode_id=-1;

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

		}

		private String getModeID(){
			mode_id++;
			return String.valueOf(this.mode_id);


		}
		/**
		 * Inserts one row per listed model, all sharing mode, name and description, each with the
		 * next counter id. mode is written into the SQL unquoted as a number, while name and
		 * description are wrapped in single quotes as text. Example: mode "1", name "db_34" and
		 * models 0, 1, 3 give three rows with consecutive ids and model values 0, 1 and 3.
		 */
		private void insertHelper(SQLiteDatabase db,String table, String mode,String name, String description, int ...models){
			for (int model: models){
				db.execSQL("insert into "+table+"(_id,mode,model,name,description) values ("+getModeID()+","+mode+","+String.valueOf(model)+",'"+name+"','"+description+"')");
			}
		}

		private void insertModeHelper(SQLiteDatabase db,String mode, String name, String description, int ...models){
			insertHelper(db,MODE_TABLE_NAME, mode, name, description, models);
		}

		/**
		 * Same as the String overload; the int mode is first turned into its decimal string.
		 */
		private void insertModeHelper(SQLiteDatabase db,int mode, String name, String description, int ...models){
			insertHelper(db,MODE_TABLE_NAME, String.valueOf(mode), name, description, models);
		}

		private void insertSettingsHelper(SQLiteDatabase db,String mode,String name, int ...models){
			insertHelper(db,SETTINGS_TABLE_NAME, mode, name, "", models);
		}

		private void insertSettingsHelper(SQLiteDatabase db,int mode,String name, int ...models){
			insertHelper(db,SETTINGS_TABLE_NAME, String.valueOf(mode), name, "", models);
		}

		private void insertGPRSHelper(SQLiteDatabase db,String mode,String name, int ...models){
			insertHelper(db,GPRS_TABLE_NAME, mode, name, "", models);
		}
		/**
		 * Runs only when the database has no schema yet: creates all six tables, then seeds the
		 * three lookup tables, while devices and smslog start empty.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {


			db.execSQL(CREATE_SMS_LOG_EXTRA);

			// _id here has no autoincrement; insert computes the next id itself.
			db.execSQL("CREATE TABLE devices(_id INTEGER PRIMARY KEY, " + "name STRING,pass STRING,num STRING,oper INTEGER, " +
					"model INTEGER," + "imei STRING, comment STRING)");

			db.execSQL("CREATE TABLE modes(_id INTEGER PRIMARY KEY, " + "mode INTEGER, " +
					"model INTEGER," + "name STRING, description STRING)");

			db.execSQL("CREATE TABLE settings(_id INTEGER PRIMARY KEY, " + "mode INTEGER," +
					" " +"model INTEGER," +
					"name STRING, description STRING)");

			db.execSQL("CREATE TABLE gprs(_id INTEGER PRIMARY KEY, " + "mode INTEGER," +
					" " +"model INTEGER," +
					"name STRING, description STRING)");

			db.execSQL("CREATE TABLE smslog(_id INTEGER PRIMARY KEY autoincrement, " +
					"device_id INTEGER, " +
					"type INTEGER, " +
					"name STRING, " +
					"status INTEGER, " +
					"date INTEGER, " +
					"command STRING)");

			initDB(db);

		}

		/**
		 * Seeds gprs, settings and modes. It reads the static MODE_ strings, so those must be set
		 * before it runs, as the constructor does.
		 */
		private void initDB(SQLiteDatabase db){


			//настройки GPRS
			insertGPRSHelper(db,"0","db_33",0,1,3,4,5,6,7,8,9,10);
			insertGPRSHelper(db,"1","db_34",0,1,3);
			insertGPRSHelper(db,"1","db_41",4,5,6,7,8,9);
			insertGPRSHelper(db,"2","db_35",3,4,6,7,8,9);
			insertGPRSHelper(db,"3","db_35",0,1);
			insertGPRSHelper(db,"4","db_36",0,1);
			insertGPRSHelper(db,"5","db_36",3,4,6,7,8,9);	
			insertGPRSHelper(db,"6","db_37",3,4,6,7,8,9);			
			insertGPRSHelper(db,"7","db_37",0,1);
			insertGPRSHelper(db,"8","db_38",3,4,5,6,7,8,9,10);

			//настройки мода
			insertSettingsHelper(db,"0","db_19",new int[] {0,1,2,3,4,5,6,7,8,9});
			insertSettingsHelper(db,"1","db_20",new int[] {0,1,2});
			insertSettingsHelper(db,"10","db_20",new int[] {3,4,5,6,7,8,9,10});
			insertSettingsHelper(db,"2","db_21",new int[] {2,3,4,5,6,7,8,9});	
			insertSettingsHelper(db,"4","db_22",new int[] {2});
			insertSettingsHelper(db,"5","db_23",new int[] {0,1,2,3,4,5,6,7,8,9,10});
			insertSettingsHelper(db,"6","db_24",new int[] {0,1,2,3,4,5,6,7,8,9,10});
			// MODE_SET_SETUP4 holds "12" here, set in the SolteTixDB constructor.
			insertSettingsHelper(db,MODE_SET_SETUP4,"db_25",new int[] {3,4,5,6,7,8,9});
			insertSettingsHelper(db,"11","db_26",new int[] {2,3,4,5,6,7,8,9});
			insertSettingsHelper(db,"16","db_27",new int[] {3,4,5,6,7,8,9});
			insertSettingsHelper(db,"13","db_29",new int[] {3,4,5,6,7,8,9});
			insertSettingsHelper(db,"14","db_30",new int[] {3,4,5,6,7,8,9});
			insertSettingsHelper(db,"15","db_31",new int[] {3,4,5,6,7,8,9});
			insertSettingsHelper(db,"9","db_32",new int[] {2});


			//иммо настройки
			insertSettingsHelper(db,MODE_METKA,"string252",new int[] {8});
			insertSettingsHelper(db,MODE_IMMO,"string257",new int[] {9});

			//настройки сигнализации
			insertModeHelper(db,MODE_COORDINAT,"db_1","db_2",new int[] {0,1,2,3,4,5,6,7,8,9});
			insertModeHelper(db,"1","db_3","db_4",new int[] {0,1});
			insertModeHelper(db,"2","db_5","db_6",new int[] {0,1,3,4,5,6,7,8,9});
			insertModeHelper(db,"3","db_7","db_8",new int[] {1});
			insertModeHelper(db,MODE_ACCSELEROMETR,"db_9","db_10",new int[] {3,4,5,6,7,8,9});
			insertModeHelper(db,"4","db_11","db_12",new int[] {2,3,4,5,6,7,8,9});
			insertModeHelper(db,"5","db_11","db_12",new int[] {0,1});
			insertModeHelper(db,MODE_TIMER,"db_13","db_14",new int[] {2,3,4,5,6,7,8,9});
			insertModeHelper(db,MODE_EDIT_TIMER1,"db_39","db_40",new int[] {3,5});
			insertModeHelper(db,"10","db_15","db_16",new int[] {0,1});
			insertModeHelper(db,"13","db_15","db_16",new int[] {3,4,7,8,9});
			insertModeHelper(db,"12","db_17","db_18",new int[] {0,1});
			
			//ils настройки
			insertSettingsHelper(db,SET_WEBASTO_MARK,"string272",new int[] {10});
			insertSettingsHelper(db,SET_OWNER_NUM,"string273",new int[] {10});
			insertSettingsHelper(db,SET_SMS_LANGUAGE,"string274",new int[] {10});
			insertSettingsHelper(db,SET_DEVICE_TIME,"db_21",new int[] {10});
			insertSettingsHelper(db,SET_TIMER,"string303",new int[] {10});
			insertSettingsHelper(db,SET_WEBASTO_TIME,"string275",new int[] {10});
			// Settings mode 11 already has rows for models 2 to 9; this adds model 10 with a
			// different name key, so a lookup needs both mode and model.
			insertSettingsHelper(db,"11","db_32",new int[] {10});
			insertSettingsHelper(db,SET_WARM_SALON,"string276",new int[] {10});

			// These modes rows for model 10 use the 1xx constants as mode numbers and an empty
			// description.
			insertModeHelper(db,SET_WARM_MODE,"string284","",new int[] {10});
			insertModeHelper(db,REQUEST_POS,"string304","",new int[] {10});



		}



		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if(oldVersion<36 ){
				ContentValues cv=new ContentValues();
				// Each device model is shifted up by five, working from 5 down to 0 so that no row
				// is shifted twice. Example: at i=5 model 5 becomes 10, and at i=0 model 0 becomes
				// 5, which is not visited again; in ascending order 0 would turn into 5 and then
				// into 10.
				for (int i=5;i>=0;i--){
					cv.clear();					
					cv.put("model",i+5);
					db.update(TABLE_NAME, cv, "model = " + String.valueOf(i), null);
				}
			}

			// Only the lookup tables are wiped and reseeded; device and log rows keep their data.
			// Because the helper was just built, the counter restarts and the reseeded ids begin
			// at 0.
			if(oldVersion<43){
				db.execSQL("DELETE FROM gprs");
				db.execSQL("DELETE FROM modes");
				db.execSQL("DELETE FROM settings");
				initDB(db);

			}

		}

		

	}

	public static final String УСТАНОВКА_ВРЕМЕНИ_НА_УСТРОЙСТВЕ = "db_21";
	public static final String УСТАНОВИТЬ_ТОЧНОЕ_ВРЕМЯ_ПО_GPS = "db_27";
	/**
	 * Reused by insert and update: each call compiles a new statement into this field and closes
	 * it after executing.
	 */
	private SQLiteStatement insertStmt;
	/**
	 * With insert or replace, a row that has the same _id is overwritten rather than rejected.
	 */
	private static final String INSERT = "insert or replace into " + TABLE_NAME + "(_id,name,pass,num,oper,model,imei,comment) values (?,?,?,?,?,?,?,?)";
	/**
	 * Static and not final; the SolteTixDB constructor sets them before the helper seeds the
	 * tables.
	 */
	private static String MODE_COORDINAT="";
	private static String MODE_TIMER="";
	private static String MODE_EDIT_TIMER1="";
	private static String MODE_ACCSELEROMETR="";
	private static String MODE_SET_SETUP4="";
	private OpenHelper openHelper;
	public SQLiteDatabase db;
	

	public void close() {
		if(openHelper!=null)
			openHelper.close();
	}

	/**
	 * Adds one smslog_extra row linking the integer to logId; repeated calls for the same logId
	 * add more rows, and stringOperations returns them together.
	 */
	public void storeOperationCount(long logId,Integer count){
		ContentValues cv = new ContentValues();
		cv.put(SMSLOG_EXTRA_COLUMN_SMSLOG_ID, logId);
		cv.put(SMSLOG_EXTRA_COLUMN_ACTION_STRING_INDEX, count);
		db.insert(SMSLOG_EXTRA_TABLE_NAME, null, cv);

	}

	/**
	 * Returns every integer stored for logId in the order the cursor yields them, or an empty list
	 * if there are none.
	 */
	public List<Integer> stringOperations(int logId){
		List<Integer> result = new ArrayList<Integer>();
		Cursor operations = db.query(
				SMSLOG_EXTRA_TABLE_NAME, 
				null, 
				SMSLOG_EXTRA_COLUMN_SMSLOG_ID+" = "+String.valueOf(logId), 
				null, 
				null, 
				null, 
				null);
		while(operations.moveToNext()){
			result.add(operations.getInt(operations.getColumnIndex(SMSLOG_EXTRA_COLUMN_ACTION_STRING_INDEX)));
		}
		operations.close();
		return result;
	}

	/**
	 * These must be set before getWritableDatabase, because that call may run onCreate or
	 * onUpgrade, which seed rows from them.
	 */
	public SolteTixDB(Context context) {
		MODE_COORDINAT=String.valueOf(0);
		MODE_TIMER=String.valueOf(6);
		MODE_EDIT_TIMER1 = String.valueOf(9);
		MODE_ACCSELEROMETR=String.valueOf(11);
		MODE_SET_SETUP4 = String.valueOf(12);
		openHelper = new OpenHelper(context);
		this.db = openHelper.getWritableDatabase();
	}	

	// привязка строкового параметра, null записывается как NULL
	private void bindText(int index, String value){
		if(value==null)
			insertStmt.bindNull(index);
		else
			insertStmt.bindString(index, value);
	}

	/**
	 * The new _id is the _id of the last row the cursor returns, plus one; on an empty table i
	 * stays 0, so the first device gets 1. Example: if the last row has _id 4, the device is
	 * stored with _id 5. Returns the row id from executeInsert.
	 */
	public long insert(String name, String pass, String num, int oper, int model, String imei, String comment) {
		int i = 0;
		Cursor c = db.query(TABLE_NAME, new String[] {DEVICE_COLUMN_ID }, null,
				null, null, null, null);
		if (c != null && c.moveToLast())
			i = c.getInt(0);
		c.close();
		
		i++;
		insertStmt = db.compileStatement(INSERT);
		insertStmt.bindLong(1, i);
		bindText(2, name);
		bindText(3, pass);
		bindText(4, num);
		insertStmt.bindLong(5, oper);
		insertStmt.bindLong(6, model);
		bindText(7, imei);
		bindText(8, comment);
		long id = insertStmt.executeInsert();
		insertStmt.close();
		return id;
	}
	/**
	 * num must not be null, since replaceAll is called on it. Example: "+7900,1" loses every
	 * character and is looked up, while "12a" keeps "a" and returns false; an empty string also
	 * passes the check.
	 */
	public boolean isNumberPresent(String num){
		boolean fRet=false;
		// Only strings made up solely of digits, '+' and ',' are looked up, and the value is
		// bound as an argument; anything else returns false.
		if (num.replaceAll("[0-9,+]", "").length()<=0){
			Cursor c = db.query(TABLE_NAME, null, DEVICE_COLUMN_NUMBER+" = ?", new String[]{num}, null, null, null);
			fRet= c.getCount()!=0;
			c.close();
		}
		return fRet;
	}
	/**
	 * Values are bound in placeholder order, with index last for the WHERE clause; strings go
	 * through bindText so that a null is stored as NULL.
	 */
	public void update(int index, String name, String pass, String num,	int oper, int model, String imei, String comment) {
		String sqlString = "update " + TABLE_NAME
				+ " set name=?,pass=?,num=?,oper=?,model=?,imei=?,comment=?"
				+ "  where _id=?";
		insertStmt = db.compileStatement(sqlString);
		bindText(1, name);
		bindText(2, pass);
		bindText(3, num);
		insertStmt.bindLong(4, oper);
		insertStmt.bindLong(5, model);
		bindText(6, imei);
		bindText(7, comment);
		insertStmt.bindLong(8, index);
		insertStmt.executeInsert();
		insertStmt.close();
	}

	/**
	 * Removes the device row and every smslog row whose device_id matches.
	 */
	public void deleteDevice(int device){
		db.delete(TABLE_NAME, DEVICE_COLUMN_ID +"="+String.valueOf(device), null);
		db.delete(LOG_TABLE_NAME, LOG_DEVICE_ID +"="+String.valueOf(device), null);
	}

	/**
	 * Sets status on the log row whose _id is log_id, then calls the activity's static
	 * notification task. Any exception from that call, including a null task, is caught and
	 * printed, so the stored status stays in place.
	 */
	public void update_log_status(int status,long log_id){
		ContentValues cv=new ContentValues();
		cv.put(LOG_STATUS, status);		
		db.update(LOG_TABLE_NAME, cv, LOG_ID+"="+String.valueOf(log_id), null);

		try{
			SolteTixActivity.notificationTask.ActivateHandlers();
		}catch (Exception e){e.printStackTrace();}
	}	

	/**
	 * Returns the new row id, or -1 if the insert fails.
	 */
	public long insert_log(int device_id, int type, String name, long date, String command, int status){
		ContentValues ins=new ContentValues();
		ins.put(LOG_DEVICE_ID, device_id);
		ins.put(LOG_TYPE, type);
		ins.put(LOG_NAME, name);
		ins.put(LOG_DATE, date);
		ins.put(LOG_COMMAND, command);
		ins.put(LOG_STATUS, status);
		return db.insert(LOG_TABLE_NAME, null, ins);	
	}
	
}
