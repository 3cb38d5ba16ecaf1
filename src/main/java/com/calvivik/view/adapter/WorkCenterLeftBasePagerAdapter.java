package com.calvivik.view.adapter;

import android.support.v4.view.PagerAdapter;

/**
 * Base of the left menu pager of the work center; pages are kept once built.
 */
public abstract class WorkCenterLeftBasePagerAdapter extends PagerAdapter {

}
