package com.dorvolio;

import android.app.Application;

import com.welvedor.AppVersion;

public class SoltetixApp extends Application {
	
	private static AppVersion appVersion; 
	
    @Override
    public void onCreate() {
        super.onCreate();

        appVersion = AppVersion.getInstance(getApplicationContext());
        // Set at startup before any activity, so the h_ver >= 3 checks in SolteTixActivity pass.
        appVersion.h_ver=4;
        

    }
}
