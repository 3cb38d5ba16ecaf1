/*
 * Adds to BaseFragment an optional search-click callback passed through the constructor, and a
 * keyboard-hiding helper that uses the input method service fetched once the activity exists.
 */
package com.calvivik.view.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.inputmethod.InputMethodManager;

public abstract class DocBaseFragment extends BaseFragment {
	public  OnClickSearchListener onClickSearchListener;
	
	public DocBaseFragment(){
		
	}
	
	public DocBaseFragment(OnClickSearchListener onClickSearchListener){
		this.onClickSearchListener = onClickSearchListener;
	}
	
	public interface OnClickSearchListener{
		public void onClickSearchListener();
	}
	private InputMethodManager imm;
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	//隐藏虚拟键盘
	public void hideSoftInput() {
		// imm is assigned in onActivityCreated, so call this only after that. It acts only when a
		// view holds focus, using that view's window token.
		if (imm.isActive() && getActivity().getCurrentFocus() != null) {
		    // hide virtual keyboard
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
