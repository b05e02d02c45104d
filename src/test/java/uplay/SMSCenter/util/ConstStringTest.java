package uplay.SMSCenter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The own-number rules of the first-run dialog. */
public class ConstStringTest {

	@Test
	public void buildNumberKeepsDigitsAndTurnsLeading8Into7() {
		assertEquals("79161234567", const_string.build_number("8 916 123-45-67"));
		assertEquals("79161234567", const_string.build_number("+7 (916) 123-45-67"));
		assertEquals("8916123456", const_string.build_number("8916123456"));
	}

	@Test
	public void checkPhoneNoWantsElevenDigitsStartingWith7() {
		assertTrue(const_string.check_phoneNo("+79161234567"));
		assertTrue(const_string.check_phoneNo("8 916 123-45-67"));
		assertFalse(const_string.check_phoneNo("+7916123456"));
		assertFalse(const_string.check_phoneNo("+380501234567"));
		assertFalse(const_string.check_phoneNo(""));
		assertFalse(const_string.check_phoneNo(null));
	}
}
