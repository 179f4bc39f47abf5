/*
 * One menu entry from the whitelist: its style, title and URL, plus optional auto-fill fields and
 * a script. The whitelist parser fills the package-private fields as it reads, and code elsewhere
 * only reads them.
 */
package jp.co.branotec.c1Browser.app;

import java.util.ArrayList;
import java.util.List;

/**
 * メニュー1件（ホワイトリストのmenulist/menu）
 */
public class MenuInfo {

    /** アイコンの種類 */
    String style;

    String title;

    String url;

    /** autocompleteの指定があるか */
    boolean autoComplete;

    /** autocomplete/input_nameの項目 */
    final List<AutoLoginFormItem> formItems = new ArrayList<AutoLoginFormItem>();

    /** autocomplete/onclick */
    String onclick;

    public String getStyle() {
        return style;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAutoComplete() {
        return autoComplete;
    }
}
