/*
 * Shows a single non-cancelable alert whose message is built from the usb_connected_message string
 * with the app name inserted. onCreate posts the display through mHandler, so the dialog is built
 * after onCreate has returned. onCreateDialog builds the same dialog for any id passed to the
 * older dialog API.
 */
package jp.co.branotec.c1Browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import jp.co.branotec.c1Browser.base.BaseActivity;

public class ShowUsbConnectedDialogActivity extends BaseActivity {
	private void showUsbConnectedDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setTitle(R.string.finish_check);

		String usbConnectedMessage = getString(R.string.usb_connected_message, getString(R.string.app_name));
		dialog.setMessage(usbConnectedMessage);
		dialog.setPositiveButton(R.string.button_yes, finishOnClickListener);
		dialog.setCancelable(false);
		dialog.create().show();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Posting defers the dialog to a later pass of the message queue, after the activity
		// finishes creating.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showUsbConnectedDialog();
			}
		});
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setTitle(R.string.finish_check);

		String usbConnectedMessage = getString(R.string.usb_connected_message, getString(R.string.app_name));
		dialog.setMessage(usbConnectedMessage);
		dialog.setPositiveButton(R.string.button_yes, finishOnClickListener);
		dialog.setCancelable(false);
		return dialog.create();
	}
}
