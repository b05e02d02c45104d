/*
 * Client for the SMS service's XML gateway: each operation builds a query string, runs it through
 * an xml_upaysms request and copies the reply into public static fields that the rest of the app
 * reads. Most calls reuse the one static request object, so they are not meant to overlap;
 * SetToken and GetPattern create their own. setBaseData is the shared step that turns a reply into
 * status, info, expiry and counters and then pings statusBarHandlers. Init must run first, because
 * deviceId and userId go into the query strings.
 */
package uplay.SMSCenter.Internet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.soltetix.preferences.Preferences;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import uplay.SMSCenter.util.AeSimpleSHA1;
import uplay.SMSCenter.util.RandomStringUtils;
import uplay.SMSCenter.util.SimpleXML;
import uplay.SMSCenter.util.const_string;

public class InternetRequest{
	public static final String GATE        = "smscenter.php";
	public static final String BASEADDRESS = System.getProperty("smscenter.address", "http://203.0.113.10/");
	public static final String MIRROW_GATE = "index.php";
	public static final String MIRROW_ADDRESS = System.getProperty("smscenter.mirror", "http://sms-mirror.example/");
	public static final String CORP        = "&corpid=2";
	private static final String TAG = "INTERNET REQUEST";
	
	public static String userId = "";
	public static String activeTo = "";
	public static String smsLeft = "";
	public static String smsLeftSNG = "";
	public static String smsLeftFlash = "";
	public static String NoAdTo = "";
	public static boolean active = false;
	public static String deviceId = "";
	public static String status = "";
	public static String SMSstatus = "";
	public static String info = "";
	public static String usernumber = "";
	static int tarifCount = 0;
	/**
	 * Each handler here gets an empty message whenever setBaseData or ConfirmSave finishes, so it
	 * can reread the static fields.
	 */
	static ArrayList<Handler> statusBarHandlers = new ArrayList<Handler>();
	static public boolean isCheckServer = false;
	public static void refreshStatusBars() {
		for (int i = 0;i < statusBarHandlers.size();i++) {
			Message msg = Message.obtain();
			statusBarHandlers.get(i).sendMessage(msg);
		}
	}
	
	private static xml_upaysms request = new xml_upaysms();
	
	private static String maskRevision = "";

	private static void nullData() {
		active = false;
		activeTo = "";
		smsLeft = "";
		info = "";
		smsLeftSNG = "";
		smsLeftFlash = "";
		NoAdTo = "";
		usernumber = "";
	}
	
	/**
	 * Keeps a counter only when it parses as an int no greater than 10000 and blanks it otherwise:
	 * "250" stays "250", while "20000" and "abc" both become an empty string.
	 */
	private static String setSMSLeft(String smsleft) {
		try {
			int sl = Integer.parseInt(smsleft);
			if(sl>10000) {
				smsleft = "";
			}
		} catch(Exception e) {
			smsleft = "";
		}
		return smsleft;
	}
	
	/**
	 * When getState is false, status becomes "Error" and nullData clears the account fields. When
	 * the request flags an error, status becomes "ERROR" and only info is cleared, so earlier
	 * counters stay. Otherwise the server's status decides: OK, wait and ERROR copy the expiry and
	 * counters (ERROR also info), and any other value clears them.
	 */
	private static void setBaseData(xml_upaysms request) {
		active = request.getState;
		status = "Error";
		info = "";
		if (active) {
			if (request.error) {
				status = "ERROR";
				info = "";
			} else {
				status = request.getValue("status");
				if (status.equals("OK")) {
					activeTo=request.getValue("activeto");
					smsLeft=setSMSLeft(request.getValue("smsleft"));
					smsLeftSNG=request.getValue("smsleftsng");
					smsLeftFlash=setSMSLeft(request.getValue("smsleftflash"));
					NoAdTo=request.getValue("noadto");
				} else if (status.equals("wait")) {
					activeTo=request.getValue("activeto");
					smsLeft=setSMSLeft(request.getValue("smsleft"));
					smsLeftSNG=request.getValue("smsleftsng");
					smsLeftFlash=setSMSLeft(request.getValue("smsleftflash"));
					NoAdTo=request.getValue("noadto");
				} else if (status.equals("ERROR")) {
					info=request.getValue("info");
					activeTo=request.getValue("activeto");
					smsLeft=setSMSLeft(request.getValue("smsleft"));
					smsLeftSNG=request.getValue("smsleftsng");
					smsLeftFlash=setSMSLeft(request.getValue("smsleftflash"));
					NoAdTo=request.getValue("noadto");
				} else {
					nullData();
				}
			}
		} else {
			nullData();
		}
		refreshStatusBars();
	}
	
	public static void Init(Context context) {
		userId = new Preferences(context).getString("user_id");
		
		// Keeps digits only, so a stored "+7 (912) 345" becomes "7912345".
		userId = userId.replaceAll("[^0-9]+", "");
		
		deviceId=const_string.DeviceID(context);
	}
	
	public static void DeviceDel() {
		request.URL="?operation=device.del&deviceid="+deviceId;
		request.run();
		setBaseData(request);
	}
	

	
	/**
	 * Uses its own request object, leaving the shared one untouched. The token parameter is sent
	 * empty. A non-empty "message" in the reply is saved as the "pref_message" preference before
	 * setBaseData applies the reply.
	 */
	public static void SetToken(Context context){
		xml_upaysms request = new xml_upaysms();
		request.URL="?operation=settoken&deviceid="+deviceId+"&token="+ "";
		request.run();
		Preferences pref = new Preferences(context);
		String mes = request.getValue("message");
		if(!"".equals(mes)){
			Log.d("", mes);
			pref.setString("pref_message", mes);
		}
		setBaseData(request);
	}
	

	public static void Registration_A(String phoneNo) {
		request.URL="?operation=registration&deviceid="+deviceId+"&unum="+URLEncoder.encode(phoneNo);
		request.run();
		setBaseData(request);
	}

	
	public static void Registration_A_PWD(String phoneNo, String pwd) {
		request.URL="?operation=registration.end&deviceid="+deviceId+"&unum="+URLEncoder.encode(phoneNo)+"&pwd="+URLEncoder.encode(pwd);
		request.run();
		setBaseData(request);
	}

	@Deprecated
	public static void TarifAndroid() {
		// Reset first so that a failed or non-OK reply, or a missing or non-numeric Count, leaves
		// zero.
		tarifCount = 0;
		request.URL="?operation=tarifandroid";
		request.run();
		setBaseData(request);
		if (active) {
			if (status.equals("OK")) {
				try {
					tarifCount = Integer.parseInt(request.getValue("Count"));
				} catch(Exception e){
					tarifCount = 0;
				}
			}
		}
	}


	@Deprecated
    public static void Registration() {		
		request.URL="?operation=registration&deviceid="+deviceId;
		request.run();
		setBaseData(request);
		if (active) {
			userId = request.getValue("info");
		}
    }

	@Deprecated
    public static void CheckUNum() {
		request.URL="?operation=checkunum&userid="+userId;
		request.run();
		setBaseData(request);
		if (active) {
			info = request.getValue("info");
		}
    }

	@Deprecated
	public static void ConfirmCancel(){
		request.URL="?operation=confirmCancel&userid="+userId;
		request.run();
		setBaseData(request);
		if (active) {
			if(status.equals("OK")){
				userId = request.getValue("info");
			}
		}
	}


    /**
     * Calls run(true) and reads the tree from request.simpleXML rather than through getValue.
     * Inside each "array" element the "string" children alternate mask, region, mask, region, with
     * a mask at index zero.
     */
    public static void GetPattern(Context context) {
    	xml_upaysms request = new xml_upaysms();
    	request.URL="?operation=getpattern&deviceid="+deviceId;
    	request.run(true);    
    	ArrayList<String> mask = new ArrayList<String>();
    	ArrayList<String> region = new ArrayList<String>();
    	if(request.simpleXML!=null) {
	    	Vector <SimpleXML> v = request.simpleXML.getChildren("array");
	    	if((v!=null)&&(v.size()>0)){
	    		for(SimpleXML array : v) {
	    			Vector <SimpleXML> vs = array.getChildren("string");
	    			if((vs!=null)&&(vs.size()>0)){
	    				int i = 0;
	    				for(SimpleXML sxml : vs) {
	    					if((i++)%2==0) {
	    						mask.add(sxml.getText());
	    					} else {
	    						region.add(sxml.getText());
	    					}
	    				}
	    			}
	    			
	    			try {
	        			// Writes a "mask=" line whenever the region changes, followed by that
	        			// region's masks. For strings m1, r1, m2, r1, m3, r2 the file holds
	        			// mask=r1, m1, m2, mask=r2, m3, one per line. MODE_PRIVATE replaces any
	        			// earlier file.
	        			OutputStream outStream = context.openFileOutput("phoneMask", Context.MODE_PRIVATE);
	       			    OutputStreamWriter sw = new OutputStreamWriter(outStream);	       			    
						String lastRegion = "";
						for (int i=0;i<mask.size(); i++) {
							try {
								if (!lastRegion.equals(region.get(i))) {
		       			    		sw.write("mask="+region.get(i)+"\n");
		       			    		lastRegion = region.get(i);
		       			    	}
								sw.write(mask.get(i)+"\n");
							} catch(IOException e) {
								e.printStackTrace();
							}
						}
						try {
							sw.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						// The revision is stored only after the file is written; a
						// FileNotFoundException skips this.
						Preferences pref = new Preferences(context);
		        		pref.setString("maskrevision", maskRevision);	   
	    		    } catch(FileNotFoundException e) {
	    		    	e.printStackTrace();
	    		    }
	    		}
	    	}
    	}    	
    }

    /**
     * A fresh 20-character random string is sent as plain "string", and the SHA-1 of it joined
     * with const_string.Secret_A() is sent as "secret". The URL-encoded message and the phone
     * number each go through const_string.buildXOR with that random string, then encodeBase64 and
     * URL-encoding. A flash send adds kind=7 and leaves out the unum parameter.
     */
    public static void Send(String message,String phoneNo,boolean isFlash,String unum) {
        info="";
        String secret = new String(RandomStringUtils.randomAlphanumeric(20));
        String text = secret + const_string.Secret_A();
        String string=null;
		try {
			string = AeSimpleSHA1.SHA1(text);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
        byte[] messageXOR = const_string.buildXOR(URLEncoder.encode(message), secret);
        String message64 = const_string.encodeBase64(messageXOR,messageXOR.length);      
        message64=URLEncoder.encode(message64);
		byte[] phoneXOR = const_string.buildXOR(phoneNo, secret);
        String phone64 = const_string.encodeBase64(phoneXOR,phoneXOR.length);      
        phone64=URLEncoder.encode(phone64);
        if (isFlash) {
	        request.URL="?operation=send&msg="+message64+"&unums="+phone64+"&deviceid="+deviceId+"&kind=7&string="+secret+"&secret="+string;
        } else {
	        request.URL="?operation=send&msg="+message64+"&unums="+phone64+"&deviceid="+deviceId+"&string="+secret+"&secret="+string+"&unum="+URLEncoder.encode(unum);
        }
        // Sent with runNoSecret instead of run; the reply is then applied like any other.
        request.runNoSecret();
        setBaseData(request);
        if (active) {
        	// The per-number status is keyed by the number without its first plus sign, so
        	// "+79123" is looked up as "79123".
        	String s = phoneNo.replaceFirst("\\+","");
			SMSstatus = request.getValue(s);
        }
    }

	@Deprecated	
    public static void ConfirmSave(String phoneNo,String newValue) {
        request.URL="?operation=confirmsave&userid="+userId+"&unum="+URLEncoder.encode(phoneNo)+"&pwd="+URLEncoder.encode(newValue);
        request.run();
        setBaseData(request);
		if (active) {
			info=request.getValue("info");
		}
		refreshStatusBars();
    }
  
	/**
	 * Any exception, including the null NetworkInfo returned when no network is active, yields
	 * false.
	 */
	public static boolean isOnline(Context context) {
		boolean isOnline = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			isOnline = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		} catch(Exception e) {
		}
		return isOnline;
	}	
	
	public static boolean checkNowActiveTo() {
		return checkDate(activeTo);
	}

	
	/**
	 * Expects day, month and a four-digit year at offsets 0-1, 3-4 and 6-9 ("dd.mm.yyyy"), with
	 * any separator characters. Date.getYear counts from 1900, hence year-1900. The expiry day
	 * itself still counts as active: on day 10 of this month, day 10 gives true and day 09 false,
	 * and any later year gives true. A short or non-numeric string gives false.
	 */
	private static boolean checkDate(String activeTo) {
		boolean isActive = false;
		Date date = new Date();
		int now_day = date.getDate();
		int now_month = date.getMonth()+1;
		int now_year = date.getYear();
		
		String date_s = activeTo;
		
		int day,month,year;
		try {
			day = Integer.parseInt(date_s.substring(0,2));
			month = Integer.parseInt(date_s.substring(3,5));
			year = Integer.parseInt(date_s.substring(6,10));
			
			if (year-1900>=now_year){
				if (year-1900==now_year){
					if (month>=now_month){
						if (month==now_month){
							if (day>=now_day) {
								isActive = true;
							}
							
						} else {
							isActive = true;
						}
					}					
				} else {
					isActive = true;
				}				
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return isActive;
	}
}
