/*
 * Client-side entry point to a cloud scanning service, built on a CloudApi for one server plus the
 * app's Context and PackageManager. collectApkInfo registers an APK by its hash and uploads its
 * AndroidManifest.xml, classes.dex, MANIFEST.MF, .RSA, X509 and ELF entries, skipping those the
 * cloud already lists; lookupApk runs that and then reads the threat list back. Install logs are
 * fetched from the server, cached in the private SharedPreferences file "Cloud_Storage" and
 * searched by package name or by hash. Credentials go to the CloudApi, and proxy settings go to
 * the HttpClientHolder instance that the constructor initializes.
 */
package jp.co.velnelix.CloudAV;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.velnelix.CloudAV.CloudData.ApkInfo;
import jp.co.velnelix.CloudAV.CloudData.DNAInfo;
import jp.co.velnelix.CloudAV.CloudData.DNATypes;
import jp.co.velnelix.CloudAV.CloudData.Description;
import jp.co.velnelix.CloudAV.CloudData.InstallInfo;
import jp.co.velnelix.CloudAV.CloudData.ThreatInfo;

import org.apache.http.client.ClientProtocolException;

/**
 * C1 Cloud Antivirus SDKのメインクラス
 * C1ライブラリは、基本的にこのクラスのインスタンスを介して操作を行う。
 */
public class AVEngine {
	/** SDKバージョン*/
	public static final String AVSDK_VERSION = "1.1.5";

	/**
	 * Created once in the constructor and used for every server call; setAccountInfo passes the
	 * credentials to it.
	 */
	private CloudApi cloudClient = null;
	private PackageManager packageManager = null;
	private Context context = null;

	/**
	 * コンストラクタ
	 */
	public AVEngine(URI apiServer, Context context, KeyStore keyStore) {
		cloudClient = new CloudApi(apiServer);
		packageManager = context.getPackageManager();
		this.context = context;
		// Sets up the HttpClientHolder instance with the given KeyStore; setProxySetting later
		// changes the proxy on the same getInstance() result.
		HttpClientHolder.getInstance().init(keyStore);
	}

	/**
	 * 指定したDNA情報をクラウド側にアップロードする
	 * @param apk 対象のapkインスタンス
	 * @param dna_name ファイル名
	 * @param dna_type DNAの種類
	 * @param dna_value 生データ
	 * @return アップロードした場合true
	 */
	private boolean uploadIfNotInCloud(Apk apk, String dna_name, int dna_type, byte[] dna_value, ArrayList<DNAInfo> dna_infos) {
		
		// クラウド側に登録されているか確認
		boolean contains = false;
		
		// A null list, as passed when the APK was just registered, means nothing is in the cloud
		// yet, so every entry is uploaded.
		if (dna_infos != null) {
			for (DNAInfo dnaInfo : dna_infos) {
				// Matching is by DNA type and name, so the x509 and ELF loops, which can pass
				// several files of one type, skip only the files the cloud already lists.
				if (dnaInfo.dna_type == dna_type && dna_name.equals(dnaInfo.name)) {
					contains = true;
					break;
				}
			}
		}
		
		// An entry already present counts as not uploaded, so callers get false both here and when
		// the upload fails.
		if (contains) {
			Log.i("AVEngine", String.format("[%s] alreay exists in cloud.", dna_name));
			return false;
		}
		
		// NOTE: アップロードした場合、trueを戻す
		boolean uploadRet = false;
		// Any exception from the upload is logged and turned into false rather than thrown, so one
		// failed entry does not stop collectApkInfo from trying the rest.
		try {
			cloudClient.uploadDnaData(apk.getHash(), dna_name, dna_type, dna_value);
			uploadRet = true;
		} catch (Exception e) {
			Log.e("AVEngine", Log.getStackTraceString(e));
			uploadRet = false;
		}
		Log.i("AVEngine", String.format((uploadRet) ? "%s is uploaded." : "failed to upload %s", dna_name));
		return uploadRet;
	}
	
	/**
	 * APKファイルの情報をCloudに送信する。
	 */
	public void collectApkInfo(Apk apk) throws PackageManager.NameNotFoundException, IOException, ServerResponseException, MalformedRequestError {
		Log.d("AVEngine", "enter collectApkInfo()");
		// NOTE: 1.送信するべき情報を集める。
		
		String packageName = apk.getPackageName();
		// getPackageInfo throws NameNotFoundException if the package is not installed, which
		// aborts the collection before any upload; it is queried once per field here.
		String filePath = this.packageManager.getPackageInfo(packageName, 0).applicationInfo.publicSourceDir;
		String appName = this.packageManager.getPackageInfo(packageName, 0).applicationInfo.loadLabel(this.packageManager).toString();
		String versionCode = String.valueOf(this.packageManager.getPackageInfo(packageName, 0).versionCode);
		String versionName = this.packageManager.getPackageInfo(packageName, 0).versionName;
		String hash = apk.getHash();
		
		// A non-null ApkInfo means the hash is already registered; its dnas list then tells
		// uploadIfNotInCloud which entries to skip.
		ApkInfo apkInfo = cloudClient.getApkInfo(hash);
		ArrayList<DNAInfo> dnainfos = null;
		
		if (apkInfo != null) {
			Log.i("AVEngine", String.format("%s already exists in cloud.", packageName));
			dnainfos = apkInfo.dnas;
		} else {
			// The APK record is sent before any DNA upload, and each of those uploads carries the
			// same hash.
			cloudClient.uploadApkInfo(filePath, packageName, appName, versionCode, versionName, hash);
			// NOTE: ここはapkInfoはnullなのでdnainfosをnullでセットしてよい
			dnainfos = null;
		}
		
		
		ArrayList<String> uploadedList = new ArrayList<String>();
    	
		// Android Manifest
		if (apk.contains("AndroidManifest.xml")) {
			if (uploadIfNotInCloud(apk, "AndroidManifest.xml", DNATypes.MANIFEST, apk.getEntry("AndroidManifest.xml"), dnainfos)) {
				uploadedList.add("AndroidMannifest.xml");
			}
		} else {
			Log.i("AVEngine", "AndroidManifest.xml is not contained in apk.");
		}
		
		// extract Class.dex
		if (apk.contains("classes.dex")) {
			if (uploadIfNotInCloud(apk, "classes.dex", DNATypes.DEX, apk.getEntry("classes.dex"), dnainfos)) {
				uploadedList.add("classes.xml");
			}
		} else {
			Log.i("AVEngine", "classes.dex is not contained in apk.");
		}
		
		// extract MANIFEST.MF
		if (apk.contains("META-INF/MANIFEST.MF")) {
			if (uploadIfNotInCloud(apk, "META-INF/MANIFEST.MF", DNATypes.DIGESTS, apk.getEntry("META-INF/MANIFEST.MF"), dnainfos)) {
				uploadedList.add("META-INF/MANIFEST.xml");
			}
		} else {
			Log.i("AVEngine", "META-INF/MANIFEST.MF is not contained in apk.");
		}
		
		// RSA folder
		String rsaFile = apk.findFileOneByName("META-INF/.*\\.RSA");
		
		// The pattern is handed to findFileOneByName, which gives one name or null; with no match
		// the CERT upload is skipped.
		if (rsaFile != null) {
			if (uploadIfNotInCloud(apk, rsaFile, DNATypes.CERT, apk.getEntry(rsaFile), dnainfos)) {
				uploadedList.add(rsaFile);
			}
		} else {
			Log.i("AVEngine", "META-INF/***.rsa is not contained in apk.");
		}
		
		// x509
		ArrayList<String> x509files = apk.findX509Files();
		
		for (String name : x509files) {
			Log.v("AVEngine", "x509 found: "+name);
			// Unlike the other entries, the uploaded bytes come from extractX509Data rather than
			// the raw entry, while the entry name is still what is matched against the cloud list.
			if (uploadIfNotInCloud(apk, name, DNATypes.X509, apk.extractX509Data(name), dnainfos)) {
				uploadedList.add(name);
			}
		}
		
		// ELF
		ArrayList<String> elfFiles = apk.findELFFiles();
		
		// Each ELF entry is checked and uploaded on its own, so a failed upload of one file does
		// not affect the others.
		for (String name : elfFiles) {
			Log.v("AVEngine", "ELF found: "+name);
			if (uploadIfNotInCloud(apk, name, DNATypes.ELF, apk.getEntry(name), dnainfos)) {
				uploadedList.add(name);
			}
		}
	}
	
	/**
	 * インストールログを元にpackage_nameに対応するapkhashを取得する
	 */
	public String getApkHashFromInstallLog(String packageName) throws ClientProtocolException, ServerResponseException, IOException {
		// NOTE: データを取得する
		InstallInfoArray installInfos = getInstallLog();
		
		// getInstallLog contacts the server and, on success, rewrites the local cache; the cached
		// copy is not consulted here.
		if (installInfos == null) {
			return null;
		}
		
		// NOTE: 同じパッケージ名が複数存在しても時間軸が新しいものが採用される
		String apkHash = null;
		Date updated = null;
		
		for (InstallInfo info : installInfos) {
			if (info.apk.package_name.equals(packageName)) {
				// NOTE: パッケージ名が同じ
				// 保持している時刻より新しければアップデートする
				if ((updated == null) || (updated.before(info.updated_at))) {
					updated = info.updated_at;
					apkHash = info.apk.apkhash;
				}
			}
		}
		return apkHash;
	}
	
	/**
	 * ローカルに保存されたインストールログを取得する。
	 */
	public InstallInfoArray getCacheInstallLog() {
		// Reads the JSON written by saveCacheInstallLog; before any save, the default "[]" (an
		// empty JSON array) is parsed instead.
		SharedPreferences storage = context.getSharedPreferences("Cloud_Storage",Context.MODE_PRIVATE);
		String json = storage.getString("CacheInstallLog", "[]");
		return CloudApi.parseInstallInfos(json);
	}
	
	public long getCacheInstallLogDate() {
		SharedPreferences storage = context.getSharedPreferences("Cloud_Storage",Context.MODE_PRIVATE);
		// Milliseconds of the server date stored with the last cached log, or 0 if nothing has
		// been cached yet.
		return storage.getLong("CacheDate", 0L);
	}
	
	public InstallInfoArray getInstallLog() throws ClientProtocolException, ServerResponseException, IOException {
		// NOTE: インストールログを受け取る。
		AppInfo app = new AppInfo(context);
		// The cache is written only if this fetch returns without throwing; a null result still
		// leads to a save.
		InstallInfoArray installInfos = cloudClient.fetchInstallLogs(app);
		
		// NOTE: 取得したインストールログをローカルキャッシュとして保存する。
		saveCacheInstallLog();
		
		return installInfos;
	}
	
	/**
	 * インストールログをハッシュで取得
	 */
	public HashMap<String, InstallInfo> getInstallLogAsHash() throws ClientProtocolException, ServerResponseException, IOException {
		InstallInfoArray installInfos = getInstallLog();
		if (installInfos != null) {
			HashMap<String, InstallInfo> ret = new HashMap<String, InstallInfo>(); 
			for (InstallInfo info : installInfos) {
				// Keyed by apkhash; if two entries share a hash, the later one in the log replaces
				// the earlier one.
				ret.put(info.apk.apkhash, info);
			}
			return ret;
		} else {
			// Null, not an empty map, when no log was returned.
			return null;
		}
	}
	
	/**
	 * 指定した脅威コード、apkhashの脅威説明文を取得する
	 */
	public String getThreatDescription(String apkhash, String threatCode) throws ClientProtocolException, IOException, ServerResponseException {
		final Description description = cloudClient.getThreatDescription(apkhash, threatCode);
		// Null when the server returns no description for this hash and code.
		if (description != null) {
			return description.description;
		}
		return null;
	}
	
	/**
	 * APKの状態をクラウドに問い合わせる
	 */
	public ArrayList<ThreatInfo> lookupApk(Apk apk) throws IOException, ServerResponseException {
		Log.d("AVEngine", "enter lookupApk()");
		// Collecting first uploads the APK's data if needed; a missing package or a malformed
		// request is ignored so the threat query still runs, while IO and server errors propagate.
		try {
			collectApkInfo(apk);
		} catch (PackageManager.NameNotFoundException e) {
			
		} catch (MalformedRequestError e) {
			
		}
		// Fetched again after collectApkInfo so that a record it just created is seen; an unknown
		// hash gives an empty list instead of null.
		final ApkInfo apkinfo = cloudClient.getApkInfo(apk.getHash());
		if (apkinfo != null) {
			return apkinfo.threat_infos;
		} else {
			return new ArrayList<ThreatInfo>();
		}
	}

	/**
	 * 新しいアカウント情報を作成する。
	 * @return アカウントとパスワード
	 */
	public Map<String, String> registerAccount() throws ClientProtocolException, ServerResponseException, MalformedRequestError, IOException {
		// Both the account name and the password are random UUID strings, generated locally and
		// sent together with the app's info.
		String uuid = UUID.randomUUID().toString();
		String password = UUID.randomUUID().toString();
		
		AppInfo info = new AppInfo(context);
		cloudClient.registerAccount(uuid, password, info);
		
		Map<String, String> ret = new HashMap<String, String>();
		ret.put("account", uuid);
		ret.put("password", password);
		
		// Keys are "account" and "password"; this method does not call setCredentials, so callers
		// pass the pair to setAccountInfo to use it.
		return ret;
	}
	
	public void saveCacheInstallLog() {
		// store json to sharedpref
		SharedPreferences storage = context.getSharedPreferences("Cloud_Storage",Context.MODE_PRIVATE);
		// The file and key names must match those read in getCacheInstallLog and
		// getCacheInstallLogDate; the body and server date are read from cloudClient, not passed
		// in.
		SharedPreferences.Editor editor = storage.edit();
		editor.putString("CacheInstallLog", cloudClient.getInstallLogBody());
		editor.putLong("CacheDate", cloudClient.getServerDate().getTime());
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
	
	/**
	 * アカウント情報を設定する。
	 */
	public void setAccountInfo(String account, String password) {
		cloudClient.setCredentials(account, password);
	}
	
	/**
	 * プロキシの設定を変更する。
	 * @param host プロキシホスト
	 * @param port プロキシポート番号
	 */
	public void setProxySetting(String host, int port) {
		HttpClientHolder.getInstance().setProxy(host,  port);
	}
	
	/**
	 * 引数に渡したApkのインストールログをアップロードする。
	 */
	public void uploadInstalledLog(Apk apk, boolean isAddLog) throws ClientProtocolException, MalformedRequestError, ServerResponseException, IOException {
		// Delegates with a null current-log map.
		uploadInstalledLog(apk, isAddLog, null);
	}
	/**
	 * 引数に渡したApkのインストールログをアップロードする。
	 */
	public void uploadInstalledLog(Apk apk, boolean isAddLog, HashMap<String, InstallInfo> currentInsLog) throws ClientProtocolException, MalformedRequestError, ServerResponseException, IOException {
		Log.i("AVEngine", "enter uploadInstalledLog()");
		// NOTE: 送信データを作ってCloudに送る
		String apkHash = apk.getHash();
		// Only the hash is taken from apk; the flag and the map go to CloudApi unchanged.
		cloudClient.uploadInstallLog(apkHash, isAddLog, currentInsLog);
	}
}
