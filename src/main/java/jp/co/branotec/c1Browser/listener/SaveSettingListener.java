/*
 * Dialog click listener that saves one key/value pair through PreferenceUtil. The pair is set with
 * setKey and setValue before the dialog is shown.
 */
package jp.co.branotec.c1Browser.listener;

import android.content.Context;
import android.content.DialogInterface;

import java.util.HashMap;
import java.util.Map;

import jp.co.branotec.c1Browser.tools.PreferenceUtil;

/**
 * 「このまま設定を保存しますか？」ではいが押されたとき、セットされたキーと値を保存するリスナ
 */
public class SaveSettingListener implements DialogInterface.OnClickListener {

    private final Context context;

    private String key;

    private String value;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト（onCreate前に呼ばれるため保持のみ）
     */
    public SaveSettingListener(Context context) {
        this.context = context;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The which argument is ignored, so any button that uses this listener saves.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // キー未設定（企業コード入力エラー等）のときは何もしない
        if (key == null) {
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        // value is passed exactly as set, so it is null if setValue was never called.
        map.put(key, value);
        PreferenceUtil.savePreference(context, map);
    }
}
