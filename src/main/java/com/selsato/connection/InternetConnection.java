/*
 * Client for an HTTP gateway that answers with plist-style XML. Public calls store their inputs in
 * static fields and queue an ExecuteData; a single background ExeRunnable thread takes queued jobs
 * in order, retries each request every five seconds until a reply arrives, and posts the parsed
 * reply map to the caller's Handler. Init must run first: it stores the Context and corp id and
 * queues HELLO, whose reply supplies BASEADDRESS for all later URLs. Every request is a GET whose
 * URL carries a device id, a random 20-character string and a SHA-1 over that string plus
 * Secret_A. All state is static and shared, so lastResponse and the temp_ fields hold only the
 * latest operation's values.
 */
package com.selsato.connection;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import uplay.SMSCenter.util.AeSimpleSHA1;
import uplay.SMSCenter.util.Base64;
import uplay.SMSCenter.util.RandomStringUtils;
import uplay.SMSCenter.util.SimpleXML;
import com.selsato.preference.Preferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InternetConnection { 
	private static final String TAG = "InternetConnection";
	
	/**
	 * Element names of a reply: a plist root holding one dict whose key elements pair by position
	 * with string elements.
	 */
	private static final String TAG_PLIST = "plist";
	private static final String TAG_DICT = "dict";
	private static final String TAG_KEY = "key";
	private static final String TAG_VALUE = "string";
	
	/**
	 * Values the server puts under status and info; getResponseCode compares against VALUE_OK and
	 * VALUE_ERROR and matches VALUE_DEVICE_BLOCKED_TIME as a pattern.
	 */
	public static final String KEY_STATUS = "status";
	public static final String VALUE_OK = "OK";
	public static final String VALUE_ERROR = "ERROR";
	public static final String VALUE_BAD_ORDER = "Bad order";
	public static final String VALUE_BAD_AUTH = "Bad Auth";
	public static final String VALUE_ALREADY_ACTIVATED = "Already activated";
	public static final String VALUE_UNKNOWN_PRODUCT_ID = "Unknown product_id";
	/**
	 * A regular expression whose group 1 captures the hour count, so "Device blocked on 12 hour"
	 * yields "12".
	 */
	public static final String VALUE_DEVICE_BLOCKED_TIME = "Device blocked on ([0-9]+) hour";
	
	public static final String KEY_INFO = "info";
	public static final String KEY_USERNUMBER = "usernumber";
	
	/**
	 * Parsed map of the latest reply, overwritten by every request and handed to callers as
	 * Message.obj; null when the reply could not be parsed.
	 */
	private static Map<String, String> lastResponse;
	
	private static Context mContext;
	
	/**
	 * Entry host used only for HELLO; the smscenter.address system property can override it.
	 */
	private static final String LOGIN_ADDRESS = System.getProperty("smscenter.address", "http://203.0.113.10/");
	private static final String GATE = "smscenter.php?operation=";
	/**
	 * Host returned by HELLO in the info field; it stays empty until then, and the HELLO job loops
	 * while it is empty.
	 */
	private static String BASEADDRESS = "";
	/**
	 * Stored user number loaded from preferences; deviceId_A appends its normalised form to the
	 * device id.
	 */
	public static String phoneNumber = "";
	/**
	 * Inputs staged by the public calls for the queued request to read; REGISTER_END, DEVICE_DEL
	 * and ANDROID_PAY clear the number and password after posting their callback.
	 */
	private static String temp_phoneNumber = "";
	private static String temp_pass = "";
	private static String temp_token = "";
	
	/**
	 * Query fragment appended to gateway URLs; InitNoHello rewrites it with the caller's corp id.
	 */
	private static String corp_id = "&corpid="; 
	
	/**
	 * Records whether the first executor Thread object has been started; a Thread cannot be
	 * started twice, so later restarts create a new one.
	 */
	private static boolean isStarted = false;
	/**
	 * FIFO of pending jobs; Vector makes each single add, get and remove call synchronized.
	 */
	private static Vector<ExecuteData> task = new Vector<ExecuteData>();
	private static Thread executor = new Thread(new ExeRunnable());
    
	/**
	 * Must be called before any request: it sets the context and corp id, then queues HELLO so the
	 * executor fetches BASEADDRESS before any later job. Exceptions from queuing are swallowed.
	 */
	public static void Init(Context context, String CorpID)
	{
		InitNoHello(context, CorpID);
		try{
			executeOperation(OperationType.HELLO);
		}catch (Exception es) { }
	}
	
	/**
	 * Reads the saved number under phone_number, falling back to the phoneNumber key when the
	 * first gives an empty string.
	 */
	public static void InitNoHello(Context context, String CorpID)
	{
		mContext = context;
		
		Preferences pref = new Preferences(context);
		phoneNumber = pref.getString("phone_number");
		if ("".equals(phoneNumber)){
			phoneNumber = pref.getString("phoneNumber");
		}
        
		corp_id = "&corpid=" + CorpID; 
	}
	
    /**
     * Sends a C2DM registration intent that names this app through a PendingIntent and carries the
     * sender id; it needs mContext from Init.
     */
    public static void RegisterPush(String SenderId)
    {
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(mContext, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", SenderId);
		mContext.startService(registrationIntent);
    }
    
	/**
	 * Stores the token and queues SET_TOKEN, returning true at once; the Handler is never sent a
	 * message for this operation.
	 */
	public static boolean SetToken(String Token, Handler _handler, int _what) {
		temp_token = Token;
		
		executeOperation(OperationType.SET_TOKEN, _handler, _what);
	
		return true;
	}
	
	/**
	 * The password is kept until the REGISTER_END job runs, then cleared together with the number
	 * once the reply is posted.
	 */
	public static boolean RegisterEnd(String Password, Handler _handler, int _what) {
		temp_pass = Password;
		
		executeOperation(OperationType.REGISTER_END, _handler, _what);
	
		return true;
	}
	
	public static boolean DeviceDel(Handler _handler, int _what) {
		
		executeOperation(OperationType.DEVICE_DEL, _handler, _what);
	
		return true;
	}
	
	/**
	 * Normalises the number into temp_phoneNumber, which both REGISTER and REGISTER_END put into
	 * their URLs, so Register has to come before RegisterEnd.
	 */
	public static boolean Register(String Number, Handler _handler, int _what) {
		temp_phoneNumber = build_number(PhoneNumberUtils.formatNumber(Number));
		
		executeOperation(OperationType.REGISTER, _handler, _what);
	
		return true;
	}
	
	/**
	 * Queues the transaction id and product id as data; AndroidPay(ArrayList) reads them back at
	 * positions 0 and 1.
	 */
	public static boolean AndroidPay(String TransId, String ProductId, Handler _handler, int _what)
	{
		executeOperation(OperationType.ANDROID_PAY, 
							new String[] {
								TransId,
								ProductId,
							}, 
							_handler, _what);
	
		return true;
	}
	private static void executeOperation(OperationType oper) {
		executeOperation(oper, null, 0);
	}
	
	private static void executeOperation(OperationType oper, Handler _handler, int _what) {
		executeOperation(oper, null, _handler, _what);
	}	
	
	/**
	 * Synchronized so two callers cannot both start the thread. A dead executor is replaced
	 * because a finished Thread cannot restart; a live one may be waiting at the end of a job, so
	 * clearing mPaused and notifying wakes it to take the new task.
	 */
	private static synchronized void executeOperation(OperationType oper, String[] data, Handler _handler, int _what) {
		task.add(new ExecuteData(oper, data, _handler, _what));
			
		if (!executor.isAlive()) {
			if (!isStarted) {
				isStarted = true;
				executor.start();
			} else {
				executor = new Thread(new ExeRunnable());
				executor.start();
			}
		}
		else
		{
			synchronized (ExeRunnable.mPauseLock) 
			{
				ExeRunnable.mPaused = false;
				ExeRunnable.mPauseLock.notifyAll();
			}
		}
		
	}
	
	/**
	 * Runs on the executor thread. It repeats HELLO first and sends the purchase only when HELLO
	 * returns OK. The secret is SHA-1 of the random string, device id, order id, product id and
	 * Secret_A in that order. Returns true whenever any reply body arrives, without checking its
	 * status.
	 */
	public static boolean AndroidPay(ArrayList<String> params)
	{
		final int TRANSACTION_ID_PARAM = 0;
		final int PRODUCT_ID_PARAM = 1;
		boolean result = false;

		if (initHello()) {
			String url = getURL(OperationType.ANDROID_PAY);

			String httpRequest;
			String responceData;
			
			String productID = params.get(PRODUCT_ID_PARAM);
			String orderID = params.get(TRANSACTION_ID_PARAM);
			String string = null ;
			String secret = null;

			string = new String(RandomStringUtils.randomAlphanumeric(20));
			secret = "";
			
			Log.i(orderID, productID);
			
			// test purchases get a random order id
			if (orderID.equals("transactionId.android.test.purchased")) {
				orderID = RandomStringUtils.randomNumeric(10);
			}
			
			try { 
				secret = AeSimpleSHA1.SHA1(string + 
						InternetConnection.deviceId_A() + 
						orderID + 
						productID + 
						InternetConnection.Secret_A());
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			httpRequest = url + "&purchasestate=PURCHASED" +
				"&orderid=" + orderID +
				"&productid=" + productID +
				"&string=" + string +
				"&secret=" + secret;

			responceData = InternetConnection.getStringFromURL(httpRequest);
			if (!"".equals(responceData)){
				lastResponse = getMapData(responceData);
				result = true;
			}
		}

		return result; 
	}
	
	/**
	 * Runs on the calling thread rather than through the queue, so its network I/O blocks the
	 * caller. It succeeds only when the parsed reply's status is OK.
	 */
	public static boolean SendMessage(String ExtMsgID, String Msg, String PhoneNumber, boolean Flash)
	{

		boolean result = false;

		String string;
		String secret = null;
		

		string = new String(RandomStringUtils.randomAlphanumeric(20));
		
		try { 
			secret = AeSimpleSHA1.SHA1(string + 
					InternetConnection.Secret_A());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// message and recipient are XOR-ed with the random string and sent as Base64
		byte[] xorBuff = buildXOR(URLEncoder.encode(Msg), string);
		String param_msg =  encodeBase64(xorBuff, xorBuff.length);
		param_msg = URLEncoder.encode(param_msg);
		
		// The number is normalised first, so "8 (912) 345-67-89" becomes 79123456789 before the
		// XOR.
		xorBuff = buildXOR(build_number(PhoneNumber), string);
		String param_unums =  encodeBase64(xorBuff, xorBuff.length);
		param_unums = URLEncoder.encode(param_unums);
		
		
		
		// SEND_MESSAGE URLs from getURL carry no string or secret, so the pair computed here is
		// appended instead.
		String url = getURL(OperationType.SEND_MESSAGE);
		StringBuilder sb = new StringBuilder(url);
		sb.append("&externalid=").append(ExtMsgID)
		.append("&string=").append(string)
		.append("&secret=").append(secret)
		.append("&msg=").append(param_msg)
		.append("&unums=").append(param_unums);
		
		if (Flash) {
			sb.append("&kind=7");
		}

		url = sb.toString();
		
		Log.e(TAG, url);
		
		String responceData;
		
		

		responceData = InternetConnection.getStringFromURL(url);
		if ("".equals(responceData)) {
			result = false;
		} else {
			lastResponse = getMapData(responceData);

			result = lastResponse != null && VALUE_OK.equals(lastResponse.get(KEY_STATUS));
		}
		
		return result; 
	}
	
	/**
	 * Returns true as soon as any body arrives; the status inside is not checked, so the executor
	 * also stops retrying on an error reply.
	 */
	private static boolean SetToken() {
		boolean result;

		String url = getURL(OperationType.SET_TOKEN);
		url += "&token=" + temp_token;
		
		Log.e(TAG, url);

		String response = getStringFromURL(url);
		
		if ("".equals(response)) {
			result = false;
		} else {
			lastResponse = getMapData(response);

			result = true;	
		}

		return result;
	}
	
	/**
	 * Same pattern as SetToken: any body counts as answered and becomes lastResponse.
	 */
	private static boolean DeviceDelRequest() {
		boolean result;

		String url = getURL(OperationType.DEVICE_DEL);
		

		String response = getStringFromURL(url);
		
		if ("".equals(response)) {
			result = false;
		} else {
			lastResponse = getMapData(response);

			result = true;	
		}

		return result;
	}
	
	/**
	 * Sends the number staged by Register and the URL-encoded password; getURL has already put the
	 * number right after the device id as well.
	 */
	private static boolean RegisterEndRequest() {
		boolean result;

		String url = getURL(OperationType.REGISTER_END);
		String response = getStringFromURL(url + "&unum=" + temp_phoneNumber + "&pwd=" + URLEncoder.encode(temp_pass));
		
		if ("".equals(response)) {
			result = false;
		} else {
			lastResponse = getMapData(response);

			result = true;	
		}

		return result;
	}
	
	private static boolean RegisterRequest() {
		boolean result;

		String url = getURL(OperationType.REGISTER);
		url += "&unum=" + temp_phoneNumber;
		Log.e(TAG, url);

		String response = getStringFromURL(url);
		
		if ("".equals(response)) {
			result = false;
		} else {
			lastResponse = getMapData(response);

			result = true;	
		}

		return result;
	}
 
	/**
	 * Asks the entry host for the gateway address. It succeeds only when the reply parses and its
	 * status is OK, and then info becomes BASEADDRESS; a null map from getMapData lands in the
	 * NullPointerException branch and counts as failure.
	 */
	private static boolean initHello() {
		boolean result;
		
		String url = getURL(OperationType.HELLO);
		String response =  getStringFromURL(url);
		if ("".equals(response)) {
			result = false;
		} else {
			lastResponse = getMapData(response);
			result = false;
			try {
				if (VALUE_OK.equals(lastResponse.get(KEY_STATUS))) {
					BASEADDRESS = lastResponse.get(KEY_INFO);
					result = true;				
				} else {
					result = false;				
				} 
			}
			catch (NullPointerException e) 
			{
				result = false;
			}
		}

		return result; 
	}
	
	/**
	 * Reads the root's first dict child and pairs the i-th key with the i-th string, so key
	 * elements status and info followed by string elements OK and h give {status=OK, info=h}. Any
	 * failure, such as no dict or fewer strings than keys, yields null.
	 */
	private static  Map<String, String> getMapData(String responce) {
		Vector<SimpleXML> keys;
		Vector<SimpleXML> values;
		Map<String, String> map;
		
		SimpleXML xml = SimpleXML.loadXml(responce);
		map = null;
		try {
			Vector<SimpleXML> dict = xml.getChildren(TAG_DICT);
			
			keys = dict.get(0).getChildren(TAG_KEY);
			values = dict.get(0).getChildren(TAG_VALUE);
			
			map = new HashMap<String, String>();
			for (int i = 0; i < keys.size(); i++) {
				map.put(keys.get(i).getText(), values.get(i).getText());						
			}
		} catch (Exception e) {
			map = null;
		}
		
		return map;
	}

	/**
	 * Each call draws a fresh random string and secret. HELLO goes to the entry host with no
	 * device id; REGISTER and REGISTER_END use the bare device id followed by temp_phoneNumber;
	 * ANDROID_PAY and SEND_MESSAGE omit string and secret because their callers add their own; all
	 * others use deviceId_A plus string and secret.
	 */
	private static String getURL(OperationType operation) {
		StringBuilder sb = new StringBuilder();
		
		String string;
		String secret = null;
		string = new String(RandomStringUtils.randomAlphanumeric(20));
		
		try { 
			secret = AeSimpleSHA1.SHA1(string + Secret_A());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		switch (operation) {
		case HELLO:
			sb.append(LOGIN_ADDRESS).append(GATE).append(OperationType.getOperation(operation));
			break;

		case REGISTER:
		case REGISTER_END:
			sb.append("http://").append(BASEADDRESS).append("/").append(GATE).append(OperationType.getOperation(operation)).
				append("&deviceid=").append(getDeviceID(mContext)).append(temp_phoneNumber).append(corp_id).
				append("&string=").append(string).append("&secret=").append(secret);
			break;
			
		case ANDROID_PAY:
			sb.append("http://").append(BASEADDRESS).append("/").append(GATE).append(OperationType.getOperation(operation)).
				append("&deviceid=").append(deviceId_A()).append(corp_id);
			break;
		case SEND_MESSAGE:
			sb.append("http://").append(BASEADDRESS).append("/").append(GATE).append(OperationType.getOperation(operation)).
				append("&deviceid=").append(deviceId_A()).append(corp_id);
			break;
		default:
			sb.append("http://").append(BASEADDRESS).append("/").append(GATE).append(OperationType.getOperation(operation)).
				append("&deviceid=").append(deviceId_A()).append(corp_id).
				append("&string=").append(string).append("&secret=").append(secret);
			break;
		}

		return sb.toString();
	}
	
	/**
	 * Blocking GET that reads the whole body as UTF-8, one character at a time. Any URL or I/O
	 * failure, including an HTTP error status that makes getInputStream throw, returns an empty
	 * string, which every caller treats as no reply.
	 */
	public static String getStringFromURL(String url_string) {
		String response;
		HttpURLConnection connection = null;
		
		try { 
			URL eurl = new URL(url_string);
			connection = (HttpURLConnection)eurl.openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("GET");	
			
			connection.setRequestProperty("Content-Language", "ru-RU");
			
			connection.connect();
			
			StringBuffer stringBuffer = new StringBuffer();
			InputStreamReader isReader = new InputStreamReader(connection.getInputStream(),"UTF8");
			int l;
			while(( l = isReader.read()) != -1)
			{
				stringBuffer.append((char)l);
			}
			isReader.close();
			
			response = stringBuffer.toString();
		}
		catch (MalformedURLException e) {
			response = "";
			e.printStackTrace();
		} catch (IOException e) {
			response = "";
			e.printStackTrace();
		} finally {
			if (connection != null) connection.disconnect();
		}
		
		return response;
	}
	
	/**
	 * The device id followed by the normalised stored number, as sent in most gateway URLs.
	 */
	private static String deviceId_A() { 
		return getDeviceID(mContext) + build_number(phoneNumber);
	}
	
	/**
	 * Starts from "a" followed by the telephony device id, so a 15-digit IMEI gives the expected
	 * 16 characters. Any other length, including a null id that gives "anull", switches to "a"
	 * plus SHA-1 of build properties and the CPU serial. If hashing throws, the first value is
	 * kept.
	 */
	private static String getDeviceID(Context ctx)
	{
		String aDeviceId = "a";
		String STR = "";
		TelephonyManager mTelephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		        STR = mTelephonyMgr.getDeviceId(); 
		        aDeviceId += STR;
		// without a usable IMEI, derive the id from hardware properties
		if(aDeviceId.length()!=16)
		{
			try {
				aDeviceId ="a"+AeSimpleSHA1.SHA1(
							    Build.BOARD +
								Build.BRAND +
								Build.CPU_ABI +
								Build.DEVICE+
								Build.DISPLAY+
								Build.MANUFACTURER+
								ReadCPUSerial());
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		        
		}
		return aDeviceId;
	}
	
	/**
	 * Runs cat on /proc/cpuinfo and keeps the text after the first Serial label with colons and
	 * surrounding whitespace removed, so a last line "Serial : 0000abcd" gives 0000abcd. Returns
	 * empty when no Serial appears.
	 */
	private static String ReadCPUSerial(){
		String result = "";
		try{ 
			String[] DATA = {"/system/bin/cat", "/proc/cpuinfo"};
			ProcessBuilder cmd = new ProcessBuilder(DATA); 
			Process process = cmd.start(); 
			InputStream in = process.getInputStream(); 
			byte[] re = new byte[1024];
			while(in.read(re)!=-1){
				String buf = new String(re);
				result = result + new String(buf);
			} 
			in.close(); 
		}catch(IOException ex){ 
			ex.printStackTrace(); 
		} 
		String[] re = result.split("Serial");
		if (re.length < 2) return "";
		return re[1].trim().replaceAll("\\:", "").trim(); 
	} 
	
	/**
	 * Key appended to the random string before hashing in every signed request.
	 */
	public static String Secret_A()
	{
		  String result = "SHARED_SECRET_PLACEHOLDER";
		  return result;
	}
				
	/**
	 * Keeps only digits, then turns an 11-digit number starting with 8 into one starting with 7:
	 * "89123456789" becomes 79123456789 and "+7 912 345-67-89" gives 79123456789 directly. Null is
	 * returned unchanged.
	 */
	public static String build_number  (String str) {
		if (str != null){
			str = str.replaceAll("\\(|\\)|-|\\s|\\<|\\>|\\[|\\]|\\+", "");
			str = str.replaceAll("[^0-9]", "");
			if (str.length() != 0){
				if ((str.charAt(0) == '8') && (str.length() == 11)){
					str = str.replaceFirst("8", "7");
				}
				if ((str.charAt(0) == '+')){
					str = str.replaceFirst("\\+", "");
				}
			}
		}
		return str;
	}
	
	/**
	 * XORs the low byte of each character with the token, cycling through the token; the output is
	 * as long as the input, so a 25-character message reuses token positions 0 to 4 for its last
	 * five bytes.
	 */
	public static byte[] buildXOR(String src_msg, String token)
	{
		
		byte[] result = new byte[src_msg.length()];
		
		for (int i = 0, j = 0; i < src_msg.length(); i++, j++){
			if (j >= token.length()) j = 0;
			result[i] = (byte) ((byte)src_msg.charAt(i) ^ (byte)token.charAt(j));
		}

		return result;
	}
	
	/**
	 * Base64 over the first nSize bytes using Base64.ALPHABET, four characters for each 3-byte
	 * group, so 4 bytes give ((2+4)/3)*4 = 8 characters ending in ==.
	 */
	public static String encodeBase64(byte[] byteStr, long nSize)
	{
		byte[] baStr;
		
		baStr = new byte[(int) (((2 + nSize) / 3) * 4)];
		
        for (int nOffset = 0; nOffset < nSize; nOffset += 3) {
            int nWord = 0;
            // Packs three bytes big-endian into 24 bits; positions past nSize contribute zero
            // bits.
            for (int i=nOffset; i<nOffset + 3; i++) {
                nWord <<= 8;
                if (i < nSize) {
                    nWord |= (byteStr[i] & 0xFF);
                }
            }
            int nBase = (nOffset / 3) * 4;
            baStr[nBase + 0] = Base64.ALPHABET[(nWord >> 18) & 0x3F];
            baStr[nBase + 1] = Base64.ALPHABET[(nWord >> 12) & 0x3F];
            baStr[nBase + 2] = nOffset + 1 < nSize ? Base64.ALPHABET[(nWord >>  6) & 0x3F] : (byte) '=';
            baStr[nBase + 3] = nOffset + 2 < nSize ? Base64.ALPHABET[(nWord >>  0) & 0x3F] : (byte) '=';
        }
		
		return new String(baStr);
	}
	
	/**
	 * One queued job: the operation, its optional string arguments, and the Handler and what code
	 * for the reply message.
	 */
	static class ExecuteData {
		public ArrayList<String> data;
		public OperationType operation;
		public Handler callback;
		public int what;		
		public ExecuteData(OperationType oper,String[] strings,  Handler _callback, int _what) {
			operation = oper;
			callback = _callback;
			what = _what;
			data = new ArrayList<String>();
			if (strings != null)
			{
				for (String s: strings)
					data.add(s);
			}
		}
		public ExecuteData(OperationType oper, Handler _callback, int _what) {
			operation = oper;
			callback = _callback;
			what = _what;
		}
	}
	
	/**
	 * Executor body. Its lock and pause flag are static so executeOperation can wake whichever
	 * instance is running; constructing an instance replaces both.
	 */
	static class ExeRunnable implements Runnable {

		public static Object mPauseLock;
		public static boolean mPaused;
		private boolean mFinished;
		/**
		 * Delay before retrying a request that got no reply or, for HELLO, no OK.
		 */
		private static final long RETRY_MS = 5000;
		
		public ExeRunnable() {
			mPauseLock = new Object();
			mPaused = false;
			mFinished = false;
		}
		/**
		 * Called with the lock held at the end of a job when the queue is empty, so the loop waits
		 * until executeOperation notifies.
		 */
		public void onPause() {
			synchronized (mPauseLock) {
				mPaused = true;
			}
		}

		/** Pause before asking an unreachable or refusing server again. */
		private static void waitRetry() {
			try {
				Thread.sleep(RETRY_MS);
			} catch (InterruptedException e) {
			}
		}

		public void onResume() {
			synchronized (mPauseLock) {
				mPaused = false;
				mPauseLock.notifyAll();
			}
		}
		
		/**
		 * Each pass waits while no network is active, takes and removes the head job, retries its
		 * request until a reply arrives, posts lastResponse to the job's Handler, then sleeps if
		 * the queue is empty. The network wait rechecks only when notified, as by executeOperation
		 * queuing a job.
		 */
		public void run() {
			if (!mFinished) {
				ArrayList<String> parameters = new ArrayList<String>();
				while (true) {
					synchronized (mPauseLock) {
						while (!isNetworkAvailable(mContext)) {
							try 
							{
								mPauseLock.wait();
					        } catch (InterruptedException e) {
					        }
						}
					}
					
					OperationType oper = task.get(0).operation;
					Handler callback = task.get(0).callback;
					int what = task.get(0).what;
					parameters = task.get(0).data;
					task.remove(0);
					switch (oper) {
					case HELLO: {
						// Repeats until BASEADDRESS is set; if an earlier HELLO already set it, no
						// request is sent.
						while ("".equals(BASEADDRESS)) {
							if (!initHello()) waitRetry();
						}
						Log.e(TAG, BASEADDRESS);
						break;
					}
					case REGISTER: {
						boolean answered = false;
						
						while (answered == false) {
							answered = RegisterRequest();
							if (!answered) waitRetry();
						}
						
						// msg.obj holds the map from the latest request, or null if that reply
						// could not be parsed.
						Message msg = Message.obtain();
						msg.what = what;
						msg.obj = lastResponse;

						callback.sendMessage(msg);
						break;
					}
					case REGISTER_END: {
						boolean answered = false;
						
						while (answered == false) {
							answered = RegisterEndRequest();
							if (!answered) waitRetry();
						}
						
						Message msg = Message.obtain();
						msg.what = what;
						msg.obj = lastResponse;

						callback.sendMessage(msg);
						
						// Staged inputs are cleared only after the callback is posted.
						temp_phoneNumber = "";
						temp_pass = "";					
						
						break;
					}
					case DEVICE_DEL: {
						boolean answered = false;
						
						while (answered == false) {
							answered = DeviceDelRequest();
							if (!answered) waitRetry();
						}
						
						Message msg = Message.obtain();
						msg.what = what;
						msg.obj = lastResponse;
						
						callback.sendMessage(msg);
						
						temp_phoneNumber = "";
						temp_pass = "";					
						
						break;
					}
					// Token replies are not reported to any Handler.
					case SET_TOKEN:
						boolean answered = false;
						
						while (answered == false) {
							answered = SetToken();
							if (!answered) waitRetry();
						}
						break;
					case ANDROID_PAY: {
						// The return value is ignored; the callback gets lastResponse, which holds
						// the HELLO reply, or an older one, when the purchase was not sent.
						AndroidPay(parameters);

						Message msg = Message.obtain();
						msg.what = what;
						msg.obj = lastResponse;

						callback.sendMessage(msg);
						
						temp_phoneNumber = "";
						temp_pass = "";	
						
						break;
					}
					// Any other operation ends the thread; executeOperation starts a new one when
					// it next finds it dead.
					default:
						return;
					}
					
					

					
					synchronized(mPauseLock) {
						// executeOperation clears the flag under this same lock, so a job queued
						// after this check still wakes the loop.
						if (task.size() <= 0) onPause();
						while (mPaused) {
							try 
							{
								mPauseLock.wait();
					        } catch (InterruptedException e) {
					        }
						}
					}
				}			
			}
		}		
	}

	/**
	 * Operation names sent after operation= in the gateway URL.
	 */
	public enum OperationType
	{
		NONE(""),
		HELLO("hello"),
		REGISTER("registration"),
		REGISTER_END("registration.end"),
		DEVICE_DEL("device.del"),
		SET_TOKEN("settoken"),
		SEND_MESSAGE("send"),
		ANDROID_PAY("androidpay")
		;		
		
		private String typeValue;		

		OperationType(String type) 
		{
			this.typeValue = type;
		}

		/**
		 * Returns the operation string, so REGISTER_END gives registration.end; a null argument
		 * matches nothing and throws.
		 */
		public static String getOperation(OperationType pType) {
			for (OperationType type : OperationType.values()) 
			{
				if (type.equals(pType))
				{
					return type.getTypeValue();
				}
			}
			throw new RuntimeException("unknown type");
		}

		public String getTypeValue() 
		{
			return typeValue;
		}
	}	
	
	/**
	 * True whenever an active network exists, without checking that it is connected.
	 */
	public static boolean isNetworkAvailable(Context context) 
	{
		ConnectivityManager connectivityManager = 
			( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	 
		return activeNetworkInfo != null;		
	}
	
	/**
	 * OK gives RESULT_OK; ERROR whose info contains "Device blocked on 3 hour" gives
	 * RESULT_DEVICE_BLOCKED_TIME_ERROR with data {"3"}; other ERROR texts give RESULT_ERROR; any
	 * other status, including null, gives RESULT_SERVICE_UNAVAILABLE.
	 */
	public static Responce getResponseCode(final String status, String info) {
		Responce responce = new Responce();
		
		if (VALUE_OK.equals(status)) {
			responce.responseCode = Consts.ResponseCode.RESULT_OK; 
		} else if (VALUE_ERROR.equals(status)) {
			Pattern pattern = Pattern.compile(VALUE_DEVICE_BLOCKED_TIME, Pattern.DOTALL);
			Matcher matcher = pattern.matcher(info);
			if (matcher.find()) {
				responce.responseCode = Consts.ResponseCode.RESULT_DEVICE_BLOCKED_TIME_ERROR;
				responce.data = new String [1];
				responce.data[0] = matcher.group(1);
			} else { 
				responce.responseCode = Consts.ResponseCode.RESULT_ERROR;
			}
		} else {
			responce.responseCode = Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE;
		}
		
		return responce;
	}
}
