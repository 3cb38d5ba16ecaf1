/*
 * Shows the images of one album in a grid sized to a centered window 60% of the screen wide, and
 * lets the user toggle up to nine of them. The selection lives in
 * SelectPictureBucketActivity.selectBitmapMap, keyed by image path. onCreate marks matching grid
 * items as selected and rebuilds the strip of 45dp thumbnails from that map. After that, the
 * adapter reports each toggle through OnItemChangedListener, so the map, the strip and the OK
 * button stay in step. OK copies the map into Bimp.selectedMap and calls BlogActivityUtil's
 * closeActivity, while Back returns to the album list and leaves the map as edited.
 */
package com.calvivik.view.blog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.R;
import com.calvivik.view.blog.photo.AlbumHelper;
import com.calvivik.view.blog.photo.Bimp;
import com.calvivik.view.blog.photo.BitmapCache;
import com.calvivik.view.blog.photo.ImageItem;
import com.calvivik.view.common.DensityUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectPictureActivity extends Activity implements View.OnClickListener {
	private GridView gridView;
	private ImageGridAdapter adapter;
	private AlbumHelper helper;
	private TextView tvBack;
	private TextView tvTitle;
	private LinearLayout llSelectedLayout;
	private TextView tvOk;
	private int screenWidth;
	private int screenHeight;
	private int windowWidth;
	private int windowHeight;
	/**
	 * Maps each selected image path to its thumbnail in llSelectedLayout, so a deselection can
	 * remove exactly that view; insertion order matches the strip's order.
	 */
	private LinkedHashMap<String, ImageView> selectedImageViewMap = new LinkedHashMap<String, ImageView>();
	/**
	 * Number of selected images, seeded from the strip in initHasSelectedImage and then adjusted
	 * by the adapter on each toggle; the adapter refuses new selections once it reaches 9.
	 */
	private int selectTotal = 0;
	private String titleName;
	/**
	 * Images of the album chosen in SelectPictureBucketActivity, received as a serializable extra;
	 * the adapter shares this list and flips each item's isSelected flag in place.
	 */
	private List<ImageItem> dataList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Slides in from the bottom; onBackPressed uses the matching top animations on the way
		// out.
		overridePendingTransition(R.anim.push_bottom_in,
				R.anim.push_bottom_out);
		super.onCreate(savedInstanceState);
		// Registered with BlogActivityUtil, whose closeActivity is called when the selection is
		// confirmed.
		BlogActivityUtil.getInstance().addActivity(this);
		// requestWindowFeature has to run before setContentView, or the window rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
		android.view.WindowManager.LayoutParams p = getWindow()
				.getAttributes(); // 获取对话框当前的参数值
		screenWidth = d.getWidth();
		screenHeight = d.getHeight();
		// windowWidth also sets the grid's column count and layout width in initGridView.
		windowWidth = (int) (d.getWidth() * 0.60); // 宽度设置为屏幕的0.6
		windowHeight = (int) (d.getHeight() * 1.0); // 高度设置为屏幕的1.0
		p.height = windowHeight;
		p.width = windowWidth;
		getWindow().setAttributes(p);
		getWindow().setGravity(Gravity.CENTER);

		setContentView(R.layout.blog_image_grid);
		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());
		titleName = getIntent().getStringExtra("Title");
		dataList = (List<ImageItem>) getIntent().getSerializableExtra(
				SelectPictureBucketActivity.EXTRA_IMAGE_LIST);

		// Order matters: initView finds the views the later steps use, and initParams flags
		// already selected items before the adapter first draws them. initHasSelectedImage then
		// sets selectTotal and tvOk's tag, and only after that are listeners attached.
		initView();
		initParams();
		initHasSelectedImage();
		initGridView();
		registerListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initParams() {
		// Concatenating with an empty string shows the text null, rather than failing, when no
		// Title extra was given.
		tvTitle.setText("" + titleName);
		// Marks every item whose path is already in the shared selection, so a reopened album
		// shows its earlier choices; the inner loop stops at the first item with that path.
		Iterator itr = SelectPictureBucketActivity.selectBitmapMap.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, Bitmap> entry = (java.util.Map.Entry<String, Bitmap>) itr
					.next();
			String key = entry.getKey();
			for (ImageItem imageItem : dataList) {
				if (imageItem.imagePath.equals(key)) {
					imageItem.isSelected = true;
					break;
				}
			}
		}
	}

	private void initHasSelectedImage() {
		// Both the path-to-view map and the strip are cleared before rebuilding, so repeated calls
		// do not duplicate thumbnails.
		selectedImageViewMap.clear();
		llSelectedLayout.removeAllViews();
		Iterator itr = SelectPictureBucketActivity.selectBitmapMap.entrySet()
				.iterator();
		while (itr.hasNext()) {
			Map.Entry<String, Bitmap> entry = (Map.Entry<String, Bitmap>) itr
					.next();
			String key = entry.getKey();
			Bitmap bitmap = entry.getValue();
			ImageView imageView = createImageView(bitmap);
			llSelectedLayout.addView(imageView);
			selectedImageViewMap.put(key, imageView);
		}
		// selectTotal starts from the rebuilt strip, so images chosen in other albums count toward
		// the limit; e.g. three chosen elsewhere leave six picks here.
		int count = llSelectedLayout.getChildCount();
		setOkBtn(count);
		selectTotal = count;
	}

	/**
	 * 设置确认按钮的标题
	 *
	 */
	private void setOkBtn(int count) {
		// The tag records whether anything is selected, and onClick confirms only when it is
		// "true"; with count 3 the label reads the sure string followed by (3).
		if (count > 0) {
			tvOk.setText(getString(R.string.sure) + "(" + count + ")");
			tvOk.setBackgroundResource(R.drawable.blog_photo_has_selected_bg);
			tvOk.setTag("true");
		} else {
			tvOk.setText(getString(R.string.sure));
			tvOk.setBackgroundResource(R.drawable.blog_photo_no_selected_bg);
			tvOk.setTag("false");
		}
	}

	private void initView() {
		tvBack = (TextView) findViewById(R.id.back);
		tvTitle = (TextView) findViewById(R.id.blog_main_tv_title);
		gridView = (GridView) findViewById(R.id.blog_image_grid_gridview);
		llSelectedLayout = (LinearLayout) findViewById(R.id.blog_image_grid_ll_selectedLayout);
		tvOk = (TextView) findViewById(R.id.blog_image_grid_tv_ok);
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// what 0 is sent by the adapter when a tenth image is tapped.
			case 0:
				Toast.makeText(SelectPictureActivity.this, "最多选择9张图片", Toast.LENGTH_LONG)
						.show();
				break;

			default:
				break;
			}
		};
	};

	private void initGridView() {
		// Each cell needs 128dp plus an 8dp gap, and 8dp is set aside for padding; e.g. a 768px
		// window at density 1 gives (768 - 8) / 136 = 5 columns.
		int numColumns = (windowWidth - DensityUtil.dip2px(this, 8))
				/ DensityUtil.dip2px(this, 136);
		gridView.setNumColumns(numColumns);
		// w is the width the columns and their fixed 8dp gaps take before any leftover is spread.
		int w = (DensityUtil.dip2px(this, 128) * numColumns)
				+ (numColumns - 1) * DensityUtil.dip2px(this, 8);
		// The leftover width is spread over the gaps, e.g. (768 - 672) / 4 = 24. With a single
		// column there are no gaps, so deta is 0.
		int deta = numColumns > 1 ? (windowWidth - w) / (numColumns - 1) : 0;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				windowWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ABOVE, R.id.relativeLayout2);
		params.addRule(RelativeLayout.BELOW, R.id.blog_main_rl_top);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		gridView.setLayoutParams(params);
		// Both spacings get the spread amount, so rows sit as far apart as columns.
		gridView.setVerticalSpacing(DensityUtil.dip2px(this, 8) + deta);
		gridView.setHorizontalSpacing(DensityUtil.dip2px(this, 8) + deta);
		gridView.setPadding(DensityUtil.dip2px(this, 8),
				DensityUtil.dip2px(this, 8), DensityUtil.dip2px(this, 8),
				DensityUtil.dip2px(this, 8));
		// A transparent selector hides the grid's press highlight; selection is shown by each
		// item's own check mark instead.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		adapter = new ImageGridAdapter(SelectPictureActivity.this, dataList,
				mHandler);
		gridView.setAdapter(adapter);

		// Keeps the shared map, the strip and the path-to-view map in step with each toggle, then
		// refreshes the OK button from the strip's child count.
		adapter.setItemChangedListener(new OnItemChangedListener() {
			@Override
			public void onItemChanged(int type, String path) {
				if (type == 1) {
					// 这个是被选中的item
					Bitmap bm = createBitmap(path);
					ImageView imageView = createImageView(bm);

					SelectPictureBucketActivity.selectBitmapMap.put(path, bm);
					selectedImageViewMap.put(path, imageView);
					llSelectedLayout.addView(imageView);
				} else if (type == 2) {
					// Type 2 is a deselection; the view is looked up by path, so the right
					// thumbnail is removed even when others were added later.
					llSelectedLayout.removeView(selectedImageViewMap.get(path));
					SelectPictureBucketActivity.selectBitmapMap.remove(path);
					selectedImageViewMap.remove(path);
				}
				setOkBtn(llSelectedLayout.getChildCount());
			}
		});
	}

	/**
	 * Raised by ImageGridAdapter; type is 1 when a path becomes selected and 2 when it is
	 * deselected.
	 */
	public interface OnItemChangedListener {
		void onItemChanged(int type, String path);
	}

	/**
	 * Returns null when Bimp.revitionImageSize throws IOException; that null is still stored in
	 * the map and shown as an empty thumbnail.
	 */
	private Bitmap createBitmap(String path) {
		Bitmap bm = null;
		try {
			bm = Bimp.revitionImageSize(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * Builds a 45dp square thumbnail with 5dp side margins, stretched with FIT_XY so any aspect
	 * ratio fills the square.
	 */
	private ImageView createImageView(Bitmap bm) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				DensityUtil.dip2px(this, 45), DensityUtil.dip2px(this, 45));
		params.leftMargin = DensityUtil.dip2px(this, 5);
		params.rightMargin = DensityUtil.dip2px(this, 5);
		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageBitmap(bm);
		return imageView;
	}

	/**
	 * Grid adapter over the album's ImageItem list; each image's own click listener, not the
	 * grid's item click, changes the selection and reports it through itemChangedListener.
	 */
	class ImageGridAdapter extends BaseAdapter {
		private final String TAG = getClass().getSimpleName();
		private Map<String, String> map = new HashMap<String, String>();
		private List<ImageItem> dataList;
		private BitmapCache cache;
		private Activity act;
		private Handler mHandler;
		private OnItemChangedListener itemChangedListener;

		public ImageGridAdapter(Activity act, List<ImageItem> list,
				Handler mHandler) {
			this.act = act;
			dataList = list;
			cache = new BitmapCache();
			this.mHandler = mHandler;
		}

		public void setItemChangedListener(OnItemChangedListener itemChangedListener) {
			this.itemChangedListener = itemChangedListener;
		}

		/**
		 * Views are recycled, so getView tags each ImageView with its item's path. A finished load
		 * is applied only when params[0] still equals that tag; otherwise the view now shows
		 * another item.
		 */
		BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
			@Override
			public void imageLoad(ImageView imageView, Bitmap bitmap,
					Object... params) {
				if (imageView != null && bitmap != null) {
					String url = (String) params[0];
					if (url != null
							&& url.equals((String) imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		};

		public int getCount() {
			int count = 0;
			// A null list yields zero cells instead of an exception.
			if (dataList != null) {
				count = dataList.size();
			}
			return count;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		class Holder {
			private ImageView iv;
			private ImageView selected;
			private TextView text;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Holder holder;
			// Child views are inflated and cached in a Holder only for new cells; recycled cells
			// reuse the Holder stored as the view's tag.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(act, R.layout.blog_image_grid_item, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.image);
				holder.selected = (ImageView) convertView
						.findViewById(R.id.isselected);
				holder.text = (TextView) convertView
						.findViewById(R.id.item_image_grid_text);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final ImageItem item = dataList.get(position);

			// The tag is set before displayBmp because the load callback compares against it.
			holder.iv.setTag(item.imagePath);
			cache.displayBmp(holder.iv, item.thumbnailPath, item.imagePath,
					callback);
			// Both branches redraw from the item's flag, so a recycled view never keeps the
			// previous item's check mark.
			if (item.isSelected) {
				holder.selected.setImageResource(R.drawable.icon_data_select);
				holder.text
						.setBackgroundResource(R.drawable.bgd_relatly_line);
			} else {
				holder.selected.setImageResource(-1);
				holder.text.setBackgroundColor(Color.TRANSPARENT);
			}

			// The anonymous listener needs a final reference; it also captures this bind's item
			// and position and is replaced on each rebind.
			final Holder selectedHolder = holder;
			holder.iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String path = dataList.get(position).imagePath;
					// Below nine, a tap toggles the image. At nine or more, a tap on a selected
					// image still deselects it (9 becomes 8), while a tap on an unselected one
					// posts message 0 instead.
					if (SelectPictureActivity.this.selectTotal < 9) {
						item.isSelected = !item.isSelected;
						if (item.isSelected) {
							selectedHolder.selected
									.setImageResource(R.drawable.icon_data_select);
							selectedHolder.text
									.setBackgroundResource(R.drawable.bgd_relatly_line);
							// The count changes before the listener call, which only updates the
							// shared map, the strip and the OK button.
							SelectPictureActivity.this.selectTotal++;
							if (ImageGridAdapter.this.itemChangedListener != null) {
								ImageGridAdapter.this.itemChangedListener
										.onItemChanged(1, path);
							}
							ImageGridAdapter.this.map.put(path, path);
						} else if (!item.isSelected) {
							selectedHolder.selected.setImageResource(-1);
							selectedHolder.text
									.setBackgroundColor(Color.TRANSPARENT);
							SelectPictureActivity.this.selectTotal--;
							if (ImageGridAdapter.this.itemChangedListener != null) {
								ImageGridAdapter.this.itemChangedListener
										.onItemChanged(2, path);
							}
							ImageGridAdapter.this.map.remove(path);
						}
					} else if (SelectPictureActivity.this.selectTotal >= 9) {
						if (item.isSelected) {
							item.isSelected = !item.isSelected;
							selectedHolder.selected.setImageResource(-1);
							selectedHolder.text
									.setBackgroundColor(Color.TRANSPARENT);
							SelectPictureActivity.this.selectTotal--;
							if (ImageGridAdapter.this.itemChangedListener != null) {
								ImageGridAdapter.this.itemChangedListener
										.onItemChanged(2, path);
							}
							ImageGridAdapter.this.map.remove(path);
						} else {
							// Message.obtain takes a pooled message already addressed to mHandler,
							// and sendToTarget queues it there.
							Message message = Message.obtain(mHandler, 0);
							message.sendToTarget();
						}
					}
				}
			});

			return convertView;
		}

	}

	private void registerListener() {
		tvBack.setOnClickListener(this);
		// A tap on a cell outside its image only redraws the grid from the items' flags.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SelectPictureActivity.this.adapter.notifyDataSetChanged();
			}
		});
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
			// The tag is the string set by setOkBtn before this listener was attached; confirming
			// calls Bimp.clearDatas, then copies the working selection into Bimp.selectedMap.
			if(((String)tvOk.getTag()).equals("true")){
				Bimp.clearDatas();
				Bimp.selectedMap.putAll(SelectPictureBucketActivity.selectBitmapMap);
				BlogActivityUtil.getInstance().closeActivity();
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// Only the strip is emptied; the shared map keeps the edits, and the album list rebuilds
		// its strip from it in onResume.
		llSelectedLayout.removeAllViews();
		overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out);
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

}
