/*
 * HandleException subtype that carries only a message and no cause.
 */
package jp.co.mivarix.proxy.exception;

/**
 * トンネルのSSL状態に合わない要求を受けた。
 */
public class SSLStateException extends HandleException {

    private static final long serialVersionUID = 1L;

    public SSLStateException(String message) {
        super(message);
    }
}
