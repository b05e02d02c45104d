/*
 * Shows one device's SMS log from the smslog table, newest first, and lets the user filter it by
 * direction, open an entry's content and delete entries. InitViews opens the database and the
 * first cursor for the DEVICE_ID extra, and InitHandlers then uses the radio group that InitViews
 * found, so InitViews must run first. The list cursor is refreshed by requery from three paths: a
 * NEW_MESSAGE_ACTION broadcast through handler, the notification task through adapterHandler while
 * the activity is resumed, and deleteRows. Rows with status -3 count as incoming and all others as
 * outgoing, both in the filters and in deletion.
 */
package com.dorvolio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvedor.AppVersion;
import com.soltetix.DB.SolteTixDB;
import com.soltetix.DB.MessageParser;
import com.soltetix.DB.ParserDB;
import com.soltetix.transaction.LBSDataUtils;
import com.soltetix.ui.LocatorsActivity;
import com.soltetix.ui.PassActivity;
import com.dorvolio.lib.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uplay.SMSCenter.Internet.InternetRequest;

public class LogDevice extends BaseActivitySimple {
	/**
	 * Row id of the device whose log is shown. It is 0 when the DEVICE_ID extra is missing, and it
	 * is concatenated into every where clause.
	 */
	private int device_id;

	/**
	 * Selectors for deleteRows; any other value deletes nothing.
	 */
	private static final int TYPE_DELETE_ALL = 0;
	private static final int TYPE_DELETE_IN = 1;
	private static final int TYPE_DELETE_OUT = 2;
	
	private LogAdapter adapter;
	/**
	 * Broadcast action that makes an open log reload; the receiver registered in onCreate turns it
	 * into message 0 on handler.
	 */
	public static final String NEW_MESSAGE_ACTION="com.dorvolio.LogDevice_NEW_MESSAGE";

	@Override
	public void onDestroy() {
		// unregisterReceiver throws if the receiver is not registered, so the call is wrapped.
		try {unregisterReceiver(nsr);} catch (Exception e) {}
		// Closes the cursor currently shown, which the filter listener may have replaced, before
		// closing the database that owns it.
		cursor.close();
		releaseDB.close();
		super.onDestroy();
	}

	private NewMessageReceiver nsr;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		nsr=new NewMessageReceiver();
		IntentFilter fi=new IntentFilter();
		fi.addAction(NEW_MESSAGE_ACTION);
		registerReceiver(nsr, fi);
		PassActivity.isCheckPass = false;
	}

	private RadioButton r0;
	private RadioButton r1;

	private RadioButton r2;
	private RadioGroup r_group;
	
	@Override
	public void InitViews() {
		bottom_view = (RelativeLayout) findViewById(R.id.bottom_view);
		bottom_text = (TextView) findViewById(R.id.bottom_text);
		r0 = (RadioButton) findViewById(R.id.radio0);
		r0.setBackgroundDrawable(getResources().getDrawable(R.drawable.s_button_left));
		r0.setText(getString(R.string.all));
		r1 = (RadioButton) findViewById(R.id.radio1);
		r1.setBackgroundDrawable(getResources().getDrawable(R.drawable.s_button));
		r1.setText(getString(R.string.outcoming));
		r2 = (RadioButton) findViewById(R.id.radio2);
		r2.setBackgroundDrawable(getResources().getDrawable(R.drawable.s_button_right));
		r2.setText(getString(R.string.incoming));
		try {
			tf = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
		} catch (Exception e) {}
		BaseActivity.setLayoutFont(tf, r1, r2,
				(TextView) findViewById(R.id.textView1));

		modeList = (ListView) findViewById(R.id.modeList);

		releaseDB = new SolteTixDB(this);

		device_id = getIntent().getIntExtra("DEVICE_ID", 0);

		// The initial query matches the All button; the filter listener repeats the same query for
		// radio0.
		cursor = releaseDB.db.query("smslog", null,
				"device_id=" + device_id, null, null, null,
				"date desc");


		// The adapter receives handler, whose messages 0 and 1 requery the list or show dialog 2.
		adapter = new LogAdapter(this, cursor, handler);
		modeList.setAdapter(adapter);
		r_group = (RadioGroup) findViewById(R.id.radioGroup2);
	}

	private Typeface tf;

	/**
	 * Acts on one parsed log entry according to its operation type. SENSOR and NONE show the text
	 * and receive time in a dialog, GPS_DATA opens a map at the N and E coordinates titled with
	 * the device name, LBS_DATA maps the cell towers, and WEB_BROWSE opens sms_data.url. Other
	 * types do nothing.
	 */
	public void ExecuteOperation(int device_id, MessageParser.SmsData sms_data,
			ParserDB.OperationType operation, long date_l) {

		switch (operation) {
		case SENSOR:
		case NONE:
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setTitle(getString(R.string.information));
			b.setPositiveButton(getString(android.R.string.ok), null);

			View v = BaseActivitySimple.getViewById(context, R.layout.message_detail);
			TextView message = (TextView) v
					.findViewById(R.id.message_text);
			message.setText(sms_data.message);
			TextView date = (TextView) v.findViewById(R.id.date_text);

			// date_l is taken as epoch milliseconds and rendered in the device locale.
			Date d = new Date(date_l);
			date.setText(String.format(getString(R.string.recieved), d
					.toLocaleString()));
			

			b.setView(v);
			b.show();

			break;
		case GPS_DATA:
			String name="";
			// The name stays empty when no devices row has this id.
			Cursor c=releaseDB.db.query("devices",
					new String[]{"name"}, 
					"_id="+String.valueOf(device_id), null, null, null, null);
			if (c.moveToFirst()){
				name=c.getString(0);
			}
			c.close();
			LocatorsActivity.BuildGPSMap(context, 1, sms_data.N, sms_data.E, name);
			break;
		case LBS_DATA:

			try {

				// Обработка геолокации
				List<String> MCC = new ArrayList<String>();
				List<String> MNC = new ArrayList<String>();
				List<String> LAC = new ArrayList<String>();
				List<String> CID = new ArrayList<String>();
				// LAC values arrive as hex strings and are passed on in decimal, so "1A2B" becomes
				// "6699"; null, blank and literal "null" entries are dropped.
				for (int i = 0; i < sms_data.LAC.length; i++) {
					if ((sms_data.LAC[i] != null)
							&& !("".equals(sms_data.LAC[i].trim()))
							&& !("null".equals(sms_data.LAC[i].trim())))
						LAC.add(String.valueOf(Integer.parseInt(sms_data.LAC[i], 16)));
				}
				// CID uses the same filtering and hex-to-decimal conversion as LAC.
				for (int i = 0; i < sms_data.CID.length; i++) {
					if ((sms_data.CID[i] != null)
							&& !("".equals(sms_data.CID[i].trim()))
							&& !("null".equals(sms_data.CID[i].trim())))
						CID.add(String.valueOf(Integer.parseInt(sms_data.CID[i], 16)));
				}
				// Only the first MCC and MNC are used, repeated once per kept LAC so those arrays
				// line up with LAC; two kept LACs give two copies of MCC[0].
				for (int i = 0; i < LAC.size(); i++) {
					MCC.add(sms_data.MCC[0]);
					MNC.add(sms_data.MNC[0]);
				}

				LocatorsActivity.BuildLBSMap(context, 1, LBSDataUtils.LbsDataProvider.YANDEX, 0, MCC
						.toArray(new String[MCC.size()]), MNC
						.toArray(new String[MNC.size()]), LAC
						.toArray(new String[LAC.size()]), CID
						.toArray(new String[CID.size()]), false, true);
			} catch (Exception e) {
				// A non-hex value, an empty MCC or MNC array, or any failure while building the
				// map ends here with a short toast.
				Toast.makeText(context,getString(R.string.error_lbs), Toast.LENGTH_SHORT).show();
			}
			break;

		case WEB_BROWSE:
			Intent intent = new Intent();
			// No target class is set, so the system picks an app that handles the URL's scheme.
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(sms_data.url);
			intent.setData(content_url);
			context.startActivity(intent);
			break;
		default:
			break;
		}
	}

	private RelativeLayout bottom_view;
	private TextView bottom_text;

	@Override
	public void InitHandlers() {
		r_group.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
					// The old cursor is closed before the new query replaces it; the old adapter
					// still holds it until setAdapter below swaps in a new one.
					cursor.close();
					if (checkedId == R.id.radio0) {
						cursor = releaseDB.db
						.query("smslog", null,
								"device_id=" + device_id,
								null, null, null, "date desc");
					}
					else if (checkedId == R.id.radio1) {
						// Outgoing means every status except -3, the value that incoming rows
						// carry.
						cursor = releaseDB.db
						.query("smslog", null,
								"device_id=" + device_id
										+" and status <>-3", null, null, null,
								"date desc");						
					}
					else if (checkedId == R.id.radio2) {
						cursor = releaseDB.db
						.query("smslog", null,
								"device_id=" + device_id
								+" and status=-3", null, null, null,
						"date desc");
					}
				
				// A fresh adapter is built around the new cursor instead of swapping the cursor
				// into the old adapter.
				adapter = new LogAdapter(LogDevice.this, cursor, handler);
				modeList.setAdapter(adapter);
			}});
		bottom_text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				// Tapping the bottom bar opens the same delete menu that the menu key opens.
				openOptionsMenu();
			}
		});
	}

	@Override
	public int getLayout() {
		return R.layout.new_dev;
	}

	Handler adapterHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Posted by the notification task while this activity is resumed, so the list picks up
			// new messages.
			adapter.getCursor().requery();
		}
		
	};

	@Override
	public void onResume() {
		r0.setText(getString(R.string.all));
		r1.setText(getString(R.string.outcoming));
		r2.setText(getString(R.string.incoming));
		// Picks up rows written while the activity was paused.
		adapter.getCursor().requery();
		
		// The bottom bar shows only when h_ver is 3 or more; onPause hides it again.
		if (AppVersion.getInstance(context).h_ver >= 3)
			bottom_view.setVisibility(View.VISIBLE);
		try {
			// Paired with the removal in onPause: a tab switch pauses and resumes this tab
			// without stopping it. Any exception, such as from a null notificationTask, is ignored.
			SolteTixActivity.notificationTask.handlers.add(adapterHandler);
		} catch (Exception e) {}
		super.onResume();
	}

	@Override
	public void onPause() {
		try {
			// Stops the notification task from requerying this list while the activity is not in
			// front.
			SolteTixActivity.notificationTask.handlers.remove(adapterHandler);
		} catch (Exception e) {}
		bottom_view.setVisibility(View.GONE);
		super.onPause();
	}

	/**
	 * Id 1 is a non-cancelable sending spinner, which handler dismisses on any message. Id 2 shows
	 * an error through Dialogs.YesDialog: when smsLeft is a number of at most 0, such as "0", it
	 * reports that no SMS are left; otherwise, as for "" or "5", it shows the plain no-connection
	 * message.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			ProgressDialog dialog1 = new ProgressDialog(this);
			dialog = dialog1;
			dialog1.setMessage(getString(R.string.sms_sending_text));
			dialog1.setCancelable(false);
			break;
		case 2:
			if (InternetRequest.smsLeft.length() > 0
					&& Integer.valueOf(InternetRequest.smsLeft) <= 0)
				Dialogs.YesDialog(this, getString(R.string.error), getString(
						R.string.no_sms_inet_message), null, -1);
			else
				Dialogs.YesDialog(this, getString(R.string.error), getString(
						R.string.no_inet_message), null, -1);
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	public class NewMessageReceiver extends BroadcastReceiver {
		public NewMessageReceiver(){
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only message 0 is sent, so a broadcast closes any sending dialog and requeries the
			// list.
			handler.sendEmptyMessage(0);
		}
		
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				// dismissDialog throws when dialog 1 was never shown, so it is tried on every
				// message and failures are ignored.
				dismissDialog(1);
			} catch (Exception e) {
			}
			switch (msg.what) {

			case 0:
				adapter.getCursor().requery();
				break;
			case 1:
				try {
					showDialog(2);
				} catch (Exception e) {
				}
				break;
			}
		}
	};

	private Cursor cursor;

	private ListView modeList;

	private SolteTixDB releaseDB;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(getString(R.string.log_delete_all));
		menu.add(getString(R.string.log_delete_in));
		menu.add(getString(R.string.log_delete_out));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items carry no ids, so the selection is matched by comparing titles with the
		// strings used in onCreateOptionsMenu. Each choice asks for confirmation before deleting.
		if (item.getTitle().equals(getString(R.string.log_delete_all))) {
			Dialogs
					.YesNoDialog(
							context,
							getString(R.string.deleting),
							getString(R.string.deleting_all),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									deleteRows(TYPE_DELETE_ALL);
								}
							}, -1);
		} else if (item.getTitle().equals(getString(R.string.log_delete_in))) {
			Dialogs
					.YesNoDialog(
							context,
							getString(R.string.deleting),
							getString(R.string.deleting_incoming),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									deleteRows(TYPE_DELETE_IN);
								}
							}, -1);
		} else if (item.getTitle().equals(getString(R.string.log_delete_out))) {
			Dialogs
					.YesNoDialog(
							context,
							getString(R.string.deleting),
							getString(R.string.deleting_outcoming),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									deleteRows(TYPE_DELETE_OUT);
								}
							}, -1);
		} else
			return super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Deletes this device's rows for the chosen direction, using the same status -3 rule as the
	 * filters. It then requeries whatever cursor the list currently shows, so the removed rows
	 * disappear under any filter.
	 */
	private void deleteRows(int type) {
		String whereClause = null;

		switch (type) {
		case TYPE_DELETE_ALL:// Все
			whereClause = "device_id=" + device_id;
			break;
		case TYPE_DELETE_IN:// входящие
			whereClause = "device_id=" + device_id
					+ " and status=-3";
			break;
		case TYPE_DELETE_OUT:// исходящие

			whereClause = "device_id=" + device_id
					+ " and status <>-3";
			break;
		default:
			return;

		}
		releaseDB.db.delete("smslog",
				whereClause, null);

		adapter.getCursor().requery();
	}
}
