/*
 * Drives the app's start-up check from end to end against the AppFixture server. Each test checks
 * two things: the status the check leaves in WhiteListManager, and what BizReisen does next, which
 * is either the page it loads into its web view or the dialog it asks ShowDialogActivity to show.
 * Each test first changes one input: a stored preference, the server's state or whitelist, or the
 * apps the package manager reports. It then launches through launch or dialogOf. setUp and
 * tearDown wrap every test in AppFixture.start and stop, so preferences, server state and
 * singletons set by one test do not reach the next.
 */
package jp.co.branotec.c1Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.branotec.c1Browser.app.WhiteListManager;
import jp.co.branotec.c1Browser.app.WhiteListManager.Status;
import jp.co.branotec.c1Browser.tools.PreferenceUtil;

/** 起動時チェック：BizReisenが始めたStartCheckActivityの結果（状態）と、それへのBizReisenの対応 */
@RunWith(RobolectricTestRunner.class)
public class StartCheckTest {

    /**
     * The page the web view gets when the check fails without a dialog, as in the NotFound and
     * NoConnection cases.
     */
    private static final String ERROR_PAGE = "file:///android_asset/error.html";

    @Before
    public void setUp() throws Exception {
        AppFixture.start();
    }

    @After
    public void tearDown() {
        AppFixture.stop();
    }

    /**
     * Launches BizReisen, checks the status left in the WhiteListManager singleton, and returns
     * the last URL the shadowed web view was asked to load, so each caller only compares that URL.
     */
    private static String launch(Status expected) throws Exception {
        BizReisen bizReisen = AppFixture.launch();
        assertEquals(expected, WhiteListManager.getInstance().getStatus());
        return shadowOf(AppFixture.webView(bizReisen)).getLastLoadedUrl();
    }

    /** BizReisenが開いたShowDialogActivityのダイアログの文 */
    private static String dialogOf(Status expected, int dialogId) throws Exception {
        BizReisen bizReisen = AppFixture.launch();
        assertEquals(expected, WhiteListManager.getInstance().getStatus());
        // BizReisen does not show the dialog itself; its next started activity intent carries the
        // dialog id under ShowDialogActivity.KEY, and 0 stands for an absent extra.
        Intent intent = shadowOf(bizReisen).getNextStartedActivity();
        assertEquals(dialogId, intent.getIntExtra(ShowDialogActivity.KEY, 0));
        // Starting ShowDialogActivity with that same intent is what creates the AlertDialog, so
        // the latest dialog read next belongs to it.
        AppFixture.open(ShowDialogActivity.class, intent);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void completeStartsLogin() throws Exception {
        // On Complete the web view gets the c1login path on the fixture server's own port.
        assertEquals("http://127.0.0.1:" + AppFixture.server.port() + "/c1login", launch(Status.Complete));
    }

    /** 保存したAmacheのポートが数でなくても画面を作り終えて起動チェックに進む */
    @Test
    public void unparsableProxyPortStillStarts() throws Exception {
        // A non-numeric stored port such as "x" must not stop the screen from being built; the
        // expected URL is the same as in the Complete case.
        PreferenceUtil.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_proxy_port", "x").commit();
        assertEquals("http://127.0.0.1:" + AppFixture.server.port() + "/c1login", launch(Status.Complete));
    }

    /** チェック中に作り直された画面が結果を返して閉じる（答えないホームページでチェックを作り直しの後まで止める） */
    @Test
    public void recreatedDuringCheckReturnsResult() throws Exception {
        // A loopback socket with a backlog of 1 that the test never accepts on: a request to it
        // connects but gets no answer, which keeps the check waiting while the activity is
        // recreated.
        ServerSocket hold = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        PreferenceUtil.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_homepage", "http://127.0.0.1:" + hold.getLocalPort() + "/c1/").commit();
        // setup brings the activity up and starts the check; recreate then replaces the activity
        // while the check is still waiting on the homepage.
        ActivityController<StartCheckActivity> check = Robolectric.buildActivity(StartCheckActivity.class).setup().recreate();
        // Closing the socket releases the waiting request, so the check can finish and report to
        // the recreated activity.
        hold.close();
        // Waits through AppFixture.waitFor for the activity to finish; the assertion that follows
        // fails if it never did.
        AppFixture.waitFor(() -> check.get().isFinishing());
        assertTrue(check.get().isFinishing());
        // Runs the rest of the lifecycle so the activity is destroyed before tearDown.
        check.pause().stop().destroy();
    }

    @Test
    public void missingWhitelistIsNotFound() throws Exception {
        // Points the whitelist preference at a file name the check cannot find, which must end in
        // NotFound and the error page.
        PreferenceUtil.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_white_list", "missing.xml").commit();
        assertEquals(ERROR_PAGE, launch(Status.NotFound));
    }

    @Test
    public void serverDownIsNoConnection() throws Exception {
        // With the fixture server stopped the check cannot reach it, which gives NoConnection and
        // the error page.
        AppFixture.server.stop();
        assertEquals(ERROR_PAGE, launch(Status.NoConnection));
    }

    @Test
    public void versionOutsideAllowVersion() throws Exception {
        // Only versions matching 1.* are allowed, so the running Build.VERSION.RELEASE falls
        // outside them and dialog 30 must name it.
        AppFixture.server.setWhitelist(AppFixture.whitelist("<allow-version>1.*</allow-version>"));
        assertTrue(dialogOf(Status.VERSION_ERROR, 30).contains(Build.VERSION.RELEASE));
    }

    @Test
    public void installedAppOutsidePackageList() throws Exception {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.memo";
        app.activityInfo.name = "com.example.memo.Main";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.nonLocalizedLabel = "メモ";
        // Registers the app as a launcher entry, so a query for ACTION_MAIN with CATEGORY_LAUNCHER
        // returns it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app);
        // The package list allows only com.example.other, so the installed com.example.memo is
        // outside it.
        AppFixture.server.setWhitelist(AppFixture.whitelist(
                "<package-name-list><package-name>com.example.other</package-name></package-name-list>"));
        // Dialog 21 lists each offending app by label after a "・" mark, here "・メモ".
        assertTrue(dialogOf(Status.APP_BLACKLIST, 21).contains("・メモ"));
    }
}
