/*
 * Drives a people picker. Each row shows a name, an avatar loaded through ImageLoader, a check
 * mark from the "selected" flag and a letter header where the pinyin initial changes. Selecting a
 * row flies a copy of the avatar to the selected-count text and writes the choice with an order
 * number through SQLTransaction; when the fly-in ends, it posts message 1000 with arg2 0.
 * Deselecting writes "0" and posts arg2 1 at once. When the "isSingleSelecte" preference is on, a
 * new choice first clears the flags in allDataList, in the database and on the first flagged row
 * of dataList.
 */
package com.calvivik.pad.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.CommonGroupActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.Constants;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class HRListAdapter extends BaseAdapter {
	private Activity mActivity;

	private LayoutInflater layoutInflater;
	private ImageLoader mImageLoader;
	/**
	 * Forwarded as DisplayImage's third argument for row avatars, while the fly animation always
	 * passes true.
	 */
	private boolean mBusy = false;
	private Handler mHandler;
	/**
	 * Target of the fly animation; its window position gives the end point.
	 */
	private TextView selectedButton;
	/**
	 * The window's decor view, which receives a fresh animation layer on every selection.
	 */
	private ViewGroup rootView;

	private ArrayList<Map<String, String>> dataList; // 排序后的list，拼音
	private ArrayList<Map<String, String>> allDataList;// 所有数据
	/**
	 * Milliseconds for the second stage of the fly animation; firstAnimationDuration sets the
	 * first stage.
	 */
	private final int AnimationDuration = 500;
	private final int firstAnimationDuration = 300;

	public HRListAdapter(Activity mActivity, Handler mHandler, ArrayList<Map<String, String>> dataList, ArrayList<Map<String, String>> allDataList) {
		selectedButton = (TextView) mActivity.findViewById(R.id.selected_text);
		layoutInflater = LayoutInflater.from(mActivity);
		rootView = (ViewGroup) mActivity.getWindow().getDecorView();
		this.mActivity = mActivity;
		this.mHandler = mHandler;
		mImageLoader = ImageLoader.getInstance(mActivity);
		// A null dataList leaves the field null, and getCount then reports zero.
		if (dataList != null) {
			this.dataList = dataList;
		}
		if (allDataList != null) {
			this.allDataList = allDataList;
		}

	}

	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.hr_list_item, null);
			holder = new ViewHolder();
			holder.checkBox = (ImageView) convertView.findViewById(R.id.check_box);
			holder.firstCharHintTextView = (TextView) convertView.findViewById(R.id.text_first_char_hint);
			holder.nameTextView = (TextView) convertView.findViewById(R.id.user_name);
			holder.userFace = (ImageView) convertView.findViewById(R.id.user_face);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Map<String, String> people = dataList.get(position);

		holder.nameTextView.setText(people.get("Name"));

		/** 拼音首字母变化时显示分组提示 * */
		char currentChar = ' ';
		// A row gets a header when its initial differs from the row above. A missing or blank
		// PYName counts as '#', and so does the row above the first. For example, rows "li", "liu"
		// and "wang" show headers L, none and W, while a first row with no pinyin shows none.
		char previewChar = ' ';
		if ((position - 1) >= 0) {
			if (dataList.get(position - 1).get("PYName") != null && dataList.get(position - 1).get("PYName").trim().length() > 0)
				previewChar = dataList.get(position - 1).get("PYName").charAt(0);
			else
				previewChar = '#';

		} else {
			previewChar = '#';
		}

		if (people.get("PYName") != null && people.get("PYName").trim().length() > 0)
			currentChar = people.get("PYName").charAt(0);
		else
			currentChar = '#';

		if (currentChar != previewChar) {
			holder.firstCharHintTextView.setVisibility(View.VISIBLE);
			holder.firstCharHintTextView.setText(String.valueOf(currentChar).toUpperCase(Locale.getDefault()));

		} else {
			holder.firstCharHintTextView.setVisibility(View.GONE);
		}

		if ("1".equals(people.get("selected")))
			holder.checkBox.setBackgroundResource(R.drawable.check_box_selected);
		else
			holder.checkBox.setBackgroundResource(R.drawable.check_box_unselected);

		// The placeholder is set before loading so a recycled row does not keep the previous
		// person's face while the new one loads, or when this person has no HeaderURL.
		holder.userFace.setImageResource(R.drawable.widget_dface_loading);

		if (people.get("HeaderURL") != null && people.get("HeaderURL").trim().length() > 0) {
			// The image URL is the server address with "client" replaced by "downloadpic", plus
			// HeaderURL as the url parameter and a thumbnail flag.
			String imageUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + people.get("HeaderURL") + "&thumbnail=1";
			mImageLoader.DisplayImage(imageUrl, holder.userFace, mBusy);
		}

		final ImageView checkBox = holder.checkBox;
		final ImageView iView = holder.userFace;
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!"1".equals(people.get("selected"))) {
					if (iView != null)
						setAnim(iView, position);

					if (EMobileApplication.mPref.getBoolean("isSingleSelecte", false)){
						updateSingle();
						SQLTransaction.getInstance().resetPeopleUnseletect();
						// updateSingle clears only allDataList, so the flagged row in dataList is
						// cleared here as well; only the first flagged row is found.
						int lastSelectedID = getLastSelected();
						if(lastSelectedID != -1){
							dataList.get(lastSelectedID).put("selected","0");
							
						}
						notifyDataSetChanged();
					}

					// selectOrderIndex is raised twice, so if it was 4, the stored order is 6 and
					// the field ends at 6.
					CommonGroupActivity.selectOrderIndex++;
					SQLTransaction.getInstance().updateHrmResource(people.get("ID"), "1", String.valueOf(++CommonGroupActivity.selectOrderIndex));

					// The map is changed in place, so the next getView of this row draws it as
					// selected.
					people.put("selected", "1");
					checkBox.setBackgroundResource(R.drawable.check_box_selected);
				} else {
					people.put("selected", "0");
					SQLTransaction.getInstance().updateHrmResource(people.get("ID"), "0");

					checkBox.setBackgroundResource(R.drawable.check_box_unselected);
					Message message = new Message();
					message.what = 1000;
					message.arg2 = 1;
					mHandler.sendMessage(message);
				}
			}
		});

		return convertView;
	}

	/**
	 * 
	 * 将view添加到动画层
	 */
	private ImageView addViewToAnimLayout(ViewGroup group, ImageView view, int[] location) {
		// The 64 by 64 pixel copy is placed by margins at the avatar's window coordinates. The
		// margins take effect because the layer is a LinearLayout filling the decor view.
		int x = location[0];
		int y = location[1];
		group.addView(view);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(64, 64);
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);
		return view;
	}

	private void setAnim(ImageView userFace, int index) {
		// The second stage shrinks from 0.8 to 0.1 around a pivot near the copy's top-left corner.
		Animation mScaleAnimation = new ScaleAnimation(0.8f, 0.1f, 0.8f, 0.1f, Animation.RELATIVE_TO_SELF, 0.01f, Animation.RELATIVE_TO_SELF, 0.01f);
		mScaleAnimation.setDuration(AnimationDuration);
		mScaleAnimation.setFillAfter(true);
		
		// 复制view
		int[] start_location = new int[2];
		userFace.getLocationInWindow(start_location);// 获取头像在窗口中的坐标
		final ImageView imageView = new ImageView(mActivity);
		Map<String, String> peoMap = dataList.get(index);

		if (peoMap.get("HeaderURL") != null && peoMap.get("HeaderURL").trim().length() > 0) {
			String imageUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + peoMap.get("HeaderURL") + "&thumbnail=1";
			// 异步加载图片
			mImageLoader.DisplayImage(imageUrl, imageView, true);
		} else {
			imageView.setImageResource(R.drawable.widget_dface_loading);
		}

		final ViewGroup anim_mask_layout = createAnimLayout();
		final ImageView view = addViewToAnimLayout(anim_mask_layout, imageView, start_location);
		int[] end_location = new int[2];
		selectedButton.getLocationInWindow(end_location);// 已选按钮的坐标

		// 计算位移
		int endX = end_location[0] - start_location[0] + 50;// 动画位移的X坐标
		int endY = end_location[1] - start_location[1];// 动画位移的y坐标

		// fly out
		Animation mTranslateAnimation = new TranslateAnimation(50f, endX, -80f, endY);
		mTranslateAnimation.setDuration(AnimationDuration);
		final AnimationSet mAnimationSet = new AnimationSet(false);
		mAnimationSet.setFillAfter(false);
		mAnimationSet.addAnimation(mScaleAnimation);
		mAnimationSet.addAnimation(mTranslateAnimation);

		// fly in
		Animation firstScaleAnimation = new ScaleAnimation(1f, 0.8f, 1f, 0.8f, Animation.RELATIVE_TO_SELF, 0.01f, Animation.RELATIVE_TO_SELF, 0.01f);
		firstScaleAnimation.setDuration(firstAnimationDuration);
		firstScaleAnimation.setFillAfter(true);

		// The first stage is a 300 ms lift of 50 right and 80 up while scaling from 1 to 0.8, so
		// the second stage picks up at the same offset and scale.
		Animation firstAnimation = new TranslateAnimation(0f, 50f, 0f, -80f);
		firstAnimation.setDuration(firstAnimationDuration);

		firstAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The two stages chain through this listener, so the fly-out starts only when the
				// lift ends.
				view.startAnimation(mAnimationSet);
			}
		});

		AnimationSet firstAnimationSet = new AnimationSet(false);
		firstAnimationSet.setFillAfter(false);
		firstAnimationSet.addAnimation(firstAnimation);
		firstAnimationSet.addAnimation(firstScaleAnimation);
		view.startAnimation(firstAnimationSet);

		// Attaching this listener after the first stage has started is still in time, because the
		// fly-out set starts only when that stage ends.
		mTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The selected message is posted only here, so a select tap notifies the handler
				// after both stages, about 800 ms; a deselect posts straight away.
				Message message = new Message();
				message.what = 1000;
				message.arg2 = 0;
				mHandler.sendMessage(message);
				view.clearAnimation();
				// Emptying the layer removes the flying copy from the screen.
				anim_mask_layout.removeAllViews();// 清空动画层
				// 清空drawing cache
				imageView.destroyDrawingCache();
			}
		});
	}

	/**
	 * 创建动画层
	 */
	private ViewGroup createAnimLayout() {
		LinearLayout animLayout = new LinearLayout(mActivity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		animLayout.setLayoutParams(lp);
		animLayout.setBackgroundResource(android.R.color.transparent);
		// Each call adds a new transparent full-screen layer on top of the window content so the
		// copy can move over every view.
		rootView.addView(animLayout);
		return animLayout;
	}

	static class ViewHolder {
		public ImageView checkBox;
		public TextView firstCharHintTextView;
		public TextView nameTextView;
		public ImageView userFace;
	}

	public void setFlagBusy(boolean busy) {
		this.mBusy = busy;
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	/**
	 * Index in dataList of the first selected row, or -1 when none is selected.
	 */
	private int getLastSelected() {
		int lastSelected = -1;
		for (int i = 0; i < dataList.size(); i++) {
			if ("1".equals(dataList.get(i).get("selected"))) {
				lastSelected = i;
				break;
			}
		}
		return lastSelected;
	}
	
	/**
	 * Clears the flag on every map in allDataList; rows in dataList change too only where both
	 * lists hold the same map objects.
	 */
	private void updateSingle(){
		for(int i=0;i<allDataList.size();i++){
			allDataList.get(i).put("selected", "0");
		}
	}
}
