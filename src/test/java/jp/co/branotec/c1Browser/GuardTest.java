/*
 * Covers the guards that run while the app is in use. A USB mass-storage connection ends the app
 * through a dialog that cannot be cancelled, also at startup. Screen-off blanks the page and
 * clears cookies so the next resume loads the login page. BackgroundTask and ThinkFreeTask react
 * to whatever is in front, simulated with AppFixture.top. Allowed apps are left alone. Other apps
 * trigger restarting viewers and clearing the clipboard, and chooser screens are covered with
 * DummyActivity. Restarts are seen as the last package passed to killBackgroundProcesses.
 */
package jp.co.branotec.c1Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowProcess;

import jp.co.branotec.c1Browser.app.ActivityMapManager;
import jp.co.branotec.c1Browser.app.OriginalApplication;
import jp.co.branotec.c1Browser.timertask.BackgroundTask;
import jp.co.branotec.c1Browser.timertask.ThinkFreeTask;

/** 守り：USB接続、画面オフ、他のアプリの画面が前面のときのBackgroundTask・ThinkFreeTask */
@RunWith(RobolectricTestRunner.class)
public class GuardTest {

    private BizReisen bizReisen;

    private OriginalApplication app;

    @Before
    public void setUp() throws Exception {
        AppFixture.start();
        // Only com.example.memo is allowed in front; any other app triggers the guard.
        AppFixture.server.setWhitelist(AppFixture.whitelist(
                "<allow-application-list><allow-application>com.example.memo</allow-application></allow-application-list>"));
        bizReisen = AppFixture.launch();
        app = (OriginalApplication) bizReisen.getApplication();
    }

    @After
    public void tearDown() {
        AppFixture.stop();
        // Both are static on OriginalApplication and would otherwise carry into other tests.
        OriginalApplication.viewerPackageName.clear();
        OriginalApplication.BizreisenForceRestart = false;
    }

    @Test
    public void usbConnectionEndsTheApp() {
        // The broadcast makes the app start ShowUsbConnectedDialogActivity, which the test then
        // opens from the started intent.
        app.sendBroadcast(new Intent(Intent.ACTION_UMS_CONNECTED));
        AppFixture.idle();
        AppFixture.open(ShowUsbConnectedDialogActivity.class, shadowOf(bizReisen).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog cannot be cancelled, so its button is the only way out, and it ends the
        // activity and the process.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFixture.idle();
        assertTrue(bizReisen.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // 接続中に起動すると、起動時のチェックが同じ終了のダイアログを出す
        AppFixture.open(BizReisen.class, null);
        assertEquals(shadowOf(dialog).getMessage(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void screenOffWipesAndNextResumeLogsInAgain() {
        WebView webView = AppFixture.webView(bizReisen);
        String base = AppFixture.server.base();
        // A session cookie for the server shows whether screen-off clears cookies.
        CookieManager.getInstance().setCookie(base, "C1SESSION=abc");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppFixture.idle();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertNull(CookieManager.getInstance().getCookie(base));

        // A pause and resume after screen-off make the app load the server's c1login page.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(bizReisen);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(bizReisen);
        assertEquals("http://127.0.0.1:" + AppFixture.server.port() + "/c1login", shadowOf(webView).getLastLoadedUrl());
    }

    /** ルートのActivityが無いときの画面オフも最後まで進む（次の再開でログインし直す） */
    @Test
    public void screenOffWithoutRootActivity() {
        // The activity is removed from ActivityMapManager so that screen-off runs with no root
        // activity, then added back before the resume.
        ActivityMapManager.getInstance().removeActivity(bizReisen);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppFixture.idle();
        ActivityMapManager.getInstance().addActivity(bizReisen);
        WebView webView = AppFixture.webView(bizReisen);
        // Loading about:blank first means the final assert can pass only on a URL loaded by the
        // resume.
        webView.loadUrl("about:blank");
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(bizReisen);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(bizReisen);
        assertEquals("http://127.0.0.1:" + AppFixture.server.port() + "/c1login", shadowOf(webView).getLastLoadedUrl());
    }

    /** ThinkFreeが前面から去った最初の回だけビューアを再起動する */
    @Test
    public void viewersRestartOnceAfterThinkFreeLeaves() {
        OriginalApplication.viewerPackageName.add("com.example.viewer");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        BackgroundTask task = new BackgroundTask(app);
        AppFixture.top("com.tf.thinkdroid.ae", "com.tf.thinkdroid.write.WriteActivity");
        // The first run only sees the com.tf.thinkdroid.ae activity in front.
        task.run();
        AppFixture.top("com.example.memo", "com.example.memo.Main");
        // The second run, with memo in front, restarts the viewer, so the viewer is the last
        // package killed.
        task.run();
        assertEquals("com.example.viewer", shadowOf(am).getBackgroundPackage());
        am.killBackgroundProcesses("com.example.memo");
        // With memo killed by hand, a third run leaves the viewer alone, so the restart happens
        // once.
        task.run();
        assertEquals("com.example.memo", shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void tasksActWhenAnotherAppIsInFront() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Secret text on the clipboard shows whether a run clears it.
        clipboard.setPrimaryClip(ClipData.newPlainText("memo", "secret"));
        OriginalApplication.viewerPackageName.add("com.example.viewer");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

        // ホワイトリストで許されたアプリはそのまま、他のアプリならビューアを再起動してクリップボードを消す
        AppFixture.top("com.example.memo", "com.example.memo.Main");
        new BackgroundTask(app).run();
        AppFixture.idle();
        assertEquals("secret", clipboard.getPrimaryClip().getItemAt(0).getText());
        AppFixture.top("com.example.other", "com.example.other.Main");
        new BackgroundTask(app).run();
        AppFixture.idle();
        // Cleared means the text was replaced by U+3000, and the viewer was restarted in the same
        // run.
        assertEquals("\u3000", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals("com.example.viewer", shadowOf(am).getBackgroundPackage());

        // 共有の選択画面なら、DummyActivityで覆い、CBRServiceでBizReisenを前面に戻す
        AppFixture.top("android", "com.android.internal.app.ChooserActivity");
        new BackgroundTask(app).run();
        // The chooser is covered by DummyActivity, and BizreisenForceRestart stays set until
        // BizReisen receives the intent that brings it to the front.
        assertEquals(DummyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(OriginalApplication.BizreisenForceRestart);
        Intent service = shadowOf(app).getNextStartedService();
        // The started service intent is run in a real CBRService, whose start command starts
        // BizReisen.
        Robolectric.buildService(CBRService.class, service).create().startCommand(0, 1);
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(BizReisen.class.getName(), front.getComponent().getClassName());
        // Delivering that intent to the running activity clears the restart flag.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(bizReisen, front);
        assertFalse(OriginalApplication.BizreisenForceRestart);

        // ThinkFreeの共有の選択画面なら、DummyActivityで覆ってThinkFreeを再起動する
        AppFixture.top("com.tf.thinkdroid.ae", "com.tf.thinkdroid.common.activity.SendChooserActivity");
        // ThinkFreeTask covers the com.tf.thinkdroid.ae chooser with DummyActivity and restarts
        // that package, seen as the last killed background package.
        new ThinkFreeTask(app).run();
        AppFixture.idle();
        assertEquals(DummyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("com.tf.thinkdroid.ae", shadowOf(am).getBackgroundPackage());
    }
}
