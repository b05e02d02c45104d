/*
 * Builds the about screen and checks three things: the version line matches the build integer
 * resource, every link in the info text starts a view intent for its own URL, and the call button
 * opens the dialer.
 */
package com.dorvolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.dorvolio.lib.R;
import com.soltetix.ui.PassActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void versionBuildLinksAndCall() {
		// A static flag on PassActivity, reset before the build so that a value left by an earlier
		// test does not carry in.
		PassActivity.isCheckPass = false;
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("Version 1.0, build " + a.getResources().getInteger(R.integer.build),
				((TextView) a.findViewById(R.id.textVer)).getText().toString());
		TextView info = (TextView) a.findViewById(R.id.textInfo);
		URLSpan[] links = info.getUrls();
		assertTrue(links.length >= 2);
		for (URLSpan link : links) {
			link.onClick(info);
			// Each click queues one started intent, and taking it off here keeps the next link's
			// check from reading a stale one.
			Intent view = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(link.getURL(), view.getDataString());
		}

		a.findViewById(R.id.btnCall).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:88000000000", call.getDataString());
	}
}
