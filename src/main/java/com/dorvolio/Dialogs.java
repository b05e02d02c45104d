/*
 * Static helpers that build and show AlertDialogs at once: yes/no confirmations, a yes-only
 * notice, and pickers backed by an adapter or a string array. The caller's listeners are attached
 * as they are, so a null listener leaves its button only dismissing the dialog.
 */
package com.dorvolio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.widget.SimpleAdapter;

public class Dialogs {
	public static void YesNoDialog(Context c, String title, String message,
			OnClickListener yesDL, OnClickListener noDL, int iconResourceID) {

		AlertDialog.Builder ad = new AlertDialog.Builder(c);
		ad.setTitle(title);

		// Any negative id, such as the -1 that callers pass, means no icon.
		if (iconResourceID >= 0)
			ad.setIcon(iconResourceID);

		ad.setMessage(message);
		ad.setPositiveButton(android.R.string.yes, yesDL);
		ad.setNegativeButton(android.R.string.no, noDL);

		ad.show();
	}

	public static void YesNoDialog(Context c, String title, String message,
			OnClickListener yesDL, int iconResourceID) {

		AlertDialog.Builder ad = new AlertDialog.Builder(c);
		ad.setTitle(title);

		if (iconResourceID >= 0)
			ad.setIcon(iconResourceID);

		ad.setMessage(message);
		ad.setPositiveButton(android.R.string.yes, yesDL);
		ad.setNegativeButton(android.R.string.no, null);

		ad.show();
	}
	
	public static void YesDialog(Context c, String title, String message,
			OnClickListener yesDL, int iconResourceID) {

		AlertDialog.Builder ad = new AlertDialog.Builder(c);
		ad.setTitle(title);

		if (iconResourceID >= 0)
			ad.setIcon(iconResourceID);

		ad.setMessage(message);
		ad.setPositiveButton(android.R.string.yes, yesDL);

		ad.show();
	}

	public static void ListDialog(Context c, String title, SimpleAdapter sa,
			OnClickListener yesDL, int iconResourceID) {

		AlertDialog.Builder ad = new AlertDialog.Builder(c);
		ad.setTitle(title);

		if (iconResourceID >= 0)
			ad.setIcon(iconResourceID);

		// The adapter's rows become the choices, and yesDL receives the clicked position; this
		// dialog has no buttons.
		ad.setAdapter(sa, yesDL);

		ad.show();
	}

	public static void NoListDialog(Context c, String title, String[] list,
			OnClickListener yesDL, int iconResourceID) {

		AlertDialog.Builder ad = new AlertDialog.Builder(c);
		ad.setTitle(title);

		if (iconResourceID >= 0)
			ad.setIcon(iconResourceID);
		// Tapping an item calls yesDL with the item's index; the "no" button only closes the
		// dialog.
		ad.setItems(list, yesDL);
		ad.setNegativeButton(android.R.string.no, null);
		ad.show();
	}
}
