/*
 * Connection reuse strategy that answers true for every response, ignoring its status and headers,
 * so the connection is always kept for reuse.
 */
package jp.co.branotec.c1Browser.proxy;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

/**
 * 応答後も常に接続を使い続ける。
 */
public class AlwaysConnectionReuseStrategy implements ConnectionReuseStrategy {

	public boolean keepAlive(HttpResponse response, HttpContext context) {
		return true;
	}
}
