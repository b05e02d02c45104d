/*
 * Drives the app from its launcher start to the device list and then the menu, printing each
 * screen's visible texts and list sizes and saving a 480 by 800 PNG of each under target/. start
 * boots and grants permissions, starts the manifest's launcher activity, advances the clock so the
 * loading screen hands over, then clicks Menu and prints the newest window. The helper start
 * builds a resumed activity from a started Intent, show prints, draws and saves a screen plus any
 * dialog in front, and print walks the view tree.
 */
package com.dorvolio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does the host's part only (the telephony feature before the application, the launcher
 * activity from the manifest, the permissions a phone grants, the clock) and prints what the screen
 * shows, saving a PNG of each screen in target/; then presses Menu. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartExample {

	@Test
	public void start() throws Exception {
		Application app = Phone.boot(true);
		// Granted on the application's shadow, so the app's permission checks see SMS and
		// phone-state access as already allowed.
		shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
				Manifest.permission.READ_PHONE_STATE);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = start(launch);
		show(screen, "loading");

		// Moves the main looper's clock two seconds ahead so the loading screen's delayed work
		// runs; if nothing was started by then, getNextStartedActivity gives null and start fails
		// on it.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(screen).getNextStartedActivity();
		Activity devices = start(next);
		show(devices, "devices");
		devices.findViewById(com.dorvolio.lib.R.id.btn_menu).performClick();
		ShadowLooper.idleMainLooper();
		System.out.println("-- Menu pressed: the newest window --");
		// The last root name is taken as the newest window, which after the click and idle is the
		// one the menu opened.
		String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
		print(WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1]), "");
	}

	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent) throws ClassNotFoundException {
		// The class is loaded by the name in the Intent's component, so the Intent must be
		// explicit; setup takes the activity through create, start and resume to visible.
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private static void show(Activity activity, String name) throws Exception {
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		View root = activity.getWindow().getDecorView();
		print(root, "");
		// Measured and laid out at exactly 480 by 800 before drawing so the picture fills the
		// bitmap; target/ must already exist or the stream cannot be opened.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("(picture: target/screen-" + name + ".png)");
		// The latest dialog may already be dismissed, hence the isShowing check.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("-- dialog in front --");
			print(dialog.getWindow().getDecorView(), "");
		}
	}

	/**
	 * Depth first, two more spaces per level; a view that is not VISIBLE is skipped with all its
	 * children, and only TextViews with non-empty text are printed.
	 */
	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof AdapterView)
			System.out.println(indent + v.getClass().getSimpleName() + ": "
					+ ((AdapterView<?>) v).getCount() + " rows");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
