/*
 * Base for the app's screen fragments. When its view is created it reads module id, scope id,
 * title and tag from the arguments. Once the activity exists, it makes the subclass's leftMenuId()
 * view open a left navigation popup that lists WorkCenterActivity.navItems and passes a tapped
 * item to the hosting WorkCenterPadActivity. onResume calls the subclass's updateMenu() only while
 * shouldUpdateMenne is set, then clears it, so the menu refreshes once per request. Tag matching,
 * stored login credentials and a free-form data slot are shared with subclasses and callers.
 */
package com.calvivik.view.base;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.adapter.LeftPopAdapter;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.bean.ScreenInfo;
import com.calvivik.view.bean.WorkCenterMenuBean;
import com.calvivik.view.util.ActivityUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment extends Fragment {
	protected BaseActivity activity;
	/**
	 * Built on the first showLeftPop call and reused after that, so its width is fixed from the
	 * screen size at that first call.
	 */
	private PopupWindow leftpPopupWindow;//左侧导航弹出框
	protected List<WorkCenterMenuBean> menuDatas = new ArrayList<WorkCenterMenuBean>();
	protected String moduleid;
	protected String scopeid;
	/**
	 * Set from the "tag" argument or through setTag, and compared by both equalsTag overloads.
	 */
	protected String tag;
	protected String title;
	/**
	 * Defaults to false and is only read and written through hasFirstDataLoaded() and
	 * setHasFirstDataLoaded.
	 */
	private boolean hasFirstDataLoaded;
	//是否更新菜单
	protected boolean shouldUpdateMenne = true;
	/**
	 * Set through setUpdateMenuListener and left to subclasses to call with their menu beans.
	 */
	protected UpdateMenuListener updateMenuListener;
	//用于数据的传递
	protected Object object;
	
	/**
	 * Caches the host activity, which must be a BaseActivity or the cast throws. Copies four
	 * string arguments into fields, turning any value ActivityUtil.isNull accepts into an empty
	 * string; with no arguments bundle the fields stay null. It returns the plain Fragment result,
	 * which by default is no view, so subclasses supply the layout.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		activity = (BaseActivity) getActivity();
		Bundle bundler = getArguments();
		if(bundler != null){
			moduleid = bundler.getString("moduleid");
			if(ActivityUtil.isNull(moduleid)){
				moduleid = "";
			}
			scopeid = bundler.getString("scopeid");
			if(ActivityUtil.isNull(scopeid)){
				scopeid = "";
			}
			title = bundler.getString("title");
			if(ActivityUtil.isNull(title)){
				title = "";
			}
			tag = bundler.getString("tag");
			if(ActivityUtil.isNull(tag)){
				tag = "";
			}
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		// leftMenuId() is called twice here, once for the check and once to attach the listener.
		if(leftMenuId() != null){
			leftMenuId().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showLeftPop();
				}
			});
		}
	}
	/**
	 * 显示左侧弹出框
	 */
	private void showLeftPop(){
		// Popup, listeners and adapter are created only once; later calls just position and show
		// the existing popup.
		if(leftpPopupWindow == null){
			LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View pview = layoutInflater.inflate(R.layout.left_pop_layout, null);
			View leftView = pview.findViewById(R.id.popleftbtn);
			View rightview = pview.findViewById(R.id.poprightview);
			OnClickListener onClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					leftpPopupWindow.dismiss();
				}
			};
			leftView.setOnClickListener(onClickListener);
			rightview.setOnClickListener(onClickListener);
			ListView poplistview = (ListView) pview.findViewById(R.id.poplistview);
			poplistview.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long arg3) {
					// Dismisses first, then maps the row position onto
					// WorkCenterActivity.navItems; positions past the end of that list are
					// ignored.
					leftpPopupWindow.dismiss();
					if(WorkCenterActivity.navItems != null && position < WorkCenterActivity.navItems.size()){
						MenuItem menu = WorkCenterActivity.navItems.get(position);
						// Fetched again in case the field was never set, and the item is passed on
						// only when the host is a WorkCenterPadActivity.
						if(activity == null){
							activity = (BaseActivity) getActivity();
						}
						if(activity instanceof WorkCenterPadActivity)
							((WorkCenterPadActivity) activity).onItemClick(menu);
					}
				}
			});
			LeftPopAdapter adapter = new LeftPopAdapter(getActivity());
			poplistview.setAdapter(adapter);

			ScreenInfo screenInfo = new ScreenInfo(getActivity());
			// Width is the screen width minus the left_pane dimension: a 1280 px screen with a 320
			// px pane gives a 960 px popup, at full height.
			int popupwidth = screenInfo.getWidthPixels()-getResources().getDimensionPixelSize(R.dimen.left_pane);
			leftpPopupWindow = new PopupWindow(pview, popupwidth, LayoutParams.MATCH_PARENT);

			// Focusable and outside-touchable with a transparent background drawable, so a tap
			// outside the popup or the back key closes it.
			leftpPopupWindow.setFocusable(true);
			leftpPopupWindow.setTouchable(true);
			leftpPopupWindow.setOutsideTouchable(true);
			leftpPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		}
		// Placed at the on-screen position of the activity's R.id.center view, with its top-left
		// corner matching that view's, so the activity layout needs that id.
		View targetView = getActivity().findViewById(R.id.center);
		int[] location = new int[2];
		targetView.getLocationOnScreen(location);//获取在整个屏幕内的绝对坐标
		leftpPopupWindow.showAtLocation(targetView, Gravity.NO_GRAVITY,location[0],location[1]);
		leftpPopupWindow.update();
	}
	/**
	 * Runs from onResume whenever shouldUpdateMenne is true.
	 */
	public abstract void updateMenu();
	
	public abstract void firstNotLoadedDestroy();
	
	public void resimeTitle(){}
	
	
	
	/**
	 * 左侧弹出框navId
	 */
	public abstract View leftMenuId();
	
	/**
	 * Joins mid and sid and compares the result with tag; for example, "m1" and "s2" match only
	 * when tag is "m1s2". It returns false if ActivityUtil.isNull accepts the joined string.
	 */
	public boolean equalsTag(String mid,String sid){
		String stag = mid + sid;
		if(!ActivityUtil.isNull(stag)){
			if(stag.equals(tag))
				return true;
			else
				return false;
		}else
			return false;
	}
	
	/**
	 * Same check as the two-part form, with the full tag passed in directly.
	 */
	public boolean equalsTag(String stag){
		if(!ActivityUtil.isNull(stag)){
			if(stag.equals(tag))
				return true;
			else
				return false;
		}else
			return false;
	}
	
	/**
	 * Default reports the key as not handled by returning false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	/**
	 * Takes the name from the application object and falls back to the "username" preference,
	 * which gives null when that key is absent.
	 */
	public String getUserName(){
		String username = EMobileApplication.mApplication.getUserName();
		if(ActivityUtil.isNull(username)){
			username =  EMobileApplication.mPref.getString("username",null);
		}
		return username;
	}
	
	/**
	 * Unlike getUserName, there is no preference fallback, so this may return whatever the
	 * application object holds, even empty.
	 */
	public String getPassword(){
		String password=EMobileApplication.mApplication.getPassWord();
		return password;
	}
	
	/**更新数据,传递了更新的数据由子类实现*/
	public void doOtherClick(Object data){};
	
	@Override
	public void onResume() {
		super.onResume();
		// Starts true, so the first resume refreshes the menu; once cleared it runs again only
		// after setShouldUpdateMenne(true).
		if(shouldUpdateMenne){
			updateMenu();
			shouldUpdateMenne = false;
		}
	}
	
	public boolean hasFirstDataLoaded() {
		return hasFirstDataLoaded;
	}

	public void setHasFirstDataLoaded(boolean hasFirstDataLoaded) {
		this.hasFirstDataLoaded = hasFirstDataLoaded;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getScopeid() {
		return scopeid;
	}

	public String getModuleid() {
		return moduleid;
	}

	/**
	 * Callback through which a fragment hands its menu beans to whoever registered it.
	 */
	public interface UpdateMenuListener{
    	public void onUpdateMenu(List<WorkCenterMenuBean> menubeans );
    }

	public void setUpdateMenuListener(UpdateMenuListener updateMenuListener) {
		this.updateMenuListener = updateMenuListener;
	}
	
	public boolean isShouldUpdateMenne() {
		return shouldUpdateMenne;
	}
	public void setShouldUpdateMenne(boolean shouldUpdateMenne) {
		this.shouldUpdateMenne = shouldUpdateMenne;
	}
	
	/**
	 * Holds any data a caller passes in; nothing here interprets it.
	 */
	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}
}
