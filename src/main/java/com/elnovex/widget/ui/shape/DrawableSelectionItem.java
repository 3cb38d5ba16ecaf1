/*
 * A selection handle drawn as a Drawable. Its bounds keep the drawable's intrinsic size and are
 * placed so the drawable is centered on the handle point, except for position 9, where the point
 * is the top-left corner. setPoint moves and invalidates the drawable, getPoint removes the offset
 * again, and hit tests use the same bounds.
 */
package com.elnovex.widget.ui.shape;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class DrawableSelectionItem extends SelectionItem {

    private Drawable mDrawable = null;
    private Rect mBounds = new Rect();
    private int mOffsetX = 0;
    private int mOffsetY = 0;

    public DrawableSelectionItem(int position, Drawable d) {
        super(position);
        mDrawable = d;
        // The bounds must be sized before computeOffset, which reads their width and height.
        mBounds.set(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
        computeOffset();
    }

    @Override
    public void setPoint(float x, float y) {
        // Example: a 40×40 icon has offset (−20,−20), so setPoint(100.4, 99.6) places its bounds
        // at (80,80,120,120).
        mBounds.offsetTo(Math.round(x) + mOffsetX, Math.round(y) + mOffsetY);
        Drawable drawable = getDrawable();

        drawable.invalidateSelf();
        drawable.setBounds(mBounds);
        drawable.invalidateSelf();
    }

    @Override
    public void getPoint(Point point) {
        point.x = mBounds.left - mOffsetX;
        point.y = mBounds.top - mOffsetY;
    }

    @Override
    public Drawable getDrawable() {
        return mDrawable;
    }

    @Override
    public boolean intersectsItem(float px, float py) {
        // Coordinates are truncated to int; Rect.contains includes the left and top edges but
        // excludes the right and bottom.
        return mBounds.contains((int) px, (int) py);
    }

    private void computeOffset() {
        if (mPosition == 9) {
            mOffsetX = 0;
            mOffsetY = 0;
        } else {
            // 以图标中心对齐到控制点
            mOffsetX = -mBounds.width() / 2;
            mOffsetY = -mBounds.height() / 2;
        }
    }
}
