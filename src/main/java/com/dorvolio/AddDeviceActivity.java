/*
 * Adds a new device record or edits an existing one, depending on whether a DEVICE_ID extra is
 * present. InitViews builds the form, fills the operator list from the operators table and, when
 * editing, loads the stored row. InitHandlers attaches watchers that keep Save enabled only while
 * the name is non-empty, the password has 4 characters and the number is 12 to 14 characters long.
 * Save rejects numbers that another device already has, then inserts or updates the row and
 * finishes. It may first offer a setup wizard.
 */
package com.dorvolio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltetix.DB.SolteTixDB;
import com.soltetix.DB.OperatorsInfoDB;
import com.soltetix.ui.PassActivity;
import com.soltetix.ui.WizardActivity;
import com.dorvolio.lib.R;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceActivity extends BaseActivity 
{
	/**
	 * Intent extra key for the row _id of the device to edit; when it is absent, the form adds a
	 * new device.
	 */
	public static final String DEVICE_ID = "DEVICE_ID";

	private TextView 
		tv1;
	private TextView 
		tv2;
	private TextView 
		tv3;
	private TextView 
		tv4;
	private TextView 
		tv5;
	private TextView 
		tv6;
	private TextView 
		tv7;
	private TextView 
		tv8;
	
	private Button 
		btnCancel;
	private Button 
		btnSave;
	
	private EditText 
		getName;
	private EditText 
		getPass;
	private EditText 
		getNum;
	private EditText 
		getImei;
	private EditText 
		getComm;
	
	/**
	 * -1 means a new device; after a successful insert it holds the new row id.
	 */
	private int device_id;
	
	private Spinner 
		getOper;
	private Spinner 
		getModel;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	public void InitViews() 
	{
		tv1 = (TextView)findViewById(R.id.textView1);
		tv2 = (TextView)findViewById(R.id.textView2);
		tv3 = (TextView)findViewById(R.id.textView3);
		tv4 = (TextView)findViewById(R.id.textView4);		
		tv5 = (TextView)findViewById(R.id.textView5);	
		tv6 = (TextView)findViewById(R.id.textView6);
		tv7 = (TextView)findViewById(R.id.textView7);
		tv8 = (TextView)findViewById(R.id.textView8);
		
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnSave = (Button) findViewById(R.id.btnSave);	
		// Save starts disabled and is enabled only by the validation watchers or by loading an
		// existing record.
		btnSave.setEnabled(false);
		
		getName = (EditText)findViewById(R.id.getName);
		getPass = (EditText)findViewById(R.id.getPass);
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] =  new InputFilter.LengthFilter(4);
		// Caps the password at 4 characters, which is the exact length the watchers require.
		getPass.setFilters(FilterArray);
		
		getNum = (EditText)findViewById(R.id.getNum);
		// The number field always starts with "+"; the limit of 14 below counts that sign as well.
		getNum.setText("+");
		getNum.setSelection(getNum.length());
		InputFilter[] FilterArray1 = new InputFilter[1];
		FilterArray1[0] =  new InputFilter.LengthFilter(14);
		getNum.setFilters(FilterArray1);
		
		getOper = (Spinner)findViewById(R.id.getOper);	
		List<String> items1 = new ArrayList<String>();
		// Operator spinner positions follow the cursor's row order, and the chosen position is
		// what gets saved as "oper".
		OperatorsInfoDB db = new OperatorsInfoDB(context);
    	db.open();

		Cursor cursor = db.getData(null);	
		while (cursor.moveToNext()) 
			items1.add(cursor.getString(cursor.getColumnIndex("name")));	
		cursor.close();
    	db.close();
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, items1);
		
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        getOper.setAdapter(adapter);

		getModel = (Spinner)findViewById(R.id.getModel);

		getImei = (EditText)findViewById(R.id.getImei);
		InputFilter[] FilterArray2 = new InputFilter[1];
		FilterArray2[0] =  new InputFilter.LengthFilter(15);
		// Caps the IMEI at 15 characters; its content is not validated.
		getImei.setFilters(FilterArray2);
		
		getComm = (EditText)findViewById(R.id.getComm);
		
		device_id = getIntent().getIntExtra(DEVICE_ID, -1);
		if(device_id >= 0)
		{
			SolteTixDB releaseDB = new SolteTixDB(context);
			// The id comes from an int, so it is concatenated into the selection string as a plain
			// number.
			Cursor c = releaseDB.db.query
			("devices", null,
			"_id=" + String.valueOf(device_id), null, null, null, null);
			if(c.moveToFirst()) 
			{
				getName.setText(c.getString(c.getColumnIndex("name")));
				
				String tmpPass = c.getString(c.getColumnIndex("pass"));
				
				// Pad the stored password with leading zeros up to 4 digits
				switch(tmpPass.length())
				{
					// The cases have no break, so they fall through: "7" gets three zeros and
					// becomes "0007", "42" becomes "0042", and a 4-digit value matches no case and
					// stays as it is.
					case 1: tmpPass = "0" + tmpPass;
					case 2: tmpPass = "0" + tmpPass;
					case 3: tmpPass = "0" + tmpPass;
				}
				
				getPass.setText(tmpPass);
				// The stored number has no "+", so it is added back here to match the form's
				// format.
				getNum.setText("+" + c.getString(c.getColumnIndex("num")));
				getImei.setText(c.getString(c.getColumnIndex("imei")));
				getComm.setText(c.getString(c.getColumnIndex("comment")));
				
				// Operator and model are restored by spinner position, the same values that Save
				// writes.
				getOper.setSelection(c.getInt(c.getColumnIndex("oper")));
				getModel.setSelection(c.getInt(c.getColumnIndex("model")));
				
				// A loaded record enables Save at once, without running the field watchers.
				btnSave.setEnabled(true);
			}
			c.close();
			releaseDB.close();
		}
		
		setLayoutFont(typeface, tv1,tv2,tv3,tv4,tv5,tv6,tv7,tv8,btnCancel,
				btnSave,getComm,getImei,getName,getNum,getPass);				
	}
	
	/**
	 * Uses the views looked up in InitViews, so InitViews must run first.
	 */
	public void InitHandlers() 
	{
		getImei.addTextChangedListener(new TextWatcher()
		{	
			public void afterTextChanged(Editable arg0) 
			{			
			}
	
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) 
			{			
			}
	
			public void onTextChanged(CharSequence s, int arg1, int arg2,int arg3) 
			{
			}
		});
		
		// Returns false so the touch still goes on to the normal EditText handling.
		getNum.setOnTouchListener(new View.OnTouchListener()
		{

			public boolean onTouch(View arg0, MotionEvent arg1) 
			{
				if(getNum.length() == 0)
					getNum.setSelection(1);
				return false;
			}
		});
		
		getNum.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable arg0) 
			{	
			}
	
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) 
			{
			}
	
			// Runs on every edit. The text stays red unless its length, "+" included, is 12 to 14
			// characters, for example "+" followed by 11 digits.
			public void onTextChanged(CharSequence s, int arg1, int arg2,int arg3) 
			{	
				getNum.setTextColor(Color.RED);
				
				if (s.length() == 0)
				{
					// Clearing the field puts the "+" back. This setText triggers this watcher
					// again for the new text.
					getNum.setText("+");
				}
				else if (s.charAt(0) != '+')
				{
					// Moves the plus to the front. Typing "5" before the sign gives "5+12" and is
					// rewritten to "+512". The cursor is then moved to the end.
					getNum.setText("+"+s.toString().replaceFirst("\\+", ""));
					getNum.setSelection(getNum.length());
					// The call fired by setText has already set Save from the corrected text.
					return;
				}
				// A lone "+" or an out-of-range length always disables Save.
				if (s.length() > 1)
				{
					if(s.length() >= 12 && s.length() <= 14)
					{				
						getNum.setTextColor(Color.BLACK);
						if(getName.getText().toString().length() > 0 && 
								getPass.getText().toString().length() == 4)
							btnSave.setEnabled(true);
						else btnSave.setEnabled(false);
					}
					else btnSave.setEnabled(false);
				}
				else btnSave.setEnabled(false);
			}
		});
		
		getPass.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable arg0) 
			{			
			}
	
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) 
			{			
			}
	
			public void onTextChanged(CharSequence s, int arg1, int arg2,	int arg3) 
			{
				// Exactly 4 characters turns the password black. Save is enabled only if the name
				// and number also pass.
				if(s.length() == 4)
				{
					getPass.setTextColor(Color.BLACK);
					if (getName.getText().toString().length() > 0 && 
							getNum.getText().toString().length() >= 12 &&
							getNum.getText().toString().length() <= 14)
						btnSave.setEnabled(true);
					else btnSave.setEnabled(false);
				}
				else
				{
					getPass.setTextColor(Color.RED);
					btnSave.setEnabled(false);
				}
			}
		});	
		
		// One watcher shared by the name and password fields repeats the full check of all three
		// conditions.
		TextWatcher tw = new TextWatcher()
		{
	
			public void afterTextChanged(Editable arg0) 
			{	
			}
	
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) 
			{
			}
	
				public void onTextChanged(CharSequence s, int arg1, int arg2,int arg3) 
				{				
					if (getName.getText().toString().length() > 0 && 
							getNum.getText().toString().length() >= 12 &&
							getNum.getText().toString().length() <= 14 &&
							getPass.getText().toString().length() == 4)
						btnSave.setEnabled(true);
					else btnSave.setEnabled(false);
				}
		};
		
		getName.addTextChangedListener(tw);
		
		// Allow only letters, digits and spaces
		InputFilter[] filters = new InputFilter[1];
		// If any character in the inserted chunk is not a letter, digit or space, the filter
		// returns "" and the whole chunk is dropped. Pasting "ab-c" inserts nothing. Returning
		// null accepts the input as it is.
		filters[0] = new InputFilter()
		{
            public CharSequence filter(CharSequence source,
                                       int start,
                                       int end,
                                       Spanned dest,
                                       int dstart,
                                       int dend) 
            {
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i)) & 
                    		!(source.charAt(i) == ' ')) {
                        return "";
                    }
                }
                return null;
            }
        };
        
        getName.setFilters(filters);
        getComm.setFilters(filters);
        
        // The password field now has two watchers; both reach the same Save state for the same
        // text.
        getPass.addTextChangedListener(tw);

		btnCancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0)
			{
				// Cancel and Save clear the shared PassActivity flag, while the back key sets it
				// to true.
				PassActivity.isCheckPass = false;
				finish();																									
			}
		});
        
        btnSave.setOnClickListener(new View.OnClickListener() 
        {
    		public void onClick(View arg0)
    		{

    			SolteTixDB db = new SolteTixDB(context);
    			String num = getNum.getText().toString();
    			// CAST turns the entered text, leading "+" included, into a number so it can match
    			// the stored number column.
    			Cursor c = db.db.query
    			("devices", null,
    			"num = CAST(? AS INTEGER)", new String[] { num }, null, null, null);
    			// When adding, any existing row with this number blocks the save.
    			if(c.getCount() != 0 && device_id == -1)
    			{
					Dialogs.YesDialog(context,
    					getString(R.string.error),
    					getString(R.string.error_device_exist), null, -1);
					c.close();
					db.close();
    			}
    			else
    			{
    				int selected_model_id = getModel.getSelectedItemPosition();
    			
	    			if(device_id == -1)
	    			{
	    				// The new row id is kept in device_id, so the wizard receives it and the
	    				// device is no longer treated as new.
	    				device_id = (int) db.insert(getName.getText().toString(),
	    							    getPass.getText().toString(),
	    								num,
	    								getOper.getSelectedItemPosition(),
	    								selected_model_id,
	    								getImei.getText().toString(),
	    								getComm.getText().toString());
	    			
	    				// Model positions 0 to 4 finish straight away; higher positions first ask
	    				// whether to start the wizard.
	    				if(selected_model_id < 5)
	    				{
							finish();	  				
	    				}
	    				else
	    				{
	    					AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    		 	    	builder.setTitle(getString(android.R.string.dialog_alert_title));
	    					builder.setMessage(getString(R.string.wizard_start));
	    					builder.setCancelable(false);
	    					builder.setPositiveButton (android.R.string.yes, new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog, int which)
	    						{
	    							Intent intent = new Intent(context,WizardActivity.class);
	    							// The new row id is passed under the key "model_id", and the
	    							// spinner position under "selected_model_id".
	    							intent.putExtra("selected_model_id", selected_model_id);
	    							Log.e("", String.valueOf(selected_model_id));
	    							intent.putExtra("model_id", device_id);
	    							intent.putExtra("pass", getPass.getText().toString());
	    							startActivity(intent);
		    						
		    						PassActivity.isCheckPass = false;
		    						finish();	 		    								  								    								  							
	    						}
	    					});
	    					builder.setNegativeButton (android.R.string.no, new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog, int which)
	    						{
	    							finish();	 
	    						}
	    					});
	    					
	    					builder.show();  					
	    				}    				
	    			}
	    			else
	    			{
		    			// Проверим, что может быть в базе данных
						if (c.moveToFirst())
						{
				          
				          // Определение номеров столбцов по имени в выборке
				          int id = c.getInt(c.getColumnIndex("_id")); 
				          
				          // Another device already uses this number, so the edit is refused and
				          // the cursor and database are closed before returning.
				          if(id != device_id)
				          {
								Dialogs.YesDialog(context,
				    					context.getString(R.string.error),
				    					context.getString(R.string.error_device_exist), null, -1);
				    			c.close();
				    			db.close();
				    			return;
				          }
				          
				          db.update(device_id,
									    getName.getText().toString(),
									    getPass.getText().toString(),
										num,
										getOper.getSelectedItemPosition(),
										getModel.getSelectedItemPosition(),
										getImei.getText().toString(),
										getComm.getText().toString());
		    				finish();
						}
						else
						{
		    				// No row has this number, so the edited record can take it.
		    				db.update(device_id,
									    getName.getText().toString(),
									    getPass.getText().toString(),
										num,
										getOper.getSelectedItemPosition(),
										getModel.getSelectedItemPosition(),
										getImei.getText().toString(),
										getComm.getText().toString());
		    				finish();
						}
	    			}

	    			// Runs right after the wizard dialog is shown, before the user answers it; the
	    			// dialog callbacks do not use the cursor or the database.
	    			c.close();
	    			db.close();
	    			PassActivity.isCheckPass = false;
    			}
    		}
    	});
	}
	
	@Override
	public int getLayout() 
	{
		return R.layout.add_device;
	}

	/**
	 * Only a key-down of the back key changes the flags; every key still goes on to the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch(event.getAction()) 
		{
			case KeyEvent.ACTION_DOWN:
			{
				switch(keyCode) 
				{
					case KeyEvent.KEYCODE_BACK:
						PassActivity.isCheckPass = true;
						isDialogStarted = false;
						break;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
