/*
 * Static helpers for device identification, a shared signing text, XOR and Base64 encoding, and
 * phone-number handling. DeviceID prefers the telephony id and falls back to a SHA1 of build
 * fields plus the CPU serial read from /proc/cpuinfo. build_number normalises a phone number,
 * check_phoneNo validates the result, and checkMask maps a number to a region through regex masks.
 * It then turns the InternetRequest quota fields into a send status.
 */
package uplay.SMSCenter.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import uplay.SMSCenter.Internet.InternetRequest;

public class const_string {
	
 /**
  * Returns true when every char is 7-bit ASCII; an empty string gives true.
  */
 public static boolean isEnglish(String s) {
	    for (int i = 0; i < s.length(); i++) {
	      if (s.charAt(i) > 127) {
	        return false;
	      }
	    }
	    return true;
	  }

	private static String ReadCPUSerial()
    {
        String result = "";

        try
        {        
        	String[] cmd = {"/system/bin/cat", "/proc/cpuinfo"};


        	ProcessBuilder cmd2 = new ProcessBuilder(cmd);


        	Process process = cmd2.start();
        	

        	InputStream in = process.getInputStream();
        	byte[] re = new byte[1024];
        	while(in.read(re) != -1){
        	System.out.println(new String(re));
        	result = result + new String(re);
        	}
        	in.close();
        
        }
        catch (IOException ex)
        {
           ex.printStackTrace();
        }
        
        // data[1] is the text between the first and second "Serial", including any later lines,
        // with all colons removed.
        String [] data = result.split("Serial");
        if (data.length < 2) {
            return "";
        }
        return data[1].trim().replaceAll("\\:", "").trim();
    }
	
	public static String DeviceID(Context context)
    {
		String tmpStr = "a";
		
		TelephonyManager m_telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
    
		tmpStr+=m_telephonyManager.getDeviceId();
				
		// A valid id gives "a" plus 15 characters, 16 in all; any other length, such as "anull"
		// (5) when getDeviceId returns null, triggers the hash fallback.
		if (tmpStr.length() != 16)
		{
			try {
				// If hashing throws, tmpStr keeps the telephony-based value.
				tmpStr = "a"+AeSimpleSHA1.SHA1(Build.BOARD + Build.BRAND + Build.CPU_ABI+Build.DEVICE+Build.DISPLAY+Build.MANUFACTURER+ReadCPUSerial());
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		

		
		return tmpStr;
    }
	
	public static String Secret() {
		return "YOUR_SECRET_HERE";
	}
	
	/**
	 * Shared text appended to the random string before hashing in xml_upaysms.run.
	 */
	public static String Secret_A() {
		return "Fyfkju cnfylfhnyjuj SMS-vtcctyl;thf c ljgjkybntkmysvb gjktpysvb aeyrwbzvb yfghbvth jy evttn jnghfdkznm dczre. pf,sk xnj z nen gbcfk yj dct hfdyj yt df;yj";
	}
	
	
	/**
	 * XORs the low byte of each source char with the key, which repeats cyclically. Example:
	 * source "abcd" with key "xy" pairs a-x, b-y, c-x, d-y.
	 */
	public static byte[] buildXOR(String source, String key) {
		byte[] result = new byte[source.length()];
		for (int i = 0, j = 0; i < source.length(); i++, j++) {
			if (j >= key.length()) {
				j = 0;
			}
			result[i] =(byte) ((byte)source.charAt(i) ^ (byte)key.charAt(j));		
		}
		return result;
	}
	
	/**
	 * Output length is ceil(length/3)*4. Each 3-byte group is packed into 24 bits, and missing
	 * bytes shift in as zero and become '='. Example: length 4 gives 8 chars, and the second
	 * group's last two are '='.
	 */
	public static String encodeBase64(byte[] input, long length) {

        byte[] output = new byte[(int)((2 + length) / 3) * 4];

        for(int i = 0; i < length; i += 3){
            int value = 0;

            for(int j = i; j < (i + 3); j++){
                value <<= 8;

                if(j < length){
                    value |= (0xFF & input[j]);
                }
            }

            int index = i / 3 * 4;

            output[index + 0] =                        Base64.ALPHABET [0x3F & (value >> 18)];
            output[index + 1] =                        Base64.ALPHABET [0x3F & (value >> 12)];
            output[index + 2] = (i + 1) < length?      Base64.ALPHABET [0x3F & (value >>  6)]: (byte)'=';
            output[index + 3] = (i + 2) < length?      Base64.ALPHABET [0x3F & (value >>  0)]: (byte)'=';
        }

        return new String(output);
    }
	
	/**
	 * Returns {number, region, status}. Masks are regexes, and an entry containing "mask=" sets
	 * the region for itself and the entries after it. A number matches when its first regex match
	 * covers it completely. For "ru" the status is "true" when checkNowActiveTo holds, else
	 * "smsleft" if smsLeft is "0". For "sng" it is "smsleftsng" if smsLeftSNG is "0". Otherwise
	 * the status stays "false".
	 */
	public static String[] checkMask(Context context, ArrayList<String> mItems, String phoneNo)
    {
        String [] result = new String[]{phoneNo, "", "false"};
        String region = "";
        String s = phoneNo.replaceFirst("\\+", "");
        for (int i = 0; i < mItems.size(); i++) {
            String mask = mItems.get(i);
            if(mask.contains("mask=")){
                region = mask.replaceAll("mask=", "");
            }
            if (s.replaceFirst(mask, "").length() == 0) {
                result[1] = region;
                break;
            }
        }

        if(result[1].equals("ru")){
			if (InternetRequest.checkNowActiveTo())
			{
				result[2] = "true";
			}else{

					if (InternetRequest.smsLeft.equals("0"))
					{
						result[2] = "smsleft";
					}else{
						result[2] = "true";
					}

			}
	    }

		if(result[1].equals("sng")){
			if(InternetRequest.smsLeftSNG.equals("0")){
				result[2] = "smsleftsng";
			}else{
				result[2] = "true";
			}
		}

        return result;
    }
	public static String build_number (String phoneNo){
		if (phoneNo != null)
		{
			phoneNo = phoneNo.replaceAll("\\(|\\)|-|\\s|\\<|\\>|\\[|\\]|\\+", "");
			phoneNo = phoneNo.replaceAll("[^0-9]","");		
			
			if (phoneNo.length() != 0)
			{
				// Example: "8 (912) 345-67-89" becomes "89123456789" and then "79123456789";
				// replaceFirst hits index 0 because that char is '8'.
				if (phoneNo.charAt(0) == '8' && phoneNo.length() == 11)
				{
					phoneNo = phoneNo.replaceFirst("8", "7");
				}
				if(phoneNo.charAt(0) == '+'){
					phoneNo = phoneNo.replaceFirst("\\+", "");
				}
			}
			 
		}
	
		
		return phoneNo;
	}
	
	/**
	 * True only for an 11-digit number starting with 7 after normalising. For null or empty input,
	 * charAt throws, the exception is caught, and false is returned.
	 */
	public static boolean check_phoneNo(String phoneNo)
	{
		boolean result = false;
		try {
		
		String number = build_number(phoneNo);
	
		if (number.charAt(0) == '7' && number.length() == 11)
		{
			String nonDigits = number.replaceAll("[0-9]","");
			
			try {
				if (nonDigits.length() == 0)
				{
					result = true;
				}
			} catch (Exception e) {
				
			}
		}
		
		} catch (Exception e) {
			
		}
		
		return result;
	}
	
}
