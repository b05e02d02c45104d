/*
 * Turns the SMS text a tracking device sends into a readable summary, and records the commands
 * that text confirms in the local database. parseSMS joins the parts of one message and finds the
 * stored devices that use the sender's number. getBasicOperations runs the rule rows from ParserDB
 * against each line of the body. It builds the translated text and the lists of recognised
 * operations in an SmsData. ApplyMessageOperation then takes that SmsData and marks the matching
 * pending smslog entries as answered; for some operations it also writes the device's password or
 * IMEI. The static op_count is shared by getBasicOperations and AddOperation and counts operations
 * line by line.
 */
package com.soltetix.DB;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import com.soltetix.DB.ParserDB.OperationType;
import com.soltetix.ui.WizardActivity;
import com.dorvolio.lib.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static. The nested SoltetixSMS and SmsData classes carry data from parsing to
 * the database step.
 */
public class MessageParser {

    /**
     * Initial value that parseSMS puts in SoltetixSMS.type; nothing in this class changes it
     * later.
     */
    public final static int SMS_NONE = 0;
    /**
     * Shared counter: getBasicOperations resets it at the start of each line and AddOperation
     * increments it on every call. After each line its value is copied into
     * operation_count_per_string.
     */
    private static Integer op_count = 0;

    /**
     * Sender, device lookup and timestamp all come from the first part, so the array must hold at
     * least one element. The body is the message parts joined in array order.
     */
    public static SoltetixSMS parseSMS(Context context, SmsMessage[] sms) {
        SoltetixSMS result = new SoltetixSMS();

        result.number = sms[0].getDisplayOriginatingAddress();
        // This may be an empty array when no device row has this number. ApplyMessageOperation
        // reads devices[0], so the caller needs a non-empty result before passing it on.
        result.devices = GetDevicesByNumber(context, result.number);
        result.type = SMS_NONE;

        for (SmsMessage s : sms) {
            // Each carriage return becomes a newline, so a CRLF pair becomes two newlines:
            // "A\r\nB" gives "A\n\nB", and getBasicOperations then sees an empty line between A
            // and B. body starts as "", so the first += does not put "null" in front.
            result.body += s.getMessageBody().replaceAll("(\r)", "\n");
        }

        // date_dev is the phone's local receive time and date_sms is the first part's service
        // centre timestamp, both in milliseconds since the epoch.
        result.date_dev = new Date().getTime();
        result.date_sms = sms[0].getTimestampMillis();

        return result;
    }

    /**
     * Handles each operation in message_operations in order of first appearance in the message,
     * using only the first device in a_data.devices. Nothing is changed unless that device row
     * exists, because the whole loop sits inside the device lookup.
     */
    public static void ApplyMessageOperation(Context context,
            SmsData data, SoltetixSMS a_data) {
        SolteTixDB db = new SolteTixDB(context);

        // The device's stored password is the prefix of every logged command, so all match
        // patterns below are built from it.
        String pass = "";

        Cursor c = db.db.query("devices", null,
                "_id = " + String.valueOf(a_data.devices[0]),
                null, null, null, null);

        if (c.moveToFirst()) {
            pass = c.getString(c.getColumnIndex("pass"));
            // Stored as a number, so 0123 comes back as 123: pad it back to 4 digits as it was sent.
            while (pass.length() < 4) pass = "0" + pass;
            c.close();

            for (OperationType oper : data.message_operations) {
                // One broadcast is sent per operation before it is handled, including SET_IMEI,
                // which touches no smslog row. A listener therefore gets one NEXT_STEP per
                // operation in the message.
                context.sendBroadcast(new Intent("com.soltetix.ui.WizardActivity_NEXT_STEP"));
                switch (oper) {
                    case ALARM_CHANGE:
                        // A % in LIKE matches any suffix: with pass "0123" the pattern "0123,T1=%"
                        // matches "0123,T1=0800". Each query only looks at this device's smslog
                        // rows whose status is -2 or -6. sqlEscapeString quotes the pattern for
                        // the SQL text.
                        String cmd_alarm1 = DatabaseUtils.sqlEscapeString(pass + ",T1=%");
                        String cmd_alarm2 = DatabaseUtils.sqlEscapeString(pass + ",T2=%");

                        c = db.db.query("smslog", null,
                                "device_id = " + String.valueOf(a_data.devices[0])
                                + " and (command like " + cmd_alarm1
                                + " or command like " + cmd_alarm2 + ")"
                                + " and (status = -2 or status = -6)", null, null, null, null);

                        // Only the first row the query returns is updated, and no ordering is
                        // given. The helper also closes c.
                        SetStatusSendSuccsess(c, db.db);
                        break;
                    case DATE_CHANGE:
                        // A single LIKE prefix, so any logged "pass,TIME=..." command that is
                        // still pending counts as confirmed.
                        String cmd_date = DatabaseUtils.sqlEscapeString(pass + ",TIME=%");

                        c = db.db.query("smslog", null,
                                "device_id = " + String.valueOf(a_data.devices[0])
                                + " and (command like " + cmd_date + ")"
                                + " and (status = -2 or status = -6)", null, null, null, null);

                        SetStatusSendSuccsess(c, db.db);
                        break;
                    case MODE_CHANGE:
                        // These patterns have no %, so LIKE must match the whole command, e.g.
                        // exactly "0123,A" (SQLite LIKE ignores ASCII case). In "___H" each
                        // underscore matches one character, so "0123,010H" matches but "0123,10H"
                        // does not.
                        String cmd_mode1 = DatabaseUtils.sqlEscapeString(pass + ",A");
                        String cmd_mode2 = DatabaseUtils.sqlEscapeString(pass + ",F");
                        String cmd_mode3 = DatabaseUtils.sqlEscapeString(pass + ",___H");
                        String cmd_mode4 = DatabaseUtils.sqlEscapeString(pass + ",___M");

                        c = db.db.query("smslog", null,
                                "device_id = " + String.valueOf(a_data.devices[0])
                                + " and (command like " + cmd_mode1
                                + " or command like " + cmd_mode2
                                + " or command like " + cmd_mode3
                                + " or command like " + cmd_mode4 + ")"
                                + " and (status = -2 or status = -6)", null, null, null, null);

                        SetStatusSendSuccsess(c, db.db);
                        break;
                    // ASK_POSITION has no query of its own and falls through, so a position answer
                    // also confirms a pending G, S or W command.
                    case ASK_POSITION:
                    case MODE_CHANGE_GSW:
                        String cmd_mode_gsw1 = DatabaseUtils.sqlEscapeString(pass + ",G");
                        String cmd_mode_gsw2 = DatabaseUtils.sqlEscapeString(pass + ",S");
                        String cmd_mode_gsw3 = DatabaseUtils.sqlEscapeString(pass + ",W");

                        c = db.db.query("smslog", null,
                                "device_id = " + String.valueOf(a_data.devices[0])
                                + " and (command like " + cmd_mode_gsw1
                                + " or command like " + cmd_mode_gsw2
                                + " or command like " + cmd_mode_gsw3 + ")"
                                + " and (status = -2 or status = -6)", null, null, null, null);

                        SetStatusSendSuccsess(c, db.db);
                        break;
                    case PASSWORD_CHANGE:
                        // operations_data holds the groups captured for this type, and group 1 is
                        // the new password. The command is matched with = in both accepted forms,
                        // "old,new" and "old,P=new".
                        String password = data.operations_data.get(oper)[0];
                        String cmd_pass1 = DatabaseUtils.sqlEscapeString(pass + "," + password);
                        String cmd_pass2 = DatabaseUtils.sqlEscapeString(pass + ",P=" + password);

                        c = db.db.query("smslog", null,
                                "device_id = " + String.valueOf(a_data.devices[0])
                                + " and (command = " + cmd_pass1
                                + " or command = " + cmd_pass2 + ")"
                                + " and (status = -2 or status = -6)", null, null, null, null);

                        // Unlike the other cases, the status goes straight to ANSWER with no GSM
                        // variant. The stored password is replaced only when a pending change is
                        // found. Later operations in this same call still use the old prefix held
                        // in pass.
                        if (c.moveToFirst()) {
                            String id = c.getString(c.getColumnIndex("_id"));

                            ContentValues cv = new ContentValues();
                            cv.put("status", SolteTixDB.LOG_STATUS_SEND_SUCCSESS_ANSWER);
                            db.db.update("smslog", cv, "_id = " + id, null);

                            cv.clear();
                            cv.put("pass", password);
                            db.db.update("devices", cv, "_id = " + String.valueOf(a_data.devices[0]), null);
                        }
                        c.close();

                        break;
                    case PHONE_CHANGE:
                        String phone = data.operations_data.get(oper)[0];
                        // The phone group gets a "+" in front: pass "0123" and phone "12345" give
                        // the exact command "0123,+12345".
                        String cmd = DatabaseUtils.sqlEscapeString(pass + ",+" + phone);

                        c = db.db.query("smslog", null,
                                "device_id = " + String.valueOf(a_data.devices[0])
                                + " and command = " + cmd
                                + " and (status = -2 or status = -6)", null, null, null, null);

                        SetStatusSendSuccsess(c, db.db);
                        break;
                    case SET_IMEI:
                        // SET_IMEI confirms no log entry. It copies group 1 straight into the
                        // device row.
                        ContentValues cv = new ContentValues();
                        cv.put("imei", data.operations_data.get(oper)[0]);
                        db.db.update("devices", cv, "_id = " + String.valueOf(a_data.devices[0]), null);
                        break;
                    case SETUP:
                        // This matches any pending "pass,SETUP=..." command, whatever setting
                        // string it carried.
                        String cmd_setup = DatabaseUtils.sqlEscapeString(pass + ",SETUP=%");

                        c = db.db.query("smslog", null,
                                "device_id = " + String.valueOf(a_data.devices[0])
                                + " and (command like " + cmd_setup + ")"
                                + " and (status = -2 or status = -6)", null, null, null, null);

                        SetStatusSendSuccsess(c, db.db);
                        break;
                }
            }
        }

        // Reached on both paths, including when no device row was found. The database helper is
        // closed last.
        c.close();
        db.close();
    }

    /**
     * Marks the first row of c as answered and keeps the GSM distinction. A row in
     * LOG_STATUS_SEND_SUCCSESS_GSM becomes LOG_STATUS_SEND_SUCCSESS_ANSWER_GSM, and any other
     * status becomes LOG_STATUS_SEND_SUCCSESS_ANSWER. With an empty cursor nothing is written. c
     * is closed in every case, so callers must not use it afterwards.
     */
    private static void SetStatusSendSuccsess(Cursor c, SQLiteDatabase db) {
        if (c.moveToFirst()) {
            String id = c.getString(c.getColumnIndex("_id"));
            ContentValues cv = new ContentValues();

            int st = c.getInt(c.getColumnIndex("status"));
            int new_st = SolteTixDB.LOG_STATUS_SEND_SUCCSESS_ANSWER;

            // The default is set before the switch, so statuses not listed here still become the
            // plain ANSWER value.
            switch (st) {
                case SolteTixDB.LOG_STATUS_SEND_SUCCSESS_GSM:
                    new_st = SolteTixDB.LOG_STATUS_SEND_SUCCSESS_ANSWER_GSM;
                    break;
                case SolteTixDB.LOG_STATUS_SEND_SUCCSESS:
                    new_st = SolteTixDB.LOG_STATUS_SEND_SUCCSESS_ANSWER;
                    break;
            }

            cv.put("status", new_st);
            db.update("smslog", cv, "_id = " + id, null);
        }
        c.close();
    }

    /**
     * Splits msg into lines and tests every rule row against each line in cursor order. A matching
     * rule may add formatted text to the output, remove its match from the line and record an
     * operation. Later rules see the line after earlier rules removed text, so the order of rows
     * matters. Whatever is left on a line after all rules is kept as is.
     */
    public static SmsData getBasicOperations(Context context, String msg) {

        SmsData result = new SmsData();

        ParserDB db = new ParserDB(context);
        db.open();

        // One cursor serves all lines and is rewound for each line below.
        Cursor c = db.getData(null);

        // Splitting on "\n" gives one entry per line, including empty lines between consecutive
        // newlines.
        String[] lines = msg.split("\n");

        StringBuilder buf = new StringBuilder();

        for (String line : lines) {
            // Moving to -1 lets the following moveToNext start again at the first row.
            c.moveToPosition(-1);
            // op_count covers this line only. After the rules run it goes into
            // operation_count_per_string, so that list has one entry per line, empty lines
            // included.
            op_count = 0;
            while (c.moveToNext()) {
                // key is a regular expression whose capture groups fill k. pattern is an optional
                // format string or resource name.
                String regexp = c.getString(c.getColumnIndex("key"));
                
                String pattern = c.getString(c.getColumnIndex("pattern"));
                
                if (pattern != null && pattern.length() > 0) {
                    // The pattern column holds a string resource name in the "com.dorvolio"
                    // package. When no such resource exists, the column value itself is used as
                    // the format string.
                    int id = context.getResources().getIdentifier(pattern, "string", 
                            "com.dorvolio");

                    if (id > 0) {
                        pattern = context.getResources().getString(id);
                    } else {
                        Log.w("Resource not found", pattern);
                    }
                }
                // count gives how many groups are read into k. A rule with count 0 never matches,
                // because the test below needs matches > 0.
                OperationType type = OperationType.parseInt(c.getInt(c.getColumnIndex("action")));
                int matches = c.getInt(c.getColumnIndex("count"));

                // The rule is compiled again for every line it is tested on. DOTALL lets . match
                // newlines, though split lines contain none.
                Pattern key = Pattern.compile(regexp, Pattern.DOTALL);
                Matcher key_matcher = key.matcher(line);

                String[] k = new String[matches];
                // Only the first match on the line is read. group(i) beyond the regex's group
                // count throws, and the catch leaves "" in that slot; a group that did not take
                // part returns null.
                if (matches > 0 && key_matcher.find()) {
                    int i;
                    for (i = 1; i <= matches; i++) {
                        try {
                            k[i - 1] = key_matcher.group(i);    
                            // Unless pattern is exactly "", every match of the rule is removed
                            // from the line; a null pattern also takes this branch. This runs once
                            // per group, but later passes normally find nothing left. The matcher
                            // keeps the original text, so later groups still read correctly.
                            if (!"".equals(pattern)) { 
                                line = line.replaceAll(regexp, "").trim();
                            }
                        } catch (Exception ex) {
                            k[i - 1] = "";
                        }
                    }

                    // Formats the groups into the pattern: "Speed: %s" with k = {"40"} gives
                    // "Speed: 40". This runs before the type-specific text, so both can appear.
                    if (pattern != null && !"".equals(pattern.trim())) {
                        buf.append(String.format(pattern, (Object[]) k)).append("\n");
                    }

                    // The cases that translate status text add NONE to operations, which only
                    // marks that something was recognised. Cases carrying data for
                    // ApplyMessageOperation also go into message_operations, and their groups are
                    // stored only for the type's first occurrence.
                    switch (type) {
                        case PASSWORD_CHANGE:
                            line = line.replaceAll(regexp, "").trim();

                            // A password or setup answer is shown as text and is also acted on
                            // later, so it adds both NONE and its own type.
                            AddOperation(result.operations, OperationType.NONE);

                            if (AddOperation(result.message_operations, type)) {
                                result.operations_data.put(type, k);
                            }
                            break;
                        case PHONE_CHANGE:
                        case DATE_CHANGE:
                        case ALARM_CHANGE:
                        case ASK_POSITION:
                        case MODE_CHANGE:
                        case MODE_CHANGE_GSW:
                        case SET_IMEI:
                            if (AddOperation(result.message_operations, type)) {
                                result.operations_data.put(type, k);
                            }
                            break;
                        case SETUP:
                            // LoadValues fills the WizardActivity caption and value tables read
                            // below, so it must run before those lookups.
                            WizardActivity.LoadValues(context);
                            buf.append(context.getString(R.string.device_settings)).append("\n");

                            // A 7-character setting string is decoded one character per setting:
                            // digit j at position i shows setup7_values[i][j], so "2" at position
                            // 0 shows setup7_values[0][2]. A non-digit or an index out of range
                            // keeps the raw character.
                            if (k[0].length() == 7) {
                                for (i = 0; i < k[0].length(); i++) {
                                    String value = String.valueOf(k[0].charAt(i));

                                    try {
                                        int j = Integer.parseInt(value);
                                        value = WizardActivity.setup7_values[i][j];
                                    } catch (Exception e) {
                                        value = String.valueOf(k[0].charAt(i));
                                    }


                                    buf.append(String.valueOf(i + 1) + ". ").append(WizardActivity.setup7_caption[i] + ": ").append(value).append("\n");
                                }
                            }

                            // For 25 characters the digit is shifted before the lookup. Positions
                            // 2–5 and 14–16 (counting from 0) use the digit as is; position 7 adds
                            // 1 unless the digit is 9; all others add 1. So "0" at position 0
                            // shows setup25_values[0][1], while "9" at position 7 shows
                            // setup25_values[7][9].
                            if (k[0].length() == 25) {
                                for (i = 0; i < k[0].length(); i++) {
                                    String value = String.valueOf(k[0].charAt(i));

                                    try {
                                        int j = Integer.parseInt(value);
                                        switch (i) {
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 14:
                                            case 15:
                                            case 16:
                                                break;
                                            case 7:
                                                if (j != 9) {
                                                    j++;
                                                }
                                                break;
                                            default:
                                                j++;
                                                break;
                                        }
                                        value = WizardActivity.setup25_values[i][j];
                                    } catch (Exception e) {
                                        value = String.valueOf(k[0].charAt(i));
                                    }

                                    // There may be fewer captions than 25 positions; positions
                                    // without a caption are left out of the text.
                                    if (i < WizardActivity.setup25_caption.length) {
                                        buf.append(String.valueOf(i + 1) + ". ").append(WizardActivity.setup25_caption[i] + ": ").append(value).append("\n");
                                    }
                                }
                            }

                            line = line.replaceAll(regexp, "").trim();

                            AddOperation(result.operations, OperationType.NONE);

                            if (AddOperation(result.message_operations, type)) {
                                result.operations_data.put(type, k);
                            }
                            
                            break;
                        case MODE_TRANSLATE:
                            // Any value other than "sleep", including an empty group, shows the
                            // online text.
                            if ("sleep".equals(k[0])) {
                                buf.append(context.getString(R.string.mode_sleep)).append("\n");
                            } else {
                                buf.append(context.getString(R.string.mode_online)).append("\n");
                            }

                            line = line.replaceAll(regexp, "").trim();

                            AddOperation(result.operations, OperationType.NONE);
                            break;
                        case MODE_WORK_TRANSLATE:
                            // Group 1 is read as a three-digit interval, a unit H or M, one mode
                            // letter, then K followed by + or -. For example "010M,G,K+" gives
                            // interval "010" in minutes, mode G and the extra channel on. Interval
                            // "000" shows the constant-activity text instead. If the text does not
                            // fit this shape, only the heading is added.
                            String data = k[0];
                            buf.append(context.getString(R.string.current_mode)).append("\n");

                            Pattern m_data = Pattern.compile("([0-9]{3})([M|H]),([G|S|W|A|F]),K([\\-|\\+])",
                                    Pattern.DOTALL);
                            Matcher m_matcher = m_data.matcher(data);

                            if (m_matcher.find()) {
                                String m_interval = m_matcher.group(1);
                                String m_type = m_matcher.group(2);
                                String m_mode = m_matcher.group(3);
                                String m_channel = m_matcher.group(4);

                                if ("000".equals(m_interval)) {
                                    buf.append(context.getString(R.string.const_activity));
                                } else {
                                    buf.append(context.getString(R.string.start_interval) + m_interval);

                                    if ("H".equals(m_type)) {
                                        buf.append(context.getString(R.string.hours));
                                    }

                                    if ("M".equals(m_type)) {
                                        buf.append(context.getString(R.string.minutes));
                                    }
                                }

                                buf.append("\n");

                                if (m_mode.contains("G")) {
                                    buf.append(context.getString(R.string.getting_g)).append("\n");
                                }

                                if (m_mode.contains("S")) {
                                    buf.append(context.getString(R.string.getting_s)).append("\n");
                                }

                                if (m_mode.contains("W")) {
                                    buf.append(context.getString(R.string.getting_w)).append("\n");
                                }

                                if (m_mode.contains("F")) {
                                    buf.append(context.getString(R.string.db_3)).append("\n");
                                }

                                if (m_mode.contains("A")) {
                                    buf.append(context.getString(R.string.db_5)).append("\n");
                                }

                                if ("+".equals(m_channel)) {
                                    buf.append(context.getString(R.string.add_chanel_on)).append("\n");
                                } else {
                                    buf.append(context.getString(R.string.add_chanel_off)).append("\n");
                                }
                            }

                            line = line.replaceAll(regexp, "").trim();

                            AddOperation(result.operations, OperationType.NONE);

                            break;
                        case MODE_TIMER_TRANSLATE:
                            // k[0] names the timer and k[1] holds its data: a date and time shaped
                            // dd-dd-dddd dd:dd, a two-digit period with unit D, H or M, and one to
                            // five mode letters. A tail of ", 05H,GS" after the date gives period
                            // 05 in hours with modes G and S.
                            String timer = k[0];
                            String data1 = k[1];
                            buf.append(context.getString(R.string.timer_mode) + " " + timer + ":").append("\n");

                            Pattern t_data = Pattern.compile(" ?([0-9]{2}-[0-9]{2}-[0-9]{4} [0-9]{2}:[0-9]{2}), ?([0-9]{2})([D|H|M]),([S|G|W|F|A]{1,5})",
                                    Pattern.DOTALL);

                            Matcher t_matcher = t_data.matcher(data1);

                            if (t_matcher.find()) {
                                String t_date = t_matcher.group(1);
                                String t_interval = t_matcher.group(2);
                                String t_type = t_matcher.group(3);
                                String t_mode = t_matcher.group(4);

                                buf.append(context.getString(R.string.first_action) + ": " + t_date).append("\n");
                                buf.append(context.getString(R.string.period_action) + ": " + t_interval);

                                if ("D".equals(t_type)) {
                                    buf.append(context.getString(R.string.days));
                                }

                                if ("H".equals(t_type)) {
                                    buf.append(context.getString(R.string.hours_1));
                                }

                                if ("M".equals(t_type)) {
                                    buf.append(context.getString(R.string.minutes_1));
                                }

                                buf.append("\n");

                                if (t_mode.contains("G")) {
                                    buf.append(context.getString(R.string.getting_g)).append("\n");
                                }

                                if (t_mode.contains("S")) {
                                    buf.append(context.getString(R.string.getting_s)).append("\n");
                                }

                                if (t_mode.contains("W")) {
                                    buf.append(context.getString(R.string.getting_w)).append("\n");
                                }

                                if (t_mode.contains("F")) {
                                    buf.append(context.getString(R.string.db_3)).append("\n");
                                }

                                if (t_mode.contains("A")) {
                                    buf.append(context.getString(R.string.db_5)).append("\n");
                                }
                            }

                            line = line.replaceAll(regexp, "").trim();

                            AddOperation(result.operations, OperationType.NONE);

                            break;
                        case SENSOR_MESSAGE:
                            // k[0] picks one of seven work texts for 1–7 or the off text for 0,
                            // and k[1] may add one of three more. Values outside these add
                            // nothing.
                            if ("0".equals(k[0])) {
                                buf.append(context.getString(R.string.sensor_off)).append("\n");
                            } else if ("1".equals(k[0])) {
                                buf.append(context.getString(R.string.sensor_work_1)).append("\n");
                            } else if ("2".equals(k[0])) {
                                buf.append(context.getString(R.string.sensor_work_2)).append("\n");
                            } else if ("3".equals(k[0])) {
                                buf.append(context.getString(R.string.sensor_work_3)).append("\n");
                            } else if ("4".equals(k[0])) {
                                buf.append(context.getString(R.string.sensor_work_4)).append("\n");
                            } else if ("5".equals(k[0])) {
                                buf.append(context.getString(R.string.sensor_work_5)).append("\n");
                            } else if ("6".equals(k[0])) {
                                buf.append(context.getString(R.string.sensor_work_6)).append("\n");
                            } else if ("7".equals(k[0])) {
                                buf.append(context.getString(R.string.sensor_work_7)).append("\n");
                            }

                            if ("1".equals(k[1])) {
                                buf.append(context.getString(R.string.sensor_work_8)).append("\n");
                            } else if ("2".equals(k[1])) {
                                buf.append(context.getString(R.string.sensor_work_9)).append("\n");
                            } else if ("3".equals(k[1])) {
                                buf.append(context.getString(R.string.sensor_work_10)).append("\n");
                            }

                            line = line.replaceAll(regexp, "").trim();

                            AddOperation(result.operations, OperationType.NONE);
                            break;
                        case GPRS_MESSAGE:
                            // Only "off" and "on" produce text. With "on", k[1] is shown as the
                            // packet period in seconds.
                            if ("off".equals(k[0])) {
                                buf.append(context.getString(R.string.gprs_mode_off)).append("\n");
                            }

                            if ("on".equals(k[0])) {
                                buf.append(context.getString(R.string.gprs_mode_on) + ",").append("\n");
                                buf.append(context.getString(R.string.gprs_packets_period) + " " + k[1] + " " + context.getString(R.string.seconds)).append("\n");
                            }

                            line = line.replaceAll(regexp, "").trim();

                            AddOperation(result.operations, OperationType.NONE);
                            break;
                        case LBS_DATA:
                            // MCC and MNC always take one value from k[1]. LAC and CID take one
                            // value when the rule has two groups, otherwise four values from k[1]
                            // to k[4]. This case does not strip the line itself; removal depends
                            // on the step after the groups are read. It records its own type so
                            // callers can tell cell data arrived.
                            if ("MCC".equals(k[0])) {
                                result.MCC = new String[]{k[1]};
                            }

                            if ("MNC".equals(k[0])) {
                                result.MNC = new String[]{k[1]};
                            }

                            if (matches == 2) {
                                if ("LAC".equals(k[0])) {
                                    result.LAC = new String[]{k[1]};
                                }

                                if ("CID".equals(k[0])) {
                                    result.CID = new String[]{k[1]};
                                }
                            } else {
                                if ("LAC".equals(k[0])) {
                                    result.LAC = new String[]{k[1], k[2], k[3], k[4]};
                                }

                                if ("CID".equals(k[0])) {
                                    result.CID = new String[]{k[1], k[2], k[3], k[4]};
                                }
                            }

                            AddOperation(result.operations, type);
                            break;
                        case GPS_DATA:
                            // Works on the whole remaining line rather than the groups. Every
                            // character except digits, commas, spaces and dots is dropped, and
                            // k[0] only decides whether the result goes to N or E. N and E start
                            // from the same text.
                            String E = line;
                            String N = line;

                            try {
                                E = E.replaceAll("[^0-9,\\ ,\\.]", "");
                                N = N.replaceAll("[^0-9,\\ ,\\.]", "");

                                try {
                                    if (E.contains(" ")) {
                                        // When there is a space, drob is the text after the
                                        // "digits space" run and cel the text before the first
                                        // space. The minutes in drob are scaled by 1000000/60 and
                                        // written as six digits after the point. So "37 45.1234"
                                        // gives n = 752056.67, s = "752056", E = "37.752056", and
                                        // "37 3.0" gives "50000", padded to "37.050000".
                                        String drob = E.replaceAll("([0-9]+ )", "");
                                        String cel = E.replaceAll("( [0-9,.]+)", "");

                                        double n = Double.parseDouble(drob) * 10000 * 5.0 / 3;
                                        String s = String.valueOf((int) n);
                                        String zeros = "";

                                        for (i = s.length(); i < 6; i++) {
                                            zeros += "0";
                                        }
                                        E = cel + "." + zeros + s;
                                    }

                                    if (N.contains(" ")) {
                                        String drob = N.replaceAll("([0-9]+ )", "");
                                        String cel = N.replaceAll("( [0-9,.]+)", "");

                                        double n = Double.parseDouble(drob) * 10000 * 5.0 / 3;
                                        String s = String.valueOf((int) n);
                                        String zeros = "";

                                        for (i = s.length(); i < 6; i++) {
                                            zeros += "0";
                                        }
                                        N = cel + "." + zeros + s;
                                    }
                                } catch (Exception ex) {
                                    // A parse failure shows a toast but still stores the cleaned
                                    // text in N or E below.
                                    Toast.makeText(context, context.getString(R.string.error_lbs_parse), Toast.LENGTH_SHORT).show();
                                }

                                if ("N".equals(k[0])) {
                                    result.N = N;
                                } else {
                                    result.E = E;
                                }

                                AddOperation(result.operations, type);
                            } catch (Exception ex) {
                                // malformed coordinates are skipped
                            }
                            break;
                        case WEB_BROWSE:
                            // The URL is the first group as captured. The type is recorded so
                            // callers can tell a link is present.
                            result.url = k[0];

                            AddOperation(result.operations, type);
                            break;
                        case SENSOR:
                            // k[0] is compared with four fixed English words. Any other value adds
                            // no alert text but still strips the line.
                            if ("drop".equals(k[0])) {
                                buf.append(context.getString(R.string.alert_sensor_down)).append("\n");
                            }

                            if ("turn on".equals(k[0])) {
                                buf.append(context.getString(R.string.alert_sensor_twist)).append("\n");
                            }

                            if ("shock".equals(k[0])) {
                                buf.append(context.getString(R.string.alert_sensor_crush)).append("\n");
                            }

                            if ("crash".equals(k[0])) {
                                buf.append(context.getString(R.string.alert_sensor_fault)).append("\n");
                            }

                            line = line.replaceAll(regexp, "").trim();

                            AddOperation(result.operations, OperationType.NONE);
                            break;
                        case CHANNEL_TRANSLATE:
                            // "unlimit" shows the no-limit text; any other value is shown after
                            // the time label as captured.
                            if ("unlimit".equals(k[0])) {
                                buf.append(context.getString(R.string.add_chanel_no_limit)).append("\n");
                            } else {
                                buf.append(context.getString(R.string.time) + " " + k[0]).append("\n");
                            }

                            line = line.replaceAll(regexp, "").trim();

                            AddOperation(result.operations, OperationType.NONE);
                            break;
                        case GPRS_STATUS:
                            // Codes 1 to 3 map to the no-GPRS, server error and server OK texts.
                            // Other codes add nothing.
                            if ("1".equals(k[0])) {
                                buf.append(context.getString(R.string.no_gprs)).append("\n");
                            }

                            if ("2".equals(k[0])) {
                                buf.append(context.getString(R.string.server_error)).append("\n");
                            }

                            if ("3".equals(k[0])) {
                                buf.append(context.getString(R.string.server_ok)).append("\n");
                            }

                            line = line.replaceAll(regexp, "").trim();

                            AddOperation(result.operations, OperationType.NONE);
                            break;
                        case GPRS_STATUS_2:
                            // k[0] is the current state and k[1] the previous one, each a digit
                            // 0–9 mapped to gprs_current_state_1 to _10 (digit plus 1). k[2] is
                            // the connection state, 0 or 1. Other values leave a heading with no
                            // line under it.
                            buf.append(context.getString(R.string.gprs_current_state) + ":\n");

                            if ("0".equals(k[0])) {
                                buf.append(context.getString(R.string.gprs_current_state_1)).append("\n");
                            }

                            if ("1".equals(k[0])) {
                                buf.append(context.getString(R.string.gprs_current_state_2)).append("\n");
                            }

                            if ("2".equals(k[0])) {
                                buf.append(context.getString(R.string.gprs_current_state_3)).append("\n");
                            }

                            if ("3".equals(k[0])) {
                                buf.append(context.getString(R.string.gprs_current_state_4)).append("\n");
                            }

                            if ("4".equals(k[0])) {
                                buf.append(context.getString(R.string.gprs_current_state_5)).append("\n");
                            }

                            if ("5".equals(k[0])) {
                                buf.append(context.getString(R.string.gprs_current_state_6)).append("\n");
                            }

                            if ("6".equals(k[0])) {
                                buf.append(context.getString(R.string.gprs_current_state_7)).append("\n");
                            }

                            if ("7".equals(k[0])) {
                                buf.append(context.getString(R.string.gprs_current_state_8)).append("\n");
                            }

                            if ("8".equals(k[0])) {
                                buf.append(context.getString(R.string.gprs_current_state_9)).append("\n");
                            }

                            if ("9".equals(k[0])) {
                                buf.append(context.getString(R.string.gprs_current_state_10)).append("\n");
                            }

                            buf.append(context.getString(R.string.gprs_prev_state) + ":\n");

                            if ("0".equals(k[1])) {
                                buf.append(context.getString(R.string.gprs_current_state_1)).append("\n");
                            }

                            if ("1".equals(k[1])) {
                                buf.append(context.getString(R.string.gprs_current_state_2)).append("\n");
                            }

                            if ("2".equals(k[1])) {
                                buf.append(context.getString(R.string.gprs_current_state_3)).append("\n");
                            }

                            if ("3".equals(k[1])) {
                                buf.append(context.getString(R.string.gprs_current_state_4)).append("\n");
                            }

                            if ("4".equals(k[1])) {
                                buf.append(context.getString(R.string.gprs_current_state_5)).append("\n");
                            }

                            if ("5".equals(k[1])) {
                                buf.append(context.getString(R.string.gprs_current_state_6)).append("\n");
                            }

                            if ("6".equals(k[1])) {
                                buf.append(context.getString(R.string.gprs_current_state_7)).append("\n");
                            }

                            if ("7".equals(k[1])) {
                                buf.append(context.getString(R.string.gprs_current_state_8)).append("\n");
                            }

                            if ("8".equals(k[1])) {
                                buf.append(context.getString(R.string.gprs_current_state_9)).append("\n");
                            }

                            if ("9".equals(k[1])) {
                                buf.append(context.getString(R.string.gprs_current_state_10)).append("\n");
                            }

                            buf.append(context.getString(R.string.connection_state) + ":\n");

                            if ("0".equals(k[2])) {
                                buf.append(context.getString(android.R.string.ok)).append("\n");
                            }

                            if ("1".equals(k[2])) {
                                buf.append(context.getString(R.string.connection_closed_by_server)).append("\n");
                            }

                            line = line.replaceAll(regexp, "").trim();

                            AddOperation(result.operations, OperationType.NONE);
                            break;
                        case ERROR:
                            if ("1".equals(k[0])) {
                                // Codes 1 to 5 each select one error text. Unknown codes add
                                // nothing, but the line is still stripped.
                                buf.append(context.getString(R.string.fatal_error)).append("\n");
                            }

                            if ("2".equals(k[0])) {
                                buf.append(context.getString(R.string.server_error)).append("\n");
                            }

                            if ("3".equals(k[0])) {
                                buf.append(context.getString(R.string.firmware_size_error)).append("\n");
                            }

                            if ("4".equals(k[0])) {
                                buf.append(context.getString(R.string.firmware_download_error)).append("\n");
                            }

                            if ("5".equals(k[0])) {
                                buf.append(context.getString(R.string.external_flash_error)).append("\n");
                            }

                            line = line.replaceAll(regexp, "").trim();

                            AddOperation(result.operations, OperationType.NONE);
                            break;
                        case IMMO:
                            // k[0] and k[1] are shown raw after their labels. The two status
                            // labels that follow each append a text chosen by k[2] being 0 or 1.
                            buf.append(context.getString(R.string.string264) + "").append(k[0]).append("\n");
                            buf.append(context.getString(R.string.string265) + "").append(k[1]).append("\n");

                            buf.append(context.getString(R.string.string266) + "");
                            if ("0".equals(k[2])) {
                                buf.append(context.getString(R.string.string267)).append("\n");
                            }

                            if ("1".equals(k[2])) {
                                buf.append(context.getString(R.string.string268)).append("\n");
                            }

                            buf.append(context.getString(R.string.string269) + "");
                            if ("0".equals(k[2])) {
                                buf.append(context.getString(R.string.string270)).append("\n");
                            }

                            if ("1".equals(k[2])) {
                                buf.append(context.getString(R.string.string271)).append("\n");
                            }

                            line = line.replaceAll(regexp, "").trim();

                            AddOperation(result.operations, OperationType.NONE);
                            break;
                        case METKA:
                            // k[0] and k[1] are formatted into two resource strings, and k[2]
                            // being 0 or 1 selects a closing line.
                            buf.append(String.format(context.getString(R.string.string305), k[0])).append("\n");
                            buf.append(String.format(context.getString(R.string.string306),
                                    k[1])).append("\n");
                            if ("0".equals(k[2])) {
                                buf.append(context.getString(R.string.string308)).append("\n");
                            }

                            if ("1".equals(k[2])) {
                                buf.append(context.getString(R.string.string307)).append("\n");
                            }

                            line = line.replaceAll(regexp, "").trim();

                            AddOperation(result.operations, OperationType.NONE);
                            break;
                        case PHONE:
                            // Both groups are shown raw, each after its own label.
                            buf.append(context.getString(R.string.string309) + "").append(k[0]).append("\n");
                            buf.append(context.getString(R.string.string310) + "").append(k[1]).append("\n");

                            line = line.replaceAll(regexp, "").trim();

                            AddOperation(result.operations, OperationType.NONE);
                            break;
                        case TERMO_ALARM:
                            String on_off;

                            // k[4] is compared with a fixed word to choose between two texts. The
                            // format then takes k[0], that choice, and k[1] to k[3] in that order,
                            // so the rule needs five groups.
                            if ("вкл".equals(k[4])) {
                                on_off = context.getString(R.string.string312);
                            } else {
                                on_off = context.getString(R.string.string313);
                            }

                            buf.append(String.format(context.getString(R.string.string311),
                                    new Object[]{k[0], on_off, k[1], k[2], k[3]})).append("\n");

                            line = line.replaceAll(regexp, "").trim();

                            AddOperation(result.operations, OperationType.NONE);
                            break;
                        case BLACK_BOX:
                            // "on" and "off" each select a text. Other values add nothing.
                            if ("on".equals(k[0])) {
                                buf.append(context.getString(R.string.black_box_on)).append("\n");
                            }

                            if ("off".equals(k[0])) {
                                buf.append(context.getString(R.string.black_box_off)).append("\n");
                            }

                            line = line.replaceAll(regexp, "").trim();

                            AddOperation(result.operations, OperationType.NONE);
                            break;
                        case EXTERNAL_POW:
                            if ("on".equals(k[0])) {
                                buf.append(context.getString(R.string.external_power_on)).append("\n");
                            }

                            if ("off".equals(k[0])) {
                                buf.append(context.getString(R.string.external_power_off)).append("\n");
                            }

                            line = line.replaceAll(regexp, "").trim();

                            AddOperation(result.operations, OperationType.NONE);
                            break;
                        case FLASH:
                            // Both groups fill the two placeholders of one resource string.
                            buf.append(String.format(context.getString(R.string.black_box_flash),
                                    new Object[]{k[0], k[1]})).append("\n");

                            line = line.replaceAll(regexp, "").trim();

                            AddOperation(result.operations, OperationType.NONE);
                            break;
                        // Any other type is recorded as itself in operations, with no text added
                        // and no stripping here.
                        default:
                            AddOperation(result.operations, type);
                            break;
                    }
                }
            }

            // Text that no rule removed is kept on its own line, so a line holding only an unknown
            // word passes through unchanged.
            if (!"".equals(line.trim())) {
                buf.append(line).append("\n");
            }

            result.operation_count_per_string.add(op_count);
        }
        
        // The trim drops the newline appended after the last entry.
        result.message = buf.toString().trim();

        c.close();
        db.close();

        return result;
    }

    /**
     * Counts every call in op_count, duplicates included, but adds type only if it is absent. So
     * operation_count_per_string counts matched rules, not distinct types. The return value tells
     * whether the type was added; callers use it to keep operations_data to the first occurrence
     * of each type.
     */
    private static boolean AddOperation(List<OperationType> operations, OperationType type) {
        op_count++;

        if (!operations.contains(type)) {
            operations.add(type);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the _id of every device row whose num equals the address exactly, with the number
     * bound as an argument. The array has one slot per row and is empty when nothing matches.
     */
    private static int[] GetDevicesByNumber(Context context, String number) {
        SolteTixDB db = new SolteTixDB(context);
        Cursor c = db.db.query("devices",
                new String[]{"_id"},
                "num = ?",
                new String[]{number}, null, null, null);

        int[] data = new int[c.getCount()];
        int i = 0;

        while (c.moveToNext()) {
            data[i++] = c.getInt(0);
        }

        c.close();
        db.close();

        return data;
    }

    /**
     * The constructor is package-private, so only code in com.soltetix.DB creates one; parseSMS
     * fills every field.
     */
    public static class SoltetixSMS {

        public String number;
        public int[] devices;
        public String body = "";
        public int type;
        public long date_dev, date_sms;

        SoltetixSMS() {}
    }

    public static class SmsData {

        /**
         * operations lists each recognised type once, in order of first match. message_operations
         * lists only the types that ApplyMessageOperation acts on.
         */
        public List<OperationType> operations = new ArrayList<OperationType>();
        public List<OperationType> message_operations = new ArrayList<OperationType>();
        /**
         * Maps a type to the groups captured at its first occurrence; ApplyMessageOperation reads
         * slot 0.
         */
        public Map<OperationType, String[]> operations_data = new HashMap<OperationType, String[]>();
        public String message;
        /**
         * These stay null unless an LBS rule matched. Each holds one value, or four for LAC and
         * CID from rules with more than two groups.
         */
        public String[] MCC, MNC, LAC, CID;
        public String url;
        /**
         * Coordinates as decimal text, filled only by GPS rules whose k[0] picks N or E.
         */
        public String N, E;
        /**
         * One entry per line of the message, in line order, holding that line's AddOperation call
         * count.
         */
        public List<Integer> operation_count_per_string = new ArrayList<Integer>();
    }
}
