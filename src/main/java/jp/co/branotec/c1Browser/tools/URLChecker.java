/*
 * Static helpers that test URL strings: one checks whether a base URL contains another string, the
 * other accepts a URL only if an HttpPost can be built from it.
 */
package jp.co.branotec.c1Browser.tools;

import org.apache.http.client.methods.HttpPost;

public final class URLChecker {

    public static final int CONTAINS = 1;

    public static final boolean checkUrl(String baseUrl, String checkUrl, int method) {
        switch (method) {
            case CONTAINS:
                return (baseUrl.contains(checkUrl));
            default:
                return false;
        }
    }

    public static final boolean isValidUrl(final String url) {
        try {
            // HttpPost rejects malformed URLs with an exception
            HttpPost post = new HttpPost(url);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

}
