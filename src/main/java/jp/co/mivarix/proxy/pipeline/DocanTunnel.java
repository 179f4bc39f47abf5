/*
 * Relays one client connection to one server connection through two SocketPipe threads, one per
 * direction, each given the handler at the matching HANDLER position. The owner calls exec
 * repeatedly. The first call builds and starts both pipes. Every call then checks sslRequested
 * and, when it is set, wraps both sockets in TLS and points the pipes at the new streams.
 * isConnected turns false once setSocketClosed(true) or setStopRequest has been called.
 */
package jp.co.mivarix.proxy.pipeline;

import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import jp.co.mivarix.proxy.AmxProxy;
import jp.co.mivarix.proxy.log.Log;
import jp.co.mivarix.proxy.socket.ISocketWrapper;
import jp.co.mivarix.proxy.ssl.NoSecuritySSLSocketFactory;

/**
 * クライアントとdocan(Amache)の間のトンネル。要求と応答の二つのSocketPipeを動かし、
 * CONNECTが受理されたら両側をSSLに昇格する。
 */
public class DocanTunnel implements ITunnel {

    enum SSLState {
        INITIAL, CONNECT_DETECTED, CONNECT_ACCEPTED, SSL, NON_SSL
    }

    enum SocketState {
        WAIT_HEADER, HEADER_DONE, WAIT_BODY, BODY_DONE
    }

    /** SSLの状態 */
    volatile SSLState state = SSLState.INITIAL;
    /** CONNECT先（host:port） */
    volatile String host = null;
    /** CONNECTが受理され、SSLへの昇格を待っている */
    volatile boolean sslRequested = false;

    private final ISocketWrapper client;
    private final ISocketWrapper server;
    private ArrayList<IMessageHandler> handlerList = null;
    private SocketPipe requestPipe = null;
    private SocketPipe responsePipe = null;
    private volatile boolean socketClosed = false;
    private volatile boolean stopRequested = false;

    DocanTunnel(ISocketWrapper client, ISocketWrapper server) {
        this.client = client;
        this.server = server;
    }

    @Override
    public void setHandler(ArrayList<IMessageHandler> handlerList) {
        this.handlerList = handlerList;
    }

    private IMessageHandler getHandler(AmxProxy.HANDLER name) {
        int i = name.ordinal();
        // The enum ordinal is the list index; a missing list or an index past its end gives null,
        // and the pipe then gets no handler.
        return handlerList != null && i < handlerList.size() ? handlerList.get(i) : null;
    }

    private static void start(SocketPipe pipe, String name) {
        Thread t = new Thread(pipe, name);
        // Daemon threads do not keep the JVM running after everything else has stopped.
        t.setDaemon(true);
        t.start();
    }

    @Override
    public boolean isConnected() {
        return !socketClosed && !stopRequested;
    }

    void setSocketClosed(boolean closed) {
        socketClosed = closed;
    }

    @Override
    public void setStopRequest() {
        stopRequested = true;
        // Both pipes are assigned together in exec, so testing one is enough; before the first
        // exec only the tunnel's own flag is set.
        if (requestPipe != null) {
            requestPipe.stopRequested = true;
            responsePipe.stopRequested = true;
        }
    }

    @Override
    public void exec() throws Exception {
        // Only the first call creates the pipes; later calls just check for an upgrade and sleep.
        if (requestPipe == null) {
            requestPipe = new SocketPipe(true, this, client.getInputStream(), server.getOutputStream(),
                    getHandler(AmxProxy.HANDLER.REQUEST_HANDLER));
            responsePipe = new SocketPipe(false, this, server.getInputStream(), client.getOutputStream(),
                    getHandler(AmxProxy.HANDLER.RESPONSE_HANDLER));
            start(requestPipe, "request-pipe");
            start(responsePipe, "response-pipe");
        }
        if (sslRequested) {
            upgradeToSSL();
        }
        // The 100 ms pause makes a loop that calls exec check sslRequested about ten times a
        // second instead of spinning.
        Thread.sleep(100);
    }

    /**
     * HTTPSへの昇格。クライアント側はinitTLSが既定にした鍵(mykeystore)でSSLを終端し、
     * docan側へはSSLで接続し直す（AmacheはCONNECT先を自分の証明書で終端するので検証しない）。
     */
    private void upgradeToSSL() throws Exception {
        // Cleared before anything can throw, so a later exec does not retry the upgrade even if a
        // handshake below fails.
        sslRequested = false;
        Socket raw = client.getRawSocket();
        // Wraps the already connected client socket (autoClose true means closing the wrapper
        // closes it) and takes the server role, so the handshake uses the key of the default
        // SSLContext.
        SSLSocket clientSsl = (SSLSocket) SSLContext.getDefault().getSocketFactory()
                .createSocket(raw, raw.getInetAddress().getHostAddress(), raw.getPort(), true);
        clientSsl.setUseClientMode(false);
        clientSsl.startHandshake();

        // An empty key store, loaded from nothing, satisfies the factory's constructor; the
        // factory's own trust manager settles the server handshake.
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        raw = server.getRawSocket();
        // The host name passed is the part of host before the colon, so "proxyhost:8443" gives
        // "proxyhost"; the port comes from the raw socket.
        SSLSocket serverSsl = (SSLSocket) new NoSecuritySSLSocketFactory(ks)
                .createSocket(raw, host.split(":")[0], raw.getPort(), true);
        serverSsl.startHandshake();

        // The pipes switch to the TLS streams only after both handshakes have finished, and state
        // becomes SSL last.
        requestPipe.resetStreams(clientSsl.getInputStream(), serverSsl.getOutputStream());
        responsePipe.resetStreams(serverSsl.getInputStream(), clientSsl.getOutputStream());
        state = SSLState.SSL;
        Log.debug("SSL_STATE:SSL.(" + host + ")");
    }
}
