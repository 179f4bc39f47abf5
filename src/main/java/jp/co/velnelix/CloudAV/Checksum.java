/*
 * Computes the CRC32 checksum sent at account registration; the unsigned 32-bit value is returned
 * in a long.
 */
package jp.co.velnelix.CloudAV;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

/**
 * アカウント登録時に送るチェックサムを計算するクラスです。
 */
final class Checksum {
	/**
	 * 端末IDとパスワードをこの順に連結した文字列（UTF-8）のCRC32を返します。
	 * @param deviceId 端末ID
	 * @param password パスワード
	 * @return チェックサム
	 */
	static long calculate(String deviceId, String password) {
		CRC32 crc = new CRC32();
		// No separator is used, so ("ab","c") and ("a","bc") give the same value; a null argument
		// is joined in as the text "null".
		crc.update((deviceId + password).getBytes(Charset.forName("UTF-8")));
		return crc.getValue();
	}
}
