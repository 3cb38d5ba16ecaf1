/*
 * Shows a fixed info page whose two texts and image are picked from a boolean flag in the fragment
 * arguments; with no flag set, the layout keeps its own content.
 */
package com.valberen.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.base.BaseFragment;

public class AddressShowFragment extends BaseFragment {
	
	/**
	 * Creates the fragment without arguments, so none of the flags is present unless arguments are
	 * set elsewhere.
	 */
	public static final BaseFragment newInstance(){
		BaseFragment fragment = new AddressShowFragment();
		return fragment;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) { 
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with a null parent, so the root's layout parameters are not applied.
		View view = inflater.inflate(R.layout.address_show_layout, null);
		Bundle bundler = getArguments();
		// The flags are tested in a fixed order and the first true one wins. For example, with
		// both isFromRong and isFromFlow true, the Rong texts are shown. A missing key reads as
		// false.
		if(bundler != null && bundler.getBoolean("isFromRong")) {
			((TextView) view.findViewById(R.id.first_text)).setText(R.string.discover_message);
			((TextView) view.findViewById(R.id.second_text)).setText(R.string.rong_show_mesage);
			((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.rong_show);
		} else if(bundler != null && bundler.getBoolean("isFromFlow")) {
			((TextView) view.findViewById(R.id.first_text)).setText(R.string.process_approval);
			((TextView) view.findViewById(R.id.second_text)).setText(R.string.effectively_affairs);
			((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.flow_show);
		} else if(bundler != null && bundler.getBoolean("isFromDing")) {
			((TextView) view.findViewById(R.id.first_text)).setText(R.string.peg);
			((TextView) view.findViewById(R.id.second_text)).setText(R.string.bi_da_tips);
			((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.bi_da_tips);
		} else if(bundler != null && bundler.getBoolean("isFromKaoqin")) { 
		    // This branch puts the same attendance string into both text views.
		    TextView first_text = (TextView) view.findViewById(R.id.first_text);
			first_text.setText(R.string.attendance);
			TextView second_text =(TextView) view.findViewById(R.id.second_text);
			second_text.setText(R.string.attendance);
			((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.kaoqin_right);
		}else if(bundler != null && bundler.getBoolean("isNewS")) {
			((TextView) view.findViewById(R.id.first_text)).setText(R.string.news_center);
			((TextView) view.findViewById(R.id.second_text)).setText(R.string.news_center_tag);
			((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.news_center_default);
		}
		// When there are no arguments or no flag matches, the view is returned exactly as
		// inflated.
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
