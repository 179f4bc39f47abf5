package jp.co.branotec.c1Browser.http.client;

/**
 * ブラウザ画面の定数
 */
public class C1HttpClientConstants {

	public static final String URL_CUT_CHAR = "/";
	public static final int TITLE_HEIGHT = 80;
	public static final int GRAVITY_CENTER = 17;
	public static final int PACKAGE_INFO_FLAGS = 0;
	public static final int PROGRESS_MAX = 100;
	/** KeyEvent.KEYCODE_BACK */
	public static final int KEY_CODE_FIRST = 4;
	/** KeyEvent.KEYCODE_SEARCH */
	public static final int KEY_CODE_SECOND = 84;
	public static final int USB_DEBUG_DIALOG = 23;
	public static final int NETWORK_ERROR_DIALOG = 9;

	public static void init() {
	}
}
