/*
 * Writes a minimal three-page PDF by hand, opens it in PdfActivity and steps through it with the
 * back and forward buttons, checking the page counter and which pages were drawn. PdfiumShadow
 * keeps each drawn page index in rendered and counts open documents in open. Both are static, so
 * they are cleared before the activity is built.
 */
package jp.co.branotec.c1Browser;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.PdfiumShadow;

/** PDFビューア：3ページのPDFのページ送り・戻しとページ番号（PDFの読み込みは代役のPdfiumShadow） */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfiumShadow.class)
public class PdfActivityTest {

    @Test
    public void pagesForwardAndBackWithCounter() throws Exception {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                + "2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R 5 0 R]/Count 3>>endobj\n");
        for (int i = 3; i <= 5; i++) {
            pdf.append(i).append(" 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>>endobj\n");
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // ISO-8859-1 turns each char into exactly one byte, so the PDF text is written out
            // byte for byte.
            out.write(pdf.append("trailer<</Size 6/Root 1 0 R>>\n%%EOF\n").toString().getBytes("ISO-8859-1"));
        }
        PdfiumShadow.rendered.clear();
        PdfiumShadow.open = 0;
        // 端末ではウィンドウがフォーカスを得たときにPDFを開く。フォーカスを失って戻っても開き直さない
        PdfActivity pdfActivity = Robolectric.buildActivity(PdfActivity.class, new Intent().putExtra("file_path", file.getPath()))
                .setup().windowFocusChanged(true).windowFocusChanged(false).windowFocusChanged(true).get();
        // Focus was gained, lost and gained again, yet only one initial render of page 0 is
        // recorded, so the document was opened just once.
        TextView counter = pdfActivity.findViewById(R.id.page_num);
        assertEquals("1 / 3", counter.getText().toString());

        StringBuilder counters = new StringBuilder();
        // Back on the first page and forward on the last leave the counter as it is but still draw
        // that page again. Together with the initial 0, rendered therefore reads 0, 0, 1, 2, 2, 1.
        for (int button : new int[] {R.id.page_back, R.id.page_forward, R.id.page_forward, R.id.page_forward, R.id.page_back}) {
            pdfActivity.findViewById(button).performClick();
            counters.append(counter.getText()).append(",");
        }
        assertEquals("1 / 3,2 / 3,3 / 3,3 / 3,2 / 3,", counters.toString());
        assertEquals(Arrays.asList(0, 0, 1, 2, 2, 1), PdfiumShadow.rendered);
        // 描画のたびに開いた文書は閉じる
        assertEquals(0, PdfiumShadow.open);
    }
}
