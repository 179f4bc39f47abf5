/*
 * Singleton that records and reads an activation status for each activation code. The current code
 * is read from preferences on every call and used as the key in a separate private preference
 * file, so switching codes switches the status that isActivated reports. Until load supplies a
 * Context, isActivated returns false, getUserId returns "", and setStatus does nothing.
 */
package jp.co.branotec.c1Browser.app;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.branotec.c1Browser.Constants;
import jp.co.branotec.c1Browser.R;
import jp.co.branotec.c1Browser.tools.PreferenceUtil;
import jp.co.branotec.c1Browser.tools.StringUtil;

/**
 * アクティベーション状態の管理。
 * 状態はアクティベーションコードごとにプリファレンス ALL_USER_ACTIVATION_STATUS に記録する。
 * 記録と参照だけを行い、認証結果の setStatus("activated") なしに有効とはならない。
 */
public class ActivationManager implements Constants {

    /**
     * 唯一のシングルトンオブジェクト
     */
    private static final ActivationManager singleton = new ActivationManager();

    public static ActivationManager getInstance() {
        return singleton;
    }

    private static final String ACTIVATED = "activated";

    private volatile Context mContext = null;

    /**
     * コンストラクタ
     */
    private ActivationManager() {
    }

    /**
     * 設定を読むためのContextを保持する。
     * コードと状態は呼ばれるたびに設定から読むので、コードが変わればその状態になる。
     */
    public void load(Context ctx) {
        // Only the application context is kept, and getUserId casts this stored context to
        // OriginalApplication.
        mContext = ctx.getApplicationContext();
    }

    /**
     * 現在のアクティベーションコードが"activated"と記録されているか
     */
    public boolean isActivated() {
        // Copying the volatile field once makes the null check and the later use apply to the same
        // value.
        Context ctx = mContext;
        if (ctx == null) {
            return false;
        }
        // With no entry stored for the current code, getString returns null and the result is
        // false.
        return ACTIVATED.equals(getPreferences(ctx).getString(getActivationCode(ctx), null));
    }

    /**
     * 現在のアクティベーションコードの状態（"activated"か"not_activated"）を保存する
     */
    public void setStatus(String status) {
        Context ctx = mContext;
        if (ctx == null) {
            return;
        }
        // commit writes synchronously, so a following isActivated sees the new status.
        getPreferences(ctx).edit().putString(getActivationCode(ctx), status).commit();
    }

    /**
     * 企業コードモードではアクティベーションコード、それ以外は空文字を返す
     */
    public String getUserId() {
        Context ctx = mContext;
        if (ctx == null) {
            return "";
        }
        if (!StringUtil.isProxyCode(((OriginalApplication) ctx).getHomepageOrg())) {
            return "";
        }
        return getActivationCode(ctx);
    }

    private static String getActivationCode(Context ctx) {
        return PreferenceUtil.getStringValue(ctx, R.string.pref_key_activation, "");
    }

    private static SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences(ALL_USER_ACTIVATION_STATUS, Context.MODE_PRIVATE);
    }
}
