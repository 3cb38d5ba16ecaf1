/*
 * Lists contacts for one group picked by the ID string: "recent", "depart", "subordinates", "all",
 * or otherwise a group id passed to queryHrmResourceByGroup. onActivityCreated starts an AsyncTask
 * that queries SQLTransaction, and its onPostExecute wires the list, letter sidebar and search
 * box. onResume reloads the data when the host HrMainActivity's dataChanged flag is set, then
 * clears the flag. Searching is a prefix match on PYName or Name. The sidebar scrolls by counting
 * the rows that sort before the touched letter.
 */
package com.valberen.view.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.calvivik.pad.HrMainActivity;
import com.calvivik.pad.R;
import com.calvivik.view.adapter.HRListAdapter;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.widget.DisPatchView;
import com.calvivik.view.widget.LetterSideBar;

import java.util.ArrayList;
import java.util.Map;

/**
 * 联系人（常用、部门、我的直接下属、 所有人、部门名称）
 *包含搜索
 * 包含索引跳转
 *
 */
public class CommonGroupFragment extends Fragment{
    
    /**
     * Bundle key under which ID is kept across recreation.
     */
    private final String STATE_TYPE = "groupType";
    
    /**
     * Group selector; it also serves as the group id in the fallback query.
     */
    private String ID = null;
    
    private DisPatchView mainView;
    private EditText filterEditText;
    private ListView contentListView;
    private HRListAdapter adapter;
    private ArrayList<Map<String,String>> dataList;
    private LetterSideBar letterSideBar;

    /**
     * Used when the system recreates the fragment; ID then comes back from saved state in
     * onViewCreated, which runs before onActivityCreated starts the load.
     */
    public CommonGroupFragment() {
        
    }

    /**
     * Lint is suppressed because a fragment with constructor arguments loses them on recreation;
     * onSaveInstanceState covers that case.
     */
    @SuppressLint("ValidFragment")
    public CommonGroupFragment(String type) {
        this.ID = type;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(savedInstanceState != null && savedInstanceState.containsKey(STATE_TYPE)) {
            ID = savedInstanceState.getString(STATE_TYPE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_TYPE, ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of common_group_layout must be a DisPatchView, or this cast fails.
        mainView = (DisPatchView) inflater.inflate(R.layout.common_group_layout, null);
        return mainView;
    }
    
    /**
     * The result is cast to whatever type the caller assigns it to; a mismatch throws
     * ClassCastException at that assignment.
     */
    @SuppressWarnings("unchecked")
    private <T> T findViewById(int id){
        return (T) mainView.findViewById(id);
    }
    
    private void initData(){
       
        loadDataThread();
        
    }
    
    
    /**
     * A null ID matches none of the named types and falls through to
     * queryHrmResourceByGroup(null).
     */
    private void loadDataThread(){
       new AsyncTask<Void, Void, Void>(){

        @Override
        protected Void doInBackground(Void... params) {
            if("recent".equals(ID)){
                dataList = SQLTransaction.getInstance().queryRecentContracts();
            }else if("depart".equals(ID)){
                dataList = SQLTransaction.getInstance().queryMyDepartContracts();
            }else if("subordinates".equals(ID)){
                dataList = SQLTransaction.getInstance().querySubordinates();
            }else if("all".equals(ID)){
                dataList = SQLTransaction.getInstance().queryHRAllPeopel();
            }else{
                 dataList = SQLTransaction.getInstance().queryHrmResourceByGroup(ID);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The view is built only after dataList has been assigned; initView returns early if
            // the fragment was detached meanwhile.
            initView();  
        }
           
       }.execute();
        
    }

    /**
     * Marks the adapter busy while the list is dragged or flung; on idle it clears the flag and
     * notifies so visible rows can redraw.
     */
    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if(adapter!=null){
                switch (scrollState){
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING: //滑动状态
                    adapter.setFlagBusy(true);
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    adapter.setFlagBusy(false);
                    adapter.notifyDataSetChanged();
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    adapter.setFlagBusy(true);
                    break;
                default:
                    break;
            }
            }
            
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
     
        }
    };
    private void initView() {
        if (getActivity() == null) {
            return;
        }

        contentListView = findViewById(R.id.content_list);
        contentListView.setOnScrollListener(mScrollListener);
        // The host must be HrMainActivity, whose handler goes to the adapter; the full list is
        // both the shown and the complete data.
        adapter = new HRListAdapter((HrMainActivity)getActivity(), ((HrMainActivity)getActivity()).getHandler(), dataList, dataList);
        contentListView.setAdapter(adapter);
        
        letterSideBar = findViewById(R.id.letter_sidebar);
        letterSideBar.setOnTouchingLetterChangedListener(new LetterListViewListener());
        
        filterEditText = findViewById(R.id.filter_edittext);
        filterEditText.addTextChangedListener(mTextWatcher);
        // The hint is cleared while the box has focus and restored to the search string when focus
        // leaves.
        filterEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
               if(hasFocus){
                   filterEditText.setHint("");
               }else{
                   filterEditText.setHint(getResources().getString(R.string.search));
               }
            }
        });
    }
    
    /**
     * Every edit rebuilds the adapter, pairing the filtered list with dataList as the complete
     * list.
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
                HrMainActivity mActivity = (HrMainActivity)getActivity();
                // Whitespace-only text shows the whole list, while non-blank text is matched
                // untrimmed.
                if (s.toString().trim().length() > 0) {
                    adapter = new HRListAdapter(mActivity, mActivity.getHandler(), filterByKey(s.toString()), dataList);
                } else {
                    adapter = new HRListAdapter(mActivity, mActivity.getHandler(), dataList, dataList);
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
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        final HrMainActivity parent = (HrMainActivity)getActivity();
        // The flag is reset before reloading, so later resumes do not reload again until it is set
        // once more.
        if(parent.dataChanged){
            parent.dataChanged = !parent.dataChanged;
            
            new AsyncTask<Void, Void, Void>(){

                @Override
                protected Void doInBackground(Void... params) {
                    if("recent".equals(ID)){
                        dataList = SQLTransaction.getInstance().queryRecentContracts();
                    }else if("depart".equals(ID)){
                        dataList = SQLTransaction.getInstance().queryMyDepartContracts();
                    }else if("subordinates".equals(ID)){
                        dataList = SQLTransaction.getInstance().querySubordinates();
                    }else if("all".equals(ID)){
                        dataList = SQLTransaction.getInstance().queryHRAllPeopel();
                    }else{
                         dataList = SQLTransaction.getInstance().queryHrmResourceByGroup(ID);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if(adapter == null) {
                        adapter = new HRListAdapter((HrMainActivity)getActivity(), ((HrMainActivity)getActivity()).getHandler(), dataList, dataList);
                    } else {
                        // The existing adapter receives the new list as both its shown and its
                        // complete data.
                        adapter.setDataList(dataList);
                        adapter.setAllDataList(dataList);
                        adapter.notifyDataSetChanged();
                    }
                }
                   
               }.execute();
        }
    }
    
    /**
     * 将汉字转换为ASCII码
     */
    public int character2ASCII(String chinese) {
        // Concatenates the decimal code of every char and parses the result; for one char this is
        // just its code, e.g. "A" gives 65 and "b" gives 98.
        char temp[] = chinese.toCharArray();
        StringBuilder builder = new StringBuilder();
        for (char t:temp) {
           builder.append((int)t); 
        }
        String ch = builder.toString();
        return Integer.parseInt(ch);
    }
    
    private class LetterListViewListener implements LetterSideBar.OnTouchingLetterChangedListener{

        @Override
        public void onTouchingLetterChanged(String paramString) {
            // Scrolls within the list currently shown, rebuilding the filtered list from the
            // search text when there is one.
            if (paramString != null) {
                int pos = 0;
                try {
                    String filterKey = filterEditText.getText().toString();
                    ArrayList<Map<String,String>> shownList = filterKey.trim().length() > 0 ? filterByKey(filterKey) : dataList;
                    for (int i = 0; i < shownList.size(); i++) {
    
                        String temString = shownList.get(i).get("PYName");
                        // Rows without a pinyin name sort first, so they are counted.
                        if (temString == null || temString.length() == 0) {
                            pos++;
                            continue;
                        } else if ("A".equals(paramString)) {
                            pos = 0;
                        } else if (character2ASCII(temString.substring(0, 1)) < (character2ASCII(paramString) + 32)) {
                            pos++;
                        }   
                    }
                    // The first row at or after the letter is placed at the top of the list.
                    contentListView.setSelectionFromTop(pos, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
        }
        
    }
    
    private ArrayList<Map<String,String>> filterByKey( String key){
        ArrayList<Map<String,String>> resultList =  new ArrayList<Map<String,String>>();
        if (dataList != null && dataList.size() > 0) {
            for (Map<String,String> iterable_element : dataList) {
                // A row matches when PYName or Name starts with the key exactly as typed, with
                // case kept and no trimming.
                if((iterable_element.get("PYName") != null && iterable_element.get("PYName").startsWith(key))||iterable_element.get("Name").startsWith(key)){
                    resultList.add(iterable_element);
                }
            }
        }
        // Empty when dataList is null or has no rows.
        return resultList;
    }
}
