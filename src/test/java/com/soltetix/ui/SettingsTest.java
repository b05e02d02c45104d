/*
 * Covers the password switch and the two link entries on the preferences screen. Ticking the check
 * box opens a two-field new-password dialog: button1 saves when both fields match, while button2
 * or a cancel leaves the box unticked. Unticking asks for the current password first. Results are
 * checked both on the CheckBoxPreference and in Preferences, which holds the flag and the SHA1
 * hash.
 */
package com.soltetix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.dorvolio.AboutActivity;
import com.dorvolio.lib.R;
import com.soltetix.preferences.Preferences;

import uplay.SMSCenter.util.AeSimpleSHA1;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Built fresh for each test by open, together with the check box preference it shows.
	 */
	private SoltetixPreferencesActivity a;
	private CheckBoxPreference check;

	@Before
	public void open() {
		PassActivity.isCheckPass = false;
		PassActivity.isDialogStarted = false;
		a = Robolectric.buildActivity(SoltetixPreferencesActivity.class).setup().get();
		check = (CheckBoxPreference) a.findPreference(SoltetixPreferencesActivity.CHECK_PASS);
	}

	/**
	 * Rows are matched by identity against the list adapter's items and clicked by position; a
	 * preference not found in the list is not clicked, so only the assertions that follow catch
	 * it.
	 */
	private void tap(Preference p) {
		ListView list = a.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == p)
				list.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * button is a view id found through the dialog's findViewById and clicked directly; the
	 * returned dialog lets callers check whether it stayed open.
	 */
	private static AlertDialog newPass(String one, String two, int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editText1)).setText(one);
		((EditText) d.findViewById(R.id.editText2)).setText(two);
		d.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
		return d;
	}

	private static void askedPass(String pass) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editText1)).setText(pass);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void passwordOnThenOffAndLinks() throws Exception {
		tap(check);
		AlertDialog d = newPass("1234", "1234", R.id.button1);
		// Matching passwords close the dialog, tick the box and store the flag with the hash of
		// "1234".
		assertFalse(d.isShowing());
		assertTrue(check.isChecked());
		Preferences pref = new Preferences(a);
		assertTrue(pref.getBoolean("pref_check_pass"));
		assertEquals(AeSimpleSHA1.SHA1("1234"), pref.getString("pref_check_sha1"));

		// off: a wrong password keeps it on, the right one turns it off
		tap(check);
		// A wrong password shows a toast and leaves the lock on.
		askedPass("9999");
		assertEquals(a.getString(R.string.pass_wrong), ShadowToast.getTextOfLatestToast());
		assertTrue(pref.getBoolean("pref_check_pass"));
		tap(check);
		askedPass("1234");
		assertFalse(check.isChecked());
		assertFalse(pref.getBoolean("pref_check_pass"));

		// The link entries start the about screen and the operator list.
		tap(a.findPreference(SoltetixPreferencesActivity.ABOUT));
		assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		tap(a.findPreference(SoltetixPreferencesActivity.USSD_APN));
		assertEquals(OperatorListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mismatchIsRefusedAndCancelUnticks() {
		tap(check);
		AlertDialog d = newPass("1234", "1235", R.id.button1);
		// A mismatch shows a toast, keeps the dialog open and stores no hash.
		assertEquals(a.getString(R.string.pass_mismatch), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		assertEquals("", new Preferences(a).getString("pref_check_sha1"));
		// The second button closes the dialog without saving and unticks the box.
		newPass("1234", "1235", R.id.button2);
		assertFalse(d.isShowing());
		assertFalse(check.isChecked());
		assertFalse(new Preferences(a).getBoolean("pref_check_pass"));

		tap(check);
		// Cancelling the dialog also leaves the box unticked.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertFalse(check.isChecked());
	}
}
