/*
 * Exercises the locator screen against a local server: filling the two cell rows or the coordinate
 * fields, which controls are enabled, the lookup that runs on an LBSWorkThread, and the map screen
 * it opens with the URL it loads. Tests either press Show or call LocatorsActivity.BuildLBSMap
 * directly, then wait for the lookup thread and idle the main looper so its toasts and
 * startActivity run. MapViewActivity keeps the last values in static fields, which reset clears
 * before each test and which the map's Locators button uses to refill a new locator screen.
 */
package com.soltetix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.dorvolio.SolteTixActivity;
import com.dorvolio.lib.R;
import com.soltetix.transaction.LBSDataUtils.LbsDataProvider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class LocatorsTest {
	private static final String MAP = "http://maps.example/utel/";
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The server listens on the port of the smscenter.address system property, which must be
		// set.
		server = stubserver.StubServer.start(URI.create(System.getProperty("smscenter.address")).getPort());
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void reset() {
		MapViewActivity.ClearValues();
		PassActivity.isCheckPass = false;
	}

	private static LocatorsActivity open(Intent intent) {
		return Robolectric.buildActivity(LocatorsActivity.class, intent).setup().get();
	}

	/**
	 * row is 0 or 1, picking the first or second line of mcc, mnc, lac and cid fields.
	 */
	private static void fill(LocatorsActivity a, int row, String mcc, String mnc, String lac, String cid) {
		int[][] ids = { { R.id.mcc1, R.id.mnc1, R.id.lac1, R.id.cid1 }, { R.id.mcc2, R.id.mnc2, R.id.lac2, R.id.cid2 } };
		String[] v = { mcc, mnc, lac, cid };
		for (int i = 0; i < 4; i++)
			((EditText) a.findViewById(ids[row][i])).setText(v[i]);
	}

	private static String text(LocatorsActivity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	private static int checked(LocatorsActivity a, int group) {
		return ((RadioGroup) a.findViewById(group)).getCheckedRadioButtonId();
	}

	/** Waits for the lookup thread to end, then runs what it posted to the UI thread. */
	private static void awaitLookup() throws InterruptedException {
		for (int i = 0; i < 2000; i++) {
			boolean busy = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.isAlive() && t.getClass().getName().endsWith("LBSWorkThread"))
					busy = true;
			if (!busy)
				break;
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String mapUrl(Intent intent) {
		// Builds the map screen from the Intent and reads the URL its WebView last loaded.
		MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class, intent).setup().get();
		return shadowOf((WebView) map.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	// From the device list's menu, two known cells summed on Yandex data reach the map;
	// Locators on the map reopens the locator with the cells back in hex.
	@Test
	public void cellsSummedReachMapAndRefill() throws Exception {
		SolteTixActivity main = Robolectric.buildActivity(SolteTixActivity.class).setup().get();
		// Reaches the locator the way a user does, through the device list's menu.
		shadowOf(main).clickMenuItem(R.id.locators);
		LocatorsActivity loc = open(shadowOf(main).getNextStartedActivity());
		fill(loc, 0, "250", "1", "1234", "5678");
		fill(loc, 1, "250", "1", "1234", "5679");
		((RadioGroup) loc.findViewById(R.id.round_type)).check(R.id.by_sum);
		loc.findViewById(R.id.show).performClick();
		awaitLookup();

		Intent toMap = shadowOf(loc).getNextStartedActivity();
		assertEquals(MapViewActivity.class.getName(), toMap.getComponent().getClassName());
		assertTrue(loc.isFinishing());
		assertEquals(MAP + "ya_map.html?lat1=55.755715&lon1=37.629693&per1=1664", mapUrl(toMap));
		// The fields are hex: LAC 1234 is 4660 in decimal, and the cells 5678 and 5679 are 22136
		// and 22137.
		assertArrayEquals(new String[] { "4660", "4660" }, MapViewActivity.original_LAC);

		MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class, toMap).setup().get();
		map.findViewById(R.id.locators).performClick();
		assertTrue(map.isFinishing());
		LocatorsActivity again = open(shadowOf(map).getNextStartedActivity());
		// The refilled fields show the values back in hex.
		assertEquals("1234", text(again, R.id.lac2));
		assertEquals("5679", text(again, R.id.cid2));
		assertEquals(R.id.by_sum, checked(again, R.id.round_type));
		assertEquals(R.id.dataYA, checked(again, R.id.dataGroup));
	}

	// Typed coordinates open the map; Locators refills them, Done clears and closes.
	@Test
	public void mapFromCoordinatesDoneAndLocators() {
		LocatorsActivity loc = open(new Intent());
		((RadioGroup) loc.findViewById(R.id.radioGroup2)).check(R.id.radio1);
		((RadioGroup) loc.findViewById(R.id.map_type)).check(R.id.map_google);
		((EditText) loc.findViewById(R.id.lat)).setText("55 45.5");
		((EditText) loc.findViewById(R.id.lon)).setText("37 5");
		loc.findViewById(R.id.show).performClick();
		Intent toMap = shadowOf(loc).getNextStartedActivity();
		// Minutes are divided by 60: 55 + 45.5/60 = 55.758333 and 37 + 5/60 = 37.083333.
		assertEquals(MAP + "gl_map.html?lat1=55.758333&lon1=37.083333&name=", mapUrl(toMap));

		MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class, toMap).setup().get();
		map.findViewById(R.id.locators).performClick();
		LocatorsActivity again = open(shadowOf(map).getNextStartedActivity());
		assertEquals("55.758333", text(again, R.id.lat));
		assertEquals(R.id.map_google, checked(again, R.id.map_type));
		assertEquals(View.VISIBLE, again.findViewById(R.id.view_gps_locator).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.view_lbs_locator).getVisibility());

		// A fresh map screen from the same Intent, because the first one has finished.
		map = Robolectric.buildActivity(MapViewActivity.class, toMap).setup().get();
		map.findViewById(R.id.done).performClick();
		assertNull(MapViewActivity.original_lat);
		assertTrue(map.isFinishing());
	}

	// Show needs one complete row (or both coordinates); summing needs two rows and Yandex data.
	@Test
	public void fieldAnalysis() {
		LocatorsActivity loc = open(new Intent());
		View show = loc.findViewById(R.id.show), bySum = loc.findViewById(R.id.by_sum);
		assertFalse(show.isEnabled());
		// A blank cid counts as missing, so the row is not complete.
		fill(loc, 0, "250", "1", "1234", " ");
		assertFalse(show.isEnabled());
		fill(loc, 0, "250", "1", "1234", "5678");
		assertTrue(show.isEnabled());
		assertFalse(bySum.isEnabled());
		fill(loc, 1, "250", "1", "1234", "5679");
		assertTrue(bySum.isEnabled());
		((RadioGroup) loc.findViewById(R.id.round_type)).check(R.id.by_sum);
		((RadioGroup) loc.findViewById(R.id.dataGroup)).check(R.id.dataGL);
		assertFalse(bySum.isEnabled());
		assertEquals(R.id.by_one, checked(loc, R.id.round_type));

		((RadioGroup) loc.findViewById(R.id.radioGroup2)).check(R.id.radio1);
		assertFalse(show.isEnabled());
		((EditText) loc.findViewById(R.id.lat)).setText("55.75");
		assertFalse(show.isEnabled());
		((EditText) loc.findViewById(R.id.lon)).setText("37.62");
		assertTrue(show.isEnabled());
	}

	// Degrees pass as typed, minutes become degrees; a bad entry toasts and opens no map.
	@Test
	public void coordinatesParsed() {
		// Each case is the typed latitude and longitude, then the expected ones, or null where the
		// entry must be refused: the letter prefix is dropped, 55 5 gives 55 + 5/60 = 55.083333, a
		// comma or a minute part with no digit before the point is refused, and trailing spaces
		// are ignored.
		String[][] cases = { { "N55.75", "37.62", "55.75", "37.62" }, { "55 5", "37 45.5", "55.083333", "37.758333" },
				{ "abc", "37.62", null, null }, { "55 .5", "37.62", null, null }, { "55 45,5", "37.62", null, null },
				{ "55 45.5 ", "37.62 ", "55.758333", "37.62" } };
		for (String[] c : cases) {
			LocatorsActivity loc = open(new Intent());
			((RadioGroup) loc.findViewById(R.id.radioGroup2)).check(R.id.radio1);
			((EditText) loc.findViewById(R.id.lat)).setText(c[0]);
			((EditText) loc.findViewById(R.id.lon)).setText(c[1]);
			// Cleared so a toast from an earlier case cannot satisfy the check.
			ShadowToast.reset();
			loc.findViewById(R.id.show).performClick();
			Intent toMap = shadowOf(loc).getNextStartedActivity();
			if (c[2] == null) {
				assertNull(c[0], toMap);
				assertEquals(loc.getString(R.string.error_lbs_parse), ShadowToast.getTextOfLatestToast());
			} else {
				assertArrayEquals(new String[] { c[2] }, toMap.getStringArrayExtra(MapViewActivity.LATITUDE));
				assertArrayEquals(new String[] { c[3] }, toMap.getStringArrayExtra(MapViewActivity.LONGITUDE));
			}
		}
	}

	// A partly filled row is left out of the lookup; a LAC that is no hex number is toasted.
	@Test
	public void partialRowSkippedBadHexToasted() throws Exception {
		LocatorsActivity loc = open(new Intent()), bad = open(new Intent());
		fill(loc, 0, "250", "1", "1234", "5678");
		((EditText) loc.findViewById(R.id.mcc2)).setText("250");
		loc.findViewById(R.id.show).performClick();
		awaitLookup();
		assertArrayEquals(new String[] { "250" }, MapViewActivity.original_MCC);
		assertEquals(MapViewActivity.class.getName(), shadowOf(loc).getNextStartedActivity().getComponent().getClassName());

		// 12O4 has a letter O where a hex digit belongs.
		fill(bad, 0, "250", "1", "12O4", "5678");
		bad.findViewById(R.id.show).performClick();
		assertEquals(bad.getString(R.string.error_lbs), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(bad).getNextStartedActivity());
	}

	// One by one: failed stations are named; none found, or the locator down, is toasted.
	@Test
	public void lookupErrorsToasted() throws Exception {
		LocatorsActivity loc = open(new Intent());
		// Stations here are given in decimal; the second is not found, so it is named in a toast,
		// and the map still opens on the first with a radius of 500.
		LocatorsActivity.BuildLBSMap(loc, 0, LbsDataProvider.GOOGLE, 0, new String[] { "250", "250" },
				new String[] { "1", "1" }, new String[] { "4660", "1" }, new String[] { "22136", "1" }, false, false);
		awaitLookup();
		assertEquals(String.format(loc.getString(R.string.base_station_data), "Google", loc.getString(R.string.base_station) + "2"),
				ShadowToast.getTextOfLatestToast());
		assertEquals(MAP + "gl_map.html?lat1=55.751244&lon1=37.618423&per1=500", mapUrl(shadowOf(loc).getNextStartedActivity()));

		ShadowToast.reset();
		// A single station that is not found gives the general error and no map.
		LocatorsActivity.BuildLBSMap(loc, 0, LbsDataProvider.GOOGLE, 0, new String[] { "250" },
				new String[] { "1" }, new String[] { "1" }, new String[] { "1" }, false, false);
		awaitLookup();
		assertEquals(loc.getString(R.string.error_lbs), ShadowToast.getTextOfLatestToast());

		String address = System.getProperty("locator.address");
		// Nothing listens on port 1, so the locator cannot be reached; the property is restored in
		// finally so later calls reach the server again.
		System.setProperty("locator.address", "http://127.0.0.1:1/lbs");
		try {
			LocatorsActivity.BuildLBSMap(loc, 0, LbsDataProvider.YANDEX, 1, new String[] { "250", "250" },
					new String[] { "1", "1" }, new String[] { "4660", "4660" }, new String[] { "22136", "22137" }, false, false);
			awaitLookup();
		} finally {
			System.setProperty("locator.address", address);
		}
		assertEquals(loc.getString(R.string.error_try_later), ShadowToast.getTextOfLatestToast());
		// Neither the failed lookup above nor this one started the map.
		assertNull(shadowOf(loc).getNextStartedActivity());
	}

	// A cell only Google knows: found through the other provider when allowed, else not found.
	@Test
	public void providerFallback() throws Exception {
		LocatorsActivity loc = open(new Intent());
		String[] mcc = { "250" }, mnc = { "99" }, lac = { "22" }, cid = { "51" };
		// The last argument allows asking the other provider; the cell is found there and shown on
		// the Yandex map with a radius of 1500, with no toast.
		LocatorsActivity.BuildLBSMap(loc, 1, LbsDataProvider.YANDEX, 0, mcc, mnc, lac, cid, false, true);
		awaitLookup();
		assertEquals(MAP + "ya_map.html?lat1=56.838011&lon1=60.597465&per1=1500", mapUrl(shadowOf(loc).getNextStartedActivity()));
		assertNull(ShadowToast.getTextOfLatestToast());

		// Without it, the Yandex failure names station 1 in one toast and the general error
		// follows as the latest.
		LocatorsActivity.BuildLBSMap(loc, 1, LbsDataProvider.YANDEX, 0, mcc, mnc, lac, cid, false, false);
		awaitLookup();
		assertEquals(loc.getString(R.string.error_lbs), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowToast.showedToast(String.format(loc.getString(R.string.base_station_data), "Yandex",
				loc.getString(R.string.base_station) + "1")));
		assertNull(shadowOf(loc).getNextStartedActivity());
	}
}
