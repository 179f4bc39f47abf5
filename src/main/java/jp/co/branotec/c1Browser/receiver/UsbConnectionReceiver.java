/*
 * Reacts to mass storage connect and disconnect broadcasts. On connect it opens the dialog
 * activity through the root activity when one exists. Both events record the connection state as a
 * boolean in the default shared preferences, and other actions are logged and ignored.
 */
package jp.co.branotec.c1Browser.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import jp.co.branotec.c1Browser.BizReisen;
import jp.co.branotec.c1Browser.R;
import jp.co.branotec.c1Browser.ShowUsbConnectedDialogActivity;
import jp.co.branotec.c1Browser.app.ActivityMapManager;

/**
 * USB接続のイベントを受信する
 * 
 * USBメモリーが接続されたときにダイアログを表示する
 * 
 */
public class UsbConnectionReceiver extends BroadcastReceiver {

	/** ログタグ */
	private static final String TAG = "UsbConnectionReceiver";

	private void processUsbConnected(final Context context) {

		// USBメモリーが接続されたときに情セン確認画面を出力する
		BizReisen rootActivy = ActivityMapManager.getInstance().getRootActivity();

		// Without a root activity no dialog is shown, but the connected flag is still written.
		if (rootActivy != null) {
			// ダイアログActivityを表示する
			final Intent showUsbDialogIntent = new Intent(rootActivy,
					ShowUsbConnectedDialogActivity.class);
			rootActivy.startActivity(showUsbDialogIntent);
		}

		// USB有りの設定を保持しておく
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context
				.getApplicationContext());
		final SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(context.getString(R.string.pref_key_usb_connected), true);
		editor.commit();
	}

	private void processUsbDisConnected(final Context context) {

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context
				.getApplicationContext());

		final SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(context.getString(R.string.pref_key_usb_connected), false);
		editor.commit();
	}

	/**
	 * メッセージ受信
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		Log.d(
				TAG,
				String.format(
						"action=%s",
						action
								) );
		// Only the two mass storage actions change anything.
		if (Intent.ACTION_UMS_CONNECTED.equals(action)) {
			// USB Connected
			processUsbConnected(context);

		} else if (Intent.ACTION_UMS_DISCONNECTED.equals(action)) {
			// USB Disconnected
			processUsbDisConnected(context);

		} else {
			// don't care action
		}
	}
}
