/*
 * Shows the people stored under "SelectedOrder" in a drag-sortable list where the user can reorder
 * them, filter by name prefix, remove one person or clear all, and then confirm. onCreate loads
 * dataList from SQLTransaction. The adapter, the drop listener, the delete buttons and the text
 * watcher all read or replace that shared list. The dataChange flag records deletions so that
 * cancel and back report RESULT_OK. Confirm writes each person's position through
 * updateHrmResource, calls ActivityUtil.createGroup, resets the "operationStatus" preference and
 * finishes with RESULT_OK. The clear popup instead returns RESULT_CANCELED with a "clearAllData"
 * extra.
 */
package com.calvivik.view;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.DragSortListView;

import java.util.ArrayList;
import java.util.Map;

public class OrderSelectedPeopleActivity extends BaseDialogActivity{
	
	/**
	 * Rows behind the adapter, one map per person with keys such as "ID", "Name", "PYName" and
	 * "HeaderURL". The filter and state restore replace the whole list, so the adapter must always
	 * read this field and never keep its own copy.
	 */
	private ArrayList<Map<String, String>> dataList;
	/**
	 * Set only by the per-row delete button. Cancel and back then return RESULT_OK instead of the
	 * default result, so the caller can see that rows were already set to "0" in the database.
	 */
	private boolean dataChange;
	
	private MyAdatper myAdatper;
	private EditText filterEditText;
	private InputMethodManager imm;
	private PopupWindow window;
	
	private DragSortListView dragSortListView;
    private TextView selectedButton;
    
    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Moves the dragged map in memory only; the order reaches the database on confirm. For
            // example, from=0 and to=2 on [A,B,C]: removing A gives [B,C], and inserting at 2
            // gives [B,C,A].
            if (from != to) {
                Map<String, String> item = myAdatper.getItem(from);
                dataList.remove(item);
                dataList.add(to, item);
                myAdatper.notifyDataSetChanged();
            }
        }
    };
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Entry animation; the overridden finish plays the matching exit pair.
		overridePendingTransition(R.anim.push_bottom_in,R.anim.push_bottom_out);
		setContentView(R.layout.order_selected_people_layout);
		// The clear, cancel and transparent background views all go through the shared switch in
		// onClickListener.
		findViewById(R.id.clear).setOnClickListener(onClickListener);
		findViewById(R.id.cancle).setOnClickListener(onClickListener);
		findViewById(R.id.tran_view).setOnClickListener(onClickListener);
		filterEditText = (EditText) findViewById(R.id.filter_edittext);
		filterEditText.addTextChangedListener(mTextWatcher);
		// The hint is blanked while the field has focus and restored to the search string when
		// focus leaves, which happens on any touch-down through dispatchTouchEvent.
		filterEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					filterEditText.setHint("");
				}else{
					filterEditText.setHint(getResources().getString(R.string.search));
				}
			}
		});
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		// The same "SelectedOrder" query is rerun by the filter and by confirm to get the full,
		// unfiltered list.
		dataList = SQLTransaction.getInstance().selectedList("SelectedOrder");
		selectedButton = (TextView) findViewById(R.id.selectedButton);
		findViewById(R.id.selectedButton).setOnClickListener(onClickListener);
		// The label shows the person count through the sure_and_num format; the delete listener
		// refreshes it.
		selectedButton.setText(String.format(getString(R.string.sure_and_num), dataList.size()));
		dragSortListView = (DragSortListView) findViewById(R.id.dragSortListView);
		
		myAdatper = new MyAdatper();
		dragSortListView.setAdapter(myAdatper);
		dragSortListView.setOnScrollListener(mScrollListener);
		dragSortListView.setDropListener(onDrop);
	}
	

	
	/**
	 * Caches a row's subviews in the row's tag so a recycled convertView is rebound without
	 * further findViewById calls.
	 */
	private final class ViewHolder {
		public TextView nameTextView;
		public TextView jobTitle;
		public TextView subCompany;
		public TextView subDepartment;
		public Button deleteButton;
		public ImageView userFace;
		public View offset_line;
	}
	
	class MyAdatper extends BaseAdapter{
		/**
		 * True only while the list is flinging; it is handed to DisplayImage on every bind.
		 */
		private boolean mBusy = false;
		private RotateAnimation mRotateAnimation;
		private RotateAnimation mReverseRotateAnimation;
		private ImageLoader mImageLoader;
		
		/**
		 * The button tag holds the row position written in getView, so the click removes that row
		 * from both the database and dataList.
		 */
		private View.OnClickListener deleteClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int index = (Integer) v.getTag();
				removeItem(index);
				dataChange = true;
				selectedButton.setText(String.format(getString(R.string.sure_and_num), dataList.size()));
			}
		};
		
		public MyAdatper(){
			mRotateAnimation = new RotateAnimation(0, 90, 
					Animation.RELATIVE_TO_SELF, 0.5f, 
					Animation.RELATIVE_TO_SELF, 0.5f);
			mRotateAnimation.setFillAfter(true);
			mRotateAnimation.setDuration(500);
			mReverseRotateAnimation = new RotateAnimation(90, 0, 
					Animation.RELATIVE_TO_SELF, 0.5f, 
					Animation.RELATIVE_TO_SELF, 0.5f);
			mReverseRotateAnimation.setFillAfter(true);
			mReverseRotateAnimation.setDuration(500);
			mImageLoader = ImageLoader.getInstance(OrderSelectedPeopleActivity.this);
		}
		
		@Override
		public int getCount() {
			// A null list is treated as empty.
			return dataList == null ? 0: dataList.size();
		}

		@Override
		public Map<String, String> getItem(int position) {
			return dataList != null ? dataList.get(position):dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so ids shift after any drag or delete.
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and looks up the subviews only for brand-new rows; recycled rows reuse the
			// holder stored in their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(OrderSelectedPeopleActivity.this).inflate(R.layout.selected_people_item_new, null);
				holder = new ViewHolder();
				holder.deleteButton = (Button) convertView.findViewById(R.id.click_remove);
				holder.userFace = (ImageView) convertView.findViewById(R.id.user_face);
				holder.nameTextView = (TextView) convertView.findViewById(io.rong.imkit.R.id.user_name);
				holder.jobTitle = (TextView) convertView.findViewById(R.id.job_title);
				holder.subCompany = (TextView) convertView.findViewById(R.id.sub_company);	
				holder.subDepartment = (TextView) convertView.findViewById(R.id.sub_department);	
				holder.offset_line = convertView.findViewById(R.id.offset_line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Builds the avatar URL from Constants.serverAdd with "client" replaced by
			// "downloadpic", HeaderURL as the url parameter and thumbnail=1. A missing or blank
			// HeaderURL shows the placeholder, so a recycled row never keeps an old face.
			if(dataList.get(position).get("HeaderURL") != null && dataList.get(position).get("HeaderURL").trim().length() > 0){
				String imageUrl = Constants.serverAdd.replace("client", "downloadpic")+"?url="+ dataList.get(position).get("HeaderURL")+"&thumbnail=1";
				mImageLoader.DisplayImage(imageUrl, holder.userFace ,mBusy);
			}else{
				holder.userFace.setImageResource(R.drawable.widget_dface_loading);
			}
			holder.nameTextView.setText(dataList.get(position).get("Name"));
			holder.jobTitle.setText(dataList.get(position).get("title"));
			holder.subCompany.setText(dataList.get(position).get("SubCompanyName"));
			holder.subDepartment.setText(dataList.get(position).get("DepartmentName"));
			// The tag is rewritten on every bind because a recycled row may now show another
			// position.
			holder.deleteButton.setTag(position);
			holder.deleteButton.setOnClickListener(deleteClickListener);
			// Only the last row shows the offset line. With 3 rows, position 2 is VISIBLE and
			// positions 0 and 1 are INVISIBLE.
			if(position == getCount()-1){
				holder.offset_line.setVisibility(View.VISIBLE);
			}else{
				holder.offset_line.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
		
	   public void setFlagBusy(boolean busy) {
		   mBusy = busy;
	   }
	   
	
	}
	
	
	/**
	 * The token comes from the current focus, not from the view argument, which only gates the
	 * call: nothing happens when it is null or detached.
	 */
	protected void CloseSoftInput(View view) {
		
		if (view != null && view.getWindowToken() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Opens a full-screen popup from the bottom. Tapping its background dismisses it. clear_all
	 * finishes with RESULT_CANCELED and the "clearAllData" extra without touching the database
	 * rows here.
	 */
	private void showClearPop(){
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View mView = inflater.inflate(R.layout.select_clear, null);
			window = new PopupWindow(mView,ViewGroup.LayoutParams.FILL_PARENT ,ViewGroup.LayoutParams.FILL_PARENT);
			window.setFocusable(true);
			window.setBackgroundDrawable(new BitmapDrawable());
			window.setAnimationStyle(R.style.mypopwindow_anim_style);
			window.showAtLocation(mView, Gravity.BOTTOM, 0, 0);  //设置layout在PopupWindow中显示的位置
			mView.setOnClickListener(new View.OnClickListener(){ 
				 
        		@Override 
        		public void onClick(View v) { 
        			window.dismiss(); 
        		} 
        	});
			
			mView.findViewById(R.id.clear_all).setOnClickListener(new View.OnClickListener(){ 
        		@Override 
        		public void onClick(View v) {	
        			Intent intent = new Intent();
        			intent.putExtra("clearAllData", true);
        			setResult(RESULT_CANCELED, intent);
        			window.dismiss();
        			finish();
        		} 
        	});
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancle:
			case R.id.tran_view:
				// Without a deletion no result is set, so the caller gets the Activity default,
				// RESULT_CANCELED.
				if(dataChange){
					setResult(RESULT_OK);
				}
				finish();
				break;
			case R.id.comfirm://确定
			case R.id.selectedButton:
			    // Positions are written 1-based in list order, so [A,B,C] stores A="1", B="2",
			    // C="3". While a filter is active, dataList holds only the filtered people, so
			    // their order is written into their slots in the full stored list first.
			    ArrayList<Map<String, String>> orderList = dataList;
			    if (filterEditText.getText().toString().trim().length() > 0) {
			        orderList = SQLTransaction.getInstance().selectedList("SelectedOrder");
			        int next = 0;
			        for (int i = 0; orderList != null && i < orderList.size(); i++) {
			            // contains compares maps by content. For example, stored [A,B,C,D] with
			            // filtered rows dragged to [C,A]: the slots holding A and C (0 and 2)
			            // receive C then A, giving [C,B,A,D], so the people outside the filter
			            // keep their places.
			            if (next < dataList.size() && dataList.contains(orderList.get(i))) {
			                orderList.set(i, dataList.get(next++));
			            }
			        }
			    }
			    // An empty list writes nothing. Otherwise each person's ID is written with "1" and
			    // their position.
			    if (orderList != null && orderList.size() > 0) {
                    for (int i = 0; i < orderList.size(); i++) {
                        SQLTransaction.getInstance().updateHrmResource(orderList.get(i).get("ID"), "1", "" + (i+1));
                    }
                }
				// The group is created after the order is written, then the preference is reset
				// before returning RESULT_OK.
				ActivityUtil.createGroup(OrderSelectedPeopleActivity.this);
				EMobileApplication.mPref.edit().putString("operationStatus", "0").commit();
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.clear:
				showClearPop();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Flinging sets the adapter busy and idle or touch-scroll clears it. Each state change rebinds
	 * the visible rows so DisplayImage sees the new flag.
	 */
	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				myAdatper.setFlagBusy(false);
			break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				myAdatper.setFlagBusy(false);
			break;
			case SCROLL_STATE_FLING:
				myAdatper.setFlagBusy(true);
			break;
			}
			myAdatper.notifyDataSetChanged();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
			
	};
	
	/**
	 * Every exit, including back, confirm and the popup, passes through here, so the exit
	 * animation always follows super.finish.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_top_in,R.anim.push_top_out1);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back keys are consumed; other keys get the default handling. The back key goes through
        // onBackPressed, so the dataChange handling there applies to it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        // Returns true for every back event, including repeats. Repeats are consumed without
        // calling onBackPressed.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onBackPressed() {
		// Same result rule as the cancel button: RESULT_OK only after a deletion.
		if(dataChange){
			setResult(RESULT_OK);
		}
		finish();
	}
	
	/**
	 * Marks every listed person "0" in the database, flags the change and empties the list in
	 * place, so the adapter sees the same object.
	 */
	private void removeAll(){
		if(dataList != null){
			for(int i = 0; i <dataList.size(); i++){
				SQLTransaction.getInstance().updateHrmResource(dataList.get(i).get("ID"), "0");
			}
			dataChange = true;
			dataList.clear();
			if(myAdatper != null){
				myAdatper.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * The database update reads the row's ID, so it must run before the row is removed from
	 * dataList.
	 */
	private void removeItem(int index){
		SQLTransaction.getInstance().updateHrmResource(dataList.get(index).get("ID"), "0");
		dataList.remove(index);
		myAdatper.notifyDataSetChanged();
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the list as shown, including an active filter or an unconfirmed reorder.
		outState.putSerializable("dataList", dataList);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so a saved list replaces the one just loaded from the database; a
		// null entry keeps the loaded list.
		ArrayList<Map<String, String>> savedList = (ArrayList<Map<String, String>>) savedInstanceState.getSerializable("dataList");
		if (savedList != null) {
			dataList = savedList;
			myAdatper.notifyDataSetChanged();
		}
	}
	
	/**
	 * Any touch-down while a view has focus hides the keyboard and clears the filter's focus,
	 * which restores its hint. The event is then dispatched normally.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if(getCurrentFocus() != null){
				CloseSoftInput(getCurrentFocus());
				filterEditText.clearFocus();
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	private final TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Filtering searches the full list reloaded from the database, so going from "zh" back
			// to "z" finds every "z" match. An empty or blank text shows the full list from the
			// database.
			if(s.toString().trim().length() > 0){
				// The full list must be reloaded first because filterByKey scans the dataList
				// field, not the database.
				dataList = SQLTransaction.getInstance().selectedList("SelectedOrder");
				dataList = filterByKey(s.toString());
			}else{
				dataList = SQLTransaction.getInstance().selectedList("SelectedOrder");
			}
			myAdatper.notifyDataSetChanged();
		}
	};
	
	/**
	 * Keeps, in stored order, the rows whose "PYName" or "Name" starts with the key. The match is
	 * case-sensitive, so "Li" keeps "Lisa" but not "lisa".
	 */
	private ArrayList<Map<String, String>> filterByKey(String key){
		ArrayList<Map<String, String>> resultList = new ArrayList<Map<String,String>>();
		for(Map<String, String> iterable_element : dataList){
			if(iterable_element.get("PYName").startsWith(key) || iterable_element.get("Name").startsWith(key)){
				resultList.add(iterable_element);
			}
		}
		return resultList;
	}
	
}
