/*
 * Shows a right-aligned panel for picking people by group: a left list of groups from
 * SQLTransaction and a right list of the active group's members, with a prefix search box and an
 * A–Z side bar. onCreate must call findViews before setListener, because setListener uses the
 * popup's wrapper and the show/hide button that findViews looks up. onCreate loads groupList
 * before onResume reads it. Tapping a group or resuming reloads dataList and rebuilds the
 * HRListAdapter. That adapter gets mHandler, which refreshes the selected-count label on message
 * 1000. A popup of icons links to other pickers, and mHandler dismisses it once enough 1001
 * animation-end messages have arrived.
 */
package com.calvivik.pad;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvivik.view.SelectedPeopleActivity;
import com.calvivik.pad.adapter.HRListAdapter;
import com.calvivik.view.widget.LeftBottomTextView;
import com.calvivik.view.widget.LetterSideBar;
import com.calvivik.view.widget.LetterSideBar.OnTouchingLetterChangedListener;
import com.calvivik.view.animation.MyAnimations;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.HRActivityManager;

import java.util.ArrayList;
import java.util.Map;

public class CommonGroupActivity extends FragmentActivity {
	
	private LetterSideBar letterSideBar;  //搜索首字母导航条
	
	private TextView selectedButton;  //选中总人数导航条
	
	private ImageButton goBackButton; //返回
	
	private Button comfirmButton;  //确定
	
	private TextView selecTextView;  //选中人数
	
	private EditText filterEditText;  //搜索框
	
	private ListView contentListView; //右侧联系人列表
	
	/**
	 * Public and static, so other classes can read it without this instance; onCreate sets it to
	 * the highest order index among already selected people, read from SQLTransaction.
	 */
	public  static int selectOrderIndex = 0;

	private InputMethodManager imm;   //软件盘
	
	private int mActivePosition = 0;   //组列表默认选中项
	
	private Animation scaleAnimation; //已选人数闪动动画
	
	private PopupWindow popupMenu;   
	
	private ListView mList;							// 选择分组列表
	
	private TextView composerButtonsShowHideButton;  //弹出popup按钮
	
	private RelativeLayout composerButtonsWrapper;  //弹出菜单按钮的框布局

	private ArrayList<Map<String, String>> groupList;   //组列表
	
	private ArrayList<Map<String, String>> dataList;   //当前分组的人员数据
	
	private HRListAdapter adapter;  //已删选条目
	
	private MenuAdapter mAdapter;  //分组列表
	
	/**
	 * Counts 1001 animation-end messages from the popup icons; only the main-thread handler
	 * touches it.
	 */
	private int msgCount = 0;
	
	/**
	 * Built on the creating thread's looper, so handleMessage runs on the UI thread and may update
	 * views directly.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1000:
				// Re-reads the count from the database instead of keeping a local tally, so the
				// label matches the stored selection.
				selecTextView.setText("" + SQLTransaction.getInstance().getSelectedCount());
				selecTextView.startAnimation(scaleAnimation);
				break;
				
			case 1001:
				msgCount++;
				// Each icon tap sends one 1001 per child of composerButtonsWrapper: one when the
				// tapped icon's animation ends and one for each other icon. The popup is dismissed
				// on the third message, and the counter resets on the third message whether or not
				// the popup is still showing.
				if(msgCount == 3)
				{
					msgCount = 0;
					if (popupMenu.isShowing())
					{
						popupMenu.dismiss();
					}
					
				}
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle inState) {
		super.onCreate(inState);
		// Must come before setContentView, or Android throws when the title feature is requested
		// after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		// Makes the window exactly as wide as FrameActivity's right area and pins it to the right
		// edge, so it appears as a pane beside the content on the left.
		lp.width = FrameActivity.rightArea.getWidth();
		lp.gravity = Gravity.RIGHT;
		this.getWindow().setAttributes(lp);

		this.setContentView(R.layout.common_group_layout);
		// Registers with HRActivityManager, whose close() the confirm button later calls.
		HRActivityManager.getInstance().add(this);

		contentListView = (ListView) this.findViewById(R.id.content_list);
		//闪动动画
		scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.scale);
		mList = (ListView) findViewById(R.id.left_menu_list);
		// 已选人数
		selecTextView = (TextView)findViewById(R.id.textview_num);
		selecTextView.setText("" + SQLTransaction.getInstance().getSelectedCount());
		//跳转到已选人员界面按钮
		selectedButton = (TextView)findViewById(R.id.selectedButton);
		selectedButton.setOnClickListener(onClickListener);
		//返回按钮
		goBackButton = (ImageButton)findViewById(R.id.back);
		goBackButton.setOnClickListener(onClickListener);
		//确定按钮
		comfirmButton = (Button)findViewById(R.id.comfirm);
		comfirmButton.setOnClickListener(onClickListener);
		//A~Z导航条
		letterSideBar = (LetterSideBar)this.findViewById(R.id.letter_sidebar);
		letterSideBar.setOnTouchingLetterChangedListener(new LetterListViewListener());
		//搜索框
		filterEditText = (EditText) findViewById(R.id.filter_edittext);
		filterEditText.addTextChangedListener(mTextWatcher);
		filterEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus){
				if(hasFocus){
					filterEditText.setHint("");
				}else{
					filterEditText.setHint(getResources().getString(R.string.search));
				}
			}
			
		});
		//软键盘
		imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// 获取已选人员的最大排序序号
		selectOrderIndex = SQLTransaction.getInstance().getSelectMaxOrderIndex();
        Log.i("wcstest", "selectOrderIndex == " + selectOrderIndex);
		
		// 初始化布局
		findViews();
		//弹出菜单的监听事件
		setListener();
		//获取分组列表
		groupList = SQLTransaction.getInstance().queryHrmGroup();
		//分组列表显示适配器
		mAdapter = new MenuAdapter(groupList);
		
		mList.setAdapter(mAdapter);
		//分组列表中的条目单击监听事件
		mList.setOnItemClickListener(leftListItemClickListener);
	}
	
	// 初始化弹出别表及监听事件等
	private void findViews() {
		// The popup layout is inflated on its own, without a parent, so its views are reached
		// through view rather than the activity.
		View view = LayoutInflater.from(this).inflate(R.layout.hr_group_popup_layout, null);
		//弹出菜单按钮的框布局
		composerButtonsWrapper = (RelativeLayout) view.findViewById(R.id.composer_buttons_wrapper);
		
		popupMenu = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// The background drawable together with outside-touchable lets a touch outside the popup
		// dismiss it; focusable lets it take key events such as Back.
		popupMenu.setBackgroundDrawable(new BitmapDrawable());
		popupMenu.setFocusable(true);
		popupMenu.setOutsideTouchable(true);
		popupMenu.update();
		// A tap on the popup's empty area runs the out-animation instead of dismissing at once;
		// MyAnimations receives popupMenu for the closing step.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupDismiss();
			}
		});
		
		// Looked up in the activity layout, not in the popup view, because this button opens the
		// popup.
		composerButtonsShowHideButton = (TextView) findViewById(R.id.composer_buttons_show_hide_button);
	}
	
	private void popupDismiss() {
		MyAnimations.startAnimationsOut(composerButtonsWrapper, 300,popupMenu);
	}
	
	//监听事件
	private void setListener() {
		composerButtonsShowHideButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupMenu.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				MyAnimations.startAnimationsIn(composerButtonsWrapper, 300);
			}
		});
		
		// Every child of the wrapper is cast to TextView, so any other view type there would throw
		// ClassCastException.
		for (int i = 0, len = composerButtonsWrapper.getChildCount(); i < len; i++) {
			final int position = i;
			TextView smallIcon = (TextView) composerButtonsWrapper.getChildAt(i);
			 smallIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					Animation mAnimation = MyAnimations.getMaxAnimation(400);
					mAnimation.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							Message msg = new Message();
							msg.what = 1001;
							mHandler.sendMessage(msg);
							
							// Only the people and music icons open another activity. This activity
							// finishes so it leaves the back stack; other icons just close the
							// popup.
							switch (v.getId()) {
							case R.id.composer_button_people:
								startActivity(new Intent(
										CommonGroupActivity.this,
										HRAllActivity.class));
								finish();
								overridePendingTransition(R.anim.in_from_right, R.anim.fade);
								break;
								
							case R.id.composer_button_music:
								startActivity(new Intent(
										CommonGroupActivity.this,
										OrganizationActivity.class));
								finish();
								overridePendingTransition(R.anim.in_from_right, R.anim.fade);
								break;
							}
						}
					});
					smallIcon.clearAnimation();
					smallIcon.startAnimation(mAnimation);
						
						for (int i = 0, len = composerButtonsWrapper.getChildCount(); i < len; i++) {
							  if (i != position) {
							    TextView smallIcon = (TextView) composerButtonsWrapper.getChildAt(i);
							    Animation mAnimation1 = MyAnimations.getMiniAnimation(300);
							    mAnimation1.setAnimationListener(new AnimationListener() {
									
									@Override
									public void onAnimationStart(Animation animation) {
									}
									
									@Override
									public void onAnimationRepeat(Animation animation) {
									}
									
									@Override
									public void onAnimationEnd(Animation animation) {
										Message msg = new Message();
										msg.what = 1001;
										mHandler.sendMessage(msg);
									}
								});
							    smallIcon.clearAnimation();
							    smallIcon.startAnimation(mAnimation1);
							  }
							}
				}
			});
		}
	}
	
	//选择部分监听事件
	private OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.selectedButton:
                Intent i = new Intent(CommonGroupActivity.this,
                        SelectedPeopleActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.in_from_right, R.anim.fade);
                break;
            case R.id.back:
            	
            	// Saves operationStatus "2" for a back exit and "0" for confirm; commit() writes
            	// synchronously, before the activity closes.
            	EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
            	
                finish();
                break;

            case R.id.comfirm:
            	
            	EMobileApplication.mPref.edit().putString("operationStatus", "0").commit();

                HRActivityManager.getInstance().close();
                break;

            default:
                break;
            }
        }

    };

	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each touch-down while a view has focus, the keyboard is hidden. The search box keeps
        // focus only if it holds non-blank text; otherwise focus is cleared, and the focus
        // listener brings the hint back.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 获得当前得到焦点的View
            if (this.getCurrentFocus() != null) {
                // 获得View的WindowToken，传给InputMethodManager，来隐藏软键盘
                CloseSoftInput(this.getCurrentFocus());
            	if(filterEditText.getText().toString().trim().length() == 0){
            		filterEditText.clearFocus();
            	}else{
            		filterEditText.requestFocus();
            	}
            }
        }
        // The event is always passed on, so the touch still reaches the target view.
        return super.dispatchTouchEvent(ev);
    }

    // 隐藏软键盘
    protected void CloseSoftInput(View v) {
        // Does nothing when there is no view or the view is not attached to a window, because then
        // there is no token to hide the keyboard from.
        if (v == null) {
            return;
        }
        if (null != v.getWindowToken()) {
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }
	
    //右侧搜索框
	private final TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// 如果搜索框有字符，则调用filterByKey()过滤，如果为空 ,则显示全部
			if (s.toString().trim().length() > 0) {
				adapter = new HRListAdapter(CommonGroupActivity.this, mHandler,filterByKey(s.toString()),dataList);
			} else {
				adapter = new HRListAdapter(CommonGroupActivity.this, mHandler,dataList,dataList);
			}
			contentListView.setAdapter(adapter);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	//A~Z导航搜索监听事件
	private class LetterListViewListener implements OnTouchingLetterChangedListener{
		@Override
		public void onTouchingLetterChanged(String s) {
			// Scrolls to the first entry at or after the touched letter by counting entries whose
			// lowercase first pinyin letter comes before it. For "C", the limit is 67+32=99, so
			// with PYName starts a, a, b, c the entries 'a'(97), 'a', 'b'(98) count, num=3, and
			// row 3 moves to the top. "A" always gives 0. This assumes dataList is sorted.
			if(s != null) {
				try {
					int num = 0;
					for (int i = 0; i < dataList.size(); i++) {
						
						if (s.equals("A")) {
							num =0;
						}
						else if (character2ASCII(dataList.get(i).get("PYName").substring(0,1)) < character2ASCII(s)+32) {
							num++;
						}
					}
					
		            contentListView.setSelectionFromTop(num, 0);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	// 将字母转换为ascii码
	public int character2ASCII(String s){
		// Joins each character's decimal code as text and parses the result. For one character
		// this is its code ("A" gives 65), but "AB" gives 6566, and long strings overflow int and
		// throw NumberFormatException.
		char temp[] = s.toCharArray();
		StringBuilder result = new StringBuilder();
		for(char each:temp){
			result.append((int)each);
		}
		String ascii = result.toString();
		return Integer.parseInt(ascii);
	}
		
	// 按拼音或姓名前缀对搜索Item进行过滤
	private ArrayList<Map<String, String>> filterByKey(String key) {
		ArrayList<Map<String, String>> itemList = new ArrayList<Map<String, String>>();
		// The prefix match is case-sensitive and checks PYName first, then Name. A null value in
		// either field throws NullPointerException. Empty or null input gives an empty list.
		if (dataList != null && dataList.size() > 0) {
			for (Map<String, String> iterable_element : dataList) {
				if (iterable_element.get("PYName").startsWith(key)
						|| iterable_element.get("Name").startsWith(key)) {
					itemList.add(iterable_element);
				}
			}
		} else {
			return itemList;
		}
		return itemList;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			if (filterEditText != null) {
				// The watcher is taken off while the text is cleared, so setText("") does not
				// rebuild the adapter an extra time.
				filterEditText.removeTextChangedListener(mTextWatcher);
				filterEditText.setText("");// clear content
				filterEditText.addTextChangedListener(mTextWatcher);
			}
			
			// With no groups, dataList is never loaded here and stays null on the first resume, so
			// the right list stays empty.
			if(groupList.size() > 0)
			{
				// Reloads the active group on every resume, so changes made in
				// SelectedPeopleActivity show when the user returns.
				dataList = SQLTransaction.getInstance().queryHrmResourceByGroup(groupList.get(mActivePosition).get("ID"));
				adapter = new HRListAdapter(CommonGroupActivity.this, mHandler,dataList,dataList);
				contentListView.setAdapter(adapter);
				contentListView.setOnScrollListener(mScrollListener);
			}
			
			selecTextView.setText("" + SQLTransaction.getInstance().getSelectedCount());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private OnScrollListener mScrollListener = new OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The adapter's busy flag is true only while the list flings; any state change then
			// redraws visible rows through notifyDataSetChanged.
			switch(scrollState){  
            case OnScrollListener.SCROLL_STATE_IDLE:  
            	adapter.setFlagBusy(false);
                break;  
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:  
            	adapter.setFlagBusy(false);
                break;  
            case OnScrollListener.SCROLL_STATE_FLING:  
            	adapter.setFlagBusy(true);
                break;  
            } 
            
            adapter.notifyDataSetChanged();
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
	
	//左侧分组列表内容
	private class MenuAdapter extends BaseAdapter {
		
		/**
		 * Holds the same list object as groupList, not a copy.
		 */
		private ArrayList<Map<String, String>> mItems;
		
		MenuAdapter(ArrayList<Map<String, String>> items) {
			mItems = items;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are reused; the menu_row_item root must be a LeftBottomTextView, because
			// it is cast both to that type and to TextView.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.menu_row_item, parent, false);
			}
			// mActivePosition picks the highlighted row: grey with the blue marker for the active
			// group, grey3 without it for the rest.
			if (position == mActivePosition) {
				convertView.setBackgroundColor(getResources().getColor(R.color.grey));
				((LeftBottomTextView)convertView).setHasBlue(true);
			} else {
				convertView.setBackgroundColor(getResources().getColor(R.color.grey3));
				((LeftBottomTextView)convertView).setHasBlue(false);
			}
				convertView.invalidate();
			TextView tv = (TextView)convertView;
			tv.setText(mItems.get(position).get("Name"));
			return convertView;
		}
	}
	
	private AdapterView.OnItemClickListener leftListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Tapping the row that is already active does nothing, so no extra query or adapter
			// rebuild runs.
			if (mActivePosition != position) {
				selecTextView.setText("" + SQLTransaction.getInstance().getSelectedCount());
				mActivePosition = position;
				mAdapter.notifyDataSetChanged();
				if(groupList.size() > 0)
				{
					dataList = SQLTransaction.getInstance().queryHrmResourceByGroup(groupList.get(mActivePosition).get("ID"));
					// Any text still in the search box is applied to the newly chosen group, so
					// the filter stays the same when the group changes.
					String key = filterEditText.getText().toString();
					adapter = new HRListAdapter(CommonGroupActivity.this, mHandler,key.trim().length() > 0 ? filterByKey(key) : dataList,dataList);
					contentListView.setAdapter(adapter);
				}
			}
		}
	};

}
