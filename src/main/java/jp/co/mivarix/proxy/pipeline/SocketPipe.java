/*
 * Relays HTTP traffic in one direction, from an input stream to an output stream, as a state
 * machine run on its own thread. Each cycle reads a message header, adjusts it, forwards it,
 * copies the body, and then repeats while the tunnel stays connected. The request pipe and the
 * response pipe share the tunnel's SSL state, host and flags. The request pipe records a CONNECT,
 * and the response pipe marks it accepted or refused. After that, the pipe waits in 100 ms steps
 * until the tunnel leaves the CONNECT states, so that resetStreams can swap in new streams first.
 * Response headers may carry key and IV values, which are stored in the session.
 */
package jp.co.mivarix.proxy.pipeline;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;

import javax.net.ssl.SSLException;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.exception.SSLStateException;
import jp.co.mivarix.proxy.exception.SocketClosedException;
import jp.co.mivarix.proxy.exception.YetNoDataInBufferException;
import jp.co.mivarix.proxy.http.HttpMessageDTO;
import jp.co.mivarix.proxy.http.HttpMessageHelper;
import jp.co.mivarix.proxy.http.HttpMessageHelper.HttpMethod;
import jp.co.mivarix.proxy.http.IHttpMessage;
import jp.co.mivarix.proxy.http.IHttpMessageHelper;
import jp.co.mivarix.proxy.log.Log;
import jp.co.mivarix.proxy.mediator.HttpMessageMediator;
import jp.co.mivarix.proxy.pipeline.DocanTunnel.SSLState;
import jp.co.mivarix.proxy.pipeline.DocanTunnel.SocketState;

/**
 * ソケット中継処理。ある方向の中継処理を行う。
 * 
 *
 */
class SocketPipe implements Runnable {
    /** 入力ストリーム */
    private volatile InputStream in = null;
    /** 出力ストリーム */
    private volatile OutputStream out = null;

    /** 送受信バッファ */
    private byte[] buffer = null;

    /** 現在の状態 */
    private SocketState state = SocketState.WAIT_HEADER;

    /** 自身の停止を要求する */
    public volatile boolean stopRequested = false;

    /** フックハンドラ */
    private IMessageHandler handler = null;

    /**
     * True once a CONNECT has been recorded or accepted. BODY_DONE then repeats every 100 ms until
     * the tunnel leaves CONNECT_DETECTED and CONNECT_ACCEPTED. The request pipe sets this after
     * sending the header; the response pipe sets it after the body step.
     */
    private boolean handleSslWait = false;

    /**
     * Chooses every direction-dependent branch: method parsing and URL completion for requests;
     * status handling, key registration and Connection: close handling for responses.
     */
    protected final boolean isRequestPipe;

    /**
     * Shared with the pipe for the opposite direction; both threads read and write its state, host
     * and sslRequested fields.
     */
    private final DocanTunnel docanTunnel;

    /**
     * コンストラクタ
     * 
     * @param requestPipe 要求転送ならtrue。そうでないなら（応答なら） false。
     * @param docanTunnel 所属するトンネル
     * @param in  転送元ストリーム
     * @param out 転送先ストリーム
     * @param handler フックハンドラ
     */
    SocketPipe(boolean requestPipe, DocanTunnel docanTunnel, InputStream in, OutputStream out,
            IMessageHandler handler) {
        this.isRequestPipe = requestPipe;
        this.docanTunnel = docanTunnel;
        this.in = in;
        this.out = out;
        this.handler = handler;
        // Limits a single read in transferBody to 8192 bytes; a positive Content-Length below this
        // size caps the read further.
        buffer = new byte[8192];
    }

    /**
     * CONNECTメソッドの処理を行う。
     * 
     * @param httpMsg    HTTPメッセージ
     * @return trueの場合はSSL確立を待つ
     * @throws HandleException    例外
     */
    private boolean checkSSLWait(IHttpMessage httpMsg) throws HandleException {
        // SSL and NON_SSL are final here: in either state the method returns false without
        // parsing, so only the tunnel's first request decides between plain HTTP and CONNECT.
        if (docanTunnel.state == SSLState.SSL) {
            Log.debug("SSL_STATE:SSL");
            return false;
        }
        if (docanTunnel.state == SSLState.NON_SSL) {
            //明らかにSSLでないソケット
            Log.debug("SSL_STATE:NON_SSL");
            return false;
        }

        HttpMessageHelper helper = new HttpMessageHelper(httpMsg);
        if (isRequestPipe) {
            HttpMethod method = helper.getMethod();

            // Any non-CONNECT request seen in the INITIAL state marks the whole tunnel NON_SSL, so
            // every later call returns at the top.
            if (method != HttpMessageHelper.HttpMethod.CONNECT) {
                docanTunnel.state = SSLState.NON_SSL;
                Log.debug("SSL_STATE:NON_SSL.");
                return false;
            }

            Log.debug("METHOD=" + method.name());

            //ステートがINITIAL以外の場合は、多重リクエストなのでエラーとする
            if (docanTunnel.state != SSLState.INITIAL) {
                //すでにCONNECTが要求されているのにCONNECTがきた。multiple request?
                throw new SSLStateException("tunnel state is " + docanTunnel.state.name() +" but received CONNECT request.");
            }
            // The response pipe reads CONNECT_DETECTED both to decide acceptance here and to skip
            // the body of the reply in onBeforeBodyDownload.
            docanTunnel.state = SSLState.CONNECT_DETECTED;

            //URLからホストをパースせず、そのまま保持する
            docanTunnel.host = helper.getRequestUrl();
            Log.debug("SSL_STATE:CONNECT_DETECTED.(" + docanTunnel.host + ")");
        } else {

            int httpStatus = helper.getStatus();
            Log.debug("status code=" + httpStatus);
            // handle500Error always throws, so a 500 leaves the SSL state unchanged and ends the
            // step as a closed socket.
            if (httpStatus == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                handle500Error();
            } else if (docanTunnel.state == SSLState.CONNECT_DETECTED && httpStatus == HttpURLConnection.HTTP_OK) {
                //CONNECTに対する応答が受理されたとみなす
                docanTunnel.state = SSLState.CONNECT_ACCEPTED;
                Log.debug("SSL_STATE:CONNECT_ACCEPTED.(sslRequested=true)");
                docanTunnel.sslRequested = true;
            } else if (docanTunnel.state == SSLState.CONNECT_DETECTED) {
                //CONNECTが拒否された。SSLは待たず、次の要求を受け付ける
                docanTunnel.state = SSLState.INITIAL;
                Log.debug("SSL_STATE:INITIAL.(CONNECT refused)");
                return false;
            }
        }

        // Reached after a CONNECT is recorded, after one is accepted, and for responses in any
        // other state, such as INITIAL. In that last case the caller sleeps once for 100 ms, finds
        // no CONNECT state and goes on.
        return true;
    }

    /**
     * 要求のURLがホストを含まない場合、トンネルのホストを補完してプロトコル行を書き換える。
     * 
     * @param helper  ヘルパ
     * @throws HandleException  例外
     */
    private void complementProxyHeader(IHttpMessageHelper helper) throws HandleException {
        // Only requests are rewritten, and only when they use origin-form URLs that rely on the
        // host taken from an earlier CONNECT.
        if (!isRequestPipe) {
            return;
        }

        HttpMethod method = helper.getMethod();
        if (method == HttpMethod.CONNECT){
            //CONNECTメソッドには補完の必要はない
            return;
        }

        String url = helper.getRequestUrl();
        Log.debug("url:" + url);

        //httpから始まる場合は通常のプロキシ通信と判断し、補完しない。
        if (url.startsWith("http")) {
            return;
        }

        String host = docanTunnel.host;
        Log.debug("Host=" + host);

        //URL補完して書き戻す
        String newUrl = "https://" + host + url;
        Log.debug("new url:" + newUrl);
        //プロトコルヘッダ行を置き換える
        helper.setProtocolLine(method.name() + " " + newUrl + " HTTP/1.1");
    }

    /**
     * 各状態に応じた処理を行う。
     * 
     * @throws Throwable  例外
     */
    private void doExec() throws Throwable {
        // One message object serves every message this pipe relays; each WAIT_HEADER step sets the
        // newly read protocol header into it.
        IHttpMessage httpMsg = new HttpMessageDTO();

        // States cycle WAIT_HEADER, HEADER_DONE, WAIT_BODY, BODY_DONE and back; the loop condition
        // is re-tested after every single step.
        while (docanTunnel.isConnected() && !stopRequested) {

            switch (state) {
            case WAIT_HEADER:
                if (!docanTunnel.isConnected()) {
                    //すでに切断済み
                    Log.debug("socket closed.");
                    docanTunnel.setSocketClosed(true);
                    docanTunnel.setStopRequest();
                }

                try {
                    // Blocks until a header block is read. On a close or a timeout with no data,
                    // the tunnel is marked closed and asked to stop, and the state stays
                    // WAIT_HEADER. On a plain IOException, the next pass tries the read again.
                    String protocolHeader = HttpMessageMediator.getHeader(in);
                    httpMsg.setProtocolHeader(protocolHeader);
                    state = SocketState.HEADER_DONE;
                } catch (SocketClosedException e) {
                    //終端文字列がなく読み込みが終了した＝ソケットが閉じた
                    Log.debug("Socket closed.");
                    docanTunnel.setSocketClosed(true);
                    docanTunnel.setStopRequest();
                } catch (IOException e) {
                    //こういうエラーは出ないものとする
                    Log.debug("IOException on getHeader.", e);
                } catch (YetNoDataInBufferException e) {
                    Log.debug("Socket timeout at getHeader with no data. assume closed from peer.");
                    docanTunnel.setSocketClosed(true);
                    docanTunnel.setStopRequest();
                } catch (HandleException e) {
                    Log.debug("HandleException on getHeader.", e);
                    // Stops only this pipe's loop; the tunnel and the opposite pipe are not told.
                    stopRequested = true;
                }
                break;
            case HEADER_DONE:
                try {
                    // A handler failure is only logged, and the header is still forwarded in
                    // whatever form it has reached.
                    onHeaderComplete(httpMsg);
                } catch (HandleException e) {
                    Log.debug("HandleException on onHeaderComplete.", e);
                }

                try {
                    // checkSSLWait runs only if sending succeeded; a closed socket skips the
                    // CONNECT bookkeeping for this request.
                    sendHeader(httpMsg.getProtocolHeader() + "\r\n");

                    if (isRequestPipe) {
                        //要求側はヘッダ送信後にSSL確立待ちの要否を判定する
                        handleSslWait = checkSSLWait(httpMsg);
                    }
                } catch (SocketClosedException e) {
                    //ソケットが閉じたのでスレッドを完了する
                    Log.debug("Socket closed.");
                    docanTunnel.setSocketClosed(true);
                    docanTunnel.setStopRequest();
                } catch (HandleException e) {
                    Log.debug("HandleException.", e);
                }

                // The state advances even after a send failure; only the loop condition decides
                // whether the body step runs.
                state = SocketState.WAIT_BODY;
                break;
            case WAIT_BODY:
                try {
                    if (onBeforeBodyDownload(httpMsg)) {
                        //転送する
                        //ContentLengthをあらかじめ調べておく。
                        HttpMessageHelper helper = new HttpMessageHelper(httpMsg);
                        // A positive value limits the copy to that many bytes; any other value
                        // makes transferBody copy until the stream ends.
                        int contentLength = helper
                                .getContentLength();
                        try {
                            transferBody(contentLength);
                        } catch (SocketClosedException e) {
                            //転送途中で切断された場合など
                            Log.debug("Socket closed.");
                            // A close during the body marks the socket closed but does not request
                            // a stop, so BODY_DONE still runs for this message.
                            docanTunnel.setSocketClosed(true);
                        }
                    }
                } catch (SocketClosedException e) {
                    //ソケットが閉じたのでスレッドを完了する
                    Log.debug("Socket closed.");
                    docanTunnel.setSocketClosed(true);
                    docanTunnel.setStopRequest();
                } catch (HandleException e) {
                    Log.debug("HandleException on onBeforeBodyDownload.", e);
                }

                state = SocketState.BODY_DONE;
                break;
            case BODY_DONE:
                // The response pipe checks the SSL state only after the reply's body step, so the
                // 200 to a CONNECT has been fully forwarded before the wait begins.
                if (!isRequestPipe) {
                    try {
                        handleSslWait = checkSSLWait(httpMsg);
                    } catch (HandleException e) {
                        Log.debug("HandleException.", e);
                    }
                }

                if (handleSslWait) {
                    //SSLの確立を待つ
                    try {
                        Thread.sleep(100);
                        // While the tunnel is CONNECT_DETECTED or CONNECT_ACCEPTED, continue keeps
                        // the state at BODY_DONE and reads nothing, so resetStreams can replace
                        // the streams before the next header read. On the response pipe each pass
                        // reruns checkSSLWait, which keeps returning true in CONNECT_ACCEPTED.
                        if (this.docanTunnel.state == SSLState.CONNECT_DETECTED
                                || this.docanTunnel.state == SSLState.CONNECT_ACCEPTED) {
                            continue;
                        }
                        // An interrupt skips this reset, so the flag stays true and the next cycle
                        // waits again.
                        handleSslWait = false;
                    } catch (InterruptedException e) {
                        // 無視
                    }
                }

                try {
                    // For a response carrying Connection: close, this asks the tunnel to stop only
                    // after the body has been relayed.
                    onBodyDownloadCompleted(httpMsg);
                } catch (HandleException e) {
                    // ここの例外は対処しない。
                    Log.debug("HandleException on onBodyDownloadCompleted.", e);
                }

                state = SocketState.WAIT_HEADER;
                break;
            default:
                // 何もしない
                break;
            }
            
        }
    }

    /**
     * @throws HandleException 例外
     */
    private void handle500Error() throws HandleException {
        // Always throws SocketClosedException, so every caller treats an HTTP 500 as a peer that
        // has closed.
        Log.debug("HTTP 500 error comes. assume socket is now closed.");
        //切断されたとみなす
        throw new SocketClosedException();
        //ここで例外がはかれれば、例外の処理をして、自動的にdocanTunnelの状態管理が動いて終了になるはず。
    }

    /**
     * HEX文字列をbyte[]に変換する
     * 
     * @param hex    16進数文字列（"0f"とか。）
     * @return byte列
     */
    private byte[] hex2bin(String hex) {
        // Both null and odd-length input return null, which the caller stores as that IV.
        if (hex == null) {
            return null;
        }
        if (hex.length() % 2 != 0) {
            // 奇数文字の場合はエラーとしてnullを返す
            return null;
        }

        int len = hex.length() / 2;
        byte[] bin = new byte[len];

        for (int i = 0; i < len; i++) {
            // Each pair parses to 0–255, and the cast keeps the low 8 bits. Example: "0fa1" gives
            // {15, -95}, because 0xa1 is 161 and 161 - 256 = -95. A non-hex pair throws
            // NumberFormatException.
            bin[i] = (byte) Integer.parseInt(hex.substring(i * 2, (i + 1) * 2), 16);
        }

        return bin;
    }

    /**
     * Body受信を開始する前に呼び出されるメソッド。
     * 
     * @param httpMsg  HTTPメッセージ
     * @return true の場合は、Bodyを受信する
     * @throws HandleException  例外
     */
    private boolean onBeforeBodyDownload(IHttpMessage httpMsg) throws HandleException {
        Log.debug("onBeforeBodyDownload");
        if (httpMsg == null) {
            return false;
        }

        HttpMessageHelper helper = new HttpMessageHelper(httpMsg);
        boolean needContent = false;
        // Requests carry a body only for POST, PUT and PATCH; such a request without a
        // Content-Length is copied until its stream ends.
        if (isRequestPipe) {
            //クライアントからのリクエストの場合
            HttpMethod method = helper.getMethod();
            Log.debug("method=" + method.name());

            switch (method) {
            case GET:
            case HEAD:
            case TRACE:
            case CONNECT:
                //BODYは無いものとみなす
                needContent = false;
                break;
            case POST:
            case PUT:
            case PATCH:
                //BODYを転送する
                needContent = true;
                break;
            default:
                //仕方ないので転送しないようにする
                Log.debug("illegal method?! not read body.");
                needContent = false;
            }
        } else {
            //今ここではレスポンスを受信している
            int statusCode = helper.getStatus();
            Log.debug("status code = " + statusCode);

            if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                handle500Error();
            }

            //Content-Lengthが明示的に0以下の場合は受信しない。
            int contentLength = helper.getContentLength();
            Log.debug("ContentLength=" + contentLength);

            // A Content-Length header that is present but gives zero or less means no body. An
            // absent header means the body is read until the connection ends. Example:
            // "Content-Length: 0" skips the body, while a 200 with no header reads to end of
            // stream.
            if (contentLength <= 0) {
                //contentLengthが取得できなかった場合はBODYありとみなす
                //→コネクションが切れるまでBody受信をする
                String cl = helper.getHeader("Content-Length");
                if (cl != null) {
                    needContent = false;
                } else {
                    needContent = true;
                }

                //Content-Lengthなし条件１：statusCodeで判断（CONNECTへの200と、BODYを持たないステータス）
                if ((statusCode == HttpURLConnection.HTTP_OK && docanTunnel.state == SSLState.CONNECT_DETECTED)
                        || HttpMessageMediator.isNoMessageBodyStatusCode(statusCode)) {
                    needContent = false;
                }
            } else {
                //明示的に0バイトでないならBODYがあるものとみなす
                needContent = true;
            }

            //つづけてヘッダをいじる（Connection: closeを付加)
            if (statusCode >= 300 && statusCode < 400) {
                helper.setHeader("Connection", "close");
            }
        }

        if (handler != null) {
            // The handler can veto the body transfer but can never force one when needContent is
            // false.
            return handler.onBeforeBodyDownload() && needContent;
        } else {
            return needContent;
        }
    }

    /**
     * Bodyの受信をしたあとに呼び出される
     * 
     * @param httpMsg  HTTPメッセージ
     * @throws HandleException  例外
     */
    private void onBodyDownloadCompleted(IHttpMessage httpMsg) throws HandleException {
        Log.debug("onBodyDownloadCompleted");
        if (isRequestPipe) {
            //要求なら無視
            return;
        }
        if (httpMsg == null) {
            return;
        }

        HttpMessageHelper helper = new HttpMessageHelper(httpMsg);
        //Connection: close の場合はソケットをCLOSEするようにする
        String connectionHeader = helper.getHeader("Connection");
        if ("close".equalsIgnoreCase(connectionHeader)) {
            Log.debug("Connection: close. stop requested...");
            docanTunnel.setStopRequest();
        }
    }

    /**
     * ヘッダ受信したあとに呼び出される。
     * 
     * @param httpMsg  HTTPメッセージ
     * @throws HandleException 例外
     */
    private void onHeaderComplete(IHttpMessage httpMsg) throws HandleException {
        Log.debug("header complete.");

        // URL completion runs before the hook, so the handler sees the rewritten request line. Key
        // registration also runs first, so the session is updated even if the handler changes or
        // removes those headers.
        HttpMessageHelper helper = new HttpMessageHelper(httpMsg);

        //CONNECT以外についてはProxy対応のための補完をいれる（リクエストのみ有効）
        complementProxyHeader(helper);

        //暗号化キーパラメータを取得
        registerAESParams(helper);

        //ヘッダ操作フックの呼び出し。
        if (handler != null) {
            handler.onHeaderComplete(helper);
        }

        Log.trace("---after handler.onHeaderComplete---\n" + httpMsg.getProtocolHeader());
    }

    /**
     * アマシェサーバが復号鍵を返してきたら、それをセッションに登録する。
     * 
     * @param helper    ヘルパ
     */
    private void registerAESParams(IHttpMessageHelper helper) {
        if (isRequestPipe) {
            //リクエストの場合はサーバからの応答ではないので解析しない
            return;
        }

        // The key is the header's raw text encoded as UTF-8 bytes; unlike the IVs, it is not
        // hex-decoded.
        String keyValue = helper.getHeader("X-AMACHE-KEY");
        if (keyValue == null) {
            //X-AMACHE-KEY がない応答は無視
            return;
        }

        try {
            /*
             * IVxのHEX文字列をbyte列に変換
             */
            for (int i = 0; i < ISessionHandler.AES_IV_COUNT; i++) {
                String ivHex = helper.getHeader("X-AMACHE-IV" + i);
                byte[] iv = hex2bin(ivHex);
                //AESIVをセッションに保存
                MessageHandlerBaseImpl.getSession().setAESIV(i, iv);
            }

            /*
             * 鍵の取得
             */
            byte[] key = keyValue.getBytes("utf-8");

            //AESkeyをセッションに保存
            MessageHandlerBaseImpl.getSession().setAESKey(key);

        } catch (Exception e) {
            // Any failure, such as a non-hex IV, stops the loop partway through. IVs already
            // stored stay in the session, and the key is not stored.
            Log.fatal("Exception on getting AES key.", e);
        }
    }

    /**
     * ヘッダ送信。
     * 
     * @param header    HTTPヘッダ
     * @throws SocketClosedException    送信できなかった
     */
    private void sendHeader(String header) throws SocketClosedException {
        if (header == null) {
            return;
        }

        // Encodes with the platform default charset.
        byte[] bin = header.getBytes();
        Log.debug("send " + bin.length + " bytes.");

        try {
            out.write(bin);
        } catch (IOException e) {
            Log.error("error on sendBytes." , e);
            // Every write failure is reported as a closed socket, which the HEADER_DONE step turns
            // into a tunnel stop.
            throw new SocketClosedException();
        }
    }

    /**
     * Body部分の転送を行う。 Content-Lengthが正の場合はその長さだけ転送し、
     * そうでない場合はコネクションが切れるまで転送する。
     * 
     * @param contentLength 指定がある場合はセットする
     * 
     * @throws SocketClosedException    例外
     */
    private void transferBody(int contentLength) throws SocketClosedException {
        Log.debug("transfer body.(length=" + contentLength + ")");

        long totalLength = 0;
        // Example: with Content-Length 20000, the reads take up to 8192, 8192 and then 3616 bytes,
        // because reads are capped to the remaining count once it drops below the buffer size. The
        // count then reaches 0 and the loop ends without reading past the body.
        while (docanTunnel.isConnected()) {
            int len = 0;
            try {
                try {
                    if (contentLength > 0 && contentLength < buffer.length) {
                        len = in.read(buffer, 0, contentLength);
                    } else {
                        len = in.read(buffer);
                    }

                    Log.debug("(" + len + " bytes)");
                    // An unknown length stays non-positive, so only end of stream, a stop request
                    // or an error ends the copy.
                    if (contentLength > 0) {
                        contentLength -= len;
                    }
                } catch (SSLException e) {
                    String errMsg = e.getMessage();
                    if (errMsg.contains("Broken pipe")) {
                        //SSLSocketの切断検知
                        throw new SocketClosedException();
                    } else if (errMsg.contains("Connection reset")) {
                        //SSLSocketの切断検知
                        throw new SocketClosedException();
                    } else if (errMsg.contains("SSL_ERROR_WANT_")) {
                        //SSLの受信（Read）に定期的に発生する正常系のエラーらしい。読み直す
                        try {
                            // Waits 10 ms and retries the read, because this error counts as
                            // transient rather than a close.
                            Thread.sleep(10);
                        } catch (Exception eslp) {
                            //無視
                        }
                        continue;
                    } else {
                        //それ以外のSSL例外についてはとりあえず無視
                        Log.debug("Unexpected Excetpion. move forward.", e);
                    }
                } catch (SocketException e) {
                    String errMsg = e.getMessage();
                    //切断ならSocketClosedException をなげる
                    if (errMsg.contains("closed")) {
                        throw new SocketClosedException();
                    }
                }
                // End of stream (-1) ends the copy. So does a read that threw an ignored
                // exception, since len is still 0.
                if (len <= 0) {
                    //なにもなければネットワークループ処理をぬける
                    break;
                }

                totalLength += len;

                try {
                    out.write(buffer, 0, len);
                } catch (SSLException e) {
                    String errMsg = e.getMessage();
                    if (errMsg.contains("Broken pipe")) {
                        //SSLSocketの切断検知
                        throw new SocketClosedException();
                    } else if (errMsg.contains("Connection reset")) {
                        //SSLSocketの切断検知
                        throw new SocketClosedException();
                    } else if (errMsg.contains("SSL_ERROR_WANT_")) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception eslp) {
                            //無視
                        }
                    } else {
                        //それ以外のSSL例外については無視
                        Log.debug("Unexpected Excetpion. move forward.", e);
                    }
                } catch (SocketException e) {
                    String errMsg = e.getMessage();
                    //切断ならSocketClosedException をなげる
                    if (errMsg.contains("closed")) {
                        throw new SocketClosedException();
                    }
                }

                if (contentLength == 0) {
                    //もはや読み込むべきデータが無い状態
                    //無限ループにおちいるのを防止
                    break;
                }
            } catch (IOException e) {
                // Any other IOException is logged, and the loop continues while the tunnel is
                // connected.
                Log.error("Exception on Pipeline Loop.", e);
            }

            if (stopRequested) {
                Log.debug("stop requested.");
                break;
            }
        }
        Log.debug(totalLength + " bytes transfered.");
    }

    /**
     * Closes and drops both streams, ignoring failures; a second call does nothing because the
     * fields are then null.
     */
    public void close() {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                //無視
            }
            in = null;
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                //無視
            }
            out = null;
        }
    }

    /**
     * 入力ストリーム、出力ストリームを再設定する。 SocketPipeスレッドを継続しつつ、ストリームを途中で入れ替えるために使用する。
     * HTTPSへの昇格を実現する。
     * 
     * @param in    新入力ストリーム
     * @param out    新出力ストリーム
     */
    public void resetStreams(InputStream in, OutputStream out) {
        // Both current streams must be non-null, since their toString values are logged. The
        // fields are volatile, so the pipe thread uses the new streams on its next read or write.
        Log.debug("reset streams (" + this.in.toString() + "->" + in.toString() + ")/(" + this.out.toString() + "->"
                + out.toString());
        this.in = in;
        this.out = out;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // Catching Throwable ensures that any failure ends the thread with a log entry instead of
        // an uncaught error.
        try {
            doExec();
        } catch (Throwable e) {
            Log.fatal("unexpected Throwable at SocketPipe thread.", e);
        }

        Log.debug("exit socket-loop.");
    }

}
