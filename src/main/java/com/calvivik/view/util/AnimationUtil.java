/*
 * Holds one global pair of in and out animation values that callers set together and reset to
 * zero.
 */
package com.calvivik.view.util;

public class AnimationUtil {

	
	public static int ANIM_IN = 0;
	public static int ANIM_OUT = 0;
	
	public static void setLayout(int in,int out){
		ANIM_IN = in;
		ANIM_OUT = out;
	}
	
	
	public static void clear(){
		ANIM_IN = 0;
		ANIM_OUT = 0;
	}

}
