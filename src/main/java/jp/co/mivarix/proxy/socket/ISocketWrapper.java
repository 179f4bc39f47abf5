/*
 * Wraps one connection's streams, socket options and close. It exposes the underlying Socket
 * through getRawSocket so that callers can layer TLS over it, as DocanTunnel does.
 */
package jp.co.mivarix.proxy.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * ソケットのラッパー。
 */
public interface ISocketWrapper {

    void close() throws IOException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    Socket getRawSocket();

    SocketAddress getRemoteSocketAddress();

    int getSoTimeout() throws SocketException;

    boolean isClosed();

    boolean isVPN();

    void setKeepAlive(boolean keepAlive) throws SocketException;

    void setSoTimeout(int timeout) throws SocketException;
}
