/*
 * Drives the main device list with Robolectric: first-run number entry, the list rows and menus,
 * the add and edit form with its field rules, and deletion from a row's long-press menu. Each test
 * boots a fresh application through Phone and seeds the devices table through SolteTixDB before
 * the list is built. It then reads results back from the screens, shared preferences, started
 * intents, dialogs and the database. Started intents are taken off the shadow queue one at a time,
 * so each check reads the start caused by the click just before it.
 */
package com.dorvolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.dorvolio.lib.R;
import com.soltetix.DB.SolteTixDB;
import com.soltetix.ui.LocatorsActivity;
import com.soltetix.ui.SoltetixPreferencesActivity;
import com.soltetix.ui.WizardActivity;

/** Device list and device management from the main screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DevicesTest {

	/**
	 * Default preferences of the booted application, where the first-run flag and the stored own
	 * number are kept.
	 */
	private SharedPreferences prefs;

	@Rule
	public final TestName test = new TestName();

	/** A phone with telephony, but for the tests named withoutTelephony. */
	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(
				Phone.boot(!test.getMethodName().startsWith("withoutTelephony")));
	}

	/**
	 * The flag is stored inverted: asking for a first run writes false to pref_first_run, and that
	 * is when the number dialog comes up as the list starts.
	 */
	private SolteTixActivity main(boolean firstRun) {
		prefs.edit().putBoolean("pref_first_run", !firstRun).commit();
		return Robolectric.buildActivity(SolteTixActivity.class).setup().get();
	}

	/**
	 * A new helper on each call; all of them reach the same application database, so rows inserted
	 * here are what the list later reads.
	 */
	private static SolteTixDB db() {
		return new SolteTixDB(RuntimeEnvironment.getApplication());
	}

	private static AddDeviceActivity form(Intent intent) {
		assertEquals(AddDeviceActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AddDeviceActivity.class, intent).setup().get();
	}

	/**
	 * The model is given as a spinner position, not as a stored model number.
	 */
	private static void fill(AddDeviceActivity a, String name, String pass, String num, int model) {
		((EditText) a.findViewById(R.id.getName)).setText(name);
		((EditText) a.findViewById(R.id.getPass)).setText(pass);
		((EditText) a.findViewById(R.id.getNum)).setText(num);
		((Spinner) a.findViewById(R.id.getModel)).setSelection(model);
	}

	private static String text(AddDeviceActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void yes(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posts to the main looper, so its effects are visible to the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void longPressRow(SolteTixActivity main, int row, int item) {
		// Lets the list lay out its rows first, since getChildAt returns only row views that
		// already exist.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.devices);
		list.getChildAt(row).performLongClick();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The item index picks from the row's menu: the tests use 0 to open the edit form and 1 to
		// delete.
		menu.clickOnItem(item);
	}

	@Test
	public void firstRunStoresOwnNumberOnce() {
		main(true);
		AlertDialog reg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) reg.findViewById(R.id.editText1)).setText("8 916 123-45-67");
		yes(reg);
		// The entered number is normalised: spaces and dashes are dropped and the leading 8
		// becomes 7, leaving eleven digits.
		assertEquals("79161234567", prefs.getString("pref_unum", null));
		// Register's progress dialog may come up meanwhile; the number dialog must not.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(SolteTixActivity.class).setup();
		reg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(reg == null || reg.findViewById(R.id.editText1) == null);
	}

	@Test
	public void firstRunBadNumberToastsAndStoresNothing() {
		SolteTixActivity main = main(true);
		AlertDialog reg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) reg.findViewById(R.id.editText1)).setText("12345");
		yes(reg);
		// Five digits are refused with a toast, and no key is written.
		assertEquals(main.getString(R.string.wrong_phone), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.contains("pref_unum"));
	}

	@Test
	public void listShowsDevicesAndMenusOpenScreens() {
		db().insert("Car", "1234", "+79161234567", 1, 1, "", "blue");
		db().insert("Heater", "5678", "+79161234568", 0, 10, "", "garage");
		SolteTixActivity main = main(false);
		ListView list = (ListView) main.findViewById(R.id.devices);
		assertEquals(2, list.getCount());
		TextView row = (TextView) list.getAdapter().getView(1, null, list);
		// The row for the second insert joins its name and a model label with three spaces, then
		// puts the last insert argument on a second line.
		assertEquals("Heater   Tracker model 5\ngarage", row.getText().toString());

		// Each fromMenu call builds its own list activity, so one menu choice does not affect the
		// next.
		assertEquals(SoltetixPreferencesActivity.class.getName(), fromMenu(R.string.settings));
		assertEquals(LocatorsActivity.class.getName(), fromMenu(R.string.locators));
		assertEquals(InetSMSActivity.class.getName(), fromMenu(R.string.sms_inet));
		assertEquals(AboutActivity.class.getName(), fromMenu(R.string.information));
	}

	@Test
	public void withoutTelephonyMenuOpensTheSameItemsAsAContextMenu() {
		SolteTixActivity main = main(false);
		main.findViewById(R.id.btn_menu).performClick();
		// setUp booted this test without telephony, so Menu opens a list dialog, and item 3 of
		// that dialog is the about screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(AboutActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Presses Menu on the list and taps the item titled title in the window it opens; the screen started. */
	private String fromMenu(int title) {
		SolteTixActivity main = main(false);
		main.findViewById(R.id.btn_menu).performClick();
		// The popup is attached to the window manager only after the posted work runs.
		shadowOf(Looper.getMainLooper()).idle();
		String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
		ArrayList<View> item = new ArrayList<View>();
		// The last root view name is the window added most recently, which is the menu popup; that
		// window is searched for the title text.
		WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1])
				.findViewsWithText(item, main.getString(title), View.FIND_VIEWS_WITH_TEXT);
		item.get(0).performClick();
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void addDeviceRefusesDuplicateAndOffersWizard() {
		SolteTixActivity main = main(false);
		main.findViewById(R.id.add_button).performClick();
		Intent add = shadowOf(main).getNextStartedActivity();
		AddDeviceActivity a = form(add);
		assertEquals(10, ((Spinner) a.findViewById(R.id.getOper)).getCount());
		assertEquals(11, ((Spinner) a.findViewById(R.id.getModel)).getCount());
		fill(a, "Car", "1234", "+79161234567", 1);
		// A new number saves and closes the form.
		a.findViewById(R.id.btnSave).performClick();
		assertTrue(a.isFinishing());

		// The same add intent gives a fresh empty form; only the number repeats, and that alone is
		// enough for the refusal.
		a = form(add);
		fill(a, "Other", "4321", "+79161234567", 0);
		a.findViewById(R.id.btnSave).performClick();
		assertFalse(a.isFinishing());
		assertEquals(a.getString(R.string.error_device_exist),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		a = form(add);
		// Model position 6 with a fresh number saves, then asks to start the wizard instead of
		// just closing.
		fill(a, "Old", "0042", "+79161234568", 6);
		a.findViewById(R.id.btnSave).performClick();
		AlertDialog wizard = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.wizard_start), shadowOf(wizard).getMessage().toString());
		yes(wizard);
		Intent w = shadowOf(a).getNextStartedActivity();
		assertEquals(WizardActivity.class.getName(), w.getComponent().getClassName());
		assertEquals(6, w.getIntExtra(WizardActivity.MODEL_ID, -1));
		// The new device got id 2, after the first saved row, and the password keeps its leading
		// zeros.
		assertEquals(2, w.getIntExtra(WizardActivity.DEVICE_ID, -1));
		assertEquals("0042", w.getStringExtra(WizardActivity.PASS));

		main.onResume();
		assertEquals(2, ((ListView) main.findViewById(R.id.devices)).getCount());
	}

	@Test
	public void addDeviceFieldRules() {
		AddDeviceActivity a = form(new Intent(RuntimeEnvironment.getApplication(), AddDeviceActivity.class));
		TextView save = (TextView) a.findViewById(R.id.btnSave);
		EditText name = (EditText) a.findViewById(R.id.getName);
		EditText num = (EditText) a.findViewById(R.id.getNum);
		EditText pass = (EditText) a.findViewById(R.id.getPass);
		// The number field starts with a plus, and clearing it puts the plus back.
		assertEquals("+", num.getText().toString());
		fill(a, "Car 2", "1234", "+7916123456", 0);
		// Ten digits after the plus leave Save off; the eleventh digit enables it.
		assertFalse(save.isEnabled());
		num.append("7");
		assertTrue(save.isEnabled());
		num.append("12");
		assertTrue(save.isEnabled());
		num.append("3");
		// Digits past thirteen are dropped, so the last append of 3 is ignored.
		assertEquals("+7916123456712", num.getText().toString());
		pass.setText("12");
		assertFalse(save.isEnabled());
		pass.setText("12345");
		// The password is cut to four characters; two characters are too few.
		assertEquals("1234", pass.getText().toString());
		assertTrue(save.isEnabled());
		name.setText("");
		assertFalse(save.isEnabled());
		name.setText("Car#1");
		// A name containing # is rejected whole, leaving the field empty rather than stripping
		// just the sign.
		assertEquals("", name.getText().toString());
		num.setText("");
		assertEquals("+", num.getText().toString());
		name.setText("Car");
		num.setText("79161234567");
		// Digits typed without a plus get one put in front.
		assertEquals("+79161234567", num.getText().toString());
		assertTrue(save.isEnabled());
	}

	@Test
	public void editLoadsRowAndRefusesOtherDevicesNumber() {
		db().insert("Car", "42", "+79161234567", 2, 1, "123", "blue");
		db().insert("Heater", "5678", "+79161234568", 0, 4, "", "");
		SolteTixActivity main = main(false);
		longPressRow(main, 0, 0);
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(1, edit.getIntExtra(AddDeviceActivity.DEVICE_ID, -1));
		AddDeviceActivity a = form(edit);
		assertEquals("Car", text(a, R.id.getName));
		// The stored password 42 comes back padded to four digits.
		assertEquals("0042", text(a, R.id.getPass));
		assertEquals("+79161234567", text(a, R.id.getNum));
		assertEquals(2, ((Spinner) a.findViewById(R.id.getOper)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) a.findViewById(R.id.getModel)).getSelectedItemPosition());

		((EditText) a.findViewById(R.id.getNum)).setText("+79161234568");
		// Saving the other device's number is refused while editing too, and the form stays open.
		a.findViewById(R.id.btnSave).performClick();
		assertFalse(a.isFinishing());
		assertEquals(a.getString(R.string.error_device_exist),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((EditText) a.findViewById(R.id.getNum)).setText("+79161234569");
		((EditText) a.findViewById(R.id.getComm)).setText("red");
		a.findViewById(R.id.btnSave).performClick();
		assertTrue(a.isFinishing());
		Cursor c = db().db.query("devices", null, "_id=1", null, null, null, null);
		c.moveToFirst();
		// The plus is dropped when the number is stored.
		assertEquals("79161234569", c.getString(c.getColumnIndex("num")));
		assertEquals("red", c.getString(c.getColumnIndex("comment")));
		c.close();
	}

	@Test
	public void deleteRemovesDeviceAndItsLog() {
		SolteTixDB db = db();
		db.insert("Car", "1234", "+79161234567", 0, 1, "", "");
		db.insert("Heater", "5678", "+79161234568", 0, 4, "", "");
		db.insert_log(1, SolteTixDB.LOG_TYPE_GSM, "db_1", 1L, "1234,STATUS", 0);
		db.insert_log(2, SolteTixDB.LOG_TYPE_GSM, "db_1", 1L, "5678,STATUS", 0);
		SolteTixActivity main = main(false);
		// Item 1 of the first row's menu deletes at once; no confirmation is pressed in this flow.
		longPressRow(main, 0, 1);
		assertEquals(1, ((ListView) main.findViewById(R.id.devices)).getCount());
		assertEquals(0, db.db.query("devices", null, "_id=1", null, null, null, null).getCount());
		// The device's log rows are deleted with it, while the other device's row stays.
		assertEquals(0, db.db.query("smslog", null, "device_id=1", null, null, null, null).getCount());
		assertEquals(1, db.db.query("smslog", null, "device_id=2", null, null, null, null).getCount());
	}
}
