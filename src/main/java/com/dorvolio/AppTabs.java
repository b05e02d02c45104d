/*
 * Sets up a device screen's TabHost with two tabs: one opens NewCommandDevice and the other opens
 * LogDevice. Both receive the model and device id, and only the command tab also gets the
 * password. Each tab indicator is a small inflated view whose label uses a font loaded from the
 * app's assets.
 */
package com.dorvolio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.soltetix.ui.PassActivity;
import com.dorvolio.lib.R;

public class AppTabs
{
 	/**
 	 * One static listener is shared by every TabHost set up here; each tab switch clears the
 	 * PassActivity check flag.
 	 */
 	private static TabHost.OnTabChangeListener MyOnTabChangeListener = new TabHost.OnTabChangeListener() 
 		{
 			public void onTabChanged(String tabId) 
 			{
 				PassActivity.isCheckPass = false;
 			}
 	};
 	
 	/**
 	 * The tabs are added in order, so the command tab is index 0 and is selected first.
 	 */
 	public static void setMyTabs(TabHost tabHost, Context context, int model, String pass, int device_id)
    {
    
        TabHost.TabSpec firstTabSpec = tabHost.newTabSpec("tid1");
        TabHost.TabSpec secondTabSpec = tabHost.newTabSpec("tid2");
        
        View tabview = createTabView(context, context.getString(R.string.new_command));
        View tabview1 = createTabView(context, context.getString(R.string.log_sent));
        
        firstTabSpec.setIndicator(tabview);
        secondTabSpec.setIndicator(tabview1);

        Intent intent_first = new Intent(context,NewCommandDevice.class);
		intent_first.putExtra("MODEL_ID", model);
		intent_first.putExtra("PASSWORD", pass);
		intent_first.putExtra("DEVICE_ID", device_id);
		// Both tab activities get check_pass set to false.
		intent_first.putExtra("check_pass", false);
		firstTabSpec.setContent(intent_first);
        
		 Intent intent_second = new Intent(context,LogDevice.class);
		 intent_second.putExtra("MODEL_ID", model);
		 intent_second.putExtra("DEVICE_ID", device_id);
		 intent_second.putExtra("check_pass", false);
		 secondTabSpec.setContent(intent_second);
		   
		tabHost.addTab(firstTabSpec);
		tabHost.addTab(secondTabSpec);

		tabHost.getTabWidget().setCurrentTab(0);
		// The listener is attached after the initial selection, so that first selection does not
		// fire it.
		tabHost.setOnTabChangedListener(MyOnTabChangeListener);
		    
    }
 	
	private static View createTabView(Context context, String text) 
	{
		Typeface typeface = null;
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		// If the font asset fails to load, the exception is ignored and the typeface stays null.
		try{typeface = Typeface.createFromAsset(context.getAssets(), 
	    			"fonts/arial.ttf");}catch(Exception ignored){}
		tv.setTypeface(typeface);
		tv.setText(text);
		return view;
	}
}
