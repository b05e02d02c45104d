package uplay.SMSCenter.Internet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.soltetix.preferences.Preferences;
import com.sun.net.httpserver.HttpServer;

import stubserver.StubServer;
import uplay.SMSCenter.util.const_string;

@RunWith(RobolectricTestRunner.class)
public class InternetRequestTest {
	public static HttpServer server;
	static ByteArrayOutputStream console = new ByteArrayOutputStream();

	public static int port() {
		return URI.create(System.getProperty("smscenter.address")).getPort();
	}

	@BeforeClass
	public static void start() throws Exception {
		console.reset();
		server = StubServer.start(port());
		System.setOut(new PrintStream(console, true));
	}

	@AfterClass
	public static void stop() {
		System.setOut(new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true));
		server.stop(0);
	}

	/** The last match of regex in what the server printed. */
	public static String printed(String regex) {
		Matcher m = Pattern.compile(regex).matcher(console.toString());
		String last = null;
		while (m.find())
			last = m.group(1);
		return last;
	}

	public static Context device(String imei) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		InternetRequest.Init(app);
		return app;
	}

	@Test
	public void everyCallGetsTheServersAnswer() throws Exception {
		Context context = device("350000000000025");
		InternetRequest.SetToken(context);
		assertEquals("OK", InternetRequest.status);
		assertEquals("1", InternetRequest.smsLeft);
		assertTrue(new Preferences(context).getString("pref_message").contains("trial SMS"));

		InternetRequest.Registration_A("+79031112233");
		assertEquals("wait", InternetRequest.status);
		assertEquals("1", InternetRequest.smsLeft);
		InternetRequest.Registration_A_PWD("+79031112233", printed("SMS to \\+79031112233: your password (\\d+)"));
		assertEquals("OK", InternetRequest.status);

		InternetRequest.GetPattern(context);
		ArrayList<String> masks = new ArrayList<String>();
		BufferedReader r = new BufferedReader(new InputStreamReader(context.openFileInput("phoneMask")));
		for (String line = r.readLine(); line != null; line = r.readLine())
			masks.add(line);
		assertEquals("mask=ru", masks.get(0));
		assertEquals("ru,true", join(const_string.checkMask(context, masks, "+79161234567")));
		assertEquals("sng,true", join(const_string.checkMask(context, masks, "+375291234567")));
		assertEquals(",false", join(const_string.checkMask(context, masks, "+12025550100")));

		// the message and number go XOR-ed and Base64-coded; the server prints what it decoded
		String text = "1234,MODE=1 & Режим+";
		InternetRequest.Send(text, "+79161234567", false, "79031112233");
		assertEquals("OK", InternetRequest.status);
		String post = printed("Post (\\d+) to \\+79161234567: " + Pattern.quote(text) + "\n");
		assertEquals(post, InternetRequest.SMSstatus);
		assertEquals("0", InternetRequest.smsLeft);
		assertEquals("ru,smsleft", join(const_string.checkMask(context, masks, "+79161234567")));

		InternetRequest.Send(text, "+79161234567", false, "79031112233");
		assertEquals("ERROR", InternetRequest.status);
		assertEquals("No SMS left", InternetRequest.info);
		assertEquals("0", InternetRequest.smsLeft);
		InternetRequest.Send(text, "+79161234567", false, "+7 903 111-22-33");
		assertEquals("+7 903 111-22-33", printed("Sender (.*)\n"));

		InternetRequest.TarifAndroid();
		assertEquals(2, InternetRequest.tarifCount);
		InternetRequest.Registration();
		assertTrue(InternetRequest.userId.matches("\\d+"));
		InternetRequest.CheckUNum();
		assertEquals("79031112233", InternetRequest.info);
		InternetRequest.Registration_A("+79035556677");
		InternetRequest.ConfirmCancel();
		assertEquals("OK", InternetRequest.status);
		InternetRequest.ConfirmSave("+79035556677", printed("SMS to \\+79035556677: your password (\\d+)"));
		assertEquals("Wrong password", InternetRequest.info);

		InternetRequest.DeviceDel();
		assertEquals("OK", InternetRequest.status);
		InternetRequest.SetToken(context);
		assertEquals("1", InternetRequest.smsLeft);

		server.stop(0);
		InternetRequest.SetToken(context);
		assertFalse(InternetRequest.active);
		assertEquals("Error", InternetRequest.status);
		assertEquals("", InternetRequest.smsLeft);
		server = StubServer.start(port());
	}

	static String join(String[] r) {
		return r[1] + "," + r[2];
	}

	@Test
	public void activeToCountsTodayAndLater() {
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
		Calendar c = Calendar.getInstance();
		InternetRequest.activeTo = f.format(c.getTime());
		assertTrue(InternetRequest.checkNowActiveTo());
		c.add(Calendar.DATE, -1);
		InternetRequest.activeTo = f.format(c.getTime());
		assertFalse(InternetRequest.checkNowActiveTo());
		c.add(Calendar.MONTH, 2);
		InternetRequest.activeTo = f.format(c.getTime());
		assertTrue(InternetRequest.checkNowActiveTo());
		c.add(Calendar.YEAR, -2);
		InternetRequest.activeTo = f.format(c.getTime());
		assertFalse(InternetRequest.checkNowActiveTo());
		InternetRequest.activeTo = "";
		assertFalse(InternetRequest.checkNowActiveTo());
	}
}
