/*
 * Shows the people currently marked as selected in the local database, and lets the user reorder
 * them by dragging, narrow them with a prefix filter, remove one or all, and confirm the final
 * order. onCreate loads dataList from saved state or from SQLTransaction, and MyAdatper renders
 * that shared list. The drop listener, delete buttons, clear button and text watcher all change
 * dataList and then notify the adapter. Removals write a "0" flag to the database at once and set
 * dataChange, which back navigation turns into RESULT_OK. Confirm writes a "1" flag with a 1-based
 * position for every entry, then calls ActivityUtil.createGroup and closeAll.
 */
package com.calvivik.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.base.BaseHRCommonActivity;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.DragSortListView;

import java.util.ArrayList;
import java.util.Map;

public class SelectedPeopleActivity extends BaseHRCommonActivity {

    private DragSortListView dragSortListView;

    /**
     * Rows shown by the adapter: the full selected list, or a filtered subset of it while filter
     * text is present.
     */
    private ArrayList<Map<String, String>> dataList;

    private TextView goBackButton;

    private TextView selectedButton;

    private TextView comfirmButton;

    private MyAdatper myAdatper;

    private TextView clear;

    private EditText filterEditText;

    private InputMethodManager imm;

    /**
     * Set when a row is removed or the list is cleared, and read when leaving by back or the back
     * button. A drag reorder does not set it.
     */
    private boolean dataChange;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.push_left_in,
                R.anim.push_left_out);

        // A list saved in onSaveInstanceState takes priority over the database, so an unconfirmed
        // drag order survives recreation of the activity.
        if (savedInstanceState != null) {
            dataList = (ArrayList<Map<String, String>>) savedInstanceState
                    .getSerializable("dataList");
        }
        setContentView(R.layout.selected_people_layout);
        Intent inten = getIntent();
        // The view with id selectedButton clears the whole list; the count label is the view held
        // in the field selectedButton.
        clear = (TextView) findViewById(R.id.selectedButton);
        clear.setOnClickListener(onClickListener);
        filterEditText = (EditText) findViewById(R.id.filter_edittext);
        filterEditText.addTextChangedListener(mTextWatcher);
        filterEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The hint is hidden while the field has focus and restored when focus leaves,
                // which dispatchTouchEvent triggers on any touch.
                if (hasFocus) {
                    filterEditText.setHint("");
                } else {
                    filterEditText.setHint(getResources().getString(
                            R.string.search));
                }
            }
        });
        imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (dataList == null) {
            dataList = SQLTransaction.getInstance().selectedList("SelectedOrder");
        }

        dragSortListView = (DragSortListView) findViewById(R.id.dragSortListView);
        myAdatper = new MyAdatper();
        dragSortListView.setAdapter(myAdatper);
        dragSortListView.setOnScrollListener(mScrollListener);
        dragSortListView.setDropListener(onDrop);
        selectedButton = (TextView) findViewById(R.id.textview_num);
        selectedButton.setText(SQLTransaction.getInstance().getSelectedCount()
                + "");

        comfirmButton = (TextView) findViewById(R.id.comfirm);


            // The extra defaults to true when absent. When it is false, the confirm button is
            // hidden and never gets a click listener.
            if (!inten.getBooleanExtra("show_right_btn", true)) {
            comfirmButton.setVisibility(View.INVISIBLE);
        }else {
            comfirmButton.setOnClickListener(onClickListener);
        }

        goBackButton = (TextView) findViewById(R.id.back);


        goBackButton.setOnClickListener(onClickListener);

    }

    /**
     * Does nothing for a null view or one that is not attached to a window.
     */
    protected void CloseSoftInput(View view) {
        if (view != null && view.getWindowToken() != null) {
            // A keyboard the user opened explicitly stays up.
            this.imm.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Back keys are consumed here; other keys get the default handling. Back with no repeat goes
     * through onBackPressed, which reports dataChange.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
             onBackPressed();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Without dataChange the result stays at the Activity default, RESULT_CANCELED.
     */
    public void onBackPressed() {
        if (dataChange) {
            this.setResult(Activity.RESULT_OK);
        }
        finish();
        overridePendingTransition(R.anim.push_right_in,
                R.anim.push_right_out);
    }

    /**
     * Clears only the rows currently in dataList, which under an active filter is just the
     * matching subset. Each is flagged "0" in the database, and the count label is re-read from
     * the database rather than computed. dataChange is set even when the list was already empty.
     */
    private void removeAll() {
        if (this.dataList != null) {
            for (int i = 0; i < dataList.size(); i++) {
                SQLTransaction.getInstance().updateHrmResource(
                        dataList.get(i).get("ID"),
                        "0");
            }
            dataChange = true;
            dataList.clear();
            if (myAdatper != null) {
                myAdatper.notifyDataSetChanged();
            }
            selectedButton.setText(SQLTransaction.getInstance().getSelectedCount() + "");
        }
    }

    /**
     * Saves whatever list is displayed, whether filtered or not.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("dataList", dataList);
    }

    /**
     * Here to is an index into the list after the dragged row is taken out: from [A,B,C],
     * drop(0,2) removes A to give [B,C], then inserts at 2 to give [B,C,A]. The row is removed by
     * equality, not by index.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        public void drop(int from, int to) {
            if (from != to) {
                Map<String, String> item = myAdatper.getItem(from);
                dataList.remove(item);
                dataList.add(to, item);
                myAdatper.notifyDataSetChanged();
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    if (dataChange) {
                        setResult(Activity.RESULT_OK);
                    }
                    finish();
                    overridePendingTransition(R.anim.push_right_in,
                            R.anim.push_right_out);
                    break;
                case R.id.selectedButton:
                    removeAll();
                    break;
                case R.id.comfirm:
                    ArrayList<Map<String, String>> orderList = dataList;
                    // While filtering, dataList is only a subset, so its order is merged into the
                    // full database list: each slot holding a member of the subset takes the next
                    // subset entry in its new order. Example: full [A,B,C,D], filter shows [B,D]
                    // dragged to [D,B]; slots 1 and 3 become D and B, giving [A,D,C,B]. contains
                    // depends on Map equality between separately loaded lists.
                    if (filterEditText.getText().toString().trim().length() > 0) {
                        orderList = SQLTransaction.getInstance().selectedList("SelectedOrder");
                        int next = 0;
                        for (int i = 0; orderList != null && i < orderList.size(); i++) {
                            if (next < dataList.size() && dataList.contains(orderList.get(i))) {
                                orderList.set(i, dataList.get(next++));
                            }
                        }
                    }
                    if (orderList != null && orderList.size() > 0) {
                        for (int i = 0; i < orderList.size(); i++) {
                            // Positions are written 1-based in list order, together with flag "1".
                            SQLTransaction.getInstance().updateHrmResource(orderList.get(i).get("ID"), "1", (i + 1) + "");
                        }
                    }
                    // Runs only after every position is stored, so the group is created from the
                    // confirmed order.
                    ActivityUtil.createGroup(SelectedPeopleActivity.this);
                    EMobileApplication.mPref.edit().putString("operationStatus", "0").commit();
                    closeAll();
                    SelectedPeopleActivity.this.overridePendingTransition(R.anim.push_right_in,
                            R.anim.push_right_out);
                    break;
            }
        }
    };

    /**
     * Cached in the row's tag so a recycled row skips the findViewById lookups.
     */
    private final class ViewHolder {
        public TextView nameTextView;
        public ImageView userFace;
        public Button deleteButton;
    }

    class MyAdatper extends BaseAdapter {

        /**
         * The tag holds the row position that getView set when the row was last bound.
         */
        private View.OnClickListener deleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (Integer) v.getTag();
                removeItem(index);
                dataChange = true;
            }
        };

        private RotateAnimation mRotateAnimation;

        private RotateAnimation mReverseRotateAnimation;

        private boolean mBusy = false;

        private ImageLoader mImageLoader;

        public MyAdatper() {
            // Both animations rotate about the view's centre over 500 ms and keep their end angle;
            // they are built once per adapter.
            mRotateAnimation = new RotateAnimation(0, 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            mRotateAnimation.setFillAfter(true);
            mRotateAnimation.setDuration(500);

            mReverseRotateAnimation = new RotateAnimation(90, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            mReverseRotateAnimation.setFillAfter(true);
            mReverseRotateAnimation.setDuration(500);
            mImageLoader = ImageLoader.getInstance(SelectedPeopleActivity.this);
        }

        public int getCount() {
            return dataList == null ? 0 : dataList.size();
        }

        public Map<String, String> getItem(int position) {
            return dataList != null ? dataList.get(position) : dataList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectedPeopleActivity.this)
                        .inflate(R.layout.selected_people_item, null);
                holder = new ViewHolder();

                holder.deleteButton = (Button) convertView.findViewById(R.id.click_remove);
                holder.userFace = (ImageView) convertView.findViewById(R.id.user_face);
                holder.nameTextView = (TextView) convertView.findViewById(io.rong.imkit.R.id.user_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rows with a non-blank HeaderURL load a thumbnail from the server address with every
            // "client" replaced by "downloadpic", passing the header path and thumbnail=1 as query
            // parameters. Other rows show a placeholder image.
            if (dataList.get(position).get("HeaderURL") != null && dataList.get(position).get("HeaderURL").trim().length() > 0) {
                String url = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + dataList.get(position).get("HeaderURL") + "&thumbnail=1";
                mImageLoader.DisplayImage(url, holder.userFace, mBusy);
            } else {
                holder.userFace.setImageResource(R.drawable.widget_dface_loading);
            }

            holder.nameTextView.setText(dataList.get(position).get("Name"));
            // Recycled rows show different positions, so the tag is reset on every bind.
            holder.deleteButton.setTag(position);
            holder.deleteButton.setOnClickListener(deleteClickListener);
            return convertView;
        }

        /**
         * The flag is passed to each DisplayImage call made from getView.
         */
        public void setFlagBusy(boolean busy) {
            mBusy = busy;
        }
    }

    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Only flinging marks the adapter busy. After any state change the visible rows are
            // rebound, so their images are requested again with the new flag.
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    myAdatper.setFlagBusy(false);
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    myAdatper.setFlagBusy(false);
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    myAdatper.setFlagBusy(true);
                    break;
            }
            myAdatper.notifyDataSetChanged();
        }

        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {


        }
    };

    @Override

    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Any touch-down anywhere hides the keyboard and drops focus from the filter, which
        // restores its hint. The event is still dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {

            if (getCurrentFocus() != null) {
                CloseSoftInput(getCurrentFocus());
                filterEditText.clearFocus();
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A filter cleared to blank reloads the full list from the database, which also drops
            // any reordering not yet confirmed. Blank text that was blank before (as restored with
            // the screen) keeps the list.
            if (s.toString().trim().length() > 0) {
                dataList = filterByKey(s.toString());
            } else if (before > 0) {
                dataList = SQLTransaction.getInstance().selectedList("SelectedOrder");
            }
            myAdatper.notifyDataSetChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Matches against the full selected list from the database, so deleting a letter widens the
     * result again. Matching is a case-sensitive prefix on PYName or Name, using the untrimmed text.
     */
    private ArrayList<Map<String, String>> filterByKey(String key) {
        ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (Map<String, String> item : SQLTransaction.getInstance().selectedList("SelectedOrder")) {
            if (item.get("PYName").startsWith(key) || item.get("Name").startsWith(key)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The position is the delete button's tag, an index into the displayed list. The database flag
     * is cleared before the row leaves dataList because the ID is read from that row.
     */
    private void removeItem(int position) {
        SQLTransaction.getInstance().updateHrmResource(
                dataList.get(position).get("ID"),
                "0");
        dataList.remove(position);
        myAdatper.notifyDataSetChanged();
        selectedButton.setText(SQLTransaction.getInstance().getSelectedCount() + "");
    }
}
