/*
 * Lets the user gather a list of recipients and send one text notice to each of them over XMPP
 * chat. The recipients live in dataList, which starts with the user's own record and grows when a
 * picker result is merged in onActivityResult or shrinks through viewPagerChange. Every change
 * rebuilds the UI by calling initViewPager, Init_Point and Init_Data in that order, because each
 * step reads the lists the step before it filled. The pager holds a blank page at each end, and
 * one indicator dot exists for each page. Confirm wraps the text as base64-encoded XML and sends
 * it to each recipient, stopping at the first failure.
 */
package com.valberen.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.adapter.ChatGridAdapter;
import com.calvivik.view.adapter.ViewPagerAdapter;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.CustomViewPage;
import com.calvivik.view.widget.MyGridView;
import com.calvivik.view.xmpp.XmppConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.Base64Encoder;

public class SendBroadcastFragment extends ChatBaseFragment implements ChatGridAdapter.FuncItem {

	/**
	 * Flipped by changeMode and read by the grid adapters through isDelete.
	 */
	private boolean deleteMode;
	private String myLoginid;
	private View mainView;
	/**
	 * People per page; getData adds two function entries, so a page fills up to 18 cells, which is
	 * three rows of six columns.
	 */
	private final int pageSize = 16;
	private List<Map<String, String>> dataList;
	private ArrayList<View> pageViews;
	private List<List<Map<String, String>>> pageDataList;
	private LinearLayout layout_point;
	private ArrayList<ImageView> pointViews;
	private CustomViewPage viewPager;
	/**
	 * Zero-based data page index, which is the pager position minus one, so a rebuild in Init_Data
	 * can return to the same page.
	 */
	private int current = 0;//当前页
	private EditText message_textview;
	/**
	 * One adapter per data page, kept so changeMode can refresh every grid.
	 */
	private List<ChatGridAdapter> gridAdapters;
	private ChatManager chatManager;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mainView = inflater.inflate(R.layout.send_broadcast_layout, null);
		return mainView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		message_textview = (EditText) findViewById(R.id.message_textview);
		findViewById(R.id.back).setOnClickListener(onClickListener);
		findViewById(R.id.comfirm).setOnClickListener(onClickListener);
		// Uses the shared XMPP connection; confirm creates one chat per recipient from this
		// manager.
		chatManager = ChatManager.getInstanceFor(XmppConnection.getConnection());
		// Clears the selected flags in the database so an earlier selection does not show up in
		// the next picker result.
		SQLTransaction.getInstance().resetPeopleUnseletect();
		viewPager = (CustomViewPage)findViewById(R.id.vp_contains);  
	    layout_point = (LinearLayout)findViewById(R.id.iv_image);
		dataList = new ArrayList<Map<String, String>>();
		myLoginid = Constants.lowerUser();
		Map<String, String> myInfoMap = SQLTransaction.getInstance().queryPersonByLoginID(myLoginid);
		// The own record goes in first when found; otherwise the list starts empty.
		if (null != myInfoMap) {
			dataList.add(myInfoMap);
		}
		// Order matters: Init_Point sizes its dots from pageViews, and the listener set in
		// Init_Data indexes pointViews.
		initViewPager();
		Init_Point();
		Init_Data();
	}
	
	/**
	 * Rebuilds pageViews and gridAdapters in place. For example, 20 people make 2 data pages, so
	 * pageViews holds 4 views: blank, grid, grid, blank.
	 */
	private void initViewPager() {
		if (null == pageViews) {
			pageViews = new ArrayList<View>();
		}else {
			pageViews.clear();
		}
		if (null == gridAdapters) {
			gridAdapters = new ArrayList<ChatGridAdapter>();
		}else {
			gridAdapters.clear();
		}
		initViewPageData();
		// Leading blank page; onPageSelected bounces off it, so only positions 1 to n show people.
		View nullView1 = new View(getActivity());
	    nullView1.setBackgroundColor(Color.TRANSPARENT);
	    pageViews.add(nullView1);
		for (int i = 0; i < pageDataList.size(); i++) {
			MyGridView view = new MyGridView(getActivity());
			ChatGridAdapter adapter = new ChatGridAdapter(pageDataList.get(i), 
					SendBroadcastFragment.this, "#CDC5BF");
			view.setAdapter(adapter);
			gridAdapters.add(adapter);
			view.setNumColumns(6);  
            view.setBackgroundColor(Color.TRANSPARENT);  
            view.setHorizontalSpacing(1);  
            view.setVerticalSpacing(1);  
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);  
            view.setCacheColorHint(0);  
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,  
                    RelativeLayout.LayoutParams.WRAP_CONTENT));  
            view.setGravity(Gravity.CENTER);  
			pageViews.add(view);
		}
		View nullView2 = new View(getActivity()); 
		nullView2.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView2);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1000 is the only one handled; any other result is ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1000:
				new AsyncTask<Void, Void, Void>() {
					private Map<String, Map<String, String>> selectMap;

					@Override
					protected Void doInBackground(Void... params) {
						ArrayList<Map<String, String>> selectMaps = SQLTransaction.getInstance().selectedList
								("SelectedOrder");
						// Flags are cleared right after reading, so the next pick starts empty.
						SQLTransaction.getInstance().resetPeopleUnseletect();
						if (null != selectMaps && selectMaps.size() > 0) {
							selectMap =
									new HashMap<String, Map<String,String>>();
							for (Map<String, String> map : selectMaps) {
								// Keyed by loginid, so duplicates collapse to the last row and
								// blank ids are dropped.
								if (!StringUtils.isBlank(map.get("loginid"))) {
									selectMap.put(map.get("loginid"), map);
								}
							}
							
							selectMaps.clear();
							return null;
						}
						return null;
					}
					
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						if (null != selectMap) {
							// Existing entries overwrite picked ones that share a loginid. The
							// rebuilt list follows HashMap order, so the own record need not stay
							// first.
							for (Map<String, String> map : dataList) {
								selectMap.put(map.get("loginid"), map);
							}
							dataList.clear();
							for (Map.Entry<String, Map<String, String>> each : selectMap.entrySet()) {
								dataList.add(each.getValue());
							}
							selectMap.clear();
						}
						// The UI is rebuilt even when nothing was selected.
						initViewPager();
						Init_Point();
						Init_Data();
					};
					
				}.execute();
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Makes one dot per page view. The first and last dots are hidden because they stand for the
	 * blank pages, and dot 1 starts highlighted.
	 */
	private void Init_Point() {
		if (null == pointViews) {
			pointViews = new ArrayList<ImageView>();
		}else {
			pointViews.clear();
		}
		layout_point.removeAllViews();
		ImageView imageView;
		for (int i = 0; i < pageViews.size(); i++) {
			imageView = new ImageView(getActivity());
			imageView.setBackgroundResource(R.drawable.d1);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// Fixed 8 by 8 dots with 10 on each side.
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			layoutParams.width = 8;
			layoutParams.height = 8;
			layout_point.addView(imageView, layoutParams);
			if (i == 0 || i == pageViews.size() - 1) {
				imageView.setVisibility(View.GONE);
			}
			if (i == 1) {
				imageView.setBackgroundResource(R.drawable.d2);
			}
			pointViews.add(imageView);
		}
	}
	
	/**
	 * Sets a fresh adapter each rebuild and tries to restore the old page. With 4 page views and
	 * current 1, 2 > 1 selects item 2; after a delete leaves 3 views, 1 > 1 fails and it falls
	 * back to item 1.
	 */
	private void Init_Data() {
		viewPager.setAdapter(new ViewPagerAdapter(pageViews));
	    
        if (pageViews.size() - 2 > current) {
        	viewPager.setCurrentItem((current + 1));
		}else {
			viewPager.setCurrentItem(1);	// 默认在第一张
		}

		viewPager.setOnPageChangeListener(new CustomViewPage.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				current = (position - 1);
				draw_Point(position);
				// pointViews has the same size as pageViews, so this catches either blank page and
				// moves to the data page next to it, highlighting that page's dot.
				if (position == pointViews.size() - 1 || position == 0) {
					if (position == 0) {
						viewPager.setCurrentItem(position + 1);
						pointViews.get(1).setBackgroundResource(R.drawable.d2);
					} else {
						viewPager.setCurrentItem(position - 1);
						pointViews.get(position - 1).setBackgroundResource(
								R.drawable.d2);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Starts at 1 because dot 0 is always hidden; only the dot at index uses the highlighted
	 * drawable.
	 */
	public void draw_Point(int index) {
		for (int i = 1; i < pointViews.size(); i++) {
			if (index == i) {
				pointViews.get(i).setBackgroundResource(R.drawable.d2);
			} else {
				pointViews.get(i).setBackgroundResource(R.drawable.d1);
			}
		}
	}

	
	private void initViewPageData() {
		// Rounds up, so 17 people give 2 pages; an empty list gives 0 pages and leaves only the
		// two blank views.
		int pageCount = (int)Math.ceil(dataList.size() / (double)pageSize);
		if (null == pageDataList) {
			pageDataList = new ArrayList<List<Map<String, String>>>();
		}else {
			pageDataList.clear();
		}
		
		for (int i = 0; i < pageCount; i++) {
			pageDataList.add(getData(i, dataList));
		}
	}
	
	/**
	 * Copies one slice and appends the "add" and "del" entries. For page 1 with 17 people, start
	 * 16 and end 32 is clipped to 17, which gives one person plus the two entries.
	 */
	private List<Map<String, String>> getData(int page, List<Map<String, String>> dataList) {
		int startIndex = page * pageSize;
		int endIndex = startIndex + pageSize;
		if (endIndex > dataList.size()) {
			endIndex = dataList.size();
		}
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
		list.addAll(dataList.subList(startIndex, endIndex));
		Map<String, String> add = new HashMap<String, String>();
		add.put("loginid", "add");
		list.add(add);
		Map<String, String> remove = new HashMap<String, String>();
		remove.put("loginid", "del");
		list.add(remove);
		return list;
	}

	@Override
	public void onListItemSelected(String value, int number) {
		
	}
	
	@Override
	public boolean isDelete() {
		return deleteMode;
	}

	/**
	 * Every grid is notified so it redraws with the new isDelete value.
	 */
	@Override
	public void changeMode() {
		deleteMode = !deleteMode;
		 for (ChatGridAdapter iterable_element : gridAdapters) {
			iterable_element.notifyDataSetChanged();
		}
	}

	@Override
	public int getFunBtnCount() {
		// Matches the two function entries that getData appends to each page.
		return 2;
	}
	
	@Override
	public void viewPagerChange(Map<String, String> remveMap) {
		dataList.remove(remveMap);
		initViewPager();
		Init_Point();
		Init_Data();
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				if (activity instanceof WorkCenterPadActivity) {
	   				((WorkCenterPadActivity)activity).removeRightFragMent(SendBroadcastFragment.this);
				}	
				break;
				
			case R.id.comfirm:
				hideOrShowSoftInput(false, message_textview);
				// The own record counts toward the size, so at least one more person is needed
				// when it is present.
				if (dataList.size() < 2) {
					Toast.makeText(getActivity(), "未选择人员", Toast.LENGTH_SHORT).show();
					break;
				}
				String content = message_textview.getText().toString().trim();
				
				if (content.length() == 0) {
					Toast.makeText(getActivity(), "内容不能为空", Toast.LENGTH_SHORT).show();
					break;
				}
				boolean failed = false;
				// Sends to every entry, including the own record when present.
				for (Map<String, String> map : dataList) {
					Chat chat = 
			                 chatManager.createChat(map.get("loginid") + "@" + XmppConnection.SERVER_DOMAIN + "/mobile", 
			                		 null);
			         // The content is XML-escaped and placed in the notice/TextFlow markup, then
			         // base64 encoded; the time marker and the fixed timestamp string are appended
			         // unencoded.
			         String encodeString = Base64Encoder.getInstance().encode("<notice> " +
			         		"<TextFlow whiteSpaceCollapse=\"preserve\" version=\"3.0.0\" xmlns=\"http://ns.adobe.com/textLayout/2008\">" +
			         		"<p><span>" + StringEscapeUtils.escapeXml(content) +
			         		"</span> </p></TextFlow></notice>") + "|[|(time)|]|" + 
			         		 "2013-12-16 14:34:46";
			        try {
						chat.sendMessage(encodeString);
						// Removal of the fragment is requested after each successful send, while
						// the loop goes on to the remaining recipients.
						if (activity instanceof WorkCenterPadActivity) {
			   				((WorkCenterPadActivity)activity).removeRightFragMent(SendBroadcastFragment.this);
						}	
						continue;
					} catch (XMPPException e) {
						e.printStackTrace();
						Toast.makeText(getActivity(), "连接服务失败!", Toast.LENGTH_SHORT).show();
					}catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getActivity(), "连接服务失败!", Toast.LENGTH_SHORT).show();
					}
					// stop sending to the remaining recipients after a failure
					failed = true;
					break;
				}
				// The success toast appears only if no send threw.
				if (!failed) {
					Toast.makeText(getActivity(), R.string.send_success, Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		}
	};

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
	public boolean isAdmin(String loginid) {
		// Only the user's own loginid counts; a null loginid throws NullPointerException.
		return loginid.equals(myLoginid);
	}

	@Override
	public View getMainView() {
		return mainView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the selected flags again so they do not outlive this screen.
		SQLTransaction.getInstance().resetPeopleUnseletect();
	}

}
