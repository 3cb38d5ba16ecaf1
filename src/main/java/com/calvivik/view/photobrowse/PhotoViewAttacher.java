/*
 * Zooms and pans the photo with two matrices. baseMatrix fits the drawable into the view and is
 * recomputed by update at construction and whenever the view's size changes. suppMatrix holds the
 * user's zoom and pan on top of that fit. Each gesture changes suppMatrix first, then apply
 * corrects the translation and shows baseMatrix followed by suppMatrix. onTouch feeds every event
 * to both detectors and decides whether the parent may take the gesture.
 */
package com.calvivik.view.photobrowse;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Makes an ImageView zoomable: the photo is fitted to the view, pinching zooms it (1x to 3x),
 * double tap toggles 2x, and a zoomed photo can be dragged. A tap reports where on the photo it
 * fell, as fractions of its width and height; a long press goes to the long-click listener.
 * While the photo is zoomed, drags stay with it instead of the pager.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

	/**
	 * Measured against the fitted size, which is scale 1.
	 */
	private static final float MAX_SCALE = 3f;

	public interface OnPhotoTapListener {
		public void onPhotoTap(View view, float x, float y);
	}

	private final ImageView imageView;
	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	/**
	 * Scratch matrix shared by displayRect and apply, so each rebuilds it from the other two
	 * matrices before use.
	 */
	private final Matrix drawMatrix = new Matrix();
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;
	private OnPhotoTapListener onPhotoTapListener;
	private View.OnLongClickListener onLongClickListener;

	public PhotoViewAttacher(ImageView imageView) {
		this.imageView = imageView;
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		imageView.addOnLayoutChangeListener(this);
		gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				RectF rect = displayRect();
				// Example: for a photo with rect.left 100 and width 400, a tap at x 300 reports
				// 0.5. Taps outside the photo are ignored.
				if (onPhotoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
					onPhotoTapListener.onPhotoTap(PhotoViewAttacher.this.imageView, (e.getX() - rect.left) / rect.width(),
							(e.getY() - rect.top) / rect.height());
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Below 1.5 the photo zooms to 2, otherwise back to 1. The factor passed on is
				// relative, so at scale 1 it is 2.
				float target = getScale() < 1.5f ? 2f : 1f;
				zoom(target / getScale(), e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (onLongClickListener != null) {
					onLongClickListener.onLongClick(PhotoViewAttacher.this.imageView);
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// onScroll reports the distance scrolled (previous point minus current), so the
				// photo moves by its negation.
				suppMatrix.postTranslate(-dx, -dy);
				apply();
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		update();
	}

	public void setOnPhotoTapListener(OnPhotoTapListener onPhotoTapListener) {
		this.onPhotoTapListener = onPhotoTapListener;
	}

	public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
		this.onLongClickListener = onLongClickListener;
	}

	/**
	 * Reads only the X scale. This holds because zoom always scales both axes alike and nothing
	 * rotates.
	 */
	private float getScale() {
		float[] values = new float[9];
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void zoom(float factor, float focusX, float focusY) {
		// Clamps the result to 1–3. For example, at scale 2.5 a factor of 1.5 would reach 3.75, so
		// the factor becomes 3 / 2.5 = 1.2.
		float scale = getScale() * factor;
		if (scale < 1f) {
			factor = 1f / getScale();
		} else if (scale > MAX_SCALE) {
			factor = MAX_SCALE / getScale();
		}
		suppMatrix.postScale(factor, factor, focusX, focusY);
		apply();
	}

	private RectF displayRect() {
		Drawable d = imageView.getDrawable();
		if (d == null) {
			return null;
		}
		// The drawable's own bounds, mapped through the combined matrix into view coordinates.
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		drawMatrix.mapRect(rect);
		return rect;
	}

	/** Keeps the photo centred where it is smaller than the view and its edges on screen. */
	private void apply() {
		RectF rect = displayRect();
		if (rect != null) {
			float w = imageView.getWidth();
			float h = imageView.getHeight();
			float dx = 0;
			float dy = 0;
			// For example, in a view 1000 wide, a photo 600 wide at left 50 moves by 150 to sit
			// centred. A wider photo with left 20 moves by -20 so no gap shows.
			if (rect.width() <= w) {
				dx = (w - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < w) {
				dx = w - rect.right;
			}
			if (rect.height() <= h) {
				dy = (h - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < h) {
				dy = h - rect.bottom;
			}
			suppMatrix.postTranslate(dx, dy);
		}
		// Rebuilt after the correction, because displayRect filled it before suppMatrix changed.
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		imageView.setImageMatrix(drawMatrix);
	}

	/** Fits the photo into the view and drops any zoom. */
	private void update() {
		Drawable d = imageView.getDrawable();
		int w = imageView.getWidth();
		int h = imageView.getHeight();
		baseMatrix.reset();
		suppMatrix.reset();
		// Before layout the view's size is 0. A drawable may also report no intrinsic size. In
		// either case baseMatrix stays identity.
		if (d != null && w > 0 && h > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()), new RectF(0, 0, w, h),
					Matrix.ScaleToFit.CENTER);
		}
		apply();
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
			int oldBottom) {
		// update drops the zoom, so only a size change triggers it; a move alone keeps the current
		// zoom.
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
			update();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getParent() != null) {
			// While zoomed (1.01 allows for float error) or with several fingers down, the parent
			// may not intercept, so drags pan the photo. Otherwise swipes reach the pager.
			v.getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f || event.getPointerCount() > 1);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Returning true keeps the rest of each gesture coming to this listener.
		return true;
	}
}
