/*
 * Sends a device command as a text, either through the phone's own SMS service or through an
 * internet SMS centre, and records each send in the log table. The GSM path looks up the device
 * number, writes a log row, and hands the split message to SmsManager with intents that let
 * DeliveryReceiver update that row later. The internet path shows a progress dialog, runs the
 * account checks and the send on a worker thread, and blocks the caller on a latch until that
 * thread ends. It then returns the outcome held in a static flag.
 */
package com.soltetix.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.soltetix.DB.SolteTixDB;
import com.soltetix.preferences.Preferences;
import com.dorvolio.SolteTixActivity;
import com.dorvolio.lib.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import uplay.SMSCenter.Internet.InternetRequest;

public class SMSProc {
    public static final String DEVICE_ID = "DEVICE_ID";

    /**
     * These are static, so all calls share them; each sendINET call replaces the dialog and resets
     * the flags.
     */
    static ProgressDialog dialog;
    static boolean isVisible = false;

    public static void sendSMS(Context context, int device_id, String command_name, String message) {
        String SENT = "SMS_SENT";

        SolteTixDB releaseDB = new SolteTixDB(context);
        Cursor cursor = releaseDB.db.query("devices", null, "_id=" + String.valueOf(device_id), null, null, null, null);
        cursor.moveToFirst();
        // A plus sign is put before the stored number here; sendINET also adds one, but only when
        // it calls Send.
        String phoneNumber = "+" + cursor.getString(cursor.getColumnIndex("num"));
        cursor.close();
        // The log row is written with status 0 before sending, and its id rides in the delivery
        // intent so DeliveryReceiver can update that row. The id is also the request code, so each
        // send keeps its own delivery intent.
        long log_id = releaseDB.insert_log(device_id, SolteTixDB.LOG_TYPE_GSM, command_name, new Date().getTime(), message, SolteTixDB.LOG_STATUS_NONE);

        // Request code 0 with no flags means every send shares one sent intent, unlike the
        // delivery intent below, which is keyed by the log row id.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
                new Intent(SENT), 0);
        Intent I = new Intent(DeliveryReceiver.RECEIVE, null, context,
                DeliveryReceiver.class);
        I.putExtra("ID", log_id);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, (int) log_id, I,
                PendingIntent.FLAG_UPDATE_CURRENT);

        SmsManager sms = SmsManager.getDefault();

        // divideMessage splits text that is too long for one SMS into parts. Every part gets the
        // same sent and delivery intents, so each part's report updates the same log row; a
        // one-part message yields lists of one entry each.
        ArrayList<String> msgs = sms.divideMessage(message);
        ArrayList<PendingIntent> pi_arr_d = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> pi_arr_s = new ArrayList<PendingIntent>();
        for (String s : msgs) {
            pi_arr_d.add(deliveredPI);
            pi_arr_s.add(sentPI);
        }
        sms.sendMultipartTextMessage(phoneNumber, null, msgs, pi_arr_s, pi_arr_d);

        releaseDB.close();
    }

    /**
     * Outcome of the latest sendINET call, written by the worker thread and read by the caller
     * once the latch lets it go.
     */
    private static boolean result = true;

    /**
     * поток отсылки смс через интернет
     */
    public static boolean sendINET(final Context context, final int device_id, final String command_name, final String message) {
        // The context must be an Activity: the dialog is shown on it, and showToastOnUI casts it
        // so it can post toasts to its UI thread.
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.sms_sending_text));
        dialog.setCancelable(false);
        isVisible = false;
        dialog.show();
        isVisible = true;
        // Reset before the worker starts, because the static flag still holds the previous call's
        // outcome.
        result = true;

        final Preferences pref = new Preferences(context);

        final SolteTixDB releaseDB = new SolteTixDB(context);
        Cursor cursor = releaseDB.db.query("devices", null, "_id=" + String.valueOf(device_id), null, null, null, null);
        cursor.moveToFirst();
        // Unlike sendSMS, the number is kept here without a plus; the plus is added in the Send
        // call.
        final String phoneNumber = cursor.getString(cursor.getColumnIndex("num"));

        // A count of one lets the caller wait for the single countDown at the end of the worker's
        // run.
        final CountDownLatch latch = new CountDownLatch(1);
        Thread work = new Thread(new Runnable() {

            @Override
            public void run() {
                Looper.prepare();
                // A blank smsLeft means no account data yet. In that case the token is set first,
                // which fetches it, and the checks and the send below go on once it is known.
                if (InternetRequest.smsLeft.trim().length() == 0) {
                    Log.i("SEND INET SMS", "sms left not found init...");
                    InternetRequest.SetToken(context);
                    if (!InternetRequest.active) {
                        showToastOnUI(context, context.getString(R.string.error_server));
                        result = false;
                    } else {
                        if (!result) {
                            showToastOnUI(context, context.getString(R.string.error_server));
                            result = false;
                        } else if (InternetRequest.status.equals("ERROR")) {
                            showToastOnUI(context, context.getString(R.string.error_sms_send));
                            result = false;
                        }
                    }
                }
                if (InternetRequest.smsLeft.trim().length() > 0) {
                    // Each step below runs only while result is still true, so the first failure
                    // shows its toast and skips every later step, including the send.
                    if (result) {
                        if (InternetRequest.info.equals("Accaunt BLOCKED")) {
                            showToastOnUI(context, context.getString(R.string.error_acc_blocked));
                            result = false;
                        }
                    }
                    if (result) {
                        // The remaining count is parsed as an integer: "3" passes, while "0" or a
                        // negative value shows the no-SMS toast.
                        if (Integer.valueOf(InternetRequest.smsLeft).intValue() <= 0) {
                            showToastOnUI(context, context.getString(R.string.error_no_sms));
                            result = false;
                        }
                    }
                    if (result)
                        InternetRequest.Send(message, "+" + phoneNumber, false, pref.getString("pref_unum"));
                    if (result) {
                        if (!InternetRequest.active) {
                            showToastOnUI(context, context.getString(R.string.error_server));
                            result = false;
                        }
                    }
                    if (result) {
                        if (!InternetRequest.status.equals("OK")) {
                            if (InternetRequest.info.equals("Accaunt BLOCKED")) {
                                showToastOnUI(context, context.getString(R.string.error_acc_blocked));
                            } else
                                showToastOnUI(context, context.getString(R.string.error_sms_send));
                            Log.e("Send message error", InternetRequest.info);
                            result = false;
                        } else {
                            // With an OK status, the centre's SMS status is parsed and used as the
                            // log status of a new internet log row; an empty status counts as a
                            // failure, with no toast and no row.
                            if (!"".equals(InternetRequest.SMSstatus)) {
                                releaseDB.insert_log(device_id, SolteTixDB.LOG_TYPE_INTERNET, command_name, new Date().getTime(), message, Integer.parseInt(InternetRequest.SMSstatus));
                                SolteTixActivity.notificationTask.SetStep(0);
                                result = true;
                            } else {
                                result = false;
                            }
                        }
                    }
                } else if (result) {
                    // The centre answered without a usable count, so nothing was sent.
                    showToastOnUI(context, context.getString(R.string.error_sms_send));
                    result = false;
                }
                // This runs last, after result has its final value, so the caller reads it only
                // once the worker is done.
                latch.countDown();
            }
        });
        work.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The cursor and database are closed only after the wait, because the worker still writes
        // the log through releaseDB.
        cursor.close();
        releaseDB.close();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        return result;
    }

    /**
     * вызов тоста на UI потоке
     */
    private static void showToastOnUI(final Context context, final String message) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
