package jp.co.branotec.c1Browser;

/**
 * 設定値の定数
 *
 */
public interface Settings {

	/** URLの識別パターン */
	public static final String CHECK_URL_PATTERN = "c1";

	/** エラーダイアログ表示回数 */
	public static final int DISP_WARNING_ERROR_COUNT = 2;
}
