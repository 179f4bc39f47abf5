/*
 * 管理サーバー（ブラウザの「ホームページ」のC1サーバー）の代役。ループバックで動く。
 * ホワイトリストを配り、/c1login から StartPage.do へ送り、Login.do で実行側が渡したアカウントを確かめて
 * セッションCookieを発行して Portal.do（セッションの利用者のポータル）へ送り、
 * GetHiddenIdPass.do でセッションの利用者のサービス別ID・パスワードを返す。
 * ClashReport.do ではレポートの利用者・パスワードが登録されたアカウントのときだけクラッシュレポートを受け取り、
 * c1v3のXMLで答える（受け取ったものは clashReports()）。
 * ホームページには base()（http://127.0.0.1:<port>/c1/）を設定する。
 * https で立てたものは、コードが名指す企業コード設定サーバー（https://mdmbrowser.vendor.example/amache/）の代役で、
 * put で置いた設定JSONを返す。
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;


import org.json.JSONObject;

public class ManagementServer {

    /** ログインPOSTのパラメータ名（C1HttpClient.generateAuthRequestと同じ） */
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";

    /** セッションCookieの名前 */
    public static final String SESSION_COOKIE = "C1SESSION";

    /** ログイン失敗時のリダイレクト先（base()からの相対） */
    public static final String LOGIN_FAILURE = "LoginFailure.do";

    /** ログイン成功時のリダイレクト先（base()からの相対） */
    public static final String PORTAL = "Portal.do";

    private static final String HTML = "text/html; charset=UTF-8";

    /** https で立てるときの鍵（テストJVMの信頼する証明書でもある） */
    private static final String TLS_KEYSTORE = "src/test/resources/standin.p12";

    private final HttpServer server;

    /** パス → {Content-Type, 本文} */
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();

    /** 利用者 → パスワード */
    private final Map<String, String> accounts = new ConcurrentHashMap<>();

    /** 利用者 → (サービスコード → {ID, パスワード}) */
    private final Map<String, Map<String, String[]>> hidden = new ConcurrentHashMap<>();

    /** セッションID → 利用者 */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    /** 受け取ったクラッシュレポート（フォームの項目） */
    private final List<Map<String, String>> clashReports = new CopyOnWriteArrayList<>();

    public ManagementServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * https で 127.0.0.1:443 に立てる（鍵は TLS_KEYSTORE の mdmbrowser.vendor.example、パスワードは AmacheServer.KEYSTORE_PASSWORD）。
     * テストJVMは surefire の設定でその名前をここへ向け、この証明書を信頼する。
     */
    public static ManagementServer https() throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(AmacheServer.tlsContext(TLS_KEYSTORE)));
        return new ManagementServer(server);
    }

    private ManagementServer(HttpsServer server) {
        this.server = server;
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** ホームページに設定するURL */
    public String base() {
        return "http://127.0.0.1:" + port() + "/c1/";
    }

    public void stop() {
        server.stop(0);
    }

    /** ホワイトリスト（/whitelist/whitelist.xml）を置く */
    public void setWhitelist(String xml) {
        put("/whitelist/whitelist.xml", "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** ファイルを置く。pathが"/"で始まらなければ /c1/ からの相対 */
    public void put(String path, String contentType, byte[] body) {
        files.put(path.startsWith("/") ? path : "/c1/" + path, new Object[] {contentType, body});
    }

    public void addAccount(String user, String password) {
        accounts.put(user, password);
    }

    /** GetHiddenIdPass.do?sc=serviceCode で利用者userに返すID・パスワード */
    public void addHiddenIdPass(String user, String serviceCode, String id, String password) {
        hidden.computeIfAbsent(user, u -> new ConcurrentHashMap<>()).put(serviceCode, new String[] {id, password});
    }

    public List<Map<String, String>> clashReports() {
        return clashReports;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Object[] file = files.get(path);
            if (file != null) {
                send(ex, 200, (String) file[0], (byte[]) file[1]);
            } else if (path.equals("/c1login")) {
                redirect(ex, "StartPage.do");
            } else if (path.equals("/c1/StartPage.do")) {
                sendHtml(ex, 200, "<html><body><h1>C1</h1><p>ログインしてください。</p></body></html>");
            } else if (path.equals("/c1/Login.do")) {
                login(ex);
            } else if (path.equals("/c1/" + PORTAL)) {
                portal(ex);
            } else if (path.equals("/c1/" + LOGIN_FAILURE)) {
                sendHtml(ex, 200, "<html><body><p>ユーザー名またはパスワードが違います。</p></body></html>");
            } else if (path.equals("/c1/GetHiddenIdPass.do")) {
                hiddenIdPass(ex);
            } else if (path.equals("/c1/ClashReport.do")) {
                clashReport(ex);
            } else {
                sendHtml(ex, 404, "<html><body>Not Found</body></html>");
            }
        } finally {
            ex.close();
        }
    }

    /** 正しければセッションCookieを付けてPortal.do、違えばLoginFailure.doへリダイレクト */
    private void login(HttpExchange ex) throws IOException {
        Map<String, String> form = parse(read(ex.getRequestBody()));
        String user = form.get(PARAM_USERNAME);
        String password = accounts.get(user);
        if (user == null || password == null || !password.equals(form.get(PARAM_PASSWORD))) {
            redirect(ex, LOGIN_FAILURE);
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/c1");
        redirect(ex, PORTAL);
    }

    /** セッションの利用者のポータルの画面。セッションがなければStartPage.doへリダイレクト */
    private void portal(HttpExchange ex) throws IOException {
        String user = sessionUser(ex);
        if (user == null) {
            redirect(ex, "StartPage.do");
            return;
        }
        sendHtml(ex, 200, "<html><body><h1>ポータル</h1><p>" + user + " さん</p></body></html>");
    }

    /** リクエストのセッションCookieの利用者（なければnull） */
    private String sessionUser(HttpExchange ex) {
        String user = null;
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] kv = cookie.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(SESSION_COOKIE) && sessions.containsKey(kv[1])) {
                        user = sessions.get(kv[1]);
                    }
                }
            }
        }
        return user;
    }

    /** セッションの利用者の、サービスコードscのID・パスワード（JSON {"id","password"}） */
    private void hiddenIdPass(HttpExchange ex) throws IOException {
        String user = sessionUser(ex);
        if (user == null) {
            sendHtml(ex, 403, "<html><body>Forbidden</body></html>");
            return;
        }
        String query = ex.getRequestURI().getRawQuery();
        String[] idPass = hidden.getOrDefault(user, Collections.<String, String[]>emptyMap()).get(parse(query == null ? "" : query).get("sc"));
        if (idPass == null) {
            sendHtml(ex, 404, "<html><body>Not Found</body></html>");
            return;
        }
        Map<String, String> json = new HashMap<>();
        json.put("id", idPass[0]);
        json.put("password", idPass[1]);
        send(ex, 200, "application/json; charset=UTF-8", new JSONObject(json).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** レポートのusername・passwordが登録されたアカウントなら受け取ってメッセージを返し、違えば403 */
    private void clashReport(HttpExchange ex) throws IOException {
        Map<String, String> form = parse(read(ex.getRequestBody()));
        String user = form.get(PARAM_USERNAME);
        String password = user == null ? null : accounts.get(user);
        if (password == null || !password.equals(form.get(PARAM_PASSWORD))) {
            sendHtml(ex, 403, "<html><body>Forbidden</body></html>");
            return;
        }
        clashReports.add(form);
        send(ex, 200, "text/xml; charset=UTF-8", "<c1v3><result><message>クラッシュレポートを受け付けました。</message></result></c1v3>"
                .getBytes(StandardCharsets.UTF_8));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return map;
    }

    /** base()からの相対のpathへリダイレクト */
    private void redirect(HttpExchange ex, String path) throws IOException {
        ex.getResponseHeaders().set("Location", base() + path);
        send(ex, 302, HTML, new byte[0]);
    }

    private static void sendHtml(HttpExchange ex, int status, String html) throws IOException {
        send(ex, status, HTML, html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
