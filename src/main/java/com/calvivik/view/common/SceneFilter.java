/*
 * Projects each pixel onto the angle's direction, maps that to 0..1 across the picture, takes the
 * ramp colour there and mixes it per channel with blend.
 */
package com.calvivik.view.common;

/**
 * Lays a colour ramp across the picture at an angle (degrees) and blends it in half strength,
 * multiplied with the picture.
 */
public class SceneFilter implements IImageFilter {

	private final double angle;
	private final Gradient gradient;

	public SceneFilter(float angle, Gradient gradient) {
		this.angle = Math.toRadians(angle);
		this.gradient = gradient;
	}

	@Override
	public Image process(Image image) {
		int w = image.width, h = image.height;
		double dx = Math.cos(angle), dy = Math.sin(angle);
		// Corner projections: at 0 degrees and width 100, min is 0 and max 100, so t is x/100.
		double min = Math.min(0, w * dx) + Math.min(0, h * dy);
		double max = Math.max(0, w * dx) + Math.max(0, h * dy);
		double span = max - min == 0 ? 1 : max - min;
		int[] px = image.colorArray;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = px[y * w + x];
				int s = gradient.getColor((float) ((x * dx + y * dy - min) / span));
				px[y * w + x] = Image.rgb(c >>> 24, blend((c >> 16) & 0xff, (s >> 16) & 0xff),
						blend((c >> 8) & 0xff, (s >> 8) & 0xff), blend(c & 0xff, s & 0xff));
			}
		}
		return image;
	}

	private static int blend(int a, int b) {
		// Half the channel plus half its product with the ramp: a=200 gives 200 at b=255 and 100
		// at b=0.
		return (a + a * b / 255) / 2;
	}
}
