/*
 * Renders rows of a device command log as list items, inflating each from the device_log layout in
 * newView and filling it in bindView from the cursor columns status, name, command, device_id,
 * date, type and _id. Outgoing rows show a bold name with a coloured command, a date stamp and
 * icons picked by status and type, and tapping them offers to resend the command by SMS or
 * internet. Incoming rows, with status LOG_STATUS_INBOX, are instead split into one text view per
 * line, with cell-tower and GPS lines gathered into extra blocks; taps on these go to
 * LogDevice.ExecuteOperation. Several click paths cast the context to LogDevice, so the adapter
 * must be built with one.
 */
package com.dorvolio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltetix.DB.SolteTixDB;
import com.soltetix.DB.MessageParser;
import com.soltetix.DB.ParserDB;
import com.soltetix.preferences.Preferences;
import com.soltetix.sms.SMSProc;
import com.dorvolio.lib.R;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class LogAdapter extends CursorAdapter {

	public final static int SHOW_ALL = 0;
	public final static int SHOW_INCOMING = 1;
	public final static int SHOW_OUTGOING = 2;
	private final static StyleSpan STYLE_BOLD = new StyleSpan(
			Typeface.BOLD);
	private LayoutInflater mInflater;
	private Typeface tf;
	/**
	 * Receives message 0 when an internet resend reports success and 1 when it reports failure.
	 */
	private Handler handler;
	/**
	 * Only the inbox branch reads it, to get per-line action counts for a log row.
	 */
	private SolteTixDB db;
	private Context mContext;

	public LogAdapter(Context context, Cursor c, Handler connection_handler) {
		super(context, c);
		db = new SolteTixDB(context);
		handler = connection_handler;
		mInflater = LayoutInflater.from(context);
		mContext = context;

	}

	/**
	 * Pads a one-character string to two: "7" becomes "07"; "12" and empty strings come back
	 * unchanged.
	 */
	private static String AddZero(String s) {
		String tmp = s;
		if (tmp.length() == 1)
			tmp = "0" + tmp;
		return tmp;
	}

	private static String AddZero(int s) {
		return AddZero(String.valueOf(s));
	}

	/**
	 * Views are recycled, so every property a branch changes is reset first; the status switch
	 * then either returns early (none, inbox) or falls through to the type switch, which may
	 * replace the type icon set earlier.
	 */
	@Override
	public void bindView(View view, final Context context, final Cursor cursor) {
		TextView body = (TextView) view.findViewById(R.id.body);
		TextView time = (TextView) view.findViewById(R.id.time);
		TextView tdate = (TextView) view.findViewById(R.id.date);
		// Undoes the inbox branch's grey background and dark text on a recycled view; setting the
		// text appearance also resets the text colour.
		tdate.setTextAppearance(mContext, android.R.style.TextAppearance_Small);
		tdate.setBackgroundColor(0);

		RelativeLayout add_view = (RelativeLayout) view.findViewById(R.id.add_view);
		final int st = cursor.getInt(cursor.getColumnIndex("status"));
		BaseActivity.setLayoutFont(tf, body, tdate);

		String tmpName = cursor.getString(cursor.getColumnIndex("name"));
		// Names containing "db_" are treated as string resource names in package com.dorvolio and
		// replaced by their text.
		if (tmpName.contains("db_"))
			tmpName = context.getResources().getString(
					context.getResources().getIdentifier(tmpName, "string",
							"com.dorvolio"));

		// The name is looked up again as a resource name; when no such resource exists the
		// exception is printed and the name stays as it was.
		try {
			tmpName = context.getString(context.getResources()
					.getIdentifier(tmpName, "string", "com.dorvolio"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		final String name = tmpName;
		final String command = cursor.getString(cursor.getColumnIndex("command"));
		final int device_id = cursor.getInt(cursor.getColumnIndex("device_id"));

		// Produces "name\ncommand", with the name in bold and only the command part coloured.
		SpannableStringBuilder s = new SpannableStringBuilder(name);
		s.setSpan(STYLE_BOLD, 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		s.append("\n");
		int startOffset = s.length();
		s.append(command);
		s.setSpan(new ForegroundColorSpan(context.getResources().getColor(
				R.color.text_command_color)), startOffset, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		body.setText(s);

		Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));

		// Date getters are zero-based for the month and offset from 1900 for the year, hence the
		// +1 and +1900; the result is day.month.year on one line and hours:minutes on the next.
		tdate.setText(String.format("  %s.%s.%s",
				AddZero(date.getDate()), AddZero(date.getMonth() + 1), (date
						.getYear() + 1900))
				+ "\n"
				+ String.format("%s:%s", AddZero(date.getHours()),
						AddZero(date.getMinutes())));
		// Default layout for outgoing rows: time cleared, body and type icon visible, the inbox
		// container hidden.
		time.setText("");
		ImageView status = (ImageView) view.findViewById(R.id.status);
		ImageView type = (ImageView) view.findViewById(R.id.type);
		type.setVisibility(View.VISIBLE);
		body.setVisibility(View.VISIBLE);
		add_view.setVisibility(View.GONE);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setTitle(context.getString(R.string.sending));
				b.setMessage(String.format(
						context.getString(R.string.send_again), command));
				// "SIM" resends through SMS, then requeries the cursor so the list reloads with
				// any rows the send wrote.
				b.setPositiveButton("SIM", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SMSProc.sendSMS(context, device_id, name, command);
						cursor.requery();
						Toast.makeText(context,
								context.getString(R.string.try_to_send),
								Toast.LENGTH_LONG).show();
					}
				});
				b.setNegativeButton(context.getString(R.string.internet),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Preferences preferences = new Preferences(context);
								// With an empty "pref_unum" preference an error dialog is shown
								// and nothing is sent.
								if (preferences.getString("pref_unum").equals(""))
									Dialogs.YesDialog(
											context,
											context.getString(R.string.error),
											context.getString(R.string.no_number),
											null, -1);
								else {
									((LogDevice) context).showDialog(1);
									boolean send = SMSProc.sendINET(context, device_id, name, command);
									if (send)
										handler.sendEmptyMessage(0);
									else
										handler.sendEmptyMessage(1);
									Toast.makeText(context,
											context.getString(R.string.try_to_send),
											Toast.LENGTH_LONG).show();
								}

							}
						});
				b.show();
			}
		});

		// The _GSM variants also force the GSM type icon. LOG_STATUS_NONE returns, so its GSM icon
		// is never overridden by the type column.
		switch (st) {
		case SolteTixDB.LOG_STATUS_SEND_FAILED:
			status.setImageDrawable(context.getResources().getDrawable(
					R.drawable.status_failed));
			status.setVisibility(View.VISIBLE);
			add_view.setVisibility(View.GONE);
			break;
		case SolteTixDB.LOG_STATUS_SEND_FAILED_GSM:
			status.setImageDrawable(context.getResources().getDrawable(
					R.drawable.status_failed));
			status.setVisibility(View.VISIBLE);
			type.setImageDrawable(context.getResources().getDrawable(
					R.drawable.send_gsm));
			type.setVisibility(View.VISIBLE);
			add_view.setVisibility(View.GONE);
			break;
		case SolteTixDB.LOG_STATUS_NONE:
			status.setImageDrawable(context.getResources().getDrawable(
					R.drawable.status_unnown));
			status.setVisibility(View.VISIBLE);
			type.setImageDrawable(context.getResources().getDrawable(
					R.drawable.send_gsm));
			type.setVisibility(View.VISIBLE);
			add_view.setVisibility(View.GONE);
			return;
		case SolteTixDB.LOG_STATUS_SEND_SUCCSESS_ANSWER_GSM:
			status.setImageDrawable(context.getResources().getDrawable(
					R.drawable.status_succsess_resp));
			status.setVisibility(View.VISIBLE);
			type.setImageDrawable(context.getResources().getDrawable(
					R.drawable.send_gsm));
			type.setVisibility(View.VISIBLE);
			add_view.setVisibility(View.GONE);
			break;

		case SolteTixDB.LOG_STATUS_SEND_SUCCSESS:
			status.setImageDrawable(context.getResources().getDrawable(
					R.drawable.status_succsess));
			status.setVisibility(View.VISIBLE);
			add_view.setVisibility(View.GONE);
			break;
		case SolteTixDB.LOG_STATUS_SEND_SUCCSESS_GSM:
			status.setImageDrawable(context.getResources().getDrawable(
					R.drawable.status_succsess));
			status.setVisibility(View.VISIBLE);
			type.setImageDrawable(context.getResources().getDrawable(
					R.drawable.send_gsm));
			type.setVisibility(View.VISIBLE);
			add_view.setVisibility(View.GONE);
			break;
		case SolteTixDB.LOG_STATUS_SEND_SUCCSESS_ANSWER:
			status.setImageDrawable(context.getResources().getDrawable(
					R.drawable.status_succsess_resp));
			status.setVisibility(View.VISIBLE);
			add_view.setVisibility(View.GONE);
			break;
		// Incoming messages lose the resend click and show the date and a seconds-precision time
		// in separate grey boxes.
		case SolteTixDB.LOG_STATUS_INBOX:
			view.setOnClickListener(null);
			String d1 = AddZero(String.valueOf(date.getDate()));
			String m1 = AddZero(String.valueOf(date.getMonth() + 1));
			tdate.setText(String.format("%s.%s.%s", d1, m1,
					(date.getYear() + 1900)));
			tdate.setBackgroundColor(Color.parseColor("#585858"));
			tdate.setTextColor(Color.parseColor("#211F1F"));

			String h1 = AddZero(String.valueOf(date.getHours()));
			String m11 = AddZero(String.valueOf(date.getMinutes()));
			String sec1 = AddZero(String.valueOf(date.getSeconds()));

			time.setText(String.format("%s:%s:%s", h1, m11, sec1));
			time.setBackgroundColor(Color.parseColor("#585858"));
			time.setTextColor(Color.parseColor("#211F1F"));
			time.setVisibility(View.VISIBLE);

			// The message lines come from the name column, not from command.
			String[] lines = name.split("\n");
			add_view.removeAllViews();

			// One count per line, read by index i below; an index past the list's end throws and
			// is swallowed by the empty catch, leaving that line plain.
			List<Integer> action_count = db.stringOperations(cursor.getInt(cursor.getColumnIndex("_id")));
			String lbs_data = "";
			String gps_data = "";
			for (int i = 0; i < lines.length; i++) {
				// Cell tower lines are collected into one block, one value per line
				if (lines[i].contains("MCC") || (lines[i].contains("MNC"))
						|| (lines[i].contains("LAC"))
						|| (lines[i].contains("CID"))) {
					// Dots are removed and the line moves into lbs_data; the whole block is then
					// rebuilt, splitting a combined line in two, e.g. "MCC250 MNC01" becomes
					// "MCC250 " and "MNC01". Lines already split fall to the last branch and are
					// kept as they are.
					if (lbs_data.length() != 0)
						lbs_data += "\n";
					lbs_data += lines[i].replaceAll("\\.", "");
					lines[i] = "";
					String[] lbs_lines = lbs_data.split("\n");
					lbs_data = "";
					for (String lbs_string : lbs_lines) {

						if (lbs_string.contains("MCC")
								&& lbs_string.contains("MNC")) {
							int index = lbs_string.indexOf("MNC");
							lbs_data += lbs_string.substring(0, index) + "\n";
							lbs_data += lbs_string.substring(index) + "\n";
						} else if (lbs_string.contains("LAC")
								&& lbs_string.contains("CID")) {
							int index = lbs_string.indexOf("CID");
							lbs_data += lbs_string.substring(0, index) + "\n";
							lbs_data += lbs_string.substring(index) + "\n";
						} else if (lbs_string.trim().length() > 0)
							lbs_data += lbs_string + "\n";
					}
				}

				// GPS coordinates
				Pattern pattern = java.util.regex.Pattern.compile("(N|E)([0-9,.]+) ?([0-9,.]+)");
				// A whole line of the form N or E followed by numbers, such as "N12.34 5.67", is
				// moved into the GPS block.
				if(pattern.matcher(lines[i]).matches()){
					if (gps_data.length() != 0)
						gps_data += "\n";
					gps_data += lines[i];
					lines[i] = "";
				}
				
				// A "SETUP=" line takes in the next line when that line holds only digits or
				// whitespace, e.g. "SETUP=" plus "15" gives "SETUP=15"; the absorbed line is
				// emptied but still gets its view.
				if(lines[i].contains("SETUP=")){
					if(i!=(lines.length-1)){
						if("".equals(lines[i+1].trim().replaceAll("[0-9]+", ""))){
							lines[i] = lines[i] + lines[i+1];
							lines[i+1] = "";
						}
					}
				}
				
				TextView tv = new TextView(context);
				tv.setText(lines[i]);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Each line gets id i+100 and sits below id i+99, so cleared lines still need a
				// view to keep the chain unbroken.
				if (i == 0)
					lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				else
					lp.addRule(RelativeLayout.BELOW, (i + 100 - 1));
				tv.setId(i + 100);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				// Passed to ExecuteOperation with the chosen operation.
				final long date_l = cursor.getLong(cursor.getColumnIndex("date"));
				try {
					// Only non-empty lines with at least one action get the "more" icon and a
					// click; empty lines get zero height, so they take no space but keep the chain
					// of ids.
					if (action_count.get(i)>0 && tv.getText().length()!=0){
						final String text_line = lines[i];
						tv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.text_more, 0);
						tv.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								MessageParser.SmsData sms_data = MessageParser
										.getBasicOperations(context, text_line);
								// When the parser finds no operation, NONE is added so get(0) has
								// an element.
								if(sms_data.operations.size()==0)
									sms_data.operations.add(ParserDB.OperationType.NONE);
								((LogDevice) context).ExecuteOperation(
										device_id, sms_data,
										sms_data.operations.get(0), date_l);

							}
						});
					} else if (tv.getText().length()==0)
						tv.setHeight(0);
				} catch (Exception e) {
				}
				add_view.addView(tv, lp);
				// After the last line, the collected blocks go below it; the increment of i gives
				// the GPS block the cell-tower block's id to sit below and also ends the loop, as
				// i is already past the last index.
				if(i==lines.length-1){
					if (!("".equals(lbs_data))) {
						TextView tv1 = new TextView(context);
						tv1.setText(lbs_data);
						lp = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.FILL_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						if (i == 0)
							lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
						else
							lp.addRule(RelativeLayout.BELOW, (i + 100));
						lp.setMargins(0, 10, 0, 0);
						tv1.setGravity(Gravity.CENTER_VERTICAL);
						tv1.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.text_more, 0);
						final String text_line = lbs_data;
						tv1.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								MessageParser.SmsData sms_data = MessageParser
										.getBasicOperations(context, text_line);
								if(sms_data.operations.size()==0)
									sms_data.operations.add(ParserDB.OperationType.NONE);
								((LogDevice) context).ExecuteOperation(
										device_id, sms_data,
										sms_data.operations.get(0), date_l);

							}
						});
						add_view.addView(tv1, lp);
						i++;
						tv1.setId(i + 100);
					}
					if (!("".equals(gps_data))) {
						TextView tv1 = new TextView(context);
						tv1.setText(gps_data);
						lp = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.FILL_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						// Without a cell-tower block, i is unchanged and the GPS block sits
						// directly below the last line.
						if (i == 0)
							lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
						else
							lp.addRule(RelativeLayout.BELOW, (i + 100));
						lp.setMargins(0, 10, 0, 0);
						tv1.setGravity(Gravity.CENTER_VERTICAL);
						tv1.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.text_more, 0);
						final String text_line = gps_data;
						tv1.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								MessageParser.SmsData sms_data = MessageParser
										.getBasicOperations(context, text_line);
								if(sms_data.operations.size()==0)
									sms_data.operations.add(ParserDB.OperationType.NONE);
								((LogDevice) context).ExecuteOperation(
										device_id, sms_data,
										sms_data.operations.get(0), date_l);

							}
						});
						add_view.addView(tv1, lp);
					}

				
				}
			}
			// Only the line container is shown; returning skips the type switch, since incoming
			// rows show no icons.
			body.setVisibility(View.GONE);
			add_view.setVisibility(View.VISIBLE);
			status.setVisibility(View.GONE);
			type.setVisibility(View.GONE);
			return;
		// Unlisted status codes get the unknown icon, and the type switch still runs.
		default:
			add_view.setVisibility(View.GONE);
			status.setImageDrawable(context.getResources().getDrawable(
					R.drawable.status_unnown));
			status.setVisibility(View.VISIBLE);
			break;
		}

		// Type values other than GSM and internet keep whatever icon was set before.
		switch (cursor.getInt(cursor.getColumnIndex("type"))) {
		case SolteTixDB.LOG_TYPE_GSM:
			type.setImageDrawable(context.getResources().getDrawable(
					R.drawable.send_gsm));
			break;

		case SolteTixDB.LOG_TYPE_INTERNET:
			type.setImageDrawable(context.getResources().getDrawable(
					R.drawable.send_inet));
			break;
		}

	}

	/**
	 * Inflated without attaching to the parent, since the list view adds it; bindView fills in all
	 * content.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.device_log, parent, false);
		return view;
	}
}
