/*
 * Exercises the bookmark screen end to end. The main screen's bookmark button starts MyBookmark
 * for a result, rows are added through the first list item, edited or deleted through the
 * long-press menu, and a tap on a row hands its URL back. setUp installs a whitelist whose deny
 * list names deny.example, and that is why the third add is refused. A second test lowers the
 * stored database version by one and checks that the next open brings it back to DB_VERSION.
 */
package jp.co.branotec.c1Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** ブックマーク：一覧、追加（禁止ドメインは断る）、編集、削除、選択 */
@RunWith(RobolectricTestRunner.class)
public class MyBookmarkTest {

    private BizReisen bizReisen;

    private MyBookmark bookmark;

    @Before
    public void setUp() throws Exception {
        AppFixture.start();
        AppFixture.server.setWhitelist(AppFixture.whitelist("",
                "<deny-bookmark-domain-list><deny-bookmark-domain>deny.example</deny-bookmark-domain></deny-bookmark-domain-list>"));
        bizReisen = AppFixture.launch();
    }

    @After
    public void tearDown() {
        AppFixture.stop();
    }

    /** 表示中の行（「タイトル url」を"|"でつないだもの。先頭は追加の行） */
    private String rows() {
        ListView list = bookmark.getListView();
        StringBuilder rows = new StringBuilder();
        // Starting at 1 skips the add row, so an empty list gives "" and a single bookmark A gives
        // "A url|" with a trailing bar.
        for (int i = 1; i < list.getCount(); i++) {
            BookmarkEntry entry = (BookmarkEntry) list.getItemAtPosition(i);
            rows.append(entry.getTitle()).append(" ").append(entry.getUrl()).append("|");
        }
        return rows.toString();
    }

    /** 開いた追加・編集ダイアログにtitleとurlを入れて保存を押す */
    private static void save(String title, String url) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bookmark_title)).setText(title);
        ((EditText) dialog.findViewById(R.id.bookmark_url)).setText(url);
        dialog.findViewById(R.id.bookmark_button_ok).performClick();
        // idle runs the work queued by the OK click before the caller reads rows or dialogs.
        AppFixture.idle();
    }

    private void add(String title, String url) {
        // Position 0 is the add row, so clicking it opens an empty add dialog that save then
        // fills.
        shadowOf(bookmark.getListView()).performItemClick(0);
        save(title, url);
    }

    /** 行を長押しして、出たメニューの項目（0:開く 1:編集 2:削除）を選ぶ */
    private void longPress(int position, int item) {
        ListView list = bookmark.getListView();
        // The listener is called directly with a null view, and the position is passed again as
        // the row id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AppFixture.idle();
    }

    @Test
    public void bookmarksAreAddedEditedDeletedAndChosen() throws Exception {
        bizReisen.findViewById(R.id.iv_bookmark).performClick();
        IntentForResult started = shadowOf(bizReisen).getNextStartedActivityForResult();
        bookmark = AppFixture.open(MyBookmark.class, started.intent);
        assertEquals("", rows());

        String page = "127.0.0.1:" + AppFixture.server.port() + "/c1/a.html";
        add("A", page);
        add("A", "http://" + page);
        add("X", "http://www.deny.example/x");
        assertEquals(bookmark.getString(R.string.deny_bookmark),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("A http://" + page + "|", rows());

        // Menu item 1 on row 1 is edit, which opens the same title and url dialog, so save can
        // fill it.
        longPress(1, 1);
        save("B", "http://" + page);
        add("C", "http://" + page + "?c");
        // The newly added C is listed ahead of the edited B.
        assertEquals("C http://" + page + "?c|B http://" + page + "|", rows());

        // Row 2 is now B; item 2 asks for deletion, and the row goes only after the confirmation
        // dialog's positive button.
        longPress(2, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFixture.idle();
        assertEquals("C http://" + page + "?c|", rows());

        // Tapping a real row finishes the screen with RESULT_OK and that row's URL in the
        // SELECT_URL extra.
        shadowOf(bookmark.getListView()).performItemClick(1);
        assertTrue(bookmark.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(bookmark).getResultCode());
        assertEquals("http://" + page + "?c", shadowOf(bookmark).getResultIntent().getStringExtra("SELECT_URL"));
    }

    /** 前の版のデータベース（報告テーブルを含む）も、版を上げて開ける */
    @Test
    public void olderDatabaseIsUpgraded() {
        DBHelper helper = new DBHelper(bizReisen);
        // Writing a lower version into the file makes the next open see an older database and take
        // the upgrade path.
        helper.getWritableDatabase().setVersion(DBContens.DB_VERSION - 1);
        // Closing first means the next DBHelper opens the file again instead of reusing this open
        // database.
        helper.close();
        assertEquals(DBContens.DB_VERSION, new DBHelper(bizReisen).getWritableDatabase().getVersion());
    }
}
