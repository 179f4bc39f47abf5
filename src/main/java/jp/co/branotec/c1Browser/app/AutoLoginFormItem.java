/*
 * Mutable description of one form field to fill: how to find the element, the parameter name its
 * value is saved under, and whether it is text or password. It is filled either by the whitelist
 * parser or from page JSON, and any field may stay null.
 */
package jp.co.branotec.c1Browser.app;

/**
 * 自動入力するフォーム項目1件（ホワイトリストのinput_name、またはページから集めた入力欄）
 */
public class AutoLoginFormItem {

    /** 要素のidまたはname */
    private String key;

    /** 送信時のパラメータ名 */
    private String param;

    /** keyの種類（"id"か"name"） */
    private String type;

    /** 入力欄の種類（"text"か"password"） */
    private String inputType;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }
}
