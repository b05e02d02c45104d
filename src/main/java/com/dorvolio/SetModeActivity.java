package com.dorvolio;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Sets the parameters of one catalogue row (a mode, setting or GPRS entry) and sends the command
 * PASSWORD,BODY to the device by SMS or through the internet SMS centre.
 */
public class SetModeActivity extends BaseActivity {

	/** The GTM= command of each time zone, UTC-1 to UTC+12; getUtcs gives their labels. */
	public static final String[] gmts = { "GTM=-1", "GTM=0", "GTM=+1", "GTM=+2", "GTM=+3",
			"GTM=+4", "GTM=+5", "GTM=+6", "GTM=+7", "GTM=+8", "GTM=+9", "GTM=+10", "GTM=+11",
			"GTM=+12" };

	/**
	 * Model list position, as stored in devices.model, to the model id of the catalogue tables and
	 * the wizard: positions 5..10 hold the older models 0..5, positions 0..4 the newer ones 6..10.
	 */
	public static int translate_model_id(int model) {
		return model >= 5 ? model - 5 : model + 6;
	}

	public static String[] getUtcs(Context context) {
		String[] utcs = new String[gmts.length];
		for (int i = 0; i < gmts.length; i++)
			utcs[i] = "UTC" + gmts[i].substring(4);
		return utcs;
	}

	/** A vertical radio group, one button per item, each button's id its position. */
	public static RadioGroup BuildRG(Context context, String... items) {
		RadioGroup rg = new RadioGroup(context);
		rg.setOrientation(RadioGroup.VERTICAL);
		for (int i = 0; i < items.length; i++) {
			RadioButton rb = new RadioButton(context);
			rb.setId(i);
			rb.setText(items[i]);
			rg.addView(rb);
		}
		return rg;
	}

	public static Spinner BuildSP(Context context, String[] items) {
		Spinner sp = new Spinner(context);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		return sp;
	}

	public static TextView BuildCaption(Context context, String caption) {
		TextView tv = new TextView(context);
		tv.setText(caption);
		return tv;
	}

	public static EditText BuildEditText(Context context) {
		return new EditText(context);
	}

	/** Shows the help text of the field being typed in. */
	public static void showHelp(Context context, EditText et, String help) {
		Toast.makeText(context, help, Toast.LENGTH_LONG).show();
	}

	// SKELETON: the screen is written by the SMS-command issue.
	public int getLayout() {
		return com.dorvolio.lib.R.layout.setmode;
	}

	public void InitViews() {
	}

	public void InitHandlers() {
	}
}
