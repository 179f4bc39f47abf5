package jp.co.mivarix.proxy.socket;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.log.Log;
import jp.co.mivarix.proxy.pipeline.IMessageHandler;

import jp.co.mivarix.proxy.thread.ServerThread;

/**
 * Listens for local client connections.
 *
 */
public class ServerSocketListner implements Runnable {

    private static final int DEFAULT_PORT = 8080;

    /**
     * Read again on every accept, so connections accepted after setHandlers get the new list.
     */
    protected static volatile ArrayList<IMessageHandler> handlerList;

    /**
     * Built once in the static block; if construction throws, it stays null.
     */
    protected static final ServerSocketListner theListner;
    static{
        ServerSocketListner listner = null;
        try {
            listner = new ServerSocketListner();
        } catch (HandleException e) {
            Log.error("ServerSocketListner instantiation error.",e);
        }
        theListner = listner;
    }

    protected String ipAddress = null;

    protected int port = DEFAULT_PORT;

    protected volatile boolean isStopped = false;

    /**
     * Sets port 5679 and the loopback address in place of DEFAULT_PORT.
     */
    private ServerSocketListner() throws HandleException{
        port      = 5679;
        ipAddress = "127.0.0.1";
    }


    /**
     * isStopped is only checked after accept returns, so stop takes effect after the next
     * connection or accept failure. An accept error is logged and the loop continues.
     */
    private void doSocketLoop(IServerSocketWrapper serverSocket) throws Throwable {

        while (!isStopped) {
            try {
                ISocketWrapper socket = serverSocket.accept();
                Log.debug("accepted.");

                // clientsocketを提供してスレッドを起動
                Log.debug("execute thread.");

                new ServerThread(socket, handlerList).start();

            } catch (final HandleException e) {
                Log.fatal("!!!IOError on main loop!!!");
            }
        }
    }

    /**
     * Every call re-runs initTLS, replacing the default SSLContext, and then returns the same
     * instance.
     */
    public static ServerSocketListner getInstance(InputStream ksIn) throws HandleException {
        theListner.initTLS (ksIn, "<KEYSTORE_PASSWORD>", "<KEYSTORE_PASSWORD>", null, "");
        return theListner;
    }

    public static void setHandlers(ArrayList<IMessageHandler> list) {
        handlerList = list;
    }

    public int getPort() {
        return port;
    }

    /**
     * initializes the default SSL context.
     *
     * @param ksIn PKCS12 key store stream
     * @throws HandleException
     */
    protected void initTLS(InputStream ksIn, String ksPass, String keyPass,
            String trustKsPath, String trustKsPass) throws HandleException {
        KeyStore ks;
        KeyManagerFactory kmf;

        try {
            ks = KeyStore.getInstance("PKCS12");
            ks.load(ksIn, ksPass.toCharArray());

            kmf = KeyManagerFactory.getInstance("X509");
            kmf.init(ks, keyPass.toCharArray());
        } catch (final Exception e) {
            throw new HandleException(e);
        }

        KeyStore tks;
        TrustManagerFactory tmf;

        try {
            tks = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream tksIn = null;
            if(trustKsPath!=null)
                tksIn = new FileInputStream(trustKsPath);
            tks.load(tksIn, trustKsPass.toCharArray());
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustKsPath != null ? tks : null);
        } catch (final Exception e) {
            throw new HandleException(e);
        }

        SSLContext sslContext;

        try {
            sslContext = SSLContext.getInstance("TLS");
        } catch (final NoSuchAlgorithmException e) {
            throw new HandleException(e);
        }

        try {
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // Installs the context as the JVM default, so SSL socket factories obtained through
            // getDefault use these keys and trust managers.
            SSLContext.setDefault(sslContext);
        } catch (final KeyManagementException e) {
            throw new HandleException(e);
        }
    }


    @Override
    public void run() {

        Log.debug("proxy thread started.");

        IServerSocketWrapper serverSocket = null;
        try {
            // false selects a plain, non-TLS listening socket on ipAddress and port.
            serverSocket = AmacheSocketFactory.getServerSocket(false, ipAddress, port);
        } catch (final Throwable e) {
            Log.fatal("error on creating ServerSocket.", e);
            return;
        }

        Log.debug("start accepting server socket at port:" + port);

        try {
            doSocketLoop(serverSocket);
        } catch (final Throwable e) {
            Log.fatal("unexpected Throwable at server socket thread.", e);
        }

        Log.debug("server socket on port " + port + " stopped.");

    }

    public void setPort(int port) {
        this.port = port;
    }

    public void stop() {
        isStopped = true;
    }
}
