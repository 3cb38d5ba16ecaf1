/*
 * Shows the selected entries held by the application, each a string map with "show1", "show2" and
 * "selected" keys, and lets the user filter, reorder by dragging and remove them. orginaList comes
 * from EMobileApplication.getSelectedList, and MyAdatper keeps its own list of the map references
 * currently on screen. Typing rebuilds the adapter from a prefix filter on "show1". Drops and
 * deletions update both the adapter's list and orginaList so the two stay in step, and drops store
 * the new order back with setSelectedList. Confirm and back record an "operationStatus" preference
 * value before leaving.
 */
package com.calvivik.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.util.HRActivityManager;
import com.calvivik.view.widget.DragSortListView;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SelectedCommonListActivity extends BaseDialogActivity {
	private EditText filterEditText;
	private TextView comfirmButton;
	private TextView goBackButton;
	private TextView selecTextView;
	private ArrayList<Map<String, String>> orginaList;
	private TextView clear;
	private InputMethodManager imm;
	private DragSortListView dragSortListView;
	private MyAdatper myAdatper;
	private Animation scaleAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with HRActivityManager, whose close is called on confirm.
		HRActivityManager.getInstance().add(this);
		if (savedInstanceState != null) {
			orginaList = (ArrayList<Map<String, String>>) savedInstanceState
					.getSerializable("dataList");
		}
		setContentView(R.layout.selected_list_layout);
		String title = getIntent().getStringExtra("title");
		if (title != null && !"".equals(title)) {
			TextView titleText = (TextView) findViewById(R.id.title);
			titleText.setText(title);
		}
		clear = (TextView) findViewById(R.id.selectedButton);
		clear.setOnClickListener(onClickListener);
		filterEditText = (EditText) findViewById(R.id.filter_edittext);
		filterEditText.addTextChangedListener(mTextWatcher);
		filterEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					filterEditText.setHint("");
				} else {
					filterEditText.setHint(getResources().getString(
							R.string.search));
				}

			}
		});
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		orginaList = EMobileApplication.mApplication.getSelectedList();
		dragSortListView = (DragSortListView) findViewById(R.id.dragSortListView);
		dragSortListView.setDropListener(onDrop);
		myAdatper = new MyAdatper(orginaList);
		dragSortListView.setAdapter(myAdatper);
		comfirmButton = (TextView) findViewById(R.id.comfirm);
		comfirmButton.setOnClickListener(onClickListener);
		goBackButton = (TextView) findViewById(R.id.back);
		goBackButton.setOnClickListener(onClickListener);
		selecTextView = (TextView) findViewById(R.id.textview_num);
		// The counter shows the full selection size, not the filtered size.
		selecTextView.setText(orginaList.size() + "");
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch down while a view has focus hides the keyboard. The filter keeps focus only if
		// it holds non-blank text, so its search hint returns when it is empty.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && getCurrentFocus() != null) {
			CloseSoftInput(getCurrentFocus());
			if (filterEditText.getText().toString().trim().length() == 0)
				filterEditText.clearFocus();
			else
				filterEditText.requestFocus();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes with a slide-out animation, and repeated back events are ignored. True is
		// returned for every key, so no key reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
		return true;
	}

	protected void CloseSoftInput(View view) {
		if (view != null && view.getWindowToken() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("dataList", orginaList);
	}

	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {

		@Override
		public void drop(int from, int to) {
			// from and to are positions in the adapter's list, which may be filtered, so the
			// target index in orginaList is looked up before anything moves. Example: orginaList
			// [A, B, C] shown filtered as [A, C], drop(0, 1): toIndex is 2 (C's place), the shown
			// list becomes [C, A], and orginaList goes to [B, C] and then [B, C, A].
			if (from != to) {
				Map<String, String> item = myAdatper.getItem(from);
				int toIndex = orginaList.indexOf(myAdatper.getItem(to));
				ArrayList<Map<String, String>> dataList = myAdatper.getDataList();
				dataList.remove(item);
				dataList.add(to, item);
				myAdatper.notifyDataSetChanged();
				orginaList.remove(item);
				orginaList.add(toIndex, item);
				// The reordered list is handed back to the application, so the new order outlives
				// this screen.
				EMobileApplication.mApplication.setSelectedList(orginaList);
			}

		}
	};


	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

				case R.id.selectedButton:
					removeAll();
					break;

				case R.id.comfirm:
					// Confirm stores "0" and back stores "2" under operationStatus. commit writes
					// synchronously before the screen changes.
					EMobileApplication.mPref.edit().putString("operationStatus", "0")
							.commit();
					HRActivityManager.getInstance().close();
					break;

				case R.id.back:
					EMobileApplication.mPref.edit().putString("operationStatus", "2")
							.commit();
					// Result code 30 is set only on back.
					setResult(30);
					finish();
					break;
			}
		}
	};


	class MyAdatper extends BaseAdapter {
		private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

		/**
		 * Copies the references, not the maps. Edits to an entry's "selected" value therefore show
		 * through orginaList too, while adding or removing here leaves orginaList untouched.
		 */
		public MyAdatper(ArrayList<Map<String, String>> dataList) {
			this.dataList.addAll(dataList);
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
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(SelectedCommonListActivity.this).inflate(
						R.layout.selected_list_item, null);
				holder = new ViewHolder();
				holder.deleteButton = (Button) convertView
						.findViewById(R.id.click_remove);
				holder.nameTextView = (TextView) convertView
						.findViewById(io.rong.imkit.R.id.user_name);
				holder.detailView = (TextView) convertView
						.findViewById(R.id.detail_name);
				convertView.setTag(holder);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Blank values and the literal text "null" are treated as missing: the name is cleared
			// and the detail line is hidden.
			String show1 = dataList.get(position).get("show1");
			if (!StringUtils.isBlank(show1) && !"null".equals(show1)) {
				holder.nameTextView.setText(show1);
			} else {
				holder.nameTextView.setText("");
			}
			String show2 = dataList.get(position).get("show2");
			if (!StringUtils.isBlank(show2) && !"null".equals(show2)) {
				holder.detailView.setText(dataList.get(position).get("show2"));
				holder.detailView.setVisibility(View.VISIBLE);
			} else {
				holder.detailView.setVisibility(View.GONE);
			}
			// The row position is stored on the button because the same listener instance serves
			// every row.
			holder.deleteButton.setTag(position);
			holder.deleteButton.setOnClickListener(deleteClickListener);

			return convertView;
		}

		private View.OnClickListener deleteClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = (Integer) v.getTag();
				removeItem(index);
			}
		};

		private void removeItem(int index) {
			if (scaleAnimation == null) {
				scaleAnimation = AnimationUtils.loadAnimation(SelectedCommonListActivity.this,
						R.anim.scale);
			}
			// index refers to the shown (possibly filtered) list
			dataList.get(index).put("selected", "0");
			// The entry is removed from orginaList before it leaves dataList, so it goes from both
			// lists even when the view is filtered.
			orginaList.remove(dataList.get(index));
			dataList.remove(index);
			selecTextView.clearAnimation();
			// The counter reflects orginaList, so it drops by one whatever the filter shows.
			selecTextView.setText(orginaList.size() + "");
			selecTextView.startAnimation(scaleAnimation);
			myAdatper.notifyDataSetChanged();
		}

	}

	private void removeAll() {
		if (myAdatper == null || myAdatper.getDataList() == null)
			return;
		// Every entry in orginaList, including ones hidden by the filter, is marked unselected and
		// removed. The counter goes to 0 without the scale animation.
		for (int i = 0; i < orginaList.size(); i++) {
			orginaList.get(i).put("selected", "0");
		}
		myAdatper.getDataList().clear();
		orginaList.clear();
		selecTextView.setText(orginaList.size() + "");
		myAdatper.notifyDataSetChanged();
	}

	private final TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			// Each change builds a new adapter. Non-blank text filters by prefix, and blank text
			// shows all of orginaList again. The untrimmed text is the key, so "  ab" matches only
			// names starting with those two spaces.
			if (s.toString().trim().length() > 0) {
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

	private ArrayList<Map<String, String>> filterByKey(String key) {
		ArrayList<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
		for (Map<String, String> iterable_element : orginaList) {
			// StringUtils.startsWith is case-sensitive and returns false for a null "show1", so
			// entries without a name never match a non-empty key.
			if (StringUtils.startsWith(iterable_element.get("show1"), key)) {
				resultList.add(iterable_element);
			}
		}
		return resultList;
	}

	private final class ViewHolder {
		public TextView nameTextView;
		public TextView detailView;
		public Button deleteButton;
	}
}
