/*
 * Start-up screen: initialises InternetRequest, shows the app version under the logo, and fetches
 * a token on a separate thread so that onCreate does not wait for it. It ignores the back key and
 * sets the inherited isFirstActivity and isCheckPass flags, which PassActivity handles.
 */
package com.dorvolio;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.soltetix.ui.PassActivity;
import com.dorvolio.lib.R;

import uplay.SMSCenter.Internet.InternetRequest;

public class LoadingActivity extends PassActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        InternetRequest.Init(this);
		setContentView(R.layout.loading);

		TextView tv = (TextView) findViewById(R.id.logoText);
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			String app_ver = packageInfo.versionName;

			// If the package lookup fails, the logo text keeps the value from the layout.
			tv.setText(String.format(getString(R.string.app_ver), app_ver));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

        Typeface typeface = null;
        try {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
        } catch (Exception ignored) {}
        // typeface is null when the font asset cannot be loaded.
        BaseActivity.setLayoutFont(typeface, tv);

        new Thread(new Runnable() {
            public void run() {
                    InternetRequest.SetToken(LoadingActivity.this);
            }
        }).start();
        isFirstActivity = true;
        isCheckPass = true;
	}

	@Override
	public void onStart() {
		super.onStart();

		findViewById(R.id.imageView1).setVisibility(View.VISIBLE);

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning false without calling super.onKeyDown skips the activity's default back
			// handling, so back does not leave this screen.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
