/*
 * Lists work messages for one category, where each entry is a map of strings read from datas. The
 * constructor builds a fixed prefix from the adapter's categoryId and a suffix with the "need to
 * handle" text. getView wraps each message's last_message text between them and also decides title
 * rendering, time display and a status stamp from the entry's own fields. Categories 6 and 9 show
 * announcement-style rows without the tip, arrow or divider, and with web links that can be
 * clicked in the title.
 */
package com.calvivik.view.adapter;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.StringUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class MessageDetailAdapter extends SwipeBaseAdapter{
	private String categoryId;
	private String have = "";
	private String rightChar;
	private Context context;
	
	public MessageDetailAdapter(Context context, String categoryId, List datas) {
		this.categoryId = categoryId;
		this.context = context;
		this.datas = datas;
		// Each known categoryId picks a "you have a …" sentence. Categories 1 to 4 come from
		// string resources and 6 to 9 are fixed strings. Any other id, such as "5", leaves the
		// prefix empty before the bracket is added.
		if ("1".equals(categoryId)) {
			have = context.getString(R.string.you_hava_a_flow);
		} else if ("2".equals(categoryId)) {
			have = context.getString(R.string.you_hava_a_schedulel);
		} else if ("3".equals(categoryId)) {
			have = context.getString(R.string.you_hava_a_meeting);
		} else if ("4".equals(categoryId)) {
			have = context.getString(R.string.you_hava_a_email);

		} else if ("6".equals(categoryId)) {
			have = "你有一条公告！";
		} else if ("7".equals(categoryId)) {
			have = "你有一条提醒消息!";
		} else if ("8".equals(categoryId)) {
			have = "你有一条文档消息!";
		} else if ("9".equals(categoryId)) {
			have = "你有一条系统广播!";
		}
		
		// The prefix and suffix go through ActivityUtil.ToDBC and wrap the message as prefix + "【"
		// + message + "】" + need-to-handle text.
		have += ActivityUtil.ToDBC(" 【");
		rightChar = ActivityUtil.ToDBC("】  ")+context.getString(R.string.need_to_handle);
	}
	
	private boolean isEnglish = false;

	public int getCount() {
		return datas.size();
	}

	public View getView( int position, View view, ViewGroup parent) {
		Holder hlder;
		if (view == null) {
			hlder = new Holder();
			view = View.inflate(context, R.layout.work_message_detail_item, null);
			hlder.title = (TextView) view.findViewById(R.id.title);
			hlder.content_msg = (TextView) view.findViewById(R.id.content_msg);
			hlder.user_time = (TextView) view.findViewById(R.id.user_time);
			hlder.work_msg_time = (TextView) view.findViewById(R.id.work_msg_time);
			hlder.work_tip_text = (TextView) view.findViewById(R.id.work_tip_text);
			hlder.iv_arrow = (ImageView) view.findViewById(R.id.iv_arrow);
			hlder.line = view.findViewById(R.id.line);
			hlder.treated=view.findViewById(R.id.treated);
			view.setTag(hlder);
		}else{
			hlder = (Holder) view.getTag();
		}
		Map<String, String> item = (Map<String, String>) datas.get(position);
		String title = item.get("last_message");
		// Uses the adapter's categoryId, not the entry's. Link detection is applied to the title
		// here, and URLs in it become tappable through LinkMovementMethod.
		if ("6".equals(categoryId) || "9".equals(categoryId)) {
			hlder.work_tip_text.setVisibility(View.GONE);
			hlder.iv_arrow.setVisibility(View.GONE);
			hlder.line.setVisibility(View.GONE);
			hlder.title.setAutoLinkMask(Linkify.WEB_URLS);
			hlder.title.setMovementMethod(LinkMovementMethod.getInstance());
		}
		String messStr = have + title +rightChar;
		hlder.content_msg.setText(messStr);
		
		// Uses the entry's own categoryId. Category 1 titles are first unescaped from HTML
		// entities and then parsed as HTML. Category 6 is shown as plain text so its auto-linked
		// URLs are kept. All others are parsed with Html.fromHtml.
		if("1".equals(item.get("categoryId"))){
			title=StringEscapeUtils.unescapeHtml4(title);
			hlder.title.setText(Html.fromHtml(title));
		}else if("6".equals(item.get("categoryId"))){
			hlder.title.setText(title);
		}else{
			hlder.title.setText(Html.fromHtml(title));
		}
		// Both time views read create_time. user_time is removed (GONE) when it is absent and
		// otherwise is prefixed with from_name when that is present. work_msg_time only turns
		// INVISIBLE, so it keeps its space.
		if(ActivityUtil.isNull(item.get("create_time"))){
			hlder.user_time.setVisibility(View.GONE);
		}else{
			hlder.user_time.setVisibility(View.VISIBLE);
			if(StringUtil.isEmpty(item.get("from_name"))){
				hlder.user_time.setText(item.get("create_time"));
			}else{
				hlder.user_time.setText(item.get("from_name") + " "+ item.get("create_time"));	
			}
			
		}
		String workMsgTimeStr = item.get("create_time");

		if (ActivityUtil.isNull(workMsgTimeStr)) {

			hlder.work_msg_time.setVisibility(View.INVISIBLE);
		} else {

			hlder.work_msg_time.setVisibility(View.VISIBLE);
			hlder.work_msg_time.setText(workMsgTimeStr);
		}
		// FlowStatus "1" shows the treated stamp and "3" the checked stamp. For any other status,
		// an entry with a detailId shows the treated stamp only when status is "1". The stamp
		// image is set only while isEnglish is false.
		if("1".equals(item.get("FlowStatus"))){
			hlder.treated.setVisibility(View.VISIBLE);
			if(!isEnglish){
				((ImageView)hlder.treated).setImageResource(R.drawable.treated);
			}
		}else if("3".equals(item.get("FlowStatus"))){
			hlder.treated.setVisibility(View.VISIBLE);
			if(!isEnglish){
				((ImageView)hlder.treated).setImageResource(R.drawable.checked);
			}
		}else{
			hlder.treated.setVisibility(View.GONE);
			if (StringUtil.isNotEmpty(item.get("detailId"))) {
				if(StringUtil.isNotEmpty(item.get("status")) && item.get("status").equals("1")){
					hlder.treated.setVisibility(View.VISIBLE);
					if(!isEnglish){
						((ImageView)hlder.treated).setImageResource(R.drawable.treated);
					}
				}else{
					hlder.treated.setVisibility(View.GONE);
				}
			}
		}
		return view;
	}
	class Holder {
		TextView title;
		TextView user_time;
		TextView content_msg;
		TextView work_msg_time;
		TextView work_tip_text;
		ImageView iv_arrow;
		View line;
		View treated;
	}

}
