/*
 * Finishes the given activity after handing its caller an OK result whose intent carries only the
 * given action string, so the activity that started it for a result can react to that action.
 */
package jp.co.branotec.c1Browser.tools;

import android.app.Activity;
import android.content.Intent;

/**
 * アクティビティ関連共通ツール.<br>
 * 
 */
public class ActivityUtil {
	/**
	 * onFinishのイベントを実行する.<br>
	 * 親アクティビティへの反映をするのが主な役割.<br>
	 * 
	 * @param activity
	 *            Activity インテントを実行するActivity
	 * @param action
	 *            String アクションのインテントが必要な場合に設定する
	 */
	public static void startActionAfterFinish(Activity activity, String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
}
