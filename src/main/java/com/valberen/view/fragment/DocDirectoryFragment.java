/*
 * Browses a directory tree in which each level is a DirectoryItemFragment pushed onto the child
 * back stack. The root level is tagged "maindirect", and each deeper level is tagged and named by
 * the id of the bean that opened it. directoryBeans holds the opened beans in order, and
 * updateDirecoryView rebuilds the breadcrumb bar from it; breadcrumb clicks pop the back stack,
 * trim directoryBeans and set currentTag to the level shown. currentTag lets onActivityResult
 * reach the visible level. Setup waits until the fragment is visible and its view exists.
 */
package com.valberen.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.R;
import com.calvivik.view.base.DocBaseFragment;
import com.calvivik.view.bean.DocDirBean;
import com.calvivik.view.util.ActivityUtil;

import java.util.ArrayList;

public class DocDirectoryFragment extends DocBaseFragment implements DocumentFragment.OnCapitalListener,
		DirectoryItemFragment.Callbacks, View.OnClickListener {

	private View rootView;
	/**
	 * False until the one-time setup in setUserVisibleHint has run.
	 */
	private boolean isFirst;
	private View sup_search;
	private String currentTag;
	/**
	 * Beans opened below the root, in order; root is back stack entry 0 and bean i matches entry
	 * i+1.
	 */
	private ArrayList<DocDirBean> directoryBeans;
	private LinearLayout directoryLayout;
	private FragmentManager mFragmentManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.doc_directory_layout, container,false);
		}
		ViewGroup mViewGroup = (ViewGroup) rootView.getParent();
		if (mViewGroup != null) {
			mViewGroup.removeView(rootView);
		}
		// If visibility was set before the view existed, the skipped setup is run here.
		if (!isFirst && getUserVisibleHint()) {
			setUserVisibleHint(true);
		}
		return rootView;
	}

	/**
	 * The view setup runs only the first time the fragment becomes visible, because isFirst flips
	 * to true. If rootView is not inflated yet, onCreateView runs the setup once it is.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (!isFirst & isVisibleToUser & rootView != null) {
			isFirst = !isFirst;
			sup_search = findViewById(R.id.sup_search);
			sup_search.setOnClickListener(this);
			directoryBeans = new ArrayList<DocDirBean>();
			directoryLayout = (LinearLayout) findViewById(R.id.doc_directory);
			directoryLayout.setOnClickListener(this);
			mFragmentManager = getChildFragmentManager();
			currentTag = "maindirect";
			// The root level uses an empty parent id.
			DirectoryItemFragment fragment = new DirectoryItemFragment(moduleid, scopeid, "", this);
			mFragmentManager.beginTransaction()
					.add(R.id.doc_dirtory_content, fragment, currentTag)
					.addToBackStack(currentTag)
					.commit();
		}
	}

	private View findViewById(int id) {
		return rootView.findViewById(id);
	}

	/**
	 * Each level is added to the back stack under its parent id, so the crumb handlers can read it
	 * back with getBackStackEntryAt.
	 */
	private void replaceFragment(String parentId) {
		DirectoryItemFragment fragment = new DirectoryItemFragment(moduleid, scopeid, parentId, this);
		mFragmentManager.beginTransaction()
				.replace(R.id.doc_dirtory_content, fragment, parentId)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.addToBackStack(parentId)
				.commit();
	}

	@Override
	public void onFileSelected(DocDirBean directoryBean) {
		if (directoryBean != null) {
			// The bean is appended in the same step the level is pushed, keeping bean i in line
			// with back stack entry i+1.
			directoryBeans.add(directoryBean);
			currentTag = directoryBean.getId();
			replaceFragment(currentTag);
			updateDirecoryView();
		}else{
			Toast.makeText(getActivity(), R.string.error_selecting_file, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DirectoryItemFragment fragment = getCurrentFragment();
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void updateDirecoryView() {
		directoryLayout.removeAllViews();
		LinearLayout rootLayout = new LinearLayout(getActivity());
		directoryLayout.addView(rootLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		TextView rooText = new TextView(getActivity());
		rooText.setPadding(ActivityUtil.convertDpToPixel(getActivity(), 5f), 0, 0, 0);
		rooText.setBackgroundColor(getResources().getColor(R.color.doc_directory_text_bg));
		rooText.setGravity(Gravity.CENTER);
		rooText.setText("\u76ee\u5f55");
		rootLayout.addView(rooText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		ImageView rootImageView = new ImageView(getActivity());
		rootImageView.setImageResource(R.drawable.directory_split);
		rootLayout.addView(rootImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		if(directoryBeans.size()>0){
			rootImageView.setBackgroundColor(getResources().getColor(R.color.doc_directory_text_bg));
			for(int i=0;i<directoryBeans.size();i++){
				// Only the last crumb gets a transparent separator.
				addRootView(directoryBeans.get(i), (i==directoryBeans.size()-1)?true:false);
			}
		}else{
			rootLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
		}
		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the root crumb clears every crumb and makes the root entry's name
				// current before popping the deeper levels.
				directoryBeans.clear();
				currentTag = mFragmentManager.getBackStackEntryAt(0).getName();
				mFragmentManager.popBackStack(1, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				updateDirecoryView();
			}
		});
	}

	private void addRootView(final DocDirBean bean,boolean isLast) {
		LinearLayout rootLayout = new LinearLayout(getActivity());
		directoryLayout.addView(rootLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		TextView rooText = new TextView(getActivity());
		rooText.setPadding(ActivityUtil.convertDpToPixel(getActivity(), 5f), 0, 0, 0);
		rooText.setBackgroundColor(getResources().getColor(R.color.doc_directory_text_bg));
		rooText.setGravity(Gravity.CENTER);
		rooText.setText(bean.getCategoryname());
		rootLayout.addView(rooText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		ImageView rootImageView = new ImageView(getActivity());
		rootImageView.setImageResource(R.drawable.directory_split);
		rootLayout.addView(rootImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		if(isLast){
			rootImageView.setBackgroundColor(getResources().getColor(R.color.transparent));
		}else{
			rootImageView.setBackgroundColor(getResources().getColor(R.color.doc_directory_text_bg));
		}
		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: crumbs [x,y,z] and a click on y give index 1; currentTag becomes entry
				// 2's name, which is y's level, and z is dropped from the crumbs.
				int index = directoryBeans.indexOf(bean);
				// A click on the last crumb, or on a bean no longer listed, does nothing.
				if(index!=-1 && index<(directoryBeans.size()-1)){
					int count = mFragmentManager.getBackStackEntryCount();
					currentTag = mFragmentManager.getBackStackEntryAt(index+1).getName();
					if(count> (index+2)){
						mFragmentManager.popBackStack((index+2),FragmentManager.POP_BACK_STACK_INCLUSIVE);
						for(int i=directoryBeans.size()-1;i>index;i--){
							directoryBeans.remove(i);
						}
						updateDirecoryView();
					}
				}
			}
		});
	
	}

	/**
	 * Returns null when no fragment carries currentTag, which onActivityResult checks for.
	 */
	private DirectoryItemFragment getCurrentFragment() {
		DirectoryItemFragment fragment = (DirectoryItemFragment) mFragmentManager
				.findFragmentByTag(currentTag);
		return fragment;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sup_search:
			if (onClickSearchListener != null) {
				onClickSearchListener.onClickSearchListener();
			}
			break;
		}
	}

	@Override
	public void firstNotLoadedDestroy() {

	}

	@Override
	public View leftMenuId() {
		return null;
	}

	@Override
	public void setSearchLisObject(
			DocBaseFragment.OnClickSearchListener onClickSearchListener) {
		// Only the first listener is kept; later calls are ignored.
		if (this.onClickSearchListener == null) {
			this.onClickSearchListener = onClickSearchListener;
		}
	}

	@Override
	public void updateMenu() {}

}
