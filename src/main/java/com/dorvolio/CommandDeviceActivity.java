/*
 * Shows the command screen for one device as tabs, passing the model id, device id and password
 * from the launching intent to AppTabs, which builds the tabs. When the window supports it, a
 * custom title bar with a bold font shows the device name. The static isLog flag is set from
 * elsewhere; the next resume switches to the second tab and then clears the flag.
 */
package com.dorvolio;

import android.app.TabActivity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorvolio.lib.R;

public class CommandDeviceActivity extends TabActivity {
	private TabHost tabHost;
	public static final String NAME = "NAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String MODEL_ID = "MODEL_ID";
	public static boolean isLog = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		int modelId = getIntent().getIntExtra(MODEL_ID, 0);
		int deviceId = getIntent().getIntExtra("DEVICE_ID", 0);
		String pass = getIntent().getStringExtra(PASSWORD);

		setTitle(String.format(getString(R.string.device_command), getIntent()
				.getStringExtra(NAME)));

		super.onCreate(savedInstanceState);
		// Must be called before setContentView, because window features cannot be requested once
		// content is set.
		boolean titleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.command_device);
		if (titleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title);
			Typeface typeface = null;
			try{
				typeface = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
			}catch(Exception ignored){}
			TextView titleText = (TextView) getWindow().findViewById(R.id.title);
			// If the asset font failed to load, typeface is null and TextView falls back to the
			// default family in bold.
			titleText.setTypeface(typeface, Typeface.BOLD);
			titleText.setText(getTitle());
		}

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		AppTabs.setMyTabs(tabHost, this, modelId, pass, deviceId);

	}

	@Override
	public void onResume() {
		if(isLog){
			tabHost.setCurrentTab(1);
			isLog = false;
		}
		super.onResume();
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
