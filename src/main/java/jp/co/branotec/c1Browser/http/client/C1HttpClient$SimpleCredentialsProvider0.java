package jp.co.branotec.c1Browser.http.client;

/**
 * アプリ全体で共有する定数
 */
public class C1HttpClient$SimpleCredentialsProvider0 {

	public static final int HTTP_PORT = 80;
	public static final int HTTPS_PORT = 443;
	public static final int HTTP_OK = 200;
	public static final int HTTP_CREATED = 201;
	public static final int HTTP_NOT_FOUND = 404;
	public static final int PACKAGE_INFO_FLAGS = 0;

	/** View.GONE */
	public static final int A = 8;
	/** 期待するHTTPステータス */
	public static final int B = 200;
	/** IVの数・リトライ上限・スレッド優先度 */
	public static final int C = 10;
	/** AES鍵長 */
	public static final int E = 128;
	/** HONEYCOMB_MR2 / Calendar.SECOND */
	public static final int F = 13;
	/** 16進数 */
	public static final int H = 16;
	/** KeyEvent.KEYCODE_BACK */
	public static final int I = 4;
	/** KeyEvent.KEYCODE_SEARCH */
	public static final int J = 84;
	/** ビューアー起動のリクエストコード */
	public static final int K = 12;
	/** グレーの階調 */
	public static final int L = 136;
	/** HONEYCOMB */
	public static final int M = 11;
	public static final int N = 20;
	/** Gravity.CENTER */
	public static final int O = 17;
	/** パーミッション要求のリクエストコード */
	public static final int P = 1;
	/** ICE_CREAM_SANDWICH_MR1 */
	public static final int Q = 15;
	/** FLAG_SECURE・バッファサイズ */
	public static final int R = 8192;
	/** JELLY_BEAN_MR2 */
	public static final int S = 18;
	public static final int W = 443;
	public static final int X = 500;
	public static final int Z = 1024;
	public static final int h = 400;
	/** KITKAT_WATCH */
	public static final int n = 20;
	/** M */
	public static final int o = 23;
	/** ワイルドカード */
	public static final char p = '*';
	/** 不透明 */
	public static final int s = 255;

	public static void a() {
	}
}
