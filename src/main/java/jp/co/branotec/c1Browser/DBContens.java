/*
 * Defines the shared schema for the app's SQLite storage and content providers: database file
 * names and versions, the provider authority, one content URI per table, and for each column a
 * name constant paired with a *_TYPE constant holding its SQL type. DBHelper joins these name and
 * type pairs into CREATE TABLE statements. DBProvider registers the authority with the URI_NAME1
 * and URI_NAME2 paths to route requests to tables. Renaming a constant therefore changes both the
 * stored schema and the URIs clients must use.
 */
package jp.co.branotec.c1Browser;

import android.net.Uri;
import android.provider.BaseColumns;

public class DBContens{
    /**
     * DBHelper passes this to SQLiteOpenHelper. Raising it makes an existing install run
     * DBHelper.onUpgrade on its next open, which drops and recreates every table that helper
     * manages, so stored settings, bookmarks and reports are lost.
     */
    public static final int DB_VERSION = 2;							// データベースのバージョン
    public static final String DB_NAME = "database.sql";			// データベースファイル名
    public static final String URI_NAME = BizReisen.class.getPackage().getName();// コンテンツプロバイダ名
    /**
     * Used as the URI path segment that DBProvider matches for the system table. The SQL table
     * name is SystemColumns.TABLE_NAME, so the path and the table name are independent.
     */
    public static final String URI_NAME1 = "system";					// テーブル1名
    public static final String URI_NAME2 = "bookmark";				// テーブル2名

    public static final int MENU_Config_Save=0;
    public static final int MENU_Config_Restriction=1;

    /**
     * テーブル1
     */
    public static final class SystemColumns implements BaseColumns{
        // コンテンツプロバイダーのURI
        public static final Uri CONTENT_URI = Uri.parse("content://" + URI_NAME + "/" + URI_NAME1);
        // ホームページ
        public static final String HOME_PAGE = "home_page";                 // ホームページ
        /**
         * DBHelper inserts each *_TYPE value verbatim after its column name in CREATE TABLE, so it
         * must be a valid SQLite type name. "text" and "integer" give the columns TEXT and INTEGER
         * affinity.
         */
        public static final String HOME_PAGE_TYPE = "text";					// ホームページ
        // 検索エンジンURL
        public static final String SEARCH_URL = "search_url";				// 検索URL
        public static final String SEARCH_URL_TYPE = "text";				// 検索URL
        // URL閲覧制限数
        public static final String URL_LIMIT ="url_limit";					// URL閲覧制限
        /**
         * Limits, counts and flags have INTEGER affinity, so a numeric string written through
         * ContentValues is stored as a number.
         */
        public static final String URL_LIMIT_TYPE = "integer";				// URL閲覧制限
        // 検索エンジン閲覧制限
        public static final String SEARCH_LIMIT = "search_limit";			// 検索エンジン閲覧制限
        public static final String SEARCH_LIMIT_TYPE = "integer";			// 検索エンジン閲覧制限
        // ブックマーク表示数
        public static final String BOOK_DISP_LIMIT = "book_disp_limit";		// ブックマーク表示数
        public static final String BOOK_DISP_LIMIT_TYPE = "integer";		// ブックマーク表示数
        // ブックマーク登録数
        public static final String BOOK_SET_LIMIT = "book_set_limit";		// ブックマーク登録数
        public static final String BOOK_SET_LIMIT_TYPE = "integer";			// ブックマーク登録数
        // 制限ON/OFF
        public static final String LIMIT_FLG = "limit_flg";					// 制限ON/OFF
        public static final String LIMIT_FLG_TYPE = "integer";				// 制限ON/OFF
        // パスワード失敗回数
        public static final String PASS_ERR_CNT = "pass_err_cnt";			// パスワード失敗回数
        public static final String PASS_ERR_CNT_TYPE = "integer";			// パスワード失敗回数
        // パスワード失敗日付
        public static final String PASS_ERR_DATE = "pass_err_date";			// パスワード失敗日付
        /**
         * Dates and times in this table are stored as text in whatever format the writer supplies,
         * so SQL comparisons on them compare strings.
         */
        public static final String PASS_ERR_DATE_TYPE = "text";				// パスワード失敗日付
        // パスワード
        public static final String PASSWD = "passed";
        public static final String PASSWD_TYPE = "text";
        // アプリ最初起動日時
        public static final String INST_TIME = "inst_time";					// インスト日時
        public static final String INST_TIME_TYPE = "text";					// インスト日時
        // アプリ最後起動日時
        public static final String LAST_TIME = "last_time";					// ラスト日時
        public static final String LAST_TIME_TYPE = "text";					// ラスト日時
        // 終了FLG
        public static final String END_FLG = "end_flg";                     // 終了FLG
        /**
         * DBHelper appends END_FLG last and without a trailing comma, so a new column added after
         * it also needs the comma arrangement in DBHelper adjusted.
         */
        public static final String END_FLG_TYPE = "integer";                // 終了FLG

        // テーブル名
        public static final String TABLE_NAME = "tbl_system";
    }
      /**
       * Column set for a table that carries its own database file name and version. Its
       * CONTENT_URI uses the literal path "Malware", which is not one of the paths DBProvider
       * registers.
       */
      public static final class MalwareColumns implements BaseColumns{
        public static final Uri CONTENT_URI = Uri.parse("content://" + URI_NAME + "/Malware");	// マルウェアコンテンツプロバイダーのURI
        /**
         * Each line pairs a column name with its SQL type, following the same name/_TYPE
         * convention as SystemColumns.
         */
        public static final String ID = "id";									public static final String ID_TYPE = "integer";
        public static final String PATH = "path";								public static final String PATH_TYPE = "text";
        public static final String HASH = "hash";								public static final String HASH_TYPE = "text";
        public static final String NAME = "name";								public static final String NAME_TYPE = "text";
        public static final String LABEL = "label";								public static final String LABEL_TYPE = "text";
        public static final String DATETIME = "datetime";						public static final String DATETIME_TYPE = "text";
        public static final String UPLOAD = "upload";							public static final String UPLOAD_TYPE = "integer";
        public static final String INSTALLED = "installed"; 					public static final String INSTALLED_TYPE = "text";
        public static final String TABLE_NAME = "tbl_malware";
        /**
         * Inside this class, DB_NAME and DB_VERSION hide the outer DBContens constants, so
         * unqualified use here means these values. DBHelper reads the outer ones as
         * DBContens.DB_NAME and DBContens.DB_VERSION.
         */
        public static final String DB_NAME = "malware_database.sql";
        public static final int DB_VERSION = 1;
    }

      /**
       * Column set for the report table. DBHelper creates this table inside the main database file
       * with the ID, USERNAME, PASSWORD, DATETIME, LOG and SEND columns.
       */
      public static final class ClashReportColumns implements BaseColumns{
        public static final Uri CONTENT_URI = Uri.parse("content://" + URI_NAME + "/ClashReport");	// レポートコンテンツプロバイダーのURI
        /**
         * DBHelper declares id as "integer PRIMARY KEY", which in SQLite makes it an alias of the
         * rowid. An insert that omits id therefore gets the next rowid.
         */
        public static final String ID = "id";									public static final String ID_TYPE = "integer";
        public static final String DATETIME = "datetime";						public static final String DATETIME_TYPE = "text";
        public static final String USERNAME = "username";                       public static final String USERNAME_TYPE = "text";
        public static final String PASSWORD = "password";                       public static final String PASSWORD_TYPE = "text";
        public static final String LOG = "log";								    public static final String LOG_TYPE = "text";
        public static final String SEND_DATETIME = "sendtime";                  public static final String SEND_DATETIME_TYPE = "text";
        public static final String SEND = "send";                               public static final String SEND_TYPE = "integer";
        public static final String TABLE_NAME = "tbl_clash_report";
        public static final String DB_NAME = "clash_log_database.sql";
        public static final int DB_VERSION = 1;
    }

    /**
     * テーブル2
     */
    public static final class BookmarkColumns implements BaseColumns{
        // コンテンツプロバイダーのURI
        public static final Uri CONTENT_URI = Uri.parse("content://" + URI_NAME + "/" + URI_NAME2);
        // ブックマークID
        public static final String B_ID = "b_id";							// ブックマークID
        /**
         * DBHelper declares b_id as "integer PRIMARY KEY", making it the rowid alias.
         * DBProvider.insert appends the resulting rowid to the returned URI; for example, the
         * first insert into an empty table without a b_id yields ".../bookmark/1".
         */
        public static final String B_ID_TYPE = "integer";					// ブックマークID
        // 表示タイプ（ブックマーク or フォルダー）
        public static final String DISP = "disp";							// 表示タイプ
        public static final String DISP_TYPE = "integer";					// 表示タイプ
        // 名前
        public static final String NAME = "name";							// 名前
        public static final String NAME_TYPE = "text";						// 名前
        // ＵＲＬ
        public static final String URL = "url";								// ＵＲＬ
        public static final String URL_TYPE = "text";
        // 親ID
        public static final String PARENT = "parent";						// 親ID
        public static final String PARENT_TYPE = "integer";					// 親ID
        // 階層
        public static final String DEPTH = "depth";							// 階層
        public static final String DEPTH_TYPE = "integer";					// 階層
        // 種別（ブックマーク or フォルダー）
        public static final String TYPE = "type";							// 種別（ブックマーク or フォルダー）
        public static final String TYPE_TYPE = "integer";					// 種別（ブックマーク or フォルダー）
        // テーブル名
        public static final String TABLE_NAME = "tbl_bookmark";
    }
}
