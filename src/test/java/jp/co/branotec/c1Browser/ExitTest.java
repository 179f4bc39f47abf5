/*
 * Covers how the app ends and the full reset. Confirming the back-key finish dialog sets
 * OriginalApplication.isShutdown. A later BackgroundTask run then blanks the clipboard and kills
 * the process, but only after a looper pass. The Stop menu does all of this by the time menu()
 * returns and also empties the cache dir. Changing a saved company code from settings wipes
 * preferences, bookmarks and crash reports before ending. clip() and stored() read what must be
 * left behind.
 */
package jp.co.branotec.c1Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import jp.co.branotec.c1Browser.app.ActivationManager;
import jp.co.branotec.c1Browser.app.OriginalApplication;
import jp.co.branotec.c1Browser.timertask.BackgroundTask;
import jp.co.branotec.c1Browser.tools.PreferenceUtil;

/** 終了（戻るキーの終了ダイアログ、メニューの終了）と、全リセット */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    private BizReisen bizReisen;

    private OriginalApplication app;

    @Before
    public void setUp() throws Exception {
        AppFixture.start();
        bizReisen = AppFixture.launch();
        app = (OriginalApplication) bizReisen.getApplication();
    }

    @After
    public void tearDown() {
        AppFixture.stop();
        // isShutdown is static and would otherwise carry into the next test.
        OriginalApplication.isShutdown = false;
    }

    private String clip() {
        // The clipboard is never left empty: clearing replaces the text with U+3000, the
        // ideographic space, which the tests compare against.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** 保存されたブックマークとクラッシュレポートの件数 */
    private String stored() {
        // Bookmarks are counted through the content provider and crash reports straight from
        // tbl_clash_report. For example, one bookmark and one crash give "1 1".
        Cursor bookmarks = app.getContentResolver().query(DBContens.BookmarkColumns.CONTENT_URI, null, null, null, null);
        Cursor reports = new ClashLogDataBaseHelper(app).getReadableDatabase().query("tbl_clash_report", null, null, null, null, null, null);
        String stored = bookmarks.getCount() + " " + reports.getCount();
        bookmarks.close();
        reports.close();
        return stored;
    }

    @Test
    public void finishDialogEndsTheAppAtNextTick() {
        // Pressing back on the browser shows the finish dialog with id 1.
        SettingsTest.back(bizReisen);
        ((AlertDialog) shadowOf(bizReisen).getDialogById(1)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFixture.idle();
        // Confirming only finishes the activity and raises the flag; the process is still alive at
        // this point.
        assertTrue(bizReisen.isFinishing() && OriginalApplication.isShutdown);

        // The app's own activity is put in front before BackgroundTask runs, so the run below acts
        // on the shutdown flag.
        AppFixture.top(app.getPackageName(), BizReisen.class.getName());
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("memo", "secret"));
        new BackgroundTask(app).run();
        // クリップボードを消してから終わる
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        AppFixture.idle();
        assertEquals("\u3000", clip());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void finishMenuEndsTheApp() throws Exception {
        // A file in the cache dir shows whether the menu exit empties the cache.
        File cached = new File(app.getCacheDir(), "page.tmp");
        cached.createNewFile();
        // No BackgroundTask run is needed here: cache, clipboard and process are all handled by
        // the time menu() returns.
        AppFixture.menu(bizReisen, R.string.menu_stop_title);
        assertTrue(bizReisen.isFinishing() && !cached.exists());
        assertEquals("\u3000", clip());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void resetFromSettingsClearsWhatAllResetLists() throws Exception {
        ContentValues values = new ContentValues();
        values.put("name", "A");
        values.put("url", "http://a.example/");
        app.getContentResolver().insert(DBContens.BookmarkColumns.CONTENT_URI, values);
        // One bookmark and one crash report give "1 1" before the reset.
        ClashReportTest.crash();
        assertEquals("1 1", stored());

        // 企業コードを入れるとアクティベーションコードを聞かれる。保存した企業コードを変えようとすると全リセット
        SettingsActivity settings = AppFixture.open(SettingsActivity.class, SettingsTest.menuSettings(bizReisen).intent);
        SettingsTest.enter(settings, R.string.pref_key_homepage, "12345");
        AlertDialog code = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(code).getView()).setText("A1");
        code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFixture.idle();
        assertEquals("A1", PreferenceUtil.getStringValue(app, R.string.pref_key_activation, null));
        // Forces the activation status to activated, with no server involved.
        ActivationManager.getInstance().setStatus("activated");

        // Clicking the homepage preference again, now that a code is saved, asks whether to reset
        // and restart.
        SettingsTest.click(settings, settings.findPreference(settings.getString(R.string.pref_key_homepage)));
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.reset_startupurl_and_restart), shadowOf(reset).getMessage().toString());
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFixture.idle();

        // After the reset, the default preferences and each named private preferences file must be
        // empty.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
        for (String name : new String[] {"LAST_ADDRESS_CHECK_COMPLETE_DATE", "LAST_MALWARE_CHECK_COMPLETE_DATE",
                "LAST_MALWARE_REPORT_DATE", "ALL_USER_ACTIVATION_STATUS"}) {
            // The file name is the assertion message, so a failure shows which file kept data.
            assertTrue(name, app.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().isEmpty());
        }
        // Both the bookmark provider and the crash report table are emptied.
        assertEquals("0 0", stored());
        assertEquals("\u3000", clip());
        assertTrue(bizReisen.isFinishing() && OriginalApplication.isShutdown);
    }
}
