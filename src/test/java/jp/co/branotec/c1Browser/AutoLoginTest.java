/*
 * Tests the app's automatic form filling by calling the WebViewClient callbacks directly and
 * recording every loadUrl through a shadow WebView. setUp starts the fixture and installs a
 * whitelist with two form-auth pages and one menu page. It also registers an account that has a
 * hidden id and password for the mail service, launches the app past its start check and clears
 * the record. Each test compares the javascript: URLs the app loads, and thereby also checks that
 * they are loaded on the main thread.
 */
package jp.co.branotec.c1Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import jp.co.branotec.c1Browser.app.AutoLoginManager;
import jp.co.branotec.c1Browser.proxy.TlsHandler;
import jp.co.branotec.c1Browser.tools.PreferenceUtil;

/** フォームの自動入力：form-authのページに隠しID・パスワード、メニューのページに保存した値を入れて送信する */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AutoLoginTest.RecordingWebView.class)
public class AutoLoginTest {

    /** loadUrlを順に記録するWebView（UIスレッド以外からの呼び出しには印を付ける） */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and thread-safe because the bridge test calls into the app from a second thread;
         * it is cleared before each step.
         */
        static final List<String> loads = new CopyOnWriteArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // A load from another thread gets a prefix, so any assertion on exact URLs or on
            // startsWith fails if the app loads off the main thread.
            loads.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "UIスレッド外: ") + url);
            super.loadUrl(url);
        }
    }

    private BizReisen bizReisen;

    private WebView webView;

    private WebViewClient client;

    private String base;

    @Before
    public void setUp() throws Exception {
        AppFixture.start();
        // The server's root URL, to which page names such as mail.html are appended.
        base = AppFixture.server.base();
        // mail.html maps to service code mail and other.html to none; the menu entry titled M
        // points at menu.html.
        AppFixture.server.setWhitelist("<white-lists><url-list><url>127.0.0.1:" + AppFixture.server.port() + "</url></url-list>"
                + "<form-auth-list>" + formAuth("mail.html", "mail") + formAuth("other.html", "none") + "</form-auth-list>"
                + "<menulist><menu><title>M</title><url>" + base + "menu.html</url></menu></menulist></white-lists>");
        AppFixture.server.addAccount("yamada", "pass1");
        // The password contains a double quote, so the assertion below also checks that it is
        // escaped inside the generated script.
        AppFixture.server.addHiddenIdPass("yamada", "mail", "y-mail", "p\"w");
        bizReisen = AppFixture.launch();
        webView = AppFixture.webView(bizReisen);
        client = shadowOf(webView).getWebViewClient();
        // Drops the loads made during launch, so each test sees only its own.
        RecordingWebView.loads.clear();
    }

    @After
    public void tearDown() {
        AppFixture.stop();
    }

    /**
     * Every entry uses the field names uid and pwd and submits by calling login().
     */
    private static String formAuth(String url, String serviceCode) {
        return "<form-auth><url>" + url + "</url><service-code>" + serviceCode
                + "</service-code><id-name>uid</id-name><pwd-name>pwd</pwd-name><onclick>login()</onclick></form-auth>";
    }

    /** ページの読み込みを終えたことにして、その後のloadUrlを返す */
    private List<String> finish(String url) {
        // The record is cleared first and the live list is returned, so a later clear also empties
        // a result the caller still holds.
        RecordingWebView.loads.clear();
        client.onPageStarted(webView, url, null);
        // Started then finished, in the same order as a real page load.
        client.onPageFinished(webView, url);
        return RecordingWebView.loads;
    }

    @Test
    public void formAuthPageIsFilledWithTheUsersHiddenIdAndSubmitted() throws Exception {
        // Same steps as AppFixture.login, using the registered account.
        client.onPageStarted(webView, base + "StartPage.do", null);
        AppFixture.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.c1_username)).setText("yamada");
        ((EditText) dialog.findViewById(R.id.c1_password)).setText("pass1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        AppFixture.waitFor(() -> !progress.isShowing());

        // Two loads in order: one script that sets uid and pwd, with the quote in the password
        // escaped as \", then the page's onclick script.
        assertEquals(Arrays.asList("javascript:document.getElementsByName('uid')[0].value = \"y-mail\";"
                + "document.getElementsByName('pwd')[0].value = \"p\\\"w\";", "javascript:login()"), finish(base + "mail.html"));
        // このサービスのIDが無い：前のサービスの値を入れない
        assertEquals(Collections.emptyList(), finish(base + "other.html"));
    }

    /** 企業コードモードのログインダイアログで送ると、入力欄を集めるスクリプトをUIスレッドで読み込む */
    @Test
    public void companyCodeLoginLoadsTheScriptOnTheUiThread() throws Exception {
        client.onPageStarted(webView, base + "StartPage.do", null);
        AppFixture.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The homepage preference changes to 0102 after the dialog is built but before the click,
        // so the submit reads the new value.
        PreferenceUtil.getDefaultSharedPreferences(bizReisen).edit()
                .putString(bizReisen.getString(R.string.pref_key_homepage), "0102").commit();
        RecordingWebView.loads.clear();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for any load, since the script may be queued from another thread; a load off the
        // main thread carries the prefix and fails startsWith.
        AppFixture.waitFor(() -> !RecordingWebView.loads.isEmpty());
        assertTrue(RecordingWebView.loads.get(0).startsWith("javascript:var autocomplete = {};"));
    }

    @Test
    public void menuPageIsFilledWithSavedValuesThroughTheBridge() throws Exception {
        // 企業コードモードのログイン（authAndLoad）と同じく保存値を使えるようにする
        AutoLoginManager.getInstance().init(RuntimeEnvironment.getApplication());
        // Two inputs, found by name user and by id pw, whose param fields are user and pass, the
        // same keys as in the saved query string below.
        String form = "{\"input_name\":[{\"inputtype\":\"text\",\"type\":\"name\",\"key\":\"user\",\"param\":\"user\"},"
                + "{\"inputtype\":\"password\",\"type\":\"id\",\"key\":\"pw\",\"param\":\"pass\"}]}";
        final ReferJavascriptInterface bridge = (ReferJavascriptInterface) shadowOf(webView).getJavascriptInterface("android");
        // setString must keep @JavascriptInterface, because only methods carrying it are callable
        // from page JavaScript.
        assertTrue(ReferJavascriptInterface.class.getMethod("setString", String.class)
                .isAnnotationPresent(JavascriptInterface.class));
        // Two visits to the single menu entry M, opened by clicking the first row of the menu
        // list: the first with nothing saved, the second after saving, to show that values are
        // filled only once they exist.
        for (int visit = 0; visit < 2; visit++) {
            ((ViewGroup) ((ViewGroup) bizReisen.findViewById(R.id.menulist)).getChildAt(0)).getChildAt(0).performClick();
            // The first load after the menu page finishes is the script that collects the inputs
            // and passes them to android.setString.
            assertTrue(finish(base + "menu.html").get(0).endsWith("android.setString(JSON.stringify(autocomplete));"));
            RecordingWebView.loads.clear();
            // Run on a new thread and joined, as JavaScript bridge calls arrive off the UI thread;
            // idle then runs what the app posted to the main looper.
            Thread javaBridge = new Thread(() -> bridge.setString(form));
            javaBridge.start();
            javaBridge.join();
            AppFixture.idle();
            if (visit == 0) {
                // 保存値が無い：入力も送信もしない。送信した値はプロキシ（TlsHandler）が保存する
                assertEquals(Collections.emptyList(), RecordingWebView.loads);
                // Saves values for user and pass; other has no matching input and must not appear
                // in any script.
                TlsHandler.saveData("user=taro&pass=secret&other=x");
            }
        }
        // Only the second visit's loads remain: the name field set through getElementsByName, the
        // id field through getElementById, then the first form submitted.
        assertEquals(Arrays.asList("javascript:document.getElementsByName('user')[0].value='taro';"
                + "document.getElementById('pw').value='secret';", "javascript:document.forms[0].submit();"),
                RecordingWebView.loads);
    }
}
