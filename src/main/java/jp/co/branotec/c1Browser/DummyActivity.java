/*
 * On start, restarts each viewer package that DownloadManager recorded before launching it, then
 * finishes itself at once.
 */
package jp.co.branotec.c1Browser;

import android.app.ActivityManager;

import jp.co.branotec.c1Browser.app.OriginalApplication;
import jp.co.branotec.c1Browser.base.BaseActivity;

public class DummyActivity extends BaseActivity {

	@Override
	protected void onStart() {
		super.onStart();
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (String packageName : OriginalApplication.viewerPackageName) {
			activityManager.restartPackage(packageName);
		}
		finish();
	}
}
