/*
 * Runs the chat home pane as four swipeable pages chosen by bottom radio buttons: recent
 * conversations, contact lists, an organization tree and discussion groups. The recent, contact
 * and group lists are each filled by an AsyncTask that queries the SQLTransaction singleton in the
 * background and binds an adapter on the UI thread. Each task field is cancelled before it is
 * replaced, and again in onDestroy. Picks in the contact and organization lists are stored in the
 * database and reported back through two Handlers, which drive a shared bottom bar whose confirm
 * button opens a direct chat or creates a room. A broadcast receiver refreshes the recent list,
 * its unread badge and the group list, and several lifecycle callbacks toggle
 * MessageService.isSendNotify.
 */
package com.valberen.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.HrMainActivity;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.pad.service.MessageService;
import com.calvivik.view.adapter.ContactsListAdapter;
import com.calvivik.view.adapter.GroupAdapter;
import com.calvivik.view.adapter.MenuAdapter;
import com.calvivik.view.adapter.RecentAdapter;
import com.calvivik.view.adapter.WechatOrganizationAdapter;
import com.calvivik.view.bean.ChatGroupBean;
import com.calvivik.view.bean.RecentBean;
import com.calvivik.view.bean.WorkCenterMenuBean;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.BadgeView;
import com.calvivik.view.widget.DisPatchView;
import com.calvivik.view.widget.LetterSideBar;
import com.calvivik.view.widget.PopLayout;
import com.calvivik.view.widget.PopMenuForLeft;
import com.calvivik.view.widget.RightDelteListView;
import com.calvivik.view.widget.WexinViewGroup;
import com.calvivik.view.widget.WorkCenterPopWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class WeXinMainFragment extends ChatBaseFragment {

	/**
	 * Root view inflated in onCreateView; the local findViewById resolves every child view through
	 * it.
	 */
	private DisPatchView mainView;

	private TextView weChatTextView;
	private TextView contatctTextView;
	private TextView qunZuTitle;

	/** 最近联系人 */
	private RightDelteListView rencentListView;
	/** 组织架构 */
	private ListView organizationListView;
	/** 组织架构适配器 */
	private WechatOrganizationAdapter organizationAdapter;
	/** 人力资源 */
	private ListView contentListView;
	/** 讨论群组 */
	private ListView qunListView;
	/** 创建群组 */
	private final int CREATE_GROUP = 1000;
	/** 创建群组的线程 */
	private AsyncTask<Void, Void, ArrayList<Map<String, String>>> createQunAsyncTask;
	/** 加载群组的线程 */
	private AsyncTask<String, Void, Void> loadQunZu;
	/** 加载人员的线程 */
	private AsyncTask<Void, Void, Boolean> loadContact;
	/** 重新加载人员的线程 */
	private AsyncTask<Void, Void, Void> reLoadContact;
	/** 加载最近的线程 */
	private AsyncTask<Void, Void, Void> recentContact;

	/**
	 * Entries of the contact group pop menu, each a map with Name and ID; contactActivePosition
	 * indexes into this list.
	 */
	private ArrayList<Map<String, String>> contactGroupList;
	private BadgeView recentBadgeView;
	private PopMenuForLeft contactPopMenu;

	/** 获取最近联系人的数 */
	private ArrayList<RecentBean> recentDatList;
	/**
	 * Contact lists cached by group ID (recent, depart, subordinates, all or an HR group ID),
	 * written by background tasks and read back in onPostExecute under the same key.
	 */
	private Map<String, ArrayList<Map<String, String>>> allData;
	/**
	 * The list the contact page currently shows; the text filter and the letter sidebar both work
	 * on it.
	 */
	private ArrayList<Map<String, String>> contactDataList;

	private ContactsListAdapter hrAdapter;
	private RecentAdapter recentAdapter;

	/**
	 * Result of the latest group query, written in the background and handed to qunAdapter on the
	 * UI thread.
	 */
	private ArrayList<ChatGroupBean> qunArrayList;

	private WorkCenterPopWindow pop;
	private TextView selecTextView;
	private WexinViewGroup viewContent;
	private View head;
	/**
	 * The four tab buttons, taken in order from the children of radioLayout; the array index
	 * equals the page index held in mCurIndex.
	 */
	private RadioButton[] mButtons;
	/**
	 * Set back to false whenever the selection bar is hidden or the selected count drops to zero.
	 */
	public boolean isMultiChoice = false;
	private RadioButton contactRb;
	private LinearLayout radioLayout;

	private Animation scaleAnimation;

	/**
	 * ID of the person whose direct chat was last opened from the confirm button.
	 */
	public String detailId = "";
	/**
	 * Page shown in viewContent, 0 to 3, in the same order as mButtons.
	 */
	private int mCurIndex = 0;
	/**
	 * Bottom bar with the selected count, cancel and confirm; it is only looked up once the first
	 * contact load finishes.
	 */
	private View selectPop;
	private PopMenuForLeft qunZuPopMenu;
	private EditText filterEditText;
	private EditText recentEditText;
	/** 当前选中的联系人分组 */
	private int contactActivePosition = 0;
	/** 联系人选中的数 */
	private int contactSelectCount = 0;
	/** 当前选中的组 */
	private int roomActivePosition = 0;
	/** 组织架构中选中的数 */
	private int organSelectCount = 0;
	/** 字母点击定错位 */
	private LetterSideBar letterSideBar;

	/**
	 * Only inflates the root here; all wiring waits for onActivityCreated, when the activity field
	 * is usable.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mainView = (DisPatchView) inflater.inflate(R.layout.we_chat_main_layout, null);
		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		// The tag stored here is what equalsTag compares moduleid against.
		setTag(moduleid);
		initView();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calvivik.pad.WeXinMainActivity");
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// Registered on the application context, so onDestroy unregisters it on that same context.
		activity.getApplicationContext().registerReceiver(broadcastReceiver, filter);
		// Notifications are held back while this pane is shown; onHiddenChanged and the
		// close-system-dialogs broadcast turn them back on.
		MessageService.isSendNotify = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled member picker does nothing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Result of the member picker started from the create_qun menu item.
			case CREATE_GROUP:
				if (createQunAsyncTask != null) {
					createQunAsyncTask.cancel(true);
					createQunAsyncTask = null;
				}
				// A new task is built each time because an AsyncTask instance can execute only
				// once.
				createQunAsyncTask = createQunTask();
				createQunAsyncTask.execute();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Reads the people ticked in the picker from the database, clears those ticks, then opens the
	 * group-creation pane with the list; an empty or null result only shows a toast.
	 */
	private AsyncTask<Void, Void, ArrayList<Map<String, String>>> createQunTask() {
		return new AsyncTask<Void, Void, ArrayList<Map<String, String>>>() {
			@Override
			protected ArrayList<Map<String, String>> doInBackground(Void... params) {
				ArrayList<Map<String, String>> result = SQLTransaction.getInstance().selectedList();
				// Clearing after reading keeps these ticks out of the contact and organization
				// pages, which use the same database selection.
				SQLTransaction.getInstance().resetPeopleUnseletect();
				return result;
			};

			@Override
			protected void onPostExecute(ArrayList<Map<String, String>> result) {
				super.onPostExecute(result);
				if (result != null && result.size() > 0) {
					Bundle bundle = new Bundle();
					bundle.putInt("chatType", 11);
					bundle.putBoolean("qun", true);
					bundle.putSerializable("data", result);
					((WorkCenterPadActivity) getActivity()).addFragment("12", "", "", "", "12," + "CreateGroupFragment", R.id.right, true, bundle);
				} else {
					ActivityUtil.DisplayToast(activity, "未选择人员");
				}
			};
		};
	}

	/**
	 * 显示Pop菜单
	 */
	private void showPopMenu() {
		// The popup and its items are built once and reused; whether the broadcast item appears
		// depends on cast_authority as read at that first build.
		if (pop == null) {
			final List<WorkCenterMenuBean> menuDatas = new ArrayList<WorkCenterMenuBean>();
			menuDatas.add(new WorkCenterMenuBean(moduleid, scopeid, getString(R.string.create_discussion_group), R.drawable.work_center_weixin_qun, R.id.create_qun));
			if (EMobileApplication.mPref.getBoolean("cast_authority", false)) {
				menuDatas.add(new WorkCenterMenuBean(moduleid, scopeid, getString(R.string.broadcast), R.drawable.work_center_weixin_guangbo, R.id.sendBroastcast));
			}
			menuDatas.add(new WorkCenterMenuBean(moduleid, scopeid, getString(R.string.chat_record), R.drawable.work_center_weixin_chat_history, R.id.chat_history));
			menuDatas.add(new WorkCenterMenuBean(moduleid, scopeid, getString(R.string.clear_chart_record), R.drawable.work_center_weixin_clear_history, R.id.clear_history));
			// The notify item starts from the noticeAll preference, which defaults to true when
			// unset.
			menuDatas.add(new WorkCenterMenuBean(moduleid, scopeid, getString(R.string.message_notification), R.drawable.work_center_weixin_not_notify, EMobileApplication.mPref.getBoolean("noticeAll", true), true,
					R.drawable.work_center_weixin_notify, R.id.notify_set));
			View view = LayoutInflater.from(activity).inflate(R.layout.contion_pop, null);
			final PopLayout poplayout = (PopLayout) view.findViewById(R.id.poplayout);
			poplayout.setNorrowLeftPadding(getResources().getDimensionPixelSize(R.dimen.main_user_message));
			final MenuAdapter menuAdapter = new MenuAdapter(getActivity(), menuDatas);
			pop = new WorkCenterPopWindow(activity, menuAdapter, view, R.dimen.work_center_top_pop_width);
			pop.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Dismissed first, before any dialog, picker or pane is opened.
					pop.dismiss();
					WorkCenterMenuBean bean = menuDatas.get(position);
					switch (bean.getId()) {
					case R.id.create_qun:
						// Clears earlier ticks so the picker starts empty; its result comes back
						// through onActivityResult under CREATE_GROUP.
						SQLTransaction.getInstance().resetPeopleUnseletect();
						Intent intent = new Intent(getActivity(), HrMainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(intent, CREATE_GROUP);
						break;
					case R.id.sendBroastcast:
						Bundle bundle = new Bundle();
						bundle.putInt("chatType", 10);
						((WorkCenterPadActivity) getActivity()).addFragment("12", "", "", "", "12," + "SendBroadcastFragment", R.id.right, true, bundle);
						break;
					case R.id.chat_history:
						Bundle weChatgBundle = new Bundle();
						weChatgBundle.putInt("chatType", 6);
						((WorkCenterPadActivity) getActivity()).addFragment("12", "", "", "", "12," + "WeChatHisoryFragment", R.id.right, true, weChatgBundle);
						break;
					case R.id.clear_history:
						clearHistoryDialog();
						break;
					case R.id.notify_set:
						// Toggles the bean in place, switches its title to match, and saves the
						// new value under noticeAll so later builds and updateMenu start from it.
						bean.setChecked(!bean.isChecked());
						if (bean.isChecked()) {
							bean.setTitle(activity.getString(R.string.message_notification));
						} else {
							bean.setTitle(activity.getString(R.string.not_message_notification));
						}
						EMobileApplication.mPref.edit().putBoolean("noticeAll", bean.isChecked()).commit();
						menuAdapter.notifyDataSetChanged();
						break;
					default:
						break;
					}
				}
			});
		}
		// The popup is placed relative to head: its right edge lands mid_pane pixels from the
		// anchor's left edge, and it is lifted by the arrow height less the line size. Example:
		// mid_pane 300px and pop width 200px give xOff 100.
		int xOff = getResources().getDimensionPixelSize(R.dimen.mid_pane) - getResources().getDimensionPixelSize(R.dimen.work_center_top_pop_width);
		int yOff = getResources().getDimensionPixelSize(R.dimen.pop_norrow) - getResources().getDimensionPixelSize(R.dimen.pop_line_size);
		pop.showAsDropDown(head, xOff, -yOff);
	}

	/**
	 * 清空全部的历史记录Dialog
	 */
	private void clearHistoryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("确认清空全部历史记录吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button deletes: it clears all chat history in the database,
				// then refreshes the recent list through notifyRecent.
				SQLTransaction.getInstance().clearChatHistory();
				notifyRecent();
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

	@Override
	public boolean equalsTag(String moduleid, String scopeid) {
		// Matches on moduleid alone and ignores scopeid; a moduleid that ActivityUtil.isNull flags
		// never matches.
		if (!ActivityUtil.isNull(moduleid) && moduleid.equals(tag)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Looks inside mainView, so it works only after onCreateView has run.
	 */
	public View findViewById(int id) {
		return mainView.findViewById(id);
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		head = findViewById(R.id.we_chat_top);
		weChatTextView = (TextView) findViewById(R.id.wechat_title);
		contatctTextView = (TextView) findViewById(R.id.contact_title);
		qunZuTitle = (TextView) findViewById(R.id.qun_zu);
		findViewById(R.id.rightview).setOnClickListener(onClickListener);

		viewContent = (WexinViewGroup) findViewById(R.id.content);
		radioLayout = (LinearLayout) findViewById(R.id.wechat_group);
		// The tabs are the first four children of radioLayout in page order; all start unchecked,
		// then the first is checked to match mCurIndex 0.
		mButtons = new RadioButton[4];
		for (int i = 0; i < 4; i++) {
			mButtons[i] = (RadioButton) radioLayout.getChildAt(i);
			mButtons[i].setOnClickListener(onClickListener);
			mButtons[i].setChecked(false);
		}
		mButtons[0].setChecked(true);
		contactRb = (RadioButton) findViewById(R.id.bg_rb1);
		// Unread badge pinned to the recent tab button; hidden until a recent load finds an unread
		// total other than "0".
		recentBadgeView = new BadgeView(activity, contactRb);
		recentBadgeView.setIncludeFontPadding(false);
		recentBadgeView.setGravity(Gravity.CENTER);
		recentBadgeView.setTextSize(12f);
		recentBadgeView.setTextColor(Color.WHITE);
		recentBadgeView.hide();
		findViewById(R.id.comfirm).setOnClickListener(onClickListener);

		// Each loader finds its own list view first but relies on the title views found above.
		recentContact();
		contact();
		organization();
		qunZuUI();
	}

	private void qunZuUI() {
		qunListView = (ListView) findViewById(R.id.qun_listview);
		qunZuTitle.setOnClickListener(onClickListener);
		// A null type loads every group, matching the all item at index 0 of the type pop menu.
		loadQunzuData(null);
	}

	/**
	 * Loads groups of the given type (null for all, or group or room) in the background; a new
	 * call cancels a load still running.
	 */
	private void loadQunzuData(final String type) {
		if (loadQunZu != null) {
			loadQunZu.cancel(true);
			loadQunZu = null;
		}
		loadQunZu = new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... params) {
				qunArrayList = SQLTransaction.getInstance().queryGroupByType(params[0]);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Once the adapter exists, each load swaps in the new data and recounts the totals
				// shown in the type pop menu.
				if (qunAdapter != null) {
					qunAdapter.setDataList(qunArrayList);
					qunAdapter.notifyDataSetChanged();
					initQunZuCount(qunZuPopMenu);
				} else {
					// The first load that returns rows creates the adapter and, once only, the
					// type pop menu; until then a click on the group title shows nothing.
					if (qunArrayList != null && qunArrayList.size() > 0) {
						qunAdapter = new GroupAdapter(qunArrayList, WeXinMainFragment.this);
						qunListView.setAdapter(qunAdapter);

						if (qunZuPopMenu == null) {
							initQunZuPop();
						}
					}
				}
			};
		};
		loadQunZu.execute(type);
	}

	private GroupAdapter qunAdapter;

	private void recentContact() {
		rencentListView = (RightDelteListView) findViewById(R.id.recentListView);
		MessageService.isSendNotify = false;
		if (recentContact != null) {
			recentContact.cancel(true);
			recentContact = null;
		}
		recentContact = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				recentDatList = SQLTransaction.getInstance().queryRecentContacts(Constants.lowerUser());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				recentAdapter = new RecentAdapter(recentDatList, WeXinMainFragment.this, rencentListView.getRightViewWidth());
				rencentListView.setAdapter(recentAdapter);
				// The unread total is queried on the UI thread inside onPostExecute, unlike the
				// list above.
				String unreadSum = SQLTransaction.getInstance().queryUnreadSum(Constants.lowerUser());
				// The total comes back as a string; anything other than exactly "0", such as "5",
				// becomes the badge text.
				if (!"0".equals(unreadSum)) {
					recentBadgeView.setText(unreadSum);
					recentBadgeView.show();
				} else {
					recentBadgeView.hide();
				}

				rencentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (recentAdapter != null) {
							recentAdapter.onItemClick(position);
						}
					}
				});

				// The filter watcher is attached only after the first load, so typing before then
				// filters nothing.
				recentEditText = (EditText) findViewById(R.id.recent_filter_edittext);
				recentEditText.addTextChangedListener(recentTextWatcher);
			};
		};
		recentContact.execute();
	}

	private void organization() {
		organizationListView = (ListView) findViewById(R.id.organiztion_list);
		// The tree adapter reports tick changes through organizationHandler; check boxes are on,
		// and the two drawables mark expanded and collapsed nodes.
		organizationAdapter = new WechatOrganizationAdapter(this, organizationHandler);
		organizationAdapter.setCheckBox(true);
		organizationAdapter.setExpandedCollapsedIcon(R.drawable.sys_tree_tree_ex, R.drawable.sys_tree_tree_ec);
		organizationListView.setAdapter(organizationAdapter);
		organizationListView.setOnScrollListener(mScrollListener);
	}

	@Override
	public void updateMenu() {
		if (updateMenuListener != null) {
			// Built only while empty, so later calls resend the same beans with their current
			// checked state.
			if (menuDatas.isEmpty()) {
				menuDatas.add(new WorkCenterMenuBean(moduleid, scopeid, getString(R.string.create_discussion_group), R.drawable.work_center_weixin_qun, R.id.create_qun));
				if (EMobileApplication.mPref.getBoolean("cast_authority", false)) {
					menuDatas.add(new WorkCenterMenuBean(moduleid, scopeid, getString(R.string.broadcast), R.drawable.work_center_weixin_guangbo, R.id.sendBroastcast));
				}
				menuDatas.add(new WorkCenterMenuBean(moduleid, scopeid, getString(R.string.chat_record), R.drawable.work_center_weixin_chat_history, R.id.chat_history));
				menuDatas.add(new WorkCenterMenuBean(moduleid, scopeid, getString(R.string.clear_chart_record), R.drawable.work_center_weixin_clear_history, R.id.clear_history));

				menuDatas.add(new WorkCenterMenuBean(moduleid, scopeid, getString(R.string.message_notification), R.drawable.work_center_weixin_not_notify,
						EMobileApplication.mPref.getBoolean("noticeAll", true), R.drawable.work_center_weixin_notify, R.id.notify_set));
			}
			updateMenuListener.onUpdateMenu(menuDatas);
		}
	}

	private void contact() {
		weChatTextView.setText(title);
		contentListView = (ListView) findViewById(R.id.content_list);
		contatctTextView.setOnClickListener(onClickListener);
		// New containers for each call; the background step and onPostExecute both write into
		// them.
		allData = new HashMap<String, ArrayList<Map<String, String>>>();
		contactGroupList = new ArrayList<Map<String, String>>();

		if (loadContact != null) {
			loadContact.cancel(true);
			loadContact = null;
		}
		loadContact = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// Clears ticks left from an earlier session before any list is shown.
				SQLTransaction.getInstance().resetPeopleUnseletect();
				boolean b;
				ArrayList<Map<String, String>> recentList = SQLTransaction.getInstance().queryRecentContracts();
				// Picks the first list to show: recent contacts when any exist, otherwise the
				// user's own department; the returned boolean tells onPostExecute which key was
				// filled.
				if (recentList.size() > 0) {
					allData.put("recent", recentList);
					b = true;
				} else {
					ArrayList<Map<String, String>> myDepartList = SQLTransaction.getInstance().queryMyDepartContracts();
					allData.put("depart", myDepartList);
					b = false;
				}
				return b;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					contatctTextView.setText(R.string.recent);
					Map<String, String> recentMap = new HashMap<String, String>();
					recentMap.put("Name", getString(R.string.recent));
					recentMap.put("ID", "recent");
					// The recent entry is added only when recent data exists, so index 0 of
					// contactGroupList is always the list shown first, matching
					// contactActivePosition 0.
					contactGroupList.add(recentMap);
					contactDataList = allData.get("recent");
				} else {
					contatctTextView.setText(R.string.same_dept);
					contactDataList = allData.get("depart");
				}
				hrAdapter = new ContactsListAdapter(WeXinMainFragment.this, contactHandler, contactDataList, contactDataList);
				contentListView.setAdapter(hrAdapter);

				// The fixed entries follow in this order, then the HR groups from the database;
				// their ID values are the keys resetDataList branches on.
				Map<String, String> recentMap = new HashMap<String, String>();
				recentMap.put("Name", getString(R.string.same_dept));
				recentMap.put("ID", "depart");
				contactGroupList.add(recentMap);
				Map<String, String> subordinatesMap = new HashMap<String, String>();
				subordinatesMap.put("Name", getString(R.string.subordinate));
				subordinatesMap.put("ID", "subordinates");
				contactGroupList.add(subordinatesMap);
				Map<String, String> all = new HashMap<String, String>();
				all.put("Name", getString(R.string.all_person));
				all.put("ID", "all");
				contactGroupList.add(all);
				contactGroupList.addAll(SQLTransaction.getInstance().queryHrmGroup());
				contactPopMenu = new PopMenuForLeft(activity, contatctTextView, contactGroupList);
				contactPopMenu.setOnItemClickListener(new PopMenuForLeft.OnItemClickListener() {
					@Override
					public void onItemClick(int index) {
						contatctTextView.setText(contactGroupList.get(index).get("Name"));
						// Picking the active entry again only rewrites the title; nothing reloads.
						if (contactActivePosition != index) {
							contactActivePosition = index;
							resetDataList();
						}
					}
				});

				// The sidebar and selection bar are found only here, after the first contact load
				// completes.
				letterSideBar = (LetterSideBar) findViewById(R.id.letter_sidebar);
				letterSideBar.setOnTouchingLetterChangedListener(new LetterListViewListener());
				selectPop = findViewById(R.id.select_pop_layout);
				super.onPostExecute(result);
			}

		};
		loadContact.execute();
		selecTextView = (TextView) findViewById(R.id.textview_num);
		scaleAnimation = AnimationUtils.loadAnimation(activity, R.anim.scale);
		findViewById(R.id.cancel).setOnClickListener(onClickListener);
		filterEditText = (EditText) findViewById(R.id.filter_edittext);
		// The contact filter watcher works on contactDataList, which stays null until the load
		// above finishes.
		filterEditText.addTextChangedListener(contactWatcher);

	}

	/**
	 * 重置选择的数据
	 */
	private void resetDataList() {
		// The map is captured before the task runs, so a later change of contactActivePosition
		// cannot change which list this task fills.
		final Map<String, String> map = contactGroupList.get(contactActivePosition);
		if (reLoadContact != null) {
			reLoadContact.cancel(true);
			reLoadContact = null;
		}
		reLoadContact = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Each branch stores its list under the entry's own ID, the same key onPostExecute
				// reads back; any HR group ID falls through to the last branch.
				if ("recent".equals(map.get("ID"))) {
					ArrayList<Map<String, String>> recentList = SQLTransaction.getInstance().queryRecentContracts();
					allData.put("recent", recentList);
				} else if ("depart".equals(map.get("ID"))) {
					ArrayList<Map<String, String>> myDepartList = SQLTransaction.getInstance().queryMyDepartContracts();
					allData.put("depart", myDepartList);
				} else if ("subordinates".equals(map.get("ID"))) {
					ArrayList<Map<String, String>> subordinatesList = SQLTransaction.getInstance().querySubordinates();
					allData.put("subordinates", subordinatesList);
				} else if ("all".equals(map.get("ID"))) {
					ArrayList<Map<String, String>> allPeople = SQLTransaction.getInstance().queryHRAllPeopel(null);
					allData.put("all", allPeople);
				} else {
					ArrayList<Map<String, String>> commonList = SQLTransaction.getInstance().queryHrmResourceByGroup(map.get("ID"));
					allData.put(map.get("ID"), commonList);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				contactDataList = allData.get(map.get("ID"));
				hrAdapter = new ContactsListAdapter(WeXinMainFragment.this, contactHandler, contactDataList, contactDataList);
				contentListView.setAdapter(hrAdapter);
			};
		};
		reLoadContact.execute();
		// Runs at once on the adapter still attached, before the new list arrives.
		contentListView.setSelection(0);
	}

	/**
	 * 把每个字符的编码拼接成数字，如 a，b，c -> 97 98 99
	 */
	public int character2ASCII(String str) {
		// Called here only with one-character strings, so the result is that character's code; for
		// example "b" gives 98.
		char[] chars = str.toCharArray();
		StringBuilder sb = new StringBuilder();
		for (char c : chars) {
			sb.append((int) c);
		}
		String result = sb.toString();
		return Integer.parseInt(result);
	}

	private void hideSelectPop() {
		// Drops ticks in both lists before hiding; the database selection is reset only if the bar
		// was visible.
		if (contactSelectCount > 0) {
			hrAdapter.setAllUnselect();
			contactSelectCount = 0;
		}
		if (organSelectCount > 0) {
			organizationAdapter.setAllUnselect();
			organSelectCount = 0;
		}
		if (selectPop != null && selectPop.getVisibility() == View.VISIBLE) {
			isMultiChoice = false;
			SQLTransaction.getInstance().resetPeopleUnseletect();
			selectPop.setVisibility(View.GONE);
		}
	}

	private void bottomButtons() {
		// Scrolls to the page first, then checks only the button whose index equals mCurIndex.
		viewContent.snapToScreen(mCurIndex);
		for (int i = 0; i < mButtons.length; i++) {
			mButtons[i].setChecked(i == mCurIndex);
		}
	}

	private void getSelectedPeople() {
		// Zero picks do nothing; one pick opens a direct chat; two or more create a room through
		// ActivityUtil.createRoom.
		final ArrayList<Map<String, String>> selectArrayList = SQLTransaction.getInstance().selectedLoginIDList(false);
		if (selectArrayList.size() == 1) {
			// Both rejections keep the ticks and the bar, so the user can change the pick.
			if (StringUtils.isBlank(selectArrayList.get(0).get("loginid"))) {
				Toast.makeText(activity, "没有登录帐号，无法进入聊天", Toast.LENGTH_SHORT).show();
			} else if (Constants.contactItem.id.equals(selectArrayList.get(0).get("ID"))) {
				Toast.makeText(activity, "自己无法和自己聊天", Toast.LENGTH_SHORT).show();
			} else {
				SQLTransaction.getInstance().resetPeopleUnseletect();
				// The person's ID is kept in detailId and forms the pane tag "12,<ID>" for the
				// direct chat.
				detailId = selectArrayList.get(0).get("ID");
				Bundle bundle = new Bundle();
				bundle.putInt("chatType", 0);
				bundle.putString("loginid", selectArrayList.get(0).get("loginid"));
				((WorkCenterPadActivity) getActivity()).addFragment("12", "", "", "", "12," + detailId, R.id.right, true, bundle);
				hrAdapter.setAllUnselect();
				organizationAdapter.setAllUnselect();
				selectPop.setVisibility(View.GONE);
				radioLayout.setVisibility(View.VISIBLE);
			}
		} else if (selectArrayList.size() > 1) {
			if (createRoom != null) {
				createRoom.cancel(true);
				createRoom = null;
			}

			createRoom = new AsyncTask<Void, Void, ChatGroupBean>() {
				private ProgressDialog mPD;

				@Override
				protected void onPreExecute() {
					// Cancelable, indeterminate progress dialog shown while the room is created in
					// the background.
					mPD = ProgressDialog.show(activity, null, "网络连接中...", true, true);
					super.onPreExecute();
				}

				@Override
				protected ChatGroupBean doInBackground(Void... params) {
					return ActivityUtil.createRoom(selectArrayList, "room", null);
				}

				@Override
				protected void onPostExecute(ChatGroupBean result) {
					// On success the right pane is replaced by the room view with push animations;
					// either way the dialog closes, both lists drop their ticks and the tab bar
					// returns.
					if (result != null) {
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
						WeChatGroupFragment fragment = new WeChatGroupFragment();
						Bundle bundle = new Bundle();
						bundle.putSerializable("room", result);
						fragment.setArguments(bundle);
						ft.replace(R.id.right, fragment);
						ft.commit();
					} else {
						Toast.makeText(activity, "请求失败！", Toast.LENGTH_SHORT).show();
					}
					mPD.dismiss();
					hrAdapter.setAllUnselect();
					organizationAdapter.setAllUnselect();
					selectPop.setVisibility(View.GONE);
					radioLayout.setVisibility(View.VISIBLE);
					super.onPostExecute(result);
				}
			};
			createRoom.execute();
		}

	}

	/**
	 * Room-creation task from the confirm button; a new confirm cancels one still running.
	 */
	private AsyncTask<Void, Void, ChatGroupBean> createRoom;

	/**
	 * The chat input callbacks from the base class have no use on this list pane and do nothing.
	 */
	@Override
	public void onListItemSelected(String value, int number) {
	}

	@Override
	public void send(String contentString) {
	}

	@Override
	public void sendPosition(String positison, String latLon) {
	}

	@Override
	public void sendImage(String imagePath) {
	}

	@Override
	public void sendVoice(String imagePath) {
	}

	@Override
	public View getMainView() {
		return null;
	}

	@Override
	public boolean hasFirstDataLoaded() {
		// Reports loaded at once, since every list starts its own load from onActivityCreated.
		return true;
	}

	@Override
	public void firstNotLoadedDestroy() {
	}

	// 父类
	@Override
	public View leftMenuId() {
		// The base class gets the left menu view from this pane's layout.
		return findViewById(R.id.leftview);
	}

	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The adapter is marked busy only while flinging, and notified on every state change
			// so rows rebind with the new flag.
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				organizationAdapter.setFlagBusy(false);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				organizationAdapter.setFlagBusy(false);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				organizationAdapter.setFlagBusy(true);
				break;
			}
			organizationAdapter.notifyDataSetChanged();

		}

	};
	/**
	 * 组织机构选择处理
	 */
	private Handler organizationHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// A what of 1000 re-reads the selected count from the database and updates the bar;
			// 1001 only makes the bar visible.
			switch (msg.what) {
			case 1000:
				// The count comes from the shared database selection, not from this adapter alone.
				organSelectCount = SQLTransaction.getInstance().getSelectedCount();
				// At zero the bar hides and multi-choice ends; the count text and the scale
				// animation still run.
				if (organSelectCount == 0) {
					selectPop.setVisibility(View.GONE);
					isMultiChoice = false;
				}
				selecTextView.setText(organSelectCount + "");
				selecTextView.startAnimation(scaleAnimation);
				break;
			case 1001:
				if (selectPop.getVisibility() != View.VISIBLE) {
					selectPop.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 联系人选择处理
	 */
	private android.os.Handler contactHandler = new android.os.Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Same protocol as organizationHandler, but it stores into contactSelectCount, which
			// the tab clicks use to decide what to clear.
			switch (msg.what) {
			case 1000:
				contactSelectCount = SQLTransaction.getInstance().getSelectedCount();
				if (contactSelectCount == 0) {
					selectPop.setVisibility(View.GONE);
					isMultiChoice = false;
				}
				selecTextView.setText(contactSelectCount + "");
				selecTextView.startAnimation(scaleAnimation);
				break;
			case 1001:
				if (selectPop.getVisibility() != View.VISIBLE) {
					selectPop.setVisibility(View.VISIBLE);
				}

				break;
			default:
				break;
			}
		};
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rightview:
				showPopMenu();
				break;
			case R.id.cancel:
				hideSelectPop();
				break;
			case R.id.comfirm:
				getSelectedPeople();
				break;
			case R.id.contact_title:
				if (contactPopMenu != null) {
					contactPopMenu.showAsDropDown(v);
				}
				break;
			case R.id.qun_zu:
				if (qunZuPopMenu != null) {
					qunZuPopMenu.showAsDropDown(v);
				}
				break;
			case R.id.bg_rb1:
				mCurIndex = 0;
				bottomButtons();
				weChatTextView.setVisibility(View.VISIBLE);
				contatctTextView.setVisibility(View.GONE);
				qunZuTitle.setVisibility(View.GONE);
				// The recent and group pages clear ticks in both lists.
				hideSelectPop();
				break;
			case R.id.bg_rb2:
				mCurIndex = 1;
				bottomButtons();
				weChatTextView.setVisibility(View.GONE);
				contatctTextView.setVisibility(View.VISIBLE);
				qunZuTitle.setVisibility(View.GONE);
				// Leaving for the contact page drops organization ticks but keeps contact ticks.
				if (organSelectCount > 0) {
					organizationAdapter.setAllUnselect();
					organSelectCount = 0;
					if (selectPop != null && selectPop.getVisibility() == View.VISIBLE) {
						isMultiChoice = false;
						SQLTransaction.getInstance().resetPeopleUnseletect();
						selectPop.setVisibility(View.GONE);
					}
				}
				break;
			case R.id.bg_rb3:
				mCurIndex = 2;
				bottomButtons();
				weChatTextView.setVisibility(View.VISIBLE);
				contatctTextView.setVisibility(View.GONE);
				qunZuTitle.setVisibility(View.GONE);
				// Leaving for the organization page drops contact ticks but keeps organization
				// ticks.
				if (contactSelectCount > 0) {
					hrAdapter.setAllUnselect();
					contactSelectCount = 0;
					if (selectPop != null && selectPop.getVisibility() == View.VISIBLE) {
						isMultiChoice = false;
						SQLTransaction.getInstance().resetPeopleUnseletect();
						selectPop.setVisibility(View.GONE);
					}
				}
				break;
			case R.id.bg_rb4:
				mCurIndex = 3;
				bottomButtons();
				qunZuTitle.setVisibility(View.VISIBLE);
				weChatTextView.setVisibility(View.GONE);
				contatctTextView.setVisibility(View.GONE);
				hideSelectPop();
				break;
			default:
				break;
			}
		}
	};
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Closing system dialogs turns notifications back on and skips the refresh.
			if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				MessageService.isSendNotify = true;
				return;
			} else if (intent.getAction().equals("com.calvivik.pad.WeXinMainActivity")) {
				int packType = intent.getIntExtra("packType", -1);
				// packType 3 only refreshes the recent list; 4 also reloads groups; any other
				// value returns without refreshing.
				switch (packType) {
				case 3:
					break;
				case 4:
					String typeString = null;
					// Maps the group pop index back to its type: 0 gives null for all, 1 group, 2
					// room, the same order as in initQunZuPop.
					switch (roomActivePosition) {
					case 1:
						typeString = "group";
						break;

					case 2:
						typeString = "room";
						break;
					default:
						break;
					}
					loadQunzuData(typeString);
					break;
				default:
					return;
				}
				// These queries run on the main thread inside onReceive; the list and badge update
				// only when the recent adapter already exists.
				recentDatList = SQLTransaction.getInstance().queryRecentContacts(Constants.lowerUser());
				if (recentDatList != null && recentAdapter != null) {
					recentAdapter.setDataList(recentDatList);
					recentAdapter.notifyDataSetChanged();
					String unreadSum = SQLTransaction.getInstance().queryUnreadSum(Constants.lowerUser());
					if (!"0".equals(unreadSum)) {
						recentBadgeView.setText(unreadSum);
						recentBadgeView.show();
					} else {
						recentBadgeView.hide();
					}
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver isn't
			// registered, so the call is wrapped.
			activity.getApplicationContext().unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Each task is cancelled so its onPostExecute will not run against destroyed views.
		if (createQunAsyncTask != null) {
			createQunAsyncTask.cancel(true);
			createQunAsyncTask = null;
		}
		if (loadQunZu != null) {
			loadQunZu.cancel(true);
			loadQunZu = null;
		}
		if (recentContact != null) {
			recentContact.cancel(true);
			recentContact = null;
		}

		if (loadContact != null) {
			loadContact.cancel(true);
			loadContact = null;
		}
		if (loadContact != null) {
			loadContact.cancel(true);
			loadContact = null;
		}
		if (reLoadContact != null) {
			reLoadContact.cancel(true);
			reLoadContact = null;
		}
		if (createRoom != null) {
			createRoom.cancel(true);
			createRoom = null;
		}
		if (initQunZu != null) {
			initQunZu.cancel(true);
			initQunZu = null;
		}
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Notifications are on exactly while this pane is hidden.
		MessageService.isSendNotify = hidden;
	}

	private final TextWatcher contactWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Blank or whitespace-only text restores the whole list; otherwise the matches are
			// shown, and the full list is passed as the adapter's second argument.
			if (s.toString().trim().length() > 0) {
				hrAdapter = new ContactsListAdapter(WeXinMainFragment.this, contactHandler, filterByKeyContact(s.toString()), contactDataList);
			} else
				hrAdapter = new ContactsListAdapter(WeXinMainFragment.this, contactHandler, contactDataList, contactDataList);
			contentListView.setAdapter(hrAdapter);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private final TextWatcher recentTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Same as the contact filter, over recentDatList with filterByKey.
			if (s.toString().trim().length() > 0) {
				recentAdapter = new RecentAdapter(filterByKey(s.toString()), WeXinMainFragment.this, rencentListView.getRightViewWidth());
			} else
				recentAdapter = new RecentAdapter(recentDatList, WeXinMainFragment.this, rencentListView.getRightViewWidth());
			rencentListView.setAdapter(recentAdapter);

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private ArrayList<Map<String, String>> filterByKeyContact(String key) {
		ArrayList<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
		// Null or empty data gives an empty result, never null.
		if (contactDataList != null && contactDataList.size() > 0) {
			for (Map<String, String> iterable_element : contactDataList) {
				// Entries without a PYName are never matched, even when Name would match. Example:
				// key "Zh" matches PYName "zhangsan" ignoring case, while Name must start with the
				// key exactly.
				if (!StringUtils.isBlank(iterable_element.get("PYName"))) {
					if (iterable_element.get("PYName").toLowerCase().startsWith(key.toLowerCase()) || iterable_element.get("Name").startsWith(key)) {
						resultList.add(iterable_element);
					}
				}
			}
		}
		return resultList;
	}

	private ArrayList<RecentBean> filterByKey(String key) {
		ArrayList<RecentBean> resultList = new ArrayList<RecentBean>();
		if (recentDatList != null && recentDatList.size() > 0) {
			for (RecentBean iterable_element : recentDatList) {
				// Person rows, contact_type 0, match when Name or PYName contains the key,
				// ignoring case.
				if (iterable_element.getItems().get("contact_type").equals("0")) {
					if (StringUtils.contains(iterable_element.getItems().get("Name").toLowerCase(), key.toLowerCase())
							|| StringUtils.contains((iterable_element.getItems().get("PYName")).toLowerCase(), key.toLowerCase())) {
						resultList.add(iterable_element);
					}
				}
				if (iterable_element.getItems().get("contact_type").equals("1")) {
					// Group rows, contact_type 1, match case-sensitively: group_name containing
					// the key, or subject starting with it, since startsWithAny is given a single
					// prefix.
					if (StringUtils.contains(iterable_element.getItems().get("group_name"), key) || StringUtils.startsWithAny(iterable_element.getItems().get("subject"), key)) {
						resultList.add(iterable_element);
					}
				}
				if (iterable_element.getItems().get("contact_type").equals("2")) {
					// Broadcast rows, contact_type 2, match on the localized broadcast label
					// rather than row data, so either every broadcast row matches or none does.
					if (StringUtils.contains(getString(R.string.broadcast), key)) {
						resultList.add(iterable_element);
					}
				}
			}
		}
		return resultList;
	}

	private void initQunZuPop() {
		final ArrayList<Map<String, String>> itemList = new ArrayList<Map<String, String>>();
		Map<String, String> mapAll = new HashMap<String, String>();
		mapAll.put("Name", "全部");
		// A null type means all groups; loadQunzuData passes it to the query unchanged.
		mapAll.put("type", null);
		itemList.add(mapAll);

		Map<String, String> mapQun = new HashMap<String, String>();
		mapQun.put("Name", "讨论群");
		mapQun.put("type", "group");
		itemList.add(mapQun);

		Map<String, String> mapZu = new HashMap<String, String>();
		mapZu.put("Name", "讨论组");
		mapZu.put("type", "room");
		itemList.add(mapZu);
		qunZuPopMenu = new PopMenuForLeft(activity, qunZuTitle, itemList);
		initQunZuCount(qunZuPopMenu);
		qunZuPopMenu.setOnItemClickListener(new PopMenuForLeft.OnItemClickListener() {
			@Override
			public void onItemClick(int index) {
				// The chosen index is kept in roomActivePosition, which the broadcast receiver
				// maps back to a type; picking the current item again does nothing.
				if (roomActivePosition != index) {
					roomActivePosition = index;
					qunZuTitle.setText(itemList.get(index).get("Name"));
					loadQunzuData(itemList.get(index).get("type"));
				}
			}
		});
	}

	/**
	 * Count task for the group type pop menu; a new count cancels one still running.
	 */
	private AsyncTask<String, Void, Integer[]> initQunZu;

	private void initQunZuCount(final PopMenuForLeft popMenu) {
		if (initQunZu != null) {
			initQunZu.cancel(true);
			initQunZu = null;
		}

		initQunZu = new AsyncTask<String, Void, Integer[]>() {
			@Override
			protected Integer[] doInBackground(String... params) {
				// Params are group then room, filling slots 0 and 1, and slot 2 is their sum; text
				// that NumberUtils cannot parse counts as 0. Example: "3" and "2" give 3, 2 and 5.
				Integer[] result = new Integer[3];
				for (int i = 0; i < params.length; i++) {
					result[i] = NumberUtils.toInt(SQLTransaction.getInstance().queryQunZuCount(params[i]), 0);
				}
				result[2] = result[0] + result[1];
				return result;
			}

			protected void onPostExecute(Integer[] result) {
				ArrayList<Map<String, String>> itemList = popMenu.getItemList();
				for (Map<String, String> map : itemList) {
					// Items typed group or room get their own count; every other item, here the
					// all item with a null type, gets the total.
					if ("group".equals(map.get("type"))) {
						map.put("count", result[0].toString());
					} else if ("room".equals(map.get("type"))) {
						map.put("count", result[1].toString());
					} else {
						map.put("count", result[2].toString());
					}
				}
				popMenu.adapterDataChanged();
				super.onPostExecute(result);
			}
		};
		initQunZu.execute("group", "room");
	}

	private class LetterListViewListener implements LetterSideBar.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(String letter) {
			// 计算要显示字段的位置
			int num = 0;
			// Counts entries whose pinyin starts with a lower character code than the touched
			// letter in lowercase, then scrolls to that count; entries with an empty PYName are
			// skipped.
			for (int i = 0; i < contactDataList.size(); i++) {
				String temString = contactDataList.get(i).get("PYName");
				if (temString == null || temString.length() == 0) {
					continue;
				} else {
					// 大写字母加 32 得到对应小写字母的编码
					if ("A".equals(letter)) {
						// For A, num stays 0 for every entry, so the list jumps to the top.
						num = 0;
						continue;
					} else {
						// For C the bound is 67 + 32 = 99, so entries starting with a (97) or b
						// (98) are counted; with four a-entries and three b-entries the list jumps
						// to position 7.
						if (character2ASCII(temString.substring(0, 1)) < character2ASCII(letter) + ('a' - 'A')) {
							num++;
						} else {
							continue;
						}
					}
				}
			}
			// 控制listView选中的位置
			contentListView.setSelectionFromTop(num, 0);
		}

	}

}
