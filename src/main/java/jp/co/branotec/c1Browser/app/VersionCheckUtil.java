package jp.co.branotec.c1Browser.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.branotec.c1Browser.Constants;

public class VersionCheckUtil implements Constants {

    /**
     * 単純なバージョンチェックをします。
     * チェックにはワイルドカードも許されています。
     *
     * @param version 対象のバージョン名
     * @param allowed 許可するバージョンのリスト。
     * @return true - 許可
     */
	public static boolean allowed(String version, String allowed) {
		// A null list allows every version.
		if (allowed == null) {
			return true;
		}

		// Comma-separated list. Each entry loses only its outer spaces.
		String[] allowed_vers = allowed.split(",");

		for (String v : allowed_vers) {
		    v = removeWhitespace(v);

//全バージョン許可
		    if (v.equals("*")) {
		    	return true;
		    }

//バージョンチェック
			if (equals(version, v)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * バージョンのチェックをします。
	 *
	 * @param ver1 対象のバージョン名
	 * @param ver2 許可されたバージョン名
	 * @return
	 */
    private static boolean equals(String ver1, String ver2) {
        int len1 = ver1.length();
        int len2 = ver2.length();

        // Compares position by position. Once the allowed string has a '*', the rest is
        // accepted. If the version ends first, it matches, so "4.0" passes "4.0.0".
        for(int idx = 0; idx < len1; idx++) {
            if (len2 <= idx) {
                return false;
            }
            char c1 = ver1.charAt(idx);
            char c2 = ver2.charAt(idx);

            if (c2 == '*') {
                return true;
            } else {
                if (c1 != c2) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Takes the first run of non-space characters, so "2.2. 2" yields "2.2.".
     */
    private static String removeWhitespace(String s) {
        Pattern p = Pattern.compile("[ ]*([^ ]+)[ ]*");
        Matcher m = p.matcher(s);
        if (m.find()) {
            return m.group(1);
        }
        return s;
    }
}
