/*
 * 端末のPDFライブラリ（PdfRendererが使うPdfProcessor、その下のネイティブのpdfium）の代役。
 * RobolectricにはPdfRendererの実装がないので、テストで @Config(shadows = PdfiumShadow.class) として使う。
 * ファイルを読み、ページ（/Type /Page のオブジェクト）の数と各ページの /MediaBox の大きさを返し、
 * 描画を頼まれたページの番号を rendered に、開いたまま閉じていない文書の数を open に記録する。
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the hidden PdfProcessor: create reads the whole file once and records each page's
 * MediaBox size, and the getters answer from that list; the static fields count render calls and
 * undestroyed documents across tests.
 */
@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
public class PdfiumShadow {

    /** 描画したページの番号（0から） */
    public static final List<Integer> rendered = new ArrayList<>();

    /** 開いたまま閉じていない文書の数 */
    public static int open;

    private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj(.*?)endobj", Pattern.DOTALL);

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*\\]");

    /** ページごとの {幅, 高さ} */
    private final List<int[]> pages = new ArrayList<>();

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(input.getFileDescriptor())) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        String pdf = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!pdf.startsWith("%PDF-")) {
            throw new IOException("Unable to load the document!");
        }
        open++;
        Matcher object = OBJECT.matcher(pdf);
        while (object.find()) {
            String body = object.group(1);
            Matcher box = MEDIA_BOX.matcher(body);
            // Unlike pdfium, pages inside compressed object streams, or that inherit MediaBox from
            // a parent, are not counted here.
            if (PAGE.matcher(body).find() && box.find()) {
                pages.add(new int[] {
                        (int) (Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                        (int) (Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))});
            }
        }
    }

    @Implementation
    protected int getNumPages() {
        return pages.size();
    }

    @Implementation
    protected int getPageWidth(int page) {
        return pages.get(page)[0];
    }

    @Implementation
    protected int getPageHeight(int page) {
        return pages.get(page)[1];
    }

    @Implementation
    protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params,
            boolean renderFormFields) {
        // Only records the page; the bitmap is left untouched, whereas pdfium draws into it.
        rendered.add(page);
    }

    @Implementation
    protected void retainPage(int page) {
    }

    @Implementation
    protected void releasePage(int page) {
    }

    @Implementation
    protected void ensurePdfDestroyed() {
        open--;
    }
}
