/*
 * Shows the people already selected, read from SQLTransaction's "SelectedOrder" list, as a
 * drag-sortable list with a prefix filter and a remove button on each row. dataList is the shared
 * state: the adapter renders it, drag moves reorder it, the filter replaces it with a subset, and
 * removals shrink it while writing "0" for that person's ID through updateHrmResource. Confirming
 * writes every person back with a rank matching the list order, then sets "operationStatus" to "0"
 * and calls closeAll. The count label is re-read from the database after each removal instead of
 * being derived from dataList.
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
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.view.widget.DragSortListView;
import com.calvivik.view.widget.DragSortListView.DropListener;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.base.BaseHrActivity;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.Constants;

import java.util.ArrayList;
import java.util.Map;

/**
 * 已选人
 */
public class SelectedPeopleActivity extends BaseHrActivity {
	/**
	 * Rows currently shown. It holds the whole stored selection or, while the filter has text,
	 * only the matching subset, and the filter and onCreate's restore replace it with new list
	 * objects.
	 */
	private ArrayList<Map<String, String>> dataList;
	private DragSortListView dragSortListView;
	private MyAdatper myAdatper;
	private TextView clear;
	private EditText filterEditText;
	private Button comfirmButton;
	private ImageButton goBackButton;
	private InputMethodManager imm;
	private TextView selectedButton;
	private Animation scaleAnimation;

	/**
	 * 拖拽排序事件
	 */
	private DropListener onDrop = new DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				Map<String, String> item = myAdatper.getItem(from);
				dataList.remove(item);
				dataList.add(to, item);
				myAdatper.notifyDataSetChanged();
			}
		}
	};

	/**
	 * 点击事件
	 */
	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 清空选项
			case R.id.selectedButton:
				removeAll();
				break;
			// 返回
			case R.id.back:
				finish();
				break;
			// 确定保存
			case R.id.comfirm:
				// Each person is saved with "1" and a 1-based rank taken from the current list
				// order, so the order after dragging becomes the stored order. For example, the
				// third row is saved with rank "3". While a filter is active, dataList holds only
				// the filtered people, so their order is written into their slots in the full
				// stored list first.
				ArrayList<Map<String, String>> orderList = dataList;
				if (filterEditText.getText().toString().trim().length() > 0) {
					orderList = SQLTransaction.getInstance().selectedList(
							"SelectedOrder");
					// next walks dataList in its current order while the stored list is scanned,
					// so each stored slot held by a filtered person gets the next filtered person.
					// For example, stored [A, B, C, D] with the filter showing [C, A] sets slot 0
					// to C and slot 2 to A, giving [C, B, A, D], and ranks 1 to 4 follow that
					// order.
					int next = 0;
					for (int i = 0; orderList != null && i < orderList.size(); i++) {
						if (next < dataList.size()
								&& dataList.contains(orderList.get(i))) {
							orderList.set(i, dataList.get(next++));
						}
					}
				}
				if (orderList != null && orderList.size() > 0) {
					for (int i = 0; i < orderList.size(); i++) {
						SQLTransaction.getInstance().updateHrmResource(
								orderList.get(i).get("ID"), "1",
								(i + 1) + "");
					}
				}
				EMobileApplication.mPref.edit()
						.putString("operationStatus", "0").commit();
				closeAll();
				break;
			default:
				break;
			}
		}
	};

	private OnScrollListener mScrollListener = new OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only a fling marks the adapter busy, and getView hands this flag to DisplayImage for
			// each row. Rebinding after every state change lets visible rows load their pictures
			// again once a fling ends.
			switch (scrollState) {
			// 当不滚动时
			case OnScrollListener.SCROLL_STATE_IDLE:
				myAdatper.setFlagBusy(false);
				break;
			// 当滚动时
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				myAdatper.setFlagBusy(false);
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
				myAdatper.setFlagBusy(true);
				break;
			}
			myAdatper.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A list saved by onSaveInstanceState is preferred over a fresh database read, so a
		// filtered or reordered list that was not yet confirmed survives recreation.
		if (savedInstanceState != null) {
			dataList = (ArrayList<Map<String, String>>) savedInstanceState
					.getSerializable("dataList");
		}
		setContentView(R.layout.selected_people_layout);

		clear = (TextView) findViewById(R.id.selectedButton);
		clear.setOnClickListener(onClickListener);

		filterEditText = (EditText) findViewById(R.id.filter_edittext);
		filterEditText.addTextChangedListener(mTextWatcher);
		filterEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The search hint is cleared while typing and restored on focus loss, which
				// dispatchTouchEvent triggers on a touch-down.
				if (hasFocus) {// 获取焦点
					filterEditText.setHint("");
				} else {// 失去焦点
					filterEditText.setHint(getResources().getString(
							R.string.search));
				}
			}
		});

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		if (dataList == null) {
			dataList = SQLTransaction.getInstance().selectedList(
					"SelectedOrder");
		}

		dragSortListView = (DragSortListView) findViewById(R.id.dragSortListView);
		myAdatper = new MyAdatper();
		dragSortListView.setAdapter(myAdatper);
		dragSortListView.setOnScrollListener(mScrollListener);
		dragSortListView.setDropListener(onDrop);
		// The count comes from the database and is set here and after each removal.
		selectedButton = (TextView) findViewById(R.id.textview_num);
		selectedButton.setText(SQLTransaction.getInstance().getSelectedCount()
				+ "");

		comfirmButton = (Button) findViewById(R.id.comfirm);
		comfirmButton.setOnClickListener(onClickListener);

		goBackButton = (ImageButton) findViewById(R.id.back);
		goBackButton.setOnClickListener(onClickListener);

	}

	/**
	 * 关闭界面的键盘
	 */
	protected void CloseSoftInput(View view) {
		if (view != null && view.getWindowToken() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Adapter over the outer dataList field, so every read sees whichever list the filter or
	 * restore last assigned; item ids are plain positions.
	 */
	class MyAdatper extends BaseAdapter {
		private boolean mBusy = false;

		private RotateAnimation mRotateAnimation;

		private RotateAnimation mReverseRotateAnimation;

		private ImageLoader mImageLoader;

		/**
		 * Two half-second rotations around the view centre, 0 to 90 degrees and back, each kept at
		 * its end state by setFillAfter.
		 */
		public MyAdatper() {
			mRotateAnimation = new RotateAnimation(0f, 90f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			mRotateAnimation.setFillAfter(true);
			mRotateAnimation.setDuration(500);
			mReverseRotateAnimation = new RotateAnimation(90f, 0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			mReverseRotateAnimation.setFillAfter(true);
			mReverseRotateAnimation.setDuration(500);

			mImageLoader = ImageLoader
					.getInstance(SelectedPeopleActivity.this);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(SelectedPeopleActivity.this)
						.inflate(R.layout.selected_people_item, null);
				holder = new ViewHolder();
				holder.deleteButton = (Button) convertView
						.findViewById(R.id.click_remove);
				holder.userFace = (ImageView) convertView
						.findViewById(R.id.user_face);
				holder.nameTextView = (TextView) convertView
						.findViewById(R.id.user_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Rows with a non-blank "HeaderURL" load a thumbnail through the shared ImageLoader.
			// Other rows show the loading drawable, which also replaces any picture left in a
			// recycled row.
			if (dataList.get(position).get("HeaderURL") != null
					&& dataList.get(position)
							.get("HeaderURL").trim().length() > 0) {
				// The download address is Constants.serverAdd with "client" replaced by
				// "downloadpic", followed by the raw "HeaderURL" value as the url parameter and
				// thumbnail=1.
				String imageUrl = (Constants.serverAdd.replace("client",
						"downloadpic") + "?url=" + dataList.get(position).get(
						"HeaderURL")) + "&thumbnail=1";
				mImageLoader.DisplayImage(imageUrl, holder.userFace, mBusy);
			} else {
				holder.userFace.setImageResource(R.drawable.widget_dface_loading);
			}
			holder.nameTextView
					.setText(dataList.get(position).get("Name"));
			// The position is re-tagged on every bind because rows are recycled, so the delete
			// listener removes the row the view is currently showing.
			holder.deleteButton.setTag(position);
			holder.deleteButton.setOnClickListener(deleteClickListener);
			return convertView;
		}

		private final class ViewHolder {
			public Button deleteButton;
			public ImageView userFace;
			public TextView nameTextView;
		}

		private OnClickListener deleteClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				int pos = (Integer) v.getTag();
				removeItem(pos);
			}
		};

		public void setFlagBusy(boolean mBusy) {
			this.mBusy = mBusy;
		}

	}

	/**
	 * 触摸事件的执行
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each touch-down while a view has focus hides the keyboard and drops the filter's focus.
		// The event then goes on to the normal dispatch, so touches still reach the list and
		// buttons.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null) {
				CloseSoftInput(getCurrentFocus());
				filterEditText.clearFocus();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private void removeAll() {

		// Only the people in dataList are written as "0", so with the filter active the people it
		// hides stay selected in the database.
		if (dataList != null) {
			for (int i = 0; i < dataList.size(); i++) {
				SQLTransaction.getInstance().updateHrmResource(
						dataList.get(i).get("ID"), "0");
			}
			dataList.clear();
			if (myAdatper != null)
				myAdatper.notifyDataSetChanged();
			selectedButton.setText(SQLTransaction.getInstance()
					.getSelectedCount() + "");
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable("dataList", dataList);
	}

	/**
	 * 对按键内容进行过滤
	 * 
	 * @param str
	 * @return
	 */
	private ArrayList<Map<String, String>> filterByKey(String str) {
		ArrayList<Map<String, String>> tempList = new ArrayList<Map<String, String>>();
		// Case-sensitive prefix match on either "PYName" or "Name"; an empty key matches every
		// row. The result is a new list, so the caller's assignment replaces dataList rather than
		// changing it in place.
		for (Map<String, String> map : dataList) {
			if (map.get("PYName").startsWith(str)
					|| map.get("Name").startsWith(str)) {
				tempList.add(map);
			}
		}
		return tempList;
	}

	private final TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// Text that only grew at its end is matched against whatever dataList holds right
			// now, without trimming. Any other change first reloads the full stored selection,
			// which blank or whitespace-only text then shows whole.
			if (before > 0 || start + count < s.length()) {
				dataList = SQLTransaction.getInstance().selectedList(
						"SelectedOrder");
			}
			if (s.toString().trim().length() > 0) {
				dataList = filterByKey(s.toString());
			}
			myAdatper.notifyDataSetChanged();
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
	 * 点击删除按钮，将其从数据库和列表中删除
	 * 
	 * @param position
	 */
	private void removeItem(int position) {
		// position indexes the displayed dataList, which is the filtered subset while the filter
		// has text. The database write comes first, then the row is removed, then the count label
		// is refreshed from the database.
		SQLTransaction.getInstance().updateHrmResource(
				dataList.get(position).get("ID"), "0");
		dataList.remove(position);
		myAdatper.notifyDataSetChanged();
		selectedButton.setText(SQLTransaction.getInstance().getSelectedCount()
				+ "");
	}
}
