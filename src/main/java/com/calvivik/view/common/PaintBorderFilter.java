package com.calvivik.view.common;

/**
 * Paints a soft frame in the given colour: full strength at the edge, fading out over a
 * twentieth of the shorter side.
 */
public class PaintBorderFilter implements IImageFilter {

	private final int color;

	public PaintBorderFilter(int color) {
		this.color = color;
	}

	@Override
	public Image process(Image image) {
		int w = image.width, h = image.height;
		int border = Math.max(1, Math.min(w, h) / 20);
		int cr = (color >> 16) & 0xff, cg = (color >> 8) & 0xff, cb = color & 0xff;
		int[] px = image.colorArray;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int d = Math.min(Math.min(x, w - 1 - x), Math.min(y, h - 1 - y));
				if (d >= border) {
					continue;
				}
				float f = 1f - (float) d / border;
				int c = px[y * w + x];
				px[y * w + x] = Image.rgb(c >>> 24, Math.round(((c >> 16) & 0xff) * (1 - f) + cr * f),
						Math.round(((c >> 8) & 0xff) * (1 - f) + cg * f), Math.round((c & 0xff) * (1 - f) + cb * f));
			}
		}
		return image;
	}
}
