/*
 * Lists the device's image albums from AlbumHelper in a grid inside a centered window 60% of the
 * screen wide, and holds the working selection that the album screen edits. On create it copies
 * Bimp.selectedMap into the static selectBitmapMap, so edits stay apart from the confirmed set
 * until OK. Tapping an album opens SelectPictureActivity with that album's images and name. Each
 * onResume rebuilds the thumbnail strip and OK button from selectBitmapMap, picking up changes
 * made in the album screen; OK copies the map back into Bimp.selectedMap and calls
 * BlogActivityUtil's closeActivity.
 */
package com.calvivik.view.blog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.blog.adapter.ImageBucketAdapter;
import com.calvivik.view.blog.photo.AlbumHelper;
import com.calvivik.view.blog.photo.Bimp;
import com.calvivik.view.blog.photo.ImageBucket;
import com.calvivik.view.common.DensityUtil;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectPictureBucketActivity extends Activity implements View.OnClickListener{
    public static LinkedHashMap<String, ImageView> selectedImageViewMap=new LinkedHashMap<String, ImageView>();
    /**
     * Working selection keyed by image path, read and written by SelectPictureActivity too;
     * cleared and reseeded from Bimp.selectedMap in initData.
     */
    public static LinkedHashMap<String, Bitmap> selectBitmapMap=new LinkedHashMap<String, Bitmap>();
	private GridView gridView;
	private ImageBucketAdapter adapter;
	private AlbumHelper helper;
	private TextView tvBack;
	private LinearLayout llSelectedLayout;
	private TextView tvOk;
	private TextView tvSure;
	private TextView tvTitle;
	private int screenWidth;
	private int screenHeight;
	private int windowWidth;
	private int windowHeight;
	public static Bitmap bimap ;
	private List<ImageBucket> dataList;
	/**
	 * Extra key for the serializable list of ImageItems passed to SelectPictureActivity.
	 */
	public final static String EXTRA_IMAGE_LIST = "imagelist";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
		super.onCreate(savedInstanceState);
		BlogActivityUtil.getInstance().addActivity(this);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
        WindowManager m = getWindowManager();   
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高  
        android.view.WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值   
        screenWidth = d.getWidth();
        screenHeight = d.getHeight();
        windowWidth=(int) (d.getWidth() * 0.60); //宽度设置为屏幕的0.6   
        windowHeight=(int) (d.getHeight() * 1.0); //高度设置为屏幕的1.0   
        p.height = windowHeight;   
        p.width = windowWidth;
        getWindow().setAttributes(p);
        getWindow().setGravity(Gravity.CENTER); 
        setContentView(R.layout.blog_image_bucket);   
        
		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());
		
		// initData must run before initGridView, which hands dataList to the adapter.
		initData();
		initView();
		initGridView();
		registerListener();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume, so the strip shows selections made or removed in the album
		// screen.
		initHasSelectedImage();
	}
		
	
	private void initHasSelectedImage() {
		llSelectedLayout.removeAllViews();
		Iterator itr = SelectPictureBucketActivity.selectBitmapMap.entrySet().iterator();
		while(itr.hasNext()){
			Map.Entry<String, Bitmap> entry = (Map.Entry<String, Bitmap>) itr.next();
			Bitmap bitmap = entry.getValue();
			llSelectedLayout.addView(createImageView(bitmap));
		}
		int count=llSelectedLayout.getChildCount();
		setOkBtn(count);
	}
	
	private ImageView createImageView(Bitmap bm) {
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(DensityUtil.dip2px(this, 45), DensityUtil.dip2px(this, 45));
		params.leftMargin=DensityUtil.dip2px(this, 5);
		params.rightMargin=DensityUtil.dip2px(this, 5);
		ImageView imageView=new ImageView(this);
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageBitmap(bm);
		return imageView;
	}
	
    private void initGridView(){
    	// Columns are 120dp wide; e.g. a 768px window at density 1 gives 768 / 120 = 6 columns,
    	// with the remainder left unused.
    	int numColumns = windowWidth/DensityUtil.dip2px(this, 120);
    	gridView.setNumColumns(numColumns);
	    	gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			adapter = new ImageBucketAdapter(SelectPictureBucketActivity.this, dataList);
			gridView.setAdapter(adapter);
    }
    

	private void initData() {
		dataList = helper.getImagesBucketList();
		bimap = BitmapFactory.decodeResource(getResources(),
				R.drawable.blog_addpic_unfocused);
		// Clearing first makes the working copy match the confirmed set exactly, dropping anything
		// left from an earlier session that was not confirmed.
		selectBitmapMap.clear();
		selectBitmapMap.putAll(Bimp.selectedMap);
	}

	private void initView() {
		tvBack = (TextView)findViewById(R.id.back);
		gridView = (GridView)findViewById(R.id.blog_image_bucket_gridview);
		llSelectedLayout = (LinearLayout) findViewById(R.id.blog_image_grid_ll_selectedLayout);
		tvOk=(TextView) findViewById(R.id.blog_image_grid_tv_ok);
	}

	/**
	 * 设置确认按钮的标题
	 * 
	 */
	private void setOkBtn(int count) {
		if(count>0){
			tvOk.setText(getString(R.string.sure) + "(" + count+")");
			tvOk.setBackgroundResource(R.drawable.blog_photo_has_selected_bg);
			tvOk.setTag("true");
		}else{
			tvOk.setText(getString(R.string.sure));
			tvOk.setBackgroundResource(R.drawable.blog_photo_no_selected_bg);
			tvOk.setTag("false");
		}
	}
	
	private void registerListener() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SelectPictureBucketActivity.this, SelectPictureActivity.class);
				// The album's image list goes as a Serializable extra and its name as Title, which
				// the album screen shows in its header.
				intent.putExtra(SelectPictureBucketActivity.EXTRA_IMAGE_LIST, (Serializable) dataList.get(position).imageList);
				intent.putExtra("Title", dataList.get(position).bucketName);
				startActivity(intent);
				// The strip is emptied here and rebuilt from selectBitmapMap in onResume when this
				// screen comes back.
				llSelectedLayout.removeAllViews();
			}
			
		});
        tvBack.setOnClickListener(this);
        tvOk.setOnClickListener(this);
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				onBackPressed();
				break;
			case R.id.blog_image_grid_tv_ok:
				// tvOk's tag is set by setOkBtn in onResume, which runs before any click can reach
				// this handler.
				if(((String)tvOk.getTag()).equals("true")){
					Bimp.clearDatas();
					Bimp.selectedMap.putAll(selectBitmapMap);
					BlogActivityUtil.getInstance().closeActivity();
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out);
		super.onBackPressed();
	}

}
