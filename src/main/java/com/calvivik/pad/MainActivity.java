/*
 * Builds the tabbed main screen and routes every left-menu, new-button and update action. onCreate
 * optionally schedules periodic WebView cache clearing, fills header views held by FrameActivity,
 * and creates NavAdapter, which chooses grouped or flat mode and fills leftnavItems. It then adds
 * one tab per nav item keyed by module plus scope, opens the first menu entry and preloads hidden
 * WebViews. Menu clicks flow through NavItemOnItemClickListener into createLeftPop or leftClick
 * and end in a tab switch, CalActivity or WebViewActivity. The static fields mainActivity, mHost,
 * qList, leftnavItems2 and navAdapter are shared state. Updates run CheckVersionTask, handler,
 * showUpdataDialog, downLoadApk, hasSameSignature and installApk in that order.
 */
package com.calvivik.pad;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.adapter.LeftPopGridAdapter;
import com.calvivik.pad.adapter.NewActionPopGridAdapter;
import com.calvivik.pad.widget.NailPopAction;
import com.calvivik.view.CalActivity;
import com.calvivik.view.WebViewActivity;
import com.calvivik.view.widget.RemoteImageView;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.bean.ModuleGroup;
import com.calvivik.view.bean.QuickNews;
import com.calvivik.view.upgrade.DownLoadManager;
import com.calvivik.view.upgrade.UpdataInfo;
import com.calvivik.view.upgrade.UpdataInfoParser;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends TabActivity {
	private static final String TAG = "MainActivity";

	/**
	 * Quick-create entries shown by the new button. The list is static, so it is shared by every
	 * instance. When it is null or empty and hasDefaultNew is set, createNewActions fills it with
	 * default entries on the first click.
	 */
	public static List<QuickNews> qList;
	/**
	 * Set in onCreate to the newest instance. Popups, intents and the cache handler use it as
	 * their context.
	 */
	public static MainActivity mainActivity = null;
	/**
	 * Tab host whose tags are module id plus scope id, plus the single SETTING_MODULE tab. Every
	 * setCurrentTabByTag call in this class must build its tag the same way.
	 */
	public static TabHost mHost;

	/**
	 * Static, so leftClick can call notifyDataSetChanged on it after the entry is selected.
	 */
	public static NavAdapter navAdapter;
	/**
	 * Index of the flat-mode entry most recently opened through leftClick.
	 */
	private int currentIndex = 0;

	/**
	 * Groups returned by getDisplayModule. A non-empty list puts the left menu into grouped mode.
	 */
	public static List<ModuleGroup> leftnavItems2; // 分组的数据源
	/**
	 * Flat-mode entries. These are copies of nav items whose labels may be replaced by merged
	 * labels such as work_flow or news. They stay empty in grouped mode.
	 */
	private List<MenuItem> leftnavItems = new ArrayList<MenuItem>(); // 左面板数据源
	/**
	 * Written only by the NavAdapter constructor, so it reads false until that constructor has
	 * run.
	 */
	private boolean isGroup;

	/** 是否默认新建标志 */
	private boolean hasDefaultNew;

	/** 是否创建新建流程 */
	private boolean isFlowCreated;

	/**
	 * Like isFlowCreated, this stops the default module-11 entry from being added to qList a
	 * second time.
	 */
	private boolean isWeiboCreted;

	/**
	 * Same guard as above, for the default module-12 entry.
	 */
	private boolean isWeiXinCreated;

	/**
	 * Used by NavAdapter.getView to inflate menu rows.
	 */
	LayoutInflater mInflater;

	/**
	 * Created only when the preload config is "1". finish cancels it, together with timerTask.
	 */
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Message code that links the timer task to cleanCacheHandler. Only its equality on both sides
	 * matters.
	 */
	private int CLEAN_CACHE_MSG = 147;
	/**
	 * Off-screen WebView used only to clear the shared WebView cache. It is never added to a
	 * layout.
	 */
	private WebView cleanWebView;

	/**
	 * Turns the new button 135 degrees when the quick-create popup opens. mReverseRotateAnimation
	 * turns it back when the popup is dismissed.
	 */
	private RotateAnimation mRotateAnimation;
	private RotateAnimation mReverseRotateAnimation;

	/**
	 * The Handler is created while the activity is constructed, so it runs on the main thread. The
	 * timer thread only posts a message here, and the WebView calls happen on the UI thread as
	 * WebView requires.
	 */
	private Handler cleanCacheHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == CLEAN_CACHE_MSG && cleanWebView != null) {
				// Loads an empty page first, so the cache and history are cleared while no real
				// page is showing. clearCache(true) also removes files on disk.
				cleanWebView.loadDataWithBaseURL(null, "", "text/html",
						"utf-8", null);
				cleanWebView.clearCache(true);
				cleanWebView.clearHistory();
				// Uses the current time as the cutoff, so every cache file last modified before
				// this moment is a candidate for deletion.
				clearCacheFolder(mainActivity.getCacheDir(),
						System.currentTimeMillis());
				// Sends a broadcast with this action after each cleanup, so other components can
				// react to it.
				Intent it = new Intent("com.calvivik.pad.CacheReceiver");
				sendBroadcast(it);
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		AppClose.getInstance().Add(this);
		super.onCreate(savedInstanceState);
		// Assigned before any other step, because the handler, the popups and the intent builders
		// below read the static field.
		mainActivity = this;
		setContentView(R.layout.main);

		// 缓存
		if ("1".equals(Constants.config.preload)) { // 需要清除缓存
			cleanWebView = new WebView(this);
			timer = new Timer();
			timerTask = new TimerTask() { // 按配置的间隔(秒)定时清除缓存

				@Override
				public void run() {
					Message msg = new Message();
					msg.what = CLEAN_CACHE_MSG;
					MainActivity.this.cleanCacheHandler.sendMessage(msg);
				}
			};

			// cachetime is read as seconds. For example, "30" gives a first run after 30000 ms and
			// a repeat every 30000 ms. A non-numeric value throws from onCreate.
			int dureTiem = Integer.parseInt(Constants.config.cachetime);
			timer.schedule(timerTask, dureTiem * 1000, dureTiem * 1000);
		}

		mInflater = LayoutInflater.from(this);

		FrameActivity.setting.setVisibility(View.VISIBLE);
		FrameActivity.changeBg.setVisibility(View.VISIBLE);
		FrameActivity.newBtn.setVisibility(View.VISIBLE);
		FrameActivity.navmenu.setVisibility(View.VISIBLE);
		

		// String.replace swaps every occurrence of "client" in the server address. For example,
		// ".../client.do" becomes ".../downloadpic.do?url=" followed by the head picture path.
		String persionUrl = Constants.serverAdd.replace("client", "downloadpic")+ "?url=" + Constants.headpic;
		FrameActivity.persionIcon.setVisibility(View.VISIBLE);
		FrameActivity.persionIcon.setDefaultImage(R.drawable.nohead);
		FrameActivity.persionIcon.setImageUrl(persionUrl);

		String welcomeTitle = "";
		// Only an exact empty string selects the default welcome resource. Any other value,
		// including null, is used as it is.
		if("".equals(Constants.config.welcom)) {
			welcomeTitle = getResources().getString(R.string.default_welcome_words);
		} else {
			welcomeTitle = Constants.config.welcom;
		}
		// A null last name is shown as an empty string instead.
		String userTitle = Constants.contactItem.lastname;
		if(userTitle == null) {
			userTitle = "";
		}
		FrameActivity.username.setVisibility(View.VISIBLE);
		FrameActivity.jobtitle.setVisibility(View.VISIBLE);
		
		FrameActivity.username.setText(userTitle);
		FrameActivity.jobtitle.setText(welcomeTitle);
		mHost = getTabHost();

		// When there are no nav items, onCreate skips all tab and menu setup and falls through to
		// start FrameActivity.
		if (null != FrameActivity.navItems) {
			navAdapter = new NavAdapter();
			FrameActivity.navmenu.setAdapter(navAdapter);
			FrameActivity.navmenu
					.setOnItemClickListener(new NavItemOnItemClickListener());
			// Marks the first menu row as checked before any click has happened.
			FrameActivity.navmenu.setItemChecked(0, true);

			// 加入tabhost的菜单项选项卡
			for (MenuItem mi : FrameActivity.navItems) {
				// Each tab intent carries moduleid, scopeid and lable for the activity hosted in
				// that tab.
				Intent tabIntent;
				String moduleid = mi.module;
				String scopeid = mi.scope;
				String group = mi.group;
				String module = moduleid;
				
				Log.d(TAG, mi.toString());

				tabIntent = new Intent();
				tabIntent.putExtra("moduleid", moduleid);
				tabIntent.putExtra("scopeid", scopeid);
				tabIntent.putExtra("lable", mi.lable);

				Intent intent = tabIntent;
				// The tab tag is module id plus scope id. For example, module "1" with scope "5"
				// gives tag "15", which the click handlers later pass to setCurrentTabByTag. A
				// module matching no branch gets no tab.
				if (module.equals("1") || module.equals("7")
						|| module.equals("8") || module.equals("9")
						|| module.equals("10")) {
					intent.setClass(this, MainWorkflow.class);
					mHost.addTab(mHost
							.newTabSpec(moduleid + scopeid)
							.setIndicator(moduleid + scopeid)
							.setContent(intent));
				} else if (module.equals(Constants.ADDRESSBOOK_MODULE)) {
					intent.setClass(this, MainContacts.class);
					mHost.addTab(mHost
							.newTabSpec(moduleid + scopeid)
							.setIndicator(moduleid + scopeid)
							.setContent(intent));
				} else if (module.equals("2") || module.equals("3")) {
					intent.setClass(this, MainNews.class);
					mHost.addTab(mHost
							.newTabSpec(moduleid + scopeid)
							.setIndicator(moduleid + scopeid)
							.setContent(intent));
				} else if (module.equals("-1") || moduleid.equals("12")) {
					// For module 12, the scope is stored in shared preferences before its MainList
					// tab is added.
					if (moduleid.equals("12")) {
						EMobileApplication.mPref.edit()
								.putString("scopeid", scopeid).commit();
					}

					intent.setClass(this, MainList.class);
					mHost.addTab(mHost
							.newTabSpec(module + scopeid)
							.setIndicator(module + scopeid)
							.setContent(intent));
				}
			}

			// Added after all module tabs. The setting button below switches to it by this tag and
			// opens the left panel.
			mHost.addTab(mHost
					.newTabSpec(Constants.SETTING_MODULE)
					.setIndicator(Constants.SETTING_MODULE)
					.setContent(new Intent(this, SettingActivity.class)));

			FrameActivity.setting.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mHost.setCurrentTabByTag(Constants.SETTING_MODULE);
					FrameActivity.leftAreaPanel.setOpen(true, false);
				}
			});
			
			FrameActivity.changeBg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FrameActivity.frameActivity.showBgPop();					
				}
			});

			// Rotates about the view's centre (0.5, 0.5 relative to self). setFillAfter keeps the
			// button at its end angle after the 500 ms run.
			mRotateAnimation = new RotateAnimation(0, 135,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			mRotateAnimation.setFillAfter(true);
			mRotateAnimation.setDuration(500);

			mReverseRotateAnimation = new RotateAnimation(135, 0,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			mReverseRotateAnimation.setFillAfter(true);
			mReverseRotateAnimation.setDuration(500);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			// A showCreate of 0 hides the new button and attaches no click listener.
			if (Constants.config.showCreate == 0) {
				FrameActivity.newBtn.setVisibility(View.INVISIBLE);
			} else {
				FrameActivity.newBtn.setVisibility(View.VISIBLE);
				FrameActivity.newBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						createNewActions(v);
					}
				});

				// hasDefaultNew becomes true only when qList is still null or empty at this point.
				// That is what allows createNewActions to fill in default entries.
				if (null != qList && qList.size() != 0)
					FrameActivity.newBtn.setVisibility(View.VISIBLE);
				else {
					hasDefaultNew = true;
				}
			}
			// Opens the first nav item that belongs to the first group. The return then leaves
			// onCreate, so PreWebView is not reached on this path.
			if (isGroup) {
				if (!leftnavItems2.isEmpty()) {
					String groupId = leftnavItems2.get(0).id;
					for (MenuItem mi : FrameActivity.navItems) {
						if (groupId != null && groupId.equals(mi.group)) {
							leftNavOnItemListeners(mi);
							return;
						}
					}
				}

			} else {
				if (!leftnavItems.isEmpty()) {
					MenuItem menu = leftnavItems.get(0);
					
					
					// When the first flat entry is the merged work_flow entry, the first nav item
					// with module 1, 7, 8, 9 or 10 is opened directly, instead of showing the
					// chooser popup.
					if (getResources().getString(R.string.work_flow).equals(
							menu.lable)) {
						for (int index = 0; index < FrameActivity.navItems
								.size(); index++) {
							MenuItem mi = FrameActivity.navItems.get(index);
							String moduleid = mi.module;
							if (moduleid.equals("1")
									|| moduleid.equals("7")
									|| moduleid.equals("8")
									|| moduleid.equals("9")
									|| moduleid.equals("10")) {
								leftNavOnItemListeners(mi);
								return;
							}
						}
					} else if (getResources().getString(R.string.news).equals(
							menu.lable)) {
						for (int index = 0; index < FrameActivity.navItems
								.size(); index++) {
							MenuItem mi = FrameActivity.navItems.get(index);
							String moduleid = mi.module;
							if (moduleid.equals("2") || moduleid.equals("3")) {
								leftNavOnItemListeners(mi);
								return;
							}
						}
					} else {
						// A null view is safe here, because leftClick passes the view on to
						// createLeftPop only for the merged labels, and those were handled above.
						leftClick(0, null);
					}
				}
			}

			// Runs only when the opening steps above did not return.
			PreWebView();//预渲染

			return;
		}
		// This line is reached only when FrameActivity.navItems is null.
		Intent mainIntent = new Intent(this, FrameActivity.class);
		startActivity(mainIntent);
	}

	/**
	 * 递归删除目录及子目录下最后修改时间早于给定时间的文件
	 * 
	 * @param dir
	 *            将要清理的文件目录
	 * @param numDays
	 *            时间界限(毫秒)
	 * @return 删除的文件数
	 */
	private int clearCacheFolder(File dir, long numDays) {
		// Despite its name, numDays is an absolute millisecond timestamp. Subdirectories are
		// cleared first, so a directory's own delete succeeds only once it is empty. Deleted
		// directories count as well. Example: a.txt plus sub/b.txt, all older than the cutoff,
		// gives 3 (b.txt, sub, a.txt).
		int deletedFiles = 0;
		if (dir != null && dir.isDirectory()) {
			try {
				// listFiles returns null when the directory cannot be read. The resulting
				// exception is caught below and ends this level early.
				for (File child : dir.listFiles()) {
					if (child.isDirectory()) {
						deletedFiles += clearCacheFolder(child, numDays);
					}
					if (child.lastModified() < numDays) {
						if (child.delete()) {
							deletedFiles++;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return deletedFiles;
	}

	private void createNewActions(View anchor) {

		// Default entries are added only while qList is empty. Once the list has items, later
		// clicks reuse it unchanged.
		if (null == qList || qList.size() == 0) {
			for (MenuItem mi : FrameActivity.navItems) {				
				// 临时新建流程
				if (hasDefaultNew
						&& !isFlowCreated
						&& (mi.module.equals("1") || mi.module.equals("7")
								|| mi.module.equals("8")
								|| mi.module.equals("9") || mi.module
								.equals("10"))) {
					if (qList == null) {
						qList = new ArrayList<QuickNews>(1);
					}
					QuickNews quickNew = new QuickNews();
					quickNew.id = "1";
					quickNew.label = "新建流程";
					quickNew.module = "1";
					quickNew.scope = mi.scope;
					quickNew.iconName = "";
					qList.add(quickNew);
					isFlowCreated = true;

				}

				if (hasDefaultNew && !isWeiboCreted
						&& mi.module.equals("11")) {
					if (qList == null) {
						qList = new ArrayList<QuickNews>(1);
					}
					QuickNews quickNew = new QuickNews();
					quickNew.id = "2";
					quickNew.label = "新建微博";
					quickNew.module = "11";
					quickNew.scope = mi.scope;
					quickNew.iconName = "";
					qList.add(quickNew);
					isWeiboCreted = true;

				}

				if (hasDefaultNew && !isWeiXinCreated
						&& mi.module.equals("12")) {
					if (qList == null) {
						qList = new ArrayList<QuickNews>(1);
					}
					QuickNews quickNew = new QuickNews();
					quickNew.id = "3";
					quickNew.label = "新建微信";
					quickNew.module = "12";
					quickNew.scope = mi.scope;
					quickNew.iconName = "";
					qList.add(quickNew);
					isWeiXinCreated = true;

				}
			}
		}

		// Nothing is shown when qList is still empty, for example when showCreate was set but no
		// nav item matched a default.
		if (null != qList && qList.size() > 0) {
			GridView gridView = new GridView(mainActivity);
			gridView.setLayoutParams(new LinearLayout.LayoutParams(
					getResources().getDimensionPixelSize(
							R.dimen.left_pane_width),
					LinearLayout.LayoutParams.WRAP_CONTENT));
			gridView.setColumnWidth(80);
			gridView.setStretchMode(GridView.STRETCH_SPACING);
			gridView.setNumColumns(GridView.AUTO_FIT);
			gridView.setHorizontalSpacing(4);
			// The later setNumColumns(4) overrides AUTO_FIT, so the grid has four columns.
			gridView.setNumColumns(4);
			gridView.setVerticalScrollBarEnabled(false);
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

			gridView.setAdapter(new NewActionPopGridAdapter(qList));

			NailPopAction window = new NailPopAction(mainActivity);
			window.addQuickAction(gridView);
			window.show(anchor);
			FrameActivity.newBtn.startAnimation(mRotateAnimation);
			// However the pop-up closes (an item or a touch outside), the button turns back.
			window.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					FrameActivity.newBtn.startAnimation(mReverseRotateAnimation);
				}
			});

			// Attached after show; the click positions index directly into qList, the adapter's
			// data source.
			newPopuItemListener(window, gridView);
		}
	}

	private void newPopuItemListener(final NailPopAction winAction,
			GridView gridView) {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Dismissing first also fires the dismiss listener, so the button turns back
				// before the selected target opens.
				if (winAction != null) {
					winAction.dismiss();
				}

				QuickNews quickNews = qList.get(position);
				String moduleid = quickNews.module;
				String scopeid = quickNews.scope;
				String lable = quickNews.label;
				// Module 12 has a MainList tab. The right area is cleared and the left panel
				// opened, so the tab content becomes visible.
				if ("12".equals(qList.get(position).module)) {
					FrameActivity.rightArea.removeAllViews();
					FrameActivity.leftAreaPanel.setOpen(true, false);
					mHost.setCurrentTabByTag(moduleid + scopeid);
				} else if (moduleid.equals("11")) {
					Intent intent = new Intent();
					intent.putExtra("module", moduleid);
					intent.putExtra("scope", scopeid);
					intent.putExtra("title", lable);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					intent.setClass(mainActivity, WebViewActivity.class);
					// Keeps the server address up to "client.do" and appends the blog page. For
					// example, ".../client.do" with scope 3 gives
					// ".../blog/viewBlog.jsp?module=11&scope=3". indexOf returns -1 when
					// "client.do" is absent, and substring then throws.
					String url = Constants.serverAdd.substring(0,
							Constants.serverAdd.indexOf("client.do"))
							+ "blog/viewBlog.jsp?module="
							+ moduleid
							+ "&scope=" + scopeid;
					
					// indexOf equal to 0 means the version string starts with "4.". Those servers
					// get the getpage URL with its fixed encoded title instead of the blog page.
					if(Constants.serverVersion.indexOf("4.") == 0) {
						url = Constants.serverAdd +"?method=getpage&sessionkey=" + Constants.sessionKey
								+ "&module="+ moduleid + "&title=%26%2324037%3B%26%2320316%3B%26%2324494%3B%26%2334180%3B&scope=" + scopeid;
					}
					
					intent.putExtra("url", url);
					
					// API 17 及以上直接启动, 否则嵌入右侧区域
					if (getAndroidSDKVersion() >= 17) {
						intent.putExtra("isDisplayRight", true);
						startActivity(intent);
					} else {
						// On older API levels, the local activity manager starts WebViewActivity
						// with the URL as its id. Its decor view replaces whatever the right area
						// held.
						View Webview = getLocalActivityManager()
								.startActivity(url, intent)
								.getDecorView();
						FrameActivity.rightArea.removeAllViews();
						FrameActivity.rightArea.addView(Webview,
								new LinearLayout.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.MATCH_PARENT));
						FrameActivity.leftAreaPanel.setOpen(false, false);
					}
				} else if (moduleid.equals("-2") || moduleid.equals("-3")
						|| moduleid.equals("5") || moduleid.equals("1")
						|| moduleid.equals("4")) {
					Intent intent = new Intent();

					intent.putExtra("moduleid", moduleid);
					intent.putExtra("scopeid", scopeid);
					intent.putExtra("title", lable);

					String url = Constants.serverAdd
							+ "?method=getpage&sessionkey="
							+ Constants.sessionKey + "&module=" + moduleid
							+ "&title=&scope=" + scopeid;
					intent.putExtra("url", url);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Uses FrameActivity's instance and its local activity manager instead of this
					// activity's. Unlike the module-11 branch, it leaves the left panel state as
					// it is.
					intent.setClass(FrameActivity.frameActivity, WebViewActivity.class);
					
					if (getAndroidSDKVersion() >= 17) {
						intent.putExtra("isDisplayRight", true);
						startActivity(intent);
					} else {
						View Webview = FrameActivity.frameActivity.getLocalActivityManager()
								.startActivity(url, intent)
								.getDecorView();
						FrameActivity.rightArea.removeAllViews();
						FrameActivity.rightArea.addView(Webview,
								new LinearLayout.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.MATCH_PARENT));
					}
				} else {
					mHost.setCurrentTabByTag(moduleid + scopeid);
				}

			}
		});

	}

	/**
	 * 打开左侧弹出菜单
	 * 
	 * @param view
	 * @param position
	 */
	private void createLeftPop(View view, int position) {
		// In grouped mode, position indexes leftnavItems2. In flat mode, the clicked row's label
		// text decides which nav items are collected.
		List<MenuItem> moduleNavItems = new ArrayList<MenuItem>();

		if (isGroup) {
			// 分组
			if (leftnavItems2 == null)
				return;
			for (MenuItem mi : FrameActivity.navItems) {

				if (leftnavItems2.get(position).id.equals(mi.group)) {
					moduleNavItems.add(mi);
				}
			}
		} else {
			TextView titletext = (TextView) view.findViewById(R.id.ItemText);
			// Reads the label from the row view, so this matching depends on NavAdapter having set
			// the merged work_flow or news string as the row text.
			String title = titletext.getText().toString();
			if (getResources().getString(R.string.work_flow).equals(title)) {
				for (MenuItem mi : FrameActivity.navItems) {
					String moduleid = mi.module;
					if (moduleid.equals("1") || moduleid.equals("7")
							|| moduleid.equals("8") || moduleid.equals("9")
							|| moduleid.equals("10")) {
						moduleNavItems.add(mi);
					}
				}
			} else if (getResources().getString(R.string.news).equals(title)) {
				for (MenuItem mi : FrameActivity.navItems) {
					String moduleid = mi.module;
					if (moduleid.equals("2") || moduleid.equals("3")) {
						moduleNavItems.add(mi);
					}

				}
			}
		}

		// Two or more items show a chooser grid, exactly one opens directly, and none does
		// nothing.
		if (moduleNavItems.size() > 1) {
			GridView gridView = new GridView(mainActivity);
			gridView.setLayoutParams(new LinearLayout.LayoutParams(
					getResources().getDimensionPixelSize(
							R.dimen.left_pane_width),
					LinearLayout.LayoutParams.WRAP_CONTENT));
			gridView.setColumnWidth(80);
			gridView.setStretchMode(GridView.STRETCH_SPACING);
			gridView.setNumColumns(GridView.AUTO_FIT);
			gridView.setHorizontalSpacing(4);
			gridView.setNumColumns(4);
			gridView.setVerticalScrollBarEnabled(false);
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

			gridView.setAdapter(new LeftPopGridAdapter(moduleNavItems));
			NailPopAction window = new NailPopAction(mainActivity);
			window.addQuickAction(gridView);
			window.show(view);

			leftNavPupuItemListener(window, gridView, moduleNavItems);
		} else if (moduleNavItems.size() == 1) {
			MenuItem menuItem = moduleNavItems.get(0);
			leftNavOnItemListeners(menuItem);
		}
	}

	private void leftNavPupuItemListener(final NailPopAction winAction,
			GridView gridView, final List<MenuItem> moduleNavItems) {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (winAction != null) {
					winAction.dismiss();
				}

				// The position maps into the same list given to LeftPopGridAdapter, so the grid
				// order and this lookup stay aligned.
				MenuItem menuItem = moduleNavItems.get(position);

				leftNavOnItemListeners(menuItem);
			}
		});
	}

	private void leftNavOnItemListeners(final MenuItem menuItem) {
		// Module 11 opens the blog or getpage URL exactly as newPopuItemListener builds it. Here
		// the scope travels under the "scope" extra, while the next branch uses "scopeid".
		if (menuItem.module.equals("11")) {
			Intent intent = new Intent();
			intent.putExtra("isNotFlow", true);
			intent.putExtra("module", menuItem.module);
			intent.putExtra("scope", menuItem.scope);
			intent.putExtra("title", menuItem.lable);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(mainActivity, WebViewActivity.class);
			String url = Constants.serverAdd.substring(0,
					Constants.serverAdd.indexOf("client.do"))
					+ "blog/viewBlog.jsp?module="
					+ menuItem.module
					+ "&scope=" + menuItem.scope;
			if(Constants.serverVersion.indexOf("4.") == 0) {
				url = Constants.serverAdd +"?method=getpage&sessionkey=" + Constants.sessionKey
						+ "&module="+ menuItem.module + "&title=%26%2324037%3B%26%2320316%3B%26%2324494%3B%26%2334180%3B&scope=" + menuItem.scope;
			}
			
			intent.putExtra("url", url);
			
			if (getAndroidSDKVersion() >= 17) {
				intent.putExtra("isDisplayRight", true);
				startActivity(intent);
			} else {
				View Webview = getLocalActivityManager()
						.startActivity(url, intent)
						.getDecorView();

				FrameActivity.rightArea.removeAllViews();
				FrameActivity.rightArea.addView(Webview,
						new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));

				FrameActivity.leftAreaPanel.setOpen(false, false);
			}
		} else if (menuItem.module.equals("-2") || menuItem.module.equals("-3")
				|| menuItem.module.equals("5") || menuItem.module.equals("4")) {
			Intent intent = new Intent();
			intent.putExtra("module", menuItem.module);
			intent.putExtra("scopeid", menuItem.scope);
			intent.putExtra("title", menuItem.lable);
			intent.putExtra("isNotFlow", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Module 4 opens CalActivity only when the newschedule config is "1". Otherwise it is
			// treated like modules -2, -3 and 5.
			if (menuItem.module.equals("4")
					&& "1".equals(Constants.config.newschedule)) {
				intent.setClass(mainActivity, CalActivity.class);
				startActivity(intent);
			} else {
				intent.setClass(mainActivity, WebViewActivity.class);
				String url = Constants.serverAdd
						+ "?method=getpage&sessionkey="
						+ Constants.sessionKey + "&module="
						+ menuItem.module + "&title=&scope="
						+ menuItem.scope;
				intent.putExtra("url", url);
				
				if (getAndroidSDKVersion() >= 17) {
					intent.putExtra("isDisplayRight", true);
					startActivity(intent);
				} else {
					View Webview = getLocalActivityManager()
							.startActivity(url, intent)
							.getDecorView();
					FrameActivity.rightArea.removeAllViews();
					FrameActivity.rightArea.addView(Webview,
							new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT));

					FrameActivity.leftAreaPanel.setOpen(false, false);
				}
			}
		} else {
			// Every other module has its own tab. The tag is module plus scope, matching the tags
			// added in onCreate.
			mHost.setCurrentTabByTag(menuItem.module + menuItem.scope);
			FrameActivity.leftAreaPanel.setOpen(true, false);
		}
	}

	/**
	 * Parses the legacy string field Build.VERSION.SDK. A parse failure returns 0, which sends
	 * every caller down its embedded, pre-17 path.
	 */
	public int getAndroidSDKVersion() {
		int version = 0;
		try {
			version = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * 左侧菜单点击事件
	 * 
	 * @param index
	 *            位置
	 * @param view
	 *            被点击的视图
	 */
	private void leftClick(int index, View view) {

		// Reads leftnavItems, so it is valid only in flat mode. The index must be below
		// leftnavItems.size().
		MenuItem menu = leftnavItems.get(index);
		String scopeid = menu.scope;
		String moduleid = menu.module;
		String title = menu.lable;
		currentIndex = index;
		// Redraws the menu after currentIndex changes.
		navAdapter.notifyDataSetChanged();
		// The merged work_flow and news entries stand for several modules, so they go to the
		// chooser instead of opening one target.
		if (getResources().getString(R.string.work_flow).equals(title)
				|| getResources().getString(R.string.news).equals(title)) {

			createLeftPop(view, index);
			return;
		} else if (moduleid.equals("11")) {

			Intent intent = new Intent();
			intent.putExtra("isNotFlow", true);
			intent.putExtra("module", moduleid);
			intent.putExtra("scope", scopeid);
			intent.putExtra("title", title);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(mainActivity, WebViewActivity.class);
			String url = Constants.serverAdd.substring(0,
					Constants.serverAdd.indexOf("client.do"))
					+ "blog/viewBlog.jsp?module="
					+ moduleid
					+ "&scope=" + scopeid;
			if(Constants.serverVersion.indexOf("4.") == 0) {
				url = Constants.serverAdd +"?method=getpage&sessionkey=" + Constants.sessionKey
						+ "&module="+ moduleid + "&title=%26%2324037%3B%26%2320316%3B%26%2324494%3B%26%2334180%3B&scope=" + scopeid;
			}
			intent.putExtra("url", url);
			
			if (getAndroidSDKVersion() >= 17) {
				intent.putExtra("isDisplayRight", true);
				startActivity(intent);
			} else {
				View Webview = getLocalActivityManager()
						.startActivity(url, intent)
						.getDecorView();

				FrameActivity.rightArea.removeAllViews();
				FrameActivity.rightArea.addView(Webview,
						new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));

				FrameActivity.leftAreaPanel.setOpen(false, false);
			}

		} else if (moduleid.equals("-2") || moduleid.equals("-3")
				|| moduleid.equals("5") || moduleid.equals("4")) {
			Intent intent = new Intent();
			intent.putExtra("isNotFlow", true);
			intent.putExtra("module", moduleid);
			intent.putExtra("scopeid", scopeid);
			intent.putExtra("title", title);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (moduleid.equals("4")
					&& "1".equals(Constants.config.newschedule)) {
				intent.setClass(mainActivity, CalActivity.class);
				startActivity(intent);
				return;
			} else {
				// Unlike the other web branches, this one always embeds the page in the right
				// area, whatever the SDK level.
				intent.setClass(mainActivity, WebViewActivity.class);
				String url = Constants.serverAdd
						+ "?method=getpage&sessionkey="
						+ Constants.sessionKey + "&module=" + moduleid
						+ "&title=&scope=" + scopeid;

				intent.putExtra("url", url);
				View Webview = getLocalActivityManager()
						.startActivity(url, intent)
						.getDecorView();
				FrameActivity.rightArea.removeAllViews();
				FrameActivity.rightArea.addView(Webview,
						new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));

				FrameActivity.leftAreaPanel.setOpen(false, false);
			}
		} else {
			mHost.setCurrentTabByTag(moduleid + scopeid);
			FrameActivity.leftAreaPanel.setOpen(true, false);
		}

		if (FrameActivity.pw != null
				&& !moduleid.equals(Constants.MORE_MODULE)) {
			FrameActivity.pw.dismiss();
		}
	}

	/**
	 * 第一级需要显示的选项
	 * 
	 * @return
	 */
	public List<ModuleGroup> getDisplayModule() {
		// Keeps the groupItems order and includes a group only if at least one nav item names it.
		// Example: groups A, B, C with items in A twice and in C once gives [A, C]. The contains
		// check stops A being added once per item.
		List<ModuleGroup> result = new ArrayList<ModuleGroup>(1);
		for (int i = 0; i < FrameActivity.groupItems.size(); i++) {
			ModuleGroup group = FrameActivity.groupItems.get(i);
			// Null groups, groups without an id and null nav items are skipped, not compared.
			if (group == null || group.id == null) {
				continue;
			}
			for (int j = 0; j < FrameActivity.navItems.size(); j++) {
				MenuItem item = FrameActivity.navItems.get(j);
				if (item == null) {
					continue;
				}
				if (group.id.equals(item.group)) {
					if (!result.contains(group)) {
						result.add(group);
					}
				}
			}
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		((BaseActivity) mainActivity.getLocalActivityManager().getActivity(
				mHost.getCurrentTabTag())).showResult(requestCode, resultCode, data);
	}

	public class NavAdapter extends BaseAdapter {

		/**
		 * Groups present means grouped mode. Otherwise it builds the flat list once, from copies
		 * of the nav items.
		 */
		public NavAdapter() {
			leftnavItems2 = getDisplayModule();
			if (leftnavItems2 != null && leftnavItems2.size() > 0) {
				// 分组
				isGroup = true;
			} else {
				// 直接显示
				isGroup = false;
				boolean hasworkflow = false, hasnews = false, haslist = false;
				for (MenuItem mi : FrameActivity.navItems) {
					String moduleid = mi.module;

					MenuItem tempmi = new MenuItem();
					tempmi.scope = mi.scope;
					tempmi.module = mi.module;
					tempmi.iconname = mi.iconname;

					// Example: modules [1, 7, 2, 4, -1, -1] become entries work_flow (module 1),
					// news (module 2), module 4 with its own label, and list_table (first -1).
					// Later workflow, news and -1 items are dropped; other unmatched modules are
					// omitted.
					if (!hasworkflow
							&& (moduleid.equals("1") || moduleid.equals("7")
									|| moduleid.equals("8")
									|| moduleid.equals("9") || moduleid
									.equals("10"))) {
						tempmi.lable = getResources().getString(
								R.string.work_flow);
						leftnavItems.add(tempmi);
						hasworkflow = true;
					} else if (moduleid.equals(Constants.ADDRESSBOOK_MODULE)) {
						tempmi.lable = mi.lable;
						leftnavItems.add(tempmi);
					} else if (!hasnews
							&& (moduleid.equals("2") || moduleid.equals("3"))) {
						tempmi.lable = getResources()
								.getString(R.string.news);
						leftnavItems.add(tempmi);
						hasnews = true;
					} else if (moduleid.equals("-2") || moduleid.equals("-3")
							|| moduleid.equals("11") || moduleid.equals("4")
							|| moduleid.equals("5")) {
						tempmi.lable = mi.lable;
						leftnavItems.add(tempmi);
					} else if (!haslist && moduleid.equals("-1")) {
						tempmi.lable = getResources().getString(
								R.string.list_table);
						leftnavItems.add(tempmi);
						haslist = true;
					} else if (moduleid.equals("12")) {
						tempmi.lable = getResources().getString(
								R.string.micro_chat);
						leftnavItems.add(tempmi);
					}
				}

			}
		}

		/**
		 * Caches row subviews in the row's tag, so recycled rows skip findViewById.
		 */
		class ViewHoler {
			TextView tv;
			TextView grouptext;
			TextView scopetext;
			TextView moduletext;
			RemoteImageView iv;
		}

		@Override
		public int getCount() {
			// Reads whichever list matches the mode chosen in the constructor.
			return isGroup ? leftnavItems2.size() : leftnavItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Clicks use only the position, so no item object or id is exposed.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHoler holer;
			if (convertView == null) {
				holer = new ViewHoler();
				convertView = mInflater.inflate(R.layout.menu_item3, null);
				holer.tv = (TextView) convertView.findViewById(R.id.ItemText);
				holer.iv = (RemoteImageView) convertView
						.findViewById(R.id.ItemImage);
				holer.scopetext = (TextView) convertView
						.findViewById(R.id.scopeId);
				holer.moduletext = (TextView) convertView
						.findViewById(R.id.moduleId);
				holer.grouptext = (TextView) convertView
						.findViewById(R.id.groupId);
				convertView.setTag(holer);
			} else {
				holer = (ViewHoler) convertView.getTag();
				// A recycled row's text view is made visible again before reuse.
				holer.tv.setVisibility(View.VISIBLE);
			}
			if (!isGroup) {
				MenuItem mi = leftnavItems.get(position);
				holer.tv.setText(mi.lable);
				holer.iv.setDefaultImage(R.drawable.icontab_blog);

				// With no icon name, a numeric module from 1 to 11 maps to the drawable "icontab_"
				// plus module. For example, module "4" gives icontab_4. Empty or out-of-range
				// modules such as "-2" use icontab_blog. A non-numeric module makes parseInt
				// throw.
				if (null == mi.iconname || mi.iconname.equals("")) {
					if (null == mi.module || "".equals(mi.module) || Integer.parseInt(mi.module) < 1
							   || Integer.parseInt(mi.module) > 11) {
						holer.iv.setImageResource(R.drawable.icontab_blog);
					} else {
						// getIdentifier looks the drawable up by name in the app package and
						// returns 0 when no such drawable exists.
						int resId = convertView.getResources().getIdentifier("icontab_" + mi.module, "drawable", "com.calvivik.pad");
						holer.iv.setImageResource(resId);
					}
				} else if (mi.module.equals("1") || mi.module.equals("7")
						|| mi.module.equals("8") || mi.module.equals("9")
						|| mi.module.equals("10")) {
					holer.iv.setImageResource(R.drawable.left_nav_btn_group_1);
				} else if (mi.module.equals("2") || mi.module.equals("3")) {
					holer.iv.setImageResource(R.drawable.left_nav_btn_group_2);
				} else if (mi.module.equals("4")) {
					holer.iv.setImageResource(R.drawable.left_nav_btn_group_3);
				} else if (mi.module.equals("5")) {
					holer.iv.setImageResource(R.drawable.left_nav_btn_group_4);
				} else if (mi.module.equals("6")) {
					holer.iv.setImageResource(R.drawable.left_nav_btn_group_5);
				} else if (mi.module.equals("12")) {
					holer.iv.setImageResource(R.drawable.left_nav_btn_group_6);
				} else {
					// Other modules load their icon from the server root, which is the address up
					// to "/client.do", joined with the icon path.
					holer.iv.setImageUrl(Constants.serverAdd.substring(0,
							Constants.serverAdd.indexOf("/client.do"))
							+ mi.iconname);
				}

				// Writes scope and module into the row's scopeId and moduleId views alongside the
				// label.
				holer.scopetext.setText(mi.scope);
				holer.moduletext.setText(mi.module);

			} else {
				ModuleGroup mGroup = leftnavItems2.get(position);

				// A group icon path takes priority. Otherwise, the first member item with a known
				// module sets a built-in icon, and break stops at that first match.
				if (mGroup.iconname != null && mGroup.iconname.trim().length() > 0) {
					holer.iv.setImageUrl(Constants.serverAdd.substring(0,
							Constants.serverAdd.indexOf("/client.do"))
							+ mGroup.iconname);
				} else {
					holer.iv.setImageResource(R.drawable.icontab_blog);

					for (int i = 0; i < FrameActivity.navItems.size(); i++) {
						MenuItem item = FrameActivity.navItems.get(i);
						if (item == null) {
							continue;
						}
						if (mGroup.id.equals(item.group)) {
							String moduleid = item.module;
							if (moduleid.equals("1") || moduleid.equals("7")
									|| moduleid.equals("8")
									|| moduleid.equals("9")
									|| moduleid.equals("10")) {
								holer.iv.setImageResource(R.drawable.left_nav_btn_group_1);
								break;
							} else if (moduleid.equals("2")
									|| moduleid.equals("3")) {
								holer.iv.setImageResource(R.drawable.left_nav_btn_group_2);
								break;
							} else if (moduleid.equals("4")) {
								holer.iv.setImageResource(R.drawable.left_nav_btn_group_3);
								break;
							} else if (moduleid.equals("5")) {
								holer.iv.setImageResource(R.drawable.left_nav_btn_group_4);
								break;
							} else if (moduleid.equals("6")) {
								holer.iv.setImageResource(R.drawable.left_nav_btn_group_5);
								break;
							} else if (moduleid.equals("12")) {
								holer.iv.setImageResource(R.drawable.left_nav_btn_group_6);
								break;
							}
						}
					}
				}
				holer.tv.setText(mGroup.name);
			}

			return convertView;
		}
	}

	/**
	 * 菜单栏点击事件
	 *
	 */
	public class NavItemOnItemClickListener implements
			AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Grouped mode passes the position as a group index. Flat mode passes it as an index
			// into leftnavItems.
			if (isGroup) {
				createLeftPop(view, position);
			} else {
				leftClick(position, view);
			}
		}
	}
	
	/** 
	 * 预渲染webview
	 */
	private void PreWebView() {
		// Builds the same URLs that leftClick would open for each flat entry. Grouped mode has an
		// empty leftnavItems, so nothing is preloaded there.
		for (int index = 0; index < leftnavItems.size(); index++) {
			MenuItem menu = leftnavItems.get(index);
			String scopeid = menu.scope;
			String moduleid = menu.module;
			
			String url = null;
			
			if (moduleid.equals("11")) {
				Intent intent = new Intent();
				url = Constants.serverAdd.substring(0,
						Constants.serverAdd.indexOf("client.do"))
						+ "blog/viewBlog.jsp?module="
						+ moduleid
						+ "&scope=" + scopeid;
				if(Constants.serverVersion.indexOf("4.") == 0) {
					url = Constants.serverAdd +"?method=getpage&sessionkey=" + Constants.sessionKey
							+ "&module="+ moduleid + "&title=%26%2324037%3B%26%2320316%3B%26%2324494%3B%26%2334180%3B&scope=" + scopeid;
				}
			} else if ("12".equals(moduleid) || moduleid.equals(Constants.ADDRESSBOOK_MODULE) // 微信 通讯录
						|| moduleid.equals("1") || moduleid.equals("7") || moduleid.equals("8") || moduleid.equals("9") || moduleid.equals("10") // 流程
						|| moduleid.equals("2") || moduleid.equals("3")) { // 新闻
			} else {
				url = Constants.serverAdd
						+ "?method=getpage&sessionkey="
						+ Constants.sessionKey + "&module=" + moduleid
						+ "&title=&scope=" + scopeid;
				if(Constants.serverVersion.indexOf("4.") == 0) {
					url = Constants.serverAdd +"?method=getpage&sessionkey=" + Constants.sessionKey
							+ "&module="+ moduleid + "&title=%26%2324037%3B%26%2320316%3B%26%2324494%3B%26%2334180%3B&scope=" + scopeid;
				}
			} 
			if (url != null) {
				preLoadUrl(url);
			}
		}
	}
	
	/**
	 * Holds every preload WebView so onDestroy can destroy them.
	 */
	private List<WebView> preWebViews = new ArrayList<WebView>();

	@Override
	protected void onDestroy() {
		// Each WebView is destroyed before super.onDestroy runs.
		for (WebView view : preWebViews) {
			view.destroy();
		}
		preWebViews.clear();
		super.onDestroy();
	}

	public void preLoadUrl(String url ) {
		try {
			// The WebView is never attached to a layout. It exists only to fetch the page and fill
			// the shared cache, and LOAD_CACHE_ELSE_NETWORK prefers cached copies.
			WebView preWebView = new WebView(this);
			preWebViews.add(preWebView);
			preWebView.setVisibility(View.GONE);
			preWebView.getSettings().setJavaScriptEnabled(true);
			preWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			preWebView.getSettings().setBuiltInZoomControls(true);
			preWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			preWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			preWebView.loadUrl(url);
			
			preWebView.setWebViewClient(new WebViewClient() {
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Navigations are loaded inside the same hidden view instead of being handed
					// to another app.
					view.loadUrl(url);
					return true;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Written by CheckVersionTask. showUpdataDialog and downLoadApk read it, so the version check
	 * must finish first.
	 */
	private UpdataInfo info;
	/**
	 * Created on the main thread. Worker threads post code 1 to show the update dialog, code 2
	 * when the version check fails and code 3 when the download fails.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				showUpdataDialog();
				break;
			case 2:

				Toast.makeText(getApplicationContext(), "获取服务器更新信息失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(getApplicationContext(), "下载新版本失败",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};
	
	public class CheckVersionTask implements Runnable { // 检查版本更新
		/**
		 * Makes a blocking network call, so it must run off the main thread. Any exception,
		 * including a parse or timeout failure, is reported as message 2.
		 */
		public void run() {
			try {
				String versionname = getVersionName();
				
				String path = "http://update.example/clientupgrade.do?clientid=androidpad";
				URL url = new URL(path);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// The connect attempt gives up after 5000 ms. Reading the body has no timeout set
				// here.
				conn.setConnectTimeout(5000);
				InputStream is = conn.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = "";
				try {
					// Joins every response line with "\n" before the text is passed to the parser.
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
				} catch (IOException e) {
					// A read error is rethrown after the finally block closes the stream, and the
					// outer catch turns it into message 2.
					throw e;
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				info = UpdataInfoParser.getUpdataInfo(sb.toString(), getResources());
				// Plain string equality is used, so any difference in version name triggers the
				// dialog, whichever version is newer.
				if (info.getVersion().equals(versionname)) {
					Log.i(TAG, "版本号相同无需升级");
				} else {
					Log.i(TAG, "版本号不同 ,提示用户升级 ");
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = 2;
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Must run on the main thread with info already set, which is why it is reached only through
	 * the handler.
	 */
	protected void showUpdataDialog() { // 弹出升级提示对话框
		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle("版本升级");
		builer.setMessage(info.getDescription());
		// 当点确定按钮时从服务器上下载 新的apk 然后安装
		builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.i(TAG, "下载apk,更新");
				downLoadApk();
			}
		});
		builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builer.create();
		dialog.show();
	}
	
	protected void downLoadApk() { // 从服务器上下载APK
		final ProgressDialog pd; // 进度条对话框
		// The progress dialog is created and shown on the calling UI thread. The download then
		// runs on a new thread.
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					File file = DownLoadManager.getFileFromServer(info.getUrl(), pd);
					// Waits 3000 ms after the download before the package is checked.
					sleep(3000);
					// Installs only when hasSameSignature accepts the file. A mismatch reports the
					// same failure message as a download error.
					if (hasSameSignature(file)) {
						installApk(file);
					} else {
						Message msg = new Message();
						msg.what = 3;
						handler.sendMessage(msg);
					}
					pd.dismiss(); // 结束掉进度条对话框
				} catch (Exception e) {
					pd.dismiss();
					Message msg = new Message();
					msg.what = 3;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	@Override
	public void finish() { // 结束timer
		// Stops the timer and its task, so no further cache-clean messages are posted once the
		// activity is finishing.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		super.finish();
	}
	private boolean hasSameSignature(File file) { // 校验APK包名与签名是否与当前应用一致
		if (file == null || !file.isFile()) {
			return false;
		}
		try {
			PackageManager pm = getPackageManager();
			// Reads the downloaded archive's package name and signatures without installing it. An
			// unreadable file gives null.
			PackageInfo archive = pm.getPackageArchiveInfo(
					file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals requires the same signatures in the same order. An archive with no
			// signatures is rejected.
			return installed.signatures != null && archive.signatures != null
					&& archive.signatures.length > 0
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	protected void installApk(File file) { // 安装一个APK文件
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}
	protected String getVersionName() throws Exception { // 包装版本名称的方法
		PackageManager packageManager = getPackageManager(); // 获取packagemanager
		// Flags 0 are enough, since only versionName is needed.
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		return packInfo.versionName;
	}
}
