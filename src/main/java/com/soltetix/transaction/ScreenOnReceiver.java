/*
 * Acts only on screen-on broadcasts, and only while the static PassActivity.context holds a
 * PassActivity. It sets the shared isCheckPass flag, then calls StartCheckDialog on that activity.
 */
package com.soltetix.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soltetix.ui.PassActivity;

/**
 * Registered by PassActivity where h_ver is 2: when the screen comes on, the password is asked
 * again on the activity in front (PassActivity.context, set in its onStart; the context handed to
 * onReceive is not always the registering activity).
 */
public class ScreenOnReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && PassActivity.context instanceof PassActivity) {
			PassActivity.isCheckPass = true;
			((PassActivity) PassActivity.context).StartCheckDialog();
		}
	}
}
