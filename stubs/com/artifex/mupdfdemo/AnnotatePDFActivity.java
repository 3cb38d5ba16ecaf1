/*
 * Stand-in for the annotating MuPDF activity com.artifex.mupdfdemo.AnnotatePDFActivity (native
 * renderer module, not served by any registry); see PdfStandInActivity. "完成" answers 1111, the code
 * the workflow screens wait for.
 */
package com.artifex.mupdfdemo;

public class AnnotatePDFActivity extends PdfStandInActivity {

	@Override
	int doneResultCode() {
		return 1111;
	}
}
