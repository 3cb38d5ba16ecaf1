/*
 * Shows contact entries as swipeable rows with an avatar, name, sub company, department and job
 * title. The data list goes into the datas field inherited from SwipeBaseAdapter, and each entry
 * is cast to ContactItem when its row is bound. Rows reuse a Holder kept in the view tag. All five
 * swipe actions share this adapter as their click listener, and its onClick shows the same toast
 * whichever view was tapped.
 */
package com.calvivik.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import java.util.List;

public class WorkCenterAddressAdapter extends SwipeBaseAdapter implements
		android.view.View.OnClickListener {
	private ImageLoader mImageLoader;
	private Context context;

	public WorkCenterAddressAdapter(Context context, List datas) {
		this.context = context;
		// The list is kept as given, not copied.
		this.datas = datas;
		mImageLoader = ImageLoader.getInstance(context);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		try {
			Holder holder;
			if (view == null) {
				view = View.inflate(context, R.layout.work_center_address, null);
				holder = new Holder();
				holder.userinfo_icon = (ImageView) view.findViewById(R.id.userinfo_icon);
				holder.lastname = (TextView) view.findViewById(R.id.lastname);
				holder.subcom = (TextView) view.findViewById(R.id.subcom);
				holder.jobtitle = (TextView) view.findViewById(R.id.jobtitle);
				holder.dept = (TextView) view.findViewById(R.id.dept);

				holder.call_mobile = view.findViewById(R.id.call_mobile);
				holder.send_message = view.findViewById(R.id.send_message);
				holder.send_weixin = view.findViewById(R.id.send_weixin);
				holder.send_email = view.findViewById(R.id.send_email);
				holder.create_schudual = view.findViewById(R.id.create_schudual);

				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			// If the list holds anything other than a ContactItem, this cast throws
			// ClassCastException, which the catch below prints.
			ContactItem item = (ContactItem) datas.get(position);
			// Each field is written from the item, or cleared when the item holds no value.
			if (!ActivityUtil.isNull(item.lastname)) {
				holder.lastname.setText(item.lastname);
			} else {
				holder.lastname.setText("");
			}
			if (!ActivityUtil.isNull(item.subcom)) {
				holder.subcom.setText(item.subcom);
			} else {
				holder.subcom.setText("");
			}

			if (!ActivityUtil.isNull(item.dept)) {
				holder.dept.setText(item.dept);
			} else {
				holder.dept.setText("");
			}
			if (!ActivityUtil.isNull(item.jobtitle)) {
				holder.jobtitle.setText(item.jobtitle);
			} else {
				holder.jobtitle.setText("");
			}
			if (!ActivityUtil.isNull(item.msgerurl)) {
				// The avatar URL is the server address with "/client.do" removed and msgerurl
				// appended to it.
				String imageUrl = Constants.serverAdd.replace("/client.do", "")
						+ item.msgerurl;
				mImageLoader.DisplayImage(imageUrl, holder.userinfo_icon, false);
			} else {
				// Clearing the drawable keeps a recycled row from showing the previous contact's
				// avatar.
				holder.userinfo_icon.setImageDrawable(null);
			}

			// Every action routes to this adapter's own onClick.
			holder.call_mobile.setOnClickListener(this);
			holder.send_message.setOnClickListener(this);
			// 微信
			holder.send_weixin.setOnClickListener(this);
			holder.send_email.setOnClickListener(this);
			holder.create_schudual.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	class Holder {
		ImageView userinfo_icon;// 头像
		TextView lastname;// 名称
		TextView jobtitle;
		TextView dept;
		TextView subcom;
		// 以下5个，是左划隐藏的
		View call_mobile;// 手机
		View send_message; // 短信
		View send_weixin; // 微信
		View send_email;// 邮件
		View create_schudual;// 日程
	}

	@Override
	public void onClick(View v) {
		Toast.makeText(context, "call", 1000).show();
	}
}
