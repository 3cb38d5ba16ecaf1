package com.valberen.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.view.DocScreens;
import com.calvivik.view.FavoriteItemDetailActivity;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The favourites module (18): a saved message is listed, opens when tapped, and can be removed. */
@RunWith(RobolectricTestRunner.class)
public class MsgCollectionFragmentTest {

	@Test
	public void savedMessageIsListedOpensAndIsRemoved() throws Exception {
		TestEnv.logIn("carol", "carol1");
		// a chat text kept as the conversation's "collect" keeps it
		Map<String, String> message = new HashMap<String, String>();
		message.put("msgobjname", "RC:TxtMsg");
		message.put("content", "Budget review moved to Thursday");
		message.put("senderid", "2");
		message.put("sendtime", "2026-12-14 10:00:00");
		assertTrue(ActivityUtil.UpCollectionMsgData(message, Constants.contactItem.id));

		final MsgCollectionFragment favourites = new MsgCollectionFragment();
		Bundle b = new Bundle();
		b.putString("moduleid", "18");
		b.putString("scopeid", "1");
		BaseActivity host = DocScreens.host(favourites, b);
		final ListView list = (ListView) favourites.getView().findViewById(R.id.list_view);
		final String text = "Budget review moved to Thursday";
		TestEnv.await("the favourites", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return DocScreens.laidOutRow(list, text) != null;
			}
		});

		// the list takes the page
		assertTrue(list.getHeight() > favourites.getView().getHeight() / 2);

		// a tap on the row opens the saved message
		DocScreens.laidOutRow(list, text).findViewById(R.id.front).performClick();
		Intent opened = shadowOf(host).getNextStartedActivity();
		assertEquals(FavoriteItemDetailActivity.class.getName(), opened.getComponent().getClassName());

		// in edit mode its check selects it, and delete removes it
		favourites.getView().findViewById(R.id.right_text).performClick();
		TestEnv.idle();
		DocScreens.laidOutRow(list, text).findViewById(R.id.un_move_layout).performClick();
		favourites.getView().findViewById(R.id.rl_delete).performClick();
		TestEnv.await("the favourite removed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !DocScreens.rows(list).contains(text);
			}
		});
	}

	@Test
	public void collectedChatMessageShowsTheDayItWasSent() throws Exception {
		TestEnv.logIn("carol", "carol1");
		// the chat's collect sends the message's sent time in milliseconds
		Map<String, String> message = new HashMap<String, String>();
		message.put("msgobjname", "RC:TxtMsg");
		message.put("content", "Quotes are due on Friday");
		message.put("senderid", "2");
		message.put("sendtime", "" + new GregorianCalendar(2025, Calendar.NOVEMBER, 20, 9, 30).getTimeInMillis());
		assertTrue(ActivityUtil.UpCollectionMsgData(message, Constants.contactItem.id));

		MsgCollectionFragment favourites = new MsgCollectionFragment();
		Bundle b = new Bundle();
		b.putString("moduleid", "18");
		b.putString("scopeid", "1");
		DocScreens.host(favourites, b);
		final ListView list = (ListView) favourites.getView().findViewById(R.id.list_view);
		TestEnv.await("the favourite", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return DocScreens.laidOutRow(list, "Quotes are due on Friday") != null;
			}
		});
		TextView day = (TextView) DocScreens.laidOutRow(list, "Quotes are due on Friday").findViewById(R.id.tv_collection_time);
		assertEquals("2025-11-20", day.getText().toString());
	}
}
