/*
 * The one place that builds a DocanTunnel, whose constructor is package-private, for callers
 * outside the package.
 */
package jp.co.mivarix.proxy.pipeline;

import jp.co.mivarix.proxy.socket.ISocketWrapper;

/**
 * トンネルを生成する。
 */
public class TunnelFactory {

    public static ITunnel getDocanPipeline(ISocketWrapper client, ISocketWrapper server) {
        return new DocanTunnel(client, server);
    }
}
