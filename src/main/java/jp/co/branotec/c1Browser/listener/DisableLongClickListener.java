/*
 * Long-click listener that consumes every long press. Returning true stops the view's default
 * long-press handling, such as text selection, from running.
 */
package jp.co.branotec.c1Browser.listener;

import android.view.View;

/**
 * 長押しを無効にするリスナ.<br>
 * 長押しを消費して、選択・コピー・貼り付けのポップアップを出させない。
 */
public class DisableLongClickListener implements View.OnLongClickListener {

    /**
     * 長押しが禁止されているか
     *
     * @return 常にtrue
     */
    public static boolean prohibitedLongClick() {
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        // 長押しを消費する
        return true;
    }
}
