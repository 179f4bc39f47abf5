/*
 * Data for one form-auth whitelist entry. The fields are package-private, so the whitelist parser
 * fills them directly and other code only reads them through the getters.
 */
package jp.co.branotec.c1Browser.app;

/**
 * フォーム認証するサイト1件（ホワイトリストのform-auth）
 */
public class FormAuth {

    /** 対象ページのURL（ページのURLがこれを含めば対象） */
    String url;

    /** 隠しID・パスワードを取得するサービスコード */
    String serviceCode;

    /** ID入力欄のname */
    String idName;

    /** パスワード入力欄のname */
    String pwdName;

    /** 入力後に実行するJavaScript */
    String onclick;

    public String getUrl() {
        return url;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getIdName() {
        return idName;
    }

    public String getPwdName() {
        return pwdName;
    }

    public String getOnclick() {
        return onclick;
    }
}
