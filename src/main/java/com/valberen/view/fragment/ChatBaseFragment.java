/*
 * Shared base for the chat screens. Subclasses supply their root view and four send methods, and
 * sendForwardMsg routes a forwarded message bundle to one of them by its numeric content type.
 * onActivityCreated builds the screen metrics and the input method manager that
 * hideOrShowSoftInput uses, so soft-input calls depend on it having run. The class also offers
 * helpers to show toasts, find views inside the subclass's main view, broadcast a refresh of the
 * recent list, and open a person's profile in the right pane of WorkCenterPadActivity.
 */
package com.valberen.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.pad.service.MessageService;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.ScreenInfo;
import com.calvivik.view.dialog.IFavoriteCharacterDialogListener;
import com.calvivik.view.util.ActivityUtil;

import org.apache.commons.lang3.math.NumberUtils;

public abstract class ChatBaseFragment extends BaseFragment implements IFavoriteCharacterDialogListener{
	public ScreenInfo screenInfo;
	protected InputMethodManager imm;
	/**
	 * Request code that ChatPersonSettingFragment.onActivityResult checks to recognise the result
	 * of a people picker.
	 */
	public final static int HR_REQUEST_CODE=1000;
	protected SharedPreferences mPref;
	// 消息类型
	protected static final int TYPE_TEXT = 0;
	/**
	 * These values are the numbers that sendForwardMsg expects in the "content_type" string of a
	 * forwarded bundle.
	 */
	protected static final int TYPE_PIC = 1;
	protected static final int TYPE_VOICE = 2;
	protected static final int TYPE_MAP = 3;
	protected final String SEND = "1";
	protected final String RECEIVE = "0";
	protected final int FRESH_COUNT = 5;
	protected int pictureWith;
	/**
	 * The paths nest as chat/receive/{image,audio}/ and chat/send/{image,audio}/. For example,
	 * File_IMG_RECEIVE_DIR is "/Android/data/com.calvivik.view/chat/receive/image/".
	 */
	private final String File_CHAT = "/Android/data/com.calvivik.view/chat/";
	private final String File_RECEIVE_DIR = File_CHAT
			+ "receive/";
	private final String File_SEND_DIR = File_CHAT + "send/";
	public final String File_IMG_RECEIVE_DIR = File_RECEIVE_DIR
			+ "image/";
	public final String File_AUDIO_RECEIVE_DIR = File_RECEIVE_DIR
			+ "audio/";
	public final String File_IMG_SEND_DIR = File_SEND_DIR + "image/";
	public final String File_AUDIO_SEND_DIR = File_SEND_DIR + "audio/";
	
	abstract public View getMainView();
	/**
	 * 发送文本消息
	 * 
	 * @param contentString
	 */
	public abstract void send(String contentString);

	/**
	 * 发送位置消息
	 * 
	 * @param positison
	 * @param latLon
	 */
	public abstract void sendPosition(String positison, String latLon);

	/**
	 * 发送图像消息
	 * 
	 * @param imagePath
	 */
	public abstract void sendImage(String imagePath);

	/**
	 * 发送语音消息
	 * 
	 * @param imagePath
	 */
	public abstract void sendVoice(String imagePath);
	/**
	 * imm is assigned in onActivityCreated, so this method may only be called after that point in
	 * the lifecycle.
	 */
	public void hideOrShowSoftInput(boolean isShowSoft, EditText editText) {
		if (isShowSoft) {
			imm.showSoftInput(editText, 0);
		} else {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}

	}

	protected void sendForwardMsg(Bundle mBundle) {
		// NumberUtils.toInt yields -1 for a null or non-numeric type, and -1 matches no case, so
		// such a bundle sends nothing. For example, "1" selects TYPE_PIC and passes "content" to
		// sendImage.
		switch (NumberUtils.toInt(mBundle.getString("content_type"), -1)) {
		case TYPE_TEXT: {
			send(mBundle.getString("content"));
		}
			break;
		case TYPE_PIC: {
			sendImage(mBundle.getString("content"));
		}
			break;
		case TYPE_VOICE: {
			sendVoice(mBundle.getString("content"));
		}
			break;
		// For map messages, "content" becomes the position text and "content_big_img" is passed as
		// the latLon argument.
		case TYPE_MAP: {
			sendPosition(mBundle.getString("content"),
					mBundle.getString("content_big_img"));
		}
			break;
		}
	}
	 
	 /**
	  * Returns the external storage root only while the medium is mounted, otherwise null. Callers
	  * must check for null before appending the File_* directories.
	  */
	 public String getSDPath() {

		 

		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在

		if (sdCardExist) {

			return Environment.getExternalStorageDirectory().toString(); // 获取根目录
		} else {
			return null;
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.screenInfo = new ScreenInfo(getActivity());
		// The left_pane and mid_pane widths are subtracted so that screenInfo describes only the
		// right-hand chat area. For example, 1280 px minus 200 and 300 leaves 780 px.
		this.screenInfo.setWidthPixels(this.screenInfo.getWidthPixels()-getResources().getDimensionPixelSize(R.dimen.left_pane)-getResources().getDimensionPixelSize(R.dimen.mid_pane));
		imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
	}
	public void DisplayToast(String str) {
		Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Each chat fragment that resumes clears this static flag on MessageService.
		MessageService.isSendNotify=false; 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Delegates to the subclass's getMainView, so it works only once onCreateView has stored that
	 * view.
	 */
	public View findViewById(int id){
		return getMainView().findViewById(id);
	}
	
	public void notifyRecent() {
		// Broadcast with packType 3, sent through the activity field inherited from BaseFragment.
		Intent intent = new Intent("com.calvivik.pad.WeXinMainActivity");
		intent.putExtra("packType", 3);    
		activity.sendBroadcast(intent);
	}
	@Override
	public View leftMenuId() {
		return null;
	}
	@Override
	public void firstNotLoadedDestroy() {
		
	}
	@Override
	public void updateMenu() {
		
	}
	@Override
	public void onListItemSelected(String value, int number) {
		
	}
	/**
	 * A missing id stops with a toast. Otherwise the profile is shown only when the host is
	 * WorkCenterPadActivity: it adds fragment "6", keyed "6,<loginId>", into R.id.right, then
	 * hides new_layout and shows create_in.
	 */
	public void showPersonInfo(String loginId) {
		if (ActivityUtil.isNull(loginId)) {
			ActivityUtil.DisplayToast(activity, "找不到人员id");
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("userId", loginId);
		bundle.putBoolean("shouldShowBack", true);
		if (activity instanceof WorkCenterPadActivity) {
			((WorkCenterPadActivity) activity)
					.addFragment("6", "", "", "", "6," + loginId,
							R.id.right, false, bundle);
			((WorkCenterPadActivity) activity).new_layout
					.setVisibility(View.INVISIBLE);
			((WorkCenterPadActivity) activity).create_in
					.setVisibility(View.VISIBLE);
		}
	}
}
