/*
 * Watches package install and removal broadcasts. For each one, it works off the main thread: it
 * checks that the device is registered with the server, then gathers the package name, APK path
 * and label from the package manager. An install goes to the malware check, and the package is
 * uploaded whatever the result. A positive result also clears the stored last-check date, writes
 * false under MALWARE_CLEAN, posts a notification that opens the app's settings page, and shows a
 * toast. A removal sends the package name and its hash as an uninstall record, and a failure in
 * either branch resets the stored malware info.
 */
package jp.co.branotec.c1Browser.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.branotec.c1Browser.Constants;
import jp.co.branotec.c1Browser.R;
import jp.co.branotec.c1Browser.app.MalwareChecker;
import jp.co.branotec.c1Browser.app.MalwareDataBaseHelper;
import jp.co.branotec.c1Browser.tools.DateUtil;
import jp.co.branotec.c1Browser.tools.PreferenceUtil;
import jp.co.velnelix.CloudAV.Apk;

/**
 * アプリケーションインストール、アンインストールのイベントを受信する
 * 
 * 
 */
public class InstallReceiver extends BroadcastReceiver implements Constants {

	/** ログタグ */
	private static final String TAG = "InstallReceiver";

	/**
	 * アンインストールのIntentを生成する
	 * 
	 * @param packageName
	 * @return
	 */
	private static Intent createUninstallIntent(String packageName) {
		// Builds an intent for the system details page of the given package, where the user can
		// remove it; its form depends on the platform level.
		Intent intent = new Intent();

		// Above level 8 the public settings action is used with a package URI, for example
		// package:com.example.app.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.setData(Uri.fromParts("package", packageName, null));
		} else {
			// At level 8 the details activity reads the package from the extra pkg, and below that
			// from com.android.settings.ApplicationPkgName, so the same explicit component gets a
			// different extra key.
			String appPkgName = (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO ? "pkg"
					: "com.android.settings.ApplicationPkgName");
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra(appPkgName, packageName);
		}
		return intent;
	}

	/**
	 * 通知IDを月日時分秒から生成する
	 * 
	 * @return
	 */
	private static int getNotificationID() {
		Calendar calendar = Calendar.getInstance();
		Date currentTime = calendar.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
		String dateStr = sdf.format(currentTime);
		// The ten digits always fit in an int: the largest, 1231235959 for Dec 31 23:59:59, is
		// below 2147483647, and a month with a leading zero such as 0105... just parses to a
		// smaller number.
		int notificationID = Integer.parseInt(dateStr);
		Log.d("NOTIFICATION_ID", dateStr);
		return notificationID;
	}

	/**
	 * 現在時刻の文字列を返す
	 * 
	 * @return
	 */
	private static String getTimezoneString() {
		return DateUtil.stringFromDate(new Date());
	}

	/**
	 * マルウェア検出のメッセージを通知する
	 * 
	 * @param context
	 * @param message
	 * @param packageName
	 */
	private static void notify(Context context, String message, String packageName) {

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager) context.getSystemService(ns);

		Intent intent = createUninstallIntent(packageName);
		// Uses request code 0 and no flags; tapping the notification opens the settings page of
		// the flagged package.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

		Notification notif = new Notification.Builder(context).setSmallIcon(R.drawable.icon)
				.setTicker(message).setContentTitle("ConnectONE")
				.setContentText(message).setWhen(System.currentTimeMillis())
				.setContentIntent(pendingIntent).getNotification();
		// The ID comes from the current second, so two alerts posted within the same second share
		// an ID and the later one replaces the earlier.
		nm.notify(getNotificationID(), notif);
	}

	/**
	 * Stores one detection record in tbl_malware, stamped with the current time and with upload
	 * set to the text false; the database is opened and closed within each call.
	 */
	public static void writeDB(final Context context, final String name, final String path,
			final String label, final String hash, final String installed) {

		final MalwareDataBaseHelper dbHelper = new MalwareDataBaseHelper(context);
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		final ContentValues values = new ContentValues();
		final String timezoneString = getTimezoneString();

		values.put("name", name);
		values.put("path", path);
		values.put("label", label);
		values.put("hash", hash);
		values.put("installed", installed);
		values.put("datetime", timezoneString);
		values.put("upload", "false");

		db.insert("tbl_malware", null, values);

		db.close();
	}

	/**
	 * メッセージ受信
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();

		// For package broadcasts the data string has the form package:<name>, and the worker
		// strips the prefix below.
		final String data = intent.getDataString();
		Log.d(TAG, String.format("Action is [%s].\r\nData is [%s].", action, data));

		// Only package add and remove broadcasts are handled; any other action, and the removal
		// sent before an update (EXTRA_REPLACING), returns at once.
		if (!Intent.ACTION_PACKAGE_ADDED.equals(action)
				&& !(Intent.ACTION_PACKAGE_REMOVED.equals(action)
						&& !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))) {

			return;
		}

		// The server check, the package lookup and the upload run on a new thread so that
		// onReceive returns quickly; context, action and data are captured as finals for it.
		try {
			new Thread(new Runnable() {

				public void run() {
					MalwareChecker checker = MalwareChecker.getInstance();
					if (!checker.isRegistServer(context)) {

						//
						// サーバー登録を実行していない場合、アップロードを実行しない
						//
						return;
					}

					// マルウェアアップロードのパラメータ収集をする
					final PackageManager pm = context.getPackageManager();
					// For example, package:com.example.app gives com.example.app.
					final String pkgName = data.substring("package:".length());
					String apkPath = null;
					String appLabel;

					// After a removal the package is gone, so this lookup fails: apkPath stays
					// null and the label becomes null.
					try {
						PackageInfo pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
						apkPath = pkgInfo.applicationInfo.publicSourceDir;
						appLabel = pkgInfo.applicationInfo.loadLabel(pm).toString();
					} catch (PackageManager.NameNotFoundException e) {
						Log.d(TAG, String.format("[%s] is not found in package manager.", pkgName));

						appLabel = null;
					}

					// The lookup runs first, but the app's own package is never checked or
					// uploaded.
					if (pkgName.equals(context.getApplicationInfo().packageName)) {
						Log.d(TAG, "自分自身はチェックしません。");

						return;
					}

					// アンインストールの時はパッケージ削除されているので、パッケージ停止通知のみ実行
					boolean installFlag = Intent.ACTION_PACKAGE_ADDED.equals(action);

					// For a removal this Apk has a null path, and only the install branch uses it.
					Apk apk = new Apk(apkPath, pkgName);
					if (installFlag) {
						try {
							Log.d(TAG, "マルウェア判定開始");
							//
							// パッケージのインストール
							//

							// マルウェア判定を実行
							boolean isMalware = checker.isMalware(context, apk);

							if (isMalware) {
								// 最終マルウェアチェック完了日時とチェック結果をクリアする
								SharedPreferences prefs = context.getSharedPreferences(
										"LAST_MALWARE_CHECK_COMPLETE_DATE", 0);

								SharedPreferences.Editor prefEditor = prefs.edit();
								// Clearing the date and writing false under MALWARE_CLEAN drops
								// the record of the last completed check.
								prefEditor.putString("LAST_MALWARE_CHECK_COMPLETE_DATE", null);
								prefEditor.putString("MALWARE_CLEAN", "false");
								prefEditor.commit();

								// 通知を行う
								final String alartMessage = "ただいまインストールした"
										+ appLabel
										+ "はマルウェアの可能性がありますので削除してください。ConnectONE";

								InstallReceiver.notify(context, alartMessage, pkgName);

								Log.d(TAG, alartMessage);

								// トーストはメインスレッドで表示する
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									public void run() {
										Toast.makeText(context, alartMessage, Toast.LENGTH_LONG).show();
									}
								});
							} else {
								Log.d(TAG, "マルウェアではありません。");
							}

							Log.d(TAG, "インストール情報アップロード開始");

							// パッケージ情報のアップロード
							checker.uploadPackage(context, apk);
						} catch (Exception e) {
							e.printStackTrace();
							Log.d(TAG, String.valueOf(e.getMessage()));

							// Any exception from the check, the notification or the upload lands
							// here and resets the stored malware info.
							PreferenceUtil.resetMalwareInfo(context);
						}
					} else {
						try {
							//
							// パッケージのアンインストール
							//
							Log.d(TAG, appLabel + "がアンインストールされました。");

							// No APK file remains to hash, so the digest is asked of the checker
							// by package name.
							String digest = checker.getHash(context, pkgName);

							Log.d(TAG, "uninstalled apk digest: " + digest);

							// Unlike the install branch, this Apk is built with a null path and
							// the digest.
							Apk uninstalledApk = new Apk(null, pkgName, digest);
							checker.uploadUnistallPackage(context, uninstalledApk);
						} catch (Exception e) {
							PreferenceUtil.resetMalwareInfo(context);
						}
					}
				}
			}).start();
		} catch (Exception e) {
		}
	}
}
