/*
 * Answers device-level questions for the app: whether a network is connected, which launcher apps
 * are installed, a device identifier, and whether USB or USB debugging is active. The identifier
 * is computed once and kept in a static field for the life of the process. Both USB checks report
 * false whenever the application says it is debuggable.
 */
package jp.co.branotec.c1Browser.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.branotec.c1Browser.R;
import jp.co.branotec.c1Browser.app.AppData;
import jp.co.branotec.c1Browser.app.OriginalApplication;

/**
 * デバイス共通ツール.<br>
 *
 */
public class DeviceManager {
    /** LOG TAG */
    private static final String TAG = "DeviceManager";
    /** デバイスID */
    private static String deviceId = null;

    /**
     * インターネット接続有無の確認.<br>
     * ネットワークへ接続できるか否かをチェックします。<br>
     *
     * @param context コンテキスト
     * @return true:インターネット接続可能 false:インターネット接続不可
     */
    public static boolean checkNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A missing active network, where info is null, counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * インストール済みアプリケーションの一覧取得.<br>
     *
     * @param context コンテキスト
     * @param isUserOnly true:ユーザーがインストールしたアプリのみ false:すべてのアプリ
     * @return インストール済みアプリケーションの一覧
     */
    public static List<AppData> getApplicationList(Context context, boolean isUserOnly) {
        Log.d(TAG, "getApplicationList(S)");
        List<AppData> appList = new ArrayList<AppData>();
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Querying MAIN with LAUNCHER lists only activities that appear in the launcher, so an app
        // with several such entries yields several AppData items.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

        if (list != null) {
            for (ResolveInfo resolveInfo : list) {
                CharSequence label = resolveInfo.loadLabel(pm);
                AppData app = new AppData(resolveInfo, label.toString());
                // With isUserOnly, an entry is kept only when AppData reports a user install;
                // otherwise every launcher entry is kept.
                if (isUserOnly) {
                    if (app.isInstalledByUser()) {
                        appList.add(app);
                    }
                } else {
                    appList.add(app);
                }
            }
        }
        Log.d(TAG, "getApplicationList(E)");
        return appList;
    }

    /**
     * デバイスIDを取得.<br>
     *
     * @param context コンテキスト
     * @return デバイスID
     */
    @SuppressLint("MissingPermission")
    public static String getDeviceId(Context context) {
        // Once any lookup has filled the cache it is returned as is; the empty-string fallback is
        // cached too, so later calls never retry the sources.
        if (deviceId != null) {
            return deviceId;
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            deviceId = tm.getSimSerialNumber();
            // An empty SIM serial is treated like a missing one and falls through to the telephony
            // device ID.
            if (deviceId == null || deviceId.length() == 0) {
                deviceId = tm.getDeviceId();
            }
        }

        // Each fallback runs only while the value is still null, in this order: SIM serial, then
        // device ID, then the build serial, then the Wi-Fi MAC address.
        if (deviceId == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            deviceId = android.os.Build.SERIAL;
        }

        if (deviceId == null) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();
            deviceId = wi.getMacAddress();
        }

        if (deviceId == null) {
            deviceId = "";
        }
        return deviceId;
    }

    /**
     * USB接続状態の確認.<br>
     * USBコネクタが接続されているか否かを判定する。<br>
     * ブロードキャスト起動で記録された値を使用する。<br>
     *
     * @param c コンテキスト
     * @return true:USB接続済 false:USB未接続
     */
    public static boolean isUsbConnected(final Context c) {
        OriginalApplication oApp = (OriginalApplication) c.getApplicationContext();
        if (oApp.isDebuggable()) {
            return false;
        }
        // Reads a flag stored in the default preferences under the pref_key_usb_connected key; it
        // stays false until something writes it.
        return PreferenceUtil.getBooleanValue(c, c.getString(R.string.pref_key_usb_connected), false);
    }

    /**
     * USBデバッグモードか否かの確認.
     *
     * @param context コンテキスト
     * @return true:USBデバッグモード false:デバッグモードではない <br>
     * 例外発生時もデバッグモードではないものとして返却する。
     */
    public static boolean isUsbDebugMode(Context context) {
        OriginalApplication oApp = (OriginalApplication) context.getApplicationContext();
        if (oApp.isDebuggable()) {
            return false;
        }
        int mode = 0;

        try {
            // ADB_ENABLED is 1 when USB debugging is on; a missing setting leaves mode at 0, so
            // the method reports false.
            mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "", e);
        }

        return mode == 1 ? true : false;
    }
}
