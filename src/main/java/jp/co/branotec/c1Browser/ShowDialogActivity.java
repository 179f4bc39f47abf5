/*
 * Shows one blocking alert chosen by the integer extra stored under KEY in the launching Intent.
 * onResume reads the id and switches to a builder method for each known id. Any other id goes to
 * DialogUtil with finishDialog as its listener. Each builder assembles its message, sometimes with
 * bulleted lists taken from WhiteListManager or MalwareChecker. It makes the dialog non-cancelable
 * and swallows the Back and Search keys, so the OK button is the only way out. Most buttons use
 * finishOnClickListener; the upload-error dialog uses noDialog instead.
 */
package jp.co.branotec.c1Browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Iterator;
import java.util.List;

import jp.co.branotec.c1Browser.app.MalwareChecker;
import jp.co.branotec.c1Browser.app.WhiteListManager;
import jp.co.branotec.c1Browser.base.BaseActivity;
import jp.co.branotec.c1Browser.tools.DialogUtil;

public class ShowDialogActivity extends BaseActivity{
	/**
	 * Tag for the lifecycle log lines.
	 */
	private static final String TAG = "ShowDialogActivity";

	/**
	 * DialogIDを格納するKey
	 */
	public static final String KEY = "dialogid";

	/**
	 * Only logs, then defers to the superclass.
	 */
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}
	/**
	 * The dialog is built in onResume rather than onCreate, so each resume of this activity shows
	 * a fresh dialog for the same Intent id.
	 */
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

		// Dialog処理
		Intent intent = getIntent();
		// A missing extra yields Integer.MIN_VALUE. That matches none of the cases below, so it
		// reaches the default branch.
		int dialogid = intent.getIntExtra(KEY, Integer.MIN_VALUE);

		switch(dialogid){
			case DIALOG_WHITELIST_PASSWORD_ERROR:
				showPasswordErrorDialog();
				break;
			case DIALOG_DISABLE_ADMIN:
				showDisableAdminDialog();
				break;
			case DIALOG_WHITELIST_BLACK_APPLICATION_RUNNING:
				showBlackApplicationRunningDialog();
				break;
			case DIALOG_WHITELIST_NOT_ALLOWED_VERSION_ERROR:
				showNotAllowedVersionDialog();
				break;
			case PASSWORD_QUOLITY_SETTING_INVALID:
				showPasswordQuolitySettingInvalidDialog();
				break;
			case PASSWORD_LENGTH_SETTING_INVALID:
				showPasswordLengthSettingInvalidDialog();
				break;
			case DIALOG_APP_BLACKLIST:
				showApplicationBlackListDialog();
				break;
			case MALWARE_EXIST:
				showMalwareExistDialog();
				break;
			case MALWARE_SEND_TIMEOUT:
				showMalwareSendTimeoutDialog();
				break;
			case MALWARE_SERVER_CONNECT_ERROR:
				showMalwareUploadErrorDialog();
				break;
			case SESSION_KEEP_SETTING_ERROR:
				showSessionKeepSettingErrorDialog();
				break;
			case SESSION_TIMEOUT_ERROR:
				showSessionTimeoutErrorDialog();
				break;
			// Fallback for any id without its own method. DialogUtil builds the dialog and
			// finishDialog closes this activity when a button is pressed. setCancelable(false)
			// stops Back from dismissing it.
			default:
				Dialog dialog = DialogUtil.create(this, dialogid, finishDialog, null);
				dialog.setCancelable(false);
				dialog.show();
				break;
		}
	}

	/**
	 * クリックリスナ
	 */
	private DialogInterface.OnClickListener finishDialog = new DialogInterface.OnClickListener() {
		/* (非 Javadoc)
		 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
		 */
		public void onClick(DialogInterface dialog, int which) {
			// Pressing the button ends this activity.
			ShowDialogActivity.this.finish();
		}
	};
	/**
	 * クリックリスナ
	 */
	private DialogInterface.OnClickListener noDialog = new DialogInterface.OnClickListener() {
		/* (非 Javadoc)
		 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
		 */
		public void onClick(DialogInterface dialog, int which) {
		}
	};
	/**
	 *
	 * 動作不許可時のダイアログ表示処理
	 */
	private void showNotAllowedVersionDialog(){
		// The running Android release string is inserted into the message, e.g. 4.4 for a device
		// on that release.
		String message = getString(R.string.white_list_not_allowed_version, Build.VERSION.RELEASE);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setTitle(R.string.finish_check);

		dialog.setMessage(message.toString());
		dialog.setPositiveButton(R.string.dialog_ok, finishOnClickListener);
		dialog.setCancelable(false);
		// Returning true consumes Back and Search so they neither close the dialog nor reach the
		// activity. All other keys return false and are handled normally.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		dialog.create().show();
	}

	/**
	 *
	 * パスワードエラーダイアログ表示処理
	 */
	private void showPasswordErrorDialog(){
		String message = getString(R.string.white_list_password_error);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setTitle(R.string.finish_check);

		dialog.setMessage(message.toString());
		dialog.setPositiveButton(R.string.dialog_ok, finishOnClickListener);
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		dialog.create().show();
	}
	/**
	 *
	 * デバイス管理者無効化ダイアログ表示処理
	 */
	private void showDisableAdminDialog(){
		String message = getString(R.string.disable_admin);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setTitle(R.string.finish_check);

		dialog.setMessage(message.toString());
		dialog.setPositiveButton(R.string.dialog_ok, finishOnClickListener);
		dialog.setCancelable(false);

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		dialog.create().show();
	}
	/**
	 *
	 * 線引き起動アプリインストール時ダイアログ表示処理
	 */
	private void showBlackApplicationRunningDialog(){

		StringBuffer message = new StringBuffer();
		message.append(getString(R.string.black_application_running));

		// Each disallowed application name is appended as its own bullet line under the heading
		// text.
		Iterator<String> iterator = WhiteListManager.getInstance().getBlackApplicationNameList().iterator();
		while (iterator.hasNext()) {
			message.append("・" + iterator.next() + "\n");
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setTitle(R.string.finish_check);

		dialog.setMessage(message.toString());
		dialog.setPositiveButton(R.string.dialog_ok, finishOnClickListener);
		dialog.setCancelable(false);

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		dialog.create().show();
	}

	/**
	 *
	 * 動作許可アプリケーションダイアログ表示処理
	 */
	private void showApplicationBlackListDialog(){
		StringBuffer message = new StringBuffer();
		// The heading is added only when the key list is non-empty.
		List<String> blackListKey = WhiteListManager.getInstance().getApplicationBlackList();
		if (blackListKey != null && blackListKey.isEmpty() == false) {
			message.append(getString(R.string.application_not_contains_white_list_message) + "\n");
		}
		for (String str : blackListKey) {
			message.append("・" + str +"\n");
		}
		List<String> blackListGroup = WhiteListManager.getInstance().getApplicationGroupBlackList();
		// The group section appears only when its list is non-empty. A blank line separates it
		// from the key section only when that section was also written. Example: one key and one
		// group entry give a heading, one bullet, a blank line, a second heading and one bullet.
		if (blackListGroup != null && blackListGroup.isEmpty() == false) {
			if (blackListKey != null && blackListKey.isEmpty() == false) {
				message.append("\n");
			}
			message.append(getString(R.string.application_contains_white_list_message) + "\n");
			for (String str : blackListGroup) {
				message.append("・" + str +"\n");
			}
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setTitle(R.string.finish_check);

		dialog.setMessage(message.toString());
		dialog.setPositiveButton(R.string.dialog_ok, finishOnClickListener);
		dialog.setCancelable(false);

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		dialog.create().show();
	}

	/**
	 *
	 * パスワード定義内容不正ダイアログ表示処理
	 */
	private void showPasswordLengthSettingInvalidDialog(){
		StringBuffer message = new StringBuffer().append(getString(R.string.white_list_error_password_length));
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setTitle(R.string.finish_check);

		dialog.setMessage(message.toString());
		dialog.setPositiveButton(R.string.dialog_ok, finishOnClickListener);
		dialog.setCancelable(false);

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		dialog.create().show();
	}
	/**
	 *
	 * パスワード複雑度設定内容不正ダイアログ表示処理
	 */
	private void showPasswordQuolitySettingInvalidDialog(){
		StringBuffer message = new StringBuffer().append(getString(R.string.white_list_error_password_quolity));
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setTitle(R.string.finish_check);

		dialog.setMessage(message.toString());
		dialog.setPositiveButton(R.string.dialog_ok, finishOnClickListener);
		dialog.setCancelable(false);

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		dialog.create().show();
	}

	/**
	 * マルウェア存在ダイアログ表示処理
	 */
	private void showMalwareExistDialog(){
		StringBuffer message = new StringBuffer();
		message.append(getString(R.string.malware_exist));
		// Each malware entry from MalwareChecker becomes one bullet line after the heading text.
		Iterator<String> iterator = MalwareChecker.getInstance().getMalwareList().iterator();
		while (iterator.hasNext()) {
			message.append("・" + iterator.next() + "\n");
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setTitle(R.string.finish_check);

		dialog.setMessage(message.toString());
		dialog.setPositiveButton(R.string.dialog_ok, finishOnClickListener);
		dialog.setCancelable(false);

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		dialog.create().show();
	}

	/**
	 * マルウェアチェック結果通信タイムアウト　ダイアログ表示処理
	 */
	private void showMalwareSendTimeoutDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setTitle(R.string.finish_check);

		// The message is passed directly as a string resource, with no list appended.
		dialog.setMessage(getString(R.string.malware_send_timeout));
		dialog.setPositiveButton(R.string.dialog_ok, finishOnClickListener);
		dialog.setCancelable(false);

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		dialog.create().show();
	}

	/**
	 * マルウェアチェック結果通信エラー　ダイアログ表示処理
	 */
	private void showMalwareUploadErrorDialog(){
		StringBuffer message = new StringBuffer().append(getString(R.string.malware_server_connect_error));
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		// Unlike the dialogs above, this one uses the confirm title and the no-op noDialog
		// listener. Pressing OK dismisses the dialog but leaves this activity open.
		dialog.setTitle(R.string.confirm);

		dialog.setMessage(message.toString());
		dialog.setPositiveButton(R.string.dialog_ok, noDialog);
		dialog.setCancelable(false);

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		dialog.create().show();
	}

	/**
	 * セッションkeep ダイアログ表示処理
	 */
	private void showSessionKeepSettingErrorDialog() {
		StringBuffer message = new StringBuffer().append(getString(R.string.session_keep_setting_error));

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		// Uses the confirm title but still attaches finishOnClickListener to its button.
		dialog.setTitle(R.string.confirm);

		dialog.setMessage(message.toString());
		dialog.setPositiveButton(R.string.dialog_ok, finishOnClickListener);
		dialog.setCancelable(false);

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		dialog.create().show();
	}

	/**
	 * セッションtimeout ダイアログ表示処理
	 */
	private void showSessionTimeoutErrorDialog() {
		StringBuffer message = new StringBuffer().append(getString(R.string.session_timeout_error));

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setTitle(R.string.confirm);

		dialog.setMessage(message.toString());
		dialog.setPositiveButton(R.string.dialog_ok, finishOnClickListener);
		dialog.setCancelable(false);

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		dialog.create().show();
	}
}
