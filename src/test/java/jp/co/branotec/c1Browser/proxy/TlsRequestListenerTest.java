/*
 * Checks TlsRequestListener as a TLS front end that relays each request, chosen by its Host
 * header, through an AmacheServer to the destination. The test builds an HTTPS echo server and an
 * AmacheServer, and fills the ProxyManager singleton with the address, port and credentials the
 * relay uses. It then starts the listener on a free port and sends requests through get. The
 * finally block resets the singleton and closes both servers so nothing leaks into other tests.
 */
package jp.co.branotec.c1Browser.proxy;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.branotec.c1Browser.app.ProxyManager;
import standin.AmacheServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TlsRequestListenerTest {

	/** 端末のブラウザのように、Host ヘッダ付きの要求（body があれば POST）を TLS でリスナーへ送る */
	private static HttpResponse get(SSLContext tls, int port, String host, byte[] body) throws Exception {
		// A bare HTTP connection bound to a TLS socket from the test's SSLContext, so the request
		// line and Host header reach the listener exactly as set here.
		DefaultHttpClientConnection conn = new DefaultHttpClientConnection();
		conn.bind(tls.getSocketFactory().createSocket("127.0.0.1", port), new BasicHttpParams());
		BasicHttpRequest req = new BasicHttpRequest("GET", "/tls");
		if (body != null) {
			// A non-null body turns the GET into a POST with an explicit Content-Length equal to
			// the byte count; "a=1\r\nb=日本語" in UTF-8 gives 3 + 2 + 2 + 9 = 16.
			req = new BasicHttpEntityEnclosingRequest("POST", "/tls");
			req.setHeader("Content-Length", "" + body.length);
			((BasicHttpEntityEnclosingRequest) req).setEntity(new ByteArrayEntity(body));
		}
		req.setHeader("Host", host);
		return new HttpRequestExecutor().execute(req, conn, new BasicHttpContext());
	}

	/** TLS の要求は Amache(代役)経由で Host の宛先へ中継され、ライセンスの拒否(401)はそのまま返る */
	@Test
	public void relaysThroughAmacheAndLicenceIsRefused() throws Exception {
		SSLContext tls = AmacheServer.tlsContext();
		HttpsServer web = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.setHttpsConfigurator(new HttpsConfigurator(tls));
		web.createContext("/", ex -> {
			// The echo answers with the path, then the X-AMACHE-DOMAIN header, then the body, so
			// one string shows that all three arrived.
			byte[] b = (ex.getRequestURI().getPath() + ex.getRequestHeaders().getFirst("X-AMACHE-DOMAIN")
					+ new String(ex.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		web.start();
		AmacheServer amache = new AmacheServer(true);
		ProxyManager pm = ProxyManager.getInstance();
		pm.setProxyAddress("127.0.0.1");
		pm.setProxyPort(amache.getPort());
		pm.setAmachPass("*");
		pm.setProxyCode("0102");
		pm.setLicense("license");

		// Opens a socket on port 0 only to learn a free port number, then closes it so the
		// listener can bind that port.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		TlsRequestListener listener = new TlsRequestListener(port, "127.0.0.1", amache.getPort(),
				RuntimeEnvironment.getApplication().getAssets());
		// A daemon thread, so the listener does not keep the test JVM alive after the test.
		listener.setDaemon(true);
		listener.start();
		try {
			HttpResponse res = get(tls, port, "127.0.0.1:" + web.getAddress().getPort(), null);
			// "/tls" is the path, "ab" the domain header value, and there is no body because none
			// was sent.
			assertEquals("/tlsab", EntityUtils.toString(res.getEntity()));
			// POST の本文は改行も日本語もそのまま届く
			res = get(tls, port, "127.0.0.1:" + web.getAddress().getPort(), "a=1\r\nb=日本語".getBytes("UTF-8"));
			assertEquals("/tlsaba=1\r\nb=日本語", EntityUtils.toString(res.getEntity(), "UTF-8"));
			// A request for this host must come back with the 401 passed through unchanged.
			assertEquals(401, get(tls, port, "auth.proxyservice.example", null).getStatusLine().getStatusCode());
		} finally {
			// Clears the proxy settings and the licence in the singleton so later tests start from
			// their defaults.
			pm.reset();
			pm.setLicense(null);
			amache.close();
			web.stop(0);
		}
	}
}

