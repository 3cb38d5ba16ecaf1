package com.calvivik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.util.ActivityUtil;
import com.valberen.view.fragment.SuperAwesomeCardFragment;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Dings (job 11): one is sent, confirmed by its receiver and answered; a ding to nobody and an empty answer are refused. */
@RunWith(RobolectricTestRunner.class)
public class DingWorkTest {

	private static JSONArray history() throws Exception {
		return ActivityUtil.getArrDataFromJson(EMobileHttpClientData.loadDingData(EMobileApplication.mApplication), "list");
	}

	private static JSONObject ding(String content) throws Exception {
		JSONArray list = history();
		for (int i = 0; i < list.length(); i++) {
			if (content.equals(list.getJSONObject(i).getString("content")))
				return list.getJSONObject(i);
		}
		return null;
	}

	private static ArrayList<Map<String, String>> rows(String sql) {
		return EM_DBHelper.getEMDBHelper().queryBySql(sql);
	}

	@Test
	public void dingIsSentConfirmedAndAnswered() throws Exception {
		TestEnv.logIn("alice", "alice1");
		final ActivityController<AddDingWorkActivity> add = Robolectric.buildActivity(AddDingWorkActivity.class,
				new Intent().putExtra("isFromCreate", true).putExtra("People_Card_Bing", "2")).setup();
		((EditText) add.get().findViewById(R.id.input_edittext)).setText("Report by five");
		add.get().findViewById(R.id.sure).performClick();
		TestEnv.await("the ding sent", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return add.get().isFinishing();
			}
		});
		assertEquals(add.get().getString(R.string.create_Bing_success), ShadowToast.getTextOfLatestToast());
		final String dingId = ding("Report by five").getString("id");
		assertEquals("false", rows("select ding_confirm from DingWork where ding_reciver = '2'").get(0).get("ding_confirm"));

		// bob finds the ding in his list after login and confirms it
		TestEnv.logIn("bob", "bob1");
		new WorkCenterPadActivity().insertDingDatas(EMobileHttpClientData.loadDingData(EMobileApplication.mApplication));
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final SuperAwesomeCardFragment received = SuperAwesomeCardFragment.newInstance(2);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, received).commitNow();
		final ListView list = (ListView) received.getView().findViewById(R.id.list_view);
		View sure = row(list, "Report by five").findViewById(R.id.sure_receive);
		assertEquals(View.VISIBLE, sure.getVisibility());
		sure.performClick();
		TestEnv.await("the ding confirmed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ArrayList<Map<String, String>> mine = rows("select ding_confirm from DingWork where ding_reciver = '2' and service_ding_msgId = '" + dingId + "'");
				return mine.size() == 1 && "true".equals(mine.get(0).get("ding_confirm"));
			}
		});
		assertEquals("true", ding("Report by five").getJSONArray("dingRecivers").getJSONObject(0).getString("confirm"));

		// and answers it
		final ActivityController<DingReplyEditActivity> reply = Robolectric.buildActivity(DingReplyEditActivity.class,
				new Intent().putExtra("dingID", dingId)).setup();
		((EditText) reply.get().findViewById(R.id.input_edittext)).setText("On my way");
		reply.get().findViewById(R.id.iv_save).performClick();
		TestEnv.await("the reply sent", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reply.get().isFinishing();
			}
		});
		assertEquals("On my way", ding("Report by five").getJSONArray("dingReplys").getJSONObject(0).getString("content"));
		assertEquals("On my way", rows("select reply_content from DingReply where servicer_dingId = '" + dingId + "'").get(0).get("reply_content"));
	}

	@Test
	public void senderSeesWhoConfirmed() throws Exception {
		TestEnv.logIn("alice", "alice1");
		final ActivityController<AddDingWorkActivity> add = Robolectric.buildActivity(AddDingWorkActivity.class,
				new Intent().putExtra("isFromCreate", true).putExtra("People_Card_Bing", "2,3")).setup();
		((EditText) add.get().findViewById(R.id.input_edittext)).setText("Sign the minutes");
		add.get().findViewById(R.id.sure).performClick();
		TestEnv.await("the ding sent", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return add.get().isFinishing();
			}
		});
		String dingId = ding("Sign the minutes").getString("id");
		TestEnv.logIn("bob", "bob1");
		EMobileHttpClientData.setData2Services(EMobileApplication.mApplication, null, dingId, "confirm", "/mobile/plugin/ding/postjson.jsp");

		// alice's sent tab, filled from the server as after a login, tells how many have not confirmed and opens the detail
		TestEnv.logIn("alice", "alice1");
		final boolean[] synced = new boolean[1];
		ActivityUtil.loadHrData(EMobileApplication.mApplication, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				synced[0] = true;
			}
		});
		TestEnv.await("the sync", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return synced[0];
			}
		});
		// her dings are kept but no replies: the main screen refills them from the server
		EM_DBHelper.getEMDBHelper().getSQLDatabase().execSQL("delete from DingWork");
		new WorkCenterPadActivity().insertDingDatas(EMobileHttpClientData.loadDingData(EMobileApplication.mApplication));
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		SuperAwesomeCardFragment sent = SuperAwesomeCardFragment.newInstance(1);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, sent).commitNow();
		View row = row((ListView) sent.getView().findViewById(R.id.list_view), "Sign the minutes");
		assertEquals("1 person Not confirmed", ((TextView) row.findViewById(R.id.all_sure)).getText().toString());
		row.findViewById(R.id.all_sure).performClick();
		Intent detail = shadowOf(host).getNextStartedActivity();
		assertEquals(DingSureDetailActivity.class.getName(), detail.getComponent().getClassName());

		final DingSureDetailActivity sure = Robolectric.buildActivity(DingSureDetailActivity.class, detail).setup().get();
		TestEnv.await("the confirmations loaded", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sure.findViewById(R.id.loading_layout).getVisibility() == View.GONE;
			}
		});
		ListView people = (ListView) sure.findViewById(R.id.list_view);
		View notYet = people.getAdapter().getView(people.getHeaderViewsCount(), null, people);
		View done = people.getAdapter().getView(people.getHeaderViewsCount() + 1, null, people);
		assertEquals(String.format(sure.getString(R.string.not_confirmed), 1), ((TextView) notYet.findViewById(R.id.confirm_num)).getText().toString());
		assertEquals("Carol Zhang", ((TextView) notYet.findViewById(R.id.name1)).getText().toString());
		assertEquals(View.GONE, notYet.findViewById(R.id.name2).getVisibility());
		assertEquals(String.format(sure.getString(R.string.confirmed), 1), ((TextView) done.findViewById(R.id.confirm_num)).getText().toString());
		assertEquals("Bob Li", ((TextView) done.findViewById(R.id.name1)).getText().toString());
	}

	/** The row of the ding with this content, once the tab's page is read (the list also holds a header and a footer). */
	private static View row(final ListView list, final String content) throws Exception {
		final View[] row = new View[1];
		TestEnv.await("the row", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
					View v = list.getAdapter().getView(i, null, list);
					if (content.equals(((TextView) v.findViewById(R.id.title)).getText().toString()))
						row[0] = v;
				}
				return row[0] != null;
			}
		});
		return row[0];
	}

	@Test
	public void dingToNobodyAndEmptyAnswerAreRefused() throws Exception {
		TestEnv.logIn("carol", "carol1");
		int before = history().length();
		AddDingWorkActivity add = Robolectric.buildActivity(AddDingWorkActivity.class, new Intent().putExtra("isFromCreate", true))
				.setup().get();
		((EditText) add.findViewById(R.id.input_edittext)).setText("Nobody hears this");
		add.findViewById(R.id.sure).performClick();
		assertEquals(add.getString(R.string.selected_none), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		DingReplyEditActivity reply = Robolectric.buildActivity(DingReplyEditActivity.class, new Intent().putExtra("dingID", "1"))
				.setup().get();
		reply.findViewById(R.id.iv_save).performClick();
		assertEquals(reply.getString(R.string.content_is_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(reply.isFinishing());
		Thread.sleep(100);
		assertEquals(before, history().length());
		assertTrue(ding("Nobody hears this") == null);
	}
}
