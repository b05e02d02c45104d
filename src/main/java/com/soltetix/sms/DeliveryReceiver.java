/*
 * Records the outcome of a GSM send when its delivery report arrives, mapping the broadcast result
 * code to a success or GSM-failure status on the log row whose id the sender put into the intent.
 */
package com.soltetix.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soltetix.DB.SolteTixDB;

public class DeliveryReceiver extends BroadcastReceiver {

    public static String RECEIVE = "com.autofo.sms_receive_result";

    @Override
    public void onReceive(Context context, Intent intent) {
            long id=intent.getLongExtra("ID", -1);
            // Result codes other than OK and CANCELED leave the log row unchanged.
            switch (getResultCode())
            {
                case Activity.RESULT_OK:
                   new SolteTixDB(context).update_log_status(SolteTixDB.LOG_STATUS_SEND_SUCCSESS, id);
                    break;
                case Activity.RESULT_CANCELED:
                    new SolteTixDB(context).update_log_status(SolteTixDB.LOG_STATUS_SEND_FAILED_GSM, id);
                    break;
            }
    }
}
