/*
 * Runs the app's main browser screen: one WebView, or a stack of popup WebViews, inside a toolbar,
 * a login flow and a URL whitelist held by WhiteListManager. Startup runs onCreate, then
 * processStartup, then StartCheckActivity, and onActivityResult reads the whitelist status to
 * either open the homepage through preLogin or show the matching error. Every navigation passes
 * through the web view clients, which hold loads while the whitelist is not ready, send login
 * pages to the login dialog or flick login, reject URLs outside the whitelist and run auto-fill
 * scripts that report back through the "android" JavaScript interface. authAndLoad sends the login
 * request itself on a worker thread, follows redirects and hands the HTML to the WebView on the UI
 * thread through mHandler. Static fields such as the in-memory password, the failed-password set
 * and the geolocation choice outlive one activity instance, while cacheMap, windowStateList and
 * the SSL fields belong to the instance.
 */
package jp.co.branotec.c1Browser;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.mivarix.proxy.AmacheAuthHelper;
import jp.co.mivarix.proxy.AmacheProxyHelper;
import jp.co.mivarix.proxy.AmxProxy;
import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.pipeline.ISessionHandler;
import jp.co.mivarix.proxy.ssl.NoSecuritySSLSocketFactory;
import jp.co.mivarix.proxy.webView.AmacheSessionHelper;
import jp.co.mivarix.proxy.webView.AmxWebViewClient;
import jp.co.branotec.c1Browser.app.ActivationManager;
import jp.co.branotec.c1Browser.app.ActivityMapManager;
import jp.co.branotec.c1Browser.app.AutoLoginFormData;
import jp.co.branotec.c1Browser.app.AutoLoginInfo;
import jp.co.branotec.c1Browser.app.AutoLoginManager;
import jp.co.branotec.c1Browser.app.FormAuth;
import jp.co.branotec.c1Browser.app.MenuInfo;
import jp.co.branotec.c1Browser.app.MenuListManager;
import jp.co.branotec.c1Browser.app.OriginalApplication;
import jp.co.branotec.c1Browser.app.ProxyManager;
import jp.co.branotec.c1Browser.app.WhiteListManager;
import jp.co.branotec.c1Browser.base.BaseActivity;
import jp.co.branotec.c1Browser.http.client.C1HttpClient;
import jp.co.branotec.c1Browser.listener.DisableLongClickListener;
import jp.co.branotec.c1Browser.listener.LimitCopyPasteOnCreateContextMenuListener;
import jp.co.branotec.c1Browser.log.ClashReporter;
import jp.co.branotec.c1Browser.tools.DateUtil;
import jp.co.branotec.c1Browser.tools.DeviceManager;
import jp.co.branotec.c1Browser.tools.DialogUtil;
import jp.co.branotec.c1Browser.tools.FileUtil;
import jp.co.branotec.c1Browser.tools.PreferenceUtil;
import jp.co.branotec.c1Browser.tools.StringUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields below are shared by every instance of the activity in the process, so values such
 * as the password, the failed-password set and the geolocation answer carry over when the activity
 * is recreated; the instance fields are rebuilt each time onCreate runs.
 */
@SuppressWarnings("deprecation")
public class BizReisen extends BaseActivity {
    /**
     * Page client used when ProxyManager.useProxy() is true, chosen in initWebView, onCreateWindow
     * and the settings result. It runs the same steps as MyWebViewClient, and adds the
     * handlerProceeded check for HTTP auth and the setAmacheCredentials override, so a change to
     * page handling usually has to be made in both clients.
     */
    class AmacheWebViewClient extends AmxWebViewClient {
        /**
         * Set in onPageStarted when an auto-login page begins, so that onPageFinished leaves the
         * view invisible while the script fills and submits the form; onPageFinished clears it
         * again at the end of every page.
         */
        boolean webviewHide = false;

        public AmacheWebViewClient() {
        }

        private boolean autoLogin(String url) {
            List<FormAuth> list = WhiteListManager.getInstance()
                    .getFormAuthList();
            if (list == null) {
                return false;
            }
            for (FormAuth auth : list) {
                if (url.contains(auth.getUrl())) {
                    int index = auth.getUrl().lastIndexOf(
                            "/");
                    String authUrl = auth.getUrl();
                    if (index > 0) {
                        authUrl = authUrl.substring(0, index);
                    }
                    if (lastURL == null || !lastURL.contains(authUrl)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Re-posts the form straight away without asking the user, by sending the resend message
         * the WebView supplied.
         */
        @Override
        public void onFormResubmission(WebView view, Message dontResend,
                Message resend) {
            Log.d(TAG, "onFormResubmission");
            resend.sendToTarget();
        }

        /**
         * Runs after every page in this window: restores visibility unless auto-login is hiding
         * the view, swaps the stop and reload icons, then handles the three auto-login paths
         * before recording lastURL for the next autoLogin comparison.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished");

            if (!webviewHide) {
                view.setVisibility(View.VISIBLE);
            }

            setProgressBarVisibility(false);
            setProgressBarIndeterminateVisibility(false);

            // cacheMap holds pages that authAndLoad fetched itself; when one of them finishes,
            // ClearCache(true, false) wipes the WebView cache, form data, history, stored HTTP
            // auth, web storage and app files while leaving cookies in place.
            if (cacheMap.containsKey(url)) {
                ClearCache(true, false);
            }

            mIvReload.setVisibility(View.VISIBLE);
            mIvStop.setVisibility(View.GONE);

            // History changes with every load, so the back and forward arrows are recalculated
            // here rather than when the user taps them.
            controlBackForwardVisibility();

            mLinearTitle.setVisibility(View.GONE);

            // MENU_TAPPED is set by a tap on a menu-list image in createImageView. The status is
            // reset first so the script runs once per tap. It lists every text and password input
            // as an object with inputtype, type, key and param, using the id as key when present
            // and the name otherwise, and passes the JSON to android.setString, the interface
            // registered in onCreate.
            if (autoLoginStatus == AutoLoginStatus.MENU_TAPPED) {
                autoLoginStatus = AutoLoginStatus.NONE;
                String js1 = "javascript:var autocomplete = {};";
                String js2 = "var input_names = [];";
                String js3 = "var elements = document.querySelectorAll(\"input[type='text'], input[type='password']\");";
                String js4 = "for(var i=0; i<elements.length; i++){var input_name = {};";
                String js5 = "var idElement = elements[i].getAttribute(\"id\");";
                String js6 = "var nameElement = elements[i].getAttribute(\"name\");";
                String js7 = "input_name.inputtype = elements[i].getAttribute(\"type\").toLowerCase();";
                String js8 = "if(idElement && nameElement){input_name.type = \"id\";";
                String js9 = "input_name.key = idElement;";
                String js10 = "input_name.param = nameElement;}";
                String js11 = "if(idElement && !nameElement){input_name.type = \"id\";";
                String js12 = "input_name.key = idElement;";
                String js13 = "input_name.param = idElement;}";
                String js14 = "if(!idElement && nameElement){input_name.type = \"name\";";
                String js15 = "input_name.key = nameElement;";
                String js16 = "input_name.param = nameElement;}";
                String js17 = "input_names.push(input_name);}";
                String js18 = "autocomplete.input_name = input_names;";
                String js19 = "android.setString(JSON.stringify(autocomplete));";
                String js = js1 + js2 + js3 + js4 + js5 + js6 + js7 + js8 + js9
                        + js10 + js11 + js12 + js13 + js14 + js15 + js16 + js17
                        + js18 + js19;
                // Loaded into the field webview rather than view; in a popup both refer to the
                // current WebView, since onCreateWindow makes the new view current.
                webview.loadUrl(js);
                AutoLoginFormData data = AutoLoginFormData.getInstance();
                data.setLastUrl(url);
            }

            // STARTUP is set by preLogin for login targets. When the menu entry registered for
            // startupURL has auto-complete enabled, the login dialog is shown for the finished URL
            // and startupURL is cleared; otherwise startupURL is kept and only the status is
            // reset.
            if (autoLoginStatus == AutoLoginStatus.STARTUP) {
                autoLoginStatus = AutoLoginStatus.NONE;
                MenuInfo info = MenuListManager.getInstance().getMenuInfo(
                        startupURL);
                if (info != null && info.isAutoComplete()) {
                    startupURL = null;
                    showC1LoginDialogOnUIThread(url);
                    AutoLoginFormData data = AutoLoginFormData.getInstance();
                    data.setLastUrl(url);
                }
            }

            // For a form-auth page, the hidden ID and password are requested from
            // GetHiddenIdPass.do with the entry's service code, then read from AutoLoginInfo right
            // after getJson returns. JSONObject.quote turns each value into a quoted JavaScript
            // string literal, so quotes or backslashes in a password do not break the script; the
            // field names from FormAuth are inserted as they are. The second load runs the entry's
            // onclick script to submit the form.
            if (autoLogin(url)) {
                AutoLoginInfo info = AutoLoginInfo.getInstance();
                FormAuth formAuth = info.getFormAuth(url);
                String url2 = StringUtil.concatURL(mApp.getHomepage(),
                        "GetHiddenIdPass.do?sc=" + formAuth.getServiceCode());
                info.getJson(BizReisen.this, url2);

                String user = info.getUsername();
                String pass = info.getPassword();
                if (info.getUsername() != null && info.getPassword() != null) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("javascript:");
                    buffer.append("document.getElementsByName('"
                            + formAuth.getIdName() + "')[0].value = " + JSONObject.quote(user)
                            + ";");
                    buffer.append("document.getElementsByName('"
                            + formAuth.getPwdName() + "')[0].value = " + JSONObject.quote(pass)
                            + ";");
                    view.loadUrl(buffer.toString());
                    view.loadUrl("javascript:" + formAuth.getOnclick());
                }
            }

            // Clearing the flag here lets the next ordinary page become visible again, and lastURL
            // is what autoLogin compares against on the next start and finish.
            webviewHide = false;
            lastURL = url;
        }

        /**
         * Runs before each load in this window. The order matters: hide auto-login pages, hold
         * loads while the whitelist is unavailable, divert login pages, then set up the progress
         * bar, icons and SSL notification.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted:" + url);

            // The view is hidden before the login form can be drawn; onPageFinished keeps it
            // hidden through webviewHide until the auto-fill has run.
            if (autoLogin(url)) {
                view.setVisibility(View.INVISIBLE);
                webviewHide = true;
            }

            // The bundled error page is exempt so it can be shown while the whitelist is
            // unavailable. In the other cases a dialog is shown and the page is replaced with
            // about:blank; the about:blank check stops a loop, because loading about:blank calls
            // onPageStarted again and would otherwise reload it forever.
            WhiteListManager wm = WhiteListManager.getInstance();
            if (!"file:///android_asset/error.html".equals(url)) {
                switch (wm.getStatus()) {
                case NowLoading:
                case Ready:
                    showDialog(DIALOG_NOW_LOADING_WHITELIST);
                    if (url != null && !url.equals("about:blank")) {
                        view.loadUrl("about:blank");
                    }
                    return;
                case NoConnection:
                case NotFound:
                    showDialog(DIALOG_FAILED_TO_LOADED_WHITELIST);
                    if (url != null && !url.equals("about:blank")) {
                        view.loadUrl("about:blank");
                    }
                    return;
                default:
                    break;
                }
            }

            // In login-dialog mode, pages that showLoginDialog recognises (StartPage.do and the c1
            // script paths) go to processLogin instead of finishing their load, and the progress
            // and SSL steps below are skipped.
            if (WhiteListManager.getInstance().showLoginDialog()) {
                if (showLoginDialog(url)) {
                    processLogin(url, true);
                    return;
                }
            }

            setProgressBarVisibility(true);
            setProgressBarIndeterminateVisibility(true);

            mIvReload.setVisibility(View.GONE);
            mIvStop.setVisibility(View.VISIBLE);

            // The SSL notification always describes the page now loading: any previous one is
            // cancelled and isSSL/sslURL cleared, then an https URL posts a notification the user
            // cannot clear and records the URL through sslStart, which closePopupWindow later
            // reads back from WindowInfo.
            mNotificationManager.cancel(SSL_NOTIFICATION_ID);

            sslEnd();

            if (URLUtil.isHttpsUrl(url)) {
                mSslNotification = new Notification.Builder(getApplication())
                        .setSmallIcon(R.drawable.ssl)
                        .setTicker(
                                getString(R.string.notification_title_https))
                        .setContentTitle(
                                getString(R.string.notification_title_https))
                        .setContentText(url)
                        .setWhen(System.currentTimeMillis())
                        .getNotification();
                mSslNotification.flags = Notification.FLAG_NO_CLEAR;
                mNotificationManager.notify(SSL_NOTIFICATION_ID, mSslNotification);
                sslStart(url);
            }

            // The title bar with the progress bar is shown while a page loads; onPageFinished
            // hides it.
            mLinearTitle.setVisibility(View.VISIBLE);
        }

        /**
         * Any load error replaces the page with the bundled error page; the reload button
         * recognises that URL and goes back instead of reloading it.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d(TAG, "onReceivedError");
            Log.d(TAG, "errorCode=" + errorCode);
            Log.d(TAG, "description=" + description);
            Log.d(TAG, "failingUrl=" + failingUrl);
            webview.loadUrl("file:///android_asset/error.html");
        }

        /**
         * When handlerProceeded is set, the request is left to the superclass call above.
         * Otherwise credentials that the WebView stored for this host and realm are reused when
         * the handler allows it, a stored pair with a null member cancels the request, and
         * everything else opens the HTTP auth dialog with empty fields.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);

            if(handlerProceeded){
                return;
            }
            String[] usernamePassword = view.getHttpAuthUsernamePassword(host,
                    realm);
            if (usernamePassword == null || usernamePassword.length != 2
                    || !handler.useHttpAuthUsernamePassword()) {
                showHttpAuthenication(handler, host, realm, null, null, 0);
            } else {
                String user = usernamePassword[0];
                String pass = usernamePassword[1];
                Log.d("MyWebViewClient", "user=" + user);
                if (user == null || pass == null) {
                    handler.cancel();
                    return;
                }
                handler.proceed(usernamePassword[0], usernamePassword[1]);
            }
        }

        /**
         * Shows the certificate error with the failing URL; Yes proceeds with the load, while No
         * or a released back key cancels it, and the back key also closes the dialog.
         */
        @Override
        public void onReceivedSslError(WebView view,
                final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    BizReisen.this);
            builder.setMessage(getString(R.string.certificate_error,
                    error.getUrl()));
            builder.setPositiveButton(R.string.button_yes,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            handler.proceed();
                        }
                    });
            builder.setNegativeButton(R.string.button_no,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            handler.cancel();
                        }
                    });
            builder.setOnKeyListener(new Dialog.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP
                            && keyCode == KeyEvent.KEYCODE_BACK) {
                        handler.cancel();
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            builder.create().show();
        }

        /**
         * Fills the credentials the superclass sends to the proxy: the ID is the stored activation
         * code ("" when none is saved) and the password is one of two fixed values chosen by the
         * activation state.
         */
        @Override
        protected void setAmacheCredentials() {
            amache_id = PreferenceUtil.getStringValue(
                    getApplicationContext(), R.string.pref_key_activation, "");
            if (ActivationManager.getInstance().isActivated()) {
                amache_pass = AMACHE_ACTIVATED_PASS;
            } else {
                amache_pass = AMACHE_AUTH_PASS;
            }
        }

        /**
         * Decides each link navigation in this order: hold everything while the whitelist is
         * loading or failed, trim the session suffix, divert login pages, hand mailto and tel
         * links to other apps, block URLs outside the whitelist, and let the superclass handle the
         * rest. Returning true means the WebView does not load the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading:" + url);

            WhiteListManager wm = WhiteListManager.getInstance();
            switch (wm.getStatus()) {
            case NowLoading:
            case Ready:
                showDialog(DIALOG_NOW_LOADING_WHITELIST);
                return true;
            case NoConnection:
            case NotFound:
                showDialog(DIALOG_FAILED_TO_LOADED_WHITELIST);
                return true;
            default:
                break;
            }

            if (url.contains(";jsessionid")) {
                int pos = url.indexOf(";");
                url = url.substring(0, pos);
            }
            if (showLoginDialog(url)) {
                processLogin(url, true);
                return true;
            }
            // mailto and tel links open the mail composer or the dialer with the URL as data, and
            // the WebView stays on the current page.
            if (url.startsWith("mailto:")) {
                Log.d(TAG, "mail to");
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(i);
                return true;
            }
            if (url.startsWith("tel:")) {
                Log.d(TAG, "tel");
                Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(i);
                return true;
            }
            // stopLoading together with returning true keeps the current page when a link leads
            // outside the whitelist.
            if (!wm.checkUrlWhiteList(url)) {
                showDialog(DIALOG_LOAD_EXCEPT_WHITELIST_URL);
                view.stopLoading();
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Chrome client shared by the main window and its popups: onCreateWindow installs this same
     * instance on each new popup, so progress updates from any window reach the one progress bar.
     */
    class MyWebChromeClient extends WebChromeClient {
        /**
         * Latest progress value (0 to 100 from the WebView); the posted runnable reads the field
         * when it runs, not when it was posted.
         */
        private int mProgress = 0;
        public MyWebChromeClient() {
        }

        /**
         * A page's window.close() pops the current popup; with no popup open closePopupWindow
         * returns without doing anything.
         */
        @Override
        public void onCloseWindow(WebView window) {
            closePopupWindow();
        }

        /**
         * Opens a page-requested window as a new WebView. The current view and its SSL state are
         * pushed onto windowStateList, the new view becomes webview, and it is added at index 0 of
         * menulist_frame so it sits underneath the frame's other children. The transport message
         * hands the new view back to the WebView that asked for it. Once the stack reaches
         * MAX_POPUP_WINDOW the new view refuses further popups.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                boolean isUserGesture, Message resultMsg) {
            Context context = view.getContext();

            webview.setVisibility(View.GONE);

            // The toolbar switches from bookmark/more to the close icon only when the first popup
            // opens; deeper popups keep it.
            if (windowStateList.size() == 0) {
                mIvBookmark.setVisibility(View.INVISIBLE);
                mIvMore.setVisibility(View.GONE);
                mIvClose.setVisibility(View.VISIBLE);
            }

            WebView newWebView = new WebView(context);

            windowStateList.add(new WindowInfo(webview, isSSL, sslURL));
            webview = newWebView;

            // initWebView also replaces the activity's mWebViewClient and mWebChromeClient fields
            // with fresh objects, although the lines below install this chrome client and a page
            // client on the new view.
            initWebView(newWebView);
            WebSettings settings = newWebView.getSettings();
            initWebSettings(settings);
            if (windowStateList.size() == MAX_POPUP_WINDOW) {
                settings.setSupportMultipleWindows(false);
            }
            // Of the three setWebViewClient calls on the new view, the last one wins, so the proxy
            // check below decides which page client the popup gets.
            newWebView.setWebChromeClient(this);
            newWebView.setWebViewClient(new MyWebViewClient());

            if (ProxyManager.getInstance().useProxy()) {
                newWebView.setWebViewClient(new AmacheWebViewClient());
            } else {
                newWebView.setWebViewClient(new MyWebViewClient());
            }

            FrameLayout layout = (FrameLayout) findViewById(R.id.menulist_frame);

            newWebView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            layout.addView(newWebView, 0);

            // resultMsg.obj carries the WebViewTransport of the requesting view; sending the
            // message lets the WebView load the popup's content into the new view.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();

            webview.requestFocus(View.FOCUS_DOWN);
            // The home button stays hidden while any popup is open; closePopupWindow brings it
            // back through controlHomepageButton when the stack is empty again.
            if (windowStateList.size() > 0) {
                ImageView goHome = (ImageView) findViewById(R.id.iv_go_home);
                goHome.setVisibility(View.GONE);
            }

            return true;
        }

        /**
         * The user is asked once per process, since geoLocationStatus is static. After Yes, every
         * later request is granted at once without being stored by the WebView (retain is false);
         * after No, later requests get no callback at all. The dialog cannot be cancelled, so one
         * of the two buttons has to be chosen.
         */
        @Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        	super.onGeolocationPermissionsShowPrompt(origin, callback);
        	if (geoLocationStatus == GeoLocationStatus.NONE){
            	AlertDialog.Builder builder = new AlertDialog.Builder(BizReisen.this);
            	builder.setTitle(R.string.app_name);
            	builder.setMessage(R.string.geolocation_confirm);
            	DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						geoLocationStatus = GeoLocationStatus.YES;
						callback.invoke(origin, true, false);
					}
				};
				builder.setPositiveButton(R.string.dialog_ok, positiveListener);
				DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						geoLocationStatus = GeoLocationStatus.NO;
					}
				};
				builder.setNegativeButton(R.string.dialog_cancel, negativeListener);
				builder.setCancelable(false);
				builder.show();
			} else if (geoLocationStatus == GeoLocationStatus.YES) {
				callback.invoke(origin, true, false);
			}
        }

		/**
		 * The new progress is stored in the field, and a short-lived thread posts the bar update
		 * to mHandler; because the runnable reads mProgress when it runs, several quick calls may
		 * all show the latest value.
		 */
		@Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            this.mProgress = progress;
            final Runnable updateProgressBar = new Runnable() {
                @Override
                public void run() {
                    mPbWebView.setProgress(mProgress);
                }
            };

            new Thread(new Runnable() {
                @Override
                public void run() {
                    mHandler.post(updateProgressBar);
                }
            }).start();
        }
    }

    /**
     * Page client used when no proxy is configured. Its steps match AmacheWebViewClient except for
     * HTTP auth, which skips the superclass call and the handlerProceeded check; keep the two
     * classes in step when changing page handling.
     */
    class MyWebViewClient extends WebViewClient {
        /**
         * Hides the view across an auto-login page, in the same way as the proxy client's flag.
         */
        boolean webviewHide = false;

        public MyWebViewClient() {
        }

        /**
         * Same directory rule as the proxy client: true only when url contains a form-auth URL and
         * lastURL is not already inside that URL's directory.
         */
        private boolean autoLogin(String url) {
            List<FormAuth> list = WhiteListManager.getInstance()
                    .getFormAuthList();
            if (list == null) {
                return false;
            }
            for (FormAuth auth : list) {
                if (url.contains(auth.getUrl())) {
                    int index = auth.getUrl().lastIndexOf(
                            "/");
                    String authUrl = auth.getUrl();
                    if (index > 0) {
                        authUrl = authUrl.substring(0, index);
                    }
                    if (lastURL == null || !lastURL.contains(authUrl)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend,
                Message resend) {
            // Resubmits form data without a confirmation prompt.
            Log.d(TAG, "onFormResubmission");
            resend.sendToTarget();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished");

            if (!webviewHide) {
                view.setVisibility(View.VISIBLE);
            }

            setProgressBarVisibility(false);
            setProgressBarIndeterminateVisibility(false);

            // Pages fetched by authAndLoad trigger a cache, history and storage wipe that keeps
            // cookies once they finish loading.
            if (cacheMap.containsKey(url)) {
                ClearCache(true, false);
            }

            mIvReload.setVisibility(View.VISIBLE);
            mIvStop.setVisibility(View.GONE);

            controlBackForwardVisibility();

            mLinearTitle.setVisibility(View.GONE);

            // One-shot form scan after a menu tap; the JSON reaches the Java side through the
            // "android" interface.
            if (autoLoginStatus == AutoLoginStatus.MENU_TAPPED) {
                autoLoginStatus = AutoLoginStatus.NONE;
                String js1 = "javascript:var autocomplete = {};";
                String js2 = "var input_names = [];";
                String js3 = "var elements = document.querySelectorAll(\"input[type='text'], input[type='password']\");";
                String js4 = "for(var i=0; i<elements.length; i++){var input_name = {};";
                String js5 = "var idElement = elements[i].getAttribute(\"id\");";
                String js6 = "var nameElement = elements[i].getAttribute(\"name\");";
                String js7 = "input_name.inputtype = elements[i].getAttribute(\"type\").toLowerCase();";
                String js8 = "if(idElement && nameElement){input_name.type = \"id\";";
                String js9 = "input_name.key = idElement;";
                String js10 = "input_name.param = nameElement;}";
                String js11 = "if(idElement && !nameElement){input_name.type = \"id\";";
                String js12 = "input_name.key = idElement;";
                String js13 = "input_name.param = idElement;}";
                String js14 = "if(!idElement && nameElement){input_name.type = \"name\";";
                String js15 = "input_name.key = nameElement;";
                String js16 = "input_name.param = nameElement;}";
                String js17 = "input_names.push(input_name);}";
                String js18 = "autocomplete.input_name = input_names;";
                String js19 = "android.setString(JSON.stringify(autocomplete));";
                String js = js1 + js2 + js3 + js4 + js5 + js6 + js7 + js8 + js9
                        + js10 + js11 + js12 + js13 + js14 + js15 + js16 + js17
                        + js18 + js19;
                webview.loadUrl(js);
                AutoLoginFormData data = AutoLoginFormData.getInstance();
                data.setLastUrl(url);
            }

            // Startup auto-login: opens the login dialog once the first page finishes, but only
            // for menu entries with auto-complete enabled.
            if (autoLoginStatus == AutoLoginStatus.STARTUP) {
                autoLoginStatus = AutoLoginStatus.NONE;
                MenuInfo info = MenuListManager.getInstance().getMenuInfo(
                        startupURL);
                if (info != null && info.isAutoComplete()) {
                    startupURL = null;
                    showC1LoginDialogOnUIThread(url);
                    AutoLoginFormData data = AutoLoginFormData.getInstance();
                    data.setLastUrl(url);
                }
            }

            // Fetches the hidden credentials for this service code and fills the named fields with
            // quoted values before running the entry's submit script.
            if (autoLogin(url)) {
                AutoLoginInfo info = AutoLoginInfo.getInstance();
                FormAuth formAuth = info.getFormAuth(url);
                String url2 = StringUtil.concatURL(mApp.getHomepage(),
                        "GetHiddenIdPass.do?sc=" + formAuth.getServiceCode());
                info.getJson(BizReisen.this, url2);

                String user = info.getUsername();
                String pass = info.getPassword();
                if (info.getUsername() != null && info.getPassword() != null) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("javascript:");
                    buffer.append("document.getElementsByName('"
                            + formAuth.getIdName() + "')[0].value = " + JSONObject.quote(user)
                            + ";");
                    buffer.append("document.getElementsByName('"
                            + formAuth.getPwdName() + "')[0].value = " + JSONObject.quote(pass)
                            + ";");
                    view.loadUrl(buffer.toString());
                    view.loadUrl("javascript:" + formAuth.getOnclick());
                }
            }

            webviewHide = false;
            lastURL = url;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted:" + url);

            // Auto-login pages stay invisible until onPageFinished has filled and submitted them.
            if (autoLogin(url)) {
                view.setVisibility(View.INVISIBLE);
                webviewHide = true;
            }

            WhiteListManager wm = WhiteListManager.getInstance();
            // Same whitelist gate as the proxy client; the error page may load while the list is
            // unavailable, and about:blank is only loaded once so the check cannot loop.
            if (!"file:///android_asset/error.html".equals(url)) {
                switch (wm.getStatus()) {
                case NowLoading:
                case Ready:
                    showDialog(DIALOG_NOW_LOADING_WHITELIST);
                    if (url != null && !url.equals("about:blank")) {
                        view.loadUrl("about:blank");
                    }
                    return;
                case NoConnection:
                case NotFound:
                    showDialog(DIALOG_FAILED_TO_LOADED_WHITELIST);
                    if (url != null && !url.equals("about:blank")) {
                        view.loadUrl("about:blank");
                    }
                    return;
                default:
                    break;
                }
            }

            // Login targets go to the login flow and the rest of the load setup is skipped.
            if (WhiteListManager.getInstance().showLoginDialog()) {
                if (showLoginDialog(url)) {
                    processLogin(url, true);
                    return;
                }
            }

            setProgressBarVisibility(true);
            setProgressBarIndeterminateVisibility(true);

            mIvReload.setVisibility(View.GONE);
            mIvStop.setVisibility(View.VISIBLE);

            // Replaces the SSL notification for each new page and records https URLs for the popup
            // stack.
            mNotificationManager.cancel(SSL_NOTIFICATION_ID);

            sslEnd();

            if (URLUtil.isHttpsUrl(url)) {
                mSslNotification = new Notification.Builder(getApplication())
                        .setSmallIcon(R.drawable.ssl)
                        .setTicker(
                                getString(R.string.notification_title_https))
                        .setContentTitle(
                                getString(R.string.notification_title_https))
                        .setContentText(url)
                        .setWhen(System.currentTimeMillis())
                        .getNotification();
                mSslNotification.flags = Notification.FLAG_NO_CLEAR;
                mNotificationManager.notify(SSL_NOTIFICATION_ID, mSslNotification);
                sslStart(url);
            }

            mLinearTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d(TAG, "onReceivedError");
            Log.d(TAG, "errorCode=" + errorCode);
            Log.d(TAG, "description=" + description);
            Log.d(TAG, "failingUrl=" + failingUrl);
            // Load errors show the bundled error page in the current window.
            webview.loadUrl("file:///android_asset/error.html");
        }

        /**
         * Reuses credentials the WebView stored for this host and realm when the handler allows
         * it; otherwise the HTTP auth dialog is shown. A stored pair with a null member cancels
         * the request.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                HttpAuthHandler handler, String host, String realm) {

            String[] usernamePassword = view.getHttpAuthUsernamePassword(host,
                    realm);
            if (usernamePassword == null || usernamePassword.length != 2
                    || !handler.useHttpAuthUsernamePassword()) {
                showHttpAuthenication(handler, host, realm, null, null, 0);
            } else {
                String user = usernamePassword[0];
                String pass = usernamePassword[1];
                Log.d("MyWebViewClient", "user=" + user);
                if (user == null || pass == null) {
                    handler.cancel();
                    return;
                }
                handler.proceed(usernamePassword[0], usernamePassword[1]);
            }
        }

        /**
         * The certificate dialog decides the load: Yes proceeds, No or the back key cancels.
         */
        @Override
        public void onReceivedSslError(WebView view,
                final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    BizReisen.this);
            builder.setMessage(getString(R.string.certificate_error,
                    error.getUrl()));
            builder.setPositiveButton(R.string.button_yes,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            handler.proceed();
                        }
                    });
            builder.setNegativeButton(R.string.button_no,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            handler.cancel();
                        }
                    });
            builder.setOnKeyListener(new Dialog.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP
                            && keyCode == KeyEvent.KEYCODE_BACK) {
                        handler.cancel();
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            builder.create().show();
        }

        /**
         * Same order of checks as the proxy client: whitelist status, session suffix, login pages,
         * mailto/tel, whitelist match, then the default handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading:" + url);

            WhiteListManager wm = WhiteListManager.getInstance();
            switch (wm.getStatus()) {
            case NowLoading:
            case Ready:
                showDialog(DIALOG_NOW_LOADING_WHITELIST);
                return true;
            case NoConnection:
            case NotFound:
                showDialog(DIALOG_FAILED_TO_LOADED_WHITELIST);
                return true;
            default:
                break;
            }

            // Trims everything from the first ';' so the login-page suffix match works on URLs
            // with a session id.
            if (url.contains(";jsessionid")) {
                int pos = url.indexOf(";");
                url = url.substring(0, pos);
            }
            if (showLoginDialog(url)) {
                processLogin(url, true);
                return true;
            }
            if (url.startsWith("mailto:")) {
                Log.d(TAG, "mail to");
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(i);
                return true;
            }
            if (url.startsWith("tel:")) {
                Log.d(TAG, "tel");
                Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(i);
                return true;
            }
            // Keeps the current page when the link target is not in the whitelist.
            if (!wm.checkUrlWhiteList(url)) {
                showDialog(DIALOG_LOAD_EXCEPT_WHITELIST_URL);
                view.stopLoading();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Hides the stop message; the stop button removes any pending instance before posting it again
     * with mDelayTime, so repeated taps restart the delay instead of stacking removals.
     */
    private final class RemoveWindow implements Runnable {
        public void run() {
            removeWindow();
        }
    }

    /**
     * Snapshot of a window covered by a popup: its WebView and the SSL state it showed, so closing
     * the popup can restore both the view and the notification.
     */
    class WindowInfo {
        private WebView webview = null;
        private boolean isSSL = false;
        private String sslURL = null;

        public WindowInfo(WebView webview, boolean isSSL, String sslURL) {
            super();
            this.webview = webview;
            this.isSSL = isSSL;
            this.sslURL = sslURL;
        }

        public String getSslURL() {
            return sslURL;
        }

        public WebView getWebView() {
            return webview;
        }

        public boolean isSsl() {
            return isSSL;
        }
    }

    /**
     * Geolocation answer for the whole process: NONE asks again, YES grants without asking, NO
     * ignores later requests.
     */
    private enum GeoLocationStatus {
        NONE, YES, NO
    }

    /**
     * Which auto-fill action onPageFinished takes next: MENU_TAPPED runs the form scan, STARTUP
     * may open the login dialog, NONE does neither. Each non-NONE state is consumed by the first
     * page that finishes.
     */
    public enum AutoLoginStatus {
        NONE, MENU_TAPPED, STARTUP
    };

    private static final String TAG = "BizReisen";

    /**
     * Proxy password sent when the activation state is activated, both by setAmacheCredentials and
     * by the proxy authentication in onActivityResult.
     */
    private static final String AMACHE_ACTIVATED_PASS = "AMACHE_ACTIVATED_PASS_PLACEHOLDER";

    /**
     * Proxy password sent while the device is not yet activated; a successful authentication with
     * it marks the activation as "activated".
     */
    private static final String AMACHE_AUTH_PASS = "AMACHE_AUTH_PASS_PLACEHOLDER";

    /**
     * Size of the cache directory measured in onCreate; only filled in debuggable builds and shown
     * as a toast in onResume.
     */
    private static int cacheSize = 0;

    /**
     * True from the moment processLogin starts FlickLoginActivity until its result arrives, so
     * repeated login triggers do not stack several flick screens.
     */
    private static boolean flickLoginCall = false;

    /**
     * The login password is kept only in memory here; saveC1UserInfo stores the username in
     * preferences but not this value, so it is null again after the process restarts.
     */
    private static String password = null;

    /**
     * Distinct passwords that led to a login-failure URL. Because it is a set, retrying the same
     * wrong password does not count twice; with a fail policy of 3, the third different wrong
     * password wipes the stored data and ends the app.
     */
    private static Set<String> failPassword = new HashSet<String>();

    /**
     * Ensures the crash-report prompt appears at most once per process, whichever of the two login
     * paths reaches it first.
     */
    private static boolean showClashReport = false;

    /**
     * User agent built in initWebSettings, with the app version appended; also handed to the proxy
     * authentication as its User-Agent header.
     */
    private static String useragent = null;

    /**
     * Set from outside through setLoginAfterSleep and consumed once by the next onResume, which
     * starts preLogin on the root activity.
     */
    private static boolean loginAfterSleep = false;

    /**
     * URL that preLogin passed for a startup login target; onPageFinished looks up its menu entry
     * to decide on the login dialog.
     */
    private static String startupURL = null;

    private static GeoLocationStatus geoLocationStatus = GeoLocationStatus.NONE;

    private AlertDialog mC1LoginDialog;

    private TextView mDialogText;

    /**
     * Host and realm of the open HTTP auth request, kept so onConfigurationChanged can rebuild the
     * dialog; a null argument leaves the previous value.
     */
    String mHost;

    /**
     * Handler of the open HTTP auth dialog; cleared by each dialog button and by cancel.
     */
    HttpAuthHandler mHttpAuthHandler;

    AlertDialog mHttpAuthenicationDialog;

    private ImageView mIvBookmark;

    private ImageView mIvClose;

    private ImageView mIvGoBack;

    private ImageView mIvGoBackEnable;

    private ImageView mIvGoForward;

    private ImageView mIvGoForwardEnable;

    private ImageView mIvMore;

    private ImageView mIvReload;

    private ImageView mIvStop;

    private LinearLayout mLinearTitle;

    AlertDialog mMoveDialog;

    private NotificationManager mNotificationManager;

    private ProgressBar mPbWebView;

    /**
     * Page client of the view set up most recently; initWebView reassigns it for every new window,
     * and the settings result replaces it when a proxy is turned on.
     */
    private WebViewClient mWebViewClient;
    private MyWebChromeClient mWebChromeClient;

    private ProgressDialog mProgressDialog;

    /**
     * True once the runnable posted in onCreate has added mDialogText to the window manager;
     * onDestroy removes the view only in that case, and the reload button checks it before hiding
     * the message.
     */
    private boolean mReady;

    private RemoveWindow mRemoveWindow = new RemoveWindow();

    String mRealm;

    private boolean mShowing;

    /**
     * Milliseconds the stop message stays visible before RemoveWindow hides it.
     */
    private int mDelayTime = 3000;

    private Notification mSslNotification;

    private WindowManager mWindowManager;

    /**
     * Stack of windows covered by popups: index 0 is the main window and the last entry is the
     * direct parent of the current webview. An empty list means no popup is open.
     */
    private List<WindowInfo> windowStateList = new ArrayList<WindowInfo>();

    /**
     * SSL state of the window on screen, set by sslStart/sslEnd in onPageStarted and restored from
     * WindowInfo when a popup closes.
     */
    private boolean isSSL = false;
    private String sslURL = null;

    Uri uri;

    /**
     * The WebView currently shown; it points to the newest popup while popups are open and back to
     * the parent when one closes.
     */
    private WebView webview;

    private TextView tv_url;
    /**
     * 戻り時キャッシュデータ
     */
    private Map<String, String> cacheMap = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Bridge object registered as "android"; the form-scan script reports its JSON to it, and
     * authAndLoad gives it the username and password before that script runs.
     */
    private ReferJavascriptInterface referJsInterface = null;

    /**
     * URL of the last page that finished loading, in whichever window; autoLogin uses it to avoid
     * filling a form again right after submitting it.
     */
    private String lastURL = null;

    /**
     * True from the first-run settings screen until a start check succeeds, so the settings result
     * does not take the restart or reset branches meant for later changes of homepage or
     * activation code.
     */
    private boolean firstStartup = false;

    /**
     * Auto-fill action waiting for the next finished page.
     */
    private AutoLoginStatus autoLoginStatus = AutoLoginStatus.NONE;

    /**
     * allReset(false) clears all default preferences, so the original homepage and the activation
     * code are read first and written back afterwards; the activation-status preferences are kept
     * by passing false.
     */
    private void allResetWithoutActivationCode() {
        String homepageOrg = mApp.getHomepageOrg();
        String activationCode = PreferenceUtil.getStringValue(
                getApplicationContext(), R.string.pref_key_activation, "");
        allReset(false);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(getString(R.string.pref_key_homepage), homepageOrg);
        map.put(getString(R.string.pref_key_activation), activationCode);
        PreferenceUtil.savePreference(this, map);
    }

    /**
     * Logs in with the given credentials and shows the result. For a proxy-code homepage it only
     * gives the credentials to the JavaScript bridge and runs the form-scan script on the current
     * page. Otherwise a worker thread sends the login request, follows up to 20 redirects while
     * checking the whitelist's success and failure URLs, caches the final page and loads it into
     * the WebView; failures become dialogs posted through mHandler.
     */
    private void authAndLoad(final String baseUrl, final String user, final String pass) {
        Log.d(TAG, "authAndLoad");

        // The progress dialog is created here on the calling thread; the finally block hides it
        // again through a posted runnable, because the request runs on a worker thread.
        if (!StringUtil.isProxyCode(mApp.getHomepageOrg())) {
            startC1LoginProgress();
        }

        // generateAuthUrl returns null when baseUrl is neither the homepage nor ends in
        // StartPage.do or Login.do, and that null is passed on to the request below.
        final String url = generateAuthUrl(baseUrl);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Proxy-code homepages skip the HTTP login: the bridge receives the credentials,
                // and the scan script, run on the UI thread through mHandler, sends the form
                // layout back to it.
                if(StringUtil.isProxyCode(mApp.getHomepageOrg())){
                    AutoLoginManager.getInstance().init(mApp);
                    referJsInterface.setUsername(user);
                    referJsInterface.setPassword(pass);

                    final String script = "javascript:"+
                            "var autocomplete = {};"+
                            "var input_names = [];"+
                            "var elements = document.querySelectorAll(\"input[type='text'], input[type='password']\");"+
                            "for(var i=0; i<elements.length; i++){"+
                            "var input_name = {};"+
                            "var idElement = elements[i].getAttribute(\"id\");"+
                            "var nameElement = elements[i].getAttribute(\"name\");"+
                            "input_name.inputtype = elements[i].getAttribute(\"type\").toLowerCase();"+
                            "if(idElement && nameElement){"+
                            "input_name.type = \"id\";"+
                            "input_name.key = idElement;"+
                            "input_name.param = nameElement;"+
                            "}"+
                            "if(idElement && !nameElement){"+
                            "input_name.type = \"id\";"+
                            "input_name.key = idElement;"+
                            "input_name.param = idElement;"+
                            "}"+
                            "if(!idElement && nameElement){"+
                            "input_name.type = \"name\";"+
                            "input_name.key = nameElement;"+
                            "input_name.param = nameElement;"+
                            "}"+

                            "input_names.push(input_name);"+
                            "}"+
                            "autocomplete.input_name = input_names;"+
                            "android.setString(JSON.stringify(autocomplete));";
                    // loadUrl has to run on the UI thread, so the script load is posted rather
                    // than called from this worker thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            webview.loadUrl(script);
                        }
                    });
                    return;
                }
                try {
                    C1HttpClient client = new C1HttpClient(BizReisen.this);
                    client.setAutoRedirectFalse();
                    HttpUriRequest post = client.generateAuthRequest(url, user, pass);
                    WhiteListManager wm = WhiteListManager.getInstance();
                    // Success and failure are also checked on the first URL, so a login URL that
                    // already matches a pattern counts before any redirect.
                    boolean loginSuccess = wm.isLoginSuccess(url);
                    boolean loginFail = wm.isLoginFail(url);
                    int count = 0;
                    String data = null;
                    String redirectURL = null;
                    // Cookies the WebView holds for baseUrl go on the request so the server sees
                    // the same session as the page.
                    String cookieStr = CookieManager.getInstance().getCookie(
                            baseUrl);
                    if (cookieStr != null) {
                        post.setHeader("Cookie", cookieStr);
                    }
                    HttpResponse response = client.executeWithCustomHeader(post);
                    int statusCode = response.getStatusLine().getStatusCode();
                    Log.d(TAG, "statusCode=" + statusCode);

                    // Redirects are followed by hand, up to 20 hops of 3xx status. Each hop aborts
                    // the previous request, checks the Location URL against the success and
                    // failure patterns, and sends a new authenticated request to it. Example:
                    // Login.do answers 302 to a success page, loginSuccess becomes true, and the
                    // 200 from that page ends the loop.
                    while (count < 20
                            && (300 <= statusCode && statusCode <= 399)) {
                        post.abort();
                        redirectURL = client.getLocationURI(response)
                                .toString();

                        if (wm.isLoginSuccess(redirectURL)) {
                            loginSuccess = true;
                        }

                        if (wm.isLoginFail(redirectURL)) {
                            loginFail = true;
                        }

                        post = client.generateAuthRequest(redirectURL, user,
                                pass);

                        response = client.executeWithCustomHeader(post);
                        statusCode = response.getStatusLine().getStatusCode();
                        count++;

                    }

                    // The final body is decoded as UTF-8 and cached under the last redirect
                    // location, which stays null when the first response was not a redirect.
                    data = EntityUtils.toString(response.getEntity(), "UTF-8");
                    cacheMap.put(redirectURL, data);

                    // After a successful login with flick input enabled but no flick password set
                    // yet, the flick screen is opened so the user can set one.
                    if (wm.isFlickInput()
                            && !FlickKeyManager.getInstance().isPasswordSet()
                            && loginSuccess) {
                        Intent intent = new Intent(BizReisen.this,
                                FlickLoginActivity.class);
                        startActivity(intent);
                    }

                    if (loginFail) {
                        failPassword.add(pass);
                        // The wipe runs only when the number of distinct failed passwords equals
                        // the policy exactly; since the set holds at least one entry here, a
                        // policy of 0 never triggers it.
                        if (wm.getFlickFailPolicy() == failPassword.size()) {
                            failPassword.clear();

                            SharedPreferences defaultSharedPreferences = PreferenceManager
                                    .getDefaultSharedPreferences(BizReisen.this);
                            // Clears the default preferences and the address-check date, deletes
                            // crash reports, then shows a dialog whose OK clears the clipboard and
                            // ends the app.
                            defaultSharedPreferences.edit().clear().commit();

                            defaultSharedPreferences = getApplicationContext()
                                    .getSharedPreferences(
                                            "LAST_ADDRESS_CHECK_COMPLETE_DATE",
                                            MODE_PRIVATE);
                            defaultSharedPreferences.edit().clear().commit();
                            ClashReporter.deleteAll();
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(BizReisen.this);
                                    builder.setTitle(getString(R.string.confirm));
                                    builder.setMessage(R.string.message_login_fail_n_times);
                                    builder.setPositiveButton(R.string.dialog_ok,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    mApp.clearClipboard();
                                                    finish();
                                                    mApp.kill();
                                                }
                                            });
                                    builder.create();
                                    builder.show();
                                }
                            });
                            return;
                        } else {
                            // Below the limit, login pages reopen the login dialog; other URLs
                            // fall through to the status handling below.
                            if (WhiteListManager.getInstance().showLoginDialog() &&
                                    showLoginDialog(baseUrl)) {
                                processLogin(baseUrl, true);
                                return;
                            }
                        }
                    }

                    // On 200 the failure count resets, cookies from the client are copied to the
                    // WebView, and the HTML is loaded with url as both base and history URL so its
                    // relative links resolve against the login URL.
                    if (statusCode == HttpStatus.SC_OK) {
                        failPassword.clear();
                        client.syncCookies(url);
                        final String html = data;
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                webview.loadDataWithBaseURL(url, html, "text/html",
                                        "UTF-8", url);
                                if (nonSendReportExists() && !showClashReport) {
                                    showClashReport = true;
                                    ClashReporter.bugreport(BizReisen.this);
                                }
                            }
                        });

                    } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
                        // Dialogs are only posted while the activity is not finishing, so none is
                        // shown on an activity that is closing.
                        if (!isFinishing()) {
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    showDialog(DIALOG_STATUS_NOT_FOUND);
                                }
                            });
                        }
                    } else {
                        if (!isFinishing()) {
                            final int finalStatusCode = statusCode;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showHttpError(finalStatusCode);
                                }
                            });
                        }
                    }
                } catch (ConnectTimeoutException cte) {
                    Log.e(TAG, "", cte);
                    if (!isFinishing()) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                showDialog(DIALOG_CONNECTION_TIMEOUT);
                            }
                        });
                    }
                } catch (SocketTimeoutException ste) {
                    Log.e(TAG, "", ste);
                    if (!isFinishing()) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                showDialog(DIALOG_SOCKET_TIMEOUT);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                    if (!isFinishing()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showConnectionError(url);
                            }
                        });
                    }
                } finally {
                    if (!isFinishing()) {
                        stopC1LoginProgress();
                    }
                }
            }
        }).start();
    }

    private void clearMenuList() {
        LinearLayout linear = (LinearLayout) findViewById(R.id.menulist);
        linear.removeAllViews();
    }

    /**
     * Returns to the main window from any popup depth: the current view and every stacked view
     * except index 0 are hidden, destroyed and detached, then the main window's view and SSL state
     * come back and the toolbar returns to its no-popup state.
     */
    private void closeAllPopupWindow() {
        if (windowStateList.size() == 0) {
            return;
        }

        webview.setVisibility(View.GONE);

        webview.destroy();

        ViewGroup vg = (ViewGroup) webview.getParent();
        if (vg != null) {
            vg.removeView(webview);
        }

        // Entry 0 is taken out before the loop so the main window is the one view that is not
        // destroyed.
        WindowInfo windowInfo = windowStateList.get(0);
        windowStateList.remove(windowInfo);
        for (WindowInfo info : windowStateList) {
            WebView wv = info.getWebView();
            wv.setVisibility(View.GONE);
            wv.destroy();
            ViewGroup vg2 = (ViewGroup) wv.getParent();
            if (vg2 != null) {
                vg2.removeView(wv);
            }
        }
        windowStateList.clear();

        webview = windowInfo.getWebView();
        webview.setVisibility(View.VISIBLE);

        isSSL = windowInfo.isSsl();
        sslURL = windowInfo.getSslURL();

        notifySSL();
        controlBookmarkVisibility();
        mIvMore.setVisibility(View.VISIBLE);
        mIvClose.setVisibility(View.GONE);
        controlBackForwardVisibility();

        webview.requestFocus(View.FOCUS_DOWN);
    }

    /**
     * Closes only the top popup: its view is destroyed and detached, the parent stored last in
     * windowStateList becomes webview again and its SSL notification is restored. The toolbar and
     * home button return to normal only when no popup is left.
     */
    private void closePopupWindow() {
        if (windowStateList.size() == 0) {
            return;
        }

        webview.setVisibility(View.GONE);

        webview.destroy();

        ViewGroup vg = (ViewGroup) webview.getParent();
        if (vg != null) {
            vg.removeView(webview);
        }

        WindowInfo windowInfo = windowStateList
                .get(windowStateList.size() - 1);
        WebView wv = windowInfo.getWebView();
        isSSL = windowInfo.isSsl();
        sslURL = windowInfo.getSslURL();
        notifySSL();
        wv.setVisibility(View.VISIBLE);
        webview = wv;

        windowStateList.remove(windowInfo);
        if (windowStateList.isEmpty()) {
            controlBookmarkVisibility();
            mIvMore.setVisibility(View.VISIBLE);
            mIvClose.setVisibility(View.GONE);
        }
        controlBackForwardVisibility();
        webview.requestFocus(View.FOCUS_DOWN);

        if (windowStateList.size() == 0) {
            controlHomepageButton();
        }
    }

    /**
     * Each direction has two image views; mIvGoForward/mIvGoBack show when the WebView history
     * allows a move, and mIvGoForwardEnable/mIvGoBackEnable show otherwise.
     */
    private void controlBackForwardVisibility() {
        boolean canGoForward = webview.canGoForward();
        if (canGoForward) {
            mIvGoForward.setVisibility(View.VISIBLE);
            mIvGoForwardEnable.setVisibility(View.GONE);
        } else {
            mIvGoForward.setVisibility(View.GONE);
            mIvGoForwardEnable.setVisibility(View.VISIBLE);
        }

        boolean canGoBack = webview.canGoBack();
        if (canGoBack) {
            mIvGoBack.setVisibility(View.VISIBLE);
            mIvGoBackEnable.setVisibility(View.GONE);
        } else {
            mIvGoBack.setVisibility(View.GONE);
            mIvGoBackEnable.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The bookmark star is hidden (INVISIBLE, so it keeps its space) when restriction is on
     * without bookmark display allowed, or while any popup is open.
     */
    private void controlBookmarkVisibility() {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        boolean restriction = defaultSharedPreferences.getBoolean(
                getString(R.string.pref_key_restriction),
                OriginalApplication.DEFAULT_RESTRICTION);
        boolean limitBookmarkDisp = defaultSharedPreferences.getBoolean(
                getString(R.string.pref_key_limit_bookmarkdisp),
                OriginalApplication.DEFAULT_LIMIT_BOOKDISP);
        if ((restriction && !limitBookmarkDisp)
                || windowStateList.size() != 0) {
            mIvBookmark.setVisibility(View.INVISIBLE);
        } else {
            mIvBookmark.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The home icon follows the whitelist's showHomepageIcon setting, but a proxy-code homepage
     * always shows the visible menu-list icon instead.
     */
    private void controlHomepageButton() {
        ImageView goHome = (ImageView) findViewById(R.id.iv_go_home);

        if (!WhiteListManager.getInstance().showHomepageIcon()) {
            goHome.setVisibility(View.GONE);
        } else {
            goHome.setImageResource(R.drawable.icon_home);
            goHome.setVisibility(View.VISIBLE);
        }

        if (StringUtil.isProxyCode(mApp.getHomepageOrg())) {
            goHome.setImageResource(R.drawable.icon_menulist);
            goHome.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the menu list; it is rebuilt each time it opens, so changes in the stored menu show
     * on the next open.
     */
    private void controlMenulist() {
        View view = findViewById(R.id.menulist_scroll);
        if (view.getVisibility() == View.GONE) {
            createMenuList();
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Container for one menu entry: the image and the title are layered in one frame with a
     * 15-pixel margin above and below.
     */
    private FrameLayout createFrameLayout() {
        FrameLayout frameLayout = new FrameLayout(this);

        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        imageLayoutParams.setMargins(0, 15, 0, 15);

        frameLayout.setLayoutParams(imageLayoutParams);

        return frameLayout;
    }

    /**
     * Builds a fixed 480x80-pixel menu button from the entry's style. A tap sets MENU_TAPPED so
     * the next finished page runs the form scan, hides the list, resets the auto-login form data
     * to this URL and loads it.
     */
    private ImageView createImageView(final String style, final String url) {
        ImageView menuImage = new ImageView(this);

        menuImage.setClickable(true);
        menuImage.setScaleType(ImageView.ScaleType.FIT_START);
        menuImage.setImageResource(getResourceId(style));

        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
                480, 80);

        menuImage.setLayoutParams(imageLayoutParams);

        menuImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                autoLoginStatus = AutoLoginStatus.MENU_TAPPED;
                View view = findViewById(R.id.menulist_scroll);
                view.setVisibility(View.GONE);
                AutoLoginFormData data = AutoLoginFormData.getInstance();
                data.reset();
                data.setUrl(url);
                webview.loadUrl(url);
            }
        });

        return menuImage;
    }

    /**
     * Rebuilds the menu list from MenuListManager, one frame per entry, in list order.
     */
    private void createMenuList() {
        clearMenuList();

        List<MenuInfo> menuList = MenuListManager.getInstance().getMenuInfo(
                getContentResolver());

        LinearLayout linear = (LinearLayout) findViewById(R.id.menulist);

        for (MenuInfo menuInfo : menuList) {
            FrameLayout frame = createFrameLayout();
            linear.addView(frame);
            frame.addView(createImageView(menuInfo.getStyle(), menuInfo.getUrl()));
            frame.addView(createTextView(menuInfo.getTitle()));
        }
    }

    private TextView createTextView(String title) {
        TextView textView = new TextView(this);
        textView.setHeight(80);
        title = "\u3000" + title;
        textView.setText(title);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(16);
        textView.setTextColor(Color.WHITE);
        return textView;
    }

    private void deleteAllBookmark() {
        DBHelper helper = new DBHelper(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("tbl_bookmark", null, null);
        db.close();
    }

    /**
     * Deletes crash reports whose datetime DateUtil.expiration reports as expired. The loop walks
     * the cursor by count, so rows deleted during the walk do not change the rows it visits.
     */
    private void deleteOldClashReport() {
        ClashLogDataBaseHelper dbHelper = new ClashLogDataBaseHelper(
                BizReisen.this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("tbl_clash_report",
                new String[] { "id", "datetime" }, null, null,
                null, null, null, null);

        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            String id = cursor.getString(0);
            if (DateUtil.expiration(cursor.getString(1))) {
                deleteTable(db, id);
            }
            cursor.moveToNext();
        }
        if (cursor != null)
            cursor.close();
        db.close();
    }

    private static void deleteTable(SQLiteDatabase db, String id) {
        db.delete("tbl_clash_report", "id = ?", new String[] { id });
    }

    private String generateAuthUrl(String baseUrl) {
        Log.d(TAG, "baseUrl=" + baseUrl);
        String homepage = mApp.getHomepage();
        Log.d(TAG, "homepage=" + homepage);
        String url = null;
        if (baseUrl.equals(homepage)) {
            url = homepage + "Login.do";
        } else if (baseUrl.endsWith("StartPage.do")) {
            url = baseUrl.replace("StartPage.do", "Login.do");
        } else if (baseUrl.endsWith("Login.do")) {
            url = baseUrl;
        }
        Log.d(TAG, "authUrl=" + url);
        return url;
    }

    /**
     * Returns null when "amache_pass" is missing or not an array, so the caller stores an empty
     * pass string.
     */
    private JSONArray getAmachPassFromJson(JSONObject jsonObj) {
        JSONArray amachePassArr = null;
        try {
            amachePassArr = jsonObj.getJSONArray("amache_pass");
        } catch (JSONException e) {
            amachePassArr = null;
        }
        return amachePassArr;
    }

    /**
     * Returns null when the client gives no response; otherwise the body decoded as UTF-8. Network
     * errors propagate as IOException.
     */
    private String getJsonStr(String url) throws IOException {
        C1HttpClient client = new C1HttpClient(this);
        HttpResponse res = client.executeForJson(url);
        if (res == null) {
            return null;
        }
        return EntityUtils.toString(res.getEntity(), "UTF-8");
    }

    /**
     * A missing "license" key gives null rather than an exception.
     */
    private String getLicenseFromJson(JSONObject jsonObj) {
        String license = null;
        try {
            license = jsonObj.getString("license");
        } catch (JSONException e) {
            license = null;
        }
        return license;
    }

    public static String getPassword() {
        return password;
    }

    /**
     * Loads the proxy settings for a proxy-code homepage from a JSON file named after the
     * translated code. "amache" (its first entry is used) and "port" are required, since a missing
     * key throws; whitelist, license and pass list are optional. Passes are joined with "|", so
     * ["a","b"] becomes "a|b". The values go to preferences and ProxyManager; any failure blanks
     * the stored proxy settings and shows the error page.
     */
    private void getProxySetting() {
        ProxyManager proxyManager = ProxyManager.getInstance();
        proxyManager.reset();

        String url = "https://mdmbrowser.vendor.example/amache/"
                + StringUtil.translateProxyCode(mApp.getHomepageOrg())
                + ".json";
        try {

            String jsonStr = getJsonStr(url);
            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONArray amacheAddrArr = jsonObj.getJSONArray("amache");
            String amacheAddr = "";
            if (amacheAddrArr != null && amacheAddrArr.length() > 0) {
                amacheAddr = amacheAddrArr.getString(0);
            }

            String amachePort = jsonObj.getString("port");

            String whitelist = getWhitelistFromJson(jsonObj);

            String license = getLicenseFromJson(jsonObj);

            JSONArray amachePassArr = getAmachPassFromJson(jsonObj);
            String amachePass = "";
            if (amachePassArr != null) {
                for (int i = 0; i < amachePassArr.length(); i++) {
                    String pass = amachePassArr.getString(i);
                    if (i != 0) {
                        amachePass += "|";
                    }
                    amachePass += pass;
                }
            }

            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(getString(R.string.pref_key_proxy_url), amacheAddr);
            editor.putString(getString(R.string.pref_key_proxy_port),
                    amachePort);
            editor.putString(getString(R.string.pref_key_amache_pass),
                    amachePass);
            editor.putString(getString(R.string.pref_key_proxy_whitelist),
                    whitelist);
            editor.putString(getString(R.string.pref_key_proxy_license),
                    license);
            editor.commit();
            ProxyManager instance = ProxyManager.getInstance();
            instance.setProxyAddress(amacheAddr);
            // The port is parsed only when a homepage code is set; a non-numeric port shows the
            // error page and returns before the pass, code and license reach ProxyManager, though
            // the preferences were already written.
            if (mApp.getHomepageOrg() != null
                    && mApp.getHomepageOrg().length() > 0) {
                if (amachePort != null && amachePort.length() > 0) {
                    try {
                        instance.setProxyPort(Integer.parseInt(amachePort));
                    } catch (Exception e) {
                        webview.loadUrl("file:///android_asset/error.html");
                        return;
                    }
                }
            }
            instance.setAmachPass(amachePass);
            instance.setProxyCode(mApp.getHomepageOrg());
            instance.setLicense(license);
        } catch (Exception e) {
            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(getString(R.string.pref_key_proxy_url), "");
            editor.putString(getString(R.string.pref_key_proxy_port), "");
            editor.putString(getString(R.string.pref_key_amache_pass), "");
            editor.putString(getString(R.string.pref_key_proxy_whitelist), "");
            editor.putString(getString(R.string.pref_key_proxy_license), "");
            editor.commit();
            webview.loadUrl("file:///android_asset/error.html");
            return;
        }
    }

    /**
     * Maps a menu style name, compared in lower case, to its drawable; null, empty or unknown
     * styles get the blank grey image.
     */
    private int getResourceId(final String style) {
        if (style == null || style.length() == 0) {
            return R.drawable.menulist_blankgy;
        }

        if (style.toLowerCase().equals("addrssgy")) {
            return R.drawable.menulist_addrssgy;
        } else if (style.toLowerCase().equals("blankgy")) {
            return R.drawable.menulist_blankgy;
        } else if (style.toLowerCase().equals("filegn")) {
            return R.drawable.menulist_filegn;
        } else if (style.toLowerCase().equals("filegy")) {
            return R.drawable.menulist_filegy;
        } else if (style.toLowerCase().equals("fileo")) {
            return R.drawable.menulist_fileo;
        } else if (style.toLowerCase().equals("filey")) {
            return R.drawable.menulist_filey;
        } else if (style.toLowerCase().equals("mailb")) {
            return R.drawable.menulist_mailb;
        } else if (style.toLowerCase().equals("mailgn")) {
            return R.drawable.menulist_mailgn;
        } else if (style.toLowerCase().equals("mailgy")) {
            return R.drawable.menulist_mailgy;
        } else if (style.toLowerCase().equals("mailo")) {
            return R.drawable.menulist_mailo;
        } else if (style.toLowerCase().equals("mailr")) {
            return R.drawable.menulist_mailr;
        } else if (style.toLowerCase().equals("maily")) {
            return R.drawable.menulist_maily;
        } else if (style.toLowerCase().equals("memogy")) {
            return R.drawable.menulist_memogy;
        } else if (style.toLowerCase().equals("notesgy")) {
            return R.drawable.menulist_notesgy;
        } else if (style.toLowerCase().equals("noteso")) {
            return R.drawable.menulist_noteso;
        } else if (style.toLowerCase().equals("otp")) {
            return R.drawable.menulist_otp;
        } else if (style.toLowerCase().equals("owab")) {
            return R.drawable.menulist_owab;
        } else if (style.toLowerCase().equals("owagy")) {
            return R.drawable.menulist_owagy;
        } else if (style.toLowerCase().equals("owao")) {
            return R.drawable.menulist_owao;
        } else if (style.toLowerCase().equals("scheb")) {
            return R.drawable.menulist_scheb;
        } else if (style.toLowerCase().equals("schegy")) {
            return R.drawable.menulist_schegy;
        } else if (style.toLowerCase().equals("scheo")) {
            return R.drawable.menulist_scheo;
        } else if (style.toLowerCase().equals("set")) {
            return R.drawable.menulist_set;
        } else if (style.toLowerCase().equals("sfb")) {
            return R.drawable.menulist_sfb;
        } else if (style.toLowerCase().equals("sfgy")) {
            return R.drawable.menulist_sfgy;
        } else if (style.toLowerCase().equals("todogy")) {
            return R.drawable.menulist_todogy;
        } else if (style.toLowerCase().equals("web1gy")) {
            return R.drawable.menulist_web1gy;
        } else if (style.toLowerCase().equals("web2gy")) {
            return R.drawable.menulist_web2gy;
        } else if (style.toLowerCase().equals("web3b")) {
            return R.drawable.menulist_web3b;
        } else if (style.toLowerCase().equals("web3gy")) {
            return R.drawable.menulist_web3gy;
        } else if (style.toLowerCase().equals("web4gy")) {
            return R.drawable.menulist_web4gy;
        } else if (style.toLowerCase().equals("web5gy")) {
            return R.drawable.menulist_web5gy;
        } else if (style.toLowerCase().equals("web6gy")) {
            return R.drawable.menulist_web6gy;
        } else {
            return R.drawable.menulist_blankgy;
        }
    }

    public static String getStartupUrl(String startupUrl) {
        if (startupUrl == null || startupUrl.length() == 0) {
            return startupUrl;
        }

        if (startupUrl.endsWith("/")) {
            startupUrl = startupUrl.substring(0, startupUrl.length() - 1);
        }

        int pos = startupUrl.lastIndexOf("/");
        if (pos == -1) {
            return startupUrl;
        } else {
            String baseUrl = startupUrl.substring(0, pos);
            return baseUrl + "/c1login";
        }
    }

    public static String getUserAgent() {
        return useragent;
    }

    /**
     * Returns "" when the package info cannot be read, so the user agent then ends in "CBRand/".
     */
    private String getVersion() {
        String version = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("getVersion", "Version get error.");
        }
        return version;
    }

    private String getWhitelistFromJson(JSONObject jsonObj) {
        String whitelist = null;
        try {
            whitelist = jsonObj.getString("whitelist");
        } catch (JSONException e) {
            whitelist = null;
        }
        return whitelist;
    }

    /**
     * Goes back one history entry. When the previous URL (original URL preferred) is a page
     * authAndLoad cached, it is loaded again from cacheMap instead of through goBack, and the back
     * arrow switches to its no-back image until onPageFinished recalculates it. At index 0 nothing
     * happens.
     */
    private void goBackWebPage() {
        WebBackForwardList backFowardList = webview.copyBackForwardList();
        int selectIndex = backFowardList.getCurrentIndex();
        if (selectIndex > 0) {
            WebHistoryItem item = backFowardList.getItemAtIndex(selectIndex - 1);
            String url = item.getOriginalUrl() != null ? item.getOriginalUrl() : item.getUrl();
            if (cacheMap.containsKey(url)) {
                String data = cacheMap.get(url);
                webview.loadDataWithBaseURL(url, data, "text/html", "UTF-8", url);
                mIvGoBack.setVisibility(View.GONE);
                mIvGoBackEnable.setVisibility(View.VISIBLE);
            } else {
                webview.goBack();
            }
        }
    }

    /**
     * With no second homepage set the first homepage goes through the login flow; a second
     * homepage is loaded directly unless it is a login page.
     */
    private void goHomePage() {
        if (mApp.getHomepage2() == null || mApp.getHomepage2().length() == 0) {
            processLogin(mApp.getHomepage(), true);
        } else {
            if (showLoginDialog(mApp.getHomepage2())) {
                processLogin(mApp.getHomepage2(), true);
            } else {
                loadUrl(mApp.getHomepage2());
            }
        }
    }

    /**
     * Before API 11 the SSL notification is built once here; newer versions build it with
     * Notification.Builder on each https page.
     */
    private void initNotification() {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (!WhiteListManager.isApiUpper11()) {
            mSslNotification = new Notification();
            mSslNotification.icon = R.drawable.ssl;
            mSslNotification.tickerText = getString(R.string.notification_title_https);
            mSslNotification.when = System.currentTimeMillis();
            mSslNotification.flags = Notification.FLAG_NO_CLEAR;
        }
    }

    /**
     * Applied to the main view and to every popup. The user agent is rebuilt each time from the
     * view's default string plus " CBRand/" and the version, and stored in the static field and in
     * the application.
     */
    private void initWebSettings(WebSettings settings) {
        settings.setSavePassword(false);

        settings.setSaveFormData(false);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        /* window.openを使う設定 */
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        /* localStorageによるデータ保存を使う場合 */
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);

        useragent = settings.getUserAgentString() + " CBRand/" + getVersion();
        mApp.setUserAgent(useragent);
        settings.setUserAgentString(useragent);
    }

    /**
     * Installs the page client (proxy or plain), a fresh chrome client, the download listener and
     * the copy/paste and long-click restrictions on the given view, and overwrites the
     * mWebViewClient and mWebChromeClient fields.
     */
    private void initWebView(WebView webview) {

        if (ProxyManager.getInstance().useProxy()) {
            mWebViewClient = new AmacheWebViewClient();
            webview.setWebViewClient(mWebViewClient);
        } else {
            mWebViewClient = new MyWebViewClient();
            webview.setWebViewClient(mWebViewClient);
        }
        mWebChromeClient = new MyWebChromeClient();
        webview.setWebChromeClient(mWebChromeClient);
        webview.setVerticalScrollbarOverlay(true);
        webview.setDownloadListener(new DownloadManager(this));
        webview.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
        webview.setOnLongClickListener(new DisableLongClickListener());
    }

    /**
     * Binds the toolbar. Bookmark, reload, forward and back first check the whitelist status and
     * only show a dialog while it is loading or failed; stop, more and close act at once.
     */
    private void initWidget() {
        mIvBookmark = (ImageView) findViewById(R.id.iv_bookmark);
        mIvBookmark.setImageResource(R.drawable.icon_star);
        mIvBookmark.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WhiteListManager wm = WhiteListManager.getInstance();
                switch (wm.getStatus()) {
                case NowLoading:
                case Ready:
                    showDialog(DIALOG_NOW_LOADING_WHITELIST);
                    return;
                case NoConnection:
                case NotFound:
                    showDialog(DIALOG_FAILED_TO_LOADED_WHITELIST);
                    return;
                default:
                    break;
                }

                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean limitBookmarkAdd = defaultSharedPreferences.getBoolean(
                        getString(R.string.pref_key_limit_bookmarkadd),
                        OriginalApplication.DEFAULT_LIMIT_BOOKADD);
                Intent intent = new Intent(BizReisen.this, MyBookmark.class);
                intent.putExtra("CURRENT_TITLE", webview.getTitle());
                intent.putExtra("CURRENT_URL", webview.getUrl());
                intent.putExtra("LIMIT_BOOKSET", limitBookmarkAdd);
                startActivityForResult(intent, REQUESTCODE_BOOKMARK);

            }
        });

        mIvReload = (ImageView) findViewById(R.id.iv_reload);
        mIvReload.setImageResource(R.drawable.icon_circle_arrow_right);
        mIvReload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WhiteListManager wm = WhiteListManager.getInstance();
                switch (wm.getStatus()) {
                case NowLoading:
                case Ready:
                    showDialog(DIALOG_NOW_LOADING_WHITELIST);
                    return;
                case NoConnection:
                case NotFound:
                    showDialog(DIALOG_FAILED_TO_LOADED_WHITELIST);
                    return;
                default:
                    break;
                }

                // When the overlay is attached, a pending stop message is hidden first. On the
                // bundled error page, reload goes back to the page that failed instead of
                // reloading the error page.
                if (mReady) {
                    removeWindow();
                }
                if ("file:///android_asset/error.html".equals(webview.getUrl())) {
                    goBackWebPage();
                } else {
                    reloadWebPage();
                }
            }
        });

        // Debuggable builds let a long press on reload call mApp.clash().
        if (mApp.isDebuggable()) {
            mIvReload.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mApp.clash();
                    return true;
                }
            });
        }
        mIvStop = (ImageView) findViewById(R.id.iv_stop);
        mIvStop.setImageResource(R.drawable.icon_cancel);
        // Stopping shows a message overlay for mDelayTime milliseconds before RemoveWindow hides
        // it.
        mIvStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mShowing = true;
                mDialogText.setVisibility(View.VISIBLE);
                mDialogText.setText(R.string.menu_button_stop_message);
                mHandler.removeCallbacks(mRemoveWindow);
                mHandler.postDelayed(mRemoveWindow, mDelayTime);
                webview.stopLoading();
            }
        });
        mIvGoForward = (ImageView) findViewById(R.id.iv_go_forward);
        mIvGoForward.setImageResource(R.drawable.icon_arrow_right);
        mIvGoForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WhiteListManager wm = WhiteListManager.getInstance();
                switch (wm.getStatus()) {
                case NowLoading:
                case Ready:
                    showDialog(DIALOG_NOW_LOADING_WHITELIST);
                    return;
                case NoConnection:
                case NotFound:
                    showDialog(DIALOG_FAILED_TO_LOADED_WHITELIST);
                    return;
                default:
                    break;
                }

                if (webview.canGoForward()) {
                    webview.goForward();
                }
            }
        });
        mIvGoForwardEnable = (ImageView) findViewById(R.id.iv_go_forward_enable);
        mIvGoForwardEnable.setImageResource(R.drawable.icon_arrow_right_enable);

        mIvGoBack = (ImageView) findViewById(R.id.iv_go_back);
        mIvGoBack.setImageResource(R.drawable.icon_arrow_left);
        mIvGoBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WhiteListManager wm = WhiteListManager.getInstance();
                switch (wm.getStatus()) {
                case NowLoading:
                case Ready:
                    showDialog(DIALOG_NOW_LOADING_WHITELIST);
                    return;
                case NoConnection:
                case NotFound:
                    showDialog(DIALOG_FAILED_TO_LOADED_WHITELIST);
                    return;
                default:
                    break;
                }

                if (webview.canGoBack()) {
                    goBackWebPage();
                }
            }
        });
        mIvGoBackEnable = (ImageView) findViewById(R.id.iv_go_back_enable);
        mIvGoBackEnable.setImageResource(R.drawable.icon_arrow_left_enable);

        mIvMore = (ImageView) findViewById(R.id.iv_more);
        mIvMore.setImageResource(R.drawable.icon_settings);
        mIvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOtherMenu();
            }
        });

        mIvClose = (ImageView) findViewById(R.id.iv_close);
        mIvClose.setImageResource(R.drawable.icon_close);
        mIvClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closePopupWindow();
            }
        });
        mIvClose.setVisibility(View.GONE);

        ImageView goHome = (ImageView) findViewById(R.id.iv_go_home);

        if (StringUtil.isProxyCode(mApp.getHomepageOrg())) {
            goHome.setImageResource(R.drawable.icon_menulist);
        } else {
            goHome.setImageResource(R.drawable.icon_home);
        }

        // With a proxy-code homepage the home button toggles the menu list; otherwise it goes home
        // when no popup is open, or closes every popup when some are.
        goHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtil.isProxyCode(mApp.getHomepageOrg())) {
                    controlMenulist();
                } else {
                    if (windowStateList.size() == 0) {
                        goHomePage();
                    } else {
                        closeAllPopupWindow();
                    }
                }
            }
        });
        // Hidden until controlHomepageButton runs after a successful start check.
        goHome.setVisibility(View.GONE);

        // The title bar is inflated here but attached to the window manager in onResume and
        // removed in onPause.
        mLinearTitle = (LinearLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.title_bar, null);
        mPbWebView = (ProgressBar) mLinearTitle.findViewById(R.id.pb_webview);
        mPbWebView.setMax(MAX_PROGRESS);
    }

    /**
     * An empty homepage means the settings screen has not been completed yet.
     */
    private boolean isFirstStartup() {
        return "".equals(mApp.getHomepage());
    }

    private void loadUrl(String url) {
        webview.loadUrl(url);
    }

    /**
     * True when the crash-report table holds at least one row with send = 0.
     */
    private boolean nonSendReportExists() {
        ClashLogDataBaseHelper dbHelper = new ClashLogDataBaseHelper(
                BizReisen.this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("tbl_clash_report",
                new String[] { "id" },
                "send = 0 ", null, null, null, null, null);
        boolean existsResult = cursor.moveToFirst();
        if (cursor != null)
            cursor.close();
        db.close();

        return existsResult;
    }

    /**
     * Restores the SSL notification from isSSL and sslURL after the shown window changes.
     */
    private void notifySSL() {
        if (isSSL) {
            mSslNotification = new Notification.Builder(this)
            .setSmallIcon(R.drawable.ssl)
            .setTicker(getString(R.string.notification_title_https))
            .setContentTitle(getString(R.string.notification_title_https))
            .setContentText(sslURL)
            .setWhen(System.currentTimeMillis())
            .getNotification();
            mSslNotification.flags = Notification.FLAG_NO_CLEAR;
            mNotificationManager.notify(SSL_NOTIFICATION_ID, mSslNotification);
        } else {
            mNotificationManager.cancel(SSL_NOTIFICATION_ID);
        }
    }

    /**
     * When the malware server reported an error, a dialog that cannot be cancelled, and that
     * swallows the back and search keys, must be acknowledged before continuing. Continuing means
     * preLogin on the homepage for a null url, or a forced processLogin that loads the URL without
     * the login dialog.
     */
    private void preLoginAndErrorCheck(final String url) {
        if (WhiteListManager.getInstance().isMalwareServerError()) {
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (url == null) {
                        preLogin(mApp.getHomepage());
                    } else {
                        processLogin(url, true, true);
                    }
                }
            };
            StringBuffer buff = new StringBuffer();
            buff.append(getString(R.string.malware_server_connect_error));
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.confirm)
                    .setMessage(buff.toString())
                    .setPositiveButton(R.string.dialog_ok, okListener)
                    .setCancelable(false)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK
                                    || keyCode == KeyEvent.KEYCODE_SEARCH) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    })
                    .create().show();
        } else {
            if (url == null) {
                preLogin(mApp.getHomepage());
            } else {
                processLogin(url, true, true);
            }
        }
    }

    private void printDir(File dir) {
        Log.d("BizReisen CACHE", "[" + dir.getName() + "]");
        File[] files = dir.listFiles();

        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                Log.d("BizReisen CACHE", files[i].getName());
            } else {
                printDir(files[i]);
            }
        }
    }

    /**
     * First run opens settings in startup mode; its result comes back as REQUESTCODE_SETTINGS with
     * firstStartup set.
     */
    private void processFirstStartup() {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("mode", SettingsActivity.Mode.Startup.toString());
        intent.putExtra("first_startup", "true");
        startActivityForResult(intent, REQUESTCODE_SETTINGS);
    }

    private void processLogin(String url) {
        processLogin(url, false);
    }

    private void processLogin(String url, boolean showDialogFirst) {
        processLogin(url, showDialogFirst, false);
    }

    /**
     * Checks the whitelist first. In login-dialog mode, unless forced, it opens the flick screen
     * when a flick password exists, or the login dialog (posted through mHandler when
     * showDialogFirst is true). Otherwise the URL loads directly and the crash-report prompt may
     * appear once.
     */
    private void processLogin(String url, boolean showDialogFirst, boolean forceLoadUrl) {
        WhiteListManager wm = WhiteListManager.getInstance();
        if (!wm.checkUrlWhiteList(url)) {
            showDialog(DIALOG_LOAD_EXCEPT_WHITELIST_URL);
            return;
        }

        if (WhiteListManager.getInstance().showLoginDialog() && !forceLoadUrl) {
            FlickKeyManager manager = FlickKeyManager.getInstance();
            manager.loadKeyMapping(this);
            if (WhiteListManager.getInstance().isFlickInput() &&
                    FlickKeyManager.getInstance().isPasswordSet()) {
                if (!flickLoginCall) {
                	Intent i = new Intent(this, FlickLoginActivity.class);
                	i.putExtra("LOGIN_URL", url);
                	i.putExtra("USERNAME", mApp.getC1Username());
                	startActivityForResult(i, REQUESTCODE_FLICK_INPUT);
                	flickLoginCall = true;
                }
            } else {
                if (showDialogFirst) {
                    showC1LoginDialogOnUIThread(url);
                } else {
                    showC1LoginDialog(url);
                }
            }
        } else {
            loadUrl(url);
            if (nonSendReportExists() && !showClashReport) {
                showClashReport = true;
                ClashReporter.bugreport(BizReisen.this);
            }
        }
    }


    /**
     * Stops at the first device check that fails, since its dialog is then on screen.
     */
    private void processStartup() {
        if (startupCheck()) {
            return;
        }

        processStartupSecond();
    }

    /**
     * A first run goes to settings; later runs go straight to the start check, whose result drives
     * the homepage load.
     */
    private void processStartupSecond() {
        if (isFirstStartup()) {
            processFirstStartup();
            firstStartup = true;
        } else {
            startActivityForResult(new Intent(this, StartCheckActivity.class), REQUESTCODE_START_CHECK);
        }
    }

    /**
     * A page ending in Login.do is fetched again with authAndLoad, using the saved username and
     * the in-memory password, instead of webview.reload(); other pages reload normally. An empty
     * or missing URL does nothing.
     */
    private void reloadWebPage() {
        String url = null;
        if (webview.getOriginalUrl() != null) {
            url = webview.getOriginalUrl();
        } else {
            url = webview.getUrl();
        }

        if (url == null || "".equals(url)) {
            return;
        } else if (url.endsWith("Login.do")) {
            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            String user = sharedPref.getString(
                    getString(R.string.pref_key_username), "");
            String pass = getPassword();
            authAndLoad(url, user, pass);
        } else {
            webview.reload();
        }
    }

    /**
     * Hides the stop message only if it is still showing, so a delayed call after a manual hide
     * changes nothing.
     */
    private void removeWindow() {
        if (mShowing) {
            mShowing = false;
            mDialogText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Blanks the stored proxy settings without touching ProxyManager's values.
     */
    private void resetProxySetting() {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getString(R.string.pref_key_proxy_url), "");
        editor.putString(getString(R.string.pref_key_proxy_port), "");
        editor.putString(getString(R.string.pref_key_amache_pass), "");
        editor.putString(getString(R.string.pref_key_proxy_whitelist), "");
        editor.putString(getString(R.string.pref_key_proxy_license), "");
        editor.commit();
    }

    /**
     * The username is saved to preferences, while the password goes only to the static field that
     * getPassword and reloadWebPage read.
     */
    private void saveC1UserInfo(String user, String pass) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(getString(R.string.pref_key_username), user);
        BizReisen.password = pass;
        PreferenceUtil.savePreference(this, map);
    }

    public static void setLoginAfterSleep() {
        loginAfterSleep = true;
    }

    /**
     * The start check runs again when the homepage or whitelist changed, or when the whitelist is
     * still in the Ready state.
     */
    private boolean shouldLoadWhitelist() {
        return mApp.isHomepageChanged() ||
                mApp.isWhitelistChanged() ||
                WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.Ready;
    }

    /**
     * A blank, empty or missing page needs a login; a loaded page needs one only after a homepage
     * change.
     */
    private boolean shouldLogin() {
        String url = webview.getUrl();

        if (url != null && !"".equals(url) && !"about:blank".equals(url)) {
            if (mApp.isHomepageChanged()) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Shows the login dialog for url, replacing any open one, and blanks the page first unless the
     * homepage is a proxy code. When an activation user ID exists, the username field is filled
     * with it and locked. Login saves the username and password, then calls authAndLoad. Focus
     * goes to the password when a username is already known.
     */
    private void showC1LoginDialog(final String url) {
        if (!StringUtil.isProxyCode(mApp.getHomepageOrg())) {
            webview.loadUrl("about:blank");
        }

        if (mC1LoginDialog != null) {
            mC1LoginDialog.dismiss();
        }
        View view = LayoutInflater.from(this).inflate(R.layout.c1_login_dialog, null);

        final EditText et_user = (EditText) view.findViewById(R.id.c1_username);
        final EditText et_pass = (EditText) view.findViewById(R.id.c1_password);
        et_user.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
        et_user.setOnLongClickListener(new DisableLongClickListener());
        et_pass.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
        et_pass.setOnLongClickListener(new DisableLongClickListener());

        String activationCode = ActivationManager.getInstance().getUserId();
        if (activationCode != null && activationCode.length() != 0) {
            et_user.setText(activationCode);
            et_user.setEnabled(false);
            et_user.setFocusable(false);
            et_user.setFocusableInTouchMode(false);
        } else {
            et_user.setText(mApp.getC1Username());
        }

        if (mApp.isDebuggable()) {
            et_pass.setText(mApp.getC1Password());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.login_title);
        builder.setView(view);
        builder.setPositiveButton(R.string.login,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String user = et_user.getText().toString();
                        String pass = et_pass.getText().toString();
                        saveC1UserInfo(user, pass);
                        authAndLoad(url, user, pass);
                    }
                });
        builder.setNegativeButton(R.string.dialog_cancel, null);

        mC1LoginDialog = builder.create();
        if (mApp.getC1Username() != null
                && mApp.getC1Username().length() > 0) {
            et_pass.requestFocus();
        } else {
            et_user.requestFocus();
        }
        mC1LoginDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mC1LoginDialog.show();
    }

    /**
     * Lets worker threads and page callbacks open the login dialog on the handler's thread.
     */
    private void showC1LoginDialogOnUIThread(final String url) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                showC1LoginDialog(url);
            }
        });
    }

    private void showConnectionError(String url) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_title_connection_error)
                .setMessage(getString(R.string.connection_error, url))
                .setPositiveButton(R.string.dialog_ok, null).create().show();
    }

    /**
     * Shows the HTTP auth dialog, filled with any given username and password. The handler, host
     * and realm are kept in fields so a rotation can rebuild it. OK saves the pair in the WebView
     * for this host and realm and proceeds; Cancel and back cancel the request. Every exit clears
     * the handler and dialog fields.
     */
    private void showHttpAuthenication(final HttpAuthHandler handler, String host,
            String realm, String username, String password, int focuseId) {
        final View textEntryView = LayoutInflater.from(this)
                .inflate(R.layout.http_auth_dialog, null);

        final EditText et_user = (EditText) textEntryView.findViewById(R.id.http_auth_username_edit);
        final EditText et_pass = (EditText) textEntryView.findViewById(R.id.http_auth_password_edit);
        et_user.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
        et_pass.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
        et_user.setOnLongClickListener(new DisableLongClickListener());
        et_pass.setOnLongClickListener(new DisableLongClickListener());

        if (username != null) {
            et_user.setText(username);
        }

        if (password != null) {
            et_pass.setText(password);
        }

        mHttpAuthHandler = handler;
        if (host != null) {
            mHost = host;
        }

        if (realm != null) {
            mRealm = realm;
        }

        ((TextView) textEntryView.findViewById(R.id.host_view)).setText(host);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(mRealm)
                .setIcon(android.R.drawable.ic_dialog_alert).setView(textEntryView)
                .setPositiveButton(R.string.auth_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String user = et_user.getText().toString();
                        String pass = et_pass.getText().toString();
                        webview.setHttpAuthUsernamePassword(mHost, mRealm, user, pass);
                        handler.proceed(user, pass);
                        mHttpAuthHandler = null;
                        mHttpAuthenicationDialog = null;
                    }
                })
                .setNegativeButton(R.string.auth_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        handler.cancel();
                        mHttpAuthHandler = null;
                        mHttpAuthenicationDialog = null;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                handler.cancel();
                                mHttpAuthHandler = null;
                                mHttpAuthenicationDialog = null;
                            }
                        }).create();

        // focuseId restores focus to the field that had it before a rotation; 0 puts focus on the
        // username field.
        if (focuseId != 0) {
            View requestFocusView = textEntryView.findViewById(focuseId);
            requestFocusView.requestFocus();
        } else {
            textEntryView.findViewById(R.id.http_auth_username_edit).requestFocus();
        }

        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

        mHttpAuthenicationDialog = dialog;
    }

    private void showHttpError(int statusCode) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_title_connection_error)
                .setMessage(getString(R.string.http_error, statusCode))
                .setPositiveButton(R.string.dialog_ok, null).create().show();
    }

    private boolean showLoginDialog(String url) {
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        String[] targets = { "StartPage.do", "/c1scripts", "/c1scriptssp",
                "/c1notsp", "/c1checkid", };
        for (String target : targets) {
            if (url.endsWith(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dialog for typing a URL, filled with the current page unless it is about:blank. The
     * whitelist check runs on the text as typed; text not starting with "http" then gets the
     * bookmark prefix resource in front. Login pages go through processLogin, other URLs load
     * directly.
     */
    private void showMove(String url) {
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_url, null);
        tv_url = (TextView) view.findViewById(R.id.url_edit);
        tv_url.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
        tv_url.setOnLongClickListener(new DisableLongClickListener());

        if (!"about:blank".equals(url)) {
            tv_url.setText(url);
        }
        view.computeScroll();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_move)).setView(view).setPositiveButton(R.string.dialog_move,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String target = tv_url.getText().toString();
                        if (!"".equals(target)) {
                            WhiteListManager wm = WhiteListManager.getInstance();
                            if (!wm.checkUrlWhiteList(target)) {
                                showDialog(DIALOG_LOAD_EXCEPT_WHITELIST_URL);
                                mMoveDialog = null;
                                return;
                            }
                            if (!target.startsWith("http")) {
                                String prefix = getString(R.string.bookmark_prefix);
                                target = prefix + target;
                            }
                            if (showLoginDialog(target)) {
                                processLogin(target);
                            } else {
                                webview.loadUrl(target);
                            }
                        }
                        mMoveDialog = null;
                    }
                }).setNegativeButton(R.string.dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mMoveDialog = null;
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        tv_url.requestFocus();
        mMoveDialog = dialog;
    }

    /**
     * Builds the settings menu with positions worked out at run time; a missing item keeps index
     * -1, which never equals a tapped position. Example: flick input, whitelist Complete, no URL
     * restriction and the home icon shown gives 0 URL input, 1 homepage, 2 crash log, 3 password
     * reset, 4 settings, 5 quit. While the whitelist is not Complete only settings and quit
     * remain, at 0 and 1.
     */
    private void showOtherMenu() {
        int whichInputURL = -1, whichHomepage = -1, whichPreference = -1, whichClashLog = -1, whichFinish = -1, whichResetPassword = -1;

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean restriction = defaultSharedPreferences.getBoolean(getString(R.string.pref_key_restriction),
                OriginalApplication.DEFAULT_RESTRICTION);
        boolean limitUrl = defaultSharedPreferences.getBoolean(getString(R.string.pref_key_limit_url),
                OriginalApplication.DEFAULT_LIMIT_URL);

        List<String> ids = new ArrayList<String>();
        int idIndex = 0;

        WhiteListManager instance = WhiteListManager.getInstance();
        if (WhiteListManager.getInstance().isFlickInput()) {
            if (WhiteListManager.Status.Complete == instance.getStatus()) {
                if (restriction && !limitUrl) {
                    if (!WhiteListManager.getInstance().showHomepageIcon()) {
                        whichClashLog = idIndex++;
                        ids.add(getString(R.string.clash_history));
                        whichResetPassword = idIndex++;
                        ids.add(getString(R.string.menu_password_reset));
                    } else {
                        whichHomepage = idIndex++;
                        ids.add(getString(R.string.menu_homepage_title));
                        whichClashLog = idIndex++;
                        ids.add(getString(R.string.clash_history));
                        whichResetPassword = idIndex++;
                        ids.add(getString(R.string.menu_password_reset));
                    }
                } else {
                    if (!WhiteListManager.getInstance().showHomepageIcon()) {
                        whichInputURL = idIndex++;
                        ids.add(getString(R.string.menu_input_url_title));
                        whichClashLog = idIndex++;
                        ids.add(getString(R.string.clash_history));
                        whichResetPassword = idIndex++;
                        ids.add(getString(R.string.menu_password_reset));
                    } else {
                        whichInputURL = idIndex++;
                        ids.add(getString(R.string.menu_input_url_title));
                        whichHomepage = idIndex++;
                        ids.add(getString(R.string.menu_homepage_title));
                        whichClashLog = idIndex++;
                        ids.add(getString(R.string.clash_history));
                        whichResetPassword = idIndex++;
                        ids.add(getString(R.string.menu_password_reset));
                    }
                }
            }
        } else {
            if (WhiteListManager.Status.Complete == instance.getStatus()) {
                if (restriction && !limitUrl) {
                    if (!WhiteListManager.getInstance().showHomepageIcon()) {
                        whichClashLog = idIndex++;
                        ids.add(getString(R.string.clash_history));
                    } else {
                        whichHomepage = idIndex++;
                        ids.add(getString(R.string.menu_homepage_title));
                        whichClashLog = idIndex++;
                        ids.add(getString(R.string.clash_history));
                    }
                } else {
                    if (!WhiteListManager.getInstance().showHomepageIcon()) {
                        whichInputURL = idIndex++;
                        ids.add(getString(R.string.menu_input_url_title));
                        whichClashLog = idIndex++;
                        ids.add(getString(R.string.clash_history));
                    } else {
                        whichInputURL = idIndex++;
                        ids.add(getString(R.string.menu_input_url_title));
                        whichHomepage = idIndex++;
                        ids.add(getString(R.string.menu_homepage_title));
                        whichClashLog = idIndex++;
                        ids.add(getString(R.string.clash_history));
                    }
                }
            }
        }
        /* 末尾の2項目は設定と終了 */
        whichPreference = idIndex++;
        ids.add(getString(R.string.menu_progress_title));
        whichFinish = idIndex++;
        ids.add(getString(R.string.menu_stop_title));

        final int finalInputURL = whichInputURL, finalHomepage = whichHomepage, finalPreference = whichPreference, finalClashLog =
                whichClashLog, finalFinish = whichFinish, finalResetPassword = whichResetPassword;

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.menu_more_titile)
                .setItems(ids.toArray(new String[0]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        if (which == finalInputURL) {
                            showMove(webview.getUrl());
                        } else if (which == finalHomepage) {
                            goHomePage();
                        } else if (which == finalPreference) {
                            // With restriction on and a homepage that is not a proxy code,
                            // settings open behind a passcode check whose result opens them;
                            // otherwise they open directly with the current URL.
                            boolean restriction = defaultSharedPreferences.getBoolean(
                                    getString(R.string.pref_key_restriction),
                                    OriginalApplication.DEFAULT_RESTRICTION);
                            Intent intent = new Intent(BizReisen.this, Passcode.class);
                            if (restriction && !StringUtil.isProxyCode(mApp.getHomepageOrg())) {
                                intent.putExtra("mode", Passcode.Mode.Confirm.toString());
                                startActivityForResult(intent, REQUESTCODE_PASSCODE);
                            } else {
                                Intent settings = new Intent(BizReisen.this, SettingsActivity.class);
                                settings.putExtra("NOW_URL", webview.getUrl());
                                startActivityForResult(settings, REQUESTCODE_SETTINGS);
                            }
                        } else if (which == finalClashLog) {
                            Intent intent = new Intent(BizReisen.this, ClashLog.class);
                            startActivityForResult(intent, REQUESTCODE_CLASHLOG);
                        } else if (which == finalFinish) {
                            mApp.clearClipboard();
                            finish();
                            mApp.kill();
                        } else if (which == finalResetPassword) {
                            SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                            editor.putString(getString(R.string.pref_key_flick_password_mapping), null);
                            editor.commit();
                            FlickKeyManager.getInstance().loadKeyMapping(BizReisen.this);

                            Intent i = new Intent(BizReisen.this, FlickLoginActivity.class);
                            startActivity(i);
                        }
                    }
                }).create();
        dialog.show();
    }

    private void sslEnd() {
        isSSL = false;
        sslURL = null;
    }

    private void sslStart(String url) {
        isSSL = true;
        sslURL = url;
    }

    /**
     * Replaces any open progress dialog so at most one is on screen.
     */
    private void startC1LoginProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.processing_login));
        mProgressDialog.show();
    }

    /**
     * Checks USB connection, then USB debugging, then network, and shows the dialog for the first
     * problem found; true means startup stops here.
     */
    private boolean startupCheck() {
        boolean result = false;
        if (DeviceManager.isUsbConnected(this)) {
            Dialog dialog = DialogUtil.create(this, DIALOG_USB_CONNECTED, null, null);
            dialog.show();
            result = true;
        } else if (DeviceManager.isUsbDebugMode(this)) {
            Dialog dialog = DialogUtil.create(this, DIALOG_USB_DEBUG, null, null);
            dialog.show();
            result = true;
        } else if (!DeviceManager.checkNetworkConnection(this)) {
            Dialog dialog = DialogUtil.create(this, DIALOG_NETWORK_IS_NOT_CONNECTED, null, null);
            dialog.show();
            result = true;
        }
        return result;
    }

    /**
     * Posted so authAndLoad's worker thread can dismiss the dialog on the handler's thread.
     */
    private void stopC1LoginProgress() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Wipes the WebView cache, history, stored HTTP auth, web storage and all files in the app's
     * files directory, plus form data and cookies when asked. It then calls restartPackage for the
     * two package names held in the entry_value_office_suite resource.
     */
    public void ClearCache(boolean clearFormData, boolean clearCookie) {
        webview.clearCache(true);

        if (clearFormData) {
            webview.clearFormData();
        }

        if (clearCookie) {
            CookieManager.getInstance().removeAllCookie();
        }

        webview.clearHistory();

        WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();

        WebStorage.getInstance().deleteAllData();

        deleteCache();

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        am.restartPackage(getString(R.string.entry_value_office_suite));
        am.restartPackage(getString(R.string.entry_value_office_suite) + "_registered");
    }

    public void allReset() {
        allReset(true);
    }

    /**
     * Full reset: clears default preferences and the check/report date preferences (activation
     * status too when asked), crash reports, clipboard, notification, WebView data including
     * cookies, the cache directory and all bookmarks.
     */
    public void allReset(boolean clearActivationStatus) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
        getApplicationContext().getSharedPreferences("LAST_ADDRESS_CHECK_COMPLETE_DATE", MODE_PRIVATE).edit().clear().commit();
        getApplicationContext().getSharedPreferences("LAST_MALWARE_CHECK_COMPLETE_DATE", MODE_PRIVATE).edit().clear().commit();
        getApplicationContext().getSharedPreferences("LAST_MALWARE_REPORT_DATE", MODE_PRIVATE).edit().clear().commit();
        if (clearActivationStatus) {
            getApplicationContext().getSharedPreferences(
                    "ALL_USER_ACTIVATION_STATUS", MODE_PRIVATE).edit().clear()
                    .commit();
        }
        ClashReporter.deleteAll();
        mApp.clearClipboard();
        clearNotification();
        ClearCache(true, true);
        FileUtil.deleteCacheDir(getCacheDir());
        deleteAllBookmark();
    }

    /**
     * Lets other threads run allReset through mHandler.
     */
    public void allResetOnHandler() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                allReset();
            }
        });
    }

    public void clearNotification() {
        mNotificationManager.cancel(SSL_NOTIFICATION_ID);
    }

    /**
     * Removes every file returned by fileList(), the app's private files directory, on each call.
     */
    public void deleteCache() {
        String[] files = fileList();
        for (String file : files) {
            deleteFile(file);
        }
    }

    /**
     * Same wipe as ClearCache(true, true) without the restartPackage calls, followed by an arrow
     * refresh because the history is now empty.
     */
    public void deleteCacheOnSleep() {
        webview.clearCache(true);

        webview.clearFormData();

        CookieManager.getInstance().removeAllCookie();

        webview.clearHistory();

        WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();

        WebStorage.getInstance().deleteAllData();

        deleteCache();

        controlBackForwardVisibility();
    }

    /**
     * A back press with history goes to goBackWebPage. Without history it asks to quit when no
     * popup is open, and returns false without calling super in both cases, so the activity's own
     * back handling does not run on this path.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (webview.canGoBack()) {
                goBackWebPage();
                return true;
            } else {
                if (windowStateList.size() == 0) {
                    showDialog(DIALOG_FINISH);
                }
                return false;
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Starts and immediately stops CBRService.
     */
    public void front() {
        Intent intent = new Intent(this, CBRService.class);
        startService(intent);
        stopService(intent);
    }

    public String getUrl() {
        return webview.getUrl();
    }


    /**
     * Stops the current load before blanking, so a slow page cannot finish over the blank page.
     */
    public void loadAboutBlank() {
        webview.stopLoading();
        webview.loadUrl("about:blank");
    }

    public void loadBlank() {
        webview.loadUrl("about:blank");
    }

    /**
     * Continues each flow after a child activity returns. Settings apply homepage, activation or
     * proxy changes; the start check either opens the homepage or maps the whitelist status to an
     * error; the other codes finish bookmark, passcode, address-book, device-admin and flick-login
     * flows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);

        switch (requestCode) {
        case REQUESTCODE_SETTINGS:
            // A changed homepage also invalidates the stored flick key mapping.
            if (mApp.isHomepageChanged()) {
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                editor.putString(getString(R.string.pref_key_flick_password_mapping), null);
                editor.commit();
            }

            // After the first run, a homepage change blanks the proxy settings and asks for a
            // restart instead of applying the change in place.
            if (mApp.isHomepageChanged() && !firstStartup) {
                resetProxySetting();
                showDialog(DIALOG_RESTART);
                return;
            }

            // A changed activation code resets everything but the homepage and code, blanks the
            // page and clears the session's proxy code. With a proxy it authenticates again with
            // the new code; a failure whose message ends in "401" marks the device not activated
            // and resets through the root activity.
            if (mApp.isActivationCodeChanged() && !firstStartup) {
                allResetWithoutActivationCode();
                webview.loadUrl("about:blank");
                ISessionHandler amacheSession = AmacheSessionHelper.getSession();
                if (amacheSession != null) {
                    amacheSession.setAmacheCode(null);
                    ProxyManager proxyMgr = ProxyManager.getInstance();
                    if (proxyMgr.useProxy()) {
                        try {
                            // load(null, null) starts an empty key store, which the socket factory
                            // below receives.
                            KeyStore localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                            localTrustStore.load(null, null);
                            String activationCode = PreferenceUtil.getStringValue(this, R.string.pref_key_activation, "");
                            if (ActivationManager.getInstance().isActivated()) {
                                AmacheAuthHelper.build()
                                        .withAmacheAddress(proxyMgr.getProxyAddress(), proxyMgr.getProxyPort())
                                        .withHeader("X-UDID", DeviceManager.getDeviceId(this))
                                        .withHeader("User-Agent", useragent)
                                        .withAmacheDomain(proxyMgr.getProxyCodeStr())
                                        .withAmacheAuthCredential(activationCode,
                                                AMACHE_ACTIVATED_PASS)
                                        .withCustomSSLSocketFactory(new NoSecuritySSLSocketFactory(localTrustStore))
                                        .executeAuth();
                            } else {
                                AmacheAuthHelper.build()
                                        .withAmacheAddress(proxyMgr.getProxyAddress(), proxyMgr.getProxyPort())
                                        .withHeader("X-UDID", DeviceManager.getDeviceId(this))
                                        .withHeader("User-Agent", useragent)
                                        .withAmacheDomain(proxyMgr.getProxyCodeStr())
                                        .withAmacheAuthCredential(activationCode,
                                                AMACHE_AUTH_PASS)
                                        .withCustomSSLSocketFactory(new NoSecuritySSLSocketFactory(localTrustStore))
                                        .executeAuth();
                                ActivationManager.getInstance().setStatus("activated");
                            }

                        } catch (Exception e) {
                            Log.d(TAG, String.valueOf(e.getMessage()));
                            if (e.getMessage() != null && e.getMessage().endsWith("401")) {
                                ActivationManager.getInstance().setStatus("not_activated");
                                ActivityMapManager.getInstance().getRootActivity().showActivationErrorDialog();
                                ActivityMapManager.getInstance().getRootActivity().allResetOnHandler();
                                ActivityMapManager.getInstance().getRootActivity().loadAboutBlank();
                                return;
                            }
                        }
                    }
                }

                preLogin(mApp.getHomepage());
                mApp.setHomepageChanged(false);
                mApp.setWhitelistChanged(false);
                mApp.setActivationCodeChanged(false);
                return;
            }

            // A changed proxy-code homepage fetches fresh proxy settings; a homepage that is not a
            // proxy code clears them.
            if (mApp.isHomepageChanged() && StringUtil.isProxyCode(mApp.getHomepageOrg())) {
                getProxySetting();
            } else if(!StringUtil.isProxyCode(mApp.getHomepageOrg())) {
                ProxyManager.getInstance().reset();
                resetProxySetting();
            }
            ActivationManager.getInstance().load(this);

            // Turning on a proxy swaps the main window's page client; turning it off leaves the
            // current client in place.
            if (ProxyManager.getInstance().useProxy()) {
                mWebViewClient = new AmacheWebViewClient();
                webview.setWebViewClient(mWebViewClient);
            }
            // Either the start check runs again, with the change flags cleared before it starts,
            // or the homepage login runs when shouldLogin asks for it and the flags are cleared
            // afterwards.
            if (shouldLoadWhitelist()) {
                mApp.setHomepageChanged(false);
                mApp.setWhitelistChanged(false);
                startActivityForResult(new Intent(this, StartCheckActivity.class), REQUESTCODE_START_CHECK);
            } else {
                if (shouldLogin()) {
                    processLogin(mApp.getHomepage(), true);
                }
                mApp.setHomepageChanged(false);
                mApp.setWhitelistChanged(false);
                mApp.setActivationCodeChanged(false);
            }
            break;
        // Returning from the crash log reopens the homepage login dialog when no page is loaded.
        case REQUESTCODE_CLASHLOG:
            if (shouldLogin()) {
                showC1LoginDialogOnUIThread(mApp.getHomepage());
            }
            break;

        // A passed passcode check opens settings in the mode the passcode screen returned.
        case REQUESTCODE_PASSCODE:
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra("mode", data.getStringExtra("mode"));
                startActivityForResult(intent, REQUESTCODE_SETTINGS);
            }
            break;

        // A chosen bookmark must pass the whitelist; login pages go through processLogin and
        // others load directly.
        case REQUESTCODE_BOOKMARK:
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    String url = bundle.getString("SELECT_URL");
                    WhiteListManager wm = WhiteListManager.getInstance();
                    if (!wm.checkUrlWhiteList(url)) {
                        showDialog(DIALOG_LOAD_EXCEPT_WHITELIST_URL);
                        return;
                    }
                    if (showLoginDialog(url)) {
                        processLogin(url, true);
                    } else {
                        webview.loadUrl(url);
                    }
                }
            }
            break;

        case REQUESTCODE_START_CHECK:
            if (resultCode == RESULT_OK) {
                String url = null;
                Intent appLinkIntent = getIntent();
                if (appLinkIntent != null) {
                    Uri appLinkData = appLinkIntent.getData();
                    if (appLinkData != null)  {
                        url = appLinkData.toString();
                        if (url.startsWith("connectone:")) {
                            url = url.substring("connectone:".length());
                        }
                    }
                }
                controlHomepageButton();
                createMenuList();
                ProxyManager proxyMgr = ProxyManager.getInstance();
                if (proxyMgr.useProxy()) {
                    try {
                        KeyStore localTrustStore = KeyStore
                                .getInstance(KeyStore.getDefaultType());
                        localTrustStore.load(null, null);
                        String activationCode = PreferenceUtil
                                .getStringValue(this, R.string.pref_key_activation, "");
                        // An already activated device authenticates with the activated password;
                        // otherwise it uses the other password and is marked "activated" when that
                        // succeeds. A message ending in "401" marks it not activated, shows the
                        // activation error and resets the app through the root activity.
                        if (ActivationManager.getInstance().isActivated()) {
                            AmacheAuthHelper.build()
                                .withAmacheAddress(proxyMgr.getProxyAddress(),
                                        proxyMgr.getProxyPort())
                                .withHeader("X-UDID",
                                        DeviceManager.getDeviceId(this))
                                .withHeader("User-Agent", useragent)
                                .withAmacheDomain(proxyMgr.getProxyCodeStr())
                                .withAmacheAuthCredential(activationCode,
                                        AMACHE_ACTIVATED_PASS)
                                .withCustomSSLSocketFactory(
                                        new NoSecuritySSLSocketFactory(localTrustStore))
                                .executeAuth();
                        } else {
                            AmacheAuthHelper.build()
                                .withAmacheAddress(proxyMgr.getProxyAddress(),
                                    proxyMgr.getProxyPort())
                                .withHeader("X-UDID",
                                    DeviceManager.getDeviceId(this))
                                .withHeader("User-Agent", useragent)
                                .withAmacheDomain(proxyMgr.getProxyCodeStr())
                                .withAmacheAuthCredential(activationCode,
                                        AMACHE_AUTH_PASS)
                                .withCustomSSLSocketFactory(
                                        new NoSecuritySSLSocketFactory(localTrustStore))
                                .executeAuth();
                            ActivationManager.getInstance().setStatus(
                                    "activated");
                        }

                    } catch (Exception e) {
                        Log.d(TAG, String.valueOf(e.getMessage()));
                        if (e.getMessage() != null && e.getMessage().endsWith("401")) {
                            ActivationManager.getInstance()
                                    .setStatus("not_activated");
                            ActivityMapManager.getInstance().getRootActivity().showActivationErrorDialog();
                            ActivityMapManager.getInstance().getRootActivity().allResetOnHandler();
                            ActivityMapManager.getInstance().getRootActivity().loadAboutBlank();
                            return;
                        }
                    }
                    // The WebView is routed through the proxy address and port from ProxyManager;
                    // a failure is only logged.
                    try {
                        AmacheProxyHelper.setProxy(webview, proxyMgr.getProxyAddress(), proxyMgr.getProxyPort());
                    } catch (HandleException e) {
                        Log.d(TAG, String.valueOf(e.getMessage()));
                    }
                }
                firstStartup = false;


                // After three malware-server failures the only button wipes the malware info and
                // WebView data and closes the app.
                if (WhiteListManager.getInstance().isMalwareServerThreeTimeError()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.confirm));
                    builder.setMessage(R.string.error_malware_server_three_times_but_continue);
                    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PreferenceUtil.resetMalwareInfo(BizReisen.this);
                            ClearCache(true, true);
                            finish();
                            clearNotification();
                            mApp.prepareKill();
                        }
                    };
                    builder.setNegativeButton(R.string.dialog_ok, positiveListener);
                    builder.show();
                } else {
                    preLoginAndErrorCheck(url);
                }
            } else {
                // Failed start check: each whitelist status maps to its own dialog, and connection
                // or not-found failures show the error page. The two address-book errors open
                // ShowDialogActivity for a result, so closing that dialog returns as
                // REQUESTCODE_ADDRESS_BOOK_CHECK.
                if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.NoConnection) {
                    webview.loadUrl("file:///android_asset/error.html");
                } else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.APP_BLACKLIST) {
                    DialogUtil.sendShowDialogIntent(this, DIALOG_APP_BLACKLIST);
                } else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.ADDRESS_SETTING_ERROR) {
                    DialogUtil.sendShowDialogIntent(this, DIALOG_WHITELIST_ADDRESS_BOOK_SETTING_ERROR);
                } else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.ADDRESS_BOOK_ERROR) {
                    Intent nextIntent = new Intent(this, ShowDialogActivity.class);
                    nextIntent.putExtra("dialogid", DIALOG_WHITELIST_ADDRESS_BOOK_ERROR);
                    startActivityForResult(nextIntent, REQUESTCODE_ADDRESS_BOOK_CHECK);
                } else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.ADDRESS_NAME_LENGTH_ERROR) {
                    DialogUtil.sendShowDialogIntent(this, DIALOG_WHITELIST_ADDRESS_BOOK_NAME_LENGTH_ERROR);
                } else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.ADDRESS_BOOK_ERROR0) {
                    Intent nextIntent = new Intent(this, ShowDialogActivity.class);
                    nextIntent.putExtra("dialogid", DIALOG_WHITELIST_ADDRESS_BOOK_ERROR0);
                    startActivityForResult(nextIntent, REQUESTCODE_ADDRESS_BOOK_CHECK);
                } else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.NotFound) {
                    webview.loadUrl("file:///android_asset/error.html");
                } else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.VERSION_ERROR) {
                    DialogUtil.sendShowDialogIntent(this, DIALOG_WHITELIST_NOT_ALLOWED_VERSION_ERROR);
                } else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.BLACK_APPLICATION_RUNNING) {
                    DialogUtil.sendShowDialogIntent(this, DIALOG_WHITELIST_BLACK_APPLICATION_RUNNING);
                } else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.PASSWORD_QUOLITY_SETTING_INVALID) {
                    DialogUtil.sendShowDialogIntent(this, PASSWORD_QUOLITY_SETTING_INVALID);
                } else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.PASSWORD_LENGTH_SETTING_INVALID) {
                    DialogUtil.sendShowDialogIntent(this, PASSWORD_LENGTH_SETTING_INVALID);
                } else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.MALWARE_EXIST) {
                    DialogUtil.sendShowDialogIntent(this, MALWARE_EXIST);
                } else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.MALWARE_SERVER_CONNECT_ERROR) {
                    DialogUtil.sendShowDialogIntent(this, MALWARE_SERVER_CONNECT_ERROR);
                } else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.SESSION_KEEP_SETTING_ERROR) {
                    DialogUtil.sendShowDialogIntent(this, SESSION_KEEP_SETTING_ERROR);
                } else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.MALWARE_SEND_TIMEOUT) {
                    DialogUtil.sendShowDialogIntent(this, MALWARE_SEND_TIMEOUT);
                } else if (WhiteListManager.getInstance().isMalwareServerError()) {
                    DialogUtil.sendShowDialogIntent(this, MALWARE_SEND_TIMEOUT);
                }
            }
            break;

        // After device admin is granted, startup goes on to settings or the start check; a refusal
        // shows the disable-admin dialog.
        case REQUESTCODE_DEVICE_ADMIN:
            if (resultCode == RESULT_OK) {
                processStartupSecond();
            } else {
                DialogUtil.sendShowDialogIntent(this, DIALOG_DISABLE_ADMIN);
            }
            break;

        // Closing an address-book error dialog marks the whitelist Complete and continues to the
        // homepage, with the malware-error prompt first when needed.
        case REQUESTCODE_ADDRESS_BOOK_CHECK:
            WhiteListManager.getInstance().setStatus(WhiteListManager.Status.Complete);
            controlHomepageButton();
            preLoginAndErrorCheck(null);
            break;

        // The flick screen returns username, password and login URL; the pair is saved when both
        // are present and the login runs only when all three are. flickLoginCall is cleared first
        // so the next login can open the screen again.
        case REQUESTCODE_FLICK_INPUT:
            flickLoginCall = false;
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    String user = bundle.getString("USERNAME");
                    String pass = bundle.getString("PASSWORD");
                    if (user != null && pass != null) {
                        saveC1UserInfo(user, pass);
                    }
                    String loginUrl = bundle.getString("LOGIN_URL");
                    if (user != null && pass != null && loginUrl != null) {
                        authAndLoad(loginUrl, user, pass);
                    }
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Rebuilds the open URL and HTTP auth dialogs after a configuration change, carrying over the
     * typed username, password and the focused field.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged(S)");
        super.onConfigurationChanged(newConfig);
        if (mMoveDialog != null) {
            String url = webview.getUrl();
            mMoveDialog.dismiss();
            showMove(url);
        }
        if (mHttpAuthenicationDialog != null) {
            EditText et_user = (EditText) mHttpAuthenicationDialog.findViewById(R.id.http_auth_username_edit);
            EditText et_pass = (EditText) mHttpAuthenicationDialog.findViewById(R.id.http_auth_password_edit);
            String user = et_user.getText().toString();
            String pass = et_pass.getText().toString();
            mHttpAuthenicationDialog.dismiss();
            View view = mHttpAuthenicationDialog.getCurrentFocus();
            int focuseId = view.getId();
            showHttpAuthenication(mHttpAuthHandler, mHost, mRealm, user, pass, focuseId);
        }
    }

    /**
     * Sets up the screen in a fixed order: screenshots blocked on API 14 and up, crash reports set
     * up and old ones removed, stop-message overlay added through a posted runnable, content view,
     * activation state, proxy settings, WebView clients, data wipe, settings, toolbar,
     * notifications and the JavaScript bridge, and finally the startup checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (WhiteListManager.isApiUpper14()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (mApp.isDebuggable()) {
            cacheSize = FileUtil.calcFileSize(getCacheDir());
            Log.d(TAG, "cacheSize=" + cacheSize);
            printDir(getCacheDir());
        }
        ClashReporter.setup(this);
        deleteOldClashReport();
        mApp.cleanInternalDir();

        mDialogText = (TextView) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_position, null);
        mDialogText.setVisibility(View.INVISIBLE);
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mHandler.post(new Runnable() {
            public void run() {
                mReady = true;
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
                mWindowManager.addView(mDialogText, lp);
            }
        });

        setContentView(R.layout.main);
        webview = (WebView) findViewById(R.id.main_webview);

        ActivationManager.getInstance().load(this);

        String amacheAddr = PreferenceUtil.getStringValue(this, R.string.pref_key_proxy_url, "");
        String amachePort = PreferenceUtil.getStringValue(this, R.string.pref_key_proxy_port, "");
        String amachePass = PreferenceUtil.getStringValue(this, R.string.pref_key_amache_pass, "");
        String license = PreferenceUtil.getStringValue(this, R.string.pref_key_proxy_license, null);
        // Proxy settings are downloaded only when no address and no port are stored and the
        // homepage is a proxy code; otherwise the stored values are loaded into ProxyManager.
        if (StringUtil.isEmpty(amacheAddr) &&
                StringUtil.isEmpty(amachePort) &&
                StringUtil.isProxyCode(mApp.getHomepageOrg())) {
            getProxySetting();
        } else {
            ProxyManager instance = ProxyManager.getInstance();
            instance.setProxyAddress(amacheAddr);
            if (mApp.getHomepageOrg() != null && mApp.getHomepageOrg().length() > 0) {
                if (amachePort != null && amachePort.length() > 0) {
                    try {
                        instance.setProxyPort(Integer.parseInt(amachePort));
                    } catch (Exception e) {
                        webview.loadUrl("file:///android_asset/error.html");
                    }
                }
            }
            instance.setAmachPass(amachePass);
            instance.setProxyCode(mApp.getHomepageOrg());
            instance.setLicense(license);
        }

        webview.setOnLongClickListener(new DisableLongClickListener());
        initWebView(webview);
        // Starting each session with cookies, history, storage and files wiped means no earlier
        // login state reaches the first page.
        ClearCache(true, true);
        initWebSettings(webview.getSettings());
        initWidget();
        initNotification();

        referJsInterface = new ReferJavascriptInterface(this, webview);
        /* JavaScript内で参照するためのJava側インスタンスとクラス名を登録 */
        webview.addJavascriptInterface(referJsInterface, "android");

        // Starts the application's background task before the startup checks run.
        mApp.startBackgroundTask();

        View menulist = findViewById(R.id.menulist);
        // Tapping the menu list area hides the list again.
        menulist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View menulistScroll = findViewById(R.id.menulist_scroll);
                menulistScroll.setVisibility(View.GONE);
            }
        });

        processStartup();

        Log.d(TAG, "onCreate(E)");
    }

    /**
     * Builds the dialogs for showDialog IDs. The quit, restart and activation-restart dialogs wipe
     * WebView data, finish the activity, remove the notification and call mApp.prepareKill().
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Log.d(TAG, "onCreateDialog");
        switch (id) {
        case DIALOG_FINISH:
            AlertDialog finishDialog = new AlertDialog.Builder(BizReisen.this)
            .setTitle(getString(R.string.finish_dialog_title, getString(R.string.app_name)))
            .setPositiveButton(R.string.button_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ClearCache(true, true);
                            finish();
                            clearNotification();
                            mApp.prepareKill();
                        }
                    }).setNegativeButton(R.string.button_no, null).create();
            return finishDialog;
        case DIALOG_INVALID_URL:
            return new AlertDialog.Builder(BizReisen.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.input_error)
                    .setMessage(R.string.invalid_url)
                    .setPositiveButton(R.string.dialog_ok, null).create();
        case DIALOG_NO_VIEWER:
            return DialogUtil.createErrorDialog(this, R.string.no_viewer_setting, null);
        case DIALOG_NOTFOUND_VIEWER:
            return DialogUtil.createErrorDialog(this, R.string.not_found_viewer, null);
        case DIALOG_LOAD_EXCEPT_WHITELIST_URL:
            return new AlertDialog.Builder(BizReisen.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.dialog_title_connection_error)
                    .setMessage(R.string.load_except_white_list_message)
                    .setPositiveButton(R.string.dialog_ok, null).create();
        case DIALOG_STATUS_NOT_FOUND:
            return new AlertDialog.Builder(BizReisen.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.dialog_title_connection_error)
                    .setMessage(R.string.not_found_page)
                    .setPositiveButton(R.string.dialog_ok, null).create();
        case DIALOG_CONNECTION_TIMEOUT:
        case DIALOG_SOCKET_TIMEOUT:
            return new AlertDialog.Builder(BizReisen.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_title_connection_error)
                .setMessage(R.string.timeout)
                .setPositiveButton(R.string.dialog_ok, null)
                .create();
        case DIALOG_NETWORK_IS_NOT_CONNECTED:
            return new AlertDialog.Builder(BizReisen.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.network_is_not_connected_title)
                    .setMessage(R.string.network_is_not_connected_message)
                    .setPositiveButton(R.string.dialog_ok, finishOnClickListener)
                    .create();
        case DIALOG_FAILED_TO_LOADED_WHITELIST:
            return DialogUtil.createErrorDialog(this,
                    R.string.failed_to_loaded_white_list_message, null);
        case DIALOG_NOW_LOADING_WHITELIST:
            return DialogUtil.createErrorDialog(this,
                    R.string.wait_please_now_loading_white_list, null);
        case AU_SS_ERROR:
            return DialogUtil.createErrorDialog(this,
                    R.string.error_au_screenshot_share, null);
        case DENY_DOWNLOAD_ERROR:
            return DialogUtil.createErrorDialog(this,
                    R.string.error_deny_download, null);
        case AOO_VERSION_INVALID:
            return DialogUtil.createErrorDialog(this,
                    R.string.error_aoo_version_invalid, null);
        case DIALOG_RESTART:
            final AlertDialog changeHomepageDialog = new AlertDialog.Builder(
                    BizReisen.this)
                    .setTitle(getString(R.string.change_url_and_restart))
                    .setPositiveButton(R.string.button_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ClearCache(true, true);
                                    finish();
                                    clearNotification();
                                    mApp.prepareKill();
                                }
                            }).create();
            return changeHomepageDialog;
        case DIALOG_RESTART_ACTIVATION:
            final AlertDialog changeActivationCodeDialog = new AlertDialog.Builder(
                    BizReisen.this)
                    .setTitle(R.string.passcode_warning_title)
                    .setMessage(R.string.change_activation_code_and_restart)
                    .setPositiveButton(R.string.button_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ClearCache(true, true);
                                    finish();
                                    clearNotification();
                                    mApp.prepareKill();
                                }
                            }).create();
            return changeActivationCodeDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * On destroy the WebView data, cache directory, overlay and notification are removed before
     * the WebView is destroyed; the proxy is stopped when one is in use.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        ClearCache(true, true);

        FileUtil.deleteCacheDir(getCacheDir());

        if (mReady) {
            mWindowManager.removeView(mDialogText);
        }
        mReady = false;
        clearNotification();

        webview.destroy();
        webview = null;
        mApp.unregistReceivers();
        if (ProxyManager.getInstance().useProxy()) {
            AmxProxy.stop();
        }
    }

    /**
     * A pending forced restart consumes this intent: the flag is cleared and neither super nor the
     * background-time reset runs.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");

        if (OriginalApplication.BizreisenForceRestart) {
            OriginalApplication.BizreisenForceRestart = false;
            return;
        }

        OriginalApplication.backgroundTime = 0;
        super.onNewIntent(intent);
    }

    /**
     * Detaches the title bar attached in onResume and closes the login and progress dialogs, so
     * the two calls stay paired across pause and resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mWindowManager.removeView(mLinearTitle);
        if (mC1LoginDialog != null) {
            mC1LoginDialog.dismiss();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Attaches the title bar as a window that cannot be focused or touched, refreshes the bookmark
     * star, and runs a pending after-sleep login on the root activity once.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (OriginalApplication.isResumeShutdown) {
            OriginalApplication.isShutdown = true;
        }

        if (mApp.isDebuggable()) {
            Toast.makeText(this, "cacheSize=" + cacheSize, Toast.LENGTH_SHORT).show();
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.format = PixelFormat.TRANSLUCENT;
        mWindowManager.addView(mLinearTitle, params);
        controlBookmarkVisibility();

        if (loginAfterSleep) {
            loginAfterSleep = false;
            ActivityMapManager.getInstance().getRootActivity().preLogin(
                    mApp.getHomepage());
        }

    }

    public void preLogin(String url) {
        boolean showLoginDialog = WhiteListManager.getInstance().showLoginDialog();
        boolean loginTarget = showLoginDialog(url);

        String processUrl = url;
        if (showLoginDialog && !loginTarget) {
            if (!StringUtil.isProxyCode(ProxyManager.getInstance().getProxyCode())) {
                processUrl = getStartupUrl(processUrl);
            }
        }

        WhiteListManager wm = WhiteListManager.getInstance();
        if (!wm.checkUrlWhiteList(processUrl)) {
            showDialog(DIALOG_LOAD_EXCEPT_WHITELIST_URL);
            return;
        }

        if (StringUtil.isProxyCode(mApp.getHomepageOrg())) {
            List<MenuInfo> list = MenuListManager.getInstance().getMenuInfo(getContentResolver());
            if (list.size() > 0) {
                processUrl = list.get(0).getUrl();
            }
            loginTarget = true;
        }

        // Login-dialog mode sends the device ID as an X-UDID header; login pages also set STARTUP
        // and reset the auto-login form data to the original url, so onPageFinished can offer the
        // login dialog.
        if (showLoginDialog) {
            if (loginTarget) {
                autoLoginStatus = AutoLoginStatus.STARTUP;
                startupURL = url;
                AutoLoginFormData data = AutoLoginFormData.getInstance();
                data.reset();
                data.setUrl(url);
                Map<String, String> extraHeaders = new HashMap<String, String>();
                String xudid = DeviceManager.getDeviceId(mApp);
                extraHeaders.put("X-UDID", xudid);
                webview.loadUrl(processUrl, extraHeaders);
            } else {
                Map<String, String> extraHeaders = new HashMap<String, String>();
                String xudid = DeviceManager.getDeviceId(mApp);
                extraHeaders.put("X-UDID", xudid);
                webview.loadUrl(processUrl, extraHeaders);
            }
        } else {
            webview.loadUrl(processUrl);
        }
    }


    /**
     * Closes all popups, then removes the main WebView and the menu bar from main_layout.
     */
    public void removeWebView() {
        closeAllPopupWindow();
        LinearLayout main_layout = (LinearLayout) findViewById(R.id.main_layout);
        main_layout.removeView(webview);
        main_layout.removeView(findViewById(R.id.menu_bar));
    }

    /**
     * Same shutdown steps as the restart dialogs, without the data wipe.
     */
    public void restart() {
        finish();
        clearNotification();
        mApp.prepareKill();
    }

    /**
     * The dialog is built through mHandler, so the method can be called from any thread; its Yes
     * button only closes it.
     */
    public void showActivationErrorDialog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(BizReisen.this)
                                .setTitle(android.R.string.dialog_alert_title)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(R.string.activation_error);
                        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                });
            }
        }).start();
    }
}
