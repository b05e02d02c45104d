/*
 * Forwards every received intent unchanged, retargeted at SmsReceiverService, and starts the
 * service. The service calls finishStartingService with each startId, and stopSelfResult stops the
 * service only when that id is the most recent start.
 */
package com.soltetix.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands a received SMS to SmsReceiverService, which parses and stores it off the main thread.
 */
public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		onReceiveWithPrivilege(context, intent, false);
	}

	protected void onReceiveWithPrivilege(Context context, Intent intent, boolean privileged) {
		intent.setClass(context, SmsReceiverService.class);
		context.startService(intent);
	}

	/**
	 * Called by the service when it has handled the intent of start startId.
	 */
	public static void finishStartingService(android.app.Service service, int startId) {
		service.stopSelfResult(startId);
	}
}
