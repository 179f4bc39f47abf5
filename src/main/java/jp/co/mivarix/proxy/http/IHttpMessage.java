/*
 * Holds a message's header block as one string, which helpers read and replace whole.
 */
package jp.co.mivarix.proxy.http;

/**
 * HTTPメッセージ。ヘッダ部（開始行とヘッダ行、各行CRLF終わり、空行なし）を保持する。
 */
public interface IHttpMessage {

    void setProtocolHeader(String header);

    String getProtocolHeader();
}
