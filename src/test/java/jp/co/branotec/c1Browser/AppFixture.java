/*
 * Static test scaffolding for Robolectric tests of the browser app. start brings up a
 * ManagementServer and a CloudAvServer on the local machine, points the homepage and
 * malware-server preferences at them, and grants permissions. launch and check drive BizReisen
 * through its start-up check, while login, menu and top play user and device actions. waitFor and
 * idle run work queued on the main looper. Every Activity opened through open is recorded, and
 * stop must run after each test to destroy them, stop the app's tasks and shut both servers,
 * because the static fields would otherwise carry over into the next test.
 */
package jp.co.branotec.c1Browser;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.branotec.c1Browser.app.OriginalApplication;
import jp.co.branotec.c1Browser.tools.PreferenceUtil;
import standin.CloudAvServer;
import standin.ManagementServer;

/**
 * BizReisenをテストで動かすための共通の準備（このクラス自体のテストはない）。
 * <pre>
 * &#64;Before: AppFixture.start();  // 管理サーバー・AVサーバー（マルウェアなし）を起動し、ホームページ・権限・AVのURLを設定
 *          // 必要ならここで AppFixture.server.setWhitelist(AppFixture.whitelist("...")) や addAccount(...)
 * テスト:  BizReisen b = AppFixture.launch();  // 起動チェックを通して結果をBizReisenに返す（Completeなら /c1login を読み込む）
 *          他の画面は AppFixture.open(クラス, インテント) で開く。スレッドの結果は waitFor(...) で待つ
 *          ログインは login(b, 利用者, パスワード)、その他メニューは menu(b, 項目の文字列)、
 *          最前面の他のアプリは top(パッケージ, クラス)（そのあと new BackgroundTask(app).run() などを呼ぶ）
 * &#64;After:  AppFixture.stop();  // 開いたActivityを破棄し、BackgroundTaskのタイマーとサーバーを止める
 * </pre>
 * WebViewはページを読み込まないので、ページの遷移は shadowOf(webView(b)).getWebViewClient() の
 * onPageStarted / shouldOverrideUrlLoading を呼んで進める（例：StartPage.doでログインダイアログが出る）。
 */
public final class AppFixture {

    /** 管理サーバー（ホームページ）の代役 */
    public static ManagementServer server;

    /** AVサーバーの代役（マルウェアなし） */
    public static CloudAvServer av;

    /**
     * Static, so it lives for the whole test run; only stop empties it.
     */
    private static final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

    private AppFixture() {
    }

    /** url-listにこのサーバー、android要素の中にandroidを入れたホワイトリスト */
    public static String whitelist(String android) {
        // The url-list entry lets the app reach the server on the loopback host at its port;
        // android is inserted as raw XML, unescaped.
        return "<white-lists><url-list><url>127.0.0.1:" + server.port() + "</url></url-list>"
                + "<android>" + android + "</android></white-lists>";
    }

    /** whitelist(android)のルート（white-lists）の中にrootも入れたホワイトリスト */
    public static String whitelist(String android, String root) {
        // Inserts root just before the android element, so whitelist("", "<x/>") ends in
        // </url-list><x/><android></android></white-lists>.
        return whitelist(android).replace("<android>", root + "<android>");
    }

    public static void start() throws Exception {
        // Servers start first so that server.base() is ready for the homepage preference below.
        servers();
        OriginalApplication app = (OriginalApplication) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the preference is in place before any Activity starts.
        PreferenceUtil.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_homepage), server.base()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** 管理サーバーとAVサーバー（マルウェアなし）の代役を起動し、AVのURLの設定をその代役に向ける */
    public static void servers() throws Exception {
        server = new ManagementServer();
        // An empty android section leaves a whitelist holding only this server's URL.
        server.setWhitelist(whitelist(""));
        av = new CloudAvServer(Collections.<String>emptySet());
        // Set here rather than in start, so that tests calling servers alone also point the app at
        // this AV server.
        PreferenceUtil.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("malware_server_url", av.url()).commit();
    }

    /** BizReisenを起動し、BizReisenが始めた起動チェックを終わるまで動かしてその結果を返す */
    public static BizReisen launch() throws Exception {
        // BizReisen starts with no intent; check then finishes the check activity it launched.
        return check(open(BizReisen.class, null));
    }

    /** BizReisenが始めた起動チェックを終わるまで動かし、その結果をBizReisenに返す */
    public static BizReisen check(BizReisen bizReisen) throws Exception {
        ShadowActivity shadow = shadowOf(bizReisen);
        // Robolectric records startActivityForResult instead of running it; this takes the pending
        // request, so BizReisen must have started its check during setup.
        Intent check = shadow.getNextStartedActivityForResult().intent;
        final Activity activity = open(StartCheckActivity.class, check);
        // waitFor keeps the main looper running until StartCheckActivity finishes itself.
        waitFor(() -> activity.isFinishing());
        // Hands the check's result code back to BizReisen with no data; idle then runs whatever
        // BizReisen posts in response.
        shadow.receiveResult(check, shadowOf(activity).getResultCode(), null);
        idle();
        return bizReisen;
    }

    /** Activityを起動する。stop()で破棄する（ActivityMapManagerに前のテストのActivityを残さない） */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // Added at the front, so stop destroys Activities newest first.
        controllers.add(0, controller);
        // setup drives the Activity through create, start, resume and becoming visible, so the
        // returned instance is fully shown.
        return controller.setup().get();
    }

    /** StartPage.doを開き、出たログインダイアログで送って、ログインの処理が終わるまで待つ */
    public static void login(BizReisen bizReisen, String user, String password) throws Exception {
        WebView webView = webView(bizReisen);
        // The app reacts to StartPage.do in onPageStarted by showing its login dialog; idle lets
        // that dialog appear.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, server.base() + "StartPage.do", null);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.c1_username)).setText(user);
        ((EditText) dialog.findViewById(R.id.c1_password)).setText(password);
        // The click starts the login; the latest dialog is fetched right after it, so waitFor
        // watches this login's progress dialog and its dismissal marks the end.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    /** その他メニューの項目（文字列リソースlabel）を選ぶ */
    public static void menu(BizReisen bizReisen, int label) {
        bizReisen.findViewById(R.id.iv_more).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Finds the row by its shown text; a label that is not in the list gives index -1.
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(bizReisen.getString(label)));
    }

    /** 最前面のタスクの画面をpackageName/classNameにする。アプリのBackgroundTaskのタイマーは止める（テストがrun()を呼ぶ） */
    public static void top(String packageName, String className) {
        OriginalApplication app = (OriginalApplication) RuntimeEnvironment.getApplication();
        // Stops the app's timer so that only run() calls made by the test observe the reported
        // task.
        app.stopBackgroundTask();
        reportTop(new ComponentName(packageName, className));
    }

    /** 端末の役目：最前面のタスクの画面をtopActivityとして報告する（BackgroundTaskが見る） */
    public static void reportTop(ComponentName topActivity) {
        RunningTaskInfo task = new RunningTaskInfo();
        task.topActivity = topActivity;
        // The app's ActivityManager then reports exactly this one running task.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Arrays.asList(task));
    }

    /** BizReisenのWebView */
    public static WebView webView(BizReisen bizReisen) {
        return (WebView) bizReisen.findViewById(R.id.main_webview);
    }

    /** 条件が成り立つまで（最長60秒）UIスレッドに送られた処理を実行しながら待つ */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 60 s without failing; the caller's next assertions reveal the timeout.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            // The sleep gives background threads, which idle does not run, time to finish and post
            // their results.
            Thread.sleep(20);
        }
        // A final idle runs work posted just as the condition became true.
        idle();
    }

    /** UIスレッドに送られた処理を実行する */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 起動したActivityを破棄し、タイマーとサーバーを止める */
    public static void stop() {
        for (ActivityController<?> controller : controllers) {
            // pause, stop and destroy in lifecycle order, newest Activity first because of the add
            // at index 0.
            controller.pause().stop().destroy();
        }
        controllers.clear();
        OriginalApplication app = (OriginalApplication) RuntimeEnvironment.getApplication();
        app.stopBackgroundTask();
        app.stopThinkFreeTask();
        // Assumes start or servers has run at some point; while server is still null this line
        // throws NullPointerException.
        server.stop();
        av.stop();
    }
}
