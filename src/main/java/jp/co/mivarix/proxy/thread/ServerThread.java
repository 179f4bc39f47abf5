/*
 * Relays one client connection through a pipeline to an upstream server whose address and port are
 * static and shared. The constructor keeps the client socket, and run opens the server socket.
 * exec then drives the pipeline built from both sockets until it disconnects or stopRequested is
 * seen. Both sockets are closed when run ends, while a failed upstream connect answers the client
 * with a bare 500 status line instead.
 */
package jp.co.mivarix.proxy.thread;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.log.Log;
import jp.co.mivarix.proxy.pipeline.IMessageHandler;
import jp.co.mivarix.proxy.pipeline.ITunnel;
import jp.co.mivarix.proxy.pipeline.TunnelFactory;
import jp.co.mivarix.proxy.socket.AmacheSocketFactory;
import jp.co.mivarix.proxy.socket.ISocketWrapper;

/**
 * 
 * サーバに接続して、パイプラインを起動するスレッド。
 * クライアントとサーバのソケット間でパイプラインを動かし、
 * 別途Handler群がそれぞれの判断に基づいて、何らかの動作をかけるものとする。
 *
 */
public class ServerThread extends Thread {
	
	/**
	 * Static, so every instance runs with the list passed to the most recent constructor.
	 */
	protected static volatile ArrayList<IMessageHandler> handlerList;

    protected ISocketWrapper clientPeer;
	protected ISocketWrapper serverPeer;

	/**
	 * Volatile so that a value set from another thread is seen by the exec loop. The loop checks
	 * it only after each pipeline.exec call returns.
	 */
	public volatile boolean stopRequested =  false;
	
	private static final String defaultDocanAddress = "172.16.3.37";
	/**
	 * Read when run connects, so a change affects only threads that connect afterwards.
	 */
	private static String docanAddress = defaultDocanAddress;
	private static int docanPort=8080;
	
	/**
	 * コンストラクタ。
	 * @param client クライアントとのソケット
	 * @param aHandlerList パイプラインに設定するハンドラ群
	 */
	public ServerThread(ISocketWrapper client, ArrayList<IMessageHandler> aHandlerList) {
		handlerList = aHandlerList;

		//クライアントとのソケット
		this.clientPeer = client;
		try {
			this.clientPeer.setKeepAlive(true);
		} catch (SocketException e) {
			Log.fatal("Socket Exception on Constractor.", e);
		}
	}

	private void exec() throws Throwable {
		ITunnel pipeline = TunnelFactory.getDocanPipeline(clientPeer, serverPeer);
		pipeline.setHandler(handlerList);
		// Each pass gives the pipeline one exec step. A disconnect ends the loop quietly, while a
		// stop request first tells the pipeline to stop.
		while (true) {
			if (!pipeline.isConnected())
				break;
			pipeline.exec();

			if (stopRequested == true) {
				pipeline.setStopRequest();
				break;
			}
		}
	}

    public static String getDocanAddress() {
    	return ServerThread.docanAddress;
    }
    public static int getDocanPort() {
    	return ServerThread.docanPort;
    }
    public static void setDocanAddress(String address) {
    	ServerThread.docanAddress = address;
    }
    public static void setDocanPort(int port) {
    	// Zero and negative ports are ignored, and the previous port is kept.
    	if (port<1) return;
    	ServerThread.docanPort = port;
    }
    public ISocketWrapper getSocket(){
    	return clientPeer;
    }

	@Override
	public void run() {
		Log.debug("enter run.");
		
		//サーバと接続
		try {
			serverPeer = AmacheSocketFactory.getSocket(false, docanAddress, docanPort);
		} catch(HandleException ee){
			Log.fatal("Exception on connecting docan.", ee);
			// On connect failure the client gets a bare 500 status line, its socket is closed and run
			// ends here, before exec and the finally block below. IOExceptions are swallowed.
			try { runBadCaseHandler (clientPeer.getOutputStream()); }catch(IOException e2){}
			try { clientPeer.close(); }catch(IOException e2){}
			return;
		}
		Log.debug("connect.");
		try {

			// InputStream/OutputStreamの監視を行う。
			// それぞれに対する処理はhandlerに委譲する。

			exec(); 
			
		} catch (Throwable e) {
			Log.debug("Exception on exec:", e);
		} finally {
			//残骸処理
			if (clientPeer != null){
				Log.debug("close.");
				try { clientPeer.close(); clientPeer = null; } catch (Throwable e) { /* ignore */ }
				try { serverPeer.close(); serverPeer = null; } catch (Throwable e) { /* ignore */ }
			}
		}
		Log.debug("exit run.");
	}

	protected void runBadCaseHandler(OutputStream out){
		try {
			// Sends only a status line and an empty header block, with no body.
			out.write("HTTP/1.1 500 internal server error.\r\n\r\n".getBytes());
			out.flush();
		} catch (IOException e2) {
			Log.error("error on runBadCaseHandler.",e2);
		} 
	}
}
