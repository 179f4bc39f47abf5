package jp.co.mivarix.proxy.pipeline;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.http.IHttpMessageHelper;

/**
 * パイプラインのフックハンドラ。
 */
public interface IMessageHandler {

    /** ヘッダ受信後、送信前に呼ばれる。ヘッダを書き換えてよい */
    void onHeaderComplete(IHttpMessageHelper helper) throws HandleException;

    /** falseならBodyを転送しない */
    boolean onBeforeBodyDownload() throws HandleException;
}
