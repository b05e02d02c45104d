/*
 * Holds only the 64-character Base64 alphabet as bytes, indexed by 6-bit values.
 */
package uplay.SMSCenter.util;

public class Base64 {

	/** The standard Base64 alphabet, indexed by a 6-bit value. */
	public static final byte[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
}
