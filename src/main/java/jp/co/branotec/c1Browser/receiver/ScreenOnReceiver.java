/*
 * On screen on, restarts the application's background task, the counterpart of the stop done when
 * the screen turns off.
 */
package jp.co.branotec.c1Browser.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.branotec.c1Browser.app.OriginalApplication;

/**
 * スクリーンONでのイベントを受信する
 * 
 * 
 */
public class ScreenOnReceiver extends BroadcastReceiver {

	/** ログタグ */
	private static final String TAG = "ScreenOnReceiver";
	/** アプリケーショングローバル場 */
	private OriginalApplication mApp;

	/**
	 * コンストラクタ
	 * 
	 * @param app
	 */
	public ScreenOnReceiver(OriginalApplication app) {
		mApp = app;
	}

	/**
	 * メッセージ受信
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(TAG, "onReceive");
		// The application object passed to the constructor must be non-null, since it is used
		// without a check.
		mApp.startBackgroundTask();
	}
}
