/*
 * Runs a one-time startup security check behind a progress dialog, after runtime permissions are
 * granted, and reports the outcome through the activity result. onCreate registers a receiver for
 * STATUS_CHANGE broadcasts and asks for any missing permissions. init runs either directly from
 * onCreate or from onRequestPermissionsResult. A denied permission or an empty result kills the
 * application. init starts the check only when none is running; a recreated instance just shows
 * the progress dialog again. The check itself runs on a Timer thread, which sets the result on the
 * latest instance and finishes it.
 */
package jp.co.branotec.c1Browser;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.branotec.c1Browser.app.OriginalApplication;
import jp.co.branotec.c1Browser.app.WhiteListManager;

public class StartCheckActivity extends Activity implements Constants {
	/**
	 * These are static so they outlive a recreated activity. isCheck stops a second check from
	 * starting while one is already running. The result goes to the latest instance.
	 */
	private static boolean isCheck = false;

	/**
	 * Volatile because the Timer thread reads it after onCreate has stored it on the main thread.
	 */
	private static volatile StartCheckActivity current;

	private static Timer timer;
	private static TimerTask task;

	/**
	 * Latest progress text received by the receiver. A recreated instance reuses it for its
	 * dialog, and it is cleared when the check ends.
	 */
	private static String message;
	private static ProgressDialog securityCheckDialog;
	/**
	 * Copies the message extra of each STATUS_CHANGE broadcast into the current progress dialog.
	 * Null messages are ignored.
	 */
	private static final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (securityCheckDialog != null) {
				Bundle bundle = intent.getExtras();
				String strMsg = bundle.getString("message");
				if (strMsg != null) {
					securityCheckDialog.setMessage(strMsg);
					message = strMsg;
				}
			}
		}
	};

	/**
	 * アクセス許可チェック要求コード
	 */
	private static final int REQUEST_CODE_PERMISSION = 100;

	/**
	 * The first caller starts the check. While isCheck is true, later instances only show a
	 * progress dialog with the last known text, or the default text when none has arrived.
	 */
	private void init() {
		if (!isCheck) {
			isCheck = true;
			// セキュリティチェック開始
			securityCheck();
		} else {
			if (message == null) {
				securityCheckDialog = ProgressDialog.show(StartCheckActivity.this, "", "セキュリティチェック中です...", true);
				securityCheckDialog.show();
			} else {
				securityCheckDialog = ProgressDialog.show(StartCheckActivity.this, "", message, true);
				securityCheckDialog.show();
			}
		}
	}

	private void securityCheck() {
		securityCheckDialog = ProgressDialog.show(StartCheckActivity.this, "", "セキュリティチェック中です...", true);
		securityCheckDialog.show();
		// The Timer runs the task once on its own thread after 100 ms, so the whitelist check
		// stays off the UI thread.
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				// Cancelling the Timer inside its one-shot task lets its thread end after this
				// run.
				timer.cancel();
				// The outcome maps to RESULT_OK or RESULT_CANCELED on current, which may be a
				// newer instance than the one that started the check.
				if (WhiteListManager.getInstance().startCheckApplicationWhiteList(StartCheckActivity.this)) {
					current.setResult(Activity.RESULT_OK);
				} else {
					current.setResult(Activity.RESULT_CANCELED);
				}
				// Reset before finishing, so the next launch starts a new check rather than
				// waiting on this one.
				StartCheckActivity.isCheck = false;
				StartCheckActivity.message = null;
				securityCheckDialog.dismiss();
				current.finish();
			}
		};
		timer.schedule(task, 100);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;

		IntentFilter filitter = new IntentFilter();
		filitter.addAction("STATUS_CHANGE");
		registerReceiver(receiver, filitter);

		boolean isRequest = false;

		// Runtime permission checks apply only on API 23 and later; older versions go straight to
		// init.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> requestList = new ArrayList<String>();
			if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
					PackageManager.PERMISSION_GRANTED) {
				requestList.add(Manifest.permission.READ_PHONE_STATE);
			}
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED) {
				requestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
					PackageManager.PERMISSION_GRANTED) {
				requestList.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			if (requestList.size() != 0) {
				String[] requestArray = new String[requestList.size()];
				requestList.toArray(requestArray);
				// When a request is made, init is deferred until onRequestPermissionsResult.
				requestPermissions(requestArray, REQUEST_CODE_PERMISSION);
				isRequest = true;
			}
		}

		if (!isRequest) {
			init();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (securityCheckDialog != null) {
			securityCheckDialog.dismiss();
		}
		// The receiver is static but registered per instance in onCreate, so each instance
		// unregisters it here.
		unregisterReceiver(receiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CODE_PERMISSION) {
			// An empty result array kills the application, as does any single denied permission
			// below.
			if (grantResults.length == 0) {
				((OriginalApplication)getApplication()).kill();
				return;
			}

			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					((OriginalApplication)getApplication()).kill();
					return;
				}
			}

			init();
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
