/*
 * Handles WebView download requests. onDownloadStart checks that a viewer exists and that the
 * device is not on the deny list, escapes brackets in the URL path, and starts a worker thread
 * that fetches the file over HTTP into app-private storage. The worker and the UI thread share
 * mMimeType, mTotalLength, contentLength and mStopDownload. mProgressHandler polls mTotalLength
 * every 100 ms to drive the progress dialog, and failures reach it as DOWNLOAD_FAILED. After a
 * complete download, startActivityViewer runs on the UI thread and sends the file to PdfActivity
 * or to an installed viewer package, sometimes through a picker.
 */
package jp.co.branotec.c1Browser;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.android.net.WebAddress;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import jp.co.branotec.c1Browser.app.DocumentViewerManager;
import jp.co.branotec.c1Browser.app.MimeTypeManager;
import jp.co.branotec.c1Browser.app.OriginalApplication;
import jp.co.branotec.c1Browser.app.WhiteListManager;
import jp.co.branotec.c1Browser.http.client.C1HttpClient;
import jp.co.branotec.c1Browser.tools.StringUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * DownloadManager
 */
public class DownloadManager implements DownloadListener, Constants {

	/**
	 * ContentLength
	 */
	private long contentLength;

	/**
	 * 中断のフラグ
	 */
	private volatile boolean mStopDownload = false;

	/**
	 * Activity used to build dialogs, open the output file and launch viewers.
	 */
	private BizReisen mBrowser;

	/**
	 * OriginalApplication
	 */
	private OriginalApplication mApp;

	/**
	 * Handler
	 */
	private Handler mHandler = new Handler();

	/**
	 * Handler
	 */
	private Handler mProgressHandler;

	/**
	 * AlertDialog
	 */
	private AlertDialog mDownloadFailedDialog;

	/**
	 * ProgressDialog
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Progress already shown, in thousands of bytes. A value of 0 also tells the handler that the
	 * dialog has not been shown yet for this download.
	 */
	private int mProgress;

	/**
	 * Dialog maximum in thousands of bytes, taken from Content-Length divided by 1000.
	 */
	private int mMaxProgress;

	/**
	 * Set by onDownloadStart. When empty, the worker fills it from the response Content-Type, and
	 * it is later passed to the viewer.
	 */
	private String mMimeType;

	/**
	 * Size of both the stream buffer and each read chunk.
	 */
	private final int BUFFER_SIZE = 1024;

	/**
	 * Bytes written so far. It is volatile because the worker thread adds to it while the UI
	 * handler reads it.
	 */
	private volatile long mTotalLength;

	/**
	 * Private file name, possibly renamed by content type, that the viewer later opens.
	 */
	private String mDownloadFileName;

	private static final String TAG = "DownloadManager";

	/**
	 * Message code that makes the progress handler close the dialog and show the failure alert.
	 * Progress ticks use 0.
	 */
	private static final int DOWNLOAD_FAILED = -1;

	/**
	 * コンストラクタ
	 */
	public DownloadManager(BizReisen browser) {
		mBrowser = browser;
		mApp = (OriginalApplication) mBrowser.getApplication();
		// Built once and reused for every download.
		mProgressDialog = new ProgressDialog(mBrowser);
		mProgressDialog.setTitle(R.string.progress_dialog_title);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The back key cannot close the dialog, so stopping only goes through the cancel button.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton2(mBrowser.getText(R.string.progress_dialog_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The worker loop checks this flag on each chunk and stops writing. The
						// polling handler stops rescheduling once it sees the flag.
						mStopDownload = true;
						mProgressDialog.setProgress(0);
						mProgressDialog.dismiss();
					}
				}
		);

		// Runs on the UI thread. Each tick moves the bar to mTotalLength and reschedules itself
		// 100 ms later until the byte count reaches contentLength.
		mProgressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == DOWNLOAD_FAILED) {
					mProgressDialog.setProgress(0);
					mProgressDialog.dismiss();
					mDownloadFailedDialog.show();
				} else {
					if(mStopDownload) {
						// ダイアログ表示をクリアしておく
						mProgress = 0;
						mMaxProgress = 0;
						return;
					}
					// First tick of a download sets the maximum and shows the dialog.
					if(mProgress == 0) {
						mProgressDialog.setMax(mMaxProgress);
						mProgressDialog.show();
						Log.d(TAG, "show");
					}

					// When the server gives no length, contentLength is negative, so the first
					// tick goes to the else branch and closes the dialog at once.
					if(mTotalLength < contentLength) {
						Log.d(TAG, "mProgress=" + mProgress);
						// The bar moves by the difference in thousands of bytes. For example,
						// mTotalLength 25,600 gives 25, and if 12 was shown, the bar moves by 13.
						mProgressDialog.incrementProgressBy(((int) mTotalLength / 1000) - mProgress);
						mProgress = (int)mTotalLength / 1000;
						mProgressHandler.sendEmptyMessageDelayed(0, 100);
					} else {
						// Length reached: close the dialog and reset the counters for the next
						// download.
						mProgressDialog.setProgress(0);
						mProgressDialog.dismiss();
						Log.d(TAG, "dismiss");
						mProgress = 0;
						mMaxProgress = 0;
					}
				}
			}
		};

		// Shown only by the DOWNLOAD_FAILED message. Its OK button just closes it.
		mDownloadFailedDialog = new AlertDialog.Builder(mBrowser)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.download_error)
			.setMessage(R.string.downloadfailed)
			.setPositiveButton(
				R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
			.create();
	}

	/**
	 * パス名の「[」「]」をエンコードします。
	 *
	 * @param url String
	 * @return String
	 */
	private static String encodePath(String url) {
		// Replaces each '[' and ']' with '%' plus the character's lowercase hex code, so "/a[1]"
		// becomes "/a%5b1%5d". All other characters are copied unchanged.
		char chars[] = url.toCharArray();
		int len = chars.length;

		// 正規表現を使用せず、全スキャンで「[」や「]」が含まれるかチェックします。
		boolean needToChange = false;
		for (int i = 0; i < len; i++) {
			char c = chars[i];
			if (c == '[' || c == ']') {
				needToChange = true;
				break;
			}
		}
		// Returns the input itself when nothing needs escaping, so the caller's replace changes
		// nothing.
		if (needToChange == false) {
			return url;
		}

		StringBuilder sb = new StringBuilder("");
		for (char c : chars) {
			if (c == '[' || c == ']') {
				sb.append('%');
				sb.append(Integer.toHexString(c));
			} else {
				sb.append(c);
			}
		}

		return sb.toString();
	}

	/**
	 * User-Agentがダウンロード禁止機種のリストに含まれるか判定を行います。
	 *
	 * @return true:ダウンロード禁止 false:それ以外
	 */
	private boolean isDenyDownload() {
		String userAgent = BizReisen.getUserAgent();

		if (userAgent == null) {
			return false;
		}

		// Case-insensitive substring match of each non-null model name against the user agent. A
		// null user agent or a null list never denies.
		userAgent = userAgent.toLowerCase();
		WhiteListManager mgr = WhiteListManager.getInstance();
		List<String> denyList = mgr.getDenyDownloadModelNameList();
		if (denyList != null) {
			for (String modelname : denyList) {
				if (modelname == null) {
					continue;
				}
				if (userAgent.contains(modelname.toLowerCase())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * URIとmimetypeからIntentを取得します。
	 *
	 * @param uri URI
	 * @param correctedMimeType mimetype
	 * @return Intent
	 */
	private Intent createIntent(String uri, String correctedMimeType) {
		Intent intent = new Intent();
		// ACTION_VIEW on the content URI with read permission granted. NO_HISTORY keeps the viewer
		// activity off the back stack once it is left.
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(uri), correctedMimeType);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);	// 読み取りアクセス権付与
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		return intent;
	}

	/**
	 * Runs on the worker thread. It requests the URL, may rename the file by content type, streams
	 * the body into the private file while counting bytes, then hands success or failure to the UI
	 * thread through mHandler.
	 */
	private void downloadByApacheModuleWithProgress(final String url, String user_agent, String cookie, String fileName) {
		C1HttpClient httpClient = new C1HttpClient(mBrowser);
		BufferedInputStream bis = null;
		FileOutputStream fos = null;

		try {
			HttpResponse response = httpClient.executeWithCustomHeader(url);

			int status = response.getStatusLine().getStatusCode();
			// Only when onDownloadStart gave no MIME type: the first Content-Type header sets it.
			// Known Office and PDF types also pass the name through StringUtil.renameExtension,
			// and the result is used both for the written file and for the viewer.
			if(mMimeType == null || mMimeType.length() == 0) {
				Header[] headers = response.getHeaders("Content-Type");
				if(headers.length > 0) {
					Header typeHeader = headers[0];
					mMimeType = typeHeader.getValue();
					Log.d(TAG, "Response header mimetype = " + mMimeType);
					if ("application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(typeHeader.getValue())) {
						fileName = StringUtil.renameExtension(fileName, ".docx");
						mDownloadFileName = fileName;
					}
					else if("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(typeHeader.getValue())) {
						fileName = StringUtil.renameExtension(fileName, ".xlsx");
						mDownloadFileName = fileName;
					}
					else if("application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(typeHeader.getValue())) {
						fileName = StringUtil.renameExtension(fileName, ".pptx");
						mDownloadFileName = fileName;
					}
					else if("application/msword".equals(typeHeader.getValue())) {
						fileName = StringUtil.renameExtension(fileName, ".doc");
						mDownloadFileName = fileName;
					}
					else if("application/vnd.ms-excel".equals(typeHeader.getValue())) {
						fileName = StringUtil.renameExtension(fileName, ".xls");
						mDownloadFileName = fileName;
					}
					else if("application/vnd.ms-powerpoint".equals(typeHeader.getValue())) {
						fileName = StringUtil.renameExtension(fileName, ".ppt");
						mDownloadFileName = fileName;
					}
					else if("application/pdf".equals(typeHeader.getValue())) {
						fileName = StringUtil.renameExtension(fileName, ".pdf");
						mDownloadFileName = fileName;
					}
				}
			}

			Log.d(TAG, "Status code = " + status);
			// Any non-200 status posts the failure message and sets the stop flag, so no viewer is
			// started.
			if(status != HttpStatus.SC_OK)  {
				mHandler.post(new Runnable() {
						@Override
						public void run() {
							mProgressHandler.sendEmptyMessage(DOWNLOAD_FAILED);
						}
					}
				);
				mStopDownload = true;
				return;
			}

			InputStream is = response.getEntity().getContent();
			contentLength = response.getEntity().getContentLength();
			// For example, 2,500,000 bytes gives a maximum of 2500.
			mMaxProgress = (int)contentLength / 1000;
			mTotalLength = 0L;
			// The first tick is posted after the counters are reset, so the handler sees mProgress
			// 0 and shows the dialog.
			mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgressHandler.sendEmptyMessage(0);
					}
				}
			);

			bis = new BufferedInputStream(is, BUFFER_SIZE);

			// Written under the app's private files directory. startActivityViewer later finds the
			// file by this same name, through getFileStreamPath or the content URI.
			fos = mBrowser.openFileOutput(fileName, Context.MODE_PRIVATE);
			int cnt = 0;
			Log.d(TAG, "Content Length = " + contentLength);

			byte[] bytes = new byte[BUFFER_SIZE];
			while((cnt = bis.read(bytes)) != -1) {
				// Checked once per chunk, so a cancel takes effect after the current read returns.
				if(mStopDownload) {
					break;
				} else {
					fos.write(bytes, 0, cnt);
					mTotalLength += cnt;
				}
			}

			Header[]headers = response.getHeaders("Transfer-Encoding");
			// No Transfer-Encoding header means a fixed-length body. A byte count that differs
			// from Content-Length without a cancel is treated as a truncated download and goes to
			// the catch block.
			boolean isContentLength = (headers.length > 0 ? false : true);
			if(isContentLength && mTotalLength != contentLength && !mStopDownload) {
				Log.d(TAG, "正常にダウンロードが終了しませんでした。");
				throw new IOException("download failed.");
			}

			// On cancel, the counters are cleared. Otherwise the viewer is launched on the UI
			// thread with the possibly renamed file and the detected type.
			if(mStopDownload) {
				// ダイアログ表示をクリアしておく
				mProgress = 0;
				mMaxProgress = 0;
				mTotalLength = 0L;
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						startActivityViewer(mDownloadFileName, mMimeType);
					}
				});
			}
			Log.d(TAG, "正常終了 読み込んだサイズの合計値 = " + mTotalLength);
		} catch (Exception e) {
			// Any failure, including the short-read IOException above, posts the failure dialog
			// and sets the stop flag.
			e.printStackTrace();
			mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgressHandler.sendEmptyMessage(DOWNLOAD_FAILED);
					}
				}
			);
			mStopDownload = true;
			Log.d(TAG, "例外発生");
			Log.d(TAG, String.valueOf(e.getMessage()));
		} finally {
			// Runs on every path. Closing the buffered wrapper also closes the response stream.
			try {
				if (bis != null) {
					bis.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				Log.d(TAG, "ファイルを閉じる処理で例外発生");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Intent を生成してViewerを起動します。
	 *
	 * @param fileName ファイル名
	 * @param mime mimetype
	 */
	public void startActivityViewer(final String fileName, final String mime) {
		Log.d(TAG, "startActivityViewer");
		Log.d(TAG, "filename = " + fileName + ", mimetype = " + mime);
		// The type is corrected from the file name before a viewer is chosen.
		final String correctedMimeType = MimeTypeManager.correctMimeType(mime, fileName);
		String authority = "content://jp.co.branotec.c1Browser.provider.read/" + fileName;
		Log.d(TAG, "File path = " + authority);

		// When WhiteListManager.isApiUpper21() is true, PDFs open in the in-app PdfActivity using
		// the file's absolute path instead of an external viewer.
		if(WhiteListManager.isApiUpper21() && correctedMimeType.toLowerCase().contains("application/pdf")) {
			Intent pdfIntent = new Intent(mBrowser, PdfActivity.class);
			pdfIntent.putExtra("file_path", mBrowser.getFileStreamPath(fileName).getPath());
			mBrowser.startActivity(pdfIntent);
			return;
		}

		final Intent intent = createIntent(authority, correctedMimeType);

		DocumentViewerManager dvm = DocumentViewerManager.getInstance();
		// Order of choice: several viewers installed shows the general picker. A PDF uses the PDF
		// viewer list: none shows a dialog, several show a picker, one is launched directly. Other
		// types launch the first document viewer.
		if (dvm.isMultiInstall()) {
			showSelectDialog(intent);
		} else if(DocumentViewerManager.isMimeTypePdf(correctedMimeType.toLowerCase())) {
			List<Map<String, String>> pdfList = dvm.getInstalledPdfViewerList();
			if (pdfList.size() == 0) {
				Log.d(TAG, "No paf viewer is installed. Android OS under 5.");
				mBrowser.showDialog(DIALOG_NO_VIEWER);
			} else if(pdfList.size() > 1) { // 複数インストールされている場合。
				showSelectPdfDialog(intent);
			} else {
				kickOfficeSuiteViewer(intent, pdfList.get(0).get("package-name"));
			}
		} else {
			List<Map<String, String>> dvList = dvm.getInstalledDocumentViewerList();
			if (dvList.size() == 0) {
				Log.d(TAG, "No document viewer is installed.");
				mBrowser.showDialog(DIALOG_NO_VIEWER);
			} else {
				kickOfficeSuiteViewer(intent, dvList.get(0).get("package-name"));
			}
		}
	}

	/**
	 * 指定パッケージのViewerを起動します。起動できない場合はエラーダイアログを表示し
	 * ユーザーに通知をします。起動したパッケージ名は記録しておきます。
	 *
	 * @param intent Intent
	 * @param packageName String
	 * @return T/F
	 */
	private boolean kickOfficeSuiteViewer(Intent intent, String packageName) {
		try {
			// The package is recorded before launching so DummyActivity can restart it later. It
			// stays recorded even if the launch then fails.
			OriginalApplication.viewerPackageName.add(packageName);
			intent.setPackage(packageName);
			// Started for result with REQUESTCODE_VIEWER. An exception here, such as no matching
			// activity, shows an error alert and returns false.
			mBrowser.startActivityForResult(intent, REQUESTCODE_VIEWER);
			return true;
		} catch (Exception e) {
			Log.d(TAG, "Activity not found. Package name is " + packageName);
			new AlertDialog.Builder(mBrowser)
				.setTitle("エラー")
				.setMessage("この形式のファイルは表示できません。")
				.setPositiveButton(
					R.string.dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
			return false;
		}
	}

	/**
	 * Viewerの選択を行います。
	 *
	 * @param intent Intent
	 */
	private void showSelectDialog(final Intent intent) {
		final DocumentViewerManager dvm = DocumentViewerManager.getInstance();
		// The tapped index goes straight into getInstalledDocumentViewerList, so the names must be
		// in the same order as that list.
		String[] names = dvm.getItemList();
		new AlertDialog.Builder(mBrowser)
			.setTitle(R.string.select_viewer_title)
			.setItems(names,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						List<Map<String, String>> dvList = dvm.getInstalledDocumentViewerList();
						kickOfficeSuiteViewer(intent, dvList.get(which).get("package-name"));
					}
				}).show();
	}

	/**
	 * Viewerの選択を行います。
	 *
	 * @param intent Intent
	 */
	private void showSelectPdfDialog(final Intent intent) {
		final DocumentViewerManager dvm = DocumentViewerManager.getInstance();
		// Same index rule, using getPdfItemList and getInstalledPdfViewerList.
		String[] names = dvm.getPdfItemList();
		new AlertDialog.Builder(mBrowser)
			.setTitle(R.string.select_viewer_title)
			.setItems(names,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						List<Map<String, String>> pdfList = dvm.getInstalledPdfViewerList();
						kickOfficeSuiteViewer(intent, pdfList.get(which).get("package-name"));
					}
				}).show();
	}

	/**
	 * DownloadListener callback. It runs the viewer and deny-list checks, prepares the URL,
	 * cookies and extension, then starts the worker thread.
	 */
	public void onDownloadStart(String url, final String userAgent, final String contentDisposition,
								final String mimetype,  long contentLength) {
		Log.d(TAG, "oldUrl=" + url.toString());
		Log.d(TAG, "user-agent = " + userAgent);
		Log.d(TAG, "contentDisposition = " + contentDisposition);
		Log.d(TAG, "mimetype = " + mimetype);
		Log.d(TAG, "contentLength = " + contentLength);

		DocumentViewerManager docShell = DocumentViewerManager.getInstance();
		docShell.check(mBrowser);

		// No viewer for this type: show the version dialog when isAOOVersionInvalid is true,
		// otherwise the no-viewer dialog, and download nothing.
		if (!docShell.isDocumentViewerInstalled(mimetype)) {
			if (docShell.isAOOVersionInvalid()) {
				mBrowser.showDialog(AOO_VERSION_INVALID);
			} else {
				mBrowser.showDialog(DIALOG_NO_VIEWER);
			}
			return;
		}

		if (isDenyDownload()) {
			mBrowser.showDialog(DENY_DOWNLOAD_ERROR);
			return;
		}

		// Kept for the worker. An empty value lets the response Content-Type fill it in.
		mMimeType = mimetype;

		if(url.startsWith("file://")) {
			return;
		}

		Log.d(TAG, "url=" + url);
		// Reset for each download so that an earlier cancel or failure does not stop this one.
		mStopDownload = false;
		try {
			WebAddress address = new WebAddress(url);
			String path = address.mPath;
			address.mPath = encodePath(address.mPath);
			url = url.replace(path, address.mPath);
		} catch (Exception e) {
			Log.e(TAG, "Could not parse url for download: " + url, e);
			return;
		}

		final String cookies = CookieManager.getInstance().getCookie(url);
		String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

		// A missing name falls back to index.html.
		if (filename == null || filename.equals("")) {
			filename = "index.html";
		}

		// Extension including the dot; for example, report.pdf gives ".pdf". It is appended to the
		// time-stamped name in onDownloadStartNoStream.
		String extension = filename.substring(filename.lastIndexOf("."), filename.length());
		mProgress = 0;

		final String downloadUrl = url;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Lowers the worker's priority so the download does not compete with the UI
				// thread.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				try {
					onDownloadStartNoStream(downloadUrl, userAgent, contentDisposition, mimetype, extension, cookies);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		};
		new Thread(runnable).start();
	}

	void onDownloadStartNoStream(
			String url
			, final String userAgent
			, final String contentDisposition
			, final String mimetype
			, String extension
			, String cookies) throws MalformedURLException {
		// The name comes from the current time in milliseconds plus the extension, such as
		// download_file_<millis>.pdf. The worker may still rename it by content type.
		mDownloadFileName = "download_file_" + (System.currentTimeMillis()) + extension;

		downloadByApacheModuleWithProgress(url, userAgent, cookies, mDownloadFileName);
	}
}
