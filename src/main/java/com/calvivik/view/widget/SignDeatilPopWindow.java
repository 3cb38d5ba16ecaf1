/*
 * Shows an entry's address, time, remark and attachment thumbnails in a popup anchored at the
 * bottom of the screen. The constructor inflates the layout, looks up its views, and sizes the
 * popup to the screen width minus a left pane and 35% of the width. showDetail fills those views
 * and shows the popup, and it can be called again on the same instance. A touch on the content
 * dismisses it.
 */
package com.calvivik.view.widget;

import android.app.Activity;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

public class SignDeatilPopWindow{
	private Activity context;
	private     View view;    
	  
    private PopupWindow pop; 
    private int left_center_width;
    
    private TextView address_text;
    private TextView time_text;
    private TextView content_text;
    private View scroll_view;
    private LinearLayout add_image_layout;
    

    @SuppressWarnings("deprecation")
	public SignDeatilPopWindow(Activity context){
    	
    	this.context = context;
    	
    	if (view == null) {
    		view = View.inflate(context, R.layout.map_remark_detail_layout, null);
        } 
    	
    	
    	view.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// pop is assigned at the end of the constructor, before any touch can arrive.
				pop.dismiss();
				return false;
			}
		});
    	
    	address_text =  (TextView) findViewById(R.id.address_text);
    	// Scrolling movement lets long text scroll within the view's bounds.
    	address_text.setMovementMethod(ScrollingMovementMethod.getInstance()); 
    	
    	time_text = (TextView) findViewById(R.id.time_text);
    	time_text.setMovementMethod(ScrollingMovementMethod.getInstance()); 
    	
    	content_text = (TextView) findViewById(R.id.content_text);
    	content_text.setMovementMethod(ScrollingMovementMethod.getInstance()); 
    	
    	scroll_view = findViewById(R.id.scroll_view);
    	add_image_layout = (LinearLayout) findViewById(R.id.add_image_layout);
    	
    	DisplayMetrics dm = ActivityUtil.getDisplayMetrics(context);
    	
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	// 35% of the display width, e.g. 1280 px gives 448.
    	int widthcenter = wm.getDefaultDisplay().getWidth()*35/100;
    	
    	left_center_width = context.getResources().getDimensionPixelSize(R.dimen.left_pane);
    	
    	// e.g. a left_pane of 200 px plus 448 plus 3 gives 651, so the popup below is 1280 - 651 =
    	// 629 px wide.
    	left_center_width = left_center_width + widthcenter + 3;
    	pop = new PopupWindow(view, dm.widthPixels - left_center_width, LayoutParams.WRAP_CONTENT);
    }
    private View findViewById(int id){
    	
    	return view.findViewById(id);
    }
	
    

    public void showDetail(String address,String time,String attachmentIds,String remark){
    	
    	// Each thumbnail is map_grid_image_height wide and as tall as the strip.
    	LayoutParams params = new LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.map_grid_image_height),LayoutParams.MATCH_PARENT);
    	
    	address_text.setText(address);
    	time_text.setText(time);
    	
    	content_text.setText(remark);
    	
    	// With no attachment ids, the whole image strip is hidden.
    	if(ActivityUtil.isNull(attachmentIds)){
    		
    		scroll_view.setVisibility(View.GONE);
    		
    	}else{
    		
    		scroll_view.setVisibility(View.VISIBLE);
    		
    		// Removes thumbnails left by an earlier showDetail call on this instance, so images
    		// don't pile up.
    		if(add_image_layout.getChildCount() > 0){
    			
    			add_image_layout.removeAllViews();
    		}
    		
    		// Ids are comma-separated, one ImageView each, e.g. "3,7" gives two thumbnails with
    		// fileid 3 and 7.
    		String[] imagesID = attachmentIds.split(",");
    		
    		int padding  = context.getResources().getDimensionPixelSize(R.dimen.map_image_pading);
    		
    		for(int i=0;i<imagesID.length;i++){
    			
    			ImageView imageView = new ImageView(context);
    			imageView.setPadding(padding, padding, padding, padding);
    			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    			
    			final String  imageUrl = Constants.serverAdd.replace("client", "downloadpic") + "?thumbnail=1&fileid=" + imagesID[i];
    			ImageLoader.getInstance(context).DisplayImage(imageUrl, imageView, false,R.drawable.blog_photo_failure);
    			add_image_layout.addView(imageView,params);
    			imageView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// Opens the file that ImageLoader's cache keeps for this thumbnail's URL.
						ActivityUtil.openPicture(context, ImageLoader.getInstance(context).getFileCache().getSavePath(imageUrl));
					}
				});
    		}
    	}
    	
        // Shown at the bottom with an x offset of half left_center_width, e.g. 651 gives 325.
        pop.showAtLocation(view, Gravity.BOTTOM, left_center_width/2, 0);
    }
}
