/*
 * Builds strings by drawing count characters uniformly from a digit pool or an alphanumeric pool,
 * using one shared SecureRandom. A count of 0 gives an empty string, and a negative count makes
 * the StringBuilder constructor throw.
 */
package uplay.SMSCenter.util;

import java.security.SecureRandom;

public class RandomStringUtils {

	private static final String DIGITS = "0123456789";
	private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" + DIGITS;
	private static final SecureRandom random = new SecureRandom();

	public static String randomAlphanumeric(int count) {
		return random(count, ALPHANUMERIC);
	}

	public static String randomNumeric(int count) {
		return random(count, DIGITS);
	}

	private static String random(int count, String chars) {
		StringBuilder sb = new StringBuilder(count);
		for (int i = 0; i < count; i++)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}
}
