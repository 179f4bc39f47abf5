/*
 * Picks the MIME type to use for a download or a local file from two static tables that are filled
 * once when the class loads and only read afterwards. The first table maps extensions to types and
 * the second lists the document types the app supports. correctMimeType keeps a server-sent type
 * when it is on the supported list and otherwise replaces it with the type for the URL's
 * extension, if one is known. getMimeType derives a type from a file name alone and falls back to
 * a generic binary type.
 */
package jp.co.branotec.c1Browser.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.branotec.c1Browser.Constants;
import jp.co.branotec.c1Browser.tools.StringUtil;

/**
 * MimeTypeの管理
 */
public class MimeTypeManager implements Constants {

    /***
     * PDFファイルのmimetype
     */
    public static final String MIMETYPE_PDF = "application/pdf";

    /**
     * Keys carry the leading dot and are lowercase, so a lookup hits only when the extension
     * passed in has exactly that form; several keys share a type, for example .jpg, .jpe and
     * .jpeg, or .xlsx and .xlsm.
     */
    private static Map<String, String> mimetypeMap = new HashMap<String, String>();

    /**
     * サーバから誤ったmimetypeを受け取る場合があるので、拡張子でMIMETYPEを判断するためのMapを使う
     */
    static {
        // Filled once when the class loads; nothing in this class changes the table afterwards.
        mimetypeMap.put(".doc", "application/msword");
        mimetypeMap.put(".xls", "application/vnd.ms-excel");
        mimetypeMap.put(".cgi", "application/x-httpd-cgi");
        mimetypeMap.put(".tex", "application/x-tex");
        mimetypeMap.put(".zip", "application/zip");
        mimetypeMap.put(".bmp", "image/bmp");
        mimetypeMap.put(".gif", "image/gif");
        mimetypeMap.put(".jpg", "image/jpeg");
        mimetypeMap.put(".jpe", "image/jpeg");
        mimetypeMap.put(".jpeg", "image/jpeg");
        mimetypeMap.put(".png", "image/png");
        mimetypeMap.put(".svg", "image/svg+xml");
        mimetypeMap.put(".tif", "image/tiff");
        mimetypeMap.put(".tiff", "image/tiff");
        mimetypeMap.put(".ico", "image/x-icon");
        mimetypeMap.put(".pbm", "image/x-portable-bitmap");
        mimetypeMap.put(".pgm", "image/x-portable-graymap");
        mimetypeMap.put(".ppm", "image/x-portable-pixmap");
        mimetypeMap.put(".css", "text/css");
        mimetypeMap.put(".htm", "text/html");
        mimetypeMap.put(".html", "text/html");
        mimetypeMap.put(".txt", "text/plain");
        mimetypeMap.put(".xml", "text/xml");
        mimetypeMap.put(".mp4", "video/mp4");
        mimetypeMap.put(".js", "application/x-javascript");
        mimetypeMap.put(".lzh", "application/x-lzh");
        mimetypeMap.put(".ppt", "application/vnd.ms-powerpoint");
        mimetypeMap.put(".pps", "application/vnd.ms-powerpoint");
        mimetypeMap.put(".pdf", MIMETYPE_PDF);
        mimetypeMap.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        mimetypeMap.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        mimetypeMap.put(".xlsm", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        mimetypeMap.put(".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        mimetypeMap.put(".ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
    }
    
    /**
     * アプリで対応しているMIMETYPEの一覧
     */
    static List<String> supportMimeType = new ArrayList<String>();
    
    static {
        // Every entry is lowercase, which correctMimeType relies on because it lowercases the
        // incoming type before calling contains.
        supportMimeType.add(MIMETYPE_PDF); 
        supportMimeType.add("application/msword"); 
        supportMimeType.add("application/vnd.ms-excel"); 
        supportMimeType.add("application/vnd.ms-powerpoint"); 
        supportMimeType.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document"); 
        supportMimeType.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        supportMimeType.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
        supportMimeType.add("application/vnd.openxmlformats-officedocument.presentationml.slideshow");
    }

    /**
     * 正しいmimetypeを返す
     * 
     * @param mimeType mimetype
     * @param url URL
     * @return mimetype
     */
    public static String correctMimeType(String mimeType, String url) {
        // A missing server type is passed through as null; the extension table is not consulted in
        // that case.
        if (mimeType == null) {
            return null;
        }

        // The extension is worked out before the supported-list check even though that check can
        // return early without using it.
        String ext = StringUtil.getExtension(url);
        
        // Only the comparison uses the lowercased copy, and the caller's own spelling is what
        // comes back; for example "Application/PDF" matches the list and is returned unchanged.
        String targetMimeType = mimeType.toLowerCase();

        // Mimetypeが対応していたら、そのまま
        if (supportMimeType.contains(targetMimeType)) {
            return mimeType;
        }

        // 取得されたMIMETYPEがおかしい場合を考慮して、拡張子で判断させる
        // ext: urlから拡張子を取得
        String correct = mimetypeMap.get(ext);
        // Example: the server sends text/plain for a URL whose extension resolves to ".xls";
        // text/plain is not on the supported list, so application/vnd.ms-excel is returned. An
        // extension that is not in the table leaves the server's type in place.
        if (correct == null) {
            return mimeType;
        } else {
            return correct;
        }
    }

    /**
     * <p>
     * ファイル名から対応したMime-type文字列を返す
     * </p>
     * 
     * @param filename ファイル名
     * @return Mime-type文字列
     */
    public static String getMimeType(final String filename) {
        // Uses the same extension table as correctMimeType but never the supported list, so any
        // known extension maps to its type, not only document types.
        String ext = StringUtil.getExtension(filename);

        String mimeType = mimetypeMap.get(ext);
        if (mimeType != null) {
            return mimeType;
        }
        // Returned when the extension is absent or not in the table.
        return "application/octet-stream";
    }

}
