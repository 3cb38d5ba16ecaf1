/*
 * Shows one month as a grid of checkable cells, or only a loading layout when its page position is
 * below 3. notifyChanges fills 42 cells, starting on the Sunday-first column of the displayed
 * month's first day, and tags each cell with a CardGridItem. It also marks cells outside the
 * month, today, and days that have schedules. A click unchecks every cell, checks the clicked one,
 * and pushes its date into CalManager, which may start a schedule load. It records the row in
 * OrderView.currLine and sends a message to calHander: what 6 for a cell outside the month, after
 * blocking scroll touch, or what 7 with the row number otherwise. setDateDisplay should come
 * before notifyChanges, and setCalHander before any click.
 */
package com.calvivik.view.calendarcard;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.bean.CalInfo;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.widget.CalCheckedTextView;
import com.calvivik.view.widget.OrderView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarCard extends RelativeLayout {
	private LinearLayout cardGrid;
	/**
	 * Filled in row-major order, so index i sits in row i / 7.
	 */
	private ArrayList<CheckableLayout> cells = new ArrayList<CheckableLayout>();
	/**
	 * Parallel to cells: each cell's original text colors, captured at init, so a current-month
	 * cell gets its own colors back after being shown in the out-of-month color.
	 */
	private ArrayList<ColorStateList> cellTextColors = new ArrayList<ColorStateList>();
	private int itemLayout = R.layout.card_item_simple;
	private OnItemRender mOnItemRender;
	private OnItemRender mOnItemRenderDefault;
	private Calendar dateDisplay;

	private List<CalInfo> allShedules = new ArrayList<CalInfo>(1);
	/**
	 * Only the two-argument constructor sets this. The others leave it at 0, which gives the
	 * loading placeholder.
	 */
	private int position;
	private OnCellItemClick mOnCellItemClick;
	/**
	 * The cell for today when today is in the displayed month, otherwise the cell for the month's
	 * first day.
	 */
	private CheckableLayout firstDayCell;
	/**
	 * Every click listener sends to this handler, so it must be set before the user can tap a
	 * cell.
	 */
	private Handler calHander;
	private boolean hasToday;
	/**
	 * Row of today's cell, from 0 to 5. It is meaningful only while hasToday is true.
	 */
	private int todayLine;

	public CalendarCard(Context context) {
		super(context);
		init(context);
	}

	public CalendarCard(Context context, int position) {
		super(context);
		this.position = position;
		init(context);
	}

	public CalendarCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CalendarCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * While the shared flag forbids scroll touch, this card takes every touch event, so its cells
	 * receive none. Out-of-month clicks turn that flag off.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		ScrollViewTouchManager manager = ScrollViewTouchManager.getInstance();
		if (!manager.isCanScrollTouch()) {

			return true;
		} else {
			return super.onInterceptTouchEvent(ev);

		}
	}

	private void init(Context ctx) {
		// In the layout editor nothing is built.
		if (!this.isInEditMode()) {
			// Pages 0 to 2 get only the loading layout and no cells, so the cell-based methods
			// find an empty list or throw for these cards.
			if (position < 3) {
				View cal_loadind = View.inflate(ctx, R.layout.cal_loading, null);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				addView(cal_loadind, params);
			}

			else {
				LayoutInflater layoutInflater = LayoutInflater.from(ctx);
				View layout = layoutInflater.inflate(R.layout.card_view, null,
						false);
				if (dateDisplay == null) {
					dateDisplay = Calendar.getInstance();
				}

				cardGrid = (LinearLayout) layout.findViewById(R.id.cardGrid);
				for (int y = 0; y < cardGrid.getChildCount(); y++) {
					// Captured as final so each listener knows its own row.
					final int row_number = y;
					LinearLayout row = (LinearLayout) cardGrid.getChildAt(y);
					for (int x = 0; x < row.getChildCount(); x++) {
						CheckableLayout cell = (CheckableLayout) row
								.getChildAt(x);
						cell.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Message msg = new Message();

								// Clearing all cells first keeps a single cell checked.
								for (CheckableLayout c : cells) {

									c.setChecked(false);

								}

								// This also moves CalManager's month and week dates to the clicked
								// day.
								setCellChecked((CheckableLayout) v);
								if (getOnCellItemClick() != null) {
									getOnCellItemClick().onCellClick(v,
											(CardGridItem) v.getTag());
								}
								OrderView.currLine = row_number;

								// For a day from the previous or next month, touch scrolling is
								// blocked. The message carries isNextMonth as obj, the day of
								// month in arg1 and the zero-based month in arg2.
								if (!((CheckableLayout) v).isCurrMonth()) {
									ScrollViewTouchManager manager = ScrollViewTouchManager
									.getInstance();
							manager.setCanScrollTouch(false);

									msg.what = 6;
									msg.obj = ((CheckableLayout) v)
											.isNextMonth();
									if (v.getTag() != null
											|| v.getTag() instanceof CardGridItem) {
										msg.arg1 = ((CardGridItem) v.getTag())
												.getDate().get(Calendar.DAY_OF_MONTH);
										msg.arg2 = ((CardGridItem) v.getTag())
												.getDate().get(Calendar.MONTH);
									}
									calHander.sendMessage(msg);
								} else {
									// For a day inside the month, the handler gets only the row
									// number.
									msg.what = 7;
									msg.arg1 = row_number;

									calHander.sendMessage(msg);
								}
							}
						});
						// Cells stay disabled until updateCells fills them.
						cell.setEnabled(false);
						cells.add(cell);
						// Stores null when the first child is not a TextView, which keeps this
						// list aligned with cells.
						cellTextColors.add(cell.getChildAt(0) instanceof TextView
								? ((TextView) cell.getChildAt(0)).getTextColors() : null);
					}
				}

				addView(layout);
				mOnItemRenderDefault = new OnItemRender() {

					@Override
					public void onRender(CheckableLayout v, CardGridItem item) {
						((TextView) v.getChildAt(0)).setText(item
								.getDayOfMonth().toString());
					}
				};
			}
		}
	}

	/**
	 * If the first of the month has DAY_OF_WEEK 4 (Sunday is 1), the offset is 3. The grid then
	 * starts three days earlier, cell 3 holds the first, and the last cell is 41 days after the
	 * grid start.
	 */
	private void updateCells() {
		Calendar cal;
		if (dateDisplay != null) {
			// Works on a clone so moving to the grid start leaves dateDisplay unchanged.
			cal = (Calendar) (dateDisplay.clone());

		} else {
			cal = Calendar.getInstance();
		}
		int currYear = cal.get(Calendar.YEAR);
		int currMoth = cal.get(Calendar.MONTH);
		// Reset before the scan; the loop sets it again if today is found.
		hasToday = false;
		cal.set(Calendar.DAY_OF_MONTH, 1);
		int first_in_week = cal.get(Calendar.DAY_OF_WEEK);
		int offset = first_in_week - 1;
		cal.add(Calendar.DAY_OF_MONTH, -offset);
		for (int i = 0; i < 42; i++) {
			// Assumes the card layout supplies at least 42 cells.
			CheckableLayout cell = cells.get(i);
			Calendar date = (Calendar) cal.clone();
			date.add(Calendar.DAY_OF_MONTH, i);

			int tempYear = date.get(Calendar.YEAR);
			int tempMonth = date.get(Calendar.MONTH);
			int tempDay = date.get(Calendar.DAY_OF_MONTH);
			CardGridItem item = new CardGridItem(date.get(Calendar.DATE)).setEnabled(true).setDate(date);
			item.setIndex_in_cell(i);
			cell.setTag(item);
			cell.setEnabled(true);
			// Cells whose first child is not a CalCheckedTextView keep their earlier current and
			// next-month flags.
			if (cell.getChildAt(0) != null
					&& cell.getChildAt(0) instanceof CalCheckedTextView) {
				// Year is compared before month, so when December is shown, January cells count as
				// next month even though their month index is smaller.
				if (currYear == tempYear) {
					if (tempMonth > currMoth) {
						cell.setCurrMonth(false);
						cell.setNextMonth(true);
						((CalCheckedTextView) cell.getChildAt(0))
								.setTextColor(Color.parseColor("#bfbfbf"));
					} else if (tempMonth < currMoth) {
						cell.setCurrMonth(false);
						cell.setNextMonth(false);
						((CalCheckedTextView) cell.getChildAt(0))
								.setTextColor(Color.parseColor("#bfbfbf"));
					} else {
						cell.setCurrMonth(true);
						cell.setNextMonth(false);
						((CalCheckedTextView) cell.getChildAt(0))
								.setTextColor(cellTextColors.get(i));
					}
				} else if (tempYear > currYear) {
					cell.setCurrMonth(false);
					cell.setNextMonth(true);
					((CalCheckedTextView) cell.getChildAt(0))
							.setTextColor(Color.parseColor("#bfbfbf"));
				} else if (tempYear < currYear) {
					cell.setCurrMonth(false);
					cell.setNextMonth(false);
					((CalCheckedTextView) cell.getChildAt(0))
							.setTextColor(Color.parseColor("#bfbfbf"));
				}
				((CalCheckedTextView) cell.getChildAt(0)).setText("" + date.get(Calendar.DAY_OF_MONTH));

				// Today is marked only inside the displayed month, so the same day showing as a
				// trailing or leading day of another card is not highlighted.
				if (isToday(date) && cell.isCurrMonth()) {
					((CalCheckedTextView) cell.getChildAt(0)).setToday(true);
					hasToday = true;
					firstDayCell = cell;
					todayLine = i / 7;
				}else{
					((CalCheckedTextView) cell.getChildAt(0)).setToday(false);
				}
				// Schedule markers appear only on current-month days.
				if (cell.isCurrMonth() && CalUtil.hasSchedual(date)) {
					((CalCheckedTextView) cell.getChildAt(0))
							.setHasSchedule(true);
				} else {
					((CalCheckedTextView) cell.getChildAt(0))
							.setHasSchedule(false);
				}

			}
			// Cell offset holds the first of the month. If today is found later in the loop, it
			// overwrites this choice.
			if (i == offset && !hasToday) {
				firstDayCell = cell;
			}

		}
	}
	/**
	 * Refreshes schedule markers on current-month cells from CalUtil without rebuilding dates or
	 * colors, for use after schedule data changes.
	 */
	public void updateHasSchedule(){
		for (int i = 0; i < 42; i++) {
			CheckableLayout cell = cells.get(i);
			if (cell!=null && cell.isCurrMonth() && cell.getTag()!=null && cell.getTag() instanceof CardGridItem) {
				Calendar cal = ((CardGridItem)(cell.getTag())).getDate();
				if (CalUtil.hasSchedual(cal)) {
					((CalCheckedTextView) cell.getChildAt(0)).setHasSchedule(true);
				}else{
					((CalCheckedTextView) cell.getChildAt(0)).setHasSchedule(false);
				}
				((CalCheckedTextView) cell.getChildAt(0)).invalidate();
			}
		}
	}

	/**
	 * month is zero-based, matching arg2 of the what 6 message, and the year is not compared.
	 * Returning early leaves the check state of later cells untouched. When the card shows today,
	 * the loop runs on and unchecks the remaining cells too.
	 */
	public void setCheckFromNextMonth(int month, int dayOfMonth) {
		if (dayOfMonth > 0&&dayOfMonth<=32) {
			for (int i = 0; i < cells.size(); i++) {
				CheckableLayout c = cells.get(i);
				c.setChecked(false);
				if ((c.getTag() != null) && (c.getTag() instanceof CardGridItem)) {
					CardGridItem item = (CardGridItem)(c.getTag());
					int tempMonth = item.getDate().get(Calendar.MONTH);
					int tempDay = item.getDate().get(Calendar.DAY_OF_MONTH);
					if (tempMonth == month
							&& (dayOfMonth == tempDay)) {
						setCellChecked(c);
						OrderView.currLine = i / 7;
						if (!hasToday) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Compares only year, month and day against the current clock; the time of day is ignored.
	 */
	private boolean isToday(Calendar cal) {
		Calendar now = Calendar.getInstance();
		int now_year = now.get(Calendar.YEAR);
		int cal_year = cal.get(Calendar.YEAR);
		if (now_year == cal_year) {
			int now_month = now.get(Calendar.MONTH);
			int cal_month = cal.get(Calendar.MONTH);
			if (now_month == cal_month) {
				int now_day = now.get(Calendar.DAY_OF_MONTH);
				int cal_day = cal.get(Calendar.DAY_OF_MONTH);
				if (now_day == cal_day) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Sets each cell's height to one seventh of the card width, so a width of 700 px gives 100
		// px cells. Placeholder cards have no cells and are skipped.
		if (changed) {
			if (cells.size() > 0) {
				int w = r - l;
				int h = w / 7;
				for (CheckableLayout cell : cells) {
					cell.getLayoutParams().height = h;
				}
			}
		}
	}

	public List<CalInfo> getAllShedules() {
		return allShedules;
	}

	public void setAllShedules(List<CalInfo> allShedules) {
		this.allShedules = allShedules;
	}

	public int getItemLayout() {
		return itemLayout;
	}

	public void setItemLayout(int itemLayout) {
		this.itemLayout = itemLayout;
	}

	public OnItemRender getOnItemRender() {
		return mOnItemRender;
	}

	public void setOnItemRender(OnItemRender mOnItemRender) {
		this.mOnItemRender = mOnItemRender;
	}

	public Calendar getDateDisplay() {
		return dateDisplay;
	}

	public void setDateDisplay(Calendar dateDisplay) {
		this.dateDisplay = dateDisplay;
	}

	public OnCellItemClick getOnCellItemClick() {
		return mOnCellItemClick;
	}

	public void setOnCellItemClick(OnCellItemClick mOnCellItemClick) {
		this.mOnCellItemClick = mOnCellItemClick;
	}

	/**
	 * Rebuilds every cell from dateDisplay; call it after setDateDisplay.
	 */
	public void notifyChanges() {
		updateCells();
	}

	/**
	 * Does not uncheck other cells. setMonthCal keeps the item's own Calendar object, while
	 * setCalWeek copies it and may start a schedule load.
	 */
	private void setCellChecked(CheckableLayout cell) {
		if (cell != null) {
			cell.setChecked(true);
			Object obj = cell.getTag();
			if (obj != null && obj instanceof CardGridItem) {
				CalManager calManager = CalManager.getInstance();
				Calendar cal = ((CardGridItem) obj).getDate();
				calManager.setMonthCal(cal);
				calManager.setCalWeek(cal);
			}
		}
	}

	/**
	 * Returns the first checked cell in row-major order, or null if none is checked.
	 */
	public View getCheckedCell() {
		for (CheckableLayout layout : cells) {
			if (layout.isChecked()) {
				return layout;
			}
		}
		return null;
	}

	/**
	 * Matches the full date and unchecks every other cell. Unlike a click, it does not update
	 * CalManager.
	 */
	public void setCheckFromWeek(Calendar cal) {
		int week_day = cal.get(Calendar.DAY_OF_MONTH);
		int week_month = cal.get(Calendar.MONTH);
		int week_year = cal.get(Calendar.YEAR);
		for (CheckableLayout cell : cells) {
			cell.setChecked(false);
			if (cell != null && cell.getTag() != null
					&& cell.getTag() instanceof CardGridItem) {
				Calendar cell_cal = ((CardGridItem) (cell.getTag())).getDate();
				int cell_year = cell_cal.get(Calendar.YEAR);
				int cell_month = cell_cal.get(Calendar.MONTH);
				int cell_day = cell_cal.get(Calendar.DAY_OF_MONTH);
				if (week_year == cell_year && week_month == cell_month
						&& week_day == cell_day) {
					cell.setChecked(true);
					OrderView.currLine = ((CardGridItem) (cell.getTag()))
							.getIndex_in_cell() / 7;
				}

			}

		}
	}

	/**
	 * setCellChecked runs before and after the clearing, so CalManager receives the same date
	 * twice, and only firstDayCell stays checked. Nothing happens when updateCells has never run.
	 */
	public void setFirstDayChecked() {
		setCellChecked(firstDayCell);
		if (firstDayCell != null) {
			for (CheckableLayout layout : cells) {
				layout.setChecked(false);
			}
			setCellChecked(firstDayCell);
		}
	}

	/**
	 * Also writes a "year.month" label, passing the one-based month (zero-based 2 becomes 3) to
	 * CalUtil.getNumberStr.
	 */
	public void setFirstDayChecked(TextView time) {
		if (time != null) {
			if (firstDayCell != null) {
				CalManager calManager = CalManager.getInstance();
				Calendar cal = ((CardGridItem) firstDayCell.getTag()).getDate();
				String year = "" + cal.get(Calendar.YEAR);
				String month = CalUtil.getNumberStr(cal.get(Calendar.MONTH)+1);
				time.setText(year + "." + month);
			}
		}
		setCellChecked(firstDayCell);
		if (firstDayCell != null) {
			for (CheckableLayout layout : cells) {
				layout.setChecked(false);
			}
			setCellChecked(firstDayCell);
		}
	}

	
	public void setCalHander(Handler calHander) {
		this.calHander = calHander;
	}

	public boolean isHasToday() {
		return hasToday;
	}

	public void setHasToday(boolean hasToday) {
		this.hasToday = hasToday;
	}

	public int getTodayLine() {
		return todayLine;
	}

	public void setTodayLine(int todayLine) {
		this.todayLine = todayLine;
	}

	/**
	 * Does nothing on cards that updateCells never filled, since firstDayCell is set only there.
	 */
	public void setAllUnChecked() {
		if (firstDayCell != null) {
			for (CheckableLayout layout : cells) {
				layout.setChecked(false);
			}
		}
	}
}
