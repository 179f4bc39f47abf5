/*
 * Runs the app as a first launch goes, with the test acting only as host. It starts the launcher
 * activity, opens each screen the main screen starts for a result, grants any permission asked,
 * hands results back, and plays the WebView by fetching the requested URL and reporting the page
 * start. toLoginDialog carries this through settings and the startup check to the login dialog,
 * and start then logs in and saves a picture of the main screen. Every step is written to standard
 * output through print.
 */
package jp.co.branotec.c1Browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * 起動（READMEの起動コマンド）：Robolectricをホストにして、利用者が初めて起動するときの流れでアプリを動かす。
 * ホストの役目（ランチャーからの起動、最前面のタスクの報告、権限の「許可」、WebViewのページ読み込み、画面の保存）だけをし、
 * 後はアプリのコードが動く。各段階で画面に出ているもの（ダイアログのタイトルとメッセージ、WebViewのURL）を表示し、
 * メイン画面を target/main-screen.png に保存する。
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * USER and PASSWORD are registered with the server in toLoginDialog and typed into the login
     * dialog in start, so both sides use the same pair.
     */
    static final String USER = "yamada";

    static final String PASSWORD = "pass1234";

    @Test
    public void start() throws Exception {
        BizReisen bizReisen = toLoginDialog();
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.c1_username)).setText(USER);
        ((EditText) login.findViewById(R.id.c1_password)).setText(PASSWORD);
        print("ログイン", USER + " / " + PASSWORD + " を入力して「" + login.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "」");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        AppFixture.waitFor(() -> !progress.isShowing());
        WebView webView = AppFixture.webView(bizReisen);
        print("WebView", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        File png = new File("target/main-screen.png");
        screenshot(bizReisen, png);
        print("画面を保存", png.getPath());
    }

    @After
    public void tearDown() {
        AppFixture.stop();
    }

    /** 代役を起動し、ランチャーからBizReisenを起動して、初回の設定・起動チェックを通りログインダイアログまで進める */
    static BizReisen toLoginDialog() throws Exception {
        // The account is added before the launch so the later login can succeed.
        AppFixture.servers();
        AppFixture.server.addAccount(USER, PASSWORD);
        print("代役", "管理サーバー " + AppFixture.server.base() + "、AVサーバー " + AppFixture.av.url());

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // 起動したBizReisenを最前面のタスクとして報告する（BackgroundTaskが毎回見る）
        AppFixture.reportTop(launcher.getComponent());
        // The launcher's component names the activity class; it is loaded by name, opened and cast
        // to BizReisen.
        BizReisen bizReisen = (BizReisen) AppFixture.open(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
        print("起動", launcher.getComponent().getShortClassName());

        // On first launch the first screen started for a result is settings, where the homepage is
        // set to the server's base URL.
        IntentForResult started = shadowOf(bizReisen).getNextStartedActivityForResult();
        SettingsActivity settings = (SettingsActivity) open(started);
        SettingsTest.enter(settings, R.string.pref_key_homepage, AppFixture.server.base());
        print("設定", "ホームページ = " + AppFixture.server.base());
        // Back finishes settings, and its result code is then handed to the main screen.
        SettingsTest.back(settings);
        result(bizReisen, started, settings);

        started = shadowOf(bizReisen).getNextStartedActivityForResult();
        // The second started screen finishes by itself; the test only waits for that and passes on
        // its result.
        final Activity check = open(started);
        AppFixture.waitFor(() -> check.isFinishing());
        result(bizReisen, started, check);
        load(bizReisen);
        return bizReisen;
    }

    /** BizReisenが結果を待って開いた画面を開き、権限を求められたら許可する */
    private static Activity open(IntentForResult started) throws Exception {
        Activity activity = AppFixture.open(
                Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent);
        print("画面", activity.getClass().getSimpleName());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // Permissions are granted on the application first so checks made inside the callback
            // see them. The new int array holds zeros, and zero is PERMISSION_GRANTED for every
            // entry.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
            print("権限を許可", Arrays.toString(request.requestedPermissions));
        }
        return activity;
    }

    /** 閉じた画面の結果をBizReisenに返す */
    private static void result(BizReisen bizReisen, IntentForResult started, Activity activity) {
        int code = shadowOf(activity).getResultCode();
        print("画面を閉じる", activity.getClass().getSimpleName() + (code == Activity.RESULT_OK ? " RESULT_OK" : " RESULT_CANCELED"));
        shadowOf(bizReisen).receiveResult(started.intent, code, shadowOf(activity).getResultIntent());
        AppFixture.idle();
    }

    /** WebViewの役目：読み込むように言われたURLを取得し（リダイレクトをたどる）、そのページの開始をアプリに伝える */
    private static void load(BizReisen bizReisen) throws Exception {
        WebView webView = AppFixture.webView(bizReisen);
        String url = shadowOf(webView).getLastLoadedUrl();
        print("WebView", url);
        // Reading the response code makes HttpURLConnection follow redirects within the same
        // protocol, so getURL then gives the final address.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.getResponseCode();
        url = connection.getURL().toString();
        connection.disconnect();
        print("WebView", url);
        // The final address is reported as the started page, so the app reacts to where the
        // redirects end.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        AppFixture.idle();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // An empty or missing message is left out, printing just the title.
        print("ダイアログ", dialog.getTitle() + (dialog.getMessage() == null || dialog.getMessage().length() == 0
                ? "" : "：" + dialog.getMessage()));
    }

    private static void print(String step, String text) {
        System.out.println("【" + step + "】" + text);
    }

    /** 画面の保存：ビューの位置と大きさに、背景色・画像・文字を描く（ホストに描画エンジンはない） */
    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The image takes the decor view's laid-out size, and the white fill shows behind views
        // with no colour background.
        BufferedImage image = new BufferedImage(root.getWidth(), root.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, root.getWidth(), root.getHeight());
        draw(g, root, 0, 0);
        ImageIO.write(image, "png", file);
    }

    private static void draw(Graphics2D g, View view, int x, int y) throws Exception {
        // Views that are invisible or gone are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // x and y arrive as the parent's origin minus its scroll, so adding left and top gives
        // this view's own position.
        x += view.getLeft();
        y += view.getTop();
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            g.setColor(new Color(((ColorDrawable) background).getColor(), true));
            g.fillRect(x, y, view.getWidth(), view.getHeight());
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // The image is found by the resource it was created from and read again from the PNG
            // of that name under src/main/res/drawable.
            int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            BufferedImage picture = ImageIO.read(new File("src/main/res/drawable/"
                    + view.getResources().getResourceEntryName(id) + ".png"));
            // The image is drawn as a centred square on the shorter side; a 100 by 60 view gets a
            // 60 by 60 image starting 20 pixels in from the left.
            int size = Math.min(view.getWidth(), view.getHeight());
            g.drawImage(picture, x + (view.getWidth() - size) / 2, y + (view.getHeight() - size) / 2, size, size, null);
        } else if (view instanceof TextView) {
            g.setColor(new Color(((TextView) view).getCurrentTextColor(), true));
            // Text is drawn in one line from the left edge on the view's baseline, with no
            // wrapping.
            g.drawString(((TextView) view).getText().toString(), x, y + ((TextView) view).getBaseline());
        } else if (view instanceof WebView) {
            g.setColor(Color.DARK_GRAY);
            // A WebView shows only the base URL of its last loaded data, placed 4 and 16 pixels
            // inside its corner.
            g.drawString(String.valueOf(shadowOf((WebView) view).getLastLoadDataWithBaseURL().baseUrl), x + 4, y + 16);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are placed against this view's origin less its scroll, so scrolled
                // content moves the same way on the picture.
                draw(g, ((ViewGroup) view).getChildAt(i), x - view.getScrollX(), y - view.getScrollY());
            }
        }
    }
}
