/*
 * Reads and writes the app's shared preferences. Lookups go through getDefaultSharedPreferences on
 * the application context, with overloads that first turn a string resource ID into the key;
 * resetMalwareInfo also touches a separate named preference file.
 */
package jp.co.branotec.c1Browser.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.Set;

/**
 * 設定共通ツール.<br>
 *
 */
public class PreferenceUtil {
    /**
     * 指定キーのプリファレンスの論理値を取り出す.<br>
     *
     * @param context コンテキスト
     * @param resKeyId キーのリソースID
     * @param defValue デフォルト値
     * @return 取り出した値
     */
    public static Boolean getBooleanValue(Context context, int resKeyId, Boolean defValue) {
        return getBooleanValue(context, context.getString(resKeyId), defValue);
    }

    /**
     * 指定キーのプリファレンスの論理値を取り出す.<br>
     *
     * @param context コンテキスト
     * @param key キー
     * @param defValue デフォルト値
     * @return 取り出した値
     */
    public static Boolean getBooleanValue(Context context, String key, Boolean defValue) {
        // When the key is absent, defValue is unboxed to boolean, so a null default fails with
        // NullPointerException.
        return getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    /**
     * デフォルトのプリファレンスを取り出す.<br>
     *
     * @param context コンテキスト
     * @return プリファレンスデータ
     */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        // Going through the application context ties the returned object to no single activity.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * 指定キーのプリファレンスの文字列を取り出す.<br>
     *
     * @param context コンテキスト
     * @param resKeyId キーのリソースID
     * @param defValue デフォルト値
     * @return 取り出した値
     */
    public static String getStringValue(Context context, int resKeyId, String defValue) {
        return getStringValue(context, context.getString(resKeyId), defValue);
    }

    /**
     * 指定キーのプリファレンスの文字列を取り出す.<br>
     *
     * @param context コンテキスト
     * @param key キー
     * @param defValue デフォルト値
     * @return 取り出した値
     */
    public static String getStringValue(Context context, String key, String defValue) {
        return getDefaultSharedPreferences(context).getString(key, defValue);
    }

    /**
     * マルウェアチェック情報のリセット.<br>
     * マルウェアチェック関連のプリファレンスデータをクリアする。<br>
     *
     * @param context コンテキスト
     */
    public static void resetMalwareInfo(Context context) {
        // Clears two stores in order: in the named file LAST_MALWARE_CHECK_COMPLETE_DATE the date
        // is removed and MALWARE_CLEAN is set to the text false, then in the default file the
        // account and password are removed and PREFERENCE_KEY_ALL_UPLOAD is set to false.
        SharedPreferences preference = context.getSharedPreferences("LAST_MALWARE_CHECK_COMPLETE_DATE",
                Context.MODE_PRIVATE);
        Editor edit1 = preference.edit();
        edit1.putString("LAST_MALWARE_CHECK_COMPLETE_DATE", null);
        edit1.putString("MALWARE_CLEAN", "false");
        // commit writes synchronously before returning, so a read right after this call sees the
        // cleared values.
        edit1.commit();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor edit2 = pref.edit();
        edit2.putString("malware_account", null);
        edit2.putString("malware_password", null);
        edit2.putString("PREFERENCE_KEY_ALL_UPLOAD", "false");
        edit2.commit();
    }

    /**
     * プリファレンスの保存.<br>
     *
     * @param context コンテキスト
     * @param data 保存データ
     */
    public static void savePreference(Context context, Map<String, String> data) {
        SharedPreferences preference = PreferenceUtil.getDefaultSharedPreferences(context);
        Editor edit = preference.edit();
        // Every entry is stored as a string through one editor and one commit, so all keys land
        // together; a null value removes its key.
        Set<String> keys = data.keySet();
        for (String key : keys) {
            String value = data.get(key);
            edit.putString(key, value);
        }
        edit.commit();
    }
}
