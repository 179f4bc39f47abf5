/*
 * Passes ISocketWrapper calls straight to a plain java.net.Socket and always reports that it is
 * not a VPN socket.
 */
package jp.co.mivarix.proxy.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

public class SocketWrapperImpl implements ISocketWrapper {

    protected Socket theSocket = null;

    public SocketWrapperImpl(Socket sock) {
        theSocket = sock;
    }

    /**
     * A null socket makes close do nothing. Errors while closing the streams are ignored so the
     * socket close itself always runs, and only its IOException reaches the caller.
     */
    @Override
    public void close() throws IOException {

        if (theSocket == null) {
            return;
        }

        try {
            theSocket.getInputStream().close();
        } catch (final IOException e) {
        }
        try {
            theSocket.getOutputStream().close();
        } catch (final IOException e) {
        }
        theSocket.close();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return theSocket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return theSocket.getOutputStream();
    }

    @Override
    public Socket getRawSocket() {
        return theSocket;
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return theSocket.getRemoteSocketAddress();
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return theSocket.getSoTimeout();
    }

    @Override
    public boolean isClosed() {
        return theSocket.isClosed();
    }

    @Override
    public boolean isVPN() {
        return false;
    }

    @Override
    public void setKeepAlive(boolean keepAlive) throws SocketException {
        theSocket.setKeepAlive(keepAlive);
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        theSocket.setSoTimeout(timeout);
    }

}
