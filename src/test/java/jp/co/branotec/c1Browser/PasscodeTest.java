/*
 * Covers the passcode screen three ways. The first test turns the restriction on from settings,
 * uses it to guard settings (including a debug path) and turns it off again. The second checks the
 * warnings and the lockout dialog after wrong codes, and the third checks how long the lockout
 * lasts for each failure count. type opens Passcode and enters codes one at a time, idling after
 * each. result hands the screen's result to the activity that started it, as the system would.
 * tearDown resets SDLog.enable because the first test switches on that static flag.
 */
package jp.co.branotec.c1Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.branotec.c1Browser.log.SDLog;
import jp.co.branotec.c1Browser.tools.PreferenceUtil;

/** 暗証番号：制限の設定・確認・解除、デバッグモード、失敗時の警告と待機 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    @Before
    public void setUp() throws Exception {
        AppFixture.start();
    }

    @After
    public void tearDown() {
        AppFixture.stop();
        SDLog.enable = Boolean.FALSE;
    }

    /** 暗証番号画面を開いて、codesを順に入力する */
    private static Passcode type(Intent intent, String... codes) {
        Passcode passcode = AppFixture.open(Passcode.class, intent);
        // Each setText counts as one full entry and idle lets the screen react before the next; in
        // the first test 1234, 5678, 1234, 1234 ends with the restriction and the URL limit both
        // on.
        for (String code : codes) {
            ((EditText) passcode.findViewById(R.id.passcode_field)).setText(code);
            AppFixture.idle();
        }
        return passcode;
    }

    /** 開始元fromに、開いた暗証番号画面の結果を返す */
    private static void result(Activity from, IntentForResult started, String... codes) {
        Passcode passcode = type(started.intent, codes);
        // receiveResult delivers the code and result intent to from as onActivityResult, so its
        // handling runs here before the caller checks preferences.
        shadowOf(from).receiveResult(started.intent, shadowOf(passcode).getResultCode(), shadowOf(passcode).getResultIntent());
    }

    private static Preference byTitle(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            // Searches depth-first, going down into nested groups; the first title match wins and
            // null means no preference has that title.
            Preference found = title.equals(String.valueOf(p.getTitle())) ? p
                    : p instanceof PreferenceGroup ? byTitle((PreferenceGroup) p, title) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String waitMessage() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.passcode_wait_message2)).getText().toString();
    }

    @Test
    public void restrictionIsSetConfirmedAndReleased() throws Exception {
        BizReisen bizReisen = AppFixture.launch();
        SettingsActivity settings = AppFixture.open(SettingsActivity.class, SettingsTest.menuSettings(bizReisen).intent);
        SettingsTest.click(settings, settings.findPreference(settings.getString(R.string.pref_key_restriction)));
        result(settings, shadowOf(settings).getNextStartedActivityForResult(), "1234", "5678", "1234", "1234");
        assertTrue(PreferenceUtil.getBooleanValue(settings, settings.getString(R.string.pref_key_restriction), false));
        assertTrue(PreferenceUtil.getBooleanValue(settings, settings.getString(R.string.pref_key_limit_url), false));

        // 制限中は設定の前に暗証番号を確かめる。*00#でデバッグモードになるのはデバッグ可能なビルドだけ
        IntentForResult confirm = SettingsTest.menuSettings(bizReisen);
        assertEquals(Passcode.class.getName(), confirm.intent.getComponent().getClassName());
        // While the build is not debuggable, *00# leaves the screen open.
        assertFalse(type(confirm.intent, "*00#").isFinishing());
        // Setting FLAG_DEBUGGABLE on the stored package info in place makes the same *00# be
        // accepted below.
        shadowOf(bizReisen.getPackageManager()).getInternalMutablePackageInfo(bizReisen.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        result(bizReisen, confirm, "*00#");
        // After *00# the main screen starts a settings screen that carries the debug items used
        // below.
        SettingsActivity debug = AppFixture.open(SettingsActivity.class, shadowOf(bizReisen).getNextStartedActivityForResult().intent);
        SettingsTest.click(debug, byTitle(debug.getPreferenceScreen(), "SDカードログ出力"));
        assertTrue(SDLog.enable);
        // An empty file is created so the internal file list holds exactly one name, shown as
        // memo.txt followed by a newline.
        new File(debug.getFilesDir(), "memo.txt").createNewFile();
        SettingsTest.click(debug, byTitle(debug.getPreferenceScreen(), "内部ファイル一覧"));
        assertEquals("memo.txt\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        SettingsTest.click(debug, debug.findPreference(debug.getString(R.string.pref_key_restriction)));
        // 0000 is not the set code, so the restriction stays on; entering 1234 next turns it off.
        result(debug, shadowOf(debug).getNextStartedActivityForResult(), "0000");
        assertTrue(PreferenceUtil.getBooleanValue(debug, debug.getString(R.string.pref_key_restriction), false));
        SettingsTest.click(debug, debug.findPreference(debug.getString(R.string.pref_key_restriction)));
        result(debug, shadowOf(debug).getNextStartedActivityForResult(), "1234");
        // The default is true here, so reading false proves false was stored.
        assertFalse(PreferenceUtil.getBooleanValue(debug, debug.getString(R.string.pref_key_restriction), true));
    }

    @Test
    public void repeatedFailuresWarnThenMakeUserWait() {
        // Each type call opens a new Passcode with the same Confirm intent, so the failure count
        // has to persist between screens.
        Intent confirm = new Intent().putExtra("mode", "Confirm");
        Passcode passcode = type(confirm, "1111");
        // The first failure gives only the inline warning text, with no dialog.
        assertEquals("暗証番号の入力に1回失敗しました", ((TextView) passcode.findViewById(R.id.passcode_warning)).getText().toString());
        type(confirm, "2222");
        // The second failure shows the first dialog and the third a second one, counted over every
        // dialog shown in the test.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        passcode = type(confirm, "3333");
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // 失敗のダイアログも戻るキーでは閉じない（閉じると待たずに入力を続けられる）
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Confirming the failure dialog ends the screen as cancelled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFixture.idle();
        assertTrue(passcode.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(passcode).getResultCode());

        // Opening the screen again after three failures shows the two-minute wait at once.
        passcode = AppFixture.open(Passcode.class, confirm);
        assertEquals("暗証番号を続けて間違えたため、2分間は入力できません。", waitMessage());
        // 待機のダイアログは戻るキーでは閉じない
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        wait.onBackPressed();
        assertTrue(wait.isShowing());
    }

    @Test
    public void waitGrowsWithFailures() {
        // 失敗回数、まだ待つ（分前）、待ち終わった（分前。日単位は夏時間の差を見込む）、待ち時間の表示
        Object[][] ladder = {{3, 1, 3, "2分間"}, {4, 3, 5, "4分間"}, {5, 14, 16, "15分間"}, {6, 119, 121, "2時間"},
                {7, 899, 901, "15時間"}, {8, 1320, 1560, "1日間"}, {9, 9960, 10200, "1週間"},
                {10, 27 * 1440, 32 * 1440, "1か月間"}, {12, 27 * 1440, 32 * 1440, "1か月間"}};
        Intent confirm = new Intent().putExtra("mode", "Confirm");
        // Each row holds a failure count, minutes since the last failure that must still fall
        // inside the wait, minutes that must be past it, and the wait text. For {4, 3, 5, "4分間"},
        // a failure 3 minutes ago shows a four-minute wait and one 5 minutes ago shows no dialog.
        // Day rows allow 22 to 26 hours for a daylight-saving shift, and the row for 12 shows
        // counts beyond 10 stay at one month.
        for (Object[] step : ladder) {
            for (int i = 1; i <= 2; i++) {
                ContentValues failures = new ContentValues();
                failures.put("pass_err_cnt", (Integer) step[0]);
                // The time is written as yyyy/MM/dd HH:mm:ss in local time, step[i] minutes before
                // now.
                failures.put("pass_err_date", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                        .format(new Date(System.currentTimeMillis() - 60000L * (Integer) step[i])));
                // The failure count and time go straight into the system row through the content
                // provider, without using the passcode screen.
                RuntimeEnvironment.getApplication().getContentResolver().update(DBContens.SystemColumns.CONTENT_URI, failures, null, null);
                int shown = ShadowDialog.getShownDialogs().size();
                AppFixture.open(Passcode.class, confirm);
                // For i 1 exactly one new dialog must appear; for i 2 the count must not change,
                // meaning the wait is over.
                assertEquals(step[0] + "回", i == 1 ? shown + 1 : shown, ShadowDialog.getShownDialogs().size());
                if (i == 1) {
                    assertTrue(step[0] + "回", waitMessage().contains((String) step[3]));
                }
            }
        }
    }
}
