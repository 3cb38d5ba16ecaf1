/*
 * Stand-in for MuPDF's viewer activity com.artifex.mupdfdemo.MuPDFActivity (native renderer module,
 * not served by any registry); see PdfStandInActivity. "完成" answers 1111 to a caller that handed an
 * "uploadKey" (an opinion attachment) and RESULT_OK to the download screen.
 */
package com.artifex.mupdfdemo;

public class MuPDFActivity extends PdfStandInActivity {

	@Override
	int doneResultCode() {
		return getIntent().hasExtra("uploadKey") ? 1111 : RESULT_OK;
	}
}
