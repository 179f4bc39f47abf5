/*
 * Shows a bitmap that one finger drags and two fingers pinch-zoom. onTouchEvent passes every event
 * to a ScaleGestureDetector, whose listener multiplies _scaleFactor and sets guard. While guard is
 * set, one-finger moves do not scroll, and only ACTION_UP clears it. Otherwise each move scrolls
 * the view by the distance since the previous event, tracked in startX and startY. setImage must
 * run before the view is drawn or dragged, because onDraw and scrollImage dereference _image.
 */
package jp.co.branotec.c1Browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;


public class GestureDetectView extends View
{
	private ScaleGestureDetector _gestureDetector;

	private Drawable _image;
	private float _scaleFactor = 1.0f;
	
	private float startX = 0.0f;
	private float startY = 0.0f;
	
	private static final String TAG = "GestureDetectView";
	
	private ScaleGestureDetector.SimpleOnScaleGestureListener
	_simpleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener()
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			Log.d(TAG, "onScale : " + detector.getScaleFactor());

			// The detector reports the change since its last event, so the product accumulates;
			// two steps of 1.1 from 1.0 give 1.21.
			_scaleFactor *= detector.getScaleFactor();

			invalidate();
			// Stays set until ACTION_UP, so single-finger moves left over after a pinch do not
			// scroll the image.
			guard = true;
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			Log.d(TAG, "onScaleBegin : " + detector.getScaleFactor());

			invalidate();
			guard = true;
			return super.onScaleBegin(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
			Log.d(TAG, "onScaleEnd : " + detector.getScaleFactor());

			_scaleFactor *= detector.getScaleFactor();

			invalidate();
			super.onScaleEnd(detector);
		}
	};
	public GestureDetectView(Context context)
	{
		super(context);
		_gestureDetector = new ScaleGestureDetector(context, _simpleListener);
	}
	
	private int posx = 0;
	private int posy = 0;
	private boolean guard = false;

	
	private void scrollImage(float sx, float sy)
	{
		posx++;
		posy++;
		if( posx > 20 )posx = -20;
		if( posy > 20 )posy = -20;
		Display dis = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int dw = dis.getWidth();
		int dh = dis.getHeight();
		int vw = getWidth();
		int vh = getHeight();
		int rowHeight = _image.getMinimumHeight();
		int rowWidth = _image.getMinimumWidth();
		int vd =_image.getIntrinsicWidth();
		float dd = _scaleFactor;
		float hd = _image.getIntrinsicHeight();
		float od = _scaleFactor;
		
		// Example: startX 100 and sx 110 give rx -10; scrollBy(-10, …) moves the scroll origin
		// left, so the content follows the finger right.
		float rx = startX - sx;
		float ry = startY - sy;
		scrollBy((int)rx,(int)ry);
	}
	
	// 描画処理
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		canvas.save();
		// The save and restore pair limits the zoom to the image and keeps it off anything drawn
		// later on this canvas.
		canvas.scale(_scaleFactor, _scaleFactor);
		_image.draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		_gestureDetector.onTouchEvent(event);
		// Events with more than two pointers go only to the scale detector and never scroll.
		if( event.getPointerCount() > 2 )
		{
			return true;
		}
		switch(event.getAction())
		{
		case MotionEvent.ACTION_MOVE:
			float x = event.getX();
			float y = event.getY();
			if( (event.getPointerCount() == 1) && (guard == false) )
			{
				scrollImage(x,y);
			}
			// Updated after every move, so each scroll uses only the step since the previous
			// event, not the distance from ACTION_DOWN.
			startX = event.getX();
			startY = event.getY();
			break;
			
		case MotionEvent.ACTION_DOWN:
			startX = event.getX();
			startY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			guard = false;
			break;
		}
		
		return true;
	}

	public void setImage(Bitmap bitmap, int rowWidth, int rowHeight)
	{
		_image = new BitmapDrawable(bitmap);
		// The bounds set the unzoomed drawing size; zoom is applied separately in onDraw.
		_image.setBounds(0, 0, rowWidth, rowHeight);
		
	}

}
