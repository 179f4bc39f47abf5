/*
 * JUnit 3 tests that pin down StringUtil's helpers by example: building and parsing
 * "key:value,..." mappings and "a=b&..." parameter strings, escaping double quotes, removing a
 * port from a URL, digit and URL checks, turning digit pairs into letters, replacing file
 * extensions and splitting a password into a set number of parts. Each test builds expected values
 * and compares them with assertEquals, assertTrue or assertFalse. These cases, including the null
 * and mismatched inputs that must return null, are the behaviour a change to StringUtil has to
 * keep.
 */
package jp.co.branotec.c1Browser.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

public class StringUtilTest extends TestCase {
	
	/**
	 * Keys and values are paired by index and joined as key:value with commas, in list order.
	 */
	public void testCreateMappingString1() throws Exception {
		List<String> keyList = new ArrayList<String>();
		keyList.add("spc1");
		keyList.add("aml2");
		keyList.add("spc3");
		List<String> valueList = new ArrayList<String>();
		valueList.add("tte");
		valueList.add("ess");
		valueList.add("tt");
		String mapStr = "spc1:tte,aml2:ess,spc3:tt";
		assertEquals(mapStr, StringUtil.createMappingString(keyList, valueList));
	}
	
	public void testCreateMappingString2() throws Exception {
		List<String> keyList = new ArrayList<String>();
		keyList.add("spc1");
		keyList.add("aml2");
		keyList.add("spc3");
		List<String> valueList = new ArrayList<String>();
		valueList.add("tte");
		valueList.add("ess");
		valueList.add("tt");
		valueList.add("tt");
		// Three keys against four values makes the lists differ in length, for which null is
		// expected instead of a partial string.
		assertEquals(null, StringUtil.createMappingString(keyList, valueList));
	}
	
	public void testEscapeDoubleQuote() throws Exception {
		// Null stays null and empty stays empty; each double quote gets a backslash before it, so
		// two quotes give two escapes.
		assertEquals(null, StringUtil.escapeDoubleQuote(null));
		assertEquals("", StringUtil.escapeDoubleQuote(""));
		assertEquals("a.txt", StringUtil.escapeDoubleQuote("a.txt"));
		assertEquals("\\\"a.txt", StringUtil.escapeDoubleQuote("\"a.txt"));
		assertEquals("\\\"a.\\\"t", StringUtil.escapeDoubleQuote("\"a.\"t"));
	}
	
	public void testExtractPort() throws Exception {
		assertEquals(null, StringUtil.extractPort(null));
		// The expected result is the URL with its port removed, whether the port is 80 or 8080;
		// null input gives null.
		assertEquals("http://www.yahoo.co.jp/index.html", StringUtil.extractPort("http://www.yahoo.co.jp:80/index.html"));
		assertEquals("http://www.yahoo.co.jp/", StringUtil.extractPort("http://www.yahoo.co.jp:80/"));
		assertEquals("http://www.yahoo.co.jp/", StringUtil.extractPort("http://www.yahoo.co.jp:8080/"));
	}
	
	public void testIsDigit1() throws Exception {
		// Only all-digit strings pass; a trailing space, a letter at the start, middle or end, or
		// a sign at either end fails.
		assertTrue(StringUtil.isDigit("00"));
		assertTrue(StringUtil.isDigit("001111"));
		assertTrue(StringUtil.isDigit("01234567890"));
		assertFalse(StringUtil.isDigit("01234567890 "));
		assertFalse(StringUtil.isDigit("0aa"));
		assertFalse(StringUtil.isDigit("012b567890"));
		assertFalse(StringUtil.isDigit("01234567890c"));
		assertFalse(StringUtil.isDigit("01234567890d"));
		assertFalse(StringUtil.isDigit("-01234567890"));
		assertFalse(StringUtil.isDigit("01234567890-"));
		assertFalse(StringUtil.isDigit("01234567890*"));
		assertFalse(StringUtil.isDigit("01234567890+"));
	}
	
	public void testIsProxyCode1() throws Exception {
		// Every true case starts with two digits, even when a letter follows as in "90a"; every
		// false case starts with a non-digit.
		assertTrue(StringUtil.isProxyCode("00"));
		assertTrue(StringUtil.isProxyCode("10"));
		assertTrue(StringUtil.isProxyCode("20"));
		assertTrue(StringUtil.isProxyCode("30"));
		assertTrue(StringUtil.isProxyCode("40"));
		assertTrue(StringUtil.isProxyCode("50"));
		assertTrue(StringUtil.isProxyCode("60"));
		assertTrue(StringUtil.isProxyCode("70"));
		assertTrue(StringUtil.isProxyCode("80"));
		assertTrue(StringUtil.isProxyCode("90"));
		assertTrue(StringUtil.isProxyCode("901"));
		assertTrue(StringUtil.isProxyCode("90a"));
		assertFalse(StringUtil.isProxyCode("aa"));
		assertFalse(StringUtil.isProxyCode("-aa"));
		assertFalse(StringUtil.isProxyCode("*aa"));
		assertFalse(StringUtil.isProxyCode("Aaa"));
		assertFalse(StringUtil.isProxyCode("Zaa"));
	}
	
	public void testIsURL() throws Exception {
		// http and https URLs with a host and path pass; the bare word "http" and digit strings
		// fail.
		assertTrue(StringUtil.isURL("http://whitelist-server.example/whitelist/whitelist.xml"));
		assertTrue(StringUtil.isURL("https://whitelist-server.example/whitelist/whitelist.xml"));
		assertFalse(StringUtil.isURL("01234567890 "));
		assertFalse(StringUtil.isURL("http"));
		assertFalse(StringUtil.isURL("012b567890"));
		assertFalse(StringUtil.isURL("01234567890c"));
		assertFalse(StringUtil.isURL("01234567890d"));
		assertFalse(StringUtil.isURL("-01234567890"));
		assertFalse(StringUtil.isURL("01234567890-"));
		assertFalse(StringUtil.isURL("01234567890*"));
		assertFalse(StringUtil.isURL("01234567890+"));
	}
	
	public void testParseMapping() throws Exception {
		Map<String, String> mapping = new HashMap<String, String>();
		mapping.put("spc1", "tte");
		mapping.put("aml2", "ess");
		mapping.put("spc3", "tt");
		String mapStr = "spc1:tte,aml2:ess,spc3:tt";
		// Inverse of createMappingString: the same string yields a map equal to these pairs,
		// independent of HashMap order.
		assertEquals(mapping, StringUtil.parseMapping(mapStr));
	}
	
	public void testParseMapping2() throws Exception {
		Map<String, String> mapping = new HashMap<String, String>();
		mapping.put("spc1", "1");
		mapping.put("aml2", "");
		mapping.put("spc3", "");
		String mapStr = "spc1:1,aml2:,spc3:";
		// A key with nothing after the colon maps to an empty string, not to null or a missing
		// key.
		assertEquals(mapping, StringUtil.parseMapping(mapStr));
	}
	
	public void testParseMappingFail() throws Exception {
		// Null input gives null, not an empty map.
		assertEquals(null, StringUtil.parseMapping(null));
	}
	
	public void testParseURLParameter() throws Exception {
		Map<String, String> param = new HashMap<String, String>();
		param.put("spc1", "1");
		param.put("aml2", "");
		param.put("spc3", "");
		String paramStr = "spc1=1&aml2=&spc3=";
		// Same rules as parseMapping, but with & between pairs and = between key and value; empty
		// values become empty strings.
		assertEquals(param, StringUtil.parseURLParameter(paramStr));
	}
	
	public void testParseURLParameterFail() throws Exception {
		assertEquals(null, StringUtil.parseURLParameter(null));
	}
	
	public void testProxyCode1() throws Exception {
		assertEquals(null, StringUtil.translateProxyCode(null));
		assertEquals("", StringUtil.translateProxyCode(""));
		// Digits are read in pairs from the left; a pair from 01 to 26 becomes the letter at that
		// position (01 is a, 26 is z), and anything else is kept as is. Example: "01010102020227"
		// gives a, a, a, b, b, b and then 27 stays, so "aaabbb27"; in "000" both 00 and the lone 0
		// are kept.
		assertEquals("a", StringUtil.translateProxyCode("01"));
		assertEquals("a2", StringUtil.translateProxyCode("012"));
		assertEquals("33", StringUtil.translateProxyCode("33"));
		assertEquals("a1", StringUtil.translateProxyCode("011"));
		assertEquals("demo", StringUtil.translateProxyCode("04051315"));
		assertEquals("z", StringUtil.translateProxyCode("26"));
		assertEquals("dem33", StringUtil.translateProxyCode("04051333"));
		assertEquals("27", StringUtil.translateProxyCode("27"));
		assertEquals("2", StringUtil.translateProxyCode("2"));
		assertEquals("00", StringUtil.translateProxyCode("00"));
		assertEquals("000", StringUtil.translateProxyCode("000"));
		assertEquals("aaa", StringUtil.translateProxyCode("010101"));
		assertEquals("aaabbb27", StringUtil.translateProxyCode("01010102020227"));
		assertEquals("33y", StringUtil.translateProxyCode("3325"));
		assertEquals("xy", StringUtil.translateProxyCode("2425"));
		assertEquals("dyemo", StringUtil.translateProxyCode("0425051315"));
		assertEquals("9090", StringUtil.translateProxyCode("9090"));
		assertEquals("-1", StringUtil.translateProxyCode("-1"));
		assertEquals("-10", StringUtil.translateProxyCode("-10"));
		assertEquals("-9999", StringUtil.translateProxyCode("-9999"));
		assertEquals("9-9", StringUtil.translateProxyCode("9-9"));
		// Pairs stay aligned from the start even across non-digits: "9aaz" is read as 9a and az,
		// both kept, while "23aa" turns only 23 into w.
		assertEquals("9aaz", StringUtil.translateProxyCode("9aaz"));
		assertEquals("9aazy", StringUtil.translateProxyCode("9aazy"));
		assertEquals("waa", StringUtil.translateProxyCode("23aa"));
		assertEquals("demo", StringUtil.translateProxyCode("04emo"));
		assertEquals("test", StringUtil.translateProxyCode("20051920"));
	}
	
	public void testRenameExtension() throws Exception {
		// A null name gives null whatever the extension, and a null extension returns the name
		// unchanged; otherwise the existing extension is replaced, so "a.t" with ".aa" becomes
		// "a.aa".
		assertEquals(null, StringUtil.renameExtension(null, null));
		assertEquals(null, StringUtil.renameExtension(null, ".txt"));
		assertEquals("a.txt", StringUtil.renameExtension("a.txt", null));
		assertEquals("a.txt", StringUtil.renameExtension("a.txt", ".txt"));
		assertEquals("a.txt", StringUtil.renameExtension("a.t", ".txt"));
		assertEquals("a.aa", StringUtil.renameExtension("a.t", ".aa"));
	}
	
	public void testSplitPassword1() throws Exception {
		List<String> list = new ArrayList<String>();
		list.add("t");
		list.add("e");
		list.add("s");
		list.add("t");
		// The string is cut into the requested number of consecutive parts; when the length does
		// not divide evenly, the earlier parts are one character longer, so "test1" into 4 gives
		// lengths 2, 1, 1, 1.
		assertEquals(list, StringUtil.splitPassword("test", 4));
		
		List<String> list1 = new ArrayList<String>();
		list1.add("te");
		list1.add("s");
		list1.add("t");
		list1.add("1");
		assertEquals(list1, StringUtil.splitPassword("test1", 4));
	}
	
	public void testSplitPassword2() throws Exception {
		List<String> list = new ArrayList<String>();
		list.add("tt");
		list.add("ee");
		list.add("ss");
		list.add("tt");
		assertEquals(list, StringUtil.splitPassword("tteesstt", 4));
		
		List<String> list1 = new ArrayList<String>();
		list1.add("tte");
		list1.add("ss");
		list1.add("tt");
		list1.add("11");
		// Nine characters into 4 parts gives lengths 3, 2, 2, 2.
		assertEquals(list1, StringUtil.splitPassword("ttesstt11", 4));
	}
	
	public void testSplitPassword3() throws Exception {
		List<String> list = new ArrayList<String>();
		list.add("tte");
		list.add("ess");
		list.add("tt");
		// Eight characters into 3 parts gives lengths 3, 3, 2; a one-part split returns the whole
		// string.
		assertEquals(list, StringUtil.splitPassword("tteesstt", 3));

		List<String> list1 = new ArrayList<String>();
		list1.add("t");
		assertEquals(list1, StringUtil.splitPassword("t", 1));
	}
	
	public void testSplitPassword4() throws Exception {
		// Null input or a negative part count gives null rather than an empty list.
		assertEquals(null, StringUtil.splitPassword(null, 3));
		assertEquals(null, StringUtil.splitPassword("t", -1));
	}
	
	public void testSplitPassword5() throws Exception {
		List<String> list = new ArrayList<String>();
		list.add("1");
		list.add("");
		list.add("");
		// Asking for more parts than there are characters pads with empty strings, so "1" into 3
		// gives "1", "", "".
		assertEquals(list, StringUtil.splitPassword("1", 3));
	}
	
}
