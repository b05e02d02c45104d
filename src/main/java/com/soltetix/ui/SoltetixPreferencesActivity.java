/*
 * Builds the settings screen from R.xml.preferences and guards the password-check checkbox with
 * dialogs. Ticking the box opens a form with two password fields, and the shared TextWatcher keeps
 * isEqual current. Yes then stores the AeSimpleSHA1 digest under SHA1_PASS, but only when both
 * entries match. Unticking asks for the current password, hashes it the same way, and clears the
 * box only when that digest equals the stored one. The About and operators entries open other
 * activities and first clear PassActivity.isCheckPass.
 */
package com.soltetix.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.soltetix.preferences.Preferences;
import com.dorvolio.AboutActivity;
import com.dorvolio.lib.R;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import uplay.SMSCenter.util.AeSimpleSHA1;

/*
 * Настройка хранение настроек между запусками активити
**/
public class SoltetixPreferencesActivity extends PassPreferenceActivity {
	
	/**
	 * CHECK_PASS, ABOUT and USSD_APN must match keys in R.xml.preferences. Otherwise
	 * findPreference returns null and onCreate fails when it sets the listeners.
	 */
	public final static String CHECK_PASS = "pref_check_pass";
	public final static String SHA1_PASS = "pref_check_sha1";
	public final static String ABOUT = "pref_about";
	public final static String USSD_APN = "pref_operators";
	
	private Preference about;
	private Preference ussd_apn;
	private CheckBoxPreference check_pass;
	
	/**
	 * Each dialog rebinds these fields. ed2 is set only by the new-password form, which is also
	 * the only place tw is attached, so tw always reads the current form's fields.
	 */
	private EditText ed1; 
	private EditText ed2;
	
	private Button b_yes;
	private Button b_no;
	
	/**
	 * Only tw writes this flag and only the Yes button reads it. It starts false, so Yes refuses
	 * until both fields hold equal, non-empty text.
	 */
	private boolean isEqual = false;
	
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.preferences);
		
		about = findPreference(ABOUT);
		about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SoltetixPreferencesActivity.this, AboutActivity.class);
				startActivity(intent);
				PassActivity.isCheckPass = false;
				// Returning false leaves the click unhandled, so the preference's own click
				// handling still runs after the activity starts.
				return false;
			}
		});
		
		ussd_apn = findPreference(USSD_APN);
		ussd_apn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SoltetixPreferencesActivity.this, OperatorListActivity.class);
				startActivity(intent);
				PassActivity.isCheckPass = false;
				return false;
			}
		});
		
		check_pass = (CheckBoxPreference)findPreference(CHECK_PASS);
		check_pass.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean v = (Boolean) newValue;
				if (v == true) {
					LayoutInflater li = (LayoutInflater) SoltetixPreferencesActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
					AlertDialog.Builder dialog = new AlertDialog.Builder(SoltetixPreferencesActivity.this);
					View viewContent = li.inflate(R.layout.new_pass, null);
					
					ed1 = (EditText) viewContent.findViewById(R.id.editText1);
					ed2 = (EditText) viewContent.findViewById(R.id.editText2);
					b_yes = (Button) viewContent.findViewById(R.id.button1);
					b_no = (Button) viewContent.findViewById(R.id.button2);
					
					ed1.addTextChangedListener(tw);
					ed2.addTextChangedListener(tw);
					
					dialog.setView(viewContent);
					dialog.setTitle(getString(R.string.enter_pass));
					// Back or a tap outside leaves no password, so it unticks as No does.
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface di) {
							check_pass.setChecked(false);
						}
					});
					// The dialog is created before the button listeners so they can dismiss it.
					// The layout's own buttons are used instead of builder buttons, so Yes can
					// keep the dialog open when the entries mismatch.
					final AlertDialog d =  dialog.create();
					
					b_yes.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							if(isEqual) {
								Preferences pref = new Preferences(SoltetixPreferencesActivity.this);
								String ok;
									try {
										ok = AeSimpleSHA1.SHA1(ed1.getText().toString());
										pref.setString(SHA1_PASS, ok);
									} catch (NoSuchAlgorithmException e) {
										check_pass.setChecked(false);
										e.printStackTrace();
									} catch (UnsupportedEncodingException e) {
										check_pass.setChecked(false);
										e.printStackTrace();
									}
								// This dismisses even when hashing failed. In that case the box
								// has just been unticked and nothing was stored.
								d.dismiss();
							}else {
								Toast toast = Toast.makeText(SoltetixPreferencesActivity.this, getString(R.string.pass_mismatch), Toast.LENGTH_SHORT);
								toast.show();
							}
						}
					});
					b_no.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							check_pass.setChecked(false);
							d.dismiss();
						}
					});
					d.show();
					
					// Accepting the change ticks the box at once. No and cancel untick it
					// afterwards with setChecked, which does not call this listener again.
					return true;
				}else {
					LayoutInflater li;
					AlertDialog.Builder dialog;
					
					li = (LayoutInflater) SoltetixPreferencesActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
					dialog = new AlertDialog.Builder(SoltetixPreferencesActivity.this);
					View viewContent = li.inflate(R.layout.pass, null);
					
					ed1 = (EditText) viewContent.findViewById(R.id.editText1);
					
					dialog.setView(viewContent);
					// Back cannot close this dialog, so only Yes or No end it.
					dialog.setCancelable(false);
					dialog.setTitle(getString(R.string.enter_pass));
					dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String pass = ed1.getText().toString();
							Preferences pref = new Preferences(SoltetixPreferencesActivity.this);
							
							try {
								pass = AeSimpleSHA1.SHA1(pass);
								String p = pref.getString(SHA1_PASS);
								
								if (pass.equals(p)) {
									check_pass.setChecked(false);
								}else {
									Toast toast = Toast.makeText(SoltetixPreferencesActivity.this, getString(R.string.pass_wrong), Toast.LENGTH_SHORT);
									toast.show();
									
									// Re-ticking keeps the box on. It was never cleared, because
									// this branch returns false.
									check_pass.setChecked(true);
								}
								
							} catch (NoSuchAlgorithmException e) {
								e.printStackTrace();
								
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					});
					// No does nothing. The change was already refused, so the box stays ticked.
					dialog.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
						}
					});
					dialog.show();
					
					// Refusing the change keeps the box ticked until a matching password clears it
					// from the Yes handler.
					return false;
				}
			}
		});
	}
	
	TextWatcher tw = new TextWatcher() {
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			}
		
		public void beforeTextChanged(CharSequence s, int start, int count,
		int after) {
		
		}
		
		public void afterTextChanged(Editable s) {
			// The flag is reset first so any edit drops an earlier match. For example, "abc" in
			// both fields sets the success icon and true; changing the second to "ab" clears both.
			// When either field is empty, the flag stays false and the icon is left as it was.
			isEqual = false;
			String str1 = ed1.getText().toString();
			String str2 = ed2.getText().toString();
			if(str1.length() > 0 && str2.length() > 0) {
				if (str1.equals(str2)) {
					ed2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_succsess, 0);
					isEqual = true;
				} else {
					ed2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			}
		}
		};
}
