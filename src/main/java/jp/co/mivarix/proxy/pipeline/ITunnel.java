/*
 * A tunnel is given its handlers, then exec runs one pass per call while isConnected holds;
 * setStopRequest asks it to end.
 */
package jp.co.mivarix.proxy.pipeline;

import java.util.ArrayList;

/**
 * クライアントとサーバの間のトンネル。
 */
public interface ITunnel {

    void setHandler(ArrayList<IMessageHandler> handlerList);

    boolean isConnected();

    /** 一回分の処理を行う */
    void exec() throws Exception;

    void setStopRequest();
}
