/*
 * Runs every InternetConnection call against the server InternetRequestTest starts once for the
 * class, in a single test because each step relies on server state left by the one before. Calls
 * report through handler, which adds each answer map to answers on the main looper, and next waits
 * for and removes the oldest one. Some calls are checked by what the server printed instead, and
 * the last step replaces the server with one that answers with plain text.
 */
package com.selsato.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.selsato.connection.c2dm.DeviceRegistrar;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import uplay.SMSCenter.Internet.InternetRequestTest;

@RunWith(RobolectricTestRunner.class)
public class InternetConnectionTest {
	/**
	 * Filled only on the main looper, so answers appear only while next idles it.
	 */
	final ArrayList<Map<String, String>> answers = new ArrayList<Map<String, String>>();
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			answers.add((Map<String, String>) msg.obj);
		}
	};

	@BeforeClass
	public static void start() throws Exception {
		InternetRequestTest.start();
	}

	@AfterClass
	public static void stop() {
		InternetRequestTest.stop();
	}

	/**
	 * Up to 100 rounds of 100 ms, about ten seconds, idling the main looper each time so posted
	 * answers are delivered; if none came, remove(0) throws IndexOutOfBoundsException.
	 */
	Map<String, String> next() throws InterruptedException {
		for (int i = 0; i < 100 && answers.isEmpty(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return answers.remove(0);
	}

	static Responce code(Map<String, String> answer) {
		return InternetConnection.getResponseCode(answer.get("status"), answer.get("info"));
	}

	@Test
	public void everyCallGetsTheServersAnswer() throws Exception {
		Context context = InternetRequestTest.device("350000000000026");
		InternetConnection.Init(context, "2");

		// The first answer has status wait, which getResponseCode maps to service unavailable; the
		// password sent by SMS is then read back from the server's printed line.
		InternetConnection.Register("+7 903 111-22-44", handler, 1);
		Map<String, String> answer = next();
		assertEquals("wait", answer.get("status"));
		assertEquals(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE, code(answer).responseCode);
		String pwd = InternetRequestTest.printed("SMS to \\+79031112244: your password (\\d+)");
		InternetConnection.RegisterEnd(pwd, handler, 2);
		answer = next();
		assertEquals(Consts.ResponseCode.RESULT_OK, code(answer).responseCode);
		assertEquals("79031112244", answer.get("usernumber"));

		// the number is forgotten after RegisterEnd: three wrong confirmations block the device
		InternetConnection.RegisterEnd(pwd, handler, 2);
		assertEquals(Consts.ResponseCode.RESULT_ERROR, code(next()).responseCode);
		InternetConnection.RegisterEnd(pwd, handler, 2);
		next();
		InternetConnection.RegisterEnd(pwd, handler, 2);
		Responce blocked = code(next());
		assertEquals(Consts.ResponseCode.RESULT_DEVICE_BLOCKED_TIME_ERROR, blocked.responseCode);
		assertEquals("1", blocked.data[0]);

		// Cyrillic letters, digits and the characters &, = and + check that the text reaches the
		// server unchanged; the number typed as 8 (916) 123-45-67 is printed as +79161234567.
		String text = "Привет, 1234 & =+";
		assertTrue(InternetConnection.SendMessage("ext1", text, "8 (916) 123-45-67", false));
		assertTrue(InternetRequestTest.printed("Post \\d+ to \\+79161234567: (" + Pattern.quote(text) + ")\n") != null);
		// A send with the last argument true fails until AndroidPay credits 50 messages and
		// succeeds after; paying again with the same order id is refused.
		assertFalse(InternetConnection.SendMessage("ext2", text, "+79161234567", true));
		InternetConnection.AndroidPay("order-26", "sms_50", handler, 4);
		assertEquals("50", next().get("smsleft"));
		assertTrue(InternetConnection.SendMessage("ext3", text, "+79161234567", true));
		InternetConnection.AndroidPay("order-26", "sms_50", handler, 4);
		assertEquals("Already activated", next().get("info"));

		DeviceRegistrar.registerWithServer(context, "push-id");
		DeviceRegistrar.unregisterWithServer(context, "push-id");
		InternetConnection.SetToken("push-id", null, 0);
		InternetConnection.DeviceDel(handler, 3);
		assertEquals(Consts.ResponseCode.RESULT_OK, code(next()).responseCode);
		assertEquals(Consts.ResponseCode.RESULT_OK, InternetConnection.getResponseCode("OK", null).responseCode);

		// a call whose answer nobody takes ends the worker; the next call still runs
		InternetConnection.DeviceDel(null, 0);
		// Gives the worker time to end after the unanswered call before the next call is made.
		Thread.sleep(1000);
		InternetConnection.DeviceDel(handler, 3);
		assertEquals(Consts.ResponseCode.RESULT_OK, code(next()).responseCode);

		// a server that answers with a page, not a plist: the send fails
		InternetRequestTest.server.stop(0);
		// Bound to the same port so InternetConnection's address now reaches this server; a
		// response length of 0 makes HttpServer send the body chunked.
		InternetRequestTest.server = HttpServer.create(new InetSocketAddress("127.0.0.1", InternetRequestTest.port()), 0);
		InternetRequestTest.server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write("Service unavailable".getBytes());
				exchange.close();
			}
		});
		InternetRequestTest.server.start();
		assertFalse(InternetConnection.SendMessage("ext4", text, "+79161234567", false));
	}
}
