package com.calvivik.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import com.calvivik.pad.R;

/**
 * The fan-out buttons of the workflow opinion pop-up: every child of the wrapper but the last
 * (the show/hide button) slides out from the show/hide button's corner and back, one after the
 * other. The signature button takes part only when the form has signatures.
 */
public class MyAnimations {
	private static int xOffset = 15;
	private static int yOffset = -13;

	/** Scales the start offsets to the density of context's screen. */
	public static void initOffset(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		xOffset = (int) (10.667 * density);
		yOffset = -(int) (8.667 * density);
	}

	public static Animation getRotateAnimation(float fromDegrees, float toDegrees, int durationMillis) {
		RotateAnimation rotate = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(durationMillis);
		rotate.setFillAfter(true);
		return rotate;
	}

	public static void startAnimationsIn(ViewGroup viewgroup, int durationMillis, boolean hasFormSignature) {
		int count = viewgroup.getChildCount() - 1;
		for (int i = 0; i < count; i++) {
			final View button = viewgroup.getChildAt(i);
			if (!takesPart(button, hasFormSignature)) {
				continue;
			}
			button.setVisibility(View.VISIBLE);
			button.setClickable(true);
			button.setFocusable(true);
			Animation animation = translate(button, true);
			animation.setDuration(durationMillis);
			animation.setStartOffset((i * 100) / count);
			button.startAnimation(animation);
		}
	}

	public static void startAnimationsOut(ViewGroup viewgroup, int durationMillis, boolean hasFormSignature) {
		int count = viewgroup.getChildCount() - 1;
		for (int i = 0; i < count; i++) {
			final View button = viewgroup.getChildAt(i);
			if (!takesPart(button, hasFormSignature)) {
				continue;
			}
			Animation animation = translate(button, false);
			animation.setDuration(durationMillis);
			animation.setStartOffset(((count - i) * 100) / count);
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
				}
			});
			button.startAnimation(animation);
		}
	}

	private static boolean takesPart(View button, boolean hasFormSignature) {
		return hasFormSignature || button.getId() != R.id.sign_work_do;
	}

	/** From the show/hide corner to the button's place (in), or back (out). */
	private static Animation translate(View button, boolean in) {
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
		float cornerX = -mlp.leftMargin + xOffset;
		float cornerY = mlp.bottomMargin + yOffset;
		Animation animation = in ? new TranslateAnimation(cornerX, 0F, cornerY, 0F)
				: new TranslateAnimation(0F, cornerX, 0F, cornerY);
		animation.setFillAfter(in);
		return animation;
	}
}
