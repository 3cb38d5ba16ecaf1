package com.calvivik.view.common;

/**
 * Soft glow: the picture blurred (box blur of the given radius) is screened over it, then
 * brightness and contrast are raised by the given fractions.
 */
public class SoftGlowFilter implements IImageFilter {

	private final int radius;
	private final float brightness;
	private final float contrast;

	public SoftGlowFilter(int radius, float brightness, float contrast) {
		this.radius = Math.max(1, radius);
		this.brightness = brightness;
		this.contrast = contrast;
	}

	@Override
	public Image process(Image image) {
		int w = image.width, h = image.height;
		int[] px = image.colorArray;
		int[] blur = blur(blur(px, w, h, true), w, h, false);
		for (int i = 0; i < px.length; i++) {
			int c = px[i], d = blur[i];
			px[i] = Image.rgb(c >>> 24, adjust(screen((c >> 16) & 0xff, (d >> 16) & 0xff)),
					adjust(screen((c >> 8) & 0xff, (d >> 8) & 0xff)), adjust(screen(c & 0xff, d & 0xff)));
		}
		return image;
	}

	private static int screen(int a, int b) {
		return 255 - (255 - a) * (255 - b) / 255;
	}

	private int adjust(int v) {
		float f = (v + brightness * 255f - 128f) * (1f + contrast) + 128f;
		return Image.clamp(Math.round(f));
	}

	/** One pass of a box blur along rows (horizontal) or columns. */
	private int[] blur(int[] src, int w, int h, boolean horizontal) {
		int[] out = new int[src.length];
		int lines = horizontal ? h : w, len = horizontal ? w : h;
		for (int l = 0; l < lines; l++) {
			for (int i = 0; i < len; i++) {
				int r = 0, g = 0, b = 0, n = 0;
				for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
					int c = src[horizontal ? l * w + k : k * w + l];
					r += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
					n++;
				}
				out[horizontal ? l * w + i : i * w + l] = Image.rgb(0xff, r / n, g / n, b / n);
			}
		}
		return out;
	}
}
