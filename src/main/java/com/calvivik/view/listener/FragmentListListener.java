/*
 * Turns a tap on a list row into a getpage request URL for the tapped item, built from the session
 * key, module id and scope id. It then asks the hosting WorkCenterPadActivity to show that page as
 * a fragment in the right pane; any other context ignores the tap.
 */
package com.calvivik.view.listener;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.bean.ListItem;
import com.calvivik.view.util.Constants;

import java.util.List;

public class FragmentListListener implements AdapterView.OnItemClickListener{
	
	private String moduleid, scopeid;
	private List<ListItem> listItems;
	private Context context;
	
	public FragmentListListener(Context context, String moduleid, String scopeid, List<ListItem> listItems){
		this.context = context;
		this.moduleid = moduleid;
		this.scopeid = scopeid;
		this.listItems = listItems;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try{
			// The minus one skips one leading row, such as a header, at position 0. Tapping that
			// row gives index -1, which throws and is only logged below.
			ListItem item = listItems.get(position - 1);
			String param = "?sessionkey=" + Constants.sessionKey + "&method=getpage&detailid=" + item.getItemid() + "&module="
					+ moduleid + "&scope=" + scopeid;
			String url = Constants.serverAdd + param;
			Bundle mBundle = new Bundle();
			mBundle.putString("detailid",item.getItemid());
			// isUnread is put only when isnew equals "1"; for any other value the key is absent
			// from the bundle.
			if ("1".equals(item.getIsnew())) {
				mBundle.putBoolean("isUnread", true);
			}
			if("1".equals(moduleid)){
			}else if("7".equals(moduleid)){
			}else if("8".equals(moduleid)){
			}
			else if("9".equals(moduleid)){
			}
			else if("10".equals(moduleid)){
			}
			else if("2".equals(moduleid)){
			}
			else if("3".equals(moduleid)){
			}
			// The fragment key joins module, scope and item id, for example "7,3,42" for module 7,
			// scope 3 and item 42.
			if(context instanceof WorkCenterPadActivity){
				((WorkCenterPadActivity)context).addFragment(moduleid, scopeid, item.getName(), url, moduleid + "," +scopeid + "," + item.getItemid(), R.id.right, true, mBundle);
			}
		}catch(Exception e){
			// Any failure, including a bad position, is only logged, so the tap has no effect.
			e.printStackTrace();
		}
	}

}
