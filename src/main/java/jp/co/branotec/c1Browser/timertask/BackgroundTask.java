/*
 * Runs as a periodic timer task that inspects the foreground activity on each tick and enforces
 * the app's restrictions around it. Each run reads the top task once and starts or stops the
 * ThinkFree watcher. It then queues the capture folder purge and covers OfficeSuite, print
 * spooler, chooser or capture screens. When a non-whitelisted app is in front, it restarts the
 * viewer packages and clears the clipboard. It also hides share and web search items in the root
 * activity's action mode bar. UI and file work is posted to a Handler, and the only state kept
 * between ticks is the ThinkFree flag.
 */
package jp.co.branotec.c1Browser.timertask;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.TimerTask;

import jp.co.branotec.c1Browser.BizReisen;
import jp.co.branotec.c1Browser.Constants;
import jp.co.branotec.c1Browser.DummyActivity;
import jp.co.branotec.c1Browser.SettingsActivity;
import jp.co.branotec.c1Browser.app.ActivityMapManager;
import jp.co.branotec.c1Browser.app.DocumentViewerManager;
import jp.co.branotec.c1Browser.app.OriginalApplication;
import jp.co.branotec.c1Browser.app.WhiteListManager;
import jp.co.branotec.c1Browser.tools.FileUtil;

public class BackgroundTask extends TimerTask implements Constants {
	static final String TAG = "BackgroundTask";
	private OriginalApplication mApp;
	/**
	 * Created with no Looper argument, so it binds to the thread that constructs this task; every
	 * posted Runnable runs there in posting order, not on the Timer thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Set while ThinkFree is on top. The first tick without it on top restarts all viewer packages
	 * and clears it.
	 */
	private boolean thinkFreeRunFlag = false;

	public BackgroundTask(OriginalApplication app) {
		mApp = app;
	}

	@Override
	public void run() {
		try {
			ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the single frontmost task is requested; if the list comes back empty, get(0)
			// throws and the catch ends this tick before any enforcement.
			RunningTaskInfo runningTaskInfo = am.getRunningTasks(1).get(0);
			String packageName = runningTaskInfo.topActivity.getPackageName();
			String className = runningTaskInfo.topActivity.getClassName();

			if (thinkFreeRunning(runningTaskInfo)) {

				// ThinkFree is on top of the task stack
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mApp.startThinkFreeTask();
					}
				});

				thinkFreeRunFlag = true;

			} else {
				if (thinkFreeRunFlag) {
					for (String viewerPackageName : OriginalApplication.viewerPackageName) {
						am.restartPackage(viewerPackageName);
					}
					thinkFreeRunFlag = false;
				}

				// Runs on every tick without ThinkFree on top, not only on the tick where the flag
				// drops.
				mApp.stopThinkFreeTask();
			}

			// Only queues the purge; files are deleted later on the handler thread.
			deleteScreenshot();

			// Can throw when no root activity is registered, which skips every later step of this
			// tick, including the shutdown check.
			checkOfficesuite(runningTaskInfo);

			// Applications outside the whitelist and the app's own packages
			if (!allowApplication(packageName)) {

				// A non-whitelisted package is still tolerated when it is this app, a viewer,
				// system settings, the system package or one of the two capture packages handled
				// below; e.g. com.android.settings on top leaves viewers and clipboard untouched.
				if (!packageName.equals(mApp.getPackageName())
						&& !OriginalApplication.viewerPackageName.contains(packageName)
						&& !packageName.equals("com.android.settings")
						&& !packageName.equals("android")
						&& !packageName.equals("com.sec.android.app.rakein")
						&& !packageName.equals("com.sec.spen.flashannotate")) {

					// Every viewer package is restarted and the clipboard cleared on each tick
					// such an app stays on top, so content copied here is not left for the app now
					// in front.
					for (String viewerPackageName : OriginalApplication.viewerPackageName) {
						am.restartPackage(viewerPackageName);
					}

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mApp.clearClipboard();
						}
					});
				}
			}

			// Hide the share and web search items in the root activity's action mode bar
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ActivityMapManager map = ActivityMapManager.getInstance();
					// Any missing link, e.g. no action mode currently shown, ends the walk
					// quietly; it is retried on the next tick.
					if (map == null) {
						return;
					}
					BizReisen base = map.getRootActivity();
					if (base == null) {
						return;
					}
					Window window = base.getWindow();
					if (window == null) {
						return;
					}
					View decorView = window.getDecorView();
					if (decorView == null) {
						return;
					}
					// The context bar is searched two levels below the decor view and its menu one
					// level below that; deeper layouts are not found.
					View actionBarContent = getActionBarContextView(decorView);
					if (actionBarContent == null) {
						return;
					}
					View actionBarMenu = getActionBar(actionBarContent);
					if (actionBarMenu == null) {
						return;
					}
					deleteShare(actionBarMenu);
				}
			});

			// While the mailer flag is set, this bring-to-front branch is skipped and only a log
			// line is written.
			if (!SettingsActivity.isMailerStart()) {
				// Chooser or capture tools on top: bring the app back to the front
				if (((className != null && (className.equals("com.android.internal.app.ChooserActivity") || className.startsWith("com.sec.android.app.rakein"))) || className.startsWith("com.sec.spen.flashannotate")) && !OriginalApplication.BizreisenForceRestart) {
					Intent intent = new Intent(mApp, DummyActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mApp.startActivity(intent);
					OriginalApplication.BizreisenForceRestart = true;
					ActivityMapManager.getInstance().getRootActivity().front();
				}
			} else {
				Log.d(TAG, "\u7aef\u672b ID \u9001\u4fe1\u306e\u305f\u3081\u3001\u30bf\u30a4\u30de\u30fc\u30bf\u30b9\u30af\u3092\u505c\u6b62\u3057\u3066\u3044\u307e\u3059\u3002");
			}

			// The mailer flag is cleared once this app or a viewer is back on top, so the
			// bring-to-front check resumes on the next tick.
			if ((packageName.equals(mApp.getPackageName()) || OriginalApplication.viewerPackageName
					.contains(packageName))
					&& SettingsActivity.isMailerStart()) {
				Log.d(TAG, "\u30d0\u30c3\u30af\u30b0\u30e9\u30a6\u30f3\u30c9\u306e\u30de\u30eb\u30a6\u30a7\u30a2\u30c1\u30a7\u30c3\u30af\u3092\u518d\u958b\u3057\u307e\u3059\u3002");

				SettingsActivity.setMailerStartFalse();
			}

			// On Samsung devices where isApiUpper14 holds, both capture packages are restarted on
			// every tick, whatever is on top.
			if (Build.MANUFACTURER.toLowerCase().equals("samsung")
					&& WhiteListManager.isApiUpper14()) {
				am.restartPackage("com.sec.android.app.rakein");
				am.restartPackage("com.sec.spen.flashannotate");
			}

			// killAnyway is queued after the clipboard clear, so the clear runs before the kill.
			if (OriginalApplication.isShutdown) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mApp.clearClipboard();
						mApp.killAnyway();
					}
				});
			}

		} catch (Exception e) {
			// Catching here keeps the Timer thread alive; an uncaught exception in a TimerTask
			// would cancel all later ticks.
			e.printStackTrace();
		}
	}

	/**
	 * Checks only direct children of the context bar and returns the first whose runtime class is
	 * the internal or public ActionMenuView; names are compared exactly, so subclasses do not
	 * match.
	 */
	private View getActionBar(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) view;
			for (int i = 0; i < parent.getChildCount(); i++) {
				View child = parent.getChildAt(i);
				if (child.getClass().getName().equals("com.android.internal.view.menu.ActionMenuView")) {
					return child;
				} else if (child.getClass().getName().equals("android.widget.ActionMenuView")) {
					return child;
				}
			}
		}

		return null;
	}

	/**
	 * Scans grandchildren of the decor view for the internal ActionBarContextView, returning the
	 * first match in child order or null.
	 */
	private View getActionBarContextView(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) view;
			for (int i = 0; i < parent.getChildCount(); i++) {
				View child = parent.getChildAt(i);

				if (child instanceof ViewGroup) {
					ViewGroup childParent = (ViewGroup) child;
					for (int j = 0; j < childParent.getChildCount(); j++) {
						View childChild = childParent.getChildAt(j);
						String name = childChild.getClass().getName();
						if (name != null
								&& name.equals("com.android.internal.widget.ActionBarContextView")) {
							return childChild;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Walks the menu's direct children once, matching items by content description; a share or web
	 * search item is set GONE wherever it sits.
	 */
	private void deleteShare(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) view;
			boolean isFoundShare = false;
			boolean isFoundSearch = false;

			for (int i = 0; i < parent.getChildCount(); i++) {
				View child = parent.getChildAt(i);

				// The overflow button is hidden only when reached before both items were seen;
				// e.g. [Copy, Share, overflow] hides it because search was not yet found, while
				// [Share, Web search, overflow] leaves it visible.
				if ((!isFoundShare || !isFoundSearch)
						&& (child.getClass().getName()
								.equals("com.android.internal.view.menu.ActionMenuPresenter$OverflowMenuButton")
						|| child.getClass()
								.getName()
								.equals("com.android.internal.view.menu.ActionMenuView$OverflowMenuButton"))) {
					child.setVisibility(View.GONE);
				}

				if (child.getClass().getName()
						.equals("com.android.internal.view.menu.ActionMenuItemView")) {

					// Items without a content description are left visible.
					CharSequence desc = child.getContentDescription();
					if (desc != null) {
						String title = desc.toString();

						if (title != null && isShare(title)) {
							child.setVisibility(View.GONE);
							isFoundShare = true;
						}

						if (title != null && isWebSearch(title)) {
							child.setVisibility(View.GONE);
							isFoundSearch = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Matches the localized title exactly or "share" in any letter case; "Share it" does not
	 * match.
	 */
	private boolean isShare(String title) {
		if (title == null) {
			return false;
		} else if (title.equals("共有")) {
			return true;
		} else if (title.toLowerCase().equals("share")) {
			return true;
		}

		return false;
	}

	/**
	 * Same rule as isShare: exact localized title, or "web search" ignoring case.
	 */
	private boolean isWebSearch(String title) {
		if (title == null) {
			return false;
		} else if (title.equals("ウェブ検索")) {
			return true;
		} else if (title.toLowerCase().equals("web search")) {
			return true;
		}

		return false;
	}

	// Whether a ThinkFree activity is on top
	private boolean thinkFreeRunning(RunningTaskInfo runningTaskInfo) {
		String className = runningTaskInfo.topActivity.getClassName();
		// The prefix covers every activity under com.tf.thinkdroid., including its chooser.
		if (className.startsWith("com.tf.thinkdroid.")) {
			return true;
		}

		return false;
	}

	// Brings the app back when OfficeSuite or the print spooler shows a non-viewer screen
	private void checkOfficesuite(RunningTaskInfo runningTaskInfo) {

		String packageName = runningTaskInfo.topActivity.getPackageName();

		// Print spooler packages match by prefix; OfficeSuite membership and its viewer classes
		// are decided by DocumentViewerManager, which receives the class name lowercased.
		if (DocumentViewerManager.isOfficeSuite(packageName)
				|| packageName.startsWith("com.android.printspooler")
		) {
			String className = runningTaskInfo.topActivity.getClassName();

			if (!DocumentViewerManager.isOfficeSuiteViewer(className.toLowerCase())) {

				// Unlike the chooser branch in run, this ignores BizreisenForceRestart, so it
				// fires on every tick the screen stays on top.
				Intent intent = new Intent(mApp, DummyActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mApp.startActivity(intent);

				OriginalApplication.BizreisenForceRestart = true;

				// Assumes a root activity exists. Otherwise the exception ends this tick.
				BizReisen parent = ActivityMapManager.getInstance().getRootActivity();
				parent.front();
			}
		}
	}

	// Deletes screenshots taken since launch from the known capture folders
	private void deleteScreenshot() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				FileUtil.clearFilesAfterLaunch(Constants.SAMSUNG_SCREEN_DIR, mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.SHARP_SCREEN_DIR, mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.XPERIA_PLAY_SCREEN_DIR,
						mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.HTC_EVO_3D_12HT_DIR, mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.HTC_J_13HT_DIR, mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.OPTIMUS_X_DIR, mApp.getLaunchTime());
				FileUtil
						.clearFilesAfterLaunch(Constants.OPTIMUS_VU_L_06D_DIR, mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.OPTIMUS_VU_L_06D_DIR2,
						mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.OPTIMUS_VU_L_06D_DIR3,
						mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.SHT21_DIR, mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.PANTONE_200SH_DIR1, mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.PANTONE_200SH_DIR2, mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.PANTONE_200SH_DIR3, mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.L_02E_DIR, mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.PANTONE_203SH_DIR, mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.L_04E_DIR, mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.SH_04E_DIR, mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.P_03E_DIR, mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.L_05E_DIR, mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.P_03E2_DIR, mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.DTAB_DIR, mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.SO_04E_DIR, mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.SOL22_DIR, mApp.getLaunchTime());

				FileUtil.clearFilesAfterLaunch(Constants.SH305_DIR1,
						mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.SH305_DIR2,
						mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.SH305_DIR3,
						mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.SH305_DIR4,
						mApp.getLaunchTime());

				FileUtil.clearFilesAfterLaunch(Constants.SOL25_DIR1,
						mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.SOL25_DIR2,
						mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.SOL25_DIR3,
						mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.SOL25_DIR4,
						mApp.getLaunchTime());

				FileUtil.clearFilesAfterLaunch(Constants.CRYSTAL_X_402SH_DIR,
						mApp.getLaunchTime());
				FileUtil.clearFilesAfterLaunch(Constants.SO_01G_DIR,
						mApp.getLaunchTime());

				// Fixed device folders are handled first, so a null whitelist folder list only
				// skips the configured extra folders.
				List<String> captureFiles = WhiteListManager.getInstance().getCaptureFolderList();
				if (captureFiles == null) {
					return;
				}
				for (String captureFile : captureFiles) {
					FileUtil.clearFilesAfterLaunch(new File(captureFile), mApp.getLaunchTime());
				}
			}
		});
	}

	// Whether the package is on the whitelist (MDM list plus built-in entries)
	private boolean allowApplication(String packageName) {
		// Null or empty names are never allowed. The set is rebuilt on each call from the
		// manager's list plus five built-in names and compared by exact string, so
		// com.lge.QuickClip.QuickClipActivity only matches a package with exactly that name.
		boolean result = false;
		if (packageName == null || packageName.length() == 0) {
			return result;
		}

		List<String> packageNames = WhiteListManager.getInstance().getAllowApplicationList();
		HashSet<String> allowPackageNames = new HashSet<String>();
		if (packageNames != null) {
			allowPackageNames.addAll(packageNames);
		}

		allowPackageNames.add("jp.co.sharp.android.memo");
		allowPackageNames.add("com.lge.QuickClip.QuickClipActivity");
		allowPackageNames.add("com.panasonic.mobile.handwriteinput.p03e");
		allowPackageNames.add("com.sonyericsson.notes");
		allowPackageNames.add("com.lge.QuickClip");

		if (allowPackageNames.isEmpty()) {
			return result;
		}

		for (String allowPackageName : allowPackageNames) {
			if (packageName.equals(allowPackageName)) {
				result = true;
				break;
			}
		}

		return result;
	}

}
