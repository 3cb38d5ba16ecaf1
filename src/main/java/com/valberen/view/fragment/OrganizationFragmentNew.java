/*
 * Shows an organization tree and a people search list, and in select mode lets the user pick
 * people who appear as small chips in a bottom bar. onCreateView reads the arguments, wires the
 * views and calls loadData. loadData fills the shared AddressFragment.allUserList in the
 * background, then builds the search watcher and the tree adapter and rebuilds the chips from the
 * stored selection. Clicks from the search list (doOtherClick), the tree (doOtherClickForOrigan)
 * or a chip (onClick) keep four things in step: the addViews map, the chips in select_add, the
 * database flag set through updateHrmResource, and the row's "selected" value or the Node's
 * checked state. In single-select mode a pick finishes the host activity at once with RESULT_OK.
 */
package com.valberen.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.ChatSelectPeopleActivity;
import com.calvivik.view.OrderSelectedPeopleActivity;
import com.calvivik.view.adapter.WorkCenterOrganizationAdapterNew;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.Node;
import com.calvivik.view.listener.WorkCenetrAddressListViewListener;
import com.calvivik.view.listener.WorkCenetrAddressListViewListenerNew;
import com.calvivik.view.listener.WorkCenterSearchTextWatcher;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.SettingsManager;
import com.calvivik.view.widget.SwipeListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;

public class OrganizationFragmentNew extends BaseFragment implements View.OnClickListener {

	private SwipeListView listView;
	private SwipeListView search_list_view;
	private boolean isSelectMode;
	private TextView order_button;
	private LinearLayout select_add;
	private TextView select_sure;
	private HorizontalScrollView buttom_scoll;
	/**
	 * Maps each selected user ID to its chip view, in the order the chips were added. loadData
	 * hands the same map to the search watcher through setAddViews, so both work on one shared
	 * selection.
	 */
	private Map<String, View> addViews = new LinkedHashMap<String, View>(1);
	/**
	 * When true and in multi-select mode, loadData's success callback makes the order button
	 * visible.
	 */
	private boolean shouldOrder;
	private boolean isSingleSelecte = false;
	/**
	 * Pixel margin put on all four sides of each chip in the bottom bar.
	 */
	private int select_iamge_margin;
	private WorkCenterSearchTextWatcher textWatch;
	private EditText condition_text;
	private TextView top_back;
	private TextView titleText;
	private WorkCenterOrganizationAdapterNew organizationAdapter;
	private View load_view;
	private AnimationDrawable loadingAnim;
	private View search_layout;

	/**
	 * Creates the fragment with no arguments. Without a Bundle, onCreateView leaves isSelectMode
	 * and isSingleSelecte false, so the fragment opens in display mode.
	 */
	public static final BaseFragment newInstance() {
		BaseFragment fragment = null;
		fragment = new OrganizationFragmentNew();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.work_center_origantion_layout_new, null);
		
		// Keys missing from the Bundle read as false, so select mode must be asked for explicitly.
		Bundle bundler = getArguments();
		if (bundler != null) {
			isSelectMode = bundler.getBoolean("isSelectMode");
			isSingleSelecte = bundler.getBoolean("isSingleSelecte",false);
			shouldOrder = getArguments().getBoolean("shouldOrder", false);
		}
		if (isSelectMode) {
			order_button = (TextView)view.findViewById(R.id.right_text);
			// Only multi-select shows the bottom bar and the order button. The order button opens
			// the ordering screen with request code 100, and onActivityResult handles its result.
			if(!isSingleSelecte) {
				view.findViewById(R.id.select_layout).setVisibility(View.VISIBLE);
				order_button.setText("");
				order_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, OrderSelectedPeopleActivity.class);
						startActivityForResult(intent, 100);
					}
				});
			}
			buttom_scoll = (HorizontalScrollView) view.findViewById(R.id.buttom_scoll);
			select_sure = (TextView) view.findViewById(R.id.select_sure);
			select_sure.setOnClickListener(this);
			select_add = (LinearLayout) view.findViewById(R.id.select_add);

			// The bar views are looked up only in select mode; updateSelectNum checks isSelectMode
			// before it touches them.
			select_iamge_margin = getResources().getDimensionPixelSize(R.dimen.select_iamge_margin);
		}

		condition_text = (EditText) view.findViewById(R.id.condition_text);
		search_list_view = (SwipeListView) view.findViewById(R.id.search_list_view);//搜索的结果列表
		initSwipeListView(search_list_view);
		search_list_view.removeFooterView();
		load_view = view.findViewById(R.id.load_view);
		// The loading animation runs until the Handler gets message 100 or the load fails. The
		// Handler is passed to the organization adapter in loadData.
		loadingAnim = (AnimationDrawable) view.findViewById(R.id.anim).getBackground();
		loadingAnim.start();

		search_layout = view.findViewById(R.id.search);
		top_back = (TextView) view.findViewById(R.id.top_back);
		top_back.setOnClickListener(this);
		titleText = (TextView) view.findViewById(R.id.title);
		titleText.setText(title);
		listView = (SwipeListView) view.findViewById(R.id.userListView);
		initSwipeListView(listView);
		//如果为展示模式则 去掉底部栏或者头部栏的样式 
		listView.removeFooterView();
		if (!isSelectMode) {
			View headLayout = view.findViewById(R.id.head_layout);
			headLayout.setBackgroundColor(getResources().getColor(R.color.center_head_color));
			top_back.setTextColor(getResources().getColor(R.color.center_top_color));
			// setCompoundDrawables draws only within the bounds already set on the drawable, so
			// the bounds are set to its minimum size first.
			Drawable drawable= getResources().getDrawable(R.drawable.address_back);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			top_back.setCompoundDrawables(drawable, null, null, null);
			titleText.setTextColor(getResources().getColor(R.color.center_top_color));
		}
		// true keeps the stored selection. Only a reload with false clears the selection flags.
		loadData(true);
		return view;
	}

	//从排序列表被选择完
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK result from the ordering screen (request 100) waits 100 ms in the background
		// behind a progress message, then sets operationStatus to "0" and finishes with RESULT_OK.
		// Any other result reloads with a full reset only when the data carries clearAllData set
		// to true.
		if (resultCode == Activity.RESULT_OK && requestCode == 100) {
			//稍作延迟后返回选择结果
			EMobileTask.doAsync(activity, null, this.getString(R.string.being_processed_please_wait), new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					Thread.sleep(100);
					return true;
				}
			}, new Callback<Boolean>() {
				@Override
				public void onCallback(Boolean pCallbackValue) {
					EMobileApplication.mPref.edit().putString("operationStatus", "0").commit();
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
					activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				}
			}, new Callback<Exception>() {
				@Override
				public void onCallback(Exception pCallbackValue) {
				}
			});
		} else {
			if (data != null && data.getBooleanExtra("clearAllData", false)) {
				loadData(false);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void doOtherClick(Object obj) {//搜索列表的选择在此

		// The flag is set before any check, so even an ignored click makes a later back press
		// report updateSelectedDate.
		isOperationData = true;
		Map<String, String> people = (Map<String, String>) obj;
		if (isSelectMode && people != null) {
			String userId = people.get("ID");
			// Rows without an ID are ignored.
			if (ActivityUtil.isNull(userId)) {
				return;
			}

			// Single select: every other user ID in addViews gets the database flag "0" and this
			// one gets "1". The person is then saved as a recent contact and the activity finishes
			// with RESULT_OK.
			if (isSingleSelecte) {// 单选 返回选择结果
				//去处之前的选择 只选择该人 
				for (Entry<String, View> entry : addViews.entrySet()) {
					if(!userId.equals(entry.getKey())) {
						SQLTransaction.getInstance().updateHrmResource(entry.getKey(), "0");
					}
				}
				SQLTransaction.getInstance().updateHrmResource(userId, "1");
				ActivityUtil.updateRecent(people); // 单选时 添加最近联系人
				EMobileApplication.mPref.edit().putString("operationStatus", "0").commit();
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
				activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				return;
			}
			//点击之前已为选择的人 取消选择
			if ("1".equals(people.get("selected"))) {
				select_add.removeView(addViews.get(userId));
				addViews.remove(userId);
				updateSelectNum();
				SQLTransaction.getInstance().updateHrmResource(userId, "0");
				people.put("selected", "");
				notifyListData();
				return;
			}
			//选择人员在页面上再生成布局
			addSelect(people);
			//选择栏滚到最右边
			Handler.sendEmptyMessage(101);
			updateSelectNum();
			// selectOrderIndex is pre-incremented, so each new pick gets the next order number.
			// For example, if it stands at 4, the value stored is "5".
			SQLTransaction.getInstance().updateHrmResource(people.get("ID"), "1", ""+(++ChatSelectPeopleActivity.selectOrderIndex));
			people.put("selected", "1");
			notifyListData();
		}
	}
	
	/**
	 * Same selection flow as doOtherClick, but for a tree Node. The Node's value is the user ID
	 * and its checked state stands in for the "selected" entry.
	 */
	public void doOtherClickForOrigan(Node node) {//组织机构列表点击
			
	    isOperationData = true;
	    if (isSelectMode && node != null) {
		    String userId = node.getValue();
			if (ActivityUtil.isNull(userId)) {
				return;
			}

			if (isSingleSelecte) {// 单选 返回选择结果
				//去处之前的选择 只选择该人 
				for (Entry<String, View> entry : addViews.entrySet()) {
					if(!userId.equals(entry.getKey())) {
						SQLTransaction.getInstance().updateHrmResource(entry.getKey(), "0");
					}
				}
				SQLTransaction.getInstance().updateHrmResource(userId, "1");
				// updateRecent gets a map that holds only the ID, because a Node carries no row
				// map.
				Map<String, String> people = new HashMap<String, String>();
				people.put("ID",userId);
				ActivityUtil.updateRecent(people); // 单选时 添加最近联系人
				EMobileApplication.mPref.edit().putString("operationStatus", "0").commit();
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
				activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				return;
			}
			//点击之前已为选择的人 取消选择
			if (node.isChecked()) {
				select_add.removeView(addViews.get(userId));
				addViews.remove(userId);
				updateSelectNum();
				SQLTransaction.getInstance().updateHrmResource(userId, "0");
				node.setChecked(false);
				notifyListData();
				return;
			}
			//选择人员在页面上再生成布局
			addSelectForNode(node);
			//选择栏滚到最右边
			Handler.sendEmptyMessage(101);
			updateSelectNum();
			SQLTransaction.getInstance().updateHrmResource(userId, "1", ""+(++ChatSelectPeopleActivity.selectOrderIndex));
			node.setChecked(true);
			notifyListData();
	    }
    }
	
	/**
	 * Runs on the main thread. Message 100 ends the loading indicator and message 101 scrolls the
	 * selection bar fully right.
	 */
	private Handler Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 100) {//停止加载动画
				loadingAnim.stop();
				load_view.setVisibility(View.GONE);
			} else if (msg.what == 101) {//选择处滚动
				buttom_scoll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);// 当跳转后移动到最右边
			}
		}
	};
	
	/**
	 * If the user already has a chip, that chip is detached and added again at the end. Otherwise
	 * a new chip is inflated and tagged with the user ID and the source Node, so onClick can
	 * uncheck the Node later.
	 */
	private void addSelectForNode(Node node) {
		String userId = node.getValue();
	    if (!ActivityUtil.isNull(userId)) {
	        View view = null;
	        if(addViews.containsKey(userId)) {
                view = addViews.get(userId);
                select_add.removeView(view);
	        } else {
                view = View.inflate(activity, R.layout.round_image, null);
                view.setTag(R.id.tag_first, userId);
                view.setTag(R.id.tag_second, node);
                String headUrl = node.getHeadUrl();
                ImageView image = (ImageView) view.findViewById(R.id.image);
                if (ActivityUtil.isNull(headUrl)) {
                    image.setVisibility(View.GONE);
                    TextView round_text = (TextView) view.findViewById(R.id.round_text);
                    round_text.setVisibility(View.VISIBLE);
                    String name = node.getText();
                    if (name == null) {
                        name = "";
                    }
                    // Without a head image the chip shows the last two characters of the name:
                    // "abcd" shows "cd", and a null name shows blank.
                    if (name.length() > 2) {
                        name = name.substring(name.length() - 2, name.length());
                    }
                    round_text.setText(name);
                } else {
                    // String.replace swaps every "client" in the server address for "downloadpic";
                    // the head URL and thumbnail=1 are then added as query parameters.
                    String imageUrl = Constants.serverAdd.replace("client", "downloadpic")+"?url="+node.getHeadUrl()+"&thumbnail=1";
                    ImageLoader.getInstance(activity).DisplayImage(imageUrl, image, false, R.drawable.widget_dface_loading);
                }
                view.setOnClickListener(this);
                addViews.put(userId, view);
	        }
	        // The chip fades from half to full opacity over 1000 ms each time it is added or moved
	        // to the end.
	        AlphaAnimation animation = new AlphaAnimation(0.5f, 1f);
			animation.setDuration(1000);
			view.startAnimation(animation);
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        params.setMargins(select_iamge_margin, select_iamge_margin, select_iamge_margin, select_iamge_margin);
	        select_add.addView(view, params);
		}
	}

	
	/**
	 * Set by any select, deselect or reset. The back key and the back button then return
	 * RESULT_CANCELED with updateSelectedDate so the caller can refresh.
	 */
	private boolean isOperationData;

	/**
	 * Map version of addSelectForNode. It reads "ID", "HeaderURL" and "Name", and tags the chip
	 * with the row map so onClick can clear its "selected" value.
	 */
	private void addSelect(Map<String, String> people) {
		String userId = people.get("ID");
		if (!ActivityUtil.isNull(userId)) {
		    View view = null;
		    if(addViews.containsKey(userId)) {
		        view = addViews.get(userId);
				select_add.removeView(view);
            } else {
                view = View.inflate(activity, R.layout.round_image, null);
                view.setTag(R.id.tag_first, userId);
                view.setTag(R.id.tag_second, people);
                String headUrl = people.get("HeaderURL");
                ImageView image = (ImageView) view.findViewById(R.id.image);
                if (ActivityUtil.isNull(headUrl)) {
                    image.setVisibility(View.GONE);
                    TextView round_text = (TextView) view.findViewById(R.id.round_text);
                    round_text.setVisibility(View.VISIBLE);
                    String name = people.get("Name");
                    if (name == null) {
                        name = "";
                    }
                    if (name.length() > 2) {
                        name = name.substring(name.length() - 2, name.length());
                    }
                    round_text.setText(name);
                } else {
                    String disname=Constants.serverAdd.replace("client", "downloadpic");
                    String imageUrl =disname+"?url="+people.get("HeaderURL")+"&thumbnail=1";
                    ImageLoader.getInstance(activity).DisplayImage(imageUrl, image, false, R.drawable.widget_dface_loading);
                }
                view.setOnClickListener(this);
                addViews.put(userId, view);
            }
			AlphaAnimation animation = new AlphaAnimation(0.5f, 1f);
			animation.setDuration(1000);
			view.startAnimation(animation);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(select_iamge_margin, select_iamge_margin, select_iamge_margin, select_iamge_margin);
			select_add.addView(view, params);
		}
	}

	/**
	 * Refreshes the search adapter, which can be absent until a search runs, and the tree adapter.
	 */
	private void notifyListData() {
		if (textWatch != null && textWatch.getAdapter() != null) {
			textWatch.getAdapter().notifyDataSetChanged();
		}
		if (organizationAdapter != null) {
			organizationAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The count comes from the number of chips in the bar and caps its label at "99+", so 120
	 * chips show "99+". Both the confirm and the order labels are updated.
	 */
	private void updateSelectNum() {
		if(isSelectMode) {
			String numStr = "" + select_add.getChildCount();
			if (select_add.getChildCount() == 0) {
				numStr = "0";
			} else if (select_add.getChildCount() > 99) {
				numStr = "99+";
			}
			select_sure.setText(getString(R.string.sure) + "(" + numStr + ")");
			order_button.setText(getString(R.string.selected) + "(" + numStr + ")");
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, first setting RESULT_CANCELED with updateSelectedDate if
		// anything changed. Other keys go to the base class.
		boolean keyBack = true;
		if (KeyEvent.KEYCODE_BACK == keyCode && activity != null) {
			if (isOperationData) {
				Intent intent = new Intent();
				intent.putExtra("updateSelectedDate", true);
				activity.setResult(Activity.RESULT_CANCELED, intent);
			}
			activity.finish();
		} else {
			keyBack = super.onKeyDown(keyCode, event);
		}
		return keyBack;
	}

	/**
	 * Must run only after onCreateView has assigned load_view, loadingAnim and the lists. In
	 * select mode the bar and the map are emptied first, so stale chips never mix with the
	 * reloaded selection.
	 */
	private void loadData(final boolean isFromCreate) {
		load_view.setVisibility(View.VISIBLE);
		loadingAnim.start();
		if (isSelectMode) {
			if (select_add != null && select_add.getChildCount() > 0) {
				select_add.removeAllViews();

			}
			addViews.clear();
		}
		updateSelectNum();
		EMobileTask.doAsync(activity, null, null, new Callable<ArrayList<Map<String, String>>>() {
			@Override
			public ArrayList<Map<String, String>> call() throws Exception {
				// The shared user list is filled from the database only when it is empty, so later
				// loads reuse the cached rows.
				if (AddressFragment.allUserList == null || AddressFragment.allUserList.isEmpty()) {
					AddressFragment.allUserList.addAll(SQLTransaction.getInstance().queryHRAllPeopelForWorkCenter());
				}
				// On a reset reload, the database selection and every cached row's "selected"
				// value are cleared, and the change is recorded for the back handling.
				if (!isFromCreate) {
					SQLTransaction.getInstance().resetPeopleUnseletect();
					for (Map<String, String> map : AddressFragment.allUserList) {
						map.put("selected", "");
					}
					isOperationData = true;
				}
				return SQLTransaction.getInstance().selectedList("SelectedOrder");
			}
		}, new Callback<ArrayList<Map<String, String>>>() {
			@Override
			public void onCallback(ArrayList<Map<String, String>> result) {
				// 搜索，更新数据
				WorkCenetrAddressListViewListener searchSwipeListener = new WorkCenetrAddressListViewListener(activity,
						AddressFragment.allUserList, isSelectMode);
				search_list_view.setSwipeListViewListener(searchSwipeListener);
				searchSwipeListener.setBaseFragment(OrganizationFragmentNew.this);
				// The old watcher is removed before the new one is added, so each reload leaves a
				// single search listener on the input.
				if (textWatch != null)
					condition_text.removeTextChangedListener(textWatch);
				textWatch = new WorkCenterSearchTextWatcher(activity, OrganizationFragmentNew.this, search_list_view,
						new ArrayList<Map<String, String>>(0), AddressFragment.allUserList, null, searchSwipeListener, isSelectMode, isSingleSelecte);
				// While a search is active the watcher hides the tree and shows the search list.
				textWatch.setHideViewWhenSearching(listView);
				textWatch.setShowViewWhenSearching(search_list_view);
				textWatch.setAddViews(addViews);
				condition_text.addTextChangedListener(textWatch);
				
				//组织结构
				organizationAdapter = new WorkCenterOrganizationAdapterNew(activity, OrganizationFragmentNew.this, Handler, null, listView,search_layout, isSelectMode,isSingleSelecte);
				organizationAdapter.setCheckBox(true);
				organizationAdapter.setExpandedCollapsedIcon(R.drawable.sys_tree_tree_ex, R.drawable.sys_tree_tree_ec);
				listView.setAdapter(organizationAdapter);
				WorkCenetrAddressListViewListenerNew searchSwipeListenerNew = new WorkCenetrAddressListViewListenerNew(activity, AddressFragment.allUserList, isSelectMode);
				searchSwipeListenerNew.setOrganization(true);
				searchSwipeListenerNew.setOrganizationAdapter(organizationAdapter);
				listView.setSwipeListViewListener(searchSwipeListenerNew);
				// Rebuilds the chips from the stored selection returned by the background call.
				changeSelectFromOther(result);
				if (shouldOrder && !isSingleSelecte) {
					order_button.setVisibility(View.VISIBLE);
				}
			}
		}, new Callback<Exception>() {
			// On failure the loading indicator is hidden and the exception is shown as a toast.
			@Override
			public void onCallback(Exception pCallbackValue) {
				loadingAnim.stop();
				load_view.setVisibility(View.GONE);
				ExceptionWorkAndToast.ExceptionToast(activity, pCallbackValue);
			}
		});
	}

	/**
	 * The bar is rebuilt only for a non-empty list. Otherwise it stays as loadData left it,
	 * already cleared in select mode.
	 */
	private void changeSelectFromOther(ArrayList<Map<String, String>> peoples) {
		if (isSelectMode && peoples != null && !peoples.isEmpty()) {
			addViews.clear();
			select_add.removeAllViews();
			for (Map<String, String> people : peoples) {
				addSelect(people);
			}
			updateSelectNum();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Chips are the only views besides select_sure and top_back that use this listener. A
		// tapped chip is removed, its database flag is set to "", and its source Node or row map
		// is unmarked.
		case R.id.round_layout:
			if (v.getTag(R.id.tag_first) != null) {
				String userId = v.getTag(R.id.tag_first).toString();
				select_add.removeView(v);
				addViews.remove(userId);
				updateSelectNum();
				SQLTransaction.getInstance().updateHrmResource(userId, "");
				Object obj = v.getTag(R.id.tag_second);
				if (obj != null) {
				    if(obj instanceof Node) {
				        ((Node)obj).setChecked(false);
				    } else {
				        ((Map<String, String>) obj).put("selected", "");
				    }
					// Setting the same text again runs the search watcher, which refreshes the
					// search results' selection marks.
					condition_text.setText(condition_text.getText().toString());//通过改变输入框的值刷新UI
					notifyListData();
				}
			}
			isOperationData = true;
			break;
		// Confirms the multi-selection: sets operationStatus to "0" and returns RESULT_OK.
		case R.id.select_sure:
			// Sure
			EMobileApplication.mPref.edit().putString("operationStatus", "0").commit();
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
			activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		// In select mode back finishes with the same result as the back key. In display mode the
		// host is cast to WorkCenterPadActivity and asked to remove this fragment.
		case R.id.top_back:
			if (activity != null) {
				if (isSelectMode) {
					if (isOperationData) {
						Intent intent = new Intent();
						intent.putExtra("updateSelectedDate", true);
						activity.setResult(Activity.RESULT_CANCELED, intent);
					}
					activity.finish();
				} else {
					((WorkCenterPadActivity) activity).removeCenterFragMent(this);
				}
			}
			
			break;
		}
	}

	/**
	 * Copies the swipe settings onto a list. The second left offset is the screen width minus 120
	 * dp, so a 1080 px screen at density 3 gives 1080 − 360 = 720 px.
	 */
	private void initSwipeListView(SwipeListView listView) {
		DisplayMetrics dm = ActivityUtil.getDisplayMetrics(activity);
		SettingsManager settings = SettingsManager.getInstance();
		listView.setSwipeMode(settings.getSwipeMode());
		listView.setSwipeActionLeft(settings.getSwipeActionLeft());
		listView.setSwipeActionRight(settings.getSwipeActionRight());
		listView.setOffsetLeft(ActivityUtil.convertDpToPixel(activity, settings.getSwipeOffsetLeft()));
		listView.setOffsetLeft2(dm.widthPixels - ActivityUtil.convertDpToPixel(activity, 120)); // 左滑距离
		listView.setOffsetRight(ActivityUtil.convertDpToPixel(activity, settings.getSwipeOffsetRight()));
		listView.setAnimationTime(settings.getSwipeAnimationTime());
		listView.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
	}

	/**
	 * The fragment has no left menu, so none is returned; the other two callbacks do nothing.
	 */
	@Override
	public View leftMenuId() {
		return null;
	}

	@Override
	public void updateMenu() {
	}

	@Override
	public void firstNotLoadedDestroy() {

	}

}
