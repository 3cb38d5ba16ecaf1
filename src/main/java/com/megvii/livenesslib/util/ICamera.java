package com.megvii.livenesslib.util;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.widget.RelativeLayout;

import java.io.IOException;

/**
 * The face screen's camera: the front camera (or the first one where none faces the user), its
 * preview and its frames.
 */
public class ICamera {

	public Camera mCamera;
	private int cameraId;
	private int previewWidth;
	private int previewHeight;
	private int angle;

	/** Opens the camera; null when the device has none or it can't be opened. */
	public Camera openCamera(Activity activity) {
		try {
			int count = Camera.getNumberOfCameras();
			if (count == 0) {
				return null;
			}
			cameraId = 0;
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < count; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					cameraId = i;
					break;
				}
			}
			mCamera = Camera.open(cameraId);
			Camera.Size size = mCamera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			angle = getCameraAngle(activity);
			mCamera.setDisplayOrientation(angle);
		} catch (Exception e) {
			e.printStackTrace();
			mCamera = null;
		}
		return mCamera;
	}

	/** The preview's size on screen: as large as the screen allows, in the turned picture's shape. */
	public RelativeLayout.LayoutParams getLayoutParam() {
		int width = angle % 180 == 0 ? previewWidth : previewHeight;
		int height = angle % 180 == 0 ? previewHeight : previewWidth;
		float scale = Math.min(Screen.mWidth / (float) width, Screen.mHeight / (float) height);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (width * scale), (int) (height * scale));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		return params;
	}

	public void startPreview(SurfaceTexture surfaceTexture) throws IOException {
		if (mCamera != null) {
			mCamera.setPreviewTexture(surfaceTexture);
			mCamera.startPreview();
		}
	}

	/** Hands each preview frame to the callback. */
	public void actionDetect(Camera.PreviewCallback callback) {
		if (mCamera != null) {
			mCamera.setPreviewCallback(callback);
		}
	}

	public void closeCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/** Degrees the camera's picture is turned from the screen as the activity shows it now. */
	public int getCameraAngle(Activity activity) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}
}
