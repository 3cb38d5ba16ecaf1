package com.megvii.livenesslib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.megvii.livenessdetection.DetectionFrame;
import com.megvii.livenessdetection.bean.FaceInfo;

/**
 * Drawn over the camera preview: a frame around the face the detector found.
 */
public class FaceMask extends View {

	private Paint paint = new Paint();
	private RectF face;
	private boolean frontal;

	public FaceMask(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
	}

	/** The face of this frame; a frame without one (or null) clears the mask. */
	public void setFaceInfo(DetectionFrame detectionFrame) {
		FaceInfo info = detectionFrame != null ? detectionFrame.getFaceInfo() : null;
		face = info != null ? info.position : null;
		postInvalidate();
	}

	/** A front camera's preview is mirrored, and so is the face's place on it. */
	public void setFrontal(boolean frontal) {
		this.frontal = frontal;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (face != null) {
			float left = frontal ? 1 - face.right : face.left;
			float right = frontal ? 1 - face.left : face.right;
			canvas.drawRect(left * getWidth(), face.top * getHeight(), right * getWidth(), face.bottom * getHeight(), paint);
		}
	}
}
