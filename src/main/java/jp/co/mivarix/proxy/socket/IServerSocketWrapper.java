/*
 * Accepts incoming connections and hands each one back as an ISocketWrapper, reporting failures as
 * HandleException.
 */
package jp.co.mivarix.proxy.socket;

import jp.co.mivarix.proxy.exception.HandleException;

/**
 * サーバソケットのラッパー。
 */
public interface IServerSocketWrapper {

    ISocketWrapper accept() throws HandleException;
}
