/*
 * Process-wide session values, namely a code, an AES key and AES_IV_COUNT IVs addressed by index,
 * each with a setter and a getter.
 */
package jp.co.mivarix.proxy.pipeline;

/**
 * Amacheとのセッション情報（Amacheコード、AES鍵、IV）。
 */
public interface ISessionHandler {

    /** IVの数（X-AMACHE-IV0 から順に、この数だけ持つ） */
    int AES_IV_COUNT = 10;

    void setAmacheCode(String amacheCode);

    String getAmacheCode();

    void setAESKey(byte[] key);

    byte[] getAESKey();

    void setAESIV(int index, byte[] iv);

    byte[] getAESIV(int index);
}
