/*
 * Adapter for Apache HttpClient's execute that hands each HttpResponse, together with the owning
 * CloudApi, to the ApiResponse constructor.
 */
package jp.co.velnelix.CloudAV;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * HTTPレスポンスから{@link ApiResponse}を作成するハンドラです。
 */
final class ResponseHandler implements org.apache.http.client.ResponseHandler<ApiResponse> {
	private CloudApi owner;

	ResponseHandler(CloudApi owner) {
		this.owner = owner;
	}

	public ApiResponse handleResponse(HttpResponse response) throws IOException {
		return new ApiResponse(owner, response);
	}
}
