/*
 * Parses a download address with one anchored regular expression and keeps only its path. Null
 * input, text the pattern cannot match, and a port above 65535 all raise IllegalArgumentException.
 * Group 2 holds the port, and group 3 holds everything from the first "/", "?" or "#" onward.
 */
package com.android.net;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ダウンロードするURLの分解。
 * [http(s)://][ユーザー情報@]ホスト[:ポート][パス] の形でないURLは IllegalArgumentException になる。
 */
public class WebAddress {

    /** スキーム、ユーザー情報、ホスト（IPv6は[]付き）、ポート、残り（パス・クエリ） */
    private static final Pattern ADDRESS = Pattern.compile(
            "^(?:(?i:https?)://)?(?:[^\\s/?#@]*@)?(\\[[0-9A-Fa-f:.]+\\]|[^\\s/?#@:\\[\\]]+)(?::(\\d{1,5}))?([/?#].*)?$",
            Pattern.DOTALL);

    /** パス（クエリを含む）。無いときは"/" */
    public String mPath;

    public WebAddress(String address) {
        if (address == null) {
            throw new IllegalArgumentException("url is null");
        }
        Matcher m = ADDRESS.matcher(address.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("bad url: " + address);
        }
        String port = m.group(2);
        // The pattern allows at most five digits, so parseInt cannot overflow; "99999" passes the
        // pattern and is stopped here.
        if (port != null && Integer.parseInt(port) > 65535) {
            throw new IllegalArgumentException("bad port: " + address);
        }
        String rest = m.group(3);
        if (rest == null) {
            mPath = "/";
        } else if (rest.startsWith("/")) {
            mPath = rest;
        } else {
            // A remainder that starts with "?" or "#" gets a leading slash, so "host?q=1" gives
            // the path "/?q=1".
            mPath = "/" + rest;
        }
    }
}
