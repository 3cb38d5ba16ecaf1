/*
 * Tracks the bounding box of a pointer path to decide whether the gesture was a tap: stratTrace
 * resets the box to one point, trace widens it, and isClick tests both sides against the tolerance
 * times the density.
 */
package com.elnovex.widget.ui;

import android.graphics.RectF;

public class Clicker {
	private static final float TOLERATE=5;
	private RectF mBound = new RectF();
	private float mTolerate=TOLERATE;
	private float mDensity=1f;
	public Clicker() {
	}
	
	public void stratTrace(float x,float y){
		mBound.left=x;
		mBound.right = x;
		mBound.top=y;
		mBound.bottom = y;
	}
	
	public void trace(float x,float y){
		mBound.left=Math.min(x, mBound.left);
		mBound.right = Math.max(x, mBound.right);
		mBound.top=Math.min(y, mBound.top);
		mBound.bottom=Math.max(y, mBound.bottom);
	}
	
	/**
	 * Example: tolerance 5 and density 2 allow 10, so a box of 8 by 3 counts as a click.
	 */
	public boolean isClick(){
		
		return mBound.width() <= mTolerate*mDensity && mBound.height() <= mTolerate*mDensity;
	}
	
	public void setTolearte(float tolearate){
		mTolerate=tolearate;
	}
	
	/**
	 * Centre of the traced box.
	 */
	public float getX(){
		return mBound.left+mBound.width()/2;
	}
	
	public float getY(){
		return mBound.top+mBound.height()/2;
	}
	
	public void setDensity(float density){
		mDensity=density;
	}
}
