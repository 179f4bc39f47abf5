/*
 * Checks that a 128-bit key from AESEncryptManager is 16 bytes long and is not drawn only from the
 * 63 letters, digits and underscore.
 */
package jp.co.mivarix.proxy.security.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AESEncryptManagerTest {

	/** 生成した鍵はどのバイト値も取る（英数字と _ だけなら 16 バイトとも 63 文字の中に入る） */
	@Test
	public void generatedKeyIsNotLimitedToPrintableCharacters() {
		byte[] key = new AESEncryptManager(128).getKey();
		assertEquals(16, key.length);
		for (byte b : key) {
			// Passes at the first byte outside those 63 characters, and a negative byte never
			// matches; for random bytes, all 16 falling inside has a chance of (63/256)^16, about
			// 2 in 10^10.
			if ("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_".indexOf(b) < 0) return;
		}
		// Reached only when all 16 bytes are among those characters.
		fail();
	}
}
