/*
 * Shows one document per row; each element of the inherited datas list is a DocHomeBean. Each row
 * offers owner actions: call, text message, a RongIM private chat and the owner's contact card.
 * The isShowStatus flag passed to the constructor decides, for every row, whether the status text
 * is visible. removeItem deletes a document by id from the same list and redraws.
 */
package com.calvivik.view.adapter;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.bean.DocHomeBean;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import io.rong.imkit.RongIM;

import java.util.List;

public class DocHomeAdapter extends SwipeBaseAdapter {
	private Activity activity;
	private boolean isShowStatus;

	public DocHomeAdapter(Activity context, List<DocHomeBean> datas, boolean isShowStatus) {
		this.activity = context;
		this.datas = datas;
		this.isShowStatus = isShowStatus;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		// Every row uses the same layout, so any recycled view already carries a ViewHolder tag.
		if (view == null) {
			holder = new ViewHolder();
			view = View.inflate(activity, R.layout.doc_home_item, null);
			holder.image2 = (ImageView) view.findViewById(R.id.image2);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.isnew = (ImageView) view.findViewById(R.id.isnew);
			holder.from_user = (TextView) view.findViewById(R.id.from_user);
			holder.tiem = (TextView) view.findViewById(R.id.tiem);
			holder.status = (TextView) view.findViewById(R.id.status);
			holder.call_mobile = view.findViewById(R.id.call_mobile);
			holder.send_message = view.findViewById(R.id.send_message);
			holder.send_weixin = view.findViewById(R.id.send_weixin);
			holder.open_people_card = view.findViewById(R.id.open_people_card);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final DocHomeBean bean = (DocHomeBean) datas.get(position);
		if (bean != null) {
			holder.image2.setImageResource(ActivityUtil.getResoureID(bean.getDoctype()));
			holder.title.setText(bean.getDocsubject());
			holder.isnew.setVisibility(bean.isIsnew() ? View.VISIBLE : View.INVISIBLE);
			holder.from_user.setText(bean.getOwner());
			holder.tiem.setText(bean.getDoccreatedate());
			holder.status.setText(bean.getDocstatus());
			// Both branches set visibility explicitly because a recycled view keeps whatever
			// visibility it had before.
			if (isShowStatus) {
				holder.status.setVisibility(View.VISIBLE);
			} else {
				holder.status.setVisibility(View.GONE);
			}
			holder.call_mobile.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ActivityUtil.callTel(activity, bean.getOwnermobile(), activity.getResources().getString(R.string.no_cellphone));
				}
			});

			holder.send_message.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ActivityUtil.sendMsg(activity, bean.getOwnermobile(), activity.getResources().getString(R.string.no_cellphone));
				}
			});

			holder.send_weixin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String ownerid = bean.getOwnerid();
					// Three outcomes: with no owner id, a toast; with an owner id equal to
					// Constants.contactItem.id, the can_not_send_weixin_to_yourself toast;
					// otherwise a chat is attempted.
					if (ActivityUtil.isNull(ownerid)) {
						ActivityUtil.DisplayToast(activity, activity.getString(R.string.not_find_people_id));
					} else if (ownerid.equals(Constants.contactItem.id)) {
						ActivityUtil.DisplayToast(activity, activity.getString(R.string.can_not_send_weixin_to_yourself));
					}else {
						String ryudid = EMobileApplication.mPref.getString("ryudid", "");
						// The chat target joins the owner id and the stored ryudid with a pipe, so
						// owner "42" and ryudid "abc" give "42|abc". The owner's name is passed as
						// the chat title.
						final String targetId = ownerid + "|" + ryudid;
						// When ActivityUtil.isWeiXinConnect returns false, a fixed toast replaces
						// the chat.
						if (ActivityUtil.isWeiXinConnect()) {
							RongIM.getInstance().startPrivateChat(activity, targetId, bean.getOwner());
						} else {
							Toast.makeText(activity, "微信连接异常", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});

			holder.open_people_card.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String userId = bean.getOwnerid();
					if (ActivityUtil.isNull(userId)) {
						ActivityUtil.DisplayToast(activity, activity.getString(R.string.not_find_people_id));
					}else{
						ContactItem item = new ContactItem();
						item.id = userId;
						// The third argument is false here, whereas DocDirectoryItemAdapter passes
						// true.
						ActivityUtil.openAddress(activity, item, false);
					}
				}
			});
		}
		return view;
	}
	
	/**
	 * Removes the first bean whose docid equals the argument, and the break stops iteration right
	 * after the list changes. Every element is cast and asked for its docid, so the list must hold
	 * only non-null DocHomeBean entries with non-null ids.
	 */
	public void removeItem(String docid){
		for (Object obj : datas) {
				final DocHomeBean bean = (DocHomeBean) obj;
				if(bean.getDocid().equals(docid)){
					this.datas.remove(obj);
					notifyDataSetChanged();
					break;
				}
		}
	}

	class ViewHolder {
		ImageView image2, isnew;
		TextView  title, from_user, tiem, status;
		View call_mobile, send_message, send_weixin, open_people_card;
	}
}
