package com.calvivik.view;

/**
 * The annotation screen the picture and signature pops open: it is AnnotationActivity itself,
 * with the same "path" extra, the same static PATH and getFileName(), and the same result.
 */
public class AnnotationWithZoneActivity extends AnnotationActivity {
}
