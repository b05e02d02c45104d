package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * STAND-IN SERVER PART: a small working replacement for the internet SMS centre that
 * uplay.SMSCenter.Internet and com.selsato.connection talk to. It keeps accounts per device
 * (balance, active-to date, a pending message, own number) and the messages sent, and answers
 * every operation of the clients as a plist of key/string pairs. Phone masks and tariffs come
 * from stubs/server/data/. A registration password "sent by SMS" is printed on the console.
 */
class SmsCenter implements HttpHandler {
	private static final int TRIAL_SMS = 1;
	private static final int PAY_LIMIT = 5;
	private static final long PAY_BUSY_MS = 60 * 1000L;
	private static final File DATA = new File("stubs/server/data");

	static class Account {
		String userId;
		int balance = TRIAL_SMS;
		String activeTo = "";
		String message = "Welcome to the SMS centre: " + TRIAL_SMS + " trial SMS on your account.";
		String userNumber = "";
		String token = "";
		String regNumber;
		String password;
		int badPasswords;
		long blockedUntil;
		int payments;
		long lastPayment;
		ArrayList<String> orders = new ArrayList<String>();
	}

	static class Post {
		String account;
		String number;
		String text;
	}

	private final String hostPort;
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Post> posts = new HashMap<String, Post>();
	private int lastUserId = 1000;
	private int lastPostId = 5000;
	private final Random random = new Random();

	SmsCenter(String hostPort) {
		this.hostPort = hostPort;
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = StubServer.query(exchange);
		String answer;
		synchronized (this) {
			answer = answer(q);
		}
		StubServer.reply(exchange, answer);
	}

	private String answer(Map<String, String> q) throws IOException {
		String op = value(q, "operation");
		StringBuilder sb = new StringBuilder();
		if (op.equals("hello"))
			return plist(pair(pair(sb, "status", "OK"), "info", hostPort));
		if (op.equals("getpattern"))
			return patterns();
		if (op.equals("tarifandroid"))
			return tarifs(q);
		if (op.equals("checkunum") || op.equals("confirmCancel") || op.equals("confirmsave"))
			return byUserId(op, q);
		if (q.get("deviceid") == null)
			return error("Bad Auth", null);
		String key = accountKey(q.get("deviceid"));
		if (op.equals("device.del")) {
			accounts.remove(key);
			return plist(pair(sb, "status", "OK"));
		}
		Account a = account(key);
		if (op.equals("settoken")) {
			a.token = value(q, "token").equals("unregister") ? "" : value(q, "token");
			if (a.message.length() > 0)
				pair(sb, "message", a.message);
			a.message = "";
			return ok(a, sb);
		}
		if (op.equals("registration")) {
			if (q.get("unum") == null)
				return ok(a, pair(sb, "info", a.userId));
			if (a.blockedUntil > System.currentTimeMillis())
				return error("Device blocked on 1 hour", a);
			a.regNumber = digits(q.get("unum"));
			a.password = String.valueOf(1000 + random.nextInt(9000));
			a.badPasswords = 0;
			System.out.println("SMS to +" + a.regNumber + ": your password " + a.password);
			return plist(pair(pair(sb, "status", "wait").append(base(a)), "info", "Password sent by SMS"));
		}
		if (op.equals("registration.end"))
			return confirm(a, value(q, "unum"), value(q, "pwd"));
		if (op.equals("send"))
			return send(a, key, q);
		if (op.equals("check")) {
			for (String id : value(q, "posts").split(",")) {
				Post p = posts.get(id);
				if (p == null || !p.account.equals(key))
					pair(sb, id, "unknown IPostID");
				else
					pair(sb, id, region(p.number) == null ? "error" : "delivered");
			}
			return plist(pair(new StringBuilder(), "status", "OK").append(sb));
		}
		if (op.equals("androidpay"))
			return pay(a, q);
		return error("Unknown operation", a);
	}

	/** The decoded msg and unums: Base64, XOR-ed with the random string, msg URL-encoded inside. */
	private String send(Account a, String key, Map<String, String> q) throws IOException {
		String string = value(q, "string");
		String text = URLDecoder.decode(unxor(value(q, "msg"), string), "UTF-8");
		String[] numbers = unxor(value(q, "unums"), string).split(",");
		if (q.get("unum") != null)
			System.out.println("Sender " + q.get("unum"));
		if (a.balance < numbers.length)
			return error("No SMS left", a);
		StringBuilder sb = new StringBuilder();
		for (String n : numbers) {
			Post p = new Post();
			p.account = key;
			p.number = digits(n);
			p.text = text;
			String id = String.valueOf(++lastPostId);
			posts.put(id, p);
			a.balance--;
			System.out.println("Post " + id + " to +" + p.number + ": " + text);
			pair(sb, p.number, id);
		}
		return ok(a, sb);
	}

	private String pay(Account a, Map<String, String> q) throws IOException {
		String[] tarif = null;
		for (String[] t : rows("tarifs.txt"))
			if (t[0].equals(value(q, "productid")))
				tarif = t;
		if (tarif == null)
			return error("Unknown product_id", a);
		if (!"PURCHASED".equals(q.get("purchasestate")) || value(q, "orderid").length() == 0)
			return error("Bad order", a);
		if (a.orders.contains(q.get("orderid")))
			return error("Already activated", a);
		a.orders.add(q.get("orderid"));
		a.balance += Integer.parseInt(tarif[3]);
		a.payments++;
		a.lastPayment = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, 1);
		a.activeTo = new SimpleDateFormat("dd.MM.yyyy").format(c.getTime());
		a.message = "Payment received: " + tarif[3] + " SMS added.";
		return ok(a, new StringBuilder());
	}

	private String confirm(Account a, String unum, String pwd) {
		if (a.blockedUntil > System.currentTimeMillis())
			return error("Device blocked on 1 hour", a);
		if (a.password == null || !a.password.equals(pwd) || !digits(unum).equals(a.regNumber)) {
			if (++a.badPasswords >= 3)
				a.blockedUntil = System.currentTimeMillis() + 3600 * 1000L;
			return error(a.badPasswords >= 3 ? "Device blocked on 1 hour" : "Wrong password", a);
		}
		a.userNumber = a.regNumber;
		a.password = null;
		a.badPasswords = 0;
		return ok(a, pair(new StringBuilder(), "info", a.userNumber));
	}

	/** The deprecated operations name the account by its user id. */
	private String byUserId(String op, Map<String, String> q) {
		Account a = null;
		for (Account x : accounts.values())
			if (x.userId.equals(q.get("userid")))
				a = x;
		if (a == null)
			return error("Bad Auth", null);
		if (op.equals("confirmsave"))
			return confirm(a, value(q, "unum"), value(q, "pwd"));
		if (op.equals("confirmCancel")) {
			a.password = null;
			a.regNumber = null;
			return ok(a, pair(new StringBuilder(), "info", a.userId));
		}
		return ok(a, pair(new StringBuilder(), "info", a.userNumber));
	}

	private String patterns() throws IOException {
		StringBuilder sb = new StringBuilder("<plist><array>");
		for (String[] p : rows("patterns.txt"))
			sb.append("<string>").append(esc(p[0])).append("</string><string>").append(esc(p[1])).append("</string>");
		return sb.append("</array></plist>").toString();
	}

	private String tarifs(Map<String, String> q) throws IOException {
		Account a = q.get("deviceid") == null ? null : account(accountKey(q.get("deviceid")));
		String access = "YES";
		if (a != null && a.payments >= PAY_LIMIT)
			access = "NO";
		else if (a != null && System.currentTimeMillis() - a.lastPayment < PAY_BUSY_MS)
			access = "BUSY";
		StringBuilder sb = new StringBuilder();
		ArrayList<String[]> rows = rows("tarifs.txt");
		pair(sb, "Count", String.valueOf(rows.size()));
		for (int i = 0; i < rows.size(); i++) {
			String n = String.valueOf(i + 1);
			pair(sb, "productID_" + n, rows.get(i)[0]);
			pair(sb, "description_" + n, rows.get(i)[1]);
			pair(sb, "price_" + n, rows.get(i)[2]);
			pair(sb, "buyaccess_" + n, access);
		}
		return a == null ? plist(pair(new StringBuilder(), "status", "OK").append(sb)) : ok(a, sb);
	}

	/**
	 * The clients put "a" and a 15-digit IMEI (16 characters) or "a" and a SHA-1 (41 characters)
	 * first in deviceid; com.selsato.connection adds the own number: one account per device.
	 */
	static String accountKey(String deviceId) {
		if (deviceId.length() >= 41)
			return deviceId.substring(0, 41);
		return deviceId.length() >= 16 ? deviceId.substring(0, 16) : deviceId;
	}

	private Account account(String key) {
		Account a = accounts.get(key);
		if (a == null) {
			a = new Account();
			a.userId = String.valueOf(++lastUserId);
			accounts.put(key, a);
		}
		return a;
	}

	private String region(String number) throws IOException {
		for (String[] p : rows("patterns.txt"))
			if (number.matches(p[0]))
				return p[1];
		return null;
	}

	private static String unxor(String base64, String key) {
		byte[] b = java.util.Base64.getDecoder().decode(base64);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++)
			sb.append((char) ((b[i] ^ key.charAt(i % key.length())) & 0xFF));
		return sb.toString();
	}

	private static ArrayList<String[]> rows(String file) throws IOException {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(new File(DATA, file)), "UTF-8"));
		for (String line = r.readLine(); line != null; line = r.readLine())
			if (line.length() > 0 && !line.startsWith("#"))
				rows.add(line.split("\t"));
		r.close();
		return rows;
	}

	private String ok(Account a, StringBuilder extra) {
		return plist(pair(new StringBuilder(), "status", "OK").append(base(a)).append(extra));
	}

	private String error(String info, Account a) {
		StringBuilder sb = pair(pair(new StringBuilder(), "status", "ERROR"), "info", info);
		return plist(a == null ? sb : sb.append(base(a)));
	}

	private static StringBuilder base(Account a) {
		StringBuilder sb = new StringBuilder();
		String left = String.valueOf(a.balance);
		pair(sb, "activeto", a.activeTo);
		pair(sb, "smsleft", left);
		pair(sb, "smsleftsng", left);
		pair(sb, "smsleftflash", left);
		pair(sb, "noadto", a.activeTo);
		return pair(sb, "usernumber", a.userNumber);
	}

	private static StringBuilder pair(StringBuilder sb, String key, String value) {
		return sb.append("<key>").append(esc(key)).append("</key><string>").append(esc(value)).append("</string>");
	}

	private static String plist(StringBuilder dict) {
		return "<plist><dict>" + dict + "</dict></plist>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String value(Map<String, String> q, String key) {
		return q.get(key) == null ? "" : q.get(key);
	}

	private static String digits(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}
}
