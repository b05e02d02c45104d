/*
 * Feeds device replies to MessageParser.getBasicOperations and checks the text it builds and the
 * operation types it finds, including rows edited through ParserDB. The last test checks the
 * parser table itself: each row's string resource must hold as many format specifiers as the row's
 * count.
 */
package com.soltetix.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dorvolio.lib.R;
import com.soltetix.DB.ParserDB.OperationType;

@RunWith(RobolectricTestRunner.class)
public class MessageParserTest {
	private Context c = RuntimeEnvironment.getApplication();

	private String read(String sms) {
		return MessageParser.getBasicOperations(c, sms).message;
	}

	@Test
	public void repliesAreTranslatedLineByLine() {
		assertEquals("Battery: 80%", read("Bat=80%"));
		assertEquals("Battery: 4.1 V (85%)\nHello", read("Battery: 4.1v (85%)\nHello"));
		assertEquals("Current mode:\nInterval: 015 min\nGPS coordinates\nOutput channel on", read("Mode=015M,G,K+"));
		assertEquals("Current mode:\nInterval: 001 h\nFull position report (F)\nOutput channel off", read("Mode=001H,F,K-"));
		assertEquals("Sensor sensitivity 3\nReaction: call", read("Sensor=3/2"));
		assertEquals("Alarm! Shock", read("Alarm! Sensor: shock"));

		// The expected text pairs the first two labels of set_mode_strings37 with entry 1 of
		// set_mode_strings3 and entry 1 of set_mode_strings4.
		MessageParser.SmsData setup = MessageParser.getBasicOperations(c, "SETUP=1134567");
		Resources r = c.getResources();
		assertTrue(setup.message, setup.message.startsWith("Device settings:\n1. "
				+ r.getStringArray(R.array.set_mode_strings37)[0] + ": " + r.getStringArray(R.array.set_mode_strings3)[1]
				+ "\n2. " + r.getStringArray(R.array.set_mode_strings37)[1] + ": " + r.getStringArray(R.array.set_mode_strings4)[1]));
		assertEquals(Arrays.asList(OperationType.SETUP), setup.message_operations);

		// Degrees and minutes become decimal degrees with six places: 55 + 45.0/60 = 55.75 and 37
		// + 30.5/60 = 37.508333; each of the two lines yields one operation.
		MessageParser.SmsData gps = MessageParser.getBasicOperations(c, "N55 45.0000\nE37 30.5000");
		assertEquals("55.750000", gps.N);
		assertEquals("37.508333", gps.E);
		assertEquals(Arrays.asList(OperationType.GPS_DATA), gps.operations);
		assertEquals(Arrays.asList(1, 1), gps.operation_count_per_string);
	}

	@Test
	public void rowsSetThroughParserDBApply() {
		ParserDB db = new ParserDB(c);
		db.open();
		// The table's first row, and a row with no pattern that only records its type.
		db.Update(1, "Speed=([0-9]+)", 1, "db_42", 0);
		db.Insert("Where ([0-9]+)", 1, null, OperationType.ASK_POSITION.ordinal());
		db.close();
		// Row 1 now names db_42 with one placeholder, so the captured 90 is formatted into it.
		assertEquals("SMS #90", read("Speed=90"));
		assertEquals(Arrays.asList(OperationType.ASK_POSITION),
				MessageParser.getBasicOperations(c, "Where 5").message_operations);
	}

	@Test
	public void everyPatternRowNamesAStringWithOnePlaceholderPerGroup() {
		ParserDB db = new ParserDB(c);
		db.open();
		Cursor rows = db.getData("pattern <> ''");
		assertTrue(rows.getCount() > 40);
		// Matches %s and %1$s through %9$s, so a string holding %1$s and %2$s counts 2.
		Pattern spec = Pattern.compile("%(\\d\\$)?s");
		while (rows.moveToNext()) {
			String name = rows.getString(rows.getColumnIndex("pattern"));
			int id = c.getResources().getIdentifier(name, "string", "com.dorvolio");
			assertTrue(name, id != 0);
			Matcher m = spec.matcher(c.getString(id));
			int n = 0;
			while (m.find())
				n++;
			assertEquals(name, rows.getInt(rows.getColumnIndex("count")), n);
		}
		db.close();
	}
}
