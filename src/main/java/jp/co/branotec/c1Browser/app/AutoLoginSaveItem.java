/*
 * Wraps a map of saved form values and only reads from it. A lookup returns null both for an
 * unknown name and for a value saved as null.
 */
package jp.co.branotec.c1Browser.app;

import java.util.Map;

/**
 * メニューURL1件分の保存済みフォーム入力値（パラメータ名 → 値）
 */
public class AutoLoginSaveItem {

    private final Map<String, String> values;

    public AutoLoginSaveItem(Map<String, String> values) {
        this.values = values;
    }

    /**
     * パラメータ名の保存値。無ければnull
     */
    public String getValue(String param) {
        return values.get(param);
    }
}
