/*
 * Cell text view that paints markers around its text: a ring when marked as today, a filled disc
 * when checked, and a small dot when it has a schedule. Drawing order matters. The ring and disc
 * are drawn before super.onDraw so they sit under the text, and the dot is drawn after so it stays
 * visible on a checked cell, where it turns white. setCheckedCell and setToday redraw at once,
 * while setHasSchedule waits for the next draw.
 */
package com.calvivik.pad.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

public class CalCheckedTextView extends CheckedTextView {

    private boolean hasSchedule =false,isToday=false,isCheckedCell;
    /**
     * These fields are static, so the size read by the first cell drawn is shared by every
     * instance, and cells of another size reuse it.
     */
    private static int height,width;
    public CalCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onDraw(Canvas canvas) {
        if(height==0)height=getHeight();
        if(width==0)width=getWidth();
        drawToday(canvas);
        drawChecked(canvas);
        super.onDraw(canvas);
        drawSchedule(canvas);
    }
    
    private void drawToday(Canvas canvas){
        if(isToday){
            Paint paint = getDrawPaint("#017afd");
            // The default stroke width of 0 becomes 3.
            paint.setStrokeWidth(paint.getStrokeWidth() + 3);
            paint.setStyle(Style.STROKE);
            // The radius is half the height minus 4, which keeps the thickened ring inside the
            // cell. For example, a 60 px tall cell gets a radius of 26 centred at half the width
            // and y 30.
            canvas.drawCircle(width / 2, height / 2, height / 2 - 4, paint);
        }
    }

    private void drawSchedule(Canvas canvas){
        if(hasSchedule){
            Paint paint = getDrawPaint("#017afd");
            if(isCheckedCell){
                paint.setColor(Color.parseColor("#ffffff"));
            }
            int half_width=width/2;
            int point_height = height-8;
            // The dot has radius 3 and is centred 8 px above the bottom edge.
            canvas.drawCircle(half_width,point_height,3,paint);
        }
    }
    
    private void drawChecked(Canvas canvas){
        if(isCheckedCell){
            int half_height=height/2;
            int half_width=width/2;
            // The disc's radius is half the height, so it touches the top and bottom of the cell.
            canvas.drawCircle(half_width, half_height, half_height, getDrawPaint("#017afd"));
        }
        
    }

    private Paint getDrawPaint(String color){
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor(color));
        return paint;
    }
    public boolean isCheckedCell() {
        return isCheckedCell;
    }

    public void setCheckedCell(boolean isCheckedCell) {
        this.isCheckedCell = isCheckedCell;
        invalidate();
    }

    public boolean isHasSchedule() {
        return hasSchedule;
    }

    public void setHasSchedule(boolean hasSchedule) {
        this.hasSchedule = hasSchedule;
    }

    public boolean isToday() {
        return isToday;
    }

    public void setToday(boolean isToday) {
        this.isToday = isToday;
        invalidate();
    }

}
