package jp.co.mivarix.proxy;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.AmacheServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AmxProxyTest {

	/** 本文はパイプのバッファ(8192)より長い */
	private static final String PAD = new String(new char[20000]).replace('\0', 'x');

	private static String read(URLConnection c) throws Exception {
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/** ローカルプロキシ → DocanTunnel → Amache(代役) → Web サーバー。CONNECT の後は両側 SSL になる */
	@Test
	public void relaysHttpAndConnectThroughDocan() throws Exception {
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

		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		AmxProxy.registerDocanAddress("127.0.0.1", amache.getPort());
		AmxProxy.startUp(RuntimeEnvironment.getApplication().getAssets(), port);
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
			c.setSSLSocketFactory(tls.getSocketFactory());
			assertEquals("/tls" + PAD, read(c));
		} finally {
			AmxProxy.stop();
			amache.close();
			web.stop(0);
			webs.stop(0);
		}
	}
}
