/*
 * Read and rewrite operations on a message's start line and headers; pipeline handlers receive one
 * in onHeaderComplete.
 */
package jp.co.mivarix.proxy.http;

import jp.co.mivarix.proxy.http.HttpMessageHelper.HttpMethod;

/**
 * HTTPメッセージのヘッダ部を読み書きするヘルパ。
 */
public interface IHttpMessageHelper {

    HttpMethod getMethod();

    String getRequestUrl();

    void setProtocolLine(String line);

    String getHeader(String name);
}
