/*
 * Checks that the browser loads only whitelisted URLs along three routes: a URL typed into the
 * More menu's input dialog, a URL returned from the bookmark screen, and a link the WebView client
 * is asked to follow. Each route runs through Robolectric shadows against AppFixture's local
 * server, whose base address is accepted. OUTSIDE must instead raise dialog 20 and leave the last
 * loaded URL unchanged. setUp starts the fixture before launching the activity, and tearDown stops
 * it, so every test begins with a fresh server and app.
 */
package jp.co.branotec.c1Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** ホワイトリストのURLだけを開く：入力したURL、ブックマーク、リンク */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

    /**
     * Port 1 on localhost lies outside the fixture server's base, so this is the address every
     * route is expected to refuse.
     */
    private static final String OUTSIDE = "http://localhost:1/page.html";

    private BizReisen bizReisen;

    private WebView webView;

    @Before
    public void setUp() throws Exception {
        AppFixture.start();
        bizReisen = AppFixture.launch();
        // The WebView is taken from this launched activity, so loaded() reads the same instance
        // the app navigates.
        webView = AppFixture.webView(bizReisen);
    }

    @After
    public void tearDown() {
        AppFixture.stop();
    }

    /** その他メニューの「URL入力」でurlを入力して移動する */
    private void typeUrl(String url) {
        bizReisen.findViewById(R.id.iv_more).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The menu item is found by the position of its label in the item list, so the helper does
        // not depend on the order of the menu items.
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems())
                .indexOf(bizReisen.getString(R.string.menu_input_url_title)));
        AlertDialog move = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) move.findViewById(R.id.url_edit)).setText(url);
        move.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the navigation posted by the dialog's click finish before
        // loaded() is read.
        AppFixture.idle();
    }

    /** ブックマーク画面でurlを選んだ結果を返す */
    private void selectBookmark(String url) {
        bizReisen.findViewById(R.id.iv_bookmark).performClick();
        IntentForResult bookmark = shadowOf(bizReisen).getNextStartedActivityForResult();
        assertEquals(MyBookmark.class.getName(), bookmark.intent.getComponent().getClassName());
        // Rather than driving MyBookmark itself, the helper delivers the result that screen would
        // return, with the chosen URL in the SELECT_URL extra.
        shadowOf(bizReisen).receiveResult(bookmark.intent, Activity.RESULT_OK,
                new Intent().putExtra("SELECT_URL", url));
    }

    /** ダイアログ20（ホワイトリスト外）が出ていることを確かめて閉じる */
    private void assertRefused() {
        // The dialog is dismissed after the check, so a later assertRefused passes only if a new
        // refusal shows it again.
        Dialog dialog = shadowOf(bizReisen).getDialogById(20);
        assertTrue(dialog.isShowing());
        dialog.dismiss();
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void opensOnlyWhitelistedUrls() throws Exception {
        String base = AppFixture.server.base();
        typeUrl(base + "a.html");
        assertEquals(base + "a.html", loaded());
        typeUrl(OUTSIDE);
        assertRefused();

        selectBookmark(base + "b.html");
        assertEquals(base + "b.html", loaded());
        selectBookmark(OUTSIDE);
        assertRefused();
        // A refused bookmark must not navigate: the last loaded URL is still b.html from the
        // accepted bookmark.
        assertEquals(base + "b.html", loaded());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false lets the WebView load a whitelisted link itself; true means the client took an
        // outside link over, refused it and showed dialog 20.
        assertFalse(client.shouldOverrideUrlLoading(webView, base + "c.html"));
        assertTrue(client.shouldOverrideUrlLoading(webView, OUTSIDE));
        assertRefused();
    }
}
