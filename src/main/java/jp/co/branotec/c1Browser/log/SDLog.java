package jp.co.branotec.c1Browser.log;

/**
 * SDカードへのログ出力設定
 */
public class SDLog {

    /**
     * SDカードログ出力（デバッグ画面で切り替える。synchronizedで使うためnullにしない）
     */
    public static Boolean enable = Boolean.FALSE;
}
