/*
 * Authenticates with a proxy host over HTTPS and copies the session code, AES key and AES IVs from
 * the response headers into the shared session. Callers set the helper up through chained with*
 * setters and then call executeAuth. executeAuth starts an AsyncTask and polls a volatile
 * completion flag every 100 ms until the task finishes, then rethrows any HandleException the task
 * recorded. The task routes a DefaultHttpClient through the configured host, registers the custom
 * SSL scheme and two credential scopes, and sends a GET. The header list, host, socket factory and
 * credentials are written by the setters on the caller's thread and read by the background task.
 */
package jp.co.mivarix.proxy;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.log.Log;
import jp.co.mivarix.proxy.pipeline.ISessionHandler;
import jp.co.mivarix.proxy.webView.AmacheSessionHelper;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

/**
 * AMACHE認証処理を行うクラスです。<br>
 * 不正なAPIの使い方をした際にはHandleExceptionが投げられます。<br>
 * 各APIの呼び出し順<br>
 * <pre>
 *   withAmacheAddress(<amacheのホスト名>,<amacheのポート番号>)
 *   withCustomSSLSocketFactory(<SSLSocketFactory>)
 *   withAmacheAuthCredential([amache認証のID],[amache認証のパスワード])
 *   [オプション]withAmacheDomain([amache用ドメイン])
 *   [オプション]withHeader([追加でリクエストに付与するHTTP headerの名].[追加でリクエストに付与するHTTPヘッダの値])
 *   executeAuth()
 * </pre>
 *
 */
public class AmacheAuthHelper {

	/** デフォルトproxy主認証ID */
	private final static String defaultProxyId = "amache";

	/** デフォルトproxy主認証パスワード */
	private final static String defaultProxyPass = "<proxy-password>";

	/** 主認証ID */
	private String proxyId = defaultProxyId;
	/** 主認証パスワード */
	private String proxyPass = defaultProxyPass;
	/** amache認証ID */
	private String amacheId = null;
	/** amache認証パスワード */
	private String amachePass = null;
	/** HTTP header */
	private List<Header> headers = new ArrayList<Header>();
	/** amache設定情報(hostname, port number) */
	private HttpHost amache = null;

	/** httpsのSchemeに使用するSSLSocketFactory */
	private SSLSocketFactory sf = null;

	/** amacheドメイン */
	private String domain = null;

	/** 非同期処理終了フラグ */
	private volatile boolean taskCompleted = false;

	/** 非同期処理Exception */
	private volatile HandleException asyncTaskException = null;

	/**
	 * The constructor is private, so this is the only way to get an instance; nothing in it
	 * throws, despite the declared exception.
	 */
	public static AmacheAuthHelper build() throws HandleException {
		return new AmacheAuthHelper();
	}

	private AmacheAuthHelper() {
		// These two defaults go in first, so headers from withHeader and the domain header follow
		// them in the request.
		headers.add(new BasicHeader("Accept-Charset", "utf-8;q=1.0, ISO-8859-1;q=0.5"));
		headers.add(new BasicHeader("Accept-Language", "ja"));
	}

	/**
	 * 設定されたSSLSocketFactoryを使用するSchemeを生成する
	 * @return
	 * @throws HandleException
	 */
	private Scheme createCustomSSLScheme() throws HandleException {
		try {
			// The proxy's port also becomes the default port for this https scheme, so amache must
			// be set before this runs; any failure, including from the socket factory set by
			// withCustomSSLSocketFactory, is rethrown as HandleException.
			return new Scheme("https", sf, amache.getPort());
		} catch (Exception e) {
			Log.error("error on createNoSecuritySSLScheme.", e);
			throw new HandleException(e);
		}
	}

	/**
	 * ヘッダを出力する
	 * debugログが有効な場合のみ
	 * @param headers
	 */
	private void dump(Header[] headers) {
		Log.debug("executeAuth response headers.");
		// The prefix match ignores case, so X-AMACHE-IV0, X-AMACHE-IV1 and any other IV-numbered
		// header are masked along with X-AMACHE-KEY.
		for (Header header : headers) {
			String name = header.getName();
			// AES鍵とIVの値はログに出さない
			if (name != null && (name.equalsIgnoreCase("X-AMACHE-KEY")
					|| name.regionMatches(true, 0, "X-AMACHE-IV", 0, "X-AMACHE-IV".length()))) {
				Log.debug(name + ": ***");
			} else {
				Log.debug(header.getName() + ": " + header.getValue());
			}
		}
		Log.debug("-----------------------------");
	}

	/**
	 * ヘッダから取得した16進数の文字列データをbyte[]に変換する
	 * @param hexString
	 * @return
	 */
	private byte[] hex2bin(String hexString) {
		if (hexString == null) {
			return null;
		}
		// An odd-length string returns null, for example "abc"; "0a1f" yields the two bytes 0x0a
		// and 0x1f.
		if (hexString.length() % 2 != 0) {
			return null;
		}

		byte[] result = new byte[hexString.length() / 2];
		for (int i = 0; i < result.length; i++) {
			// Each pair of hex digits is parsed as an int and then narrowed, so "ff" gives 255,
			// which becomes (byte) -1; a non-hex pair throws NumberFormatException.
			result[i] = (byte)(Integer.parseInt(hexString.substring(i * 2, (i+1) * 2), 16));
		}

		return result;
	}

	/**
	 * 認証情報を取得しHTTPヘッダからAESパラメータを取得しセットする
	 * @param response
	 */
	private void setAESParams(HttpResponse response) throws Exception {
		ISessionHandler session = AmacheSessionHelper.getSession();

		// getFirstHeader returns null when the header is absent, so a missing header ends in an
		// exception that executeAuthInner wraps in a HandleException.
		String amacheCode = response.getFirstHeader("X-AMACHE-CODE").getValue();
		// The key is the UTF-8 bytes of the header text itself, not hex-decoded like the IVs.
		byte[] aesKey = response.getFirstHeader("X-AMACHE-KEY").getValue().getBytes("utf-8");

		session.setAmacheCode(amacheCode);
		session.setAESKey(aesKey);

		// Reads X-AMACHE-IV0 up to X-AMACHE-IV(AES_IV_COUNT-1); an odd-length value makes hex2bin
		// return null, and that null is stored as is.
		for (int i = 0; i < ISessionHandler.AES_IV_COUNT; i++) {
			byte[] aesIV = hex2bin(response.getFirstHeader("X-AMACHE-IV" + i).getValue());
			session.setAESIV(i, aesIV);
		}
	}

	/**
	 * auth.do実行
	 * @throws HandleException
	 */
	public void executeAuth() throws HandleException {

		// Checked on the caller's thread so that this misuse fails before any background work
		// starts.
		if (amache == null) {
			throw new HandleException("set hostName/port first.");
		}

		new AsyncHttpTask().execute((Void[]) null);

		// Blocks the calling thread until the task finishes; an interrupt is swallowed and the
		// loop keeps waiting.
		while (!taskCompleted) {
			Log.debug("waitin task...");
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {}
		}

		// Rethrows, on the caller's thread, the exception the task stored.
		if (asyncTaskException != null) {
			throw asyncTaskException;
		}

	}

	/**
	 * 非同期リクエスト用のAsyncTask
	 *
	 */
	private class AsyncHttpTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * リクエストを実行する
		 * @return
		 * @throws HandleException
		 */
		private int executeAuthInner() throws HandleException {
			if (amache == null) {
				throw new HandleException("set hostName/port first.");
			}

			if (domain != null) {
				// The domain header joins the shared list before the list is copied into the
				// request.
				headers.add(new BasicHeader("X-AMACHE-DOMAIN", domain));
			}

			DefaultHttpClient client = new DefaultHttpClient();

			//httpsにはsfを利用する
			//sfの登録はwithCustomSSLSocketFactory()経由で設定される
			Scheme scheme = createCustomSSLScheme();
			client.getConnectionManager().getSchemeRegistry().register(scheme);
			// Every request from this client goes through the amache host as its proxy.
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, amache);

			HttpGet get = new HttpGet("https://www.googole.com/auth.do?dev=Android");
			get.setHeaders(headers.toArray(new Header[0]));

			//proxy主認証
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(proxyId, proxyPass);
			// The main proxy credentials answer only challenges from the proxy's own host and
			// port.
			AuthScope scope = new AuthScope(amache.getHostName(), amache.getPort());
			client.getCredentialsProvider().setCredentials(scope, creds);

			//amache認証
			creds = new UsernamePasswordCredentials(amacheId, amachePass);
			// The amache credentials are scoped to auth.amache on port 443, so they are offered
			// only for challenges from that host.
			scope = new AuthScope("auth.amache", 443);
			client.getCredentialsProvider().setCredentials(scope, creds);

			//auth.doを呼ぶ
			HttpResponse response = null;
			try {
				response = client.execute(get);
			} catch (Exception e) {
				Log.debug("Exception on auth request.", e);
				// Shuts the connection manager down on this path too, so a failed request does not
				// leave connections open.
				client.getConnectionManager().shutdown();
				throw new HandleException(e);
			}
			//ヘッダは読み終えているので接続を閉じる
			client.getConnectionManager().shutdown();

			//デバッグログ有効時にのみヘッダ出力
			Header[] headers = response.getAllHeaders();
			dump(headers);

			int httpStatus = response.getStatusLine().getStatusCode();

			//HTTPステータスが期待値でなければ失敗
			if (httpStatus != HttpStatus.SC_OK) {
				// Only 200 counts as success; a 407, for example, throws here before any session
				// value is touched.
				throw new HandleException("amache auth failed with status:" + httpStatus);
			}

			try {
				//AESパラメータをセット
				setAESParams(response);
			} catch (Exception e) {
				Log.error("error setting AES params.", e);
				throw new HandleException(e);
			}

			return httpStatus;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int retVal = -1;
			// The exception is stored before the finally block sets the flag, and both fields are
			// volatile, so executeAuth sees the exception once it sees the flag; the flag is also
			// set when an unchecked exception escapes.
			try {
				retVal = executeAuthInner();
			} catch (HandleException e) {
				Log.error("error on executeAuthInner", e);
				asyncTaskException = e;
			} finally {
				//処理が終わったらフラグを立てる
				taskCompleted = true;
			}
			return retVal;
		}
	}

	/**
	 * 呼び出し必須
	 * @param hostName
	 * @param port
	 * @return
	 */
	public AmacheAuthHelper withAmacheAddress(String hostName, int port) {
		// Required before executeAuth; this host and port are used for the proxy route, the https
		// scheme port and the proxy credential scope.
		amache = new HttpHost(hostName, port);
		return this;
	}

	/**
	 * amache認証のID/パスワードを設定する
	 * @param id
	 * @param pass
	 * @return
	 */
	public AmacheAuthHelper withAmacheAuthCredential(String id, String pass) {
		// Used only for the auth.amache credential scope.
		amacheId = id;
		amachePass = pass;
		return this;
	}

	/**
	 * オプション
	 * @param domain
	 * @return
	 */
	public AmacheAuthHelper withAmacheDomain(String domain) {
		// Read when the request is built, not when this is called.
		this.domain = domain;
		return this;
	}

	/**
	 * オプション (設定されていなければデフォルト値が使用される)
	 * @param id
	 * @param pass
	 * @return
	 */
	public AmacheAuthHelper withCredentials(String id, String pass) {
		// Replaces the default main credentials used for the proxy's scope.
		proxyId = id;
		proxyPass = pass;

		return this;
	}

	/**
	 * httpsのSchemeに使用するSSLSocketFactoryを設定する
	 * @param sf
	 * @return
	 */
	public AmacheAuthHelper withCustomSSLSocketFactory(SSLSocketFactory sf) {
		// Read by createCustomSSLScheme when executeAuth runs.
		this.sf = sf;

		return this;
	}

	/**
	 * オプション
	 * @param key
	 * @param value
	 * @return
	 */
	public AmacheAuthHelper withHeader(String key, String value) {
		// Appended after the defaults; a name that repeats an earlier header adds another header
		// rather than replacing it.
		headers.add(new BasicHeader(key, value));
		return this;
	}

}
