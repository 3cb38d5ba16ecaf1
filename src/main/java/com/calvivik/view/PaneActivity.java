/*
 * Shows a handwriting pad with a pen-options panel for stroke size and color. The editor view and
 * the chosen size and color indexes are static, so the last choices carry over to the next launch
 * and the pad is reachable from other classes. initView looks up the editor, applies the stored
 * size and color, and wires the buttons and the two option grids; picking a grid cell updates the
 * index, the pen and the adapter's current cell together. Closing empties the pad before
 * finishing, while saving finishes without emptying it.
 */
package com.calvivik.view;

import android.app.Activity;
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
import com.calvivik.pad.widget.HandWritingView;

public class PaneActivity extends Activity implements View.OnClickListener{

	public static HandWritingView mHandWriteEditor;

	public static int Pan_SC_CODE=3;
	
	private ImageButton editorCloseBtn;
	private Button changePenBtn;
	private Button saveBtn;		
	private Button clearBtn;
	private Button revocationBtn;
	private GridView optionGridView;
	private GridView colorGridView;
	private TextView textSize;
	private TextView textColor;
	private GridViewAdapterSize adapterSize;
	private GridViewAdapterColor adapterColor;
	private LinearLayout optionsLinearLayout;

	/**
	 * Indexes into sizes and colors; being static, they survive this activity and are checked
	 * against the array bounds in initView.
	 */
	public static int currColorIndex=0;
	public static int currSizeIndex=0;
	
	private boolean isclear=false;

	/**
	 * Pen widths offered in the size grid; currSizeIndex 2 selects a width of 8.
	 */
	private final int[] sizes = new int[]{2,5,8,11,14};
	
	private final int[] colors = new int[]{0xFF000000, 0xFFFF0000, 0xFF0000FF, 
			0xFFFFFF00, 0xFF00FF00,0xFF888888};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pane);			
		initView();	
	}
		
	private void initView() {
	    mHandWriteEditor=(HandWritingView) findViewById(R.id.detail_inkEditior);
	    // Each open starts from an empty pad.
	    mHandWriteEditor.emptyWall();	
	    mHandWriteEditor.setPaintColor(colors[currColorIndex]);
	    mHandWriteEditor.setPaintSize(sizes[currSizeIndex]);
		mHandWriteEditor.setOnTouchListener(new View.OnTouchListener() {
			@Override
		    public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the pad hides the options panel; returning false lets the editor
				// still handle the touch, so drawing goes on.
				optionsLinearLayout.setVisibility(View.GONE);
				return false;
			}
		});
		
		changePenBtn = (Button) findViewById(R.id.detail_change_pen_btn);
		changePenBtn.setOnClickListener(this);
		
		optionsLinearLayout = (LinearLayout) findViewById(R.id.optionsLinearLayout);
		// Hidden at start; INVISIBLE, unlike the GONE set on touch, keeps its space in the layout.
		optionsLinearLayout.setVisibility(View.INVISIBLE);
		
		saveBtn = (Button) findViewById(R.id.detail_save_btn);
		saveBtn.setOnClickListener(this);
 
		editorCloseBtn = (ImageButton)findViewById(R.id.detail_close_btn);
		editorCloseBtn.setOnClickListener(this);

		clearBtn = (Button)findViewById(R.id.detail_clear_notes_btn);
		clearBtn.setOnClickListener(this);
		
		revocationBtn = (Button)findViewById(R.id.detail_revocation_note_btn);
		revocationBtn.setOnClickListener(this);
		
		optionGridView = (GridView)findViewById(R.id.optionGridView);
		adapterSize=new GridViewAdapterSize(this, sizes);
		// A stored index outside the array, such as 7 with five sizes, falls back to 0.
		if(currSizeIndex >= sizes.length || currSizeIndex < 0){
			currSizeIndex=0;
		}
		adapterSize.setCurrentIndex(currSizeIndex);
		mHandWriteEditor.setPaintSize(sizes[currSizeIndex]);
		// One column per adapter item puts all choices in a single row.
		optionGridView.setNumColumns(adapterSize.getCount());
		optionGridView.setAdapter(adapterSize);
		optionGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Index, pen and adapter are updated together; notifyDataSetChanged makes the grid
				// redraw with the new current index.
				currSizeIndex = position;
				mHandWriteEditor.setPaintSize(sizes[position]);
				adapterSize.setCurrentIndex(position);
				adapterSize.notifyDataSetChanged();
			}
		});
		
		colorGridView = (GridView)findViewById(R.id.colorGridView);
		adapterColor = new GridViewAdapterColor(this, colors);
		if(currColorIndex >= colors.length || currColorIndex < 0){
			currColorIndex=0;
		}
		adapterColor.setCurrentIndex(currColorIndex);
		mHandWriteEditor.setPaintColor(colors[currColorIndex]);
		colorGridView.setNumColumns(adapterColor.getCount());
		colorGridView.setAdapter(adapterColor);
		// Mirrors the size grid: the tapped position becomes currColorIndex and is applied to the
		// pen and the color adapter.
		colorGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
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

		case R.id.detail_close_btn:
			// Close discards the strokes; save below leaves them on the static editor.
			mHandWriteEditor.emptyWall();
			PaneActivity.this.finish();
			break;
		case R.id.detail_change_pen_btn:
			// Any state other than VISIBLE counts as hidden, so after a pad touch set the panel to
			// GONE the first press shows it again.
			if(optionsLinearLayout.getVisibility()==View.VISIBLE){
				optionsLinearLayout.setVisibility(View.INVISIBLE);
			}else{
				optionsLinearLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.detail_save_btn:
			PaneActivity.this.finish();
			break;
		case R.id.detail_clear_notes_btn:
			isclear=true;
			mHandWriteEditor.emptyWall();
			break;
		case R.id.detail_revocation_note_btn:
			mHandWriteEditor.revocation();
			break;

		}		
	};
}
