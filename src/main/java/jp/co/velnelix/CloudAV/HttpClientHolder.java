/*
 * Holds one process-wide HTTP client, which CloudApi.execute fetches on each attempt. init builds
 * it once as a keystore-backed SslHttpClient with a 3-second connect timeout and a 5-second socket
 * read timeout. Calls must follow the order init first, then setProxy and getHttpClient, because
 * the client is null before init.
 */
package jp.co.velnelix.CloudAV;

import java.security.KeyStore;

import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * DefaultHttpClientのインスタンスを保持し、提供するクラスです。
 */
final class HttpClientHolder {
    private DefaultHttpClient httpClient;
    private KeyStore keyStore;
    private CookieStore cookieStore = null;
    private static int CONNECT_TIMEOUT = 3 * 1000;
    private static int SO_TIMEOUT = 5 * 1000;

    private static HttpClientHolder instance = new HttpClientHolder();

    private HttpClientHolder() {
    }
    
    static HttpClientHolder getInstance() {
        return instance;
    }

    /**
     * プロキシホストのアドレスとポートを設定します。
     * 
     * @param proxyHost 設定する httpProxy
     * @param proxyPort port番号                
     */
    public final void setProxy(String proxyHost, int proxyPort) {
        // Before init this does nothing, and the proxy is not kept for a later init.
        if (httpClient != null) {
            // A null or empty host clears the proxy, and proxyPort is then ignored.
            if (proxyHost == null || proxyHost.length() == 0) {
                httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, null);
            } else {
                HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
        }
    }

    final void init(KeyStore keyStore) {        

        // The first non-null keystore is kept. Later calls cannot replace it, and the client is
        // built only once.
        if (this.keyStore == null) {
            this.keyStore = keyStore;
        }

        if (httpClient == null) {
            try {
                DefaultHttpClient client = new SslHttpClient(this.keyStore);
                
                // タイムアウトの設定
    			HttpParams params = new BasicHttpParams();
    			HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
    			HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
    			// setParams replaces the client's whole parameter set with one that holds only the
    			// two timeouts.
    			client.setParams(params);
            	
            	httpClient = client;
            } catch (Exception e) {
                // If building the SSL client throws any Exception, a plain DefaultHttpClient is
                // used instead, without the keystore and without these timeouts.
                httpClient = new DefaultHttpClient();
            }
        }

    }

    final DefaultHttpClient getHttpClient() {
        return httpClient;
    }
}
