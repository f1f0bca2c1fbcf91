package com.quaveza.seamsi.part;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * ImageView that fits its image, zooms it with two fingers up to the maximum zoom and pans the
 * zoomed image within its bounds. A tap that neither moved nor zoomed reaches the click listener.
 */
public class TouchImageView extends ImageView {

	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final PointF last = new PointF();
	private final PointF down = new PointF();
	private final int touchSlop;
	private float maxZoom = 3f;
	private float zoom = 1f;
	private boolean tap;

	public TouchImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The factor is clamped so the zoom stays between the fitted size and maxZoom.
				float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), maxZoom / zoom));
				zoom *= factor;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInBounds();
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * Centers the whole image in the view at zoom 1.
	 */
	private void fitImage() {
		Drawable drawable = getDrawable();
		zoom = 1f;
		if (drawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(matrix);
	}

	/**
	 * Centers an image smaller than the view and keeps a larger one from leaving an edge uncovered.
	 */
	private void keepInBounds() {
		if (getDrawable() == null) {
			return;
		}
		RectF rect = imageRect();
		matrix.postTranslate(correction(rect.left, rect.right, getWidth()), correction(rect.top, rect.bottom, getHeight()));
		setImageMatrix(matrix);
	}

	private static float correction(float start, float end, float size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}

	private RectF imageRect() {
		Drawable drawable = getDrawable();
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(rect);
		return rect;
	}

	/**
	 * A zoomed image that can still pan keeps the drag, so a pager around it does not turn the
	 * page.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		if (getDrawable() == null || zoom <= 1f) {
			return false;
		}
		RectF rect = imageRect();
		return direction < 0 ? rect.left < 0 : rect.right > getWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down.set(event.getX(), event.getY());
			last.set(down);
			tap = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			tap = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.hypot(event.getX() - down.x, event.getY() - down.y) > touchSlop) {
				tap = false;
			}
			if (!tap && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				keepInBounds();
			}
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger left on the screen carries on the pan from where it is.
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(remaining), event.getY(remaining));
			break;
		case MotionEvent.ACTION_UP:
			if (tap) {
				performClick();
			}
			break;
		}
		return true;
	}
}
