package com.calvivik.view.slidemenu.app;

import android.view.View;
import android.view.ViewGroup;

import com.calvivik.view.slidemenu.SlidingMenu;

/**
 * Common operations of an activity that hosts a SlidingMenu.
 */
public interface SlidingActivityBase {

	/**
	 * Set the Behind View's content to an explicit view.
	 *
	 * @param view
	 *            The desired content to display.
	 * @param layoutParams
	 *            Layout parameters for the view.
	 */
	public abstract void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

	/**
	 * Set the Behind View's content to an explicit view.
	 *
	 * @param view
	 *            The desired content to display.
	 */
	public abstract void setBehindContentView(View view);

	/**
	 * Set the Behind View Content from a layout resource. The resource
	 * will be inflated, adding all top-level views to the Behind View.
	 *
	 */
	public abstract void setBehindContentView(int layoutResID);

	/**
	 * @return The SlidingMenu associated with this SlidingActivity
	 */
	public abstract SlidingMenu getSlidingMenu();

	/**
	 * Slides the sliding menu in or out.
	 */
	public abstract void toggle();

	/**
	 * Slides the sliding menu open.
	 * 
	 */
	public abstract void showMenu();

	/**
	 * Opens the SlidingMenu and
	 * shows the secondary (right) menu.
	 */
	public abstract void showSecondaryMenu();

	/**
	 * Slides the "above" sliding menu closed.
	 * 
	 */
	public abstract void showContent();

	/**
	 * Allows the user to set the SlidingActionBarEnabled attribute of the
	 * SlidingMenu.
	 * 
	 */
	public abstract void setSlidingActionBarEnabled(boolean slidingActionBarEnabled);
}
