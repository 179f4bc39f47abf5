/*
 * Records uncaught exceptions as rows in tbl_clash_report and uploads them later. setup installs a
 * Recorder as the default handler and keeps the application in sApp, which both Recorder and
 * deleteAll rely on, so setup must run first. The send column holds each row's state. bugreport
 * asks the user whether to upload. On yes, send posts every state-0 row on a background thread
 * through C1HttpClient and shows the result as a toast on the UI thread. On no, all those rows are
 * marked declined.
 */
package jp.co.branotec.c1Browser.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import jp.co.branotec.c1Browser.BizReisen;
import jp.co.branotec.c1Browser.ClashLogDataBaseHelper;
import jp.co.branotec.c1Browser.R;
import jp.co.branotec.c1Browser.app.OriginalApplication;
import jp.co.branotec.c1Browser.http.client.C1HttpClient;
import jp.co.branotec.c1Browser.tools.ClashLogXmlParser;
import jp.co.branotec.c1Browser.tools.DateUtil;
import jp.co.branotec.c1Browser.tools.StringUtil;

/**
 * クラッシュレポート.<br>
 * 捕捉されない例外を tbl_clash_report に記録し（send=0）、ログイン後に管理サーバーへ送信する
 * （送信済み send=1、ユーザーキャンセル send=2）。
 */
public class ClashReporter {

	private static final String TAG = "ClashReporter";

	private static final String TABLE = "tbl_clash_report";

	/** 送信先（ホームページからの相対パス） */
	private static final String UPLOAD_PATH = "ClashReport.do";

	/** アプリケーション（deleteAllのため保持する） */
	private static OriginalApplication sApp;

	/**
	 * 例外ハンドラを登録する
	 *
	 * @param activity
	 */
	public static void setup(Activity activity) {
		// Refreshed on every call, so deleteAll and the recorder use the current application.
		sApp = (OriginalApplication) activity.getApplication();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Skips wrapping when a Recorder is already installed. Calling setup from several
		// activities therefore does not chain recorders and record one crash twice.
		if (!(current instanceof Recorder)) {
			Thread.setDefaultUncaughtExceptionHandler(new Recorder(current));
		}
	}

	/**
	 * 未送信のレポートを送信するか確認し、送信またはキャンセルにする
	 *
	 * @param activity
	 */
	public static void bugreport(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.confirm)
				.setMessage(R.string.clash_report_send_question)
				.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						send(activity);
					}
				})
				.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ContentValues values = new ContentValues();
						// Declined rows leave state 0, so later sends no longer pick them up. Rows
						// already uploaded keep state 1.
						values.put("send", 2);
						SQLiteDatabase db = new ClashLogDataBaseHelper(activity).getWritableDatabase();
						db.update(TABLE, values, "send = 0", null);
						db.close();
					}
				})
				.show();
	}

	/**
	 * 全レポートを削除する
	 */
	public static void deleteAll() {
		// Uses sApp, so setup must have been called first.
		SQLiteDatabase db = new ClashLogDataBaseHelper(sApp).getWritableDatabase();
		db.delete(TABLE, null, null);
		db.close();
	}

	// 未送信のレポートを1件ずつ POST <homepage>ClashReport.do で送信する（通信は別スレッド）
	private static void send(final Activity activity) {
		// The URL is built on the caller's thread before the worker starts.
		final String url = StringUtil.concatURL(
				((OriginalApplication) activity.getApplication()).getHomepage(), UPLOAD_PATH);
		// Network work runs off the UI thread, because Android forbids network calls on the main
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Holds the server message of the last uploaded row. With no pending rows it stays
				// empty and no toast is shown.
				String message = "";
				boolean success = true;
				SQLiteDatabase db = new ClashLogDataBaseHelper(activity).getWritableDatabase();
				Cursor c = db.query(TABLE, new String[] { "id", "username", "password", "datetime", "log" },
						"send = 0", null, null, null, null);
				try {
					C1HttpClient client = new C1HttpClient(activity);
					// Column indexes 0 to 4 follow the projection order: id, username, password,
					// datetime, log.
					while (c.moveToNext()) {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("username", c.getString(1)));
						params.add(new BasicNameValuePair("password", c.getString(2)));
						params.add(new BasicNameValuePair("datetime", c.getString(3)));
						params.add(new BasicNameValuePair("log", c.getString(4)));
						HttpPost post = new HttpPost(url);
						post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
						HttpResponse response = client.executeWithCustomHeader(post);
						message = ClashLogXmlParser.parse(EntityUtils.toString(response.getEntity(), "UTF-8"));
						// サーバーの応答（c1v3/result/message）がなければ失敗
						if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || message.length() == 0) {
							// Stops at the first failure. Rows already uploaded stay marked 1, and
							// the rest remain 0 for a later attempt.
							success = false;
							break;
						}
						ContentValues values = new ContentValues();
						values.put("send", 1);
						values.put("sendtime", DateUtil.stringFromDate(new Date()));
						// Each row is marked right after its own upload, so an error later in the
						// loop never causes an accepted row to be sent again.
						db.update(TABLE, values, "id = ?", new String[] { c.getString(0) });
					}
				} catch (Exception e) {
					Log.e(TAG, "", e);
					success = false;
				} finally {
					// Closed in finally, so the cursor and database are released even when a
					// request throws.
					c.close();
					db.close();
				}

				// On failure, the generic error text replaces any server message.
				final String text = success ? message : activity.getString(R.string.clash_report_send_error);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (text.length() > 0) {
							Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 例外をレポートとして記録し、元のハンドラに渡す
	 */
	private static class Recorder implements Thread.UncaughtExceptionHandler {

		private final Thread.UncaughtExceptionHandler previous;

		Recorder(Thread.UncaughtExceptionHandler previous) {
			this.previous = previous;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			// Recording is guarded by catch Throwable, so a database failure here cannot stop the
			// crash from reaching the previous handler.
			try {
				StringWriter log = new StringWriter();
				ex.printStackTrace(new PrintWriter(log));
				ContentValues values = new ContentValues();
				values.put("username", sApp.getC1Username());
				values.put("password", BizReisen.getPassword());
				values.put("datetime", DateUtil.stringFromDate(new Date()));
				values.put("log", log.toString());
				values.put("send", 0);
				SQLiteDatabase db = new ClashLogDataBaseHelper(sApp).getWritableDatabase();
				db.insert(TABLE, null, values);
				db.close();
			} catch (Throwable t) {
				Log.e(TAG, "", t);
			}
			// Forwarding keeps the platform's normal crash handling. With no previous handler, the
			// exception stops here.
			if (previous != null) {
				previous.uncaughtException(thread, ex);
			}
		}
	}
}
