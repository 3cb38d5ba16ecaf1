/*
 * Shows a swipeable list of workflow items with category tabs, keyword search, a popup link to
 * push settings and live updates sent from a web view. Cached menus and items are read from files
 * first, so content appears before the first refresh returns. One
 * WorkCenterListViewRefreshListener does the loading and paging for the current category. Changing
 * tabs replaces it along with the adapter and click listener, all sharing the same listItems
 * instance. A local broadcast receiver, registered in onCreateView and unregistered in onDestroy,
 * marks an item as read or removes it.
 */
package com.valberen.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.WorkCenterSettingActivity;
import com.calvivik.view.adapter.WorkCenterAdapter;
import com.calvivik.view.adapter.WorkCenterContionPopAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.WorkCenterBean;
import com.calvivik.view.bean.WorkCenterMenuBean;
import com.calvivik.view.bean.WorkflowItem;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.listener.WorkCenterListViewClickListener;
import com.calvivik.view.listener.WorkCenterListViewRefreshListener;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.SettingsManager;
import com.calvivik.view.widget.PopLayout;
import com.calvivik.view.widget.SwipeListView;
import com.calvivik.view.widget.WorkCenterPopWindow;

import java.util.ArrayList;
import java.util.List;

public class WorkCenterFragment extends BaseFragment implements View.OnClickListener,RadioGroup.OnCheckedChangeListener
{
	/**
	 * Category menus restored from the cached menu file; they fill the radio buttons.
	 */
	private   List<WorkCenterMenuBean> menus=new ArrayList<WorkCenterMenuBean>();
	private View view;
	private  RadioGroup radia_button;
	private  View bt_one;
	private   View bt_two;
	private  View bt_three;
	private   View bt_four;
	/**
	 * This one list object is passed to every adapter and listener and is only cleared or
	 * refilled, never replaced, so all of them see the same rows.
	 */
	private  List<WorkflowItem> listItems = new ArrayList<WorkflowItem>(1);
	private SwipeListView list_view;
	public  WorkCenterAdapter listAdapter;
	/**
	 * Built from the server address in initListView, so each server keeps its own cached list.
	 */
	private   String workCenterListObjectFileName;
	private View leftview;
	private View rightview;
	public WorkCenterPopWindow pop;
	private TextView titleText;
	private    LocalBroadcastManager braodManger;
	private AsyncTask firstLoadAysTask;
	private  WorkCenterListViewRefreshListener refreshAndMoreListener;
	private View head;
	private EditText keytext;
	private View searchbtn;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle)
	{
		super.onCreateView(inflater, container, bundle);
		    view = inflater.inflate(R.layout.work_center_list_layout, null);
		    //左右菜单
		    leftview=view.findViewById(R.id.leftview);
		    head=view.findViewById(R.id.head);
		    rightview=view.findViewById(R.id.rightview);
		    rightview.setOnClickListener(this);
		    radia_button = (RadioGroup) view.findViewById(R.id.radia_button);
            radia_button.setOnCheckedChangeListener(this);;
		    bt_one = view.findViewById(R.id.bt_one);
		    bt_two = view.findViewById(R.id.bt_two);
		    bt_three = view.findViewById(R.id.bt_three);
		    bt_four = view.findViewById(R.id.bt_four);
		    titleText=(TextView) view.findViewById(R.id.title);
		    //标题
		    titleText.setText(title);
		    //关键字
		    keytext=(EditText) view.findViewById(R.id.condition_text);
		    //搜索
		    keytext.setHint(getString(R.string.input_title_key_word));
		    // Enter on key-down starts a refresh with the current keyword. Returning false lets
		    // the EditText still handle the key.
		    keytext.setOnKeyListener(new android.view.View.OnKeyListener()
			{
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
						list_view.onRefreshStart();
						list_view.onRefresh();
					}
				
					return false;
				}
			});
    		//初始数据列表
		    initListView(view);
		    searchbtn=view.findViewById(R.id.search_image);
		    searchbtn.setOnClickListener(this);
		    
		    IntentFilter filter = new IntentFilter();
		    filter.addAction("com.calvivik.pad.updatalistformWebView");
			braodManger=LocalBroadcastManager.getInstance(activity);;    
			// The receiver is registered on the application context's instance, and onDestroy
			// unregisters it from the same one.
			LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(receiver, filter);
			
			
			//初始化menu	
			try
			{
				// A missing or unreadable file ends in the catch below, before any button is
				// changed.
				List<WorkCenterMenuBean> temp = (List<WorkCenterMenuBean>)  ObjectToFile.readObject("work_center_list_menu.dat");
				menus.clear();
				menus.addAll(temp);
				if(!menus.isEmpty()){
					//设置RadioGroup
					radia_button.setVisibility(View.VISIBLE);
					// Menus are placed from the last one backwards onto radio children 4, 3, 2 and
					// so on. For example, three menus fill children 2, 3 and 4, while children 0
					// and 1 keep their layout state. This assumes the group has at least as many
					// children as there are menus.
					int x = menus.size()-1;
					RadioButton bt;
					int i_hide=4;
					for (int i = x; i >=0; i--)
					{
						WorkCenterMenuBean bean=menus.get(i);
						bt=(RadioButton) radia_button.getChildAt(i_hide);
						bt.setVisibility(View.VISIBLE);
						bt.setText(bean.getTitle());
						// The id is stored as a string tag, and onCheckedChanged reads it back as
						// the category id.
						bt.setTag(""+bean.getId());
						i_hide--;
					}
				}else{
					radia_button.setVisibility(View.GONE);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		return view;
		
	}

	
	/**
	 * 菜单切换
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		try
		{
			// Does nothing until initListView has created the first listener.
			if (refreshAndMoreListener != null)
			{
				 View checkView=view.findViewById(checkedId);
				 String categoryids=checkView.getTag().toString();
				// Checking the category that is already loaded does not restart loading.
				if (!categoryids.equals(refreshAndMoreListener.getCategoryid()))
				{
				  //设置新的Refresh的内容
				  refreshAndMoreListener = null;
				  // The shared items are cleared first so rows from the old category vanish before
				  // the new listener loads.
				  listItems.clear();
				  refreshAndMoreListener = new WorkCenterListViewRefreshListener(this, activity, listAdapter, listItems, list_view, workCenterListObjectFileName, keytext);
				  refreshAndMoreListener.setCategoryid(categoryids);
				  WorkCenterListViewClickListener clickListener  = new WorkCenterListViewClickListener(activity,listItems);
				  list_view.setSwipeListViewListener(clickListener);
				  list_view.setonRefreshListener(refreshAndMoreListener);
				  list_view.setLoadMoreDataListener(refreshAndMoreListener);
				  //设置Adapter
				  listAdapter = new WorkCenterAdapter(activity, listItems);
				  list_view.setAdapter(listAdapter);
				  //开始刷新
				  list_view.onRefresh();
				  list_view.onRefreshStart();
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	  
	//初始化列表
	  private void initSwipeListView(SwipeListView listView)
	  {
		  SettingsManager settings = SettingsManager.getInstance();
		  listView.setSwipeMode(settings.getSwipeMode());
		  listView.setSwipeActionLeft(settings.getSwipeActionLeft());
		  listView.setSwipeActionRight(settings.getSwipeActionRight());
		  listView.setOffsetLeft(ActivityUtil.convertDpToPixel(activity,settings.getSwipeOffsetLeft()));
		  listView.setOffsetRight(ActivityUtil.convertDpToPixel(activity,settings.getSwipeOffsetRight()));
		  listView.setAnimationTime(settings.getSwipeAnimationTime());
		  listView.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
	  }
	private void initListView(View view)
	{
		try
		{
			list_view = (SwipeListView) view.findViewById(R.id.list_view);
			// 允许向左(右)划出
		    initSwipeListView(list_view);
			workCenterListObjectFileName = Constants.serverAdd.replace("/", "").replace(":", "").replace(".", "")+ "workcenterlist.dat";
			refreshAndMoreListener = new WorkCenterListViewRefreshListener(this, activity, listAdapter, listItems, list_view, workCenterListObjectFileName, keytext);
			list_view.setonRefreshListener(refreshAndMoreListener);
			list_view.setLoadMoreDataListener(refreshAndMoreListener);
			
			// 先从文件中加载
			List<WorkflowItem> workCenterListData;
			// Cached items are shown right away, then replaced by the refresh started below.
			workCenterListData = (List<WorkflowItem>) ObjectToFile.readObject(workCenterListObjectFileName);

			if (workCenterListData != null&&!workCenterListData.isEmpty())
			{
				listItems.addAll(workCenterListData);
			}
			//列表点接监示，和滑动组建
			 WorkCenterListViewClickListener clickListener  = new WorkCenterListViewClickListener(activity,listItems);
		    list_view.setSwipeListViewListener(clickListener);
			listAdapter = new WorkCenterAdapter(activity, listItems);
			list_view.setAdapter(listAdapter);
			ViewGroup.LayoutParams params = list_view.getLayoutParams();
			// The list width is the middle pane width plus the tail width reserved for swipe
			// actions.
			params.width =  getResources().getDimensionPixelSize(R.dimen.mid_pane)+getResources().getDimensionPixelSize(R.dimen.list_tail_width);
			//从第一页刷新
			list_view.onRefresh();
			list_view.onRefreshStart();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

	@Override
	public void updateMenu()
	{
		
	}

	@Override
	public void firstNotLoadedDestroy()
	{
	    // If the first data never arrived and a load task exists, that task is cancelled and the
	    // fragment is torn down. Otherwise it is only paused.
	    if (!hasFirstDataLoaded() && firstLoadAysTask != null)
		{
				firstLoadAysTask.cancel(true);
				firstLoadAysTask = null;
				onDestroy();
		}else{
			onPause();
		}
	}

	@Override
	public View leftMenuId()
	{
		return leftview;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		//右边弹出栏
		case R.id.rightview:
			showPopMenu();
			break;
		case R.id.search_image:
			doSearch();
			break;
		}
		
	}

	
			//设置弹出
			private void showPopMenu()
			{
				// The popup is built once and reused. It holds a single entry that opens push
				// settings.
				if (pop == null)
				{
					   List<WorkCenterBean> addressContonts = new ArrayList<WorkCenterBean>(1);
						addressContonts.add(new WorkCenterBean(getString(R.string.flow_message_reminder), false));
						WorkCenterContionPopAdapter contionPopAdapter = new WorkCenterContionPopAdapter(activity, addressContonts, false);
						View view = LayoutInflater.from(activity).inflate(R.layout.contion_pop, null);
						PopLayout poplayout = (PopLayout) view.findViewById(R.id.poplayout);
						poplayout.setNorrowLeftPadding(getResources().getDimensionPixelSize(R.dimen.main_user_message));
						pop = new WorkCenterPopWindow(activity, contionPopAdapter, view, R.dimen.work_center_top_pop_width);
						pop.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
							@Override
							public void onItemClick(AdapterView<?> parent,View view, int position, long id)
							{
								pop.dismiss();
								//打开推送设置
								Intent intent = new Intent(activity, WorkCenterSettingActivity.class);
								intent.putExtra("isOpenPushSetting",true);
								// CLEAR_TOP reuses a settings activity already on the stack
								// instead of stacking another copy.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						});
					
				}
				// Offsets the popup so its right edge lines up with the middle pane. The negative
				// yOff lifts it by the arrow height so it overlaps the header.
				int xOff = getResources().getDimensionPixelSize(R.dimen.mid_pane)
						 - getResources().getDimensionPixelSize(R.dimen.work_center_top_pop_width);
				int yOff = getResources().getDimensionPixelSize(R.dimen.pop_norrow);
				pop.showAsDropDown(head, xOff, -yOff);
			}
			public void doSearch()
			{
				 InputMethodManager imm=(InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				   // Hides the keyboard before refreshing, so the list is not covered while
				   // results load.
				   imm.hideSoftInputFromWindow(keytext.getWindowToken(), 0);
				list_view.onRefreshStart();
				list_view.onRefresh();
			}
			@Override
			public void onDestroy()
			{
				try
				{
					// Unregistering is wrapped in a try so any exception it throws cannot stop
					// super.onDestroy from running.
					LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(receiver);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				super.onDestroy();
			}
	
			private BroadcastReceiver receiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// Reacts only once the list is set up, and only to the update action
					// registered in onCreateView.
					if(list_view!=null&&listAdapter!=null&&listItems!=null
							&&intent != null&&"com.calvivik.pad.updatalistformWebView".equals(intent.getAction())){
								String moduleid = intent.getStringExtra("moduleid");
								String  scopeid = intent.getStringExtra("scopeid");
								String wfId = intent.getStringExtra("detailid");
								String operation = intent.getStringExtra("operation");
								// All three ids are needed to match exactly one item by module,
								// scope and workflow id.
								if (!ActivityUtil.isNull(moduleid) && !ActivityUtil.isNull(scopeid) && !ActivityUtil.isNull(wfId))
								{
									for (int i = 0; i < listItems.size(); i++)
									{
										WorkflowItem item = listItems.get(i);
										if(moduleid.equals(item.getModule())&&scopeid.equals(item.getScope())&&wfId.equals(item.getWfid())){
											// A "fresh" operation clears status "1" so the item
											// shows as read, and "delete" removes it. The method
											// returns right after the first match, so the loop
											// never continues after a removal.
											if ("1".equalsIgnoreCase(item.getStatus())&&"fresh".equals(operation))
											{
												item.setStatus("");
											}else if("delete".equals(operation)){
												listItems.remove(item);
											}
											if (listAdapter!=null)
											{
												listAdapter.notifyDataSetChanged();
											}
											return;
										}
									}
								}	
					}
				}
			};
	
}
