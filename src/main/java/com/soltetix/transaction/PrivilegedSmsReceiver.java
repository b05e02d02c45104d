/*
 * Handles incoming SMS broadcasts by passing them to the inherited SmsReceiver handler with the
 * privilege flag set to true.
 */
package com.soltetix.transaction;

import android.content.Context;
import android.content.Intent;

public class PrivilegedSmsReceiver extends SmsReceiver {
	
	/**
	 * обработчик принятого смс с правами
	 */
    @Override
    public void onReceive(Context context, Intent intent) {
        onReceiveWithPrivilege(context, intent, true);
    }
}
