/*
 * Edits one operator entry with name, USSD and APN fields, stored through OperatorsInfoDB. The
 * operator id from the Intent selects the mode: -1 leaves the fields empty and Save inserts a row,
 * while any other id loads that row and Save updates it. The database is opened in onCreate and
 * closed in onDestroy, and both buttons clear the shared pass flag before finishing.
 */
package com.soltetix.ui;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.soltetix.DB.OperatorsInfoDB;
import com.dorvolio.BaseActivitySimple;
import com.dorvolio.lib.R;

@SuppressWarnings("deprecation")
public class OperatorSettingsActivity extends BaseActivitySimple {
	
	public static final String OPERATOR_ID = "operator_id";

	private int operatorId;
	private EditText name;
	private EditText ussd;
	private EditText apn;
	
	private Button btn_cancel;
	private Button btn_save;
	private OperatorsInfoDB db;
		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Defaults to 0 when the extra is missing; OperatorListActivity sends -1 for a new entry
		// or a row's _id.
		operatorId = getIntent().getIntExtra(OPERATOR_ID, 0);
		
		db = new OperatorsInfoDB(this);
		db.open();

		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.ussdapnlist);
		
		if (customTitleSupported)
		{
		      this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		      Typeface font = null;
			try {
				font = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
			} catch (Exception e) {}
		      TextView ttl = (TextView) this.getWindow().findViewById(R.id.title);
			ttl.setTypeface(font, Typeface.BOLD);
		      ttl.setText(getTitle());
	    }
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}

	@Override
	public void InitViews() {
		name = (EditText) findViewById(R.id.name);
		ussd = (EditText) findViewById(R.id.ussd);
		apn = (EditText) findViewById(R.id.apn);
		
		// For example, id 5 builds the selection "_id=5" and copies that row's name, ussd and apn
		// into the fields; the cursor is closed after reading.
		if (operatorId>=0)
		{
			Cursor cursor = db.getData("_id="+String.valueOf(operatorId));
			cursor.moveToFirst();
			name.setText(cursor.getString(cursor.getColumnIndex("name")));
			ussd.setText(cursor.getString(cursor.getColumnIndex("ussd")));
			apn.setText(cursor.getString(cursor.getColumnIndex("apn")));
			cursor.close();
		}

		btn_cancel = (Button) findViewById(R.id.cancel);
		btn_save = (Button) findViewById(R.id.save);

	}

	@Override
	public void InitHandlers() {
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				PassActivity.isCheckPass=false;
				finish();
			}
		});
		
		btn_save.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// -1 inserts a new row; any other id updates the row loaded in InitViews.
				if (operatorId==-1)
					db.Insert(name.getText().toString(),ussd.getText().toString(),apn.getText().toString());
				else
					db.Update(operatorId,name.getText().toString(),ussd.getText().toString(),apn.getText().toString());	
				PassActivity.isCheckPass=false;
				finish();
			}

		});

	}

	@Override
	public int getLayout() {
		return R.layout.operator_setting;
	}

}
