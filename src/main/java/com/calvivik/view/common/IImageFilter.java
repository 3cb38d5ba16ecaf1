package com.calvivik.view.common;

/**
 * A picture effect: works on the pixels of image and returns it.
 */
public interface IImageFilter {

	Image process(Image image);
}
