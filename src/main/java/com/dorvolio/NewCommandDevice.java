/*
 * Lists the command entries defined for a device's model and opens SetModeActivity for the one
 * tapped. InitViews reads DEVICE_ID, MODEL_ID and PASSWORD from the intent, converts the model id
 * with SetModeActivity.translate_model_id and shows the modes table; the radio group then switches
 * between the modes, settings and gprs tables. Each of those tables is filtered by model and
 * ordered by its mode column. Each must supply the name, description and mode columns that
 * ModeAdapter and the click handler read.
 */
package com.dorvolio;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.soltetix.DB.SolteTixDB;
import com.soltetix.ui.PassActivity;
import com.dorvolio.lib.R;

public class NewCommandDevice extends BaseActivitySimple {
	private int device_id;
	private int model;

	private String pass;

	@Override
	public void onDestroy() {
		releaseDB.close();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		PassActivity.isCheckPass = false;
	}

	private RadioButton r0;
	private RadioButton r1;

	private RadioButton r2;
	
	@Override
	public void InitViews() {
		Intent intent = getIntent();

		r0 = (RadioButton) findViewById(R.id.radio0);
		r0.setText(getString(R.string.dev_mode));
		r1 = (RadioButton) findViewById(R.id.radio1);
		r1.setText(getString(R.string.dev_settings));
		r2 = (RadioButton) findViewById(R.id.radio2);
		r2.setText("GPRS");
		try {
			tf = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
		} catch (Exception e) {}
		BaseActivity.setLayoutFont(tf, r1, r2,
				(TextView) findViewById(R.id.textView1));

		device_id = intent.getIntExtra("DEVICE_ID", 0);
		model = intent.getIntExtra("MODEL_ID", 0);
		// The tables are keyed by the translated id, and that same translated id is forwarded to
		// SetModeActivity.
		model = SetModeActivity.translate_model_id(model);
		pass = intent.getStringExtra("PASSWORD");

		modeList = (ListView) findViewById(R.id.modeList);

		releaseDB = new SolteTixDB(context);

		cursor = releaseDB.db.query("modes", null,
				"model=" + model, null, null, null,
				"mode asc");

	
		modeAdapter = new ModeAdapter(context, cursor);
		modeList.setAdapter(modeAdapter);
		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Cursor c = modeAdapter.getCursor();
				// Positions the adapter's current cursor on the tapped row, so the extras come
				// from whichever table is shown.
				c.moveToPosition(position);
				int mode=0;
				// MODE tells SetModeActivity which table the entry came from: 0 for modes, 1 for
				// settings and 2 for gprs, falling back to 0.
				if (r_group.getCheckedRadioButtonId() == R.id.radio0) {
					mode=0;
				} else if (r_group.getCheckedRadioButtonId() == R.id.radio1) {
					mode = 1;
				} else if (r_group.getCheckedRadioButtonId() == R.id.radio2) {
					mode = 2;
				}
				Intent intent = new Intent(context, SetModeActivity.class);
				intent.putExtra("MODE_NAME", c.getString(c
						.getColumnIndex("name")));
				intent.putExtra("MODE", mode);
				intent
						.putExtra("MODE_INDEX", c.getInt(c
								.getColumnIndex("mode")));
				intent.putExtra("MODEL_ID", model);
				intent.putExtra("DEVICE_ID", device_id);
				intent.putExtra("PASSWORD", pass);
				startActivity(intent);
				PassActivity.isCheckPass = false;
			}
		});
		// This is assigned after the click listener is set, which works because the listener reads
		// r_group only when an item is tapped.
		r_group = (RadioGroup) findViewById(R.id.radioGroup2);
	}


	@Override
	public void InitHandlers() {
		r_group.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Stays modes if the checked id matches none of the three buttons.
				String table_name="modes";
				
				if (checkedId == R.id.radio0) {
					table_name = "modes";
				}
				else if (checkedId == R.id.radio1) {
					table_name = "settings";
				}
				else if (checkedId == R.id.radio2) {
					table_name = "gprs";
				}
				
				// Closes the shown cursor before replacing it and building a new adapter around
				// the new one.
				cursor.close();
				cursor = releaseDB.db.query(table_name, null,
						"model=" + model, null, null, null,
						"mode asc");
				modeAdapter = new ModeAdapter(context, cursor);
				modeList.setAdapter(modeAdapter);				
			}});
	}

	@Override
	public int getLayout() {
		return R.layout.new_dev;
	}

	private Cursor cursor;
	private ModeAdapter modeAdapter;
	private ListView modeList;

	private SolteTixDB releaseDB;
	private RadioGroup r_group;
	private Typeface tf;

	@Override
	public void onResume() {
		super.onResume();
		// Button labels are set again on each resume, not only in InitViews.
		r0.setText(getString(R.string.dev_mode));
		r1.setText(getString(R.string.dev_settings));
		r2.setText("GPRS");
	}	
}
