/*
 * Opens the detail of a tapped work-center row. onClickFrontView maps the list position to a
 * WorkflowItem and builds a getpage url and a Bundle from its module, scope and id. It rewrites
 * the url or extras for a few non-flow modules and hands the result to
 * WorkCenterPadActivity.addFragment in the right pane. Exceptions inside are printed and
 * swallowed, so bad input leaves the screen unchanged.
 */
package com.calvivik.view.listener;

import android.app.Activity;
import android.os.Bundle;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.bean.CalInfo;
import com.calvivik.view.bean.WorkflowItem;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.BaseSwipeListViewListener;

import java.net.URLEncoder;
import java.util.List;

public class WorkCenterListViewClickListener extends BaseSwipeListViewListener {
	
	private Activity activity;
	private List<WorkflowItem> data;
	public WorkCenterListViewClickListener(Activity activity,List<WorkflowItem> data) {
		this.activity = activity;
		this.data = data;
	};

	@Override
	public void onClickFrontView(int position) {
		try{
			// Positions are offset by one: position 1 reads data index 0, while position 0 throws
			// and is swallowed by the catch.
			WorkflowItem item = data.get(position-1);
			String moduleid = item.getModule(); 
			String scopeid =item.getScope();
			// This default url is kept for flow modules and for non-flow modules without special
			// handling.
			String url = Constants.serverAdd+"?sessionkey="+Constants.sessionKey +"&method=getpage&detailid="+item.getWfid()+"&module="+moduleid+"&scope="+scopeid;
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putString("title", item.wftitle);
			bundle.putString("moduleid", moduleid);
			bundle.putString("scopeid", item.getScope());
			bundle.putString("detailid", item.getWfid());
			// Only status "1", in any case, marks the item unread.
			if("1".equalsIgnoreCase(item.getStatus())){
				bundle.putBoolean("isUnread", true);
			}
			if(!ActivityUtil.isFlow(moduleid)){
				if("2".equals(moduleid) || "3".equals(moduleid) || "13".equals(moduleid) || "5".equals(moduleid)){
					// Modules "2" and "3" fall through here with the default url unchanged.
					if("13".equals(moduleid)){
						bundle.putBoolean("notDoLeftButtom", true);	//不显示左上角按钮
						//邮件url不规则,所以特殊处理
						url = Constants.serverAdd.replace("client.do", "")+"mobile/plugin/email/EmailView.jsp?mailid="+item.getWfid();
					}else if("5".equals(moduleid)){
						bundle.putBoolean("notDoLeftButtom", true);	//不显示左上角按钮
						String recivetime = item.getRecivetime();
						String date = "";
						if(!ActivityUtil.isNull(recivetime)){
							// date keeps the text before the first space, so a recivetime of "x y"
							// gives "x".
							date = ActivityUtil.getStringFromArray(recivetime.split(" "), 0);
						}
						// Removing "client.do" from serverAdd gives the server base path. The
						// one-argument URLEncoder.encode uses the platform default charset for the
						// title.
						url = Constants.serverAdd.replace("client.do", "")+"mobile/plugin/5/view.jsp?"+"module="+moduleid+"&scope="+item.getScope()+"&id="+item.getWfid()+"&title="
								+URLEncoder.encode(item.wftitle)+"&date="+date;
					}
				}else if("4".equals(moduleid)){//日程需要从本地查看具体数据显示
					// Single quotes in the id are doubled so it stays inside the SQL literal; a'b
					// becomes a''b.
					List<CalInfo> datas = EM_DBHelper.getEMDBHelper().queryCal("SCHEDULEDATA", null, " id = '"+String.valueOf(item.getWfid()).replace("'", "''")+"' ", null, null);
					if(datas == null || datas.isEmpty()){
						ActivityUtil.DisplayToast(activity, "本地数据库找不到该日程（可能数据还没下载好）");
						return;
					}
					// When several rows match, only the first is passed to the fragment.
					bundle.putSerializable("object", datas.get(0));
					bundle.putString("scopeid", scopeid);
					bundle.putString("title", item.wftitle);
				}
				// For modules "13" and "5" this replaces the bundle url with the rebuilt one. For
				// the others it stores the default url again.
				bundle.putString("url", url);
			}
			// On any other activity the click has no visible effect.
			if (activity instanceof WorkCenterPadActivity) {
				((WorkCenterPadActivity)activity).addFragment(moduleid, scopeid, item.wftitle, url, moduleid+","+scopeid+","+item.wfid,R.id.right, true, bundle);
			}
		}catch (Exception e) {
			// Errors, including a wrong position or a failed query, are printed and otherwise
			// ignored.
			e.printStackTrace();
		}
		
	}

	
}
