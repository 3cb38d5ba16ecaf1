/*
 * Draws a circular gauge. The border is always drawn; when showWave is on, a sine wave is clipped
 * to the circle and filled from the bottom up to waterLevelRatio. Each setter stores its value and
 * invalidates, so an animator calling setWaveShiftRatio every frame makes the wave scroll.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round gauge filled with a moving wave up to a water level (0 to 1), shown while a face is
 * verified.
 */
public class FaceWaveView extends View {

	private boolean showWave;
	private float waterLevelRatio = 0.5f;
	private float waveShiftRatio;
	private Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path wave = new Path();
	private Path circle = new Path();

	public FaceWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		wavePaint.setColor(Color.parseColor("#800d9add"));
		borderPaint.setColor(Color.parseColor("#0d9add"));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(4);
	}

	public void setShowWave(boolean showWave) {
		this.showWave = showWave;
		invalidate();
	}

	public void setWaterLevelRatio(float waterLevelRatio) {
		this.waterLevelRatio = waterLevelRatio;
		invalidate();
	}

	/** Moves the wave sideways by this share of its length (the screen's animator runs it 0 to 1). */
	public void setWaveShiftRatio(float waveShiftRatio) {
		this.waveShiftRatio = waveShiftRatio;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth();
		float height = getHeight();
		float radius = Math.min(width, height) / 2f;
		// Inset by 2, half the stroke width of 4, so the whole border stroke stays inside the
		// view.
		canvas.drawCircle(width / 2, height / 2, radius - 2, borderPaint);
		if (!showWave || width == 0) {
			return;
		}
		circle.reset();
		circle.addCircle(width / 2, height / 2, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(circle);
		// The level is measured down from the top: a ratio of 0.5 on a 200 px view puts the
		// surface at y 100, and a ratio of 1 puts it at the top.
		float level = height * (1 - waterLevelRatio);
		float amplitude = height * 0.05f;
		wave.reset();
		// The path starts at the bottom-left and closes through the bottom-right, so the area
		// under the curve is filled.
		wave.moveTo(0, height);
		// Samples every 4 px, with one full sine period across the width; a waveShiftRatio of 0.25
		// moves the wave by a quarter period.
		for (float x = 0; x <= width; x += 4) {
			wave.lineTo(x, level + amplitude * (float) Math.sin(2 * Math.PI * (x / width + waveShiftRatio)));
		}
		wave.lineTo(width, height);
		wave.close();
		canvas.drawPath(wave, wavePaint);
		canvas.restore();
	}
}
