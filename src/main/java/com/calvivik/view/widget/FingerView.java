package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Writing pad for one character at a time. A short while after the finger lifts, the strokes are
 * cut to their bounds, scaled to the line height and added to the character list that showView
 * displays.
 */
public class FingerView extends View {

	private static final int LINE_HEIGHT = 80;
	private static final long COMMIT_DELAY = 800;

	public FingerShowView showView;
	private List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private final Path path = new Path();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastX;
	private float lastY;

	private final Runnable commit = new Runnable() {
		@Override
		public void run() {
			commitCharacter();
		}
	};

	public FingerView(Context context) {
		this(context, null);
	}

	public FingerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(FingerMatrix.colorValue);
		paint.setStrokeWidth(FingerMatrix.penSizeValue);
	}

	public void setDataBitmaps(List<Bitmap> bitmaps) {
		this.bitmaps = bitmaps;
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	public void setSize(int size) {
		paint.setStrokeWidth(size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				removeCallbacks(commit);
				path.moveTo(x, y);
				path.lineTo(x + 0.1f, y);
				break;
			case MotionEvent.ACTION_MOVE:
				path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
				break;
			case MotionEvent.ACTION_UP:
				path.lineTo(x, y);
				postDelayed(commit, COMMIT_DELAY);
				break;
			default:
				break;
		}
		lastX = x;
		lastY = y;
		invalidate();
		return true;
	}

	/** Turns the strokes written so far into one character bitmap, unless the page is full. */
	private void commitCharacter() {
		RectF bounds = new RectF();
		path.computeBounds(bounds, true);
		float pad = paint.getStrokeWidth();
		bounds.inset(-pad, -pad);
		if (!path.isEmpty() && bounds.width() > 0 && bounds.height() > 0 && (showView == null || !showView.cannotDraw)) {
			// Characters are scaled by the pad's height, so small strokes stay small.
			float scale = (float) LINE_HEIGHT / Math.max(getHeight(), 1);
			int w = Math.max(1, (int) (bounds.width() * scale));
			Bitmap character = Bitmap.createBitmap(w, LINE_HEIGHT, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(character);
			canvas.scale(scale, scale);
			canvas.translate(-bounds.left, 0);
			canvas.drawPath(path, paint);
			bitmaps.add(character);
			if (showView != null) {
				showView.invalidate();
			}
		}
		path.reset();
		invalidate();
	}
}
