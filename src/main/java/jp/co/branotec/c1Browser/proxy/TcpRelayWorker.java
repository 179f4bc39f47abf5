/*
 * Copies bytes in one direction, from the readFrom socket to the writeTo socket, on its own thread
 * until either side ends. When it stops, it closes both streams.
 */
package jp.co.branotec.c1Browser.proxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;


public class TcpRelayWorker extends Thread {
    
    // メンバ
    protected Socket readFrom;
    protected Socket writeTo;

    public TcpRelayWorker(String name, Socket readFrom, Socket writeTo) {
    	super(name);
    	this.readFrom = readFrom;
        this.writeTo = writeTo;
    }
    
    // スレッド処理
    
    public void run() {
    	byte[] buf = new byte[1024];
    	
    	BufferedInputStream in = null;
    	BufferedOutputStream out = null;
    	int readCount;
    	try {
        	in = new BufferedInputStream(readFrom.getInputStream());
        	out = new BufferedOutputStream(writeTo.getOutputStream());
        	// Closed sockets are checked only before each read, so a read that is already blocked
        	// keeps waiting until data, end of stream or an error arrives.
        	while (readFrom.isClosed() == false && writeTo.isClosed() == false) {
        		readCount = in.read(buf);
        		// A count of -1 means the reading side hit end of stream, so relaying stops.
        		if (-1 == readCount) {
        			break;
        		}
        		out.write(buf, 0 , readCount);
        		// Flushing after every chunk sends data on at once rather than holding it in the
        		// output buffer.
        		out.flush();
        	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
        	// Closing a socket stream closes its socket, so both sockets end here. Each close has
        	// its own try, so a failing close, or a stream left null when opening failed, does not
        	// skip the other.
        	try {
				in.close();
			} catch (Exception e1) {
			}
			try {
				out.close();
			} catch (Exception e1) {
			}
		}
    }



}
