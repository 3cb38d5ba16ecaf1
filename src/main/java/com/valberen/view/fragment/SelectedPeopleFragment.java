/*
 * Shows the people stored under the "SelectedOrder" query, and lets the user drag rows into a new
 * order, delete one row or all rows, and narrow the list by typing in a filter box. The field
 * dataList is the shared state. The adapter draws from it, the drop listener reorders it, and the
 * delete paths shrink it after calling updateHrmResource with "0" for each removed ID. The text
 * watcher replaces it with a filtered copy or with a fresh query. onActivityCreated must run
 * before any listener fires, because it loads dataList and builds the adapter. Between resume and
 * stop, the host activity's title and bottom bar are switched off, then on again.
 */
package com.valberen.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.calvivik.pad.HrMainActivity;
import com.calvivik.pad.R;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.widget.DisPatchView;
import com.calvivik.view.widget.DragSortListView;

import java.util.ArrayList;
import java.util.Map;

public class SelectedPeopleFragment extends Fragment {
	private DisPatchView mainView;
	private EditText filterEditText;
	private MyAdatper myAdatper;
	// 已选人员集合
	private ArrayList<Map<String, String>> dataList;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent; the framework attaches the returned view to the container
		// itself.
		mainView = (DisPatchView) inflater.inflate(R.layout.selected_people_layout, null);
		return mainView;
	}
	
	private View findViewById(int id){
		return mainView.findViewById(id);
	}
	
	/**
	 * Hands the activity a callback whose clear() empties the selection, without exposing this
	 * fragment's fields.
	 */
	public HrMainActivity.Functions getFunct() {
		return new HrMainActivity.Functions() {
			@Override
			public void clear() {
				removeAll();
			}
		};
	}
	
	private DragSortListView dragSortListView;
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// A drop onto the same row changes nothing, so the refresh is skipped. For list
			// [A,B,C], drop(0,2) removes A to get [B,C], then inserts at 2 to get [B,C,A].
			if (from != to) {
				Map<String, String> item = myAdatper.getItem(from);
				dataList.remove(item);
				dataList.add(to, item);
				myAdatper.notifyDataSetChanged();
			}
		}
	};
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		filterEditText = (EditText) findViewById(R.id.filter_edittext);
		filterEditText.addTextChangedListener(mTextWatcher);
		// The hint is blanked while the box has focus and set back to the search string when focus
		// leaves.
		filterEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus) {
					filterEditText.setHint("");
				} else {
					filterEditText.setHint(getResources().getString(R.string.search));
				}
			}
		});
		// Runs after onViewCreated, so this query replaces any list restored there from the saved
		// state.
		dataList = SQLTransaction.getInstance().selectedList("SelectedOrder");
		dragSortListView = (DragSortListView) findViewById(R.id.dragSortListView);
		myAdatper = new MyAdatper();
		dragSortListView.setAdapter(myAdatper);
		dragSortListView.setOnScrollListener(mScrollListener);
		dragSortListView.setDropListener(onDrop);
	}
	/**
	 * Paired with onStop, which passes true to restore the bars this call turns off.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((HrMainActivity) getActivity()).titleAndBottomChange(false);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		((HrMainActivity) getActivity()).titleAndBottomChange(true);
	}

	/**
	 * Each person's ID is written back with "0" before the list is emptied. The adapter check
	 * covers a clear() call that arrives before onActivityCreated has built it.
	 */
	private void removeAll() {
		if (dataList != null) {
			for (int i = 0; i < dataList.size(); i++) {
				SQLTransaction.getInstance().updateHrmResource(dataList.get(i).get("ID"), "0");
			}
			dataList.clear();
			if (myAdatper != null) {
				myAdatper.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("dataList", dataList);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey("dataList")){
				dataList = (ArrayList<Map<String, String>>) savedInstanceState.getSerializable("dataList");
			}
		}
	}
	
	/**
	 * Keeps entries whose "PYName" or "Name" contains key, as a case-sensitive substring. It scans
	 * the current dataList, so after typing "li" then "lin", the second pass sees only the "li"
	 * matches.
	 */
	private ArrayList<Map<String, String>> filterByKey(String key) {
		ArrayList<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
		for(Map<String, String> element : dataList) {
			if (element.get("PYName").contains(key) || element.get("Name").contains(key)) {
				resultList.add(element);
			}
		}
		return resultList;
	}
	/**
	 * Holds a row's three child views so recycled rows skip the findViewById lookups.
	 */
	private final class ViewHolder {

		public View deleteButton;

		public TextView positionTextView;

		public TextView nameTextView;
	}

	class MyAdatper extends BaseAdapter {

		private boolean mBusy = false;

		public MyAdatper() {

		}

		public void setFlagBusy(boolean busy) {
			this.mBusy = busy;
		}

		@Override
		public int getCount() {
			// Returns 0 while dataList is null, so the list can be laid out before the data loads.
			return dataList == null ? 0 : dataList.size();
		}

		@Override
		public Map<String, String> getItem(int position) {
			if (dataList != null) {
				return dataList.get(position);
			} else {
				return dataList.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so ids shift after every drag or delete.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.selected_people_item, null);
				holder = new ViewHolder();
				holder.deleteButton = convertView.findViewById(R.id.click_remove);
				holder.positionTextView = (TextView) convertView.findViewById(R.id.user_position);
				holder.nameTextView = (TextView) convertView.findViewById(io.rong.imkit.R.id.user_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.nameTextView.setText(dataList.get(position).get("Name"));
			holder.positionTextView.setText(dataList.get(position).get("title"));
			// Each bind stores the current position as the tag, so the one shared click listener
			// deletes the right row after reorders and removals.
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
	}

	/**
	 * index is a position in the list as shown, which may be a filtered copy. After the update and
	 * the refresh, message 1000 is sent to the activity's handler.
	 */
	private void removeItem(int index) {
		SQLTransaction.getInstance().updateHrmResource(dataList.get(index).get("ID"), "0");
		dataList.remove(index);
		myAdatper.notifyDataSetChanged();
		((HrMainActivity) getActivity()).getHandler().sendEmptyMessage(1000);
	}

	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 0, 1 and 2 are the idle, touch-scroll and fling states, so the busy flag is set only
			// while flinging. Every state change then redraws the rows.
			switch (scrollState) {
			case 0:
				myAdatper.setFlagBusy(false);
				break;
			case 1:
				myAdatper.setFlagBusy(false);
				break;
			case 2:
				myAdatper.setFlagBusy(true);
				break;
			default:
				break;
			}
			myAdatper.notifyDataSetChanged();
		}
	};
	
	private final TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Any non-blank text filters the list, using the untrimmed text. Blank text reloads
			// the full list from the database.
			if(s.toString().trim().length() > 0) {
				dataList = filterByKey(s.toString());
			} else {
				dataList = SQLTransaction.getInstance().selectedList("SelectedOrder");
			}
			myAdatper.notifyDataSetChanged();
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
}
