/*
 * Singleton holding the state of one auto-fill session. It keeps the menu URL that the saved
 * values belong to, the page the form was collected from, and the form fields found there. All
 * access goes through the instance lock, and reset empties every field before a new page is
 * handled.
 */
package jp.co.branotec.c1Browser.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.branotec.c1Browser.Constants;

/**
 * 自動入力の対象ページのフォーム情報。
 * UIスレッド、JavaScriptのスレッド、プロキシのスレッドから使われるので同期する。
 */
public class AutoLoginFormData implements Constants {

    /**
     * 唯一のシングルトンオブジェクト
     */
    private static final AutoLoginFormData singleton = new AutoLoginFormData();

    public static AutoLoginFormData getInstance() {
        return singleton;
    }

    /** 保存値のキーとなるメニューURL */
    private String url = null;

    /** フォームを集めたページのURL */
    private String lastUrl = null;

    /**
     * Starts as an empty immutable list, so getFormItemList never returns null.
     */
    private List<AutoLoginFormItem> formItemList = Collections.emptyList();

    /**
     * コンストラクタ
     */
    private AutoLoginFormData() {
    }

    public synchronized void reset() {
        url = null;
        lastUrl = null;
        formItemList = Collections.emptyList();
    }

    public synchronized String getUrl() {
        return url;
    }

    public synchronized void setUrl(String url) {
        this.url = url;
    }

    public synchronized String getLastUrl() {
        return lastUrl;
    }

    public synchronized void setLastUrl(String lastUrl) {
        this.lastUrl = lastUrl;
    }

    /**
     * ページから集めた入力欄のJSON {"input_name":[{"inputtype","type","key","param"},…]} を読む。
     * 読めないときは空の一覧にする。
     */
    public void parseJSON(String json) {
        // The list is built without holding the lock and published in one assignment, so readers
        // get either the old list or the complete new one.
        List<AutoLoginFormItem> list = new ArrayList<AutoLoginFormItem>();
        try {
            JSONArray array = new JSONObject(json).getJSONArray("input_name");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AutoLoginFormItem item = new AutoLoginFormItem();
                // A missing member becomes null because null is the fallback passed to optString.
                item.setKey(o.optString("key", null));
                item.setParam(o.optString("param", null));
                item.setType(o.optString("type", null));
                item.setInputType(o.optString("inputtype", null));
                list.add(item);
            }
        } catch (JSONException e) {
            // A malformed entry anywhere also discards the entries already read, leaving an empty
            // list rather than a partial one.
            list.clear();
        }
        synchronized (this) {
            formItemList = Collections.unmodifiableList(list);
        }
    }

    /**
     * フォームの入力欄一覧（nullにはならない）
     */
    public synchronized List<AutoLoginFormItem> getFormItemList() {
        return formItemList;
    }
}
