/*
 * Shows work items as swipeable rows, each with a category icon and bracketed tag, title, sender,
 * receive time, an unread marker and a schedule priority mark. The list given to the constructor
 * is kept by reference; addAll appends to it and tells the attached view to rebind. getView reuses
 * a Holder cached in the row tag and rebinds everything on each call. That includes click
 * listeners on the swipe-revealed actions for calling, texting, mailing and opening the sender's
 * contact card, and each listener captures the row's item. The contact card opens only when the
 * host is a WorkCenterPadActivity.
 */
package com.calvivik.view.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.bean.WorkflowItem;
import com.calvivik.view.util.ActivityUtil;

import java.util.List;

public class WorkCenterAdapter extends SwipeBaseAdapter {
	/**
	 * This is the same list object the caller passed in, not a copy, so a change made on either
	 * side shows up on the other.
	 */
	private List<WorkflowItem> listDatas;
	private Activity activity;

	public WorkCenterAdapter(Activity context, List<WorkflowItem> datas) {
		this.activity = context;
		listDatas = datas;
	}

	@Override
	public int getCount() {
		return listDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return listDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void addAll(List addList) {
		listDatas.addAll(addList);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		try {
			Holder holder;
			if (view == null) {
				view = View.inflate(activity, R.layout.work_center_list, null);
				holder = new Holder();
				holder.image = (ImageView) view.findViewById(R.id.image);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.category = (TextView) view.findViewById(R.id.category);
				holder.fromUser = (TextView) view.findViewById(R.id.from_user);
				holder.time = (TextView) view.findViewById(R.id.tiem);
				holder.isnew = (ImageView) view.findViewById(R.id.isnew);
				holder.call_mobile = view.findViewById(R.id.call_mobile);
				holder.send_message = view.findViewById(R.id.send_message);
				holder.send_weixin = view.findViewById(R.id.send_weixin);
				holder.send_email = view.findViewById(R.id.send_email);
				holder.open_people_card = view.findViewById(R.id.open_people_card);
				holder.schudual_import_img = (ImageView) view.findViewById(R.id.schudual_import_img);
				holder.botttom_line = view.findViewById(R.id.botttom_line);

				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			// Declared final so the anonymous listeners below can capture it; because a recycled
			// row gets new listeners on every bind, a click always acts on the item that row now
			// shows.
			final WorkflowItem item = listDatas.get(position);

			// 调用手机
			holder.call_mobile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityUtil.callTel(activity, item.getCreatermobile(), activity.getResources().getString(
							R.string.no_cellphone));
				}
			});

			// 发送短信
			holder.send_message.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityUtil.sendMsg(activity, item.getCreatermobile(), activity.getResources().getString(
							R.string.no_cellphone));
				}
			});

			// 微信
			holder.send_weixin.setVisibility(View.VISIBLE);
			holder.send_weixin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (activity instanceof WorkCenterPadActivity) {
					}
				}
			});
			// 邮件
			if (ActivityUtil.isNull(item.getCreaterid())) {
				holder.send_email.setVisibility(View.VISIBLE);
				holder.send_email.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (ActivityUtil.isNull(item.getCreator())) {
							ActivityUtil.DisplayToast(activity, activity.getResources().getString(R.string.no_email));
						} else {
							// The creator value is used as the mailto address, and the intent is
							// started only when ActivityUtil.isExistIntentCanResponse accepts it.
							Uri uri = Uri.parse("mailto:" + item.getCreator());
							Intent it = new Intent(Intent.ACTION_SENDTO, uri);
							if (ActivityUtil.isExistIntentCanResponse(it, activity)) {
								activity.startActivity(it);
							}
						}
					}
				});
			} else
				holder.send_email.setVisibility(View.GONE);
			// 通讯录
			holder.open_people_card.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ActivityUtil.isNull(item.getCreaterid())) {
						ActivityUtil.DisplayToast(activity, "找不到人员id");
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("userId", item.getCreaterid());
						bundle.putString("title", item.getCreator());
						bundle.putBoolean("shouldShowBack", true);
						// Opens the card in the R.id.right container with userId, title and
						// shouldShowBack in the bundle, then hides new_layout and shows create_in;
						// under any other host activity the click does nothing.
						if (activity instanceof WorkCenterPadActivity) {
							((WorkCenterPadActivity) activity).addFragment("6", "", item.getCreator(), "", "6,"
									+ item.getCreaterid(), R.id.right, false, bundle);
							((WorkCenterPadActivity) activity).new_layout.setVisibility(View.INVISIBLE);
							((WorkCenterPadActivity) activity).create_in.setVisibility(View.VISIBLE);
						}
					}
				}
			});

			// These views are reset before the checks below because a recycled row may still carry
			// the previous item's hidden icon or visible mark.
			holder.image.setVisibility(View.VISIBLE);
			holder.schudual_import_img.setVisibility(View.GONE);
			String categoryStr = "";
			// Categories "1" to "4" each choose an icon and a bracketed label; for example "2"
			// gives the schedule icon and "[" plus the schedule string plus "] ". Any other value
			// hides the icon but keeps its space, and leaves the label empty.
			if ("1".equals(item.getCategory())) {
				holder.image.setImageResource(R.drawable.work_center_tip_flow);
				categoryStr = "[" + activity.getString(R.string.flow) + "] ";
			} else if ("2".equals(item.getCategory())) {
				holder.image.setImageResource(R.drawable.work_center_tip_schudual);
				categoryStr = "[" + activity.getString(R.string.schedule) + "] ";
			} else if ("3".equals(item.getCategory())) {
				holder.image.setImageResource(R.drawable.work_center_tip_meeting);
				categoryStr = "[" + activity.getString(R.string.meeting) + "] ";
			} else if ("4".equals(item.getCategory())) {
				holder.image.setImageResource(R.drawable.work_center_list_send_email);
				categoryStr = "[" + activity.getString(R.string.address_email) + "] ";
			} else {
				holder.image.setVisibility(View.INVISIBLE);
				categoryStr = "";
			}
			holder.title.setText(item.getWftitle());
			holder.category.setText(categoryStr);
			holder.fromUser.setText(item.getCreator());
			holder.time.setText(item.getRecivetime());
			// Status "1" shows the new marker. The same status field also drives the schedule mark
			// below, where "3" shows the important image and "4" the urgent one.
			if ("1".equalsIgnoreCase(item.getStatus()))
				holder.isnew.setVisibility(View.VISIBLE);
			else
				holder.isnew.setVisibility(View.INVISIBLE);

			// 日程紧急、重要标记
			if ("3".equals(item.getStatus())) {
				holder.schudual_import_img.setVisibility(View.VISIBLE);
				holder.schudual_import_img.setImageResource(R.drawable.work_center_schedule_import);
			} else if ("4".equals(item.getStatus())) {
				holder.schudual_import_img.setVisibility(View.VISIBLE);
				holder.schudual_import_img.setImageResource(R.drawable.work_center_schedule_urgent);
			} else {
				holder.schudual_import_img.setVisibility(View.GONE);
			}

			// The last row's divider has no indent, and every other row indents it by
			// padding_default.
			if (position == listDatas.size() - 1) {
				holder.botttom_line.setPadding(0, 0, 0, 0);
			} else {
				holder.botttom_line.setPadding(activity.getResources().getDimensionPixelSize(
						R.dimen.padding_default), 0, 0, 0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * Holds one row's views, found once at inflate time and kept in the row tag so recycled rows
	 * skip findViewById.
	 */
	class Holder {
		ImageView image;// 事务标识
		TextView title;// 事务标题
		TextView category;// 事务类型
		TextView fromUser;// 来自
		TextView time;// 时间
		ImageView isnew;// 是否查看
		ImageView schudual_import_img;// 日程紧急/重要标志
		// 以下5个，是左划隐藏的
		View call_mobile;// 手机
		View send_message; // 短信
		View send_weixin; // 微信
		View send_email;// 邮件
		View open_people_card;// 通讯录
		View botttom_line;
	}
}
