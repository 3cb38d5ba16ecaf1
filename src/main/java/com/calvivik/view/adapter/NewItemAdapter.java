/*
 * Binds a list of NewBean records to rows of the news_item layout, loading each row's thumbnail
 * through the ImageLoader and wiring four action views to call, text, chat with or open the card
 * of the record's owner. getView reuses recycled rows through the ViewHolder stored as the view
 * tag. Each click handler closes over the row's current bean, so rebinding a recycled row replaces
 * its listeners. removeItem drops the first record with a matching document id and refreshes the
 * list.
 */
package com.calvivik.view.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.bean.NewBean;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import io.rong.imkit.RongIM;

import java.util.List;

public class NewItemAdapter extends SwipeBaseAdapter {
	private Activity activity;
	private ImageLoader loader;

	public NewItemAdapter(Activity activity,List<NewBean> datas) {
		super();
		this.activity = activity;
		this.datas = datas;
		// Fetched once here so every row binds through the same loader.
		loader = ImageLoader.getInstance(activity);

	}

	@Override
	public View getView(int paramInt, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a freshly inflated row looks up its child views; a recycled row gets them back from
		// the tag set below.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(activity, R.layout.news_item, null);
			holder.image2 = (ImageView) convertView.findViewById(R.id.image2);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.summary = (TextView) convertView.findViewById(R.id.mid_summary);
			holder.isnew = (ImageView) convertView.findViewById(R.id.isnew);
			holder.tiem = (TextView) convertView.findViewById(R.id.tiem);
			holder.call_mobile = convertView.findViewById(R.id.call_mobile);
			holder.send_message = convertView.findViewById(R.id.send_message);
			holder.send_weixin = convertView.findViewById(R.id.send_weixin);
			holder.open_people_card = convertView.findViewById(R.id.open_people_card);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final NewBean bean = (NewBean) datas.get(paramInt);
		if (bean != null) {
			// 获取数据到视图
			holder.image2.setImageResource(R.drawable.news_default_icon);
			// 这里图片地址，可在bean里直接获取
			if(!TextUtils.isEmpty(bean.getDocimg())){
				// Built from the server address by replacing every "client" with "downloadpic",
				// e.g. a base ending in /client becomes /downloadpic?url=<docimg>&thumbnail=1.
				String imageUrl = Constants.serverAdd.replace("client", "downloadpic")+"?url="+bean.getDocimg()+"&thumbnail=1";
				loader.DisplayImage(imageUrl, holder.image2, false,R.drawable.news_default_icon);
			}
			holder.summary.setText(bean.getSummary());
			holder.title.setText(bean.getDocsubject());
			// INVISIBLE rather than GONE keeps the badge's space, so titles stay aligned across
			// rows.
			holder.isnew.setVisibility(bean.isIsnew() ? View.VISIBLE : View.INVISIBLE);
			holder.tiem.setText(bean.getDoccreatedate());
			holder.call_mobile.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityUtil.callTel(activity, bean.getOwnermobile(), activity.getResources().getString(R.string.no_cellphone));
					
				}
			});
			holder.send_message.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityUtil.sendMsg(activity, bean.getOwnermobile(), activity.getResources().getString(R.string.no_cellphone));
				}
			});
			
			holder.send_weixin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String ownerid = bean.getOwnerid();
					// A missing owner id shows a toast. A match with Constants.contactItem.id
					// shows a toast instead of opening a chat with oneself.
					if (ActivityUtil.isNull(ownerid)) {
						ActivityUtil.DisplayToast(activity, activity.getString(R.string.not_find_people_id));
					} else if(ownerid.equals(Constants.contactItem.id)){
						ActivityUtil.DisplayToast(activity, activity.getString(R.string.can_not_send_weixin_to_yourself));						
					}else{
						// The chat target joins the owner id and the stored ryudid with a bar,
						// e.g. owner "42" and ryudid "abc" give "42|abc".
						String ryudid = EMobileApplication.mPref.getString("ryudid", "");
						String targetId = ownerid+"|"+ryudid;
						RongIM.getInstance().startPrivateChat(activity, targetId, bean.getOwner());					
					}
				}
			});
			holder.open_people_card.setOnClickListener(new View.OnClickListener() { 
						@Override
						public void onClick(View v) {

							if (ActivityUtil.isNull(bean.getOwnerid())) {
								ActivityUtil.DisplayToast(activity, activity.getString(R.string.not_find_people_id));
							} else {
								// Only the id is filled in; openAddress receives a ContactItem
								// with no other fields set.
								ContactItem item = new ContactItem();
								item.id = bean.getOwnerid();
								ActivityUtil.openAddress(activity, item, true);
							}

						} });
		}
		return convertView;
	}

	/**
	 * Caches the row's child views so findViewById runs once per inflated row.
	 */
	class ViewHolder {
		ImageView image2;
		ImageView isnew;
		TextView title;
		TextView summary;
		TextView tiem;
        View call_mobile;
        View send_message;
        View send_weixin;
        View open_people_card;		
	}
	/**
	 * 移除item并刷新listview
	 * 
	 * @param docid
	 */
	public void removeItem(String docid) {
		// The break right after remove is needed: continuing the for-each over the modified list
		// would make its iterator fail.
		for (Object object : datas) {
			if (((NewBean) object).getDocid().equals(docid)) {
				datas.remove(object);
				notifyDataSetChanged();
				break;
			}
		}
	}
}
