package com.dorvolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
		PassActivity.isCheckPass = false;
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("Version 1.0, build " + a.getResources().getInteger(R.integer.build),
				((TextView) a.findViewById(R.id.textVer)).getText().toString());
		assertTrue(((TextView) a.findViewById(R.id.textInfo)).getUrls().length >= 2);

		a.findViewById(R.id.btnCall).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:88000000000", call.getDataString());
	}
}
