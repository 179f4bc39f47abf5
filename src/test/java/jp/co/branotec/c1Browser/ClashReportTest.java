/*
 * Covers crash reports end to end: an uncaught exception is recorded, listed in the crash history,
 * and shown in a detail screen with user, status and log. On the next login the app asks whether
 * to send the report to the management server. The tests check the status shown for each outcome:
 * sent, unsent after a failed send, and cancelled by the user. crash(), shown() and answer() are
 * shared helpers; crash() is also used by ExitTest to create one stored report.
 */
package jp.co.branotec.c1Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.branotec.c1Browser.log.ClashReporter;

/** クラッシュレポート：記録、履歴と詳細の表示、管理サーバーへの送信（送信済み・送信失敗・ユーザーキャンセル） */
@RunWith(RobolectricTestRunner.class)
public class ClashReportTest {

    private BizReisen bizReisen;

    @Before
    public void setUp() throws Exception {
        AppFixture.start();
        AppFixture.server.addAccount("yamada", "pass1");
        bizReisen = AppFixture.launch();
    }

    @After
    public void tearDown() {
        AppFixture.stop();
    }

    /** 別スレッドで捕捉されない例外を起こす */
    static void crash() throws InterruptedException {
        // The exception is not caught on the thread, so it reaches the uncaught-exception handling
        // that records the report; join makes the record exist before the test reads it.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
    }

    /** ClashReportActivityに表示された利用者・状態・ログ */
    private static String shown(Intent intent) {
        Activity report = AppFixture.open(ClashReportActivity.class, intent);
        // The three fields are joined with single spaces. An empty username therefore gives a
        // string that starts with a space, which the second test relies on.
        return ((TextView) report.findViewById(R.id.username)).getText() + " "
                + ((TextView) report.findViewById(R.id.status)).getText() + " "
                + ((TextView) report.findViewById(R.id.log_contents)).getText();
    }

    /** 送信するか確かめるダイアログに答え、送信なら結果のトーストまで待つ */
    private static void answer(int button) throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // For the negative button the condition holds at once; for the positive button it waits
        // until the background send has posted its result toast.
        AppFixture.waitFor(() -> button != AlertDialog.BUTTON_POSITIVE || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void crashIsListedAndSentAfterNextLogin() throws Exception {
        AppFixture.login(bizReisen, "yamada", "pass1");
        crash();
        AppFixture.menu(bizReisen, R.string.clash_history);
        // The history screen is started for result from the menu, so its intent is taken from the
        // shadow and the activity is opened by hand.
        ClashLog log = AppFixture.open(ClashLog.class, shadowOf(bizReisen).getNextStartedActivityForResult().intent);
        assertEquals(1, log.getListView().getCount());
        shadowOf(log.getListView()).performItemClick(0);
        Intent detail = shadowOf(log).getNextStartedActivity();
        assertTrue(shown(detail).startsWith("yamada 未送信 java.lang.IllegalStateException: boom"));

        // Logging in a second time, with an unsent report stored, brings up the question whether
        // to send it.
        AppFixture.login(bizReisen, "yamada", "pass1");
        assertEquals(bizReisen.getString(R.string.clash_report_send_question),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("クラッシュレポートを受け付けました。", ShadowToast.getTextOfLatestToast());
        // The server keeps each received report as a map of form fields: the first report carries
        // the login password and the log text with the exception message.
        Map<String, String> sent = AppFixture.server.clashReports().get(0);
        assertEquals("pass1", sent.get("password"));
        assertTrue(sent.get("log").contains("boom"));
        // Reopening the same detail intent shows the stored status changed from unsent to sent.
        assertTrue(shown(detail).startsWith("yamada 送信済み"));
    }

    @Test
    public void refusedReportStaysUnsentAndNoCancelsIt() throws Exception {
        crash();
        // The detail screen is opened by the ID extra alone; with no login, the username part of
        // shown() is empty.
        Intent detail = new Intent().putExtra("ID", "1");
        // bugreport asks the send question directly. With no account logged in, the send fails
        // with the error toast and the server stores nothing.
        ClashReporter.bugreport(bizReisen);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(bizReisen.getString(R.string.clash_report_send_error), ShadowToast.getTextOfLatestToast());
        assertTrue(AppFixture.server.clashReports().isEmpty());
        assertTrue(shown(detail).startsWith(" 未送信"));

        ClashReporter.bugreport(bizReisen);
        // Declining marks the report as cancelled by the user rather than leaving it unsent.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shown(detail).startsWith(" ユーザーキャンセル"));
    }
}
