package com.calvivik.view.common;

/**
 * Tones the picture in one colour: each pixel moves from its own colour towards its brightness
 * in that colour, by tone/255.
 */
public class ColorToneFilter implements IImageFilter {

	private final int red;
	private final int green;
	private final int blue;
	private final int tone;

	public ColorToneFilter(int color, int tone) {
		this.red = (color >> 16) & 0xff;
		this.green = (color >> 8) & 0xff;
		this.blue = color & 0xff;
		this.tone = Math.max(0, Math.min(255, tone));
	}

	@Override
	public Image process(Image image) {
		int[] px = image.colorArray;
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
			int gray = (r * 299 + g * 587 + b * 114) / 1000;
			int tr = gray * red / 255, tg = gray * green / 255, tb = gray * blue / 255;
			px[i] = Image.rgb(c >>> 24, (r * (255 - tone) + tr * tone) / 255, (g * (255 - tone) + tg * tone) / 255,
					(b * (255 - tone) + tb * tone) / 255);
		}
		return image;
	}
}
