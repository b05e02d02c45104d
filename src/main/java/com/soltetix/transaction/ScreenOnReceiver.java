package com.soltetix.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soltetix.ui.PassActivity;

/**
 * Registered by PassActivity where h_ver is 2: when the screen comes on, the password is asked
 * again on the activity in front.
 */
public class ScreenOnReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && context instanceof PassActivity) {
			PassActivity.isCheckPass = true;
			((PassActivity) context).StartCheckDialog();
		}
	}
}
