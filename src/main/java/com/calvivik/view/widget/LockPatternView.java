/*
 * Tracks a finger over a 3 x 3 grid. onTouchEvent passes each sampled point to detect, which finds
 * a dot with hitCell and appends it with addCell, adding any skipped middle dot first. The drawn
 * matrix and the pattern list are changed together, and drawn keeps any dot from being added
 * twice. displayMode only sets the colour; it is reset to Correct on clear and when a pattern
 * starts. onDraw joins the pattern's dots, trails a line to the finger and enlarges each dot that
 * has been joined.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Gesture lock: a 3 x 3 grid of dots that the finger joins into a pattern. Each dot is added once,
 * in the order it is reached; the listener hears when a pattern starts, grows, is finished and
 * is cleared. The caller shows the result with setDisplayMode.
 */
public class LockPatternView extends View {

	/** One dot of the grid, row and column from 0 to 2. */
	public static class Cell {
		private final int row;
		private final int column;

		/**
		 * Only the view's constructor creates cells, nine per view.
		 */
		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Cell && ((Cell) o).row == row && ((Cell) o).column == column;
		}

		@Override
		public int hashCode() {
			// The same 0 to 8 index that LockPatternUtils stores, distinct for each of the nine
			// cells.
			return row * 3 + column;
		}

		@Override
		public String toString() {
			return "(row=" + row + ",clmn=" + column + ")";
		}
	}

	/** How the drawn pattern is shown: while drawing, accepted or refused. */
	public enum DisplayMode {
		/**
		 * Only Wrong changes the drawing, turning it red; Correct and Animate are drawn alike.
		 */
		Correct, Animate, Wrong
	}

	public interface OnPatternListener {
		public void onPatternStart();

		public void onPatternCleared();

		public void onPatternCellAdded(List<Cell> pattern);

		public void onPatternDetected(List<Cell> pattern);
	}

	private final Cell[][] cells = new Cell[3][3];
	/**
	 * drawn[r][c] becomes true when cell (r, c) joins the pattern, and it stops that dot from
	 * being added again.
	 */
	private final boolean[][] drawn = new boolean[3][3];
	/**
	 * Cells in the order they were joined, at most nine.
	 */
	private final ArrayList<Cell> pattern = new ArrayList<Cell>(9);
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnPatternListener onPatternListener;
	private DisplayMode displayMode = DisplayMode.Correct;
	private boolean tactileFeedbackEnabled;
	/**
	 * Set from the first dot reached until release or cancel; the line to the finger is drawn only
	 * while it is set.
	 */
	private boolean inProgress;
	/**
	 * A touchX of -1 means no finger is down, so no trailing line is drawn.
	 */
	private float touchX = -1;
	private float touchY = -1;

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				cells[r][c] = new Cell(r, c);
			}
		}
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		this.onPatternListener = onPatternListener;
	}

	public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
		this.tactileFeedbackEnabled = tactileFeedbackEnabled;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		this.displayMode = displayMode;
		invalidate();
	}

	public void clearPattern() {
		pattern.clear();
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				drawn[r][c] = false;
			}
		}
		displayMode = DisplayMode.Correct;
		invalidate();
	}

	private float squareWidth() {
		// Each dot owns a third of the padded width; 300 px with no padding gives 100 px.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
	}

	private float squareHeight() {
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
	}

	private float centerX(int column) {
		// Centre of the column's square; column 2 on 300 px gives 250.
		return getPaddingLeft() + column * squareWidth() + squareWidth() / 2f;
	}

	private float centerY(int row) {
		return getPaddingTop() + row * squareHeight() + squareHeight() / 2f;
	}

	/** The dot under (x, y), when the point is within the inner part of that dot's square. */
	private Cell hitCell(float x, float y) {
		float w = squareWidth();
		float h = squareHeight();
		if (w <= 0 || h <= 0) {
			return null;
		}
		// The cast truncates towards zero, so points just outside the left or top padding also
		// give index 0. The centre-distance check below then rejects them.
		int column = (int) ((x - getPaddingLeft()) / w);
		int row = (int) ((y - getPaddingTop()) / h);
		if (row < 0 || row > 2 || column < 0 || column > 2) {
			return null;
		}
		// Only the inner 70 percent of each square counts, so passing near a square's edge does
		// not pick its dot. With 100 px squares, the finger must be within 35 px of the centre on
		// each axis.
		if (Math.abs(x - centerX(column)) > w * 0.35f || Math.abs(y - centerY(row)) > h * 0.35f) {
			return null;
		}
		return cells[row][column];
	}

	private void addCell(Cell cell) {
		if (!pattern.isEmpty()) {
			// A dot passed over on the straight line between two dots is joined first.
			Cell last = pattern.get(pattern.size() - 1);
			int dRow = cell.row - last.row;
			int dColumn = cell.column - last.column;
			// Matches jumps of two along a row, column or diagonal, so (0,0) to (2,2) adds (1,1)
			// first. A step of one, or a knight-like move, has no middle dot. Both differences
			// cannot be zero, because detect only passes dots not yet drawn.
			if ((Math.abs(dRow) == 2 || dRow == 0) && (Math.abs(dColumn) == 2 || dColumn == 0)) {
				Cell middle = cells[last.row + dRow / 2][last.column + dColumn / 2];
				if (!drawn[middle.row][middle.column]) {
					// The recursion adds the middle dot, with its own feedback and listener call,
					// before this dot.
					addCell(middle);
				}
			}
		}
		drawn[cell.row][cell.column] = true;
		pattern.add(cell);
		if (tactileFeedbackEnabled) {
			// FLAG_IGNORE_GLOBAL_SETTING gives the feedback even when the system's haptic setting
			// is off.
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		}
		if (onPatternListener != null) {
			// Listeners get a copy, so later changes to the view's list do not show up in it.
			onPatternListener.onPatternCellAdded(new ArrayList<Cell>(pattern));
		}
	}

	private void detect(float x, float y) {
		Cell cell = hitCell(x, y);
		if (cell != null && !drawn[cell.row][cell.column]) {
			// The start is announced at the first dot hit, not on touch down; a gesture that hits
			// no dot never starts.
			if (!inProgress) {
				inProgress = true;
				displayMode = DisplayMode.Correct;
				if (onPatternListener != null) {
					onPatternListener.onPatternStart();
				}
			}
			addCell(cell);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Every new touch wipes the previous pattern along with its Wrong colour.
				clearPattern();
				if (onPatternListener != null) {
					onPatternListener.onPatternCleared();
				}
				inProgress = false;
				detect(event.getX(), event.getY());
				touchX = event.getX();
				touchY = event.getY();
				invalidate();
				return true;
			case MotionEvent.ACTION_MOVE:
				// Batched historical samples are checked too, so a fast swipe still picks up dots
				// passed between two events.
				for (int i = 0; i < event.getHistorySize(); i++) {
					detect(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				detect(event.getX(), event.getY());
				touchX = event.getX();
				touchY = event.getY();
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
				touchX = -1;
				// A release without any dot reports nothing. A finished pattern stays on screen
				// until the next touch or clearPattern.
				if (!pattern.isEmpty()) {
					inProgress = false;
					if (onPatternListener != null) {
						onPatternListener.onPatternDetected(new ArrayList<Cell>(pattern));
					}
				}
				invalidate();
				return true;
			case MotionEvent.ACTION_CANCEL:
				touchX = -1;
				// A cancel before any dot was hit leaves the view as it is.
				if (inProgress) {
					inProgress = false;
					clearPattern();
					if (onPatternListener != null) {
						onPatternListener.onPatternCleared();
					}
				}
				return true;
			default:
				return false;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		// With no height limit, as inside a ScrollView, the height follows the width; the view is
		// always measured square.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			h = w;
		}
		int size = Math.min(w, h);
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int color = displayMode == DisplayMode.Wrong ? Color.RED : Color.rgb(0x33, 0x99, 0xff);
		// The dot radius is a sixth of a square, so 100 px squares give about 16.7 px. Unjoined
		// dots are drawn at half that, and lines at half the radius.
		float radius = Math.min(squareWidth(), squareHeight()) / 6f;
		linePaint.setColor(color);
		linePaint.setStrokeWidth(radius / 2f);
		for (int i = 1; i < pattern.size(); i++) {
			Cell a = pattern.get(i - 1);
			Cell b = pattern.get(i);
			canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), linePaint);
		}
		// touchX is -1 after a release, so the trailing line ends with the gesture.
		if (inProgress && touchX >= 0 && !pattern.isEmpty()) {
			Cell last = pattern.get(pattern.size() - 1);
			canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, linePaint);
		}
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				dotPaint.setColor(drawn[r][c] ? color : Color.GRAY);
				canvas.drawCircle(centerX(c), centerY(r), drawn[r][c] ? radius : radius / 2f, dotPaint);
			}
		}
	}
}
