/*
 * Holds the parsed chart in three lists and a CanvasBean, with every coordinate as a string in dp.
 * onMeasure sizes the view to the CanvasBean's maximum width and height. onDraw paints the groups
 * first, then the lines, then the nodes, so nodes cover line ends and lines cover frames. All
 * lengths go through bounds(), which onTouchEvent also uses, so hit tests match what is drawn. The
 * list setters do not trigger a redraw; setCanvasBean only requests a new layout.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calvivik.view.bean.CanvasBean;
import com.calvivik.view.bean.Group;
import com.calvivik.view.bean.Line;
import com.calvivik.view.bean.NodeChart;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Draws a workflow chart from the server's layout: groups as dashed frames, lines as polylines
 * through their points (passed lines in green), nodes as boxes with their names (a node that
 * still has operators in orange). Coordinates are the server's, in dp. Tapping a node reports it.
 */
public class ChartView extends View {

	/**
	 * Matches signed integers and decimals, so any separators between them are skipped;
	 * "10,20;30,40" yields 10, 20, 30 and 40.
	 */
	private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

	private List<NodeChart> nodes = new ArrayList<NodeChart>();
	private List<Line> lines = new ArrayList<Line>();
	private List<Group> groups = new ArrayList<Group>();
	private CanvasBean canvasBean;
	private onClickNodeListener nodeClickListener;
	private final Paint nodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint groupPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Pixels per dp, used to turn the server's dp values into pixels.
	 */
	private final float density;

	public ChartView(Context context) {
		this(context, null);
	}

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2 * density);
		groupPaint.setStyle(Paint.Style.STROKE);
		groupPaint.setColor(Color.GRAY);
		// Dashes 6 dp long with 4 dp gaps, both scaled to pixels.
		groupPaint.setPathEffect(new DashPathEffect(new float[] { 6 * density, 4 * density }, 0));
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(12 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public interface onClickNodeListener {
		public void onClickNode(NodeChart node);
	}

	public void setNodeClickListener(onClickNodeListener nodeClickListener) {
		this.nodeClickListener = nodeClickListener;
	}

	public void setNodes(List<NodeChart> nodes) {
		this.nodes = nodes;
	}

	public void setLines(List<Line> lines) {
		this.lines = lines;
	}

	public void setGroups(List<Group> groups) {
		this.groups = groups;
	}

	public void setCanvasBean(CanvasBean canvasBean) {
		this.canvasBean = canvasBean;
		requestLayout();
	}

	/**
	 * A null value throws on trim and, like any text that does not parse, is caught and gives 0,
	 * so a bad field is drawn as zero instead of failing.
	 */
	private static float number(String value) {
		try {
			return Float.parseFloat(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** All numbers of a point list such as "10,20;30,40", in order. */
	private static List<Float> numbers(String value) {
		List<Float> list = new ArrayList<Float>();
		if (value != null) {
			Matcher m = NUMBER.matcher(value);
			while (m.find()) {
				list.add(Float.valueOf(m.group()));
			}
		}
		return list;
	}

	private RectF bounds(String x, String y, String width, String height) {
		float left = number(x) * density;
		float top = number(y) * density;
		// Width and height are added to the scaled left and top; x "10" and width "50" at density
		// 2 give left 20 and right 120.
		return new RectF(left, top, left + number(width) * density, top + number(height) * density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (canvasBean == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// A missing or bad size parses as 0, and the suggested minimum then takes over;
		// resolveSize caps the result at an AT_MOST limit and uses an EXACTLY size as given.
		int w = (int) (number(canvasBean.getMaxWidth()) * density);
		int h = (int) (number(canvasBean.getMaxHeight()) * density);
		setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Group group : groups) {
			RectF r = bounds(group.getX(), group.getY(), group.getWidth(), group.getHeight());
			canvas.drawRect(r, groupPaint);
			if (group.getText() != null) {
				// The paint centres text, so x is moved right by half the text width; the text
				// then starts 4 dp inside the frame's left edge, with its baseline one text height
				// plus 2 dp below the top.
				canvas.drawText(group.getText(), r.left + textPaint.measureText(group.getText()) / 2 + 4 * density,
						r.top + textPaint.getTextSize() + 2 * density, textPaint);
			}
		}
		for (Line line : lines) {
			// newPoints is used when it is not empty; otherwise points is used, and a null value
			// yields no numbers and draws nothing.
			String points = line.getNewPoints() != null && line.getNewPoints().length() > 0 ? line.getNewPoints() : line.getPoints();
			List<Float> p = numbers(points);
			boolean passed = "1".equals(line.getIspass()) || "true".equalsIgnoreCase(line.getIspass());
			linePaint.setColor(passed ? Color.rgb(0x2e, 0xa0, 0x43) : Color.GRAY);
			// Numbers come as x,y pairs, and each step joins the previous pair to the current one.
			// With 6 numbers (3 points), i takes the values 3 and 5 and draws two segments. A
			// trailing odd number is ignored, and fewer than 4 numbers draw nothing.
			for (int i = 3; i < p.size(); i += 2) {
				canvas.drawLine(p.get(i - 3) * density, p.get(i - 2) * density, p.get(i - 1) * density, p.get(i) * density, linePaint);
			}
		}
		for (NodeChart node : nodes) {
			RectF r = bounds(node.getX(), node.getY(), node.getWidth(), node.getHeight());
			// Any non-empty operator names select the orange fill; every other node gets pale
			// blue.
			boolean current = node.getOperatorNames() != null && node.getOperatorNames().length() > 0;
			nodePaint.setStyle(Paint.Style.FILL);
			nodePaint.setColor(current ? Color.rgb(0xff, 0xb3, 0x47) : Color.rgb(0xd6, 0xe9, 0xff));
			canvas.drawRoundRect(r, 6 * density, 6 * density, nodePaint);
			// The same rounded rectangle is drawn again as a dark outline over the fill.
			nodePaint.setStyle(Paint.Style.STROKE);
			nodePaint.setColor(Color.DKGRAY);
			canvas.drawRoundRect(r, 6 * density, 6 * density, nodePaint);
			if (node.getNodeName() != null) {
				// The baseline sits a third of the text size below the centre, which roughly
				// centres the text vertically.
				canvas.drawText(node.getNodeName(), r.centerX(), r.centerY() + textPaint.getTextSize() / 3, textPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Claiming ACTION_DOWN is what makes the view receive the later ACTION_UP.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP && nodeClickListener != null) {
			// Only the first node in list order whose rectangle holds the lift point is reported,
			// even where nodes overlap.
			for (NodeChart node : nodes) {
				if (bounds(node.getX(), node.getY(), node.getWidth(), node.getHeight()).contains(event.getX(), event.getY())) {
					nodeClickListener.onClickNode(node);
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}
}
