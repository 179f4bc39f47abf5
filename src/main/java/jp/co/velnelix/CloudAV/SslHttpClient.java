/*
 * Extends the library's default HTTP client so its connection manager is a thread-safe pool. The
 * pool uses plain sockets on port 80 and TLS sockets on port 443, with the TLS socket factory
 * built from the given keystore. HttpClientHolder.init constructs it.
 */
package jp.co.velnelix.CloudAV;

import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

final class SslHttpClient extends DefaultHttpClient {
    private KeyStore keyStore;

    SslHttpClient(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    // SSLのソケットファクトリを作成します。
    private SSLSocketFactory createSslSocketFactory() {
        try {
            return new SSLSocketFactory(keyStore);
        } catch (Exception e) {
            // Any error while building the factory from the keystore is rethrown as
            // AssertionError, which is an Error and not an Exception.
            throw new AssertionError(e);
        }
    }

    @Override
    protected final ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),
                80));
        registry.register(new Scheme("https", createSslSocketFactory(), 443));

        return new ThreadSafeClientConnManager(getParams(), registry);
    }
}
