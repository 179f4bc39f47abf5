/*
 * Points a WebView's HTTP proxy at a host and port by reaching into hidden Android framework
 * internals through reflection, with a different route for each range of API levels. setProxy
 * picks the route from Build.VERSION.SDK_INT; each route reports success as a boolean and logs
 * failures under LOG_TAG. getFieldValueSafely is the shared helper the routes use to read private
 * fields along chains of framework objects. The route for the newest levels also sets JVM-wide
 * proxy system properties. It then hands a synthetic PROXY_CHANGE intent straight to each
 * registered receiver whose class name contains ProxyChangeListener.
 */
package jp.co.branotec.c1Browser.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.WebView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpHost;

public class ProxyUtil {
	/**
	 * Tag shared by every log call in this class, so all proxy messages can be filtered together.
	 */
	private static final String LOG_TAG = "proxy_setting";
	
	/**
	 * Reads a field even when it is private by enabling access for the read and then putting back
	 * the flag it had before, so the Field object is left as it was found on a normal return.
	 */
	private static Object getFieldValueSafely(Field field, Object obj) 
	throws IllegalArgumentException, IllegalAccessException {
		boolean oldAccessibleValue = field.isAccessible();
		field.setAccessible(true);
		Object result = field.get(obj);
		field.setAccessible(oldAccessibleValue);
		return result;
	}

	/**
	 * Dispatch by API level: 13 and below (3.2) use the Network/RequestQueue route, 14–15 the
	 * WebView.mWebViewCore chain, 16–18 the WebViewClassic chain, and 19 and above the receiver
	 * route. For example, SDK_INT 17 goes to setProxyJBPlus. The last route is given
	 * "android.app.Application" as the class whose mLoadedApk field is read.
	 */
	public static boolean setProxy(WebView webview, String host, int port) {
	    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
	        return setProxyUpToHC(webview, host, port);
	    } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
	        return setProxyICS(webview, host, port);
	    } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
	        return setProxyJBPlus(webview, host, port);
	    } else {
	        return setProxyKK(webview, host, port,"android.app.Application");
	    }
	}
	
	
	
	@SuppressWarnings("rawtypes")
	private static boolean setProxyUpToHC(WebView webview, String host, int port) {
		Log.d(LOG_TAG, "Setting proxy with <= 3.2 API.");
		// Built before any lookup; this object is what ends up stored in the RequestQueue's
		// mProxyHost field.
		HttpHost proxy = new HttpHost(host, port);
		// Getting network
		Class netClass;
		Object network;
		try {
			// Network is a per-process object reached through its static getInstance(Context).
			// Because the method is static, invoke ignores its first argument, so passing netClass
			// as the target is harmless.
			netClass = Class.forName("android.webkit.Network");
			if (netClass == null) return false;
			Method getInstanceMethod = netClass.getMethod("getInstance", Context.class);
			if (getInstanceMethod == null) {
				Log.e(LOG_TAG, "failed to get getInstance method");
			}
			network = getInstanceMethod.invoke(netClass, webview.getContext());
		} catch (Exception e) {
			Log.e(LOG_TAG, "error getting network: " + e);
			return false;
		}
		if (network==null) {
			Log.e(LOG_TAG, "error getting network: network is null");
			return false;
		}
		// Getting request queue
		Object requestQueue;
		try {
			// The proxy host lives on the RequestQueue held in Network's private mRequestQueue,
			// not on Network itself.
			Field requestQueueField = netClass.getDeclaredField("mRequestQueue");
			requestQueue = getFieldValueSafely(requestQueueField, network);
		} catch (Exception e) {
			Log.e(LOG_TAG, "error getting field value");
			return false;
		}
		if (requestQueue==null) {
			Log.e(LOG_TAG, "Request queue is null");
			return false;
		}
		// Setting proxy
		Field proxyHostField;
		try {
			Class rqClass = Class.forName("android.net.http.RequestQueue");
			proxyHostField = rqClass.getDeclaredField("mProxyHost");
		} catch (Exception e) {
			Log.e(LOG_TAG, "error getting proxy host field");
			return false;
		}
		
		// The previous accessibility is saved so the finally block can restore it whether or not
		// the assignment succeeds.
		boolean temp = proxyHostField.isAccessible();
		try {
			proxyHostField.setAccessible(true);
			proxyHostField.set(requestQueue, proxy);
		} catch (Exception e) {
			Log.e(LOG_TAG, "error setting proxy host");
		} finally {
			proxyHostField.setAccessible(temp);
		}
		
		Log.d(LOG_TAG, "Setting proxy with <= 3.2 API successful!");
		return true;
	}
		
	@SuppressWarnings("rawtypes")
	private static boolean setProxyICS(WebView webview, String proxyHost, int proxyPort) {
		try{
			Log.d(LOG_TAG, "Setting proxy with 4.0 API.");
			
			// The proxy is applied through a chain of private fields: WebView.mWebViewCore, then
			// WebViewCore.mBrowserFrame, then BrowserFrame.sJavaBridge. That bridge's
			// updateProxy(ProxyProperties) is the call that takes the new setting.
			Class pcClass = Class.forName("android.webkit.JWebCoreJavaBridge");
			Class ppClass = Class.forName("android.net.ProxyProperties");
			Class wvClass = Class.forName("android.webkit.WebView");
			Class wvcClass = Class.forName("android.webkit.WebViewCore");
			Class bfClass = Class.forName("android.webkit.BrowserFrame");
			
			Method updateProxyInstance = pcClass.getDeclaredMethod("updateProxy", ppClass);

		    Field webViewCoreField = wvClass.getDeclaredField("mWebViewCore");
		    Field browserFrameField = wvcClass.getDeclaredField("mBrowserFrame");
		    Field sJavaBridgeField = bfClass.getDeclaredField("sJavaBridge");

		    Object webViewCoreInstance = getFieldValueSafely(webViewCoreField, webview);
		    Object browserFrameInstance = getFieldValueSafely(browserFrameField, webViewCoreInstance);
		    Object sJavaBridgeInstance = getFieldValueSafely(sJavaBridgeField, browserFrameInstance);
		    
		    // ProxyProperties is built with its (String, int, String) constructor, with null as
		    // the third argument.
		    Constructor greReceiverConstructor = ppClass.getConstructor(String.class, int.class, String.class);
		    Object ppInstance = greReceiverConstructor.newInstance(proxyHost, proxyPort, null);
		    
		    	
		    updateProxyInstance.invoke(sJavaBridgeInstance, ppInstance);
		}
		catch (Exception e) {
			// Every reflective failure ends here and yields false, including a class or field that
			// does not exist on the running build.
			Log.e(LOG_TAG, "failed to set HTTP proxy: " + e);
			return false;
		}
		Log.d(LOG_TAG, "Setting proxy with 4.0 API successful!");
		return true;
	}

	@SuppressWarnings("rawtypes")
	private static boolean setProxyJBPlus(WebView webview, String proxyHost, int proxyPort) {
	    Log.d(LOG_TAG, "Setting proxy with >= 4.1 API.");

	    try {
	        // On these levels the chain starts from WebViewClassic instead of WebView. Its static
	        // fromWebView (invoked with a null target) returns the object that owns mWebViewCore;
	        // after that the chain matches setProxyICS.
	        Class wvcClass = Class.forName("android.webkit.WebViewClassic");
	        Class wvClass = Class.forName("android.webkit.WebView");
	        Class pcClass = Class.forName("android.webkit.JWebCoreJavaBridge");
	        Class ppClass = Class.forName("android.net.ProxyProperties");

	        // Get the WebViewClassic behind the WebView instance:
	        Method fromWebViewMethod = wvcClass.getDeclaredMethod("fromWebView", wvClass);
	        Object webViewClassic = fromWebViewMethod.invoke(null, webview);

	        Field webViewCoreField = wvcClass.getDeclaredField("mWebViewCore");
	        Object mWebViewCoreInstance = getFieldValueSafely(webViewCoreField, webViewClassic);

	        Class wvccClass = Class.forName("android.webkit.WebViewCore");
	        Class bfClass = Class.forName("android.webkit.BrowserFrame");
	        Field browserFrameField = wvccClass.getDeclaredField("mBrowserFrame");
	        Object mBrowserFrameInstance = getFieldValueSafely(browserFrameField, mWebViewCoreInstance);

	        Field sJavaBridgeField = bfClass.getDeclaredField("sJavaBridge");
	        Object sJavaBridgeInstance = getFieldValueSafely(sJavaBridgeField, mBrowserFrameInstance);

	        // Create ProxyProperties instance
	        Constructor ppConstructor = ppClass.getConstructor(String.class, int.class, String.class);
	        Object proxyPropertiesInstance = ppConstructor.newInstance(proxyHost, proxyPort, null);

	        Method updateProxyInstance = pcClass.getDeclaredMethod("updateProxy", ppClass);
	        updateProxyInstance.invoke(sJavaBridgeInstance, proxyPropertiesInstance);
	    } catch (Exception e) {
	        Log.e(LOG_TAG, "Setting proxy with >= 4.1 API failed with error: " + e.getMessage());
	        return false;
	    }

	    Log.d(LOG_TAG, "Setting proxy with >= 4.1 API successful!");
	    return true;
	}

	@SuppressWarnings("rawtypes")
    private static boolean setProxyKK(WebView webview, String host, int port, String applicationClassname) {
		Log.d(LOG_TAG, "Setting proxy with >= 4.4 API.");
		// The application context is both the object mLoadedApk is read from and the context
		// handed to each receiver's onReceive.
		Context appContext = webview.getContext().getApplicationContext();
		Object loadedApk;

		// These properties are set before, and independently of, the reflective step, so they stay
		// in force even when that step fails. They are process-wide, so any HTTP client in the
		// process that honours them is affected. The port is turned into text, for example 8080
		// becomes "8080".
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", port + "");
		System.setProperty("https.proxyHost", host);
		System.setProperty("https.proxyPort", port + "");
		
	    try {
	    	Class applicationClass = Class.forName(applicationClassname);
	        // getField looks up a public field, searching superclasses as well, on the class named
	        // by applicationClassname.
	        Field loadedApkField = applicationClass.getField("mLoadedApk");
	        loadedApkField.setAccessible(true);
	        loadedApk = loadedApkField.get(appContext);

	        Class loadedApkClass = Class.forName("android.app.LoadedApk");
	        // mReceivers is treated as a map whose values are themselves maps; only the keys of
	        // those inner maps, the receiver objects, are used below.
	        Field receiversField = loadedApkClass.getDeclaredField("mReceivers");
	        receiversField.setAccessible(true);
	        
	        // Deliver a proxy change broadcast directly to every registered ProxyChangeListener
	        Iterator receiverMaps = ((Map) receiversField.get(loadedApk)).values().iterator();
	        while (receiverMaps.hasNext())
	        {
	        	for(Object key: ((Map) receiverMaps.next()).keySet())
	        	{
	        		Class receiverClass = key.getClass();
	        		// Receivers are matched by a substring of their runtime class name, so any
	        		// class whose name contains this text is called.
	        		if(receiverClass.getName().contains("ProxyChangeListener"))
	        		{
	        			Method onReceiveMethod = receiverClass.getDeclaredMethod("onReceive", Context.class, Intent.class);
	        			// A fresh Intent and ProxyProperties are built for each matching receiver,
	        			// carrying the proxy under the extra key "proxy".
	        			Intent intent = new Intent("android.intent.action.PROXY_CHANGE");

	        			final String CLASS_NAME = "android.net.ProxyProperties";
	        			Class cls = Class.forName(CLASS_NAME);
	        			Constructor constructor = cls.getConstructor(new Class[] {String.class, int.class, String.class});
	        			constructor.setAccessible(true);
	        			Object proxyProperties = constructor.newInstance(host, port, null);
	        			// The cast selects the Parcelable overload of putExtra; it throws
	        			// ClassCastException if the object is not Parcelable.
	        			intent.putExtra("proxy", (Parcelable) proxyProperties);

	        			// onReceive is called directly on the current thread rather than through a
	        			// system broadcast, so only receivers registered in this process are
	        			// reached.
	        			onReceiveMethod.invoke(key, appContext, intent);
	        		} 
	        	}
	        }
	        			
	        // Success is reported once the walk finishes, whether or not any receiver matched.
	        Log.d(LOG_TAG, "Setting proxy with >= 4.4 API successful!");
		    return true;	

	    } catch (ClassNotFoundException cnfe) {
	    	// Each catch renders the stack trace into a string and logs it at verbose level, then
	    	// falls through to return false. Unchecked exceptions other than
	    	// IllegalArgumentException, such as ClassCastException or NullPointerException, are
	    	// not caught and reach the caller.
	    	StringWriter sw = new StringWriter();
	    	PrintWriter pw = new PrintWriter(sw);
	    	cnfe.printStackTrace(pw);
	    	String sStackTrace = sw.toString(); // stack trace as a string
	    	
	        Log.v(LOG_TAG, cnfe.getMessage());
	        Log.v(LOG_TAG, sStackTrace);
	    } catch (NoSuchFieldException nsfe) {
	    	StringWriter sw = new StringWriter();
	    	PrintWriter pw = new PrintWriter(sw);
	    	nsfe.printStackTrace(pw);
	    	String sStackTrace = sw.toString(); // stack trace as a string
	    	
	        Log.v(LOG_TAG, nsfe.getMessage());
	        Log.v(LOG_TAG, sStackTrace);
	    } catch (IllegalAccessException iae) {
	    	StringWriter sw = new StringWriter();
	    	PrintWriter pw = new PrintWriter(sw);
	    	iae.printStackTrace(pw);
	    	String sStackTrace = sw.toString(); // stack trace as a string
	    	
	        Log.v(LOG_TAG, iae.getMessage());
	        Log.v(LOG_TAG, sStackTrace);
	    } catch (IllegalArgumentException iae) {
	    	StringWriter sw = new StringWriter();
	    	PrintWriter pw = new PrintWriter(sw);
	    	iae.printStackTrace(pw);
	    	String sStackTrace = sw.toString(); // stack trace as a string
	    	
	        Log.v(LOG_TAG, iae.getMessage());
	        Log.v(LOG_TAG, sStackTrace);
	    } catch(NoSuchMethodException nsme)
	    {
	    	StringWriter sw = new StringWriter();
	    	PrintWriter pw = new PrintWriter(sw);
	    	nsme.printStackTrace(pw);
	    	String sStackTrace = sw.toString(); // stack trace as a string
	    	
	        Log.v(LOG_TAG, nsme.getMessage());
	        Log.v(LOG_TAG, sStackTrace);
	    } catch(InvocationTargetException ite)
	    {
	    	StringWriter sw = new StringWriter();
	    	PrintWriter pw = new PrintWriter(sw);
	    	ite.printStackTrace(pw);
	    	String sStackTrace = sw.toString(); // stack trace as a string
	    	
	        Log.v(LOG_TAG, ite.getMessage());
	        Log.v(LOG_TAG, sStackTrace);
	    } catch(InstantiationException ie)
	    {
	    	StringWriter sw = new StringWriter();
	    	PrintWriter pw = new PrintWriter(sw);
	    	ie.printStackTrace(pw);
	    	String sStackTrace = sw.toString(); // stack trace as a string
	    	
	        Log.v(LOG_TAG, ie.getMessage());
	        Log.v(LOG_TAG, sStackTrace);
	    }
	    // Reached only after one of the catch blocks above.
	    return false;
	    
	}
	
	

}
