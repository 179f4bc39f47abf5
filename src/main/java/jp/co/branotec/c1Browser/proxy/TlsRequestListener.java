/*
 * Listens on a local port with a TLS server socket whose certificate and key come from a PKCS#12
 * keystore in the app assets. Each accepted connection goes to a new daemon TlsWorker. All workers
 * share one HttpService that routes every request to a single TlsHandler, so that handler serves
 * all connections at once. The constructor does all the setup and throws if the keystore or the
 * socket fails. run then accepts until the thread is interrupted or accept throws.
 */
package jp.co.branotec.c1Browser.proxy;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponseInterceptor;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class TlsRequestListener extends Thread {

	// サーバーソケット
	private final ServerSocket serversocket;
	// HTTPプロトコルパラメータ
	private final HttpParams params;
	// HTTPサービス
	private final HttpService httpService;

	/**
	 * port is the local listening port; targetHost and targetPort are only passed on to
	 * TlsHandler.
	 */
	public TlsRequestListener(int port, final String targetHost, final int targetPort, AssetManager assetMan) throws Exception {
		super();
		// Client connections use a 60000 ms read timeout and 8 KB buffers, with Nagle's algorithm
		// turned off.
		this.params = new BasicHttpParams();
		
		// HTTPパラメータセッティング
		this.params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000)
				.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
				.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
				.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
				.setParameter(CoreProtocolPNames.ORIGIN_SERVER,
						"HttpComponents/1.1");
		
		// HTTPプロセッサセッティング
		HttpProcessor httpproc = new ImmutableHttpProcessor(
				new HttpResponseInterceptor[] { 
	                    new ResponseDate(),
	                    new ResponseServer(),
	                    new ResponseContent(),
	                    new ResponseConnControl() });

		// HTTPリクエストハンドラ登録
		HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
		// The "*" pattern matches every request URI, so this one handler instance handles every
		// request.
		registry.register("*", new TlsHandler(targetHost, targetPort));

		// HTTPサービス設定
		this.httpService = new HttpService(httpproc, new AlwaysConnectionReuseStrategy(), new DefaultHttpResponseFactory());
		// Requests are routed through the registry above, and the service uses the same params as
		// the client connections.
		this.httpService.setHandlerResolver(registry);
		this.httpService.setParams(this.params);
		
		SSLContext sc;
		
		//系統情報のプロパティを設定
		System.setProperty("javax.net.debug" , "all") ;
		TrustManagerFactory tmf = null;
		
		//SSL関連をセットアップ
        char[] password = "<KEYSTORE_PASSWORD>".toCharArray();
		KeyStore ks = KeyStore.getInstance("pkcs12");
        InputStream is = assetMan.open("mykeystore") ; 
		// The same password opens the keystore file and, below, unlocks its private key, so both
		// must match.
		ks.load(is, password);
		
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
		kmf.init(ks, password);
		
		// Loaded from a null stream, the trust store starts empty. Its trust managers would matter
		// only if client certificates were requested, which a server socket does not do by
		// default.
		KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
		ts.load(null, "".toCharArray());
		tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ts);
		
		// SSLでレイヤーを変更
		sc = SSLContext.getInstance("TLSv1");
		// The key managers present the asset certificate to connecting clients; a null random
		// source means the default one is used.
		sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SSLServerSocketFactory sc_server_factory = sc.getServerSocketFactory();
		// The port is bound here, so a port already in use makes the constructor throw.
		this.serversocket = sc_server_factory.createServerSocket(port);
	}

	public void run() {
		// accept blocks, so an interrupt takes effect only after the next connection arrives or
		// accept throws.
		while (!Thread.interrupted()) {
			try {
                // 接続受け入れ
				Socket socket = this.serversocket.accept();
				DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
				// The TLS handshake runs on the first read, inside the worker thread, so a slow
				// client does not hold up accepting.
				conn.bind(socket, this.params);
                // リクエストに対するスレッドを作成
                Thread t = new TlsWorker(this.httpService, conn);
                // Daemon workers do not keep the process alive once the other threads end.
                t.setDaemon(true);
                t.start();
			} catch (IOException e) {
				// Any accept failure stops the listener for good, while connections already handed
				// off keep running.
				break;
			}
		}
	}
	
}
