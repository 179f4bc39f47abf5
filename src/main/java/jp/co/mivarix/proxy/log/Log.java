/*
 * Writes library log lines to the Android log under one tag. Boolean.getBoolean reads the debug
 * switch once, when the class loads, so setting the property later has no effect. trace and debug
 * depend on that switch, while info, error and fatal always log.
 */
package jp.co.mivarix.proxy.log;

/**
 * プロキシライブラリのログ。
 * debug/trace はシステムプロパティ AmxProxy.debug が true の時だけ出す。
 */
public class Log {

    private static final String TAG = "AmxProxy";

    private static final boolean DEBUG = Boolean.getBoolean("AmxProxy.debug");

    public static void trace(String msg) {
        if (DEBUG) android.util.Log.v(TAG, msg);
    }

    public static void debug(String msg) {
        if (DEBUG) android.util.Log.d(TAG, msg);
    }

    public static void debug(String msg, Throwable t) {
        if (DEBUG) android.util.Log.d(TAG, msg, t);
    }

    public static void info(String msg) {
        android.util.Log.i(TAG, msg);
    }

    public static void error(String msg, Throwable t) {
        android.util.Log.e(TAG, msg, t);
    }

    public static void fatal(String msg) {
        android.util.Log.e(TAG, msg);
    }

    public static void fatal(String msg, Throwable t) {
        android.util.Log.e(TAG, msg, t);
    }
}
