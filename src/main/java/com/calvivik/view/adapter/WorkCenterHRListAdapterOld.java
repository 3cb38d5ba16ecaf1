/*
 * Binds a list of person records, each a map of strings, to contact rows showing avatar, name,
 * company, title and department, with buttons to call, text, email, chat in-app and create a
 * schedule entry. getView reuses rows through a Holder kept as the view tag, and it rebinds every
 * field and listener on each call. A row shows an index letter when its first PYName character
 * differs from the previous row's. The chat and schedule buttons open fragments only when the host
 * activity is a WorkCenterPadActivity.
 */
package com.calvivik.view.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.bean.CalInfo;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class WorkCenterHRListAdapterOld extends SwipeBaseAdapter {

	/**
	 * Drives the rows; when null, getCount returns 0 and the list shows nothing.
	 */
	private ArrayList<Map<String, String>> dataList;
	/**
	 * Only stored and returned here; getView never reads it.
	 */
	private ArrayList<Map<String, String>> allDataList;
	private LayoutInflater layoutInflater;
	private Activity mActivity;
	private ImageLoader mImageLoader;
	/**
	 * When false, every row hides its index letter.
	 */
	private boolean shouldShowChartHint = true;
	/**
	 * The schedule button is shown only when this id is non-empty.
	 */
	private String schdualScopeId = "";

	public WorkCenterHRListAdapterOld(Activity activity,
			ArrayList<Map<String, String>> dataList,
			ArrayList<Map<String, String>> allDataList) {
		this.mActivity = activity;
		this.layoutInflater = LayoutInflater.from(activity);
		this.mImageLoader = ImageLoader.getInstance(activity);
		if (dataList != null)
			this.dataList = dataList;
		if (allDataList != null) {
			this.allDataList = allDataList;
		}
		// Computed once per adapter, so later changes to the navigation items are not picked up.
		schdualScopeId = CalUtil
				.getSceduleScopeId(WorkCenterActivity.navItems);
	}

	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int i) {
		// Has no bounds or null check; it relies on the caller staying within getCount.
		return dataList.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Uses the position as the id, so ids shift whenever the data changes.
		return i;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewgroup) {
		try {
			Holder holder = null;

			if (view == null) {
				holder = new Holder();

				// Inflated without a parent; the Holder is attached as the tag so recycled rows
				// skip the findViewById lookups.
				view = layoutInflater.inflate(R.layout.work_center_address,
						null);
				holder.userinfo_icon = (ImageView) view
						.findViewById(R.id.userinfo_icon);
				holder.lastname = (TextView) view.findViewById(R.id.lastname);
				holder.subcom = (TextView) view.findViewById(R.id.subcom);
				holder.jobtitle = (TextView) view.findViewById(R.id.jobtitle);
				holder.dept = (TextView) view.findViewById(R.id.dept);
				holder.firstCharHintTextView = (TextView) view
						.findViewById(R.id.text_first_char_hint);
				holder.call_mobile = view.findViewById(R.id.call_mobile);
				holder.send_message = view.findViewById(R.id.send_message);
				holder.send_weixin = view.findViewById(R.id.send_weixin);
				holder.send_email = view.findViewById(R.id.send_email);
				holder.create_schudual = view.findViewById(R.id.create_schudual);
				holder.botttom_line = view.findViewById(R.id.botttom_line);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}

			final Map<String, String> people = dataList.get(position);
			if (people.get("HeaderURL") != null
					&& people.get("HeaderURL").trim().length() > 0) {
				// Replaces every "client" in the server address with "downloadpic" and passes
				// HeaderURL as the url parameter. For example, a base of .../client gives
				// .../downloadpic?url=<HeaderURL>&thumbnail=1.
				String url = Constants.serverAdd.replace("client",
						"downloadpic")
						+ "?url="
						+ people.get("HeaderURL")
						+ "&thumbnail=1";
				mImageLoader.DisplayImage(url, holder.userinfo_icon,
						isSliding(), R.drawable.widget_dface_loading);
			} else {
				// Resetting to the placeholder stops a recycled row from keeping the previous
				// person's avatar.
				holder.userinfo_icon
						.setImageResource(R.drawable.widget_dface_loading);
			}
			holder.lastname.setText(people.get("Name"));
			holder.subcom.setText(people.get("SubCompanyName"));
			holder.jobtitle.setText(people.get("title"));
			holder.dept.setText(people.get("DepartmentName"));

			// Listeners are recreated on each bind and capture this row's map, so a recycled view
			// acts on the current person.
			holder.call_mobile.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ActivityUtil.callTel(mActivity, people.get("mobile"),
							mActivity.getResources().getString(R.string.no_cellphone));
				}
			});
			
			holder.send_message.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityUtil.sendMsg(mActivity, people.get("mobile"), mActivity.getResources().getString(R.string.no_cellphone));
				}
			});
			
			holder.send_weixin.setVisibility(View.VISIBLE);
			
			holder.send_weixin.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String id = people.get("ID");
					// Blocks chatting with the logged-in user's own ID and shows a toast instead.
					if(id.equals(Constants.contactItem.id)){
						ActivityUtil.DisplayToast(mActivity, "不能给自己发微信");
						return ;
					}
					// The chat needs a login id looked up from the local database; a missing one
					// ends with a toast.
					String loginID = SQLTransaction.getInstance().queryLoginIDByID(id);
					if(ActivityUtil.isNull(loginID)){
						ActivityUtil.DisplayToast(mActivity, "找不到人员id");
						return ;
					}
					// Adds fragment "12" keyed "12,<loginID>" into R.id.right, then hides
					// new_layout and shows create_in. Any other activity type gets no response.
					if(mActivity instanceof WorkCenterPadActivity){
						Bundle bundle = new Bundle();
						bundle.putString("loginid", loginID);
						bundle.putBoolean("shouldShowBack", true);
						((WorkCenterPadActivity)mActivity).addFragment("12", "","","","12,"+loginID , R.id.right, false, bundle);
						((WorkCenterPadActivity)mActivity).new_layout.setVisibility(View.INVISIBLE);
			         	((WorkCenterPadActivity)mActivity).create_in.setVisibility(View.VISIBLE);
					}
				}
			});
			
			
			holder.send_email.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityUtil.sendEmail(mActivity, people.get("email"), mActivity.getResources().getString(R.string.no_email));
				}
			});

			// The listener is set only in the visible branch, so a hidden button may keep an older
			// listener.
			if(ActivityUtil.isNull(schdualScopeId)){
				holder.create_schudual.setVisibility(View.GONE);
			}else{
				holder.create_schudual.setVisibility(View.VISIBLE);
				
				holder.create_schudual.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Passes a CalInfo addressed to this person, in add mode, with the scope
						// id and title.
						Bundle bundle = new Bundle();
						CalInfo calInfo = new CalInfo();
						String urerId = people.get("ID");
						calInfo.setTouser(urerId);
						bundle.putSerializable("object", calInfo);
						bundle.putBoolean("isAdd", true);
						bundle.putString("scopeid", schdualScopeId);
						bundle.putString("title", "新建日程");
						
						// Opens fragment "4" keyed "4,<scope>,<personID>" in the right pane.
						if(mActivity instanceof WorkCenterPadActivity){
							((WorkCenterPadActivity)mActivity).addFragment("4", schdualScopeId,"新建日程","","4,"+schdualScopeId+","+urerId , R.id.right, false, bundle);
				         	((WorkCenterPadActivity)mActivity).new_layout.setVisibility(View.INVISIBLE);
				         	((WorkCenterPadActivity)mActivity).create_in.setVisibility(View.VISIBLE);
						}
					}
				});
			}

			if (shouldShowChartHint) {
				char cHint;
				// Blank or missing PYName counts as '#'.
				char cNow = (people.get("PYName") != null && people.get(
						"PYName").trim().length() > 0) ? people.get("PYName")
						.charAt(0) : '#';
				// Row 0 compares against '#'. With a previous "li" and a current "liu", both give
				// 'l' and the letter is hidden. With a previous "li" and a current "ma", the row
				// shows "M".
				int prePos = position - 1;
				if (prePos >= 0) {
					if (dataList.get(prePos).get("PYName") != null
							&& dataList.get(prePos).get("PYName").trim()
									.length() > 0) {
						cHint = dataList.get(prePos).get("PYName").charAt(0);
					} else {
						cHint = '#';
					}
				} else {
					cHint = '#';
				}
				// The comparison is case-sensitive, so 'l' and 'L' count as different letters.
				if (cNow != cHint) {
					// 显示索引字母
					holder.firstCharHintTextView.setVisibility(View.VISIBLE);
					holder.firstCharHintTextView.setText(String.valueOf(cNow)
							.toUpperCase(Locale.getDefault()));
				} else {
					holder.firstCharHintTextView.setVisibility(View.GONE);
				}
			} else {
				// Explicitly hidden so recycled rows do not carry a stale letter.
				holder.firstCharHintTextView.setVisibility(View.GONE);
			}


			// The last row's divider runs full width; the others are indented by padding_default.
			int index = dataList.size() - 1; 
			if(position==index)
				holder.botttom_line.setPadding(0, 0, 0, 0);
			else
				holder.botttom_line.setPadding(mActivity.getResources().getDimensionPixelSize(R.dimen.padding_default), 0, 0, 0);
		} catch (Exception e) {
			// Any binding failure is only printed, and the view is still returned, possibly partly
			// bound.
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * Caches the child views of one row so they are looked up once per inflated view.
	 */
	class Holder {
		ImageView userinfo_icon;
		TextView lastname;
		TextView subcom;
		TextView jobtitle;
		TextView dept;
		View call_mobile;
		View send_message;
		View send_weixin;
		View send_email;
		View create_schudual;
		View botttom_line;
		TextView firstCharHintTextView;
	}

	/**
	 * Rows already drawn keep their hint until they are rebound.
	 */
	public void setShouldShowChartHint(boolean shouldShowChartHint) {
		this.shouldShowChartHint = shouldShowChartHint;
	}

	public ArrayList<Map<String, String>> getDataList() {
		return dataList;
	}

	public void setDataList(ArrayList<Map<String, String>> dataList) {
		// Only swaps the reference; visible rows change when the list next rebinds them.
		this.dataList = dataList;
	}

	public ArrayList<Map<String, String>> getAllDataList() {
		return allDataList;
	}

	public void setAllDataList(ArrayList<Map<String, String>> allDataList) {
		this.allDataList = allDataList;
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

}
