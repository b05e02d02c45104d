/*
 * Boots the test sandbox in the order lazy loading needs: telephony features first, then the
 * AppVersion singleton cleared, and the application created last.
 */
package com.dorvolio;

import android.app.Application;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import com.welvedor.AppVersion;

/**
 * The host's boot for a test under {@code @LazyApplication(ON)}: a new process on a phone that has
 * (or lacks) telephony, then the application, so that SoltetixApp.onCreate sees the feature.
 */
public final class Phone {

	private Phone() {}

	public static Application boot(boolean telephony) {
		// The feature list is the shadow's static state, so it can be set before any context exists.
		ShadowPackageManager pm = new ShadowPackageManager();
		pm.setSystemFeature(PackageManager.FEATURE_TELEPHONY, telephony);
		pm.setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, telephony);
		// A new process: no AppVersion is left from an earlier test in this sandbox.
		ReflectionHelpers.setStaticField(AppVersion.class, "instance", null);
		// Under lazy loading this first call creates the application, so the feature flags and the
		// cleared field must already be in place.
		return RuntimeEnvironment.getApplication();
	}
}
