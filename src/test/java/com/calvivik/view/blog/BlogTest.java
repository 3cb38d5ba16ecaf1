/*
 * Exercises the work blog module, module 11 with scope 1, through its activities and fragments
 * against the logged-in test server: writing, editing and refusing posts, picture upload, comments
 * and scores, following, unread counts, row layout and the tablet's blog menu. Tests switch users
 * with TestEnv.logIn. Helpers such as ownBlog, attentionCount and unread query the server for
 * Constants.contactItem.id, so they answer for whoever logged in last. Fragments are hosted in a
 * bare BaseActivity by show and polled until their lists fill. Pictures go through the static
 * Bimp.selectedMap, which the @After method clears along with the chat connection.
 */
package com.calvivik.view.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.app.Fragment;
import com.calvivik.view.base.BaseActivity;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.pad.blog.BlogDiscussMineFragment;
import com.calvivik.pad.blog.BlogMenuFragment;
import com.calvivik.pad.blog.BlogHomePageFragment;
import com.calvivik.pad.blog.BlogMyAttentionFragment;
import com.calvivik.pad.blog.BlogMyFansFragment;
import com.calvivik.pad.blog.MyBlogFragment;
import com.calvivik.pad.blog.OthersBlogFragment;
import com.calvivik.view.blog.common.AttentionInfo;
import com.calvivik.view.blog.common.BlogInfo;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.blog.photo.Bimp;
import com.calvivik.view.blog.photo.ImageItem;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.Constants;

import io.rong.imlib.RongIMClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Work blogs (module 11) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BlogTest {

	/**
	 * Computed once when the class loads, in the default time zone, in the yyyy-MM-dd form the
	 * tests compare with the server's workdate and the rows' create dates; a run across midnight
	 * would still hold the old day.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	@After
	public void clearPicturesAndDisconnectChat() {
		// Bimp keeps picked pictures in static state, so a picture left by one test would be sent
		// with the next test's post.
		Bimp.clearDatas();
		// messages still coming to this user would reach the next test's screens before it starts
		RongIMClient.getInstance().disconnect();
	}

	/** The writer as the main screen's "+" opens it: a new blog for today. */
	private WriteBlogActivity writer(int operationType, BlogInfo info) {
		// As these tests use them, OperationType 0 writes a new blog and 2 edits the BlogInfo
		// passed along; the module and scope extras match those the server helpers here send.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WriteBlogActivity.class)
				.putExtra("RequestCode", 801).putExtra("OperationType", operationType)
				.putExtra("moduleid", "11").putExtra("scopeid", "1").putExtra("BlogInfo", info);
		return Robolectric.buildActivity(WriteBlogActivity.class, intent).setup().get();
	}

	/**
	 * Sets the text, taps send and waits until the writer finishes, which is how it shows the post
	 * was accepted; if the writer never finishes, the poll never succeeds.
	 */
	private static void submit(final WriteBlogActivity writer, String text) throws Exception {
		((EditText) writer.findViewById(R.id.blog_write_blog_et_writeContext)).setText(text);
		writer.findViewById(R.id.sure).performClick();
		TestEnv.await("the post sent", new Callable<Boolean>() {
			public Boolean call() {
				return writer.isFinishing();
			}
		});
	}

	/** A blog fragment in the right pane, with the arguments the main screen gives it; waits for its list. */
	private static ListView show(Fragment fragment, final int listId) throws Exception {
		// commitNow attaches the fragment synchronously so getView is non-null right after; the
		// wait ends once the list holds more rows than its headers and footers, that is, at least
		// one post.
		Bundle args = new Bundle();
		args.putString("moduleid", "11");
		args.putString("scopeid", "1");
		fragment.setArguments(args);
		BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		final ListView list = (ListView) fragment.getView().findViewById(listId);
		TestEnv.await("the posts", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > headers(list);
			}
		});
		return list;
	}

	private static int headers(ListView list) {
		// The adapter counts header and footer rows as items, so show compares against this sum to
		// know whether any post has arrived.
		return list.getHeaderViewsCount() + list.getFooterViewsCount();
	}

	/** The rows' BlogInfo items, header and footer rows left out. */
	private static BlogInfo find(ListView list, String text) {
		// Returns the first BlogInfo row whose content contains the text, or null when none does;
		// other items fail the instanceof check and are skipped.
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof BlogInfo && ((BlogInfo) item).getContent().contains(text)) {
				return (BlogInfo) item;
			}
		}
		return null;
	}

	private static JSONObject ownBlog(String text) throws Exception {
		// Queries the server for the blogs of whoever logged in last and returns the first whose
		// content contains the text, or null if none matches.
		JSONArray list = EMobileHttpClientData.getMyBlogInfos(Constants.contactItem.id, "11", "1", "20", "", 1)
				.getJSONArray("discessList");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("content").contains(text)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	/** A picture picked in the album (SelectPictureActivity puts it in Bimp.selectedMap). */
	private static void pickPicture() throws Exception {
		// The JPEG is written to a real file because the map is keyed by file path;
		// failedPictureUploadSavesNoBlog shows that a path with no file behind it makes the send
		// fail.
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "desk.jpg");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Bimp.selectedMap.put(file.getPath(), picture);
	}

	@Test
	public void blogWithPictureIsWrittenReadBackAndEdited() throws Exception {
		TestEnv.logIn("carol", "carol1");
		pickPicture();
		submit(writer(0, null), "Visited the depot\nall fine");

		// The typed line break comes back as <br> in the stored content, and a non-empty imageids
		// field shows the picked picture went up with the post.
		JSONObject saved = ownBlog("Visited the depot");
		assertNotNull(saved);
		assertEquals(TODAY, saved.getString("workdate"));
		assertEquals("Visited the depot<br>all fine", saved.getString("content"));
		assertFalse(saved.getJSONObject("contents").getString("imageids").isEmpty());

		// read back in "my blog", then edit it from there
		ListView list = show(new MyBlogFragment(), R.id.blog_my_blog_view_lv_weibolist);
		BlogInfo info = find(list, "Visited the depot");
		assertNotNull(info);
		// Editing through writer(2, info) must change the content of the same blog: the id stays
		// the one the first save returned.
		submit(writer(2, info), "Visited the depot twice");
		assertEquals("Visited the depot twice", ownBlog("Visited the depot").getString("content"));
		assertEquals(saved.getString("id"), ownBlog("Visited the depot").getString("id"));
	}

	@Test
	public void emptyBlogIsRefused() throws Exception {
		TestEnv.logIn("carol", "carol1");
		WriteBlogActivity writer = writer(0, null);
		((EditText) writer.findViewById(R.id.blog_write_blog_et_writeContext)).setText("  \n ");
		writer.findViewById(R.id.sure).performClick();
		assertEquals(writer.getString(R.string.edit_hint), ShadowToast.getTextOfLatestToast());
		assertFalse(writer.isFinishing());
	}

	@Test
	public void backKeyAsksBeforeDroppingTypedText() throws Exception {
		TestEnv.logIn("carol", "carol1");
		WriteBlogActivity writer = writer(0, null);
		((EditText) writer.findViewById(R.id.blog_write_blog_et_writeContext)).setText("Half a thought");
		// Back with typed text shows a confirmation dialog instead of finishing.
		writer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(writer.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void failedPictureUploadSavesNoBlog() throws Exception {
		TestEnv.logIn("carol", "carol1");
		// a picked picture whose file is gone by the time it is sent
		Bimp.selectedMap.put(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg").getPath(),
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		// The path is in the map, but no file was ever written there.
		final WriteBlogActivity writer = writer(0, null);
		((EditText) writer.findViewById(R.id.blog_write_blog_et_writeContext)).setText("Site photos follow");
		writer.findViewById(R.id.sure).performClick();
		// The wait ends when the latest dialog closes or the writer finishes; the extra second and
		// idle let any late callback run before the test checks that the writer stayed open and
		// nothing was saved.
		TestEnv.await("the upload failed", new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing() || writer.isFinishing();
			}
		});
		TestEnv.pause(1000);
		TestEnv.idle();
		assertFalse(writer.isFinishing());
		assertEquals(null, ownBlog("Site photos follow"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-port-mdpi")
	public void pictureChooserOpensOnAPhone() throws Exception {
		// on a phone the chooser's 60% of the width holds one column of pictures
		pickPicture();
		// The picked picture's path serves as both image and thumbnail, then the selection is
		// cleared so the chooser opens with nothing already picked.
		ArrayList<ImageItem> pictures = new ArrayList<ImageItem>();
		ImageItem picture = new ImageItem();
		picture.imagePath = Bimp.selectedMap.keySet().iterator().next();
		picture.thumbnailPath = picture.imagePath;
		pictures.add(picture);
		Bimp.selectedMap.clear();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectPictureActivity.class)
				.putExtra("Title", "Camera").putExtra(SelectPictureBucketActivity.EXTRA_IMAGE_LIST, pictures);
		SelectPictureActivity chooser = Robolectric.buildActivity(SelectPictureActivity.class, intent).setup().get();
		assertEquals(1, ((GridView) chooser.findViewById(R.id.blog_image_grid_gridview)).getNumColumns());
	}

	@Test
	public void colleagueCommentsAndScoresAndTheWriterSeesIt() throws Exception {
		TestEnv.logIn("alice", "alice1");
		WriteBlogActivity own = writer(0, null);
		submit(own, "Budget review done");
		JSONObject blog = ownBlog("Budget review done");

		TestEnv.logIn("bob", "bob1");
		// Bob's comment needs only the blog's id, writer and work date from alice's saved post,
		// copied into a fresh BlogInfo.
		BlogInfo info = new BlogInfo();
		info.setId(blog.getString("id"));
		info.setUserId(blog.getString("userid"));
		info.setWorkDate(blog.getString("workdate"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WriteCommentActivity.class).putExtra("RequestCode", 900)
				.putExtra("TITLE", "comment").putExtra("CommentType", "0").putExtra("BlogInfo", info)
				.putExtra("moduleid", "11").putExtra("scopeid", "1");
		final WriteCommentActivity comment = Robolectric.buildActivity(WriteCommentActivity.class, intent).setup().get();
		EditText text = (EditText) comment.findViewById(R.id.blog_write_comment_et_writeContext);
		text.setText("Well done");
		// as on the phone, the text field has the focus (sending closes its keyboard)
		Shadows.shadowOf(comment).setCurrentFocus(text);
		comment.findViewById(R.id.sure).performClick();
		TestEnv.await("the comment sent", new Callable<Boolean>() {
			public Boolean call() {
				return comment.isFinishing();
			}
		});
		// Scoring goes straight to the server; the test expects status 1, and alice must later
		// read back the score of 4 given here.
		assertEquals("1", EMobileHttpClientData.sendAddScoreRequest(blog.getString("id"), "11", "1", "4").getString("status"));

		TestEnv.logIn("alice", "alice1");
		JSONObject seen = ownBlog("Budget review done");
		assertEquals("4", seen.getString("score"));
		ListView mine = show(new BlogDiscussMineFragment(), R.id.blog_discuss_my_view_listview);
		BlogInfo discussed = find(mine, "Budget review done");
		assertNotNull(discussed);
		// The comment comes back with markup, so tags are stripped by the regex and spaces trimmed
		// before comparing.
		assertEquals("Well done", discussed.getDiscussInfos().get(0).getContent().replaceAll("<[^>]*>", "").trim());
		// bob's public comment as the blog's row shows it: not labelled private
		int row = 0;
		// Compares by identity to find the row holding the very BlogInfo that find returned; since
		// find took it from this adapter and it was checked non-null, the loop stops on a match.
		while (mine.getAdapter().getItem(row) != discussed) {
			row++;
		}
		// The blog row's own nested comment list is built from a fresh row view; its row 0 is
		// bob's comment, whose private label must be empty.
		ListView comments = (ListView) mine.getAdapter().getView(row, null, mine).findViewById(R.id.blog_main_page_view_item_lv_discussList);
		View bobs = comments.getAdapter().getView(0, null, comments);
		assertEquals("", ((TextView) bobs.findViewById(R.id.blog_discuss_list_item_tv_private)).getText().toString());
	}

	@Test
	public void followAndUnfollowChangeTheListsAndCounts() throws Exception {
		TestEnv.logIn("bob", "bob1");
		// The count taken before following, so the later +1 and the return to it hold whatever
		// earlier tests left on the server.
		int following = attentionCount();
		// bob opens carol's blog page and follows her from its menu
		Bundle args = new Bundle();
		// User id 3 is carol, whose blog page bob opens.
		args.putString("userId", "3");
		args.putString("userName", "carol");
		args.putString("moduleid", "11");
		args.putString("scopeid", "1");
		final OthersBlogFragment carol = new OthersBlogFragment();
		carol.setArguments(args);
		BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, carol).commitNow();
		final TextView menu = (TextView) carol.getView().findViewById(R.id.menu);
		// Waits until the menu shows the literal follow label, meaning the fragment has found that
		// bob does not follow carol yet.
		TestEnv.await("the follow menu", new Callable<Boolean>() {
			public Boolean call() {
				return "添加关注".equals(menu.getText().toString());
			}
		});
		menu.performClick();
		TestEnv.await("the unfollow menu", new Callable<Boolean>() {
			public Boolean call() {
				return carol.getString(R.string.cancel_attention).equals(menu.getText().toString());
			}
		});
		assertEquals(following + 1, attentionCount());
		BlogMyAttentionFragment attention = new BlogMyAttentionFragment();
		final ListView followed = show(attention, R.id.blog_attention_layout_lv_myAttentionList);
		// names returns user ids, so 3 here and 2 below stand for carol and bob.
		assertTrue(names(followed).contains("3"));
		// the title reads All above the list until a group is picked; the list, hidden while it loads, is laid out on a later frame
		final TextView title = (TextView) attention.getView().findViewById(R.id.blog_attention_layout_tv_title);
		assertEquals("All", title.getText().toString());
		TestEnv.await("the list laid out", new Callable<Boolean>() {
			public Boolean call() {
				return followed.getHeight() > 0;
			}
		});
		// The title's bottom must be on screen and no lower than the list's top; the message shows
		// both values if it fails.
		assertTrue(title.getBottom() + " / " + followed.getTop(), title.getBottom() > 0 && title.getBottom() <= followed.getTop());
		// the title's arrow comes with the groups, and a tap opens their menu
		TestEnv.await("the groups", new Callable<Boolean>() {
			public Boolean call() {
				// Index 2 of getCompoundDrawables is the right-hand drawable, which appears once
				// the groups have loaded.
				return title.getCompoundDrawables()[2] != null;
			}
		});
		title.performClick();
		ListView groups = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
		assertEquals("All", ((TextView) groups.getAdapter().getView(0, null, groups).findViewById(R.id.textView)).getText().toString());

		TestEnv.logIn("carol", "carol1");
		// Carol's fans list, read while she is logged in, must include bob's id 2.
		assertTrue(names(show(new BlogMyFansFragment(), R.id.blog_attention_layout_lv_AttentionMeList)).contains("2"));

		// and unfollows her
		TestEnv.logIn("bob", "bob1");
		// The fragment built for bob is still attached, so after switching back to him its menu is
		// tapped again to unfollow.
		menu.performClick();
		TestEnv.await("the follow menu", new Callable<Boolean>() {
			public Boolean call() {
				return carol.getString(R.string.add_attention).equals(menu.getText().toString());
			}
		});
		assertEquals(following, attentionCount());
	}

	private static int attentionCount() throws Exception {
		// Counts the follows of whoever logged in last, read from the attentionCount field of the
		// server's reply.
		return EMobileHttpClientData.getAttentionCountRequest(Constants.contactItem.id, "11", "1").getInt("attentionCount");
	}

	/** The user ids of a people list's rows. */
	private static List<String> names(ListView list) {
		// Collects getUserId of each AttentionInfo row and skips any other item.
		List<String> ids = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof AttentionInfo) {
				ids.add(((AttentionInfo) item).getUserId());
			}
		}
		return ids;
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void unreadCountFallsWhenABlogIsRead() throws Exception {
		TestEnv.logIn("alice", "alice1");
		pickPicture();
		submit(writer(0, null), "Quarterly plan drafted");

		// carol follows alice; the main screen shows her blog's unread count
		TestEnv.logIn("carol", "carol1");
		// Carol's unread count is read from the server before any blog is opened; it must be
		// positive since alice just posted.
		int unread = unread();
		assertTrue(unread > 0);
		ListView home = show(new BlogHomePageFragment(), R.id.blog_mian_page_view_listview);
		ListAdapter adapter = home.getAdapter();
		int row = 0;
		// Skips rows that are not BlogInfo and walks to the first post mentioning the plan; it
		// throws past the end if the post is missing.
		while (!(adapter.getItem(row) instanceof BlogInfo) || !((BlogInfo) adapter.getItem(row)).getContent().contains("Quarterly plan")) {
			row++;
		}
		assertEquals("0", ((BlogInfo) adapter.getItem(row)).getIsNew());
		// the row as the list lays it out: the score bar as wide as its five stars, the photo strip whole, no day
		// divider above today's post
		View shown = laidOut(home, row);
		RatingBar stars = (RatingBar) shown.findViewById(R.id.blog_main_page_view_item_ratingBar);
		// Each star may be at most as wide as the bar is tall: five stars on a bar 16 px high
		// allow a bar up to 80 px wide.
		assertTrue(stars.getWidth() + " px for " + stars.getNumStars() + " stars", stars.getWidth() <= stars.getNumStars() * stars.getHeight());
		LinearLayout strip = (LinearLayout) shown.findViewById(R.id.blog_main_page_view_item_ll_gridlayout);
		// The strip must be at least as tall as its first picture, so the photo is not clipped.
		assertTrue(strip.getHeight() + " px strip", strip.getHeight() >= strip.getChildAt(0).getMeasuredHeight());
		// Today's post shows no day divider, so the divider's height is 0.
		assertEquals(0, shown.findViewById(R.id.blog_main_page_view_item_tv_division).getHeight());
		// the first older post's day line, whole
		int older = row;
		// From the unread row onward, finds the first post whose create date is not today; this
		// throws past the end if every post is from today.
		while (!(adapter.getItem(older) instanceof BlogInfo) || TODAY.equals(((BlogInfo) adapter.getItem(older)).getCreateDate())) {
			older++;
		}
		TextView day = (TextView) laidOut(home, older).findViewById(R.id.blog_main_page_view_item_tv_division);
		// The day line must have some height and be at least as tall as its text layout, so no
		// part of the date is cut.
		assertTrue(day.getHeight() + " px day line", day.getHeight() > 0 && day.getHeight() >= day.getLayout().getHeight());
		// a finger on the unread row
		long t = SystemClock.uptimeMillis();
		// A bare ACTION_DOWN at (5, 5) on a freshly built row view stands for the finger; the
		// count is then polled until it drops by exactly one.
		adapter.getView(row, null, home).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		final int before = unread;
		TestEnv.await("the unread count", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return unread() == before - 1;
			}
		});
	}

	@Test
	public void phoneHomePageListsTheFollowedBlogs() throws Exception {
		TestEnv.logIn("alice", "alice1");
		submit(writer(0, null), "Stocktaking finished");
		// carol follows alice; the phone's home page, as its blog tabs open it
		TestEnv.logIn("carol", "carol1");
		// The fully qualified BlogHomePageFragment is the one in this test's own package, not the
		// com.calvivik.pad.blog class that the import brings in under the same simple name.
		ListView home = show(new com.calvivik.view.blog.BlogHomePageFragment(), R.id.blog_mian_page_view_listview);
		assertNotNull(find(home, "Stocktaking finished"));
	}

	private static View laidOut(ListView list, int row) {
		View shown = list.getAdapter().getView(row, null, list);
		// Measures the row at the list's exact width with unlimited height and lays it out at that
		// size, giving real view sizes without attaching the row to the list.
		shown.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		shown.layout(0, 0, shown.getMeasuredWidth(), shown.getMeasuredHeight());
		return shown;
	}

	private static int unread() throws Exception {
		// Parses the homepage field of the unread reply for the current user; a non-numeric value
		// throws NumberFormatException.
		return Integer.parseInt(EMobileHttpClientData.getUnReadCountRequest(Constants.contactItem.id, "11", "1").getString("homepage"));
	}

	@Test
	public void blogModuleOpensItsMenuAndSections() throws Exception {
		// Logs alice in through the login screen and keeps the main pad activity, whose
		// onItemClick opens a module from a MenuItem.
		final WorkCenterPadActivity pad = TestEnv.logInOnLoginScreen("alice");
		MenuItem item = new MenuItem();
		item.module = "11";
		item.component = "11";
		item.scope = "1";
		item.lable = "Blog";
		// Module and component 11 with scope 1 open the blog module; both the menu and the home
		// page fragments must appear.
		pad.onItemClick(item);
		BlogMenuFragment menu = (BlogMenuFragment) shown(pad, BlogMenuFragment.class);
		shown(pad, BlogHomePageFragment.class);
		ListView sections = (ListView) menu.getView();
		// The menu fragment's view is the section list itself; clicking position 1 must bring up
		// MyBlogFragment, whose non-null background hides the pane under it.
		sections.performItemClick(null, 1, 1);
		// the pane covers the one under it
		assertNotNull(shown(pad, MyBlogFragment.class).getView().getBackground());
	}

	private static Fragment shown(final WorkCenterPadActivity pad, final Class<?> type) throws Exception {
		// A one-element array lets the anonymous Callable hand the match back out; the first
		// fragment of the type whose view exists wins, and a null fragment list counts as no
		// match.
		final Fragment[] found = new Fragment[1];
		TestEnv.await("the screen", new Callable<Boolean>() {
			public Boolean call() {
				List<Fragment> fragments = pad.getSupportFragmentManager().getFragments();
				for (int i = 0; fragments != null && i < fragments.size(); i++) {
					if (type.isInstance(fragments.get(i)) && fragments.get(i).getView() != null) {
						found[0] = fragments.get(i);
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}
}
