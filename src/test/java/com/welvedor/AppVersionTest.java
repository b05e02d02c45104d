/*
 * Checks how AppVersion derives its version numbers and flags from the package name and from the
 * telephony feature. Each instance is made through the private Context constructor by reflection,
 * with a ContextWrapper that reports the chosen package name, so no instance kept by getInstance
 * is involved.
 */
package com.welvedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppVersionTest {

	/** A fresh instance, as the first getInstance of a process makes it, for the package name given. */
	private static AppVersion versionOf(final String packageName) throws Exception {
		Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public String getPackageName() {
				return packageName;
			}
		};
		Constructor<AppVersion> c = AppVersion.class.getDeclaredConstructor(Context.class);
		c.setAccessible(true);
		return c.newInstance(context);
	}

	@Test
	public void versionNumbersComeFromThePackageName() throws Exception {
		// "com.app.a3.1.2" gives 3, 1 and 2, and is_com holds for the com prefix.
		AppVersion v = versionOf("com.app.a3.1.2");
		assertEquals(3, v.h_ver);
		assertEquals(1, v.m_ver);
		assertEquals(2, v.l_ver);
		assertTrue(v.is_com);

		v = versionOf("org.app.a2");
		// Missing parts read as 0, and an org prefix leaves is_com false.
		assertEquals(2, v.h_ver);
		assertEquals(0, v.m_ver);
		assertFalse(v.is_com);
	}

	@Test
	public void canSendSmsFollowsTheTelephonyFeature() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// can_send_sms is checked on a new instance after each change of the telephony feature.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		assertFalse(versionOf("com.dorvolio").can_send_sms);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		assertTrue(versionOf("com.dorvolio").can_send_sms);
	}
}
