/*
 * Keeps an SQLite table of text-matching rules. Each row holds a key (a device name or a regular
 * expression), a count, a pattern string and an action number that is an OperationType ordinal.
 * The nested helper creates the table and seeds it from a fixed list when the database file is
 * first made. It wipes and reseeds the rows whenever DB_VERSION rises. Callers build the object
 * with a Context and must call open() before any query or write. They read rows through getData
 * with a raw where clause, change them by _id with Insert, Update and Delete, and call close()
 * when finished.
 */
package com.soltetix.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public class ParserDB {
	// БД
    private static final String DB_NAME = "parse_db";
    /**
     * Raising this number makes the helper run onUpgrade on the next open(). That call deletes
     * every row, including ones added or edited through Insert and Update, and writes the seed
     * list again.
     */
    private static final int DB_VERSION = 7;
    private static final String DB_TABLE = "parse_table";
    
    // Поля
    public static final String COLUMN_ID = BaseColumns._ID;
    /**
     * Holds either a plain device name or a regular expression, depending on the row.
     */
    public static final String COLUMN_KEY = "key";
    /**
     * In many seeded rows this equals the number of capture groups in the key. For example, the
     * date row has six groups and count 6. Rows such as the "Password|PASS:" one have three groups
     * but count 2, so readers should not assume the two always agree.
     */
    public static final String COLUMN_COUNT = "count";
    /**
     * Seeded rows put either an empty string or a short name such as db_42 here.
     */
    public static final String COLUMN_PATTERN = "pattern";
    /**
     * Stored as the ordinal of OperationType, so OperationType.parseInt turns it back into the
     * constant.
     */
    public static final String COLUMN_ACTION = "action";
    
    /**
     * Columns the seed rows or Insert leave out fall back to '' for text and 0 for integers. _id
     * is assigned by SQLite in increasing order.
     */
    private static final String DB_CREATE = "create table " + DB_TABLE + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +            
            COLUMN_KEY + " text default '', " +
            COLUMN_COUNT + " integer default 0, " +
            COLUMN_PATTERN + " text default '', " +
            COLUMN_ACTION + " integer default 0" +
            ");"; 
    
    /**
     * Kept only so that open() can build the helper later.
     */
    private Context context;

    private DBHelper dbHelper;
    /**
     * Stays null until open() runs, so calling getData, Update, Insert or Delete first throws a
     * NullPointerException.
     */
    private SQLiteDatabase db;
    
    public ParserDB (Context _context) {
        context = _context;
    }

    /**
     * Each call builds a fresh helper. getWritableDatabase creates the file and runs onCreate if
     * it does not exist yet, or runs onUpgrade if the stored version is lower than DB_VERSION.
     */
    public void open() {
        dbHelper = new DBHelper(context, DB_NAME, null, DB_VERSION);
        db = dbHelper.getWritableDatabase();
    }

    public void close() {
        // The null check lets close() be called even when open() never ran. Closing the helper
        // also closes the database it handed out.
        if (dbHelper != null) dbHelper.close();
    }

    /**
     * The where text is passed straight in as the selection with no arguments. A null where
     * returns every row with all columns. No orderBy is given, so the query asks for no sort
     * order.
     */
    public Cursor getData (String where) {
    	return db.query(DB_TABLE, null, where, null, null, null, null);
    }
    
    /**
     * Overwrites all four data columns of the row whose _id equals id. If no row has that id,
     * nothing changes, and the affected-row count from update is discarded.
     */
    public void Update (long id, String key, int count, String pattern, int action){
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_KEY, key);
        cv.put(COLUMN_COUNT, count);
        cv.put(COLUMN_PATTERN, pattern);
        cv.put(COLUMN_ACTION, action);
        // The id is a long, so the string built here is always a plain number such as "_id=12".
        db.update(DB_TABLE, cv, COLUMN_ID + "=" + String.valueOf(id), null);
    }
    
    /**
     * The new row gets the next autoincrement _id. The row id returned by insert, or -1 on
     * failure, is discarded, so callers cannot tell whether the row was written.
     */
    public void Insert (String key, int count, String pattern, int action){
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_KEY, key);
        cv.put(COLUMN_COUNT, count);
        cv.put(COLUMN_PATTERN, pattern);
        cv.put(COLUMN_ACTION, action);
        db.insert(DB_TABLE, null, cv);
    }
    
    public void Delete (long id){
        // Deleting an id that does not exist removes nothing and raises no error.
        db.delete(DB_TABLE, COLUMN_ID + " = " + id, null);
    }
    
	/**
	 * The action column stores ordinal(), so the position of each constant is part of the stored
	 * data. Inserting or reordering constants changes what existing rows mean, while appending at
	 * the end keeps them intact.
	 */
	public enum OperationType {
		NONE,
		PHONE_CHANGE,			// Смена телефона
		PASSWORD_CHANGE,		// Смена пароля
		DATE_CHANGE,			// Изменение даты
		ALARM_CHANGE,			// "Будильник установлен"
		SENSOR_MESSAGE,			// Сообщение от датчика
		MODE_CHANGE,			// "Новый режим сохранен"
		MODE_CHANGE_GSW,		// "Новый режим сохранен. Ждите смс несколько минут"
		ASK_POSITION,			// Запрос позиции
		LBS_DATA,				// Данные LBS
		GPS_DATA,				// Данные GPS
		WEB_BROWSE,				// Просмотр веб
		SET_IMEI,				// IMEI устройства
		GPRS_STATUS,
		GPRS_STATUS_2,
		SETUP,
		ERROR,
		BLACK_BOX,
		SENSOR,
		MODE_TRANSLATE,
		MODE_WORK_TRANSLATE,
		MODE_TIMER_TRANSLATE,
		GPRS_MESSAGE,
		CHANNEL_TRANSLATE,
		EXTERNAL_POW,
		FLASH,
		IMMO,
		METKA,
		PHONE,
		TERMO_ALARM;
		
		/**
		 * Indexes values() directly, so an index below 0 or at or above the constant count throws
		 * ArrayIndexOutOfBoundsException. For example, 0 gives NONE and 1 gives PHONE_CHANGE.
		 */
		public static OperationType parseInt (int index){
			return OperationType.values()[index];
		}
		/**
		 * Returns the ordinal as text, for example "7" for ASK_POSITION, so the seed list can hold
		 * it in a String array next to the other fields.
		 */
		public String index (){
			return String.valueOf(ordinal());
		}
	};
    
    /**
     * An inner class rather than a static nested one, so it reads the outer class's table name and
     * statement constants and needs a ParserDB instance to exist.
     */
    private class DBHelper extends SQLiteOpenHelper {

    	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }
        
        /**
         * Runs once, when getWritableDatabase finds no database file. The table must exist before
         * fillDB inserts into it, which is why the create statement runs first.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DB_CREATE);
        	fillDB (db);
        }
        
        /**
         * Builds an ordered list of {key, count, pattern, action} arrays and inserts them in list
         * order. The first rule in the list therefore gets the lowest _id.
         */
        private void fillDB (SQLiteDatabase db){
            List<String[]> data = new ArrayList<String[]>();
            
            // The first five rows are plain device names with count 0, an empty pattern and action
            // NONE, unlike the regex rows that follow.
            data.add(new String[] {"SolteTix Mayak", "0", "", OperationType.NONE.index()});

            data.add(new String[] {"SolteTix \u0415-Mayak", "0", "", OperationType.NONE.index()});

            data.add(new String[] {"АвтоФон Е-Маяк", "0", "", OperationType.NONE.index()});

            data.add(new String[] {"АвтоФон GL-Маяк", "0", "", OperationType.NONE.index()});

            data.add(new String[] {"SolteTix GL-Mayak", "0", "", OperationType.NONE.index()});

            // The dots are unescaped, so each one matches any character, and the date and time are
            // separated by exactly two spaces. For example, "12.05.21  14:03:09" yields six
            // groups: 12, 05, 21, 14, 03 and 09.
            data.add(new String[] {
                    "([0-9]+).([0-9]+).([0-9]+)  ([0-9]+):([0-9]+):([0-9]+)",
                    "6", "",
                    OperationType.NONE.index() });

            // The space after # is optional, so both "смс#5" and "смс# 5" match, and group 1 is
            // the digits.
            data.add(new String[] {
				"смс# ?([0-9]+)",
                    "1", "db_42",
                    OperationType.NONE.index() });

            data.add(new String[] {
				"sms# ?([0-9]+)",
                    "1", "db_42",
                    OperationType.NONE.index() });

			data.add(new String[] {
				"Режим: (спящий|онлайн)",
                    "1", "",
                    OperationType.NONE.index() });

            // Both this row and the Russian row above capture a single mode word, but only this
            // one carries MODE_TRANSLATE.
            data.add(new String[] {
				"Mode: ?(sleep|online)",
				"1",
				"",
				OperationType.MODE_TRANSLATE.index()});

            data.add(new String[] {
				"GPS ([0-9]+)/([0-9]+)s",
                    "2", "db_43",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "Спутн: ([0-9]+) за ([0-9]+)с",
                    "2", "db_43",
                    OperationType.NONE.index() });

            data.add(new String[] {
				"Sat: ([0-9]+) at ([0-9]+)s",
                    "2", "db_43",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "GPS Спутники: ([0-9]+) за ([0-9]+)с",
                    "2", "db_43",
                    OperationType.NONE.index() });

            data.add(new String[] {
				"GPS satellites: ([0-9]+) at ([0-9]+)s.",
                    "2", "db_43",
                    OperationType.NONE.index() });

            // This row and the next three all carry PHONE_CHANGE and db_44 and capture the number
            // as group 1. In the two forms with "\\+" the plus sign is required and stays outside
            // the group.
            data.add(new String[] {
				"New phone write to sim card ([0-9]+)",
                    "1", "db_44",
                    OperationType.PHONE_CHANGE.index() });

            data.add(new String[] { "Номер *\\+?([0-9]*) записан.?",
                    "1", "db_44",
                    OperationType.PHONE_CHANGE.index() });

            data.add(new String[] { "Phone \\+([0-9]+) is set", "1", "db_44",
                    OperationType.PHONE_CHANGE.index() });

			data.add(new String[] { "[Phone+,0-9,\\:]{2,5} ?\\+([0-9]+) accepted", "1", "db_44",
                    OperationType.PHONE_CHANGE.index() });

            data.add(new String[] {
                    "New password: ([0-9]+)",
                    "1", "db_45",
                    OperationType.PASSWORD_CHANGE.index() });

            data.add(new String[] {
                    "Пароль ([0-9]+) записан.?",
                    "1", "db_45",
                    OperationType.PASSWORD_CHANGE.index() });

            data.add(new String[] {
                    "Password ([0-9]+) is set.",
                    "1", "db_45",
                    OperationType.PASSWORD_CHANGE.index() });

			// The pattern has three groups (the keyword, the digits and the optional " accepted"),
			// while count is 2, so the password digits sit in group 2.
			data.add(new String[] {
				"(Password|PASS:) ?([0-9]+)( accepted)?",
				"2",
				"",
				OperationType.PASSWORD_CHANGE.index() });
            
            data.add(new String[] {
                    "Дата и время установлены(.?)",
                    "1", "",
                    OperationType.DATE_CHANGE.index() });

            data.add(new String[] {
                "Date and time set(.?)",
                "1", "db_46",
                OperationType.DATE_CHANGE.index() });

			// The greedy ".*" takes everything after "Mode=" to the end of the input as group 1.
			data.add(new String[] {
					"Mode=(.*)",
					"1", "",
					OperationType.MODE_WORK_TRANSLATE.index() });



            data.add(new String[] {
                    "Будильник установлен(.?)",
                    "1", "db_47",
                    OperationType.ALARM_CHANGE.index() });

            data.add(new String[] {
                "Alarm clock is set(.?)",
                "1", "db_47",
                OperationType.ALARM_CHANGE.index() });

			data.add(new String[] {
                	"Alarm clock set(.?)",
                    "1", "db_47",
                    OperationType.ALARM_CHANGE.index() });

            // The first group is T1 or T2, and the second takes the rest of the text.
            data.add(new String[] { "(T1|T2):(.*)", "2",
                    "",
                    OperationType.MODE_TIMER_TRANSLATE.index() });

			data.add(new String[] {
				"Move sensor: (off|on)",
				"1",
				"",
				OperationType.NONE.index() });

			data.add(new String[] {
					"Датчик=([0-9])/([0-9]) ?",
					"2", "",
					OperationType.SENSOR_MESSAGE.index() });

			data.add(new String[] {
                	"Sensor=([0-9])/([0-9])",
                	"2", "",
                	OperationType.SENSOR_MESSAGE.index() });

			// With "([0-9]+)*" the number group can match zero times. For "GPRS to server: off",
			// group 1 is "off" and group 2 does not take part.
			data.add(new String[] {
					"GPRS to server: (off|on) ?([0-9]+)*",
					"2", "",
					OperationType.GPRS_MESSAGE.index() });

            data.add(new String[] {
                    "Bat=([0-9]+)%",
                    "1", "db_48",
                    OperationType.NONE.index() });

            // Parentheses around the percent are escaped, so they are literal text. For example,
            // "Батарея: 3,9в (80%)" gives group 1 "3,9" and group 2 "80".
            data.add(new String[] {
                    "Батарея: ([0-9,.]+)в \\(([0-9]+)%\\)",
                    "2", "db_49",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "Battery: ([0-9,.]+)v \\(([0-9]+)%\\)",
                    "2", "db_49",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "Бат:([0-9,.]+)в\\(([0-9]+)%\\)",
                    "2", "db_49",
                    OperationType.NONE.index() });

			data.add(new String[] {
				"Bat: ?([0-9,.,\\,]+) ?[v|V] ?\\(([0-9]+)%\\)",
				"2", "db_49",
				OperationType.NONE.index() });

            // These five temperature rows all share db_50 and capture the signed number as group
            // 1, in the different spellings the device text can take.
            data.add(new String[] {
                    "t=([\\+,-,0-9]+)С",
                    "1", "db_50",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "Темп.: ([\\+,-,0-9]+)С",
                    "1", "db_50",
                    OperationType.NONE.index() });

			data.add(new String[] { "Temp.: ([\\+,-,0-9]+) ?°?[С|C]", "1", "db_50",
					OperationType.NONE.index() });

            data.add(new String[] {
                    "[Т]:([\\+,-,0-9]+)С",
                    "1", "db_50",
                    OperationType.NONE.index() });

			data.add(new String[] {
				"[Т|T]:([\\+,-,0-9]+)(С|C)",
                	"1", "db_50",
                	OperationType.NONE.index() });

            data.add(new String[] {
                    "New mode saved(.?)",
                    "1", "",
                    OperationType.MODE_CHANGE.index() });

            data.add(new String[] {
                    "New mode saved. Wait sms few minutes(.?)",
                    "1", "",
                    OperationType.MODE_CHANGE_GSW.index() });

            data.add(new String[] {
                    "Команда принята.  Ждите ответа в течение нескольких минут(.?)",
                    "1", "",
                    OperationType.ASK_POSITION.index() });

            data.add(new String[] {
                    "Command (OK). Wait sms few time",
                    "1", "db_51",
                    OperationType.ASK_POSITION.index() });

            data.add(new String[] {
                    "Error command(!?)",
                    "1", "db_52",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "Неправильный формат смс-команды(.?)",
                    "1", "db_52",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "Incorrect sms command(.?)",
                    "1", "db_52",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "GSM -([0-9]+)dB",
                    "1", "db_53",
                    OperationType.NONE.index() });

            // This row and the next both carry LBS_DATA. The first takes one NAME=hex pair, and
            // the second takes a name followed by up to four optional hex fields, which gives five
            // groups in total.
            data.add(new String[] {
                    " ?(MCC|MNC|CID|LAC)=([0-9a-fA-F]+)",
                    "2", "",
                    OperationType.LBS_DATA.index() });

			data.add(new String[] {
				" ?(MCC|MNC|CID|LAC): ?([0-9a-fA-F]+)* ?([0-9a-fA-F]+)* ?([0-9a-fA-F]+)* ?([0-9a-fA-F]+)*",
				"5", "",
				OperationType.LBS_DATA.index() });

			// Each two-digit pair is its own group. For example, "GMT 120521 14:03" gives 12, 05,
			// 21, 14 and 03.
			data.add(new String[] {
				"GMT ([0-9][0-9])([0-9][0-9])([0-9][0-9]) ([0-9][0-9]):([0-9][0-9])",
				"5", "",
				OperationType.NONE.index() });

            // The ^ anchors the match at the start of the input. For example, "N55,75 37,61" gives
            // groups "N", "55,75" and "37,61". The next row does the same for a leading E.
            data.add(new String[] {
                    "^(N)([0-9,.]+) ?([0-9,.]+)",
                    "3", "",
                    OperationType.GPS_DATA.index() });

            data.add(new String[] {
                    "^(E)([0-9,.]+) ?([0-9,.]+)",
                    "3", "",
                    OperationType.GPS_DATA.index() });

            data.add(new String[] {
                    "Accur:([0-9]+)m",
                    "1", "db_54",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "Точность:([0-9]+)м",
                    "1", "",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "Speed: ([0-9]+) km/h, ?([0-9]+)",
                    "2", "db_55",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "Скорость: ([0-9]+)км/ч",
                    "1", "",
                    OperationType.NONE.index() });

            // "[km/h|км/ч]+" is a character class repeated one or more times rather than a choice
            // between two words, so any run of those letters, slash or bar after the number
            // satisfies it.
            data.add(new String[] {
                    "Speed: ?([0-9]+) ?[km/h|км/ч]+",
                    "1", "db_56",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "Курс: ([0-9]+) гр.",
                    "1", "db_57",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "Course: ([0-9]+)",
                    "1", "db_57",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "(http://m.maps.yandex.ru/.*)",
                    "1", "",
                    OperationType.WEB_BROWSE.index() });

            data.add(new String[] {
                    "(http://.*)",
                    "1", "",
                    OperationType.WEB_BROWSE.index() });

            data.add(new String[] {
                    "(No GPS data)",
                    "1", "db_58",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "(Warning: low power bat!)",
                    "1", "db_59",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "(Внимание! Низкий заряд батареи!)",
                    "1", "",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "(Alarm! Move on!)",
                    "1", "db_60",
                    OperationType.NONE.index() });

			// The Russian sensor alarm row carries NONE, while its English counterpart below
			// carries SENSOR.
			data.add(new String[] {
					"Тревога! Сенсор: (падение|движение|переворот|удар|авария)",
					"1", "",
					OperationType.NONE.index() });

			data.add(new String[] {
					"Alarm! Sensor: (drop|turn on|shock|crash)",
					"1", "",
					OperationType.SENSOR.index() });

			data.add(new String[] {
					"(Тревога! Нажата SOS кнопка)",
					"1", "",
					OperationType.NONE.index() });

			data.add(new String[] {
                    "(Alarm! SOS button pressed)",
                    "1", "db_61",
                    OperationType.NONE.index() });

            // The | splits the whole expression. The text matches either "Channel on Ns", with the
            // seconds in group 1, or just "unlimit" in group 2, with group 1 left empty.
            data.add(new String[] {
                    "Channel on ([0-9]+)s|(unlimit)",
                    "1", "",
                    OperationType.CHANNEL_TRANSLATE.index() });

            data.add(new String[] {
                    "(Выходной канал включен.)",
                    "1", "",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "(Output channel is on.)",
                    "1", "db_62",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "(Channel off)",
                    "1", "db_63",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "(Выходной канал выключен.)",
                    "1", "",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "(Output channel is off.)",
                    "1", "db_63",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "IMEI: ?([0-9]+)",
                    "1", "",
                    OperationType.SET_IMEI.index() });

            data.add(new String[] {
                    "Timer ([0-9]+)s",
                    "1", "db_64",
                    OperationType.NONE.index() });

            data.add(new String[] {
                "I3=([0-9]+)",
                "1", "db_64",
                OperationType.NONE.index() });

            data.add(new String[] {
                    "I1=(.*)",
                    "1", "db_65",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "I2=([0-9]+.[0-9]+.[0-9]+.[0-9]+).([0-9]+)",
                    "2", "db_66",
                    OperationType.NONE.index() });

            // The $ requires the single digit to end the input, so "gprs status=1" matches but
            // "gprs status=1/0/1" does not. The three-part form is handled by the GPRS_STATUS_2
            // rows.
            data.add(new String[] {"gprs status=([0-9])$", "1", "", OperationType.GPRS_STATUS.index()});

            data.add(new String[] {
                    "(ALARM! External input!)",
                    "1", "",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "(ALARM! External power down)",
                    "1", "db_67",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "(Команда коррекции текущего времени принята.)",
                    "1", "",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "(Command to correct time OK.)",
                    "1", "db_68",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "Коррекция: ([\\-,\\+,0-9]+) мин",
                    "1", "db_69",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "time correct: ([\\-,\\+,0-9]+)min.",
                    "1", "db_69",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "SETUP=([0-9]*)",
                    "1", "",
                    OperationType.SETUP.index() });

            data.add(new String[] {
                    "(Внимание! Попытка подбора пароля.)",
                    "1", "",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "(Warning! Somebody breaking password.)",
                    "1", "db_70",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "(Ваш телефонный номер удален.)",
                    "1", "",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "(Your phone number deleted.)",
                    "1", "db_71",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "(Update is finished.)",
                    "1", "db_72",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "(Прошивка обновлена.)",
                    "1", "",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "Update is failed. Error #([0-9])",
                    "1", "",
                    OperationType.ERROR.index() });

            data.add(new String[] {
                    "(Update is failed. You have last software.)",
                    "1", "db_73",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "Черный ящик: (включен|выключен).",
                    "1", "",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "Black box: (on|off).",
                    "1", "",
                    OperationType.BLACK_BOX.index() });

            // These two rows store count 0 even though each key has one capture group.
            data.add(new String[] {
                    "SRAM: ([0-9]+)",
                    "0", "",
                    OperationType.NONE.index() });

            data.add(new String[] {
                    "GSM: ?(.*)",
                    "0", "",
                    OperationType.NONE.index() });

			data.add(new String[] {
					"External power:(off|on)",
					"1", "",
					OperationType.EXTERNAL_POW.index() });

			data.add(new String[] {
					"FLASH: ?([0-9]+)/([0-9]+)/([0-9]+)",
					"3", "",
					OperationType.FLASH.index() });

			// Text such as "1: +123" fits both this row and the PHONE row "([1-7]): ?\\+([0-9]+)"
			// further down, which captures the slot digit as well.
			data.add(new String[] {
					"1: ?\\+([0-9]+)",
					"1", "db_74",
					OperationType.NONE.index() });

			data.add(new String[] {
					"2: ?\\+([0-9]+)",
					"1", "db_75",
					OperationType.NONE.index() });

			data.add(new String[] {"gprs status=([0-9])/([0-9])/([0-9])", "3", "", OperationType.GPRS_STATUS_2.index()});

			data.add(new String[] {"gprs status=([0-9])/([0-9])/([0-9])", "3", "", OperationType.GPRS_STATUS_2.index()});

			// Four groups: a digit, one to four digits, a digit, and a digit inside literal
			// parentheses. For example, "IMMO=1/250/0(1)" gives 1, 250, 0 and 1.
			data.add(new String[] {"IMMO=([0-9])/([0-9]{1,4})/([0-9])\\(([0-9])\\)", "4", "",
				OperationType.IMMO.index() });

			// Same shape as the Cyrillic МЕТКА row below, and both carry METKA. Two numbers of one
			// or two digits and a bracketed digit give three groups.
			data.add(new String[] {
                    "METKA=([0-9]{1,2}),([0-9]{1,2})\\(([0-9])\\)",
                    "3", "",
                    OperationType.METKA.index() });

			data.add(new String[] {
                    "МЕТКА=([0-9]{1,2}),([0-9]{1,2})\\(([0-9])\\)",
                    "3", "",
                    OperationType.METKA.index() });

			data.add(new String[] {
				"([1-7]): ?\\+([0-9]+)",
                    "2", "",
                    OperationType.PHONE.index() });

			// The second group is a run of Cyrillic letters or commas, followed by hour and minute
			// of one or two digits and an on or off word, for five groups in total.
			data.add(new String[] {
				"[Т|T](1|2)=([А-Я,а-я,\\,]+),([0-9]{1,2}):([0-9]{1,2}),(вкл|выкл)",
                    "5", "",
                    OperationType.TERMO_ALARM.index() });


            // Fill DB
            ContentValues cv = new ContentValues();
            // One ContentValues object is reused for every row. This works because each pass puts
            // all four keys and so overwrites the previous row's values. The count and action
            // strings go into integer columns, where SQLite's integer affinity stores numeric text
            // such as "6" as the number 6.
            for (String[] s: data){
            	cv.put(ParserDB.COLUMN_KEY, s[0]);
            	cv.put(ParserDB.COLUMN_COUNT, s[1]);
            	cv.put(ParserDB.COLUMN_PATTERN, s[2]);
            	cv.put(ParserDB.COLUMN_ACTION, s[3]);
            	db.insert(DB_TABLE, null, cv);
            }            
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// Only the rows are removed. The table and its columns are kept as they are, so the
        	// existing schema must still match what fillDB inserts, and every row is replaced by
        	// the seed list.
        	db.delete(DB_TABLE, null, null);
        	fillDB (db);
        }
    }
}
