package com.valberen.view.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.WebViewActivity;
import com.calvivik.view.adapter.AppDragAdapter;
import com.calvivik.view.adapter.AppDragAdapter2;
import com.calvivik.view.adapter.BaseDynamicGridAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.GroupsItem;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.SignHelper;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.AlertDialog;
import com.calvivik.view.widget.DragSortListView;
import com.calvivik.view.widget.DynamicGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class AppFragment extends BaseFragment implements SignHelper.SignFinsihListener
{
	//全局变量
	public static String token = "";
	public static String loginId = "";//登录人ID值
	public static String stamp = "";
	//控件相关
	private View view;
	private ScrollView srollviews;
	private ImageView loadingimg;
	private ScrollView gridScrollView;
	private LinearLayout srollview;
	private View flow_drag_layout;
	private View leftview;
	public static final int loadData = 99,loadfinish = 100;


	private ArrayList<Map<String, String>> dragList = new ArrayList<Map<String, String>>();
	private ArrayList<View> views;

	private TextView manager_text;
	//数据相关
	private List<DynamicGridView> list_gridview = new ArrayList<DynamicGridView>();
	private List<AppDragAdapter2> list_adapter = new ArrayList<AppDragAdapter2>();
	private DynamicGridView gridView;
	private DragSortListView dragSortListView;

	private Map<String,List<MenuItem>> allMenus = new HashMap<String, List<MenuItem>>();
	private List<GroupsItem> groups ;
	
	private AppDragAdapter adapter;
	private Thread loadSortUnReadThread;
	private Thread gotoThirdApp;
	private String appPackage;
	private String andr_url;
	private int currentUpdateView = 0;
	//其他
	private Dialog loadingDialog;
	private Thread loadUnReadThread;
	private boolean isSortApp,isFirstCreate = true,isNeedRefresh = false;
	private SignHelper signHelper;
	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			// Messages may arrive after the activity is finishing or destroyed, for example from
			// background loads. isDestroyed exists only from API 17.
			if (activity == null || activity.isFinishing())
			{
				return;
			}
			if (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed())
			{
				return;
			}
			if (msg.what == ActivityUtil.UPDA_UNREAD_MSG && adapter != null)
			{
				loadUnReadThread = null ;
				adapter.notifyDataSetChanged();
				try {
					ObjectToFile.writeObject(adapter.getItems(), "SHOW_APP_DATA");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else  if (msg.what == ActivityUtil.UPDA_UNREAD_MSG_SORT) {
				try {
					loadUnReadThread = null ;
					loadSortUnReadThread = null;
					list_adapter.get(currentUpdateView).notifyDataSetChanged();
					if(currentUpdateView==list_adapter.size()-1) {
						currentUpdateView = 0;
					}else if(currentUpdateView < list_adapter.size()-1 && list_adapter.get(currentUpdateView).getItems().size()!=0){
						currentUpdateView ++;
						loadSortUnReadThread = ActivityUtil.loadUnReadData(list_adapter.get(currentUpdateView).getItems(), handler,false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(msg.what ==666){
				loadingDialog = ActivityUtil.createLoadingDialog(activity, "");
				loadingDialog.setCancelable(true);
				loadingDialog.setCanceledOnTouchOutside(true);
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						signHelper.destory();
					}
				});
				loadingDialog.show();
				signHelper.requestSignState();
			}else if(msg.what ==ActivityUtil.GETPACKAGESUCCESS || msg.what ==ActivityUtil.GETPACKAGEERRO){
				if(!ActivityUtil.isNull(appPackage) && ActivityUtil.checkPackage(appPackage, getActivity())){
					Intent intent = activity.getPackageManager().getLaunchIntentForPackage(appPackage);
					intent.putExtra("loginId",loginId);
					intent.putExtra("stamp",stamp);
					intent.putExtra("token",token);
					startActivity(intent);
				}else {
					if(andr_url != null && andr_url.length()!=0 ){
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						Uri content_url = Uri.parse(andr_url.trim());
						intent.setData(content_url);
						if(ActivityUtil.isExistIntentCanResponse(intent, activity)){
							startActivity(intent);
						}
					}else {
						AlertDialog alertDialog = new AlertDialog(activity).builder();
						alertDialog.setMsg("未安装此应用,请去应用商店下载");
						alertDialog.setTitle(getString(R.string.prompt));
						alertDialog.setCancelable(false);
						alertDialog.setPositiveButton(getString(R.string.ok),new View.OnClickListener() {
							@Override
							public void onClick(View view) {
							}
						});
						alertDialog.show();
					}
					// The loading dialog is dismissed only when the app was not launched.
					if(loadingDialog != null)loadingDialog.dismiss();
				}
			}else if(msg.what ==loadData){
				addview();
			}else if(msg.what ==loadfinish){
				loadingimg.clearAnimation();
				loadingimg.setVisibility(View.INVISIBLE);
				try{
					// Single sign-on can name a module to open at start. The first item whose
					// label matches is clicked, and the stored name is cleared so it opens only
					// once.
					if(EMobileApplication.mPref.getBoolean("isDanDianLogin",false)){
						String moduleName = EMobileApplication.mPref.getString("moduleName","");
						if(StringUtil.isNotEmpty(moduleName)){
							boolean isContinue = true;
							for(int i = 0 ;i < list_adapter.size();i++) {
								for (int t = 0; t < list_adapter.get(i).getitems().size(); t++) {
									if(list_adapter.get(i).getitems().get(t).lable.equals(moduleName)){
										// list_gridview and list_adapter are always appended
										// together, so index i refers to the same group in both.
										list_gridview.get(i).performItemClick(list_gridview.get(i).getChildAt(t),t,t);
										isContinue = false;
										EMobileApplication.mPref.edit().putString("moduleName","").commit();
										break;
									}
								}
								if(!isContinue){
									break;
								}
							}
						}
					}
				}catch(Exception e){}
			}
		}
	};

	public static final BaseFragment newInstance() {
		BaseFragment fragment = new AppFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The inflated view is kept across onCreateView calls. It must be removed from its old
		// parent first, because Android refuses to add a view that already has a parent.
		if ( view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		} else {
			view = inflater.inflate(R.layout.app_fragment_layout, null);

			try {

				srollview = (LinearLayout) view.findViewById(R.id.srollview);
				srollviews = (ScrollView) view.findViewById(R.id.myScrollView);
				loadingimg = (ImageView) view.findViewById(R.id.loadingimg);
				gridScrollView = (ScrollView) view.findViewById(R.id.gridScrollView);
				flow_drag_layout = view.findViewById(R.id.flow_drag_layout);
				TextView topTitle = (TextView) view.findViewById(R.id.top_title);
				manager_text = (TextView)view.findViewById(R.id.manager_text);
				gridView = (DynamicGridView) view.findViewById(R.id.gridview);
				dragSortListView = (DragSortListView) view.findViewById(R.id.dragSortListView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		signHelper = new SignHelper(activity,this);
		doWorkByActivity();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if(object != null && object instanceof View){
			((View)object).setVisibility(View.INVISIBLE);
		}
	}




	@Override
	public void onDestroy()
	{
		// Only the references are dropped. A load that is still running can still post, and the
		// handler ignores it once the activity is finishing.
		if (loadUnReadThread != null) {
			loadUnReadThread = null;
		}
		if (loadSortUnReadThread != null) {
			loadSortUnReadThread = null;
		}
		super.onDestroy();
	}

	@Override
	public View leftMenuId() {
		return leftview;
	}

	@Override public void firstNotLoadedDestroy() {

	}

	@Override
	public void onSignedFinish(boolean isSuccess, String msg) {
	}

	@Override
	public void showAccountChange() {
	}

	@Override
	public void onSignStateChanged(boolean isEnableCheckin,boolean isCheckin) {
		if (loadingDialog != null) {
			try {
				loadingDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			loadingDialog = null;
		}
	}

	@Override
	public void updateMenu() {
	}

	//刷新数据
	private void getAppData(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				getSortMenu();
			}
		}).start();
	}


	private void addview(){
		List<View> list_views = new ArrayList<View>();
		if(getActivity() == null){
			return ;
		}
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for(int i=0;i<groups.size();i++) {
			final GroupsItem item = groups.get(i);
			View view = inflater.inflate(R.layout.one_app_view, null);
			TextView group_name = (TextView)view.findViewById(R.id.group_name);
			group_name.setText(item.name);
			DynamicGridView gridview = (DynamicGridView)view.findViewById(R.id.gridview);

			// getSortMenu puts an entry for every group before posting loadData, so this list is
			// never null here.
			final List<MenuItem> sortMenus  = allMenus.get(item.id);
			// Groups with no items get no grid and no adapter. As a result, list indexes can be
			// lower than the index in groups.
			if(sortMenus.size() == 0) {
				continue;
			}
			final AppDragAdapter2 itemadapter = new AppDragAdapter2(getActivity(),sortMenus, gridview,5);
			itemadapter.isShowInApp = true;
			gridview.shouldHold = true;
			gridview.setAdapter(itemadapter);
			itemadapter.notifyDataSetChanged();
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long myid) {
					try {
						MenuItem item = (MenuItem) itemadapter.getItem(position);
						String moduleid = item.component;

						// The package and store url are kept in fields because the GETPACKAGE
						// message that gotoApp posts reads them later in handleMessage.
						if ("-4".equals(moduleid)) {
							appPackage = item.andr;
							andr_url = item.andr_url;
							gotoThirdApp = ActivityUtil.gotoApp(handler,activity);
						} else {
							if (ActivityUtil.isNull(moduleid)) {
								moduleid = item.module;
							}
							// Tag rule: the id and scope are joined by default (id "7", scope "3"
							// gives "7,3"). "-1002", "4" and "11" use the id alone, and "-1003"
							// becomes "-1003_kaoqin".
							String tagString = moduleid + "," + item.scope;
							if ("-1002".equals(moduleid)) {
								tagString = moduleid;
							}
							if ("4".equals(moduleid) || "11".equals(moduleid)) {
								tagString = moduleid;
							}
							if ("-1003".equals(moduleid)) {
								tagString = moduleid + "_kaoqin";
							}
							int id = R.id.center;
							String url = "";
							int moudleNum = NumberUtils.toInt(moduleid);
							Bundle bundle = null;
							// NumberUtils.toInt returns 0 for a null or non-numeric id, so such
							// ids take this branch too (0 < 1). Only ids 1 to 12 other than 5 stay
							// in the center pane, with an empty url and a null bundle. For
							// example, "7" goes to the center and "abc" or "-1003" go to the right
							// pane.
							if (moudleNum == NumberUtils.toInt("5") || moudleNum < 1 || moudleNum >= 13) {
								id = R.id.right;
								url = Constants.serverAdd
										+ "?method=getpage&sessionkey="
										+ Constants.sessionKey
										+ "&module="
										+ item.module
										+ "&title=%26%2324037%3B%26%2320316%3B%26%2324494%3B%26%2334180%3B"
										+ "&scope=" + item.scope;
								bundle = new Bundle();
								bundle.putBoolean("shouldCloseCenter", true);
								bundle.putBoolean("isAllScreen", true);
							}
							// 16 is at least 13, so the branch above has always created the bundle
							// before this line.
							if (moudleNum == 16) {
								id = R.id.right;
								bundle.putBoolean("isAllScreen", true);
							}
							// Every id listed here (17 and the negatives) also matched the first
							// branch, so the bundle is non-null. Only the pane and url from that
							// branch are undone.
							if (moudleNum == 17 || moudleNum == -1003 || moudleNum == -1002 || moudleNum == -1001 || moudleNum == -1004 || moudleNum == -1005) {
								id = R.id.center;
								bundle.putBoolean("isAllScreen", false);
								url = "";
							}
							// In this grid, "-5", and "-1988" with a non-empty url, open
							// WebViewActivity with the server root plus item.url. Every other id
							// is added as a fragment.
							if ("-5".equals(moduleid)|| (!StringUtil.isEmpty(item.url) && "-1988".equals(moduleid))) {
								url = Constants.serverAdd.replace("/client.do", "") + item.url;
								Intent gotowebviewActivity = new Intent(activity, WebViewActivity.class);
								gotowebviewActivity.putExtra("url", url);
								gotowebviewActivity.putExtra("title", item.lable);
								gotowebviewActivity.putExtra("moduleid", moduleid);
								gotowebviewActivity.putExtra("scopeid", item.scope);
								activity.startActivity(gotowebviewActivity);
							} else {
								((WorkCenterPadActivity) activity).addFragment(moduleid, item.scope, item.lable, url, tagString, id, false, bundle);
								if (ActivityUtil.isFlow(moduleid)) {
									Bundle bd = new Bundle();
									bd.putBoolean("isFromFlow", true);
									((WorkCenterPadActivity) activity).addFragment("AddressFragmentTag", "", "", "", "AddressFragmentTag", R.id.right, true, bd);
								}
								if (moudleNum == -1002) {
									Bundle bd = new Bundle();
									bd.putBoolean("isFromDing", true);
									((WorkCenterPadActivity) activity).addFragment("AddressFragmentTag", "", "", "", "AddressFragmentTag", R.id.right, true, bd);
								}
								if (moudleNum == -1003) {
									Bundle bd = new Bundle();
									bd.putBoolean("isFromKaoqin", true);
									((WorkCenterPadActivity) activity).addFragment("AddressFragmentTag", "", "", "", "AddressFragmentTag", R.id.right, true, bd);
								}
								if ("2".equals(moduleid) || "3".equals(moduleid)) {
									Bundle bd = new Bundle();
									bd.putBoolean("isNewS", true);
									((WorkCenterPadActivity) activity).addFragment("AddressFragmentTag", "", "", "", "AddressFragmentTag", R.id.right, true, bd);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			gridview.setTag(item.id);
			final String group = item.id;
			final DynamicGridView mygridview = gridview;
			gridview.setOnDropListener(new DynamicGridView.OnDropListener(){

				@Override
				public void onActionDrop() {
					try {
						// Each group saves its own order under "SHOW_APP_DATA" plus the group id
						// and sets a preference flag with the same key.
						ObjectToFile.writeObject(((BaseDynamicGridAdapter)mygridview.getAdapter()).getItems(), "SHOW_APP_DATA"+group);
						EMobileApplication.mPref.edit().putBoolean("SHOW_APP_DATA"+group,true).commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}});

			list_gridview.add(gridview);
			list_adapter.add(itemadapter);
			srollview.addView(view,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		}

		// loadfinish is queued behind the current message, so it runs after all group views are
		// added.
		handler.sendEmptyMessage(loadfinish);
		updateUnreadApp();
	}
	private void setItemLongclick() {
		for(int i = 0 ;i<list_gridview.size();i++){
			final int ii = i;
			list_gridview.get(i).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					list_gridview.get(ii).startEditMode(position);
					return true;
				}
			});
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// The first resume is skipped because loadAppData has just started loading. Later resumes
		// refresh the unread counts.
		if (isNeedRefresh) {
			updateUnreadApp();
		} else {
			isNeedRefresh = true;
		}
	}

	//获取所有的菜单，按分组保存到allMenus里面
	private void getSortMenu() {
		// loadAppData calls getAppData only when groups is non-empty, so on that path the else
		// branch always runs. It runs on a worker thread, and the views are built on the handler's
		// thread through loadData.
		if(groups.size()==0){
			loadingimg.clearAnimation();
			loadingimg.setVisibility(View.INVISIBLE);
		}else {
			for(int groupindex = 0 ;groupindex<groups.size();groupindex++) {
				String group = groups.get(groupindex).id;

				List<MenuItem> sortMenus = new ArrayList<>();
				try {
					for (int i = 0; i < EMobileApplication.navItems.size(); i++) {
						MenuItem item = EMobileApplication.navItems.get(i);
						if (item != null && item.group != null && group != null && item.group.equals(group)) {
							sortMenus.add(item);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				allMenus.put(group,sortMenus);
			}
			handler.sendEmptyMessage(loadData);
		}
	}

	private void addonclick(DynamicGridView gridview, final AppDragAdapter adapter) {
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long myid) {
				try {
					MenuItem item = (MenuItem) adapter.getItem(position);
					String moduleid = item.component;
					if("-4".equals(moduleid)){
						appPackage = item.andr;
						andr_url = item.andr_url;
						gotoThirdApp = ActivityUtil.gotoApp(handler,activity);
					}else{
						if(ActivityUtil.isNull(moduleid)){
							moduleid = item.module;
						}
						String tagString = moduleid+","+item.scope;
						if("-1002".equals(moduleid)){
							tagString = moduleid;
						}
						if("4".equals(moduleid) || "11".equals(moduleid)){
							tagString = moduleid;
						}
						if("-1003".equals(moduleid)){
							tagString = moduleid+"_kaoqin";
						}
						int id = R.id.center;
						String url = "";
						int moudleNum = NumberUtils.toInt(moduleid);
						Bundle bundle = null;
						if(moudleNum == NumberUtils.toInt("5") || moudleNum < 1|| moudleNum >= 13){
							id = R.id.right;
							url = Constants.serverAdd+"?method=getpage&sessionkey="+Constants.sessionKey+"&module="+item.module+"&title=%26%2324037%3B%26%2320316%3B%26%2324494%3B%26%2334180%3B"+"&scope="+item.scope;
							bundle = new Bundle();
							bundle.putBoolean("shouldCloseCenter", true);
							bundle.putBoolean("isAllScreen", true);
						}
						if(moudleNum == 16){
							id = R.id.right;
							bundle.putBoolean("isAllScreen", true);
						}
						if(moudleNum == 17|| moudleNum == -1003 || moudleNum == -1002 || moudleNum == -1001 || moudleNum == -1004 || moudleNum == -1005 ){
							id = R.id.center;
							bundle.putBoolean("isAllScreen", false);
							url = "";
						}
						// Unlike the grouped grid, these ids keep going through addFragment, with
						// the web url passed as the fragment url.
						if("-5".equals(moduleid) || (!StringUtil.isEmpty(item.url)&&"-1988".equals(moduleid))){
							url = Constants.serverAdd.replace("/client.do", "")+item.url;
						}
						((WorkCenterPadActivity)activity).addFragment(moduleid,item.scope, item.lable, url,tagString, id,false,bundle);
						if (ActivityUtil.isFlow(moduleid)) {
							Bundle bd = new Bundle();
							bd.putBoolean("isFromFlow", true);
							((WorkCenterPadActivity)activity).addFragment("AddressFragmentTag", "", "", "", "AddressFragmentTag", R.id.right, true,bd);
						}
						if(moudleNum == -1002){
							Bundle bd = new Bundle();
							bd.putBoolean("isFromDing", true);
							((WorkCenterPadActivity)activity).addFragment("AddressFragmentTag", "", "", "", "AddressFragmentTag", R.id.right, true,bd);
						}
						if (moudleNum == -1003) {
							Bundle bd = new Bundle();
							bd.putBoolean("isFromKaoqin", true);
							((WorkCenterPadActivity)activity).addFragment("AddressFragmentTag", "", "", "", "AddressFragmentTag", R.id.right, true,bd);
						}
						if("2".equals(moduleid)||"3".equals(moduleid)){
							Bundle bd = new Bundle();
							bd.putBoolean("isNewS", true);
							((WorkCenterPadActivity)activity).addFragment("AddressFragmentTag", "", "", "", "AddressFragmentTag", R.id.right, true,bd);
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	private void updateUnreadApp() {
		// A pass is started only from index 0, with no pass already running, and only if the first
		// adapter has items.
		if(loadSortUnReadThread == null && list_adapter.size()!=0 && list_adapter.get(currentUpdateView).getItems().size()!=0 && currentUpdateView ==0){
			loadSortUnReadThread = ActivityUtil.loadUnReadData(list_adapter.get(currentUpdateView).getItems(), handler,false);
		}
	}

	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {

		@Override
		public void drop(int from, int to) {
		}
	};

	public void doWorkByActivity() {

		// The app data is loaded only once per fragment instance, even if the activity is created
		// again for the same fragment.
		if (isFirstCreate) {

			isFirstCreate = false;
			loadAppData();
		}

	}

	private void loadAppData(){
		isSortApp = Constants.config.isAppSort;
		// Group ids recorded as modified are reset on each load.
		if(EMobileApplication.modifyGroupsIDs.size()!=0){
			EMobileApplication.modifyGroupsIDs.clear();
		}
		
		manager_text.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// The main grid and every visible group grid flip their own delete mode. The
				// button text follows the last adapter that was toggled.
				if(gridView.getVisibility()==View.VISIBLE){
					if(adapter!=null){
						adapter.isDelMode = !adapter.isDelMode;
						adapter.notifyDataSetChanged();
						if(adapter.isDelMode){
							manager_text.setText(R.string.accomplish);
						}else{
							manager_text.setText(R.string.edit);
						}
					}
					
				}
					for(int i=0;i<list_gridview.size();i++){
						if(list_gridview.get(i).getVisibility()==View.VISIBLE){
							if(list_adapter.get(i)!=null){
								list_adapter.get(i).isDelMode = !list_adapter.get(i).isDelMode;
								list_adapter.get(i).notifyDataSetChanged();
								if(list_adapter.get(i).isDelMode){
									manager_text.setText(R.string.accomplish);
								}else{
									manager_text.setText(R.string.edit);
								}
							}
						}
					}
				
			}
		});
		gridView.setOnDropListener(new DynamicGridView.OnDropListener(){

			@Override
			public void onActionDrop() {
				try {
					ObjectToFile.writeObject(adapter.getItems(), "SHOW_APP_DATA");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}});

		if(!isSortApp){
			List<MenuItem> showAppsDatas = new ArrayList<MenuItem>();
            try {
                showAppsDatas = (ArrayList<MenuItem>)ObjectToFile.readObject("SHOW_APP_DATA");
                // A missing, empty or one-item cache falls back to the full navItems list.
                if(showAppsDatas==null || showAppsDatas.isEmpty()||showAppsDatas.size()==1){
                    showAppsDatas = EMobileApplication.navItems;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
			// The items are copied into a new list so the adapter's reordering never changes the
			// cached list or navItems itself.
			List<MenuItem> datas = new ArrayList<MenuItem>();
			if(showAppsDatas!=null) {
                datas.addAll(showAppsDatas);
            }
			adapter = new AppDragAdapter(getActivity(), datas, gridView, 4);
			adapter.isShowInApp = true;
			gridView.shouldHold = true;
			gridView.setAdapter(adapter);
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (loadUnReadThread != null) {
						loadUnReadThread = null;
					}
					gridView.startEditMode(position);
					return true;
				}
			});
			addonclick(gridView, adapter);
		}

		ArrayList<Map<String, String>> cacheFlowDragDatas = (ArrayList<Map<String, String>>)ObjectToFile.readObject("SHOW_DRAG_FLOW_CREATE");
		if(cacheFlowDragDatas!=null) {
            dragList.addAll(cacheFlowDragDatas);
        }
		groups = EMobileApplication.appGroups;

		// Grouped mode needs at least one group. Otherwise the single grid is shown, and it has an
		// adapter only when sorting is off.
		if(isSortApp && groups!=null && groups.size()!=0){
			Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
					activity, R.anim.loading_animation);
			loadingimg.startAnimation(hyperspaceJumpAnimation);
			loadingimg.setVisibility(View.VISIBLE);
			getAppData();
			gridScrollView.setVisibility(View.GONE);
			srollviews.setVisibility(View.VISIBLE);
		}else{
			loadingimg.setVisibility(View.INVISIBLE);
			gridScrollView.setVisibility(View.VISIBLE);
			srollviews.setVisibility(View.GONE);
		}
	}
}
