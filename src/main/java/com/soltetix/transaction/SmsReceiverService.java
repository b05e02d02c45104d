/*
 * Handles incoming SMS on a background HandlerThread: each start request is queued as a message
 * and processed in order, off the main thread. A received text is kept only if its sender number
 * is well formed and known to the database. It is then parsed, logged once for each target device,
 * and its operations are applied, after which a broadcast tells listeners a new message arrived.
 * Each request that carries an intent is then reported back through
 * SmsReceiver.finishStartingService.
 */
package com.soltetix.transaction;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import com.soltetix.DB.SolteTixDB;
import com.soltetix.DB.MessageParser;

/**
 * Service for SMS receiving
 */
public class SmsReceiverService extends Service {
    private static final String TAG = "SmsReceiverService";

    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;

    @Override
    public void onCreate() {
        HandlerThread thread = new HandlerThread(TAG,
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The start id travels in arg1 so that the handler can pass it to finishStartingService
        // once the work is done.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the background thread; any messages still queued are not
        // handled.
        mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int serviceId = msg.arg1;
            Intent intent = (Intent) msg.obj;
            // A null intent is skipped entirely, including the finish call.
            if (intent != null) {
                String action = intent.getAction();
                if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
                    handleSmsReceived(intent);
                }
                SmsReceiver.finishStartingService(SmsReceiverService.this,
                        serviceId);
            }
        }
    }

    private void handleSmsReceived(Intent intent) {
        SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        long[] messageID = insertMessage(this, msgs);
        if (messageID.length == 0)
            return;

        Intent i = new Intent("com.dorvolio.LogDevice_NEW_MESSAGE");
        sendBroadcast(i);
    }

    private long[] insertMessage(Context context, SmsMessage[] msgs) {
        long[] ls;

        SolteTixDB db = new SolteTixDB(context);
        // Only the first part's sender is checked; a number that is badly formed or not in the
        // database returns an empty array, so no broadcast is sent.
        if (!PhoneNumberUtils.isWellFormedSmsAddress(msgs[0].getDisplayOriginatingAddress())) {
            db.close();
            ls = new long[0];
        } else if (!db.isNumberPresent(msgs[0].getDisplayOriginatingAddress())) {
            db.close();
            ls = new long[0];
        } else {
            db.close();
            ls = storeMessage(context, MessageParser.parseSMS(context, msgs));
        }
        return ls;
    }

    private long[] storeMessage(Context context, MessageParser.SoltetixSMS msg) {
        SolteTixDB db = new SolteTixDB(context);
        // One log id is kept per target device. Each device gets its own inbox row, with the body
        // in the slot sendSMS uses for the command name and an empty message.
        long id[] = new long[msg.devices.length];

        //seek and apply operations
        for (int i = 0; i < id.length; i++)
            id[i] = db.insert_log(msg.devices[i], SolteTixDB.LOG_TYPE_GSM, msg.body, msg.date_dev, "", SolteTixDB.LOG_STATUS_INBOX);
        MessageParser.SmsData sms_data = MessageParser.getBasicOperations(context, msg.body);
        // All operation counts are recorded against the first device's log row.
        for (Integer count : sms_data.operation_count_per_string)
            db.storeOperationCount(id[0], count);
        db.close();
        MessageParser.ApplyMessageOperation(context, sms_data, msg);
        return id;
    }

}
