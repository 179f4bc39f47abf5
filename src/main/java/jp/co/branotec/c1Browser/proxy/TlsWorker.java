/*
 * Serves one accepted client connection on its own thread. It passes requests one at a time to the
 * shared HttpService until the connection closes, the thread is interrupted or an I/O or protocol
 * error occurs, then shuts the connection down.
 */
package jp.co.branotec.c1Browser.proxy;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpService;

public class TlsWorker extends Thread {
    
    // メンバ
    private final HttpService httpservice;
    private final HttpServerConnection conn;

    public TlsWorker(final HttpService httpservice, final HttpServerConnection conn) {
        super();
        this.httpservice = httpservice;
        this.conn = conn;
    }
    
    // スレッド処理
    
    public void run() {
    	// There is one context per connection, so its attributes last across requests on this
    	// connection but are never shared with other workers.
    	BasicHttpContext localcontext = new BasicHttpContext(null);
        try {
            // Each pass reads one request and writes its response before the next one is read.
            while (!Thread.interrupted() && this.conn.isOpen()) {
                // HTTPリクエストを処理
                this.httpservice.handleRequest(this.conn, localcontext);
            }
        } catch (IOException ex) {
        } catch (HttpException ex) {
        } finally {
            // 接続はすでに終了しているので気にしない
            try {
                this.conn.shutdown();
            } catch (IOException ignore) {}
        }
    }

}
