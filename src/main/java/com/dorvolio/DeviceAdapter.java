/*
 * Renders each device row from a database cursor as one styled text: the bold name, the model's
 * display name, and the comment on a second line. The model column is an index into the model_list
 * string array, which the constructor loads once.
 */
package com.dorvolio;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.dorvolio.lib.R;

public class DeviceAdapter extends CursorAdapter {
	private LayoutInflater mInflater;
	private Typeface typeface;
	private static final StyleSpan STYLE_BOLD = new StyleSpan(Typeface.BOLD);
	private String[] model;

	public DeviceAdapter(Context context, Cursor c) {
		super(context, c);
		mInflater = LayoutInflater.from(context);
		this.model = context.getResources().getStringArray(R.array.model_list);
		// The context must be a BaseActivity or this cast throws; its typeface may be null, which
		// bindView checks.
		this.typeface = ((BaseActivity)context).typeface;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView data = (TextView) view.findViewById(R.id.data);
		if (typeface != null)
			data.setTypeface(typeface);
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String comm = cursor.getString(cursor.getColumnIndex("comment"));
		int mod = cursor.getInt(cursor.getColumnIndex("model"));

		SpannableStringBuilder s = new SpannableStringBuilder(name);
		s.setSpan(STYLE_BOLD, 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		s.setSpan(new ForegroundColorSpan(context.getResources().getColor(
				R.color.device_name_color)), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		s.append("   ");
		// startpos marks where each appended segment begins, so each colour span covers only that
		// segment.
		int startpos = s.length();
		// mod must be a valid index into model_list; for example, name "Gate", model 2 and comment
		// "Side" give "Gate   " + model_list[2] + a newline + "Side".
		s.append(model[mod]+"\n");
		s.setSpan(new ForegroundColorSpan(Color.WHITE), startpos, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		startpos = s.length();
		s.append(comm);
		s.setSpan(new ForegroundColorSpan(context.getResources().getColor(
				R.color.device_comment_color)), startpos, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		data.setText(s);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = mInflater.inflate(R.layout.device_row, parent, false);
		return v;
	}
}
