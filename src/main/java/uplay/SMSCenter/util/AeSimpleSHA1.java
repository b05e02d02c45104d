/*
 * Hashes text to a 40-character lower-case hex string using the platform's SHA-1 MessageDigest.
 */
package uplay.SMSCenter.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AeSimpleSHA1 {

	/**
	 * SHA-1 of the text's UTF-8 bytes as 40 lower-case hex digits.
	 */
	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] hash = md.digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : hash)
			sb.append(String.format("%02x", b & 0xFF));
		return sb.toString();
	}
}
