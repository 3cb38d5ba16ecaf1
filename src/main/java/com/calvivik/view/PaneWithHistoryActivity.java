/*
 * Full-screen handwriting pad. A HandWritingHistoryView draws, and two grids set its pen size and
 * colour from fixed tables. The chosen indexes are static, so the next launch starts with the last
 * pen, and initView clamps them to the table range. The pen button toggles the options panel, and
 * touching the pad hides it. Clear empties the pad, undo calls revocation, save finishes and keeps
 * the drawing, and close empties the pad and then finishes. The pad view is held in a static
 * field, so it stays referenced after the activity ends.
 */
package com.calvivik.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.adapter.GridViewAdapterColor;
import com.calvivik.view.adapter.GridViewAdapterSize;
import com.calvivik.pad.widget.HandWritingHistoryView;

public class PaneWithHistoryActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Static, so the pad stays reachable from outside this instance, even after finish.
	 */
	public static HandWritingHistoryView mHandWriteEditor;
	private Button changePenBtn;
	private LinearLayout optionsLinearLayout;
	private Button saveBtn;
	public static int Pan_SC_CODE = 3;
	private ImageButton editorCloseBtn;
	private GridView optionGridView;
	private GridViewAdapterSize adapterSize;
	/**
	 * Pen widths picked by currSizeIndex; the five entries allow indexes 0 to 4.
	 */
	private final int[] sizes = new int[] {2,5,8,11,14};
	/**
	 * Static, so the last chosen size and colour carry over to the next instance.
	 */
	public static int currSizeIndex = 0;
	public static int currColorIndex = 0;
	private final int[] colors = new int[] {Color.BLACK,Color.RED,Color.BLUE,Color.YELLOW,Color.GREEN,Color.GRAY};
	private GridView colorGridView;
	private GridViewAdapterColor adapterColor;
	private Button clearBtn;
	private Button revocationBtn;
	private TextView textSize;
	private TextView textColor;
	private boolean isclear = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pane_history);
		initView();
	}

	private void initView() {
		mHandWriteEditor = (HandWritingHistoryView) findViewById(R.id.detail_inkEditior);
		mHandWriteEditor.setPaintColor(colors[currColorIndex]);
		mHandWriteEditor.setPaintSize(sizes[currSizeIndex]);
		mHandWriteEditor.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides the options while drawing. Returning false lets the pad still receive the
				// touch and draw.
				optionsLinearLayout.setVisibility(View.GONE);
				return false;
			}
		});
		changePenBtn = (Button) findViewById(R.id.detail_change_pen_btn);
		changePenBtn.setOnClickListener(this);
		optionsLinearLayout = (LinearLayout) findViewById(R.id.optionsLinearLayout);
		optionsLinearLayout.setVisibility(View.INVISIBLE);
		saveBtn = (Button) findViewById(R.id.detail_save_btn);
		saveBtn.setOnClickListener(this);
		editorCloseBtn = (ImageButton) findViewById(R.id.detail_close_btn);
		editorCloseBtn.setOnClickListener(this);
		clearBtn = (Button) findViewById(R.id.detail_clear_notes_btn);
		clearBtn.setOnClickListener(this);
		revocationBtn = (Button) findViewById(R.id.detail_revocation_note_btn);
		revocationBtn.setOnClickListener(this);
		optionGridView = (GridView) findViewById(R.id.optionGridView);
		adapterSize = new GridViewAdapterSize(this,sizes);
		// Out-of-range saved indexes fall back to the first entry; for example, index 5 on the
		// five sizes becomes 0.
		if (currSizeIndex >= sizes.length || currSizeIndex < 0) {
			currSizeIndex = 0;
		}
		adapterSize.setCurrentIndex(currSizeIndex);
		mHandWriteEditor.setPaintSize(sizes[currSizeIndex]);
		// One column per entry keeps every option in a single row.
		optionGridView.setNumColumns(adapterSize.getCount());
		optionGridView.setAdapter(adapterSize);
		optionGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Grid positions map directly onto the table, so position 2 selects width 8. The
				// index is kept for the next launch.
				currSizeIndex = position;
				mHandWriteEditor.setPaintSize(sizes[position]);
				adapterSize.setCurrentIndex(position);
				adapterSize.notifyDataSetChanged();

			}
		});
		colorGridView = (GridView) findViewById(R.id.colorGridView);
		adapterColor = new GridViewAdapterColor(this,colors);
		if (currColorIndex >= colors.length || currColorIndex < 0) {
			currColorIndex = 0;
		}
		adapterColor.setCurrentIndex(currColorIndex);
		mHandWriteEditor.setPaintColor(colors[currColorIndex]);
		colorGridView.setNumColumns(adapterColor.getCount());
		colorGridView.setAdapter(adapterColor);
		colorGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				currColorIndex = position;
				mHandWriteEditor.setPaintColor(colors[position]);
				adapterColor.setCurrentIndex(position);
				adapterColor.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_change_pen_btn:
			// The panel counts as hidden when it is INVISIBLE or GONE, so a panel hidden by
			// touching the pad reopens on the next press.
			if (optionsLinearLayout.getVisibility() == View.VISIBLE) {
				optionsLinearLayout.setVisibility(View.INVISIBLE);
			} else {
				optionsLinearLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.detail_clear_notes_btn:
			isclear = true;
			mHandWriteEditor.emptyWall();
			break;
		case R.id.detail_save_btn:
			// Save finishes without clearing, so the drawing stays in the static pad view.
			finish();
			break;
		case R.id.detail_revocation_note_btn:
			mHandWriteEditor.revocation();
			break;
		case R.id.detail_close_btn:
			// Close empties the pad before finishing, so no drawing is left behind.
			mHandWriteEditor.emptyWall();
			finish();
			break;
		}
	}
}
