/*
 * Shows one week as a row of seven checkable day cells and keeps CalManager, a host Handler and a
 * click listener in step with the selected day. init inflates week_card_view, collects the day
 * cells from cardGrid into cells, and routes each cell's clicks to clickCell; a card built with
 * position below 3 gets only an empty View, so cells stays empty. Callers set dateDisplay, the
 * first-show flag and the handler, then call notifyChanges. notifyChanges fills the seven cells
 * from the Sunday of dateDisplay's week and checks exactly one of them. clickCell checks the
 * clicked cell, pushes its date to CalManager, sends a what=5 message to the handler, and then
 * notifies the OnCellItemClick listener.
 */
package com.calvivik.view.calendarcard;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.bean.CalInfo;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.widget.CalCheckedTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class WeekCalendarCard extends RelativeLayout {

	private int itemLayout = R.layout.card_item_simple;
	private OnItemRender mOnItemRender;
	private OnItemRender mOnItemRenderDefault;
	private LinearLayout cardGrid;
	private CheckableLayout firstDayCell;
	/**
	 * Day cells in row-major order across cardGrid's rows; updateHasSchedule and
	 * upDateCellsWithChecked index entries 0 to 6, so the layout must supply at least seven cells.
	 */
	private ArrayList<CheckableLayout> cells = new ArrayList<CheckableLayout>();
	/**
	 * The single checked cell, set by clickCell and upDateCellsWithChecked; pageChangedChecked
	 * reads its CardGridItem tag to find its index.
	 */
	private CheckableLayout currCheckedCell;
	private OnCellItemClick mOnCellItemClick;
	private Calendar dateDisplay;
	private Handler calHander;
	/**
	 * When true, upDateCellsWithChecked checks the cell for dateDisplay's own weekday; when false,
	 * it checks the Sunday cell at index 0.
	 */
	private boolean isFirstShow;
	private int viewViisble = View.INVISIBLE;
	// 记录月数是否未发生变化，未发生改变时，需要进行位置的选中
	public static final int Month_Not_Changed = 0;
	// 记录月数+1
	public static final int Month_Add_Changed = 1;
	// 记数月数-1
	public static final int Month_Pluse_Changed = -1;
	/**
	 * Holds one of the three Month_ constants and is only stored and returned here.
	 */
	private int month_changed = 0;
	private List<CalInfo> allShedules = new ArrayList<CalInfo>(1); 
	// 是否需要在选中某天时同步更新CalManager中的周日历
	private boolean should_update_weekcal_manager;
	// 页面在ViewPager中的位置，小于3时只显示空布局
	private int position;
	// 记录当前日历页中是否包含今天
	private boolean hasToday;

	public WeekCalendarCard(Context context) {
		super(context);
		init(context);
	}

	/**
	 * 设置当前页显示相应内容
	 * 
	 * @param context
	 * @param position
	 */
	public WeekCalendarCard(Context context, int position) {
		super(context);
		// position must be set before init runs, because init reads it to choose between the empty
		// placeholder and the inflated week grid.
		this.position = position;
		init(context);
	}

	public WeekCalendarCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WeekCalendarCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The base class still sees the event, but returning false reports it as not consumed, so
		// this card does not receive the rest of the gesture.
		super.onTouchEvent(event);
		return false;
	}

	private void init(final Context ctx) {
		View layout;
		// In a layout editor preview nothing is added, so cells and cardGrid stay empty.
		if (!isInEditMode()) {
			// 位置小于3的页面只放一个空布局view
			if (position < 3) {
				addView(new View(ctx));
			} else {
				layout = LayoutInflater.from(ctx).inflate(
						R.layout.week_card_view, null, false);
				if (dateDisplay == null) {
					dateDisplay = Calendar.getInstance();
				}

				cardGrid = (LinearLayout) layout
						.findViewById(R.id.cardGrid);
				for (int y = 0; y < cardGrid.getChildCount(); y++) {
					LinearLayout row = (LinearLayout) cardGrid
							.getChildAt(y);
					for (int x = 0; x < row.getChildCount(); x++) {
						CheckableLayout cell = (CheckableLayout) row
								.getChildAt(x);
						// Cells start disabled and are enabled only once upDateCellsWithChecked
						// gives them a dated CardGridItem tag.
						cell.setWeekModel(true);
						cell.setEnabled(false);
						cell.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								clickCell(v);
							}

						});
						cells.add(cell);
					}
				}
				// The layout was inflated without a parent, so it only joins this card here.
				addView(layout);

				mOnItemRenderDefault = new OnItemRender() {
					@Override
					public void onRender(CheckableLayout v,
							CardGridItem item) {
						((TextView) (v.getChildAt(0))).setText(item
								.getDayOfMonth().toString());
					}
				};

			}

		}

	}

	private void clickCell(View v) {
		// Every cell is unchecked first so that exactly one cell remains checked afterwards.
		for (CheckableLayout c : cells) {
			c.setChecked(false);
		}
		((CheckableLayout) v).setChecked(true);
		currCheckedCell = (CheckableLayout) v;
		refreshWeekCal(currCheckedCell);
		// 通过handle更新小日历及底下的日选中状态
		if (calHander != null && currCheckedCell != null
				&& currCheckedCell.getTag() != null
				&& currCheckedCell.getTag() instanceof CardGridItem) {
			Calendar cell_cal = ((CardGridItem) (currCheckedCell.getTag()))
					.getDate();
			Message msg = new Message();
			// arg1 gives the clicked day's month relative to dateDisplay: 0 for the same month, 1
			// for a later month, -1 for an earlier one. arg2 is the cell index from 0 to 6; for
			// example, a Saturday that falls in the next month gives arg1=1 and arg2=6.
			msg.what = 5;
			msg.obj = cell_cal;
			// 在更新界面时显示在当前界面点击位置
			if (currCheckedCell.isCurrMonth()) {
				msg.arg1 = 0;
			} else if (currCheckedCell.isNextMonth()) {
				msg.arg1 = 1;
			} else {
				msg.arg1 = -1;
			}
			msg.arg2 = ((CardGridItem) (currCheckedCell.getTag()))
					.getIndex_in_cell();
			calHander.sendMessage(msg);
		}
		if (getOnCellItemClick() != null) {
			getOnCellItemClick().onCellClick(v,
					(CardGridItem) v.getTag());
		}

	}

	/**
	 * 在页面切换时，若选中位置不是应选中的位置（包含今天时为今天，否则为星期日），则选中该位置
	 */
	public void pageChangedChecked() {

		try {
			// If currCheckedCell is null or its tag is not a CardGridItem, the exception is caught
			// and printed, and the selection is left unchanged.
			int index = ((CardGridItem) (currCheckedCell.getTag()))
					.getIndex_in_cell();
			int should_checked_index = 0;
			if (hasToday) {
				// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a Wednesday today gives
				// index 3, matching the cells' Sunday-first order.
				should_checked_index = (Calendar.getInstance())
						.get(Calendar.DAY_OF_WEEK) - 1;
			}
			if (index != should_checked_index) {
				// Only row 0 of cardGrid is searched, which matches the seven cells of a single
				// week.
				LinearLayout row = (LinearLayout) cardGrid
						.getChildAt(0);
				CheckableLayout cell = (CheckableLayout) row
						.getChildAt(should_checked_index);
				// Goes through clickCell so that CalManager, the handler and the listener all see
				// the new selection.
				clickCell(cell);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 刷新CalManager中的周日历部分，进而通知FloatLayout,activity进行刷新
	 */
	private void refreshWeekCal(CheckableLayout cell) {
		if (cell != null) {
			Object obj = cell.getTag();
			if (obj != null && obj instanceof CardGridItem) {
				CalManager calManager = CalManager.getInstance();
				Calendar cal = ((CardGridItem) obj).getDate();
				calManager.setCalWeek(cal);
			}
		}
	}

	/**
	 * 更新当前页各日期是否有课程标记
	 * 
	 * @return 被选中的位置
	 */
	public int updateHasSchedule() {
		int checked = 0;
		// Each cell's schedule mark is recomputed from CalUtil for its date and redrawn. The
		// method returns the index of the last checked cell, or 0 when none is checked, and it
		// needs the seven cells that only a card with position 3 or more has.
		for (int i = 0; i < 7; i++) {
			CheckableLayout cell = cells.get(i);
			if (cell != null) {
				if (cell.getTag() != null) {
					if (cell.getTag() instanceof CardGridItem) {
						Calendar cal = ((CardGridItem) (cell.getTag()))
								.getDate();
						if (CalUtil.hasSchedual(cal)) {
							((CalCheckedTextView) (cell.getChildAt(0)))
									.setHasSchedule(true);
						} else {
							((CalCheckedTextView) (cell.getChildAt(0)))
									.setHasSchedule(false);
						}
						((CalCheckedTextView) (cell.getChildAt(0)))
								.invalidate();
					}
				}
				if (cell.isChecked()) {
					checked = i;
				}
			}
		}
		return checked;
	}

	private void updateCells() {
		Calendar cal = Calendar.getInstance();
		if (dateDisplay != null) {
			// upDateCellsWithChecked moves its argument back to Sunday, so it is given a clone to
			// keep dateDisplay unchanged.
			cal = (Calendar) dateDisplay.clone();
		}
		upDateCellsWithChecked(cal);

	}

	/**
	 * 加载当前页信息并设置其中七天中星期日为被选中
	 */
	private void upDateCellsWithChecked(Calendar cal) {
		int currYear;
		int currMonth;
		int tempYear;
		int tempMonth;
		int add = 0;
		@SuppressWarnings("unused")
		int tempDate;

		// 不能直接传入dateDisplay
		int first_in_week = cal.get(Calendar.DAY_OF_WEEK);

		// Worked example: for a Thursday, DAY_OF_WEEK is 5, so offset is 4 and cal steps back 4
		// days to Sunday; cell i then shows Sunday plus i days, and on first show cell 4
		// (Thursday) is checked.
		int offset = first_in_week - 1;
		currYear = cal.get(Calendar.YEAR);
		currMonth = cal.get(Calendar.MONTH);

		cal.add(Calendar.DAY_OF_MONTH, -offset);
		// Reset before the loop so that only a day in this week can set the flag back to true.
		hasToday = false;
		for (int i = 0; i < 7; i++) {
			final CheckableLayout cell = cells.get(i);
			Calendar date = (Calendar) cal.clone();
			date.add(Calendar.DAY_OF_MONTH, add++);
			tempYear = date.get(Calendar.YEAR);
			tempMonth = date.get(Calendar.MONTH);
			tempDate = date.get(Calendar.DATE);

			CardGridItem item = new CardGridItem(date
					.get(Calendar.DAY_OF_MONTH)).setEnabled(true)
					.setDate(date);
			item.setIndex_in_cell(i);
			cell.setTag(item);
			cell.setEnabled(true);

			if ((cell.getChildAt(0)) != null
					&& (cell.getChildAt(0)) instanceof CalCheckedTextView) {
				// Each day is classed against dateDisplay's year and month: a later month or later
				// year counts as next month, an earlier one clears both flags. For example, in a
				// week that begins in the previous December, the year is smaller, so those cells
				// end with neither flag set.
				if (tempYear == currYear) {
					if (tempMonth > currMonth) {
						cell.setCurrMonth(false);
						cell.setNextMonth(true);
					} else if (tempMonth < currMonth) {
						cell.setCurrMonth(false);
						cell.setNextMonth(false);
					} else {
						cell.setCurrMonth(true);
						cell.setNextMonth(false);
					}
				} else if (tempYear > currYear) {
					cell.setCurrMonth(false);
					cell.setNextMonth(true);
				} else if (tempYear < currYear) {
					cell.setCurrMonth(false);
					cell.setNextMonth(false);
				}
				((CalCheckedTextView) (cell.getChildAt(0)))
						.setText(date.get(Calendar.DAY_OF_MONTH) + "");
				// 判断今天改为一个控件，在绘制中判断
				if (isToday(date)) {
					// Set to true here when the rendered week contains today.
					hasToday = true;
					((CalCheckedTextView) (cell.getChildAt(0)))
							.setToday(true);
				} else {
					((CalCheckedTextView) (cell.getChildAt(0)))
							.setToday(false);
				}
				// 判断item是否含有课程，若有，设置标识
				if (CalUtil.hasSchedual(date)) {
					((CalCheckedTextView) (cell.getChildAt(0)))
							.setHasSchedule(true);
				} else {
					((CalCheckedTextView) (cell.getChildAt(0)))
							.setHasSchedule(false);
				}

			}

			// 此时确定了哪一项为选中
			if (isFirstShow) {
				// Each match clears every cell before checking, so on first show only
				// dateDisplay's weekday stays checked, and otherwise only Sunday.
				if (i == offset) {
					for (CheckableLayout c : cells) {
						c.setChecked(false);
					}
					cell.setChecked(true);
					currCheckedCell = cell;
				}
			} else {
				// 当不是第一次showit,每次页面发生改变选中星期日
				if (i == 0) {
					for (CheckableLayout c : cells) {
						c.setChecked(false);
					}
					cell.setChecked(true);
					currCheckedCell = cell;

				}
			}

		}

	}

	/**
	 * Compares year, month and day of month against the device clock at call time; the time of day
	 * is ignored.
	 */
	private boolean isToday(Calendar cal) {

		boolean ret = false;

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
					ret = true;
				}
			}
		}
		return ret;
	}

	@SuppressWarnings("unused")
	private void setCellChecked(CheckableLayout cell) {
		for (CheckableLayout c : cells) {
			c.setChecked(false);
		}
		cell.setChecked(true);
		currCheckedCell = cell;

		CardGridItem item = (CardGridItem) cell.getTag();
		if (item != null) {
			if (should_update_weekcal_manager) {
				CalManager manager = CalManager.getInstance();
				manager.setCalWeek(item.getDate());
			}
		}

	}

	/**
	 * 将yyyy-MM-dd格式的日期字符串转换为Calendar，为空时返回当前时间
	 */
	public Calendar CalendarSetTime(String sCurrDate) {
		Calendar oCalendar = Calendar.getInstance(); // 获得时间
		Date oDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); // 自定义格式
		if (sCurrDate == null || sCurrDate.equals("")) {
			oCalendar.setTime(oDate);
		} else {
			// If parsing fails, the stack trace is printed and oCalendar keeps the current time
			// from getInstance.
			try {
				oCalendar.setTime(sdf.parse(sCurrDate));
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			}
		}
		return oCalendar;
	}

	public void setFirstDayChecked() {
		// Does nothing unless firstDayCell exists and carries a CardGridItem tag.
		if (firstDayCell != null) {
			Object item = firstDayCell.getTag();
			if (item != null) {
				if (item instanceof CardGridItem) {
					CalManager calManager = CalManager.getInstance();
					Calendar cal = ((CardGridItem) item).getDate();
					calManager.setCalWeek(cal);
				}
			}
		}
	}

	public void setViewViisble(int viewViisble) {
		this.viewViisble = viewViisble;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Each cell's height is set to one seventh of the card width, so 700 px across gives 100
		// px tall cells.
		if (changed && cells.size() > 0) {
			int width = r - l;
			int height = width / 7;
			Iterator<CheckableLayout> itor = cells.iterator();
			while (itor.hasNext()) {
				CheckableLayout cell = itor.next();
				ViewGroup.LayoutParams lp = cell.getLayoutParams();
				lp.height = height;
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
		// A null argument is replaced by the current time, so updateCells always has a date to
		// work from.
		this.dateDisplay = dateDisplay == null ? Calendar.getInstance()
				: dateDisplay;
	}

	public OnCellItemClick getOnCellItemClick() {
		return mOnCellItemClick;
	}

	public void setOnCellItemClick(OnCellItemClick mOnCellItemClick) {
		this.mOnCellItemClick = mOnCellItemClick;
	}

	public CheckableLayout getCurrCheckedCell() {
		return currCheckedCell;
	}

	public void setCurrCheckedCell(CheckableLayout currCheckedCell) {
		this.currCheckedCell = currCheckedCell;
	}
	public void setCalHander(Handler calHander){
		this.calHander=calHander;
	}

	public boolean isFirstShow() {
		return isFirstShow;
	}

	public void setFirstShow(boolean isFirstShow) {
		this.isFirstShow = isFirstShow;
	}

	public int getMonthNotChanged() {
		return month_changed;
	}

	public void setMonth_changed(int month_changed) {
		this.month_changed = month_changed;
	}

	public void setShould_update_weekcal_manager(
			boolean should_update_weekcal_manager) {
		this.should_update_weekcal_manager = should_update_weekcal_manager;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Rebuilds dates, month and today flags, schedule marks and the selection from dateDisplay;
	 * call it after setDateDisplay and setFirstShow.
	 */
	public void notifyChanges() {
		updateCells();
	}

}
