/*
 * Builds the app's alert dialogs. create maps a dialog ID from Constants to a ready AlertDialog,
 * and the createErrorDialog helpers give a plain error box with one OK button. Several IDs wire
 * their only button to a listener that calls kill on the OriginalApplication, while others hand
 * control back to the caller's positive listener. sendShowDialogIntent builds nothing itself; it
 * passes the ID to ShowDialogActivity.
 */
package jp.co.branotec.c1Browser.tools;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;

import jp.co.branotec.c1Browser.Constants;
import jp.co.branotec.c1Browser.R;
import jp.co.branotec.c1Browser.ShowDialogActivity;
import jp.co.branotec.c1Browser.app.OriginalApplication;

/**
 * ダイアログ共通ツール.<br>
 *
 */
public class DialogUtil implements Constants {
    /**
     * Does nothing on click; a button given this listener only dismisses its dialog, as
     * AlertDialog buttons do after any click.
     */
    public static final OnClickListener lazyOnClickListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * ダイアログの生成.<br>
     *
     * @param cxt コンテキスト
     * @param id ダイアログID
     * @param positiveClickListener 肯定ﾎﾞﾀﾝリスナー
     * @param negativeClickListener 否定ﾎﾞﾀﾝリスナー
     * @return ダイアログ
     */
    public static Dialog create(Context cxt, int id, OnClickListener positiveClickListener, OnClickListener negativeClickListener) {
        // Stays null for any ID not matched below, so callers get null back for an unknown ID.
        Dialog dialog = null;
        final OriginalApplication app = (OriginalApplication) cxt.getApplicationContext();

        // Shared by the network, address-book setting, name-length and USB dialogs, whose single
        // button calls kill on the application instead of running the caller's listener.
        OnClickListener killClickListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                app.kill();
            }
        };
        switch (id) {
            case Constants.DIALOG_NETWORK_IS_NOT_CONNECTED: // ネットワーク未接続
                // This dialog stays cancelable, unlike the later ones, so the back key can also
                // dismiss it without calling kill.
                dialog = new AlertDialog.Builder(cxt)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.network_is_not_connected_title)
                        .setMessage(R.string.network_is_not_connected_message)
                        .setPositiveButton(R.string.dialog_ok, killClickListener)
                        .create();
                break;
            case Constants.DIALOG_NOTFOUND_WHITE_LIST: // ホワイトリスト未検出
                // The three error IDs differ only in message text, and all use createErrorDialog
                // with the caller's positive listener.
                dialog = createErrorDialog(cxt, cxt.getString(R.string.notfound_white_list_message), positiveClickListener);
                break;
            case Constants.DIALOG_CONNECT_HOMEPAGE_ERROR: // ホームページ接続エラー
                dialog = createErrorDialog(cxt, cxt.getString(R.string.connect_homepage_error_message), positiveClickListener);
                break;
            case Constants.DIALOG_CONNECT_WHITELIST_ERROR: // ホワイトリスト接続エラー
                dialog = createErrorDialog(cxt, cxt.getString(R.string.connect_white_list_error_message), positiveClickListener);
                break;
            case Constants.DIALOG_WHITELIST_ADDRESS_BOOK_SETTING_ERROR: // ホワイトリストのアドレス帳設定エラー
            case Constants.DIALOG_WHITELIST_ADDRESS_BOOK_NAME_LENGTH_ERROR: // アドレス帳の名前の長さエラー
                // Two IDs share this builder and pick their message by comparing id;
                // setCancelable(false) stops the back key from dismissing it, so OK, and with it
                // kill, is the only way out.
                dialog = new AlertDialog.Builder(cxt)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.finish_check)
                        .setMessage(id == Constants.DIALOG_WHITELIST_ADDRESS_BOOK_SETTING_ERROR ? R.string.white_list_error_address_book_setting : R.string.white_list_address_book_name_length_error)
                        .setPositiveButton(R.string.dialog_ok, killClickListener)
                        .setCancelable(false)
                        .create();
                break;
            case Constants.DIALOG_WHITELIST_ADDRESS_BOOK_ERROR: // アドレス帳エラー（警告のあと続行）
            case Constants.DIALOG_WHITELIST_ADDRESS_BOOK_ERROR0:
                // Same pattern as the block above, but OK runs the caller's positive listener, so
                // the caller decides what follows the warning.
                dialog = new AlertDialog.Builder(cxt)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.confirm)
                        .setMessage(id == Constants.DIALOG_WHITELIST_ADDRESS_BOOK_ERROR ? R.string.white_list_address_book_error : R.string.white_list_address_book_error0)
                        .setPositiveButton(R.string.dialog_ok, positiveClickListener)
                        .setCancelable(false)
                        .create();
                break;
            case Constants.DIALOG_USB_CONNECTED: // USB接続中の終了確認
                // The USB message is a format string filled in with the app name.
                dialog = new AlertDialog.Builder(cxt)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.finish_check)
                        .setMessage(cxt.getString(R.string.usb_connected_message, cxt.getString(R.string.app_name)))
                        .setPositiveButton(R.string.button_yes, killClickListener)
                        .setCancelable(false)
                        .create();
                break;
            case Constants.DIALOG_USB_DEBUG: // USBデバッグモード中の終了確認
                dialog = new AlertDialog.Builder(cxt)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.finish_check)
                        .setMessage(cxt.getString(R.string.usb_debug_message))
                        .setPositiveButton(R.string.button_yes, killClickListener)
                        .setCancelable(false)
                        .create();
                break;
        }

        return dialog;
    }

    /**
     * ダイアログの生成.<br>
     *
     * @param context コンテキスト
     * @param messageId メッセージID
     * @param clickListener クリックリスナー
     * @return ダイアログ
     */
    public static AlertDialog createErrorDialog(Context context, int messageId, OnClickListener clickListener) {
        // Resolves the resource ID to text and delegates to the String overload.
        return createErrorDialog(context, context.getString(messageId), clickListener);
    }

    /**
     * ダイアログの生成.<br>
     *
     * @param context コンテキスト
     * @param message メッセージ
     * @param clickListener クリックリスナー
     * @return ダイアログ
     */
    public static AlertDialog createErrorDialog(Context context, String message, OnClickListener clickListener) {
        // Titled with the app's own error string, unlike the builder variant below.
        Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message);
        // A null listener still gets an OK button; passing null to setPositiveButton means a click
        // only dismisses the dialog.
        if (clickListener != null) {
            builder.setPositiveButton(android.R.string.ok, clickListener);
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        return builder.create();
    }

    /**
     * ダイアログの生成.<br>
     *
     * @param context コンテキスト
     * @param message メッセージ
     * @param clickListener クリックリスナー
     * @return ビルダー
     */
    public static AlertDialog.Builder createErrorDialogBuilder(Context context, String message, OnClickListener clickListener) {
        // Uses the platform alert title and returns the unbuilt Builder, so the caller can add
        // buttons or settings before calling create.
        Builder builder = new AlertDialog.Builder(context)
                .setTitle(android.R.string.dialog_alert_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message);
        if (clickListener != null) {
            builder.setPositiveButton(android.R.string.ok, clickListener);
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        return builder;
    }

    /**
     * 設定用ダイアログの生成.<br>
     *
     * @param context コンテキスト
     * @param message メッセージ
     * @param positiveClickListener 肯定ﾎﾞﾀﾝリスナー
     * @param negativeClickListener 否定ﾎﾞﾀﾝリスナー
     * @return ダイアログ
     */
    public static AlertDialog createSettingErrorDialog(Context context, String message, OnClickListener positiveClickListener, OnClickListener negativeClickListener) {
        Builder builder = new AlertDialog.Builder(context)
                .setTitle(android.R.string.dialog_alert_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message);

        // Null listeners here likewise leave buttons that only dismiss the dialog.
        builder.setPositiveButton(R.string.button_yes, positiveClickListener);
        builder.setNegativeButton(R.string.button_no, negativeClickListener);
        return builder.create();
    }

    /**
     * ダイアログインテントの送信.<br>
     *
     * @param context コンテキスト
     * @param dialogId ダイアログID
     */
    public static void sendShowDialogIntent(Context context, int dialogId) {
        Intent intent = new Intent(context, ShowDialogActivity.class);
        // The ID travels as an int extra under the key dialogid.
        intent.putExtra("dialogid", dialogId);
        context.startActivity(intent);
    }

}
