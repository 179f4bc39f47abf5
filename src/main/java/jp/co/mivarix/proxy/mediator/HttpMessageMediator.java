/*
 * Reads HTTP messages from a socket stream byte by byte and in blocks: header lines up to the
 * blank line, fixed-length bodies, chunked bodies and bodies that end when the connection closes.
 * readLine is the base of the header and chunk parsing; it reads one byte at a time and returns
 * each line normalised to end in a single CRLF. getHeader builds on getMultiLine, and
 * getChunkedDatas alternates getChunkLength and getAllDatas. Closed or broken sockets are turned
 * into SocketClosedException, and waits are done by polling with short sleeps.
 */
package jp.co.mivarix.proxy.mediator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.exception.SocketClosedException;
import jp.co.mivarix.proxy.exception.YetNoDataInBufferException;
import jp.co.mivarix.proxy.log.Log;

public class HttpMessageMediator {

    public static final int TIMEOUT_FOR_HEADER = 30;

    public static final int TIMEOUT_FOR_BODY = 30;
    private static final int DEFAULT_BUFFER_SIZE = 8192;
    /**
     * Status codes for which no body is read; isNoMessageBodyStatusCode scans this array in order.
     */
    private static final int[] NO_MESSAGE_BODY_STATUS_CODES = {100, 101, 102, 204, 304};
    
    /**
     * Tracks the line-ending state in readLine: a line ends only when an LF arrives while the
     * state is CR.
     */
    private enum CrlfStatus {
        NONE, CR, CRLF
    }

   
    /**
     * Reads until len bytes are collected, end of stream or a socket timeout, sleeping 100 ms
     * between reads. For example, len 20000 uses an 8192-byte buffer and reads at most 8192, 8192
     * and then 3616 bytes.
     */
    protected static byte[] getAllDatas(InputStream is, int len) throws IOException, HandleException {
    	Log.debug("getAllDatas:length=" + len);
    	if(len <= 0) return new byte[0];
    	ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream() ;
        byte[] buf = new byte[Math.min(len, DEFAULT_BUFFER_SIZE)];
        int allReadedLen = 0;
		while (true) {
		    try {
			    int readed = is.read(buf,0,Math.min(buf.length, len - allReadedLen));
			    if (readed < 0) break;
			    byteBuffer.write(buf, 0, readed);
			    allReadedLen += readed;
		        if( byteBuffer.size() >= len ) {
		            break;
		    	}
		    	Thread.sleep(100);
		    } catch (SocketTimeoutException ex) {
		        break;
		    } catch (InterruptedException e) {
			}
	    }
		return byteBuffer.toByteArray();
    }
    /**
     * Reads until end of stream has been seen five times or a socket timeout occurs, sleeping 100
     * ms after every read, so it returns only once the peer has closed or stopped sending.
     */
    protected static byte[] getAllDatasWithConnectionClosed(InputStream is) throws IOException, HandleException {
    	ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream() ;
        byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
        int counter = 0;
		while (counter < 5) {
		    try {
			    int readed = is.read(buf);
			    if( readed != -1 ) {
		            byteBuffer.write(buf, 0, readed);
		        } else {
		            counter++;
		        }
		    	Thread.sleep(100);
		    } catch (SocketTimeoutException ex) {
		        break;
		    } catch (InterruptedException e) {
			}
	    }
		return byteBuffer.toByteArray();
    }
    protected static int getChunkLength(InputStream is) throws IOException, HandleException {
        String lenStr = readLine(is);
        if(lenStr == null) return 0;
        lenStr = lenStr.replace("\r\n", "");
        Log.trace("getChunkLength:lenStr:" + lenStr);
        // Parses the first space-separated token as hex, so a line "1A \r\n" gives 26; a token
        // that is not hex throws NumberFormatException.
        int len = Integer.parseInt( lenStr.trim().split(" ")[0], 16);
        Log.trace("getChunkLength:len:"+ len);
        return len;
    }

    protected static byte[] getChunkedDatas(InputStream is) throws IOException,
            HandleException {
        String crlf;
        byte[] buf;
        Log.debug("chank mode:");
        ByteArrayOutputStream chunkedContentBufferOs = new ByteArrayOutputStream();
        // Loops size line, data, trailing CRLF line and next size line, and stops at the first
        // size that parses to 0.
        int len = getChunkLength(is);
        while (len > 0) {
            buf = getAllDatas(is, len);
            Log.trace("Length of read:" + buf.length);
            chunkedContentBufferOs.write(buf);
            crlf = readLine(is);
            Log.trace("crlf=("+crlf+")");
            len = getChunkLength(is);
        }
        return chunkedContentBufferOs.toByteArray();
    }

   
    public static String getHeader(InputStream is ) throws IOException,
			HandleException {
        if (is == null) {
            throw new HandleException("InputStream must be set before calling.");
        }
		return getMultiLine( is , "");
	}

	/**
	 * Appends lines until a bare CRLF arrives after some content, a socket timeout occurs or 45
	 * seconds pass. Leading blank lines are skipped because the terminator only counts once the
	 * builder is non-empty.
	 */
	private static String getMultiLine(InputStream is, String defaultVal) throws SocketException, IOException, HandleException {
        long startTime = System.currentTimeMillis();
        String line = "";
        StringBuilder contentBuilder = new StringBuilder(defaultVal);
        int lineNo = 0 ;
        while (true) {
        	long now = System.currentTimeMillis() ;
	    	long elapsedMilli = ( now - startTime ) ;
            if (elapsedMilli > 45000L) {
            	Log.debug("getMultiLine:read timeout("+ 45 + " sec.)");
                break;
            }
            try {
                line = readLine(is);
                Log.debug("line " + lineNo++ + " : " + line);

                if (isTerminate(line)) {
                    if (contentBuilder.length() > 0) break;
                } else {
                    contentBuilder.append(line);
                    // An empty result after appending means readLine gave up with nothing read and
                    // nothing buffered, reported as YetNoDataInBufferException.
                    if (isBlank(contentBuilder.toString()))
						throw new YetNoDataInBufferException();
                }
            } catch (SocketTimeoutException ex) {
                Log.debug("Socket timeout", ex);
                break;
            }
        }
        return contentBuilder.toString();
    }

    protected static boolean isBlank(String data) {
		if( "".equals(data) ) return true;
		return false;
	}

	public static boolean isNoMessageBodyStatusCode(int statusCode){
        boolean found = false;
        for (int i = 0; i < NO_MESSAGE_BODY_STATUS_CODES.length; i++) {
            if( statusCode == NO_MESSAGE_BODY_STATUS_CODES[i] ){
                found = true;
                break;
            }
        }
        return found;
    }
    
    protected static boolean isTerminate(String line) {
        if ("\r\n".equals(line)) {
            Log.debug("terminate.");
            return true;
        }
        return false;
    }

    /**
     * Reads one byte at a time and returns the line trimmed with one CRLF added, so "Host: a
     * \r\n" comes back as "Host: a\r\n" and a blank line comes back as exactly "\r\n".
     */
    private static String readLine(InputStream is) throws IOException, HandleException {
        StringBuffer buffer = new StringBuffer();
        int readSize = -1;
        CrlfStatus crlfStatus = CrlfStatus.NONE;
        String ch;
        boolean firstRead = true;
        byte[] buf = new byte[1];
        try {
			Thread.sleep( 5 ); 
		} catch (InterruptedException e) {}
        int counter = 0;
        int waitSec = 60 ; //sec
        while (true) {
            try {
                readSize = is.read( buf );
            } catch (SocketException se) {
                String message = se.getMessage();
                if (message.contains("closed")) {
                    throw new SocketClosedException();
                }
                readSize = -1;
            } catch (SSLException sslex) {
                String message = sslex.getMessage();
                if ( message.contains("Broken pipe")) {
                    throw new SocketClosedException();
                } else if ( message.contains("Connection reset")) {
                    throw new SocketClosedException();
                }
                readSize = -1;
            } catch (IOException ioe) {
                throw ioe;
            } catch (Throwable th) {
                if (th instanceof NullPointerException) {
                    if (th.getMessage() != null && th.getMessage().contains("ssl == null")) {
                        throw new SocketClosedException();
                    }
                }
                Log.error("Exception on Socket read. exit loop...", th);
                break;
            }
            // While nothing has been read yet, an empty read is retried every 10 ms, up to 6000
            // times (about 60 seconds); after data has been read, an empty read returns the
            // partial line unchanged.
            if ( readSize == -1 ) {
                if( firstRead ) {
                    try {
                        Thread.sleep(10); 
                    } catch (InterruptedException e) {}
                    counter++;
                    if( counter <= ( waitSec * 100 ) ) continue;
                    // waiting time is over: the next empty read returns what has been buffered
                } else {
                    Log.debug( "no data in buffer.(" + buffer.toString() + ")" );
                    return buffer.toString();
                }
            } else {
                // ISO-8859-1 maps each byte to exactly one char, so any byte value survives into
                // the line.
                ch = new String(buf, "ISO-8859-1");
                // Other characters leave the state as it is, so "\r", "a", "\n" also ends the
                // line, while an LF without a preceding CR resets the state to NONE.
                if ("\r".equals(ch)) {
                    crlfStatus = CrlfStatus.CR;
                } else if ("\n".equals(ch)) {
                    if (crlfStatus == CrlfStatus.CR) {
                        crlfStatus = CrlfStatus.CRLF;
                    } else {
                        crlfStatus = CrlfStatus.NONE;
                    }
                }
                buffer.append(ch);
                if (crlfStatus == CrlfStatus.CRLF) {
                    break;
                }
            }
            firstRead = false;
        }
        return buffer.toString().trim() + "\r\n";
    }
}
