/*
 * Pages the work-center navigation menu by splitting the shared static WorkCenterActivity.navItems
 * list into pages of twelve cells, binding each cell's title, unread badge, icon and selection
 * ring. Each page is inflated once, given its page index as its view id and kept in the container,
 * so notifyData can rebind pages in place after the list or the selection changes. A click while
 * the side menu is open records the tapped ring, opens the item through the activity and moves the
 * selected flag to that item. showCicle then animates the recorded ring filling up.
 */
package com.calvivik.view.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.service.MessageService;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.HoloCircularProgressBar;
import com.calvivik.view.xmpp.XmppConnection;

import java.util.List;

public class WorkCenterLeftPagerAdapter extends
		WorkCenterLeftBasePagerAdapter {

	private WorkCenterActivity activity;
	private ImageLoader imageLoader;
	int count = 0;
	/**
	 * Ring of the selected item, set while binding a selected cell and on click, then read by
	 * showCicle and hiddenCicle.
	 */
	private HoloCircularProgressBar currSelectView;
	/**
	 * Latest animator built by animate; showCicle cancels it before starting a new one.
	 */
	private ObjectAnimator mProgressBarAnimator;
	/**
	 * Container last passed to instantiateItem; until a page is instantiated it stays null and
	 * notifyData does nothing.
	 */
	private ViewGroup container;
	public WorkCenterLeftPagerAdapter(WorkCenterActivity activity) {
		this.activity=activity;
		imageLoader=ImageLoader.getInstance(activity);
	}
	
	@Override
	public int getCount() {
		if(WorkCenterActivity.navItems==null){
			return 0;
		}
		// Ceiling division by the twelve cells per page, e.g. 25 items give 2 full pages plus 1
		// partial page, so 3.
		count=WorkCenterActivity.navItems.size()/12;
		if(WorkCenterActivity.navItems.size()%12!=0){
			count++;
		}
		return count;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	@Override
	public Object instantiateItem(ViewGroup container, final int postion) {
		this.container=container;
		// Pages are never removed, so a position below the child count returns the page added
		// earlier, assuming pages were added in position order.
		if(postion<container.getChildCount()){
			return container.getChildAt(postion);
		}
		LinearLayout ll = (LinearLayout) View.inflate(activity,
				R.layout.work_center_menu_page, null);
		// notifyData later reads this id back as the page index.
		ll.setId(postion);
		getPagerView(postion,ll);
		container.addView(ll);
		return ll;
	}

	private void getPagerView(final int currpage, LinearLayout ll) {
		final int size=currpage*12;
		for (int i = 0; i < ll.getChildCount(); i++) {
			LinearLayout gv = (LinearLayout) ll.getChildAt(i);
			for (int j = 0; j < gv.getChildCount(); j++) {
				View v = gv.getChildAt(j);
				final int index;
				if(size>0){
					// Both branches give currpage*12 + i*3 + j, with three cells per row; e.g.
					// page 1, row 2, column 1 gives 12 + 6 + 1 = 19.
					index=size-1+i*3+j+1;
				}else{
					index=i*3+j;
				}
				// Cells past the end of the list, or all cells when the list is null, stay in the
				// layout but turn invisible, so the grid keeps its shape.
				if(index<(WorkCenterActivity.navItems==null?0:WorkCenterActivity.navItems.size())){
					v.setVisibility(View.VISIBLE);
					getView(v, index);
				}else{
					v.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Acts only when some item is flagged selected and a ring has been recorded: it cancels any
	 * running animation, resets the ring to 0 and animates it to full over 1000 ms, drawing the
	 * edge in the edge color.
	 */
	public void showCicle() {
		boolean hasSelected=false;
		if(WorkCenterActivity.navItems!=null&&WorkCenterActivity.navItems.size()>0){
			for(MenuItem item:WorkCenterActivity.navItems){
				if(item.hasSelected){
					hasSelected=true;
					break;
				}
			}
		}
		if(hasSelected){
			if(currSelectView!=null){
				currSelectView.setCanDrawEdge(true);
				if (mProgressBarAnimator != null) {
					mProgressBarAnimator.cancel();
				}
				currSelectView.setThumbEnabled(true);
				currSelectView.setProgress(0);
				animate(currSelectView,null, 1, 1000);
				currSelectView.setMarkerProgress(1);
				currSelectView.setProgressColor(activity.getResources().getColor(R.color.work_center_pager_cicle_edge));
			}
		}
	}
	
	public void hiddenCicle() {
		if(currSelectView!=null){
			currSelectView.setCanDrawEdge(false);
			currSelectView.invalidate();
		}
	}
	
	/**
	 * Binds one cell to navItems[positon] and caches its child views in a Holder stored as the
	 * view tag, so later rebinds skip the tag lookups.
	 */
	private void getView(View v,final int positon) {
		Holder holder=null;
		if(v.getTag()!=null){
			holder=(Holder) v.getTag();
		}else{
			holder=new Holder();
			holder.image=(ImageView) v.findViewWithTag("image");
			holder.title=(TextView) v.findViewWithTag("title");
			holder.unread=(TextView) v.findViewWithTag("unread");
			holder.circal_progress=(HoloCircularProgressBar) v.findViewWithTag("circal_progress");
			v.setTag(holder);
		}
		final HoloCircularProgressBar final_circal_progress=holder.circal_progress;
		final MenuItem item=WorkCenterActivity.navItems.get(positon);
		holder.title.setText(item.lable);
		// The badge shows only when unread is neither "0" nor reported null by
		// ActivityUtil.isNull; otherwise it is GONE.
		if (!"0".equals(item.unread) && (!ActivityUtil.isNull(item.unread))) {
			holder.unread.setVisibility(View.VISIBLE);
			holder.unread.setText(item.unread);
		}else{
			holder.unread.setVisibility(View.GONE);
		}
		if(item.hasSelected){
			holder.circal_progress.setBgPaintColorAndAlpha(activity.getResources().getColor(R.color.work_center_pager_item_checked), 70);
			holder.unread.setTextColor(activity.getResources().getColor(R.color.white));
			// When several items are flagged, the last selected cell bound wins.
			currSelectView=holder.circal_progress;
		}else{
			holder.circal_progress.setBgPaintColorAndAlpha(activity.getResources().getColor(R.color.work_center_pager_item), 70);
			holder.circal_progress.setCanDrawEdge(false);
			holder.circal_progress.invalidate();
			holder.unread.setTextColor(activity.getResources().getColor(R.color.work_center_unread));
		}
		if(ActivityUtil.isNull(item.iconname)){
			int id=ActivityUtil.getDeaalutImageResId(item);
			holder.image.setImageResource(id);
		}else{
			// The icon URL is the server address cut before "/client.do" plus the icon path, so
			// serverAdd must contain that segment.
			String urlpath= Constants.serverAdd.substring(0,Constants.serverAdd.indexOf("/client.do"))+item.iconname;  
			imageLoader.DisplayImage(urlpath, holder.image, false, R.drawable.work_center_undo);
		}
		v.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Taps are ignored unless the side menu is open.
				if(activity.getResideMenu().isOpened()){
					currSelectView=final_circal_progress;
					open(item);
					setSelectItem(positon, WorkCenterActivity.navItems);
					activity.shouldLeftPagerNotifyDataWhenMenuColse=true;
				}
			}
		});
	}

	class Holder {
		ImageView image;
		TextView title;
		TextView unread;
		HoloCircularProgressBar circal_progress;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}
	
    /**
     * Animates the bar's "progress" property toward the target. The update listener pushes each
     * animated value into the bar, and the end listener pins the final value and hides the thumb.
     * The optional listener is added after the built-in one.
     */
    private void animate(final HoloCircularProgressBar progressBar, final Animator.AnimatorListener listener, final float progress, final int duration) {
        mProgressBarAnimator = ObjectAnimator.ofFloat(progressBar, "progress", progress);
        mProgressBarAnimator.setDuration(duration);

        mProgressBarAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                progressBar.setProgress(progress);
                progressBar.setThumbEnabled(false);
                progressBar.invalidate();
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }

            @Override
            public void onAnimationStart(final Animator animation) {
            }
        });
        
        if (listener != null) {
            mProgressBarAnimator.addListener(listener);
        }
        mProgressBarAnimator.reverse();
        mProgressBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                progressBar.setProgress((Float) animation.getAnimatedValue());
            }
        });
        progressBar.setMarkerProgress(progress);
        mProgressBarAnimator.start();
    }
    
    /**
     * Routes an item by the id taken from item.module. The listed ids open a fragment with an
     * empty URL, id 12 needs an XMPP connection, and unlisted ids open a fragment pointed at a
     * getpage URL built from the session key, module and scope.
     */
    private void open(MenuItem item) {
		
		String module = item.module;
		String scope = item.scope;
		String entityid = item.module;
		String title = item.lable;
		Intent intent = new Intent();
		intent.putExtra("moduleid", module);
		intent.putExtra("scopeid", scope);
		intent.putExtra("title", title);
		if ("1".equals(entityid) || "7".equals(entityid) || "8".equals(entityid) || "9".equals(entityid) || "10".equals(entityid)) {
			activity.addFragment(entityid,scope,title,"");
		} else if ("4".equals(entityid)) {
			activity.addFragment(entityid,scope,title,"");
		} else if("11".equals(entityid)) {
			activity.addFragment(entityid,scope,title,"");
		} else if("12".equals(entityid)) {// 微信
			// A null SERVER_HOST shows an error toast and opens nothing.
			if (XmppConnection.SERVER_HOST == null) {
				Toast.makeText(activity, "微信系统异常或未启用", Toast.LENGTH_SHORT)
						.show();
			} else {
				// When not connected, this starts MessageService with the stored user name and
				// password and shows a wait toast; the item opens only on a later tap, once
				// connected.
				if (!XmppConnection.isConnected()) {
					String uid = EMobileApplication.mApplication.getUserName();
					String pwd = EMobileApplication.mApplication.getPassWord();
					Intent brocastintent = new Intent(activity, MessageService.class);
					brocastintent.putExtra("loginID", uid);
					brocastintent.putExtra("password", pwd);
					// start the message service to log in to xmpp
					activity.startService(brocastintent);
					Toast.makeText(activity, "微信连接中，请稍候...",
							Toast.LENGTH_SHORT).show();
				} else {
					activity.addFragment(entityid,scope,title,"");
				}
			}
		} else if("2".equals(entityid) || "3".equals(entityid)) {
			activity.addFragment(entityid,scope,title,"");
		} else if("6".equals(entityid)) {
			
		} else {
			// The title parameter is a fixed, already-encoded string, not the item label.
			String	urlstring = Constants.serverAdd + "?"
					             + "method=getpage" +"&"
					             + "sessionkey=" + Constants.sessionKey + "&"
					             + "module=" + module +"&"
					             + "title=" + "%26%2324037%3B%26%2320316%3B%26%2324494%3B%26%2334180%3B"+ "&"
					             + "scope=" + scope;
			 activity.addFragment(entityid,scope,title,urlstring);
		}
	}
    
    /**
     * Leaves exactly one item flagged, the one at position; a position out of range clears every
     * flag.
     */
    private void setSelectItem(int position,List<MenuItem> items){
		for(int i=0;i<items.size();i++){
			MenuItem item=items.get(i);
			if(position==i){
				item.hasSelected=true;
			}else{
				item.hasSelected=false;
			}
		}
	}
    
	/**
	 * Rebinds every instantiated page from the current navItems, using each page's view id as its
	 * page index.
	 */
	public void notifyData(){
		if(container!=null){
			for(int i=0;i<container.getChildCount();i++){
				LinearLayout ll=(LinearLayout) container.getChildAt(i);
				int currIndex=ll.getId();
				getPagerView(currIndex,ll);
			}
		}
	}
	
	
}
