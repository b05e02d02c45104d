/*
 * Runs a multi-page wizard that builds text commands and sends them by SMS or over the internet
 * for the device id given in the intent. InitViews reads a per-model resource array; entries equal
 * to 1 turn pages on, and each enabled entry's position picks the page that LoadViewByStep builds,
 * with positions 3, 5, 7, 9 and 11 tracked as wait pages. NextClick, StepBack, the back key and
 * the NEXT_STEP_ACTION broadcast move the step counter, skipping wait pages unless a send led
 * there. Page widgets update shared fields and call setCommand, which prefixes the password and
 * shows the text the send buttons transmit.
 */
package com.soltetix.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.welvedor.AppVersion;
import com.soltetix.sms.SMSProc;
import com.dorvolio.BaseActivity;
import com.dorvolio.Dialogs;
import com.dorvolio.SetModeActivity;
import com.dorvolio.lib.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds the wizard's page state and widgets; static fields carry the resource lists, password and
 * setup parts that the static helpers BuildSetup and setCommand need, so LoadValues must have run
 * before a setup page is built.
 */
public class WizardActivity extends BaseActivity {

	/**
	 * Broadcast action that presses Next while a wait page is shown; CurrentStep registers the
	 * receiver for this action only on wait pages, so the broadcast has no effect on other pages.
	 */
	public static final String NEXT_STEP_ACTION = "com.soltetix.ui.WizardActivity_NEXT_STEP";
	
	private DisplayMetrics metrics;
	/**
	 * step is the 1-based visible page number, step_count the number of enabled pages counted in
	 * InitViews, and model_id the translated model that picks the page array and the
	 * model-specific widgets.
	 */
	private int step = 1, step_count = 0, model_id;
	/**
	 * One radio button per enabled page, built by createStepIndicator; CurrentStep checks the
	 * current button and enables the ones for pages already passed.
	 */
	private RadioGroup step_indicator;
	/**
	 * Format for the caption under the indicator; InitViews prefixes it with the localized word
	 * for step, and String.format fills in the number.
	 */
	private static String STEP_CAPTION_PATTERN = " %d";
	private TextView step_caption;
	private RelativeLayout base_view;
	private Button next, back;
	private View.OnClickListener next_click, back_click;
	/**
	 * Intent extra keys read in InitViews: DEVICE_ID and MODE give ints, PASS gives the password
	 * text, and MODEL_ID gives the raw model number that is translated before use.
	 */
	public static final String DEVICE_ID 		= "model_id";
	public static final String MODE 			= "MODE";
	public static final String PASS 			= "pass";
	public static final String MODEL_ID 		= "selected_model_id";
	private int device_id;
	private int mode;
	/**
	 * Static so the static setCommand can put it in front of every command; set from the PASS
	 * extra in InitViews.
	 */
	private static String pass;
	private View footer;
	private View content_view;
	private Button content_button_next;
	/**
	 * Per-model resource array: position i is the page type handled by case i in LoadViewByStep,
	 * and a value of 1 turns that page on.
	 */
	private int[] steps;
	private TableRow content_button, content_send;
	private ImageButton content_send_s, content_send_i;
	/**
	 * Static so the static setCommand can write to it; both send handlers read their command text
	 * from this view.
	 */
	private static TextView content_command;
	private EditText content_edit;
	ProgressDialog dialog = null;
	private TextView content_text;
	private ProgressBar content_progress;
	/**
	 * Label passed with the command to both send calls; every page that shows the send row sets it
	 * before building its widgets.
	 */
	private String modeName = "";
	/**
	 * Password plus command as last built by setCommand.
	 */
	private static String sms_command;

	private Spinner sp_utcs;

	/**
	 * Captions for the 25-part setup layout; index 0 belongs to item 1, so item n uses index n -
	 * 1.
	 */
	public static String[] setup25_caption;
	private static String[] 	setup25_value1,
								setup25_value2,
								setup25_value6,
								setup25_value7,
								setup25_value8,
								setup25_value9,
								setup25_value10,
								setup25_value11,
								setup25_value12,
								setup25_value13,
								setup25_value14,
								setup25_value15,
								setup25_value16,
								setup25_value17,
								setup25_value18,
								setup25_value19;

	/**
	 * Option lists for the 7-part setup layout; slots 4 to 6 are fixed digit lists, the others are
	 * read from resources by LoadValues.
	 */
	private static String[] setup7_value1,
							setup7_value2,
							setup7_value3,
							setup7_value4 = new String[] {"0","1","2","3","4","5","6","7","8","9"}, 
							setup7_value5 = new String[] {"0","1","2","3","4","5","6","7","8","9"},
							setup7_value6 = new String[] {"0","1","2","3","4","5","6","7","8","9"},
							setup7_value7;
	/**
	 * Built at class load, when the resource-backed slots are still null; reassigning a field
	 * later does not change the element already copied into this array, so LoadValues builds a new
	 * table after loading.
	 */
	public static String[][] setup7_values = {	setup7_value1, setup7_value2, setup7_value3, setup7_value4,
												setup7_value5, setup7_value6, setup7_value7, };

	/**
	 * Fixed digit lists for items 3 to 5 of the 25-part layout; they need no resources, so they
	 * are set at declaration.
	 */
	private static String[] 	setup25_value3 = new String[] {"0","1","2","3","4","5","6","7","8","9"},
								setup25_value4 = new String[] {"0","1","2","3","4","5","6","7","8","9"},
								setup25_value5 = new String[] {"0","1","2","3","4","5","6","7","8","9"};
	/**
	 * Same as setup7_values: at class load most slots are null, and LoadValues replaces the table
	 * once the arrays are loaded.
	 */
	public static String[][] setup25_values = {	setup25_value1, setup25_value2, setup25_value3, setup25_value4,
												setup25_value5, setup25_value6, setup25_value7, setup25_value8,
												setup25_value9, setup25_value10, setup25_value11, setup25_value12,
												setup25_value13, setup25_value14, setup25_value15, setup25_value16,
												setup25_value17, setup25_value18, setup25_value19 };

	public static String[] setup7_caption;
	
	/**
	 * Positions in the steps array that are progress pages; LoadViewByStep shows the progress
	 * spinner for exactly these cases.
	 */
	private static final int[] wait_steps = {3, 5, 7, 9, 11}; 
	/**
	 * 0-based ordinals, among enabled pages, of the wait pages; contains(step - 1) therefore tells
	 * whether visible step number step is a wait page.
	 */
	private List<Integer> wait_steps_actual;
	/**
	 * One part of the SETUP command per setting, joined in order by every BuildSetup listener;
	 * static because BuildSetup is static, so values persist between visits and between activity
	 * instances.
	 */
	private static String setup_part1 = "";
	private static String setup_part2 = "";
	private static String setup_part3 = "";
	private static String setup_part4 = "";
	private static String setup_part5 = "";
	private static String setup_part6 = "";
	private static String setup_part7 = "";
	
	private static String setup_part8 = "";
	private static String setup_part9 = "";
	private static String setup_part10= "";
	private static String setup_part11= "";
	private static String setup_part12= "";
	private static String setup_part13= "";
	private static String setup_part14= "";
	private static String setup_part15= "";
	private static String setup_part16= "";
	private static String setup_part17= "";
	private static String setup_part18= "";
	private static String setup_part19= "";
	private static String setup_part20= "";
	private static String setup_part21= "";
	/**
	 * Nothing in this class assigns parts 22 to 25 after these initial values, so the 25-part
	 * command always ends with four zeros.
	 */
	private static String setup_part22= "0";
	private static String setup_part23= "0";
	private static String setup_part24= "0";
	private static String setup_part25= "0";
	
	/**
	 * Created in InitViews; CurrentStep registers nsr with this filter on wait pages and
	 * unregisters it on others.
	 */
	IntentFilter filter;
	NextStepReceiver nsr;
	
	@Override
	public int getLayout() {
		return R.layout.wizard;
	}

	/**
	 * Reloads the resource lists and rebuilds the page for the current step each time the activity
	 * starts, so the page shown matches the step field.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		LoadValues(this);
		LoadViewByStep(step);
	}
	
	/**
	 * Fills the static caption and option arrays from the context's resources, then builds new
	 * value tables from them; BuildSetup indexes these tables, so this must run first.
	 */
	public static void LoadValues(Context mcontext) {
		
			WizardActivity.setup7_caption = mcontext.getResources().getStringArray(R.array.set_mode_strings37);
			WizardActivity.setup7_value1 = mcontext.getResources().getStringArray(R.array.set_mode_strings3);
			WizardActivity.setup7_value2 = mcontext.getResources().getStringArray(R.array.set_mode_strings4);
			WizardActivity.setup7_value3 = mcontext.getResources().getStringArray(R.array.set_mode_strings5);
			WizardActivity.setup7_value7 = mcontext.getResources().getStringArray(R.array.set_mode_strings6);
			
			WizardActivity.setup25_caption = mcontext.getResources().getStringArray(R.array.set_mode_strings38);
			WizardActivity.setup25_value1 = mcontext.getResources().getStringArray(R.array.set_mode_strings7);
			WizardActivity.setup25_value2 = mcontext.getResources().getStringArray(R.array.set_mode_strings8);
			WizardActivity.setup25_value6 = mcontext.getResources().getStringArray(R.array.set_mode_strings21);
			WizardActivity.setup25_value7 = mcontext.getResources().getStringArray(R.array.set_mode_strings39);
			WizardActivity.setup25_value8 = mcontext.getResources().getStringArray(R.array.set_mode_strings22);
			WizardActivity.setup25_value9 = mcontext.getResources().getStringArray(R.array.set_mode_strings9);
			WizardActivity.setup25_value10 = mcontext.getResources().getStringArray(R.array.set_mode_strings10);
			WizardActivity.setup25_value11 = mcontext.getResources().getStringArray(R.array.set_mode_strings11);
			WizardActivity.setup25_value12 = mcontext.getResources().getStringArray(R.array.set_mode_strings12);
			WizardActivity.setup25_value13 = mcontext.getResources().getStringArray(R.array.set_mode_strings13);
			WizardActivity.setup25_value14 = mcontext.getResources().getStringArray(R.array.set_mode_strings23);
			WizardActivity.setup25_value15 = mcontext.getResources().getStringArray(R.array.set_mode_strings24);
			WizardActivity.setup25_value16 = mcontext.getResources().getStringArray(R.array.set_mode_strings25);
			WizardActivity.setup25_value17 = mcontext.getResources().getStringArray(R.array.set_mode_strings16);
			WizardActivity.setup25_value18 = mcontext.getResources().getStringArray(R.array.set_mode_strings26);
			WizardActivity.setup25_value19 = mcontext.getResources().getStringArray(R.array.set_mode_strings10);
			
			// A new table is needed: the one built at class load still holds the null references
			// these fields had then.
			WizardActivity.setup7_values = new String[][] 	{setup7_value1,
								setup7_value2,
								setup7_value3,
								setup7_value4,
								setup7_value5,
								setup7_value6,
								setup7_value7};
								
								
			WizardActivity.setup25_values = new String[][] 	{setup25_value1,
								setup25_value2,
								setup25_value3,
								setup25_value4,
								setup25_value5,
								setup25_value6,
								setup25_value7,
								setup25_value8,
								setup25_value9,
								setup25_value10,
								setup25_value11,
								setup25_value12,
								setup25_value13,
								setup25_value14,
								setup25_value15,
								setup25_value16,
								setup25_value17,
								setup25_value18,
								setup25_value19};
	}

	/**
	 * Reads the intent extras and the model's page array, counts enabled pages and wait pages,
	 * builds the step indicator, inflates the page body and wires the Next, Back and send buttons.
	 * The indicator must be created before the page body is laid out, since the body's layout rule
	 * refers to step_caption.
	 */
	@Override
	public void InitViews() {
		// The localized word replaces the default prefix; the number is filled in later by
		// String.format.
		STEP_CAPTION_PATTERN = getString(R.string.step) + " %d";

		nsr = new NextStepReceiver();
		filter = new IntentFilter();
		filter.addAction(NEXT_STEP_ACTION);
		
		metrics = getResources().getDisplayMetrics();
		// The extra defaults to 0 and is translated before it selects the page array below.
		model_id = getIntent().getIntExtra(MODEL_ID, 0);
		model_id = SetModeActivity.translate_model_id(model_id);
		Log.e("",String.valueOf(model_id));
		
		device_id = getIntent().getIntExtra(DEVICE_ID, 0);
		mode = getIntent().getIntExtra(MODE, 0);
		pass = getIntent().getStringExtra(PASS);
		
		int res_id;
		// Translated ids 0 to 5 each have their own page array; any other value falls back to
		// model_0.
		switch (model_id) {
		case 0:
			res_id = R.array.model_0;
			break;
		case 1:
			res_id = R.array.model_1;
			break;
		case 2:
			res_id = R.array.model_2;
			break;
		case 3:
			res_id = R.array.model_3;
			break;
		case 4:
			res_id = R.array.model_4;
			break;
		case 5:
			res_id = R.array.model_5;
			break;
		default:
			res_id = R.array.model_0;
		}
		
		// Counts enabled pages and records which of them are wait pages. Example: steps
		// {1,1,1,1,1,1} gives step_count 6 and wait_steps_actual [3, 5], so visible steps 4 and 6
		// are wait pages; steps {1,1,1,0,1,1} skips position 3 and gives step_count 5 and [4], so
		// only step 5 waits.
		wait_steps_actual = new ArrayList<Integer>();
		
		steps = getResources().getIntArray(res_id);
		int index = 0;
		for(int i : steps)
		{
			if(i == 1)
			{
				for(int j : wait_steps)
				{
					if(index == j)
					{
						// step_count is read before the increment below, so the stored value is
						// this page's 0-based ordinal.
						wait_steps_actual.add(step_count);
					}
				}
				step_count++;
			}
			index++;
		}
		
		base_view = (RelativeLayout) baseView;
		// Creates step_caption as well, whose id the content layout rule below needs, so this call
		// must come first.
		step_indicator = createStepIndicator(step_count);
		
		next = (Button) findViewById(R.id.next);
		back = (Button) findViewById(R.id.back);
		// Hidden on the first page; NextClick shows it once step passes 1 and StepBack hides it
		// again on return to step 1.
		back.setVisibility(View.INVISIBLE);
		
		// The footer Next and the in-page content button share this listener, so both call
		// NextClick(false) and skip over a following wait page.
		next_click = new View.OnClickListener() {
			public void onClick(View v) {
				NextClick(false);
			}
		};

		back_click = new View.OnClickListener() {
			public void onClick(View v) {
				StepBack();
			}
		};
		
		back.setOnClickListener(back_click);
		next.setOnClickListener(next_click);

		next.setText(getString(R.string.next));
		back.setText(getString(R.string.back));
		
		
		footer = findViewById(R.id.footer);
		
		// The page body sits between the step caption and the footer; all page widgets below are
		// looked up inside this inflated view.
		LayoutInflater inflater = (LayoutInflater) WizardActivity.context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		content_view = inflater.inflate(R.layout.wizard_content, null, false);
		RelativeLayout.LayoutParams content_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		content_lp.addRule(RelativeLayout.BELOW, step_caption.getId());
		content_lp.addRule(RelativeLayout.ABOVE, footer.getId());
		content_view.setLayoutParams(content_lp);
		base_view.addView(content_view);

		content_button_next = (Button) content_view.findViewById(R.id.content_next);
		
		content_button_next.setOnClickListener(next_click);
		
		content_button = (TableRow) content_view.findViewById(R.id.content_button);
		content_edit = (EditText) content_view.findViewById(R.id.content_edit);
		
		content_send = (TableRow) content_view.findViewById(R.id.content_send);
		content_text = (TextView) content_view.findViewById(R.id.content_text);
		content_progress = (ProgressBar) content_view.findViewById(R.id.content_progress);
		
		content_command = (TextView) content_view.findViewById(R.id.content_command);
		content_send_s = (ImageButton) content_view.findViewById(R.id.content_send_s);
		
		// When the app version cannot send SMS, the SMS button is removed from the layout and only
		// the internet send remains.
		if(!AppVersion.getInstance(getApplicationContext()).can_send_sms)
		{
			content_send_s.setVisibility(View.GONE);	
		}
		
		// Sends the shown command by SMS and then advances with isWait true, so the following page
		// is shown even if it is a wait page.
		content_send_s.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				SMSProc.sendSMS(context, device_id, modeName, content_command.getText().toString());
				NextClick(true);
			}
		});

		content_send_i = (ImageButton) content_view.findViewById(R.id.content_send_i);
		content_send_i.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An internet send needs the stored pref_unum value; when it is empty an error
				// dialog appears and nothing is sent.
				if(pref.getString("pref_unum").equals(""))
					Dialogs.YesDialog(context, WizardActivity.this.getString(R.string.error), WizardActivity.this.getString(R.string.no_number), null, -1);
				else
				{
				// The network call runs off the UI thread; Looper.prepare gives this thread a
				// Looper for any code in the send that needs one, and results return to the UI
				// thread through next.post or runOnUiThread.
				final Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						Looper.prepare();
						boolean ok = SMSProc.sendINET(context, device_id, modeName, content_command.getText().toString());
						if(ok)
						{
							if(dialog != null)
								dialog.dismiss();
							
							// Posting to the button runs NextClick on the UI thread, which owns
							// the views it changes.
							next.post(new Runnable() {
								
								@Override
								public void run() {
									NextClick(true);
								}
							});
						}
						else
						{
							// context is cast to an Activity only to reach runOnUiThread for the
							// toast; the step is unchanged, so the user can press send again.
							final Activity a = (Activity) context;
							
							a.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(context, WizardActivity.this.getString(R.string.error_send_rty_again), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				});
				
				
				t.start();
				}
			}
		});
		
		// Container for the widgets each page adds; widgets from earlier visits stay in it and
		// LoadViewByStep hides the ones it still references.
		content_add_here = (LinearLayout) content_view.findViewById(R.id.add_here);
	}

	/**
	 * Advances one page, or two when the next page is a wait page and the move did not come from a
	 * send. Example with wait pages at visible steps 4 and 6: Next on step 3 goes to step 5, a
	 * send on step 3 lands on step 4, and Next or the broadcast on step 4 goes to step 5.
	 */
	private void NextClick(boolean isWait)
	{
		// The finish check reads the button label. Once CurrentStep has labelled it Finish, a
		// plain Next ends the wizard, while a send still advances.
		if(!getString(R.string.next).equals(next.getText().toString()) && !isWait)
		{
			Toast.makeText(context, getString(R.string.setup_complete), Toast.LENGTH_SHORT).show();
			finish();
			PassActivity.isCheckPass = false;
		}
		else
		{
			step++;
			// step - 1 is the new page's ordinal; a match means a wait page, which only a send may
			// land on.
			if(!isWait && wait_steps_actual.contains(step - 1))
				step ++;
			
			LoadViewByStep(step);
			
			if(step != 1)
				back.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void InitHandlers() {
	}

	/**
	 * Goes back one page, or two when the previous page is a wait page, so Back skips over the
	 * wait page before it; returns false on step 1 and leaves the page unchanged. Example with
	 * wait pages at steps 4 and 6: Back on step 5 goes to step 3.
	 */
	private boolean StepBack()
	{
		if(step != 1)
		{
			step--;
			if(wait_steps_actual.contains(step - 1))
				step--;
			
			LoadViewByStep(step);
			if(step == 1)
				back.setVisibility(View.INVISIBLE);
			
			return true;
		}
		else
			return false;
	}
	
	/**
	 * On any step after the first the back key goes back a page; on step 1 the default key
	 * handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && step != 1) return StepBack();
		return super.onKeyDown(keyCode, event);
	}
	
	/*
	 * Wizard dialogs contents
	 */

	private TextView tv,
					 tv1,
					 tv2, tv_utcs;
	/**
	 * Set by pages 6 and 8 with new groups on each visit; LoadViewByStep hides the groups these
	 * fields refer to before building a page.
	 */
	private RadioGroup rg5 = null, rg6;
	private LinearLayout.LayoutParams lp;
	/**
	 * Date and time parts as zero-padded text, shared by the TIME command of page 4 and the T1/T2
	 * command of page 6; both pages reset them to the current date and time.
	 */
	private String day = "01";
	private String month = "01";
	private String year = "2000";
	private String ttype = "T1";
	private String hour = "12";
	private String minute = "00";
	/**
	 * Flag letters for the five page 6 boxes, G, W, S, F and A in box order; an unchecked box
	 * contributes an empty string, so the flags part lists only checked letters.
	 */
	private String c0 = "G";
	private String c1 = "";
	private String c2 = "";
	private String c3 = "";
	private String c4 = "";
	/**
	 * Unit letter and zero-padded amount of the page 6 interval, written as t_value + timetype,
	 * for example 15M.
	 */
	private String timetype = "H";
	private String t_value = "01";
	/**
	 * Parts of the page 8 command time_v + time + "," + vs_value: a three-digit amount, its unit
	 * letter and one flag letter.
	 */
	private String time_v = "";
	private String time = "";
	private String vs_value = "";
	private LinearLayout content_add_here;
	/**
	 * Pickers from page 4 or page 6, whichever was built last; null until then, which the hide
	 * step checks.
	 */
	private DatePicker dp = null;
	private TimePicker tp = null;

	/**
	 * Number of checked page 6 boxes; at 4 the box listener disables every unchecked box.
	 */
	int ch_count = 1;
	
	/**
	 * Views added by BuildSetup on page 10, kept so the next page change can hide them.
	 */
	List<View> listview = new ArrayList<View>();
	
	
	/**
	 * Updates the indicator, turns the visible step number into a position in steps, hides every
	 * page widget, then shows and builds the page for that position. Send pages set modeName and a
	 * first command; progress pages only show text, the content button and the spinner.
	 */
	private void LoadViewByStep(int step)
	{
		CurrentStep(step);
		
		/*
		 *  map the visible step number to its position in the steps array
		 */
		
		int index = 0;
		// index first counts enabled entries and, on a match, is overwritten with the position.
		// Example: steps {1,0,1,1} and step 2: position 0 counts 1, position 1 is skipped,
		// position 2 counts 2 and matches, so index becomes 2.
		for(int i = 0; i < steps.length; i++)
		{
			if(steps[i] == 1 && ++index == step)
			{
				index = i;
				break;
			}
		}
		
		/*
		 * hide all 
		 */
		
		content_text.setVisibility(View.GONE);
		content_edit.setVisibility(View.GONE);
		content_progress.setVisibility(View.GONE);
		content_send.setVisibility(View.GONE);
		content_button.setVisibility(View.GONE);
		
		// The UTC spinner and its caption are created together on page 4 for models 3 to 5, so one
		// null check covers both.
		if(sp_utcs != null)
		{
			sp_utcs.setVisibility(View.GONE);
			tv_utcs.setVisibility(View.GONE);
		}
		
		if(dp != null) dp.setVisibility(View.GONE);
		if(tp != null) tp.setVisibility(View.GONE);
		if(rg5 != null) rg5.setVisibility(View.GONE);
		if(rg6 != null) rg6.setVisibility(View.GONE);
		
		if(cb0 != null) cb0.setVisibility(View.GONE);
		if(cb1 != null) cb1.setVisibility(View.GONE);
		if(cb2 != null) cb2.setVisibility(View.GONE);
		if(cb3 != null) cb3.setVisibility(View.GONE);
		if(cb4 != null) cb4.setVisibility(View.GONE);

		if(tv != null) tv.setVisibility(View.GONE);
		if(tv1 != null) tv1.setVisibility(View.GONE);
		if(tv2 != null) tv2.setVisibility(View.GONE);
		
		if(et1 != null) et1.setVisibility(View.GONE);
		
		for(View v : listview)
			if(v != null) v.setVisibility(View.GONE);
		
		// New layout params with a 2-pixel bottom margin, used for the widgets added on this
		// visit.
		lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 2);
		
		// Each case is a page type, i.e. a position in the steps array; other positions show no
		// page content.
		switch (index) {
		// Intro page: text and the content button, which calls NextClick(false) like the footer
		// Next.
		case 0:
			content_text.setVisibility(View.VISIBLE);
			content_button.setVisibility(View.VISIBLE);
			
			content_button_next.setText(getString(R.string.wizard_1));
			
			String source = "<b><h1>" 						+ getString(R.string.wizard_2) 	+ "</h1></b>" +
							getString(R.string.wizard_3) 	+ "<br><b>" 					+ 
							getString(R.string.wizard_4) 	+ ":</b><br>" +
									"\t\u2022 " + getString(R.string.wizard_5) + "<br>" +
									"\t\u2022 " + getString(R.string.wizard_6) + "<br>" +
									"\t\u2022 " + getString(R.string.wizard_7);
						    
			
			content_text.setText(Html.fromHtml(source));
			
			break;

		// Second intro page with its own heading and button text.
		case 1:
			
			content_text.setVisibility(View.VISIBLE);
			content_button.setVisibility(View.VISIBLE);
			
			content_button_next.setText(getString(R.string.wizard_8));

			source = 	"<b><h1>" + getString(R.string.wizard_9) 	+ "</h1></b>" +
						getString(R.string.wizard_10);
						    
			
			content_text.setText(Html.fromHtml(source));
			
			break;

		// Phone number page: the field must start with + and hold 12 to 14 characters before send
		// is enabled, and the command sent is the number text itself.
		case 2:
			this.modeName = getString(R.string.wizard_11);
			content_send.setVisibility(View.VISIBLE);
			content_text.setVisibility(View.VISIBLE);
			
			source = 	"<b><h1>" + getString(R.string.wizard_12) 	+ "</h1></b>" +
						getString(R.string.wizard_13) + 
						"<br>" ;
			
			content_text.setText(Html.fromHtml(source));
			
			content_edit.setVisibility(View.VISIBLE);
			
			int maxLength = 14;
	        InputFilter[] FilterArray = new InputFilter[1];
	        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
	        content_edit.setFilters(FilterArray);
	        
	        content_edit.setInputType(InputType.TYPE_CLASS_NUMBER);

	        content_edit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{
					// Every change first marks the text invalid and turns send off; only the
					// length check below turns them back on.
					content_edit.setTextColor(Color.RED);
					SetSend(false);
					
					// An emptied field gets its + back; the setText call runs this listener again
					// with the new text.
					if(s.length() == 0)
					{
						content_edit.setText("+");
					}
					else if(s.charAt(0) != '+') 
					{
						// Text not starting with + gets one put in front and its first other +
						// removed. Example: typing 7 into an empty field gives +7, whose own
						// listener call sets the command.
						content_edit.setText("+" + s.toString().replaceFirst("\\+", ""));
						content_edit.setSelection(content_edit.length());
						// The call fired by setText has already set the command from the new text.
						return;
					}
					
					// Example: +12345678901 has 12 characters and enables send, while +1234567890
					// with 11 stays red with send off.
					if(s.length() > 1 && s.length() >= 12 && s.length() <= 14)
					{
						content_edit.setTextColor(Color.BLACK);
						SetSend(true);
					}
					
					setCommand(s.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
	        
	        // Send starts disabled; filling in the stored number runs the listener, which turns
	        // send on if the length fits.
	        SetSend(false);
	        content_edit.setText("+" + pref.getString("pref_unum"));
	  		content_edit.setSelection(content_edit.length());
			setCommand(content_edit.getText().toString());
			
			break;
			
		// Progress page after the number is sent; the broadcast or Next moves past it.
		case 3:
			content_text.setVisibility(View.VISIBLE);
			content_button.setVisibility(View.VISIBLE);
			
			content_button_next.setText(getString(R.string.wizard_14));

			source = "<b><h1>" + getString(R.string.wizard_15) + "</h1></b>" +
					getString(R.string.wizard_16) +
			"<br> " + getString(R.string.wizard_17);
			
			content_text.setText(Html.fromHtml(source));

			content_progress.setVisibility(View.VISIBLE);
			break;
		
		// Time page: models 3 to 5 pick a UTC offset from a spinner, other models send TIME= with
		// the picked date and time.
		case 4:
			content_send.setVisibility(View.VISIBLE);
			content_text.setVisibility(View.VISIBLE);
			
			if(model_id >= 3 && model_id <= 5)
			{
				source = 	"<b><h1>" + getString(R.string.wizard_18) 	+ "</h1></b>" +
							getString(R.string.wizard_19);
				
				content_text.setText(Html.fromHtml(source));
				
				modeName = getString(R.string.wizard_20);
				
				// A new spinner is built on each visit; its listener enables send and uses the
				// gmts entry at the selected position as the command.
				sp_utcs = SetModeActivity.BuildSP(context, SetModeActivity.getUtcs(context));
				
				sp_utcs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
					{
						SetSend(true);
						setCommand(SetModeActivity.gmts[pos]);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				
				tv_utcs = SetModeActivity.BuildCaption(context, getString(R.string.wizard_21));
				
				// Position 4 is preselected; until the spinner reports a selection, send stays off
				// and the command reads GTM=.
				sp_utcs.setSelection(4);
				content_add_here.addView(sp_utcs);
				content_add_here.addView(tv_utcs);
				
				SetSend(false);
				setCommand("GTM=");
				
				break;
			}
			else
			{
				source = 	"<b><h1>" + getString(R.string.wizard_18) 	+ "</h1></b>" +
							getString(R.string.set_mode_title11);
				
				content_text.setText(Html.fromHtml(source));
				
				modeName = getString(R.string.wizard_20);
				
				dp = new DatePicker(context);
				// Blocking descendant focus keeps the picker's inner fields from taking focus.
				dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
				
				// Date.getMonth is 0-based and getYear counts from 1900, hence the +1 and +1900;
				// one-digit day and month get a leading zero so the date part has the form
				// ddMMyyyy.
				Date d = new Date();
				day = String.valueOf(d.getDate());
				month = String.valueOf(d.getMonth() + 1);
				year = String.valueOf(d.getYear() + 1900) ;
				
				if(day.length() == 1)
					day = "0" + day;
				
				
				if(month.length() == 1)
					month = "0" + month;
				
				
				dp.init(d.getYear() + 1900, d.getMonth(), d.getDate(), new DatePicker.OnDateChangedListener() {

					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) 
					{
						// Example: dayOfMonth 5 and monthOfYear 2 give day 05 and month 03.
						day = String.valueOf(dayOfMonth);
						
						if(day.length() == 1)
							day = "0" + day;
						
						month = String.valueOf(monthOfYear + 1);
						
						if(month.length() == 1)
							month = "0" + month;
						
						// The parameter year hides the field, so the field is reached through
						// WizardActivity.this.
						WizardActivity.this.year = String.valueOf(year);
						
						// Keeps the last picked time: the command is TIME=ddMMyyyy,HHmm.
						setCommand("TIME=" + day + month + WizardActivity.this.year + "," + hour + minute);
					}
				});
				
				tp = new TimePicker(context);
				tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
				
				// Hour and minute are padded like the date; the picker is in 24-hour view, so
				// hourOfDay is what gets sent.
				hour = String.valueOf(d.getHours());
				tp.setCurrentHour(d.getHours());
				
				minute = String.valueOf(d.getMinutes());
				
				if(hour.length() == 1)
					hour = "0" + hour;
				
				if(minute.length() == 1)
					minute = "0" + minute;
				
				tp.setCurrentMinute(d.getMinutes());
				
				tp.setIs24HourView(true);
				tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay,
							int minute) {
						
						hour = String.valueOf(hourOfDay);
						WizardActivity.this.minute = String.valueOf(minute);
						
						if(hour.length() == 1)
							hour = "0" + hour;
						
						if(WizardActivity.this.minute.length() == 1)
							WizardActivity.this.minute = "0" + WizardActivity.this.minute;
						
						setCommand("TIME=" + day + month + year + "," + hour + WizardActivity.this.minute);
					}
				});
				
				content_add_here.addView(dp);
				content_add_here.addView(tp);
				
				// The first command uses the current date and time, so send is enabled at once.
				setCommand("TIME=" + day + month + year + "," + hour + minute);
				SetSend(true);
				
				break;
			}
			
		// Progress page after the time page; its button text depends on the same model group as
		// page 4.
		case 5:	
			content_text.setVisibility(View.VISIBLE);
			content_button.setVisibility(View.VISIBLE);
			
			if(model_id >= 3 && model_id <= 5)
				content_button_next.setText(getString(R.string.wizard_22));
			else
				content_button_next.setText(getString(R.string.wizard_23));

			 source = "<b><h1>" + getString(R.string.wizard_15) + "</h1></b>" +
					getString(R.string.wizard_16) +
			"<br> " + getString(R.string.wizard_17);
			
			content_text.setText(Html.fromHtml(source));

			content_progress.setVisibility(View.VISIBLE);
			break;
			
		// Timer page: builds ttype=ddMMyyyy,HHmm,NNU,FLAGS, where NN is the amount, U its unit and
		// FLAGS the checked letters; every listener rebuilds the whole string from the shared
		// fields.
		case 6:
			
			source = "<b><h1>" + getString(R.string.wizard_24) + "</h1></b>";
			
			modeName = getString(R.string.wizard_25);
			
			content_text.setText(Html.fromHtml(source));
			content_text.setVisibility(View.VISIBLE);
			
			content_send.setVisibility(View.VISIBLE);
			
			// The new boxes start with only cb0 (G) checked, so the count and flags start over.
			ch_count = 1; c0 = "G"; c1 = c2 = c3 = c4 = ""; ttype = "T1";
			cb0 = new CheckBox(context);
			cb0.setBackgroundColor(getResources().getColor(R.color.list_bg_color));
			cb1 = new CheckBox(context);
			cb1.setBackgroundColor(getResources().getColor(R.color.list_bg_color));
			cb2 = new CheckBox(context);
			cb2.setBackgroundColor(getResources().getColor(R.color.list_bg_color));
			cb3 = new CheckBox(context);
			cb3.setBackgroundColor(getResources().getColor(R.color.list_bg_color));
			cb4 = new CheckBox(context);
			cb4.setBackgroundColor(getResources().getColor(R.color.list_bg_color));
			
			// The listener treats checkedId as the button position: 0 selects T1, 1 selects T2.
			rg5 = SetModeActivity.BuildRG(context,
					getString(R.string.wizard_26),
					getString(R.string.wizard_27));
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp1.setMargins(0, 2, 0, 2);
			content_add_here.addView(rg5, lp1);
			rg5.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) 
				{
					switch (checkedId) 
					{
					case 0:
						ttype = "T1";

						// F is unlocked again only while fewer than 4 boxes are checked, keeping
						// the box listener's limit.
						if(ch_count < 4)
							cb3.setEnabled(true);

						break;
					case 1:
						ttype = "T2";
						
						// T2 does not allow the F flag, so cb3 is unchecked and locked while T2 is
						// chosen.
						// Unchecking cb3 runs its listener, which counts the flag off.
						if(cb3.isChecked())
						{
							cb3.setChecked(false);
						}
	
						cb3.setEnabled(false);
						break;
					}
					
					// Example: T1 with amount 15, unit M and boxes G and S checked ends in
					// ,15M,GS.
					setCommand(ttype + "=" + day + month + year + "," + hour + minute + "," + t_value + timetype + "," + c0 + c1 + c2 + c3+ c4);
				}
			});
			
			tv = SetModeActivity.BuildCaption(context, getString(R.string.set_mode_title56));
			content_add_here.addView(tv, lp1);
			
			// Same date and time handling as page 4, with the list background colour.
			dp = new DatePicker(context);
			dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
			dp.setBackgroundColor(getResources().getColor(R.color.list_bg_color));
			
			Date d1 = new Date();
			day = String.valueOf(d1.getDate());
			month = String.valueOf(d1.getMonth() + 1);
			year = String.valueOf(d1.getYear() + 1900) ;
			
			if(day.length() == 1)
				day = "0" + day;
			
			
			if(month.length() == 1)
				month = "0" + month;
			
			
			dp.init(d1.getYear() + 1900, d1.getMonth(), d1.getDate(), new DatePicker.OnDateChangedListener() {

				@Override
				public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) 
				{
					day = String.valueOf(dayOfMonth);
					
					if(day.length() == 1)
						day = "0" + day;
					
					month = String.valueOf(monthOfYear + 1);
					
					if(month.length() == 1)
						month = "0" + month;
					
					WizardActivity.this.year = String.valueOf(year);
					
					setCommand(ttype + "=" + day + month + WizardActivity.this.year + "," + hour + minute + "," + t_value + timetype + "," + c0 + c1 + c2 + c3+ c4);
				}
			});
			
			tp = new TimePicker(context);
			tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
			tp.setBackgroundColor(getResources().getColor(R.color.list_bg_color));
			
			hour = String.valueOf(d1.getHours());
			tp.setCurrentHour(d1.getHours());
			
			minute = String.valueOf(d1.getMinutes());
			
			if(hour.length() == 1)
				hour = "0" + hour;
			
			if(minute.length() == 1)
				minute = "0" + minute;
			
			tp.setCurrentMinute(d1.getMinutes());
			
			tp.setIs24HourView(true);
			tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay,
						int minute) {
					
					hour = String.valueOf(hourOfDay);
					WizardActivity.this.minute = String.valueOf(minute);
					
					if(hour.length() == 1)
						hour = "0" + hour;
					
					if(WizardActivity.this.minute.length() == 1)
						WizardActivity.this.minute = "0" + WizardActivity.this.minute;
					
					setCommand(ttype + "=" + day + month + year + "," + hour + WizardActivity.this.minute + "," + t_value + timetype + "," + c0 + c1 + c2 + c3+ c4);
				}
			});
			
			content_add_here.addView(dp, lp);
			content_add_here.addView(tp, lp);
			
			tv1 = SetModeActivity.BuildCaption(context, getString(R.string.set_mode_title55));
			content_add_here.addView(tv1, lp);
			
			// Box i gets entry i of set_mode_strings34 as its text.
			String[] data = context.getResources().getStringArray(R.array.set_mode_strings34);
			cb0.setText(data[0]);
			// Checked before the listener is attached, so ch_count is not changed here; the reset
			// above already counts this box.
			cb0.setChecked(true);
			
			// Models 3 to 5 hide the W box and model 2 hides the A box; the hidden boxes are still
			// added to the page.
			if(model_id >= 3 && model_id <= 5) cb1.setVisibility(View.GONE);
			
			cb1.setText(data[1]);	
			
			cb2.setText(data[2]);
			cb3.setText(data[3]);
			cb4.setText(data[4]);
			
			if(model_id == 2) cb4.setVisibility(View.GONE);
			
			// Ids 100 to 140 let the shared listener tell the boxes apart in its switch.
			cb0.setId(100);
			cb1.setId(110);
			cb2.setId(120);
			cb3.setId(130);
			cb4.setId(140);
			
			// Counts checks, enforces the four-box limit and sets the letter of the box that
			// changed. Example: with G, W and S checked, checking F makes ch_count 4 and disables
			// A; unchecking any box re-enables all, except F while T2 is chosen.
			CompoundButton.OnCheckedChangeListener ccl = new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					if(isChecked) ch_count++;
					else ch_count--;
					
					if(ch_count == 4)
					{
						if(!cb0.isChecked()) cb0.setEnabled(false);
						if(!cb1.isChecked()) cb1.setEnabled(false);
						if(!cb2.isChecked()) cb2.setEnabled(false);
						if(!cb3.isChecked()) cb3.setEnabled(false);
						if(!cb4.isChecked()) cb4.setEnabled(false);
					}
					else
					{
						cb0.setEnabled(true);
						cb1.setEnabled(true);
						cb2.setEnabled(true);

						if(ttype.equals("T1"))
							cb3.setEnabled(true);

						cb4.setEnabled(true);
					}
					
					switch (buttonView.getId()) {
					case 100:
						c0 = isChecked ? "G" : "";
						break;
					case 110:
						c1 = isChecked ? "W" : "";
						break;
					case 120:
						c2 = isChecked ? "S" : "";
						break;
					case 130:
						c3 = isChecked ? "F" : "";
						break;
					case 140:
						c4 = isChecked ? "A" : "";
						break;
					}
					
					setCommand(ttype + "=" + day + month + year + "," + hour + minute + "," + t_value + timetype + "," + c0 + c1 + c2 + c3+ c4);
				}
			};
			
			cb0.setOnCheckedChangeListener(ccl);
			cb1.setOnCheckedChangeListener(ccl);
			cb2.setOnCheckedChangeListener(ccl);
			cb3.setOnCheckedChangeListener(ccl);
			cb4.setOnCheckedChangeListener(ccl);
			
			content_add_here.addView(cb0, lp);
			content_add_here.addView(cb1, lp);
			content_add_here.addView(cb2, lp);
			content_add_here.addView(cb3, lp);
			
			// In mode 7 the A box is created but not added to the page.
			if(this.mode != 7)
				content_add_here.addView(cb4, lp);
			
			
			tv2 = SetModeActivity.BuildCaption(context, getString(R.string.set_mode_title52));
			content_add_here.addView(tv2, lp);
			
			// The amount field takes at most two digits.
			InputFilter[] FilterArray1 = new InputFilter[1];
			maxLength = 2;
			FilterArray1[0] = new InputFilter.LengthFilter(maxLength);
			
			rg6 = SetModeActivity.BuildRG(context, 
                   									 context.getResources().getStringArray(R.array.set_mode_strings36));
			
			content_add_here.addView(rg6, lp);
			
			et1 = SetModeActivity.BuildEditText(context);
			content_add_here.addView(et1, lp);
			et1.setFilters(FilterArray1);
			et1.setInputType(InputType.TYPE_CLASS_NUMBER);
			
			// The command starts with unit M.
			timetype = "M";
			
			rg6.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) 
				{
					// Clearing and restoring the text runs the text listener again, so the amount
					// is checked against the new unit's range and send is switched to match.
					String tmp = et1.getText().toString();
					et1.setText("");
					
					switch (checkedId) 
					{
					case 0:
						timetype = "M";
						break;
					case 1:
						timetype = "H";
						break;
					case 2:
						timetype = "D";
						break;
					}
					
					setCommand(ttype + "=" + day + month + year + "," + hour + minute + "," + t_value + timetype + "," + c0 + c1 + c2 + c3+ c4);
					
					et1.setText(tmp);
				}
			});

			et1.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{
					// Ranges: 1 to 23 for H, 15 to 59 for M, 1 to 30 for D; inside the range the
					// text turns black and send is enabled. Example: 10 with unit M stays red with
					// send off, 20 enables send.
					et1.setTextColor(Color.RED);
					SetSend(false);
					
					if(timetype.equals("H"))
					{
						if(s.length() > 0)
						{
							if (s.length() == 1)
								SetModeActivity.showHelp(context, et1, getString(R.string.set_mode_help7));
							
							if(Integer.parseInt(s.toString()) <= 23 && Integer.parseInt(s.toString()) >= 1)
							{
								et1.setTextColor(Color.BLACK);
								SetSend(true);
							}
						}
					}
					
					if(timetype.equals("M"))
					{
						if(s.length() > 0)
						{
							if (s.length() == 1)
								SetModeActivity.showHelp(context, et1, getString(R.string.set_mode_help5));
							
							if(Integer.parseInt(s.toString()) <= 59 && Integer.parseInt(s.toString()) >= 15)
							{
								et1.setTextColor(Color.BLACK);
								SetSend(true);
							}
						}
					}
					
					if(timetype.equals("D"))
					{
						if(s.length() > 0)
						{
							if (s.length() == 1)
								SetModeActivity.showHelp(context, et1, getString(R.string.set_mode_help8));
							
							if(Integer.parseInt(s.toString()) <= 30 && Integer.parseInt(s.toString()) >= 1)
							{
								et1.setTextColor(Color.BLACK);
								SetSend(true);
							}
						}
					}
					
					
					// An empty field sends 01 and one digit gets a leading zero, e.g. 5 becomes
					// 05.
					t_value = s.toString();
					
					if(t_value.length() == 0) t_value = "01";
					if(t_value.length() == 1) t_value = "0" + t_value;
					
					setCommand(ttype + "=" + day + month + year + "," + hour + minute + "," + t_value + timetype + "," + c0 + c1 + c2 + c3+ c4);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {	
				}
			});
			
			// Send stays off until an amount in range is typed.
			SetSend(false);
			setCommand(ttype + "=" + day + month + year + "," + hour + minute + "," + t_value + timetype + "," + c0 + c1 + c2 + c3+ c4);
			
			break;

		// Progress page with an empty button text.
		case 7:
			content_text.setVisibility(View.VISIBLE);
			content_button.setVisibility(View.VISIBLE);
			
			content_button_next.setText("");
			
			 source = "<b><h1>" + getString(R.string.wizard_28) + "</h1></b>" +
					getString(R.string.wizard_16) +
			"<br> " + getString(R.string.wizard_17);
			
			content_text.setText(Html.fromHtml(source));

			content_progress.setVisibility(View.VISIBLE);
			break;
			
		// Page 8 builds time_v + time + "," + vs_value from an amount, a unit chosen in rg6 and
		// one flag chosen in rg5; send needs all three parts to be non-empty.
		case 8:
			
			source = "<b><h1>" + getString(R.string.wizard_29) + "</h1></b>";

			content_text.setText(Html.fromHtml(source));
			content_text.setVisibility(View.VISIBLE);
			
			content_send.setVisibility(View.VISIBLE);
			
			modeName = getString(R.string.wizard_30);
			
			tv = SetModeActivity.BuildCaption(context, getString(R.string.set_mode_title53));
			content_add_here.addView(tv, lp);
			rg5 = SetModeActivity.BuildRG(context, 
                   									 context.getResources().getStringArray(R.array.set_mode_strings34));
			content_add_here.addView(rg5, lp);
			rg5.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) 
				{
					// checkedId is taken as the button position and mapped to G, W, S, F or A; any
					// other id keeps the previous letter.
					switch (checkedId) {
					case 0:
						vs_value = "G";
						break;
					case 1:
						vs_value = "W";
						break;
					case 2:
						vs_value = "S"; 
						break;
					case 3:
						vs_value = "F";
						break;
					case 4:
						vs_value = "A";
						break;
					default:
						break;
					}
					
					setCommand(time_v + time + "," + vs_value);
					
					// Send is allowed only when amount, unit and flag are all non-empty; time_v is
					// empty until something has been typed.
					if(!(time.length() > 0 && time_v.length() > 0 && vs_value.length() > 0))
					{
						SetSend(false);
					}
					else
					{
						SetSend(true);
					}
				}
			});
			
			tv1 = SetModeActivity.BuildCaption(context, getString(R.string.set_mode_title52));
			content_add_here.addView(tv1, lp);
			
			rg6 = SetModeActivity.BuildRG(context, 
									context.getResources().getStringArray(R.array.set_mode_strings32));
			content_add_here.addView(rg6, lp);
			
			et1 = SetModeActivity.BuildEditText(context);
			content_add_here.addView(et1, lp);
			
			rg6.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) 
				{
					String tmp = et1.getText().toString();
					et1.setText("");
					
					switch (checkedId) {
					case 0:
						time = "H";
						break;
					case 1:
						time = "M";
						break;
					default:
						break;
					}
					
					setCommand(time_v + time + "," + vs_value);
					if(!(time.length() > 0 && time_v.length() > 0 && vs_value.length() > 0))
					{
						SetSend(false);
					}
					else
					{
						SetSend(true);
					}
					
					et1.setText(tmp);
				}
			});
			
			et1.setInputType(InputType.TYPE_CLASS_NUMBER);
			et1.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{
					et1.setTextColor(Color.RED);
					SetSend(false);
					if(time.equals("H"))
					{
						if(s.length() > 0)
						{
							if (s.length() == 1)
								SetModeActivity.showHelp(context, et1, getString(R.string.set_mode_help4));	
							
							// Unit H accepts any value up to 240; unit M needs 15 to 59 and also
							// all three parts set before send is enabled.
							if(Integer.parseInt(s.toString()) <= 240)
							{
								et1.setTextColor(Color.BLACK);
								SetSend(true);
							}
						}
					}

					if(time.equals("M"))
					{
						if(s.length() > 0)
						{
							if (s.length() == 1)
								SetModeActivity.showHelp(context, et1, getString(R.string.set_mode_help5));
							
							if(Integer.parseInt(s.toString()) >= 15 && Integer.parseInt(s.toString()) <= 59)
							{
								et1.setTextColor(Color.BLACK);
								
								if((time.length() > 0 && time_v.length() > 0 && vs_value.length() > 0))
								{
									SetSend(true);
								}
								else
								{
									SetSend(false);
								}
							}
						}
					}
					// The amount is left-padded to three digits: empty gives 000, 5 gives 005, 45
					// gives 045.
					time_v = s.toString();
					
					if(time_v.length() == 0) time_v = "000";
					if(time_v.length() == 1) time_v = "00" + time_v;
					if(time_v.length() == 2) time_v = "0" + time_v;
					
					setCommand(time_v + time + "," + vs_value);
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
						}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			
			// Defaults are unit H and flag G; send stays off until an amount is typed.
			time = "H";
			vs_value = "G";
			setCommand(time_v + time + "," + vs_value);
			SetSend(false);
			
			break;
			
		// Progress page after page 8.
		case 9:		
			content_text.setVisibility(View.VISIBLE);
			content_button.setVisibility(View.VISIBLE);
			
			content_button_next.setText(getString(R.string.wizard_31));
			
			source = "<b><h1>" + getString(R.string.wizard_15) + "</h1></b>" +
					getString(R.string.wizard_16) +
			"<br> " + getString(R.string.wizard_17);
			
			content_text.setText(Html.fromHtml(source));

			content_progress.setVisibility(View.VISIBLE);
			break;
			
		// Setup page: model 2 uses the 7-part layout, other models the 25-part one; the local mode
		// hides the mode field inside this case.
		case 10:
			source = "<b><h1>" + getString(R.string.wizard_32) + "</h1></b>";
			this.modeName = getString(R.string.wizard_33);
			
			content_text.setText(Html.fromHtml(source));
			content_text.setVisibility(View.VISIBLE);
			
			content_send.setVisibility(View.VISIBLE);

			int mode = 12;
			
			if(model_id == 2)
			{
				mode = 7;
			}

			// The returned list replaces the previous one, so the next page change hides these
			// views.
			listview = BuildSetup(content_add_here, context, mode, model_id);
			
			// Send is enabled at once because every setup part already has a default.
			SetSend(true);
						
			break;

		// Final progress page with its own button text.
		case 11:
			content_text.setVisibility(View.VISIBLE);
			content_button.setVisibility(View.VISIBLE);
			
			content_button_next.setText(getString(R.string.wizard_34));
			
			source = "<b><h1>" + getString(R.string.wizard_15) + "</h1></b>" +
					getString(R.string.wizard_16) +
			"<br> " + getString(R.string.wizard_17);
			
			content_text.setText(Html.fromHtml(source));

			content_progress.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	/**
	 * Adds captions and choice widgets for one setup layout to c, records each in the returned
	 * list, and wires each widget to rewrite its setup_part field and rebuild the SETUP= command.
	 * Layout 7 gives seven digits; layout 12 gives 25 parts, where position 0 of a list gives *.
	 * Other mode_index values add nothing and return an empty list.
	 */
	private static List<View> BuildSetup(LinearLayout c, final Context context, int mode_index, int model_id) 
	{
		List<View> listview = new ArrayList<View>();
		
		switch (mode_index) 
		{
		
		// Layout 7 sends SETUP= followed by parts 1 to 12. Only parts 1 to 7 are set here; parts 8
		// to 12 are emptied, as a 25-digit setup shown before may have filled them.
		case 7:
			setup_part8 = setup_part9 = setup_part10 = setup_part11 = setup_part12 = "";

			CreateTV(context, c, listview, context.getString(R.string.set_mode_title16));
			
			/*
			 * 1
			 */
			
			CreateTV(context, c, listview, setup7_caption[0]);
			
			RadioGroup rg11 = CreateRG(context, c, listview, setup7_values[0]);
			
			// Digit 0 until a button is picked; for this item checkedId itself is the digit.
			setup_part1 = "0";
			
			rg11.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					
					setup_part1 = String.valueOf(checkedId);
					
					setCommand("SETUP=" + 
								setup_part1 + 
								setup_part2 + 
								setup_part3 + 
								setup_part4 + 
								setup_part5 + 
								setup_part6 +
								setup_part7 + 
								setup_part8 + 
								setup_part9 + 
								setup_part10 + 
								setup_part11 + 
								setup_part12);
				}
			});
			
			/*
			 * 2
			 */
			CreateTV(context, c, listview, setup7_caption[1]);

			RadioGroup rg12 = CreateRG(context, c, listview, setup7_values[1]);
			
			setup_part2 = "0";
			
			rg12.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					
					setup_part2 = String.valueOf(checkedId);
					
					setCommand("SETUP=" + 
								setup_part1 + 
								setup_part2 + 
								setup_part3 + 
								setup_part4 + 
								setup_part5 + 
								setup_part6 +
								setup_part7 + 
								setup_part8 + 
								setup_part9 + 
								setup_part10 + 
								setup_part11 + 
								setup_part12);
				}
			});
			
			/*
			 * 3
			 */
			
			CreateTV(context, c, listview, setup7_caption[2]);

			RadioGroup rg13 = CreateRG(context, c, listview, setup7_values[2]);
			
			// Button 1 is checked before the listener is attached, so part 3 is set to 1 by hand
			// to match.
			setup_part3 = "1";
			((RadioButton) rg13.getChildAt(1)).setChecked(true);
			
			
			rg13.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					
					setup_part3 = String.valueOf(checkedId);
					
					setCommand("SETUP=" + 
								setup_part1 + 
								setup_part2 + 
								setup_part3 + 
								setup_part4 + 
								setup_part5 + 
								setup_part6 +
								setup_part7 + 
								setup_part8 + 
								setup_part9 + 
								setup_part10 + 
								setup_part11 + 
								setup_part12);
				}
			});
			
			/*
			 * 4		
			 */
			
			CreateTV(context, c, listview, setup7_caption[3]);			
										 			
			// The chosen item's text is the digit; the default 2 below is the first item.
			Spinner sp14 = CreateSP(context, c, listview, "2", "3", "4", "5", "6", "7", "8", "9");
			sp14.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					
					setup_part4 = parent.getItemAtPosition(pos).toString();
					
					setCommand("SETUP=" + 
								setup_part1 + 
								setup_part2 + 
								setup_part3 + 
								setup_part4 + 
								setup_part5 + 
								setup_part6 +
								setup_part7 + 
								setup_part8 + 
								setup_part9 + 
								setup_part10 + 
								setup_part11 + 
								setup_part12);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			setup_part4 = "2";
			
			/*
			 * 5
			 */
			
			
			CreateTV(context, c, listview, setup7_caption[4]);

			Spinner sp15 = CreateSP(context, c, listview, "2", "3", "4", "5", "6", "7", "8", "9");
						 	
			
			// Position 3 of 2 to 9 is 5, the same as the default below, so the digit agrees
			// whether the default or the selection callback sets it.
			sp15.setSelection(3);
			
			sp15.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					setup_part5 = parent.getItemAtPosition(pos).toString();
					
					setCommand("SETUP=" + 
								setup_part1 + 
								setup_part2 + 
								setup_part3 + 
								setup_part4 + 
								setup_part5 + 
								setup_part6 +
								setup_part7 + 
								setup_part8 + 
								setup_part9 + 
								setup_part10 + 
								setup_part11 + 
								setup_part12);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			setup_part5 = "5";
			
			/*
			 * 6
			 */
			
			CreateTV(context, c, listview, setup7_caption[5]);

			Spinner sp16 = CreateSP(context, c, listview, "1", "2", "3", "4", "5", "6", "7", "8", "9");
			
			// Position 5 of 1 to 9 is 6, the same as the default below.
			sp16.setSelection(5);
			
			sp16.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					
					setup_part6 = parent.getItemAtPosition(pos).toString();
					
					setCommand("SETUP=" + 
								setup_part1 + 
								setup_part2 + 
								setup_part3 + 
								setup_part4 + 
								setup_part5 + 
								setup_part6 +
								setup_part7 + 
								setup_part8 + 
								setup_part9 + 
								setup_part10 + 
								setup_part11 + 
								setup_part12);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			setup_part6 = "6";
			
			/*
			 * 7
			 */
			
			CreateTV(context, c, listview, setup7_caption[6]);
			
			Spinner sp17 = CreateSP(context, c, listview, setup7_value7);

			sp17.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					
					// For part 7 the position itself is the digit, and the default 0 is the first
					// item.
					setup_part7 = String.valueOf(pos);
					
					setCommand("SETUP=" + 
								setup_part1 + 
								setup_part2 + 
								setup_part3 + 
								setup_part4 + 
								setup_part5 + 
								setup_part6 +
								setup_part7 + 
								setup_part8 + 
								setup_part9 + 
								setup_part10 + 
								setup_part11 + 
								setup_part12);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			}); 
			
			setup_part7 = "0";
			
								// With all defaults the command reads SETUP=0012560.
								setCommand("SETUP=" + 
										setup_part1 + 
										setup_part2 + 
										setup_part3 + 
										setup_part4 + 
										setup_part5 + 
										setup_part6 +
										setup_part7 + 
										setup_part8 + 
										setup_part9 + 
										setup_part10 + 
										setup_part11 + 
										setup_part12);

					
			break;
		
		// Parts 20 and 21 are fixed at 0 for this layout; parts 1 to 19 start as *, except part 4
		// which starts as 5.
		case 12:
			
			setup_part20 = "0";
			setup_part21 = "0";
			
			CreateTV(context, c, listview, context.getString(R.string.set_mode_title16));
			
			// Captions are numbered from 1 in the text while setup25_caption is read from index 0.
			CreateTV(context, c, listview, "1. " + setup25_caption[0]);
			RadioGroup rg_41 = CreateRG(context, c, listview, setup25_values[0]);
			setup_part1 = "*";
			
			rg_41.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					
					// Position 0 maps to *, later positions to position minus one, e.g. the third
					// button gives 1.
					if(checkedId == 0)
						setup_part1 = "*";
					else
						setup_part1 = String.valueOf(checkedId - 1);
					
					setCommand("SETUP=" + 
							setup_part1 + 
							setup_part2 + 
							setup_part3 + 
							setup_part4 + 
							setup_part5 + 
							setup_part6 + 
							setup_part7 + 
							setup_part8 + 
							setup_part9 + 
							setup_part10 + 
							setup_part11 + 
							setup_part12 + 
							setup_part13 + 
							setup_part14 + 
							setup_part15 + 
							setup_part16 + 
							setup_part17 + 
							setup_part18 + 
							setup_part19 + 
							setup_part20 + 
							setup_part21 + 
							setup_part22 + 
							setup_part23 + 
							setup_part24 + 
							setup_part25);
				}
			});
			
			/* 2 */
			CreateTV(context, c, listview, "2. " + setup25_caption[1]);
			RadioGroup rg_42 = CreateRG(context, c, listview, setup25_values[1]);
			setup_part2 = "*";
			
			rg_42.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					
					if(checkedId == 0)
						setup_part2 = "*";
					else
						setup_part2 = String.valueOf(checkedId - 1);
					
					setCommand("SETUP=" + 
							setup_part1 + 
							setup_part2 + 
							setup_part3 + 
							setup_part4 + 
							setup_part5 + 
							setup_part6 + 
							setup_part7 + 
							setup_part8 + 
							setup_part9 + 
							setup_part10 + 
							setup_part11 + 
							setup_part12 + 
							setup_part13 + 
							setup_part14 + 
							setup_part15 + 
							setup_part16 + 
							setup_part17 + 
							setup_part18 + 
							setup_part19 + 
							setup_part20 + 
							setup_part21 + 
							setup_part22 + 
							setup_part23 + 
							setup_part24 + 
							setup_part25);
				}
			});
			
			/* 3 */
			CreateTV(context, c, listview, "3. " + setup25_caption[2]);
			// The first item is a text entry that maps to *; the other items are sent as written.
			Spinner sp_43 = CreateSP(context, c, listview, context.getString(R.string.set_mode_content3), "2", "3", "4", "5", "6", "7", "8", "9");
			setup_part3 = "*";
			
			sp_43.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					
					if(pos == 0)
						setup_part3 = "*";
					else
						setup_part3 = parent.getItemAtPosition(pos).toString(); 
					
					setCommand("SETUP=" + 
							setup_part1 + 
							setup_part2 + 
							setup_part3 + 
							setup_part4 + 
							setup_part5 + 
							setup_part6 + 
							setup_part7 + 
							setup_part8 + 
							setup_part9 + 
							setup_part10 + 
							setup_part11 + 
							setup_part12 + 
							setup_part13 + 
							setup_part14 + 
							setup_part15 + 
							setup_part16 + 
							setup_part17 + 
							setup_part18 + 
							setup_part19 + 
							setup_part20 + 
							setup_part21 + 
							setup_part22 + 
							setup_part23 + 
							setup_part24 + 
							setup_part25);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			/* 4 */
			CreateTV(context, c, listview, "4. " + setup25_caption[3]);
			setup_part4 = "5";
			Spinner sp_44 = CreateSP(context, c, listview, context.getString(R.string.set_mode_content3), "2", "3", "4", "5", "6", "7", "8", "9");
			sp_44.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					
					if(pos == 0)
						setup_part4 = "*";
					else
						setup_part4 = parent.getItemAtPosition(pos).toString();
					
					setCommand("SETUP=" + 
							setup_part1 + 
							setup_part2 + 
							setup_part3 + 
							setup_part4 + 
							setup_part5 + 
							setup_part6 + 
							setup_part7 + 
							setup_part8 + 
							setup_part9 + 
							setup_part10 + 
							setup_part11 + 
							setup_part12 + 
							setup_part13 + 
							setup_part14 + 
							setup_part15 + 
							setup_part16 + 
							setup_part17 + 
							setup_part18 + 
							setup_part19 + 
							setup_part20 + 
							setup_part21 + 
							setup_part22 + 
							setup_part23 + 
							setup_part24 + 
							setup_part25);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			/* 5 */
			CreateTV(context, c, listview, "5. " + setup25_caption[4]);
			Spinner sp_45 = CreateSP(context, c, listview, context.getString(R.string.set_mode_content3), "1", "2", "3", "4", "5", "6", "7", "8", "9");
			setup_part5 = "*";
			sp_45.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					
					if(pos == 0)
						setup_part5 = "*";
					else
						setup_part5 = parent.getItemAtPosition(pos).toString();
					
					setCommand("SETUP=" + 
							setup_part1 + 
							setup_part2 + 
							setup_part3 + 
							setup_part4 + 
							setup_part5 + 
							setup_part6 + 
							setup_part7 + 
							setup_part8 + 
							setup_part9 + 
							setup_part10 + 
							setup_part11 + 
							setup_part12 + 
							setup_part13 + 
							setup_part14 + 
							setup_part15 + 
							setup_part16 + 
							setup_part17 + 
							setup_part18 + 
							setup_part19 + 
							setup_part20 + 
							setup_part21 + 
							setup_part22 + 
							setup_part23 + 
							setup_part24 + 
							setup_part25);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			/* 6 */
			CreateTV(context, c, listview, "6. " + setup25_caption[5]);
			
			setup_part6 = "*";
			
			Spinner sp_46 = CreateSP(context, c, listview, setup25_values[5]);

			sp_46.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					
					// Here the position itself is the digit, not position minus one; parts 15 to
					// 17 do the same.
					if(pos == 0)
						setup_part6 = "*";
					else
						setup_part6 = String.valueOf(pos);
					
					setCommand("SETUP=" + 
							setup_part1 + 
							setup_part2 + 
							setup_part3 + 
							setup_part4 + 
							setup_part5 + 
							setup_part6 + 
							setup_part7 + 
							setup_part8 + 
							setup_part9 + 
							setup_part10 + 
							setup_part11 + 
							setup_part12 + 
							setup_part13 + 
							setup_part14 + 
							setup_part15 + 
							setup_part16 + 
							setup_part17 + 
							setup_part18 + 
							setup_part19 + 
							setup_part20 + 
							setup_part21 + 
							setup_part22 + 
							setup_part23 + 
							setup_part24 + 
							setup_part25);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			
			/* 7 */
			setup_part7 = "*";
			
			// Item 7 appears only for model 3; for other models part 7 stays *.
			if(model_id == 3)
			{
				
				CreateTV(context, c, listview, "7. " + setup25_caption[6]);
				RadioGroup rg_47 = CreateRG(context, c, listview, setup25_values[6]);
				
				rg_47.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						
						if(checkedId == 0)
							setup_part7 = "*";
						else
							setup_part7 = String.valueOf(checkedId - 1);
						
						setCommand("SETUP=" + 
								setup_part1 + 
								setup_part2 + 
								setup_part3 + 
								setup_part4 + 
								setup_part5 + 
								setup_part6 + 
								setup_part7 + 
								setup_part8 + 
								setup_part9 + 
								setup_part10 + 
								setup_part11 + 
								setup_part12 + 
								setup_part13 + 
								setup_part14 + 
								setup_part15 + 
								setup_part16 + 
								setup_part17 + 
								setup_part18 + 
								setup_part19 + 
								setup_part20 + 
								setup_part21 + 
								setup_part22 + 
								setup_part23 + 
								setup_part24 + 
								setup_part25);
					}
				});
			}
			
			/* 8 */
			CreateTV(context, c, listview, "8. " + setup25_caption[7]);
			
			setup_part8 = "*";
			Spinner sp_48 = CreateSP(context, c, listview, setup25_values[7]);
			
			sp_48.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					
					// Position 9 is sent as 9 while positions 1 to 8 become 0 to 7, so no choice
					// yields 8.
					if(pos == 0)
						setup_part8 = "*";
					else
					{
						if(pos == 9)
							setup_part8 = String.valueOf(pos);
						else
							setup_part8 = String.valueOf(pos - 1);
					}
					
					setCommand("SETUP=" + 
							setup_part1 + 
							setup_part2 + 
							setup_part3 + 
							setup_part4 + 
							setup_part5 + 
							setup_part6 + 
							setup_part7 + 
							setup_part8 + 
							setup_part9 + 
							setup_part10 + 
							setup_part11 + 
							setup_part12 + 
							setup_part13 + 
							setup_part14 + 
							setup_part15 + 
							setup_part16 + 
							setup_part17 + 
							setup_part18 + 
							setup_part19 + 
							setup_part20 + 
							setup_part21 + 
							setup_part22 + 
							setup_part23 + 
							setup_part24 + 
							setup_part25);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			
			/* 9 */
			CreateTV(context, c, listview, "9. " + setup25_caption[8]);
			setup_part9 = "*";
			
			Spinner sp_49 = CreateSP(context, c, listview, setup25_values[8]);

			sp_49.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					
					if(pos == 0)
						setup_part9 = "*";
					else
					{
						setup_part9 = String.valueOf(pos - 1);
					}
					
					setCommand("SETUP=" + 
							setup_part1 + 
							setup_part2 + 
							setup_part3 + 
							setup_part4 + 
							setup_part5 + 
							setup_part6 + 
							setup_part7 + 
							setup_part8 + 
							setup_part9 + 
							setup_part10 + 
							setup_part11 + 
							setup_part12 + 
							setup_part13 + 
							setup_part14 + 
							setup_part15 + 
							setup_part16 + 
							setup_part17 + 
							setup_part18 + 
							setup_part19 + 
							setup_part20 + 
							setup_part21 + 
							setup_part22 + 
							setup_part23 + 
							setup_part24 + 
							setup_part25);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			
			/* 10 */
			CreateTV(context, c, listview, "10. " + setup25_caption[9]);
			
			RadioGroup rg_410 = CreateRG(context, c, listview, setup25_values[9]);
			
			setup_part10 = "*";
			
			rg_410.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					
					if(checkedId == 0)
						setup_part10 = "*";
					else
						setup_part10 = String.valueOf(checkedId - 1);
					
					setCommand("SETUP=" + 
							setup_part1 + 
							setup_part2 + 
							setup_part3 + 
							setup_part4 + 
							setup_part5 + 
							setup_part6 + 
							setup_part7 + 
							setup_part8 + 
							setup_part9 + 
							setup_part10 + 
							setup_part11 + 
							setup_part12 + 
							setup_part13 + 
							setup_part14 + 
							setup_part15 + 
							setup_part16 + 
							setup_part17 + 
							setup_part18 + 
							setup_part19 + 
							setup_part20 + 
							setup_part21 + 
							setup_part22 + 
							setup_part23 + 
							setup_part24 + 
							setup_part25);
				}
			});
			
			/* 11 */
			CreateTV(context, c, listview, "11. " + setup25_caption[10]);
			setup_part11 = "*";
			Spinner sp_411 = CreateSP(context, c, listview, setup25_values[10]);
			
			sp_411.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					
					if(pos == 0)
						setup_part11 = "*";
					else
					{
						setup_part11 = String.valueOf(pos - 1);
					}
					
					setCommand("SETUP=" + 
							setup_part1 + 
							setup_part2 + 
							setup_part3 + 
							setup_part4 + 
							setup_part5 + 
							setup_part6 + 
							setup_part7 + 
							setup_part8 + 
							setup_part9 + 
							setup_part10 + 
							setup_part11 + 
							setup_part12 + 
							setup_part13 + 
							setup_part14 + 
							setup_part15 + 
							setup_part16 + 
							setup_part17 + 
							setup_part18 + 
							setup_part19 + 
							setup_part20 + 
							setup_part21 + 
							setup_part22 + 
							setup_part23 + 
							setup_part24 + 
							setup_part25);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			
			/* 12 */
			CreateTV(context, c, listview, "12. " + setup25_caption[11]);
			setup_part12 = "*";
			Spinner sp_412 = CreateSP(context, c, listview, setup25_values[11]);
			sp_412.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					
					if(pos == 0)
						setup_part12 = "*";
					else
					{
						setup_part12 = String.valueOf(pos - 1);
					}
					
					setCommand("SETUP=" + 
							setup_part1 + 
							setup_part2 + 
							setup_part3 + 
							setup_part4 + 
							setup_part5 + 
							setup_part6 + 
							setup_part7 + 
							setup_part8 + 
							setup_part9 + 
							setup_part10 + 
							setup_part11 + 
							setup_part12 + 
							setup_part13 + 
							setup_part14 + 
							setup_part15 + 
							setup_part16 + 
							setup_part17 + 
							setup_part18 + 
							setup_part19 + 
							setup_part20 + 
							setup_part21 + 
							setup_part22 + 
							setup_part23 + 
							setup_part24 + 
							setup_part25);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			
			/* 13 */
			CreateTV(context, c, listview, "13. " + setup25_caption[12]);
			setup_part13 = "*";
			Spinner sp_413 = CreateSP(context, c, listview, setup25_values[12]);
			sp_413.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					
					if(pos == 0)
						setup_part13 = "*";
					else
					{
						setup_part13 = String.valueOf(pos - 1);
					}
					
					setCommand("SETUP=" + 
							setup_part1 + 
							setup_part2 + 
							setup_part3 + 
							setup_part4 + 
							setup_part5 + 
							setup_part6 + 
							setup_part7 + 
							setup_part8 + 
							setup_part9 + 
							setup_part10 + 
							setup_part11 + 
							setup_part12 + 
							setup_part13 + 
							setup_part14 + 
							setup_part15 + 
							setup_part16 + 
							setup_part17 + 
							setup_part18 + 
							setup_part19 + 
							setup_part20 + 
							setup_part21 + 
							setup_part22 + 
							setup_part23 + 
							setup_part24 + 
							setup_part25);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			
			/* 14 */
			CreateTV(context, c, listview, "14. " + setup25_caption[13]);
			setup_part14 = "*";
			Spinner sp_414 = CreateSP(context, c, listview, setup25_values[13]);
			sp_414.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					
					if(pos == 0)
						setup_part14 = "*";
					else
					{
						setup_part14 = String.valueOf(pos - 1);
					}
					
					setCommand("SETUP=" + 
							setup_part1 + 
							setup_part2 + 
							setup_part3 + 
							setup_part4 + 
							setup_part5 + 
							setup_part6 + 
							setup_part7 + 
							setup_part8 + 
							setup_part9 + 
							setup_part10 + 
							setup_part11 + 
							setup_part12 + 
							setup_part13 + 
							setup_part14 + 
							setup_part15 + 
							setup_part16 + 
							setup_part17 + 
							setup_part18 + 
							setup_part19 + 
							setup_part20 + 
							setup_part21 + 
							setup_part22 + 
							setup_part23 + 
							setup_part24 + 
							setup_part25);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			
			/* 15 */
			CreateTV(context, c, listview, "15. " + setup25_caption[14]);
			setup_part15 = "*";
			Spinner sp_415 = CreateSP(context, c, listview, setup25_values[14]);
			sp_415.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					
					if(pos == 0)
						setup_part15 = "*";
					else
					{
						setup_part15 = String.valueOf(pos);
					}
					
					setCommand("SETUP=" + 
							setup_part1 + 
							setup_part2 + 
							setup_part3 + 
							setup_part4 + 
							setup_part5 + 
							setup_part6 + 
							setup_part7 + 
							setup_part8 + 
							setup_part9 + 
							setup_part10 + 
							setup_part11 + 
							setup_part12 + 
							setup_part13 + 
							setup_part14 + 
							setup_part15 + 
							setup_part16 + 
							setup_part17 + 
							setup_part18 + 
							setup_part19 + 
							setup_part20 + 
							setup_part21 + 
							setup_part22 + 
							setup_part23 + 
							setup_part24 + 
							setup_part25);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			
			/* 16 */
			CreateTV(context, c, listview, "16. " + setup25_caption[15]);
			setup_part16 = "*";
			Spinner sp_416 = CreateSP(context, c, listview, setup25_values[15]);
			sp_416.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					
					if(pos == 0)
						setup_part16 = "*";
					else
					{
						setup_part16 = String.valueOf(pos);
					}
					
					setCommand("SETUP=" + 
							setup_part1 + 
							setup_part2 + 
							setup_part3 + 
							setup_part4 + 
							setup_part5 + 
							setup_part6 + 
							setup_part7 + 
							setup_part8 + 
							setup_part9 + 
							setup_part10 + 
							setup_part11 + 
							setup_part12 + 
							setup_part13 + 
							setup_part14 + 
							setup_part15 + 
							setup_part16 + 
							setup_part17 + 
							setup_part18 + 
							setup_part19 + 
							setup_part20 + 
							setup_part21 + 
							setup_part22 + 
							setup_part23 + 
							setup_part24 + 
							setup_part25);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			
			/* 17 */
			CreateTV(context, c, listview, "17. " + setup25_caption[16]);
			setup_part17 = "*";
			Spinner sp_417 = CreateSP(context, c, listview, setup25_values[16]);
			sp_417.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					
					if(pos == 0)
						setup_part17 = "*";
					else
					{	
						setup_part17 = String.valueOf(pos);
					}
					
					setCommand("SETUP=" + 
							setup_part1 + 
							setup_part2 + 
							setup_part3 + 
							setup_part4 + 
							setup_part5 + 
							setup_part6 + 
							setup_part7 + 
							setup_part8 + 
							setup_part9 + 
							setup_part10 + 
							setup_part11 + 
							setup_part12 + 
							setup_part13 + 
							setup_part14 + 
							setup_part15 + 
							setup_part16 + 
							setup_part17 + 
							setup_part18 + 
							setup_part19 + 
							setup_part20 + 
							setup_part21 + 
							setup_part22 + 
							setup_part23 + 
							setup_part24 + 
							setup_part25);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			
			/* 18 */
			CreateTV(context, c, listview, "18. " + setup25_caption[17]);
			setup_part18 = "*";
			Spinner sp_418 = CreateSP(context, c, listview, setup25_values[17]);
			sp_418.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					
					if(pos == 0)
						setup_part18 = "*";
					else
					{
						setup_part18 = String.valueOf(pos - 1);
					}
					
					setCommand("SETUP=" + 
							setup_part1 + 
							setup_part2 + 
							setup_part3 + 
							setup_part4 + 
							setup_part5 + 
							setup_part6 + 
							setup_part7 + 
							setup_part8 + 
							setup_part9 + 
							setup_part10 + 
							setup_part11 + 
							setup_part12 + 
							setup_part13 + 
							setup_part14 + 
							setup_part15 + 
							setup_part16 + 
							setup_part17 + 
							setup_part18 + 
							setup_part19 + 
							setup_part20 + 
							setup_part21 + 
							setup_part22 + 
							setup_part23 + 
							setup_part24 + 
							setup_part25);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			
			/* 19 */
			CreateTV(context, c, listview, "19. " + setup25_caption[18]);
			setup_part19 = "*";
			Spinner sp_419 = CreateSP(context, c, listview, setup25_values[18]);
			sp_419.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					
					if(pos == 0)
						setup_part19 = "*";
					else
					{
						setup_part19 = String.valueOf(pos - 1);
					}
					
					setCommand("SETUP=" + 
							setup_part1 + 
							setup_part2 + 
							setup_part3 + 
							setup_part4 + 
							setup_part5 + 
							setup_part6 + 
							setup_part7 + 
							setup_part8 + 
							setup_part9 + 
							setup_part10 + 
							setup_part11 + 
							setup_part12 + 
							setup_part13 + 
							setup_part14 + 
							setup_part15 + 
							setup_part16 + 
							setup_part17 + 
							setup_part18 + 
							setup_part19 + 
							setup_part20 + 
							setup_part21 + 
							setup_part22 + 
							setup_part23 + 
							setup_part24 + 
							setup_part25);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			break;
			
		}			
		
		return listview;
	}
	
	
	
	/**
	 * Builds a spinner over items with SetModeActivity, adds it full-width to c and records it in
	 * lv for later hiding; the caller attaches the listener.
	 */
	private static Spinner CreateSP(Context context, LinearLayout c, List<View> lv, final String... items)
	{
		LinearLayout.LayoutParams lp;
		
		lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		Spinner sp = SetModeActivity.BuildSP(context, items);

		c.addView(sp, lp);
		
		lv.add(sp);
		
		return sp;
	}

	/**
	 * Builds a caption, adds it full-width to c and records it in lv.
	 */
	private static TextView CreateTV(Context context, LinearLayout c, List<View> lv, final String caption)
	{
		LinearLayout.LayoutParams lp;
		
		lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView tv = SetModeActivity.BuildCaption(context, caption);

		c.addView(tv, lp);
		
		lv.add(tv);
		
		return tv;
	}

	/**
	 * Builds a radio group over items, adds it full-width to c and records it in lv; listeners
	 * treat checkedId as the button position.
	 */
	private static RadioGroup CreateRG(Context context, LinearLayout c, List<View> lv, final String... items)
	{
		LinearLayout.LayoutParams lp;

			lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			RadioGroup rg = SetModeActivity.BuildRG(context, items);
	
			c.addView(rg, lp);
			
			lv.add(rg);
			
			return rg;
		}

	/**
	 * Page 6 boxes, created anew on each visit; null until page 6 first runs, which LoadViewByStep
	 * checks before hiding them.
	 */
	private CheckBox cb0, cb1, cb2, cb3, cb4;

	/**
	 * Amount field of page 6 or page 8, whichever was built last.
	 */
	private EditText et1;
	
	/**
	 * Prefixes the password, stores the result in sms_command and shows it in content_command,
	 * which both send handlers read. Example: with pass p, the command X is shown and sent as p,X;
	 * the font tag only colours the text.
	 */
	private static void setCommand(final String command)
	{
		sms_command = pass + "," + command;
		String comanda = "<font color=\"#ead000\">" + sms_command + "<font>";
		content_command.setText(Html.fromHtml(comanda));
	}

	/**
	 * Turns both send buttons on or off together; the SMS button is toggled even when hidden.
	 */
	private void SetSend(boolean b)
	{
		content_send_i.setEnabled(b);
		content_send_s.setEnabled(b);
	}
	
	/**
	 * Hides the keyboard, registers the next-step receiver only while a wait page is shown, sets
	 * the Next label and redraws the indicator and caption; steps beyond step_count change only
	 * the receiver.
	 */
	private void CurrentStep(int step)
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(step_indicator.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		
		// unregisterReceiver throws when the receiver is not registered, which is the usual case
		// on non-wait pages; the catch ignores that.
		try 
    	{
			if(wait_steps_actual.contains(step - 1))
				registerReceiver(nsr, filter);
			else
				unregisterReceiver(nsr);

	    } 
    	catch (Exception e) 
    	{
	    }
		
		// Disables every button but the last, re-enables those before the current step and checks
		// the current one. Example: on step 3 buttons 0 and 1 are enabled and button 2 is checked.
		if(step <= step_count)
		{
			// set text next
			if(step == step_count)
				next.setText(getString(R.string.finish));
			else
				next.setText(getString(R.string.next));
			
			// contains(step) means the next page is a wait page; if that page is the last, this
			// page is labelled Finish. Example: 6 steps with a wait page at step 6 label step 5
			// Finish.
			if(wait_steps_actual.contains(step) && step == (step_count - 1))
			{
					next.setText(getString(R.string.finish));
			}
			
			// disable
			for(int i = 0; i < step_count - 1; i++)
				((RadioButton)step_indicator.getChildAt(i)).setEnabled(false);
		
			// indicate
			for(int i = 0; i < step - 1; i++)
				((RadioButton)step_indicator.getChildAt(i)).setEnabled(true);
		
			((RadioButton)step_indicator.getChildAt(step - 1)).setChecked(true);
		
			// counter
			step_caption.setText(String.format(STEP_CAPTION_PATTERN, step));
		}
	}
	
	/**
	 * Adds a row of step_count radio buttons and a caption below it to base_view; ids 1 and 2 let
	 * RelativeLayout rules refer to them. At least one button must exist, since the first is
	 * checked at once.
	 */
	private RadioGroup createStepIndicator(int step_count)
	{
		RadioGroup result = new RadioGroup(context);
		// Id 1 is the anchor for the caption's BELOW rule, and the caption's id 2 is the anchor
		// for the page body in InitViews.
		result.setId(1);
		
		for(int i = 0; i < step_count; i++)
		{
			RadioButton b = new RadioButton(context);

			b.setButtonDrawable(R.drawable.step_indicator);
		
			// 20 * density + 0.5 rounds dp to pixels: density 1.5 gives 30.5, cast down to 30
			// pixels.
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
					(int)(20 * metrics.density + 0.5f), (int) (20 * metrics.density + 0.5f));
			b.setLayoutParams(lp);
		
			b.setEnabled(false);
		
			result.addView(b);
		}

		((RadioButton)result.getChildAt(0)).setChecked(true);
		result.setOrientation(RadioGroup.HORIZONTAL);
		RelativeLayout.LayoutParams r_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				(int) (30 * metrics.density + 0.5f));
		r_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

		result.setLayoutParams(r_lp);
		result.setGravity(Gravity.CENTER);
		result.setBackgroundResource(R.color.list_bg_color);
		base_view.addView(result);
		
		step_caption = new TextView(context);

		step_caption.setText(String.format(STEP_CAPTION_PATTERN, step));
		step_caption.setTextSize((int)(12 * metrics.density + 0.5f));
		RelativeLayout.LayoutParams c_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		c_lp.addRule(RelativeLayout.BELOW, result.getId());
		step_caption.setLayoutParams(c_lp);
		step_caption.setPadding(0, 0, 0, (int)(10 * metrics.density + 0.5f));
		step_caption.setGravity(Gravity.CENTER);
		step_caption.setBackgroundResource(R.color.list_bg_color);
		step_caption.setId(2);
		base_view.addView(step_caption);
		
		return result;
	}
	
	@Override
	public void onPause() {
		// Saves the step; onDestroy resets it to 0.
		pref.setInt("pref_wiz_step", this.step);
		super.onPause();
	}
	
	/**
	 * CurrentStep also registers the receiver again when the current page is a wait page.
	 */
	@Override
	public void onResume() {
		try 
    	{
	        // This redraws the indicator for the step shown; the step field is not changed.
	        CurrentStep(this.step);
	    } 
    	catch (Exception e) 
    	{
	    }
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		pref.setInt("pref_wiz_step", 0);
		// The receiver is still registered when the wizard ends on a wait page.
		try 
    	{
			unregisterReceiver(nsr);
	    } 
    	catch (Exception e) 
    	{
	    }
		super.onDestroy();
	}
	
	/**
	 * Presses Next on arrival, so NextClick(false) runs as for a tap: it finishes the wizard if
	 * the button reads Finish, otherwise it moves past the wait page.
	 */
	public class NextStepReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			next.performClick();
		}
	}
}
