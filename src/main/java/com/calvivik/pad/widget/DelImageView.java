/*
 * Image view that can overlay a small delete badge, a red circle with a white cross, in its
 * top-right corner while hasDel is true. setHasDel does not invalidate, so the badge appears or
 * disappears on the next redraw. The long-press flag is only stored and returned.
 */
package com.calvivik.pad.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

@SuppressLint("NewApi")
public class DelImageView extends ImageView {
    
    @SuppressWarnings("unused")
    private Context context;
    
    private Paint paint = new Paint();

    private boolean hasDel = false;
    private Bitmap close;
    
    private boolean isLongPress = false;
    
    public interface onCloseListener{
        void setOnCloseListener(View _v);
    }
    
    public interface onContentListener{
        void setOnContentListener(View _v);
    }
    
    public DelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint.setAntiAlias(true);
        paint.setDither(true);
    }
    
    public boolean isLongPress() {
        return isLongPress;
    }

    public void setLongPress(boolean isLongPress) {
        this.isLongPress = isLongPress;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(hasDel){
            int close_width=20;
            int close_hight=20;
            // The badge centre is 10 px from the right edge and 10 px from the top with radius 10,
            // so the circle touches both edges. For example, in a 100 px wide view the centre is
            // (90, 10).
            int x_x = this.getWidth()-10;
            int x_y = close_hight/2;
            int x_x_x = 2;
            
            paint.setColor(Color.RED);
            canvas.drawCircle(x_x, x_y, x_y, paint);
            paint.setColor(Color.WHITE);
            canvas.save();
            // Rotating 45 degrees about the badge centre turns the horizontal and vertical strokes
            // below into an X. The save and restore calls keep the rotation out of later drawing.
            canvas.rotate(45, x_x, x_y);
            // The horizontal stroke runs from 2 px inside the badge's left side to 2 px inside its
            // right, 82 to 98 at width 100. The vertical stroke runs from y 2 to 18.
            canvas.drawLine(this.getWidth()-close_width+x_x_x, x_y, this.getWidth()-x_x_x, x_y, paint);
            canvas.drawLine(x_x, x_x_x, x_x, 18, paint);
            canvas.restore();
        }
    }
    
    public void setHasDel(boolean hasDel){
        this.hasDel=hasDel;
    }
    
    public boolean isHasDel(){
        return this.hasDel;
    }
}
