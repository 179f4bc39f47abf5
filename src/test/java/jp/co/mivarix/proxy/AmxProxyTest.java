/*
 * Tests the local proxy from both ends. relaysHttpAndConnectThroughDocan starts AmxProxy with an
 * AmacheServer as its docan address and sends plain and CONNECT requests through it to local HTTP
 * and HTTPS echo servers. The ServerThread tests bypass AmxProxy: viaServerThread hands one
 * accepted socket to a ServerThread whose static docan address points at a scripted server from
 * docan, and readMessage parses the raw HTTP. The last test plants a ProxyChangeListener in the
 * application's receiver map by reflection and checks that setProxy delivers the new port to it.
 */
package jp.co.mivarix.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.LoadedApk;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ProxyInfo;
import android.util.ArrayMap;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.mivarix.proxy.socket.SocketWrapperImpl;
import jp.co.mivarix.proxy.thread.ServerThread;
import standin.AmacheServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AmxProxyTest {

	/** 本文はパイプのバッファ(8192)より長い */
	private static final String PAD = new String(new char[20000]).replace('\0', 'x');

	private static String read(URLConnection c) throws Exception {
		// The \A delimiter matches only at the start of input, so next returns the whole stream as
		// one token.
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/** ローカルプロキシ → DocanTunnel → Amache(代役) → Web サーバー。CONNECT の後は両側 SSL になる */
	@Test
	public void relaysHttpAndConnectThroughDocan() throws Exception {
		// One handler serves both servers: it answers with the path followed by PAD, so the reply
		// shows which URL arrived and that the long body came through whole.
		HttpHandler echo = ex -> {
			byte[] b = (ex.getRequestURI().getPath() + PAD).getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		};
		SSLContext tls = AmacheServer.tlsContext();
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		HttpsServer webs = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		webs.setHttpsConfigurator(new HttpsConfigurator(tls));
		web.createContext("/", echo);
		webs.createContext("/", echo);
		web.start();
		webs.start();
		AmacheServer amache = new AmacheServer();

		// Port 0 lets the system choose a number; the socket is closed at once so AmxProxy can
		// bind it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		// Registered before startUp, so the proxy starts with the AmacheServer address already in
		// place.
		AmxProxy.registerDocanAddress("127.0.0.1", amache.getPort());
		AmxProxy.startUp(RuntimeEnvironment.getApplication().getAssets(), port);
		// The port may not be open yet when startUp returns, so the test retries a plain connect
		// every 100 ms; the check i > 50 gives up on the 52nd refusal, about 5 seconds in.
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (ConnectException e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
		try {
			URL url = new URL("http://127.0.0.1:" + web.getAddress().getPort() + "/plain");
			assertEquals("/plain" + PAD, read(url.openConnection(proxy)));

			url = new URL("https://127.0.0.1:" + webs.getAddress().getPort() + "/tls");
			HttpsURLConnection c = (HttpsURLConnection) url.openConnection(proxy);
			// The client uses the test's SSLContext, so it accepts the echo server's certificate
			// on the TLS leg.
			c.setSSLSocketFactory(tls.getSocketFactory());
			assertEquals("/tls" + PAD, read(c));
		} finally {
			AmxProxy.stop();
			amache.close();
			web.stop(0);
			webs.stop(0);
		}
	}

	/** ヘッダ（空行まで）と Content-Length 分の本文。始まる前に閉じられたら null */
	private static String readMessage(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int b;
		// Reads one byte at a time until the buffer ends with the blank line; if the stream ends
		// first, including before any byte arrives, the method returns null.
		while (!buf.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
			if ((b = in.read()) < 0) return null;
			buf.write(b);
		}
		// ISO-8859-1 maps each byte to one char, so string positions equal byte offsets.
		String head = buf.toString("ISO-8859-1");
		int i = head.indexOf("Content-Length: ");
		// i + 16 skips the 16 characters of "Content-Length: "; without that header the body
		// length is 0, so the message ends at the blank line.
		int len = i < 0 ? 0 : Integer.parseInt(head.substring(i + 16, head.indexOf("\r\n", i)));
		// readNBytes stops early at the end of the stream, so a short body comes back truncated
		// instead of blocking.
		return head + new String(in.readNBytes(len), "ISO-8859-1");
	}

	/** docan の代わり。一つの接続で、受けた要求ごとに answer の応答を返す（Connection: close なら閉じる）。ポートを返す */
	private static int docan(Function<String, String> answer) throws IOException {
		// Listens on loopback with a backlog of 50; the thread accepts only one connection and
		// answers the requests on it in order.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			// try-with-resources closes both the listening socket and the connection when the loop
			// ends, which is the end of stream the client sees after Connection: close.
			try (ServerSocket ss = server; Socket s = ss.accept()) {
				String req;
				while ((req = readMessage(s.getInputStream())) != null) {
					String res = answer.apply(req);
					s.getOutputStream().write(res.getBytes("ISO-8859-1"));
					// After a reply with Connection: close the loop stops, so later requests on
					// that connection are not read.
					if (res.contains("Connection: close")) break;
				}
			} catch (IOException e) {
			}
		});
		// A daemon thread, so one left waiting in accept does not keep the JVM running.
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	/** ServerThread で docanPort へ中継する接続のクライアント側 */
	private static Socket viaServerThread(int docanPort) throws IOException {
		// The docan address and port are static, so they are set before the ServerThread is
		// created and apply to every ServerThread started afterwards.
		ServerThread.setDocanAddress("127.0.0.1");
		ServerThread.setDocanPort(docanPort);
		try (ServerSocket local = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			// The client connects before accept is called; the backlog queues the connection, and
			// accept then returns its server side.
			Socket client = new Socket("127.0.0.1", local.getLocalPort());
			// A 5-second read timeout makes a missing reply fail the test instead of hanging it.
			client.setSoTimeout(5000);
			// Only the listening socket is closed by the try; the accepted socket stays open for
			// the ServerThread to relay.
			new ServerThread(new SocketWrapperImpl(local.accept()), null).start();
			return client;
		}
	}

	/** CONNECT が 407 で拒まれても、同じ接続の次の要求は中継される */
	@Test
	public void requestAfterRefusedConnectIsRelayed() throws Exception {
		// The scripted docan refuses any CONNECT with 407 and answers every other request with 200
		// and the body ok.
		Socket client = viaServerThread(docan(req -> req.startsWith("CONNECT")
				? "HTTP/1.1 407 Proxy Authentication Required\r\nContent-Length: 0\r\n\r\n"
				: "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok"));
		OutputStream out = client.getOutputStream();
		out.write("CONNECT 127.0.0.1:443 HTTP/1.1\r\n\r\n".getBytes("ISO-8859-1"));
		assertTrue(readMessage(client.getInputStream()).startsWith("HTTP/1.1 407"));
		// Sent on the same client connection after the 407, so a reply shows the ServerThread kept
		// relaying.
		out.write("GET http://127.0.0.1/a HTTP/1.1\r\n\r\n".getBytes("ISO-8859-1"));
		assertTrue(readMessage(client.getInputStream()).endsWith("\r\n\r\nok"));
		client.close();
	}

	/** PATCH の本文も中継される */
	@Test
	public void patchBodyIsRelayed() throws Exception {
		// The scripted docan echoes the last 3 characters it received, which are "abc" only if the
		// PATCH body was forwarded.
		Socket client = viaServerThread(docan(req -> "HTTP/1.1 200 OK\r\nContent-Length: 3\r\n\r\n"
				+ req.substring(req.length() - 3)));
		client.getOutputStream().write(
				"PATCH http://127.0.0.1/a HTTP/1.1\r\nContent-Length: 3\r\n\r\nabc".getBytes("ISO-8859-1"));
		assertTrue(readMessage(client.getInputStream()).endsWith("\r\n\r\nabc"));
		client.close();
	}

	/** Content-Length の無い応答は、一度に読めない長さでも切断まで全部中継される */
	@Test
	public void bodyWithoutContentLengthIsRelayedToTheEnd() throws Exception {
		// The reply has no Content-Length and a 20000-byte body, then the connection closes, so
		// the relay can only find the end of the body at the close.
		Socket client = viaServerThread(docan(req -> "HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n" + PAD));
		client.getOutputStream().write("GET http://127.0.0.1/a HTTP/1.1\r\n\r\n".getBytes("ISO-8859-1"));
		// readAllBytes returns only when the relay closes the client side, so the full PAD must
		// arrive before that.
		assertTrue(new String(client.getInputStream().readAllBytes(), "ISO-8859-1").endsWith("\r\n\r\n" + PAD));
		client.close();
	}

	/** docan に繋がらなければ 500 を返してクライアントとの接続を閉じる */
	@Test
	public void clientIsClosedWhenDocanIsUnreachable() throws Exception {
		// Binding and then closing gives a loopback port with nothing listening, so the
		// ServerThread's connect is refused.
		ServerSocket closed = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		closed.close();
		Socket client = viaServerThread(closed.getLocalPort());
		// The reply must be exactly this status line and blank line, and readAllBytes returning at
		// all shows that the client connection was closed.
		assertEquals("HTTP/1.1 500 internal server error.\r\n\r\n",
				new String(client.getInputStream().readAllBytes(), "ISO-8859-1"));
		client.close();
	}

	/** WebView のプロキシ変更の受け手（クラス名で探される） */
	public static class ProxyChangeListener extends BroadcastReceiver {
		/**
		 * Set by onReceive; the test reads the proxy extra from it.
		 */
		Intent received;

		@Override
		public void onReceive(Context context, Intent intent) {
			received = intent;
		}
	}

	/** 5.0 以降でも登録済みの ProxyChangeListener に新しいプロキシが届く */
	@Test
	public void setProxyNotifiesProxyChangeListener() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ProxyChangeListener listener = new ProxyChangeListener();
		ArrayMap<BroadcastReceiver, Object> receivers = new ArrayMap<>();
		receivers.put(listener, null);
		// LoadedApk.mReceivers is reached by reflection; it maps each Context to its receivers, so
		// adding the application with a map that holds the listener makes the listener look
		// registered.
		Field f = LoadedApk.class.getDeclaredField("mReceivers");
		f.setAccessible(true);
		((ArrayMap<Context, Object>) f.get(app.mLoadedApk)).put(app, receivers);
		try {
			// setProxy must report success, and the listener must have received a ProxyInfo under
			// the "proxy" extra with port 8081.
			assertTrue(AmxProxy.setProxy(new WebView(app), "127.0.0.1", 8081));
			assertEquals(8081, ((ProxyInfo) listener.received.getParcelableExtra("proxy")).getPort());
		} finally {
			((ArrayMap<Context, Object>) f.get(app.mLoadedApk)).remove(app);
			// These four system properties are process-wide, so they are cleared to keep later
			// tests in the same JVM from using this proxy.
			for (String p : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
				System.clearProperty(p);
			}
		}
	}
}
