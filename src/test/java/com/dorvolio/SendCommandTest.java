/*
 * Follows a command from the device list to the device screen's tabs, through the mode catalogue
 * and the settings screen, to the SMS sent and the delivery reports written into the log. Every
 * test starts from the one device inserted in addDevice, which has row id 1. Most tests reach
 * SetModeActivity either through the catalogue or directly through open, which fills the extras
 * the catalogue would. Sent messages and their delivery intents are read back from the SmsManager
 * shadow, and log() prints the smslog table for comparison.
 */
package com.dorvolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import com.dorvolio.lib.R;
import com.soltetix.DB.SolteTixDB;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SendCommandTest {
	private Application app;

	@Before
	public void addDevice() {
		app = Phone.boot(true);
		// The phone's default SMS subscription (SmsManager.divideMessage asks for it).
		ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
		// A static flag shared with the device screen, reset so that a value set by an earlier
		// send does not switch the tab.
		CommandDeviceActivity.isLog = false;
		// List position 4: the heater controller, catalogue model 10 (TERMO). A password with a
		// leading zero, which the table's numeric affinity stores as 123.
		SolteTixDB db = new SolteTixDB(app);
		db.insert("Car", "0123", "79161234567", 0, 4, "", "garage");
		db.close();
	}

	/** Device list -> tap the device -> device screen. */
	private ActivityController<CommandDeviceActivity> openDevice() {
		SolteTixActivity main = Robolectric.buildActivity(SolteTixActivity.class).setup().get();
		ListView devices = (ListView) main.findViewById(R.id.devices);
		// Tapping position 0, the only device, starts the device screen, and its intent is then
		// built into a live activity.
		devices.performItemClick(null, 0, 0);
		Intent next = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(CommandDeviceActivity.class, next).setup();
	}

	private static ShadowTabHost tabs(Activity device) {
		return shadowOf((TabHost) device.findViewById(android.R.id.tabhost));
	}

	/** The "new command" tab's content, started as the tab host starts it. */
	private NewCommandDevice catalogue() {
		Intent tab = shadowOf(tabs(openDevice().get()).getSpecByTag("tid1")).getContentAsIntent();
		return Robolectric.buildActivity(NewCommandDevice.class, tab).setup().get();
	}

	private static String label(TabHost.TabSpec spec) {
		// The label text sits in the custom indicator view's tabsText.
		return ((TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.tabsText)).getText().toString();
	}

	/** Taps the row of the given mode in the checked table; returns the intent it starts. */
	private Intent tapRow(NewCommandDevice cat, int modeIndex) {
		ListView list = (ListView) cat.findViewById(R.id.modeList);
		// Finds rows by their mode column rather than by list position, and clicks each match.
		Cursor c = ((ModeAdapter) list.getAdapter()).getCursor();
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			if (c.getInt(c.getColumnIndex("mode")) == modeIndex)
				list.performItemClick(null, i, 0);
		}
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void deviceScreenHasCommandAndLogTabs() {
		ActivityController<CommandDeviceActivity> device = openDevice();
		assertEquals("Device: Car", device.get().getTitle().toString());
		ShadowTabHost tabs = tabs(device.get());
		assertEquals("New command", label(tabs.getSpecByTag("tid1")));
		assertEquals("Log", label(tabs.getSpecByTag("tid2")));
		Intent log = shadowOf(tabs.getSpecByTag("tid2")).getContentAsIntent();
		assertEquals(LogDevice.class.getName(), log.getComponent().getClassName());
		// The log tab gets the id of the first inserted device.
		assertEquals(1, log.getIntExtra("DEVICE_ID", 0));
		TabHost host = (TabHost) device.get().findViewById(android.R.id.tabhost);
		assertEquals(0, host.getCurrentTab());
		// After a send the device screen comes back on its log tab.
		CommandDeviceActivity.isLog = true;
		// On resume with the flag set, the screen switches to tab 1 and clears the flag.
		device.pause().resume();
		assertEquals(1, host.getCurrentTab());
		assertFalse(CommandDeviceActivity.isLog);
	}

	@Test
	public void catalogueListsTheModelsRowsAndOpensOne() {
		NewCommandDevice cat = catalogue();
		ListView list = (ListView) cat.findViewById(R.id.modeList);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.data)).getText().toString().startsWith("Heating mode"));
		((RadioGroup) cat.findViewById(R.id.radioGroup2)).check(R.id.radio1);
		assertEquals(11, list.getAdapter().getCount());
		((RadioGroup) cat.findViewById(R.id.radioGroup2)).check(R.id.radio2);
		assertEquals(2, list.getAdapter().getCount());
		// Mode index 0 in the radio2 table is the db_33 entry, which has MODE 2.
		Intent set = tapRow(cat, 0);
		assertEquals(SetModeActivity.class.getName(), set.getComponent().getClassName());
		assertEquals("db_33", set.getStringExtra("MODE_NAME"));
		assertEquals(2, set.getIntExtra("MODE", -1));
		assertEquals(0, set.getIntExtra("MODE_INDEX", -1));
		assertEquals(10, set.getIntExtra("MODEL_ID", -1));
		// The password stored as 123 comes back padded to four digits.
		assertEquals("0123", set.getStringExtra("PASSWORD"));
	}

	@Test
	public void setAndSendBySmsThenDeliveryReport() {
		NewCommandDevice cat = catalogue();
		((RadioGroup) cat.findViewById(R.id.radioGroup2)).check(R.id.radio1);
		// Picks the run-time row from the radio1 table by its constant mode index.
		SetModeActivity set = Robolectric.buildActivity(SetModeActivity.class,
				tapRow(cat, SolteTixDB.SET_WEBASTO_TIME)).setup().get();
		assertEquals("Heater run time", text(set, R.id.modeName));
		EditText et = child(set, EditText.class, 0);
		et.setText("5");
		// A value of 5 leaves send off; 45 is accepted and appended after the password as WT=45.
		assertFalse(set.findViewById(R.id.sendSMS).isEnabled());
		et.setText("45");
		assertEquals("0123,WT=45", text(set, R.id.commandText));
		set.findViewById(R.id.sendSMS).performClick();

		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault())
				.getLastSentMultipartTextMessageParams();
		// The device number goes out with a leading plus.
		assertEquals("+79161234567", sms.getDestinationAddress());
		assertEquals("0123,WT=45", sms.getParts().get(0));
		assertTrue(CommandDeviceActivity.isLog);
		assertTrue(set.isFinishing());
		// One log row, type 0, with status 0 until a report comes back.
		assertEquals("string275 0 0", log());

		// A second command goes out before either report; the log tab is left and shown again.
		Robolectric.buildActivity(SetModeActivity.class, tapRow(cat, 6)).setup().get()
				.findViewById(R.id.sendSMS).performClick();
		// Mode index 6 of the same table sends the IMEI body without any input being filled in.
		assertEquals("0123,IMEI", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams()
				.getParts().get(0));
		Intent tab = shadowOf(tabs(openDevice().get()).getSpecByTag("tid2")).getContentAsIntent();
		ActivityController<LogDevice> logTab = Robolectric.buildActivity(LogDevice.class, tab).setup();
		// The log tab is resumed before the report arrives, so the report's update must reach a
		// list that is already open.
		logTab.pause().resume();

		deliver(sms, Activity.RESULT_OK);
		// The report for the first message sets only its own row to -2; the later db_24 row stays
		// at 0.
		assertEquals("string275 0 -2, db_24 0 0", log());
		assertEquals(1, rowsShowing(logTab.get(), R.drawable.status_succsess));
		deliver(sms, Activity.RESULT_CANCELED);
		// A canceled report on the same message turns -2 into -5.
		assertEquals("string275 0 -5, db_24 0 0", log());
	}

	@Test
	public void translateModelIdBothWays() {
		int[] ids = { 6, 7, 8, 9, 10, 0, 1, 2, 3, 4, 5 };
		// Positions 0 to 4 map to models 6 to 10, and positions 5 to 10 map to 0 to 5; position 4,
		// used by addDevice, is therefore model 10.
		for (int pos = 0; pos < ids.length; pos++)
			assertEquals(ids[pos], SetModeActivity.translate_model_id(pos));
	}

	@Test
	public void bodyOfEachKind() {
		assertEquals("1234,IMEI", text(open(1, 6, 3), R.id.commandText));
		SetModeActivity a = open(0, 0, 3);
		assertEquals("1234,G", text(a, R.id.commandText));
		child(a, RadioGroup.class, 0).check(2);
		// Checking radio id 2 in the first group switches G to W.
		assertEquals("1234,W", text(a, R.id.commandText));
		assertEquals("1234,GTM=+3", text(open(1, 16, 3), R.id.commandText));
		a = open(1, 2, 3);
		child(a, DatePicker.class, 0).updateDate(2024, 2, 5);
		child(a, TimePicker.class, 0).setHour(9);
		child(a, TimePicker.class, 0).setMinute(7);
		// Picker month 2 shows as 03 because months count from zero; the day and time are
		// zero-padded to two digits, so 9:07 becomes 0907.
		assertEquals("1234,TIME=05032024,0907", text(a, R.id.commandText));
		assertBody(open(1, 0, 3), "79161234567", true, "1234,+79161234567");
		assertBody(open(1, 4, 2), "1234567", true, "1234,SETUP=1234567");
		assertBody(open(1, 14, 3), "-30", true, "1234,CORRECT=-30");
		assertBody(open(2, 2, 3), "192.0.2.1.8080", true, "1234,I2=192.0.2.1.8080");
		a = open(0, 4, 3);
		child(a, RadioGroup.class, 1).check(1);
		// With the second group's choice, 30 becomes the three-digit 030, followed by the letters.
		assertBody(a, "30", true, "1234,030M,G");
		a = open(0, 6, 3);
		child(a, DatePicker.class, 0).updateDate(2024, 2, 5);
		child(a, TimePicker.class, 0).setHour(9);
		child(a, TimePicker.class, 0).setMinute(30);
		// Here 15 stays at two digits and comes after the date and time block.
		assertBody(a, "15", true, "1234,T1=05032024,0930,15M,G");
		a = open(0, 10, 3);
		child(a, RadioGroup.class, 0).check(2);
		assertBody(a, "60", true, "1234,K+60");
		a = open(1, SolteTixDB.SET_OWNER_NUM, 10);
		child(a, Spinner.class, 0).setSelection(2);
		// The spinner's selection callback is posted, so the looper runs before the body is
		// checked; position 2 becomes the 3: prefix.
		ShadowLooper.idleMainLooper();
		assertBody(a, "79161234567", true, "1234,3:+79161234567");
		assertEquals("1234,Sensor=0/1", text(open(0, 11, 3), R.id.commandText));
	}

	@Test
	public void invalidInputKeepsSendOff() {
		// Each input below is rejected and turns off both send buttons.
		assertBody(open(1, 0, 3), "91612", false, null);
		assertBody(open(1, 4, 2), "123456", false, null);
		assertBody(open(1, 12, 3), "1234567", false, null);
		assertBody(open(1, 14, 3), "800", false, null);
		assertBody(open(2, 2, 3), "192.0.2.1", false, null);
		SetModeActivity a = open(0, 4, 3);
		child(a, RadioGroup.class, 1).check(1);
		assertBody(a, "10", false, null);
		a = open(0, 6, 3);
		assertBody(a, "60", false, null);
		a = open(0, 10, 3);
		child(a, RadioGroup.class, 0).check(2);
		assertBody(a, "", false, null);
	}

	private SetModeActivity open(int mode, int index, int model) {
		// MODE indexes this table to choose the MODE_NAME extra.
		String[][] names = { { "db_1" }, { "db_19" }, { "db_33" } };
		Intent i = new Intent(app, SetModeActivity.class).putExtra("MODE_NAME", names[mode][0])
				.putExtra("MODE", mode).putExtra("MODE_INDEX", index).putExtra("MODEL_ID", model)
				.putExtra("DEVICE_ID", 1).putExtra("PASSWORD", "1234");
		return Robolectric.buildActivity(SetModeActivity.class, i).setup().get();
	}

	/** Types into the first field; checks that send follows validity, and the command line. */
	private void assertBody(SetModeActivity a, String input, boolean valid, String command) {
		child(a, EditText.class, 0).setText(input);
		// The SMS send button and the centre send button follow the same validity.
		assertEquals(valid, a.findViewById(R.id.sendSMS).isEnabled());
		assertEquals(valid, a.findViewById(R.id.sendINET).isEnabled());
		if (command != null)
			assertEquals(command, text(a, R.id.commandText));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The n-th view of a class among the controls of settingsList. */
	private static <T extends View> T child(Activity a, Class<T> c, int n) {
		List<T> found = new ArrayList<T>();
		// Only direct children of settingsList are searched, in layout order.
		ViewGroup list = (ViewGroup) a.findViewById(R.id.settingsList);
		for (int i = 0; i < list.getChildCount(); i++)
			if (c.isInstance(list.getChildAt(i)))
				found.add(c.cast(list.getChildAt(i)));
		return found.get(n);
	}

	/** The log rows in the order written: name, type and status of each. */
	private String log() {
		// A new helper on each call, closed again after reading.
		SolteTixDB db = new SolteTixDB(app);
		Cursor c = db.db.query("smslog", null, null, null, null, null, "_id");
		String rows = "";
		while (c.moveToNext())
			rows += (rows.isEmpty() ? "" : ", ") + c.getString(c.getColumnIndex("name")) + " "
					+ c.getInt(c.getColumnIndex("type")) + " " + c.getInt(c.getColumnIndex("status"));
		db.close();
		return rows;
	}

	/** How many rows of the log tab show the status icon. */
	private static int rowsShowing(LogDevice log, int icon) {
		ListView list = (ListView) log.findViewById(R.id.modeList);
		int n = 0;
		// The icon is matched on a freshly built view for each row, using the same helper as the
		// log tests.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (LogDeviceTest.icon(list.getAdapter().getView(i, null, list), R.id.status) == icon)
				n++;
		return n;
	}

	/** The phone's delivery report: the delivery intent broadcast with a result code. */
	private void deliver(ShadowSmsManager.TextMultipartParams sms, int result) {
		// The saved intent of the first delivery PendingIntent, broadcast as ordered so the
		// receiver can read the result code passed in.
		Intent report = shadowOf(sms.getDeliveryIntents().get(0)).getSavedIntent();
		app.sendOrderedBroadcast(report, null, null, null, result, null, null);
		// Lets the receiver's posted work finish before the log is read.
		ShadowLooper.idleMainLooper();
	}
}
