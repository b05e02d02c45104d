/*
 * Checks the start path with assertions: the loading screen shows its version text, two seconds
 * later on the main looper it has started SolteTixActivity, and that activity, built from that
 * same Intent, opens with an empty device list.
 */
package com.dorvolio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.dorvolio.lib.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void loadingShowsVersionThenDeviceList() {
		ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
		TextView logo = (TextView) loading.get().findViewById(R.id.logoText);
		assertEquals("Version 1.0", logo.getText().toString());

		// Covers the loading screen's delayed hand-over; without it no activity would have been
		// started yet.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(loading.get()).getNextStartedActivity();
		assertEquals(SolteTixActivity.class.getName(), next.getComponent().getClassName());

		SolteTixActivity main = Robolectric.buildActivity(SolteTixActivity.class, next).setup().get();
		assertEquals(0, ((android.widget.ListView) main.findViewById(R.id.devices)).getCount());
	}
}
