/*
 * Lets the user pick which workflow types send push notifications. A background thread fetches the
 * excluded workflow ids from the server into unPushsId. It then builds a tree of workflow types
 * from the local database, with a synthetic root, and hands the tree and the ids to PushAdaper
 * through the handler. The confirm button starts a second thread that posts unPushsId as a
 * comma-separated list and reports success or failure through the same handler. The handler also
 * clears saveDataThread after each save, so another save can start.
 */
package com.valberen.view.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.calvivik.pad.R;
import com.calvivik.view.adapter.PushAdaper;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.PushSetBean;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PushSetFragment extends BaseFragment implements View.OnClickListener{
	
	@Override
	public View leftMenuId() {
		return null;//不返回子容器的子菜单的id
	}
	
	private View view;
	
	/**
	 * 返回按钮
	 */
	private View back;
	
	/**
	 * 确定按钮
	 */
	private View sure;
	
	/**
	 * 数据加载视图容器
	 */
	private ViewSwitcher viewSwitcher;
	
	/**
	 * 正在加载的视图
	 */
	private View loading;
	
	/**
	 * 标题
	 */
	private TextView title;
	
	/**
	 * 列表
	 */
	private ListView listView;
	
	/**
	 * 列表适配器
	 */
	private PushAdaper adapter;
	
	/**
	 * 数据加载线程
	 */
	private Thread loadDataThread;
	
	/**
	 * 加载完成
	 */
	private final int DATA_LODE_FINISH = 100;
	
	/**
	 * 保存数据成功
	 */
	private final int SAVE_DATA_SUCCESS = 0+101;
	
	/**
	 * 保存数据失败
	 */
	private final int SAVE_DATE_FAILED = 0+102;
	
	/**
	 * 获取数据失败
	 */
	private final int GET_DATA_FAILED = 0+103;
	
	/**
	 * 整理的后的数据
	 */
	private PushSetBean root;
	
	/**
	 * 未推送的流程ID
	 */
	private List<String> unPushsId = new ArrayList<String>(1);
	
	private ProgressDialog dialog;
	
	/**
	 * Read from the "isOpenPushSetting" argument and false when no arguments are given; when true,
	 * back() finishes the whole activity instead of popping the fragment back stack.
	 */
	private boolean isOpenPushSetting;
	
	/**
	 * 全部数据
	 */
	private List<PushSetBean> all;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (this.getArguments()!=null) {
			isOpenPushSetting = this.getArguments().getBoolean("isOpenPushSetting");
		}
		// The layout must be inflated into view before any lookup, because the private
		// findViewById helper searches this field.
		view = inflater.inflate(R.layout.push_set_layout, null);
		back = findViewById(R.id.top_back);
		back.setOnClickListener(this);
		sure = findViewById(R.id.sure);
		sure.setVisibility(View.VISIBLE);
		sure.setOnClickListener(this);
		viewSwitcher = (ViewSwitcher)findViewById(R.id.view_switcher);
		loading = findViewById(R.id.loading);
		loading.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.loading_animation));
		title = (TextView)findViewById(R.id.title);
		title.setText(getResources().getString(R.string.push_setting_title));
		listView = (ListView)findViewById(R.id.list_view);
		
		// Loading starts only after every widget is bound, since the handler uses listView,
		// viewSwitcher and loading when the data arrives.
		loadData();
		return this.view;
	}
	
	/**
	 * 查找控件
	 */
	private View findViewById(int id){
		return view.findViewById(id);
	}
	
	/**
	 * 异步加载数据
	 */
	private void loadData() {
		loadDataThread = new Thread(new Runnable() {
			// One Message per load; its what is set in the try or the catch, and the finally sends
			// it, so exactly one result reaches the handler whether the fetch succeeds or throws.
			Message msg = new Message();
			@Override
			public void run() {
				try {
					EMobileHttpClient emhc = EMobileHttpClient.getInstance(activity);
					String url = Constants.serverAdd+ "?method=syncData&type=getBlackWorkFlow&sessionkey=" + Constants.sessionKey;
					// The response must hold a "data" array of flow id strings; a missing key or
					// failed request throws and ends as GET_DATA_FAILED.
					JSONArray array = emhc.getAndGetJson(url).getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						String s = array.getString(i);
						unPushsId.add(s);
					}
					// The tree, including its database query, is built on this background thread,
					// not on the UI thread.
					root = getRoot();
					msg.what = DATA_LODE_FINISH;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = GET_DATA_FAILED;
				}finally{
					handler.sendMessage(msg);
				}
			}
		});
		loadDataThread.start();
		
	}

	/**
	 * 获取父节点
	 */
	private PushSetBean getParent(PushSetBean node,List<PushSetBean> all){
		// Linear scan returning the first bean whose flowId equals the node's parentId; for
		// example parentId "5" matches the bean with flowId "5". It returns null for a top-level
		// node or when no bean matches.
		if (node == null || ActivityUtil.isNull(node.getParentId()) || all == null || all.isEmpty()) {
			return null;
		}
		String s = node.getParentId();
		for (PushSetBean b : all) {
			if (b != null) {
				if (ActivityUtil.isNull(b.getFlowId())) {
					continue;
				}
				if (s.equals(b.getFlowId())) {
					return b;
				}
			}
		}
		return null;
	}
	
	/**
	 * 获取整理后的数据
	 */
	private PushSetBean getRoot(){
		// Synthetic top node with flowId "0", no checkbox and non-leaf; it is not stored in the
		// database list.
		PushSetBean root = new PushSetBean();
		root.setHasCheckBox(false);
		root.setLeaf(false);
		root.setFlowId("0");
		root.setName(getString(R.string.need_push_flow_type));
		all = EM_DBHelper.getEMDBHelper().queryPushSet("WorkFlowType",null, null, null, "dsporder,name,id");
		// With isRoot true, children are beans with an empty parentId, plus any bean whose
		// parentId equals "0".
		root.setChildren(getChilds(root, all,true));
		
		if (all!=null && !all.isEmpty()) {
			for (int i=0;i<all.size();i++) {
				PushSetBean b = all.get(i);
				if (b != null) {
					PushSetBean parent = getParent(b,all);
					b.setParent(parent);
					//获取该节点的子节点
					b.setChildren(getChilds(b, all, false));
					
					// Beans with no matching parent are attached to root, so b.getParent() below
					// is never null for a leaf.
					if (b.getParent() == null) {
						b.setParent(root);//父节点为null就赋值为root
					}
					if (!b.isLeaf()) {
						b.setHasCheckBox(false);
					}else{
						// An excluded leaf clears its own pushed flag and its direct parent's
						// flags, so a group with any excluded leaf shows unchecked; grandparents
						// are not touched.
						if (unPushsId.contains(b.getFlowId())) {//不包含则推送
							b.setPushed(false);
							b.getParent().setCheckAllChilds(false);
							b.getParent().setPushed(false);
						}
					}
				}
			}
		}
		
		return root;
	}
	
	@Override
	public void updateMenu() {
		
	}
	
	/**
	 * 获取数据的handler
	 */
	@SuppressLint("HandlerLeak") 
	private Handler handler = new Handler(){
		public void dispatchMessage(Message msg) {
			if (msg.what == DATA_LODE_FINISH && listView != null) {
				viewSwitcher.showNext();
				loading.setAnimation(null);
				// The adapter is created once; its settings are reapplied on every finished load.
				if (adapter == null) {
					adapter = new PushAdaper(activity, root);
				}
				adapter.setCheckBox(true);
				adapter.setExpandLevel(1);
				adapter.setUnPushsId(unPushsId);
				adapter.setExpandedCollapsedIcon(R.drawable.navigationbar_arrow_up, R.drawable.navigationbar_arrow_down);
				listView.setAdapter(adapter);
			}else if (msg.what == SAVE_DATA_SUCCESS || msg.what == SAVE_DATE_FAILED) {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				
				String s = getString(R.string.cal_success);
				if (msg.what == SAVE_DATE_FAILED) {
					s = getString(R.string.cal_failed);
				}
				activity.DisplayToast(s);
				
				// Clearing this lets the next confirm start a new save; while it is set, repeated
				// taps only reshow the dialog.
				saveDataThread = null;
			}else if (msg.what == GET_DATA_FAILED) {
				// On failure the switcher is not advanced, so the loading view stays on screen.
				activity.DisplayToast(getString(R.string.get_data_failed));
			}
		};
		
	};
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.top_back://返回
			back();
			break;
		case R.id.sure://确定
			sure();
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * 返回
	 */
	public void back(){
		try {
			if (loadDataThread != null) {
				loadDataThread = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (isOpenPushSetting) {
			activity.finish();
		} else {
			if (this.getFragmentManager()!=null) {
				this.getFragmentManager().popBackStack();
			}
		}
		
	}
	
	/**
	 * 确定
	 */
	private void sure(){
		// The dialog is reused until the handler dismisses it and sets it to null.
		if (dialog == null) {
			dialog = ProgressDialog.show(activity, getString(R.string.prompt), getString(R.string.processing));
		}
		dialog.show();
		
		if (saveDataThread == null) {
			final Message msg = new Message();
			msg.what = SAVE_DATA_SUCCESS;
			saveDataThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String unPushIds = "";
						
						// Joins the ids with commas, for example ["3","7","12"] becomes "3,7,12";
						// an empty list sends an empty string.
						for (int i=0;i<unPushsId.size();i++) {
							String s = unPushsId.get(i);
							if (i == unPushsId.size()-1) {
								unPushIds += s;
							}else{
								unPushIds += s+",";
							}
						}
						
						EMobileHttpClient emhc = EMobileHttpClient.getInstance(activity);
						// Only the session key goes in the query string; method, type and workflow
						// are sent as POST parameters.
						String url = Constants.serverAdd + "?sessionkey=" + Constants.sessionKey;
						NameValuePair param = new BasicNameValuePair("method", "syncData");
						NameValuePair type = new BasicNameValuePair("type", "setBlackWorkFlow");
						NameValuePair value = new BasicNameValuePair("workflow",unPushIds);
						JSONObject object = emhc.postAndGetJson(url, param,type,value);
						
						String result = ActivityUtil.getDataFromJson(object, "result");
						// Any result other than "1" is thrown as a failure and caught below, which
						// sends SAVE_DATE_FAILED.
						if (!"1".equals(result)) {
							throw new Exception();
						}
						handler.sendMessage(msg);
					} catch (Exception e) {
						msg.what = SAVE_DATE_FAILED;
						handler.sendMessage(msg);
						e.printStackTrace();
					}
				}
			});
			saveDataThread.start();
		}
		
	}

	private Thread saveDataThread;
	
	/**
	 * 更新数据库
	 */
	private void upadateDatabse(){
		try {
			// Each id from the adapter is matched to its bean, which is then removed. This leaves
			// only the beans that are not excluded, and those are written back as unfiltered.
			all = EM_DBHelper.getEMDBHelper().queryPushSet("WorkFlowType", null,null, null, null);
			if (all == null || adapter==null || adapter.getUnPushsId()==null) {
				return;
			}
			unPushsId = adapter.getUnPushsId();
			EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
			for (String unPushFlowId : unPushsId) {
				for (PushSetBean b : all) {
					if (b!=null && unPushFlowId.equals(b.getFlowId())) {
						if (!b.isPushed()) {
							updateIsPush(b,true);
						}
						// Removing during the for-each is followed at once by break, so the
						// iterator is never advanced after the change.
						all.remove(b);
						break;
					}
				}
			}
			
			if (!all.isEmpty()) {//数据库中没被过滤掉的id,将结果置为未过滤
				for (PushSetBean b : all) {
					if (b!=null && b.isPushed()) {
						updateIsPush(b,false);
					}
				}
			}
			// All checked updates are committed together in one non-exclusive transaction.
			EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
			EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 更新ispush状态
	 * @param isPush 为true表示被过滤
	 */
	private void updateIsPush(PushSetBean b,boolean isPush){
		if (b == null || ActivityUtil.isNull(b.getFlowId())) {
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		if (b == null || ActivityUtil.isNull(b.getFlowId())) {
			return;
		}
		map.put("checked", Boolean.toString(isPush));//被过滤掉的为不推送
		// The flow id is placed unquoted in the clause; for flowId "8" and isPush true, the row
		// with id = 8 gets checked = "true".
		String where = " where id = " + b.getFlowId();//要更新的那行记录
		EM_DBHelper.getEMDBHelper().update("WorkFlowType", map, where);
	}
	
	/**
	 * 获取所有需要推送的id
	 */
	private List<String> getAllPushIds(){
		// Reads the all field, so it depends on getRoot or upadateDatabse having filled it first.
		List<String> list = new ArrayList<String>(1);
		for (PushSetBean b : all) {
			if (b != null) {
				if (!ActivityUtil.isNull(b.getFlowId())) {
					list.add(b.getFlowId());
				}
			}
		}
		
		return list;
	}
	
	/**
	 * 获取子集
	 */
	private List<PushSetBean> getChilds(PushSetBean me,List<PushSetBean> all,boolean isRoot){
		// Returns null, not an empty list, when the node has no flowId or the bean list is empty.
		if (me == null || ActivityUtil.isNull(me.getFlowId()) || all == null || all.isEmpty() ) {
			return null;
		}
		String id = me.getFlowId();
		List<PushSetBean> childs = new ArrayList<PushSetBean>();
		for (PushSetBean b : all) {
			if (b != null) {
				// Parsed as (isRoot and empty parentId) or a parentId equal to this node's id.
				if (isRoot && ActivityUtil.isNull(b.getParentId()) || id.equals(b.getParentId())) {
					childs.add(b);
				}
			}
		}
		return childs;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key is consumed here, so leaving the screen goes through the top_back
		// button and back().
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy() {
		try {
			// Only the reference is dropped; a load that is already running still ends by posting
			// its message to the handler.
			if (loadDataThread != null) {
				loadDataThread = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	@Override
	public void firstNotLoadedDestroy() {
		
	}
	
}
