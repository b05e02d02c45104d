/*
 * Exercises the app-wide password lock: the prompt at start, on returning to a screen and when the
 * screen turns on, plus the block after ten failures. Before each test the lock is enabled in
 * Preferences with the SHA1 hash of "1234" stored, and PassActivity's static flags are cleared so
 * state left by another test cannot skip a prompt or suppress it. Input goes through the latest
 * AlertDialog, and the main looper is idled after every click so that the dialog's handlers,
 * toasts and started intents have run before the assertions.
 */
package com.soltetix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.dorvolio.AboutActivity;
import com.dorvolio.LoadingActivity;
import com.dorvolio.SolteTixActivity;
import com.dorvolio.lib.R;
import com.soltetix.preferences.Preferences;
import com.welvedor.AppVersion;

import uplay.SMSCenter.util.AeSimpleSHA1;

@RunWith(RobolectricTestRunner.class)
public class PassLockTest {

	/**
	 * Read back in the tests to check the error count and the block end time.
	 */
	private Preferences pref;

	@Before
	public void setPassword() throws Exception {
		PassActivity.isCheckPass = false;
		PassActivity.isDialogStarted = false;
		PassActivity.isFirstActivity = false;
		pref = new Preferences(org.robolectric.RuntimeEnvironment.getApplication());
		pref.setBoolean("pref_check_pass", true);
		// Only the hash is stored, so an entered password is matched by hashing it the same way.
		pref.setString("pref_check_sha1", AeSimpleSHA1.SHA1("1234"));
	}

	/**
	 * Fails unless the latest dialog is titled as the password prompt, so a block dialog, or no
	 * new dialog, shows up here rather than at a later step.
	 */
	private static AlertDialog enter(String pass) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(d.getContext().getString(R.string.enter_pass), shadowOf(d).getTitle().toString());
		((EditText) d.findViewById(R.id.editText1)).setText(pass);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return d;
	}

	/**
	 * Declining the prompt or accepting a block sends the user to the launcher: the next started
	 * intent carries CATEGORY_HOME.
	 */
	private static void assertHome(Activity a) {
		Intent home = shadowOf(a).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void askedAtStartOnReturnAndOnScreenOn() {
		ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
		// A wrong password shows a toast, replaces the dialog with a new prompt and counts one
		// error in pref_error.
		AlertDialog first = enter("1111");
		assertEquals(loading.get().getString(R.string.pass_wrong), ShadowToast.getTextOfLatestToast());
		assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, pref.getInt("pref_error"));
		enter("1234");
		// Idling two seconds lets the loading screen's delayed start of the main activity run.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(loading.get()).getNextStartedActivity();
		assertEquals(SolteTixActivity.class.getName(), next.getComponent().getClassName());

		// leaving a screen and coming back asks again; No goes home
		ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
		// Whatever dialog is latest after the correct password; returning to the screen must show
		// a different one.
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		about.pause().stop().restart().start().resume();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(none, again);
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertHome(about.get());
		about.pause().stop().restart().start().resume();
		enter("1234");
		// A correct password leaves the static isCheckPass flag cleared.
		assertTrue(!PassActivity.isCheckPass);

		// where h_ver is 2 the screen coming on asks it
		AppVersion v = AppVersion.getInstance(about.get());
		// h_ver is set while the screen is stopped, so the next resume and the screen-on handling
		// see it; finally puts 0 back so later tests do not see 2.
		about.pause().stop();
		v.h_ver = 2;
		try {
			about.restart().start().resume();
			enter("1234");
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			// With h_ver 2 an ACTION_SCREEN_ON broadcast must raise a fresh prompt.
			about.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
			ShadowLooper.idleMainLooper();
			assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
			enter("1234");
			about.pause().stop();
		} finally {
			v.h_ver = 0;
		}
	}

	@Test
	public void tenWrongBlockTenMinutesThenExpire() {
		ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
		about.pause().stop().restart().start().resume();
		// The block end must fall between before + 600000 ms and now + 600000 ms, which is ten
		// minutes from the tenth failure.
		long before = System.currentTimeMillis();
		// Ten wrong entries; each one must still meet a prompt, and the tenth is followed by the
		// block dialog.
		for (int i = 0; i < 10; i++)
			enter("0000");
		AlertDialog block = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(about.get().getString(R.string.blocked), shadowOf(block).getTitle().toString());
		assertEquals(about.get().getString(R.string.app_blocked), shadowOf(block).getMessage().toString());
		long until = pref.getLong("pref_error_date");
		assertTrue(until >= before + 600000 && until <= System.currentTimeMillis() + 600000);
		block.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertHome(about.get());

		// still blocked on return, even for the right password
		about.pause().stop().restart().start().resume();
		assertEquals(about.get().getString(R.string.blocked),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// ten minutes on: the count starts again and the password is asked
		pref.setLong("pref_error_date", System.currentTimeMillis() - 1);
		about.pause().stop().restart().start().resume();
		assertEquals(0, pref.getInt("pref_error"));
		enter("1234");
		assertTrue(!PassActivity.isCheckPass);
	}
}
