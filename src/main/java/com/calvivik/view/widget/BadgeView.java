/*
 * The badge is never added to a layout. show() adds a Drawable to the target's overlay, and that
 * Drawable draws this TextView shifted to the target's right edge. place() measures and lays the
 * badge out by hand to fit its text, then resizes the overlay to the target, so it runs on every
 * show() and, while the badge is shown, on every setText. The shown flag keeps the overlay from
 * being added or removed twice.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

/**
 * Small red count shown on the top right corner of another view (e.g. a tab's RadioButton).
 * The badge is drawn in the target's overlay, so the target keeps its place in its parent.
 */
public class BadgeView extends TextView {

	private final View target;
	private boolean shown;

	private final Drawable overlay = new Drawable() {
		@Override
		public void draw(Canvas canvas) {
			canvas.save();
			// Moves the origin so the badge's right edge meets the target's right edge, at the
			// target's top.
			canvas.translate(target.getWidth() - getWidth(), 0);
			BadgeView.this.draw(canvas);
			canvas.restore();
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	};

	public BadgeView(Context context, View target) {
		super(context);
		this.target = target;
		int pad = (int) (4 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, 0, pad, 0);
		setTextColor(Color.WHITE);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.RED);
		// A corner radius four times the padding rounds the ends into a pill; at density 2, pad is
		// 8 px, so the radius and the minimum width are 32 px.
		bg.setCornerRadius(pad * 4);
		setBackground(bg);
		setMinWidth(pad * 4);
	}

	private void place() {
		// UNSPECIFIED lets the badge take its natural text size, since no parent measures it.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		measure(spec, spec);
		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		// The overlay drawable spans the whole target; the badge's place inside it comes from the
		// translate in draw.
		overlay.setBounds(0, 0, target.getWidth(), target.getHeight());
		target.invalidate();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		if (shown) {
			place();
		}
	}

	public void show() {
		if (!shown) {
			shown = true;
			target.getOverlay().add(overlay);
		}
		place();
	}

	public void hide() {
		if (shown) {
			shown = false;
			target.getOverlay().remove(overlay);
			target.invalidate();
		}
	}
}
