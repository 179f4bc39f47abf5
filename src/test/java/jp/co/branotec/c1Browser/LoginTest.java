/*
 * Drives the login flow against the fixture server. Each test reports a page start to the WebView
 * client, fills in the login dialog that appears, submits it and waits for the progress dialog to
 * close, then checks what the WebView was given. setUp registers "yamada"/"pass1", so the
 * right-password test and its reload log in and the wrong-password test does not. The session
 * cookie read through CookieManager for Login.do shows whether a login took, and AppFixture.stop
 * ends every test so the next one starts again from start.
 */
package jp.co.branotec.c1Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

/** C1ログイン：StartPage.doでログインダイアログを出し、Login.doの応答を表示する */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private BizReisen bizReisen;

    private WebView webView;

    @Before
    public void setUp() throws Exception {
        AppFixture.start();
        // The account is added after start, which provides AppFixture.server, and before launch,
        // so it is already there when the app first talks to the server.
        AppFixture.server.addAccount("yamada", "pass1");
        bizReisen = AppFixture.launch();
        webView = AppFixture.webView(bizReisen);
    }

    @After
    public void tearDown() {
        AppFixture.stop();
    }

    /** startPageを開き、出たログインダイアログで送って、ログインの処理が終わるまで待つ */
    private void login(String startPage, String user, String password) throws Exception {
        // Calling onPageStarted by hand plays the WebView beginning to load startPage; idle then
        // lets the app open the login dialog whose title is checked next.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, startPage, null);
        AppFixture.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(bizReisen.getString(R.string.login_title), shadowOf(dialog).getTitle());
        ((EditText) dialog.findViewById(R.id.c1_username)).setText(user);
        ((EditText) dialog.findViewById(R.id.c1_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The progress dialog is taken right after the click, while it is still the latest dialog,
        // so the wait watches this exact instance and a later dialog cannot end it early.
        final Dialog progress = ShadowDialog.getLatestDialog();
        AppFixture.waitFor(() -> !progress.isShowing());
    }

    private String session() {
        String cookie = CookieManager.getInstance().getCookie(AppFixture.server.base() + "Login.do");
        // getCookie can return null when nothing is stored for the URL, and the empty string lets
        // callers use contains without a null check.
        return cookie == null ? "" : cookie;
    }

    @Test
    public void rightPasswordShowsPortalWithSession() throws Exception {
        login(AppFixture.server.base() + "StartPage.do", "yamada", "pass1");
        LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        // The portal arrives as data loaded with Login.do as its base URL rather than as a plain
        // URL load.
        assertEquals(AppFixture.server.base() + "Login.do", page.baseUrl);
        assertTrue(page.data.contains("yamada さん"));
        assertTrue(session().contains("C1SESSION="));

        // 再読み込みは覚えたパスワードでLogin.doに送り直し、ポータルのまま
        bizReisen.findViewById(R.id.iv_reload).performClick();
        // Reload is done once the last loaded data is a different object from page; comparing
        // references means an identical portal page still counts as new.
        AppFixture.waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != page);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("yamada さん"));
    }

    @Test
    public void wrongPasswordShowsFailurePageWithoutSession() throws Exception {
        login(AppFixture.server.base() + "StartPage.do", "yamada", "wrong");
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("パスワードが違います"));
        assertFalse(session().contains("C1SESSION="));
    }

    @Test
    public void missingLoginPageShowsDialog6() throws Exception {
        // A start page under old/ is expected to end in dialog id 6 instead of a portal; only the
        // id is checked.
        login(AppFixture.server.base() + "old/StartPage.do", "yamada", "pass1");
        assertEquals(Integer.valueOf(6), shadowOf(bizReisen).getLastShownDialogId());
    }
}
