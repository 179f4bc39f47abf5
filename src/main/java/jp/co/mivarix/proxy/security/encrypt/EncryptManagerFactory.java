/*
 * Builds IEncryptManager instances for the one supported algorithm, AES, with a generated key and
 * IV, a given key, or a given key and IV. Null key or IV arguments are rejected with
 * HandleException before any object is created.
 */
package jp.co.mivarix.proxy.security.encrypt;

import jp.co.mivarix.proxy.exception.HandleException;

public class EncryptManagerFactory {

    public static enum ALGORITHM {
        ALGORITHM_AES_128
    };

    /**
     * Creates a manager with a new random 16-byte key and a new IV.
     */
    public static IEncryptManager getInstance(ALGORITHM algorithm) throws HandleException {
        switch(algorithm){
        case ALGORITHM_AES_128 :
            return new AESEncryptManager(128);
        default :
            throw new HandleException("no such ALGORITHM");
        }
    }

    /**
     * The key is wrapped as given, so its length, not the constant's name, decides which AES key
     * size is used.
     */
    public static IEncryptManager getInstance(ALGORITHM algorithm, byte[] key) throws HandleException {
        if(key==null){
            throw new HandleException("key must not be null.");
        }

        switch(algorithm){
        case ALGORITHM_AES_128 :
            return new AESEncryptManager(key);
        default :
            throw new HandleException("no such ALGORITHM");
        }
    }

    /**
     * Both arguments are checked first, so a null IV never reaches the constructor, which clones
     * it.
     */
    public static IEncryptManager getInstance(ALGORITHM algorithm, byte[] key, byte[] iv) throws HandleException {
        if(key==null){
            throw new HandleException("key must not be null.");
        }
        if(iv==null){
            throw new HandleException("iv must not be null.");
        }

        switch(algorithm){
        case ALGORITHM_AES_128 :
            return new AESEncryptManager(key,iv);
        default :
            throw new HandleException("no such ALGORITHM");
        }
    }

}
