/*
 * Binds rows of a mode or settings table to list items, showing each row's localized name in bold
 * above its localized description in a comment colour.
 */
package com.dorvolio;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.dorvolio.lib.R;

public class ModeAdapter extends CursorAdapter {
	private LayoutInflater mInflater;
	private static final StyleSpan STYLE_BOLD = new StyleSpan(Typeface.BOLD);
	private Typeface tf;
	public ModeAdapter(Context context, Cursor c) {
		super(context, c);
		mInflater=LayoutInflater.from(context);
	}
	

	public void bindView(View view, Context context, Cursor cursor) {
		TextView data = (TextView) view.findViewById(R.id.data);
        BaseActivity.setLayoutFont(tf, data);
                     
        final String name = cursor.getString(
        		cursor.getColumnIndex("name"));
        String comm = cursor.getString(
        		cursor.getColumnIndex("description"));
        // The name and description columns hold string resource names looked up in package
        // com.dorvolio. An unknown name gives id 0, and getString then throws
        // Resources.NotFoundException.
        int resID = context.getResources().getIdentifier(name, "string", "com.dorvolio");
        String name_label=context.getResources().getString(resID);
        // An empty description skips the lookup and is appended as empty text.
        if (comm.length()>0){
        	resID = context.getResources().getIdentifier(comm, "string", "com.dorvolio");
        	comm=context.getResources().getString(resID);
        }
                        
        // The text becomes the name in bold, a newline, a second newline shrunk to 5 px to form a
        // small gap, then the description in colour. For the label Sleep with an empty
        // description, the result is Sleep followed by two newlines.
        SpannableStringBuilder s=new SpannableStringBuilder(name_label);			            
		// INCLUSIVE_EXCLUSIVE keeps the bold from spreading to text appended after the name.
		s.setSpan(STYLE_BOLD, 0, s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			
		s.append("\n");
		
			
		int i=s.length();
		s.append("\n");
		s.setSpan(new AbsoluteSizeSpan(5), i, s.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
		i=s.length();
		s.append(comm);
		s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.device_comment_color)),
				i, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        data.setText(s);
        
	}

	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The row is inflated against parent without attaching it, so the list's layout params
		// apply while the list adds the view itself.
		final View view = mInflater.inflate(R.layout.mode_device_row, parent, false);
        return view;
	}
}
