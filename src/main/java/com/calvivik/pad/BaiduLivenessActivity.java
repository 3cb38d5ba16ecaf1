/*
 * Runs a face-liveness check on top of FaceLivenessActivity and reports the outcome to the caller
 * through the activity result. When liveness succeeds, the best-scoring cropped and source frames
 * are written to files and uploaded. Their returned upload keys are then posted to the server's
 * faceanalyse method along with the caller-supplied type. Liveness timeouts, server rejections and
 * upload failures update failure counters that are read from the launching intent and passed back,
 * so the caller can carry them across attempts. Every exit, including a confirmed cancel, finishes
 * with RESULT_OK and signals the outcome in the isSuccess and isCancle extras.
 */
package com.calvivik.pad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.model.ImageInfo;
import com.baidu.idl.face.platform.ui.FaceLivenessActivity;
import com.calvivik.view.http.CustomMultipartEntity;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class BaiduLivenessActivity extends FaceLivenessActivity {

    /**
     * Sent as the type parameter of the faceanalyse request; defaults to "0" when the launching
     * intent has none.
     */
    private String type;
    /**
     * Exit confirmation dialog, built lazily by whichever of the header back button or the back
     * key is used first, and then reused by both.
     */
    private AlertDialog dialog;
    /**
     * Failed-verification count, seeded from the intent and returned on failure; it is forced to 2
     * on upload failure so the toast threshold (greater than 1) is reached.
     */
    private int vertifyFailedCount;
    /**
     * Liveness timeout count, seeded from the intent and returned incremented when detection times
     * out.
     */
    private int liveFailedCount;
    /**
     * When false, the failure toast is suppressed even after the failure count passes 1.
     */
    private boolean shouldTipFailMessage=true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Base setup runs before the header texts on mRootView are replaced below.
        super.onCreate(savedInstanceState);
        setApplicationLanguage(this);
        TextView back_text=(TextView) mRootView.findViewById(R.id.back_text);
        back_text.setText(getApplication().getResources()
                .getString(R.string.baidu_back));
        TextView tv_title=(TextView) mRootView.findViewById(R.id.tv_title);
        tv_title.setText(getApplication().getResources()
                .getString(R.string.baidu_face_verification));
        // Only the dialog's positive button ends the activity, with isSuccess false and isCancle
        // true, so the caller can tell a cancel from a failure.
        findViewById(R.id.face_back).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {//显示对话框，弹出确认、取消框
                                if(dialog == null){
                                    dialog = new AlertDialog(BaiduLivenessActivity.this);
                                    dialog.builder();
                                    dialog.setMsg(getApplication().getString(R.string.exit));
                                    dialog.setTitle(getApplication().getString(
                                            R.string.tip));
                                    dialog.setCancelable(false);
                                    dialog.setNegativeButton(getApplication()
                                                    .getString(R.string.pop_clean),
                                            new View.OnClickListener() {

                                                // No extra action on cancel; the activity stays open
                                                // and detection continues.
                                                @Override
                                                public void onClick(View arg0) {
                                                }
                                            });
                                    dialog.setPositiveButton(getApplication().getString(R.string.sure),
                                            new View.OnClickListener() {

                                                @Override
                                                public void onClick(View view) {
                                                    Intent intent = new Intent();
                                                    intent.putExtra("isSuccess", false);
                                                    intent.putExtra("isCancle", true);
                                                    setResult(RESULT_OK, intent);
                                                    BaiduLivenessActivity.this.finish();
                                                }
                                            });
                                }
                                dialog.show();
                            }
                        });
        // Missing extras fall back to type "0", failure tips on, and both counters at 0.
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        if(type == null){
            type = "0";
        }
        shouldTipFailMessage = intent.getBooleanExtra("shouldTipFailMessage",true);
        vertifyFailedCount = intent.getIntExtra("vertifyFailedCount",0);
        liveFailedCount = intent.getIntExtra("liveFailedCount",0);
    }
    /**
     * 语言
     */
    public static void setApplicationLanguage(Context mContext) {
    }

    /**
     * Handles two outcomes: a completed OK result goes on to server verification, and a
     * remind-code timeout ends the activity as a liveness failure. Any other status is left to the
     * base class only.
     */
    @Override
    public void onLivenessCompletion(FaceStatusNewEnum status, String message,
                                     HashMap<String, ImageInfo> base64ImageCropMap,
                                     HashMap<String, ImageInfo> base64ImageSrcMap,
                                     int currentLivenessCount) {
        super.onLivenessCompletion(status, message, base64ImageCropMap, base64ImageSrcMap,
                currentLivenessCount);
        // Requires both the OK status and mIsCompletion; the preview is stopped before the slow
        // upload so the camera image is frozen while verification runs.
        if (status == FaceStatusNewEnum.OK && mIsCompletion) {
            if (mCamera != null) {
                mCamera.stopPreview();
            }
            handleResult(base64ImageCropMap,base64ImageSrcMap);
        }else if(status == FaceStatusNewEnum.DetectRemindCodeTimeout){
            ActivityUtil.DisplayToast(BaiduLivenessActivity.this,getApplication().getResources()
                    .getString(R.string.liveness_detection_failed_timeout));
            Intent intent =new Intent();
            // The pre-increment returns the updated count: an intent value of 1 comes back as 2.
            // The verification counter is not returned on this path.
            intent.putExtra("liveFailedCount",++liveFailedCount);
            intent.putExtra("isSuccess", false);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Runs upload and verification through EMobileTask.doAsync while showing the in-verification
     * message. The Callable returns an empty string on success and otherwise the message to show.
     * The first callback turns that string into the activity result, and the second handles a
     * thrown exception.
     */
    private void handleResult(final HashMap<String, ImageInfo> imageCropMap, final HashMap<String, ImageInfo> imageSrcMap){
        EMobileTask.doAsync(this,
                null,
                getApplication().getString(R.string.in_verification),
                new Callable<String>() {

                    @Override
                    public String call() throws Exception {


                        // Frame keys must have at least three underscore-separated parts, with a
                        // number as the third; otherwise split or Float.valueOf throws and the
                        // exception callback runs. Comparing score2 to score1 sorts in descending
                        // order: for scores 0.9 and 0.7, comparing 0.7 to 0.9 is negative, so the
                        // 0.9 frame comes first.
                        Comparator<Map.Entry<String, ImageInfo>> compartor = new Comparator<Map.Entry<String,ImageInfo>>() {
                            public int compare(Map.Entry<String,ImageInfo> o1, Map.Entry<String,ImageInfo> o2) {
                                String key1 = o1.getKey();
                                String[] keyParts1 = key1.split("_");
                                String score1 = keyParts1[2];

                                String key2 =o2.getKey();
                                String[] keyParts2 = key2.split("_");
                                String score2 = keyParts2[2];

                                return Float.valueOf(score2).compareTo(Float.valueOf(score1)); //按照分数降序排序。
                            }
                        };

                        //获取图片，分析得分，获取最大得分的那个图片去服务器中分析。
                        String imageCropMapbase64 = "";
                        String imageSrcMapPath = "";
                        // After sorting, element 0 is the best-scoring frame. Its base64 data is
                        // written to a PNG under bdcollectionface, and the variable then holds
                        // that file path. With a null or empty map, the path stays empty.
                        if (imageCropMap != null && imageCropMap.size() > 0) {
                            List<Map.Entry<String, ImageInfo>> list1 = new ArrayList<Map.Entry<String, ImageInfo>>(imageCropMap.entrySet());
                            Collections.sort(list1, compartor);
                            imageCropMapbase64 = list1.get(0).getValue().getBase64();
                            imageCropMapbase64 = ActivityUtil.getPathFromBase64(BaiduLivenessActivity.this, imageCropMapbase64, "bdcollectionface", "imageCrop.png");
                        }
                        if (imageSrcMap != null && imageSrcMap.size() > 0) {
                            List<Map.Entry<String, ImageInfo>> list2 = new ArrayList<Map.Entry<String, ImageInfo>>(imageSrcMap.entrySet());
                            Collections.sort(list2, compartor);
                            imageSrcMapPath = list2.get(0).getValue().getBase64();
                            imageSrcMapPath = ActivityUtil.getPathFromBase64(BaiduLivenessActivity.this, imageSrcMapPath, "bdcollectionface", "imageSrcMap.png");
                        }
                        // Two separate multipart entities with no-op progress listeners, one for
                        // each upload.
                        CustomMultipartEntity multipartContent = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
                            @Override
                            public void transferred(long num) {

                            }
                        });

                        CustomMultipartEntity multipartContent1 = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
                            @Override
                            public void transferred(long num) {

                            }
                        });
                        String uploadKey;
                        String uploadKey1;
                        // The source frame is uploaded first and its key becomes uploadKeyEnv; the
                        // crop frame's key then becomes uploadKey. Each key starts as a fresh UID
                        // and is replaced by the uploadKey in the first element of the response's
                        // upload array.
                        try {
                            uploadKey1 = StringUtil.getUid();
                            JSONObject evnfielObject = EMobileHttpClientData.uploadImageForRong(uploadKey1, imageSrcMapPath, BaiduLivenessActivity.this, multipartContent);
                            JSONArray evnjsonArray = evnfielObject.getJSONArray("upload");
                            JSONObject evnjson = evnjsonArray.getJSONObject(0);
                            uploadKey1 = ActivityUtil.getDataFromJson(evnjson, "uploadKey");

                            uploadKey = StringUtil.getUid();
                            JSONObject fielObject = EMobileHttpClientData.uploadImageForRong(uploadKey, imageCropMapbase64, BaiduLivenessActivity.this,multipartContent1);
                            JSONArray jsonArray = fielObject.getJSONArray("upload");
                            JSONObject json = jsonArray.getJSONObject(0);
                            uploadKey = ActivityUtil.getDataFromJson(json,"uploadKey");
                        }catch(Exception e){
                            e.printStackTrace();
                            vertifyFailedCount = 2;
                            return getApplication().getString(R.string.image_upload_failure);
                        }

                        String serverResult = "";
                        // Both keys must be non-empty to call faceanalyse; delta carries the
                        // current time in milliseconds.
                        if (!StringUtil.isEmpty(uploadKey)&&!StringUtil.isEmpty(uploadKey1)) {
                            EMobileHttpClient client = EMobileHttpClient.getInstance(BaiduLivenessActivity.this);
                            String url = Constants.serverAdd + "?method=faceanalyse";
                            NameValuePair para1 = new BasicNameValuePair("uploadKey", uploadKey);
                            NameValuePair para2 = new BasicNameValuePair("uploadKeyEnv", uploadKey1);
                            NameValuePair para3 = new BasicNameValuePair("delta", System.currentTimeMillis() + "");
                            NameValuePair para4 = new BasicNameValuePair("type", type);
                            JSONObject jsonObject = client.postAndGetJson(url, para1, para2, para3, para4);
                            // Status "1" leaves serverResult empty, which the result callback
                            // treats as success. Any other status increments the counter and uses
                            // the server's description, or a generic message when that is empty. A
                            // null reply, or one without result, also counts as a failure.
                            if (jsonObject != null && jsonObject.has("result")) {
                                JSONObject resultJson = jsonObject.getJSONObject("result");
                                String result = ActivityUtil.getDataFromJson(resultJson, "status");
                                if ("1".equals(result)) {//成功
                                } else {
                                    vertifyFailedCount++;
                                    serverResult = ActivityUtil.getDataFromJson(resultJson, "description");
                                    if (StringUtil.isEmpty(serverResult)) {
                                        serverResult = getApplication().getString(R.string.face_verification_failed);
                                    }
                                }
                            } else {
                                vertifyFailedCount++;
                                serverResult = getApplication().getString(R.string.failed_to_get_data_form_server);
                            }
                        } else {
                            // An empty key returned by the server is handled like an upload
                            // failure.
                            vertifyFailedCount=2;
                            serverResult = getApplication().getString(R.string.image_upload_failure);
                        }
                        return serverResult;
                    }
                },
                new Callback<String>() {

                    @Override
                    public void onCallback(String serverResult) {
                        // An empty serverResult means success and is returned without counters.
                        // Otherwise the updated count is returned, and the toast shows only past
                        // the first failure: with an intent count of 1 and a rejection, the count
                        // becomes 2 and the message shows if tips are enabled.
                        Intent intent =new Intent();
                        if(StringUtil.isEmpty(serverResult)){
                            intent.putExtra("isSuccess",true);
                        }else{
                            intent.putExtra("vertifyFailedCount",vertifyFailedCount);
                            intent.putExtra("isSuccess",false);
                            if(vertifyFailedCount>1&&shouldTipFailMessage) {
                                ActivityUtil.DisplayToast(BaiduLivenessActivity.this, serverResult);
                            }
                        }
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                },
                new Callback<Exception>() {
                    @Override
                    public void onCallback(Exception pCallbackValue) {
                        // Exceptions escaping the task are shown in a toast and returned as a
                        // plain failure, without either counter.
                        ExceptionWorkAndToast.ExceptionToast(BaiduLivenessActivity.this,pCallbackValue);
                        Intent intent =new Intent();
                        intent.putExtra("isSuccess",false);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }, false, true);
    }

    /**
     * The back key is always consumed and shows the same exit confirmation as the header button;
     * other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(dialog == null){
                dialog = new AlertDialog(this);
                dialog.builder();
                dialog.setMsg(getApplication().getString(R.string.exit));
                dialog.setTitle(getApplication().getString(R.string.tip));
                dialog.setCancelable(false);
                dialog.setNegativeButton(getApplication().getString(R.string.pop_clean),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                            }
                        });
                dialog.setPositiveButton(getApplication().getString(R.string.sure),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.putExtra("isSuccess", false);
                                intent.putExtra("isCancle", true);
                                setResult(RESULT_OK, intent);
                                BaiduLivenessActivity.this.finish();
                            }
                        });
            }
            dialog.show();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, e);
        }
        return flag;
    }

    @Override
    public void finish() {
        super.finish();
    }
}
