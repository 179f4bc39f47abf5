/*
 * Routes a WebView's HTTP traffic through a proxy and runs a local listener that serves as that
 * proxy. setProxy picks a path by Android API level and injects the host and port into hidden
 * WebView or app internals through reflection. startUp opens the bundled keystore and runs a
 * ServerSocketListner on one background thread, handing it the handler list built by
 * registerHandler. All state is static and shared: the handler slots, the current mode, the first
 * WebView given to setProxy and the running listener. switchMode to direct mode reuses that cached
 * WebView, so it only has an effect after setProxy has run once.
 */
package jp.co.mivarix.proxy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Parcelable;
import android.util.ArrayMap;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.log.Log;
import jp.co.mivarix.proxy.pipeline.IMessageHandler;
import jp.co.mivarix.proxy.socket.ServerSocketListner;
import jp.co.mivarix.proxy.thread.ServerThread;

@Deprecated
public class AmxProxy {
    
    /**
     * A constant's ordinal is its slot in handlers, so REQUEST_HANDLER is index 0 and
     * RESPONSE_HANDLER is index 1.
     */
    public enum HANDLER {
        REQUEST_HANDLER, RESPONSE_HANDLER
    }
    /**
     * AMACHE_AUTH_MODE is the starting mode; in AMACHE_DIRECT_MODE startUp does nothing, and
     * switchMode may re-point the cached WebView.
     */
    public enum MODE {
    	AMACHE_AUTH_MODE,AMACHE_DIRECT_MODE,
    }

    /**
     * The constructor argument only sets capacity, so the list starts empty until
     * fillHandlersWithNull adds one null slot per HANDLER constant; slots never registered stay
     * null.
     */
    private static final ArrayList<IMessageHandler> handlers = new ArrayList<IMessageHandler>(HANDLER.values().length);
    private static MODE currentMode = MODE.AMACHE_AUTH_MODE;

    /**
     * Holds the first WebView passed to setProxy and is never replaced afterwards; switchProxy
     * reuses it.
     */
    private static WebView viewCache = null;

    /**
     * Boolean.getBoolean reads a JVM system property and is true only when its value equals
     * "true", ignoring case; an unset property gives false.
     */
    private static boolean checkSetting(String propName) {
    	return Boolean.getBoolean(propName);
    }

    private static void fillHandlersWithNull() {
        for (int i = 0; i < HANDLER.values().length; i++) {
            handlers.add(null);
        }
    }
    
    /**
     * Turns access on just for the read and then puts back the previous accessible flag; static
     * fields such as sJavaBridge ignore classInstance.
     */
    private static Object getFieldValueSafely(Field field, Object classInstance) throws IllegalArgumentException, IllegalAccessException {
        boolean oldAccessibleValue = field.isAccessible();
        field.setAccessible(true);
        Object result = field.get(classInstance);
        field.setAccessible(oldAccessibleValue);
        return result;
    }

    private static ServerSocketListner listner;

    /**
     * The address is stored in ServerThread, and switchProxy later reads it back as the proxy
     * host.
     */
    public static void registerDocanAddress(String addr) {
        ServerThread.setDocanAddress(addr);
    }

    public static void registerDocanAddress(String host, int port) {
        ServerThread.setDocanAddress(host);
        ServerThread.setDocanPort(port);
    }

    /**
     * The first call creates every slot, so registering RESPONSE_HANDLER first gives [null,
     * handler]; registering the same name again replaces the earlier handler.
     */
    public static void registerHandler(HANDLER name, IMessageHandler handler) {
        if (handlers.isEmpty()) {
            fillHandlersWithNull();
        }
        handlers.set(name.ordinal(), handler);
    }

    public static boolean setProxy(WebView view, String host, int port) throws HandleException {
    	viewCache = (viewCache != null ) ? viewCache : view;
        // API 13 or lower throws; 14–15 go to setProxyICS, 16–18 to setProxyJB, and 19 and above
        // to setProxyKK. The helpers catch their own reflection failures and return false instead
        // of throwing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                return setProxyICS(view, host, port);
            else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
                return setProxyJB(view, host, port);
            else
                return setProxyKK(view, host, port, "android.app.Application");
        else
            throw new HandleException("Android version lower than 4.0(ISC) not supported.");
    }

    /*
        4.0 only
        */
    private static boolean setProxyICS(WebView view, String host, int port) {
        // Walks WebView.mWebViewCore, then WebViewCore.mBrowserFrame, then the static
        // BrowserFrame.sJavaBridge. It then builds a ProxyProperties from host, port and a null
        // third argument and passes it to JWebCoreJavaBridge.updateProxy.
        try {
            Log.debug("Setting proxy with 4.0 API.");
            Class webViewCls = Class.forName("android.webkit.WebView");
            Field mWebViewCoreField = webViewCls.getDeclaredField("mWebViewCore");
            Class webViewCoreCls = Class.forName("android.webkit.WebViewCore");
            Field mBrowserFrameField = webViewCoreCls.getDeclaredField("mBrowserFrame");
            Class browserFrameCls = Class.forName("android.webkit.BrowserFrame");
            Class jwebCoreJavaBridgeCls = Class.forName("android.webkit.JWebCoreJavaBridge");
            Field sJavaBridgeField = browserFrameCls.getDeclaredField("sJavaBridge");
            Class proxyPropertiesCls = Class.forName("android.net.ProxyProperties");
            Constructor<?> proxyPropertiesCtl = proxyPropertiesCls.getConstructor(new Class[]{String.class, int.class, String.class});
            Object webViewCoreObj = getFieldValueSafely(mWebViewCoreField, view);
            Object browserFrameObj = getFieldValueSafely(mBrowserFrameField, webViewCoreObj);
            Object sJavaBridgeObj = getFieldValueSafely(sJavaBridgeField, browserFrameObj);
            Method updateProxyInstanceMethod = jwebCoreJavaBridgeCls.getDeclaredMethod("updateProxy", new Class[]{proxyPropertiesCls});
            Object proxyPropertiesInstance = proxyPropertiesCtl.newInstance(new Object[]{host, port, null});
            updateProxyInstanceMethod.invoke(sJavaBridgeObj, new Object[]{proxyPropertiesInstance});
            Log.debug("Setting proxy with 4.0 API successful!");
            return true;
        } catch (Exception e) {
            // Any failure in the reflection chain (missing class, field or method, or an exception
            // from updateProxy) is logged and reported as false.
            Log.error("error on setting proxy", e);
            return false;
        }
    }

    private static boolean setProxyJB(WebView view, String host, int port) {
        Log.debug("Setting proxy with 4.1 - 4.3 API.");
        // Same chain as setProxyICS, except that mWebViewCore is read from the WebViewClassic
        // object that fromWebView returns for the view, not from the WebView itself.
        try {
            Class webViewCls = Class.forName("android.webkit.WebView");
            Class webViewClassicCls = Class.forName("android.webkit.WebViewClassic");
            Method fromWebViewMethod = webViewClassicCls.getDeclaredMethod("fromWebView", new Class[]{webViewCls});
            Object webViewClassicInstance = fromWebViewMethod.invoke(null, new Object[]{view});
            Field mWebViewCoreField = webViewClassicCls.getDeclaredField("mWebViewCore");
            Object webViewCoreObj = getFieldValueSafely(mWebViewCoreField, webViewClassicInstance);
            Class webViewCoreCls = Class.forName("android.webkit.WebViewCore");
            Field mBrowserFrameField = webViewCoreCls.getDeclaredField("mBrowserFrame");
            Object browserFrameObj = getFieldValueSafely(mBrowserFrameField, webViewCoreObj);
            Class browserFrameCls = Class.forName("android.webkit.BrowserFrame");
            Field sJavaBridgeField = browserFrameCls.getDeclaredField("sJavaBridge");
            Object sJavaBridgeObj = getFieldValueSafely(sJavaBridgeField, browserFrameObj);
            Class proxyPropertiesCls = Class.forName("android.net.ProxyProperties");
            Constructor<?> proxyPropertiesCtl = proxyPropertiesCls.getConstructor(new Class[]{String.class, int.class, String.class});
            Class jwebCoreJavaBridgeCls = Class.forName("android.webkit.JWebCoreJavaBridge");
            Method updateProxyInstanceMethod = jwebCoreJavaBridgeCls.getDeclaredMethod("updateProxy", new Class[]{proxyPropertiesCls});
            Object proxyPropertiesInstance = proxyPropertiesCtl.newInstance(new Object[]{host, port, null});
            updateProxyInstanceMethod.invoke(sJavaBridgeObj, new Object[]{proxyPropertiesInstance});
            Log.debug("Setting proxy with 4.1 - 4.3 API successful!");
            return true;
        } catch (Exception e) {
            Log.error("Setting proxy with >= 4.1 API failed with error: ", e);
            return false;
        }
    }

    /**
     * Sets the JVM-wide http and https proxy properties, then finds registered broadcast receivers
     * whose class name contains "ProxyChangeListener" and calls their onReceive directly with a
     * PROXY_CHANGE intent. The appContext must be an instance of applicationClassName, because
     * mLoadedApk is read from it.
     */
    @SuppressLint("NewApi")
    private static boolean setProxyKK(WebView view, String host, int port, String applicationClassName) {
        Log.debug("Setting proxy with >= 4.4 API.");
        try {
            Context appContext = view.getContext().getApplicationContext();
            System.setProperty("http.proxyHost", host );
            // port + "" turns 8080 into "8080", since system properties hold strings.
            System.setProperty("http.proxyPort", port + "" );
            System.setProperty("https.proxyHost", host );
            System.setProperty("https.proxyPort", port + "" );

            // Notify every registered ProxyChangeListener receiver of the new proxy
            Class<?> application = Class.forName(applicationClassName);
            Field loadedApkField = application.getField("mLoadedApk");
            loadedApkField.setAccessible(true);
            Object loadedApk = loadedApkField.get(appContext);
            Field receiverResourceField = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
            receiverResourceField.setAccessible(true);
            // mReceivers maps to inner ArrayMaps whose keys are the receiver objects, hence the
            // nested loop over values and then keySet.
            ArrayMap receivers = (ArrayMap) receiverResourceField.get(loadedApk);
            for (Object receiverMap : receivers.values()) {
                for (Object receiver : ((ArrayMap) receiverMap).keySet()) {
                    Class<?> receiverClass = receiver.getClass();                    
                    if (receiverClass.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = receiverClass.getDeclaredMethod("onReceive", new Class[]{Context.class, Intent.class});
                        Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
                        // KITKAT_WATCH is API 20; up to that level the extra is an
                        // android.net.ProxyProperties, and above it an android.net.ProxyInfo with
                        // the same (String, int, String) constructor.
                        Class proxyPropertiesCls = Class.forName(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH
                                ? "android.net.ProxyProperties" : "android.net.ProxyInfo");
                        Constructor<?> proxyPropertiesCtl = proxyPropertiesCls.getConstructor(new Class[]{String.class, int.class, String.class});
                        proxyPropertiesCtl.setAccessible(true);
                        intent.putExtra("proxy", (Parcelable) proxyPropertiesCtl.newInstance(new Object[]{host, port, null}));
                        onReceiveMethod.invoke(receiver, new Object[]{appContext, intent});
                    }
                }
            }
            Log.debug("Setting proxy with >= 4.4 API successful!");
            return true;
        } catch (ClassNotFoundException e) {
            // Each checked reflection failure is logged at debug level and falls through to return
            // false; unchecked exceptions such as a failed ArrayMap cast propagate to the caller.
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

    public static void startUp(AssetManager assetManager, int port) throws HandleException {
    	// In direct mode no keystore is opened and no listener is started.
    	if(currentMode == MODE.AMACHE_DIRECT_MODE) {
    		Log.info("AmxProxy.startUp:currentMode is AMACHE_DIRECT_MODE. do nothing...");
    		return;
    	}
        Log.info("AmxProxy.startUp enter.");
        // Ports below 1024 are rejected, so 80 throws while 8080 passes.
        if (port < 1024)
            throw new HandleException("portNo too small.");
        InputStream keyStoreInputStream = null;
        try {
            keyStoreInputStream = assetManager.open("mykeystore");
        } catch (IOException e) {
            throw new HandleException("error on opening keystore.");
        }
        // The handler list is given to ServerSocketListner before the instance is obtained, so
        // handlers registered after startUp are not part of this call.
        ServerSocketListner.setHandlers(handlers);
        listner = ServerSocketListner.getInstance(keyStoreInputStream);
        listner.setPort(port);
        // shutdown only stops new tasks from being accepted; the listener already submitted keeps
        // running on the pool thread.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(listner);
        executor.shutdown();
        Log.info("AmxProxy.startUp exit.");
    }

    public static void stop() {
        Log.debug("stoppong proxy thread...");
        // Does nothing if startUp never created a listener, for example in direct mode.
        if(listner == null) return;
        listner.stop();
    }
    public static void switchMode(MODE mode) {
    	// The new mode is stored in every case; only direct mode with the
    	// AmxProxy.useDirectConnect property set re-points the proxy, and switching back to auth
    	// mode changes nothing here.
    	currentMode = mode;
    	switch (currentMode) {
    	case AMACHE_DIRECT_MODE:
    		if (checkSetting("AmxProxy.useDirectConnect")) {
    			switchProxy();
    		}
    		break;
    	default:
    		break;
    	}
    }
    private static void switchProxy() {
    	// Returns quietly until setProxy has cached a view; a HandleException from setProxy is
    	// logged rather than passed to the caller.
    	if (viewCache == null) return;
    	try {
			setProxy(viewCache, ServerThread.getDocanAddress(), ServerThread.getDocanPort());
		} catch (HandleException e) {
			Log.fatal("error on chenging proxy.",e);
		}
    }
}
