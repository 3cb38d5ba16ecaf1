/*
 * Shows the people whose managerID equals the operaterId argument, each with a subordinate count,
 * in a swipe list that a text box can filter. onCreateView reads the argument, wires the views,
 * then calls loadData. The background work fills dataList, and the success callback builds the
 * adapter and only then registers this fragment as the text watcher. That order means
 * onTextChanged can rely on adapter and swipeClickListener already existing. dataList is shared:
 * it is filled off the callback, read by the adapter and the filter, and cleared in onDestroy.
 */
package com.valberen.view.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.adapter.WorkCenterHRSignListAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.SettingsManager;
import com.calvivik.view.widget.BaseSwipeListViewListener;
import com.calvivik.view.widget.SwipeListView;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

//用工作中心的格式去展示
public class AddressDetailSignFragment extends BaseFragment implements View.OnClickListener, TextWatcher {
    // 认签Fragment

    private AnimationDrawable loadingAnim;
    /**
     * Overlay holding the loading animation; it is visible only while loadData is running.
     */
    private View load_view;
    private TextView titleText;
    private SwipeListView listView;
    private WorkCenterHRSignListAdapter adapter;
    /**
     * Full result set for this manager; filtering builds separate lists and leaves this one
     * intact.
     */
    public ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

    private EditText condition_text;

    private SwipeClickListener swipeClickListener;
    /**
     * Stays null when no arguments are given; the query then compares managerID with the text
     * "null", because String.valueOf of a null reference yields that string.
     */
    private String operaterId;

    public static final BaseFragment newInstance() {
        BaseFragment fragment = new AddressDetailSignFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so layout parameters on the layout's root are not applied.
        View view = inflater.inflate(R.layout.address_detail_layout, null);
        Bundle bundler = getArguments();
        if (bundler != null) {
            operaterId = bundler.getString("operaterId");
        }
        // Must run before loadData, which uses load_view and loadingAnim set up here.
        intiView(view);
        loadData();
        return view;
    }

    private void intiView(View view) {
        view.findViewById(R.id.top_back).setOnClickListener(this);
        titleText = (TextView) view.findViewById(R.id.title);
        titleText.setText(title);
        condition_text = (EditText) view.findViewById(R.id.condition_text);
        load_view = view.findViewById(R.id.load_view);
        // Assumes the anim view's background is an AnimationDrawable; any other drawable throws
        // ClassCastException here.
        loadingAnim = (AnimationDrawable) view.findViewById(R.id.anim).getBackground();
        listView = (SwipeListView) view.findViewById(R.id.userListView);
        initSwipeListView(listView);
        listView.removeFooterView();
        // The letter index is hidden because this list offers no jump-by-letter.
        view.findViewById(R.id.allperson_letter_sidebar).setVisibility(View.GONE);
    }

    private void loadData() {
        load_view.setVisibility(View.VISIBLE);
        loadingAnim.start();

        EMobileTask.doAsync(activity, null, null, new Callable<Boolean>() {

            // Runs the database work and returns true; the Boolean is not read by the success
            // callback.
            @Override
            public Boolean call() throws Exception {
                // single quotes are doubled so the id cannot break out of the SQL literal
                ArrayList<Map<String, String>> subList = SQLTransaction.getInstance()
                    .queryHRAllPeopelForWorkCenter("managerID = '" + String.valueOf(operaterId).replace("'", "''") + "'");

                // One extra query per person fetches the subordinate count by "ID" and stores it
                // under "subNum" for the adapter, so 20 people cost 21 queries.
                for (int i = 0; i < subList.size(); i++) {
                    Map<String, String> people = subList.get(i);
                    String subNum = SQLTransaction.getInstance().getSubNum(people.get("ID"));
                    people.put("subNum", subNum);
                }
                // Appends rather than replaces, so each further call of loadData adds another copy
                // of the rows.
                dataList.addAll(subList);
                return true;
            }

        }, new Callback<Boolean>() {

            @Override
            public void onCallback(Boolean pCallbackValue) {
                // The spinner is stopped and hidden before the list appears.
                loadingAnim.stop();
                load_view.setVisibility(View.GONE);
                // The same list is passed as both data arguments, so the unfiltered view shows
                // everything.
                adapter = new WorkCenterHRSignListAdapter(activity, dataList, dataList, scopeid);
                listView.setAdapter(adapter);
                swipeClickListener = new SwipeClickListener(dataList);
                listView.setSwipeListViewListener(new SwipeClickListener(dataList));
                // Registered only on success, so typing before the load ends, or after a failure,
                // changes nothing.
                condition_text.addTextChangedListener(AddressDetailSignFragment.this);
            }

        }, new Callback<Exception>() {

            @Override
            public void onCallback(Exception pCallbackValue) {
                // The failure path hides the loader and shows a toast; no adapter or filter is set
                // up.
                loadingAnim.stop();
                load_view.setVisibility(View.GONE);
                ExceptionWorkAndToast.ExceptionToast(activity, pCallbackValue);
            }
        });
    }

    @Override
    public View leftMenuId() {
        return null;
    }

    @Override
    public void firstNotLoadedDestroy() {

    }

    @Override
    public void updateMenu() {

    }


    @Override
    public void onDestroy() {
        // loadingAnim is null if the view was never created.
        if (loadingAnim != null) {
            loadingAnim.stop();
        }
        // Clearing empties the list the adapter was given as well, since it holds this same list.
        if (dataList != null) {
            dataList.clear();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled, and it finishes the hosting activity.
        switch (v.getId()) {
            case R.id.top_back:
                if (activity != null) {
                    activity.finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the list currently on screen; onTextChanged swaps it through setDatas, and front-view
     * clicks do nothing.
     */
    class SwipeClickListener extends BaseSwipeListViewListener {

        private ArrayList<Map<String, String>> datas = new ArrayList<Map<String, String>>();

        public SwipeClickListener(ArrayList<Map<String, String>> datas) {
            this.datas = datas;
        }

        @Override
        public void onClickFrontView(int position) {
        }

        public void setDatas(ArrayList<Map<String, String>> datas) {
            this.datas = datas;
        }

    }

    /**
     * Swipe behaviour comes from SettingsManager; the offsets are stored in dp and converted to
     * pixels here.
     */
    private void initSwipeListView(SwipeListView listView) {
        SettingsManager settings = SettingsManager.getInstance();
        listView.setSwipeMode(settings.getSwipeMode());
        listView.setSwipeActionLeft(settings.getSwipeActionLeft());
        listView.setSwipeActionRight(settings.getSwipeActionRight());
        listView.setOffsetLeft(ActivityUtil.convertDpToPixel(activity, settings.getSwipeOffsetLeft()));
        listView.setOffsetRight(ActivityUtil.convertDpToPixel(activity, settings.getSwipeOffsetRight()));
        listView.setAnimationTime(settings.getSwipeAnimationTime());
        listView.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Whitespace-only input counts as empty and shows the full list, but a non-blank query is
        // passed on untrimmed.
        if (s.toString().trim().length() > 0) {
            ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>();
            // The freshly created list is discarded and replaced by the filter's result.
            result = ActivityUtil.filterByKeyContact(s.toString(), dataList);
            swipeClickListener.setDatas(result);
            adapter = new WorkCenterHRSignListAdapter(activity, result, result, scopeid);
        } else {
            adapter = new WorkCenterHRSignListAdapter(activity, dataList, dataList, scopeid);
            swipeClickListener.setDatas(dataList);
        }
        // A new adapter is set on every keystroke, which resets the list's scroll position.
        listView.setAdapter(adapter);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
