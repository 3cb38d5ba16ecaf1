/*
 * Binds each blog entry from a shared list into one row of a swipe-aware list. A row shows the
 * post body in a WebView, the author's avatar and name, a divider between days, image thumbnails
 * in a sized GridView, location chips, mood and late-submission markers, a star score and a nested
 * list of comments. getView rebinds every listener on each call, so a recycled row acts on its
 * current position and entry. Interactions with an unread entry go through markUnreadRequest,
 * which uses the unread icon's tag as a state flag so that only one read request runs at a time
 * for a bound row. Scoring and read marking send their HTTP calls on new threads, and their
 * results come back through the shared data list or through a broadcast.
 */
package com.calvivik.view.blog.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.PickOrShowMapActvity;
import com.calvivik.view.adapter.SwipeBaseAdapter;
import com.calvivik.view.blog.BlogConstant;
import com.calvivik.view.blog.ShowLargePhotoActivity;
import com.calvivik.view.blog.WriteCommentActivity;
import com.calvivik.view.blog.common.BlogInfo;
import com.calvivik.view.blog.common.BlogLocation;
import com.calvivik.view.blog.common.DiscussInfo;
import com.calvivik.view.common.DensityUtil;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

public class BlogHomePageAdapter extends SwipeBaseAdapter {
	private Context mContext;
	private String moduleid;
	private String scopeid;
	/**
	 * This is the caller's list itself, not a copy. addAll and successful score updates change the
	 * list the caller holds.
	 */
	private List<BlogInfo> mDatas;
	private ImageLoader mImageLoader;
	/**
	 * Today's date is taken once, at construction. Month gets +1 because Calendar.MONTH is
	 * zero-based, while months parsed from createDate are compared as written. For example, March
	 * is 2 in Calendar but must equal the parsed 3.
	 */
	private Calendar calendar;
	private int year;
	private int month;
	private int day;

	public BlogHomePageAdapter(Context context, String moduleid, String scopeid, List<BlogInfo> datas) {
		mContext = context;
		this.moduleid = moduleid;
		this.scopeid = scopeid;
		this.mDatas = datas;
		mImageLoader = ImageLoader.getInstance(context);
		calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void addAll(@SuppressWarnings("rawtypes") List addList) {
		// The raw list is added unchecked. An element that is not a BlogInfo only fails later,
		// when getView assigns mDatas.get(position) to a BlogInfo.
		mDatas.addAll(addList);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		// With a null list this returns the boxed position instead of an entry.
		return mDatas == null ? position : mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vHolder;
		// This is the usual holder pattern. A new row inflates once and caches its child views in
		// the tag, and a recycled row reads them back, so every field below must be reset on each
		// bind.
		if (convertView == null) {
			vHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.blog_main_page_view_item, null);
			vHolder.webview = (LinearLayout) convertView.findViewById(R.id.webview_layout);
			vHolder.no_net = (TextView) convertView.findViewById(R.id.no_net);
			vHolder.rlDivision = (RelativeLayout) convertView.findViewById(R.id.blog_main_page_view_item_rl_division);
			vHolder.tvDivision = (TextView) convertView.findViewById(R.id.blog_main_page_view_item_tv_division);
			vHolder.llHeadInfos = (RelativeLayout) convertView.findViewById(R.id.blog_main_page_view_item_ll_headInfos);
			vHolder.ivIcon = (ImageView) convertView.findViewById(R.id.blog_main_page_view_item_iv_icon);
			vHolder.ivIsRead = (ImageView) convertView.findViewById(R.id.blog_main_page_view_item_iv_unread);
			vHolder.ivMood = (ImageView) convertView.findViewById(R.id.blog_main_page_view_item_iv_mood);
			vHolder.ivSubmitIcon = (ImageView) convertView.findViewById(R.id.blog_main_page_view_item_iv_submitIcon);
			vHolder.tvName = (TextView) convertView.findViewById(R.id.blog_main_page_view_item_tv_name);
			vHolder.tvDuty = (TextView) convertView.findViewById(R.id.blog_main_page_view_item_tv_duty);
			vHolder.tvCreateDate = (TextView) convertView.findViewById(R.id.blog_main_page_view_item_tv_time);
			vHolder.rbExponent = (RatingBar) convertView.findViewById(R.id.blog_main_page_view_item_ratingBar);
			vHolder.tvDiscuss = (TextView) convertView.findViewById(R.id.blog_main_page_view_item_tv_discuss);
			vHolder.tvPrivateRating = (TextView) convertView.findViewById(R.id.blog_main_page_view_item_tv_private_rating);
			vHolder.lvDiscussListView = (ListView) convertView.findViewById(R.id.blog_main_page_view_item_lv_discussList);
			vHolder.llGridLayout = (LinearLayout) convertView.findViewById(R.id.blog_main_page_view_item_ll_gridlayout);
			vHolder.llLocationLayout = (LinearLayout) convertView.findViewById(R.id.blog_main_page_view_item_ll_locationLayout);
			vHolder.tvMoreLocation = (TextView) convertView.findViewById(R.id.blog_main_page_view_item_tv_MoreLocation);
			vHolder.tvIsReplenish = (TextView) convertView.findViewById(R.id.blog_main_page_view_item_tv_isReplenish);
			convertView.setTag(vHolder);

		} else {
			vHolder = (ViewHolder) convertView.getTag();
		}
		final BlogInfo blogInfo = mDatas.get(position);

		// This runs first and may return early, but that only skips rebuilding the WebView. The
		// rest of the row is still rebound below.
		setWebView(vHolder.webview, blogInfo, vHolder.no_net, vHolder.ivIsRead, position);

		// createDate is expected as three dash-separated numbers. A non-numeric part prints a
		// stack trace, and any other failure (null date, fewer than three parts) is swallowed. In
		// both cases the time text and the divider keep whatever the recycled view last showed.
		try {
			String date = blogInfo.getCreateDate();
			String[] dateParts = date.split("-");
			int y = Integer.valueOf(dateParts[0]);
			int m = Integer.valueOf(dateParts[1]);
			int d = Integer.valueOf(dateParts[2]);

			vHolder.tvCreateDate.setText(blogInfo.getCreateDate() + " " + blogInfo.getCreateTime());

			// Entries from today never get a divider.
			if (year == y && month == m && day == d) {
				vHolder.rlDivision.setVisibility(View.GONE);

			} else {
				String week = null;
				// Yesterday and the day before get their own labels. Older dates get the weekday
				// from CalUtil after a fixed prefix.
				if (CalUtil.isYesterday(y, m, d) || CalUtil.isTheDayBeforeYesterday(y, m, d)) {
					if (CalUtil.isYesterday(y, m, d)) {
						week = "昨天";
					} else {
						week = "前天";
					}
				} else {
					week = "周" + CalUtil.getWeekFromYearMonthDay(y, m, d);
				}
				// A divider appears only where the date changes from the row above, or on the
				// first row. For example, dates today, today, D, D, E show a divider on the third
				// and fifth rows only.
				if (position > 0) {
					String beforeDate = mDatas.get(position - 1).getCreateDate();
					String[] beforeDateParts = beforeDate.split("-");
					int by = Integer.valueOf(beforeDateParts[0]);
					int bm = Integer.valueOf(beforeDateParts[1]);
					int bd = Integer.valueOf(beforeDateParts[2]);
					if (by == y && bm == m && bd == d) {
						vHolder.rlDivision.setVisibility(View.GONE);
					} else {
						vHolder.rlDivision.setVisibility(View.VISIBLE);
						vHolder.tvDivision.setText("以下是" + m + "月" + d + "日/" + week + "\t提交的内容");
					}
				} else {
					vHolder.rlDivision.setVisibility(View.VISIBLE);

					vHolder.tvDivision.setText("以下是" + m + "月" + d + "日/" + week + "\t提交的内容");
				}

			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {

		}

		if (blogInfo.getImageUrl() != null) {
			// The avatar comes from the server base address with "client" replaced, plus the
			// URL-encoded image path and a thumbnail flag. The base adapter's isSliding() result
			// is passed to the loader.
			String imageUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + Uri.encode(blogInfo.getImageUrl()) + "&thumbnail=1";
			if (position == 1) {
				Log.i("wcstest", "imageUrl == " + imageUrl);
			}

			mImageLoader.DisplayImage(imageUrl, vHolder.ivIcon, isSliding());

		} else {
			vHolder.ivIcon.setImageResource(R.drawable.widget_dface_loading);
		}

		String name = blogInfo.getName();
		vHolder.tvName.setText(name == null ? "" : name);

		String duty = blogInfo.getDuty();
		vHolder.tvDuty.setText(duty == null ? "" : duty);

		// An isNew value of "0" marks the entry as unread and shows the unread icon. getIsNew must
		// not be null here.
		final boolean isNew = blogInfo.getIsNew().equals("0") ? true : false;
		if (isNew) {
			vHolder.ivIsRead.setVisibility(View.VISIBLE);
		} else {
			vHolder.ivIsRead.setVisibility(View.INVISIBLE);
		}

		final ImageView imageView = vHolder.ivIsRead;
		// Tag "1" means a read request may be sent. markUnreadRequest moves it to "2" while its
		// request runs, then to "3", or back to "1". Resetting the tag on every bind lets a
		// recycled icon start fresh for this entry.
		imageView.setTag("1");
		if (isNew) {
			// Every touch on an unread row, from down to up, calls markUnreadRequest. The tag gate
			// lets only the first send a request. Returning false keeps the touch flowing to child
			// views and clicks.
			convertView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					markUnreadRequest(position, blogInfo, imageView);
					return false;
				}
			});

		} else {
			convertView.setOnTouchListener(null);
		}

		// imageIds is a comma-separated list. The grid is rebuilt on each bind, because the old
		// one belongs to the previous entry and its column count depends on the image count.
		String imageId = blogInfo.getImageIds();
		if (imageId != null && imageId.length() > 0) {
			vHolder.llGridLayout.setVisibility(View.VISIBLE);
			vHolder.llGridLayout.removeAllViews();

			String[] ids = imageId.split(",");
			final List<String> list = new ArrayList<String>();
			list.clear();
			for (String iid : ids) {
				list.add(iid);
			}
			GridView gridView = createGridView(mContext, list.size());
			vHolder.llGridLayout.addView(gridView);

			BlogContentGridAdapter adapter = new BlogContentGridAdapter(mContext, list);
			gridView.setAdapter(adapter);
			final boolean unread = isNew;
			gridView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					if (unread) {
						markUnreadRequest(position, blogInfo, imageView);
					}
					Intent intent = new Intent(mContext, ShowLargePhotoActivity.class);
					// The ArrayList is passed as Serializable, along with the tapped index, so the
					// photo screen can page through all of this entry's images.
					intent.putExtra("list", (Serializable) list);
					intent.putExtra("ID", pos);
					mContext.startActivity(intent);
				}
			});
		} else {
			vHolder.llGridLayout.setVisibility(View.GONE);
		}

		// With no locations, both the chips and the "more" label are hidden.
		ArrayList<BlogLocation> locationList = blogInfo.getLocationList();
		if (locationList == null || locationList.size() == 0) {
			vHolder.llLocationLayout.setVisibility(View.GONE);
			vHolder.tvMoreLocation.setVisibility(View.GONE);
		} else {
			vHolder.llLocationLayout.setVisibility(View.VISIBLE);
			vHolder.llLocationLayout.removeAllViews();

			// Chips are added from the end of locationList to the start, so the list's last entry
			// becomes the first child and is among the three shown first.
			for (int i = locationList.size() - 1; i >= 0; i--) {
				TextView textView = createLocationTextView(mContext);
				final String address = locationList.get(i).getLocationAddress();
				final String longitude = locationList.get(i).getLongitude();
				final String latitude = locationList.get(i).getLatitude();
				// createTime must have at least five characters. The first five, such as "14:30"
				// from "14:30:00", become the time shown before the address or coordinates.
				final String time = locationList.get(i).getCreateTime().substring(0, 5);
				if (address == null || address.equals("")) {
					textView.setText(time + "\t[" + latitude + "," + longitude + "]");
				} else {
					textView.setText(time + "\t" + address);
				}
				// Every chip starts hidden, and the block below decides which ones to reveal.
				textView.setVisibility(View.GONE);
				final boolean unread = isNew;
				textView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (unread) {
							markUnreadRequest(position, blogInfo, imageView);
						}
						Intent intent = new Intent(mContext, PickOrShowMapActvity.class);
						intent.putExtra("lat", NumberUtils.toDouble(latitude));
						intent.putExtra("lon", NumberUtils.toDouble(longitude));
						intent.putExtra("addr", "" + address);
						mContext.startActivity(intent);
					}
				});
				vHolder.llLocationLayout.addView(textView);
			}
			final ViewHolder holder = vHolder;
			int childCount = vHolder.llLocationLayout.getChildCount();
			// Up to three chips show at once. With four or more, the first three show and the
			// label offers the rest. For example, 5 chips show 3, and the label counts 2.
			if (childCount < 4) {
				vHolder.tvMoreLocation.setVisibility(View.GONE);
				for (int i = 0; i < childCount; i++) {
					vHolder.llLocationLayout.getChildAt(i).setVisibility(View.VISIBLE);
				}
			} else {
				for (int i = 0; i < 3; i++) {
					vHolder.llLocationLayout.getChildAt(i).setVisibility(View.VISIBLE);
				}
				vHolder.tvMoreLocation.setVisibility(View.VISIBLE);
				vHolder.tvMoreLocation.setText("显示其余" + (childCount - 3) + "条地理位置");
				final int i = childCount;
				final boolean unread = isNew;
				vHolder.tvMoreLocation.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (unread) {
							markUnreadRequest(position, blogInfo, imageView);
						}
						// Tapping the label reveals every chip, including the three already
						// visible, and hides the label.
						for (int j = 0; j < i; j++) {
							holder.llLocationLayout.getChildAt(j).setVisibility(View.VISIBLE);
							holder.tvMoreLocation.setVisibility(View.GONE);
						}
					}
				});
			}

		}
		// 区别补交图标和补交文字
		vHolder.ivSubmitIcon.setVisibility(View.VISIBLE);
		// An isReplenish value of "1" marks a late submission. Its label names the work date's
		// month, day and weekday, and it swaps the submit icon. workDate is parsed with no try
		// block, so it must be a valid dash-separated date here.
		if (blogInfo.getIsReplenish() != null && blogInfo.getIsReplenish().equals("1")) {
			vHolder.tvIsReplenish.setVisibility(View.VISIBLE);
			String date = blogInfo.getWorkDate();
			String[] dateParts = date.split("-");
			int y = Integer.valueOf(dateParts[0]);
			int m = Integer.valueOf(dateParts[1]);
			int d = Integer.valueOf(dateParts[2]);
			String week = "周" + CalUtil.getWeekFromYearMonthDay(y, m, d);
			vHolder.tvIsReplenish.setText("(补交" + m + "月" + d + "日" + week + "工作微博)");
			vHolder.ivSubmitIcon.setImageResource(R.drawable.blog_pad_resubmit);
		} else {
			vHolder.tvIsReplenish.setVisibility(View.GONE);
			vHolder.ivSubmitIcon.setImageResource(R.drawable.blog_pad_submit);
		}

		// HTML content is preferred, and plain content is the fallback. content must be non-null
		// by the contains call below.
		String content = blogInfo.getHtmlContent();

		if (StringUtil.isEmpty(content)) {
			content = blogInfo.getContent();
		}

		if (content.contains("function")) {
			content.replaceAll("(?i)<SCRIPT.+?>.+?</SCRIPT>", "");
		}

		// 记录是高兴还是不高兴
		String mood = blogInfo.getMood();
		// A null or empty mood hides the icon. "2" selects one image, and every other value
		// selects the other.
		if (mood == null) {
			vHolder.ivMood.setVisibility(View.GONE);
		} else {
			vHolder.ivMood.setVisibility(View.VISIBLE);
			if (mood.equals("")) {
				vHolder.ivMood.setVisibility(View.GONE);
			} else if (mood.equals("2")) {
				vHolder.ivMood.setImageResource(R.drawable.blog_bukaixin_hot1);
			} else {
				vHolder.ivMood.setImageResource(R.drawable.blog_kaixin_hot);
			}
		}

		try {
			// A non-numeric exponent leaves the recycled bar at its previous rating.
			vHolder.rbExponent.setRating(Float.valueOf(blogInfo.getExponent()));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// Only the entry's manager, matched against the current contact id, may change the stars.
		// For everyone else the bar is a read-only indicator.
		if (blogInfo.getManagerId() != null && blogInfo.getManagerId().equals(Constants.contactItem.id)) {
			vHolder.rbExponent.setIsIndicator(false);
		} else {
			vHolder.rbExponent.setIsIndicator(true);
		}
		List<DiscussInfo> discussInfosList = blogInfo.getDiscussInfos();
		int discussCount = 0;
		int privateCount = 0;

		// Comment type "0" counts as a public comment and any other type as private. For example,
		// types 0, 0, 1 give a public count of 2 and a private count of 1. The same "0" and "1"
		// codes are sent when writing a comment below.
		if (discussInfosList != null)
		for (DiscussInfo info : discussInfosList) {
			String type = info.getCommentType();
			if (type.equals("0")) {

				discussCount += 1;
			} else {

				privateCount += 1;
			}
		}
		if (discussCount != 0) {
			vHolder.tvDiscuss.setText("评论(" + discussCount + ")");
		} else {
			vHolder.tvDiscuss.setText("评论");
		}

		if (privateCount != 0) {
			vHolder.tvPrivateRating.setText("私评(" + privateCount + ")");
		} else {
			vHolder.tvPrivateRating.setText("私评");
		}

		if (discussInfosList != null && discussInfosList.size() > 0) {

			vHolder.lvDiscussListView.setVisibility(View.VISIBLE);

			// A new discussion adapter is built on each bind for this entry's comments.
			BlogDiscussListAdapter adapter = new BlogDiscussListAdapter(mContext, moduleid, scopeid, discussInfosList, blogInfo,
					900);
			vHolder.lvDiscussListView.setAdapter(adapter);

			// The nested ListView is resized to fit all of its rows, so the comments show in full
			// inside the outer row.
			setListViewHeightBasedOnChildren(vHolder.lvDiscussListView);

		} else {
			vHolder.lvDiscussListView.setVisibility(View.GONE);
		}

		// The unread flag is captured once for the listeners below. Each listener marks the entry
		// read before doing its own action.
		final boolean unread = isNew;
		vHolder.tvDiscuss.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (unread) {
					markUnreadRequest(position, blogInfo, imageView);
				}
				startToWriteCommentActivity("写评论", "0", blogInfo);
			}
		});

		vHolder.tvPrivateRating.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (unread) {
					markUnreadRequest(position, blogInfo, imageView);
				}
				startToWriteCommentActivity("写私评", "1", blogInfo);
			}
		});

		// The setRating call above runs while a recycled bar still holds the previous row's
		// listener. That call reports fromUser false, so it marks nothing read and
		// makeTheBlogScore ignores it.
		vHolder.rbExponent.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				if (unread && fromUser) {
					markUnreadRequest(position, blogInfo, imageView);
				}
				makeTheBlogScore(position, blogInfo, rating, fromUser);
			}
		});

		vHolder.llHeadInfos.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (unread) {
					markUnreadRequest(position, blogInfo, imageView);
				}
				Bundle bundle;
				// Tapping the author opens the user's own blog for their own entry, or another
				// user's blog with name, id and avatar in a bundle. Nothing happens unless the
				// context is a WorkCenterPadActivity. getUserId must not be null.
				if (blogInfo.getUserId().equals(Constants.contactItem.id)) {
					if (mContext instanceof WorkCenterPadActivity) {
						WorkCenterPadActivity activity = (WorkCenterPadActivity) mContext;
						activity.addFragment(moduleid, scopeid, "", "", "IDENTIFIER_4_MY_BLOG", R.id.right, false, null);
					}

				} else {
					bundle = new Bundle();
					bundle.putString("userName", blogInfo.getName());
					bundle.putString("userId", blogInfo.getUserId());
					bundle.putString("imageUrl", blogInfo.getImageUrl());
					if (mContext instanceof WorkCenterPadActivity) {
						WorkCenterPadActivity activity = (WorkCenterPadActivity) mContext;
						activity.addFragment(moduleid, scopeid, "", "", "IDENTIFIER_4_OTHERS_BLOG", R.id.right, false, bundle);
					}
				}
			}
		});

		return convertView;
	}

	/**
	 * Cached child views of one inflated row. They are reused across bindings, so getView sets
	 * each field's visibility, text and listeners every time.
	 */
	class ViewHolder {
		public LinearLayout webview;
		public TextView no_net;
		public RelativeLayout rlDivision;
		public TextView tvDivision;// "以下是2月28日/周三提交的内容"

		public RelativeLayout llHeadInfos;

		public ImageView ivIcon;// 头像
		public ImageView ivIsRead; // 是否已读
		public ImageView ivMood;
		public ImageView ivSubmitIcon;
		public TextView tvName;// 名字
		public TextView tvDuty;// 职位
		public TextView tvCreateDate;// 时间

		public RatingBar rbExponent;// 星星

		public TextView tvDiscuss;// 评论按钮
		public TextView tvPrivateRating;// 私评按钮
		public TextView tvIsReplenish;
		public ListView lvDiscussListView;// 讨论列表

		public LinearLayout llGridLayout;// 装有 GridView 的 LinearLayout

		public LinearLayout llLocationLayout;// 装有 TextView 的 LinearLayout
		public TextView tvMoreLocation;
	}

	/**
	 * Sizes a thumbnail grid to the width left after a fixed 480dp, with 60dp columns and 5dp
	 * gaps, and spreads any leftover width into the spacing. The context must be an Activity for
	 * the window manager cast.
	 */
	private GridView createGridView(Context mContext, int size) {
		int columnsHorizontalSpacing = 5;
		int columnsWidth = 60;
		int deta;
		int dismeterh;
		WindowManager windowManager = ((Activity) mContext).getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		int screenWidth = display.getWidth();
		int width = screenWidth - DensityUtil.dip2px(mContext, 480);
		Log.i("wcstest", "width == " + width);
		// At density 1 with a 1280px screen, width is 800 and the columns are (800-5)/65 = 12.
		int numColumns = (width - DensityUtil.dip2px(mContext, columnsHorizontalSpacing)) / DensityUtil.dip2px(mContext, columnsWidth
				+ columnsHorizontalSpacing);
		// The grid is at most two rows tall. One row is used when the images fit in a single row.
		int row = size > numColumns ? 2 : 1;
		int gridviewW = DensityUtil.dip2px(mContext, columnsWidth) * numColumns + (numColumns - 1) * DensityUtil.dip2px(mContext, columnsHorizontalSpacing);
		// Leftover width per gap. Continuing the example, gridviewW is 60*12 + 11*5 = 775, so deta
		// is (800-775)/11 = 2. A single column gets no extra spacing.
		deta = numColumns > 1 ? (width - gridviewW) / (numColumns - 1) : 0;
		dismeterh = deta;
		// Height adds the extra gap to each row. In the example that is (2+60)*1 = 62 at density
		// 1.
		int gridviewH = DensityUtil.dip2px(mContext, (dismeterh + columnsWidth) * row);
		LayoutParams params = new LinearLayout.LayoutParams(gridviewW, gridviewH);

		GridView gridView = new GridView(mContext);
		gridView.setLayoutParams(params);
		gridView.setNumColumns(numColumns);
		// Adding deta to both spacings turns the leftover width into wider gaps instead of an
		// empty strip at the right edge.
		gridView.setHorizontalSpacing(DensityUtil.dip2px(mContext, columnsHorizontalSpacing) + deta);
		gridView.setVerticalSpacing(DensityUtil.dip2px(mContext, columnsHorizontalSpacing) + deta);
		gridView.setPadding(DensityUtil.dip2px(mContext, 5), DensityUtil.dip2px(mContext, 5), DensityUtil.dip2px(mContext, 5),
				DensityUtil.dip2px(mContext, 5));
		gridView.setBackgroundColor(Color.WHITE);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		return gridView;
	}

	/**
	 * Builds one single-line, 14sp blue location chip with a background, a left-hand pin icon and
	 * a bottom margin.
	 */
	private TextView createLocationTextView(Context mContext) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.bottomMargin = DensityUtil.dip2px(mContext, 5);

		TextView textView = new TextView(mContext);
		textView.setLayoutParams(params);
		textView.setPadding(DensityUtil.dip2px(mContext, 15), DensityUtil.dip2px(mContext, 3), DensityUtil.dip2px(mContext, 15),
				DensityUtil.dip2px(mContext, 3));
		textView.setBackgroundResource(R.drawable.blog_location_bg);
		textView.setSingleLine();
		Drawable drawable = mContext.getResources().getDrawable(R.drawable.blog_loaction_ok);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

		textView.setCompoundDrawables(drawable, null, null, null);
		textView.setCompoundDrawablePadding(DensityUtil.dip2px(mContext, 5));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextSize(14);
		textView.setTextColor(mContext.getResources().getColor(R.color.blue));
		return textView;

	}

	/**
	 * Opens the comment editor for one entry. commentType is "0" for a public comment and "1" for
	 * a private one, matching the counts in getView. CLEAR_TOP reuses an editor already on the
	 * stack.
	 */
	private void startToWriteCommentActivity(String title, String commentType, BlogInfo blogInfo) {
		Intent intent = new Intent(mContext, WriteCommentActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("RequestCode", BlogConstant.SEND_BROADCAST_CODE_4_DISCUSS);
		intent.putExtra("TITLE", title);
		intent.putExtra("CommentType", commentType);
		intent.putExtra("BlogInfo", blogInfo);
		intent.putExtra("moduleid", moduleid);
		intent.putExtra("scopeid", scopeid);
		mContext.startActivity(intent);

	}

	/**
	 * Fits a ListView's height to all of its rows. Each row is built with no recycled view and
	 * measured with unspecified specs.
	 */
	private void setListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter != null) {
			int totalHeight = 0;
			for (int i = 0; i < adapter.getCount(); i++) {
				View listItem = adapter.getView(i, null, listView);
				// 计算子项View 的宽高
				listItem.measure(0, 0);
				// 计算所有子项的高度
				totalHeight += listItem.getMeasuredHeight();
			}
			// listView.getDividerHeight()获取子项间分隔符的高度
			// params.height设置ListView完全显示需要的高度
			android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
			// Dividers sit only between rows, so there are count-1 of them. For example, three
			// rows of 40px with a 1px divider give 122.
			params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
			listView.setLayoutParams(params);
		}
	}

	/**
	 * Same sizing as setListViewHeight. getView calls it only when the comment list is non-empty,
	 * so the divider count is never negative.
	 */
	private void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		int totalHeight = 0;
		if (listAdapter != null) {

			for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
				View listItem = listAdapter.getView(i, null, listView);
				listItem.measure(0, 0); // 计算子项View 的宽高
				totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
			}

			android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
			// listView.getDividerHeight()获取子项间分隔符占用的高度
			// params.height最后得到整个ListView完全显示需要的高度
			listView.setLayoutParams(params);
		}
	}

	/**
	 * Only user changes are sent. Changes made by setRating during binding arrive with fromUser
	 * false and are ignored.
	 */
	private void makeTheBlogScore(final int position, final BlogInfo blogInfo, float rating, boolean fromUser) {
		if (fromUser) {

			// The rating is truncated to a whole score, so 3.5 stars send 3.
			final int score = (int) rating;
			Runnable scoreTask = new Runnable() {

				@Override
				public void run() {
					try {
						// Runs on a new thread so the HTTP call stays off the UI thread. Any
						// failure is swallowed, and the bar keeps the value the user chose.
						final JSONObject jsonObject = EMobileHttpClientData.sendAddScoreRequest(blogInfo.getId(), moduleid, scopeid, String.valueOf(score));
						if (jsonObject != null) {
							if (jsonObject.getString("status").equals("1")) {
								// On status "1" the shared list is updated, so the next bind of
								// this position shows the saved score.
								mDatas.get(position).setExponent(String.valueOf(score));
							}
						}
					} catch (Exception e) {
					}
				}
			};
			new Thread(scoreTask).start();

		}
	}

	/**
	 * Sends at most one read request per bound row at a time, gated by the icon's tag.
	 */
	private void markUnreadRequest(final int position, final BlogInfo blogInfo, final ImageView imageView) {
		String isRead = (String) imageView.getTag();
		// Any tag other than "1" means a request is in flight or already done, so the call returns
		// at once.
		if (isRead == null || !isRead.equals("1")) {
			return;
		}
		// The tag is set to "2" on the UI thread before the thread starts, so touches that follow
		// see a busy flag.
		imageView.setTag("2");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The context must be an Activity, because every result path posts back with
					// runOnUiThread.
					JSONObject jsonObject = EMobileHttpClientData.sendBlogItemHasReadRequest(Constants.contactItem.id, moduleid, scopeid, blogInfo.getUserId(), blogInfo.getId());
					if (jsonObject.getString("status").equals("1")) {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent();
								// On success the list owner is told by broadcast which position
								// became read, and the tag becomes "3" so no further requests are
								// sent.
								intent.setAction("com.calvivik.pad.blog.broadcast");
								intent.putExtra("position", position);
								intent.putExtra("RequestCode", BlogConstant.SEND_BROADCAST_CODE_4_REFRESH_UNREAD_BLOGHOME);
								mContext.sendBroadcast(intent);
								imageView.setTag("3");
							}
						});
					} else {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A non-success status puts the tag back to "1", so a later
								// interaction can try again.
								imageView.setTag("1");
							}
						});
					}
				} catch (Exception e) {
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// An exception also ends at "3", so a failed request is not retried
							// for this bind.
							imageView.setTag("3");
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Shows the post body in a WebView held by the row's layout. It builds the view only when the
	 * layout's tag names a different entry.
	 */
	private void setWebView(LinearLayout webView_layout, final BlogInfo blogInfo, View errView, final ImageView isivRead, final int position) {

		webView_layout.setVisibility(View.VISIBLE);
		errView.setVisibility(View.GONE);
		// The base URL is the server address with "/client.do" removed plus the entry id. It is
		// used as the page's base and as the cache key in the tag.
		final String url = Constants.serverAdd.replace("/client.do", "") + "/mobile/plugin/11/BlogViewContent.jsp?discussid=" + blogInfo.getId();

		// A recycled row already showing this entry keeps its WebView and returns. Any other row
		// drops its old view before building a new one.
		if (webView_layout.getTag() == null || webView_layout.getTag() != null && !url.equals(webView_layout.getTag().toString())) {
			webView_layout.removeAllViews();
		}

		else
			return;

		WebView webView = new WebView(mContext);
		webView.setFocusableInTouchMode(false);
		webView_layout.setTag(url);
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		// JavaScript is off, network images are blocked, and only cached resources load, so the
		// content is drawn from the given HTML and cache alone.
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setBlockNetworkImage(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// Links open inside the same WebView instead of leaving the app.
		webView.setWebViewClient(new WebViewClient() {
			@Override

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;

			}
		});

		// The body is always getContent, not the HTML content that getView prefers.
		webView.loadDataWithBaseURL(url, blogInfo.getContent(), "text/html", "UTF-8", null);
		// These MATCH_PARENT params replace the zero-height params set earlier.
		webView_layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// Lifting a finger on the body of an unread entry hides its unread icon and asks
		// markUnreadRequest to mark it read. Returning false leaves the WebView's own touch
		// handling in place.
		webView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					boolean isRead = blogInfo.getIsNew().equals("0") ? true : false;
					if (isRead) {
						isivRead.setVisibility(View.INVISIBLE);
						markUnreadRequest(position, blogInfo, isivRead);
					}

				}
				return false;
			}
		});
	}
}
