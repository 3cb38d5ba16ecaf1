/*
 * Checks that a document created in a directory can be found by the document search and keeps its
 * whole title. Each test logs in, creates a document through DocCreateActivity, and waits for the
 * screen to finish, which marks the creation as done. It then hosts DocForSuperSearchFragment with
 * the search values: in the first test these are taken from the result of the advanced search
 * screen, in the second they are built by hand. The test ends by polling the result list until the
 * title appears.
 */
package com.calvivik.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.view.util.Constants;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A document created in a directory is found by the document search. */
@RunWith(RobolectricTestRunner.class)
public class DocCreateActivityTest {

	@Test
	public void createdDocumentIsFoundBySearch() throws Exception {
		TestEnv.logIn("carol", "carol1");
		// as a directory row that allows creating starts it: the directory id
		Intent create = new Intent(RuntimeEnvironment.getApplication(), DocCreateActivity.class).putExtra("id", "2");
		final ActivityController<DocCreateActivity> creating = Robolectric.buildActivity(DocCreateActivity.class, create).setup();
		((EditText) creating.get().findViewById(R.id.doc_title)).setText("Onboarding_checklist_2027");
		// The confirm button starts the creation in the background; the screen finishes once it
		// succeeds.
		creating.get().findViewById(R.id.comfirm).performClick();
		TestEnv.await("the document created", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return creating.get().isFinishing();
			}
		});

		// the advanced search of the document centre, as its menu starts it
		Intent search = new Intent(RuntimeEnvironment.getApplication(), DocSuperSearchActivity.class)
				.putExtra("moduleid", "2").putExtra("scopeid", "1").putExtra("title", "Search");
		DocSuperSearchActivity searching = Robolectric.buildActivity(DocSuperSearchActivity.class, search).setup().get();
		((EditText) searching.findViewById(R.id.theme_edit)).setText("onboarding");
		searching.findViewById(R.id.search_button).performClick();
		// The search hands its values back as the activity result, with result code 102, instead
		// of showing a list itself.
		assertEquals(102, shadowOf(searching).getResultCode());
		Intent result = shadowOf(searching).getResultIntent();

		// the main screen shows the result list (module -1007) with the search values
		Bundle found = new Bundle();
		found.putBundle("values", result.getBundleExtra("values"));
		found.putString("title", result.getStringExtra("title"));
		final DocForSuperSearchFragment list = new DocForSuperSearchFragment();
		DocScreens.host(list, found);
		TestEnv.await("the search result", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The result list is polled until a row's text equals the created title.
				return DocScreens.rows((ListView) list.getView().findViewById(R.id.lsit_view)).contains("Onboarding_checklist_2027");
			}
		});
	}

	@Test
	public void titleWithSpacesAndAmpersandIsKept() throws Exception {
		TestEnv.logIn("carol", "carol1");
		Intent create = new Intent(RuntimeEnvironment.getApplication(), DocCreateActivity.class).putExtra("id", "2");
		final ActivityController<DocCreateActivity> creating = Robolectric.buildActivity(DocCreateActivity.class, create).setup();
		((EditText) creating.get().findViewById(R.id.doc_title)).setText("Travel & expenses 2027");
		creating.get().findViewById(R.id.comfirm).performClick();
		TestEnv.await("the document created", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return creating.get().isFinishing();
			}
		});

		// the values the advanced search hands the result list
		Bundle values = new Bundle();
		values.putString("module", "2");
		values.putString("scope", "1");
		values.putString("sessionkey", Constants.sessionKey);
		// Searching for a middle word of the title finds the document by part of its subject.
		values.putString("docsubject", "expenses");
		Bundle found = new Bundle();
		found.putBundle("values", values);
		found.putString("title", "Search");
		final DocForSuperSearchFragment list = new DocForSuperSearchFragment();
		DocScreens.host(list, found);
		TestEnv.await("the document under its whole title", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The whole title, with its spaces and ampersand, must come back unchanged in the
				// result list.
				return DocScreens.rows((ListView) list.getView().findViewById(R.id.lsit_view)).contains("Travel & expenses 2027");
			}
		});
	}
}
