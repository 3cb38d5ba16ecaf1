/*
 * Shows the reply thread of one document as a list where each top-level reply (replytype "0") is
 * followed by its child replies; pages come from the server and an inner adapter draws them with
 * two row layouts. loadData fetches a page on a background task and parses each JSON object into a
 * Comment. It also records the last top-level id and its more-flag in fields that the next bottom
 * load reads. Clicking a row or the bottom bar opens DocFeedBackActivity for a result, and
 * onActivityResult splices the returned replies into the list the adapter draws. Praise toggles
 * for the document and for single replies go through praiseClick, which changes counts and icons
 * only after the server answers "success".
 */
package com.calvivik.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.adapter.SwipeBaseAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.Comment;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.CommentFactory;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;

import io.rong.message.ImageMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DocCommentNewFragment extends BaseFragment implements
		View.OnClickListener, RefreshableListView.OnRefreshListener {

	/**
	 * Backing list handed to the adapter in onCreateView; new replies returned without replyNode
	 * are inserted here at index 0.
	 */
	private ArrayList<Comment> listDatas = new ArrayList<Comment>();
	private PullRefreshAndBottomLoadListView list_view;
	private View view;
	private PopupWindow pWindow;

	/**
	 * Holds only the most recent loadData task so onDestroy can cancel it; praise and image tasks
	 * are not kept here.
	 */
	private AsyncTask task;
	private String replaydoccount;
	/**
	 * Set while parsing a page from the isHave flag of the last top-level reply, then passed to
	 * the list view to enable or disable bottom loading.
	 */
	private boolean hasNext = false;
	/**
	 * Cursor for paging: "0" asks for the first page, and later holds the id of the last top-level
	 * reply seen, so loadMore continues after it.
	 */
	private String lastReplyid = "0";
	private ListAdapter adapter;
	/**
	 * Sent as pageSize in every list request, for both top-level pages and child-reply loads.
	 */
	private int pageSize = 5;
	private String documentid;
	/**
	 * Whether the document itself is praised; flipped only by a successful document praise
	 * request, and it picks the white praise icon.
	 */
	private boolean isPraiseed;
	private boolean canreply;
	private ImageView praise;
	private boolean isToShare;
	private AsyncTask<Void, Void, String> favorTask;
	private ImageLoader mImageLoader;
	/**
	 * Data index of the last tapped row, kept so onActivityResult knows where to splice replies
	 * when the feedback screen returns.
	 */
	private int currentClicKPosition;
	/**
	 * Request code shared by both paths that open DocFeedBackActivity; onActivityResult acts only
	 * on this code.
	 */
	private final int COMMENT_FEED_BACK_ID = 1000;
	private final int DOCUMENT_FEED_BACK_ID = 1001;
	private final int flags = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The root view is kept in a field because the private findViewById helper below looks up
		// every child view through it.
		view = inflater.inflate(R.layout.new_comment, null);
		mImageLoader = ImageLoader.getInstance(activity);
		findViewById(R.id.top_back).setOnClickListener(this);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(getString(R.string.reply_detail));
		list_view = (PullRefreshAndBottomLoadListView) findViewById(R.id.list_view);
		list_view.setonRefreshListener(DocCommentNewFragment.this);
		list_view
				.setOnLoadMoreListener(new PullRefreshAndBottomLoadListView.OnLoadMoreListener() {

					@Override
					public void loadMore() {
						// A bottom load is a non-refresh top-level load starting after the current
						// lastReplyid cursor.
						loadData(false, lastReplyid, false, 0, null);
					}
				});
		// Arguments are read without a null check, so the fragment must be created with a bundle
		// holding at least documentid.
		Bundle bundler = getArguments();
		documentid = bundler.getString("documentid");
		isPraiseed = bundler.getBoolean("isPraiseed", false);
		canreply = bundler.getBoolean("canreply", false);
		praise = (ImageView) findViewById(R.id.menu_layout);
		praise.setOnClickListener(this);
		// Without reply rights the praise button is hidden; the bottom reply bar is made visible
		// and clickable only when canreply is true.
		if (canreply) {
			View bottom_layout = findViewById(R.id.bottom_layout);
			bottom_layout.setVisibility(View.VISIBLE);
			bottom_layout.setOnClickListener(this);
		} else {
			praise.setVisibility(View.GONE);
		}
		if (isPraiseed) {
			praise.setImageResource(R.drawable.praised_white);
		} else {
			praise.setImageResource(R.drawable.praise_white);
		}
		adapter = new ListAdapter(listDatas);
		list_view.setAdapter(adapter);
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// The list position is shifted down by one to get the data index, so list
					// position 1 maps to data item 0; a bad index lands in the catch and opens
					// nothing.
					currentClicKPosition = position - 1;
					Comment comment = (Comment) adapter.getDatas().get(
							currentClicKPosition);
					createPop(comment);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Bottom loading stays off until the first page reports through hasNext whether more
		// top-level replies exist.
		list_view.setHasNext(false);
		list_view.onRefreshStart();
		list_view.onRefresh();
		return view;
	}

	private View findViewById(int id) {
		return view.findViewById(id);
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh always restarts from the first page by resetting the cursor before
		// loading.
		lastReplyid = "0";
		loadData(true, lastReplyid, false, 0, null);
	}

	/**
	 * Loads one page of replies; isRefresh replaces the list, isChildLoadMore fetches more
	 * children of the row at childPositon and inserts them after it, and otherwise the page is
	 * appended. The lastReplyid parameter shadows the field of the same name, which the parser
	 * updates through the outer instance.
	 */
	private void loadData(final boolean isRefresh, final String lastReplyid,
			final boolean isChildLoadMore, final int childPositon,
			final String replymainid) {
		task = EMobileTask
				.doAsyncReturnAsyTask(
						activity,
						null,
						getString(R.string.being_processed_please_wait),
						new Callable<ArrayList<Comment>>() {

							@Override
							public ArrayList<Comment> call() throws Exception {
								EMobileHttpClient client = EMobileApplication.mClient;
								String operation = "reply";
								// Child loads use a different operation name and also send
								// replymainid, so the server answers with children of one main
								// reply.
								if (isChildLoadMore) {
									operation = "moreReply";
								}
								// The plugin address is built by cutting "/client.do" out of the
								// configured server address and appending the JSP path and query.
								String url = Constants.serverAdd.replace(
										"/client.do", "")
										+ "/mobile/plugin/2/reply/getDocReplyJSONForData.jsp?operation="
										+ operation
										+ "&documentid="
										+ documentid
										+ "&lastReplyid="
										+ lastReplyid
										+ "&pageSize="
										+ pageSize;
								if (isChildLoadMore) {
									url += "&replymainid=" + replymainid;
								}

								JSONArray jsonArr = client
										.getAndGetJsonArray(url);
								ArrayList<Comment> result = new ArrayList<Comment>();
								for (int i = 0; i < jsonArr.length(); i++) {
									JSONObject object = jsonArr
											.getJSONObject(i);
									Comment comment = new Comment();
									comment.replyuserid = ActivityUtil
											.getDataFromJson(object, "ownerid");// 评论发布人id
									comment.id = ActivityUtil.getDataFromJson(
											object, "documentid");
									comment.headerUrl = ActivityUtil
											.getDataFromJson(object, "ownerurl");
									comment.name = ActivityUtil
											.getDataFromJson(object, "ownername");
									// Date and time come as two fields joined by a space before
									// CalUtil reformats them into the shown time text.
									comment.date = ActivityUtil
											.getDataFromJson(object,
													"doccreatedate")
											+ " "
											+ ActivityUtil.getDataFromJson(
													object, "doccreatetime");
									comment.date = CalUtil
											.transTimeStr(comment.date);
									comment.content = ActivityUtil
											.getDataFromJson(object,
													"docsubject");
									comment.favorite = "true"
											.equals(ActivityUtil
													.getDataFromJson(object,
															"isfavourite"));
									comment.canread = "true"
											.equals(ActivityUtil
													.getDataFromJson(object,
															"canread"));
									comment.isHave = "true"
											.equals(ActivityUtil
													.getDataFromJson(object,
															"isHave"));
									comment.replytype = ActivityUtil
											.getDataFromJson(object, "replytype");
									comment.rownername = ActivityUtil
											.getDataFromJson(object,
													"rownername");
									comment.replymainid = ActivityUtil
											.getDataFromJson(object,
													"replymainid");
									// A top-level isPraise value is read first; when a praiseInfo
									// object is present its own isPraise overrides it and the
									// count is the length of its users array.
									comment.isPraised = "1".equals(ActivityUtil
											.getDataFromJson(object, "isPraise"));
									try {
										JSONObject praiseInfo = object
												.getJSONObject("praiseInfo");
										comment.isPraised = "1"
												.equals(ActivityUtil
														.getDataFromJson(
																praiseInfo,
																"isPraise"));
										JSONArray users = praiseInfo
												.getJSONArray("users");
										// Missing praiseInfo throws and is only logged, so
										// praiseCount keeps the value the Comment starts with.
										comment.praiseCount = users.length();
									} catch (Exception e) {
										e.printStackTrace();
									}
									try {
										JSONArray aboutImgs = object
												.getJSONArray("aboutImgs");
										if (aboutImgs != null
												&& aboutImgs.length() > 0) {
											comment.aboutImgs = new String[aboutImgs
													.length()];
											for (int j = 0; j < aboutImgs
													.length(); j++) {
												try {
													JSONObject item = aboutImgs
															.getJSONObject(j);
													// Each image entry is an object whose first key is
													// taken as the file id; an entry that fails to parse
													// leaves a null slot in aboutImgs.
													String key = item.keys()
															.next().toString()
															+ "";
													comment.aboutImgs[j] = key;
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									// Only top-level rows move the paging cursor, so after the
									// loop lastReplyid and hasNext reflect the last replytype "0"
									// row in the page; a page with none leaves both unchanged.
									if ("0".equals(comment.replytype)) {

										DocCommentNewFragment.this.lastReplyid = comment.id;
										hasNext = comment.isHave;
									}
									result.add(comment);
								}
								return result;
							}
						}, new Callback<ArrayList<Comment>>() {
							@Override
							public void onCallback(
									ArrayList<Comment> result) {
								// For a child load the parent row loses its load-more link because
								// isHave is cleared, and the fetched children are inserted right
								// after it, e.g. a row at index 4 gets its children at 5, 6 and
								// onward.
								if (isChildLoadMore) {
									list_view.isLoading = false;
									if (adapter != null
											&& adapter.getDatas() != null) {
										Comment comment = (Comment) adapter.getDatas()
												.get(childPositon);
										comment.isHave = false;
										adapter.getDatas().addAll(
												childPositon + 1, result);
										adapter.notifyDataSetChanged();
									}
								} else {
									list_view.setHasNext(hasNext);
									// A refresh empties the list before the new page is added; it
									// also removes the refresh listener, so later pulls no longer
									// call onRefresh.
									if (isRefresh) {
										if (adapter.getDatas() != null)
											adapter.getDatas().clear();
										list_view
												.setonRefreshListener(null);
									}
									adapter.addAll(result);
									list_view.onRefreshComplete();
								}
							}
						}, new Callback<Exception>() {

							@Override
							public void onCallback(Exception pCallbackValue) {
								// On failure a child load resets the loading flags so the row's
								// link shows its click label again; the refresh indicator is
								// closed in both modes.
								if (isChildLoadMore) {
									list_view.isLoading = false;
									if (adapter != null
											&& adapter.getDatas() != null) {
										((Comment) adapter.getDatas().get(
												childPositon)).isLoading = false;
										adapter.notifyDataSetChanged();
									}
								}
								list_view.onRefreshComplete();
							}
						});
	}

	/**
	 * Lays out a comment's images as a three-column grid of thumbnails inside the given container,
	 * or hides the container when there are none; any exception is logged and the grid is left as
	 * far as it got.
	 */
	private void showPicture(Comment comment,
			final LinearLayout image_grid_layout) {
		try {
			// Rows are reused by the adapter, so old thumbnails are removed before the grid is
			// rebuilt for this comment.
			image_grid_layout.removeAllViews();
			if (comment != null && comment.aboutImgs != null
					&& comment.aboutImgs.length > 0) {
				image_grid_layout.setVisibility(View.VISIBLE);
				// Row count is the image count divided by three, rounded up: 7 images give 7 / 3 =
				// 2 plus 1 for the remainder, so 3 rows.
				int rows = comment.aboutImgs.length / 3;
				if (comment.aboutImgs.length % 3 != 0) {
					rows++;
				}
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						getResources().getDimensionPixelSize(
								R.dimen.map_grid_image_height));
				params.setMargins(0, 0, 0, 0);

				for (int i = 0; i < rows; i++) {
					LinearLayout viewItem = (LinearLayout) View.inflate(
							activity, R.layout.map_grid_item, null);
					for (int j = 0; j < viewItem.getChildCount(); j++) {
						ImageView child = (ImageView) viewItem.getChildAt(j);

						// Index assumes three cells per row; with 7 images and 3 rows, cells 7 and
						// 8 have no image and are made invisible so the row keeps its width.
						final int indexInUrls = i * 3 + j;
						if (indexInUrls < comment.aboutImgs.length) {
							final String imageId = comment.aboutImgs[indexInUrls];
							child.setVisibility(View.VISIBLE);
							String imageUrl = Constants.serverAdd.replace(
									"client", "downloadpic")
									+ "?thumbnail=1&fileid=" + imageId;
							// Passing the adapter's sliding state lets the loader treat scrolling
							// differently while thumbnails are requested.
							mImageLoader.DisplayImage(imageUrl, child,
									adapter.isSliding(),
									R.drawable.blog_photo_failure);
							child.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									EMobileTask
											.doAsync(
													activity,
													null,
													getString(R.string.loading),
													new Callable<ArrayList<ImageMessage>>() {

														@Override
														public ArrayList<ImageMessage> call()
																throws Exception {
															ArrayList<ImageMessage> result = new ArrayList<ImageMessage>();
															// Every image of the comment is wrapped as an
															// ImageMessage with the session key added to its
															// URL, so the pager can page through the whole set.
															for (int i = 0; i < comment.aboutImgs.length; i++) {
																ImageMessage message = new ImageMessage();
																String imageUrl = Constants.serverAdd
																		.replace(
																				"client",
																				"downloadpic")
																		+ "?thumbnail=1&fileid="
																		+ comment.aboutImgs[i]
																		+ "&sessionkey="
																		+ Constants.sessionKey;
																message.setRemoteUri(Uri
																		.parse(imageUrl));
																result.add(message);
															}
															return result;
														}
													},
													new Callback<ArrayList<ImageMessage>>() {

														@Override
														public void onCallback(
																ArrayList<ImageMessage> result) {
															Intent intent = new Intent(
																	activity,
																	ImagePagerActivity.class);

															// pass the list of
															// image messages
															intent.putParcelableArrayListExtra(
																	"image_messages",
																	result);
															// The tapped cell's index selects which image the
															// pager opens on.
															intent.putExtra(
																	"image_index",
																	indexInUrls);
															startActivity(intent);
														}
													},
													new Callback<Exception>() {

														@Override
														public void onCallback(
																Exception pCallbackValue) {
														}
													}, false, true);
								}
							});
						} else {
							child.setVisibility(View.INVISIBLE);
						}
					}

					image_grid_layout.addView(viewItem, params);
				}
			} else {
				image_grid_layout.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws each Comment with one inflated layout holding both a top-level section and a child
	 * section, showing one and hiding the other by replytype.
	 */
	class ListAdapter extends SwipeBaseAdapter {

		public ListAdapter(List datas) {
			this.datas = datas;
		}

		@Override
		public View getView(final int position, View view, ViewGroup arg2) {
			final Comment comment = (Comment) datas.get(position);
			final Holder1 holder;
			if (view == null) {
				holder = new Holder1();
				view = View.inflate(activity, R.layout.comment_top_view_new,
						null);
				holder.topView = view.findViewById(R.id.topView);
				holder.childView = view.findViewById(R.id.childView);
				holder.userinfo_icon = (ImageView) view
						.findViewById(R.id.userinfo_icon);
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.time = (TextView) view.findViewById(R.id.time);
				holder.content = (TextView) view.findViewById(R.id.content);
				holder.parse_text = (TextView) view.findViewById(R.id.parse_text);
				holder.line = view.findViewById(R.id.line);
				holder.image_grid_layout = (LinearLayout) view
						.findViewById(R.id.image_grid_layout);
				holder.name2 = (TextView) view.findViewById(R.id.name2);
				holder.time2 = (TextView) view.findViewById(R.id.time2);
				holder.content2 = (TextView) view.findViewById(R.id.comment_content);
				holder.parse_text2 = (TextView) view
						.findViewById(R.id.parse_text2);
				holder.feed_layout = view.findViewById(R.id.feed_layout);
				holder.image_grid_layout2 = (LinearLayout) view
						.findViewById(R.id.image_grid_layout2);
				holder.load_more_child = (TextView) view
						.findViewById(R.id.load_more_child);
				view.setTag(holder);
			} else {
				holder = (Holder1) view.getTag();
			}
			// The row position is stored on the load-more link so onClick can find which comment
			// to expand.
			holder.load_more_child.setTag(position);
			if ("0".equals(comment.replytype)) {
				holder.topView.setVisibility(View.VISIBLE);
				holder.childView.setVisibility(View.GONE);
				holder.load_more_child.setVisibility(View.GONE);
				holder.load_more_child.setOnClickListener(null);
				// The divider above a top-level reply is hidden only on the first row.
				if (position == 0) {
					holder.line.setVisibility(View.GONE);
				} else {
					holder.line.setVisibility(View.VISIBLE);
				}
				holder.parse_text.setVisibility(View.VISIBLE);
				Drawable drawable;
				if (comment.isPraised) {
					drawable = getResources().getDrawable(R.drawable.parse_qing_ed);// 获取Drawable对象
				} else {
					drawable = getResources().getDrawable(R.drawable.parse_qing);// 获取Drawable对象
				}
				// 设置drawable 图像大小
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				holder.parse_text.setCompoundDrawables(drawable, null, null,
						null);
				holder.parse_text.setText("" + comment.praiseCount);
				// The comment rides on the praise view's tag, so onClick can praise it without
				// looking it up by position.
				holder.parse_text.setTag(comment);
				holder.parse_text.setOnClickListener(DocCommentNewFragment.this);

				holder.name.setText(comment.name);
				holder.time.setText(comment.date);
				holder.content.setText(comment.content);

				// Avatar URLs swap "client" for "downloadpic" in the server address and pass the
				// header URL as a parameter with thumbnail set.
				String imageUrl = Constants.serverAdd.replace("client",
						"downloadpic")
						+ "?url=" + comment.getHeaderUrl() + "&thumbnail=1";
				mImageLoader.DisplayImage(imageUrl, holder.userinfo_icon, false);
				showPicture(comment, holder.image_grid_layout);
			} else {
				// Child rows with isHave show a load-more link whose text switches to the
				// refreshing label while that row's child load runs.
				if (comment.isHave) {
					holder.load_more_child.setVisibility(View.VISIBLE);
					holder.load_more_child
							.setOnClickListener(DocCommentNewFragment.this);
					if (comment.isLoading) {
						holder.load_more_child
								.setText(R.string.pull_to_refresh_refreshing_label);
					} else {
						holder.load_more_child.setText(R.string.click_to_load_all);
					}
				} else {
					holder.load_more_child.setVisibility(View.GONE);
					holder.load_more_child.setOnClickListener(null);
				}
				holder.topView.setVisibility(View.GONE);
				holder.childView.setVisibility(View.VISIBLE);
				holder.parse_text2.setVisibility(View.VISIBLE);
				Drawable drawable;
				if (comment.isPraised) {
					drawable = getResources().getDrawable(R.drawable.parse_qing_ed);// 获取Drawable对象
				} else {
					drawable = getResources().getDrawable(R.drawable.parse_qing);// 获取Drawable对象
				}
				// 设置drawable 图像大小
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				holder.parse_text2.setCompoundDrawables(drawable, null, null,
						null);
				holder.parse_text2.setText("" + comment.praiseCount);
				holder.parse_text2.setTag(comment);
				holder.parse_text2.setOnClickListener(DocCommentNewFragment.this);
				// A child row gets the background with a top edge unless the row before it is also
				// a child reply (replytype "1"), so runs of child replies draw as one block.
				boolean isBackisDocFeed = true;
				int backIndex = position - 1;
				if (backIndex >= 0 && backIndex < datas.size()) {
					if ("1".equals(((Comment) datas.get(backIndex)).replytype)) {
						isBackisDocFeed = false;
					}
				}
				if (isBackisDocFeed) {
					holder.feed_layout
							.setBackgroundResource(R.drawable.comment_layout_bg);
				} else {
					holder.feed_layout
							.setBackgroundResource(R.drawable.comment_layout_bg_notop);
				}

				// The heading reads name, then " @ ", then the replied-to name, colored in three
				// spans split at the first and last space.
				String textContenxt = comment.name + " @ " + comment.rownername;
				CharacterStyle span_1 = new ForegroundColorSpan(getResources()
						.getColor(R.color.qing3));
				CharacterStyle span_2 = new ForegroundColorSpan(getResources()
						.getColor(R.color.grey9));
				CharacterStyle span_3 = new ForegroundColorSpan(getResources()
						.getColor(R.color.qing3));
				SpannableStringBuilder style = new SpannableStringBuilder(
						textContenxt);
				// For "Ann @ Bob" the first space is at 3 and the last at 5, giving "Ann" in
				// qing3, " @" in grey9 and " Bob" in qing3; a name with a space such as "Ann Lee"
				// moves the first split inside the name.
				style.setSpan(span_1, 0, textContenxt.indexOf(" "),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				style.setSpan(span_2, textContenxt.indexOf(" "),
						textContenxt.lastIndexOf(" "),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				style.setSpan(span_3, textContenxt.lastIndexOf(" "),
						textContenxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				holder.name2.setText(style);
				holder.time2.setText(comment.date);
				holder.content2.setText(comment.content);
				showPicture(comment, holder.image_grid_layout2);
			}
			return view;
		}

	}

	/**
	 * View holder cached on each row's tag so getView can rebind a recycled row without repeated
	 * view lookups.
	 */
	class Holder1 {
		TextView name;// 姓名
		TextView time;// 时间
		TextView content;// 内容
		ImageView userinfo_icon;// 头像

		TextView parse_text;// 点赞
		TextView load_more_child;// 加载更多

		View line;// 分割线
		View topView;// 主回复view

		View childView;// 子回复view布局
		View feed_layout;// 子回复父类布局
		TextView name2;// 姓名
		TextView time2;// 时间
		TextView content2;// 内容
		TextView parse_text2;// 点赞

		LinearLayout image_grid_layout;
		LinearLayout image_grid_layout2;
	}

	@Override
	public void onDestroy() {
		// Cancelling the pending load keeps its callback from touching the list after the fragment
		// is gone.
		if (task != null) {
			task.cancel(true);
			task = null;
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful returns from the feedback screen are handled; a missing Intent or
		// missing adapter data changes nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == COMMENT_FEED_BACK_ID) {
				if (data != null) {
					try {
						if (adapter != null && adapter.getDatas() != null) {
							boolean replyNode = data.getBooleanExtra(
									"replyNode", false);
							// replyNode marks a reply made from a tapped row; the returned replies
							// come from CommentFactory's shared list, not from the Intent.
							if (replyNode) {
								Comment parentNode2 = (Comment) adapter
										.getDatas().get(currentClicKPosition);
								// When the tapped row is a child, its whole run of children is
								// replaced: with rows [P0, c1, c2, c3, P4] and c2 tapped, the
								// scans give first 1 and last 3, three rows are removed at index
								// 1, and the factory list is inserted there.
								if (!"0".equals(parentNode2.replytype)) {
									int firstParentPosition = 0;
									int lastParentPosition = adapter
											.getDatas().size() - 1;
									for (int i = currentClicKPosition - 1; i >= 0; i--) {
										Comment comment = (Comment) adapter
												.getDatas().get(i);
										if ("0".equals(comment.replytype)) {
											// With no top-level row above, first stays 0; with
											// none below, last stays at the final index.
											firstParentPosition = i + 1;
											break;
										}
									}
									for (int j = currentClicKPosition + 1; j < adapter
											.getDatas().size(); j++) {
										Comment comment = (Comment) adapter
												.getDatas().get(j);
										if ("0".equals(comment.replytype)) {
											lastParentPosition = j - 1;
											break;
										}
									}
									ArrayList<Comment> newlistDatas = new ArrayList<Comment>();
									for (int k = firstParentPosition; k <= lastParentPosition; k++) {
										// Removing at the same index each time works because the
										// list shifts left after every removal.
										adapter.getDatas().remove(
												firstParentPosition);
									}

									adapter.getDatas().addAll(
											firstParentPosition,
											CommentFactory.getInstance()
													.getData());
									adapter.notifyDataSetChanged();
									replaydoccount = data
											.getStringExtra("replaydoccount");
									return;
								} else {
									// A reply to a top-level row puts the returned replies
									// directly after that row.
									adapter.getDatas().addAll(
											currentClicKPosition + 1,
											CommentFactory.getInstance()
													.getData());
									adapter.notifyDataSetChanged();
								}
							} else {
								// A reply to the document as a whole comes back as a single
								// serialized comment and is shown first in the list.
								Comment comment = (Comment) data
										.getSerializableExtra("comment");
								if (comment != null) {
									// 手动在第一个位置加入到list
									listDatas.add(0, comment);
									adapter.notifyDataSetChanged();
								}
								replaydoccount = data
										.getStringExtra("replaydoccount");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.first_image:
		case R.id.second_image:
		case R.id.third_image:
			try {
				Object oTag = v.getTag();
				if (oTag != null) {
					// Image taps open the cached file whose save path is derived from the URL
					// stored in the view's tag.
					String apath = mImageLoader.getFileCache().getSavePath(
							v.getTag().toString());
					ActivityUtil.openPicture(activity, apath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.bottom_layout:
			// The bottom bar starts a reply to the document itself; its result returns through
			// onActivityResult under the comment request code.
			Intent mIntent2 = new Intent(activity, DocFeedBackActivity.class);
			mIntent2.putExtra("isNewListFeedBack", true);
			mIntent2.putExtra("id", documentid);
			mIntent2.putExtra("documentid", documentid);
			mIntent2.addFlags(flags);

			startActivityForResult(mIntent2, COMMENT_FEED_BACK_ID);
			break;
		case R.id.top_back:
			((WorkCenterPadActivity) activity).removeRightFragMent(this);
			break;
		case R.id.menu_layout:
			// A null comment and replytype "0" make praiseClick act on the document and update the
			// header praise icon.
			praiseClick(null, isPraiseed, documentid, "0");
			break;
		case R.id.parse_text:
		case R.id.parse_text2:
			Object oTag = v.getTag();
			if (oTag != null && oTag instanceof Comment) {
				Comment currComment = (Comment) oTag;
				// Reply praise uses replytype "1" and the reply's id, with its current isPraised
				// state choosing praise or unpraise.
				praiseClick(currComment, currComment.isPraised,
						currComment.id, "1");
			}
			break;
		case R.id.load_more_child:
			Object tag = v.getTag();
			if (tag != null) {
				if (adapter != null && adapter != null
						&& adapter.getDatas() != null) {
					// A tag that is not a number reads as 0 through NumberUtils, which would
					// expand the first row.
					int position = NumberUtils.toInt(tag.toString(), 0);
					if (position < adapter.getDatas().size()) {
						Comment comment = (Comment) adapter.getDatas().get(
								position);
						// Both loading flags are set before the request so the row shows the
						// refreshing label and the list does not start a bottom load meanwhile.
						comment.isLoading = true;
						list_view.isLoading = true;
						adapter.notifyDataSetChanged();
						// The clicked row's id is the paging cursor for its children, and its
						// replymainid names the main reply they belong to.
						loadData(false, comment.id, true, position,
								comment.replymainid);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sends praise or unpraise for the document or for one reply depending on the current state,
	 * and on a "success" result applies the change locally; any other result shows a failure
	 * toast, and exceptions are ignored.
	 */
	private void praiseClick(final Comment comment,
			final boolean isPraiseed, final String replyid,
			final String replytype) {
		EMobileTask.doAsync(activity, null,
				getString(R.string.doc_net_request),
				new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						String operation = "praise";
						// The operation is the opposite of the state passed in, so a praised item
						// is unpraised and the reverse.
						if (isPraiseed) {
							operation = "unpraise";
						}
						String url = Constants.serverAdd.replace(
								"/client.do", "")
								+ "/mobile/plugin/2/reply/operDocReplyJSON.jsp?operation="
								+ operation
								+ "&replyid="
								+ replyid
								+ "&replytype="
								+ replytype
								+ "&documentid=" + documentid;

						JSONObject jsonActions = EMobileApplication.mClient
								.getAndGetJson(url);
						return "success".equals(ActivityUtil.getDataFromJson(
								jsonActions, "result"));
					}
				}, new Callback<Boolean>() {
					@Override
					public void onCallback(Boolean result) {
						if (result) {
							if (comment != null) {
								// The count is moved by one in the direction of the toggle, e.g. 3
								// praises become 2 after an unpraise, and isPraised is flipped to
								// match.
								if (isPraiseed) {
									comment.praiseCount--;
								} else {
									comment.praiseCount++;
								}
								comment.isPraised = !isPraiseed;
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							} else {
								// Document praise has no Comment, so the fragment's own flag and
								// the header icon are flipped instead.
								DocCommentNewFragment.this.isPraiseed = !DocCommentNewFragment.this.isPraiseed;
								if (DocCommentNewFragment.this.isPraiseed) {
									praise.setImageResource(R.drawable.praised_white);
								} else {
									praise.setImageResource(R.drawable.praise_white);
								}
							}
						} else {
							ActivityUtil.DisplayToast(activity,
									getString(R.string.flow_failed));
						}
					}
				}, new Callback<Exception>() {
					@Override
					public void onCallback(Exception pCallbackValue) {
					}
				}, false, true);
	}

	/**
	 * Opens the feedback screen for replying to the tapped comment, passing the comment, its id
	 * and the paging cursor; the result is spliced in by onActivityResult.
	 */
	private void createPop(final Comment mComment) {

		Intent mIntent = new Intent(activity, DocFeedBackActivity.class);
		mIntent.putExtra("isNewListFeedBack", true);
		mIntent.putExtra("lastReplyid", lastReplyid);
		mIntent.putExtra("comment", mComment);
		mIntent.putExtra("id", mComment.getId());
		mIntent.putExtra("documentid", documentid);
		mIntent.setFlags(flags);
		startActivityForResult(mIntent, COMMENT_FEED_BACK_ID);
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
}
