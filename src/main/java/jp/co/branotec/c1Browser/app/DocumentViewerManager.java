/*
 * Singleton that tracks which installed apps can open downloaded documents. check asks
 * PackageManager for the ACTION_VIEW handlers of every supported MIME type, with office documents
 * and PDF kept apart. For each group it stores a package list and a label array in the same order,
 * plus a static set of handler class names. The other methods answer from those results, so they
 * report nothing installed until check has run. isDocumentViewerInstalled also queries
 * PackageManager directly for types it has no list for.
 */
package jp.co.branotec.c1Browser.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.branotec.c1Browser.Constants;

/**
 * ダウンロードした文書を開くビューアの管理。
 * インストール済みのビューアは check のたびに PackageManager（ACTION_VIEW の受け手）から求める。
 */
public class DocumentViewerManager implements Constants {

    /**
     * 唯一のシングルトンオブジェクト
     */
    private static final DocumentViewerManager singleton = new DocumentViewerManager();

    public static DocumentViewerManager getInstance() {
        return singleton;
    }

    /**
     * OfficeSuiteのパッケージ名（R.string.entry_value_office_suite と同じ値。
     * Contextの無いBackgroundTaskから呼ばれるので定数で持つ）
     */
    private static final String OFFICE_SUITE = "com.mobisystems.office";

    /** ビューアに渡すURI（DLFileProvider） */
    private static final String VIEW_URI = "content://jp.co.branotec.c1Browser.provider.read/";

    private static final String KEY_PACKAGE_NAME = "package-name";

    /** ビューアとして文書を受け取るアクティビティのクラス名（小文字） */
    private static volatile Set<String> viewerClassNames = Collections.emptySet();

    private PackageManager pm = null;

    private List<Map<String, String>> documentViewerList = new ArrayList<Map<String, String>>();

    private List<Map<String, String>> pdfViewerList = new ArrayList<Map<String, String>>();

    private String[] itemList = new String[0];

    private String[] pdfItemList = new String[0];

    /**
     * コンストラクタ
     */
    private DocumentViewerManager() {
    }

    /**
     * OfficeSuiteのパッケージか
     */
    public static boolean isOfficeSuite(String packageName) {
        // Accepts the base package name, or the same name with "_registered" appended, and nothing
        // else.
        return OFFICE_SUITE.equals(packageName) || (OFFICE_SUITE + "_registered").equals(packageName);
    }

    /**
     * 文書を表示するアクティビティか（小文字のクラス名）。check で求めたビューアのアクティビティだけがtrue
     */
    public static boolean isOfficeSuiteViewer(String lowerCaseClassName) {
        // Static and replaced as a whole by check, so it can be read without an instance or a
        // Context; before check it is empty and every name returns false.
        return viewerClassNames.contains(lowerCaseClassName);
    }

    public static boolean isMimeTypePdf(String lowerMime) {
        // This is a substring test on text the caller must already have lower-cased, so any type
        // that contains the PDF type matches.
        return lowerMime.contains(MimeTypeManager.MIMETYPE_PDF);
    }

    /**
     * インストール済みのビューアを調べ直す
     */
    public void check(Context ctx) {
        // pm must be set before the queries run, because query returns an empty map while pm is
        // null.
        pm = ctx.getPackageManager();
        Set<String> classNames = new HashSet<String>();
        // オフィス文書はアプリで対応しているmimetypeのうちPDF以外
        List<String> documentTypes = new ArrayList<String>(MimeTypeManager.supportMimeType);
        // PDF is removed so that its handlers are found only by the separate PDF query.
        documentTypes.remove(MimeTypeManager.MIMETYPE_PDF);
        Map<String, String> documents = query(classNames, documentTypes);
        Map<String, String> pdfs = query(classNames, Collections.singletonList(MimeTypeManager.MIMETYPE_PDF));
        documentViewerList = toList(documents);
        // The values of the LinkedHashMap come out in the same order that toList uses, so entry i
        // of itemList labels the package at index i of documentViewerList.
        itemList = documents.values().toArray(new String[0]);
        pdfViewerList = toList(pdfs);
        pdfItemList = pdfs.values().toArray(new String[0]);
        // The class-name set is published last, after both queries have added to it.
        viewerClassNames = classNames;
    }

    /**
     * このmimetypeを表示できるか。種類が未定（null、octet-stream）なら何かのビューアがあるか
     */
    public boolean isDocumentViewerInstalled(String mimetype) {
        // The generic binary type is compared without regard to case, and for it any document or
        // PDF viewer is enough.
        if (mimetype == null || "application/octet-stream".equalsIgnoreCase(mimetype)) {
            return !documentViewerList.isEmpty() || isPdfViewerInstalled();
        }
        if (isMimeTypePdf(mimetype.toLowerCase())) {
            return isPdfViewerInstalled();
        }
        // Other types are queried live; the class names found go into a throwaway set, so the
        // published set does not change.
        return !query(new HashSet<String>(), Collections.singletonList(mimetype)).isEmpty();
    }

    /**
     * 対応していないバージョンのビューアか。
     * バージョンの決まりがこのアプリに無いので、常にfalse
     */
    public boolean isAOOVersionInvalid() {
        return false;
    }

    /**
     * 文書のビューアが複数あるか
     */
    public boolean isMultiInstall() {
        // Counts office-document viewers only; PDF viewers are not included.
        return documentViewerList.size() > 1;
    }

    public List<Map<String, String>> getInstalledDocumentViewerList() {
        return documentViewerList;
    }

    public List<Map<String, String>> getInstalledPdfViewerList() {
        return pdfViewerList;
    }

    /**
     * 文書のビューアの表示名（getInstalledDocumentViewerList と同じ順）
     */
    public String[] getItemList() {
        return itemList;
    }

    /**
     * PDFのビューアの表示名（getInstalledPdfViewerList と同じ順）
     */
    public String[] getPdfItemList() {
        return pdfItemList;
    }

    /**
     * PDFはAndroid 5.0以上ならアプリ内のPdfActivityで開ける
     */
    private boolean isPdfViewerInstalled() {
        // On API 21 and above this is always true, whether or not a PDF app is installed.
        return WhiteListManager.isApiUpper21() || !pdfViewerList.isEmpty();
    }

    /**
     * mimetypeのどれかを ACTION_VIEW で受けるアプリ（パッケージ名 → 表示名、見つかった順）
     */
    private Map<String, String> query(Set<String> classNames, List<String> mimeTypes) {
        Map<String, String> apps = new LinkedHashMap<String, String>();
        if (pm == null) {
            return apps;
        }
        for (String mimeType : mimeTypes) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The content URI gives the intent a data part, so only activities that accept content
            // data of this MIME type resolve.
            intent.setDataAndType(Uri.parse(VIEW_URI), mimeType);
            for (ResolveInfo ri : pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                classNames.add(ri.activityInfo.name.toLowerCase());
                // A package with several matching activities or types keeps the label of the first
                // one found, and packages stay in the order they were first seen.
                if (!apps.containsKey(ri.activityInfo.packageName)) {
                    apps.put(ri.activityInfo.packageName, ri.loadLabel(pm).toString());
                }
            }
        }
        return apps;
    }

    private static List<Map<String, String>> toList(Map<String, String> apps) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (String packageName : apps.keySet()) {
            Map<String, String> map = new HashMap<String, String>();
            // Each map holds only the package name, under "package-name".
            map.put(KEY_PACKAGE_NAME, packageName);
            list.add(map);
        }
        return list;
    }
}
