/*
 * Popup window that shows operator names of a NodeChart node in up to three grids. The constructor
 * stores the node before initView runs, so which sections appear and what they hold is decided
 * once, at construction. setNode later only replaces the field and does not rebuild the grids.
 * Every dismissal also hides a view on the host activity when that host is a
 * WorkCenterPadActivity.
 */
package com.calvivik.view.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.bean.NodeChart;

public class OperationPopWindow extends PopupWindow {
	private View mMenuView;
	private Activity activity;
	private GridView firstOperater, secondOperater, thirdOperater;
	private Button close;
	private String operatorType;
	private NodeChart node;
	private View content_layout;
	private View layout1;
	private View layout2;
	private View layout3;
	private View line1;
	private View line2;

	public OperationPopWindow(Activity activity, View view, NodeChart node, int width,
			int height) {
		// Created non-focusable and made focusable at the end of the constructor, after the
		// background is set.
		super(view, width, height, false);
		this.activity = activity;
		this.node = node;
		this.mMenuView = view;
		this.setContentView(mMenuView);
		this.setAnimationStyle(R.style.AnimBottom_pop);
		initView(view);
		// An empty background is required on older Android versions for outside-touch and back-key
		// dismissal.
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setFocusable(true);
		this.setOutsideTouchable(true);
	}

	private void initView(View view) {
		content_layout = view.findViewById(R.id.content_layout);
		layout1 = view.findViewById(R.id.first_operater);
		layout2 = view.findViewById(R.id.second_operater);
		layout3 = view.findViewById(R.id.third_operater);
		close = (Button) view.findViewById(R.id.pop_top_close);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// With a null node no section is made visible and no adapter is set, so the layouts keep
		// their visibility from the XML.
		if (node != null) {
			operatorType = node.getOperatortType();
			// "0" shows only the third grid (operator names). "1" shows all three grids and both
			// dividers, fed from the not-operator, view-operator and operator names. Any other
			// value, including null, shows only the first grid (not-operator names).
			if ("0".equals(operatorType)) {
				layout3.setVisibility(View.VISIBLE);
				thirdOperater = (GridView) view.findViewById(R.id.operater_third);
				GridAdapter operatorAdapter = new GridAdapter(activity,
						getNames(node.getOperatorNames()));
				thirdOperater.setAdapter(operatorAdapter);
			} else if ("1".equals(operatorType)) {
				line1 = view.findViewById(R.id.line_1);
				line1.setVisibility(View.VISIBLE);
				line2 = view.findViewById(R.id.line_2);
				line2.setVisibility(View.VISIBLE);
				layout1.setVisibility(View.VISIBLE);
				layout2.setVisibility(View.VISIBLE);
				layout3.setVisibility(View.VISIBLE);
				firstOperater = (GridView) view.findViewById(R.id.operater_first);
				GridAdapter notOperatorAdapter = new GridAdapter(activity,
						getNames(node.getNotOperatorNames()));
				firstOperater.setAdapter(notOperatorAdapter);
				secondOperater = (GridView) view.findViewById(R.id.operater_second);
				GridAdapter viewOperatorAdapter = new GridAdapter(activity,
						getNames(node.getViewOperatorNames()));
				secondOperater.setAdapter(viewOperatorAdapter);
				thirdOperater = (GridView) view.findViewById(R.id.operater_third);
				GridAdapter operatorAdapter = new GridAdapter(activity,
						getNames(node.getOperatorNames()));
				thirdOperater.setAdapter(operatorAdapter);
			} else {
				layout1.setVisibility(View.VISIBLE);
				firstOperater = (GridView) view.findViewById(R.id.operater_first);
				GridAdapter notOperatorAdapter = new GridAdapter(activity,
						getNames(node.getNotOperatorNames()));
				firstOperater.setAdapter(notOperatorAdapter);
			}
		}
	}

	/**
	 * Inflates a new TextView for every cell without reusing the recycled view; item ids are the
	 * positions.
	 */
	class GridAdapter extends BaseAdapter {
		private String[] datas;
		private Activity activity;

		private GridAdapter(Activity activity, String[] data) {
			this.activity = activity;
			this.datas = data;
		}

		@Override
		public int getCount() {
			// datas is never null here because getNames always returns an array.
			return datas.length;
		}

		@Override
		public Object getItem(int arg0) {
			return datas[arg0];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View arg1, ViewGroup arg2) {
			TextView textView = (TextView) View
					.inflate(activity, R.layout.operater_text_view, null);
			textView.setText(datas[position]);
			return textView;
		}

	}

	/**
	 * Splits on single spaces, so "a b" gives ["a","b"] and "a  b" gives ["a","","b"]. A null or
	 * empty string yields one empty entry, so the grid shows one blank cell instead of none.
	 */
	private String[] getNames(String names) {
		if (names != null && !"".equals(names)) {
			return names.split(" ");
		}
		return new String[] { "" };
	}

	public void setNode(NodeChart node) {
		this.node = node;
	}


	/**
	 * Overridden so that every dismissal path (close button, outside touch, back key) also hides
	 * the activity's getMontmorilloniteView before the popup closes.
	 */
	@Override
	public void dismiss() {
		if (activity instanceof WorkCenterPadActivity) {
			((WorkCenterPadActivity) activity).getMontmorilloniteView().setVisibility(View.GONE);
		}
		super.dismiss();
	}
}
