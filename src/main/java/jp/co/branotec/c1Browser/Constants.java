/*
 * Gathers app-wide values in one interface so that any class can read them by name. The groups are
 * XPath expressions into a whitelist XML document rooted at /white-lists, each built by
 * concatenating its parent path; string keys; integer request codes, dialog ids and status codes;
 * fixed screenshot folder paths; package names; and Japanese user-facing messages. Every field is
 * implicitly public, static and final because it is declared in an interface, so the explicit
 * modifiers change nothing. Fields set from literals or from concatenations of constants are
 * compile-time constants and are inlined into the classes that read them, so users must be
 * recompiled after a change. LINE_SEPARATOR and the File fields are instead set when the interface
 * is initialized.
 */
package jp.co.branotec.c1Browser;

import java.io.File;

public interface Constants {

    /**
     * Read from the system property once, when the interface is first initialized; not being a
     * constant expression, it is looked up at run time rather than inlined.
     */
    static final String LINE_SEPARATOR = System.getProperty("line.separator");

    static final String TAG = "BizReisen";

    static final String KEYWORD_FILE_PATH = "file_path";

    static final int DIALOG_FINISH = 1;

    static final int MAX_PROGRESS = 100;

    static final String CURRENT_TITLE = "CURRENT_TITLE";

    static final String CURRENT_URL = "CURRENT_URL";

    static final String SUFFIX_LOGIN_DO = "Login.do";

    static final String SUFFIX_STARTPAGE_DO = "StartPage.do";

    static final String SUFFIX_C1LOGIN = "/c1login";

    /** C1ログイン用ＪＳＯＮのパス */
    public static final String C1JSON_PATH = "GetHiddenIdPass.do?sc=";

    static final String GET_INPUT_ELEMENT_JS = "file:///android_asset/GetInputElements.js";

    static final int MAX_POPUP_WINDOW = 3;

    static final String WHITELIST_GROUP_ATTRTIBUTE_NAME = "appgrp";

    static final String DEFAULT = "default";

    /**
     * Every XPath constant in this interface starts from this root, so renaming the document's
     * root element only means changing this value.
     */
    public static final String XPATH_ROOT = "/white-lists";

    public static final String XPATH_URL_LIST = XPATH_ROOT + "/url-list";

    /**
     * Resolves to /white-lists/url-list/url; because each level is built from the one above,
     * changing XPATH_URL_LIST moves this path as well.
     */
    public static final String XPATH_URL = XPATH_URL_LIST + "/url";

    public static final String XPATH_DENY_BOOKMARK_LIST = XPATH_ROOT + "/deny-bookmark-domain-list";

    /**
     * Resolves to /white-lists/deny-bookmark-domain-list/deny-bookmark-domain.
     */
    public static final String XPATH_DENY_BOOKMARK_DOMAIN = XPATH_DENY_BOOKMARK_LIST + "/deny-bookmark-domain";

    public static final String XPATH_MENU_LIST = XPATH_ROOT + "/menulist";

    /**
     * Resolves to /white-lists/menulist/menu; the style, title and url paths below are direct
     * children of each menu element.
     */
    public static final String XPATH_MENU = XPATH_MENU_LIST + "/menu";

    public static final String XPATH_MENU_STYLE = XPATH_MENU + "/style";

    public static final String XPATH_MENU_TITLE = XPATH_MENU + "/title";

    public static final String XPATH_MENU_URL = XPATH_MENU + "/url";

    public static final String XPATH_FORM_AUTH_LIST = XPATH_ROOT + "/form-auth-list";

    /**
     * Resolves to /white-lists/form-auth-list/form-auth; url, service-code, id-name, pwd-name and
     * onclick below are its children.
     */
    public static final String XPATH_FORM_AUTH = XPATH_FORM_AUTH_LIST + "/form-auth";

    public static final String XPATH_FORM_AUTH_URL = XPATH_FORM_AUTH + "/url";

    public static final String XPATH_FORM_AUTH_SERVICE_CODE = XPATH_FORM_AUTH + "/service-code";

    public static final String XPATH_FORM_AUTH_ID_NAME = XPATH_FORM_AUTH + "/id-name";

    public static final String XPATH_FORM_AUTH_PWD_NAME = XPATH_FORM_AUTH + "/pwd-name";

    public static final String XPATH_FORM_AUTH_ONCLICK = XPATH_FORM_AUTH + "/onclick";

    /**
     * Written with a literal "/menulist/menu" rather than built from XPATH_MENU. It gives
     * /white-lists/menulist/menu/autocomplete, but it would not follow a change to XPATH_MENU_LIST
     * or XPATH_MENU.
     */
    public static final String XPATH_AUTOCOMPLETE = XPATH_ROOT + "/menulist/menu/autocomplete";

    public static final String XPAT_AUTOCOMPLETE_INPUT_NAME = XPATH_AUTOCOMPLETE + "/input_name";

    /**
     * Nested under input_name, giving /white-lists/menulist/menu/autocomplete/input_name/key.
     * param, type and inputtype sit at this same level, while onclick hangs directly off
     * autocomplete.
     */
    public static final String XPAT_AUTOCOMPLETE_KEY = XPAT_AUTOCOMPLETE_INPUT_NAME + "/key";

    public static final String XPAT_AUTOCOMPLETE_ONCLICK = XPATH_AUTOCOMPLETE + "/onclick";

    public static final String XPAT_AUTOCOMPLETE_PARAM = XPAT_AUTOCOMPLETE_INPUT_NAME + "/param";

    public static final String XPAT_AUTOCOMPLETE_TYPE = XPAT_AUTOCOMPLETE_INPUT_NAME + "/type";

    public static final String XPAT_AUTOCOMPLETE_INPUTTYPE = XPAT_AUTOCOMPLETE_INPUT_NAME + "/inputtype";

    public static final String XPATH_COPYRIGHT = XPATH_ROOT + "/copyright";

    /**
     * Resolves to /white-lists/flic_auth; the four paths below extend it, for example
     * /white-lists/flic_auth/password_length.
     */
    public static final String XPATH_FLICK_INPUT = XPATH_ROOT + "/flic_auth";

    public static final String XPATH_FLICK_PASSWORD_LENGTH = XPATH_FLICK_INPUT + "/password_length";

    public static final String XPATH_FLICK_LOGIN_FAIL = XPATH_FLICK_INPUT + "/login_failure_url";

    public static final String XPATH_FLICK_LOGIN_SUCCESS = XPATH_FLICK_INPUT + "/login_success_url";

    public static final String XPATH_FLICK_FAIL_POLICY = XPATH_FLICK_INPUT + "/login_failure_policy";

    /**
     * Resolves to /white-lists/android, the parent of the deny-download, black-process,
     * capture-folder, allow-application, allow-version, session-keep and limit-password paths.
     */
    public static final String XPATH_ANDROID = XPATH_ROOT + "/android";

    public static final String XPAT_DENY_DOWNLOAD_LIST = XPATH_ANDROID + "/deny_download_model_name_list";

    public static final String XPAT_DENY_DOWNLOAD_MODEL_NAME = XPAT_DENY_DOWNLOAD_LIST + "/model_name";

    /**
     * Appends "/android" directly instead of using XPATH_ANDROID, yet yields the same prefix:
     * /white-lists/android/package-name-list.
     */
    public static final String XPATH_PACKAGE_NAME_LIST = XPATH_ROOT + "/android" + "/package-name-list";

    public static final String XPATH_PACKAGE_NAME = XPATH_PACKAGE_NAME_LIST + "/package-name";

    public static final String XPATH_BLACK_NAME_LIST = XPATH_ANDROID + "/black-process-name-list";

    public static final String XPATH_BLACK_NAME = XPATH_BLACK_NAME_LIST + "/black-process-name";

    /**
     * A sibling of XPATH_BLACK_NAME under the same list, ending in black-process-names rather than
     * black-process-name; an XPath query for one element name does not match the other.
     */
    public static final String XPATH_BLACK_NAMES = XPATH_BLACK_NAME_LIST + "/black-process-names";

    public static final String XPATH_CAPTURE_FOLDER_LIST = XPATH_ANDROID + "/capture-folder-list";

    public static final String XPATH_CAPTURE_FOLDER = XPATH_CAPTURE_FOLDER_LIST + "/capture-folder";

    public static final String XPATH_ALLOW_APPLICATION_LIST = XPATH_ANDROID + "/allow-application-list";

    public static final String XPATH_ALLOW_APPLICATION = XPATH_ALLOW_APPLICATION_LIST + "/allow-application";

    public static final String XPATH_ALLOW_VERSION = XPATH_ANDROID + "/allow-version";

    public static final String XPATH_SESSION_KEEP = XPATH_ANDROID + "/session-keep";

    public static final String XPATH_LIMIT_PASSWORD = XPATH_ANDROID + "/limit-password";

    /**
     * Resolves to /white-lists/android/limit-password/minimum-length; password-quality below is
     * its sibling.
     */
    public static final String XPATH_PASSWORD_MINIMUM_LENGTH = XPATH_LIMIT_PASSWORD + "/minimum-length";

    public static final String XPATH_PASSWORD_QUALITY = XPATH_LIMIT_PASSWORD + "/password-quality";

    /**
     * Five upper-case policy words. String.equals is case-sensitive, so a value read as "numeric"
     * would not equal PW_POLICY_NUMERIC.
     */
    public static final String PW_POLICY_ALPHABETIC = "ALPHABETIC";

    public static final String PW_POLICY_ALPHANUMERIC = "ALPHANUMERIC";

    public static final String PW_POLICY_NUMERIC = "NUMERIC";

    public static final String PW_POLICY_SOMETHING = "SOMETHING";

    public static final String PW_POLICY_UNSPECIFIED = "UNSPECIFIED";

    /**
     * SimpleDateFormat pattern in which MM is the month, mm the minutes and HH the hour from 0 to
     * 23, so two minutes and nine seconds past 2 pm renders as 14:02:09.
     */
    static final String FORMAT_PASSCODE_ERROR_DATETIME = "yyyy/MM/dd HH:mm:ss";

    static final String WHITELIST = "whitelist";

    static final String WHITELIST_ADDRESS_BOOK_RULE1 = "rule-1";

    static final String WHITELIST_ADDRESS_BOOK_RULE2 = "rule-2";

    static final String WHITELIST_ADDRESS_BOOK_DOMAIN_LIST = "domain-list";

    static final String WHITELIST_ADDRESS_BOOK_NAME_LENGTH = "name-length";

    static final String PREFERENCE_KEY_ALL_UPLOAD = "PREFERENCE_KEY_ALL_UPLOAD";

    static final String HOME_PAGE = "homepage";

    static final String LOGIN_URL = "LOGIN_URL";

    static final String USERNAME = "USERNAME";

    static final String PASSWORD = "PASSWORD";

    static final String PORT = "port";

    static final String XPATH_HOMEPAGE_PATH = XPATH_ROOT + "/homepage-path";

    static final String ERROR_HTML = "file:///android_asset/error.html";

    /**
     * Integer flag pair with DISABLE: 1 for on and 0 for off.
     */
    static final int ENABLE = 1;

    static final int DISABLE = 0;

    /**
     * A fixed HTTPS endpoint; as a compile-time constant it is copied into each class that reads
     * it.
     */
    static final String LICENCE_SERVER_URL = "https://browser-service.example/preaccess/record";

    static final String PROXY_SETTING_URL = "https://browser-service.example/amache/";

    /**
     * A relative path with no leading slash, so it joins correctly only with a base ending in "/",
     * such as a base of ".../app/" giving ".../app/whitelist/whitelist.xml".
     */
    static final String SUFFIX_WHITELIST = "whitelist/whitelist.xml";

    static final String EXT_JSON = ".json";
    
    /*
     * プロキシに関する定数
     */

    public static final String C1PROXY_USER_NAME = "amache";

    public static final String C1PROXY_PASSWORD = "PROXY_PASSWORD_PLACEHOLDER";

    /**
     * Holds the same 8080 as PROXY_PORT, but the two are separate fields, so changing one leaves
     * the other unchanged.
     */
    public static final int C1PROXY_PORT = 8080;

    /*
     * キャプチャポリシー用
     */
    public static final String PANTONE_200SH_APP_PACKAGE_NAME = "jp.co.sharp.android.memo";

    public static final String P_03E_APP_PACKAGE_NAME = "com.panasonic.mobile.handwriteinput.p03e";

    public static final String L_05E_APP_PACKAGE_NAME = "com.lge.QuickClip";

    public static final String SO_04E_APP_PACKAGE_NAME = "com.sonyericsson.notes";

    public static final String PRINTER_PACKAGE_NAME = "com.android.printspooler";

    /**
     * This value begins with L_05E_APP_PACKAGE_NAME's value, so a startsWith test against that
     * field also matches this string, while an equals test does not.
     */
    public static final String L_04E_APP_PACKAGE_NAME = "com.lge.QuickClip.QuickClipActivity";

    public static final String SCREENSHOT_SHARE_PACKAGE_NAME = "com.kddi.android.screenshotshare";

    static final String FINISH_FLG = "finish_flg";

    static final String AMACHE = "amache";

    static final String AMACHE_PASS = "amache_pass";

    public static final String LICENSE = "license";

    static final int DIALOG_DIR = 10;

    /**
     * Request codes here and below take the values 9, 10, 12 and 14 to 22, with none repeated, so
     * a new request code needs a value outside that set, such as 11, 13 or 23.
     */
    static final int REQUESTCODE_PASSCODE = 10;

    static final int REQUESTCODE_BOOKMARK = 9;

    static final int REQUESTCODE_VIEWER = 12;

    static final int REQUESTCODE_LOGON = 14;

    static final int REQUESTCODE_SETTINGS = 15;

    public static final int SSL_NOTIFICATION_ID = 1;

    /**
     * Together with the codes from PASSWORD_QUOLITY_SETTING_INVALID to DIALOG_RESTART_ACTIVATION
     * below, these integers fill 34 to 44 with each value used once. The DIALOG_ ids take 1 to 4
     * and 6 to 33, with DIALOG_DIR taking 10.
     */
    static final int MALWARE_EXIST = 36;

    static final int MALWARE_SERVER_CONNECT_ERROR = 37;

    static final int AU_SS_ERROR = 40;

    static final int DENY_DOWNLOAD_ERROR = 42;

    static final int AOO_VERSION_INVALID = 43;

    static final int REQUESTCODE_CLASHLOG = 16;

    static final int REQUESTCODE_START_CHECK = 17;

    static final String MALWARE_CLEAN = "MALWARE_CLEAN";

    static final String SELECT_URL = "SELECT_URL";

    static final int MALWARE_RETRY_COUNT = 3;

    static final String LAST_MALWARE_CHECK_COMPLETE_DATE = "LAST_MALWARE_CHECK_COMPLETE_DATE";

    static final String LAST_MALWARE_REPORT_DATE = "LAST_MALWARE_REPORT_DATE";

    static final String LAST_ADDRESS_CHECK_COMPLETE_DATE = "LAST_ADDRESS_CHECK_COMPLETE_DATE";

    static final String ALL_USER_ACTIVATION_STATE = "ALL_USER_ACTIVATION_STATE";

    static final String ALL_USER_ACTIVATION_STATUS = "ALL_USER_ACTIVATION_STATUS";

    static final String FIRST_ACTIVATION_CODE = "FIRST_ACTIVATION_CODE_PLACEHOLDER";

    static final String SECOND_ACTIVATION_CODE = "SECOND_ACTIVATION_CODE_PLACEHOLDER";

    /**
     * The string fields from here to LIMIT_BOOKSET hold their own names as values, so a key can be
     * searched for by its name.
     */
    static final String ADDRESS_BOOK_CLEAN = "ADDRESS_BOOK_CLEAN";

    static final String LIMIT_BOOKSET = "LIMIT_BOOKSET";

    static final int WHICH_STOP = 1;

    static final int WHICH_PREFERRENCE = 0;

    /**
     * new File only records the path. It neither checks that the folder exists nor creates it, and
     * these paths are used exactly as written.
     */
    static final File SAMSUNG_SCREEN_DIR = new File("/mnt/sdcard/ScreenCapture");

    static final File SHARP_SCREEN_DIR = new File("/sdcard/screen shot");

    static final File XPERIA_PLAY_SCREEN_DIR = new File("/sdcard/Pictures");

    static final File HTC_EVO_3D_12HT_DIR = new File("/mnt/sdcard/dcim");

    static final File HTC_J_13HT_DIR = new File("/mnt/sdcard/Pictures/Screenshots");

    static final File OPTIMUS_X_DIR = new File("/mnt/sdcard/撮影した画像");

    static final File OPTIMUS_VU_L_06D_DIR = new File("/mnt/sdcard/Captured Images");

    static final File OPTIMUS_VU_L_06D_DIR2 = new File("/mnt/sdcard/Android/data/com.lge.Notebook/files/Note_3");

    static final File OPTIMUS_VU_L_06D_DIR3 = new File("/mnt/sdcard/OneTouch Memo");

    static final File SHT21_DIR = new File("/mnt/sdcard/KAKU-Notebook/screenshot/");

    static final File PANTONE_200SH_DIR1 = new File("/mnt/sdcard/CopyAnywhere");

    static final File PANTONE_200SH_DIR2 = new File("/mnt/sdcard/DCIM/thumbnails");

    static final File PANTONE_200SH_DIR3 = new File("/mnt/sdcard/Pictures/ScreenMemo");

    static final File L_02E_DIR = new File("/sdcard/QMemo");

    static final File PANTONE_203SH_DIR = new File("/storage/sdcard0/external_sd/Pictures/ScreenMemo");

    static final File L_04E_DIR = new File("/storage/sdcard0/QMemo");

    static final File SH_04E_DIR = new File("/storage/sdcard0/Pictures/ScreenMemo");

    static final File P_03E_DIR = new File("/storage/emulated/0/Pictures/Screenshots");

    static final File L_05E_DIR = new File("/storage/emulated/0/QMemo");

    /**
     * Holds the same path as SOL22_DIR. The two are separate File objects, so comparing them needs
     * equals, not ==.
     */
    static final File P_03E2_DIR = new File("/sdcard/Pictures/Screenshots");

    static final File DTAB_DIR = new File("/storage/sdcard0/Pictures/ScreenShots");

    static final File SO_04E_DIR = new File("/com.sonyericsson.notes/snapshot");

    static final File SOL22_DIR = new File("/sdcard/Pictures/Screenshots");

    static final File SH305_DIR1 = new File("/storage/sdcard0/Pictures/clip_now");

    static final File SH305_DIR2 = new File("/storage/emulated/0/Pictures/clip_now");

    static final File SH305_DIR3 = new File("/sdcard/Pictures/clip_now");

    static final File SH305_DIR4 = new File("/mnt/sdcard/Pictures/clip_now");

    static final File SOL25_DIR1 = new File("/storage/sdcard0/Pictures/Clipper");

    static final File SOL25_DIR2 = new File("/storage/emulated/0/Pictures/Clipper");

    static final File SOL25_DIR3 = new File("/sdcard/Pictures/Clipper");

    static final File SOL25_DIR4 = new File("/mnt/sdcard/Pictures/Clipper");

    /**
     * Holds the same path as SH305_DIR1; like the other duplicate paths here, it must be compared
     * with equals.
     */
    static final File CRYSTAL_X_402SH_DIR = new File("/storage/sdcard0/Pictures/clip_now");
    
    static final File SO_01G_DIR = new File("/storage/emulated/0/スケッチ");

    static final String ANDROID_PACKAGE_NAME = "android";

    static final String ANDROID_SETTING_PACKAGE_NAME = "com.android.settings";

    static final String GALAXY_NOTE3_SLIGHT = "com.sec.spen.flashannotate";

    static final String GALAXY_NOTE3_SBOOK = "com.sec.android.app.rakein";

    /**
     * Manufacturer words are lower-case. Since equals is case-sensitive, a value such as "Samsung"
     * matches only after lower-casing or through equalsIgnoreCase.
     */
    static final String SAMSUNG = "samsung";

    static final String GROUP_SKYPE = "com.skype.contacts.sync";

    static final String HUAWEI = "huawei";

    static final String KYOCERA = "kyocera";

    static final String SHARP = "sharp";

    static final String HTC = "htc";

    public static final int MALWARE_SEND_TIMEOUT = 45;

    public static final String MSG_GET_MALWARE_INFO = "マルウェアの情報をサーバーから取得しています...";

    public static final String MSG_SEND_INSTALL_INFO = "マルウェアの情報をサーバーに送信しています...";

    /**
     * Takes two %d arguments in order, so String.format with 3 and 10 ends the message with
     * "(3/10)".
     */
    public static final String MSG_SEND_INSTALL_INFO_ALL = "インストールされているアプリケーション情報をサーバーに送信しています...(%d/%d)";

    public static final String MSG_ADDRESS_CHECK = "アドレス帳をチェックしています...";

    /**
     * Loading about:blank shows an empty page.
     */
    public static final String CLEAR_WEBVIEW_URL = "about:blank";

    public static final int REQUESTCODE_DEVICE_ADMIN = 18;

    public static final int REQUESTCODE_SET_PASSWORD = 19;

    public static final int REQUESTCODE_ADDRESS_BOOK_CHECK = 20;

    public static final int REQUESTCODE_FLICK_INPUT = 21;

    public static final int REQUESTCODE_MAILER = 22;

    /**
     * Same value as C1PROXY_PORT above but a separate constant.
     */
    public static final int PROXY_PORT = 8080;

    /**
     * The DIALOG_ ids that follow are listed out of numeric order, from 9 down to 2 and then 11
     * upward, so check this whole block for a free number before adding one.
     */
    public static final int DIALOG_NETWORK_IS_NOT_CONNECTED = 9;

    public static final int DIALOG_CONNECTION_TIMEOUT = 7;

    public static final int DIALOG_SOCKET_TIMEOUT = 8;

    public static final int DIALOG_STATUS_NOT_FOUND = 6;

    public static final int DIALOG_NOTFOUND_VIEWER = 4;

    public static final int DIALOG_NO_VIEWER = 3;

    public static final int DIALOG_INVALID_URL = 2;

    public static final int DIALOG_INVALID_USER = 11;

    public static final int DIALOG_INVALID_PASS = 12;

    public static final int DIALOG_MORE_SETTINGS = 13;

    public static final int DIALOG_NOTFOUND_WHITE_LIST = 14;

    public static final int DIALOG_CONNECT_HOMEPAGE_ERROR = 15;

    public static final int DIALOG_CONNECT_HOMEPAGE_ERROR_ALTERNATIVE = 16;

    public static final int DIALOG_CONNECT_WHITELIST_ERROR = 17;

    public static final int DIALOG_CONNECT_WHITELIST_ERROR_ALTERNATIVE = 18;

    public static final int DIALOG_EMPTY_URL = 19;

    public static final int DIALOG_LOAD_EXCEPT_WHITELIST_URL = 20;

    public static final int DIALOG_APP_BLACKLIST = 21;

    public static final int DIALOG_USB_CONNECTED = 22;

    public static final int DIALOG_USB_DEBUG = 23;

    public static final int DIALOG_FAILED_TO_LOADED_WHITELIST = 24;

    public static final int DIALOG_NOW_LOADING_WHITELIST = 25;

    public static final int DIALOG_WHITELIST_ADDRESS_BOOK_SETTING_ERROR = 26;

    public static final int DIALOG_WHITELIST_ADDRESS_BOOK_ERROR = 27;

    public static final int DIALOG_WHITELIST_ADDRESS_BOOK_ERROR0 = 28;

    public static final int DIALOG_WHITELIST_ADDRESS_BOOK_NAME_LENGTH_ERROR = 29;

    public static final int DIALOG_WHITELIST_NOT_ALLOWED_VERSION_ERROR = 30;

    public static final int DIALOG_WHITELIST_PASSWORD_ERROR = 31;

    public static final int DIALOG_DISABLE_ADMIN = 32;

    public static final int DIALOG_WHITELIST_BLACK_APPLICATION_RUNNING = 33;

    /**
     * SESSION_TIMEOUT_ERROR is 39 and SESSION_KEEP_SETTING_ERROR is 38; they are declared in
     * reverse of their numeric order.
     */
    public static final int SESSION_TIMEOUT_ERROR = 39;

    public static final int SESSION_KEEP_SETTING_ERROR = 38;

    public static final int PASSWORD_QUOLITY_SETTING_INVALID = 34;

    public static final int PASSWORD_LENGTH_SETTING_INVALID = 35;

    public static final int DIALOG_RESTART = 41;

    public static final int DIALOG_RESTART_ACTIVATION = 44;
}
