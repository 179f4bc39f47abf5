/*
 * Covers document downloads started from the WebView's DownloadListener. A file is fetched from
 * the fixture server and handed to an installed viewer through a content URI that is read-only and
 * can be opened only once, while a PDF goes to the in-app PdfActivity with a file path.
 * installViewer registers a viewer in the shadow package manager, so whether a viewer exists is
 * controlled per test. The second test checks the two refusal dialogs: one when no viewer exists,
 * one when the device model is denied by the whitelist.
 */
package jp.co.branotec.c1Browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelFileDescriptor;
import android.webkit.DownloadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** 文書のダウンロード：files/に保存し、インストール済みのビューア（PDFはPdfActivity）で開く */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The MIME type the fake viewer accepts; report.docx is served as octet-stream, so the app has
     * to arrive at this type itself.
     */
    private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    /**
     * A package that exists only in the shadow package manager.
     */
    private static final String VIEWER = "com.example.viewer";

    private static final byte[] BODY = "文書の中身".getBytes(StandardCharsets.UTF_8);

    private String base;

    @Before
    public void setUp() throws Exception {
        AppFixture.start();
        base = AppFixture.server.base();
    }

    @After
    public void tearDown() {
        AppFixture.stop();
    }

    /** mimetypeをACTION_VIEWで受けるビューアを入れる */
    private static void installViewer(String mimeType) throws Exception {
        ComponentName viewer = new ComponentName(VIEWER, VIEWER + ".ViewActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(mimeType);
        // An ACTION_VIEW filter with the DEFAULT category and this data type lets an implicit view
        // intent for that type resolve to VIEWER.
        pm.addIntentFilterForActivity(viewer, filter);
    }

    private static DownloadListener downloads(BizReisen bizReisen) {
        return shadowOf(AppFixture.webView(bizReisen)).getDownloadListener();
    }

    @Test
    public void documentIsSavedAndServedOnceToTheViewer() throws Exception {
        installViewer(DOCX);
        AppFixture.server.put("report.docx", "application/octet-stream", BODY);
        AppFixture.server.put("a.pdf", "application/pdf", BODY);
        final BizReisen bizReisen = AppFixture.launch();

        // 種類が分からなければ応答のContent-Type、それも分からなければ拡張子で種類を決める
        downloads(bizReisen).onDownloadStart(base + "report.docx", null, null, null, BODY.length);
        // The download runs in the background, so the test waits until the view intent has been
        // started for result.
        AppFixture.waitFor(() -> shadowOf(bizReisen).peekNextStartedActivityForResult() != null);
        Intent view = shadowOf(bizReisen).getNextStartedActivityForResult().intent;
        // The intent is pinned to the viewer's package and carries the type the app resolved.
        assertEquals(VIEWER, view.getPackage());
        assertEquals(DOCX, view.getType());
        ContentResolver resolver = bizReisen.getContentResolver();
        // The file is asked for in rw mode, yet the write below must fail, so the descriptor
        // handed out is read-only whatever mode is asked.
        ParcelFileDescriptor file = resolver.openFileDescriptor(view.getData(), "rw");
        try {
            new FileOutputStream(file.getFileDescriptor()).write(1);
            fail("読み取り専用");
        } catch (IOException expected) {
        }
        try (InputStream in = new FileInputStream(file.getFileDescriptor())) {
            assertArrayEquals(BODY, in.readAllBytes());
        }
        // A second open of the same URI must throw FileNotFoundException: the content is served
        // once.
        try {
            resolver.openFileDescriptor(view.getData(), "r");
            fail("一度だけ");
        } catch (FileNotFoundException expected) {
        }

        // Clearing earlier starts ensures the wait below sees only the start caused by the PDF.
        shadowOf(bizReisen).clearNextStartedActivities();
        // A PDF with its type given goes to PdfActivity through a plain start, not for result,
        // with the saved file's path in the file_path extra.
        downloads(bizReisen).onDownloadStart(base + "a.pdf", null, null, "application/pdf", BODY.length);
        AppFixture.waitFor(() -> shadowOf(bizReisen).peekNextStartedActivity() != null);
        Intent pdf = shadowOf(bizReisen).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), pdf.getComponent().getClassName());
        assertArrayEquals(BODY, Files.readAllBytes(new File(pdf.getStringExtra("file_path")).toPath()));
    }

    @Test
    public void refusedWithoutViewerThenOnDeniedModel() throws Exception {
        // RobolectricのWebViewのUser-Agentにある機種名
        AppFixture.server.setWhitelist(AppFixture.whitelist(
                "<deny_download_model_name_list><model_name>LG-L160L</model_name></deny_download_model_name_list>"));
        BizReisen bizReisen = AppFixture.launch();
        downloads(bizReisen).onDownloadStart(base + "report.docx", null, null, DOCX, BODY.length);
        // With no viewer for the type, dialog 3 is shown.
        assertEquals(Integer.valueOf(3), shadowOf(bizReisen).getLastShownDialogId());
        installViewer(DOCX);
        downloads(bizReisen).onDownloadStart(base + "report.docx", null, null, DOCX, BODY.length);
        // Once a viewer is installed, the denied model still blocks the download, now with dialog
        // 42.
        assertEquals(Integer.valueOf(42), shadowOf(bizReisen).getLastShownDialogId());
    }
}
