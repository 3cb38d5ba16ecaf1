/*
 * Shows a document's threaded replies, loading the reply tree from the server once the view exists
 * and rendering it as nested views. LoadThread fetches a JSON array and builds a Comment tree from
 * its first usable element via addChildComment. Its onPostExecute hands the root to initView,
 * which renders each top-level reply with createTopView; createChildView nests deeper replies and
 * greaterThan5Level flattens those past level 5 into one column. Tapping a row opens the createPop
 * popup for favoriting, replying or sharing, and replies come back in onActivityResult, which
 * finds the target container by the comment-id tags set during rendering. The loading and
 * favoriting tasks are held in fields and cancelled in onDestroy.
 */
package com.calvivik.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.Comment;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.JSonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself so the back button and the bottom reply bar are both handled
 * in onClick.
 */
public class DocCommentFragment extends BaseFragment implements OnClickListener {
	/**
	 * Root of the inflated layout; the private findViewById searches only within it, so it must be
	 * set in onCreateView before any lookup.
	 */
	private View view;
	private LinearLayout mainLayout;
	/**
	 * Document-level Comment produced by LoadThread; its children are the top-level replies, and
	 * the bottom reply bar sends it to the reply screen. Null until a load succeeds.
	 */
	private Comment rootComent;
	private String documentid;
	private ViewSwitcher mSwitcher;
	private LoadThread loadThread;
	/**
	 * Popup most recently shown by createPop; each new popup replaces this reference, and the
	 * option handler dismisses whichever one is stored here.
	 */
	private PopupWindow pWindow;
	private final int flags = 1;
	private AsyncTask<Void, Void, String> favorTask;
	private ImageLoader mImageLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.doc_feedback_layout, null);
		// Requires a "documentid" argument; a fragment created without arguments would throw here.
		documentid = getArguments().getString("documentid");
		findViewById(R.id.back).setOnClickListener(this);
		mainLayout = (LinearLayout) findViewById(R.id.content);
		mSwitcher = (ViewSwitcher) findViewById(R.id.feeback_list_switcher);
		mImageLoader = ImageLoader.getInstance(activity);
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Loading starts only after the view exists, because onPostExecute looks up and fills
		// views inside it.
		loadThread = new LoadThread();
		loadThread.execute();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears the share guard so the share option works again after returning from
		// ShareActivity.
		isToShare = false;
	}

	class LoadThread extends AsyncTask<Void, Void, Comment> {

		@Override
		protected Comment doInBackground(Void... params) {

			// Strips "/client.do" from the server address and appends the reply-list path.
			// Example: a base of "X/client.do" with document id 7 yields
			// "X/mobile/plugin/2/getDocReplyJSON.jsp?documentid=7".
			final String url = Constants.serverAdd.replace("/client.do", "")
					+ "/mobile/plugin/2/getDocReplyJSON.jsp?documentid="
					+ documentid;
			JSONArray jsonArray = null;
			try {
				jsonArray = EMobileHttpClient.getInstance(activity)
						.getAndGetJsonArray(url);
			} catch (Exception e2) {
				// The failure toast is posted to the UI thread because doInBackground runs off it;
				// jsonArray stays null, so the method ends by returning null.
				try {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ActivityUtil
									.DisplayToast(
											activity,
											getString(R.string.failed_to_get_data_form_server));
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				e2.printStackTrace();
			}
			// Only the first element that parses as a JSON object becomes the root, because the
			// loop returns on it and later elements are never read. A missing or empty array
			// yields null.
			if ((jsonArray != null) && jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = null;
					try {
						jsonObject = jsonArray.getJSONObject(i);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					if (jsonObject != null) {
						Comment comment = new Comment();
						comment.setId(JSonUtil.getString(jsonObject,
								"documentid"));
						// A flag is true only for the exact string "true"; a missing key or any
						// other value gives false.
						comment.setFavorite(("true").equals(JSonUtil
								.getString(jsonObject, "isfavourite")));
						comment.setCanread(("true").equals(JSonUtil
								.getString(jsonObject, "canread")));
						comment.setCanreply(("true").equals(JSonUtil
								.getString(jsonObject, "canreply")));
						comment.setHeaderUrl(JSonUtil.getString(jsonObject,
								"ownerurl"));
						comment.setName(JSonUtil.getString(jsonObject,
								"ownername"));
						// The displayed date is the creation date and the creation time joined by
						// a single space.
						comment.setDate(JSonUtil.getString(jsonObject,
								"doccreatedate")
								+ " "
								+ JSonUtil.getString(jsonObject,
										"doccreatetime"));
						comment.setContent(JSonUtil.getString(jsonObject,
								"docsubject"));
						JSONArray childrenArray = JSonUtil.getJSONArray(
								jsonObject, "children");
						if (childrenArray != null && childrenArray.length() > 0) {
							addChildComment(comment, childrenArray);
						}
						return comment;
					}
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Comment result) {
			super.onPostExecute(result);
			// A null result leaves the switcher on its first child and the bottom bar untouched.
			if (result != null) {
				rootComent = result;
				// The bottom reply bar is hidden when the document itself cannot be replied to.
				// Otherwise its clicks go to onClick, which relies on rootComent, assigned just
				// above.
				if (!rootComent.isCanreply()) {
					findViewById(R.id.bottom_layout).setVisibility(View.GONE);
				}else {
					findViewById(R.id.bottom_layout).setOnClickListener(
							DocCommentFragment.this);
				}
				initView();
				mSwitcher.showNext();
			}
		}

	}

	private View findViewById(int ids) {
		return view.findViewById(ids);
	}

	private void addChildComment(Comment parentComment, JSONArray children) {
		for (int i = 0; i < children.length(); i++) {
			JSONObject jsonObject = null;
			try {
				jsonObject = children.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonObject != null) {
				Comment mComment = new Comment();
				mComment.setId(JSonUtil.getString(jsonObject, "documentid"));
				mComment.setFavorite(("true").equals(JSonUtil.getString(
						jsonObject, "isfavourite")));
				mComment.setCanread(("true").equals(JSonUtil.getString(
						jsonObject, "canread")));
				mComment.setCanreply(("true").equals(JSonUtil.getString(
						jsonObject, "canreply")));
				mComment.setHeaderUrl(JSonUtil.getString(jsonObject, "ownerurl"));
				mComment.setName(JSonUtil.getString(jsonObject, "ownername"));
				mComment.setDate(JSonUtil.getString(jsonObject, "doccreatedate")
						+ " "
						+ JSonUtil.getString(jsonObject, "doccreatetime"));
				mComment.setParent(parentComment);
				mComment.setContent(JSonUtil.getString(jsonObject, "docsubject"));
				parentComment.add(mComment);
				JSONArray childrenArray = JSonUtil.getJSONArray(jsonObject,
						"children");
				if (childrenArray != null && childrenArray.length() > 0) {
					addChildComment(mComment, childrenArray);
				}
			}
		}
	}

	/**
	 * Renders the top-level replies in order, marking only the final one as last so its divider
	 * spans the full width. A root with null children renders nothing.
	 */
	private void initView() {
		if (rootComent.getChildren() == null) {
			return;
		}
		for (int i = 0; i < rootComent.getChildren().size(); i++) {
			createTopView(rootComent.getChildren().get(i),
					i == rootComent.getChildren().size() - 1);
		}
	}

	@Override
	public View leftMenuId() {
		return null;
	}

	/**
	 * Request codes for DocFeedBackActivity: COMMENT_FEED_BACK_ID is for replies to a comment,
	 * DOCUMENT_FEED_BACK_ID for replies to the document from the bottom bar.
	 */
	private final int COMMENT_FEED_BACK_ID = 1000;
	private final int DOCUMENT_FEED_BACK_ID = 1001;

	private int replayNum;

	String replaydoccount;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A return without data, or one that was not RESULT_OK, changes nothing.
		if (data == null) {
			return;
		}
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case COMMENT_FEED_BACK_ID:
			Comment mComment = (Comment) data.getSerializableExtra("comment");
			Comment topParent = mComment.getParent();
			LinearLayout topViewLayout;

			// Replies below level 6 get no tagged containers of their own. The loop therefore
			// walks up parent links until it reaches an ancestor whose level is 6 or less, whose
			// tagged layout holds the thread.
			while (topParent.getLevel() > 6) {
				topParent = topParent.getParent();
			}
			String topId = topParent.getId();
			// Reply views and child containers are tagged with their comment id in createTopView
			// and createChildView, and this lookup depends on those tags.
			topViewLayout = (LinearLayout) mainLayout.findViewWithTag(topId);
			// Below level 6 the reply is added as a nested child. firstFeedback is true only when
			// the ancestor's level is 0, and isActResult keeps the new view from being collapsed.
			if (topParent.getLevel() < 6) {
				if ((mComment != null && topViewLayout != null)) {
					createChildView(mComment, topViewLayout, topParent.getLevel() == 0, true);
					// If the ancestor's replies were collapsed behind an expand control, that
					// control is hidden and the container shown, so the new reply is visible.
					View expand = mainLayout.findViewWithTag(topParent.getId()
							+ "expand");
					if (expand != null) {
						expand.setVisibility(View.GONE);
					}
					topViewLayout.setVisibility(View.VISIBLE);
				}
			}else {
				// When the ancestor is exactly at level 6, the reply is appended as a flat row to
				// that ancestor's container.
				greaterThan5Level(mComment, topViewLayout);
			}

			break;
		case DOCUMENT_FEED_BACK_ID:
			Comment mTopComment = (Comment) data
					.getSerializableExtra("comment");
			// A document-level reply becomes a new top view that counts as last only when the list
			// is empty. Index 0 makes createTopView append it at the end.
			createTopView(mTopComment, mainLayout.getChildCount() > 0 ? false
					: true, 0);
			replayNum = data.getIntExtra("replayNum", 0);
			replaydoccount = data.getStringExtra("replaydoccount");
			break;

		default:
			break;
		}

	}

	@Override
	public void onDestroy() {
		// Cancelling with interruption stops each pending task from reaching onPostExecute against
		// a destroyed fragment.
		if (favorTask != null) {
			favorTask.cancel(true);
			favorTask = null;
		}
		if (shareTask != null) {
			shareTask.cancel(true);
			shareTask = null;
		}
		if (loadThread != null) {
			loadThread.cancel(true);
			loadThread = null;
		}
		super.onDestroy();
	}

	@Override
	public void firstNotLoadedDestroy() {

	}

	/**
	 * Overload used during the initial render; index -1 always appends.
	 */
	private void createTopView(final Comment mComment, boolean isLast) {
		createTopView(mComment, isLast, -1);
	}

	/**
	 * Set when a share is launched from the popup and cleared in onResume.
	 */
	private boolean isToShare;
	private String sharedDocumentid;
	private String sharedDocTitle;
	private AsyncTask<Void, Void, Object> shareTask;

	/**
	 * Builds one top-level reply as a vertical wrapper holding the reply view and a divider, and
	 * adds it to mainLayout. It then renders that reply's children inside the reply view itself.
	 */
	private void createTopView(final Comment mComment, boolean isLast,
			int viewIndex) {
		LinearLayout topLayout = new LinearLayout(activity);
		topLayout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout topViewLayout = (LinearLayout) LayoutInflater.from(
				activity).inflate(R.layout.comment_top_view, null);
		ImageView header = (ImageView) topViewLayout
				.findViewById(R.id.userinfo_icon);
		// The avatar URL replaces "client" in the server address with "downloadpic" and requests a
		// thumbnail of the header path. A null or blank header path leaves the image view
		// untouched.
		if (mComment.getHeaderUrl() != null
				&& mComment.getHeaderUrl().trim().length() > 0) {
			String icon = Constants.serverAdd.replace("client", "downloadpic")
					+ "?url=" + mComment.getHeaderUrl() + "&thumbnail=1";
			mImageLoader = ImageLoader.getInstance(activity);
			mImageLoader.DisplayImage(icon, header, false);
		}

		TextView name = (TextView) topViewLayout.findViewById(R.id.name);
		name.setText(mComment.getName());

		TextView time = (TextView) topViewLayout.findViewById(R.id.time);
		time.setVisibility(View.VISIBLE);
		time.setText(mComment.getDate());

		final TextView content = (TextView) topViewLayout
				.findViewById(R.id.content);
		content.setText(mComment.getContent());
		// Tapping the reply opens the action popup, positioned relative to its content text.
		topViewLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createPop(mComment, content);
			}
		});
		// The tag lets onActivityResult find this view by comment id; the children of this reply,
		// and later replies to it, are added into this same view.
		topViewLayout.setTag(mComment.getId());
		topLayout.addView(topViewLayout, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		View lineView = new View(activity);
		lineView.setBackgroundColor(Color.parseColor("#d6d6d6"));
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, getResources()
						.getDimensionPixelOffset(R.dimen.line_height));
		// Every divider except the last is inset from the left by list_tail_width.
		if (!isLast) {
			mParams.setMargins(getResources().getDimensionPixelOffset(
					R.dimen.list_tail_width), 0, 0, 0);
		}
		topLayout.addView(lineView,
				mParams);

		// Only indices from 1 to childCount-2 insert at that position; 0, -1 and any other value
		// append. Example with 4 children: index 2 inserts at position 2, while index 0 is added
		// at position 4, the end.
		if (viewIndex >= 0 && viewIndex < mainLayout.getChildCount() - 1) {
			if (viewIndex == 0) {
				mainLayout.addView(topLayout, mainLayout.getChildCount(),
						new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT));
			} else {
				mainLayout.addView(topLayout, viewIndex,
						new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT));
			}
		} else {
			mainLayout.addView(topLayout, new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		// Direct children of a top reply get firstFeedback true, which selects the
		// list_item_first_char_padding margin.
		if (mComment.getChildren().size() > 0) {
			for (int i = 0; i < mComment.getChildren().size(); i++) {
				createChildView(mComment.getChildren().get(i), topViewLayout,
						true, false);
			}
		}

	}

	/**
	 * Renders one nested reply into parentLayout and recurses into its children. Its inner
	 * child_layout, tagged with the comment id, holds those children and any replies added later
	 * through onActivityResult.
	 */
	private void createChildView(final Comment mComment,
			final LinearLayout parentLayout, boolean firstFeedback, boolean isActResult) {
		LinearLayout childViewLayout = (LinearLayout) LayoutInflater.from(
				activity).inflate(R.layout.comment_child_view, null);
		final LinearLayout childLayout = (LinearLayout) childViewLayout
				.findViewById(R.id.child_layout);
		childLayout.setTag(mComment.getId());
		childViewLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createPop(mComment, v);
			}
		});
		TextView name = (TextView) childViewLayout.findViewById(R.id.name);
		name.setText(mComment.getName());

		TextView time = (TextView) childViewLayout.findViewById(R.id.time);
		time.setVisibility(View.VISIBLE);
		time.setText(mComment.getDate());

		// Past level 5 the row names the replied-to author as "@name", using the parent link set
		// in addChildComment.
		if (mComment.getLevel() > 5) {
			TextView commented_name = (TextView) childViewLayout
					.findViewById(R.id.commented_name);
			commented_name
					.setText("@" + mComment.getParent().getName());
			commented_name.setVisibility(View.VISIBLE);
			commented_name.setTextColor(Color.parseColor("#181818"));
		}
		TextView content = (TextView) childViewLayout
				.findViewById(R.id.comment_content);
		content.setText(mComment.getContent());
		
		// Level-4 replies with children start collapsed: the child container is hidden behind an
		// expand control tagged with id+"expand", which onActivityResult also looks up. Views
		// created from an activity result skip this, so a fresh reply is not hidden.
		if (mComment.getLevel() == 4 && !isActResult) {
			if (mComment.getChildren().size() > 0) {
				final View expand = childViewLayout
						.findViewById(R.id.expand);
				expand.setTag(mComment.getId() + "expand");
				expand.setVisibility(View.VISIBLE);
				childLayout.setVisibility(View.GONE);
				expand.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						expand.setVisibility(View.GONE);
						childLayout.setVisibility(View.VISIBLE);
					}
				});
			}
		}

		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Equal margins on all four sides: radius_default normally, and
		// list_item_first_char_padding for the first nesting level.
		int margin = getResources().getDimensionPixelSize(R.dimen.radius_default);

		if (firstFeedback) {
			margin = getResources().getDimensionPixelSize(R.dimen.list_item_first_char_padding);
		}
		
		mParams.setMargins(margin, margin, margin, margin);
		parentLayout.addView(childViewLayout, mParams);
		// Above level 5 the whole subtree goes through greaterThan5Level into this reply's
		// container instead of nesting further.
		if (mComment.getLevel() > 5) {
			if (mComment.getChildren().size() > 0) {
				for (int i = 0; i < mComment.getChildren().size(); i++) {
					greaterThan5Level(mComment.getChildren().get(i),
							childLayout);
				}
			}
		}
		else if (mComment.getChildren().size() > 0) {
			for (int i = 0; i < mComment.getChildren().size(); i++) {
				createChildView(mComment.getChildren().get(i), childLayout,
						false, false);
			}
		}
	}

	/**
	 * Adds a divider and a flat row for mComment to parentLayout, then recurses with the same
	 * parentLayout, so every descendant lands as a sibling in depth-first order. Example: C with
	 * child D and D with child E yields divider, C, divider, D, divider, E in one column. These
	 * rows carry no tag, so onActivityResult places later replies in the ancestor container it
	 * finds.
	 */
	private void greaterThan5Level(final Comment mComment,
			final LinearLayout parentLayout) {
		View lineView = new View(activity);
		lineView.setBackgroundColor(Color.parseColor("#a6c4d9"));
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, getResources()
						.getDimensionPixelOffset(R.dimen.line_height));
		parentLayout.addView(lineView, mParams);

		LinearLayout childLayout = (LinearLayout) LayoutInflater.from(activity)
				.inflate(R.layout.comment_ceil_layout, null);
		childLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createPop(mComment, v);
			}
		});
		TextView name = (TextView) childLayout.findViewById(R.id.name);
		name.setTextColor(Color.parseColor("#181818"));
		name.setText(mComment.getName());

		TextView time = (TextView) childLayout.findViewById(R.id.time);
		time.setVisibility(View.VISIBLE);
		time.setText(mComment.getDate());

		TextView commented_name = (TextView) childLayout
				.findViewById(R.id.commented_name);
		commented_name.setTextColor(Color.parseColor("#181818"));
		// getParent is dereferenced, so every comment reaching here needs a parent link.
		commented_name.setText("@" + mComment.getParent().getName());
		TextView content = (TextView) childLayout
				.findViewById(R.id.comment_content);
		content.setText(mComment.getContent());

		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		parentLayout.addView(childLayout, mLayoutParams);
		if (mComment.getChildren().size() > 0) {
			for (int i = 0; i < mComment.getChildren().size(); i++) {
				greaterThan5Level(mComment.getChildren().get(i), parentLayout);
			}
		}
	}

	/**
	 * Shows a popup with favorite, reply and share options for mComment near parentLayout.
	 * Permissions are applied twice: the styling greys out options that are not allowed, and the
	 * click handler checks again and shows a toast instead of acting.
	 */
	private void createPop(final Comment mComment, View parentLayout) {
		OnClickListener mClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap dismisses the popup first, including taps on parent_layout, whose id
				// matches no case and so only closes it.
				pWindow.dismiss();
				switch (v.getId()) {
				case R.id.add_to_favorite:
					if (!mComment.isCanread()) {
						ActivityUtil.DisplayToast(activity,
								getString(R.string.no_collection_authority));
						break;
					}
					favorite(mComment);

					break;
				case R.id.feedback:
					// Replying needs both read and reply permission. The reply screen returns a
					// Comment in the "comment" extra, whose parent chain onActivityResult walks
					// under COMMENT_FEED_BACK_ID.
					if (!mComment.isCanreply() || !mComment.isCanread()) {
						ActivityUtil.DisplayToast(activity,
								getString(R.string.no_permission_to_reply));
						break;
					}
					Intent mIntent = new Intent(activity,
							DocFeedBackActivity.class);
					mIntent.putExtra("comment", mComment);
					mIntent.putExtra("id", mComment.getId());
					mIntent.setFlags(flags);
					startActivityForResult(mIntent, COMMENT_FEED_BACK_ID);
					break;

				case R.id.share:
					if (!mComment.isCanread()) {
						ActivityUtil.DisplayToast(activity,getString(R.string.no_share_permissions));
						break;
					}
					
					// Sharing also requires ActivityUtil.isWeiXinConnect() to report true.
					if(!ActivityUtil.isWeiXinConnect()){
						ActivityUtil.DisplayToast(activity,getString(R.string.wexin_exception));
						break;
					}
					
					// After a share isToShare stays true until the fragment resumes, so repeated
					// taps before then stop after the permission checks.
					if (!isToShare) {
						sharedDocumentid = mComment.getId();
						sharedDocTitle = mComment.getContent();
						
						// Clears the stored people selection and writes false under
						// "isSingleSelecte" before ShareActivity opens.
						SQLTransaction.getInstance().resetPeopleUnseletect();
						EMobileApplication.mPref.edit().putBoolean("isSingleSelecte",false).commit();
						isToShare = !isToShare;
						EMobileApplication.mPref.getInt("hrmbtnshow",1);
						Intent intent = new Intent(getActivity(),ShareActivity.class);
						intent.putExtra("title",sharedDocTitle);
						intent.putExtra("documentid", sharedDocumentid);
						intent.putExtra("share_msg_type", "CUSTOM_SHARE_MSG_TYPE_DOCUMENT");
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
					
					
					break;
				}
			}
		};
		View view = LayoutInflater.from(activity).inflate(
				R.layout.doc_feedback_pop, null);
		view.findViewById(R.id.parent_layout).setOnClickListener(mClickListener);
		TextView favorteTextView = (TextView) view
				.findViewById(R.id.add_to_favorite);
		TextView feedbackTextView = (TextView) view.findViewById(R.id.feedback);
		TextView shareTextView = (TextView) view.findViewById(R.id.share);
		shareTextView.setVisibility(View.VISIBLE);
		view.findViewById(R.id.share_line).setVisibility(View.VISIBLE);
		Drawable favorteDrawable;
		Drawable feedbackDrawable;
		Drawable shareDrawable;

		// Without read permission all three options are drawn disabled. Otherwise only the reply
		// option depends on canreply, and the favorite icon depends on the current favorite state.
		if (!mComment.isCanread()) {
			favorteTextView.setText(R.string.do_favorite);
			favorteTextView.setTextColor(getResources().getColor(
					R.color.doc_detaile_feedback_text_disabled));
			favorteDrawable = getResources().getDrawable(
					R.drawable.doc_no_favourte);

			feedbackTextView.setTextColor(getResources().getColor(
					R.color.doc_detaile_feedback_text_disabled));
			feedbackDrawable = getResources().getDrawable(
					R.drawable.doc_no_feedback);
			
			shareTextView.setTextColor(getResources().getColor(R.color.doc_detaile_feedback_text_disabled));
			shareDrawable = getResources().getDrawable(R.drawable.doc_no_share);
		} else {
			if (mComment.isFavorite()) {
				favorteTextView.setText(R.string.do_favorite);
				favorteTextView.setTextColor(getResources().getColor(
						R.color.white));
				favorteDrawable = getResources().getDrawable(
						R.drawable.doc_undo_favourte);
			} else {
				favorteTextView.setText(R.string.do_favorite);
				favorteDrawable = getResources().getDrawable(
						R.drawable.comment_do_favorite);
			}
			if (!mComment.isCanreply()) {
				feedbackTextView.setTextColor(getResources().getColor(
						R.color.doc_detaile_feedback_text_disabled));
				feedbackDrawable = getResources().getDrawable(
						R.drawable.doc_no_feedback);
			} else {
				feedbackTextView.setTextColor(getResources().getColor(
						R.color.white));
				feedbackDrawable = getResources().getDrawable(
						R.drawable.feedback_white);
			}
			shareTextView.setTextColor(getResources().getColor(R.color.white));
			shareDrawable = getResources().getDrawable(R.drawable.doc_share_white);
		}
		
		// setCompoundDrawables uses the drawable's existing bounds, so each drawable is first
		// sized to its minimum dimensions; with empty bounds it would not be drawn.
		favorteDrawable.setBounds(0, 0, favorteDrawable.getMinimumWidth(),
				favorteDrawable.getMinimumHeight());
		favorteTextView
				.setCompoundDrawables(null, favorteDrawable, null, null);
		favorteTextView.setOnClickListener(mClickListener);

		feedbackDrawable.setBounds(0, 0, feedbackDrawable.getMinimumWidth(),
				feedbackDrawable.getMinimumHeight());
		feedbackTextView.setCompoundDrawables(null, feedbackDrawable, null,
				null);
		feedbackTextView.setOnClickListener(mClickListener);
			
		shareDrawable.setBounds(0, 0, shareDrawable.getMinimumWidth(),
				shareDrawable.getMinimumHeight());
		shareTextView.setCompoundDrawables(null, shareDrawable, null,
				null);
		shareTextView.setOnClickListener(mClickListener);

		pWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		pWindow.setFocusable(true);
		pWindow.setTouchable(true);
		pWindow.setOutsideTouchable(true);
		// A transparent background drawable is set so that the outside-touch setting can dismiss
		// the focusable popup.
		pWindow.setBackgroundDrawable(new ColorDrawable(0));
		int statusHeight = activity.getStatusHeight();
		int[] location = new int[2];
		parentLayout.getLocationOnScreen(location);
		// The vertical position is the anchor's top minus popup_char_min_length, clamped so it is
		// never above the status bar height. Example: with the anchor at 90 px, an offset of 60
		// and a status bar of 50, 30 is raised to 50; with the anchor at 140 the result is 80 and
		// is kept.
		int popH = location[1]
				- getResources().getDimensionPixelOffset(
						R.dimen.popup_char_min_length);
		if (popH - statusHeight < 0) {
			popH = statusHeight;
		}
		pWindow.showAtLocation(parentLayout, Gravity.NO_GRAVITY, location[0],
				popH);
		pWindow.update();

	}

	/**
	 * Toggles the server-side favorite state of mComment, cancelling any earlier favorite request
	 * first so only one runs at a time.
	 */
	private void favorite(final Comment mComment) {
		if (favorTask != null) {
			favorTask.cancel(true);
			favorTask = null;
		}
		favorTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				activity.showProgrssDialog("",
						getResources().getString(R.string.please_waiting));
			}

			@Override
			protected String doInBackground(Void... params) {
				String url = null;
				// The operation follows the local flag: undocollect when the comment is already a
				// favorite, docollect otherwise.
				if (mComment.isFavorite()) {
					url = Constants.serverAdd.replace("/client.do", "")
							+ "/mobile/plugin/2/operDocJSON.jsp?documentid="
							+ mComment.getId() + "&operation=undocollect";
				} else {
					url = Constants.serverAdd.replace("/client.do", "")
							+ "/mobile/plugin/2/operDocJSON.jsp?documentid="
							+ mComment.getId() + "&operation=docollect";
				}
				JSONObject jsn = null;
				try {
					jsn = EMobileHttpClient.getInstance(activity)
							.getAndGetJson(url);
					// A null response or a missing "result" key throws here and is handled like a
					// network failure.
					return jsn.getString("result");
				} catch (Exception e2) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ActivityUtil
									.DisplayToast(
											activity,
											getString(R.string.failed_to_get_data_form_server));
						}
					});
					e2.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				activity.dismissProgrssDialog();
				// Null means the request failed, so the user sees the failure toast from
				// doInBackground and then request_failed. Only "success" flips the local flag,
				// which also changes the popup's next styling and operation; any other result text
				// is shown as the toast.
				if (result == null) {
					ActivityUtil.DisplayToast(activity,
							getString(R.string.request_failed));
				} else if (result.equals("success")) {
					mComment.setFavorite(!mComment.isFavorite());
					if (mComment.isFavorite()) {
						ActivityUtil.DisplayToast(activity,
								getString(R.string.doc_favorite_success));
					} else {

						ActivityUtil.DisplayToast(activity,
								getString(R.string.undo_favorite_success));
					}
				} else {
					ActivityUtil.DisplayToast(activity, result);
				}
			}
		};
		favorTask.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Closing happens only inside WorkCenterPadActivity; in any other activity the back
			// button does nothing here.
			if (activity instanceof WorkCenterPadActivity) {
				((WorkCenterPadActivity) activity).removeRightFragMent(this);
			}
			break;
		case R.id.bottom_layout:
			// Reachable only after a successful load with reply permission, since the listener is
			// attached only in onPostExecute; the result returns under DOCUMENT_FEED_BACK_ID.
			Intent mIntent = new Intent(activity, DocFeedBackActivity.class);
			mIntent.putExtra("comment", rootComent);
			mIntent.putExtra("id", rootComent.getId());
			mIntent.addFlags(flags);
			startActivityForResult(mIntent, DOCUMENT_FEED_BACK_ID);
			break;
		}
	}

	@Override
	public void updateMenu() {

	}

}
