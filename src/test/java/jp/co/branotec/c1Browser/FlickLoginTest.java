/*
 * Covers flick login. After a successful password login, the flick screen opens so the user can
 * register a key sequence; a wrong password does not open it. Later, opening StartPage.do starts
 * the flick screen for the remembered user, and the keys pressed there are checked by a background
 * login under a progress dialog. The menu reset clears the keys and reopens registration. setUp's
 * whitelist sets a 3-key password and the portal as the URL that marks success. press() and
 * loginWith() drive the flick screen and read the page that comes back.
 */
package jp.co.branotec.c1Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import standin.ManagementServer;

/** フリックログイン：ログイン後のキー登録、キーでのログイン、メニューからのリセット */
@RunWith(RobolectricTestRunner.class)
public class FlickLoginTest {

    private BizReisen bizReisen;

    @Before
    public void setUp() throws Exception {
        AppFixture.start();
        AppFixture.server.addAccount("yamada", "pass1");
        AppFixture.server.setWhitelist(AppFixture.whitelist("",
                "<flic_auth><password_length>3</password_length><login_success_url>" + ManagementServer.PORTAL + "</login_success_url></flic_auth>"));
        bizReisen = AppFixture.launch();
    }

    @After
    public void tearDown() {
        AppFixture.stop();
    }

    /** フリック画面でkeysのキーを順に押す */
    private static FlickLoginActivity press(Intent intent, String keys) {
        FlickLoginActivity flick = AppFixture.open(FlickLoginActivity.class, intent);
        ViewGroup grid = flick.findViewById(R.id.flick_keys);
        for (char key : keys.toCharArray()) {
            // Each key is matched by label against every child of the grid; a label with no
            // matching key is skipped without error.
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (((TextView) grid.getChildAt(i)).getText().equals(String.valueOf(key))) {
                    grid.getChildAt(i).performClick();
                }
            }
        }
        return flick;
    }

    /** StartPage.doを開くと始まるフリックログインでkeysを押し、その結果でのログインが終わるまで待つ */
    private String loginWith(String keys) throws Exception {
        WebView webView = AppFixture.webView(bizReisen);
        // Firing onPageStarted for StartPage.do starts the flick screen for result, carrying the
        // user remembered from the earlier login.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, AppFixture.server.base() + "StartPage.do", null);
        IntentForResult started = shadowOf(bizReisen).getNextStartedActivityForResult();
        assertEquals("yamada", started.intent.getStringExtra("USERNAME"));
        Activity flick = press(started.intent, keys);
        // The flick screen's result is handed back by hand; the app then logs in in the background
        // under a progress dialog.
        shadowOf(bizReisen).receiveResult(started.intent, shadowOf(flick).getResultCode(), shadowOf(flick).getResultIntent());
        final Dialog progress = ShadowDialog.getLatestDialog();
        AppFixture.waitFor(() -> !progress.isShowing());
        // The response page is shown with loadDataWithBaseURL, so its HTML is read from there
        // rather than from a URL.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void keysRegisteredAfterLoginLogInAndResetFromMenu() throws Exception {
        // 違うパスワードではキー登録の画面を開かない
        AppFixture.login(bizReisen, "yamada", "wrong");
        // A failed login must not start registration: whatever was started next is not the flick
        // screen.
        assertNotEquals(FlickLoginActivity.class.getName(), shadowOf(bizReisen).peekNextStartedActivity().getComponent().getClassName());
        AppFixture.login(bizReisen, "yamada", "pass1");
        Intent register = shadowOf(bizReisen).getNextStartedActivity();
        // No LOGIN_URL extra means the flick screen opens to register keys, not to log in.
        assertNull(register.getStringExtra("LOGIN_URL"));
        // Three keys meet the length of 3, so registration completes and the screen finishes.
        assertTrue(press(register, "かさた").isFinishing());
        assertTrue(FlickKeyManager.getInstance().isPasswordSet());

        // The same keys in another order fail, and the page shows the wrong-password text.
        assertTrue(loginWith("さかた").contains("パスワードが違います"));
        assertTrue(loginWith("かさた").contains("yamada さん"));

        // The menu reset clears the registered keys and opens the flick screen again to register
        // new ones.
        AppFixture.menu(bizReisen, R.string.menu_password_reset);
        assertFalse(FlickKeyManager.getInstance().isPasswordSet());
        assertEquals(FlickLoginActivity.class.getName(),
                shadowOf(bizReisen).getNextStartedActivity().getComponent().getClassName());
    }
}
