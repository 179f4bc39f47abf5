/*
 * Round-trips the text test through encrypt and decrypt with a 32-byte ASCII key and checks that
 * the decrypted bytes read back as test.
 */
package jp.co.branotec.c1Browser.tools;

import junit.framework.TestCase;

/**
 * プロキシ暗号テスト
 * 
 */
public class CryptUtilTest extends TestCase {

	/**
	 * プロキシ暗号
	 * 
	 * @throws Exception
	 */
	public void testProxyCode1() throws Exception {
		byte[] result = CryptUtil.encrypt(
				"012345678901234567890123456789aa".getBytes(), "test".getBytes());
		System.out.println(new String(result));
		byte[] dec = CryptUtil.decrypt(
				"012345678901234567890123456789aa".getBytes(), result);
		assertEquals("test", new String(dec));
	}

}
