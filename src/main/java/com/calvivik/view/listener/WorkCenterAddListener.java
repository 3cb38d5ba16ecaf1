/*
 * Handles taps on the pad work-center's quick-create entries. onClick reads the module, scope and
 * label of the QuickNews given to the first constructor. It then either starts a dedicated
 * activity or builds a Bundle and asks WorkCenterPadActivity to add a create fragment. The second
 * constructor stores a popup and a list for onItemClick, which only dismisses that popup. onClick
 * casts the context to WorkCenterPadActivity before any type check, so it needs that activity and
 * a non-null quickNews, which only the first constructor provides.
 */
package com.calvivik.view.listener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AddDingWorkActivity;
import com.calvivik.view.ChatSelectPeopleActivity;
import com.calvivik.view.SendBraodCaseActivity;
import com.calvivik.view.bean.CalInfo;
import com.calvivik.view.bean.QuickNews;
import com.calvivik.view.blog.BlogConstant;
import com.calvivik.view.blog.WriteBlogActivity;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import java.util.List;

public class WorkCenterAddListener implements android.view.View.OnClickListener,
		android.widget.AdapterView.OnItemClickListener {
	private Activity context;
	private PopupWindow pop;
	private List<QuickNews> qList;
	private QuickNews quickNews;
	/**
	 * Used for onClick; pop and qList stay null, so onItemClick on this instance does nothing.
	 */
	public WorkCenterAddListener(Activity context,QuickNews quickNews) {
		this.context = context;
		this.quickNews = quickNews;
	}
	/**
	 * Used for the popup list; quickNews stays null here, so this instance must not receive
	 * onClick.
	 */
	public WorkCenterAddListener(Activity context,PopupWindow pop,List<QuickNews> qList) {
		this.context = context;
		this.pop = pop;
		this.qList = qList;
	}
	@Override
	public void onClick(View v) {
		((WorkCenterPadActivity)context).new_layout.setVisibility(View.GONE);
		((WorkCenterPadActivity)context).create_in.setVisibility(View.VISIBLE);
		String moduleid = quickNews.module;
		String scopeid = quickNews.scope;
		String lable = quickNews.label;
		// Only the generic branch fills url, so module "4" reaches addFragment with an empty url.
		String url = "";
		
		Bundle bundle = new Bundle();
		bundle.putString("moduleid", moduleid);
		bundle.putString("scopeid", scopeid);
		
		bundle.putString("title", lable); //模块名称
		// For module "12" the bundle built above goes unused, because the fragment step sits in
		// the final else.
		if("12".equals(quickNews.module)){//发起群聊特殊处理
			if(!ActivityUtil.isWeiXinConnect()){
				Toast.makeText(context, "消息未连接", Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent(context,ChatSelectPeopleActivity.class);
				intent.putExtra("title", context.getString(R.string.group_chat));
				// The picker's result returns to the activity's onActivityResult with request code
				// 4545.
				context.startActivityForResult(intent, 4545);
			}
			
		}else if("11".equals(quickNews.module)){
			Intent intent = new Intent(context,WriteBlogActivity.class);
			// CLEAR_TOP reuses a WriteBlogActivity already in the task and finishes the activities
			// above it instead of stacking a second one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("RequestCode", BlogConstant.SEND_BROADCAST_CODE_4_WRITE_BLOG);
			intent.putExtra("OperationType", 0);
			intent.putExtra("moduleid", moduleid);
			intent.putExtra("scopeid", scopeid);
			context.startActivity(intent);
			return ;
		}else{
			// Module "4" gets a fresh CalInfo and isAdd=true in the bundle and no url.
			if ("4".equals(quickNews.module)) {
				CalInfo calInfo = new CalInfo();
				bundle.putSerializable("object", calInfo);
				bundle.putBoolean("isAdd", true);
			}else if ("-1002".equals(quickNews.module)) {
				Intent intent = new Intent(context,AddDingWorkActivity.class);
				intent.putExtra("isFromCreate", true);
				context.startActivity(intent);
				return;
			}else if("-1006".equals(quickNews.module)){
				Intent intent = new Intent(context,SendBraodCaseActivity.class);
				context.startActivity(intent);
				return;
			}else if("-1006".equals(quickNews.module)) {
				Intent intent = new Intent(context, SendBraodCaseActivity.class);
				context.startActivity(intent);
			}else {
				if (ActivityUtil.isFlow(moduleid)) {
					bundle.putString("title",context.getString(R.string.create_workflow_title));
				}
				bundle.putBoolean("isNewWorkFlow", true);	
				bundle.putBoolean("notDoLeftButtom", true);	//不显示左上角按钮
				// For example, module "7" and scope "3" give serverAdd +
				// "?method=getpage&sessionkey=<key>&module=7&title=&scope=3".
				url = Constants.serverAdd+"?method=getpage&sessionkey="+Constants.sessionKey + "&module="+moduleid+"&title=&scope="+scopeid;
				if(!ActivityUtil.isNull(quickNews.url)) {
				}
				bundle.putString("url", url);
			}
			if (context instanceof WorkCenterPadActivity) {
				int layoutId = R.id.right;
				// Non-flow modules other than "16" open full screen in the right pane and keep the
				// work center. Flow modules and "16" open in the center pane with
				// shouldCloseCenter=true.
				if (!ActivityUtil.isFlow(moduleid) && !"16".equals(moduleid) ) {	//非流程布局为全屏
					bundle.putBoolean("shouldCloseCenter", false);	//是否隐藏工作中心
					bundle.putBoolean("isAllScreen", true);
				}else {
					layoutId = R.id.center;
					bundle.putBoolean("shouldCloseCenter", true);	//是否隐藏工作中心
				}
				((WorkCenterPadActivity)context).addFragment(moduleid, scopeid, quickNews.label, url, moduleid+","+scopeid+",create", layoutId, false, bundle);
				((WorkCenterPadActivity) context).new_layout.setVisibility(View.INVISIBLE);
				((WorkCenterPadActivity) context).app_center_pager.setVisibility(View.INVISIBLE);
				((WorkCenterPadActivity) context).pagerindex.setVisibility(View.INVISIBLE);
				((WorkCenterPadActivity) context).create_in.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// pop is null when the first constructor was used.
		if(pop != null){
			pop.dismiss();
		}
		if(qList != null && position<qList.size()){
		}
		
	}
	
}
