package jp.co.mivarix.proxy.pipeline;

/**
 * Amacheとのセッション情報（Amacheコード、AES鍵、IV）。
 */
public interface ISessionHandler {

    void setAmacheCode(String amacheCode);

    String getAmacheCode();

    void setAESKey(byte[] key);

    byte[] getAESKey();

    void setAESIV(int index, byte[] iv);

    byte[] getAESIV(int index);
}
