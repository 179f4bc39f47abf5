/*
 * Exposes the system and bookmark tables through the ContentResolver API. onCreate opens the
 * writable database once via DBHelper and keeps it in mDB for all later calls. Each CRUD method
 * maps the request URI to a table name with URL_MATCHER and passes selection, values and sort
 * order straight to SQLiteDatabase. Queries register the request URI for change notification on
 * their cursors, and update falls back to an insert when no row matches.
 */
package jp.co.branotec.c1Browser;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;


public class DBProvider extends ContentProvider {
    // データベース
    private SQLiteDatabase mDB;
    // コンテンツプロバイダーID
    private static final int TABLEID1 = 1001;
    /**
     * These are arbitrary match codes; all that matters is that they differ from each other and
     * from the no-match code -1.
     */
    private static final int TABLEID2 = 1002;
    private static final UriMatcher URL_MATCHER;

    static {
        // Each registration pairs the shared authority with one exact path, so ".../system"
        // matches TABLEID1 and ".../bookmark" matches TABLEID2. Any other path returns -1,
        // including the Malware and ClashReport URIs and URIs with an appended id such as those
        // insert returns.
        URL_MATCHER = new UriMatcher(-1);    // -1はマッチしない状態のID
        URL_MATCHER.addURI(DBContens.URI_NAME, DBContens.URI_NAME1, TABLEID1);
        URL_MATCHER.addURI(DBContens.URI_NAME, DBContens.URI_NAME2, TABLEID2);
    }

    /**
     * delete
     *
     * @param uri
     * @param selection
     * @param selectionArgs
     * @return int
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String DB_TABLE = null;
        switch (URL_MATCHER.match(uri)) {
            case TABLEID1:
                DB_TABLE = DBContens.SystemColumns.TABLE_NAME;
                break;
            case TABLEID2:
                DB_TABLE = DBContens.BookmarkColumns.TABLE_NAME;
                break;
        }
        // Returns the number of rows removed; as SQLiteDatabase.delete defines, a null selection
        // removes every row of the table.
        return mDB.delete(DB_TABLE, selection, selectionArgs);
    }

    /**
     * getType
     *
     * @param uri
     * @return String
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * insert
     *
     * @param uri
     * @param values
     * @return Uri
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String DB_TABLE = null;
        switch (URL_MATCHER.match(uri)) {
            case TABLEID1:
                DB_TABLE = DBContens.SystemColumns.TABLE_NAME;
                break;
            case TABLEID2:
                DB_TABLE = DBContens.BookmarkColumns.TABLE_NAME;
                break;
        }
        long id = mDB.insert(DB_TABLE, "", values);
        // SQLiteDatabase.insert returns the new rowid, or -1 on failure. For example, rowid 7 on
        // the bookmark URI yields ".../bookmark/7", while a failed insert returns null instead of
        // throwing.
        return (id == -1) ? null : ContentUris.withAppendedId(uri, id);
    }

    /**
     * onCreate
     *
     * @return boolean
     */
    @Override
    public boolean onCreate() {
        DBHelper dbhelper = new DBHelper(getContext());
        // Opening here means the schema is created or upgraded when the provider starts. The same
        // handle is reused by every method for the provider's lifetime.
        mDB = dbhelper.getWritableDatabase();
        return (mDB != null);
    }

    /**
     * query
     *
     * @param uri
     * @param columns
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @return Cursor
     */
    @Override
    public Cursor query(Uri uri, String[] columns, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor c;

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String DB_TABLE = null;

        switch (URL_MATCHER.match(uri)) {
            case TABLEID1:
                DB_TABLE = DBContens.SystemColumns.TABLE_NAME;
                break;
            case TABLEID2:
                DB_TABLE = DBContens.BookmarkColumns.TABLE_NAME;
                break;
        }

        queryBuilder.setTables(DB_TABLE);

        // No GROUP BY or HAVING is applied, and a null columns array selects all columns.
        c = queryBuilder.query(mDB, columns, selection, selectionArgs, null, null, sortOrder);

        // Ties the cursor to the request URI, so a notifyChange on that URI marks the cursor for
        // requery. None of this provider's write methods call notifyChange.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return (c);
    }

    /**
     * update
     *
     * @param uri
     * @param values
     * @param selection
     * @param selectionArgs
     * @return int
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String DB_TABLE = null;

        switch (URL_MATCHER.match(uri)) {
            case TABLEID1:
                DB_TABLE = DBContens.SystemColumns.TABLE_NAME;
                break;
            case TABLEID2:
                DB_TABLE = DBContens.BookmarkColumns.TABLE_NAME;
                break;
        }

        // 更新対象がなければ挿入する
        int count = mDB.update(DB_TABLE, values, selection, selectionArgs);
        // When nothing matches, as on the first save of settings into an empty tbl_system, the
        // same values are inserted and 1 is reported; if that insert fails, 0 is returned. The
        // inserted row holds only the columns in values, because the selection is not applied to
        // it.
        if (count == 0 && mDB.insert(DB_TABLE, "", values) != -1) {
            count = 1;
        }
        return (count);
    }
}
