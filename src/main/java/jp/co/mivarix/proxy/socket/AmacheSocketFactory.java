/*
 * Opens the proxy's listening sockets and its outgoing connections, and returns them wrapped as
 * IServerSocketWrapper and ISocketWrapper. TLS sockets come from the JVM's default SSL factories,
 * which pick up the SSLContext that ServerSocketListner.initTLS installs as the default. Listening
 * sockets are created unbound and set to reuse the address before binding. Outgoing connections
 * resolve the host once and then try up to RETRY_COUNT times.
 */
package jp.co.mivarix.proxy.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.log.Log;

/**
 * creates socket to remote site.
 *
 */
public class AmacheSocketFactory {

    public static final String SCHEME_HTTP = "http";
    public static final String SCHEME_HTTPS = "https";

    public static final int RETRY_COUNT = 3;

    private static final int DEFAULT_TIMEOUT = 30000;

    /**
     * vpnMode chooses TLS or plain; a TLS server socket asks for client certificates but does not
     * demand them.
     */
    protected static IServerSocketWrapper getNormalServerSocket(boolean vpnMode, String ipAddress, int bindPort) throws HandleException {
        ServerSocketFactory factory;
        if (vpnMode) {
            factory = SSLServerSocketFactory.getDefault();
        } else {
            factory = ServerSocketFactory.getDefault();
        }
        ServerSocket serverSocket = null;
        try {
            serverSocket = factory.createServerSocket();
            if (serverSocket instanceof SSLServerSocket) {
                SSLServerSocket tlsServerSocket = (SSLServerSocket) serverSocket;
                tlsServerSocket.setWantClientAuth(true);
            }
        } catch (IOException e) {
            throw new HandleException("could not create server socket.", e);
        }
        Log.debug("Listner on (IP:" + ipAddress + ") port " + bindPort + " listning...");

        try {
            // Must come before bind to take effect, so a restart can rebind a port that is still
            // in TIME_WAIT.
            serverSocket.setReuseAddress(true);

            // A null address binds the wildcard address on bindPort.
            if (ipAddress == null) {
                serverSocket.bind(new InetSocketAddress(bindPort));
            } else {
                serverSocket.bind(new InetSocketAddress(ipAddress, bindPort));
            }
        } catch (IOException e) {
            // Closes the unbound socket so it is not left open after a failed bind.
            try { serverSocket.close(); } catch (IOException e2) { /* ignore */ }
            throw new HandleException("could not bind server socket.");
        }

        return new ServerSocketWrapperImpl(serverSocket);
    }

    public static IServerSocketWrapper getServerSocket(boolean vpnMode, String ipAddress, int bindPort)
            throws HandleException {

        return getNormalServerSocket(vpnMode, ipAddress, bindPort);
    }

    /**
     * The loop stops at the first success, so i stays below RETRY_COUNT; after three failures i
     * equals 3 and HandleException is thrown. For example, a failure and then a success leaves i
     * at 1.
     */
    public static ISocketWrapper getSocket(boolean ssl, String host, int port) throws HandleException {
        InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (final UnknownHostException e) {
            Log.error("UnknownHost.", e);
            throw new HandleException("UnknownHostException.", e);
        }
        Log.debug("connect to " + host + "(" + address.getAddress() + ")");

        Socket connection = null;
        int i = 0;
        for (i = 0; i < RETRY_COUNT; i++) {
            if (ssl) {
                SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                try {
                    SSLSocket ssls = (SSLSocket) factory.createSocket(address, port);
                    // Forcing the handshake here means TLS failures are caught and retried inside
                    // this loop.
                    ssls.startHandshake();
                    connection = ssls;
                    break;
                } catch (final IOException e) {
                    Log.error("SSLSocket create failed.(" + (i + 1) + "/" + RETRY_COUNT + ")", e);
                }
            } else {
                connection = new Socket();
                try {
                    // A plain connect waits at most DEFAULT_TIMEOUT milliseconds, which is 30
                    // seconds.
                    connection.connect(new InetSocketAddress(address, port), DEFAULT_TIMEOUT);
                    break;
                } catch (final IOException e) {
                    Log.error("socket connection error.(" + (i + 1) + "/" + RETRY_COUNT + ")", e);
                }
            }
        }
        if (i >= RETRY_COUNT) {
            throw new HandleException("Could not connect to amache.");
        }

        return new SocketWrapperImpl(connection);
    }
}
