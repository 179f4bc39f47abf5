/*
 * Gives WebView-side code the same static session object the pipeline handlers use, so values
 * stored by either side are visible to the other.
 */
package jp.co.mivarix.proxy.webView;

import jp.co.mivarix.proxy.pipeline.ISessionHandler;
import jp.co.mivarix.proxy.pipeline.MessageHandlerBaseImpl;

/**
 * WebView側からAmacheセッションを取得する。パイプラインと同じものを返す。
 */
public class AmacheSessionHelper {

    public static ISessionHandler getSession() {
        return MessageHandlerBaseImpl.getSession();
    }
}
