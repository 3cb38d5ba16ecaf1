package com.calvivik.view.common;

/**
 * A colour ramp: colours evenly spread from 0 to 1, with linear steps between them.
 */
public class Gradient {

	private final int[] colors;

	public Gradient(int... colors) {
		this.colors = colors;
	}

	/** A warm evening ramp: deep blue, violet, orange. */
	public static Gradient Scene() {
		return new Gradient(0xff1e2a78, 0xff8e3a8c, 0xfff59a3a);
	}

	/** A cool morning ramp: teal, light blue, pale yellow. */
	public static Gradient Scene2() {
		return new Gradient(0xff137a7f, 0xff6fb7e9, 0xfff7eeb0);
	}

	/** The ramp's colour at t (0..1). */
	public int getColor(float t) {
		float pos = Math.max(0f, Math.min(1f, t)) * (colors.length - 1);
		int i = Math.min((int) pos, colors.length - 2);
		float f = pos - i;
		int a = colors[i], b = colors[i + 1];
		int r = Math.round(((a >> 16) & 0xff) * (1 - f) + ((b >> 16) & 0xff) * f);
		int g = Math.round(((a >> 8) & 0xff) * (1 - f) + ((b >> 8) & 0xff) * f);
		int bl = Math.round((a & 0xff) * (1 - f) + (b & 0xff) * f);
		return Image.rgb(0xff, r, g, bl);
	}
}
