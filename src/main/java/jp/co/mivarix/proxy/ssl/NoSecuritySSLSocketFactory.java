/*
 * Builds TLS sockets from its own SSLContext, whose trust manager accepts any server or client
 * chain, and sets the parent's host-name verifier to allow every name. The truststore given to the
 * constructor goes only to the parent constructor. Both createSocket overrides skip the parent and
 * go straight to this context's socket factory, so the layering form used by DocanTunnel wraps an
 * existing connected socket.
 */
package jp.co.mivarix.proxy.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * サーバ証明書とホスト名を検証しないSSLSocketFactory。
 * AmacheはCONNECT先を自分の証明書で終端するため、Amacheとの通信に使う。
 */
public class NoSecuritySSLSocketFactory extends SSLSocketFactory {

    /**
     * Created once super(truststore) has returned and initialised later in the constructor;
     * createSocket relies on that init having run.
     */
    private final SSLContext sslContext = SSLContext.getInstance("TLS");

    public NoSecuritySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
            KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        // Null key managers mean this side presents no certificate; a null SecureRandom makes the
        // context use the default source.
        sslContext.init(null, new TrustManager[] { tm }, null);
        setHostnameVerifier(ALLOW_ALL_HOSTNAME_VERIFIER);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
