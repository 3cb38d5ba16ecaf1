/*
 * Handles taps on the work-center menu list, with two modes chosen by the activity. In work-center
 * mode the tapped category toggles as the single filter. The selection is mirrored into the menu
 * saved in work_center_list_menu.dat and written back after the list is refreshed and the menu
 * closed. Otherwise the tap is routed by the type of the current fragment: to calendar actions, a
 * web page load, chat settings, blog follower screens, or a push settings screen.
 */
package com.calvivik.view.listener;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.valberen.view.fragment.CalFragment;
import com.valberen.view.fragment.PushSetFragment;
import com.valberen.view.fragment.WeXinMainFragment;
import com.valberen.view.fragment.WebViewFragment;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.AddCalActivity;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.bean.CalInfo;
import com.calvivik.view.bean.WorkCenterMenuBean;
import com.calvivik.view.blog.BlogAttentionMeActivity;
import com.calvivik.view.blog.BlogMainFragment;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import java.util.List;

/**
 * @categery 监听器 类，用于处理 工作中心-菜单栏 列表 item 点击的业务逻辑
 */
public class WorkCenterMenuListener implements AdapterView.OnItemClickListener {

	private WorkCenterActivity activity;
	private List<WorkCenterMenuBean> list;
	private BaseAdapter adapter;

	public WorkCenterMenuListener(WorkCenterActivity activity,
			List<WorkCenterMenuBean> list,
			BaseAdapter adapter) {
		this.activity = activity;
		this.list = list;
		this.adapter = adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Empty lists and positions past the end are ignored.
		if (list == null || list.isEmpty() || position >= list.size()) {
			return;
		}
		
		WorkCenterMenuBean bean= list.get(position);
		
		if (activity.isWorkCenterModel()) {
			String categoryid = "";
			// The saved copy is read before any change so its flags can be updated to match and
			// saved at the end.
			List<WorkCenterMenuBean> savaDatas = (List<WorkCenterMenuBean>)ObjectToFile.readObject("work_center_list_menu.dat");
			boolean curHasSelect = bean.isSelected();
			//全部取消选中
			for (int i = 0; i < list.size(); i++) {
				WorkCenterMenuBean item = list.get(i);
				item.setSelected(false);
				// Builds a comma-joined list of every category id while clearing all flags. For
				// example ids 3, 5 and 9 give "3,5,9,", and the next step trims the trailing
				// comma. The list is non-empty here because of the guard.
				String itemCategotyid = new StringBuilder().append(item.getId()).toString(); 
				categoryid = new StringBuilder().append(categoryid).append(itemCategotyid).append(",").toString();
			}
			categoryid = categoryid.substring(0,categoryid.length() - 1);
			//当前选中取反
			bean.setSelected(!curHasSelect);
			adapter.notifyDataSetChanged();
			//选中时只按当前分类刷新
			if (bean.isSelected()) {
				categoryid = new StringBuilder().append(bean.getId()).toString();
			}
			
			if (savaDatas != null) {
				for (WorkCenterMenuBean saveItem : savaDatas) {
					// Saved items are matched by id, so they receive the same toggled state even
					// though they are separate objects from the list entries.
					if (bean.getId() == saveItem.getId()) {
						saveItem.setSelected(!curHasSelect);
					} else {
						saveItem.setSelected(false);
					}
				}
			}
			//刷新界面
			activity.refreshWorkCenterListViewByCategoryid(categoryid);
			//关闭 menu 菜单
			activity.closeMenu();
			// A throwaway view carrying the work_image_layout id and tag "0" is passed to the
			// activity's click handler, reusing that handler's behavior for this id and tag.
			View v = new View(activity);
			v.setId(R.id.work_image_layout);
			v.setTag("0");
			activity.onClick(v);
			//保存数据到序列化
			ObjectToFile.writeObject(savaDatas,"work_center_list_menu.dat");
		} else {
			if (activity.getCurrFragment() != null) {
				String moduleid = activity.getCurrFragment().getModuleid();
				// Module 4 items with a title only act when the current fragment is a CalFragment.
				if("4".equals(bean.getModuleid()) && !ActivityUtil.isNull(bean.getTitle()) && activity.getCurrFragment() instanceof CalFragment){
					doCal(bean);
				}else if(activity.getCurrFragment() instanceof WebViewFragment){
					activity.closeMenu();
					if("_self".equals(bean.getTarget()) && !ActivityUtil.isNull(bean.getUrl())){
						// Item URLs are relative, so the "/client.do" suffix is removed from the
						// server address before appending.
						String url = Constants.serverAdd.replace("/client.do", "")+bean.getUrl();
						((WebViewFragment)activity.getCurrFragment()).loadUrl(url);
						activity.updateWorkCenterTitle(bean.getTitle());
					}else if("_blank".equals(bean.getTarget())){
						
					}
				}else if(activity.getCurrFragment() instanceof WeXinMainFragment){
					onWeiXinClick(bean);
				}else if(activity.getCurrFragment() instanceof BlogMainFragment){
					onBlogClick(position,bean.getModuleid(),bean.getScopeid());
				}else if("1".equals(moduleid) || "7".equals(moduleid) || "8".equals(moduleid) || "9".equals(moduleid)
						|| "10".equals(moduleid) || "2".equals(moduleid) || "3".equals(moduleid)){
					Intent intent = new Intent(activity,PushSetFragment.class);
					activity.startActivity(intent);
				}
			}
		}
	}
	
	private void doCal(WorkCenterMenuBean bean){
		// The action is chosen by comparing the item title with localized strings, so titles must
		// match those resources exactly.
		if(bean.getTitle().equals(activity.getString(R.string.create_schedule))){
			if (activity.getCurrFragment() != null && activity.getCurrFragment() instanceof CalFragment) {
				Intent intent = new Intent(activity, AddCalActivity.class);
				CalInfo ci = new CalInfo();
				intent.putExtra("calInfo", ci);
				intent.putExtra("isAdd",true);
				intent.putExtra("title", "新建日程");
				intent.putExtra("scopeid",bean.getScopeid());
				activity.startActivity(intent);
			}
		} else if (bean.getTitle().equals(activity.getString(R.string.to_local))) {
			((CalFragment)activity.getCurrFragment()).confirSynDialog(0, "同步E-Mobile日程 到您手机？");
			activity.closeMenu();
		} else if (bean.getTitle().equals(activity.getString(R.string.local_to_sevice))) {
			((CalFragment)activity.getCurrFragment()).confirSynDialog(1, "同步您手机日程到E-Mobile？");
			activity.closeMenu();
		} else if (bean.getTitle().equals(activity.getString(R.string.auto_to_local))) {
			// Flips the checkbox state and saves it under calAutoToPhone, then redraws.
			bean.setChecked(!bean.isChecked());
			EMobileApplication.mPref.edit().putBoolean("calAutoToPhone", bean.isChecked()).commit();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if (bean.getTitle().equals(activity.getString(R.string.auto_to_local))
				|| bean.getTitle().equals(activity.getString(R.string.auto_local_to_sevice))) {
			// Only auto_local_to_sevice reaches this branch, since auto_to_local is matched by the
			// earlier one; the toggled flag is saved under calAutoToEmobile.
			bean.setChecked(!bean.isChecked());
			EMobileApplication.mPref.edit().putBoolean("calAutoToEmobile", bean.isChecked()).commit();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void onBlogClick(int pos, String moduleid, String scopeid) {
		// Only the first two rows do anything; taps on other rows are ignored.
		if (pos == 0) {// 我关注的人
			ActivityUtil.openMyAttention(activity, moduleid, scopeid);
		} else if (pos == 1) {// 关注我的人
			Intent intent = new Intent(activity,BlogAttentionMeActivity.class);
			intent.putExtra("moduleid", moduleid);
			intent.putExtra("scopeid", scopeid);
			activity.startActivity(intent);
		}
	}
	
	private void onWeiXinClick(WorkCenterMenuBean bean){
		// Item ids are compared with view resource ids, so chat menu items must be given those
		// ids.
		switch (bean.getId()) {
		case R.id.clear_history://清除历史记录
			clearHistoryDialog();
			break;
		case R.id.notify_set://通知设置
			// The title follows the toggled state, and the same flag is saved under noticeAll.
			bean.setChecked(!bean.isChecked());
			if(bean.isChecked()){
				bean.setTitle(activity.getString(R.string.message_notification));
			} else {
				bean.setTitle(activity.getString(R.string.not_message_notification));
			}
			EMobileApplication.mPref.edit().putBoolean("noticeAll", bean.isChecked()).commit();
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
			break;

		}
	}
	
	private void clearHistoryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("确认清空全部历史记录吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// After the history is cleared, a broadcast with packType 3 tells listeners on
				// that action to react to the cleared history.
				SQLTransaction.getInstance().clearChatHistory();
				Intent broadcas = new Intent("com.calvivik.pad.WeXinMainActivity");
				broadcas.putExtra("packType", 3);
				activity.sendBroadcast(broadcas);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
