/*
 * Binds a list of flow items into swipeable rows and answers taps on each row's controls. getView
 * fills a reused viewHolder from one FlowListItem, with shouldShowBatch and currSelectedIndex
 * deciding the batch icon and the highlight. Every clickable child view carries either the row
 * position or the creator id as its tag, and onClick routes on the view id. Phone, SMS and email
 * lookups read one HrmResource column for that id on EMobileTask.doAsync and act on the result in
 * a callback. Chat and contact-card taps go straight to ActivityUtil with the tag.
 */
package com.calvivik.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.bean.FlowListItem;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Row data lives in datas, inherited from SwipeBaseAdapter, which holds FlowListItem objects that
 * getView and the click handlers cast back out.
 */
public class FlowListAdapter extends SwipeBaseAdapter implements
		View.OnClickListener {

	/**
	 * Used for inflation, resources and toasts, and cast to Activity when opening the card, the
	 * chat and the error toasts, so it must be an Activity for those taps.
	 */
	private Context context;
	private LayoutInflater layoutInflater;

	public FlowListAdapter(Context context, List<FlowListItem> datas,
			ListView listView) {
		this.context = context;
		this.datas = datas;
		layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Position of the row drawn with the grey4 background, and -1 highlights no row. It is public
	 * and has no setter, so a caller that changes it must call notifyDataSetChanged itself.
	 */
	public int currSelectedIndex = -1;

	/**
	 * Reuses convertView through the viewHolder in its tag. Every branch below sets both sides of
	 * each visibility, height and listener, because a recycled row still carries the last row's
	 * state.
	 */
	@Override
	public synchronized View getView(int position, View convertView,
			ViewGroup parent) {
		viewHolder holder = null;
		if (convertView == null) {
			holder = new viewHolder();
			convertView = layoutInflater.inflate(
					R.layout.page_flow_list_item, null);
			holder.isbatch = (ImageView) convertView
					.findViewById(R.id.isbatch);
			holder.title = (TextView) convertView
					.findViewById(R.id.page_list_item_title);
			holder.creater = (TextView) convertView
					.findViewById(R.id.creater);
			holder.createtime = (TextView) convertView
					.findViewById(R.id.createtime);
			holder.wftype = (TextView) convertView.findViewById(R.id.wftype);
			holder.newtip = (ImageView) convertView
					.findViewById(R.id.newtip);
			holder.paddingView = convertView.findViewById(R.id.padding_view);
			holder.call_mobile = convertView.findViewById(R.id.call_mobile);
			holder.send_message = convertView
					.findViewById(R.id.send_message);
			holder.send_weixin = convertView.findViewById(R.id.send_weixin);
			holder.send_email = convertView.findViewById(R.id.send_email);
			holder.open_people_card = convertView
					.findViewById(R.id.open_people_card);
			holder.main_acount = (TextView) convertView
					.findViewById(R.id.main_acount);
			holder.front = (LinearLayout) convertView.findViewById(R.id.front);
			holder.flow_item_layout = (RelativeLayout) convertView
					.findViewById(R.id.flow_item_layout);
			
			holder.back = (LinearLayout) convertView.findViewById(R.id.back);
			
			convertView.setTag(holder);
		} else {
			holder = (viewHolder) convertView.getTag();
		}

		LayoutParams lp;
		// Assumes 0 <= position < datas.size(), which the list keeps through getCount in the base
		// class.
		final FlowListItem item = (FlowListItem) datas.get(position);
		
		if(currSelectedIndex == position){
			holder.front.setBackgroundColor(context.getResources().getColor(R.color.grey4));
		}else{
			holder.front.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		
		
		// 多行显示时，front 与 flow_item_layout 高度自适应
		if (Constants.config.mutiLineEnable) {
			LayoutParams lp_front = holder.front.getLayoutParams();
			lp_front.height = LayoutParams.WRAP_CONTENT;
			holder.front.setLayoutParams(lp_front);
			
			LayoutParams item_front = holder.flow_item_layout.getLayoutParams();
			item_front.height = LayoutParams.WRAP_CONTENT;
			holder.flow_item_layout.setLayoutParams(item_front);
			
			holder.front.setMinimumHeight(ActivityUtil.dip2px(context, 60));
			holder.flow_item_layout.setMinimumHeight(ActivityUtil.dip2px(context, 60));
		} else {
			LayoutParams lp_front = holder.front.getLayoutParams();
			lp_front.height = ActivityUtil.dip2px(context, 60);
			holder.front.setLayoutParams(lp_front);
			
			LayoutParams item_front = holder.flow_item_layout.getLayoutParams();
			item_front.height = ActivityUtil.dip2px(context, 60);
			holder.flow_item_layout.setLayoutParams(item_front);
		}

		// 批量签字
		if (shouldShowBatch) {
			if (item.canmultisubmit) {
				holder.isbatch.setVisibility(View.VISIBLE);
				if (item.isCheckSubmit) {
					holder.isbatch
							.setImageResource(R.drawable.work_center_push_select);
				} else {
					holder.isbatch
							.setImageResource(R.drawable.work_center_push_unselect);
				}
			} else {
				holder.isbatch.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.isbatch.setVisibility(View.GONE);
		}

		// The position tag is set even when the icon is hidden; onClick reads it back to find the
		// row to toggle.
		holder.isbatch.setTag(position);
		holder.isbatch.setOnClickListener(this);

		// Only the last row drops its padding view; with 5 rows, positions 0 to 3 show it and
		// position 4 hides it.
		if (position < datas.size() - 1) {
			holder.paddingView.setVisibility(View.VISIBLE);
		} else {
			holder.paddingView.setVisibility(View.GONE);
		}

		// Same multi-line switch for the title: up to 8 lines with a 35dp minimum, or a single
		// line at a fixed 35dp.
		if (Constants.config.mutiLineEnable) {
			lp = holder.title.getLayoutParams();
			lp.height = LayoutParams.WRAP_CONTENT;
			holder.title.setLayoutParams(lp);
			holder.title.setSingleLine(false);
			holder.title.setMinHeight(ActivityUtil.dip2px(context, 35));
			holder.title.setMaxLines(8);
		} else {
			lp = holder.title.getLayoutParams();
			lp.height = ActivityUtil.dip2px(context, 35);
			holder.title.setLayoutParams(lp);
			holder.title.setSingleLine(true);
		}

		holder.title.setText(item.name);
		holder.createtime.setText(item.createtime);
		holder.creater.setText(item.creater);
		// A type such as "Leave" is shown as "[Leave] " before the title, and an empty type clears
		// the text left by a reused row.
		if (StringUtil.isEmpty(item.wftype)) {
			holder.wftype.setText("");
		} else {
			holder.wftype.setText("[" + item.wftype + "] ");
		}
		// Only the exact string "1" shows the new marker; null or any other value hides it.
		if ("1".equals(item.isnew)) {
			holder.newtip.setVisibility(View.VISIBLE);
		} else {
			holder.newtip.setVisibility(View.INVISIBLE);
		}

		// The contact buttons carry the creator id as their tag, which openPersonCard,
		// calMobileOrSendMsg, sendWeiXin and sendEmail read back.
		holder.call_mobile.setTag(item.creatorid);
		holder.call_mobile.setOnClickListener(this);
		holder.send_message.setTag(item.creatorid);
		holder.send_message.setOnClickListener(this);

		holder.send_weixin.setTag(item.creatorid);
		holder.send_weixin.setVisibility(View.VISIBLE);
		holder.send_weixin.setOnClickListener(this);

		holder.send_email.setTag(item.creatorid);
		holder.send_email.setOnClickListener(this);
		holder.open_people_card.setTag(item.creatorid);
		holder.open_people_card.setOnClickListener(this);

		// main_acount carries the row position, not an id, so its tap toasts that number.
		holder.main_acount.setOnClickListener(this);
		holder.main_acount.setTag(position);

		return convertView;
	}

	/**
	 * Redraws only when the flag really changes; writing the public field directly skips the
	 * redraw.
	 */
	public void setShouldShowBatch(boolean _shouldShowBatch) {
		if (shouldShowBatch != _shouldShowBatch) {
			shouldShowBatch = _shouldShowBatch;
			notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.isbatch:
			if (v.getTag() != null) {
				// A tag that doesn't parse as an int becomes -1, which checkSubmit rejects.
				int position = NumberUtils.toInt(v.getTag().toString(), -1);
				checkSubmit(position);
			}
			break;
		case R.id.main_acount:
			ActivityUtil.DisplayToast(context, "" + v.getTag());
			break;
		case R.id.open_people_card:
			openPersonCard(v);
			break;
		// Both cases share one lookup; the callback tells call from SMS by the view id.
		case R.id.call_mobile:
		case R.id.send_message:
			calMobileOrSendMsg(v);
			break;
		case R.id.send_email:
			sendEmail(v);
			break;
		case R.id.send_weixin:
			sendWeiXin(v);
			break;
		default:
			break;
		}
	}

	/**
	 * Flips the row's batch selection and redraws so getView shows the new select image.
	 * Out-of-range positions and null data are ignored.
	 */
	public void checkSubmit(int position) {
		if (datas != null && position > -1 && position < datas.size()) {
			FlowListItem item = (FlowListItem) datas.get(position);
			item.isCheckSubmit = !item.isCheckSubmit;
			notifyDataSetChanged();
		}
	}

	/**
	 * The tag is made into a string before the check, so a missing tag arrives as the text "null"
	 * rather than as null.
	 */
	private void openPersonCard(View v) {
		if (ActivityUtil.isNull("" + v.getTag())) {
			ActivityUtil.DisplayToast(context,
					context.getString(R.string.not_find_people_id));
		} else {
			ContactItem item = new ContactItem();
			item.id = "" + v.getTag();
			ActivityUtil.openAddress((Activity) context, item, true);
		}
	}

	/**
	 * Takes the display name from the first recent-chat row for this user. If there is no row,
	 * the creator name of the matching list row is used instead.
	 */
	private void sendWeiXin(View v) {
		try {
			// The contact buttons' tag holds the creator id. An exception on any step, including a
			// null tag, is caught below and the chat is not opened.
			String id = v.getTag().toString();
			ArrayList<Map<String, String>> data = SQLTransaction.getInstance()
					.getRecentListDataByUerId(id);
			String name = null;
			if (data != null && !data.isEmpty()) {
				name = data.get(0).get("Name");
			} else {
				for (int i = 0; i < datas.size(); i++) {
					FlowListItem item = (FlowListItem) datas.get(i);
					// Compares as text, so the tag string matches the creatorid field by its
					// string form. If nothing matches, name stays null and is passed as is.
					if (id.equals(String.valueOf(item.creatorid))) {
						name = item.creater;
						break;
					}
				}
			}
			ActivityUtil.openSingleChat((Activity) context, id, name);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The lookup runs as the Callable on EMobileTask.doAsync with a "searching" prompt, and its
	 * result reaches the String callback. Errors thrown past the inner catch go to the Exception
	 * callback, which shows a toast.
	 */
	@SuppressWarnings("deprecation")
	private void calMobileOrSendMsg(View v) {
		EMobileTask.doAsync(context,
				context.getString(R.string.prompt),
				context.getString(R.string.searching),
				new Callable<String>() {

					@Override
					public String call() throws Exception {
						// Returns the mobile column of the first matching row, or null when there
						// is no row, the query yields null or the query throws.
						try {
							ArrayList<String> columns = new ArrayList<String>();
							columns.add("mobile");
							// 转义单引号，避免拼接 SQL 时被注入
							String where = " where ID ='"
									+ String.valueOf(v.getTag()).replace("'", "''") + "'";

							ArrayList<Map<String, String>> reArrayList = EM_DBHelper
									.getEMDBHelper().query("HrmResource",
											columns, where, null, null);
							if (reArrayList != null && !(reArrayList.size() < 1)) {
								return reArrayList.get(0).get("mobile");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
				}, new Callback<String>() {

					@Override
					public void onCallback(String pCallbackValue) {
						// Dials for call_mobile and texts for send_message, passing the
						// no_cellphone message along with the number, which may be null.
						if (v.getId() == R.id.call_mobile) {
							ActivityUtil.callTel(context, pCallbackValue,
									context.getResources().getString(
											R.string.no_cellphone));
						} else {
							ActivityUtil.sendMsg(context, pCallbackValue,
									context.getResources().getString(
											R.string.no_cellphone));
						}

					}
				}, new Callback<Exception>() {

					@Override
					public void onCallback(Exception pCallbackValue) {
						ExceptionWorkAndToast.ExceptionToast(
								(Activity) context, pCallbackValue);

					}
				}, false, true);
	}

	/**
	 * Same asynchronous lookup as calMobileOrSendMsg, reading the email column instead.
	 */
	@SuppressWarnings("deprecation")
	private void sendEmail(View v) {
		EMobileTask.doAsync(context,
				context.getString(R.string.prompt),
				context.getString(R.string.searching),
				new Callable<String>() {

					@Override
					public String call() throws Exception {
						try {
							ArrayList<String> columns = new ArrayList<String>();
							columns.add("email");
							// 转义单引号，避免拼接 SQL 时被注入
							String where = " where ID ='"
									+ String.valueOf(v.getTag()).replace("'", "''") + "'";

							ArrayList<Map<String, String>> reArrayList = EM_DBHelper
									.getEMDBHelper().query("HrmResource",
											columns, where, null, null);
							if (reArrayList != null && !(reArrayList.size() < 1)) {
								return reArrayList.get(0).get("email");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
				}, new Callback<String>() {

					@Override
					public void onCallback(String pCallbackValue) {
						// A missing address shows the no_email toast. Otherwise a mailto: intent
						// is built and started only when isExistIntentCanResponse accepts it, so
						// with no mail app nothing happens.
						if (ActivityUtil.isNull(pCallbackValue)) {
							ActivityUtil.DisplayToast(
									context,
									context.getResources().getString(
											R.string.no_email));
						} else {
							Uri uri = Uri.parse("mailto:" + pCallbackValue);
							Intent it = new Intent(Intent.ACTION_SENDTO, uri);
							if (ActivityUtil.isExistIntentCanResponse(it,
									context)) {
								context.startActivity(it);
							}
						}

					}
				}, new Callback<Exception>() {

					@Override
					public void onCallback(Exception pCallbackValue) {
						ExceptionWorkAndToast.ExceptionToast(
								(Activity) context, pCallbackValue);

					}
				}, false, true);
	}

	/**
	 * Holds the row's child views so findViewById runs only when a row is first inflated.
	 */
	class viewHolder {
		ImageView isbatch, newtip;
		TextView title, creater, createtime, wftype;
		View call_mobile, send_message, send_weixin, send_email,
				open_people_card, paddingView;
		TextView main_acount;
		LinearLayout back, front;
		RelativeLayout flow_item_layout;
	}

	/**
	 * Toggled through setShouldShowBatch so the list redraws when it changes.
	 */
	public boolean shouldShowBatch;

}
