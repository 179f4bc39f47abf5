/*
 * Immutable pairing of a resolved launcher activity with its display label; application flags tell
 * user-installed apps apart from system apps.
 */
package jp.co.branotec.c1Browser.app;

import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

/**
 * ランチャーに表示されるアプリ1件の情報
 */
public class AppData {

    private final ResolveInfo resolveInfo;

    private final String label;

    public AppData(ResolveInfo resolveInfo, String label) {
        this.resolveInfo = resolveInfo;
        this.label = label;
    }

    /**
     * ユーザーがインストールしたアプリか（更新されたシステムアプリはシステム側とする）
     */
    public boolean isInstalledByUser() {
        int flags = resolveInfo.activityInfo.applicationInfo.flags;
        // Either flag excludes the app, so a preinstalled app returns false whether or not it was
        // updated; only with both bits clear is it user-installed.
        return (flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0;
    }

    public String getPackageName() {
        return resolveInfo.activityInfo.packageName;
    }

    public String getLabel() {
        return label;
    }
}
