/*
 * HandleException subtype whose message is always the fixed text passed to super.
 */
package jp.co.mivarix.proxy.exception;

/**
 * ソケットが閉じられた。
 */
public class SocketClosedException extends HandleException {

    private static final long serialVersionUID = 1L;

    public SocketClosedException() {
        super("socket closed.");
    }
}
