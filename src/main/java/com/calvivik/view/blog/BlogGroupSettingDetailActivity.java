package com.calvivik.view.blog;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class BlogGroupSettingDetailActivity extends BaseActivity implements View.OnClickListener {

	private TextView tvBack;
	private TextView tvTitle;
	private TextView tvGroupName;
	private TextView tvMemberManager;
	private Button btnDelete;

	private GridView mGridView;
	private ImageView ivMemberIcon;
	private MemberAdapter memberAdapter;

	private List<Integer> data = new ArrayList<Integer>();

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		if (super._onCreate(savedInstanceState)) {
			setContentView(R.layout.blog_group_setting_detail);
			initViews();
			initData();
			registerListener();
			return true;
		} else {
			return false;
		}
	}

	private void initViews() {
		tvBack = (TextView) findViewById(R.id.back);
		tvTitle = (TextView) findViewById(R.id.blog_group_setting_detail_tv_title);
		tvGroupName = (TextView) findViewById(R.id.blog_group_setting_detail_tv_groupName);
		tvMemberManager = (TextView) findViewById(R.id.blog_group_setting_detail_tv_memberManager);
		btnDelete = (Button) findViewById(R.id.blog_group_setting_detail_btn_delete);
		mGridView = (GridView) findViewById(R.id.blog_group_setting_detail_gv_gridview);
		ivMemberIcon = (ImageView) findViewById(R.id.blog_group_setting_detail_iv_memberIcon);
	}

	private void initData() {
		data.clear();
		data.add(R.drawable.h10);
		data.add(R.drawable.h23);
		data.add(R.drawable.h31);
		data.add(R.drawable.h32);
		data.add(R.drawable.h55);
		data.add(R.drawable.h56);
		data.add(R.drawable.h57);
		memberAdapter = new MemberAdapter();
		mGridView.setAdapter(memberAdapter);
	}

	private void registerListener() {
		tvBack.setOnClickListener(this);
		ivMemberIcon.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.blog_group_setting_detail_iv_memberIcon:
			Intent intent = new Intent(BlogGroupSettingDetailActivity.this, BlogMemberManagerActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	class MemberAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			public ImageView ivIcon;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;

			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(BlogGroupSettingDetailActivity.this).inflate(R.layout.blog_grid_view_item, null);
				viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.blog_grid_view_item_iv_icon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.ivIcon.setImageResource(data.get(position));

			return convertView;
		}

	}

}
