package com.valberen.view.fragment;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.ListView;

import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.view.DocScreens;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The favourites module (18) lists the messages saved among my favourites. */
@RunWith(RobolectricTestRunner.class)
public class MsgCollectionFragmentTest {

	@Test
	public void savedMessageIsListedAmongFavourites() throws Exception {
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
		DocScreens.host(favourites, b);
		TestEnv.await("the favourites", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return DocScreens.rows((ListView) favourites.getView().findViewById(R.id.list_view))
						.contains("Budget review moved to Thursday");
			}
		});
	}
}
