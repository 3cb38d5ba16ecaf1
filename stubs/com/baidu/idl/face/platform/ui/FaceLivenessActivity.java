/*
 * Stand-in for Baidu face SDK's liveness screen com.baidu.idl.face.platform.ui.FaceLivenessActivity
 * (faceplatform-ui module, not served by any registry); see FaceStandInActivity.
 */
package com.baidu.idl.face.platform.ui;

import java.util.HashMap;

import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.model.ImageInfo;

public class FaceLivenessActivity extends FaceStandInActivity {

	public void onLivenessCompletion(FaceStatusNewEnum status, String message,
			HashMap<String, ImageInfo> base64ImageCropMap, HashMap<String, ImageInfo> base64ImageSrcMap,
			int currentLivenessCount) {
		mIsCompletion = status == FaceStatusNewEnum.OK;
	}

	@Override
	void onDetectTimeout() {
		onLivenessCompletion(FaceStatusNewEnum.DetectRemindCodeTimeout, "timeout",
				new HashMap<String, ImageInfo>(), new HashMap<String, ImageInfo>(), 0);
	}
}
