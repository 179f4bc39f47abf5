/*
 * Reads the app's package name, version code and version name from the PackageManager, and the
 * device's Android release string, once when the object is built from the Context. It then exposes
 * them through getters, and CloudApi sends them as request headers or form fields.
 */
package jp.co.velnelix.CloudAV;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * アプリのパッケージ名・バージョンと端末のAndroidバージョンを持つクラスです。
 */
final class AppInfo {
	/**
	 * パッケージ名
	 */
	private String packageName;

	/**
	 * バージョンコード
	 */
	private int versionCode;

	/**
	 * バージョン名
	 */
	private String versionName;

	/**
	 * Androidバージョン
	 */
	private String androidVersion;

	/**
	 * コンストラクタ
	 * @param context アプリの現在の状態情報
	 */
	AppInfo(Context context) {
		packageName = context.getPackageName();
		PackageInfo packageInfo = null;
		// If the lookup throws NameNotFoundException, versionCode stays 0 and versionName stays
		// null, while packageName and androidVersion are still filled in.
		try {
			PackageManager manager = context.getPackageManager();
			packageInfo = manager.getPackageInfo(packageName, 0);

			versionCode = packageInfo.versionCode;
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		androidVersion = Build.VERSION.RELEASE;
	}

	/**
	 * パッケージ名を取得。
	 * @return パッケージ名の文字列
	 */
	public final String getPackageName() {
		return packageName;
	}

	/**
	 * バージョンコードを取得。
	 * @return バージョンコード
	 */
	public final int getVersionCode() {
		return versionCode;
	}

	/**
	 * バージョン名を取得。
	 * @return バージョン名の文字列
	 */
	public final String getVersionName() {
		return versionName;
	}

	/**
	 * Androidバージョンを取得。
	 * @return Androidバージョンの文字列
	 */
	public final String getAndroidVersion() {
		return androidVersion;
	}
}
