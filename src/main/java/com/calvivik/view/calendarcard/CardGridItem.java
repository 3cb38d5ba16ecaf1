package com.calvivik.view.calendarcard;

import java.util.Calendar;

/**
 * The day held by one calendar cell: its day of month, full date and index in the grid.
 */
public class CardGridItem {

	private Integer dayOfMonth;
	private Calendar date;
	private boolean enabled;
	private int index_in_cell;

	public CardGridItem(Integer dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public Integer getDayOfMonth() {
		return dayOfMonth;
	}

	public Calendar getDate() {
		return date;
	}

	public CardGridItem setDate(Calendar date) {
		this.date = date;
		return this;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public CardGridItem setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public int getIndex_in_cell() {
		return index_in_cell;
	}

	public void setIndex_in_cell(int index_in_cell) {
		this.index_in_cell = index_in_cell;
	}

}
