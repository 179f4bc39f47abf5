/*
 * Singleton that downloads the management server's whitelist, checks the device against it, and
 * records the outcome as a Status. Parsing produces text lists for each element path, menus,
 * form-auth entries and package groups. startCheckApplicationWhiteList runs check, which first
 * clears every earlier result, then fetches, parses and runs the checks in a fixed order, stopping
 * at the first failure. Every field is volatile and replaced as a whole, so readers on other
 * threads see either the old result or the new one.
 */
package jp.co.branotec.c1Browser.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

import jp.co.branotec.c1Browser.Constants;
import jp.co.branotec.c1Browser.http.client.C1HttpClient;
import jp.co.branotec.c1Browser.tools.DeviceManager;

/**
 * 管理サーバーのホワイトリストを読み込んで持ち、起動時のセキュリティチェックの結果（Status）を持つ。
 * 読み込みはStartCheckActivityのタイマースレッドで、参照はUIスレッドや他のスレッドで行われるので、
 * 読み込んだ内容は参照ごと入れ替える。
 */
public class WhiteListManager implements Constants {

    /**
     * 起動時チェックの状態。Readyは未読み込み。
     */
    public enum Status {
        /**
         * Ready is the starting value, NowLoading is set when check begins, and Complete when
         * every check passes; each other value names the check that stopped it.
         */
        Ready, NowLoading, Complete, NoConnection, NotFound,
        APP_BLACKLIST, ADDRESS_SETTING_ERROR, ADDRESS_BOOK_ERROR, ADDRESS_NAME_LENGTH_ERROR, ADDRESS_BOOK_ERROR0,
        VERSION_ERROR, BLACK_APPLICATION_RUNNING, PASSWORD_QUOLITY_SETTING_INVALID, PASSWORD_LENGTH_SETTING_INVALID,
        MALWARE_EXIST, MALWARE_SERVER_CONNECT_ERROR, SESSION_KEEP_SETTING_ERROR, MALWARE_SEND_TIMEOUT
    }

    private static final String TAG = "WhiteListManager";

    /** マルウェアチェックサーバーへの接続の連続失敗回数（LAST_MALWARE_REPORT_DATEのファイルに保存） */
    private static final String KEY_MALWARE_ERROR_COUNT = "MALWARE_ERROR_COUNT";

    /**
     * These are the allowed values for the password-quality element; any other non-empty value
     * fails the check.
     */
    private static final List<String> PW_POLICIES = Arrays.asList(PW_POLICY_ALPHABETIC, PW_POLICY_ALPHANUMERIC,
            PW_POLICY_NUMERIC, PW_POLICY_SOMETHING, PW_POLICY_UNSPECIFIED);

    /**
     * 唯一のシングルトンオブジェクト
     */
    private static final WhiteListManager singleton = new WhiteListManager();

    public static WhiteListManager getInstance() {
        return singleton;
    }

    public static boolean isApiUpper11() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isApiUpper14() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isApiUpper21() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Written by the checking thread and read by others, hence volatile.
     */
    private volatile Status status = Status.Ready;

    /** 要素のパス（Constants.XPATH_*） → その要素の文字列（出現順） */
    private volatile Map<String, List<String>> values = Collections.emptyMap();

    /** package-name → appgrp。package-name-listがなければnull */
    private volatile Map<String, String> packageGroups;

    private volatile List<FormAuth> formAuthList;

    private volatile List<String> applicationBlackList = Collections.emptyList();

    private volatile List<String> applicationGroupBlackList = Collections.emptyList();

    private volatile List<String> blackApplicationNameList = Collections.emptyList();

    private volatile boolean malwareServerError;

    private volatile boolean malwareServerThreeTimeError;

    /**
     * コンストラクタ
     */
    private WhiteListManager() {
    }

    /**
     * ホワイトリストを読み込み、端末をチェックする。例外は投げない。
     *
     * @return trueなら続行してよい。falseならgetStatus()が理由
     */
    public boolean startCheckApplicationWhiteList(Context ctx) {
        // Any unexpected exception from check ends as NotFound, so callers deal only with the
        // boolean and the status.
        try {
            return check(ctx);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            setStatus(Status.NotFound);
            return false;
        }
    }

    private boolean check(Context ctx) throws Exception {
        // Every earlier result is cleared before loading, so a failed check never leaves an old
        // whitelist, old black lists or old menus in place.
        setStatus(Status.NowLoading);
        values = Collections.emptyMap();
        packageGroups = null;
        formAuthList = null;
        applicationBlackList = Collections.emptyList();
        applicationGroupBlackList = Collections.emptyList();
        blackApplicationNameList = Collections.emptyList();
        malwareServerError = false;
        malwareServerThreeTimeError = false;
        MenuListManager.getInstance().setMenuList(Collections.<MenuInfo>emptyList());

        String xml;
        try {
            String url = ((OriginalApplication) ctx.getApplicationContext()).generateWhitelist();
            HttpResponse response = new C1HttpClient(ctx).executeWithCustomHeader(url);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // A non-200 reply has its body discarded and counts as NotFound, while any
                // exception during the fetch counts as NoConnection.
                EntityUtils.consumeQuietly(response.getEntity());
                return fail(Status.NotFound);
            }
            xml = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return fail(Status.NoConnection);
        }
        if (!parse(xml)) {
            return fail(Status.NotFound);
        }

        // ホワイトリストの設定値
        if (!VersionCheckUtil.allowed(Build.VERSION.RELEASE, first(XPATH_ALLOW_VERSION))) {
            return fail(Status.VERSION_ERROR);
        }
        // The settings are validated in order (OS version, password quality, minimum length,
        // session keep), and the first bad one decides the status; a missing or empty element
        // passes the quality and number checks.
        String quality = first(XPATH_PASSWORD_QUALITY);
        if (quality != null && !PW_POLICIES.contains(quality)) {
            return fail(Status.PASSWORD_QUOLITY_SETTING_INVALID);
        }
        if (!isNumber(first(XPATH_PASSWORD_MINIMUM_LENGTH))) {
            return fail(Status.PASSWORD_LENGTH_SETTING_INVALID);
        }
        if (!isNumber(first(XPATH_SESSION_KEEP))) {
            return fail(Status.SESSION_KEEP_SETTING_ERROR);
        }

        // インストール済みアプリ：package-name-listにないもの、許可されていないグループ（appgrpがdefault以外）のもの
        Map<String, String> groups = packageGroups;
        // Without a package-name-list element, groups is null and the app check is skipped.
        if (groups != null) {
            List<String> keys = new ArrayList<String>();
            List<String> inGroups = new ArrayList<String>();
            for (AppData app : DeviceManager.getApplicationList(ctx, true)) {
                String group = groups.get(app.getPackageName());
                // This app and any app listed under the DEFAULT group, including one listed with
                // no group attribute, pass. An unlisted app goes to keys, and an app listed under
                // any other group goes to inGroups.
                if (app.getPackageName().equals(ctx.getPackageName()) || DEFAULT.equals(group)) {
                    continue;
                }
                (group == null ? keys : inGroups).add(app.getLabel());
            }
            // Both lists are stored for display even though they also cause the failure.
            applicationBlackList = keys;
            applicationGroupBlackList = inGroups;
            if (!keys.isEmpty() || !inGroups.isEmpty()) {
                return fail(Status.APP_BLACKLIST);
            }
        }

        // 起動中のブラックリストのプロセス（black-process-name、black-process-namesともにプロセス名）
        List<String> blackNames = new ArrayList<String>(list(XPATH_BLACK_NAME));
        // Names from both elements are compared with running process names by exact equality.
        blackNames.addAll(list(XPATH_BLACK_NAMES));
        if (!blackNames.isEmpty()) {
            List<String> running = new ArrayList<String>();
            List<ActivityManager.RunningAppProcessInfo> processes =
                    ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
            // getRunningAppProcesses can return null, and then nothing counts as running.
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (blackNames.contains(process.processName)) {
                        running.add(process.processName);
                    }
                }
            }
            blackApplicationNameList = running;
            if (!running.isEmpty()) {
                return fail(Status.BLACK_APPLICATION_RUNNING);
            }
        }

        // マルウェアチェック。接続できないときは続行し、MALWARE_RETRY_COUNT回続けたら終了させる
        SharedPreferences report = ctx.getSharedPreferences(LAST_MALWARE_REPORT_DATE, Context.MODE_PRIVATE);
        try {
            MalwareChecker checker = MalwareChecker.getInstance();
            sendStatus(ctx, MSG_SEND_INSTALL_INFO);
            checker.registServer(ctx);
            checker.uploadAllPackages(ctx);
            sendStatus(ctx, MSG_GET_MALWARE_INFO);
            boolean exist = checker.checkMalware(ctx);
            // Any check that completes resets the failure streak, whether or not malware was
            // found.
            report.edit().putInt(KEY_MALWARE_ERROR_COUNT, 0).commit();
            if (exist) {
                return fail(Status.MALWARE_EXIST);
            }
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "", e);
            // A timeout is caught before the general handler, so it stops the check instead of
            // counting toward the retries.
            return fail(Status.MALWARE_SEND_TIMEOUT);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            // Other failures extend the stored streak. When the streak reaches
            // MALWARE_RETRY_COUNT, malwareServerThreeTimeError is set and the streak restarts at
            // 0; otherwise only malwareServerError is set. In both cases the check still reaches
            // Complete and returns true.
            int count = report.getInt(KEY_MALWARE_ERROR_COUNT, 0) + 1;
            if (count >= MALWARE_RETRY_COUNT) {
                malwareServerThreeTimeError = true;
                count = 0;
            } else {
                malwareServerError = true;
            }
            report.edit().putInt(KEY_MALWARE_ERROR_COUNT, count).commit();
        }

        // アドレス帳のチェックは、ホワイトリストにその要素の場所が定まっていないので行わない
        setStatus(Status.Complete);
        return true;
    }

    private boolean fail(Status failStatus) {
        setStatus(failStatus);
        return false;
    }

    private static void sendStatus(Context ctx, String message) {
        // The broadcast is limited to this package and tells listeners which step is running.
        ctx.sendBroadcast(new Intent("STATUS_CHANGE").setPackage(ctx.getPackageName()).putExtra("message", message));
    }

    /**
     * ホワイトリストを読む。ルートがwhite-listsでなければfalse
     */
    private boolean parse(String xml) {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        Map<String, String> groups = new HashMap<String, String>();
        List<MenuInfo> menus = new ArrayList<MenuInfo>();
        List<FormAuth> auths = new ArrayList<FormAuth>();
        MenuInfo menu = null;
        AutoLoginFormItem item = null;
        FormAuth auth = null;
        String group = null;
        // path is the slash-joined chain of open element names, "/a/b" inside <a><b>, and is
        // compared with the XPATH_* constants.
        String path = "";
        StringBuilder text = new StringBuilder();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    path += "/" + parser.getName();
                    // Text is reset at every start tag, so a container element records only the
                    // text after its last child, usually whitespace that trims to "".
                    text.setLength(0);
                    switch (path) {
                    case XPATH_MENU:
                        menu = new MenuInfo();
                        menus.add(menu);
                        break;
                    case XPATH_AUTOCOMPLETE:
                        menu.autoComplete = true;
                        break;
                    case XPAT_AUTOCOMPLETE_INPUT_NAME:
                        item = new AutoLoginFormItem();
                        menu.formItems.add(item);
                        break;
                    case XPATH_FORM_AUTH:
                        auth = new FormAuth();
                        auths.add(auth);
                        break;
                    case XPATH_PACKAGE_NAME:
                        // The group attribute is read at the start tag and applied at the end tag,
                        // once the package name text is complete.
                        group = parser.getAttributeValue(null, WHITELIST_GROUP_ATTRTIBUTE_NAME);
                        break;
                    }
                } else if (type == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (type == XmlPullParser.END_TAG) {
                    // Every element, leaf or not, adds its trimmed text to the list for its path,
                    // so a key present in the map means that element appeared at least once.
                    String value = text.toString().trim();
                    text.setLength(0);
                    List<String> list = map.get(path);
                    if (list == null) {
                        list = new ArrayList<String>();
                        map.put(path, list);
                    }
                    list.add(value);
                    switch (path) {
                    case XPATH_MENU_STYLE: menu.style = value; break;
                    case XPATH_MENU_TITLE: menu.title = value; break;
                    case XPATH_MENU_URL: menu.url = value; break;
                    case XPAT_AUTOCOMPLETE_ONCLICK: menu.onclick = value; break;
                    case XPAT_AUTOCOMPLETE_KEY: item.setKey(value); break;
                    case XPAT_AUTOCOMPLETE_PARAM: item.setParam(value); break;
                    case XPAT_AUTOCOMPLETE_TYPE: item.setType(value); break;
                    case XPAT_AUTOCOMPLETE_INPUTTYPE: item.setInputType(value); break;
                    case XPATH_FORM_AUTH_URL: auth.url = value; break;
                    case XPATH_FORM_AUTH_SERVICE_CODE: auth.serviceCode = value; break;
                    case XPATH_FORM_AUTH_ID_NAME: auth.idName = value; break;
                    case XPATH_FORM_AUTH_PWD_NAME: auth.pwdName = value; break;
                    case XPATH_FORM_AUTH_ONCLICK: auth.onclick = value; break;
                    // A package-name without the group attribute is treated as DEFAULT, which the
                    // app check allows.
                    case XPATH_PACKAGE_NAME: groups.put(value, group == null ? DEFAULT : group); break;
                    }
                    // Dropping the last segment returns path to the parent element.
                    path = path.substring(0, path.lastIndexOf('/'));
                }
            }
        } catch (Exception e) {
            // Any parser error rejects the whole document.
            Log.e(TAG, "", e);
            return false;
        }
        // If the root element's path is missing from the map, the document is not treated as a
        // whitelist.
        if (!map.containsKey(XPATH_ROOT)) {
            return false;
        }
        // URLのないform-authは使わない（どのページにも一致してしまう）
        List<FormAuth> validAuths = new ArrayList<FormAuth>();
        for (FormAuth a : auths) {
            if (a.url != null && a.url.length() > 0) {
                validAuths.add(a);
            }
        }
        // Results are published only after a successful parse, so a rejected document leaves the
        // emptied state that check set up.
        values = Collections.unmodifiableMap(map);
        // An empty package-name-list element still turns the app check on, and then every
        // installed app other than this one fails it.
        packageGroups = map.containsKey(XPATH_PACKAGE_NAME_LIST) ? groups : null;
        formAuthList = Collections.unmodifiableList(validAuths);
        MenuListManager.getInstance().setMenuList(menus);
        return true;
    }

    /** 要素の文字列の一覧（なければ空） */
    private List<String> list(String path) {
        List<String> list = values.get(path);
        return list == null ? Collections.<String>emptyList() : list;
    }

    /** 要素の最初の文字列（なければ、または空ならnull） */
    private String first(String path) {
        List<String> list = values.get(path);
        // Only the first occurrence counts, and an empty first value is treated as absent even if
        // a later occurrence has text.
        return list == null || list.get(0).length() == 0 ? null : list.get(0);
    }

    /** 未指定か、0以上の整数か */
    private static boolean isNumber(String value) {
        // Null counts as valid, so unset elements pass; "-1" and "1.5" fail.
        return value == null || value.matches("[0-9]+");
    }

    private static int toInt(String value) {
        try {
            // Non-numeric or out-of-range text, such as "99999999999", gives 0, the same as unset.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean contains(String url, String part) {
        return url != null && part != null && url.contains(part);
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * URLがurl-listのいずれかを含むか
     */
    public boolean checkUrlWhiteList(String url) {
        for (String entry : list(XPATH_URL)) {
            // Empty entries are skipped because every URL contains "".
            if (entry.length() > 0 && contains(url, entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * ホームページはC1管理サーバーなので、そのログイン画面ではC1ログインダイアログを出す。
     * ホワイトリストの読み込み前（ホワイトリストのURLを作るとき）にも呼ばれる。
     */
    public boolean showLoginDialog() {
        return true;
    }

    /**
     * ホーム（ホームページ＋homepage-path）のボタンを出すか。homepage-pathの指定があるときに出す
     */
    public boolean showHomepageIcon() {
        return getHomepagePath() != null;
    }

    public String getHomepagePath() {
        return first(XPATH_HOMEPAGE_PATH);
    }

    /**
     * form-authの一覧。読み込み前はnull
     */
    public List<FormAuth> getFormAuthList() {
        return formAuthList;
    }

    public boolean isLoginSuccess(String url) {
        // Returns false when the element is missing or empty, since contains rejects a null part.
        return contains(url, first(XPATH_FLICK_LOGIN_SUCCESS));
    }

    public boolean isLoginFail(String url) {
        return contains(url, first(XPATH_FLICK_LOGIN_FAIL));
    }

    /**
     * フリック入力でのログイン（flic_auth）の指定があるか
     */
    public boolean isFlickInput() {
        // The element's presence alone counts, even when it is empty.
        return values.containsKey(XPATH_FLICK_INPUT);
    }

    /**
     * この回数だけ違うパスワードでログインに失敗したら初期化する。指定がなければ0（初期化しない）
     */
    public int getFlickFailPolicy() {
        return toInt(first(XPATH_FLICK_FAIL_POLICY));
    }

    /**
     * フリック入力のパスワードの桁数。指定がなければ0
     */
    public int getFlickPasswordLength() {
        return toInt(first(XPATH_FLICK_PASSWORD_LENGTH));
    }

    /** 起動中のブラックリストのプロセス名 */
    public List<String> getBlackApplicationNameList() {
        return blackApplicationNameList;
    }

    /** package-name-listにないインストール済みアプリの名前 */
    public List<String> getApplicationBlackList() {
        return applicationBlackList;
    }

    /** 許可されていないグループのインストール済みアプリの名前 */
    public List<String> getApplicationGroupBlackList() {
        return applicationGroupBlackList;
    }

    public List<String> getDenyBookmarkList() {
        // Unlike list, these getters return null when the element is absent.
        return values.get(XPATH_DENY_BOOKMARK_DOMAIN);
    }

    public List<String> getDenyDownloadModelNameList() {
        return values.get(XPAT_DENY_DOWNLOAD_MODEL_NAME);
    }

    public List<String> getCaptureFolderList() {
        return values.get(XPATH_CAPTURE_FOLDER);
    }

    public List<String> getAllowApplicationList() {
        return values.get(XPATH_ALLOW_APPLICATION);
    }

    /** 今回のチェックでマルウェアチェックサーバーに接続できなかった（続行する） */
    public boolean isMalwareServerError() {
        return malwareServerError;
    }

    /** マルウェアチェックサーバーへの接続にMALWARE_RETRY_COUNT回続けて失敗した */
    public boolean isMalwareServerThreeTimeError() {
        return malwareServerThreeTimeError;
    }
}
