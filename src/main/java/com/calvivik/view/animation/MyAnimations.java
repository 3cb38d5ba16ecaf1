package com.calvivik.view.animation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;

/**
 * Animations of the contacts pop-up menu: its buttons fly out of the bottom centre of their
 * wrapper and back; a tapped button grows and fades, the others shrink and fade.
 */
public class MyAnimations {

	/** Distance below the wrapper's bottom edge that the buttons start from, in pixels. */
	private static int yOffset = 20;

	/** Scales the start offset to the density of context's screen. */
	public static void initOffset(Context context) {
		yOffset = (int) (13.333 * context.getResources().getDisplayMetrics().density);
	}

	private static Animation fly(ViewGroup wrapper, View button, boolean in) {
		float fromX = wrapper.getWidth() / 2f - (button.getLeft() + button.getWidth() / 2f);
		float fromY = wrapper.getHeight() + yOffset - (button.getTop() + button.getHeight() / 2f);
		return in ? new TranslateAnimation(fromX, 0f, fromY, 0f) : new TranslateAnimation(0f, fromX, 0f, fromY);
	}

	public static void startAnimationsIn(ViewGroup viewgroup, int durationMillis) {
		int count = viewgroup.getChildCount();
		for (int i = 0; i < count; i++) {
			View button = viewgroup.getChildAt(i);
			button.setVisibility(View.VISIBLE);
			button.setClickable(true);
			button.setFocusable(true);
			Animation animation = fly(viewgroup, button, true);
			animation.setDuration(durationMillis);
			animation.setStartOffset((i * 100) / Math.max(count, 1));
			button.startAnimation(animation);
		}
	}

	/** Flies the buttons back in; when the last one is home, the pop-up is dismissed. */
	public static void startAnimationsOut(ViewGroup viewgroup, int durationMillis, final PopupWindow popupWindow) {
		final int count = viewgroup.getChildCount();
		if (count == 0) {
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
			return;
		}
		for (int i = 0; i < count; i++) {
			final View button = viewgroup.getChildAt(i);
			final boolean last = i == 0;
			Animation animation = fly(viewgroup, button, false);
			animation.setDuration(durationMillis);
			animation.setStartOffset(((count - 1 - i) * 100) / count);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation a) {
				}

				@Override
				public void onAnimationRepeat(Animation a) {
				}

				@Override
				public void onAnimationEnd(Animation a) {
					button.clearAnimation();
					button.setVisibility(View.INVISIBLE);
					button.setClickable(false);
					button.setFocusable(false);
					if (last && popupWindow != null) {
						popupWindow.dismiss();
					}
				}
			});
			button.startAnimation(animation);
		}
	}

	private static Animation scaleAndFade(float to, int durationMillis) {
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new ScaleAnimation(1f, to, 1f, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		set.addAnimation(new AlphaAnimation(1f, 0f));
		set.setDuration(durationMillis);
		return set;
	}

	/** The tapped button: grows to three times its size while it fades out. */
	public static Animation getMaxAnimation(int durationMillis) {
		return scaleAndFade(3f, durationMillis);
	}

	/** The other buttons: shrink away while they fade out. */
	public static Animation getMiniAnimation(int durationMillis) {
		return scaleAndFade(0f, durationMillis);
	}
}
