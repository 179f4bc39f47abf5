/*
 * HandleException subtype with a fixed message and no cause, thrown with no arguments.
 */
package jp.co.mivarix.proxy.exception;

/**
 * ヘッダを待ったがデータが来なかった（相手が閉じたとみなす）。
 */
public class YetNoDataInBufferException extends HandleException {

    private static final long serialVersionUID = 1L;

    public YetNoDataInBufferException() {
        super("no data in buffer.");
    }
}
