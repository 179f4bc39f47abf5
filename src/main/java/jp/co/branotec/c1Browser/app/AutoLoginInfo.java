/*
 * Singleton that finds the form-auth entry for a page and fetches an ID and password for it from
 * the management server. getFormAuth searches the whitelist entries. getJson runs the request on a
 * worker thread while the caller waits, and the caller then reads the result through getUsername
 * and getPassword.
 */
package jp.co.branotec.c1Browser.app;

import android.content.Context;
import android.util.Log;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import jp.co.branotec.c1Browser.Constants;
import jp.co.branotec.c1Browser.http.client.C1HttpClient;

/**
 * フォーム認証するページ用に、管理サーバーから隠しIDとパスワードを取得する。
 */
public class AutoLoginInfo implements Constants {

    private static final String TAG = "AutoLoginInfo";

    /**
     * 唯一のシングルトンオブジェクト
     */
    private static final AutoLoginInfo singleton = new AutoLoginInfo();

    public static AutoLoginInfo getInstance() {
        return singleton;
    }

    /** 取得を待つ時間（UIスレッドから呼ばれるので短く） */
    private static final long JSON_TIMEOUT = 5000;

    private String username = null;

    private String password = null;

    /**
     * コンストラクタ
     */
    private AutoLoginInfo() {
    }

    /**
     * URLが含むform-authの設定。無ければnull
     */
    public FormAuth getFormAuth(String url) {
        // Before the whitelist is loaded the list is null, so this returns null.
        List<FormAuth> list = WhiteListManager.getInstance().getFormAuthList();
        if (list == null || url == null) {
            return null;
        }
        for (FormAuth auth : list) {
            // Matching is by substring in whitelist order: the first entry whose URL appears
            // anywhere in the page URL is used.
            if (url.contains(auth.getUrl())) {
                return auth;
            }
        }
        return null;
    }

    /**
     * GetHiddenIdPass.do のJSON {"id":…,"password":…} を取得する。
     * 通信は別スレッドで行い、終わるまで（最長 JSON_TIMEOUT）待つ。取れなければ両方null。
     */
    public void getJson(final Context ctx, final String url) {
        // Clearing first means a failed or timed-out fetch leaves both values null rather than the
        // previous ones.
        username = null;
        password = null;
        final String[] result = new String[2];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpResponse response = new C1HttpClient(ctx).executeWithCustomHeader(url);
                    // The body is read before the status check, so the entity is consumed even
                    // when the status is an error.
                    String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        return;
                    }
                    JSONObject json = new JSONObject(body);
                    synchronized (result) {
                        // A missing or JSON-null member gives null; the lock makes the two slots
                        // get written and read as one pair.
                        result[0] = json.isNull("id") ? null : json.getString("id");
                        result[1] = json.isNull("password") ? null : json.getString("password");
                    }
                } catch (Exception e) {
                    Log.d(TAG, String.valueOf(e.getMessage()));
                }
            }
        });
        thread.start();
        try {
            // The caller waits at most JSON_TIMEOUT, 5000 ms; if the worker is still running after
            // that, it keeps running in the background.
            thread.join(JSON_TIMEOUT);
        } catch (InterruptedException e) {
            Log.d(TAG, String.valueOf(e.getMessage()));
        }
        // 待ち切れずに後から届いた値は使わない
        synchronized (result) {
            username = result[0];
            password = result[1];
        }
    }

    /**
     * These fields are written only inside getJson, so read them on the thread that called it,
     * after it returns.
     */
    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
