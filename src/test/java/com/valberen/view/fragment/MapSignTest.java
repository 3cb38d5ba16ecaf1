package com.valberen.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.calvivik.pad.MapAdvancedActivity;
import com.calvivik.pad.MapSignFeedBackActivity;
import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.PickOrShowMapActvity;
import com.calvivik.view.adapter.MapTimeAdatper;
import com.calvivik.view.bean.MapTimeBean;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;

import io.rong.imlib.RongIMClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Map sign-in (module 17) and check-in / check-out (module -1003) against the stand-in
 * server. AMap's location client gets no fix here, so each test hands the screen a fix through its
 * AMapLocationListener, as the location client would, from Robolectric's location values.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSignTest {

	private WorkCenterPadActivity pad;

	/** Messages still coming to this user would reach the next test's screens before it starts. */
	@After
	public void disconnectChat() {
		RongIMClient.getInstance().disconnect();
	}

	@Before
	public void allowLocation() throws Exception {
		// FileProvider keeps each authority's roots in a static cache; each test has new app folders
		java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CAMERA);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** A fix as AMap's client reports it: the system location plus its address. */
	private static AMapLocation fix(double lat, double lng, String address) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		AMapLocation fix = new AMapLocation(location);
		fix.setAddress(address);
		return fix;
	}

	private void open(String module) throws Exception {
		open(module, "bob");
	}

	private void open(String module, String user) throws Exception {
		pad = TestEnv.logInOnLoginScreen(user);
		MenuItem item = new MenuItem();
		item.module = module;
		item.component = module;
		item.scope = "1";
		item.lable = "Sign";
		pad.onItemClick(item);
	}

	@SuppressWarnings("unchecked")
	/** The page of the given type in the main screen's centre pane. */
	private static <T extends Fragment> T shown(WorkCenterPadActivity pad, final Class<T> type) throws Exception {
		final Object[] found = new Object[1];
		final WorkCenterPadActivity p = pad;
		TestEnv.await("the sign page", new Callable<Boolean>() {
			public Boolean call() {
				List<Fragment> fragments = p.getSupportFragmentManager().getFragments();
				for (Fragment f : fragments != null ? fragments : new ArrayList<Fragment>()) {
					if (type.isInstance(f) && f.getId() == R.id.center && f.getView() != null) {
						found[0] = f;
						return true;
					}
				}
				return false;
			}
		});
		return (T) found[0];
	}

	@Test
	public void checkInThenCheckOutReportTheServersAnswerAndFlipTheState() throws Exception {
		open("-1003");
		final RegistrationFragment page = shown(pad, RegistrationFragment.class);
		final ListView buttons = (ListView) page.getView().findViewById(R.id.registration_listview);
		TestEnv.await("the sign buttons", new Callable<Boolean>() {
			public Boolean call() {
				return buttons.getAdapter() != null && buttons.getAdapter().getCount() == 2;
			}
		});
		page.onLocationChanged(fix(31.2304, 121.4737, "Office"));

		press(buttons, 0);
		assertTrue(message().startsWith("Checked in at "));
		assertEquals("1", status().getString("isCheckin"));

		press(buttons, 1);
		assertTrue(message().startsWith("Checked out at "));
		assertEquals("0", status().getString("isCheckin"));
	}

	private static void press(final ListView buttons, int row) throws Exception {
		ShadowDialog.reset();
		Button sign = (Button) buttons.getAdapter().getView(row, null, buttons).findViewById(R.id.registration_button);
		sign.performClick();
		TestEnv.await("the dialog", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof AlertDialog;
			}
		});
	}

	private static String message() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private static JSONObject status() throws Exception {
		return EMobileHttpClient.getInstance(RuntimeEnvironment.getApplication())
				.getAndGetJson(Constants.serverAdd + "?method=checkin&type=getStatus&sessionkey=" + Constants.sessionKey);
	}

	@Test
	public void signInAtAPickedPointWithRemarkAndPhotoIsListed() throws Exception {
		open("17");
		final SignFragment list = shown(pad, SignFragment.class);
		// the map's day title names the day shown from the start
		assertEquals("Today", ((TextView) list.getView().findViewById(R.id.map_date_title)).getText().toString());
		list.getView().findViewById(R.id.sign_button_time).performClick();
		Intent pick = shadowOf(pad).getNextStartedActivityForResult().intent;
		assertEquals(PickOrShowMapActvity.class.getName(), pick.getComponent().getClassName());
		final PickOrShowMapActvity picker = Robolectric.buildActivity(PickOrShowMapActvity.class, pick).setup().get();
		// what the map's location layer does once it is on (AMap's native map does not run here)
		picker.activate(new LocationSource.OnLocationChangedListener() {
			public void onLocationChanged(Location location) {
			}
		});
		picker.onLocationChanged(fix(31.2310, 121.4740, "Harbour Office"));
		picker.onCameraChangeFinish(new CameraPosition(new LatLng(31.2310, 121.4740), 16, 0, 0));

		// the camera button: the remark screen opens the camera at once
		picker.findViewById(R.id.map_take_photo).performClick();
		Intent remark = shadowOf(picker).getNextStartedActivityForResult().intent;
		MapSignFeedBackActivity feedback = Robolectric.buildActivity(MapSignFeedBackActivity.class, remark).setup().get();
		takePhoto(feedback);
		((EditText) feedback.findViewById(R.id.input_edittext)).setText("Met the harbour master");
		feedback.findViewById(R.id.comfirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());
		shadowOf(picker).receiveResult(remark, Activity.RESULT_OK, shadowOf(feedback).getResultIntent());
		TestEnv.await("the point picked", new Callable<Boolean>() {
			public Boolean call() {
				return picker.isFinishing();
			}
		});

		// the list reloads when the map screen reports the sign
		shadowOf(pad).receiveResult(pick, shadowOf(picker).getResultCode(), new Intent());
		TestEnv.await("the sign listed", new Callable<Boolean>() {
			public Boolean call() {
				return signed(list, "Met the harbour master") != null;
			}
		});
		MapTimeBean sign = signed(list, "Met the harbour master");
		assertEquals("Harbour Office", sign.address);
		assertEquals("31.231", sign.latitude);
		assertEquals(1, sign.urls.size());
		// the refreshed list is kept, and the next opening reads it before its own refresh
		@SuppressWarnings("unchecked")
		List<MapTimeBean> cached = (List<MapTimeBean>) ObjectToFile.readObject("SignListCacheData");
		assertEquals("Met the harbour master", cached.get(0).remark);

		// the map beside the list shows the day's signs as marks, one address page each
		TestEnv.await("the signs page", new Callable<Boolean>() {
			public Boolean call() {
				for (Fragment f : pad.getSupportFragmentManager().getFragments()) {
					ViewPager pages = f instanceof SignFragment && f.getView() != null
							? (ViewPager) f.getView().findViewById(R.id.address_pager) : null;
					if (pages != null && pages.getAdapter() != null && pages.getAdapter().getCount() > 0) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** The camera writes its picture where the screen asked, and reports success. */
	private static void takePhoto(Activity screen) throws Exception {
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		android.net.Uri target = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		// the app's FileProvider hands out its own files under "files" (res/xml/file_paths.xml)
		FileOutputStream out = new FileOutputStream(new File(screen.getFilesDir(), target.getPath().substring("/files/".length())));
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
	}

	private static MapTimeBean signed(SignFragment fragment, String remark) {
		ListAdapter adapter = ((ListView) fragment.getView().findViewById(R.id.list_view)).getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof MapTimeBean && remark.equals(((MapTimeBean) item).remark)) {
				return (MapTimeBean) item;
			}
		}
		return null;
	}

	@Test
	public void filterNarrowsByPersonAndDates() throws Exception {
		open("17", "alice");
		SignFragment list = shown(pad, SignFragment.class);
		// bob's sign of the seed lies before today: today's list of bob's signs leaves it out
		list.operaterId = "2";
		refresh(list);
		assertNull(signed(list, "Customer visit"));

		// the filter screen: all dates
		showAllDates(list);
		assertNotNull(signed(list, "Customer visit"));

		// the same dates for alice herself: not bob's
		list.operaterId = "";
		refresh(list);
		assertNull(signed(list, "Customer visit"));
	}

	/** Picks all dates on the list's filter screen and waits for the list to reload. */
	private void showAllDates(SignFragment list) throws Exception {
		list.getView().findViewById(R.id.advanced_search).performClick();
		Intent filter = shadowOf(pad).getNextStartedActivityForResult().intent;
		MapAdvancedActivity advanced = Robolectric.buildActivity(MapAdvancedActivity.class, filter).setup().get();
		advanced.findViewById(R.id.time_all_text).performClick();
		advanced.findViewById(R.id.search).performClick();
		ListAdapter before = listAdapter(list);
		shadowOf(pad).receiveResult(filter, shadowOf(advanced).getResultCode(), shadowOf(advanced).getResultIntent());
		awaitNew(list, before);
	}

	private static ListAdapter listAdapter(SignFragment fragment) {
		return ((ListView) fragment.getView().findViewById(R.id.list_view)).getAdapter();
	}

	/** Pulls the list down, as a finger does, and waits for the new rows. */
	private static void refresh(SignFragment fragment) throws Exception {
		ListAdapter before = listAdapter(fragment);
		PullRefreshAndBottomLoadListView view = (PullRefreshAndBottomLoadListView) fragment.getView().findViewById(R.id.list_view);
		view.onRefreshStart();
		view.onRefresh();
		awaitNew(fragment, before);
	}

	private static void awaitNew(final SignFragment fragment, final ListAdapter before) throws Exception {
		// and no other refresh under way (the one the page starts on opening may end later)
		TestEnv.await("the list reloaded", new Callable<Boolean>() {
			public Boolean call() {
				for (Dialog dialog : ShadowDialog.getShownDialogs()) {
					if (dialog instanceof ProgressDialog && dialog.isShowing()) {
						return false;
					}
				}
				return listAdapter(fragment) != before;
			}
		});
	}

	@Test
	public void aSignMadeWhileTheListShowsAllDatesLeavesTheMapWithTodaysSigns() throws Exception {
		open("17");
		final SignFragment list = shown(pad, SignFragment.class);
		// the map beside the list has drawn its first load, as a user sees it before signing
		TestEnv.await("the map's first load", new Callable<Boolean>() {
			public Boolean call() {
				return mapPager() != null && mapPager().getAdapter() != null;
			}
		});
		// the list for all dates: it holds bob's sign of the seed, made before today
		showAllDates(list);
		assertNotNull(signed(list, "Customer visit"));

		// he signs in where he stands
		list.getView().findViewById(R.id.sign_button_time).performClick();
		Intent pick = shadowOf(pad).getNextStartedActivityForResult().intent;
		final PickOrShowMapActvity picker = Robolectric.buildActivity(PickOrShowMapActvity.class, pick).setup().get();
		picker.activate(new LocationSource.OnLocationChangedListener() {
			public void onLocationChanged(Location location) {
			}
		});
		picker.onLocationChanged(fix(31.2310, 121.4740, "Harbour Office"));
		picker.onCameraChangeFinish(new CameraPosition(new LatLng(31.2310, 121.4740), 16, 0, 0));
		picker.findViewById(R.id.send).performClick();
		TestEnv.await("the sign sent", new Callable<Boolean>() {
			public Boolean call() {
				return picker.isFinishing();
			}
		});
		ListAdapter before = listAdapter(list);
		shadowOf(pad).receiveResult(pick, shadowOf(picker).getResultCode(), new Intent());
		awaitNew(list, before);

		// the map beside the list marks today's signs, not the list's
		final int today = EMobileHttpClientData.getSignList("17", "1", "0", "0", CalUtil.getTodayBeginTime(),
				CalUtil.getTodayEndTime(), "", "").getJSONArray("list").length();
		TestEnv.await("the map's signs", new Callable<Boolean>() {
			public Boolean call() {
				return mapPager() != null && mapPager().getAdapter() != null && mapPager().getAdapter().getCount() == today;
			}
		});
		// and no later load of the map puts other signs back (one read from the cache ends 200 ms late)
		Thread.sleep(1000);
		TestEnv.idle();
		assertEquals(today, mapPager().getAdapter().getCount());
	}

	/** The pager under the map in the right pane, or null while no map is open there. */
	private ViewPager mapPager() {
		ViewPager pager = null;
		for (Fragment f : pad.getSupportFragmentManager().getFragments()) {
			if (f instanceof SignFragment && f.getId() == R.id.right && f.getView() != null) {
				pager = (ViewPager) f.getView().findViewById(R.id.address_pager);
			}
		}
		return pager;
	}

	@Test
	public void morePhotosThanTheLimitAreRefused() throws Exception {
		TestEnv.logInOnLoginScreen("bob");
		ArrayList<String> nine = new ArrayList<String>();
		for (int i = 0; i < 9; i++) {
			File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot" + i + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			nine.add(file.getPath());
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapSignFeedBackActivity.class)
				.putExtra("isFromMapSign", true).putStringArrayListExtra("imageList", nine).putExtra("shouldOpenPhotoAuto", true);
		MapSignFeedBackActivity feedback = Robolectric.buildActivity(MapSignFeedBackActivity.class, intent).setup().get();
		takePhoto(feedback);
		assertEquals(feedback.getString(R.string.upload_image_limited), ShadowToast.getTextOfLatestToast());
		feedback.findViewById(R.id.comfirm).performClick();
		assertEquals(nine, shadowOf(feedback).getResultIntent().getStringArrayListExtra("imageList"));
	}
	@Test
	public void theAddCellAfterThePhotosOpensTheCamera() throws Exception {
		TestEnv.logInOnLoginScreen("bob");
		File shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
		FileOutputStream out = new FileOutputStream(shot);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ArrayList<String> one = new ArrayList<String>();
		one.add(shot.getPath());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapSignFeedBackActivity.class)
				.putExtra("isFromMapSign", true).putStringArrayListExtra("imageList", one);
		MapSignFeedBackActivity feedback = Robolectric.buildActivity(MapSignFeedBackActivity.class, intent).setup().get();
		GridView grid = (GridView) feedback.findViewById(R.id.doc_feedback_gridview);
		// the photo, then the add cell
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(null, 1, 1);
		takePhoto(feedback);
		feedback.findViewById(R.id.comfirm).performClick();
		assertEquals(2, shadowOf(feedback).getResultIntent().getStringArrayListExtra("imageList").size());
	}

	@Test
	public void theNextPageReplacesTheNoSignRow() {
		MapTimeAdatper adapter = new MapTimeAdatper(RuntimeEnvironment.getApplication(), null, new ArrayList<MapTimeBean>());
		MapTimeBean sign = new MapTimeBean();
		List<MapTimeBean> page = new ArrayList<MapTimeBean>();
		page.add(sign);
		adapter.addAll(page);
		assertEquals(1, adapter.getCount());
		assertTrue(adapter.getItem(0) == sign);
	}

	@Test
	public void aStatusThatFailsAfterBackLeavesTheMainScreenStanding() throws Exception {
		open("-1003");
		final RegistrationFragment page;
		// the status request waits for the client, as on a slow network, until the user has gone back;
		// meanwhile the session ends, so the request fails
		synchronized (EMobileHttpClient.class) {
			page = shown(pad, RegistrationFragment.class);
			page.getView().findViewById(R.id.back).performClick();
			TestEnv.await("the page gone", new Callable<Boolean>() {
				public Boolean call() {
					return page.getActivity() == null;
				}
			});
			TestEnv.fetch(Constants.serverAdd + "?method=logout&sessionkey=" + Constants.sessionKey, null);
		}
		TestEnv.await("the status answered", new Callable<Boolean>() {
			public Boolean call() {
				return page.response != null;
			}
		});
		Thread.sleep(200);
		TestEnv.idle();
	}
}
