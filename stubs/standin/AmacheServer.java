package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * 暗号化プロキシサーバー Amache の代役（127.0.0.1 のみ）。
 * 絶対URIの要求は宛先へ中継する。CONNECT には 200 を返し、Amache と同じくその先を自分の証明書
 * （src/main/assets/mykeystore）で TLS 終端して、中の要求を https で宛先へ中継する。
 * TLS で直に繋がれる形（TlsHandler）でも同じ仕事をする。
 * AmacheAuthHelper の auth.do はアクティベーションの確認、TlsHandler が auth.proxyservice.example へ送る
 * Authorization はライセンスの確認なので、どちらも常に 401 で拒否する。
 */
public class AmacheServer implements Runnable {

    public static final String KEYSTORE = "src/main/assets/mykeystore";
    public static final String KEYSTORE_PASSWORD = "<KEYSTORE_PASSWORD>";

    /** 宛先へ渡さないヘッダ（長さは付け直す） */
    private static final List<String> HOP = Arrays.asList("connection", "keep-alive", "proxy-connection",
            "proxy-authorization", "transfer-encoding", "content-length");

    private final SSLContext tls = tlsContext();
    private final ServerSocket server;

    public AmacheServer() throws Exception {
        this(false);
    }

    /** tls: 接続の初めから TLS で話す（TlsHandler の繋ぎ方） */
    public AmacheServer(boolean tls) throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        server = tls ? this.tls.getServerSocketFactory().createServerSocket(0, 50, lo) : new ServerSocket(0, 50, lo);
        Thread t = new Thread(this, "AmacheServer");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    /** mykeystore の鍵で名乗り、同じ証明書を信頼する TLS */
    public static SSLContext tlsContext() throws Exception {
        return tlsContext(KEYSTORE);
    }

    /** keystore（パスワードは KEYSTORE_PASSWORD）の鍵で名乗り、その中の証明書を信頼する TLS */
    static SSLContext tlsContext(String keystore) throws Exception {
        char[] pass = KEYSTORE_PASSWORD.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    @Override
    public void run() {
        while (true) {
            try {
                final Socket s = server.accept();
                new Thread(() -> serve(s)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** 一つの接続で続く要求を順に処理する */
    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String origin = null;
            String head;
            while ((head = readHead(in)) != null) {
                String[] lines = head.split("\r\n");
                String[] start = lines[0].split(" ");
                if (start[0].equals("CONNECT")) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
                    SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, null, s.getPort(), true);
                    ssl.setUseClientMode(false);
                    in = ssl.getInputStream();
                    out = ssl.getOutputStream();
                    origin = "https://" + start[1];
                    continue;
                }
                URL url = new URL(start[1].startsWith("/") ? origin + start[1] : start[1]);
                byte[] body = read(in, contentLength(lines));
                if (url.getPath().equals("/auth.do") || url.getHost().equals("auth.proxyservice.example")) {
                    // アクティベーションもライセンスも通さない
                    out.write(("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"amache\"\r\n"
                            + "Content-Length: 0\r\n\r\n").getBytes("ISO-8859-1"));
                } else {
                    relay(start[0], url, lines, body, out);
                }
            }
        } catch (IOException e) {
            // 接続ごと終わる
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    private void relay(String method, URL url, String[] lines, byte[] body, OutputStream out) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        if (c instanceof HttpsURLConnection) {
            ((HttpsURLConnection) c).setSSLSocketFactory(tls.getSocketFactory());
        }
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            String name = lines[i].substring(0, colon).trim();
            if (!HOP.contains(name.toLowerCase())) {
                c.addRequestProperty(name, lines[i].substring(colon + 1).trim());
            }
        }
        if (body.length > 0) {
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        int status = c.getResponseCode();
        InputStream rin = status >= 400 ? c.getErrorStream() : c.getInputStream();
        byte[] rbody = read(rin, -1);
        StringBuilder sb = new StringBuilder("HTTP/1.1 " + status + " " + c.getResponseMessage() + "\r\n");
        for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
            if (e.getKey() != null && !HOP.contains(e.getKey().toLowerCase())) {
                for (String v : e.getValue()) {
                    sb.append(e.getKey()).append(": ").append(v).append("\r\n");
                }
            }
        }
        sb.append("Content-Length: ").append(rbody.length).append("\r\n\r\n");
        out.write(sb.toString().getBytes("ISO-8859-1"));
        out.write(rbody);
        out.flush();
    }

    /** 空行までのヘッダ部（空行は含まない）。始まる前に閉じられたら null */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            buf.write(b);
            String s = buf.toString("ISO-8859-1");
            if (s.endsWith("\r\n\r\n")) {
                return s.substring(0, s.length() - 4);
            }
        }
        return null;
    }

    private static int contentLength(String[] lines) {
        for (String line : lines) {
            if (line.toLowerCase().startsWith("content-length:")) {
                return Integer.parseInt(line.substring(15).trim());
            }
        }
        return 0;
    }

    /** len バイト（負なら終わりまで）読む */
    private static byte[] read(InputStream in, int len) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in == null) {
            return buf.toByteArray();
        }
        byte[] b = new byte[8192];
        int n;
        while (len != 0 && (n = in.read(b, 0, len < 0 ? b.length : Math.min(len, b.length))) > 0) {
            buf.write(b, 0, n);
            len -= len < 0 ? 0 : n;
        }
        return buf.toByteArray();
    }
}
