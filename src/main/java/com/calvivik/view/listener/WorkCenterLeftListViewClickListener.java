/*
 * Handles taps on the work-center side navigation list by opening the tapped entry and marking it
 * as the only selected row. onItemClick reads the entry from the static
 * WorkCenterActivity.navItems list by position, so that list must be in the same order as the rows
 * the adapter shows. open picks what to show from the entry's component code and hands the result
 * to the activity's addFragment. setSelectItem then rewrites every entry's hasSelected flag and
 * redraws the adapter.
 */
package com.calvivik.view.listener;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.service.MessageService;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.ResideMenu;
import com.calvivik.view.xmpp.XmppConnection;

import java.util.List;

public class WorkCenterLeftListViewClickListener implements AdapterView.OnItemClickListener {
	
	private WorkCenterActivity activity;
	private BaseAdapter leftAdapter;
	private ResideMenu resideMenu;
	
	public WorkCenterLeftListViewClickListener(WorkCenterActivity context,BaseAdapter leftAdapter, ResideMenu resideMenu){
		this.activity = context;
		this.leftAdapter = leftAdapter;
		this.resideMenu = resideMenu;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps are ignored unless the reside menu is currently open.
		if (leftAdapter != null && resideMenu.isOpened()) {
			open(WorkCenterActivity.navItems.get(position));
			setSelectItem(position,WorkCenterActivity.navItems);
		}
	}
	
	private void open(MenuItem nov){
		String moduleid = nov.module;
		String scopeid = nov.scope;
		String component = nov.component;
		String lable = nov.lable;
		
		Intent inLoad = new Intent();
		inLoad.putExtra("moduleid",moduleid);
		inLoad.putExtra("scopeid",scopeid);
		inLoad.putExtra("title", lable);
		
		// Components 1, 2, 3, 7, 8, 9 and 10 open a fragment with an empty URL, as do 4 and 11 in
		// their own branches.
		if("1".equals(component) || "7".equals(component) || "8".equals(component) || "9".equals(component)
				|| "10".equals(component) || "2".equals(component) || "3".equals(component)){
			activity.addFragment(component,scopeid,lable, "");
		}else if("4".equals(component)){
			activity.addFragment(component,scopeid,lable, "");
		}else if("11".equals(component)){
			activity.addFragment(component,scopeid,lable, "");
		}else if("12".equals(component)){
			// Component 12 needs a live XMPP connection. With no server host it only shows a
			// toast. When it is not connected it starts MessageService with the stored user name
			// and password and shows a toast, without opening a fragment on that tap. It opens the
			// fragment only once connected.
			if (XmppConnection.SERVER_HOST == null) {
				Toast.makeText(activity, "微信系统异常或未启用", Toast.LENGTH_SHORT).show();
			} else if (!XmppConnection.isConnected()) {
				String loginID = EMobileApplication.mApplication.getUserName();
				String password = EMobileApplication.mApplication.getPassWord();
				Intent xmppService = new Intent(activity,MessageService.class);
				xmppService.putExtra("loginID",loginID);
				xmppService.putExtra("password",password);
				activity.startService(xmppService);
				Toast.makeText(activity, "微信连接中，请稍候...", Toast.LENGTH_SHORT).show();
			}else{
				activity.addFragment(component,scopeid,lable, "");
			}
		}else if("6".equals(component)){
			 //不打开任何页面
		}else{
			// Any other component gets a getpage URL built from the server address, session key,
			// module id and scope id. The title parameter is a fixed percent-encoded value rather
			// than the entry's label.
			String url = Constants.serverAdd
					+ "?method=getpage&sessionkey=" + Constants.sessionKey
					+ "&module="+moduleid+"&title=%26%2324037%3B%26%2320316%3B%26%2324494%3B%26%2334180%3B&scope=" + scopeid;
			activity.addFragment(component,scopeid,lable, url);
		}
	}
	
	/**
	 * Only the entry at selectItemid ends up selected; an index outside the list clears every
	 * flag.
	 */
	private void setSelectItem(int selectItemid,List<MenuItem> navItems){
		for(int i = 0;i < navItems.size();i++){
			MenuItem nov = navItems.get(i);
			if(selectItemid == i){
				nov.hasSelected = true;
			}else{
				nov.hasSelected = false;
			}
		}
		leftAdapter.notifyDataSetChanged();
	}

}
