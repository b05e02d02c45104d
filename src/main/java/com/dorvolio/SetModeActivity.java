/*
 * Reads the chosen catalogue row from the intent, builds matching input widgets into settingsList,
 * and keeps command (password, comma, body) in step with them. InitViews picks BuildMode,
 * BuildSettings or BuildGprs by mode. Simple builders install listeners that call setCommand and
 * SetSend directly. Composite builders set kind and route every widget change through Update,
 * which rebuilds the body from shared fields such as day, t_value, ttype and flags. The send
 * buttons stay disabled until the input is valid, then pass command to SMSProc and close the
 * screen. The fields et, body_prefix and kind are shared by all builders, and each builder assumes
 * it is the only one that set them.
 */
package com.dorvolio;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.soltetix.DB.OperatorsInfoDB;
import com.soltetix.DB.SolteTixDB;
import com.soltetix.sms.SMSProc;
import com.dorvolio.lib.R;

import java.util.Calendar;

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
		// Worked through: stored position 7 gives model 2, position 0 gives 6, and position 4
		// gives 10.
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
			// Making the id equal the position lets every checked-change listener index its body
			// or letter array with checkedId directly, and lets callers select the first button
			// with check(0).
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

	/**
	 * These views come from R.layout.setmode. settingsList receives every widget the builders add,
	 * commandText always shows the full command, and the two buttons are always enabled and
	 * disabled together.
	 */
	private TextView modeName;
	private LinearLayout settingsList;
	private TextView commandText;
	private Button sendSMS;
	private Button sendINET;

	/** Extras put by NewCommandDevice; model_id is already translated. */
	private String mode_name, pass;
	private int mode, mode_index, model_id, device_id;
	/** PASSWORD,BODY as it goes to the device. */
	private String command = "";

	/** Composite kinds: Update() rebuilds their body from the parts below. */
	private static final int K_DATETIME = 1, K_TIMER = 2, K_INTERVAL = 3, K_CHANNEL = 4,
			K_SENSOR = 5, K_HEATER_TIMER = 6;
	/**
	 * For the plain kinds kind stays 0, so Update falls to its default branch and returns without
	 * touching the command or the buttons.
	 */
	private int kind;
	/** Put in front of the text of a number, text or phone field (e.g. "I3=", "1:"). */
	private String body_prefix = "";
	/**
	 * Zero-padded two-digit text, except year, which has four digits. AddDatePicker fills them
	 * from the clock and its listeners keep them current.
	 */
	private String day, month, year, hour, minute;
	/**
	 * t_value is the raw text of the number field and may be empty. ttype and on_off hold the
	 * first radio choice so that an Update run before any check still builds a full body.
	 */
	private String ttype = "T1", t_value = "", timetype = "M", vs_value = "G";
	private String on_off = "ON";
	/**
	 * choice is the channel option 0..2, level and reaction mirror the sensor spinners, and
	 * day_index is the day spinner's position.
	 */
	private int choice, level, reaction = 1, day_index;
	/**
	 * The boxes are in label order, and Update maps that order onto the letters G, W, S, F, A.
	 */
	private CheckBox[] flags;
	/**
	 * Holds the field built last. Validators, help toasts and Update colour and read this one, so
	 * it is null for kinds without a number field.
	 */
	private EditText et;
	private LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	public int getLayout() {
		return R.layout.setmode;
	}

	public void InitViews() {
		Intent intent = getIntent();
		mode_name = intent.getStringExtra("MODE_NAME");
		mode = intent.getIntExtra("MODE", 0);
		mode_index = intent.getIntExtra("MODE_INDEX", 0);
		model_id = intent.getIntExtra("MODEL_ID", 0);
		device_id = intent.getIntExtra("DEVICE_ID", 0);
		pass = intent.getStringExtra("PASSWORD");

		modeName = (TextView) findViewById(R.id.modeName);
		settingsList = (LinearLayout) findViewById(R.id.settingsList);
		commandText = (TextView) findViewById(R.id.commandText);
		sendSMS = (Button) findViewById(R.id.sendSMS);
		sendINET = (Button) findViewById(R.id.sendINET);

		// mode_name is a string resource name, looked up in package com.dorvolio. The same name is
		// handed to SMSProc with the command.
		modeName.setText(getString(getResources().getIdentifier(mode_name, "string", "com.dorvolio")));
		// Before any builder runs, sending is off and the command is the password and a comma.
		// Builders that start from a valid choice turn sending back on.
		SetSend(false);
		setCommand("");
		// Mode 0 is the modes catalogue, 1 the settings catalogue, and any other value the GPRS
		// catalogue.
		if (mode == 0)
			BuildMode();
		else if (mode == 1)
			BuildSettings();
		else
			BuildGprs();
	}

	public void InitHandlers() {
		sendSMS.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SMSProc.sendSMS(context, device_id, mode_name, command);
				CommandDeviceActivity.isLog = true;
				finish();
			}
		});
		sendINET.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// As the Internet button of the log: no own number, no internet SMS.
				if (pref.getString("pref_unum").equals(""))
					Dialogs.YesDialog(context, getString(R.string.error),
							getString(R.string.no_number), null, -1);
				else if (SMSProc.sendINET(context, device_id, mode_name, command)) {
					// The screen closes only when sendINET returns true. On false it stays open
					// with the same command.
					CommandDeviceActivity.isLog = true;
					finish();
				}
			}
		});
	}

	private void BuildMode() {
		// mode_index is the row's position in the catalogue, and rows that send the same form of
		// body share a builder. The SolteTixDB constants must differ from the literal case labels,
		// or the switch does not compile.
		switch (mode_index) {
		case 0:
			// Bodies pair with labels by position, so the label array must not be longer than the
			// bodies. Otherwise checking an extra button indexes past the end of bodies.
			AddChoice(array(R.array.set_mode_strings1), "G", "S", "W");
			break;
		case 1:
			AddNone("F");
			break;
		case 2:
			AddNone("A");
			break;
		case 3:
			AddChoice(array(R.array.set_mode_strings2), "SLEEP", "ONLINE");
			break;
		case 4:
		case 5:
			AddInterval();
			break;
		case 6:
		case 9:
			AddTimer();
			break;
		case 10:
		case 13:
			AddChannel();
			break;
		case 11:
			AddSensor();
			break;
		case 12:
			AddChoice(array(R.array.set_mode_strings15), "MOVE=ON", "MOVE=OFF");
			break;
		case SolteTixDB.SET_WARM_MODE:
			// Here the bodies come from a second resource array, paired with the labels by
			// position, so both arrays must have the same length.
			AddChoice(array(R.array.set_warm_mode), array(R.array.set_warm_mode1));
			break;
		case SolteTixDB.REQUEST_POS:
			AddNone("G");
			break;
		}
	}

	private void BuildSettings() {
		switch (mode_index) {
		case 0:
			AddPhone("");
			break;
		case 1:
		case 10:
			// Row 1 sends the four digits bare, while row 10 sends them after "P=", for example
			// "P=1234".
			AddDigits(getString(R.string.set_mode_title20), mode_index == 1 ? "" : "P=", 4);
			break;
		case 2:
		case SolteTixDB.SET_DEVICE_TIME:
			AddDateTime();
			break;
		case 4:
		case 12:
			// Model 2 takes a 7-digit SETUP string and every other model takes 25. For model 2 the
			// caption is formatted with 7, the field is capped at 7 digits, and a valid body is
			// "SETUP=" followed by exactly 7 digits.
			int n = model_id == 2 ? 7 : 25;
			AddDigits(String.format(getString(R.string.set_mode_title5), n), "SETUP=", n);
			break;
		case 5:
			// The field is pre-filled with the USSD string of the device's operator, or left empty
			// when it cannot be found.
			AddText(getString(R.string.set_mode_title6), "USSD=", OperatorValue(OperatorsInfoDB.COLUMN_USSD), null);
			break;
		case 6:
			AddNone("IMEI");
			break;
		case 9:
			AddNone("DELPHONE");
			break;
		case 11:
			AddNone(model_id == SolteTixDB.TERMO ? "DELPHONE" : "UPDATE");
			break;
		case 13:
			AddChoice(array(R.array.set_mode_strings15), "BLACKBOX=ON", "BLACKBOX=OFF");
			break;
		case 14:
			// A negative minimum makes AddNumber allow a sign, so "-720" passes.
			AddNumber("CORRECT=", -720, 720);
			break;
		case 15:
			AddNone("STATUS");
			break;
		case 16:
			AddGmt();
			break;
		case SolteTixDB.MODE_METKA:
			// Indexed gives one body per label. With three labels the bodies are METKA=0, METKA=1
			// and METKA=2.
			AddChoice(array(R.array.metka), Indexed("METKA=", array(R.array.metka).length));
			break;
		case SolteTixDB.MODE_IMMO:
			AddChoice(array(R.array.immo_array), Indexed("IMMO=", array(R.array.immo_array).length));
			break;
		case SolteTixDB.SET_WEBASTO_MARK:
			AddChoice(array(R.array.webasto_array), Indexed("WEBASTO=", array(R.array.webasto_array).length));
			break;
		case SolteTixDB.SET_OWNER_NUM:
			AddOwnerNum();
			break;
		case SolteTixDB.SET_SMS_LANGUAGE:
			AddChoice(array(R.array.set_mode_strings27), "LANG=RU", "LANG=EN");
			break;
		case SolteTixDB.SET_WEBASTO_TIME:
			AddNumber("WT=", 10, 60);
			break;
		case SolteTixDB.SET_WARM_SALON:
			AddChoice(array(R.array.set_mode_strings15), "SALON=ON", "SALON=OFF");
			break;
		case SolteTixDB.SET_TIMER:
			AddHeaterTimer();
			break;
		}
	}

	private void BuildGprs() {
		switch (mode_index) {
		case 0:
			AddChoice(array(R.array.set_mode_strings15), "GPRS=ON", "GPRS=OFF");
			break;
		case 1:
			AddText(getString(R.string.set_mode_title7), "I1=", OperatorValue(OperatorsInfoDB.COLUMN_APN), null);
			break;
		case 2:
		case 3:
			// The whole text must be four dot-separated groups of 1 to 3 digits, then a fifth dot
			// and 1 to 5 digits, such as "10.0.0.1.5000".
			AddText(getString(R.string.set_mode_title8), "I2=", "", "[0-9]{1,3}(\\.[0-9]{1,3}){3}\\.[0-9]{1,5}");
			break;
		case 4:
		case 5:
			AddNumber("I3=", 10, 3600);
			break;
		default:
			// Any other index sends "GPRS?" with no parameters.
			AddNone("GPRS?");
			break;
		}
	}

	private String[] array(int id) {
		return getResources().getStringArray(id);
	}

	private static String[] Indexed(String prefix, int n) {
		String[] bodies = new String[n];
		for (int i = 0; i < n; i++)
			bodies[i] = prefix + i;
		return bodies;
	}

	/** The USSD or APN of the device's operator (devices.oper is its position in the operators list). */
	private String OperatorValue(String column) {
		String value = "";
		SolteTixDB releaseDB = new SolteTixDB(context);
		Cursor c = releaseDB.db.query("devices", null, "_id=?", new String[] { String.valueOf(device_id) }, null, null, null);
		// A missing device row gives -1, which skips the operator lookup and leaves the result
		// empty.
		int oper = c.moveToFirst() ? c.getInt(c.getColumnIndex("oper")) : -1;
		c.close();
		releaseDB.close();
		OperatorsInfoDB db = new OperatorsInfoDB(context);
		db.open();
		c = db.getData(null);
		// oper is a position in the order getData(null) returns, so that order must match the list
		// the user picked from. A position past the end makes moveToPosition return false, and the
		// result stays empty.
		if (oper >= 0 && c.moveToPosition(oper))
			value = c.getString(c.getColumnIndex(column));
		c.close();
		db.close();
		return value;
	}

	private void AddView(View v) {
		settingsList.addView(v, lp);
	}

	private void AddNone(String body) {
		AddView(BuildCaption(context, getString(R.string.set_mode_no_param)));
		// The body is fixed, so sending is enabled at once because there is nothing to enter.
		setCommand(body);
		SetSend(true);
	}

	/** One radio button per label; the first is chosen at the start. */
	private void AddChoice(String[] labels, final String... bodies) {
		RadioGroup rg = BuildRG(context, labels);
		AddView(rg);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				setCommand(bodies[checkedId]);
				SetSend(true);
			}
		});
		// check(0) fires the listener, so the first body and an enabled Send are in place before
		// the user touches anything.
		rg.check(0);
	}

	/** A field whose text follows body_prefix; valid tells when its text may be sent. */
	private EditText AddField(String caption, int inputType, int maxLength, final Validator valid) {
		AddView(BuildCaption(context, caption));
		// Each call replaces et, so the shared et always refers to this field while the validators
		// run.
		et = BuildEditText(context);
		et.setInputType(inputType);
		// A maxLength of 0, as AddText passes, means no length limit.
		if (maxLength > 0)
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		AddView(et);
		et.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// When fix rewrites the text, the setText call re-enters this watcher with the new
				// text. This pass stops so that the command is not built from the old text.
				if (valid.fix(s))
					return;
				boolean ok = valid.ok(s.toString());
				et.setTextColor(ok ? Color.BLACK : Color.RED);
				SetSend(ok);
				// The command is shown even when the input is invalid; only sending is blocked.
				setCommand(body_prefix + s);
			}
		});
		// Until text is typed, the body is the prefix alone, and sending stays off as InitViews
		// left it.
		setCommand(body_prefix);
		return et;
	}

	/**
	 * An inner, non-static class, so its anonymous subclasses can reach et, context and the shared
	 * fields.
	 */
	private abstract class Validator {
		abstract boolean ok(String s);

		/** May change the text (the change runs the watcher again); true if it did. */
		boolean fix(Editable s) {
			return false;
		}
	}

	private void AddNumber(String prefix, final int min, final int max) {
		body_prefix = prefix;
		final String caption = String.format(getString(R.string.set_mode_title1), min, max);
		int type = InputType.TYPE_CLASS_NUMBER | (min < 0 ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0);
		// The limit is the number of digits in max, plus one for a minus sign. For CORRECT, "720"
		// gives 3 + 1 = 4 characters, room for "-720". For I3, "3600" gives 4.
		AddField(caption, type, String.valueOf(max).length() + (min < 0 ? 1 : 0), new Validator() {
			boolean ok(String s) {
				// The help toast shows whenever the text is exactly one character long, whether
				// typed or left after deleting.
				if (s.length() == 1)
					showHelp(context, et, caption);
				// Empty text and a lone "-" fail here before parseInt, and the length filter keeps
				// the digits within int range, so parseInt cannot throw.
				if (!s.matches("-?[0-9]+"))
					return false;
				int v = Integer.parseInt(s);
				return v >= min && v <= max;
			}
		});
	}

	private void AddDigits(String caption, String prefix, final int n) {
		body_prefix = prefix;
		AddField(caption, InputType.TYPE_CLASS_NUMBER, n, new Validator() {
			boolean ok(String s) {
				// The text must be exactly n digits; fewer leaves sending disabled.
				return s.matches("[0-9]{" + n + "}");
			}
		});
	}

	private void AddText(String caption, String prefix, String text, final String pattern) {
		body_prefix = prefix;
		// The text is set after the watcher is installed, so a pre-filled value is checked at
		// once. Any non-blank value that matches the pattern enables sending immediately.
		AddField(caption, InputType.TYPE_CLASS_TEXT, 0, new Validator() {
			boolean ok(String s) {
				return s.trim().length() > 0 && (pattern == null || s.matches(pattern));
			}
		}).setText(text);
	}

	/** '+' kept in front; 12 to 14 characters with it, as on the add screen. */
	private EditText AddPhone(String prefix) {
		body_prefix = prefix;
		EditText phone = AddField(getString(R.string.set_mode_title2), InputType.TYPE_CLASS_PHONE, 14, new Validator() {
			boolean ok(String s) {
				// The length counts the '+', so the number needs 11 to 13 digits.
				return s.length() >= 12 && s.length() <= 14;
			}

			boolean fix(Editable s) {
				// If the text does not start with '+', the first '+' found elsewhere is removed
				// and one is put in front. Deleting the leading '+' from "+7916" therefore gives
				// "+7916" back, and the cursor moves to the end.
				if (s.length() > 0 && s.charAt(0) == '+')
					return false;
				et.setText("+" + s.toString().replaceFirst("\\+", ""));
				et.setSelection(et.length());
				return true;
			}
		});
		// This runs the watcher once: a length of 1 is invalid, so the command becomes the prefix
		// plus "+" and sending stays off.
		phone.setText("+");
		return phone;
	}

	/** Slot 1..7 and the number: n:+79161234567. */
	private void AddOwnerNum() {
		AddView(BuildCaption(context, getString(R.string.set_mode_title18)));
		Spinner sp = BuildSP(context, new String[] { "1", "2", "3", "4", "5", "6", "7" });
		AddView(sp);
		// The prefix "1:" matches the spinner's first item, so the command is right before any
		// selection event arrives.
		final EditText phone = AddPhone("1:");
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Setting the text to itself reruns the phone watcher, which rebuilds the command
				// with the new slot. Position 2 gives a body of "3:" followed by the typed number.
				body_prefix = (pos + 1) + ":";
				phone.setText(phone.getText().toString());
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void AddGmt() {
		AddView(BuildCaption(context, getString(R.string.set_mode_title4)));
		Spinner sp = BuildSP(context, getUtcs(context));
		AddView(sp);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				setCommand(gmts[pos]);
				SetSend(true);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Position 4 is "GTM=+3", shown as UTC+3. The command is set here directly because the
		// spinner's selection callback may come only later.
		sp.setSelection(4);
		setCommand(gmts[4]);
		SetSend(true);
	}

	private static String two(int v) {
		// 7 gives "07" and 12 gives "12". Negative values are never passed in here.
		return v < 10 ? "0" + v : String.valueOf(v);
	}

	/** Date and time pickers set to now; each change rebuilds the body. */
	private void AddDatePicker(boolean date) {
		Calendar now = Calendar.getInstance();
		day = two(now.get(Calendar.DAY_OF_MONTH));
		// Calendar months start at 0, hence the + 1; the date listener adds 1 the same way.
		month = two(now.get(Calendar.MONTH) + 1);
		year = String.valueOf(now.get(Calendar.YEAR));
		hour = two(now.get(Calendar.HOUR_OF_DAY));
		minute = two(now.get(Calendar.MINUTE));
		// The heater timer passes false and gets only a time picker. The day, month and year
		// fields are still filled but are not used in its body.
		if (date) {
			DatePicker dp = new DatePicker(context);
			// Blocking descendant focus keeps the pickers' inner text fields from taking focus and
			// opening the keyboard.
			dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
			dp.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
					new DatePicker.OnDateChangedListener() {
						public void onDateChanged(DatePicker view, int y, int m, int d) {
							day = two(d);
							month = two(m + 1);
							year = String.valueOf(y);
							Update();
						}
					});
			AddView(dp);
		}
		TimePicker tp = new TimePicker(context);
		tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		tp.setIs24HourView(true);
		tp.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
		tp.setCurrentMinute(now.get(Calendar.MINUTE));
		tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker view, int h, int m) {
				hour = two(h);
				minute = two(m);
				Update();
			}
		});
		AddView(tp);
	}

	/** As wizard step 4 (no time zone): TIME=ddMMyyyy,HHmm. */
	private void AddDateTime() {
		kind = K_DATETIME;
		AddView(BuildCaption(context, getString(R.string.set_mode_title3)));
		AddDatePicker(true);
		// Picker init does not call the listeners, so Update builds the first body itself. Day 5,
		// month 3 and time 09:07 give "TIME=0503yyyy,0907", where yyyy is the four-digit year.
		Update();
	}

	/** As wizard step 6: T1=ddMMyyyy,HHmm,NNU,FLAGS. */
	private void AddTimer() {
		kind = K_TIMER;
		AddView(BuildCaption(context, getString(R.string.set_mode_title9)));
		RadioGroup rg = BuildRG(context, array(R.array.set_mode_strings17));
		AddView(rg);
		AddView(BuildCaption(context, getString(R.string.set_mode_title10)));
		AddDatePicker(true);
		AddView(BuildCaption(context, getString(R.string.set_mode_title13)));
		String[] labels = array(R.array.set_mode_strings18);
		// The labels resource decides how many boxes exist, and Update maps box i to the i-th
		// letter of "GWSFA". The resource must therefore have at most five labels, and flags 1 and
		// 4 must exist for the model checks.
		flags = new CheckBox[labels.length];
		CompoundButton.OnCheckedChangeListener ccl = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Update();
			}
		};
		for (int i = 0; i < labels.length; i++) {
			flags[i] = new CheckBox(context);
			flags[i].setText(labels[i]);
			flags[i].setOnCheckedChangeListener(ccl);
			AddView(flags[i]);
		}
		// Checking G runs Update with ttype still "T1" and et still null, so that first pass skips
		// colouring and leaves sending off because the period is empty.
		flags[0].setChecked(true);
		// W is not offered by models 3 to 5, A not by model 2.
		if (model_id >= 3 && model_id <= 5)
			flags[1].setVisibility(View.GONE);
		if (model_id == 2)
			flags[4].setVisibility(View.GONE);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				ttype = checkedId == 0 ? "T1" : "T2";
				// T2 takes no F.
				if (checkedId == 1)
					flags[3].setChecked(false);
				Update();
			}
		});
		// check(0) sets T1 before AddPeriod builds the number field, so the period widgets always
		// start with the first timer type.
		rg.check(0);
		AddPeriod(array(R.array.set_mode_strings19), "M", "H", "D");
	}

	/** As wizard step 8: NNNU,X. */
	private void AddInterval() {
		kind = K_INTERVAL;
		AddView(BuildCaption(context, getString(R.string.set_mode_title13)));
		RadioGroup rg = BuildRG(context, array(R.array.set_mode_strings18));
		AddView(rg);
		// The letters follow the radio positions, so the labels resource must list the same five
		// choices in this order.
		final String[] letters = { "G", "W", "S", "F", "A" };
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				vs_value = letters[checkedId];
				Update();
			}
		});
		rg.check(0);
		AddPeriod(array(R.array.set_mode_strings20), "H", "M");
	}

	/** The unit choice and the number of a timer or an interval. */
	private void AddPeriod(String[] labels, final String... units) {
		AddView(BuildCaption(context, getString(R.string.set_mode_title12)));
		RadioGroup rg = BuildRG(context, labels);
		AddView(rg);
		et = BuildEditText(context);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		// A timer takes at most 2 digits and an interval at most 3, matching the pad widths in
		// Update.
		et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(kind == K_TIMER ? 2 : 3) });
		AddView(et);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				timetype = units[checkedId];
				Update();
			}
		});
		et.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 1)
					showHelp(context, et, getString(Help()));
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				t_value = s.toString();
				Update();
			}
		});
		// check(0) sets timetype to the first unit (M for a timer, H for an interval) and runs
		// Update.
		rg.check(0);
	}

	/**
	 * M chooses help1 and D chooses help3. H chooses help2 for a timer and help6 for an interval.
	 */
	private int Help() {
		if (timetype.equals("M"))
			return R.string.set_mode_help1;
		if (timetype.equals("D"))
			return R.string.set_mode_help3;
		return kind == K_TIMER ? R.string.set_mode_help2 : R.string.set_mode_help6;
	}

	/** Is t_value in the range of its unit (timer: M 15-59, H 1-23, D 1-30; interval: H up to 240, M 15-59)? */
	private boolean PeriodOk() {
		// Empty text fails here, and the length filters keep parseInt within int range.
		if (!t_value.matches("[0-9]+"))
			return false;
		int v = Integer.parseInt(t_value);
		if (timetype.equals("M"))
			return v >= 15 && v <= 59;
		if (timetype.equals("D"))
			return v >= 1 && v <= 30;
		// For example, "05" with unit M fails because 5 is below 15, while "30" with unit H passes
		// for an interval but fails for a timer.
		return kind == K_TIMER ? v >= 1 && v <= 23 : v <= 240;
	}

	private static String pad(String s, int n) {
		// pad("5", 3) gives "005". A string already n characters long or longer comes back
		// unchanged.
		while (s.length() < n)
			s = "0" + s;
		return s;
	}

	/** Off, on, or on for 1..999 seconds: K-, K+, K+N. */
	private void AddChannel() {
		kind = K_CHANNEL;
		RadioGroup rg = BuildRG(context, array(R.array.set_mode_strings14));
		AddView(rg);
		final TextView tv = BuildCaption(context, getString(R.string.set_mode_title17));
		AddView(tv);
		et = BuildEditText(context);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
		AddView(et);
		et.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				t_value = s.toString();
				Update();
			}
		});
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				choice = checkedId;
				// The caption and the seconds field appear only for the third option, "on for N
				// seconds".
				tv.setVisibility(checkedId == 2 ? View.VISIBLE : View.GONE);
				et.setVisibility(checkedId == 2 ? View.VISIBLE : View.GONE);
				Update();
			}
		});
		rg.check(0);
	}

	/** Sensor=L/R: level 0..7, reaction 1..3. */
	private void AddSensor() {
		kind = K_SENSOR;
		AddView(BuildCaption(context, getString(R.string.set_mode_title14)));
		Spinner sp_level = BuildSP(context, new String[] { "0", "1", "2", "3", "4", "5", "6", "7" });
		AddView(sp_level);
		AddView(BuildCaption(context, getString(R.string.set_mode_title15)));
		Spinner sp_reaction = BuildSP(context, new String[] { "1", "2", "3" });
		AddView(sp_reaction);
		sp_level.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				level = pos;
				Update();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		sp_reaction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				reaction = pos + 1;
				Update();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The spinners report their first item only later, so this call shows "Sensor=0/1" from
		// the defaults straight away.
		Update();
	}

	/** T1=day,HH:mm,ON with the day's position in days (0 every day, 1 Monday .. 7 Sunday). */
	private void AddHeaterTimer() {
		kind = K_HEATER_TIMER;
		RadioGroup rg = BuildRG(context, array(R.array.set_mode_strings17));
		AddView(rg);
		AddView(BuildCaption(context, getString(R.string.set_mode_title19)));
		Spinner sp = BuildSP(context, array(R.array.days));
		AddView(sp);
		AddDatePicker(false);
		RadioGroup rg_on = BuildRG(context, array(R.array.set_mode_strings15));
		AddView(rg_on);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				ttype = checkedId == 0 ? "T1" : "T2";
				Update();
			}
		});
		rg_on.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				on_off = checkedId == 0 ? "ON" : "OFF";
				Update();
			}
		});
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				day_index = pos;
				Update();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Both groups are checked after all listeners are set, so each check runs Update and
		// leaves T1 and ON in the body.
		rg.check(0);
		rg_on.check(0);
	}

	/** Rebuilds the body of a composite kind from its parts, and whether it may be sent. */
	private void Update() {
		boolean ok = true;
		switch (kind) {
		case K_DATETIME:
			setCommand("TIME=" + day + month + year + "," + hour + minute);
			break;
		case K_TIMER:
			String f = "";
			int n = 0;
			// The checked boxes give their letters in box order. G and S checked give f = "GS" and
			// n = 2.
			for (int i = 0; i < flags.length; i++) {
				if (flags[i].isChecked()) {
					f += "GWSFA".charAt(i);
					n++;
				}
			}
			// At most four flags; F only with T1.
			for (int i = 0; i < flags.length; i++)
				flags[i].setEnabled((flags[i].isChecked() || n < 4) && (i != 3 || ttype.equals("T1")));
			// At least one flag and a period in range are required before sending.
			ok = PeriodOk() && n > 0;
			// Empty period text is shown as "01", but sending stays off because PeriodOk rejects
			// it. T1 with "5", unit M and flag G ends in ",05M,G".
			setCommand(ttype + "=" + day + month + year + "," + hour + minute + ","
					+ pad(t_value.length() == 0 ? "1" : t_value, 2) + timetype + "," + f);
			break;
		case K_INTERVAL:
			ok = PeriodOk();
			// "24" with unit H and letter G gives "024H,G". Empty text pads to "000", and PeriodOk
			// keeps sending off.
			setCommand(pad(t_value, 3) + timetype + "," + vs_value);
			break;
		case K_CHANNEL:
			// Off and on need nothing more. "On for N seconds" needs 1 to 999 seconds, the upper
			// bound coming from the 3-digit filter. Choice 2 with "30" gives "K+30".
			ok = choice < 2 || (t_value.matches("[0-9]+") && Integer.parseInt(t_value) >= 1);
			setCommand(choice == 0 ? "K-" : choice == 1 ? "K+" : "K+" + t_value);
			break;
		case K_SENSOR:
			setCommand("Sensor=" + level + "/" + reaction);
			break;
		case K_HEATER_TIMER:
			// Day position 0, 07:30 and ON give "T1=0,07:30,ON".
			setCommand(ttype + "=" + day_index + "," + hour + ":" + minute + "," + on_off);
			break;
		default:
			return;
		}
		// et is null for the date-time, sensor and heater-timer kinds, so only kinds with a number
		// field get coloured.
		if (et != null)
			et.setTextColor(ok ? Color.BLACK : Color.RED);
		SetSend(ok);
	}

	private void setCommand(String body) {
		// Every body passes through here, so commandText always shows exactly what the send
		// buttons will send.
		command = pass + "," + body;
		commandText.setText(command);
	}

	/** Both send buttons together. */
	private void SetSend(boolean b) {
		sendSMS.setEnabled(b);
		sendINET.setEnabled(b);
	}
}
