/*
 * Holds one lazily created instance with version numbers parsed from the app's package name,
 * whether that name starts with "com.", and whether the device reports telephony. initInstance and
 * getInstance both build it on first use from the given context, and later calls ignore their
 * context.
 */
package com.welvedor;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppVersion {
	
	private static AppVersion instance = null;
	
	public boolean is_com, is_menu_button_present, can_send_sms;
	
	public int h_ver, m_ver, l_ver;
	
	public String package_name;
	
	private Context context;
	
	public static void initInstance(Context context){
		if(instance == null)
			instance = new AppVersion(context);
	}
	
	public static AppVersion getInstance(Context context){
		if(instance == null)
			instance = new AppVersion(context);
		
		return instance; 
	}
	
	private AppVersion(Context context){
		this.context = context;
		h_ver = 0;
		m_ver = 0;
		l_ver = 0;
		GetAndroidVersion();
		can_send_sms = GetTelephony();
	}
	
	private void GetAndroidVersion(){
    	
    	//Получаем версию из имени пакета
		Pattern pattern = Pattern.compile(".*.a([0-9]+).?([0-9]+)?.?([0-9]+)?.*", Pattern.DOTALL);
		package_name = context.getPackageName();
		Matcher matcher = pattern.matcher(package_name);			
		boolean matchFound = matcher.find();
		if(matchFound){
			
			String[] m_strArr = new String[3];
			for(int j = 1; j <= 3; j++){
				try{
					m_strArr[j - 1] = matcher.group(j);
				}
				catch(Exception e){
					m_strArr[j - 1] = "";
				}
			}

			for(int j = 0; j < m_strArr.length; j++){
				
				// A group that did not match is null, not empty, so it passes this check; parseInt
				// then throws, the empty catch ignores it, and the field keeps 0.
				if(!"".equals(m_strArr[j])){
					
					switch (j) {
					
						case 0:
							try{
								h_ver = Integer.parseInt(m_strArr[j]);
							}
							catch(Exception exx){}			
							break;
							
						case 1:
							try{
								m_ver = Integer.parseInt(m_strArr[j]);
							}
							catch(Exception exx){}
							
							break;
							
						case 2:
							try{
								l_ver = Integer.parseInt(m_strArr[j]);
							}
							catch(Exception exx){}
							
							break;
	
						default:
							break;
					}
				}
			}
		}
		
		// Whether the package name lies under com.
		is_com = package_name.startsWith("com.");
	}
	
	private boolean GetTelephony(){
        
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

}
