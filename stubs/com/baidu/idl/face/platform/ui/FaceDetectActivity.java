/*
 * Stand-in for Baidu face SDK's collection screen com.baidu.idl.face.platform.ui.FaceDetectActivity
 * (faceplatform-ui module, not served by any registry); see FaceStandInActivity.
 */
package com.baidu.idl.face.platform.ui;

import java.util.HashMap;

import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.model.ImageInfo;

public class FaceDetectActivity extends FaceStandInActivity {

	public void onDetectCompletion(FaceStatusNewEnum status, String message,
			HashMap<String, ImageInfo> base64ImageCropMap, HashMap<String, ImageInfo> base64ImageSrcMap) {
		mIsCompletion = status == FaceStatusNewEnum.OK;
		if (mIsCompletion && base64ImageCropMap != null && !base64ImageCropMap.isEmpty()) {
			// the collected face the screen uploads
			mBmpStr = base64ImageCropMap.values().iterator().next().getBase64();
		}
	}

	@Override
	void onDetectTimeout() {
		onDetectCompletion(FaceStatusNewEnum.DetectRemindCodeTimeout, "timeout",
				new HashMap<String, ImageInfo>(), new HashMap<String, ImageInfo>());
	}
}
