/*
 * Singleton that stores form values for each menu URL as a JSON object in the default preferences,
 * under a prefixed key. init supplies the Context once. setData stages a URL and its values, save
 * writes them, and getSavedItem reads and parses them back. Every method holds the instance lock.
 */
package jp.co.branotec.c1Browser.app;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.branotec.c1Browser.Constants;
import jp.co.branotec.c1Browser.tools.PreferenceUtil;

/**
 * メニューURLごとのフォーム入力値の保存。
 * files/ は起動のたびに消されるので、既定のプリファレンスに保存する（全リセットで消える）。
 */
public class AutoLoginManager implements Constants {

    /**
     * 唯一のシングルトンオブジェクト
     */
    private static final AutoLoginManager singleton = new AutoLoginManager();

    public static AutoLoginManager getInstance() {
        return singleton;
    }

    /** プリファレンスのキーの接頭辞（後ろにメニューURL） */
    private static final String KEY_PREFIX = "auto_login_";

    private Context mContext = null;

    /** 保存待ちのURLと値 */
    private String url = null;

    private Map<String, String> data = null;

    /**
     * コンストラクタ
     */
    private AutoLoginManager() {
    }

    /**
     * プリファレンスを読むContextを保持する。保存値は呼ばれるたびにプリファレンスから読む
     */
    public synchronized void init(Context ctx) {
        // Only the first Context is kept; later calls change nothing.
        if (mContext == null) {
            mContext = ctx.getApplicationContext();
        }
    }

    /**
     * URLの保存値。保存が無い、またはinit前はnull
     */
    public synchronized AutoLoginSaveItem getSavedItem(String url) {
        if (mContext == null || url == null) {
            return null;
        }
        // The key is "auto_login_" plus the full URL, so two URLs that differ only by a trailing
        // slash are stored as separate entries.
        String json = PreferenceUtil.getStringValue(mContext, KEY_PREFIX + url, null);
        if (json == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        try {
            JSONObject o = new JSONObject(json);
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A JSON null comes back as a Java null, matching how save writes null values.
                map.put(key, o.isNull(key) ? null : o.getString(key));
            }
        } catch (JSONException e) {
            // Stored text that does not parse as a JSON object is treated as having no saved
            // values.
            return null;
        }
        return new AutoLoginSaveItem(map);
    }

    /**
     * 保存する値を設定する（save で保存）
     */
    public synchronized void setData(String url, Map<String, String> data) {
        this.url = url;
        // The map is kept by reference, so changes made to it before save are what gets written.
        this.data = data;
    }

    /**
     * setData の値を保存する
     */
    public synchronized void save() {
        if (mContext == null || url == null || data == null) {
            return;
        }
        JSONObject o = new JSONObject();
        try {
            for (Map.Entry<String, String> e : data.entrySet()) {
                // Null keys are skipped, and null values are written as JSON null so they survive
                // the round trip.
                if (e.getKey() != null) {
                    o.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : e.getValue());
                }
            }
        } catch (JSONException e) {
            return;
        }
        // The staged URL and data stay set after writing, so a second save rewrites the same
        // values.
        PreferenceUtil.getDefaultSharedPreferences(mContext).edit()
                .putString(KEY_PREFIX + url, o.toString()).commit();
    }
}
