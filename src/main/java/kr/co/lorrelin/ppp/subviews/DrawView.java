package kr.co.lorrelin.ppp.subviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Drawing layer. Strokes drawn with a finger are kept on an offscreen bitmap as large as the view,
 * transparent where nothing is drawn. The pen draws in the chosen colour with the alpha given to
 * init; the eraser clears back to transparent. A disabled view ignores touches, so they reach the
 * views beneath it.
 */
public class DrawView extends View {
	private Bitmap bitmap = null;
	private Canvas bitmapCanvas = null;
	private Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);
	private Paint paint = new Paint();
	private Path path = new Path();

	private int penAlpha = 255;
	private boolean eraser = false;
	private float lastX, lastY;
	private boolean moved = false;

	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(255);
	}

	/**
	 * Sets up the pen: black, width 10, round ends, drawn with the given alpha (0 to 255; the
	 * board uses 150 so the note shows through the ink).
	 */
	public void init(int alpha) {
		penAlpha = Math.max(0, Math.min(255, alpha));
		eraser = false;
		paint.reset();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(10);
		paint.setColor(Color.BLACK);
		paint.setAlpha(penAlpha);
		path.reset();
	}

	/**
	 * Erases the whole drawing.
	 */
	public void clear() {
		path.reset();
		if (bitmap != null)
			bitmap.eraseColor(Color.TRANSPARENT);
		invalidate();
	}

	/**
	 * Back to the pen, in this colour; the colour's own alpha is replaced by the one from init.
	 */
	public void setPaintColor(int color) {
		eraser = false;
		paint.setXfermode(null);
		paint.setColor(color);
		paint.setAlpha(penAlpha);
	}

	public void setPaintWidth(int width) {
		paint.setStrokeWidth(width);
	}

	/**
	 * Strokes from now on clear the drawing to transparent, until the next setPaintColor.
	 */
	public void setEraser() {
		eraser = true;
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		paint.setAlpha(255);
	}

	/**
	 * Called after the layout params have changed: the bitmap takes the new size now, keeping what
	 * was drawn. A size of 0 (or one not known yet) keeps the bitmap as it is.
	 */
	public void setResizeView() {
		ViewGroup.LayoutParams lp = getLayoutParams();
		int width = (lp != null && lp.width >= 0) ? lp.width : getWidth();
		int height = (lp != null && lp.height >= 0) ? lp.height : getHeight();
		resizeBitmap(width, height);
		invalidate();
	}

	/**
	 * The drawing as it is now (transparent where nothing is drawn); null before the view has a
	 * size.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	private void resizeBitmap(int width, int height) {
		if (width <= 0 || height <= 0)
			return;
		if (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height)
			return;
		Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas newCanvas = new Canvas(newBitmap);
		if (bitmap != null)
			newCanvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		bitmap = newBitmap;
		bitmapCanvas = newCanvas;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resizeBitmap(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap != null)
			canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		// The pen's stroke in progress is drawn over the bitmap and goes into it when the finger
		// lifts, so a stroke crossing itself keeps one even alpha. The eraser works on the bitmap
		// directly.
		if (!eraser)
			canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || bitmapCanvas == null)
			return false;

		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.reset();
			path.moveTo(x, y);
			lastX = x;
			lastY = y;
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Smooth the line through the midpoints of the touch points.
			path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			lastX = x;
			lastY = y;
			moved = true;
			if (eraser)
				bitmapCanvas.drawPath(path, paint);
			break;
		case MotionEvent.ACTION_UP:
			path.lineTo(x, y);
			// A tap without moving still leaves a dot.
			if (!moved && x == lastX && y == lastY)
				path.lineTo(x + 0.1f, y);
			bitmapCanvas.drawPath(path, paint);
			path.reset();
			break;
		case MotionEvent.ACTION_CANCEL:
			path.reset();
			break;
		default:
			return true;
		}
		invalidate();
		return true;
	}
}
