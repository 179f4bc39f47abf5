/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, holding one key and
 * one IV that every call reuses. Each encrypt or decrypt builds a fresh Cipher from the stored key
 * and IV through makeCipher and runs doFinal on it. If no key is set when a cipher is built, a
 * DEFAULT_KEYSIZE key is created on the spot. If no IV is set, the first encrypt keeps the IV the
 * provider picked, so a later decrypt on the same instance can reverse it. Key and IV can be read
 * or replaced directly or through the ParamType switch methods.
 */
package jp.co.mivarix.proxy.security.encrypt;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.log.Log;

public class AESEncryptManager implements IEncryptManager {

    /**
     * Null until a constructor or setKey fills it; makeCipher creates a random key if it is still
     * null.
     */
    private Key     f_key = null;
    /**
     * Null means the next cipher is initialised without an IV, and the IV the provider picks is
     * stored back here.
     */
    private byte[]  f_iv  = null;

    private static final int DEFAULT_KEYSIZE = 128;

    /**
     * keyLen is in bits and the key gets keyLen/8 random bytes, so 128 gives a 16-byte key; a
     * fresh IV is built as well.
     */
    public AESEncryptManager(int keyLen) {
        f_key = generateKey(keyLen);
        f_iv = buildIV();
    }

    /**
     * Leaves the IV null, so a decrypt needs an IV set first, through setIv or an earlier encrypt
     * on this instance.
     */
    public AESEncryptManager(byte[] key) {
        f_key = new SecretKeySpec(key,"AES");
    }

    /**
     * The IV is cloned, so later changes to the caller's array do not affect this manager.
     */
    public AESEncryptManager(byte[] key, byte[] iv) {
        f_key = new SecretKeySpec(key,"AES");
        f_iv  = iv.clone();
    }

    private void LogKeyIV(){
        StringBuffer sb = new StringBuffer ();
        for(int i=0; i<f_iv.length; i++){
            sb.append (Integer.toHexString (f_iv[i]&0x00FF));
        }
        Log.debug("iv="+sb.toString ());
    }

    /**
     * Shared by encrypt and decrypt, and mode chooses the direction; every setup failure and every
     * block or padding failure is logged and rethrown as HandleException.
     */
    private byte[] doFinal(byte[] ba, int mode) throws HandleException{
        // 暗号化・復号の処理
        Cipher c = null;
        try {
            c = makeCipher (mode);
        } catch (InvalidKeyException e){
            Log.fatal("!!!!JAVA ENCRYPT ALGORITHM NOT FOUND!!!! MUST BE RE-COMPILED WITH PROPER PARAMETERS!",e);
            throw new HandleException(e);
        } catch (NoSuchAlgorithmException e){
            Log.fatal("!!!!JAVA ENCRYPT ALGORITHM NOT FOUND!!!! MUST BE RE-COMPILED WITH PROPER PARAMETERS!",e);
            throw new HandleException(e);
        } catch (NoSuchPaddingException e){
            Log.fatal("!!!!JAVA ENCRYPT ALGORITHM NOT FOUND!!!! MUST BE RE-COMPILED WITH PROPER PARAMETERS!",e);
            throw new HandleException(e);
        } catch (InvalidAlgorithmParameterException e){
            Log.fatal("!!!!JAVA ENCRYPT ALGORITHM NOT FOUND!!!! MUST BE RE-COMPILED WITH PROPER PARAMETERS!",e);
            throw new HandleException(e);
        }

        LogKeyIV ();

        byte[] output = null;
        try {
            // With PKCS5 padding, encrypting 20 bytes gives 32 and 16 bytes gives 32; decrypting
            // with the wrong key or IV usually fails here with BadPaddingException.
            output = c.doFinal(ba);
        } catch (IllegalBlockSizeException e) {
            Log.error("error on encrypt/decrypt.", e);
            throw new HandleException(e);
        } catch (BadPaddingException e) {
            Log.error("error on encrypt/decrypt.", e);
            throw new HandleException(e);
        }

        return output;

    }

    private static final String keymapStr = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_";

    private static final byte[] keyMap = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_".getBytes();

    /**
     * Writes keyLen/8 values from 0 to 255, each from a new SecureRandom; for keyLen 128 that is
     * 16 bytes.
     */
    private byte[] generateRandomBytes(int keyLen){
        ByteArrayOutputStream   baos = new ByteArrayOutputStream();
        Random                  rand = new SecureRandom();
        for (int i = 0; i < keyLen/8;     i++)
            baos.write(rand.nextInt(256));
        return baos.toByteArray();
    }

    /**
     * Initialises the cipher in the order key, then IV, because without an IV a later decrypt
     * depends on the value stored here.
     */
    private Cipher makeCipher(int mode)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        if(f_key==null){
            f_key = generateKey(DEFAULT_KEYSIZE);
        }
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        if(f_iv!=null){
            IvParameterSpec ivSpec = new IvParameterSpec(f_iv);
            c.init(mode, f_key, ivSpec);
        } else {
            // In encrypt mode the provider chooses a random IV, and getIV stores it so the
            // matching decrypt reuses it.
            c.init (mode, f_key);
            f_iv = c.getIV();
        }

        return c;
    }

    /**
     * Initialises a temporary encrypt cipher with a throwaway key only to obtain a provider-chosen
     * IV; a copy replaces this manager's IV and the array is also returned.
     */
    @Override
    public byte[] buildIV() {
        byte[] iv = null;
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE,generateKey(DEFAULT_KEYSIZE));
            iv = c.getIV ();
        } catch (Exception e){
            Log.fatal("error on building new IV with AES cipher. MUST BE RE-COMPILED WITH PROPER AES PARAMETERS!",e);
        }
        f_iv  = iv.clone();
        return iv;
    }

    @Override
    public byte[] decrypt(byte[] encBa) throws HandleException {
        return doFinal(encBa, Cipher.DECRYPT_MODE);
    }

    @Override
    public byte[] encrypt(byte[] plane) throws HandleException {
        return doFinal(plane, Cipher.ENCRYPT_MODE);
    }

    /**
     * keyMap is a non-empty constant, so this takes the random-bytes branch and wraps keySize/8
     * bytes as an AES key.
     */
    protected Key generateKey(int keySize){
        if(keyMap.length==0){
            return generateKey_withApi(keySize);
        } else {
            byte[] bytes = generateRandomBytes(keySize);
            return new SecretKeySpec(bytes,"AES");
        }
    }

    /**
     * Builds the key through KeyGenerator seeded by a SHA1PRNG SecureRandom, and returns null if
     * either algorithm is missing.
     */
    @SuppressLint("TrulyRandom")
    protected Key generateKey_withApi(int keySize){
        KeyGenerator    kgen = null;
        SecureRandom    rand = null;
        try {
            kgen = KeyGenerator.getInstance ("AES");
            rand = SecureRandom.getInstance ("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            Log.fatal("!!!!JAVA ENCRYPT ALGORITHM NOT FOUND!!!! MUST BE RE-COMPILED WITH PROPER PARAMETERS!", e);
            return null;
        }

        kgen.init (keySize, rand);
        return kgen.generateKey ();
    }

    public byte[] getIv() {
        return f_iv;
    }

    public byte[] getKey() {
        return f_key.getEncoded ();
    }

    /**
     * Returns the IV or the encoded key for the given type; any other type is logged and gives
     * null.
     */
    @Override
    public byte[] getParameter(ParamType type) {
        switch(type){
        case PARAM_IV :
            return getIv ();
        case PARAM_KEY :
            return getKey ();
        default :
            Log.info("invalid ParamType. do nothing.");
        }

        return null;
    }

    public void setIv(byte[] iv) {
        // A null IV makes the next encrypt take a provider IV; otherwise a copy is kept.
        if(iv==null){
            f_iv = null;
        } else {
            f_iv = iv.clone();
        }
    }

    public void setKey(byte[] key) {
        // A null key makes the next cipher build generate a new random key.
        if(key==null){
            f_key = null;
        } else {
            f_key = new SecretKeySpec(key,"AES");
        }
    }

    @Override
    public void setParameter(ParamType type, byte[] param) {
        switch(type){
        case PARAM_IV :
            setIv (param);
            break;
        case PARAM_KEY :
            setKey (param);
            break;
        default :
            Log.info("invalid ParamType. do nothing.");
        }
    }

}
