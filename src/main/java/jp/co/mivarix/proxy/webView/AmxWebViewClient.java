/*
 * WebView client that logs most callbacks before deferring to the default behaviour, and answers
 * HTTP authentication challenges itself. On a challenge it asks a subclass for credentials through
 * setAmacheCredentials. It then checks that the session from AmacheSessionHelper has a code, a key
 * and an IV. If all are present, it replies with the session code as the user name and a
 * time-stamped encrypted token from buildDirectConnectPassword as the password. handlerProceeded
 * records whether the latest challenge was answered.
 */
package jp.co.mivarix.proxy.webView;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.log.Log;
import jp.co.mivarix.proxy.pipeline.ISessionHandler;
import jp.co.mivarix.proxy.security.encrypt.EncryptManagerFactory;
import jp.co.mivarix.proxy.security.encrypt.IEncryptManager;

public class AmxWebViewClient extends WebViewClient {
	/**
	 * True only after the latest auth challenge was answered; it is reset at the start of each
	 * challenge and on an SSL error.
	 */
	protected boolean handlerProceeded = false;
    protected String amache_id = null;
    protected String amache_pass = null;

	public AmxWebViewClient()
	{
	}
	
	// サブクラスで amache_id / amache_pass を設定する。
	protected void setAmacheCredentials(){
	}
	
	/**
	 * Builds realm + slot + "|" + Base64 ciphertext of "time|id|pass". For example, at
	 * 14:05:37.123 the time is 140537123 and the slot is 37/6 = 6. The IV then comes from session
	 * slot 6, and a realm R gives R6|<Base64>. Time and slot come from one Calendar reading, so
	 * they always agree.
	 */
	public static String buildDirectConnectPassword(ISessionHandler session, String realm, String amache_id, String amache_pass)
    throws HandleException
    {
		Calendar cal = Calendar.getInstance();
        
        Date dt = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmssSSS", Locale.ENGLISH);
        String ts = sdf.format(dt);
        
        // Seconds 0 to 59 divided by 6 give ten slots, numbered 0 to 9, each six seconds wide.
        int slotNo = cal.get(Calendar.SECOND) / 6;
        byte[] key = session.getAESKey();
        byte[] iv = session.getAESIV(slotNo);

        StringBuilder sb = new StringBuilder();
        sb.append(ts).append('|').append(amache_id).append('|').append(amache_pass);
        String pwd = sb.toString();

        String passwordEncrypted = encrypt(key, iv, pwd);

        String token = realm + slotNo + "|" + passwordEncrypted; 
        Log.debug("DirectConnectPassword built.");

        return token;
    }
	
	/**
	 * Synchronized and static, so all callers share the class lock and encrypt one at a time.
	 */
	protected synchronized static String encrypt(byte[] key, byte[] iv, String target)
            throws HandleException
    {
		IEncryptManager man = EncryptManagerFactory.getInstance(EncryptManagerFactory.ALGORITHM.ALGORITHM_AES_128);
		man.setParameter(IEncryptManager.ParamType.PARAM_KEY, key);
		man.setParameter(IEncryptManager.ParamType.PARAM_IV, iv);
		try {
			byte[] plain = target.getBytes("UTF-8");
			byte[] ret = man.encrypt(plain);
			// Base64.DEFAULT wraps lines at 76 characters and ends with a newline, and the text is
			// returned as is.
			return new String(Base64.encode(ret, Base64.DEFAULT));
		} catch (UnsupportedEncodingException e) {
			Log.debug("UnsupportedEncodingException.");
			// An encoding failure is rethrown as HandleException, which onReceivedHttpAuthRequest
			// logs.
			throw new HandleException(e);
		}
    }
	
@Override
public boolean shouldOverrideUrlLoading(WebView view, String url) {
	Log.debug("shouldOverrideUrlLoading:url="+url);
	return super.shouldOverrideUrlLoading(view, url);
}

@Override
public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
	Log.debug("shouldOverrideKeyEvent.");
	return super.shouldOverrideKeyEvent(view, event);
}

@Override
public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
	Log.debug("onUnhandledKeyEvent.");
	super.onUnhandledKeyEvent(view, event);
}

@Override
public void onLoadResource(WebView view, String url) {
	Log.debug("onLoadResource:url="+url);
	super.onLoadResource(view, url);
}

@Override
public void onPageStarted(WebView view, String url, Bitmap favicon) {
	Log.debug("onPageStarted:url="+url);
	super.onPageStarted(view, url, favicon);
}

@Override
public void onPageFinished(WebView view, String url) {
	Log.debug("onPageFinished:url="+url);
	super.onPageFinished(view, url);
}

@Override
public void onFormResubmission(WebView view, Message dontResend,
		Message resend) {
	Log.debug("onFormResubmission.");
	super.onFormResubmission(view, dontResend, resend);
}

@Override
public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
		String host, String realm) {
	Log.debug("AmxWebViewClient.onReceivedHttpAuthRequest: host:" + host + ",realm:" + realm);
	this.handlerProceeded = false;

	// The subclass hook runs before the checks, so credentials can differ per challenge.
	this.setAmacheCredentials();
	
	// Each early return leaves the challenge unanswered and handlerProceeded false.
	if (amache_id == null) return;
	if (amache_pass == null) return;
	if (amache_id.length() == 0) return;
	
	ISessionHandler session = AmacheSessionHelper.getSession();
	if ( session == null ) return;
	
	Log.debug("x-amache-code:"+session.getAmacheCode());
	if ( session.getAmacheCode() == null ) return;
	
	if ( session.getAESKey() == null ) return;
	// Checked with slot 0, before buildDirectConnectPassword picks the slot for the current
	// second.
	if ( session.getAESIV(0) == null ) return;
	
	try {
		String pwd = buildDirectConnectPassword(session, realm, amache_id, amache_pass);
		// The session code is sent as the user name and the built token as the password.
		handler.proceed( session.getAmacheCode(), pwd);
		
		this.handlerProceeded = true;
    
	} catch (HandleException ex) {
		Log.error("error on encrypting password.", ex);
	}
}
	
@Override
public void onReceivedLoginRequest(WebView view, String realm, String account,
		String args) {
	Log.debug("onReceivedLoginRequest:realm="+realm+",account="+account+",args="+args);
	super.onReceivedLoginRequest(view, realm, account, args);
}

@Override
public void onReceivedError(WebView view, int errorCode, String description,
		String failingUrl) {
	Log.debug("onReceivedError:errorCode="+errorCode+",description"+description+",failingUrl="+failingUrl);
	super.onReceivedError(view, errorCode, description, failingUrl);
}

@Override
public void onReceivedSslError(WebView view, SslErrorHandler handler,
		SslError error) {
	// Unlike the other callbacks, this one does not call super and neither proceeds nor cancels
	// the handler; it only resets the flag.
	Log.debug("AmxWebViewClient.onReceivedSslError: SSL error occured.");
	this.handlerProceeded = false;
}

@Override
public void onScaleChanged(WebView view, float oldScale, float newScale) {
	Log.debug("onScaleChanged.");
	super.onScaleChanged(view, oldScale, newScale);
}

@Override
public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	Log.debug("shouldInterceptRequest:url="+url);
	return super.shouldInterceptRequest(view, url);
}

}
