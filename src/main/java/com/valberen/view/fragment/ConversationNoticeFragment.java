/*
 * Embeds a WorkMessageDetailFragment, built from this fragment's arguments, in the id_content
 * container, and adds a title and a back button. The back button asks the hosting
 * WorkCenterPadActivity to remove this fragment.
 */
package com.valberen.view.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.base.BaseFragment;

public class ConversationNoticeFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated against the container without attaching, as the fragment manager adds the view
		// itself.
		View view = inflater.inflate(R.layout.notice_layout, container, false);
		Bundle bundle = getArguments();
		// The arguments go straight to the detail fragment and may be null.
		WorkMessageDetailFragment fr = new WorkMessageDetailFragment(bundle);
		// The transaction uses getChildFragmentManager(), so the detail fragment lives and is
		// removed with this fragment, and is committed immediately.
		FragmentTransaction bt = getChildFragmentManager().beginTransaction();
		bt.replace(R.id.id_content, fr);
		bt.commit();
		// Back needs the host to be WorkCenterPadActivity; any other activity throws
		// ClassCastException here.
		view.findViewById(R.id.top_back).setOnClickListener(
				new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((WorkCenterPadActivity) getActivity())
								.removeRightFragMent(ConversationNoticeFragment.this);
					}
				});
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(getString(R.string.Historical_announcement));
		return view;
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
