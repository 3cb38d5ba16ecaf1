/*
 * Shows one month as a grid of 42 day cells, six rows of seven, starting on the Sunday on or
 * before the 1st. Cards at page positions below 3 show only a loading view and build no cells.
 * notifyChanges fills the cells: it tags each with a CardGridItem, greys days outside the month,
 * and marks today and days with schedules. A click unchecks every cell, checks the clicked one,
 * pushes its date into CalManager and sets OrderView.currLine to its row. It then sends a Handler
 * message. While ScrollViewTouchManager disallows scroll touch, the card swallows every touch.
 */
package com.calvivik.pad.calendarcard;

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
import com.calvivik.pad.widget.CalCheckedTextView;
import com.calvivik.pad.widget.OrderView;
import com.calvivik.view.bean.CalInfo;
import com.calvivik.view.util.CalUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarCard extends RelativeLayout {
	
	/**
	 * Returning true takes every touch away from the cells while the shared scroll flag is false.
	 * A click on an out-of-month cell clears that flag.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		ScrollViewTouchManager manager = ScrollViewTouchManager.getInstance();
		if(!manager.isCanScrollTouch()){
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	private int itemLayout = R.layout.card_item_simple;
	private ArrayList<CheckableLayout> cells = new ArrayList<CheckableLayout>();
	private ArrayList<ColorStateList> cellTextColors = new ArrayList<ColorStateList>();
	private LinearLayout cardGrid;
	
	private OnItemRender mOnItemRender;
	private OnItemRender mOnItemRenderDefault;
	private OnCellItemClick mOnCellItemClick;
	
	private Calendar dateDisplay;
	private Handler calHander;
	
	/**
	 * The cell setFirstDayChecked selects: today's cell when the shown month contains today,
	 * otherwise the cell of the 1st.
	 */
	private CheckableLayout firstDayCell;
	
	
	private boolean hasToday;
	/**
	 * Row of today's cell, 0 to 5, meaningful only while hasToday is true.
	 */
	private int todayLine;
	
	private List<CalInfo> allShedules  = new ArrayList<CalInfo>(1);
	private int position;

	public CalendarCard(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Only this constructor sets position before init runs. The others leave it at 0, so they show
	 * the loading layout and build no cells.
	 */
	public CalendarCard(Context context,int position) {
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

	private void init(Context ctx) {
		if(isInEditMode()){
			return;
		}
		// Pages 3 and above inflate the grid and collect its cells row by row, so list index i
		// sits in row i/7, column i%7.
		if(position>=3){
			View layout = LayoutInflater.from(ctx).inflate(R.layout.card_view, null, false);
			if(dateDisplay == null) dateDisplay = Calendar.getInstance();
			cardGrid = (LinearLayout) layout.findViewById(R.id.cardGrid);
			
			for (int y = 0; y < cardGrid.getChildCount(); y++) {
				final int row_number = y;
				LinearLayout row = (LinearLayout) cardGrid.getChildAt(y);
				for (int x = 0; x < row.getChildCount(); x++) {
					final CheckableLayout cell = (CheckableLayout) row.getChildAt(x);
					cell.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Message msg = new Message();
							// Unchecking every cell first leaves only the clicked one checked.
							// setCellChecked then pushes its date into CalManager before the
							// listener and the handler are told.
							for(CheckableLayout c : cells){
								c.setChecked(false);
							}
							setCellChecked((CheckableLayout) v);
							
							
							if(getOnCellItemClick() != null) getOnCellItemClick().onCellClick(v, (CardGridItem) v.getTag());
							
							OrderView.currLine = row_number;
							// Out-of-month clicks turn off scroll touch and send what 6, with obj
							// true for the next month and false for the previous one, the day in
							// arg1 and the zero-based month in arg2. In-month clicks send what 7
							// with the row in arg1.
							if(!((CheckableLayout) v).isCurrMonth()){
								ScrollViewTouchManager manager = ScrollViewTouchManager.getInstance();
								manager.setCanScrollTouch(false);
								msg.what = 6;
								msg.obj = ((CheckableLayout) v).isNextMonth();
								if(v.getTag() != null || v.getTag() instanceof CardGridItem){
								    msg.arg1 = ((CardGridItem) v.getTag()).getDate().get(Calendar.DAY_OF_MONTH);
								    msg.arg2 = ((CardGridItem) v.getTag()).getDate().get(Calendar.MONTH);
								}
								calHander.sendMessage(msg);
							}else{
								msg.what = 7;
								msg.arg1 = row_number;
								calHander.sendMessage(msg);
							}

						}
					});
					// Cells stay disabled until updateCells tags them with a date.
					cell.setEnabled(false);
					cells.add(cell);
					// The layout's original text colours are kept by index so updateCells can
					// restore a cell after greying it. The entry is null when the first child is
					// not a TextView.
					cellTextColors.add(cell.getChildAt(0) instanceof TextView
							? ((TextView) cell.getChildAt(0)).getTextColors() : null);
				}
			}

			addView(layout);
			
			
			
			mOnItemRenderDefault = new OnItemRender() {
				@Override
				public void onRender(CheckableLayout cell, CardGridItem item) {
					((TextView) cell.getChildAt(0)).setText(item.getDayOfMonth().toString());
				}
			};
		}else{
			// Pages below 3 show only a loading layout and leave cells empty.
			View cal_loadind = View.inflate(ctx, R.layout.cal_loading, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			addView(cal_loadind,params);
		}
		
	}

	/**
	 * Needs the grid from init with at least 42 cells. Uses dateDisplay's month, or the current
	 * month when dateDisplay is null, and works on a clone so dateDisplay itself is not moved.
	 */
	private void updateCells() {
		Calendar cal;
		if (dateDisplay != null) {
			cal = (Calendar) dateDisplay.clone();
		} else {
			cal = Calendar.getInstance();
		}

		int currYear = cal.get(Calendar.YEAR);
		int currMoth = cal.get(Calendar.MONTH);
		hasToday = false;
		cal.set(Calendar.DAY_OF_MONTH, 1);
		int first_in_week = cal.get(Calendar.DAY_OF_WEEK);
		// Example: if the 1st is a Wednesday, DAY_OF_WEEK is 4 and SUNDAY is 1, so offset is 3.
		// The grid starts three days earlier and cell 3 holds the 1st.
		int offset = first_in_week - Calendar.SUNDAY;
		cal.add(Calendar.DAY_OF_MONTH, -offset);
		for (int i = 0; i < 42; i++) {
			CheckableLayout cell = cells.get(i);
			// Each cell gets its own clone, so the tagged dates never share one Calendar.
			Calendar date = (Calendar) cal.clone();
			date.add(Calendar.DAY_OF_MONTH, i);
			int tempYear = date.get(Calendar.YEAR);
			int tempMonth = date.get(Calendar.MONTH);
			
			int tempDay = date.get(Calendar.DAY_OF_MONTH);
			
			CardGridItem item = new CardGridItem(date.get(Calendar.DAY_OF_MONTH)).setEnabled(true).setDate(date);
			item.setIndex_in_cell(i);
			cell.setTag(item);
			cell.setEnabled(true);
			
			
			// Out-of-month cells are flagged and greyed here, and current-month cells get their
			// flags and the layout's colour back.
			if(cell.getChildAt(0) != null && cell.getChildAt(0) instanceof CalCheckedTextView){
				// Year is compared before month. When a January is shown, the December cells have
				// a smaller year and count as previous month even though their month number is
				// larger.
				if(currYear == tempYear){
					if(tempMonth > currMoth){
						cell.setCurrMonth(false);
						cell.setNextMonth(true);
						((CalCheckedTextView) cell.getChildAt(0)).setTextColor(Color.parseColor("#D0D0D0"));
					}else if(tempMonth < currMoth){
						cell.setCurrMonth(false);
						cell.setNextMonth(false);
						((CalCheckedTextView) cell.getChildAt(0)).setTextColor(Color.parseColor("#D0D0D0"));
					}else{
						cell.setCurrMonth(true);
						cell.setNextMonth(false);
						((CalCheckedTextView) cell.getChildAt(0)).setTextColor(cellTextColors.get(i));
					}
				}else if(tempYear > currYear){
					cell.setCurrMonth(false);
					cell.setNextMonth(true);
					((CalCheckedTextView) cell.getChildAt(0)).setTextColor(Color.parseColor("#D0D0D0"));
				}else if(tempYear < currYear){
					cell.setCurrMonth(false);
					cell.setNextMonth(false);
					((CalCheckedTextView) cell.getChildAt(0)).setTextColor(Color.parseColor("#D0D0D0"));
				}
			((CalCheckedTextView) cell.getChildAt(0)).setText(""+date.get(Calendar.DAY_OF_MONTH));
		    
			// Only current-month cells can count as today. For example, index 17 gives todayLine
			// 2.
			if(isToday(date) && cell.isCurrMonth()){
			    ((CalCheckedTextView) cell.getChildAt(0)).setToday(true);
			    hasToday = true;
			    firstDayCell = cell;
			    todayLine = i/7;
			}else{
			    ((CalCheckedTextView) cell.getChildAt(0)).setToday(false);
			}
			
			// The schedule mark is set or cleared for the cell's new date.
			if(cell.isCurrMonth() && CalUtil.hasSchedual(date)){
				((CalCheckedTextView) cell.getChildAt(0)).setHasSchedule(true);
			}else{
				((CalCheckedTextView) cell.getChildAt(0)).setHasSchedule(false);
			}
			
			}
			
			// At the 1st's index, firstDayCell falls back to the 1st unless today was already
			// found. A today cell found later overwrites it, so today wins whenever the month
			// contains it.
			if(i == offset){
				if(!hasToday){
					firstDayCell = cell;
				}
			}
			
		}
	}
	
	
	/**
	 * 返回detail日程数据后，更新状态
	 */
	public void updateHasSchedule(){
		// Out-of-month cells keep the cleared mark set by updateCells. Only current-month cells
		// are queried again and redrawn.
		for (int i = 0; i < 42; i++) {
			CheckableLayout cell = cells.get(i);
			if(cell != null && cell.isCurrMonth()){
				
				//设置has date
				if(cell.getTag() == null) continue;
				if(!(cell.getTag() instanceof CardGridItem)){
					continue;
				}
				Calendar cal = ((CardGridItem)cell.getTag()).getDate();
				if(CalUtil.hasSchedual(cal)){
					((CalCheckedTextView) cell.getChildAt(0)).setHasSchedule(true);
				}else{
					((CalCheckedTextView) cell.getChildAt(0)).setHasSchedule(false);
				}
				((CalCheckedTextView) cell.getChildAt(0)).invalidate();
				
			}
		}
	}
	
	/**
	 * 设置选中
	 * @param month 
	 * @param dayOfMonth
	 */
	public void setCheckFromNextMonth(int month,int dayOfMonth){
		// month is zero-based, as in Calendar.MONTH. Only month and day are compared with each
		// cell's date, not year.
		if(dayOfMonth <= 0 || dayOfMonth > 32) return;
		for(int i = 0;i < cells.size(); i++){
			CheckableLayout c = cells.get(i);
			
			c.setChecked(false);
			
			if(!(c.getTag() != null & c.getTag() instanceof CardGridItem)){
				continue;
			}
			CardGridItem item = (CardGridItem) c.getTag();
			int tempMonth = item.getDate().get(Calendar.MONTH);
			int tempDay = item.getDate().get(Calendar.DAY_OF_MONTH);
			
			if(tempMonth == month && dayOfMonth == tempDay){
				setCellChecked(c);
				OrderView.currLine = i/7;
				// After a match it returns at once only when the card has no today cell. Otherwise
				// it keeps going and unchecks the remaining cells.
				if(!hasToday) return;
			}
			
		}
	}
	
	/**
	 * Compares year, month and day with the current clock, ignoring time of day.
	 */
	private boolean isToday(Calendar cal){
		Calendar now = Calendar.getInstance();
		int now_year = now.get(Calendar.YEAR);
		int cal_year = cal.get(Calendar.YEAR);
		if(now_year != cal_year){
			return false;
		}
		int now_month = now.get(Calendar.MONTH);
		int cal_month = cal.get(Calendar.MONTH);
		if(now_month != cal_month){
			return false;
		}
		int now_day = now.get(Calendar.DAY_OF_MONTH);
		int cal_day = cal.get(Calendar.DAY_OF_MONTH);
		if(now_day != cal_day){
			return false;
		}
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// make sure the cells are square
		super.onLayout(changed, l, t, r, b);
		if (changed && cells.size() > 0) {
			// Each cell's height becomes a seventh of the card width to match the seven columns,
			// e.g. 700 px wide gives 100 px tall cells.
			int size = (r - l) / 7;
			for (CheckableLayout cell : cells) {
				cell.getLayoutParams().height = size;
			}
		}
	}

	/**
	 * The list is held by reference; the adapter hands the same list to every card it fills.
	 */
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

	public void notifyChanges() {
		updateCells();
	}
	
	/**
	 * Checks the cell and, when it carries a CardGridItem, hands its date to CalManager. The month
	 * date keeps this same Calendar and rebuilds the week pager; the week date keeps a copy and
	 * may start a year load.
	 */
	private void setCellChecked(CheckableLayout cell){
		if(cell != null){
			cell.setChecked(true);
			Object obj = cell.getTag();
			if(obj != null && obj instanceof CardGridItem){
				CalManager calManager = CalManager.getInstance();
				Calendar cal = ((CardGridItem)obj).getDate();
				calManager.setMonthCal(cal);
				calManager.setCalWeek(cal);
			}
		}
	}

	public View getCheckedCell() {
		for(CheckableLayout cell : cells){
			if(cell.isChecked()){
				return cell;
			}
		}
		return null;
	}

	/**
	 * Matches year, month and day and changes only the check marks and OrderView.currLine. Unlike
	 * a click, it does not update CalManager.
	 */
	public void setCheckFromWeek(Calendar cal) {
		int week_day = cal.get(Calendar.DAY_OF_MONTH);
		int week_month = cal.get(Calendar.MONTH);
		int week_year = cal.get(Calendar.YEAR);
		for(CheckableLayout cell : cells){
			cell.setChecked(false);
			if(cell == null) continue;
			if(cell.getTag() == null)continue;
			if(!(cell.getTag() instanceof CardGridItem)){
				continue;
			}
			Calendar cell_cal = ((CardGridItem) cell.getTag()).getDate();
			int cell_year = cell_cal.get(Calendar.YEAR);
			int cell_month = cell_cal.get(Calendar.MONTH);
			int cell_day = cell_cal.get(Calendar.DAY_OF_MONTH);
			if(week_year == cell_year && week_month == cell_month && week_day == cell_day){
				cell.setChecked(true);
				OrderView.currLine = ((CardGridItem)cell.getTag()).getIndex_in_cell() / 7;
			}
			
		}
	}
	
	/**
	 * The first setCellChecked updates CalManager. Unchecking all and checking again leaves
	 * firstDayCell as the only checked cell. Nothing changes when updateCells has not set
	 * firstDayCell.
	 */
	public void setFirstDayChecked(){
		setCellChecked(firstDayCell);
		if(firstDayCell != null){
			for(CheckableLayout l : cells){
				l.setChecked(false);
			}
			setCellChecked(firstDayCell);
		}
	}
	/**
	 * Also writes the year and the one-based month as "year.month" into the given view, e.g. a
	 * MONTH value of 8 shows 9.
	 */
	public void setFirstDayChecked(TextView time){
		
		if(time != null && firstDayCell != null){
			CalManager calManager = CalManager.getInstance();
			Calendar cal = ((CardGridItem) firstDayCell.getTag()).getDate();
			String year = cal.get(Calendar.YEAR)+"";
			String month = (cal.get(Calendar.MONTH) + 1)+"";
			time.setText(year +"."+month);
		}
		
		setCellChecked(firstDayCell);
		if(firstDayCell != null){
			for(CheckableLayout l : cells){
				l.setChecked(false);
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
	 * Unchecks cells only when firstDayCell exists, that is, after updateCells has run.
	 */
	public void setAllUnChecked() {
		if(firstDayCell != null){
			for(CheckableLayout l : cells){
				l.setChecked(false);
			}
		}		
	}
}
