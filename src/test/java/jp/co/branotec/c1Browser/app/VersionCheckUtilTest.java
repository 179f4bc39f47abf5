/*
 * Unit tests pin the matching rules of VersionCheckUtil.allowed: wildcards, comma lists with
 * spaces, and prefix behaviour.
 */
package jp.co.branotec.c1Browser.app;

import junit.framework.TestCase;

public class VersionCheckUtilTest extends TestCase {

	public void testVersionCheck1() throws Exception {
		assertTrue(VersionCheckUtil.allowed("2.2.2", "*"));
		assertTrue(VersionCheckUtil.allowed("2.2.2", "2.*"));
		assertTrue(VersionCheckUtil.allowed("2.2.2", "2.2.*"));
		assertTrue(VersionCheckUtil.allowed("2.2.2", "2.2.2"));
		assertTrue(VersionCheckUtil.allowed("2.2.2", "1.*,2.2.2"));
		assertTrue(VersionCheckUtil.allowed("2.2.2", "1.*, 2.2.2"));
		assertTrue(VersionCheckUtil.allowed("2.2.2", " 1.* , 2.2.2    "));
        assertTrue(VersionCheckUtil.allowed("2.2.2", " 1.* , 2.2.2  , 2.2.3 "));
		// The version runs out before the allowed string does, so the comparison ends with a
		// match.
		assertTrue(VersionCheckUtil.allowed("4.0", "4.0.0"));
	}

    public void testVersionCheck2() throws Exception {
		// Here the allowed string is shorter than the version, which fails.
		assertFalse(VersionCheckUtil.allowed("2.2.2", "2.2"));
		assertFalse(VersionCheckUtil.allowed("2.2.2", "1.2"));
		assertFalse(VersionCheckUtil.allowed("2.2.2", "3.*"));
		assertFalse(VersionCheckUtil.allowed("2.2.2", "2.2.1"));
        // Whitespace removal keeps only the first non-space run, "2.2.", which is shorter than
        // "2.2.2" and so fails.
        assertFalse(VersionCheckUtil.allowed("2.2.2", "2.2. 2"));
		assertFalse(VersionCheckUtil.allowed("2.2.2", "2.2.1,2.2.3"));
		assertFalse(VersionCheckUtil.allowed("4.0", "4.1"));
		assertFalse(VersionCheckUtil.allowed("4.0", "ABC"));
    }
}
