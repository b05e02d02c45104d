/*
 * Background loop that polls the gateway for delivery reports and writes the outcome into the
 * smslog table. Each round collects post IDs of logged messages, sends them in one check request,
 * maps each reply to a log status and then sleeps for times[notifyStep] seconds. The wait index
 * normally advances every ten rounds. It jumps to the last entry when nothing is pending and can
 * be changed from outside with SetStep.
 */
package uplay.SMSCenter.Internet;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.soltetix.DB.SolteTixDB;

import java.util.ArrayList;

public class NotificationTask extends Thread {
	private final String TAG = "class Notification Task";
	private Context context;
	/**
	 * Wait lengths in seconds, indexed by notifyStep; the last, 3600, is used while no messages
	 * are pending.
	 */
	private int[] times = new int[] {3, 1, 3, 10, 60, 360, 1440, 3600};
	private int notifyStep = 0;

	public ArrayList<Handler> handlers = new ArrayList<Handler>();
	SolteTixDB releaseDB;
	
	/**
	 * The handler argument is not stored; callers add theirs to the public handlers list.
	 */
	public NotificationTask(Context context,Handler handler){
		this.context = context;
		releaseDB = new SolteTixDB(context);
	}

	public void ActivateHandlers(){
		for (int ii = 0;ii < handlers.size();ii++) {
			handlers.get(ii).sendEmptyMessage(0);
		}
	}
	
	public void SetStep(int step){
		Log.i(TAG, "setting notifyStep=" + Integer.toString(step));
		notifyStep = step;
	}

	@Override
	public void run(){
		int step = 0; 
		xml_upaysms xml=new xml_upaysms();
		ContentValues values=new ContentValues();
		Log.i(TAG, "ThreadCreated");
		ArrayList<String> postIds = new ArrayList<String>();
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<String> address = new ArrayList<String>();
		ContentResolver cr =  context.getContentResolver();
		Log.i(TAG,"content resolver"+cr.toString());
		InternetRequest.SetToken(context);
		while (true) {
			try {
				String posts = "";
				postIds.clear();
				ids.clear();
				values.clear();
				address.clear();
				Cursor cursor = releaseDB.db.query("smslog", new String[] {"status,_id,device_id"}, "(status > 0)", null,
						null, null, null);
				if (cursor.moveToFirst()) {
					for (int i = 0; i < cursor.getCount(); i++) {					
						// Rows whose status is "error" or empty are skipped, so only real post IDs
						// go into the check request.
						if (!cursor.getString(0).equals("error") && cursor.getString(0).length() > 0){
							posts
							= posts
							+ "," + cursor.getString(0);
							postIds.add(cursor.getString(0));
							ids.add(cursor.getString(1));
							address.add(getAddress(cursor.getString(2)));
						}
						cursor.moveToNext();
					}
				}
				cursor.close();
				if (posts.length() > 0) {					
					// Strips the leading comma the loop adds, so ",123,456" becomes "123,456"; the
					// regex below then removes every character other than digits and commas.
					do {
						posts = posts.replaceFirst("\\,","");
					} while (posts.charAt(0) == ',');    
				}				
				posts = posts.replaceAll("[^0-9,\\,]", "");
				
				if (posts.length() != 0) {
					try {
						String url="?operation=check&posts="+posts+"&deviceid="+InternetRequest.deviceId;
						xml.URL=url;
						xml.run();
						for(int i=0;i<postIds.size();i++) {
							String result=xml.getValue(postIds.get(i));
							// Only results that put something into values update the row:
							// delivered becomes success, "unknown IPostID" resets to none, and
							// expiried and error become failed. Plain "unknown" leaves the row for
							// the next round.
							int status_=SolteTixDB.LOG_STATUS_NONE;
							values.clear();						
							if(result.equals("delivered")) {
								status_ = SolteTixDB.LOG_STATUS_SEND_SUCCSESS;
								values.put("status",SolteTixDB.LOG_STATUS_SEND_SUCCSESS);
							}
							if (result.equals("unknown IPostID")) {
								status_ = SolteTixDB.LOG_STATUS_NONE;
								values.put("status",SolteTixDB.LOG_STATUS_NONE);			
							}
							if (result.equals("unknown")) {
								status_ = SolteTixDB.LOG_STATUS_NONE;
							}
							if(result.equals("expiried")) {
								status_ = SolteTixDB.LOG_STATUS_SEND_FAILED;
								values.put("status",SolteTixDB.LOG_STATUS_SEND_FAILED);
							}
							if(result.equals("error")) {
								status_ = SolteTixDB.LOG_STATUS_SEND_FAILED;
								values.put("status",SolteTixDB.LOG_STATUS_SEND_FAILED);
							}
							if (values.size() > 0) {
									releaseDB.update_log_status(status_,Long.parseLong(ids.get(i)));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Log.i("NotifyManager", "Check count = 0");
					notifyStep = 7;
				}
				
				cursor.close();
				// The bound is reread before each one-second sleep, so a SetStep call during the
				// wait takes effect at once.
				for (int i = 0; i < times[notifyStep]; i++) {
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				// An interrupt is the only way out of the loop; it ends the thread.
				Log.e("NotifyManager", "ERROR! While checking SMS status");
				return;
			}
			// every ten rounds move to the next, longer wait interval
			if ((++step) > 9) {
				step = 0;
				if (notifyStep < times.length - 1) notifyStep++;
			}
		}
	}

	private String getAddress(String device_id) {
		// Returns the device's num column, or an empty string when no row has that _id.
		Cursor cursor = releaseDB.db.query("devices", null, "_id=" + device_id, null,null,null,null);
		String phoneNumber = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("num")) : "";
		cursor.close();
		return phoneNumber;
	}
}
