/*
 * Lists saved operators from OperatorsInfoDB by their "name" column and opens
 * OperatorSettingsActivity to add or edit one. The database is opened in onCreate, reopened and
 * requeried in onStart, and closed in onStop and onDestroy, so the list is rebuilt each time the
 * screen comes back from the editor. A tap or the context menu "edit" item passes the row's _id,
 * the add button passes -1 for a new entry, and the context menu "delete" item removes a row after
 * a yes/no confirmation and rebuilds the list.
 */
package com.soltetix.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.soltetix.DB.OperatorsInfoDB;
import com.dorvolio.BaseActivitySimple;
import com.dorvolio.Dialogs;
import com.dorvolio.lib.R;

@SuppressWarnings("deprecation")
public class OperatorListActivity extends BaseActivitySimple {

	private ListView list;
	private Button btn_new;
	private OperatorsInfoDB db;
	private SimpleCursorAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The database must be open before InitViews queries it.
		db = new OperatorsInfoDB(this);
		db.open();

		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// requestWindowFeature must come before setContentView.
		setContentView(getLayout()); // layout of this activity

		if (customTitleSupported) {
			this.getWindow()
					.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
			Typeface font = null;
			try {
				font = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
			} catch (Exception e) {
			}
			TextView ttl = (TextView) this.getWindow().findViewById(R.id.title);
			ttl.setTypeface(font, Typeface.BOLD);
			ttl.setText(getTitle());
		}
		super.onCreate(savedInstanceState);

	}	

	@Override
	public void onStart() {
		super.onStart();
		db.open();
		Cursor cursor = db.getData(null);
		adapter = new SimpleCursorAdapter(this, R.layout.simple_list_operators,
				cursor, new String[] { "name" },
				new int[] { android.R.id.text1 });
		list.setAdapter(adapter);
	}

	@Override
	public void onStop() {
		db.close();
		super.onStop();
	}

	@Override
	public void InitViews() {
		// Binds only the "name" column to text1; the cursor also carries _id, which the click
		// handlers read.
		Cursor cursor = db.getData(null);
		adapter = new SimpleCursorAdapter(this, R.layout.simple_list_operators,
				cursor, new String[] { "name" },
				new int[] { android.R.id.text1 });

		list = (ListView) findViewById(R.id.list_operators);
		list.setAdapter(adapter);
		// Enables the long-press menu built in onCreateContextMenu.
		registerForContextMenu(list);

		btn_new = (Button) findViewById(R.id.add_operator);

	}

	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}

	/**
	 * id -1 makes OperatorSettingsActivity insert a new row; any other value edits that _id. The
	 * pass flag is cleared before the editor starts.
	 */
	private void StartEditActivity(int id) {
		Intent intent = new Intent(this, OperatorSettingsActivity.class);
		intent.putExtra(OperatorSettingsActivity.OPERATOR_ID, id);
		PassActivity.isCheckPass = false;
		startActivity(intent);
	}

	@Override
	public void InitHandlers() {
		btn_new.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				StartEditActivity(-1);
			}

		});
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Runs a second query and takes the row at the tapped position, relying on it
				// returning rows in the same order as the adapter's cursor; that cursor is closed
				// after reading the _id.
				Cursor cursor = db.getData(null);
				cursor.moveToPosition(position);
				StartEditActivity(cursor.getInt(cursor.getColumnIndex("_id")));
				cursor.close();

			}
		});

	}

	@Override
	public int getLayout() {
		return R.layout.ussdapnlist;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.operators_long, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean result = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Uses the adapter's own cursor, positioned on the long-pressed row, for both edit and
		// delete.
		final Cursor c = adapter.getCursor();
		c.moveToPosition(info.position);

		if (item.getItemId() == R.id.item2)
			StartEditActivity(c.getInt(c.getColumnIndex("_id")));

		else if (item.getItemId() == R.id.item1) {
			Dialogs.YesNoDialog(
					context,
					getString(R.string.deleting),
					getString(R.string.del_element)
							+ " \""
							+ c.getString(c.getColumnIndex("name")) + "\"?",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// The row is deleted only on confirmation; the list is then rebuilt
							// from a new query and the old cursor closed.
							db.Delete(c.getInt(c.getColumnIndex("_id")));
							Cursor cursor = db.getData(null);
							adapter = new SimpleCursorAdapter(context,
									R.layout.simple_list_operators, cursor,
									new String[] { "name" },
									new int[] { android.R.id.text1 });

							list.setAdapter(adapter);
							c.close();
						}
					}, -1);

		} else
			result = super.onContextItemSelected(item);

		return result;
	}	

}
