/*
 * Shows an about screen that fills an info text with clickable links, shows the app version and
 * build number, and gives a button that opens the phone dialer with a preset number. The base
 * activity supplies the layout through getLayout, and InitHandlers uses the button that InitViews
 * looks up.
 */
package com.dorvolio;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvolio.lib.R;

public class AboutActivity extends BaseActivity {
	
	private Button btnCall;
	
	private TextView textInfo;
	private TextView textAppName;
	private TextView textVer;
		
	@Override
	public void InitViews() 
	{		
		textInfo = (TextView)findViewById(R.id.textInfo);
		textAppName = (TextView)findViewById(R.id.textAppName);
		// Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
		// info text into tappable links.
		Linkify.addLinks(textInfo, Linkify.ALL);

		textVer = (TextView)findViewById(R.id.textVer);
		try
		{
		    // Reads the versionName of this app's own package, so the name lookup normally
		    // succeeds.
		    String app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		    // The info_ver format receives two arguments in order: the version name and then the
		    // integer build resource.
		    textVer.setText(String.format(getString(R.string.info_ver), app_ver, getResources().getInteger(R.integer.build)));
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			// If the package lookup fails, the version view keeps whatever text the layout gave
			// it.
			e.printStackTrace();
		}
					
		btnCall = (Button)findViewById(R.id.btnCall);
		
		setLayoutFont(typeface, textAppName, textInfo, textVer, btnCall);				
	}

	@Override
	public void InitHandlers() 
	{
    	btnCall.setOnClickListener(new View.OnClickListener() 
    	{
    		public void onClick(View arg0) 
    		{	      			    	
    		
    			try
    			{
    				// ACTION_DIAL only opens the dialer with the number filled in and does not
    				// place the call itself.
    				Intent callIntent = new Intent(Intent.ACTION_DIAL);  
    				callIntent.setData(Uri.parse("tel:88000000000"));  
    				startActivity(callIntent);  
    			}
    			catch (ActivityNotFoundException ignored)
    			{
    				// Reached when no installed app handles the dial intent; the click then only
    				// logs an error.
    				Log.e("SolteTix", "Call failed");  
    			} 
    		}
    	  });
	}

	@Override
	public int getLayout() 
	{
		return R.layout.about;
	}
}
