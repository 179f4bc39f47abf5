package jp.co.velnelix.CloudAV;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * CloudApiのexecuteから使用されるクラスです。ステータス、Dateヘッダ、レスポンスボディの文字列を保持します。
 */
final class ApiResponse {
	private CloudApi owner;

	public int statusCode;
	public String statusLine;
	/** レスポンスボディの文字列です */
	public String body;
	public String date;

	ApiResponse(CloudApi owner, HttpResponse response) throws IOException {
		this.owner = owner;

		this.statusCode = response.getStatusLine().getStatusCode();
		this.statusLine = response.getStatusLine().toString();
		// If the Date header repeats, the last value is used; date is null when there is none.
		Header header = response.getLastHeader("Date");
		this.date = (header != null ? header.getValue() : null);
		// The body is read in full here. A read error is thrown, so that execute tries again.
		this.body = CloudApi.readBody(response);
	}
}
