/*
 * Computes the SHA-1 digest of a byte array and returns it as lowercase hex, 40 characters long.
 * It returns an empty string when the platform provides no SHA-1.
 */
package jp.co.velnelix.CloudAV;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1ハッシュ値を計算するメソッドを提供するクラスです。
 */
final class Sha1Util {
	/**
	 * 引数で渡されたバイト列からSHA1ハッシュ値を計算し、文字列で返します。
	 * @param src バイト列
	 * @return SHA1ハッシュ値を計算した文字列
	 */
	static String sha1Hex(byte[] src) {
		MessageDigest sha1;
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
		byte[] hash = sha1.digest(src);
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < hash.length; i++) {
			// Each byte gives two characters, high nibble first and then low, because the inner
			// loop runs exactly twice. For example, 0xA5 gives nibbles 10 and 5, which become
			// "a5".
			int nibble = (hash[i] >>> 4) & 0x0F;
			int n = 0;
			while (true) {
				if (0 <= nibble && nibble <= 9)
					buffer.append((char) ('0' + nibble));
				else
					buffer.append((char) ('a' + (nibble - 10)));

				nibble = hash[i] & 0x0F;
				if (n++ > 0)
					break;
			}
		}

		return buffer.toString();
	}
}
