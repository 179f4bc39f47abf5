/*
 * Parses and rewrites the header block held by an IHttpMessage: one start line, then header lines,
 * each ending in CRLF. No copy is kept. Every read splits the message's current header string
 * again. Every write builds a new string and stores it back through setProtocolHeader, so the
 * helper always sees changes made through other references to the same message.
 */
package jp.co.mivarix.proxy.http;

/**
 * IHttpMessage のヘッダ部を解析・変更する。変更は元のメッセージに書き戻す。
 */
public class HttpMessageHelper implements IHttpMessageHelper {

    public enum HttpMethod {
        GET, HEAD, POST, PUT, DELETE, OPTIONS, TRACE, CONNECT, PATCH, UNKNOWN
    }

    private final IHttpMessage message;

    public HttpMessageHelper(IHttpMessage message) {
        this.message = message;
    }

    /** 開始行を空白で分けたもの */
    private String[] startLine() {
        String header = message.getProtocolHeader();
        int end = header.indexOf("\r\n");
        // Only the text before the first CRLF is split, so "GET /a HTTP/1.1" gives [GET, /a,
        // HTTP/1.1]; two spaces in a row would produce an empty token.
        return (end < 0 ? header : header.substring(0, end)).trim().split(" ");
    }

    @Override
    public HttpMethod getMethod() {
        try {
            // valueOf is case-sensitive, so a lower-case "get" or an unlisted verb throws and is
            // mapped to UNKNOWN.
            return HttpMethod.valueOf(startLine()[0]);
        } catch (IllegalArgumentException e) {
            return HttpMethod.UNKNOWN;
        }
    }

    @Override
    public String getRequestUrl() {
        String[] tokens = startLine();
        return tokens.length > 1 ? tokens[1] : "";
    }

    /** 応答のステータスコード。取れなければ-1 */
    public int getStatus() {
        try {
            // For the status line "HTTP/1.1 404 Not Found" token 1 is 404; a missing token or a
            // non-numeric one throws a RuntimeException, which yields -1.
            return Integer.parseInt(startLine()[1]);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Content-Length。無い・読めない場合は-1 */
    public int getContentLength() {
        try {
            // A missing header makes getHeader return null, and parseInt(null) throws
            // NumberFormatException, so absence and a bad value both give -1.
            return Integer.parseInt(getHeader("Content-Length"));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static boolean isHeader(String line, String name) {
        int colon = line.indexOf(':');
        // colon > 0 skips lines with no name before the colon; the name is compared
        // case-insensitively, with surrounding spaces trimmed.
        return colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name);
    }

    @Override
    public String getHeader(String name) {
        String[] lines = message.getProtocolHeader().split("\r\n");
        // Starts at index 1 so the start line is never taken for a header; the first matching line
        // wins and its value is trimmed.
        for (int i = 1; i < lines.length; i++) {
            if (isHeader(lines[i], name)) {
                return lines[i].substring(lines[i].indexOf(':') + 1).trim();
            }
        }
        return null;
    }

    /** ヘッダを置き換える（無ければ追加する） */
    public void setHeader(String name, String value) {
        String[] lines = message.getProtocolHeader().split("\r\n");
        // Copies the start line, drops every line with the same name so duplicates collapse into
        // one, then appends the new header at the end.
        StringBuilder sb = new StringBuilder(lines[0]).append("\r\n");
        for (int i = 1; i < lines.length; i++) {
            if (!isHeader(lines[i], name)) {
                sb.append(lines[i]).append("\r\n");
            }
        }
        message.setProtocolHeader(sb.append(name).append(": ").append(value).append("\r\n").toString());
    }

    @Override
    public void setProtocolLine(String line) {
        String header = message.getProtocolHeader();
        int end = header.indexOf("\r\n");
        // Keeps everything from the first CRLF on, including the rest of the headers; a block with
        // no CRLF is just a start line and gets a bare CRLF.
        message.setProtocolHeader(line + (end < 0 ? "\r\n" : header.substring(end)));
    }
}
