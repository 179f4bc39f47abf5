/*
 * Covers company-code mode. On first launch the app opens the settings screen, where a company
 * code and an activation code are entered. Pressing back checks the code off the UI thread by
 * fetching its settings JSON from the HTTPS management server. That JSON sets the Amache proxy
 * address, port, license and whitelist. The first test follows activation being refused and the
 * app resetting. The others cover a code the server does not hold, and a saved code whose JSON has
 * gone.
 */
package jp.co.branotec.c1Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.branotec.c1Browser.app.ProxyManager;
import jp.co.branotec.c1Browser.tools.PreferenceUtil;
import standin.AmacheServer;
import standin.ManagementServer;

/** 企業コードモード：設定画面で確かめた企業コードの設定JSONでAmacheとホワイトリストを決め、Amacheがアクティベーションを拒否すればリセットする */
@RunWith(RobolectricTestRunner.class)
public class CompanyCodeTest {

    /** 企業コード（translateProxyCodeで"ab"） */
    private static final String CODE = "0102";

    private ManagementServer settings;

    private AmacheServer amache;

    @Before
    public void setUp() throws Exception {
        AppFixture.start();
        // settings serves the company-code JSON over HTTPS; amache is a separate local server, and
        // the JSON points the proxy at its port.
        settings = ManagementServer.https();
        amache = new AmacheServer();
        // 初回起動（ホームページがまだない）
        Context app = RuntimeEnvironment.getApplication();
        // Removing the homepage preference makes the next BizReisen start behave as a first
        // launch, which starts SettingsActivity for result.
        PreferenceUtil.getDefaultSharedPreferences(app).edit().remove(app.getString(R.string.pref_key_homepage)).commit();
    }

    /** 初回起動で開いた設定画面に企業コードとアクティベーションコードを入れて戻るキーを押す */
    private static SettingsActivity enterCode(IntentForResult started, String code) throws Exception {
        SettingsActivity activity = AppFixture.open(SettingsActivity.class, started.intent);
        SettingsTest.enter(activity, R.string.pref_key_homepage, code);
        AlertDialog activation = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(activation).getView()).setText("A1");
        activation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing back is what starts the code check, so this call must come after both codes are
        // entered.
        SettingsTest.back(activity);
        // 企業コードはUIスレッドの外で確かめ、その間は接続確認中のダイアログを出す
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof SettingsActivity.CheckConnectionProgressDialog && progress.isShowing());
        // Waiting until the progress dialog closes means the check has finished, whether it found
        // the code or not.
        AppFixture.waitFor(() -> !progress.isShowing());
        return activity;
    }

    @After
    public void tearDown() throws Exception {
        settings.stop();
        amache.close();
        AppFixture.stop();
    }

    @Test
    public void settingsFromJsonThenRefusedActivationResets() throws Exception {
        JSONObject json = new JSONObject().put("amache", new JSONArray().put("127.0.0.1"))
                .put("port", String.valueOf(amache.getPort())).put("license", "L1")
                .put("whitelist", "http://127.0.0.1:" + AppFixture.server.port() + "/whitelist/whitelist.xml");
        // The file is served at the path derived from CODE, so the check in enterCode finds it.
        settings.put("/amache/ab.json", "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        BizReisen bizReisen = AppFixture.open(BizReisen.class, null);
        IntentForResult started = shadowOf(bizReisen).getNextStartedActivityForResult();
        SettingsActivity activity = enterCode(started, CODE);
        // A code the server holds lets SettingsActivity finish. Robolectric does not deliver the
        // result itself, so it is passed back to BizReisen by hand.
        assertTrue(activity.isFinishing());
        shadowOf(bizReisen).receiveResult(started.intent, shadowOf(activity).getResultCode(), null);
        AppFixture.check(bizReisen);
        ProxyManager proxy = ProxyManager.getInstance();
        assertEquals("127.0.0.1", proxy.getProxyAddress());
        assertEquals(amache.getPort(), proxy.getProxyPort());
        assertEquals("L1", proxy.getLicense());
        // Activation against amache is refused and the alert arrives asynchronously, so the test
        // waits for it before reading its message.
        AppFixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(bizReisen.getString(R.string.activation_error), shadowOf(dialog).getMessage());
        // After the refusal the WebView is blanked and the saved homepage removed, which puts the
        // app back in first-launch state.
        assertEquals("about:blank", shadowOf(AppFixture.webView(bizReisen)).getLastLoadedUrl());
        assertFalse(PreferenceUtil.getDefaultSharedPreferences(bizReisen).contains(bizReisen.getString(R.string.pref_key_homepage)));
    }

    @Test
    public void codeTheServerDoesNotHoldKeepsSettings() throws Exception {
        BizReisen bizReisen = AppFixture.open(BizReisen.class, null);
        SettingsActivity activity = enterCode(shadowOf(bizReisen).getNextStartedActivityForResult(), CODE);
        // No JSON was put on the server, so the code is rejected: settings stays open under the
        // company-code error dialog.
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.company_code_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** 保存済みの企業コードの設定JSONがサーバーになくなっていればエラーページ */
    @Test
    public void missingSettingsShowErrorPage() throws Exception {
        // Saving CODE as the homepage skips the first-launch settings screen. With no JSON served,
        // startup loads the bundled error page.
        PreferenceUtil.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.pref_key_homepage), CODE).commit();
        BizReisen bizReisen = AppFixture.open(BizReisen.class, null);
        assertEquals("file:///android_asset/error.html", shadowOf(AppFixture.webView(bizReisen)).getLastLoadedUrl());
    }
}
