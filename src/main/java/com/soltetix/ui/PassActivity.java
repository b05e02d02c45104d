/*
 * Guards screens with a password dialog driven by static flags shared across activities.
 * isCheckPass says a check is due: it is set when the screen stops or a CHECK_PASS Intent arrives,
 * and cleared by Back or a correct password. isDialogStarted keeps a second dialog from opening.
 * build_pass_dialog compares a hash of the typed text with the stored pref_check_sha1 value,
 * counts failures in preferences and, after MAX_ERRORS, blocks entry for ten minutes. It is static
 * so other activities, such as PassPreferenceActivity, can call it.
 */
package com.soltetix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.welvedor.AppVersion;
import com.soltetix.preferences.Preferences;
import com.soltetix.transaction.ScreenOnReceiver;
import com.dorvolio.SolteTixActivity;
import com.dorvolio.lib.R;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import uplay.SMSCenter.util.AeSimpleSHA1;

public class PassActivity extends Activity {

	public final static String CHECK_PASS = "check_pass";
	
	/**
	 * Failed attempts allowed before the ten-minute block.
	 */
	private static final int MAX_ERRORS = 10;
	protected static boolean isFirstActivity = false;
	public static boolean isCheckPass = false;
	protected static boolean isDialogStarted = false;
	private static EditText ed1;
	static int errors;
	public static Context context;

	/**
	 * Subclasses set this false to keep isCheckPass unchanged when they stop.
	 */
	protected boolean modify_check=true; // by default set isCheckPass in onStop
	
    private IntentFilter filter;
    private BroadcastReceiver mReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra(CHECK_PASS, false))
			isCheckPass = true;
		
        // The SCREEN_ON receiver is created here but registered only in onStart, and only when
        // h_ver is 2.
        filter = new IntentFilter("android.intent.action.SCREEN_ON");
        mReceiver = new ScreenOnReceiver();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Static context is used by build_pass_dialog for the blocked-dialog strings, so it must
		// be set before StartCheckDialog runs.
		context=this;
		AppVersion version = AppVersion.getInstance(this);

		if (version.h_ver==2)
			this.registerReceiver(mReceiver, filter);
		
		StartCheckDialog();
	}

	
	
	@Override
	public void onStop() {
		
	    AppVersion version = AppVersion.getInstance(this);
	    // Unregisters under the same h_ver condition used in onStart, so registration and
	    // unregistration stay paired.
	    if (version.h_ver==2)
	    	this.unregisterReceiver(mReceiver);

		if(!modify_check) // if option not set checkpass should stay unchanged
			;
			else
				isCheckPass = true;
		
				super.onStop();
				
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			// Leaving with Back clears the flag, so the screen returned to does not ask for the
			// password.
			case KeyEvent.KEYCODE_BACK:
				isCheckPass = false;
				break;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	public void StartCheckDialog() {
		if (isCheckPass)
			if (!isDialogStarted)
				build_pass_dialog(this);
	}

	static void build_pass_dialog(final Context context) { // static for use
															// from other activities
		final Preferences pref = new Preferences(context);

		// The error count is kept in preferences, so failures add up across restarts.
		errors = pref.getInt("pref_error");

		if (errors >= MAX_ERRORS) {
			Long date = pref.getLong("pref_error_date");
			Long cur_date = new Date().getTime();

			// pref_error_date holds the end of the block. While it is still in the future, only
			// the blocked dialog is shown, and its OK sends the user to the home screen. Once it
			// has passed, the counter resets to 0 and entry is allowed again.
			if (date > cur_date) // block for 10 minutes after MAX_ERRORS errors
			{
				isDialogStarted = true;
				AlertDialog.Builder block = new AlertDialog.Builder(context);
				block.setCancelable(false);
				block.setTitle(PassActivity.context.getString(R.string.blocked));
				block.setMessage(PassActivity.context
						.getString(R.string.app_blocked));

				block.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								isCheckPass = true;
								isDialogStarted = false;
								Intent startMain = new Intent(Intent.ACTION_MAIN);
								startMain.addCategory(Intent.CATEGORY_HOME);
								startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(startMain);
							}
						});

				block.show();
				return;
			} else
			{
				errors = 0;
				pref.setInt("pref_error", errors);
			}
		}

		// With checking turned off in preferences, the dialog is skipped and the next screen
		// starts directly.
		boolean checkpass = pref.getBoolean("pref_check_pass");
		if (checkpass) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(LAYOUT_INFLATER_SERVICE);

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

			View layout = inflater.inflate(R.layout.pass, null);
			ed1 = (EditText) layout.findViewById(R.id.editText1);

			alertDialog.setView(layout);
			alertDialog.setCancelable(false);
			alertDialog.setTitle(context.getString(R.string.enter_pass));
			alertDialog.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							String new_string = ed1.getText().toString();
							try {
								String input = AeSimpleSHA1.SHA1(new_string);
								String pref_sha1 = pref
										.getString("pref_check_sha1");
								// On a match the check is cleared. Otherwise the count rises; for
								// example, the 10th failure stores a block end ten minutes from
								// now. The dialog is then rebuilt, and that rebuild shows the
								// blocked dialog instead.
								if (input.equals(pref_sha1)) {
									isCheckPass = false;
									PassActivity.StartSolteTixActivity(context);
								} else {
									errors++;
									pref.setInt("pref_error", errors);
									if (errors >= MAX_ERRORS) // store new date to block
									{
										Date date = new Date();
										date.setMinutes(date.getMinutes() + 10);
										pref.setLong("pref_error_date",
												date.getTime());
									}

									Toast.makeText(context,
											context.getString(R.string.pass_wrong),
											Toast.LENGTH_SHORT).show();
									build_pass_dialog(context);

								}
							} catch (NoSuchAlgorithmException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

						}
					});
			alertDialog.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Declining keeps the check pending and goes to the home screen.
							isCheckPass = true;
							Intent startMain = new Intent(Intent.ACTION_MAIN);
							startMain.addCategory(Intent.CATEGORY_HOME);
							startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(startMain);
						}
					});

			final AlertDialog alert = alertDialog.create();
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Resetting the flag on dismissal lets StartCheckDialog open a new dialog
					// later.
					isDialogStarted=false;
					Log.i(this.getClass().getName(), "Dialog Startded State cleared");
					
				}
			});
			
			
			// Set before show so that a call arriving while the dialog is visible does not stack a
			// second one.
			isDialogStarted = true;

			alert.show();
			alert.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		} else {
			StartSolteTixActivity(context);
		}

	}

	/**
	 * Acts only when isFirstActivity is set: after 2000 ms it finishes the given context, which
	 * must be an Activity, and starts SolteTixActivity. Otherwise dismissing the dialog simply
	 * uncovers the current screen.
	 */
	private static void StartSolteTixActivity(final Context context) {
		if (isFirstActivity) 
		{
	    	new Handler().postDelayed(new Runnable() 
	    	{
	    		public void run() 
	    		{
	    			((Activity)context).finish();
	    			Intent intent = new Intent(context, SolteTixActivity.class);
	    			context.startActivity(intent);
	    			isCheckPass = false;
	    			isFirstActivity = false;
	    		}
	    	}, 2000);
		}
	}
	
	
	public void onResume() {
		SharedPreferences.Editor pref = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		// Stores the resumed screen's simple class name under last_activity in the default
		// preferences.
		pref.putString("last_activity", getClass().getSimpleName());
		pref.commit();
		super.onResume();
	}	

}
