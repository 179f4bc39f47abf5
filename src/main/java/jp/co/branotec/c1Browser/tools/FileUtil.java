/*
 * Handles files in a cache directory: sums file sizes recursively, deletes image files changed
 * since a given time, and removes a directory tree from the bottom up. Image files are recognised
 * only by six fixed extensions matched case-sensitively, and deletion results are only logged.
 */
package jp.co.branotec.c1Browser.tools;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;

/**
 * ファイル共通ツール.<br>
 *
 */
public class FileUtil {

    /**
     * 指定ファイルサイズを計算.
     *
     * @param file ファイル
     * @return ファイルサイズ
     */
    public static int calcFileSize(File file) {
        int fileSize = 0;
        if (file == null) {
            return fileSize;
        }

        if (file.isFile()) {
            // A file contributes its own length and a directory the sum of its children, so a
            // folder holding files of 100 and 250 bytes totals 350; the long length is narrowed to
            // int.
            fileSize = (int) file.length();
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File current : files) {
                fileSize += calcFileSize(current);
            }
        }
        return fileSize;
    }

    /** 拡張子の一覧 */
    private static final String[] extNames = {
            ".jpg", ".JPG", ".png", ".PNG", ".bmp", ".BMP"
    };
    /** フィルター定義 */
    private static final FilenameFilter filter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            // Only the listed lower-case and upper-case forms match, so a name ending in .Jpg or
            // .jpeg is skipped.
            for (String ext : extNames) {
                if (filename.endsWith(ext)) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * 保存ファイルの削除.<br>
     * 指定時刻以降に更新された画像ファイルをキャッシュから削除する。<br>
     *
     * @param cacheDir キャッシュのディレクトリ
     * @param previousFinishTime 前回終了時のミリ秒
     */
    public static void clearFilesAfterLaunch(final File cacheDir, final long previousFinishTime) {
        if (cacheDir.exists() && cacheDir.canWrite()) {
            File[] files = cacheDir.listFiles(filter);
            for (File file : files) {
                // The comparison is inclusive, so a file stamped exactly at previousFinishTime is
                // deleted too; subdirectories are passed over.
                if (file.isFile() && file.lastModified() >= previousFinishTime) {
                    if (file.delete()) {
                        Log.d("BizReisen", "Success to delete file.");
                    } else {
                        Log.d("BizReisen", "Failed to delete file.");
                    }
                }
            }
        }
    }

    /**
     * データディレクトリの削除.<br>
     *
     * @param f キャッシュディレクトリ
     */
    public static void deleteCacheDir(File f) {
        try {
            File[] files = f.listFiles();

            for (File fl : files) {
                if (fl.isDirectory()) {
                    // Children are removed before the parent's delete, since File.delete removes a
                    // directory only when it is empty; any exception ends the walk silently.
                    deleteCacheDir(fl);
                } else {
                    if (fl.delete()) {
                        Log.d("BizReisen", "Success to delete " + fl.getName());
                    } else {
                        Log.d("BizReisen", "■■■■■■■■■■■■■■■■■Failed to delete file.■■■■■■■■■■■■■■■■■");

                    }
                }
            }
            f.delete();

        } catch (Exception e) {
        }

    }
}
