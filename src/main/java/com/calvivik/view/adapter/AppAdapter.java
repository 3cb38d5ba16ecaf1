package com.calvivik.view.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

/**
 * 功能入口Viewpager适配器
 */

public class AppAdapter extends PagerAdapter {
	
	/**
	 * Holds the container from the last instantiateItem call. notifyData refills its children.
	 */
	private ViewGroup container;
	public interface PagerOnClickListener{
		public void onItemClick(MenuItem menuItem);
	}
	
	private ImageLoader imageLoader ;
	
	private Activity activity;
	private PagerOnClickListener pagerOnClickListener;
	int count = 0;
	public AppAdapter(Activity activity,PagerOnClickListener pagerOnClickListener){
		this.activity =activity;
		this.pagerOnClickListener=pagerOnClickListener;
		imageLoader = ImageLoader.getInstance(activity);
	}

	/**
	 * 
	 * 获取item个数
	 */
	@Override
	public int getCount() {
		if(WorkCenterActivity.navItems == null){
			return 0;
		}
		// Nine items per page, rounded up: 10 items give 2 pages, 9 give 1, and no items give 0.
		count =WorkCenterActivity.navItems.size()/9;
		if(WorkCenterActivity.navItems.size()%9!=0){
			count++;
		}
		return count;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		this.container=container;
		// destroyItem removes nothing, so a position below the child count reuses the page already
		// added. This relies on pages being added in position order.
		if(position<container.getChildCount()){
			return  container.getChildAt(position);
		}else{
			LinearLayout view = (LinearLayout) View.inflate(activity, R.layout.work_center_menu_page_pad, null);
			// The id stores the page position, and notifyData reads it back to refill the page.
			view.setId(position);
			getPagerView(position, view);
			container.addView(view);
			return view;
		}
		
	}
	
	/**
	 * Fills a page made of rows of three cells. Cells past the end of navItems are made INVISIBLE
	 * so the grid keeps its shape.
	 */
	private void getPagerView( int position, LinearLayout view) {
		LinearLayout l;
		for(int i=0;i<view.getChildCount();i++){
			l = (LinearLayout) view.getChildAt(i);
			for(int j=0;j<l.getChildCount();j++){
				View v = l.getChildAt(j);

				int k = 0;
				if(position>0){
					// Both branches give position*9 + i*3 + j. For example, page 1, row 2, column
					// 1 is item 9 + 6 + 1 = 16.
					k=position*9-1+i*3+j+1;
				}
				else{
					k=position*9+i*3+j;
				}
				
				if(k<(WorkCenterActivity.navItems == null ?0:WorkCenterActivity.navItems.size())){
					v.setVisibility(View.VISIBLE);
					getView(v, k);
				}
				else{
					v.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	class Holder{
		ImageView image;
		View bottom;
		TextView title;
		TextView unread;
	}
	public void getView(View convertView, int position) {
		Holder menuHolder ;
		// Child views are found by their tag strings "image", "bottom", "title" and "unread".
		if(convertView.getTag() == null){
			menuHolder = new Holder();
			menuHolder.image=(ImageView) convertView.findViewWithTag("image");
			menuHolder.bottom = convertView.findViewWithTag("bottom");
			menuHolder.title =(TextView) convertView.findViewWithTag("title");
			menuHolder.unread = (TextView) convertView.findViewWithTag("unread");
		}else{
			menuHolder = (Holder) convertView.getTag();
		}
		
		final MenuItem item = WorkCenterActivity.navItems.get(position);
			menuHolder.title.setText(item.lable);
			
			if("0".equals(item.unread) || ActivityUtil.isNull(item.unread)){
				menuHolder.unread.setVisibility(View.GONE);
			}
			else{
				menuHolder.unread.setVisibility(View.VISIBLE);
				menuHolder.unread.setText(item.unread);
			}
			
			if(ActivityUtil.isNull(item.iconname)){
				int imageResid =ActivityUtil.getDeaalutImageResId(item);
				menuHolder.image.setImageResource(imageResid);
			}
			else{
				// serverAdd must contain "/client.do", or substring throws. The icon path is
				// appended to the part before it.
				String imgurl = Constants.serverAdd.substring(0, Constants.serverAdd.indexOf("/client.do"))+item.iconname;
				imageLoader.DisplayImage(imgurl,  menuHolder.image, false,R.drawable.work_center_undo);
			}
			menuHolder.bottom.setBackgroundColor(ActivityUtil.getDeaalutColor(item));
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(pagerOnClickListener!=null){
						pagerOnClickListener.onItemClick(item);
					}
				}
			});
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

	}
	
	/**
	 * Does nothing until a page has been instantiated.
	 */
	public void notifyData(){
		if(container==null) return ;
		LinearLayout view ;
		for(int i=0;i<container.getChildCount();i++){
			view = (LinearLayout) container.getChildAt(i);
			getPagerView(view.getId(), view);
		}
	}

}
