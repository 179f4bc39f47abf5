/*
 * Checked base exception for the proxy library, so callers can catch one type. It wraps a message,
 * a cause, or both.
 */
package jp.co.mivarix.proxy.exception;

/**
 * プロキシライブラリの処理で起きた例外。
 */
public class HandleException extends Exception {

    private static final long serialVersionUID = 1L;

    public HandleException(String message) {
        super(message);
    }

    public HandleException(Throwable cause) {
        super(cause);
    }

    public HandleException(String message, Throwable cause) {
        super(message, cause);
    }
}
