/*
 * Shared body of the MuPDF stand-ins (MuPDFActivity, AnnotatePDFActivity; MuPDF's viewer is a
 * native renderer module that no registry serves). It opens, shows the document's name and page
 * count (from the platform's PdfRenderer where it can read the file), and returns: "完成" hands the
 * "pdfPath" and "uploadKey" extras back with the caller's result code, Back cancels.
 */
package com.artifex.mupdfdemo;

import java.io.File;

import android.app.Activity;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

abstract class PdfStandInActivity extends Activity {

	/** Result code that "完成" sets for this caller. */
	abstract int doneResultCode();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("pdfPath");
		if (path == null && getIntent().getData() != null) {
			path = getIntent().getData().getPath();
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText(describe(path));
		layout.addView(title);
		Button done = new Button(this);
		done.setText("完成");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("pdfPath", getIntent().getStringExtra("pdfPath"));
				data.putExtra("uploadKey", getIntent().getStringExtra("uploadKey"));
				setResult(doneResultCode(), data);
				finish();
			}
		});
		layout.addView(done);
		setContentView(layout);
	}

	private static String describe(String path) {
		if (path == null) {
			return "";
		}
		File file = new File(path);
		if (!file.exists()) {
			return file.getName();
		}
		try {
			ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			PdfRenderer renderer = new PdfRenderer(fd);
			int pages = renderer.getPageCount();
			renderer.close();
			return file.getName() + " (" + pages + ")";
		} catch (Exception e) {
			return file.getName();
		}
	}
}
