/*
 * Runs as a timer task that watches for ThinkFree's share chooser. Each tick reads the frontmost
 * task, and when that chooser is on top it posts work that covers it with DummyActivity and
 * restarts the package that showed it.
 */
package jp.co.branotec.c1Browser.timertask;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.TimerTask;

import jp.co.branotec.c1Browser.Constants;
import jp.co.branotec.c1Browser.DummyActivity;
import jp.co.branotec.c1Browser.app.OriginalApplication;

public class ThinkFreeTask extends TimerTask implements Constants {
	private OriginalApplication mApp;

	/**
	 * Bound to the constructing thread's looper; the cover and restart run there.
	 */
	private Handler mHandler = new Handler();

	public ThinkFreeTask(OriginalApplication app) {
		mApp = app;
	}

	@Override
	public void run() {
		try {
			ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
			RunningTaskInfo runningTaskInfo = am.getRunningTasks(1).get(0);

			checkThinkFreeShare(runningTaskInfo);

		} catch (Exception e) {
			// Failures such as an empty task list are printed and swallowed, keeping the Timer
			// alive.
			e.printStackTrace();
		}
	}

	// Blocks ThinkFree's share chooser by bringing up a dummy activity and restarting ThinkFree
	private void checkThinkFreeShare(final RunningTaskInfo runningTaskInfo) {

		String className = runningTaskInfo.topActivity.getClassName();

		if (className.equals("com.tf.thinkdroid.common.activity.SendChooserActivity")) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(mApp, DummyActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mApp.startActivity(intent);

					// Read from the task info captured at the tick, so the chooser's package is
					// restarted even if the foreground changed meanwhile.
					String packageName = runningTaskInfo.topActivity.getPackageName();
					ActivityManager am = (ActivityManager) mApp
							.getSystemService(Context.ACTIVITY_SERVICE);
					am.restartPackage(packageName);
				}
			});
		}
	}

}
