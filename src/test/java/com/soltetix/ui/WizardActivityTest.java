/*
 * Walks the device setup wizard for several models and checks the command line each step builds,
 * the SMS it sends, and how Next and Back pass over pages. setUp boots the app, gives the default
 * SmsManager a subscription id and stores the user's number. start inserts a device row and
 * launches the wizard with the extras it reads. The current step is read from the caption "step N"
 * in the wizard's child with id 2. A send moves on to a wait page, which a NEXT_STEP_ACTION
 * broadcast or content_next leaves. Sent messages are read from Robolectric's SmsManager shadow.
 */
package com.soltetix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.dorvolio.Phone;
import com.dorvolio.lib.R;
import com.soltetix.DB.SolteTixDB;
import com.soltetix.preferences.Preferences;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WizardActivityTest {

	private Application app;
	private WizardActivity w;

	@Before
	public void setUp() {
		app = Phone.boot(true);
		// The host's default SMS subscription: SmsManager.divideMessage asks for it.
		ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
		// The user's number, which step 3 offers as "+79161234567" by default.
		new Preferences(app).setString("pref_unum", "79161234567");
	}

	/** Starts the wizard with the extras AddDeviceActivity puts, for the model at list position pos. */
	private void start(int pos) {
		SolteTixDB db = new SolteTixDB(app);
		// pos goes both into the stored row and into selected_model_id, and the new row id becomes
		// model_id; "1234" leads every command line.
		int id = (int) db.insert("car", "1234", "79031112233", 0, pos, "", "");
		db.close();
		Intent i = new Intent(app, WizardActivity.class);
		i.putExtra("selected_model_id", pos);
		i.putExtra("model_id", id);
		i.putExtra("pass", "1234");
		w = Robolectric.buildActivity(WizardActivity.class, i).setup().get();
	}

	private View v(int id) { return w.findViewById(id); }
	private String text(int id) { return ((TextView) v(id)).getText().toString(); }
	private String command() { return text(R.id.content_command); }
	/** Taps a control of the wizard, which the user can only do while it shows. */
	private void press(int id) { assertTrue(v(id).isShown()); v(id).performClick(); }
	private void next() { press(R.id.next); ShadowLooper.idleMainLooper(); }
	private void nextTimes(int n) { for (int i = 0; i < n; i++) next(); }
	/** The wizard's own child with the given id (1 the step indicator, 2 the step caption). */
	private View frame(int id) {
		// The footer's parent is the wizard's base layout, searched by direct child id; null when
		// there is no such child.
		ViewGroup base = (ViewGroup) v(R.id.footer).getParent();
		for (int i = 0; i < base.getChildCount(); i++)
			if (base.getChildAt(i).getId() == id) return base.getChildAt(i);
		return null;
	}
	private void assertStep(int n) {
		// The caption reads the step string, a space and the step number.
		assertEquals(w.getString(R.string.step) + " " + n, ((TextView) frame(2)).getText().toString());
	}

	/** The visible controls of the current step, of one kind, in order. */
	private <T extends View> List<T> shown(Class<T> c) {
		List<T> r = new ArrayList<T>();
		ViewGroup g = (ViewGroup) v(R.id.add_here);
		for (int i = 0; i < g.getChildCount(); i++)
			if (g.getChildAt(i).getVisibility() == View.VISIBLE && c.isInstance(g.getChildAt(i)))
				r.add(c.cast(g.getChildAt(i)));
		return r;
	}

	private ShadowSmsManager.TextMultipartParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
	}

	@Test
	public void walksModelStepsSendsBySmsWaitsGoesBackAndFinishes() {
		start(7); // model 2: every step, date and time, 7-digit setup
		assertTrue(text(R.id.content_text).contains(w.getString(R.string.wizard_2)));
		press(R.id.content_next);
		assertStep(2);
		next();
		assertStep(3);
		// Step 3 is filled in from pref_unum with a leading "+".
		assertEquals("1234,+79161234567", command());
		((EditText) v(R.id.content_edit)).setText("79161112233"); // pasted without the "+"
		// A number typed without "+" gets one added in the command.
		assertEquals("1234,+79161112233", command());
		assertTrue(v(R.id.content_send_s).isEnabled());
		press(R.id.content_send_s);
		// The SMS goes to the device number from the inserted row, with "+" added.
		assertEquals("+79031112233", lastSms().getDestinationAddress());
		assertEquals("1234,+79161112233", lastSms().getParts().get(0));
		assertStep(4);
		// Step 4 is a wait page, showing progress until the reply broadcast arrives.
		assertEquals(View.VISIBLE, v(R.id.content_progress).getVisibility());
		app.sendBroadcast(new Intent(WizardActivity.NEXT_STEP_ACTION));
		ShadowLooper.idleMainLooper();
		assertStep(5);
		// The time step puts an 8-digit and a 4-digit field after TIME=.
		assertTrue(command().matches("1234,TIME=\\d{8},\\d{4}"));
		next();
		assertStep(7); // the wait page 6 is passed over
		press(R.id.back);
		assertStep(5);
		// Each Next from step 5 passes over a wait page: 5, 7, 9, 11.
		nextTimes(3);
		assertStep(11);
		assertEquals(w.getString(R.string.finish), text(R.id.next));
		assertEquals("1234,SETUP=0012560", command());
		press(R.id.content_send_s);
		assertEquals("1234,SETUP=0012560", lastSms().getParts().get(0));
		assertStep(12);
		app.sendBroadcast(new Intent(WizardActivity.NEXT_STEP_ACTION));
		ShadowLooper.idleMainLooper();
		// The broadcast on the last wait page finishes the wizard with a completion toast.
		assertTrue(w.isFinishing());
		assertEquals(w.getString(R.string.setup_complete), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nextAndBackPassOverWaitPagesThatOnlyASendEnters() {
		start(5); // model 0
		// The step indicator is a RadioGroup with one child per page, 12 for this model.
		assertEquals(12, ((RadioGroup) frame(1)).getChildCount());
		nextTimes(3);
		assertStep(5);
		// From step 1, three Nexts give 2, 3, then 5, passing over wait page 4.
		assertTrue(command().startsWith("1234,TIME="));
		press(R.id.back);
		// Back passes over wait page 4 as well.
		assertStep(3);
		press(R.id.content_send_s);
		assertStep(4);
		press(R.id.content_next); // go on without the reply
		assertStep(5);
		nextTimes(3);
		assertStep(11);
		assertEquals(w.getString(R.string.finish), text(R.id.next)); // only a wait page is left
		press(R.id.back);
		// Back from 11 passes over wait page 10 and lands on 9, whose button reads next again.
		assertStep(9);
		assertEquals(w.getString(R.string.next), text(R.id.next));
	}

	@Test
	public void eachStepKindBuildsItsCommandLine() {
		start(8); // model 3: time zone, timer, work mode, 25-digit setup
		nextTimes(3);
		assertStep(5);
		// This model's time-zone step is ready to send with no input.
		assertEquals("1234,GTM=+3", command());
		next();
		assertStep(7);
		EditText et = shown(EditText.class).get(0);
		et.setText("5"); // under 15 minutes
		// Below 15 minutes both send buttons are disabled.
		assertFalse(v(R.id.content_send_s).isEnabled());
		assertFalse(v(R.id.content_send_i).isEnabled());
		et.setText("20");
		assertTrue(v(R.id.content_send_s).isEnabled());
		// Choosing T2 gives "T2=", the date and time, the minutes with M, then G.
		shown(RadioGroup.class).get(0).check(1);
		assertTrue(command().matches("1234,T2=\\d{8},\\d{4},20M,G"));
		next();
		assertStep(9);
		// The work-mode step starts as "H,G" with sending disabled until its choices are made.
		assertEquals("1234,H,G", command());
		assertFalse(v(R.id.content_send_s).isEnabled());
		shown(RadioGroup.class).get(0).check(3);
		shown(RadioGroup.class).get(1).check(1);
		shown(EditText.class).get(0).setText("30");
		// With these choices and 30 minutes the line is "1234,030M,F", the minutes padded to three
		// digits.
		assertEquals("1234,030M,F", command());
		assertTrue(v(R.id.content_send_s).isEnabled());
		next();
		assertStep(11);
		String stars = "******************";
		// The setup line is "*", 18 more stars and six zeros; checking id 2 in the first group
		// turns the leading "*" into "1".
		assertEquals("1234,SETUP=*" + stars + "000000", command());
		shown(RadioGroup.class).get(0).check(2);
		assertEquals("1234,SETUP=1" + stars + "000000", command());
	}

	@Test
	public void timerAllowsAtMostFourFlagsAndNoFWithT2() {
		start(6); // model 1: all five flags shown
		nextTimes(4);
		assertStep(7);
		// The flag check boxes have fixed ids 110 to 140; the command appends their letters after
		// G, as in ",GWSA".
		CheckBox w1 = (CheckBox) v(110), s = (CheckBox) v(120), f = (CheckBox) v(130), a = (CheckBox) v(140);
		w1.setChecked(true);
		s.setChecked(true);
		f.setChecked(true);
		// G plus W, S and F already make four flags, so A is disabled.
		assertFalse(a.isEnabled());
		RadioGroup type = shown(RadioGroup.class).get(0);
		type.check(1); // T2 drops F
		assertFalse(f.isChecked());
		assertFalse(f.isEnabled());
		assertTrue(a.isEnabled());
		a.setChecked(true);
		// With F dropped, A can join: G, W, S, A.
		assertTrue(command().endsWith(",GWSA"));
		type.check(0); // four flags on: F stays locked
		assertFalse(f.isEnabled());
		press(R.id.back);
		// After Back and Next the timer page is built again, so only the default G is left.
		next(); // a new timer page starts with G alone
		assertTrue(command().matches("1234,T1=\\d{8},\\d{4},\\d\\dM,G"));
	}
}
