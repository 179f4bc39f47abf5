/*
 * Drives SettingsActivity the way the main screen opens it, and provides helpers that PasscodeTest
 * and Start also use. menuSettings opens settings from the menu, click presses a preference, enter
 * fills a text preference dialog and waits out any connection check, and back sends a back key.
 * The tests check that edits are stored and that leaving settings sets change flags on the
 * application, which the main screen then acts on. Two further cases: an unreachable whitelist
 * path asks before it is saved, and an empty homepage keeps the screen from closing.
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
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import jp.co.branotec.c1Browser.app.OriginalApplication;
import jp.co.branotec.c1Browser.tools.DeviceManager;
import jp.co.branotec.c1Browser.tools.PreferenceUtil;

/** 設定画面：端末ID、ホワイトリストのパス（接続確認）、ホームページ、戻るキーの確認とBizReisenに渡す変更フラグ */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private BizReisen bizReisen;

    @Before
    public void setUp() throws Exception {
        AppFixture.start();
        bizReisen = AppFixture.launch();
    }

    @After
    public void tearDown() {
        AppFixture.stop();
    }

    /** その他メニューの「設定」で始まった画面の開始インテント */
    static IntentForResult menuSettings(BizReisen bizReisen) {
        // The menu item is chosen by its title resource, and the screen it opened is taken from
        // the activities started for a result.
        AppFixture.menu(bizReisen, R.string.menu_progress_title);
        return shadowOf(bizReisen).getNextStartedActivityForResult();
    }

    /** 設定項目を押す */
    static void click(SettingsActivity settings, Preference preference) {
        // performClick is called reflectively with the preference screen, following the same path
        // a tap on the row would take.
        ReflectionHelpers.callInstanceMethod(preference, "performClick",
                ClassParameter.from(PreferenceScreen.class, settings.getPreferenceScreen()));
        AppFixture.idle();
    }

    /** 文字の設定項目（キーの文字列リソースkey）を押し、出たダイアログにtextを入れてOKを押す。接続確認があれば終わるまで待つ */
    static void enter(SettingsActivity settings, int key, String text) throws InterruptedException {
        EditTextPreference preference = (EditTextPreference) settings.findPreference(settings.getString(key));
        click(settings, preference);
        // The text is set on the dialog's EditText, and the positive button then saves it through
        // the preference's normal path.
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFixture.idle();
        // Taken after idle, so a connection-check dialog, if one started, is the latest. Any other
        // kind of dialog, or one already closed, ends the wait at once.
        final Dialog progress = ShadowDialog.getLatestDialog();
        AppFixture.waitFor(() -> !(progress instanceof SettingsActivity.CheckConnectionProgressDialog) || !progress.isShowing());
    }

    /** 戻るキーを押す */
    static void back(Activity activity) {
        // Both the down and up events are sent so the activity sees a full back key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private String pref(int key) {
        // A null default lets an unset preference read as null.
        return PreferenceUtil.getStringValue(bizReisen, key, null);
    }

    @Test
    public void changesAreSavedAndBackLeavesFlagsForBrowser() throws Exception {
        IntentForResult started = menuSettings(bizReisen);
        SettingsActivity settings = AppFixture.open(SettingsActivity.class, started.intent);

        Preference deviceId = settings.findPreference(settings.getString(R.string.pref_key_device_id));
        // getView builds the row with no parent; child 0 shows the device id and child 1 is the
        // control that starts the mailer.
        ViewGroup row = (ViewGroup) deviceId.getView(null, settings.getListView());
        assertEquals(DeviceManager.getDeviceId(bizReisen), ((TextView) row.getChildAt(0)).getText().toString());
        row.getChildAt(1).performClick();
        // isMailerStart is static: it is true while the mailer is out and cleared once its result
        // comes back.
        assertTrue(SettingsActivity.isMailerStart());
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertFalse(SettingsActivity.isMailerStart());

        enter(settings, R.string.pref_key_white_list, "/whitelist/whitelist.xml");
        assertEquals("/whitelist/whitelist.xml", pref(R.string.pref_key_white_list));
        String homepage = AppFixture.server.base() + "portal/";
        enter(settings, R.string.pref_key_homepage, homepage);
        assertEquals(homepage, pref(R.string.pref_key_homepage));

        back(settings);
        assertTrue(settings.isFinishing());
        OriginalApplication app = (OriginalApplication) bizReisen.getApplication();
        // Homepage and whitelist were edited and the activation code was not, so exactly those two
        // flags are set.
        assertTrue(app.isHomepageChanged() && app.isWhitelistChanged() && !app.isActivationCodeChanged());
        shadowOf(bizReisen).receiveResult(started.intent, shadowOf(settings).getResultCode(), null);
        // The result from settings leads the main screen to show dialog id 41; only the id is
        // checked.
        assertEquals(Integer.valueOf(41), shadowOf(bizReisen).getLastShownDialogId());
    }

    /** 初回起動の画面（制限の項目がない）でもメールの選択から戻れる */
    @Test
    public void mailerReturnsToStartupScreen() {
        // The Startup mode screen is opened directly, without the main screen.
        SettingsActivity settings = AppFixture.open(SettingsActivity.class, new Intent().putExtra("mode", "Startup"));
        settings.kickMailer();
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertFalse(SettingsActivity.isMailerStart());
    }

    @Test
    public void unreachableWhitelistAsksAndEmptyHomepageKeepsScreen() throws Exception {
        SettingsActivity settings = AppFixture.open(SettingsActivity.class, menuSettings(bizReisen).intent);
        enter(settings, R.string.pref_key_white_list, "missing.xml");
        // The unreachable path is not stored yet; the preference stays empty until the question is
        // answered with the positive button.
        assertEquals("", PreferenceUtil.getStringValue(settings, R.string.pref_key_white_list, ""));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.connect_white_list_error_message) + settings.getString(R.string.save_setting_question),
                shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFixture.idle();
        assertEquals("missing.xml", pref(R.string.pref_key_white_list));

        // An empty homepage is accepted in the dialog, but the back key then keeps the screen open
        // and shows the empty-homepage message.
        enter(settings, R.string.pref_key_homepage, "");
        back(settings);
        assertFalse(settings.isFinishing());
        assertEquals(settings.getString(R.string.empty_homepage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
