/*
 * Lists spoken-command examples and chat-style text rows for a voice feature. initData fills fixed
 * example rows of type 0, and addNewItem appends rows of type 1 or 2, which use right- and
 * left-aligned bubble layouts. getItemViewType returns each bean's type, so the ListView hands
 * getView a recycled row only of the same type. ViewHolder.get caches child views in a SparseArray
 * stored as the row's tag.
 */
package com.calvivik.view.adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.SpeechDemoBean;
import com.calvivik.view.util.ActivityUtil;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class SpeechAdapter extends BaseAdapter {

	private ArrayList<SpeechDemoBean> dataList;
	private BaseFragment mFragment;
	
	public SpeechAdapter(BaseFragment fragment) {
		mFragment = fragment;
		dataList = new ArrayList<SpeechDemoBean>();
	}

	/**
	 * Clears first, so repeat calls do not duplicate rows; afterwards there are four example rows,
	 * or five when the schedule row is added.
	 */
	public void initData() {
		dataList.clear();
		SpeechDemoBean bean1 = new SpeechDemoBean();
		bean1.setFirstTitle("打电话");
		bean1.setSecondTitle("打电话给张三");
		bean1.setIcon(R.drawable.work_center_list_call_mobile);
		bean1.setDetail("\"打电话给张三\"\n\"给张三打电话\"\n\"帮我接通张三的电话\"");
		bean1.setType(0);
		dataList.add(bean1);
		
		SpeechDemoBean bean2 = new SpeechDemoBean();
		bean2.setFirstTitle("发微信");
		bean2.setSecondTitle("发微信给张三");
		bean2.setIcon(R.drawable.work_center_list_send_weixin);
		bean2.setDetail("\"发微信给张三\"\n\"给张三发微信\"\n\"发微信给张三说(内容是)我马上就到\"");
		bean2.setType(0);
		dataList.add(bean2);
		
		SpeechDemoBean bean3 = new SpeechDemoBean();
		bean3.setFirstTitle("发短信");
		bean3.setSecondTitle("发短信给张三");
		bean3.setIcon(R.drawable.work_center_list_send_message);
		bean3.setDetail("\"发短信给张三\"\n\"给张三发短信\"\n\"发短信给张三说(内容是)我马上就到\"");
		bean3.setType(0);
		dataList.add(bean3);
		
		// The schedule example is inserted only when ActivityUtil.isExsitsSchedule returns true;
		// it sits between the SMS row and the flow row.
		if (ActivityUtil.isExsitsSchedule()) {
			SpeechDemoBean bean5 = new SpeechDemoBean();
			bean5.setFirstTitle("建日程备忘");
			bean5.setSecondTitle("提醒我，下午开会");
			bean5.setIcon(R.drawable.work_center_list_create_schudual);
			bean5.setDetail("\"下午开会\"\n\"提醒，下午开会\"\n\"给张三建日程，下午开会\"");
			bean5.setType(0);
			dataList.add(bean5);
		}
		
		SpeechDemoBean bean6 = new SpeechDemoBean();
		bean6.setFirstTitle("发起流程");
		bean6.setSecondTitle("发起请假流程");
		bean6.setIcon(R.drawable.work_center_tip_flow);
		bean6.setDetail("\"发起请假流程\"\n\"申请出差流程\"\n\"发起留言流程\"");
		bean6.setType(0);
		dataList.add(bean6);
		
	}

	@Override
	public int getCount() {
		return dataList.size();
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
	public int getItemViewType(int position) {
		return dataList.get(position).getType();
	} 

	@Override
	public int getViewTypeCount() {
		// Bean types must stay within 0 to 2, because ListView requires getItemViewType to return
		// less than this count.
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A view is inflated only when none is recycled; a recycled view already has the layout
		// for this type, since recycling follows getItemViewType.
		if(convertView == null) {
			switch (getItemViewType(position)) {
			case 0:
				convertView = LayoutInflater.from(mFragment.getActivity()).inflate(R.layout.expandable_list_item, parent, false);
				break;
			case 1:
				convertView = LayoutInflater.from(mFragment.getActivity()).inflate(R.layout.voice_list_item_right, parent, false);
				break;
			case 2:
				convertView = LayoutInflater.from(mFragment.getActivity()).inflate(R.layout.voice_list_item_left, parent, false);
				break;

			default:
				break;
			}
			
		}
		
		switch (getItemViewType(position)) {
		case 0:
			ImageView leftIcon = ViewHolder.get(convertView, R.id.left_icon);
			leftIcon.setImageResource(dataList.get(position).getIcon());
			TextView firstTilte = ViewHolder.get(convertView, R.id.first_tilte);
			firstTilte.setText(dataList.get(position).getFirstTitle());
			TextView secondTilte = ViewHolder.get(convertView, R.id.second_tilte);
			secondTilte.setText(dataList.get(position).getSecondTitle());
			TextView detail = ViewHolder.get(convertView, R.id.detail);
			detail.setText(dataList.get(position).getDetail());
			View underline = ViewHolder.get(convertView, R.id.underline);
			// The divider shows under every row except the last in dataList; with five rows,
			// positions 0 to 3 show it.
			if(position < dataList.size() - 1) {
				underline.setVisibility(View.VISIBLE);
			}else {
				underline.setVisibility(View.GONE);
			}
			break;
		case 1:
			TextView rightView = ViewHolder.get(convertView, R.id.text);
			rightView.setText(dataList.get(position).getDetail());
			break;
		case 2:
			TextView leftView = ViewHolder.get(convertView, R.id.text);
			leftView.setText(dataList.get(position).getDetail());
			break;

		default:
			break;
		}
		return convertView;
	}

	public void addNewItem(int type, String txt) {
		// Text that StringUtils.isBlank rejects (null, empty or whitespace only) is dropped, and
		// no redraw happens.
		if(!StringUtils.isBlank(txt)) {
			SpeechDemoBean bean = new SpeechDemoBean();
			bean.setDetail(txt);
			bean.setType(type);
			// Appended rows carry only detail and type; rows of type 1 and 2 show only detail.
			dataList.add(bean);
			notifyDataSetChanged();
		}
	}

	public static class ViewHolder {
	    @SuppressWarnings("unchecked")
	    public static <T extends View> T get(View view, int id) {
	        // The row's tag is used as the cache, so nothing else may store a different object
	        // there.
	        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
	        if (viewHolder == null) {
	            viewHolder = new SparseArray<View>();
	            view.setTag(viewHolder);
	        }
	        View childView = viewHolder.get(id);
	        // findViewById runs once per id per row; later binds of the same view read the cached
	        // child.
	        if (childView == null) {
	            childView = view.findViewById(id);
	            viewHolder.put(id, childView);
	        }
	        return (T) childView;
	    }
	}
	
	
}
