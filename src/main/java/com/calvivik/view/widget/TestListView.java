/*
 * Extends ListView with a footer that loads more rows when the user stops scrolling while the
 * footer is the last visible item. initFoot runs from every constructor; it adds the footer and
 * registers the list as its own scroll listener. onScrollStateChanged then calls loadMoreData.
 * That method's background task builds four sample PackageItem rows after a 1.5 second pause and
 * appends them to the PackageAdapter given to setAdapter. isLoading blocks a second request until
 * one of the callbacks clears it.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.adapter.PackageAdapter;
import com.calvivik.view.adapter.PackageItem;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class TestListView extends ListView implements AbsListView.OnScrollListener {

    private View listviewFooter;
    private PackageAdapter adapter;
    private TextView listview_foot_more;
    private ProgressBar listview_foot_progress;
    /**
     * True from the moment a load starts until either callback finishes.
     */
    private boolean isLoading;
    /**
     * While this is false, no load starts and the footer shows the full-list text.
     */
    private boolean hasNext = true;
    private Context context;
    
    public TestListView(Context context) {
        super(context);
        this.context = context;
        initFoot();
    }
    
    public TestListView(Context context,AttributeSet attrs) {
        super(context,attrs);
        this.context = context;
      
        initFoot();
    }
    
    public TestListView(Context context,AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        
    	initFoot();
    }
    
    private void initFoot() {
        listviewFooter = inflate(context, R.layout.listview_footer, null);
        // The footer is added in the constructor, before any adapter is set.
        addFooterView(listviewFooter);

        listview_foot_more = (TextView) listviewFooter.findViewById(R.id.listview_foot_more);
        listview_foot_more.setText(R.string.pull_load_more);
        listview_foot_progress = (ProgressBar) listviewFooter.findViewById(R.id.listview_foot_progress);
        listview_foot_progress.setVisibility(View.INVISIBLE);

        setOnScrollListener(this);
    }
    
    private void loadMoreData(){
  		 EMobileTask.doAsync(context, null, null, new Callable<List>(){

  				@Override
  				public List call() throws Exception {
  					// Returns null when there is no next page; the success callback then adds no
  					// rows.
  					if(!hasNext){
  						return null;
  					}
  					
  					List list = new ArrayList();
  					for (int i = 0; i < 4; i++) {
  						PackageItem item = new PackageItem();
  						item.setName("第"+i+"个");
  						item.setPackageName("第"+i+"个");
  						list.add(item);						
  					}
  					Thread.sleep(1500);
  					return list;
  				}
  				 
  			 }, new Callback<List>(){

  				@Override
  				public void onCallback(List list) {
  					// Rows are appended only for a non-null, non-empty result.
  					if(adapter != null && list != null && !list.isEmpty()){
  						adapter.addAll(list);
  					}
  					listview_foot_progress.setVisibility(View.GONE);												
  					if(!hasNext) {
  						listview_foot_more.setText(R.string.load_full);
  			        }else{			        	
  			        	listview_foot_more.setText(R.string.pull_load_more);
  			        }
  					isLoading = false;
  				}

  			 }, new Callback<Exception>(){

  				@Override
  				public void onCallback(Exception value) {
  					listview_foot_progress.setVisibility(View.GONE);
  					if(!hasNext) {
  						listview_foot_more.setText(R.string.load_full);
  			        }else{
  			        	listview_foot_more.setText(R.string.pull_load_more);
  			        }
  					isLoading = false;
  				}
  			 });
  	 }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Nothing loads when there is no adapter or it has no rows.
        if(this.getAdapter() == null || this.getAdapter().getCount() == 0) {
            return;
        }
        boolean isFooter = false;
        // isFooter is true only when the footer is the last visible position; any exception from
        // the lookup leaves it false.
        try {
        	isFooter = (view.getPositionForView(listviewFooter) == view.getLastVisiblePosition());
        } catch (Exception e) {}

        // isLoading is set before the task starts, so later scroll events do nothing until a
        // callback resets it.
        if (isFooter && hasNext && !isLoading) {
        	isLoading = true;
        	listview_foot_more.setText(R.string.load_ing);
            listview_foot_progress.setVisibility(View.VISIBLE);
            loadMoreData();
        }
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = (PackageAdapter) adapter;
    }
}
