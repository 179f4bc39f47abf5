/*
 * Shows a PDF file, named by the "file_path" intent extra, one page at a time as a bitmap inside a
 * GestureDetectView, with back and forward arrow buttons. The first page is rendered in
 * onWindowFocusChanged, when the container's size is known. Each later page re-opens the file in
 * renderPage, scaled the same way. currentPage is 1-based and kept within 1..pageCount by prevPage
 * and nextPage, and controlPageButton swaps the arrow icons at the ends.
 */
package jp.co.branotec.c1Browser;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import jp.co.branotec.c1Browser.app.WhiteListManager;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PdfActivity extends Activity implements Constants {

    /**
     * Read from the document at the first render and 0 until then.
     */
    private int pageCount;
    /**
     * 1-based; it is converted with -1 when the page is opened.
     */
    private int currentPage;
    private String filePath = null;
    /**
     * Null until the first page is shown, so it also marks whether the first render has happened.
     */
    private GestureDetectView gestureView = null;

	@Override
	public void onConfigurationChanged(Configuration	newConfig){
		Log.d("BizReisen", "onConfigurationChanged(S)");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	// タイトルバー非表示

		setContentView(R.layout.pdf);

	    if (WhiteListManager.isApiUpper14()) {
	        // FLAG_SECURE blocks screenshots and display on non-secure outputs.
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	    }

		init();

	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Renders only on the first focus gain; later focus changes return because gestureView is
        // already set.
        if (!hasFocus || gestureView != null) {
            return;
        }
        try {
        	filePath = getIntent().getStringExtra("file_path");
        	ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
        	PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);
        	pageCount = pdfRenderer.getPageCount();
        	PdfRenderer.Page rendererPage = pdfRenderer.openPage(0);
        	LinearLayout linearLayout = (LinearLayout) findViewById(R.id.image_layout);
        	// The container's size is used as the fitting box; it is non-zero only after layout,
        	// which is why this runs on focus.
        	int newWidth = linearLayout.getWidth();
        	int newHeight = linearLayout.getHeight();
        	float width  = rendererPage.getWidth();
        	float height  = rendererPage.getHeight();
        	float widthRatio = newWidth / width;
        	float heightRatio = newHeight / height;

        	// Fits the page to the box, keeping the aspect ratio, using the smaller ratio.
        	// Example: a 1080x1600 box and a 612x792 page give ratios of about 1.765 and 2.02, so
        	// the height becomes ceil(792 × 1.765) = 1398 and the bitmap is 1080x1398.
        	if (widthRatio <= heightRatio){
        	    newHeight = (int)Math.ceil(height * widthRatio);
        	}else{
        	    newWidth = (int)Math.ceil(width * heightRatio);
        	}
            Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

            rendererPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            rendererPage.close();
            pdfRenderer.close();	// ファイルディスクリプタも閉じる
            // The label is set only now, because pageCount has just been read.
            setPage();
			// The view is created and added only after the first bitmap exists, and is reused for
			// every later page.
			gestureView = new GestureDetectView(this);
			linearLayout.addView(gestureView);

            gestureView.setImage(bitmap, newWidth, newHeight);
            controlPageButton();
        } catch(Exception e) {
        	e.printStackTrace();
        }

	}

	private void init() {
		pageCount = 0;
		currentPage = 1;
	    ImageView pageLeft = (ImageView) findViewById(R.id.page_back);
        pageLeft.setImageResource(R.drawable.icon_arrow_left_enable);
        pageLeft.setOnClickListener(new View.OnClickListener() {
            // The order matters: move the index, render that page, then update the label and icons
            // from the new index.
            @Override
            public void onClick(View v) {
            	prevPage();
            	renderPage();
            	setPage();
            	controlPageButton();
            }
        });

        ImageView pageRight = (ImageView) findViewById(R.id.page_forward);
        pageRight.setImageResource(R.drawable.icon_arrow_right);
        pageRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	nextPage();
            	renderPage();
            	setPage();
            	controlPageButton();
            }
        });
	}

	private void setPage() {
		TextView pageNum = (TextView) findViewById(R.id.page_num);
		pageNum.setText(currentPage + " / " + pageCount);
	}

	private void renderPage() {
		try {
	    	ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
	    	PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);
	    	// Page indices are zero-based, so page 1 opens index 0.
	    	PdfRenderer.Page rendererPage = pdfRenderer.openPage(currentPage-1);
	    	LinearLayout linearLayout = (LinearLayout) findViewById(R.id.image_layout);
	    	int newWidth = linearLayout.getWidth();
	    	int newHeight = linearLayout.getHeight();
	    	float width  = rendererPage.getWidth();
	    	float height  = rendererPage.getHeight();
	    	float widthRatio = newWidth / width;
	    	float heightRatio = newHeight / height;

	    	if (widthRatio <= heightRatio){
	    	    newHeight = (int)Math.ceil(height * widthRatio);
	    	}else{
	    	    newWidth = (int)Math.ceil(width * heightRatio);
	    	}
	        Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
	        // The destination rectangle covers the whole bitmap, so the page fills it.
	        rendererPage.render(bitmap, new Rect(0, 0, newWidth, newHeight), null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
	        rendererPage.close();
	        pdfRenderer.close();	// ファイルディスクリプタも閉じる
		    gestureView.setImage(bitmap, newWidth, newHeight);
		    gestureView.invalidate();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * At page 1 the back arrow uses icon_arrow_left_enable, and at the last page the forward arrow
     * uses icon_arrow_right_enable. A one-page document therefore gets both end icons.
     */
    private void controlPageButton() {
    	ImageView backButton = (ImageView) findViewById(R.id.page_back);
    	if(currentPage == 1) {
    		backButton.setImageResource(R.drawable.icon_arrow_left_enable);
    	} else {
    		backButton.setImageResource(R.drawable.icon_arrow_left);
    	}

    	ImageView frontButton = (ImageView) findViewById(R.id.page_forward);
    	if(currentPage == pageCount) {
    		frontButton.setImageResource(R.drawable.icon_arrow_right_enable);
    	} else {
    		frontButton.setImageResource(R.drawable.icon_arrow_right);
    	}

    }

	/**
	 * An increment past pageCount is undone, so a click on the last page re-renders that same
	 * page.
	 */
	private void nextPage() {
		currentPage++;
    	if(currentPage > pageCount) {
    		currentPage--;
    	}
	}

	private void prevPage() {
		currentPage--;
    	if(currentPage < 1) {
    		currentPage = 1;
    	}
	}

}
