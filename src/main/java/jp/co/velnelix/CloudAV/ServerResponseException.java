/*
 * Checked exception for an unexpected server status.
 */
package jp.co.velnelix.CloudAV;

/**
 * Cloud AVサーバが期待しないステータスを返した場合の例外です。
 */
public class ServerResponseException extends Exception {

	/**
	 * コンストラクタ
	 * @param statusCode HTTPステータスコード
	 * @param statusLine HTTPステータス行
	 */
	public ServerResponseException(int statusCode, String statusLine) {
		// Only statusLine becomes the message; statusCode is not stored.
		super(statusLine);
	}
}
