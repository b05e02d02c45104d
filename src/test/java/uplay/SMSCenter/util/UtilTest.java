package uplay.SMSCenter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

public class UtilTest {

	@Test
	public void sha1IsLowerCaseHexOfUtf8() throws Exception {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", AeSimpleSHA1.SHA1("abc"));
		assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", AeSimpleSHA1.SHA1(""));
	}

	@Test
	public void simpleXmlGivesDirectChildrenInOrderAndNullForNoXml() {
		SimpleXML plist = SimpleXML.loadXml("<plist><dict><key>status</key><string>OK</string>"
				+ "<key>info</key><string>a &amp; b</string></dict></plist>");
		Vector<SimpleXML> dict = plist.getChildren("dict");
		assertEquals(1, dict.size());
		assertEquals(0, plist.getChildren("key").size());
		Vector<SimpleXML> strings = dict.get(0).getChildren("string");
		assertEquals("OK", strings.get(0).getText());
		assertEquals("a & b", strings.get(1).getText());
		assertNull(SimpleXML.loadXml(""));
		assertNull(SimpleXML.loadXml("HTTP_RESPONSE_ERROR"));
	}
}
