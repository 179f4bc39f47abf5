/*
 * Default handler that passes every header unchanged and lets every body through. It also owns one
 * static session object, shared by all handlers in the process and returned by AmacheSessionHelper
 * as well.
 */
package jp.co.mivarix.proxy.pipeline;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.http.IHttpMessageHelper;

/**
 * 何もしないハンドラ。プロセスで一つのAmacheセッションを持つ。
 */
public class MessageHandlerBaseImpl implements IMessageHandler {

    private static final ISessionHandler session = new ISessionHandler() {
        // Code and key are volatile single references, so a reader sees a newly set value without
        // locking; the key array is stored as given, not copied.
        private volatile String amacheCode = null;
        private volatile byte[] aesKey = null;
        // AES_IV_COUNT slots, numbered 0 to 9, each null until set; any other index throws
        // ArrayIndexOutOfBoundsException.
        private final byte[][] aesIV = new byte[AES_IV_COUNT][];

        public void setAmacheCode(String amacheCode) {
            this.amacheCode = amacheCode;
        }

        public String getAmacheCode() {
            return amacheCode;
        }

        public void setAESKey(byte[] key) {
            aesKey = key;
        }

        public byte[] getAESKey() {
            return aesKey;
        }

        // Writes and reads of IV slots share the object's lock, so a reader sees an IV stored by
        // another thread.
        public synchronized void setAESIV(int index, byte[] iv) {
            aesIV[index] = iv;
        }

        public synchronized byte[] getAESIV(int index) {
            return aesIV[index];
        }
    };

    public static ISessionHandler getSession() {
        return session;
    }

    @Override
    public void onHeaderComplete(IHttpMessageHelper helper) throws HandleException {
    }

    @Override
    public boolean onBeforeBodyDownload() throws HandleException {
        // true lets the body be forwarded.
        return true;
    }
}
