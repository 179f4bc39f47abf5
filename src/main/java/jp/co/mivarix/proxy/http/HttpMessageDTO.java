/*
 * IHttpMessage holder for a single protocol header string. It starts as an empty string, so a get
 * before any set returns that rather than null.
 */
package jp.co.mivarix.proxy.http;

/**
 * HTTPメッセージのヘッダ部を保持するだけのクラス。
 */
public class HttpMessageDTO implements IHttpMessage {

    private String protocolHeader = "";

    @Override
    public void setProtocolHeader(String header) {
        protocolHeader = header;
    }

    @Override
    public String getProtocolHeader() {
        return protocolHeader;
    }
}
