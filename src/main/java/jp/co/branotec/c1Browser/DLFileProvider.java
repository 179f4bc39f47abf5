/*
 * Serves single files from the app's internal files directory to other apps as read-only
 * descriptors, deleting each file once it has been opened. Only openFile does any work; the other
 * methods return 0, null or true, so callers must read the stream rather than query. The file name
 * is the last URI path segment, which is checked so it cannot leave the files directory.
 */
package jp.co.branotec.c1Browser;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;


/**
 * DLFileProvider ファイルダウンロード用
 */
public class DLFileProvider extends ContentProvider {

    private static final String TAG = "DLFileProvider";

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
        return 0;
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
        return null;
    }

    /**
     * onCreate
     *
     * @return boolean
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * openFile
     * 開いた後、元のファイルは削除する
     *
     * @param uri
     * @param mode
     * @return ParcelFileDescriptor
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File mFile = null;
        ParcelFileDescriptor descriptor = null;
        try {
            String fileName = uri.getLastPathSegment();
            // filesディレクトリ外のファイルは扱わない
            if (fileName != null && (fileName.contains("/") || fileName.equals(".."))) {
                throw new FileNotFoundException(fileName);
            }
            mFile = new File(getContext().getFilesDir(), fileName);
            // The descriptor is always read-only, whatever mode the caller asked for, so a "w"
            // request still gets a readable descriptor.
            int accessBit = ParcelFileDescriptor.MODE_READ_ONLY;
            descriptor = ParcelFileDescriptor.open(mFile, accessBit);
        } finally {
            // The finally block runs whether the open succeeded or threw, so the file is removed
            // right after a successful open. The descriptor stays readable because open file data
            // persists until it is closed, but a second openFile for the same URI throws
            // FileNotFoundException.
            Log.d(TAG, "finally");
            if (mFile != null && mFile.exists()) {
                try {
                    // Delete failures are ignored: a false return or a SecurityException leaves
                    // the file in place and does not affect the returned descriptor.
                    mFile.delete();
                } catch (SecurityException e) {
                }
            }
        }
        return descriptor;
    }

    /**
     * query
     *
     * @param uri
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @return Cursor
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
        return 0;
    }
}
