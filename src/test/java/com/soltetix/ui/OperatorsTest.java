/*
 * Drives the operator list screen through a full add, edit, reopen and delete cycle under
 * Robolectric, checking the list's rows after each round trip. The list screen starts the settings
 * screen with an intent, and the test builds that settings activity itself from the captured
 * intent, fills it in and saves. It then cycles the list's lifecycle so the list reloads before
 * the rows are checked. The password gate is switched off first because PassActivity.isCheckPass
 * is static state that any earlier test may have left set.
 */
package com.soltetix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.dorvolio.lib.R;

@RunWith(RobolectricTestRunner.class)
public class OperatorsTest {

	/**
	 * Reads column 1 of each row's Cursor as the shown name, so it works only while the list
	 * adapter hands out cursor rows.
	 */
	private static String[] names(ListView list) {
		String[] s = new String[list.getCount()];
		for (int i = 0; i < s.length; i++)
			s[i] = ((Cursor) list.getItemAtPosition(i)).getString(1);
		return s;
	}

	/**
	 * getChildAt indexes only the visible children, so the row is scrolled into view first, and
	 * position minus getFirstVisiblePosition turns the list index into a child index. Each idle
	 * lets the posted selection, the context dialog and the item click run before the next step.
	 */
	private static void longPress(ListView list, int position, int item) {
		list.setSelection(position);
		ShadowLooper.idleMainLooper();
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		ShadowLooper.idleMainLooper();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void addEditDeleteOperator() {
		// Left true, a password dialog would cover the list and swallow the clicks below.
		PassActivity.isCheckPass = false;
		ActivityController<OperatorListActivity> c = Robolectric.buildActivity(OperatorListActivity.class).setup();
		OperatorListActivity a = c.get();
		ListView list = (ListView) a.findViewById(R.id.list_operators);
		// The list may already hold seeded operators, so every count is checked relative to this
		// one.
		int seeded = list.getCount();

		// add
		a.findViewById(R.id.add_operator).performClick();
		Intent add = shadowOf(a).getNextStartedActivity();
		// -1 marks a new operator; the default 0 is passed so that a missing extra fails this
		// check.
		assertEquals(-1, add.getIntExtra(OperatorSettingsActivity.OPERATOR_ID, 0));
		OperatorSettingsActivity s = Robolectric.buildActivity(OperatorSettingsActivity.class, add).setup().get();
		((EditText) s.findViewById(R.id.name)).setText("Test op");
		((EditText) s.findViewById(R.id.ussd)).setText("*111#");
		((EditText) s.findViewById(R.id.apn)).setText("apn.test");
		s.findViewById(R.id.save).performClick();
		assertTrue(s.isFinishing());
		// Only a full stop and restart makes the list reload; the new operator is expected as the
		// last row.
		c.pause().stop().restart().start().resume();
		assertEquals(seeded + 1, list.getCount());
		int pos = list.getCount() - 1;
		assertEquals("Test op", names(list)[pos]);

		// edit: long press, item2
		longPress(list, pos, 0);
		// The operator id in this edit intent is compared later with the one a plain tap starts.
		Intent edit = shadowOf(a).getNextStartedActivity();
		s = Robolectric.buildActivity(OperatorSettingsActivity.class, edit).setup().get();
		EditText name = (EditText) s.findViewById(R.id.name);
		assertEquals("Test op", name.getText().toString());
		assertEquals("apn.test", ((EditText) s.findViewById(R.id.apn)).getText().toString());
		name.setText("Test op 2");
		s.findViewById(R.id.save).performClick();
		c.pause().stop().restart().start().resume();
		assertEquals(seeded + 1, list.getCount());
		assertEquals("Test op 2", names(list)[pos]);

		// a tap after a pause that no stop followed, as under another window
		c.pause().resume();
		list.performItemClick(null, pos, 0);
		assertEquals(edit.getIntExtra(OperatorSettingsActivity.OPERATOR_ID, -1),
				shadowOf(a).getNextStartedActivity().getIntExtra(OperatorSettingsActivity.OPERATOR_ID, -2));

		// delete: long press, item1, then yes
		longPress(list, pos, 1);
		AlertDialog yes = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The confirmation message names the operator about to be deleted.
		assertTrue(shadowOf(yes).getMessage().toString().contains("Test op 2"));
		yes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(seeded, list.getCount());
	}
}
