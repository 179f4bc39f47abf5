/*
 * On screen off, blanks the root activity and clears its cache when one exists, stops both tasks
 * held by the application, and records that the next login follows sleep.
 */
package jp.co.branotec.c1Browser.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.branotec.c1Browser.BizReisen;
import jp.co.branotec.c1Browser.app.ActivityMapManager;
import jp.co.branotec.c1Browser.app.OriginalApplication;

/**
 * スクリーンOFFでのイベントを受信する
 * 
 */
public class ScreenOffReceiver extends BroadcastReceiver {

	/** ログタグ */
	private static final String TAG = "ScreenOffReceiver";

	/** アプリケーション */
	private OriginalApplication mApp;

	/**
	 * コンストラクタ
	 * 
	 * @param app
	 */
	public ScreenOffReceiver(final OriginalApplication app) {
		mApp = app;
	}

	/**
	 * メッセージ受信
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {

		Log.d(TAG, "onReceive");

		// バックグランドモードになった場合は、いったん何も表示しないモードにする
		BizReisen root = ActivityMapManager.getInstance().getRootActivity();

		if (root != null) {
			root.loadBlank(); // 空白ページを表示 for バックグランドモード
			root.deleteCacheOnSleep(); // スリープ時のキャッシュ削除
		}
		// Both tasks are stopped even when no root activity exists.
		mApp.stopBackgroundTask();
		mApp.stopThinkFreeTask();

		BizReisen.setLoginAfterSleep(); // 次のログインの時、スリープ明けであることを記憶

	}
}
