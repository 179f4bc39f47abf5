/*
 * Wraps the server's REST API. Each operation builds an HttpGet, HttpPost or HttpPut on a path
 * resolved against baseUri, adds a Basic Authorization header from the credentials given to
 * setCredentials, and sends it through execute. execute retries on IOException and returns the
 * ApiResponse built by the ResponseHandler. Each operation then maps the status code to a value,
 * to null, or to a ServerResponseException. fetchInstallLogs stores the raw body and the server's
 * Date header in fields that getInstallLogBody and getServerDate return later. registerAccount is
 * the only request sent without the Authorization header.
 */
package jp.co.velnelix.CloudAV;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.velnelix.CloudAV.CloudData.ApkInfo;
import jp.co.velnelix.CloudAV.CloudData.Description;
import jp.co.velnelix.CloudAV.CloudData.InstallInfo;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * APK情報の取得、DNAデータのアップロード、インストールログの取得・アップロード、アカウント登録、脅威説明の取得を行います。
 */
final class CloudApi {
	/**
	 * CloudAV APIにアクセスするためのユーザ名です
	 */
	private String username;

	/**
	 * CloudAV APIにアクセスするためのパスワードです
	 */
	private String password;

	/**
	 * HTTPリクエストの最大試行回数です
	 */
	private static int maxRetries = 2;

	/**
	 * /install_logs.jsonのレスポンスボディです
	 */
	private String installLogBody = new String();

	/**
	 * /install_logs.jsonのレスポンスのDateヘッダの値です
	 */
	private Date serverDate;

	/**
	 * APIの基底URIです
	 */
	private URI baseUri;

	/**
	 * コンストラクタ
	 * @param baseUri APIの基底URI
	 */
	CloudApi(URI baseUri) {
		// Credentials are not set here. Any request that calls addAuthHeader needs setCredentials
		// first; otherwise the string concatenation there produces the text null for both the user
		// name and the password.
		this.baseUri = baseUri;
	}

	/**
	 * レスポンスボディを文字列として読み込みます。
	 *
	 * @param response HTTPレスポンス
	 * @return レスポンスボディの文字列
	 * @throws IOException
	 */
	static String readBody(HttpResponse response) throws IOException {
		// Decodes with the platform default charset and appends "\n" after every line, including
		// the last one, so "a\r\nb" becomes "a\nb\n". The stream is closed in finally even when
		// readLine throws, and an error while closing is ignored.
		InputStream in = response.getEntity().getContent();
		String line = "";

		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();

		try {
			while ((line = r.readLine()) != null) {
				sb.append(line + "\n");
			}
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return sb.toString();
	}

	/**
	 * HTTPリクエストを実行します。失敗した場合は最大試行回数まで繰り返します。
	 *
	 * @param request HTTPリクエスト
	 * @return レスポンス
	 * @throws ClientProtocolException
	 * @throws IOException すべての試行が失敗した場合、最後の例外
	 */
	private ApiResponse execute(HttpUriRequest request)
			throws ClientProtocolException, IOException {

		// Both headers are added before the loop. The same request object is reused on every
		// attempt, so they are attached once and not once per retry.
		request.addHeader("X-CloudAV-API-Version", String.valueOf(1));
		request.addHeader("X-CloudAV-SDK-Version", AVEngine.AVSDK_VERSION);

		IOException exception = null;
		ApiResponse response = null;

		// With maxRetries at 2 there are at most two attempts. For example, if the first attempt
		// times out and the second succeeds, the response is returned. If both fail, the second
		// exception is thrown. A non-2xx status is not a failure here; it is returned for the
		// caller to check.
		for (int i=0; i < maxRetries; i++) {
			// The client comes from the singleton holder on each attempt. HttpClientHolder.init
			// must have run already, because getHttpClient returns null before that.
			DefaultHttpClient httpClient = HttpClientHolder.getInstance().getHttpClient();
			try {
				Log.v("CloudAPI", "request: " + request.getRequestLine());
				response = httpClient.execute(request, new ResponseHandler(this));
				Log.v("CloudAPI", "response: " + response.statusLine);
				// Clears the error left by an earlier failed attempt, so a later success is not
				// thrown away by the check after the loop.
				exception = null;
				break;
			} catch(SocketTimeoutException e) {
				exception = e;
				Log.w("CloudAPI", String.format("[%d] http request failed: [%s] %s",
						i, exception.getClass().toString(), e.getMessage()));
			} catch(IOException e) {
				exception = e;
				Log.e("CloudAPI", String.format("[%d] http request failed: [%s] %s",
						i, exception.getClass().toString(), e.getMessage()));
				Log.e("CloudAPI", Log.getStackTraceString(exception));
			}
		}

		if (exception != null) throw exception;

		return response;
	}

	/**
	 * ベーシック認証のAuthorizationヘッダを設定します。
	 *
	 * @param request ヘッダを設定するリクエスト
	 */
	private void addAuthHeader(AbstractHttpMessage request) {
		// ベーシック認証
		String userpass = username + ":" + password;
		// Encodes "user:password" with the default charset. For example, "u" and "p" give "u:p",
		// which becomes "Basic dTpw". setHeader replaces any Authorization header already on the
		// request.
		request.setHeader("Authorization", "Basic " + new String(Base64.encodeBase64(userpass.getBytes())));
	}

	/**
	 * Cloud AV サーバからのレスポンスをパースして、 {@link InstallInfo} の配列を生成します。
	 *
	 * @param response Cloud AVサーバからのレスポンス
	 * @return {@link InstallInfo}の配列
	 */
	public static InstallInfoArray parseInstallInfos(String response) {
		// An empty string returns an empty array without parsing. A JSON error is logged, and the
		// array keeps the elements added before the error; if the third element is malformed, two
		// entries are returned.
		InstallInfoArray installInfos = new InstallInfoArray();

		try {
			if (response.length() > 0) {
				JSONArray installInfoArray = new JSONArray(response);

				for (int i=0; i < installInfoArray.length(); i++) {
					InstallInfo installInfo = new InstallInfo(installInfoArray.getJSONObject(i));
					installInfos.add(installInfo);
				}
			}
		} catch(JSONException e) {
			Log.e("CloudAPI", Log.getStackTraceString(e));
		}

		return installInfos;
	}

	/**
	 * Cloud AVサーバから取得したインストールログを返します。
	 *
	 * @return Cloud AVサーバから取得したインストールログのレスポンスボディ
	 */
	final String getInstallLogBody() {
		// Returns the body of the last fetchInstallLogs call that got a 200, or an empty string
		// before any such call.
		return installLogBody;
	}

	/**
	 * APKIDに対するAPK情報をサーバから取得します。
	 *
	 * @param apkId APKのID
	 * @return APK情報。APKIDに対する情報が存在しない場合はnullを返します。
	 * @throws ServerResponseException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	final ApkInfo getApkInfo(String apkId)
			throws ServerResponseException, ClientProtocolException, IOException {
		Log.d("CloudAPI", "enter getApkData()");

		// The "./" path resolves against the last directory of baseUri. A base path "/api/" gives
		// "/api/apks/abc.json", but "/api" without the slash gives "/apks/abc.json".
		HttpGet request = new HttpGet(baseUri.resolve(String.format("./apks/%s.json", apkId)));
		addAuthHeader(request);
		ApiResponse response = execute(request);

		// A JSON error in a 200 body also leads to null, so callers cannot tell an unparseable
		// body from a 404.
		if (response.statusCode == HttpStatus.SC_OK) {
			ApkInfo apkInfo = null;
			try {
				Log.v("CloudAPI", response.body);
				JSONObject json = new JSONObject(response.body);
				apkInfo = new ApkInfo(json);
			} catch(JSONException e) {
				Log.e("CloudAPI", Log.getStackTraceString(e));
			}
			return apkInfo;
		} else if (response.statusCode == HttpStatus.SC_NOT_FOUND) {
			return null;
		} else {
			throw new ServerResponseException(response.statusCode, response.statusLine);
		}
	}

	/**
	 * 引数で指定されたアプリ情報を付けて、インストールログ情報を取得します。
	 *
	 * @param appInfo クライアントアプリの情報
	 * @return インストールログ情報
	 * @throws ServerResponseException サーバー側のエラーから例外が発生した場合
	 * @throws ClientProtocolException HTTP側のエラーから例外が発生した場合
	 * @throws IOException IO的エラーから例外が発生した場合
	 */
	final InstallInfoArray fetchInstallLogs(AppInfo appInfo)
			throws ServerResponseException, ClientProtocolException, IOException {
		Log.d("CloudAPI", "enter getInstallLog()");

		HttpGet request = new HttpGet(baseUri.resolve("./install_logs.json"));
		addAuthHeader(request);

		request.addHeader("X-CloudAV-Client-Package-Name", appInfo.getPackageName());
		request.addHeader("X-CloudAV-Client-Version-Code", Integer.toString(appInfo.getVersionCode()));
		request.addHeader("X-CloudAV-Client-Version-Name", appInfo.getVersionName());
		request.addHeader("X-CloudAV-Client-Android-Version", appInfo.getAndroidVersion());

		ApiResponse response = execute(request);

		// A non-200 status throws before installLogBody and serverDate change, so those fields
		// keep the values from the previous successful fetch.
		if (response.statusCode != HttpStatus.SC_OK) {
			throw new ServerResponseException(response.statusCode, response.statusLine);
		}

		installLogBody = response.body;
		// CloudAVサーバにおける、インストールログ取得時の日時を保存
		try {
			// If the Date header is missing or DateUtils cannot parse it, the exception is caught
			// and the device clock is used instead. After a 200, serverDate is therefore never
			// left unset.
			serverDate = DateUtils.parseDate(response.date);
		} catch(Exception e) {
			Log.w("CloudAPI", "failed to parse date string: " + e.getMessage());
			serverDate = Calendar.getInstance().getTime();
		}
		// 文字列をInstallInfo構造体に変換
		return parseInstallInfos(installLogBody);
	}

	/**
	 * Stores the credentials without checking them. Every later authenticated request encodes
	 * whatever values are set at the time it is sent.
	 */
	final void setCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * DNAデータをアップロードします。
	 *
	 * @param apkId データを含むAPKのID
	 * @param dataName データの名前
	 * @param dnaTypeId DNAの種別ID
	 * @param data データ
	 * @throws MalformedRequestError
	 * @throws ServerResponseException サーバー側でエラーから例外が発生した場合
	 * @throws IOException IO的にエラーから例外が発生した場合
	 */
	final void uploadDnaData(String apkId, String dataName,
			int dnaTypeId, byte[] data)
			throws MalformedRequestError, ServerResponseException, IOException {
		Log.d("CloudAPI", "enter uploadDNAData()");

		// データのSHA1ハッシュをとって16進数に変換
		String dataHash = Sha1Util.sha1Hex(data);
		if (dataHash == null || dataHash == "") {
			throw new MalformedRequestError("digest is not found.");
		}

		// Multipart Form でデータをアップロード
		MultipartEntity postData = new MultipartEntity();
		try {
			Log.d("CloudAPI", String.format("data name: %s", dataName));
			// The multipart body carries only metadata: the name, the type id, the SHA-1 hex
			// digest, the fixed hash type 1 and the byte length. For 3 bytes of data, dna[size] is
			// "3" and dna[datahash] is 40 hex characters. The data bytes themselves are not added
			// as a part.
			Log.d("CloudAPI", String.format("data size: %d bytes", data.length));
			postData.addPart("dna[name]", new StringBody(dataName));
			postData.addPart("dna[dna_type_id]", new StringBody(String.valueOf(dnaTypeId)));
			postData.addPart("dna[datahash]", new StringBody(dataHash));
			postData.addPart("dna[hash_type_id]", new StringBody(String.valueOf(1)));
			postData.addPart("dna[size]", new StringBody(String.valueOf(data.length)));
		} catch(UnsupportedEncodingException e) {
			throw new MalformedRequestError(e.getMessage());
		}

		HttpPost request = new HttpPost(baseUri.resolve((String.format("./apks/%s/dnas.json", apkId))));
		addAuthHeader(request);
		request.setEntity(postData);
		ApiResponse response = execute(request);

		// Only 201 counts as success for this upload.
		if (response.statusCode != HttpStatus.SC_CREATED) {
			throw new ServerResponseException(response.statusCode, response.statusLine);
		}
	}

	/**
	 * uploadApkInfo - cloudAVサーバにapkファイル情報を送信します。
	 *
	 * @param apkPath APKのパスとして送信する値
	 * @param packageName アプリのパッケージ名
	 * @param appName アプリのアプリ名
	 * @param versionCode アプリのバージョンコード
	 * @param versionName アプリのバージョン名
	 * @param apkHash アプリのハッシュ値
	 * @return なし
	 */
	final void uploadApkInfo(String apkPath, String packageName, String appName, String versionCode, String versionName, String apkHash)
			throws ServerResponseException, MalformedRequestError, ClientProtocolException, IOException {
		Log.d("CloudAPI", "enter uploadApkInfo()");

		List <NameValuePair> params = new ArrayList <NameValuePair>();
		// apkPath is sent twice, as apk[path] and as apk_path.
		params.add(new BasicNameValuePair("apk[apkhash]",	   apkHash));
		params.add(new BasicNameValuePair("apk[package]",	   packageName));
		params.add(new BasicNameValuePair("apk[name]",		   appName));
		params.add(new BasicNameValuePair("apk[path]",		   apkPath));
		params.add(new BasicNameValuePair("apk[version_code]", versionCode));
		params.add(new BasicNameValuePair("apk[version_name]", versionName));
		params.add(new BasicNameValuePair("apk_path",		   apkPath));

		HttpPost request = new HttpPost(baseUri.resolve("./apks"));
		addAuthHeader(request);
		try {
			// This form is encoded as UTF-8. registerAccount and uploadInstallLog use the default
			// charset of UrlEncodedFormEntity instead.
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch(UnsupportedEncodingException e) {
			throw new MalformedRequestError(e.getMessage());
		}
		ApiResponse response = execute(request);

		// Both 201 and 200 are accepted as success here.
		if (response.statusCode != HttpStatus.SC_CREATED &&
				response.statusCode != HttpStatus.SC_OK) {
			throw new ServerResponseException(response.statusCode, response.statusLine);
		}
	}

	/**
	 * 新しいアカウントを登録します。
	 *
	 * @param serial 端末IDを指定します。
	 * @param password CloudAVパスワードを指定します。
	 * @param appInfo クライアントアプリの情報を指定します。
	 *
	 * @return なし
	 */
	final void registerAccount(String serial, String password, AppInfo appInfo)
			throws ServerResponseException, MalformedRequestError, ClientProtocolException, IOException {
		Log.d("CloudAPI", "enter registerAccount()");

		List <NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("device[device_id]", serial));
		params.add(new BasicNameValuePair("device[password]", password));
		params.add(new BasicNameValuePair("device[password_confirmation]", password));
		// The password is sent twice, as password and as confirmation. The checksum comes from
		// Checksum.calculate over the serial and the password and is sent as a decimal long.
		params.add(new BasicNameValuePair("checksum", Long.toString(Checksum.calculate(serial, password))));
		params.add(new BasicNameValuePair("device[package_name]", appInfo.getPackageName()));
		params.add(new BasicNameValuePair("device[version_code]", Integer.toString(appInfo.getVersionCode())));
		params.add(new BasicNameValuePair("device[version_name]", appInfo.getVersionName()));
		params.add(new BasicNameValuePair("device[android_version]", appInfo.getAndroidVersion()));

		// No Authorization header is added, so this call does not depend on setCredentials. Only
		// 201 is accepted.
		HttpPost request = new HttpPost(baseUri.resolve("./devices.json"));
		try {
			request.setEntity(new UrlEncodedFormEntity(params));
		} catch (UnsupportedEncodingException e) {
			throw new MalformedRequestError(e.getMessage());
		}
		ApiResponse response = execute(request);

		if (response.statusCode != HttpStatus.SC_CREATED) {
			throw new ServerResponseException(response.statusCode, response.statusLine);
		}
	}

	/**
	 * インストールログを作成、またはインストール状態が変わった場合は更新します。
	 * @param apkId install.apkId
	 * @param installed install.installed
	 * @param installInfoTable 取得済みのインストールログ。nullの場合はサーバを検索します。
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws MalformedRequestError
	 * @throws ServerResponseException
	 */
	final void uploadInstallLog(String apkId, boolean installed, HashMap <String, InstallInfo> installInfoTable)
			throws ClientProtocolException, MalformedRequestError, ServerResponseException, IOException {
		// Decides between three outcomes. If no log exists, a POST creates one. If a log exists
		// with a different installed state, a PUT updates it by id. If a log exists with the same
		// state, no request is sent. For example, a table entry for "a" with installed true,
		// called with installed false, leads to a PUT with installed=0.
		Log.d("CloudAPI", "enter uploadInstallLog()");
		boolean installLogFound = false;
		boolean installLogInstalled = false;
		// -1 is only a placeholder. The PUT path runs only after a log was found, and finding one
		// always sets a real id.
		int installLogId = -1;

		if (installInfoTable == null) {
			try {
				Log.d("CloudAPI", "enter findInstalllog()");
				// APK ID に対しIDを持つインストールログを検索
				// HTTP リクエストを作成
				String query = String.format("./install_logs/search.json?apk_id=%s", apkId);
				HttpGet request = new HttpGet(baseUri.resolve(query));
				addAuthHeader(request);
				ApiResponse response = execute(request);
				if (response.statusCode == HttpStatus.SC_OK) {
					// A body that is not a JSON object, or that lacks "id" or "installed", throws
					// a JSONException. That is rethrown as IOException, after execute has already
					// finished its retries.
					JSONObject jobject = new JSONObject(response.body);
					installLogFound = true;
					installLogId = jobject.getInt("id");
					installLogInstalled = jobject.getBoolean("installed");
				} else if (response.statusCode != HttpStatus.SC_NOT_FOUND) {
					// Only 404 (no log yet) leaves installLogFound false, so a new log is created by
					// POST. Any other failed lookup (status, network or JSON) is thrown.
					throw new ServerResponseException(response.statusCode, response.statusLine);
				}
			} catch (JSONException e) {
				Log.e("CloudAPI", "failed to create entity body: " + e.getMessage());
				throw new IOException(e);
			}
		} else {
			// A lookup in the table sends no request. An apkId missing from the table is treated
			// as having no log, so a POST follows even if the server already holds one.
			if (installInfoTable.containsKey(apkId)) {
				InstallInfo installInfo = installInfoTable.get(apkId);
				installLogId         = installInfo.id;
				installLogInstalled  = installInfo.installed;
				installLogFound      = true;
			}
		}

		if (!installLogFound) {
			Log.d("CloudAPI", "enter createInstallLog()");
			List <NameValuePair> params = new ArrayList <NameValuePair>();
			params.add(new BasicNameValuePair("install_log[apk_id]",	   apkId));
			// The boolean is sent as "1" or "0".
			params.add(new BasicNameValuePair("install_log[installed]", String.valueOf(installed ? 1: 0)));

			HttpPost request = new HttpPost(baseUri.resolve("./install_logs.json"));
			addAuthHeader(request);
			try {
				request.setEntity(new UrlEncodedFormEntity(params));
			} catch (UnsupportedEncodingException e) {
				throw new MalformedRequestError(e.getMessage());
			}
			ApiResponse response = execute(request);
			if (response.statusCode != HttpStatus.SC_CREATED) {
				throw new ServerResponseException(response.statusCode, response.statusLine);
			}

		} else if (installLogInstalled != installed) {
			Log.d("CloudAPI", "enter updateInstallLog()");

			List <NameValuePair> params = new ArrayList <NameValuePair>();
			params.add(new BasicNameValuePair("install_log[installed]", String.valueOf(installed ? 1: 0)));

			// The found id is formatted into the path, for example 42 gives
			// "./install_logs/42.json".
			HttpPut request = new HttpPut(baseUri.resolve(String.format("./install_logs/%d.json", installLogId)));
			addAuthHeader(request);
			try {
				request.setEntity(new UrlEncodedFormEntity(params));
			} catch (UnsupportedEncodingException e) {
				throw new MalformedRequestError(e.getMessage());
			}
			ApiResponse response = execute(request);
			// Both 201 and 200 are accepted for the update.
			if (response.statusCode != HttpStatus.SC_CREATED &&
					response.statusCode != HttpStatus.SC_OK) {
				throw new ServerResponseException(response.statusCode, response.statusLine);
			}
		}
	}

	/**
	 * Returns null until the first fetchInstallLogs call that gets a 200.
	 */
	final Date getServerDate() {
		return serverDate;
	}

	final Description getThreatDescription(String name, String lang)
			throws ClientProtocolException, IOException, ServerResponseException {
		Log.d("CloudAPI", "enter getThreatDescription()");

		// name and lang are placed into the query without escaping. URI.resolve(String) throws
		// IllegalArgumentException for text that is not a legal URI, such as a space. The same
		// holds for apkId in the other paths.
		String requestUrl = String.format("./descriptions/search.json?name=%s&lang=%s", name, lang);
		HttpGet request = new HttpGet(baseUri.resolve(requestUrl));
		addAuthHeader(request);
		ApiResponse response = execute(request);

		if (response.statusCode == HttpStatus.SC_OK) {
			Description description = null;
			try {
				JSONObject jobject = new JSONObject(response.body);
				description = new Description(jobject);
				// A description marked disabled is returned as null, just like a 404 or a JSON
				// error.
				if (description.disabled) {
					description = null;
				}
			} catch(JSONException e) {
				Log.e("CloudAPI", Log.getStackTraceString(e));
			}
			return description;
		} else if (response.statusCode == HttpStatus.SC_NOT_FOUND) {
			return null;
		} else {
			throw new ServerResponseException(response.statusCode, response.statusLine);
		}
	}
}
