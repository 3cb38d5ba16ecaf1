/*
 * Shows a message list screen whose title and data come from the fragment arguments. A targetId
 * containing "|wf|" marks a flow message, which gets two tabs (all and untreated); any other
 * message gets one untreated tab with the tab strip hidden. MyPagerAdapter creates one
 * WorkMessageDetailFragment per tab the first time it is asked and keeps it in fragmentArray. The
 * popup built by showCreatePop lists the same two choices: picking a row moves the pager to that
 * page and records the choice in flowCurSelect, which the popup adapter uses to draw its
 * checkmark.
 */
package com.valberen.view.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.widget.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作消息页面
 */
public class WorkMessageMainFragment extends BaseFragment{
	private ViewPager pager;
	private PagerSlidingTabStrip  tabs;
	private MyPagerAdapter adapter;
	private String headTitle;
	/**
	 * Detail fragments keyed by page position; at most two pages exist, which matches the initial
	 * capacity.
	 */
	private SparseArray<BaseFragment> fragmentArray = new SparseArray<BaseFragment>(2);
	private TextView right_text;
	private PopupWindow createPop;
	/**
	 * Must be assigned in onCreateView before the adapter is attached, since the adapter's count
	 * and titles read it.
	 */
	private String[] TITLES;
	/**
	 * Index of the popup row shown as checked, starting at 0.
	 */
	private int flowCurSelect;
	private boolean isFlow;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_message_detail, container, false);
		TextView title = (TextView) view.findViewById(R.id.title);
		// Assumes arguments were supplied; with none, getArguments returns null and this line
		// throws.
		headTitle = getArguments().getString("title");
		title.setText(headTitle);
		String targetId = getArguments().getString("targetId");
		tabs = (PagerSlidingTabStrip) view.findViewById(R.id.umeng_fb_help_tabs);
		//判断是否流程消息
		if(targetId!=null && targetId.contains("|wf|")){
			isFlow = true;
		}
		//不是流程消息不显示列表已处理未处理
		if (isFlow){
			TITLES = new String[] {getString(R.string.all_flow_message),getString(R.string.untreated)};
			tabs.setVisibility(View.VISIBLE);
		}
		else {
			TITLES = new String[] {getString(R.string.untreated)};
			tabs.setVisibility(View.GONE);
		}
		tabs.setTextColor(getResources().getColor(R.color.cureblack));
		tabs.setSelectedTextColor(getResources().getColor(R.color.blue));
		tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.indicator));
		tabs.setUnderlineHeight(getResources().getDimensionPixelSize(R.dimen.underlin2));
		tabs.setDividerColorResource(R.color.transparent);
		
		pager = (ViewPager) view.findViewById(R.id.umeng_fb_help_pager);
		adapter = new MyPagerAdapter(getChildFragmentManager());
		pager.setAdapter(adapter);
		// The tab strip is bound after the adapter is set, so it can read the page count and
		// titles.
		tabs.setViewPager(pager);
		tabs.setIndicatorColor(getResources().getColor(R.color.blue));
		tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.indicator_text_size));
		tabs.setShouldExpand(true);
		return view;
	}
	
	public class MyPagerAdapter extends FragmentPagerAdapter  {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		/**
		 * Left empty, so pages moved off screen are never detached or removed and the cached
		 * fragments stay attached.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}
		
		@Override
		public Fragment getItem(int position) {
			// 是流程且选中的是未处理
			boolean isUntreated = isFlow && position == 1 ? true : false;
			// The bundle is built only on the first request for a position; later calls return the
			// cached fragment.
			if (fragmentArray.get(position) == null) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("isFlow", isFlow);
				bundle.putBoolean("isUntreated", isUntreated);
				// Missing arguments fall back to position 0 and shouldDeleteUnread true.
				bundle.putInt("position", getArguments().getInt("position",0));
				bundle.putString("categoryId", getArguments().getString("categoryId"));
				bundle.putBoolean("shouldDeleteUnread", getArguments().getBoolean("shouldDeleteUnread",true));
				bundle.putString("typeId", getArguments().getString("typeId"));
				bundle.putString("targetId", getArguments().getString("targetId"));
				bundle.putString("headTitle", headTitle);
				fragmentArray.put(position, new WorkMessageDetailFragment(bundle));
			}
			return fragmentArray.get(position);
		}

	}
	
	private void showCreatePop(){
		// The popup and its list are built once; later calls only show it again.
		if (createPop == null) {
			View view = View.inflate(getActivity(), R.layout.create_layout, null);
			view.findViewById(R.id.triangview).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.triangview_right).setVisibility(View.VISIBLE);
			ListView listview = (ListView) view.findViewById(R.id.listview);
			
			// Two row heights plus the arrow height, sized for the two rows of CreateAdpter.
			int height = getResources().getDimensionPixelSize(R.dimen.my_fragment_pop_item_height) * 2;
			height += getResources().getDimensionPixelSize(R.dimen.my_fragment_arrow_height);
			CreateAdpter adapter = new CreateAdpter();
			listview.setAdapter(adapter);
			createPop = new PopupWindow(view, getResources().getDimensionPixelSize(R.dimen.my_fragment_pop_width), height, true);
			createPop.setOutsideTouchable(false);
			createPop.setBackgroundDrawable(new BitmapDrawable());
			final CreateAdpter finalAdpter = adapter;
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Popup rows 0 and 1 match pager pages 0 and 1; the adapter is refreshed so
					// the checkmark moves to the chosen row.
					flowCurSelect = position;
					finalAdpter.notifyDataSetChanged();
					pager.setCurrentItem(position);
					createPop.dismiss();
				}
			});
		}
		int offsetY=getResources().getDimensionPixelSize(R.dimen.create_offset_heith);
		// The negative vertical offset lifts the popup by create_offset_heith so it overlaps the
		// anchor.
		createPop.showAsDropDown(right_text,0,-offsetY);
	}
	
	public class CreateAdpter extends BaseAdapter{
		private List<String> datas = new ArrayList<String>();
		{
			datas.add(getString(R.string.all));
			datas.add(getString(R.string.untreated));
		}
		@Override
		public int getCount() {
			return datas.size();
		}
		
		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder=null;
			// View holder pattern: the child views are looked up once per inflated row and reused
			// when the row is recycled.
			if(convertView == null){
				convertView = View.inflate(getActivity(), R.layout.create_list_item, null);
				holder = new Holder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.checked = (ImageView) convertView.findViewById(R.id.checked);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			holder.text.setText(datas.get(position));
				// Row 0 gets the flow icon and every other row the undo icon.
				if (position == 0){
					holder.image.setImageResource(R.drawable.work_center_new_liucheng);
				}
				else {
					holder.image.setImageResource(R.drawable.flow_undo);
				}
				// Both branches set visibility, because a recycled row may still show the
				// checkmark from an earlier position.
				if(flowCurSelect == position){
					holder.checked.setVisibility(View.VISIBLE);
				}else{
					holder.checked.setVisibility(View.INVISIBLE);
				}
				
			return convertView;
		}
		
		class Holder{
			TextView text;
			ImageView image;
			ImageView checked;
		}
		
	}

	@Override
	public View leftMenuId() {
		return null;
	}

	@Override
	public void firstNotLoadedDestroy() {
		
	}

	@Override
	public void updateMenu() {
		
	}
}
