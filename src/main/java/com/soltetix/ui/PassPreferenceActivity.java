/*
 * Applies the PassActivity password check to a preference screen through PassActivity's static
 * flags. On start it opens the shared dialog when a check is due and none is showing. Stopping
 * always marks a check as due, and Back clears it.
 */
package com.soltetix.ui;

import android.preference.PreferenceActivity;
import android.view.KeyEvent;

public class PassPreferenceActivity extends PreferenceActivity
{


	@Override
	public void onStart() {
		super.onStart();
		if (PassActivity.isCheckPass)
			if (!PassActivity.isDialogStarted)
				PassActivity.build_pass_dialog(this);
	}	
	
	@Override
	public void onStop() {	
		PassActivity.isCheckPass = true;
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				PassActivity.isCheckPass = false;
				break;
			}
		}

		return super.onKeyDown(keyCode, event);
	}	

}
