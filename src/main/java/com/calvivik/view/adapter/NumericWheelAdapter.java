/*
 * Supplies a wheel with one centred TextView per whole number from minValue to maxValue.
 */
package com.calvivik.view.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvivik.pad.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel items for the whole numbers from minValue to maxValue.
 */
public class NumericWheelAdapter implements WheelViewAdapter {

	private Context context;
	private int minValue;
	private int maxValue;
	private List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		// Inclusive range: 1 to 12 gives 12 items; maxValue one below minValue gives none.
		return maxValue - minValue + 1;
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parentContainer) {
		// An index outside the range gets null instead of a row.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		TextView view = getTextView(cachedView);
		// Index 0 shows minValue: with minValue 1900, index 5 shows 1905.
		view.setText(String.valueOf(minValue + index));
		return view;
	}

	@Override
	public View getEmptyItem(View cachedView, ViewGroup parentContainer) {
		TextView view = getTextView(cachedView);
		view.setText("");
		return view;
	}

	private TextView getTextView(View cachedView) {
		// A cached TextView is reused; any other view, or null, is replaced by a new styled one.
		if (cachedView instanceof TextView) {
			return (TextView) cachedView;
		}
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		// The single-argument setTextSize takes scaled pixels.
		view.setTextSize(20);
		view.setTextColor(0xFF101010);
		view.setPadding(0, 6, 0, 6);
		return view;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Observers are held in a plain list: adding one twice stores it twice, and unregister
		// removes one occurrence.
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

}
