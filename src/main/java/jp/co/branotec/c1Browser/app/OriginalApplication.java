/*
 * Holds process-wide state for the browser app: default settings read from string resources,
 * shutdown and session flags, and the set of office viewer packages counted as running. onCreate
 * records the launch time, registers screen on and off receivers, loads the defaults and turns on
 * cookie acceptance; onTerminate undoes the receivers and stops the proxy. Two Timers run periodic
 * work: BackgroundTask, whose period is shorter on Sharp devices, and ThinkFreeTask. Every kill
 * path first deletes the cache directory, then kills this process only when no viewer package is
 * recorded; otherwise it stamps mFinishTime once and keeps the timers running. Preference
 * accessors build the homepage and whitelist URLs, swapping in proxy-specific values when the
 * stored homepage is a proxy code.
 */
package jp.co.branotec.c1Browser.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.mivarix.proxy.AmxProxy;
import jp.co.branotec.c1Browser.BizReisen;
import jp.co.branotec.c1Browser.Constants;
import jp.co.branotec.c1Browser.ModelChecker;
import jp.co.branotec.c1Browser.R;
import jp.co.branotec.c1Browser.listener.DisableLongClickListener;
import jp.co.branotec.c1Browser.receiver.ScreenOffReceiver;
import jp.co.branotec.c1Browser.receiver.ScreenOnReceiver;
import jp.co.branotec.c1Browser.timertask.BackgroundTask;
import jp.co.branotec.c1Browser.timertask.ThinkFreeTask;
import jp.co.branotec.c1Browser.tools.FileUtil;
import jp.co.branotec.c1Browser.tools.PreferenceUtil;
import jp.co.branotec.c1Browser.tools.StringUtil;

public class OriginalApplication extends Application implements Constants {

    public static final String ACTION_AUTH_AND_LOAD = "action_auth_and_load";

    public static final String ACTION_FINISH = "action_finish";

    public static final String ACTION_PROCESS_START = "action_process_start";

    public static final String ACTION_SETTING = "action_setting";

    /**
     * Period in milliseconds for BackgroundTask on most devices; Sharp models use
     * BACKGROUND_TASK_PERIOD_SHORT, which ThinkFreeTask also uses.
     */
    private static final long BACKGROUND_TASK_PERIOD = 1000;

    //SHARP端末用のバックグランド周期
    private static final long BACKGROUND_TASK_PERIOD_SHORT = 200;

    /**
     * The DEFAULT_* values are assigned in loadDefaultValues during onCreate, so they stay null or
     * false until then; loadDefaultValues does not assign DEFAULT_HOMEPAGE2 or DEFAULT_LOG_OUTPUT.
     */
    public static String DEFAULT_HOMEPAGE;

    public static String DEFAULT_HOMEPAGE2;

    public static boolean DEFAULT_LIMIT_BOOKADD;

    public static boolean DEFAULT_LIMIT_BOOKDISP;

    public static boolean DEFAULT_LIMIT_URL;

    public static boolean DEFAULT_LOG_OUTPUT;

    public static String DEFAULT_PASSCODE;

    public static boolean DEFAULT_RESTRICTION;

    private static final String TAG = "OriginalApplication";

    public static boolean isResumeShutdown;

    public static boolean isShutdown;

    /**
     * A non-empty set makes every kill path skip stopping the timers and killing the process; the
     * paths that do kill the process clear the set just before doing so.
     */
    public static Set<String> viewerPackageName = new HashSet<String>();

    /**
     * Set from System.currentTimeMillis() at the start of onCreate.
     */
    private long mLaunchTime = 0;

    private Timer mTimer;

    private BackgroundTask mBackgroundTask;

    private ScreenOffReceiver mScreenOffReceiver;

    private ScreenOnReceiver mScreenOnReceiver;

    public static ComponentName COMPONENT_NAME = null;

    public static boolean BizreisenForceRestart = false;

    /**
     * Stamped by commonKillProcess on the first kill request made while a viewer runs; while it is
     * non-zero, later requests leave it unchanged.
     */
    public static long mFinishTime = 0;

    public static long backgroundTime = 0;

    public static boolean sessionTimeout =false;

    /**
     * These change flags are only stored and returned by this class through plain getters and
     * setters.
     */
    private boolean isActivationCodeChanged;

    private boolean isHomepageChanged;

    private boolean isWhitelistChanged;

    private String preActivity;

    private Timer thinkFreeTimer = null;

    private String topActivty;

    private String userAgent;

    /**
     * Every kill path runs this first: the cache directory is always deleted, and the caller
     * decides whether to kill the process. When a viewer is running, the timers keep going and
     * only the finish time is recorded.
     */
    private void commonKillProcess(boolean isViewerRunning) {
        FileUtil.deleteCacheDir(getCacheDir());

        if (isViewerRunning) {
            if (mFinishTime == 0) {
                mFinishTime = System.currentTimeMillis();
            }
        } else {
            stopBackgroundTask();
            stopThinkFreeTask();
        }
    }

    /**
     * 指定したディレクトリ・ファイルの容量を計算
     * 
     * @param fileOrDirectory 指定するディレクトリ
     * @param sum これまでの合計
     * 
     * @return ファイルサイズ
     */
    private int count(File fileOrDirectory, int sum) {

        // Walks the tree depth-first and threads the running total through the recursion; the
        // compound assignment narrows each long file length to int. listFiles is used directly, so
        // the argument must be a readable directory.
        for (File f : fileOrDirectory.listFiles()) {
            if (f.isDirectory()) {
                // ディレクトリなら再帰的に子要素を取得
                sum = count(f, sum);
            } else {
                // ファイルならファイルサイズを追加
                sum += f.length();
            }
        }
        return sum;
    }

    /**
     * キャッシュ容量を計算しアプリのキャッシュファイルの容量を計算
     * 
     * @return ディレクトリ容量
     */
    private int getCacheSize() {
        // taskKill uses this only as an emptiness test; the result is also 0 when only empty files
        // or empty directories remain.
        return count(getCacheDir(), 0);
    }

    private boolean isOfficeViewerRunning() {
        // The null test matters only if the public static field is reassigned, because it starts
        // as an empty set.
        return viewerPackageName != null && viewerPackageName.size() > 0;
    }

    private void loadDefaultValues() {
        DEFAULT_HOMEPAGE = getString(R.string.default_homepage);
        // Boolean.valueOf(String) is true only for "true" in any letter case; any other resource
        // text gives false.
        DEFAULT_RESTRICTION = Boolean.valueOf(getString(R.string.default_restriction));
        DEFAULT_LIMIT_BOOKADD = Boolean.valueOf(getString(R.string.default_limit_bookadd));
        DEFAULT_LIMIT_BOOKDISP = Boolean.valueOf(getString(R.string.default_limit_bookdisp));
        DEFAULT_LIMIT_URL = Boolean.valueOf(getString(R.string.default_limit_url));
        DEFAULT_PASSCODE = getString(R.string.default_passcode);
    }

    /**
     * The kill decision taskKill reaches once the cache is empty or its retries run out.
     */
    private void processKillWithJudgement() {

        boolean isViewerRunning = isOfficeViewerRunning();

        // Runs the shared cleanup before the check, so the cache directory is deleted even when
        // the process survives.
        commonKillProcess(isViewerRunning);

        if (!isViewerRunning) {
            viewerPackageName.clear();
            Process.killProcess(Process.myPid());
        }
    }

    private void registReceivers() {

        // Both receivers are given this Application. A failed registration is swallowed and leaves
        // the fields set, so unregistReceivers also catches exceptions.
        mScreenOnReceiver = new ScreenOnReceiver(this);
        mScreenOffReceiver = new ScreenOffReceiver(this);

        // Filterの登録
        try {
            registerReceiver(mScreenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
            registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        } catch (Exception e) {
            // 何もしない
        }
    }

    private void setLaunchTime(long launchBegin) {
        mLaunchTime = launchBegin;
    }

    public void clash() {
        int test = 10 / 0;
    }

    /**
     * 内部ディレクトリの全削除
     */
    public void cleanInternalDir() {
        // Runs on a new thread so the caller does not wait for file I/O. Only the direct children
        // of the files directory are deleted, and a child directory that still holds files stays
        // because File.delete fails on a non-empty directory.
        new Thread(new Runnable() {

            @Override
            public void run() {
                File innerFilesDir = getFilesDir();
                if (innerFilesDir.exists()) {
                    for (File innerDirFile : innerFilesDir.listFiles()) {
                        Log.d(TAG, "delete file:" + innerDirFile.getPath());
                        innerDirFile.delete();
                    }
                }
            }
        }).start();
    }

    /**
     * キャッシュの削除
     */
    public void clearCache() {
        // Does nothing when no root activity is registered. Otherwise it clears the activity's
        // caches with both flags set, then its notification, then the cache directory; an
        // exception in any step silently skips the steps after it.
        BizReisen rootActivity = ActivityMapManager.getInstance().getRootActivity();
        if (rootActivity != null) {
            Log.d(TAG, "\u2606\u2605\u2606\u30ad\u30e3\u30c3\u30b7\u30e5\u3092\u5f37\u5236\u524a\u9664\u3057\u307e\u3059\u3002\u2606\u2605\u2606");
            try {
                // imgCache削除・loadUrlも行う
                rootActivity.ClearCache(true, true);
                rootActivity.clearNotification();
                FileUtil.deleteCacheDir(getCacheDir());
            } catch (Exception e) {
                // 何もしない
            }
        }
    }

    /**
     * クリップボードの内容を消去する
     */
    public void clearClipboard() {

        // From API 11 the clipboard is replaced through ClipData. With long-click prohibited, one
        // fixed-text clip is written; otherwise an empty-text clip is written 1000 times in a row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            if (DisableLongClickListener.prohibitedLongClick()) {
                ClipData data = ClipData.newPlainText("\u3000", "\u3000");
                clipboardManager.setPrimaryClip(data);
            } else {
                for (int i = 0; i < 1000; i++) {
                    ClipData data = ClipData.newPlainText("\u3000", "");
                    clipboardManager.setPrimaryClip(data);
                }
            }
        } else {
            // Below API 11 the legacy text clipboard is used, and it is overwritten only when it
            // currently holds text.
            android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            if (TextUtils.isEmpty(clipboardManager.getText())) {
                return;
            } else {
                clipboardManager.setText("\u3000");
            }
        }
    }

    public void forceKill() {
        Log.d(TAG, "kill");
        Log.d(TAG, "viewerPackageName=" + viewerPackageName);

        ActivityManager mActivityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // Restarts every recorded viewer package but leaves the set as it is, so the kill decision
        // that taskKill reaches still sees those viewers as running.
        for (String viewerPackage : viewerPackageName) {
            mActivityManager.restartPackage(viewerPackage);
        }
        // retry is static, so resetting it here gives taskKill a full set of rounds for this
        // shutdown.
        retry = 0;
        taskKill();
    }

    /*
     * ビューアを再起動し、1秒後に前面のアプリが自アプリでなければプロセスをkillする
     */
    public void forceKillOld() {
        Log.d(TAG, "kill");
        Log.d(TAG, "viewerPackageName=" + viewerPackageName);

        // Sleeps for one second on the calling thread and then reads the package of the top
        // running task; it goes on to the kill decision only when that package is not this app.
        ActivityManager mActivityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        for (String viewerPackage : viewerPackageName) {
            mActivityManager.restartPackage(viewerPackage);
        }

        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            // 何もしない
        }
        String foregroundPackageName =
                mActivityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
        if (foregroundPackageName.equals(getPackageName())) {
            Log.d(TAG, "Timer is not kill application.");
            Log.d(TAG, "foregroundPackageName=" + foregroundPackageName);
            Log.d(TAG, "mApp.getPackageName()=" + getPackageName());
            Log.d(TAG, "Browser.viewerPackageName=" + viewerPackageName);
        } else {
            boolean isViewerRunning = isOfficeViewerRunning();

            Log.d(TAG, "Application killed by timer.");
            Log.d(TAG, "foregroundPackageName=" + foregroundPackageName);
            Log.d(TAG, "mApp.getPackageName()=" + getPackageName());
            Log.d(TAG, "Browser.viewerPackageName=" + viewerPackageName);

            commonKillProcess(isViewerRunning);
            if (!isViewerRunning) {
                viewerPackageName.clear();
                Process.killProcess(Process.myPid());
            }
        }

    }

    /**
     * ホームページとホワイトリスト設定からホワイトリストのURLを作成する。
     * 
     * @return ホワイトリストのURL
     */
    public String generateWhitelist() {
        // A whitelist that is already a full URL is used as is only when the stored homepage is a
        // proxy code. In every other case a whitelist URL is built from the homepage's host: a
        // stored "/wl.xml" becomes server plus "wl.xml", and an empty setting becomes server plus
        // "whitelist/whitelist.xml".
        String whietlistUrl = getWhitelist();
        if (StringUtil.isURL(whietlistUrl)
                && StringUtil.isProxyCode(getHomepageOrg())) {
            return whietlistUrl;
        }
        String homepage = getHomepage();

        // ホームページのホストをserver URLとする
        if (homepage != null && !homepage.endsWith("/")) {
            // Adds a trailing slash before the host is extracted; a null homepage skips this and
            // is passed to getHost as is.
            homepage += "/";
        }

        String server = StringUtil.getHost(homepage);
        if (whietlistUrl.length() > 0) {
            if (whietlistUrl.startsWith("/")) {
                return server + whietlistUrl.substring(1);
            } else {
                return server + whietlistUrl;
            }
        } else {
            return server + "whitelist/whitelist.xml";
        }
    }

    public String getC1Password() {
        return PreferenceUtil.getStringValue(this, R.string.pref_key_password, "");
    }

    public String getC1Username() {
        return PreferenceUtil.getStringValue(this, R.string.pref_key_username, "");
    }

    public String getHomepage() {
        // The default comes from DEFAULT_HOMEPAGE, so this should run after onCreate. A stored
        // proxy code is replaced by the first menu entry's URL when one exists.
        String homepage =
                PreferenceUtil.getStringValue(this, R.string.pref_key_homepage, DEFAULT_HOMEPAGE);
        if (StringUtil.isProxyCode(homepage)) {
            MenuListManager menuManager = MenuListManager.getInstance();
            if (menuManager.getFirstMenuInfo() != null) {
                homepage = menuManager.getFirstMenuInfo().getUrl();
            }
        }
        // 無指定していた場合、そのまま返す
        if ("".equals(homepage)) {
            return "";
        }

        // "/"で終わってなかったり、数字でないとき、末尾"/"付加
        if (WhiteListManager.getInstance().showLoginDialog()) {
            if (!homepage.endsWith("/") && !StringUtil.isDigit(homepage)) {
                homepage += "/";
            }
        }

        return homepage;
    }

    public String getHomepage2() {
        String hostName = WhiteListManager.getInstance().getHomepagePath();
        // Joins the homepage from getHomepage with the path reported by WhiteListManager.
        return StringUtil.concatURL(getHomepage(), hostName);
    }

    /**
     * The designated home page
     * 
     * @return homepage URL
     */
    public String getHomepageOrg() {
        // Unlike getHomepage, this reads the default straight from the resource and never
        // substitutes a menu URL, so a stored proxy code comes back unchanged; generateWhitelist
        // and getWhitelist depend on that to detect proxy mode.
        String homepage =
                PreferenceUtil.getStringValue(this, R.string.pref_key_homepage,
                        getString(R.string.default_homepage));

        // 無指定していた場合、そのまま返す
        if ("".equals(homepage)) {
            return "";
        }
        // "/"で終わってなかったり、数字でないとき、末尾"/"付加
        if (WhiteListManager.getInstance().showLoginDialog()) {
            if (!homepage.endsWith("/") && !StringUtil.isDigit(homepage)) {
                homepage += "/";
            }
        }

        return homepage;
    }

    public long getLaunchTime() {
        return mLaunchTime;
    }

    public String getPreActivity() {
        return preActivity;
    }

    public String getTopActivty() {
        return topActivty;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getViewerPackageName() {
        return PreferenceUtil.getStringValue(this, R.string.pref_key_office_viewer, "");
    }

    public String getWhitelist() {
        String whiteList = PreferenceUtil.getStringValue(this, R.string.pref_key_white_list, "");
        // In proxy mode the proxy whitelist preference replaces the normal one, even when the
        // proxy value is empty.
        if (StringUtil.isProxyCode(getHomepageOrg())) {
            whiteList = PreferenceUtil.getStringValue(
                    this, R.string.pref_key_proxy_whitelist, "");
        }
        return whiteList;
    }

    public boolean isActivationCodeChanged() {
        return isActivationCodeChanged;
    }

    /**
     * デバッガブルかどうかの判定 AndroidManifest.xmlのapplication要素のandroid:debuggable属性がtrueか
     * 
     * @return デバッガブルならtrue
     */
    public boolean isDebuggable() {
        PackageManager pm = getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        // Tests the FLAG_DEBUGGABLE bit of the installed package's ApplicationInfo; if the package
        // cannot be found, the answer is false.
        return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
    }

    public boolean isHomepageChanged() {
        return isHomepageChanged;
    }

    public boolean isWhitelistChanged() {
        return isWhitelistChanged;
    }

    public void kill() {
        Log.d(TAG, "kill");
        // Whether a viewer runs is read before the activities are finished, and that reading
        // decides the outcome after the one-second sleep.
        boolean isViewerRunning = isOfficeViewerRunning();

        // Finishes all activities before any cleanup, so even when a viewer keeps the process
        // alive the UI is gone.
        ActivityMapManager.getInstance().finishAllActivity();

        commonKillProcess(isViewerRunning);

        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            // 何もしない
        }
        Log.d(TAG, "Method kill application after sleep.");
        if (!isViewerRunning) {
            viewerPackageName.clear();
            Process.killProcess(Process.myPid());
        }
    }

    public void killAnyway() {
        Log.d(TAG, "killAnyway");
        // Same decision as kill, but the activities are left open and the wait is 500 ms; the
        // sleep blocks the calling thread.
        boolean isViewerRunning = isOfficeViewerRunning();

        commonKillProcess(isViewerRunning);

        try {
            Thread.sleep(500);
        } catch (Exception e) {
            // 何もしない
        }
        if (!isViewerRunning) {
            viewerPackageName.clear();
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        // The launch time is taken first, so it marks the start of onCreate rather than the end of
        // setup.
        setLaunchTime(System.currentTimeMillis());

        // 受信を登録
        registReceivers();

        // Must run before anything reads the DEFAULT_* fields or calls getHomepage.
        loadDefaultValues();
        // CookieSyncManager needs createInstance to be called before its getInstance can be used
        // anywhere else in the app.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
    }

    @Override
    public void onTerminate() {
        Log.d(TAG, "onTerminate");
        super.onTerminate();
        unregistReceivers();
        // Stops the proxy after the receivers are released.
        AmxProxy.stop();
    }

    public void prepareKill() {
        // Only sets the static flag; nothing in this class reads it.
        isShutdown = true;
    }

    public void removeWebView() {
        BizReisen rootActivity = ActivityMapManager.getInstance().getRootActivity();
        // Calls the root activity directly, with no null check of the kind clearCache and taskKill
        // make.
        rootActivity.removeWebView();
    }

    public void setActivationCodeChanged(boolean isActivationCodeChanged) {
        this.isActivationCodeChanged = isActivationCodeChanged;
    }

    public void setHomepageChanged(boolean isHomepageChanged) {
        this.isHomepageChanged = isHomepageChanged;
    }

    public void setPreActivity(String preActivity) {
        // 前のActivity名の保存
        this.preActivity = preActivity;
    }

    public void setTopActivty(String topActivty) {
        this.topActivty = topActivty;
    }

    /**
     * useragentの保存
     * 
     * @param agent useragent
     */
    public void setUserAgent(String agent) {
        this.userAgent = agent;

    }

    public void setWhitelistChanged(boolean isWhitelistChanged) {
        this.isWhitelistChanged = isWhitelistChanged;
    }

    public void startBackgroundTask() {

        Log.d(TAG, "startBackgroundTask");

        // Cancelling the old Timer first keeps at most one background timer started by this
        // method; the first run is immediate.
        if (mTimer != null) {
            mTimer.cancel();
        }

        mTimer = new Timer();
        mBackgroundTask = new BackgroundTask(OriginalApplication.this);
        //for SHARP 205SH
        if (ModelChecker.isSharp205SH()) {
            mTimer.schedule(mBackgroundTask, 0, BACKGROUND_TASK_PERIOD_SHORT);
        } else if (ModelChecker.isSharp()) {
            mTimer.schedule(mBackgroundTask, 0, BACKGROUND_TASK_PERIOD_SHORT);
        } else {
            mTimer.schedule(mBackgroundTask, 0, BACKGROUND_TASK_PERIOD);
        }
    }

    public void startThinkFreeTask() {
        // Does nothing while a timer exists; stopThinkFreeTask nulls the field so that a later
        // call can start a new one.
        if (thinkFreeTimer != null) {
            return;
        }

        // thinkfreeの判定Timerを開始
        thinkFreeTimer = new Timer();
        ThinkFreeTask thinkFreeTask = new ThinkFreeTask(this);
        //200msec 周期で起動
        thinkFreeTimer.schedule(thinkFreeTask, 0, BACKGROUND_TASK_PERIOD_SHORT);
    }

    public void stopBackgroundTask() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        // The fields are cleared even when the timer was already null, so startBackgroundTask
        // always builds fresh objects.
        mTimer = null;
        mBackgroundTask = null;
    }

    public void stopThinkFreeTask() {
        if (thinkFreeTimer != null) {
            // タイマーをキャンセル
            thinkFreeTimer.cancel();
        }
        thinkFreeTimer = null;
    }

    /*
     * キャッシュが空になるまで削除を繰り返し、その後プロセスkillを判定する
     */
    public void taskKill() {

        // キャッシュが無ければkill判定
        if (getCacheSize() == 0) {
            // Fast path: nothing is left in the cache, so the kill decision runs immediately
            // without any timer.
            Log.d(TAG, "Cache is cleared.");
            processKillWithJudgement();
        } else {
            // Deletes the directory itself, asks the root activity to clear its caches without the
            // second action, then checks again 100 ms later on a one-shot Timer.
            FileUtil.deleteCacheDir(getCacheDir());

            // cachceを消しに行く
            BizReisen rootActivity = ActivityMapManager.getInstance().getRootActivity();
            if (rootActivity != null) {
                Log.d(TAG, "\u2606\u2605\u2606\u30ad\u30e3\u30c3\u30b7\u30e5\u3092\u5f37\u5236\u524a\u9664\u3057\u307e\u3059\u3002\u2606\u2605\u2606");
                try {
                    // imgCache削除・loadUrlは行わない
                    rootActivity.ClearCache(true, false);
                    rootActivity.clearNotification();
                } catch (Exception e) {
                    Log.e("OriginalApplication", "\u30ad\u30e3\u30c3\u30b7\u30e5\u524a\u9664\u6642\u306b\u30a8\u30e9\u30fc", e);
                }
            }

            // 100ms後再度キャッシュ削除・killを試みる
            final Timer killTimer = new Timer();
            TimerTask task1 = new TimerTask() {
                @Override
                public void run() {
                    // The one-shot Timer cancels itself from inside its task so that its
                    // background thread ends.
                    killTimer.cancel();
                    // Increments once per round. When the count reaches 10, the kill decision runs
                    // even if cache files remain.
                    retry++;
                    Log.d(TAG, "Cache is remain.Timer start.[" + retry + "] times");
                    // Counting from 0 after forceKill, callback n fires about 100 + 200×(n−1) ms
                    // after the first call, so the tenth, at about 1.9 s, runs the kill decision
                    // even if the cache is not empty.
                    if (retry == 10) {
                        processKillWithJudgement();
                    } else {
                        if (getCacheSize() == 0) {
                            processKillWithJudgement();
                        } else {
                            // Another round starts 100 ms later, so each retry takes about 200 ms.
                            // Each round's Timers are cancelled by their own tasks.
                            final Timer retryTimer = new Timer();
                            retryTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    retryTimer.cancel();
                                    taskKill();
                                }
                            }, 100);
                        }
                    }
                }
            };

            // 100ms後
            killTimer.schedule(task1, 100);
        }

    }

    public void timerCancel() {
        // Cancels both timers but keeps the references, so startThinkFreeTask still sees a timer
        // and will not start a new one until stopThinkFreeTask runs.
        mTimer.cancel();
        thinkFreeTimer.cancel();
    }

    public void unregistReceivers() {

        // 受信を解除
        try {
            // Receivers that were never registered make unregisterReceiver throw; the catch lets
            // the fields be nulled anyway.
            unregisterReceiver(mScreenOnReceiver);
            unregisterReceiver(mScreenOffReceiver);
        } catch (Exception e) {
            // NOOP
        }

        // nullにして参照・メモリを切断
        mScreenOnReceiver = null;
        mScreenOffReceiver = null;
    }

    /**
     * Shared by every taskKill round in the process and reset to 0 only by forceKill.
     */
    static int retry = 0;
}
