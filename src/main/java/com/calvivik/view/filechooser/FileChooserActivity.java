/*
 * Lays out a path label above a list and browses folders starting from external storage. show(dir)
 * fills files and the adapter in the same sorted order, so a clicked position indexes straight
 * into files. The fields current and root steer the back key: it moves up one level until it
 * reaches root, then cancels.
 */
package com.calvivik.view.filechooser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lets the user pick a file from the device storage: folders first, then files, by name. Opening
 * a folder shows its content, back goes up a level; picking a file ends the activity with
 * RESULT_OK and the file's file: address as the result data.
 */
public class FileChooserActivity extends Activity {

	private TextView pathView;
	private ArrayAdapter<String> adapter;
	/**
	 * Kept in step with the adapter by show: adapter row i names files.get(i).
	 */
	private final List<File> files = new ArrayList<File>();
	private File root;
	private File current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		pathView = new TextView(this);
		// 8 dp converted to pixels.
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		pathView.setPadding(pad, pad, pad, pad);
		ListView listView = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = files.get(position);
				if (file.isDirectory()) {
					show(file);
				} else {
					setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
					finish();
				}
			}
		});
		layout.addView(pathView);
		// Height 0 with weight 1 makes the list fill the space left below the label.
		layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
		// Back navigation stops here. Pressing back at root cancels instead of going higher.
		root = Environment.getExternalStorageDirectory();
		show(root);
	}

	private void show(File dir) {
		current = dir;
		pathView.setText(dir.getAbsolutePath());
		files.clear();
		// listFiles returns null for an unreadable folder or a non-directory, which leaves the
		// list empty.
		File[] list = dir.listFiles();
		if (list != null) {
			files.addAll(Arrays.asList(list));
		}
		// Folders come first, then names in case-insensitive order; for example, "b" (folder),
		// "c.txt" and "A.txt" sort as b/, A.txt, c.txt.
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		adapter.clear();
		for (File file : files) {
			adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
		}
		// The empty-folder notice goes on a new line under the path.
		if (files.isEmpty()) {
			pathView.setText(dir.getAbsolutePath() + "\n" + getString(R.string.widgets_empty_folder));
		}
	}

	@Override
	public void onBackPressed() {
		// Moves up unless current is root or has no parent. Otherwise it returns RESULT_CANCELED
		// and lets the activity close.
		File parent = current == null ? null : current.getParentFile();
		if (parent != null && !current.equals(root)) {
			show(parent);
		} else {
			setResult(RESULT_CANCELED);
			super.onBackPressed();
		}
	}
}
