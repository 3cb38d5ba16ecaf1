package com.calvivik.view;

/**
 * The annotation screen the picture and signature pops open: it is AnnotationActivity itself,
 * with the same "path" extra, the same static PATH and getFileName(). Its callers (the workflow
 * form, the main screen, the broadcast and chat screens) read a saved picture as RESULT_OK, where
 * AnnotationActivity answers its older callers with ANNOTATION_SUCESS_CODE.
 */
public class AnnotationWithZoneActivity extends AnnotationActivity {

	private boolean saved;

	@Override
	public boolean save() {
		saved = super.save();
		return saved;
	}

	@Override
	public void finish() {
		if (saved) {
			setResult(RESULT_OK);
		}
		super.finish();
	}
}
