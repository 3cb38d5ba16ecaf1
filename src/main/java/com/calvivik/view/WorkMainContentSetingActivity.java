/*
 * Lets the user choose which work-center menu entries are shown. initView loads the list from
 * "work_center_list_menu.dat" and drops a trailing attention entry. Tapping a row flips its show
 * flag, and sure() appends the attention entry again, writes the list back and returns RESULT_OK.
 * The overridden finish plays the slide-out animation for every exit path.
 */
package com.calvivik.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.bean.WorkCenterMenuBean;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.util.ActivityUtil;

import java.util.ArrayList;
import java.util.List;

public class WorkMainContentSetingActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private View back,sure;
	private ListView listview;
	private SharedPreferences mPref = EMobileApplication.mPref;
	private ListAdapter adapter;
	private TextView title;
	private List<WorkCenterMenuBean> datas = new ArrayList<WorkCenterMenuBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_center_main_content_setting);
		initView();
	}

	private void initView() {
		back = findViewById(R.id.top_back);
		back.setOnClickListener(this);
		sure = findViewById(R.id.sure);
		sure.setOnClickListener(this);
		sure.setVisibility(View.VISIBLE);
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.main_content);
		listview = (ListView) findViewById(R.id.listview);
		
		// A missing or unreadable file yields null, which is replaced by an empty list so the
		// adapter and sure() can iterate safely.
		datas = (List<WorkCenterMenuBean>) ObjectToFile.readObject("work_center_list_menu.dat");
		if(datas==null){
			datas = new ArrayList<WorkCenterMenuBean>();
		}
		// When hasWeibo is true, the last stored entry is left out of the editable list; otherwise
		// it is left out only when it is the attention entry. sure() always appends the attention
		// entry at the end before writing, so after a save that is the entry dropped here.
		if(datas.size()>0&&(ActivityUtil.hasWeibo()
				||getString(R.string.my_attion).equals(datas.get(datas.size() - 1).getTitle()))){
			datas.remove(datas.size() - 1);
		}
		adapter = new ListAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sure:
			sure();
			break;
		case R.id.top_back:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The bounds check keeps a tap outside the data range from indexing past the end of the
		// list.
		if (datas != null && adapter != null && position < datas.size()) {
			WorkCenterMenuBean bean = datas.get(position);
			bean.setShow(!bean.isShow());
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * An empty list, or one where every entry is hidden, shows the "select at least one" toast and
	 * stays open. With three entries and one shown, four entries (including the attention entry)
	 * are written. If anything in the try block throws, the trace is printed and the activity
	 * stays open without a result.
	 */
	private void sure() {
		try {
			boolean isUnShowAll = true;
			for(WorkCenterMenuBean item:datas){
				if(item.isShow()){
					isUnShowAll = false;
					break;
				}
			}
			if(isUnShowAll){
				ActivityUtil.DisplayToast(this, "请至少选择一项");
				return;
			}
			
			datas.add(new WorkCenterMenuBean(getString(R.string.my_attion), R.drawable.work_center_attention));
			ObjectToFile.writeObject(datas, "work_center_list_menu.dat");
			setResult(RESULT_OK);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		class Holder {
			ImageView image;
			TextView lable;
			View bottom_line;
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the row's Holder from its tag to avoid repeated view lookups. The last row's
		 * divider has no left padding so it spans the full width, while the other rows are inset
		 * by work_center_offset.
		 */
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			Holder holder = null;
			if (v == null) {
				holder = new Holder();
				v = View.inflate(WorkMainContentSetingActivity.this,
						R.layout.work_center_tip, null);
				holder.image = (ImageView) v
						.findViewById(R.id.image);
				holder.lable = (TextView) v
						.findViewById(R.id.lable);
				holder.bottom_line = v.findViewById(R.id.bottom_line);
				v.setTag(holder);
			} else {
				holder = (Holder) v.getTag();
			}
			WorkCenterMenuBean bean = datas.get(position);

			if (bean.isShow()) {
				holder.image
						.setImageResource(R.drawable.work_center_push_select);
			} else {
				holder.image
						.setImageResource(R.drawable.work_center_push_unselect);
			}
			holder.lable.setText(bean.getTitle());
			
			if (position == datas.size() - 1) {
				holder.bottom_line.setPadding(0, 0, 0, 0);
			} else {
				holder.bottom_line.setPadding(getResources().getDimensionPixelSize(R.dimen.work_center_offset), 0, 0, 0);
			}
			return v;
		}
	}

}
