/*
 * Shows the selected entries held by the application object as a drag-sortable list, where the
 * user can reorder them, remove one or all, and filter by the start of each entry's "show1" text.
 * orginaList is the full selection, and every adapter works on its own copy of either that list or
 * a filtered part of it, so each change is applied to both. The counter text always shows the size
 * of orginaList. Removal marks a map's "selected" value as "0". Confirm and back each write an
 * "operationStatus" preference before leaving.
 */
package com.calvivik.pad;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calvivik.view.widget.DragSortListView;
import com.calvivik.view.base.BaseHrActivity;
import com.calvivik.view.util.HRActivityManager;

import java.util.ArrayList;
import java.util.Map;

public class SelectedCommonListActivity extends BaseHrActivity {
	private DragSortListView dragSortListView;
	//拖动排序
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// A drop where from equals to means the row went back to its starting place, so
			// nothing is reordered or saved.
			if (from != to) {
				Map<String, String> item = myAdatper.getItem(from);
				ArrayList<Map<String, String>> items = myAdatper.getDataList();
				// The row is removed by object and reinserted at index to, so the adapter copy
				// matches what the list view shows after the drag.
				items.remove(item);
				items.add(to, item);
				myAdatper.notifyDataSetChanged();
				// The adapter holds its own copy of the list, so the reordered rows are written back
				// into their slots in the full selected list. Example: [A,B,C] with from 0 and to
				// 2 gives [B,C,A].
				int slot = 0;
				// The loop stops once every adapter row has been placed, and rows of orginaList
				// that the adapter does not show keep their slots.
				for (int i = 0; i < orginaList.size() && slot < items.size(); i++) {
					if (items.contains(orginaList.get(i))) {
						orginaList.set(i, items.get(slot++));
					}
				}
				// Hands the reordered full list back to the application object, where onCreate
				// reads the selection from.
				EMobileApplication.mApplication.setSelectedList(orginaList);
			}
		}
	};
	private ImageButton goBackButton;
	
	private Button comfirmButton;

	private EditText filterEditText;

	private InputMethodManager imm;
	/**
	 * Full selected list, read from the application object in onCreate; the counter and the
	 * unfiltered adapter come from it.
	 */
	private ArrayList<Map<String, String>> orginaList;
	
	private TextView selecTextView;
	
	private TextView clear;
	
	private MyAdatper myAdatper;
	/**
	 * Loaded on the first single removal and reused for later ones.
	 */
	private Animation scaleAnimation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HRActivityManager.getInstance().add(this);
		if(savedInstanceState != null){
			orginaList = (ArrayList<Map<String, String>>)savedInstanceState.getSerializable("dataList");
		}
		setContentView(R.layout.selected_list_layout);
		String title = getIntent().getStringExtra("title");
		
		if(title!=null && !"".equals(title)){
			TextView  titleText = (TextView)findViewById(R.id.title);
			titleText.setText(title);
		}
		
		clear = (TextView) findViewById(R.id.selectedButton);
		clear.setOnClickListener(onClickListener);
		
		//模糊搜索
		filterEditText = (EditText) findViewById(R.id.filter_edittext);
		filterEditText.addTextChangedListener(mTextWatcher);
		
		filterEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					filterEditText.setHint("");
				}else{
					filterEditText.setHint(getResources()
							.getString(R.string.search));
				}
			}
		});
		
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		//获取已选数据
		orginaList = EMobileApplication.mApplication.getSelectedList();
		
		//已选列表
		dragSortListView = (DragSortListView) findViewById(R.id.dragSortListView);
		dragSortListView.setDropListener(onDrop);
		// The adapter copies the list, so later changes must be made to both orginaList and the
		// adapter's list.
		myAdatper = new MyAdatper(orginaList);
		dragSortListView.setAdapter(myAdatper);
		
		comfirmButton = (Button) findViewById(R.id.comfirm);
		comfirmButton.setOnClickListener(onClickListener);

		goBackButton = (ImageButton) findViewById(R.id.back);
		goBackButton.setOnClickListener(onClickListener);
		
		//已选中数量
		selecTextView = (TextView) findViewById(R.id.textview_num);
		selecTextView.setText("" + orginaList.size());
	}

	//隐藏键盘
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each finger-down the keyboard is hidden, and focus stays in the filter box only while
		// it holds non-blank text.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null) {
				CloseSoftInput(getCurrentFocus());
				if (filterEditText.getText().toString().trim().length() == 0) {
					filterEditText.clearFocus();
				}else{
					filterEditText.requestFocus();
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	protected void CloseSoftInput(View view) {
		if (view != null && view.getWindowToken() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under "dataList", the same key onCreate reads when the activity is recreated.
		outState.putSerializable("dataList", orginaList);
	};

	//清除所有已选
	private void removeAll(){
		if(myAdatper != null && myAdatper.getDataList() != null){
			// Each map is marked "selected" = "0" before the lists are emptied, because afterwards
			// this activity holds no reference to them.
			for(int i=0;i < orginaList.size();i++){
				orginaList.get(i).put("selected", "0");;
			}
			// Both the adapter copy and orginaList are cleared, so the rows and the count of 0
			// agree.
			myAdatper.getDataList().clear();
			orginaList.clear();
			selecTextView.setText("" + orginaList.size());
			myAdatper.notifyDataSetChanged();
		}
		
	}
	
	//搜索过滤
	private ArrayList<Map<String, String>> filterByKey(String key) {
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> map : orginaList) {
			// Match is a case-sensitive prefix test, and maps without "show1" are skipped; key
			// "Li" keeps "Lisa" but not "Eli".
			if (map.get("show1") != null && map.get("show1").startsWith(key)) {
				list.add(map);
			}
		}
		return list;
	}
	
	private final TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Blank or whitespace-only text restores the full list, but the filter itself uses the
			// untrimmed text, so " Li" needs a leading space.
			if (s.toString().trim().length() > 0) {
				// A new adapter is built on each change and stored in myAdatper, so drops and
				// removals then act on the filtered copy.
				myAdatper = new MyAdatper(filterByKey(s.toString()));
			} else {
				myAdatper = new MyAdatper(orginaList);
			}
			dragSortListView.setAdapter(myAdatper);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	

	class MyAdatper extends BaseAdapter {
		private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

		public MyAdatper(ArrayList<Map<String, String>> list) {
			dataList.addAll(list);
		}
		
		public ArrayList<Map<String, String>> getDataList() {
			return dataList;
		}
		
		@Override
		public int getCount() {
			return dataList == null ? 0 : dataList.size();
		}

		@Override
		public Map<String, String> getItem(int position) {
			return dataList != null ? dataList.get(position) : dataList
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position is the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(SelectedCommonListActivity.this).inflate(R.layout.selected_list_item, null);
				holder = new ViewHolder();
				holder.deleteButton = (Button) convertView.findViewById(R.id.click_remove);
				holder.nameTextView = (TextView) convertView.findViewById(R.id.user_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.nameTextView.setText(dataList.get(position).get("show1"));
			// The position is set on every bind, so a recycled row's button reports the row it now
			// shows.
			holder.deleteButton.setTag(position);
			holder.deleteButton.setOnClickListener(deleteClickListener);
			return convertView;
		}

		private OnClickListener deleteClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				int position = (Integer) view.getTag();
				removeItem(position);
			}
		};
		
		private void removeItem(int position){
			if(scaleAnimation == null){
				scaleAnimation = AnimationUtils.loadAnimation(SelectedCommonListActivity.this, R.anim.scale);
			}
			
			//变更下层列表选择状态
			dataList.get(position).put("selected","0");
			orginaList.remove(dataList.get(position));
			dataList.remove(position);
			
			// Clearing first lets a quick second removal restart the scale animation on the
			// counter.
			selecTextView.clearAnimation();
			selecTextView.setText(""+orginaList.size());
			selecTextView.startAnimation(scaleAnimation);
			
			// myAdatper is the outer field, the adapter currently set on the list view.
			myAdatper.notifyDataSetChanged();
		}	
	}

	private final class ViewHolder {
		public TextView nameTextView;
		public Button deleteButton;
	}

	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.comfirm:
				// Status "0" is written synchronously with commit before closeAll, a method from
				// BaseHrActivity, runs.
				EMobileApplication.mPref.edit().putString("operationStatus", "0").commit();
				closeAll();
				break;
			case R.id.back:
				// Back stores status "2" and returns result code 30 to the caller before
				// finishing.
				EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
				setResult(30);
				finish();
				break;
			case R.id.selectedButton:
				// Clears the whole selection but stays on this screen.
				removeAll();
				break;
			default:
				break;
			}
		}
	};
}
