/*
 * Context menu listener that empties the menu as it is built.
 */
package jp.co.branotec.c1Browser.listener;

import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;

/**
 * コンテキストメニューからコピー・切り取り・貼り付け・選択を消すリスナ
 */
public class LimitCopyPasteOnCreateContextMenuListener implements View.OnCreateContextMenuListener {

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        // Removes every item, not only copy and paste, leaving the menu with no items.
        menu.clear();
    }
}
