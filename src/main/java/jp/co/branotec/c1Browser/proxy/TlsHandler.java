/*
 * Serves each decrypted HTTPS request from the local listener. It opens a fresh TLS connection
 * upstream, either to the requested host on port 443 or to the proxy set in ProxyManager, forwards
 * a rebuilt copy of the request and copies the buffered reply back. ProxyManager is shared state:
 * it supplies the proxy address and codes, and any X-AMACHE-CODE header in a reply is stored back
 * into it for later requests. POST bodies sent to the URL that AutoLoginFormData reports as its
 * last one are also decoded and passed to AutoLoginManager. Each request uses its own socket,
 * closed once the reply is buffered.
 */
package jp.co.branotec.c1Browser.proxy;

import java.io.IOException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import jp.co.branotec.c1Browser.app.AutoLoginFormData;
import jp.co.branotec.c1Browser.app.AutoLoginFormItem;
import jp.co.branotec.c1Browser.app.AutoLoginManager;
import jp.co.branotec.c1Browser.app.ProxyManager;
import jp.co.branotec.c1Browser.tools.StringUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.util.EntityUtils;

public class TlsHandler implements HttpRequestHandler  {

	// HTTP接続関連
    private final HttpProcessor httpproc;
    /**
     * Sends the rebuilt request over the bound client connection and reads the upstream response.
     */
    private final HttpRequestExecutor httpexecutor;
    // HTTPパラメータ
    private final HttpParams params;
    // 変更するホスト名
    protected final String targetHost;
    protected final int targetPort;
    
    // SSL対応
    protected SSLContext sslContext;
	/**
	 * Built once in the constructor and used for every upstream socket; stays null if building the
	 * TLS context threw.
	 */
	protected SSLSocketFactory sslSocketFactory;
 
    public TlsHandler(final String targetHost, final int targetPort) {
        super();
        this.httpproc = new ImmutableHttpProcessor(
                new ResponseDate(),
                new ResponseServer(),
                new ResponseContent(),
                new ResponseConnControl());
        this.httpexecutor = new HttpRequestExecutor();

        // Upstream reads time out after 50000 ms and socket buffers are 8 KB. The stale-connection
        // check is off because every request gets a new connection.
        this.params = new BasicHttpParams();
        this.params
            .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 50000)
            .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
            .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
            .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
            .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "HttpComponents/1.1");
        
        this.targetHost = targetHost;
        this.targetPort = targetPort;
        
        // リモートサーバへSSL通信用発行（既定のトラストマネージャで証明書を検証）
        try {
    		sslContext = SSLContext.getInstance("TLS");
    		// Null key managers and a null random source make the context use the platform
    		// defaults.
    		sslContext.init(null, null, null);
    		sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
        	e.printStackTrace();
        }

    }
    
	/**
	 * Runs the handshake at once, so certificate errors surface before any HTTP is written. It
	 * then checks the session against hostname with the platform default verifier; on a mismatch
	 * it closes the socket and throws SSLPeerUnverifiedException.
	 */
	private static void verifyHostname(SSLSocket socket, String hostname) throws IOException {
		socket.startHandshake();
		SSLSession session = socket.getSession();
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			throw new SSLPeerUnverifiedException("Hostname " + hostname + " not verified");
		}
	}

	private String getAuthorizationValue() {
		String username = "YOUR_USERNAME";
		String password = "YOUR_PASSWORD";
		String idpass = username + ":" + password;
		byte[] bytes = Base64.encodeBase64(idpass.getBytes());
		String encodedText = new String(bytes);
		return encodedText;
	}

	/**
	 * Base64 of the fixed proxy user and password joined by a colon; handle sends it after "Basic
	 * " as Proxy-Authorization on every upstream request.
	 */
	private String getProxyAuthorizationValue() {
		String proxyuser = "YOUR_PROXY_USER";
		String proxypass = "YOUR_PROXY_PASSWORD";
		String proxyuserpass = proxyuser + ":" + proxypass;
		byte[] bytes = Base64.encodeBase64(proxyuserpass.getBytes());
		String encodedText = new String(bytes);
		return encodedText;
	}

	/**
	 * Parses the already decoded form body with StringUtil, then keeps only the parameters
	 * AutoLoginFormData lists as form items. Each item name maps to its parsed value, or to null
	 * if the body lacked it, and the map is stored under the form's URL and saved. With no form
	 * items nothing is stored.
	 */
	public static void saveData(String req) {
		AutoLoginFormData alfd = AutoLoginFormData.getInstance();
		Map<String, String> m = StringUtil.parseURLParameter(req);
		List<AutoLoginFormItem> items = alfd.getFormItemList();
		
		if (items.size() == 0) {
			return;
		}
		
		Map<String, String> map = new HashMap<String, String>();
		for (AutoLoginFormItem item : items) {
			map.put(item.getParam(), m.get(item.getParam()));
		}
		AutoLoginManager alm = AutoLoginManager.getInstance();
		alm.setData(alfd.getUrl(), map);
		alm.save();
	}

	/**
	 * Only when ProxyManager holds a non-empty license, this sets Authorization to Basic Base64 of
	 * the proxy code, a colon and the license, replacing any Authorization header already present.
	 * Otherwise the request is left unchanged.
	 */
	public static void setAuthorizationHeader(HttpRequest req) {
		ProxyManager pm = ProxyManager.getInstance();
		String proxyLicense = ProxyManager.getInstance().getLicense();
		if (proxyLicense != null && proxyLicense.length() > 0) {
			String proxycode = pm.getProxyCode();
			String idpass = proxycode + ":" + proxyLicense;
			byte[] bytes = Base64.encodeBase64(idpass.getBytes());
			String encodedText = new String(bytes);
			req.setHeader("Authorization", "Basic " + encodedText);
		}
	}

    public void handle(final HttpRequest request, final HttpResponse response, final HttpContext context) throws HttpException, IOException {
		String uri = request.getRequestLine().getUri();
		Header host = request.getFirstHeader("Host");
		if (host != null) {
			uri = "https://" + host.getValue() + uri;
		}

		// プロキシサーバー切り替え処理
		ProxyManager pm = ProxyManager.getInstance();
		// By default the connection goes straight to the Host value on 443. It switches to the
		// configured proxy only when an address and a positive port are set and isProxyPass
		// accepts this host.
		String proxyHost = host.getValue();
		int proxyPort = 443;
		if (pm.getProxyAddress() != null && pm.getProxyAddress().length() > 0 && pm.getProxyPort() > 0 && pm.isProxyPass(proxyHost)) {
			proxyHost = pm.getProxyAddress();
			proxyPort = pm.getProxyPort();
		}
		
		// 接続するホストを動的に変更
        Socket socket = sslSocketFactory.createSocket(proxyHost, proxyPort);
        // The name verified is the one connected to, so with a proxy the certificate is checked
        // against the proxy address.
        verifyHostname((SSLSocket) socket, proxyHost);
        DefaultHttpClientConnection conn = new DefaultHttpClientConnection();
        
        // Binding applies params to the socket; this connection serves this one request only.
        conn.bind(socket, params);

        // ヘッダのクリーン
        request.removeHeaders("Content-Length");
        // These headers describe the client-side connection and body framing, so they are dropped
        // and the upstream connection sets its own. For POST, Content-Length is added back below.
        request.removeHeaders("Transfer-Encoding");
        request.removeHeaders("Connection");
        request.removeHeaders("Keep-Alive");
        request.removeHeaders("Proxy-Authenticate");
        request.removeHeaders("TE");
        request.removeHeaders("Trailers");
        request.removeHeaders("Upgrade");
        
        // A new request is built so it can carry the absolute URI. Headers are copied after the
        // cleanup above, and the proxy headers are then set, replacing any with the same name that
        // the client sent.
        HttpRequest sendReq = new BasicHttpRequest(request.getRequestLine().getMethod(), uri,  request.getRequestLine().getProtocolVersion());
        sendReq.setHeaders(request.getAllHeaders());
		sendReq.setHeader("Proxy-Authorization", "Basic " + getProxyAuthorizationValue());
		sendReq.setHeader("X-AMACHE-DOMAIN", pm.getProxyCodeStr());
		// X-AMACHE-CODE is sent only after one has been stored from an earlier upstream reply.
		if (pm.getAmacehCode() != null) {
			sendReq.setHeader("X-AMACHE-CODE", pm.getAmacehCode());
		}
		// Only requests whose URI contains the auth service host get the license-based
		// Authorization header.
		if (uri.contains("auth.proxyservice.example")) {
			setAuthorizationHeader(sendReq);
		}
		
		// A POST that carries an entity is rebuilt as an entity-enclosing request with the same
		// headers, and the request built just above is discarded. The method match ignores case.
		if (request.getRequestLine().getMethod().toLowerCase().equals("post")
				&& request instanceof BasicHttpEntityEnclosingRequest) {
			 BasicHttpEntityEnclosingRequest post = (BasicHttpEntityEnclosingRequest) request;
             sendReq = new BasicHttpEntityEnclosingRequest(request.getRequestLine().getMethod(), uri,  request.getRequestLine().getProtocolVersion());
             sendReq.setHeaders(request.getAllHeaders());
     		sendReq.setHeader("Proxy-Authorization", "Basic " + getProxyAuthorizationValue());
     		// Content-Length is added back from the length the client entity declares.
     		sendReq.setHeader("Content-Length", post.getEntity().getContentLength() + "");
     		sendReq.setHeader("X-AMACHE-DOMAIN", pm.getProxyCodeStr());
     		if (pm.getAmacehCode() != null) {
    			sendReq.setHeader("X-AMACHE-CODE", pm.getAmacehCode());
    		}
     		if (uri.contains("auth.proxyservice.example")) {
    			setAuthorizationHeader(sendReq);
    		}
     		// The body is read fully into memory once, so it can be both inspected and resent.
     		byte[] body = EntityUtils.toByteArray(post.getEntity());

			// Only a POST to exactly the last URL recorded by AutoLoginFormData is decoded as
			// UTF-8 and handed to saveData.
			if (uri.equals(AutoLoginFormData.getInstance().getLastUrl())) {
	     		saveData(URLDecoder.decode(new String(body, "UTF8"), "UTF8").toString());
			}
			
			((BasicHttpEntityEnclosingRequest)sendReq).setEntity(new ByteArrayEntity(body));
		}
		 
        // リモートサーバに接続
        HttpResponse targetResponse = this.httpexecutor.execute(sendReq, conn, context);
        // The upstream body is buffered completely, so the upstream socket can be closed before
        // the client reply is written.
        HttpEntity entity = targetResponse.getEntity();
        byte[] data = null;
        if (entity != null) {
            data = EntityUtils.toByteArray(entity);
        }
        
        // Runs the server-side interceptors on the outgoing response; setHeaders below then
        // replaces every header they set.
        this.httpexecutor.postProcess(response, this.httpproc, context);

        // ヘッダのクリーン
        targetResponse.removeHeaders("Content-Length");
        // The upstream framing and connection headers are dropped because the body goes back to
        // the client as a new in-memory entity.
        targetResponse.removeHeaders("Transfer-Encoding");
        targetResponse.removeHeaders("Connection");
        targetResponse.removeHeaders("Keep-Alive");
        targetResponse.removeHeaders("TE");
        targetResponse.removeHeaders("Trailers");
        targetResponse.removeHeaders("Upgrade");
        // A returned X-AMACHE-CODE replaces the stored one and is sent with every later request.
        if (targetResponse.containsHeader("X-AMACHE-CODE")) {
        	pm.setAmacehCode(targetResponse.getFirstHeader("X-AMACHE-CODE").getValue());
        }
        response.setStatusLine(targetResponse.getStatusLine());
        response.setHeaders(targetResponse.getAllHeaders());
        // With no upstream entity, as for a 204 or HEAD reply, the client response carries no
        // body.
        if (data != null) {
            response.setEntity(new ByteArrayEntity(data));
        }
        try {
        	// Ends the one-off upstream connection. Close errors are ignored because the reply is
        	// already buffered.
        	socket.close();
        } catch (Exception e) {
        }
    }

}
