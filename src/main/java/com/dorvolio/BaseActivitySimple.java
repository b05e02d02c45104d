/*
 * Sets up an activity like the other base activity but without the custom title: preferences
 * first, then the subclass layout as content, then context, InitViews and InitHandlers in that
 * order.
 */
package com.dorvolio;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.soltetix.preferences.Preferences;
import com.soltetix.ui.PassActivity;

public abstract class BaseActivitySimple extends PassActivity {

	protected Preferences pref;
	protected Context context;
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

    /**
     * Takes a layout resource id and inflates it with no parent, so the root's XML layout params
     * apply only once the view is attached.
     */
    public static View getViewById(Context context, final int id)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(id, null);
	}    
    
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		pref = new Preferences(getBaseContext());
		super.onCreate(savedInstanceState);
		baseView = Layout();
        setContentView(baseView);
        
        
		
    	
		context = this;
		InitViews();
		InitHandlers();
    }
}
