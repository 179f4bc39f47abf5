/*
 * Encrypts and decrypts byte arrays with a key and an IV, which callers set and read by ParamType;
 * buildIV returns IV bytes. Failures surface as HandleException.
 */
package jp.co.mivarix.proxy.security.encrypt;

import jp.co.mivarix.proxy.exception.HandleException;

/**
 * 暗号化・復号を行う。
 */
public interface IEncryptManager {

    enum ParamType {
        PARAM_KEY, PARAM_IV
    }

    byte[] buildIV();

    byte[] decrypt(byte[] encBa) throws HandleException;

    byte[] encrypt(byte[] plane) throws HandleException;

    byte[] getParameter(ParamType type);

    void setParameter(ParamType type, byte[] param);
}
