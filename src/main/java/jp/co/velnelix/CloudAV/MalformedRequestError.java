/*
 * Checked exception, carrying only a message, for a request that could not be built.
 */
package jp.co.velnelix.CloudAV;

/**
 * リクエストを作成できなかった場合の例外です。
 */
public class MalformedRequestError extends Exception {

	/**
	 * コンストラクタ
	 * @param msg メッセージ
	 */
	public MalformedRequestError(String msg) {
		super(msg);
	}
}
