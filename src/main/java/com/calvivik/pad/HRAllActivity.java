/*
 * Shows a searchable, letter-indexed list of everyone returned by SQLTransaction, plus a bottom
 * popup menu that leads to other screens. Each onResume clears the filter box and reloads the list
 * on an AsyncTask, then installs a new HRListAdapter that receives mHandler. Typing in the filter
 * box replaces the adapter with one built from the entries whose PYName or Name starts with the
 * typed text. Handler message 1000 refreshes the selected-count badge, and the popup's button
 * animations post 1001 messages that close the popup. The back and confirm buttons store an
 * "operationStatus" preference before leaving.
 */
package com.calvivik.pad;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.SelectedPeopleActivity;
import com.calvivik.pad.adapter.HRListAdapter;
import com.calvivik.view.widget.LetterSideBar;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.animation.MyAnimations;
import com.calvivik.view.base.BaseHrActivity;
import com.calvivik.view.sqlite.SQLTransaction;

import java.util.ArrayList;
import java.util.Map;

public class HRAllActivity extends BaseHrActivity{
	/** 全部人员数据 */
	private ArrayList<Map<String, String>> dataList;
	/**
	 * Set in onCreate but only given an adapter once the AsyncTask from onResume finishes; after
	 * that, each filter change replaces its adapter.
	 */
	private ListView listView;
	/** 人名拼音slide view **/
	private LetterSideBar letterSideBar;
	/** 返回按钮 **/
	private ImageButton goBackButton;
    /** 确定按钮 **/
    private Button comfirmButton;
    /** slide button**/
	private TextView composerButtonsShowHideButton;
    /** 搜索 **/
    private EditText filterEditText;
    /** 人员列表Adapter **/
    private HRListAdapter adapter;
    /** 键盘控制类 **/
    private InputMethodManager imm;
    
	/**
	 * Counts 1001 messages since the popup was last shown; it is reset to 0 when the popup opens
	 * and when the close threshold is reached.
	 */
	private int msgCount = 0;
	
	/** popup menu **/
	private PopupWindow popupMenu;
    /**
     * Lives inside the inflated popup view rather than the activity layout; setListener casts
     * every child to TextView.
     */
    private RelativeLayout composerButtonsWrapper;
    
    /** 已选择人员 **/
    private TextView selecTextView;
    /**
     * Played on the badge each time message 1000 arrives.
     */
    private Animation scaleAnimation;
    private TextView selectedButton;

	/**
	 * Created during field initialisation, so it runs on the thread that builds the activity; it
	 * is passed to every HRListAdapter built here. Message 1000 rereads the count from
	 * SQLTransaction instead of taking it from the message.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1000:
				selecTextView.setText(SQLTransaction.getInstance().getSelectedCount() + "");
				selecTextView.startAnimation(scaleAnimation);
				break;
			case 1001:
				msgCount++;
				// The popup closes only on the third 1001 message; each menu tap sends one per
				// child of composerButtonsWrapper, so the count resets on the third message and
				// each time the popup is shown.
				if(msgCount >= 3){
					msgCount = 0;
					if(popupMenu.isShowing()){
						popupMenu.dismiss();
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Marks the adapter busy only while flinging, and calls notifyDataSetChanged on every state
	 * change so rows rebind once scrolling slows or stops.
	 */
	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hr_all_layout);
		MyAnimations.initOffset(this);
		// findViews has to run before setListener, which uses the popup wrapper and the show/hide
		// button that findViews assigns.
		findViews();
		setListener();
        scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.scale);
		listView = (ListView) this.findViewById(R.id.userListView);
        selecTextView = (TextView) this.findViewById(R.id.textview_num);
        // Shows the stored count at once, before any adapter or handler message exists.
        selecTextView.setText(SQLTransaction.getInstance().getSelectedCount() + "");
        selectedButton = (TextView) this.findViewById(R.id.selectedButton);
        selectedButton.setOnClickListener(onClickListener);
		
		letterSideBar = (LetterSideBar) this
				.findViewById(R.id.letter_sidebar);
		letterSideBar.setOnTouchingLetterChangedListener(new LetterListViewListener());

		filterEditText = (EditText) this.findViewById(R.id.filter_edittext);
		filterEditText.addTextChangedListener(mTextWatcher);
		filterEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					filterEditText.setHint(""); 
				} else {
					filterEditText.setHint(getResources().getString(R.string.search));
				}
			}
		});
		// "input_method" is the value of Context.INPUT_METHOD_SERVICE.
		imm = (InputMethodManager)this.getSystemService("input_method");
		comfirmButton = (Button) this.findViewById(R.id.comfirm);
		comfirmButton.setOnClickListener(onClickListener);
		
		goBackButton = (ImageButton) this.findViewById(R.id.back);
		goBackButton.setOnClickListener(onClickListener);
	}
	
	private void findViews(){
		// Inflated with no parent, so the popup view is not attached to the activity's view tree.
		View popView = LayoutInflater.from(this).inflate(R.layout.hr_all_popup_layout, null);
		composerButtonsWrapper = (RelativeLayout) popView.findViewById(R.id.composer_buttons_wrapper);

		popupMenu = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// A background drawable is set so that the outside-touch setting can dismiss the popup.
		popupMenu.setBackgroundDrawable(new BitmapDrawable());
		popupMenu.setFocusable(true);
		popupMenu.setOutsideTouchable(true);
		popupMenu.update();
		// A tap on the full-screen backdrop plays the out-animation; popupMenu is handed to that
		// call along with the wrapper.
		popView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupDismiss();
			}
		});
		
		composerButtonsShowHideButton = (TextView) this.findViewById(R.id.composer_buttons_show_hide_button);//底部弹出按钮
	}
	
	private void popupDismiss(){
		MyAnimations.startAnimationsOut(composerButtonsWrapper, 300,popupMenu);
	}
	
	private void setListener() {
		composerButtonsShowHideButton.setOnClickListener(new OnClickListener() {//达到底部弹出的效果
			
			@Override
			public void onClick(View v) {
				// Resets the 1001 counter so messages left over from an earlier tap cannot close
				// the new popup early.
				msgCount = 0;
				popupMenu.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				MyAnimations.startAnimationsIn(composerButtonsWrapper, 300);
			}
		});
		// 点击的按钮放大，其余按钮缩小，全部动画结束后关闭弹出菜单
		for (int i = 0; i< composerButtonsWrapper.getChildCount(); i++) {
			final int position = i;
			final TextView smallIcon = (TextView) composerButtonsWrapper.getChildAt(i);
			smallIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View clickedView) {
                	// The tapped button grows for 400 ms; when its animation ends it posts one
                	// 1001 message and may then leave the screen.
                	Animation composer = MyAnimations.getMaxAnimation(400);
                	composer.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							Message message = new Message();
							message.what = 1001;
							mHandler.sendMessage(message);
							// composer_button_music opens OrganizationActivity and
							// composer_button_sleep opens CommonGroupActivity, and both finish
							// this activity; any other id only contributes its 1001 message.
							switch (clickedView.getId()) {
								case R.id.composer_button_music:
									startActivity(new Intent(HRAllActivity.this,OrganizationActivity.class));
									finish();
	                                overridePendingTransition(R.anim.in_from_right,R.anim.fade);
	                                break;
	                            case R.id.composer_button_sleep:
	                            	startActivity(new Intent(HRAllActivity.this,CommonGroupActivity.class));
	                            	finish();
	                                overridePendingTransition(R.anim.in_from_right,R.anim.fade);
	                                break;
							}
						}
					});
                	smallIcon.clearAnimation();
                	smallIcon.startAnimation(composer);
        			// Every other child shrinks for 300 ms and posts its own 1001 message, so with
        			// three children one tap yields three messages, which reaches the close
        			// threshold.
        			for (int i = 0; i< composerButtonsWrapper.getChildCount(); i++) {
        				if(i != position){
        					final TextView smallIcon = (TextView) composerButtonsWrapper.getChildAt(i);
        					Animation smalAnimation = MyAnimations.getMiniAnimation(300);
        					smalAnimation.setAnimationListener(new AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
									
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									Message message = new Message();
									message.what = 1001;
									mHandler.sendMessage(message);
								}
							});
        					smallIcon.clearAnimation();
        					smallIcon.startAnimation(smalAnimation);
        				}
        			}
                }
            });

		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		try{
			if (filterEditText != null) {
				// The watcher is detached while the text is cleared so that setText("") does not
				// rebuild the adapter from dataList, which is still null on the first resume.
				filterEditText.removeTextChangedListener(mTextWatcher);
				filterEditText.setText("");
				filterEditText.addTextChangedListener(mTextWatcher);
			}
			// The query runs off the main thread; onPostExecute runs on it and replaces dataList
			// and the adapter together.
			new AsyncTask<Void, Void, ArrayList<Map<String, String>>>() {
				
				@Override
		        protected ArrayList<Map<String, String>> doInBackground(Void... params) {
					return SQLTransaction.getInstance().queryHRAllPeopel();
				}
				
				@Override
				protected void onPostExecute(ArrayList<Map<String, String>> result) {
					super.onPostExecute(result);
					dataList = result;	
					// The same full list is passed twice; the filter passes the filtered subset
					// first and the full list second.
					adapter = new HRListAdapter(HRAllActivity.this, mHandler, dataList, dataList);
					listView.setAdapter(adapter);
					listView.setOnScrollListener(mScrollListener);
				}
				
			}.execute();
			
			// Runs right after execute returns, without waiting for the query to finish.
			selecTextView.setText(SQLTransaction.getInstance().getSelectedCount() + "");
		}catch (Exception e) {
			e.printStackTrace();
		}

	}
	  @Override
	  public boolean dispatchTouchEvent(MotionEvent ev) {	
	  	// On each touch-down while a view has focus, the keyboard is hidden; the filter box keeps
	  	// focus only if its text is not blank after trimming.
	  	if(ev.getAction() == MotionEvent.ACTION_DOWN && getCurrentFocus()!=null){
	  		CloseSoftInput(getCurrentFocus());
	  		if(filterEditText.getText().toString().trim().length()==0){
	  			filterEditText.clearFocus();
	  		}else{
	  			filterEditText.requestFocus();
	  		}
	  		
	  	}	
	  	return super.dispatchTouchEvent(ev);
	  }
	  /**
	   * Checks the window token of the given view but hides the keyboard using the window token of
	   * the currently focused view.
	   */
	  protected void CloseSoftInput(View view) {  
          if(view != null && view.getWindowToken() != null){  
        	  imm.hideSoftInputFromWindow(getCurrentFocus()  
  	                .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
          }
    }  
	  
	private OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public  void onClick(View clickedView) {
        	switch (clickedView.getId()) {
				case R.id.selectedButton:
					startActivity(new Intent(HRAllActivity.this,SelectedPeopleActivity.class));
					overridePendingTransition(R.anim.in_from_right,R.anim.fade);
	            	break;
					case R.id.back:
						// Back stores "2" and confirm stores "0", using commit so each value is
						// written before the screen closes.
						EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
		            	finish();
		            	break;
		            case R.id.comfirm:
		            	EMobileApplication.mPref.edit().putString("operationStatus", "0").commit();
		            	closeAll();
		            	break;
				}
        }
    };
	
	/**
	 * Scrolls the list so that its top row is where the entries for the touched letter begin.
	 */
	private class LetterListViewListener implements
			com.calvivik.view.widget.LetterSideBar.OnTouchingLetterChangedListener {
		@Override
		public void onTouchingLetterChanged(final String s) {
			int onTouchIndex = 0; // 触摸当前拼音在全部人员列表中的起始下表
			// The position is the number of entries whose first PYName character code is below the
			// touched letter's code plus 32. For "C" the limit is 67 + 32 = 99 ('c'), so entries
			// starting with 'a' or 'b' are counted. This equals the first 'c' row only if dataList
			// is sorted by PYName with lowercase initials.
			for (int i = 0; i < dataList.size(); i++) {
				// For "a" the loop still runs but adds nothing, so the position stays 0.
				if ("a".equals(s)) { // 如果检测到用戶滑动时是a，则设AdapterView在ListView中的起始位置为0
					onTouchIndex = 0;
				} else 
				if (dataList.get(i).get("PYName").trim().length() > 0
						&& character2ASCII(dataList.get(i).get("PYName").substring(0, 1)) < (character2ASCII(s) + 32)) { // +32表示大小写字母的差值，把当前的大写字母转成小写
					onTouchIndex++;
				}
			}
			// An offset of 0 puts the chosen row flush with the top of the list.
			listView.setSelectionFromTop(onTouchIndex, 0);
		}

	};


	
	  /**
	   * Before each rebuild, the old adapter's image cache is cleared. Blank text restores the
	   * full list; otherwise the untrimmed text is used as the prefix, so " li" only matches names
	   * that begin with a space.
	   */
	  private final TextWatcher mTextWatcher = new TextWatcher() {
		  @Override  
	  	  public void onTextChanged(CharSequence s, int start, int before,  
	            int count) {
			  if(adapter != null)
			  {
				  ImageLoader imageLoader = adapter.getImageLoader();
				  if(imageLoader != null)
					  imageLoader.clearCache();
			  }
			  if (s.toString().trim().length() > 0) {
				  adapter = new HRListAdapter(HRAllActivity.this, mHandler, filterByKey(s.toString()), dataList);  
			  } else {
				  adapter = new HRListAdapter(HRAllActivity.this, mHandler, dataList, dataList);  
			  }
			  listView.setAdapter(adapter);
	  	  }  	                    
	      @Override  
	  	  public void beforeTextChanged(CharSequence s, int start, int count,  
	            int after) {  
	  	  }  
		                             
	      @Override  
	  	  public void afterTextChanged(Editable s) {
	  	  } 
	  	};  
	  	                             
	 	 
	   /**
	    * Joins the decimal code of every character and parses the result: "a" gives "97", which is
	    * 97, while "ab" gives "9798", which is 9798. Longer strings overflow int and parseInt
	    * throws; an empty string throws as well. The callers here pass one character.
	    */
	   public int character2ASCII(String kind){   
	       char[] temp = kind.toCharArray();  
	       StringBuilder sb = new StringBuilder();
	       for (char i : temp) {  
			sb.append((int)i);
		   }  
	       String str = sb.toString();
	       return Integer.parseInt(str);  
	    }
		

	   /**
	    * Keeps dataList order and adds the same map objects to the result, so nothing is copied.
	    * The prefix match is case-sensitive and succeeds on either PYName or Name; if nothing
	    * matches, the result is an empty list.
	    */
	   private ArrayList<Map<String, String>> filterByKey(String key){		
	  	  	ArrayList<Map<String, String>> listData = new ArrayList<Map<String, String>>();
	  	  	for(Map<String, String> map : dataList){
	  	  		if(map.get("PYName").startsWith(key) || map.get("Name").startsWith(key)){
	  	  			listData.add(map);
	  	  		}
	  	  	}
	  	  
	  	  	return listData;
		 }
}
