/*
 * Singleton holding the current menu list, which the whitelist parser swaps as a whole and URL
 * lookups read. Each lookup reads the volatile field once, so a concurrent swap never mixes old
 * and new entries.
 */
package jp.co.branotec.c1Browser.app;

import android.content.ContentResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.branotec.c1Browser.Constants;

/**
 * メニューの一覧。ホワイトリストのmenulistから読み込むたびに入れ替わる。
 */
public class MenuListManager implements Constants {

    /**
     * 唯一のシングルトンオブジェクト
     */
    private static final MenuListManager singleton = new MenuListManager();

    public static MenuListManager getInstance() {
        return singleton;
    }

    private volatile List<MenuInfo> menuList = Collections.emptyList();

    /**
     * コンストラクタ
     */
    private MenuListManager() {
    }

    /**
     * ホワイトリストから読んだメニューに入れ替える
     */
    void setMenuList(List<MenuInfo> list) {
        // The list is copied and wrapped, so later changes to the caller's list do not reach
        // readers.
        menuList = Collections.unmodifiableList(new ArrayList<MenuInfo>(list));
    }

    /**
     * メニューの一覧（nullにはならない）。メニューはホワイトリストから読むので、resolverは使わない。
     */
    public List<MenuInfo> getMenuInfo(ContentResolver resolver) {
        return menuList;
    }

    /**
     * URLが一致するメニュー（末尾の"/"は区別しない）。なければnull
     */
    public MenuInfo getMenuInfo(String url) {
        if (url == null) {
            return null;
        }
        for (MenuInfo info : menuList) {
            if (trim(url).equals(trim(info.getUrl()))) {
                return info;
            }
        }
        return null;
    }

    public MenuInfo getFirstMenuInfo() {
        // The local copy makes the emptiness check and get see the same list.
        List<MenuInfo> list = menuList;
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * URLのメニューに登録された自動入力項目。なければnull
     */
    public List<AutoLoginFormItem> getFormItem(String url) {
        MenuInfo info = getMenuInfo(url);
        // An empty item list is reported as null, the same as when no menu matches.
        if (info == null || info.formItems.isEmpty()) {
            return null;
        }
        // The menu's own list is returned, not a copy.
        return info.formItems;
    }

    /**
     * URLのメニューに登録された送信用JavaScript。なければnull
     */
    public String getOnclick(String url) {
        MenuInfo info = getMenuInfo(url);
        return info == null ? null : info.onclick;
    }

    private static String trim(String url) {
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
