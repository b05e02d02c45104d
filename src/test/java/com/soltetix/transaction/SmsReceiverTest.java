/*
 * Plays the phone's side of an incoming SMS: pdu builds a raw SMS-DELIVER, and deliver broadcasts
 * it as SMS_RECEIVED and runs the SmsReceiverService the receiver starts until it stops itself.
 * The first test logs two pending commands for a known device and checks that one reply is stored,
 * confirms both, takes over the password and IMEI, and fires the wizard's step broadcasts. The
 * second checks that a reply from an unknown number changes nothing.
 */
package com.soltetix.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.dorvolio.LogDevice;
import com.dorvolio.lib.R;
import com.soltetix.DB.SolteTixDB;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
	public static final String NUM = "+79161234567";

	/** An SMS-DELIVER PDU (3GPP TS 23.040) from an international number, text in UCS-2. */
	static byte[] pdu(String from, String text) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		String d = from.replace("+", "");
		o.write(0);
		o.write(0x04);
		// The address length counts digits, not octets; 0x91 marks an international number.
		o.write(d.length());
		o.write(0x91);
		// Digits go in swapped pairs, padded with F when odd: 79161234567 becomes 97 61 21 43 65
		// F7.
		String p = d.length() % 2 == 1 ? d + "F" : d;
		for (int i = 0; i < p.length(); i += 2)
			o.write(Integer.parseInt("" + p.charAt(i + 1) + p.charAt(i), 16));
		o.write(0);
		// Protocol identifier 0, then data coding 0x08 for UCS-2, which the UTF-16BE bytes below
		// match.
		o.write(0x08);
		o.write(new byte[] {0x42, 0x10, 0x51, 0x21, 0, 0, 0});
		byte[] ud = text.getBytes("UTF-16BE");
		// For UCS-2 the length is in bytes and written as one octet, so a part must stay within
		// 140 bytes, 70 characters.
		o.write(ud.length);
		o.write(ud);
		return o.toByteArray();
	}

	/** Broadcasts SMS_RECEIVED as the phone does and runs the service the receiver starts. */
	public static void deliver(String from, String... parts) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++)
			pdus[i] = pdu(from, parts[i]);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", pdus);
		sms.putExtra("format", "3gpp");
		app.sendBroadcast(sms);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SmsReceiverService.class.getName(), started.getComponent().getClassName());
		ServiceController<SmsReceiverService> sc = Robolectric.buildService(SmsReceiverService.class, started)
				.create().startCommand(0, 1);
		// Waits up to 500 times 20 ms, ten seconds, for the service to call stopSelf, since its
		// work may run off the main thread; then destroys it and idles so the broadcasts it sent
		// are delivered.
		for (int i = 0; i < 500 && !shadowOf(sc.get()).isStoppedBySelf(); i++)
			Thread.sleep(20);
		assertTrue(shadowOf(sc.get()).isStoppedBySelf());
		sc.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int[] counter(String action) {
		// A one-element array so the anonymous receiver can count; counts rise only when the main
		// looper is idled, as deliver does.
		final int[] n = {0};
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				n[0]++;
			}
		}, new IntentFilter(action));
		return n;
	}

	private static Cursor row(SolteTixDB db, String table, long id) {
		// The cursor is moved to the row; with no such row it stays unreadable.
		Cursor c = db.db.query(table, null, "_id=" + id, null, null, null, null);
		c.moveToFirst();
		return c;
	}

	@Test
	public void deviceReplyIsLoggedConfirmsCommandsAndTakesOverPasswordAndImei() throws Exception {
		SolteTixDB db = new SolteTixDB(RuntimeEnvironment.getApplication());
		// A password with a leading zero: the devices table stores it as 123.
		int dev = (int) db.insert("Car", "0123", NUM, 0, 0, "", "");
		// Two pending commands with statuses -2 and -6; the reply must move them to -4 and -7.
		long pass = db.insert_log(dev, 0, "db_45", 1000, "0123,P=5678", -2);
		long mode = db.insert_log(dev, 0, "db_3", 2000, "0123,F", -6);
		LogDevice log = Robolectric.buildActivity(LogDevice.class,
				new Intent().putExtra("DEVICE_ID", dev)).setup().get();
		ListView list = (ListView) log.findViewById(R.id.modeList);
		assertEquals(2, list.getAdapter().getCount());
		int[] wizard = counter("com.soltetix.ui.WizardActivity_NEXT_STEP");

		deliver(NUM, "Password 5678 is set.\nNew mode saved.\nIMEI: 356938035643809");

		Cursor in = db.db.query("smslog", null, "status=-3", null, null, null, null);
		assertEquals(1, in.getCount());
		in.moveToFirst();
		assertEquals(dev, in.getInt(in.getColumnIndex("device_id")));
		assertEquals("Password 5678 is set.\nNew mode saved.\nIMEI: 356938035643809",
				in.getString(in.getColumnIndex("name")));
		// The first reply line holds two operations, the others one each.
		assertEquals(Arrays.asList(2, 1, 1), db.stringOperations(in.getInt(in.getColumnIndex("_id"))));
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(-4, row(db, "smslog", pass).getInt(4));
		assertEquals(-7, row(db, "smslog", mode).getInt(4));
		Cursor d = row(db, "devices", dev);
		assertEquals("5678", d.getString(d.getColumnIndex("pass")));
		assertEquals("356938035643809", d.getString(d.getColumnIndex("imei")));
		assertEquals(3, wizard[0]);
	}

	@Test
	public void replyFromUnknownNumberIsDropped() throws Exception {
		SolteTixDB db = new SolteTixDB(RuntimeEnvironment.getApplication());
		int dev = (int) db.insert("Car", "1234", NUM, 0, 0, "", "");
		long pass = db.insert_log(dev, 0, "db_45", 1000, "1234,P=5678", -2);
		int[] refresh = counter(LogDevice.NEW_MESSAGE_ACTION);

		deliver("+79990000000", "Password 5678 is set.");

		assertEquals(1, db.db.query("smslog", null, null, null, null, null, null).getCount());
		assertEquals(-2, row(db, "smslog", pass).getInt(4));
		assertEquals("1234", row(db, "devices", dev).getString(2));
		assertEquals(0, refresh[0]);
		// deliver already took the service the receiver started, so this checks that nothing
		// further was started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertFalse(db.isNumberPresent(""));
	}
}
