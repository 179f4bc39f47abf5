/*
 * Singleton list of live activities in registration order, guarded by the instance lock.
 * Activities add and remove themselves. getRootActivity searches the list for the browser screen,
 * and finishAllActivity asks every registered activity to close.
 */
package jp.co.branotec.c1Browser.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import jp.co.branotec.c1Browser.BizReisen;

/**
 * 起動中のActivityを管理する.<br>
 * base/*のonCreateで登録、onDestroyで削除される。UIスレッドとタイマースレッドから呼ばれるため同期する。
 */
public class ActivityMapManager {

    /**
     * 唯一のシングルトンオブジェクト
     */
    private static final ActivityMapManager singleton = new ActivityMapManager();

    public static ActivityMapManager getInstance() {
        return singleton;
    }

    /**
     * 起動中のActivity（登録順）
     */
    private final List<Activity> activities = new ArrayList<Activity>();

    /**
     * コンストラクタ
     */
    private ActivityMapManager() {
    }

    /**
     * Activityを登録する
     *
     * @param activity
     */
    public synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Activityの登録を削除する
     *
     * @param activity
     */
    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * ルートのActivity（ブラウザ画面）を返す
     *
     * @return 登録されていなければnull
     */
    public synchronized BizReisen getRootActivity() {
        // If more than one BizReisen is registered, the earliest one wins.
        for (Activity activity : activities) {
            if (activity instanceof BizReisen) {
                return (BizReisen) activity;
            }
        }
        return null;
    }

    /**
     * 登録されている全Activityを終了する
     */
    public void finishAllActivity() {
        List<Activity> list;
        synchronized (this) {
            // onDestroyでremoveActivityが呼ばれるため、コピーを回す
            list = new ArrayList<Activity>(activities);
        }
        // finish runs outside the lock, so removals made while the activities close are not
        // blocked by this loop.
        for (Activity activity : list) {
            activity.finish();
        }
    }
}
