/*
 * Shows the saved devices from the devices table through a DeviceAdapter on one cursor that the
 * activity owns. The cursor is created in InitViews, requeried on resume, on any activity result
 * and after a delete, and closed in onDestroy. Tapping a row opens the command screen for that
 * device, and a long press offers edit and delete. The menus open the settings, locators, SMS and
 * about screens. On first run onResume asks for the user's phone number and passes it to Register,
 * while a NotificationTask sends messages to handler, which forwards them to update_log_status.
 */
package com.dorvolio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvedor.AppVersion;
import com.soltetix.DB.SolteTixDB;
import com.soltetix.ui.SoltetixPreferencesActivity;
import com.soltetix.ui.LocatorsActivity;
import com.soltetix.ui.MapViewActivity;
import com.soltetix.ui.PassActivity;
import com.dorvolio.lib.R;

import uplay.SMSCenter.Internet.NotificationTask;
import uplay.SMSCenter.util.const_string;

public class SolteTixActivity extends BaseActivity{

	
    public static final String ACTION_SMS_SENT = "com.example.android.apis.os.SMS_SENT_ACTION";
	private ListView devices;
	private Button add_button;
	private Button btn_menu;
	private DeviceAdapter deviceAdapter;
	private AlertDialog.Builder messageDialog = null;
	static final int RC_ADD_DEVICE = 0;
	public static NotificationTask notificationTask;
	
	/**
	 * Receives NotificationTask messages. msg.what is the first argument, and msg.obj must be a
	 * String holding a decimal long, or the cast or parseLong throws on the main thread. A new
	 * SolteTixDB is opened for each message.
	 */
	Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg){
				SolteTixDB releaseDB = new SolteTixDB(context);
				releaseDB.update_log_status(msg.what, Long.parseLong((String) msg.obj));
			}
		};


	
	@Override
	  public void onResume(){
		
		// pref_first_run is set to true right after the dialog is shown, so later resumes skip
		// this block whether or not a valid number was entered.
		if(pref.getBoolean("pref_first_run") == false){
			AlertDialog.Builder reg = new AlertDialog.Builder(this);
			reg.setCancelable(false);
			
		    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		    View register1 = inflater.inflate(R.layout.register1, null);
		    final EditText regText = (EditText) register1.findViewById(R.id.editText1);
			
			reg.setTitle(getString(R.string.my_number));
			reg.setView(register1);
			// The negative button has no listener, so it only dismisses the dialog.
			reg.setNegativeButton(getString(R.string.next), null);
			reg.setPositiveButton(getString(R.string.next_1), new DialogInterface.OnClickListener() {
					
				public void onClick(DialogInterface dialog, int which) {
					String phoneNo = regText.getText().toString();
					// Only a number that check_phoneNo accepts is normalized, stored as pref_unum
					// and registered; otherwise a toast appears, and the dialog closes either way.
					if(const_string.check_phoneNo(phoneNo)) {
						phoneNo = const_string.build_number(phoneNo);
						pref.setString("pref_unum", phoneNo);
						new Register(SolteTixActivity.this, phoneNo, new Handler());
					} else
						Toast.makeText(SolteTixActivity.this, getString(R.string.wrong_phone), Toast.LENGTH_SHORT).show();

					}
			});
			reg.show();

			pref.setBoolean("pref_first_run", true);
		}	

					// Показ сохранённого сообщения
		if (!"".equals(pref.getString("pref_message")) && messageDialog == null)
		{
			// messageDialog stays non-null after the first show, so this instance shows the stored
			// message at most once; pressing OK empties pref_message, so new instances skip it
			// too.
			messageDialog = new AlertDialog.Builder(SolteTixActivity.this);
			messageDialog.setTitle(getString(R.string.attention));
			TextView tv=new TextView(SolteTixActivity.this);
			tv.setText(pref.getString("pref_message"));
			tv.setTextColor(Color.BLACK);
			tv.setBackgroundColor(Color.WHITE);
			tv.setTextSize(16);
			// Turns web addresses, e-mail addresses and phone numbers in the message into tappable
			// links.
			Linkify.addLinks(tv, Linkify.ALL);
			messageDialog.setView(tv);
			messageDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int id )
				{
					pref.setString("pref_message", "");
				}
			});

			messageDialog.show();
		}

		// Refreshes the list with rows changed by screens opened from here. deviceAdapter already
		// exists because BaseActivity.onCreate runs InitViews before the first resume.
		deviceAdapter.getCursor().requery();
		super.onResume();
	}
	  
	
	@Override
	public void onDestroy() {
		// Closes the cursor created in InitViews.
		deviceAdapter.getCursor().close();
		super.onDestroy();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning result just refreshes the list; the request and result codes are not
		// checked.
		deviceAdapter.getCursor().requery();

	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Runs the whole BaseActivity setup, including InitViews and InitHandlers, before the
        // notification task starts.
        super.onCreate(savedInstanceState);
               
        // Every new instance of this screen reassigns this static field.
        notificationTask = new NotificationTask(this, handler);
      	notificationTask.start();
    }
	
	


	@Override
	public void InitViews() {
		
		add_button = (Button) findViewById(R.id.add_button);
		if (typeface != null) add_button.setTypeface(typeface);
			devices = (ListView) findViewById(R.id.devices);
			SolteTixDB releaseDB = new SolteTixDB(context);
			// Selects all columns of all device rows. The adapter wraps this cursor, so list
			// positions match cursor positions, which the click handlers rely on.
			Cursor cursor = releaseDB.db.query("devices", null, null, null, null, null, null);
			deviceAdapter = new DeviceAdapter(context, cursor);
			devices.setAdapter(deviceAdapter);
			
			// btn_menu is looked up only under this check, and InitHandlers repeats the same check
			// before touching it. SoltetixApp sets h_ver to 4.
			if (AppVersion.getInstance(getApplicationContext()).h_ver>=3){
				btn_menu = (Button) findViewById(R.id.btn_menu);
				// When SMS cannot be sent, btn_menu gets a context menu, and a tap shows the menu
				// items that way instead of as the options menu.
				if (!AppVersion.getInstance(getApplicationContext()).can_send_sms)
					registerForContextMenu(btn_menu);
			}
	}

	
	@Override
	public void InitHandlers() {
		
		if (AppVersion.getInstance(getApplicationContext()).h_ver>=3){
			btn_menu.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!AppVersion.getInstance(getApplicationContext()).can_send_sms)
						openContextMenu(btn_menu);
					else
						openOptionsMenu();
				}
			});
		}
		add_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AddDeviceActivity.class);
				startActivity(intent);	
				
				// isCheckPass is cleared after each screen launched from here; deleting a device
				// stays on this screen and leaves it unchanged.
				PassActivity.isCheckPass = false;
				}
		});
		
		devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor cursor = deviceAdapter.getCursor();				
				// Moves the shared cursor to the tapped row before its columns are read.
				cursor.moveToPosition(position);
				Intent intent = new Intent(context, CommandDeviceActivity.class);				
				intent.putExtra("DEVICE_ID", cursor.getInt(cursor.getColumnIndex("_id")));
				Log.i("", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
				int model = cursor.getInt(cursor.getColumnIndex("model"));
				intent.putExtra("MODEL_ID", model);
				// pass has numeric affinity, so 0123 is stored as 123: pad it back to 4 digits, as
				// AddDeviceActivity does when it loads the device.
				String pass = String.valueOf(cursor.getInt(cursor.getColumnIndex("pass")));
				while (pass.length() < 4) pass = "0" + pass;
				intent.putExtra("PASSWORD", pass);
				intent.putExtra("NAME", cursor.getString(cursor.getColumnIndex("name")));
				startActivity(intent);
				
				
				
				PassActivity.isCheckPass = false;
			}
		});
	
		// A long press on a row opens the menu_long context menu, which onContextItemSelected
		// handles.
		registerForContextMenu(devices);
	}
	
	@Override
	public int getLayout() {
		return R.layout.main;
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

			if (item.getItemId() == R.id.settings) {
				Intent intent = new Intent(context, SoltetixPreferencesActivity.class);
				startActivity(intent);

				PassActivity.isCheckPass = false;
			}else if (item.getItemId() == R.id.locators) {
				MapViewActivity.ClearValues();
				Intent intent = new Intent(context, LocatorsActivity.class);
				startActivity(intent);

				PassActivity.isCheckPass = false;
			}else if (item.getItemId() == R.id.menu_sms) {
				Intent intent;
				intent = new Intent(context, InetSMSActivity.class);
				startActivity(intent);

				PassActivity.isCheckPass = false;
			}else if (item.getItemId() == R.id.menu_about) {
				Intent intent;
				intent = new Intent(context, AboutActivity.class);
				startActivity(intent);

				PassActivity.isCheckPass = false;
			} 		
		// Returns true for every item, including one that matches none of the branches.
		return true;
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    MenuInflater inflater = getMenuInflater();
	    // btn_menu shows the full menu and device rows show menu_long. When h_ver is below 3,
	    // btn_menu is null and every view gets menu_long.
	    if (v==btn_menu)
	    	inflater.inflate(R.menu.menu, menu);
	    else
	    	inflater.inflate(R.menu.menu_long, menu);
	}
	

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// For btn_menu the menu info is null, so reading info.position throws and the empty catch
		// skips it. The settings, locators, SMS and about branches don't use the cursor, so they
		// still work.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Cursor c = deviceAdapter.getCursor(); 
		try{
			c.moveToPosition(info.position);
		}catch(Exception e){}
		
		if (item.getItemId() == R.id.settings) {
			Intent intent = new Intent(context, SoltetixPreferencesActivity.class);
			startActivity(intent);

			PassActivity.isCheckPass = false;
		}else if (item.getItemId() == R.id.locators) {
			MapViewActivity.ClearValues();
			Intent intent = new Intent(context, LocatorsActivity.class);
			startActivity(intent);

			PassActivity.isCheckPass = false;
		}else if (item.getItemId() == R.id.menu_sms) {
			Intent intent;
			intent = new Intent(context, InetSMSActivity.class);
			startActivity(intent);

			PassActivity.isCheckPass = false;
		}else if (item.getItemId() == R.id.menu_about) {
			Intent intent;
			intent = new Intent(context, AboutActivity.class);
			startActivity(intent);

			PassActivity.isCheckPass = false;
		}
		
		else if (item.getItemId() == R.id.menu_edit) {
			Intent intent;
			intent = new Intent(context, AddDeviceActivity.class);

			// Only the row id is passed to the edit screen.
			intent.putExtra("DEVICE_ID", c.getInt(c.getColumnIndex("_id")));
			startActivity(intent);

			
			PassActivity.isCheckPass = false;
		}else if (item.getItemId() == R.id.menu_del) {
			SolteTixDB releaseDB = new SolteTixDB(context);
			// Deletes the device by row id, and the requery drops it from the list at once.
			releaseDB.deleteDevice(c.getInt(c.getColumnIndex("_id")));
			c.requery();
		}else
			return super.onContextItemSelected(item);
		
		return true;
	}


	/**
	 * Starts a ProgressThread showing the loading text; its work() runs doInBackground once and
	 * returns false.
	 */
	public static class Register{
		private Handler handler;
		public Register(final Context context, final String phoneNo, Handler mHandler){
			// Stored before the thread starts, because doInBackground posts to it.
			handler = mHandler;
			

			ProgressThread pth = new ProgressThread(context, mHandler, context.getString(R.string.data_loading));
			pth.init(new ProgressThreadMainProc() {
				
				@Override
				public boolean work() {
					doInBackground("");
					return false;
				}
			});
			pth.start();
			
		}

	    /**
	     * Posts an empty Runnable to the stored handler and returns true, or false if posting
	     * throws; work() ignores the result. The handler from onResume is created on the main
	     * thread, so the post runs on the main looper.
	     */
	    protected Boolean doInBackground(final String... show) {

	    	Boolean b;
	    	try {

		    	Runnable r = new Runnable() {
					
					@Override
					public void run() {
					}
				};
				
				handler.post(r);
				b = true;

	    	}catch (Exception e) {b = false;}
	    	
	    	return b;
	    }

	}

	
	

}
