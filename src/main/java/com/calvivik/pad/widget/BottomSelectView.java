/*
 * Custom view that draws three checkbox bitmaps in a row near its bottom and reports which one the
 * finger is over. Drawing rebuilds the list of box positions that touch handling tests against, so
 * touches register only after the first draw. Down and move events select the box under the
 * finger, notify the listener and redraw it with the selected bitmap. An up event reports the last
 * selection, then resets it to -1 and redraws.
 */
package com.calvivik.pad.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.calvivik.pad.R;

import java.util.ArrayList;
import java.util.List;

public class BottomSelectView extends View {
    private List<Point> points = new ArrayList<Point>(1);
    private int width, height;
    private Bitmap bitmap, bitmap_focused;
    /**
     * Both bitmaps are placed and hit-tested using the unselected bitmap's size.
     */
    private float bitmapWidth, bitmapHight;
    private int count;
    Paint paint = new Paint();
    private OnTouchBottomSelectListener onTouchBottomSelectListener;
    private Context context ;
    public BottomSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }
    /**
     * 功能:初始化控件
     */
    private void init() {
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.check_box_unselected);
        bitmap_focused = BitmapFactory.decodeResource(getResources(), R.drawable.check_box_selected);
        bitmapWidth = bitmap.getWidth();
        bitmapHight = bitmap.getHeight();
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setAntiAlias(true);
    }
    

    /**
     * Index of the highlighted box, 0 to 2, or -1 when none is selected.
     */
    private int currSelected = -1;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Width and height are read on the first draw that sees a nonzero value and are kept after
        // that.
        if (width == 0)
            width = getWidth();
        if (height == 0)
            height = getHeight();
        float x = width / 2.0f;
        // Boxes sit two bitmap heights above the bottom edge.
        float y = height - bitmapHight *2;
        float increase = -1.5f;
        points.clear();
        for(int i = 0; i < 3 ; i++) {
            // Offsets step through -1.5, 0 and 1.5 bitmap widths from the centre. For example,
            // width 300 and bitmap width 40 give left edges at 90, 150 and 210, with 20 px gaps
            // between boxes.
            float tempX = x + bitmapWidth * increase;
            if(i == currSelected )
            canvas.drawBitmap(bitmap_focused, tempX, y , paint);
            else 
            canvas.drawBitmap(bitmap, tempX, y , paint);
            // Points are rebuilt on every draw, so the list holds one entry per bitmap. The hit test
            // stops at the first match.
            points.add(new Point( tempX , y ));
            increase+=1.5f;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            downOrMove(event , x);
            break;
        case MotionEvent.ACTION_UP:
            if(onTouchBottomSelectListener != null){
                // The listener gets the index selected at lift-off. It is -1 if no down or move in
                // this gesture landed on a box, and moving off a box keeps the last index.
                onTouchBottomSelectListener.OnTouchBottomChanged(event, currSelected);
          
            }
            currSelected = -1;
            invalidate();
            Toast.makeText(context, "up" , 1000).show();
            break;
        default:
            break;
        }
       
        return true;
    }
    private void downOrMove(MotionEvent event , float x) {
        for (int i = 0; i < points.size(); i++) {
            float tempX = points.get(i).getX();
            // Only x is tested, so a touch at any height inside a box's horizontal span selects
            // it. With left edges 90, 150 and 210 and width 40, x = 100 selects box 0 and x = 140
            // selects nothing.
            if (x >= tempX && x <= bitmapWidth + tempX) {
                if (onTouchBottomSelectListener != null) {
                    // The listener is called on every down or move inside a box, including
                    // repeated moves within the same box.
                    onTouchBottomSelectListener.OnTouchBottomChanged(event , i);
                }
                currSelected = i;
                invalidate();
                Toast.makeText(context, "down_move_" + i , 1000).show();
                break;
            }
        }
    }
    /**
     * Holds the top-left corner of one drawn box; the hit test reads only x.
     */
    class Point {
        private Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        float x, y;

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }

    }

    public void setCount(int count) {
        this.count = count;
    }

    public interface OnTouchBottomSelectListener {
        void OnTouchBottomChanged(MotionEvent event , int position);
    }
    public void setOnTouchBottomSelectListener(OnTouchBottomSelectListener onTouchBottomSelectListener) {
        this.onTouchBottomSelectListener = onTouchBottomSelectListener;
    }
}
