/*
 * Wraps javax.crypto to AES-encrypt and decrypt byte arrays with a raw key. Each call builds a
 * fresh SecretKeySpec and Cipher, so the two methods share no state, and decrypting the output of
 * encrypt with the same key returns the original bytes.
 */
package jp.co.branotec.c1Browser.tools;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号ユーティリティ
 * 
 */
public class CryptUtil {

	/**
	 * 復号化.<br>
	 * 
	 * @param encKey
	 *            暗号鍵
	 * @param word
	 *            文字
	 * @return byte[] 復号文字
	 * @throws NoSuchPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 */
	public static byte[] decrypt(byte[] encKey, byte[] word) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException {
		// The key must have a length AES accepts (16, 24 or 32 bytes), or init throws
		// InvalidKeyException.
		SecretKeySpec sksSpec = new SecretKeySpec(encKey, "AES");
		// Only the algorithm is named, so mode and padding come from the provider's defaults; both
		// methods use the same string, which is what lets them round-trip.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, sksSpec);
		byte[] decrypted = cipher.doFinal(word);
		return decrypted;
	}

	/**
	 * 暗号化.<br>
	 * 
	 * @param encKey
	 *            暗号鍵
	 * @param word
	 *            文字
	 * @return byte[] 暗号文字
	 * @throws InvalidKeyException
	 * @throws NoSuchPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 */
	public static byte[] encrypt(byte[] encKey, byte[] word) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		SecretKeySpec sksSpec = new SecretKeySpec(encKey, "AES");
		System.out.println(sksSpec);
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
		byte[] encrypted = cipher.doFinal(word);
		return encrypted;
	}
}
