/*
 * Adapts a java.net.ServerSocket to IServerSocketWrapper. accept blocks until a client connects,
 * wraps the new socket in SocketWrapperImpl, and turns any IOException into a HandleException that
 * keeps the cause.
 */
package jp.co.mivarix.proxy.socket;

import java.io.IOException;
import java.net.ServerSocket;

import jp.co.mivarix.proxy.exception.HandleException;

public class ServerSocketWrapperImpl implements IServerSocketWrapper {

    protected ServerSocket theServerSocket = null;

    public ServerSocketWrapperImpl(ServerSocket serverSocket) {
        theServerSocket = serverSocket;
    }

    @Override
    public ISocketWrapper accept() throws HandleException {
        try {
            return new SocketWrapperImpl(theServerSocket.accept());
        } catch (IOException e) {
            throw new HandleException(e);
        }
    }
}
