/*
 * Points an Android WebView's network stack at a given proxy host and port by reaching into
 * non-public framework classes through reflection. setProxy keeps the first WebView it receives,
 * rejects API levels up to HONEYCOMB_MR2, and picks a strategy by SDK level. On ICS and JB it
 * walks from the WebView to its WebCore Java bridge and calls updateProxy with a ProxyProperties
 * object. On KitKat and later it sets JVM proxy system properties and delivers a made-up
 * proxy-change intent directly to the app's registered ProxyChangeListener receivers. The
 * strategies log the reflection exceptions they catch and return false; setProxy itself throws
 * only for the version check.
 */
package jp.co.mivarix.proxy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.os.Build;
import android.os.Parcelable;
import android.util.ArrayMap;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.log.Log;

/**
 * ISCアプリ用proxy設定クラス<br>
 *
 */
public class AmacheProxyHelper {

	/**
	 * 直接プロパティにアクセスできるようにする
	 * @param f
	 * @param target
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	private static Object getFieldValueSafely(Field f, Object target) throws IllegalArgumentException, IllegalAccessException {
		// The field's previous accessibility is restored after the read, so the Field object is
		// left as it was when the read succeeds.
		boolean oldAccessibleValue = f.isAccessible();
		f.setAccessible(true);
		Object result = f.get(target);
		f.setAccessible(oldAccessibleValue);
		return result;
	}

	/**
	 * 最初に渡されたWebView
	 */
	private static WebView viewCache = null;

	/**
	 * OSバージョンに合わせたproxy設定メソッドを振り分ける
	 * @param webView
	 * @param proxyHost
	 * @param proxyPort
	 * @return
	 */
	public static boolean setProxy(WebView webView, String proxyHost, int proxyPort) throws HandleException {
		// Only the first WebView is kept; later calls leave it unchanged.
		if (viewCache == null) {
			viewCache = webView;
		}

		// Changing the proxy requires reflection since the proxy changing API
		// of "android.net" is not officially available in 4.0 onwards. Hence
		// this hack.
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;

		// Versions at or below HONEYCOMB_MR2 are rejected with an exception. The remaining checks must stay in
		// ascending order, because each branch tests only its upper bound.
		if (currentapiVersion <= Build.VERSION_CODES.HONEYCOMB_MR2) {
			throw new HandleException("Android version lower than 4.0(ISC) not supported.");
		}

		// For example, SDK 16 fails the ICS check (at most 15) and passes the check for 18 or
		// below, so it takes the JB path; SDK 19 takes KitKat with ProxyProperties, and SDK 21
		// takes ProxyInfo.
		if (currentapiVersion <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			return setProxyICS(webView, proxyHost, proxyPort); 	// 4.0(ICS)
		} else if (currentapiVersion <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return setProxyJB(webView, proxyHost, proxyPort);	// JBの4.1 - 4.3
		} else if (currentapiVersion <= Build.VERSION_CODES.KITKAT_WATCH) {
			return setProxyKK(webView, proxyHost, proxyPort, "android.net.ProxyProperties");	// KKの4.4
		} else {
			return setProxyKK(webView, proxyHost, proxyPort, "android.net.ProxyInfo");		// 5.0以上
		}
	}

	/**
	 * 4.0(ICS)用のproxy設定メソッド
	 * @param webView
	 * @param proxyHost
	 * @param proxyPort
	 * @return
	 */
	private static boolean setProxyICS(WebView webView, String proxyHost, int proxyPort) {
		try {
			Log.debug("Setting proxy with 4.0 API.");

			Class<?> javaBridgeClass = Class.forName("android.webkit.JWebCoreJavaBridge");
			Class<?> webViewClass = Class.forName("android.webkit.WebView");
			Class<?> webViewCoreClass = Class.forName("android.webkit.WebViewCore");
			Class<?> browserFrameClass = Class.forName("android.webkit.BrowserFrame");
			Class<?> proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
			Constructor<?> proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(String.class, int.class, String.class);
			Method proxyUpdater = javaBridgeClass.getDeclaredMethod("updateProxy", proxyPropertiesClass);
			// On ICS the chain runs WebView.mWebViewCore, then WebViewCore.mBrowserFrame, then
			// BrowserFrame.sJavaBridge.
			Field webViewCoreField = webViewClass.getDeclaredField("mWebViewCore");

			Field browserFrameField = webViewCoreClass.getDeclaredField("mBrowserFrame");

			Field javaBridgeField = browserFrameClass.getDeclaredField("sJavaBridge");

			Object webViewCore = getFieldValueSafely(webViewCoreField, webView);
			Object browserFrame = getFieldValueSafely(browserFrameField, webViewCore);
			// sJavaBridge is read through Field.get with browserFrame as the target.
			Object javaBridge = getFieldValueSafely(javaBridgeField, browserFrame);

			// The third constructor argument is left null.
			Object proxyProperties = proxyPropertiesConstructor.newInstance(proxyHost, proxyPort, null);
			proxyUpdater.invoke(javaBridge, proxyProperties);

			Log.debug("Setting proxy with 4.0 API successful!");
		} catch (Exception e) {
			// Any reflective failure, including a missing class or field on this OS build, is
			// reported as false rather than thrown.
			Log.error("error on setting proxy", e);
			return false;
		}

		return true;
	}

	/**
	 * JB用のproxy設定メソッド(4.1以上で動く事を期待)
	 * @param webView
	 * @param proxyHost
	 * @param proxyPort
	 * @return
	 */
	private static boolean setProxyJB(WebView webView, String proxyHost, int proxyPort) {
		Log.debug("Setting proxy with 4.1 - 4.3 API.");

		try
		{
			Class<?> webViewClass = Class.forName("android.webkit.WebView");
			// On JB, mWebViewCore is read from the WebViewClassic that fromWebView returns for the
			// given WebView.
			final Class<?> webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
			Class<?> webViewCoreClass = Class.forName("android.webkit.WebViewCore");
			Class<?> browserFrameClass = Class.forName("android.webkit.BrowserFrame");
			Class<?> javaBridgeClass = Class.forName("android.webkit.JWebCoreJavaBridge");
			Class<?> proxyPropertiesClass = Class.forName("android.net.ProxyProperties");

			Constructor<?> proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(String.class, int.class, String.class);
			Method proxyUpdater = javaBridgeClass.getDeclaredMethod("updateProxy", proxyPropertiesClass);

			Method fromWebView = webViewClassicClass.getDeclaredMethod("fromWebView", webViewClass);
			// The target is null because fromWebView is invoked as a static method.
			Object webViewClassic = fromWebView.invoke(null, webView);

			Field webViewCoreField = webViewClassicClass.getDeclaredField("mWebViewCore");
			Object webViewCore = getFieldValueSafely(webViewCoreField, webViewClassic);

			Field browserFrameField = webViewCoreClass.getDeclaredField("mBrowserFrame");
			Object browserFrame = getFieldValueSafely(browserFrameField, webViewCore);

			Field javaBridgeField = browserFrameClass.getDeclaredField("sJavaBridge");
			Object javaBridge = getFieldValueSafely(javaBridgeField, browserFrame);

			Object proxyProperties = proxyPropertiesConstructor.newInstance(proxyHost, proxyPort, null);

			proxyUpdater.invoke(javaBridge, proxyProperties);
		} catch (Exception ex) {
			Log.error("Setting proxy with >= 4.1 API failed with error: ", ex);
			return false;
		}

		Log.debug("Setting proxy with 4.1 - 4.3 API successful!");
		return true;
	}

	/**
	 * KK用のproxy設定メソッド(4.4以上で動く事を期待)
	 * @param webView
	 * @param proxyHost
	 * @param proxyPort
	 * @param proxyPropertyClz
	 * @return
	 */
	@SuppressLint("NewApi")
	private static boolean setProxyKK(WebView webView, String proxyHost, int proxyPort, String proxyPropertyClz) {
		Log.debug("Setting proxy with >= 4.4 API.");

		// The application context is both the object that holds mLoadedApk and the context handed
		// to each receiver's onReceive.
		Context appContext = webView.getContext().getApplicationContext();

		// These JVM-wide properties are set before any reflection, so they stay in place even when
		// the method later returns false.
		System.setProperty("http.proxyHost", proxyHost);
		System.setProperty("http.proxyPort", proxyPort + "");
		System.setProperty("https.proxyHost", proxyHost);
		System.setProperty("https.proxyPort", proxyPort + "");
		try {
			Class<?> applicationCls = Class.forName("android.app.Application");
			Field loadedApkField = applicationCls.getField("mLoadedApk");
			loadedApkField.setAccessible(true);
			Object loadedApk = loadedApkField.get(appContext);
			Class<?> loadedApkCls = Class.forName("android.app.LoadedApk");
			// mReceivers is cast to an ArrayMap whose values are themselves ArrayMaps; the outer
			// loop walks those values, and the inner loop walks each inner map's keys as receiver
			// objects.
			Field receiversField = loadedApkCls.getDeclaredField("mReceivers");
			receiversField.setAccessible(true);
			@SuppressWarnings("rawtypes")
			ArrayMap receivers = (ArrayMap)receiversField.get(loadedApk);

			@SuppressWarnings("rawtypes")
			Iterator iter = receivers.values().iterator();
			while (iter.hasNext()) {
				@SuppressWarnings("rawtypes")
				ArrayMap receiverMap = (ArrayMap)iter.next();

				@SuppressWarnings("rawtypes")
				Set keys = receiverMap.keySet();
				@SuppressWarnings("rawtypes")
				Iterator iter2 = keys.iterator();
				while (iter2.hasNext()) {
					Object key = iter2.next();
					Class<?> receiverClass = key.getClass();
					// Matching is by name substring, so any receiver class whose name contains
					// ProxyChangeListener is invoked, and a map with no match leaves the loop
					// doing nothing.
					if (receiverClass.getName().contains("ProxyChangeListener")) {
						Method onReceiveMethod = receiverClass.getDeclaredMethod("onReceive", Context.class, Intent.class);
						// The intent carries PROXY_CHANGE_ACTION, plus the proxy object under the
						// "proxy" extra, which putExtra needs cast to Parcelable.
						Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);

						Class<?> proxyPropCls = Class.forName(proxyPropertyClz);
						Constructor<?> proxyPropertiesConstructor = proxyPropCls.getConstructor(String.class, int.class, String.class);
						// Made accessible so the constructor can still be used if it is not
						// public.
						proxyPropertiesConstructor.setAccessible(true);
						Object proxyProperties = proxyPropertiesConstructor.newInstance(proxyHost, proxyPort, null);
						intent.putExtra("proxy", (Parcelable)proxyProperties);
						// onReceive runs directly on the receiver object, synchronously on the
						// calling thread, rather than through a broadcast.
						onReceiveMethod.invoke(key, appContext, intent);
					}
				}
			}
			// Returns true even if no ProxyChangeListener receiver was found.
			Log.debug("Setting proxy with >= 4.4 API successful!");
			return true;
		} catch (ClassNotFoundException e) {
			Log.debug("exception on setting proxy with >= 4.4", e);
		} catch (NoSuchFieldException e) {
			Log.debug("exception on setting proxy with >= 4.4", e);
		} catch (IllegalAccessException e) {
			Log.debug("exception on setting proxy with >= 4.4", e);
		} catch (IllegalArgumentException e) {
			Log.debug("exception on setting proxy with >= 4.4", e);
		} catch (NoSuchMethodException e) {
			Log.debug("exception on setting proxy with >= 4.4", e);
		} catch (InvocationTargetException e) {
			Log.debug("exception on setting proxy with >= 4.4", e);
		} catch (InstantiationException e) {
			Log.debug("exception on setting proxy with >= 4.4", e);
		}

		return false;
	}

}
