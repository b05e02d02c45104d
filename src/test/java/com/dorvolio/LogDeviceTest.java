/*
 * Checks one device's log screen: how rows show type and status, the radio filters, deletion from
 * the options menu, resending a stored command, and what tapping each line of a received reply
 * opens. Each test boots a phone with telephony and adds one device whose number is
 * SmsReceiverTest.NUM. Log rows are either inserted straight into the database or arrive through
 * SmsReceiverTest.deliver, before or after open builds the screen.
 */
package com.dorvolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.dorvolio.lib.R;
import com.soltetix.DB.SolteTixDB;
import com.soltetix.transaction.SmsReceiverTest;
import com.soltetix.ui.MapViewActivity;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LogDeviceTest {
	private SolteTixDB db;
	private int dev;
	private LogDevice log;
	private ListView list;

	@Before
	public void addDevice() {
		db = new SolteTixDB(Phone.boot(true));
		dev = (int) db.insert("Car", "1234", SmsReceiverTest.NUM, 0, 0, "", "");
	}

	private void open() {
		// The screen reads which device to show from the DEVICE_ID extra.
		log = Robolectric.buildActivity(LogDevice.class, new Intent().putExtra("DEVICE_ID", dev)).setup().get();
		list = (ListView) log.findViewById(R.id.modeList);
	}

	private View row(int i) {
		// Builds a fresh row view from the adapter on each call, so it reflects the list's current
		// contents.
		return list.getAdapter().getView(i, null, list);
	}

	/** The drawable resource of an icon in a log row. */
	static int icon(View row, int id) {
		// Compares drawables by the resource they were created from, read through the shadow.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void menu(int title) {
		RoboMenu m = new RoboMenu(log);
		// Fills a menu the way the screen would, selects the item whose title matches, then
		// accepts the dialog that opens with the positive button.
		log.onCreateOptionsMenu(m);
		for (int i = 0; i < m.size(); i++)
			if (m.getItem(i).getTitle().equals(log.getString(title)))
				log.onOptionsItemSelected(m.getItem(i));
		click(DialogInterface.BUTTON_POSITIVE);
	}

	private void click(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the first line in the row's add_view whose text starts with the given prefix, or
	 * null when none does.
	 */
	private TextView line(View row, String start) {
		RelativeLayout add = (RelativeLayout) row.findViewById(R.id.add_view);
		for (int i = 0; i < add.getChildCount(); i++)
			if (((TextView) add.getChildAt(i)).getText().toString().startsWith(start))
				return (TextView) add.getChildAt(i);
		return null;
	}

	@Test
	public void logShowsIconsFiltersAndDeletes() {
		db.insert_log(dev, 0, "db_3", 1000, "1234,F", -1);
		db.insert_log(dev, 1, "db_5", 2000, "1234,A", -4);
		// Rows are shown newest first, so row 0 is this last insert and row 2 is the first.
		db.insert_log(dev, 0, "Bat=80%", 3000, "", -3);
		open();
		assertEquals(3, list.getAdapter().getCount());
		// This row shows its text as separate lines in add_view and hides the plain body.
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.add_view).getVisibility());
		assertEquals(View.GONE, row(0).findViewById(R.id.body).getVisibility());
		// Status -4 with type 1 shows status_succsess_resp and send_inet; status -1 with type 0
		// shows status_failed and send_gsm.
		assertEquals(R.drawable.status_succsess_resp, icon(row(1), R.id.status));
		assertEquals(R.drawable.send_inet, icon(row(1), R.id.type));
		assertEquals(R.drawable.status_failed, icon(row(2), R.id.status));
		assertEquals(R.drawable.send_gsm, icon(row(2), R.id.type));
		// The body joins the string resource named by the row's name and the message, on a new
		// line.
		assertTrue(((TextView) row(2).findViewById(R.id.body)).getText().toString()
				.equals(log.getString(R.string.db_3) + "\n1234,F"));

		RadioGroup rg = (RadioGroup) log.findViewById(R.id.radioGroup2);
		rg.check(R.id.radio1);
		assertEquals(2, list.getAdapter().getCount());
		rg.check(R.id.radio2);
		assertEquals(1, list.getAdapter().getCount());
		rg.check(R.id.radio0);
		assertEquals(3, list.getAdapter().getCount());

		menu(R.string.log_delete_in);
		assertEquals(2, list.getAdapter().getCount());
		menu(R.string.log_delete_out);
		assertEquals(0, list.getAdapter().getCount());
		db.insert_log(dev, 0, "db_3", 4000, "1234,F", -2);
		// Delete all empties the whole smslog table, including a row added after the others were
		// deleted.
		menu(R.string.log_delete_all);
		assertEquals(0, db.db.query("smslog", null, null, null, null, null, null).getCount());
	}

	@Test
	public void outgoingRowIsResentBySimOrAsksForOwnNumber() {
		// The host's default SMS subscription: SmsManager.divideMessage asks for it.
		ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
		db.insert_log(dev, 0, "db_3", 1000, "1234,F", -1);
		open();
		// Tapping a stored row asks whether to resend it; the positive button sends it by SMS to
		// the device number with a plus.
		row(0).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("+79161234567", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals("1234,F", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().get(0));
		// The resend adds a new row on top, shown with status_unnown, and toasts try_to_send.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(R.drawable.status_unnown, icon(row(0), R.id.status));
		assertEquals(log.getString(R.string.try_to_send), ShadowToast.getTextOfLatestToast());

		row(0).performClick();
		// The negative button asks for the own number with a no_number dialog instead, and adds no
		// row.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(log.getString(R.string.no_number),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void replyLinesOpenDetailsMapsAndLink() throws Exception {
		open();
		// Delivered in two parts, which end up as one log row.
		SmsReceiverTest.deliver(SmsReceiverTest.NUM, "Hi\nBat=80%\nN55 45.0000\nE37 37.0000\nMCC=250 MNC=01\n",
				"LAC=1A2B CID=3C4D\nhttp://m.maps.yandex.ru/?ll=37.6,55.7");
		assertEquals(1, list.getAdapter().getCount());
		View r = row(0);
		// A plain line carries no right-hand drawable, while lines that open details do.
		assertNull(line(r, "Hi").getCompoundDrawables()[2]);

		TextView bat = line(r, "Bat=80%");
		assertNotNull(bat.getCompoundDrawables()[2]);
		bat.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Battery: 80%", ((TextView) d.findViewById(R.id.message_text)).getText().toString());
		assertTrue(((TextView) d.findViewById(R.id.date_text)).getText().toString().startsWith("Received: "));

		line(r, "N55 45.0000\nE37 37.0000").performClick();
		Intent map = shadowOf(log).getNextStartedActivity();
		assertEquals(MapViewActivity.class.getName(), map.getComponent().getClassName());
		// Degrees and minutes become decimal degrees: 55 + 45/60 gives 55.750000, and 37 + 37/60
		// gives 37.616666, cut rather than rounded to six places.
		assertArrayEquals(new String[] {"55.750000"}, map.getStringArrayExtra("latitude"));
		assertArrayEquals(new String[] {"37.616666"}, map.getStringArrayExtra("longtitude"));
		assertEquals("Car", map.getStringExtra("name"));

		line(r, "MCC=250").performClick();
		// Cell lines set MapViewActivity's static arrays; LAC and CID are read as hexadecimal, so
		// 1A2B becomes 6699 and 3C4D becomes 15437.
		assertArrayEquals(new String[] {"250"}, MapViewActivity.original_MCC);
		assertArrayEquals(new String[] {"01"}, MapViewActivity.original_MNC);
		assertArrayEquals(new String[] {"6699"}, MapViewActivity.original_LAC);
		assertArrayEquals(new String[] {"15437"}, MapViewActivity.original_CID);

		line(r, "http://").performClick();
		Intent view = shadowOf(log).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://m.maps.yandex.ru/?ll=37.6,55.7", view.getDataString());
	}

	// A tower block the parser can't read opens the details, as a plain line does.
	@Test
	public void unreadTowerBlockOpensDetails() throws Exception {
		open();
		SmsReceiverTest.deliver(SmsReceiverTest.NUM, "LAC unknown");
		line(row(0), "LAC unknown").performClick();
		assertEquals(log.getString(R.string.information),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
