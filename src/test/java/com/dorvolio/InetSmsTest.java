/*
 * Runs the app against the stub server that InternetRequestTest starts once for the class. It
 * covers start-up until the centre's message arrives, showing that message once, sending a command
 * through the centre and following its status, the background poll, and the account screen with
 * its tariffs and purchases. Work here crosses threads, so await polls a condition while draining
 * the main looper. Each test starts from its own device identifier.
 */
package com.dorvolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.dorvolio.lib.R;
import com.selsato.connection.InternetConnection;
import com.soltetix.DB.SolteTixDB;
import com.soltetix.preferences.Preferences;
import com.soltetix.sms.SMSProc;

import stubserver.StubServer;
import uplay.SMSCenter.Internet.InternetRequest;
import uplay.SMSCenter.Internet.InternetRequestTest;

@RunWith(RobolectricTestRunner.class)
public class InetSmsTest {

	@BeforeClass
	public static void start() throws Exception {
		InternetRequestTest.start();
	}

	@AfterClass
	public static void stop() {
		InternetRequestTest.stop();
	}

	static void await(Callable<Boolean> done) throws Exception {
		// Up to 150 tries 100 ms apart, about 15 seconds, idling the main looper each time so
		// posted results land; the last assert fails the test if the condition never held.
		for (int i = 0; i < 150 && !done.call(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	/** From the launcher to the device list, with the centre's answer to SetToken in. */
	static SolteTixActivity startApp(String imei) throws Exception {
		final Context context = InternetRequestTest.device(imei);
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Loading counts as over when the centre's answer has put a non-empty pref_message
				// in preferences.
				return new Preferences(context).getString("pref_message").length() > 0;
			}
		});
		// Advances the main looper two seconds so that anything the loading screen scheduled
		// within that time, including the start of the next screen, has run.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(loading).getNextStartedActivity();
		return Robolectric.buildActivity(SolteTixActivity.class, next).setup().get();
	}

	@Test
	public void centreMessageShownOnce() throws Exception {
		SolteTixActivity main = startApp("350000000000003");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((TextView) shadowOf(dialog).getView()).getText().toString().contains("trial SMS"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", new Preferences(main).getString("pref_message"));
		ShadowAlertDialog.reset();
		ActivityController<SolteTixActivity> list = Robolectric.buildActivity(SolteTixActivity.class).setup();
		// The OK button cleared the message, so a fresh list shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A message stored while a screen opened from the list was in front: the list shows it
		// on itself when it comes back, not on the closed screen.
		Robolectric.buildActivity(AboutActivity.class).setup().pause().stop().destroy();
		new Preferences(main).setString("pref_message", "Second message");
		list.pause().resume();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog's context wraps the activity, so the test compares its base context.
		assertSame(list.get(), ((ContextWrapper) dialog.getContext()).getBaseContext());
		assertSame(list.get(), shadowOf(dialog).getView().getContext());
	}

	@Test
	public void sendThroughCentreThenDelivered() throws Exception {
		SolteTixActivity main = startApp("350000000000011");
		final SolteTixDB db = new SolteTixDB(main);
		int device = (int) db.insert("Car", "1234", "79161234567", 0, 0, "", "");
		new Preferences(main).setString("pref_unum", "79031112233");

		// With the server down, the send returns false and shows error_server.
		InternetRequestTest.server.stop(0);
		assertFalse(SMSProc.sendINET(main, device, "Mode", "1234,MODE=1"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.error_server), ShadowToast.getTextOfLatestToast());
		InternetRequestTest.server = StubServer.start(InternetRequestTest.port());
		// As after a start with the centre unreachable: no account data yet.
		InternetRequest.smsLeft = "";

		// The server restarted on the same port accepts the send.
		assertTrue(SMSProc.sendINET(main, device, "Mode", "1234,MODE=1"));
		Cursor c = db.db.query("smslog", new String[] { "type", "status", "_id" }, null, null, null, null, null);
		assertTrue(c.moveToLast());
		// The newest log row has type 1, and its status holds the number printed() takes from the
		// stub server's output for this post.
		assertEquals(1, c.getInt(0));
		assertEquals(InternetRequestTest.printed("Post (\\d+) to \\+79161234567: 1234,MODE=1\n"), c.getString(1));
		final String id = c.getString(2);
		c.close();
		// The status then changes in the background to -2, the value this test waits for.
		await(new Callable<Boolean>() {
			public Boolean call() {
				Cursor c = db.db.query("smslog", new String[] { "status" }, "_id=" + id, null, null, null, null);
				c.moveToFirst();
				int status = c.getInt(0);
				c.close();
				return status == -2;
			}
		});

		// A further send on the same account is refused and toasts error_no_sms.
		assertFalse(SMSProc.sendINET(main, device, "Mode", "1234,MODE=1"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.error_no_sms), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unknownPostsLeaveThePollEvenBesideADeletedDevice() throws Exception {
		SolteTixActivity main = startApp("350000000000012");
		final SolteTixDB db = new SolteTixDB(main);
		int device = (int) db.insert("Car", "1234", "79161234567", 0, 0, "", "");
		// This row has status 99999, and the next row, with 99998, belongs to a device id that was
		// never inserted; the poll must settle the first row despite the second.
		final long row = db.insert_log(device, 1, "Mode", 1, "1234,MODE=1", 99999);
		db.insert_log(device + 1, 1, "Mode", 1, "1234,MODE=1", 99998);
		// Puts the list's static notification task back at step 0; the wait ends only when the
		// existing device's row reads 0.
		SolteTixActivity.notificationTask.SetStep(0);
		await(new Callable<Boolean>() {
			public Boolean call() {
				Cursor c = db.db.query("smslog", new String[] { "status" }, "_id=" + row, null, null, null, null);
				c.moveToFirst();
				int status = c.getInt(0);
				c.close();
				return status == 0;
			}
		});
	}

	static Intent tarifs() throws Exception {
		// Reads the screen's private static paymnet intent, whose extras carry the tariff list
		// under items.
		Field f = InetSMSActivity.class.getDeclaredField("paymnet");
		f.setAccessible(true);
		return (Intent) f.get(null);
	}

	/** Opens the account screen, waits for the tariffs and presses Buy. */
	static InetSMSActivity buy() throws Exception {
		// Clearing the extras first makes the wait below see tariffs loaded for this screen, not
		// ones left from an earlier screen.
		tarifs().replaceExtras((Bundle) null);
		InetSMSActivity screen = Robolectric.buildActivity(InetSMSActivity.class).setup().get();
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return tarifs().getStringArrayExtra("items") != null;
			}
		});
		screen.findViewById(R.id.btnBye).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	static String dialogText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void accountTariffsAndPurchase() throws Exception {
		SolteTixActivity main = startApp("350000000000024");
		new Preferences(main).setString("pref_unum", "79031112233");
		final InetSMSActivity screen = buy();
		assertEquals(2, tarifs().getStringArrayExtra("items").length);
		assertEquals("10 SMS (59 RUB)", tarifs().getStringArrayExtra("items")[0]);
		// Pressing Buy in this environment ends with the no_google_market toast.
		assertEquals(screen.getString(R.string.no_google_market), ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.phoneNum)).setText("+79035556677");
		// The number typed into the screen is saved at once, without its plus.
		assertEquals("79035556677", new Preferences(main).getString("pref_unum"));

		// A purchase is reported, and the wait ends on the pay_succsess toast.
		BillingHelper.reportPurchase("order-24", "sms_10");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return screen.getString(R.string.pay_succsess).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		TextView left = (TextView) buy().findViewById(R.id.textView1);
		// A second buy shows the remaining count as 11, followed by the pay_later dialog.
		assertEquals(screen.getString(R.string.smsleftinet, "11"), left.getText().toString());
		assertEquals(screen.getString(R.string.pay_later), dialogText());

		// Four more orders make five with the first, so the next Buy is refused with pay_limit_5.
		for (int i = 0; i < 4; i++) {
			ArrayList<String> order = new ArrayList<String>();
			order.add("order-24-" + i);
			order.add("sms_10");
			assertTrue(InternetConnection.AndroidPay(order));
		}
		buy();
		assertEquals(screen.getString(R.string.pay_limit_5), dialogText());
	}
}
