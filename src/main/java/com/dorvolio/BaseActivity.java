/*
 * Inflates the layout a subclass names, adds a bold custom title bar when the window supports one,
 * then runs the subclass hooks. onCreate sets the content and the shared context before InitViews
 * and InitHandlers, so both hooks can find views and use context.
 */
package com.dorvolio;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.soltetix.preferences.Preferences;
import com.soltetix.ui.PassActivity;
import com.dorvolio.lib.R;

public abstract class BaseActivity extends PassActivity {

	protected Preferences pref;
	protected static Context context;
	public Typeface typeface;
	protected View baseView;

    public abstract int getLayout();
    public abstract void InitViews();
    public abstract void InitHandlers();
	
    private View Layout() {
    	View view;
    	
    	LayoutInflater inflater = getLayoutInflater();
    	
    	view = inflater.inflate(getLayout(), null);
    	
	    	
    	return view;
    }
    
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		pref = new Preferences(getBaseContext());
		super.onCreate(savedInstanceState);
		baseView = Layout();
		Typeface titlefont = null;
		try{
			titlefont = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
		}catch(Exception e){}
		// This must come before setContentView, because Android rejects window features requested
		// after the content is set.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
         
    	setContentView(baseView);
    	
    	if (customTitleSupported){	
        	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
         	
        	TextView title = (TextView) getWindow().findViewById(R.id.title);
        	// If the font asset failed to load, titlefont is null and Android falls back to the
        	// default typeface in bold.
        	title.setTypeface(titlefont, Typeface.BOLD);
        	
        	CharSequence titletext;       	
        	titletext = getTitle();
        	title.setText(titletext);
    	}

		context = this;
		InitViews();
		InitHandlers();
    }
    
    
    
    public static void setLayoutFont(final Typeface tf, final TextView ... params)
    {
		// A null typeface leaves every view as it was, and an empty params list does nothing.
		if (tf != null)
		{
			for(TextView tv : params)
				tv.setTypeface(tf); 
		}
    }
    
    
	


}
