/*
 * Opens the app's main SQLite file, named by DBContens.DB_NAME, and builds its schema from the
 * DBContens column constants. SQLiteOpenHelper calls onCreate on first open to create the system,
 * bookmark and report tables. It calls onUpgrade whenever DBContens.DB_VERSION exceeds the stored
 * version, and that path drops all three tables and reruns onCreate, so no rows survive an
 * upgrade. DBProvider obtains its writable database through this helper.
 */
package jp.co.branotec.c1Browser;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
    // データベースのバージョン
    private static final int DB_VERSION = DBContens.DB_VERSION;
    // データベース名
    private static final String DB_NAME = DBContens.DB_NAME;
    /**
     * Used only in the constructor, to resolve the database path for logging.
     */
    private Context context;

    public static final String TAG = "DBHelper";

    public DBHelper(Context ctx) {
        // A null CursorFactory makes the framework use its default cursors. The file is not opened
        // here; that happens on the first getWritableDatabase or getReadableDatabase call.
        super(ctx, DB_NAME, null, DB_VERSION);
        context = ctx;

        // getDatabasePath only computes where the file sits in the app's database directory; it
        // does not create the file.
        Log.d(TAG,context.getDatabasePath(DB_NAME).toString());
    }

    /**
     * DB作成処理
     * @param db データベース
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so if any CREATE fails, none of the
        // tables is kept, the version is not recorded, and creation is retried on the next open.
        // The system table has no primary key, so it accepts any number of rows; the bookmark
        // table is created with only b_id, name and url.
        Log.d(TAG, "onCreate(S)");
        //コンフィグテーブルの作成
        db.execSQL("CREATE TABLE " + DBContens.SystemColumns.TABLE_NAME + "("
                + DBContens.SystemColumns.HOME_PAGE + " " + DBContens.SystemColumns.HOME_PAGE_TYPE + ","
                + DBContens.SystemColumns.SEARCH_URL + " " + DBContens.SystemColumns.SEARCH_URL_TYPE + ","
                + DBContens.SystemColumns.URL_LIMIT + " " + DBContens.SystemColumns.URL_LIMIT_TYPE + ","
                + DBContens.SystemColumns.SEARCH_LIMIT + " " + DBContens.SystemColumns.SEARCH_LIMIT_TYPE + ","
                + DBContens.SystemColumns.BOOK_DISP_LIMIT + " " + DBContens.SystemColumns.BOOK_DISP_LIMIT_TYPE + ","
                + DBContens.SystemColumns.BOOK_SET_LIMIT + " " + DBContens.SystemColumns.BOOK_SET_LIMIT_TYPE + ","
                + DBContens.SystemColumns.LIMIT_FLG + " " + DBContens.SystemColumns.LIMIT_FLG_TYPE + ","
                + DBContens.SystemColumns.PASS_ERR_CNT + " " + DBContens.SystemColumns.PASS_ERR_CNT_TYPE + ","
                + DBContens.SystemColumns.PASS_ERR_DATE + " " + DBContens.SystemColumns.PASS_ERR_DATE_TYPE + ","
                + DBContens.SystemColumns.PASSWD + " " + DBContens.SystemColumns.PASSWD_TYPE + ","
                + DBContens.SystemColumns.INST_TIME + " " + DBContens.SystemColumns.INST_TIME_TYPE + ","
                + DBContens.SystemColumns.LAST_TIME + " " + DBContens.SystemColumns.LAST_TIME_TYPE + ","
                + DBContens.SystemColumns.END_FLG + " " + DBContens.SystemColumns.END_FLG_TYPE
                + ")");

        //ブックマークテーブルの作成
        db.execSQL("CREATE TABLE " + DBContens.BookmarkColumns.TABLE_NAME + "("
                + DBContens.BookmarkColumns.B_ID + " " + DBContens.BookmarkColumns.B_ID_TYPE + " " + "PRIMARY KEY" + ","
                + DBContens.BookmarkColumns.NAME + " " + DBContens.BookmarkColumns.NAME_TYPE + ","
                + DBContens.BookmarkColumns.URL + " " + DBContens.BookmarkColumns.URL_TYPE
                + ")");

        //危険アクセスの報告テーブルの作成
        db.execSQL("CREATE TABLE " + DBContens.ClashReportColumns.TABLE_NAME + "("
                + DBContens.ClashReportColumns.ID + " " + DBContens.ClashReportColumns.ID_TYPE + " " + "PRIMARY KEY" + ","
                + DBContens.ClashReportColumns.USERNAME + " " + DBContens.ClashReportColumns.USERNAME_TYPE + ","
                + DBContens.ClashReportColumns.PASSWORD + " " + DBContens.ClashReportColumns.PASSWORD_TYPE + ","
                + DBContens.ClashReportColumns.DATETIME + " " + DBContens.ClashReportColumns.DATETIME_TYPE + ","
                + DBContens.ClashReportColumns.LOG + " " + DBContens.ClashReportColumns.LOG_TYPE + ","
                + DBContens.ClashReportColumns.SEND + " " + DBContens.ClashReportColumns.SEND_TYPE
                + ")");

        Log.d(TAG, "onCreate(E)");
    }


    /**
     * DB更新処理
     * @param db データベース
     * @param oldVersion 古いバージョン
     * @param newVersion 新しいバージョン
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Because every table is dropped before onCreate runs, any version increase (for example 2
        // to 3) wipes all settings, bookmarks and reports; oldVersion and newVersion are not
        // consulted. "if exists" lets the drop succeed when a table was never created.
        db.execSQL("drop table if exists " + DBContens.SystemColumns.TABLE_NAME);
        db.execSQL("drop table if exists " + DBContens.BookmarkColumns.TABLE_NAME);
        db.execSQL("drop table if exists " + DBContens.ClashReportColumns.TABLE_NAME);
        onCreate(db);
    }
}
