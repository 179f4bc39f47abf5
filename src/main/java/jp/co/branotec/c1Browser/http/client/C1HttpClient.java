/*
 * Wraps one DefaultHttpClient for requests to the management server. The constructor sets timeouts
 * and registers https. Every request then goes through executeWithCustomHeader, which adds the
 * app's User-Agent, the X-UDID device id and, when no Cookie header is set, the WebView cookie for
 * the URL. Cookies the server returns stay in this client's own cookie store and reach the WebView
 * only when syncCookies is called. The last executed request is kept so that, after
 * setAutoRedirectFalse, a caller can resolve a 3xx Location with getLocationURI.
 */
package jp.co.branotec.c1Browser.http.client;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import jp.co.branotec.c1Browser.BizReisen;
import jp.co.branotec.c1Browser.tools.DeviceManager;

/**
 * 管理サーバーなどに接続するHTTPクライアント。
 * アプリのUser-Agent、X-UDID、WebViewのCookieを付けて送り、受け取ったCookieはこのクライアントが持つ。
 */
public class C1HttpClient {

    /** ログインPOSTのユーザー名のパラメータ名 */
    public static final String PARAM_USERNAME = "username";

    /** ログインPOSTのパスワードのパラメータ名 */
    public static final String PARAM_PASSWORD = "password";

    /**
     * Connect timeout in milliseconds (10 s), applied in the constructor.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    /**
     * Read timeout in milliseconds (30 s): how long a socket read may block while waiting for
     * data.
     */
    private static final int SOCKET_TIMEOUT = 30000;

    private final Context context;

    /**
     * One client per instance, so its cookie store builds up across calls and is what syncCookies
     * copies out.
     */
    private final DefaultHttpClient client = new DefaultHttpClient();

    /** 直前に送ったリクエスト（リダイレクト先の解決に使う） */
    private HttpUriRequest lastRequest;

    public C1HttpClient(Context context) {
        // Only the application context is kept, so an instance built from an Activity holds no
        // reference to that Activity.
        this.context = context.getApplicationContext();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(client.getParams(), SOCKET_TIMEOUT);
        // https は SocketFactory 形式で登録する（Robolectric では SSLSocketFactory が android-all の古い形のため）
        client.getConnectionManager().getSchemeRegistry().register(
                new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    }

    /**
     * リダイレクトを自動で追わない
     */
    public void setAutoRedirectFalse() {
        // Call before executing. 3xx responses are then returned to the caller instead of being
        // followed, so getLocationURI can be applied to them.
        HttpClientParams.setRedirecting(client.getParams(), false);
    }

    /**
     * ユーザー名とパスワードを送るログインのPOSTを作る
     */
    public HttpUriRequest generateAuthRequest(String url, String user, String pass) {
        // Only builds the request; it is sent by passing it to executeWithCustomHeader. Fields are
        // form-encoded in UTF-8, so user "a" and pass "b" give the body username=a&password=b.
        HttpPost post = new HttpPost(url);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(PARAM_USERNAME, user));
        params.add(new BasicNameValuePair(PARAM_PASSWORD, pass));
        post.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));
        return post;
    }

    public HttpResponse executeWithCustomHeader(String url) throws IOException {
        return executeWithCustomHeader(new HttpGet(url));
    }

    /**
     * User-Agent、X-UDIDと、Cookieの指定がなければWebViewのCookieを付けて実行する
     */
    public HttpResponse executeWithCustomHeader(HttpUriRequest request) throws IOException {
        String userAgent = BizReisen.getUserAgent();
        if (userAgent != null) {
            request.setHeader("User-Agent", userAgent);
        }
        request.setHeader("X-UDID", DeviceManager.getDeviceId(context));
        // An explicitly set Cookie header takes priority; the WebView cookie for the request URI
        // is added only when none is present.
        if (request.getFirstHeader("Cookie") == null) {
            String cookie = CookieManager.getInstance().getCookie(request.getURI().toString());
            if (cookie != null) {
                request.setHeader("Cookie", cookie);
            }
        }
        // Recorded before executing, so getLocationURI resolves against this request even if
        // execute throws.
        lastRequest = request;
        return client.execute(request);
    }

    /**
     * 3xx応答のLocationを直前のリクエストのURLに対して解決する
     */
    public URI getLocationURI(HttpResponse response) {
        return URIUtils.resolve(lastRequest.getURI(), response.getFirstHeader("Location").getValue());
    }

    /**
     * このクライアントが受け取ったCookieをWebViewに渡す
     */
    public void syncCookies(String url) {
        CookieManager manager = CookieManager.getInstance();
        for (Cookie cookie : client.getCookieStore().getCookies()) {
            // Built as name=value plus the path when there is one, so JSESSIONID=abc with path
            // /app becomes JSESSIONID=abc; path=/app. Every cookie is set against the given url
            // whatever its own domain.
            String value = cookie.getName() + "=" + cookie.getValue();
            if (cookie.getPath() != null) {
                value += "; path=" + cookie.getPath();
            }
            manager.setCookie(url, value);
        }
        // flush writes the cookies to persistent storage.
        manager.flush();
    }

    /**
     * JSONを取得する。200以外はnull
     */
    public HttpResponse executeForJson(String url) throws IOException {
        HttpResponse response = executeWithCustomHeader(url);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            // Non-200 bodies are consumed so the connection is released for the next request on
            // this client. Callers get null and must check for it.
            EntityUtils.consumeQuietly(response.getEntity());
            return null;
        }
        return response;
    }

    /**
     * URLが200を返すか
     */
    public boolean checkConnection(String url) {
        try {
            HttpResponse response = executeWithCustomHeader(url);
            // The body is consumed whatever the status, since only the code is used.
            EntityUtils.consumeQuietly(response.getEntity());
            return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        } catch (Exception e) {
            // Any failure, including timeouts and I/O errors, gives false instead of throwing.
            return false;
        }
    }
}
