/*
 * Fills a list of day rows for CalActivity. Each CalListItem shows its title, coloured blue when
 * isToday, and then either a "none" placeholder or one inflated TimeLayout per CalInfo entry.
 * Entry views are rebuilt from scratch on every getView, so a recycled row never keeps another
 * day's entries. Tapping an entry opens AddCalActivity for result with request code 100, passing
 * the entry, the scopeid given at construction and the entry title, so CalActivity receives the
 * outcome in its result callback.
 */
package com.calvivik.pad.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.AddCalActivity;
import com.calvivik.pad.CalActivity;
import com.calvivik.pad.R;
import com.calvivik.pad.widget.TimeLayout;
import com.calvivik.view.bean.CalInfo;
import com.calvivik.view.bean.CalListItem;
import com.calvivik.view.util.ActivityUtil;

import java.util.ArrayList;
import java.util.List;

public class CalAdapter extends BaseAdapter {


	private CalActivity context;
	private List<CalListItem> list = new ArrayList<CalListItem>();
	/**
	 * Passed unchanged to AddCalActivity with each tapped entry.
	 */
	private String scopeid;

	public CalAdapter(CalActivity context, List<CalListItem> list, String scopeid) {
		this.context = context;
		this.list = list;
		this.scopeid = scopeid;
	}


	public List<CalListItem> getList() {
		return list;
	}

	/**
	 * Replaces the backing list without calling notifyDataSetChanged, so the caller must do that
	 * for the view to refresh.
	 */
	public void setList(List<CalListItem> list) {
		this.list = list;
	}


	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable when the list changes.
		return position;
	}

	/**
	 * Caches the row's views in the row tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView time;
		View none;
		LinearLayout layout;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.cal_list_item, null);
			holder = new ViewHolder();
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
			holder.none = convertView.findViewById(R.id.none);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.time.setText(list.get(position).getTitle());

		if (list.get(position).isToday())
			holder.time.setTextColor(Color.parseColor("#017afd"));
		else
			holder.time.setTextColor(Color.parseColor("#6D6D6D"));

		// Indexed by urgency level minus one: level "1" gets colors[0], "2" colors[1] and "3"
		// colors[2]. Any other level leaves the TimeLayout's circle colour as inflated.
		String[] colors = { "#bfbebf", "#ffcd5c", "#cb82ff" };
		if (list.get(position).isHasSchedule()) {
			holder.none.setVisibility(View.GONE);
			holder.layout.setVisibility(View.VISIBLE);

			// A recycled row may still hold the entries of the day it showed before, so they are
			// removed before new ones are added. After this the count is always zero and the next
			// block always runs.
			if (holder.layout.getChildCount() > 0)
				holder.layout.removeAllViews();

			if (holder.layout.getChildCount() == 0) {
				List<CalInfo> calInfo = list.get(position).getInfo();
				// With the schedule flag set but no entries, the row returns with the layout
				// visible and empty and the placeholder hidden.
				if (calInfo == null || calInfo.isEmpty())
					return convertView;

				for (int i = 0; i < calInfo.size(); i++) {
					final CalInfo info = calInfo.get(i);
					TimeLayout cal_item = (TimeLayout) View.inflate(context, R.layout.cal_item, null);
					if ("1".equals(info.getUrgentlevel()))
						cal_item.setCircleColor(Color.parseColor(colors[0]));
					else if ("2".equals(info.getUrgentlevel()))
						cal_item.setCircleColor(Color.parseColor(colors[1]));
					else if ("3".equals(info.getUrgentlevel()))
						cal_item.setCircleColor(Color.parseColor(colors[2]));

					TextView start_time = (TextView) cal_item.findViewById(R.id.start_time);
					TextView title = (TextView) cal_item.findViewById(R.id.title);

					start_time.setText(getStartTime(info.getStartdate()));
					title.setText(info.getTitle());

					// Codes "1" to "4" choose the not-remind, message, email or local-agenda
					// label, checked with endsWith on the one-character literal. An unmatched code
					// leaves the label as inflated.
					String alarmtypeStr = info.getAlarmtype();
					if (!ActivityUtil.isNull(alarmtypeStr)) {
						TextView alarmtype = (TextView) cal_item.findViewById(R.id.alarmtype);
						if ("1".endsWith(alarmtypeStr)) {
							alarmtype.setText(context.getResources().getString(R.string.not_remind));
						} else if ("2".endsWith(alarmtypeStr)) {
							alarmtype.setText(context.getResources().getString(R.string.message));
						} else if ("3".endsWith(alarmtypeStr)) {
							alarmtype.setText(context.getResources().getString(R.string.email));
						} else if ("4".endsWith(alarmtypeStr)) {
							alarmtype.setText(context.getResources().getString(R.string.local_agenda));
						}
					}

					// A value of "0" counts as no reminder at that end, so start "15" with end "0"
					// shows only the minutes-before-start text.
					String alarmstart = info.getAlarmstart();
					if ("0".equals(alarmstart)) {
						alarmstart = null;
					}
					String alarmend = info.getAlarmend();
					if ("0".equals(alarmend)) {
						alarmend = null;
					}

					if (!ActivityUtil.isNull(alarmstart) || !ActivityUtil.isNull(alarmend)) {
						// The reminder time line stays hidden when the type is "1", the not-remind
						// code, even if offsets are set; a null type still shows it.
						if (alarmtypeStr == null || !"1".endsWith(alarmtypeStr)) {
							TextView alarm_time = (TextView) cal_item.findViewById(R.id.alarm_time);
							alarm_time.setVisibility(View.VISIBLE);

							if (ActivityUtil.isNull(alarmstart)) {
								alarm_time.setText("结束前:" + alarmend + "分钟");
							} else if (ActivityUtil.isNull(alarmend)) {
								alarm_time.setText("开始前:" + alarmstart + "分钟");
							} else {
								alarm_time.setText("开始前:" + alarmstart + "分钟 |结束前:" + alarmend + "分钟");
							}

						}
					}

					// info is final, so each listener keeps its own entry rather than the loop
					// variable.
					cal_item.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, AddCalActivity.class);
							intent.putExtra("calInfo", info);
							intent.putExtra("scopeid", scopeid);
							intent.putExtra("title", info.getTitle());
							context.startActivityForResult(intent, 100);
						}
					});

					holder.layout.addView(cal_item);
				}
			}
		} else {
			holder.none.setVisibility(View.VISIBLE);
			holder.layout.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Takes the part after the first space and keeps its first two colon-separated fields, so a
	 * value whose time part is "09:30:00" gives "09:30". When there is no space or colon, or the
	 * value is null, the lookup throws. The exception is caught and printed and an empty string is
	 * returned, so the row shows no time.
	 */
	private String getStartTime(String dateTime) {

		String startTime = "";

		try {

			String[] times = dateTime.split(" ")[1].split(":");

			startTime = new StringBuilder(times[0]).append(":").append(times[1]).toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return startTime;
	}
}
