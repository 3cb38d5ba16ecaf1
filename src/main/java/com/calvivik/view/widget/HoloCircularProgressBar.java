/*
 * Draws a circular progress indicator: a translucent filled disc and, once setCanDrawEdge(true) is
 * called, a stroked arc that starts at twelve o'clock and sweeps clockwise by progress times 360
 * degrees, with an optional small thumb dot at its end. The constructor reads styled attributes,
 * builds the Paint objects through the update methods, and only then clears mIsInitializing, so
 * setProgress redraws only after construction. onMeasure fixes the radius, the origin-centered
 * bounds and the canvas offsets that onDraw translates by before drawing. Pressing the view raises
 * the disc's alpha, and progress, marker progress and both colors are kept across instance-state
 * saving in a Bundle.
 */
package com.calvivik.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.calvivik.pad.R;

public class HoloCircularProgressBar extends View
{
   /**
    * Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState;
    * INSTANCE_STATE_SAVEDSTATE wraps the base View's own state.
    */
   private static final String INSTANCE_STATE_MARKER_PROGRESS = "marker_progress";
   private static final String INSTANCE_STATE_PROGRESS = "progress";
   private static final String INSTANCE_STATE_PROGRESS_BACKGROUND_COLOR = "progress_background_color";
   private static final String INSTANCE_STATE_PROGRESS_COLOR = "progress_color";
   private static final String INSTANCE_STATE_SAVEDSTATE = "saved_state";
   private static final String TAG = HoloCircularProgressBar.class.getSimpleName();
   private int mProgressBackgroundColor;
   private int mProgressColor;

   private Context context;
   /**
    * Stays true for the whole constructor, so the setProgress call made there skips invalidate.
    */
   private boolean mIsInitializing = true; // <- check if still initializing or not
   private Paint mBackgroundColorPaint = new Paint();
   /**
    * Default used until the constructor reads the stroke_width attribute; mThumbRadius is then
    * reset to twice the final value.
    */
   private int mCircleStrokeWidth = 3;
   private int mThumbRadius = 20;

   /**
    * Circle bounds centered on (0, 0); onDraw translates the canvas so that this origin lands on
    * the square's center.
    */
   private final RectF mCircleBounds = new RectF();

   private float mProgress = .3f;

   private Paint mProgressColorPaint;

   private Paint mMarkerColorPaint;

   private Paint mThumbColorPaint = new Paint();

   private Paint bgPaint;
   private int bgColor;

   private float mMarkerProgress = 0.0f;

   private boolean mIsMarkerEnabled = false; // <- by default the marker does not show
   private boolean mIsThumbEnabled = false; // <- by default the thumb does not show

   private float mRadius;
   private float mThumbPosX;
   private float mThumbPosY;
   private float mTranslationOffsetX;
   private float mTranslationOffsetY;

   private int mHorizontalInset = 0;
   private int mVerticalInset = 0;
   /**
    * Set when setProgress gets a value above 1; onDraw then draws a full ring, while mProgress
    * keeps only the fractional part for the thumb.
    */
   private boolean mOverrdraw = false;

   private final int mGravity;

   /**
    * Reused for each thumb draw so onDraw allocates no RectF for it.
    */
   private final RectF mSquareRect = new RectF();

   /**
    * Splits the spare space (dx, dy) left over from fitting the square of side min. For example,
    * 200x300 gives min 200 and dy 100, so centered gravity puts the square 50 px down.
    */
   @SuppressLint("NewApi")
   private void computeInsets(final int dx, final int dy) {

      // On API 17 and later, START and END gravity are resolved into LEFT or RIGHT using the
      // layout direction before the masks are applied.
      int absoluteGravity = mGravity;

      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

         final int layoutDirection = getLayoutDirection();
         absoluteGravity = Gravity.getAbsoluteGravity(mGravity, layoutDirection);

      }

      switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
         case Gravity.LEFT:
            mHorizontalInset = 0;
            break;
         case Gravity.RIGHT:
            mHorizontalInset = dx;
            break;
         case Gravity.CENTER_HORIZONTAL:
         default:
            mHorizontalInset = dx / 2;
            break;
      }
      switch (absoluteGravity & Gravity.VERTICAL_GRAVITY_MASK) {
         case Gravity.TOP:
            mVerticalInset = 0;
            break;
         case Gravity.BOTTOM:
            mVerticalInset = dy;
            break;
         case Gravity.CENTER_VERTICAL:
         default:
            mVerticalInset = dy / 2;
            break;
      }
   }

   /**
    * Degrees of arc sweep; progress 0.3 gives 108.
    */
   private float getCurrentRotation()
   {
	   return 360 * mProgress;
   }

   public float getMarkerProgress()
   {
      return mMarkerProgress;
   }

   private float getMarkerRotation()
   {
      return 360 * mMarkerProgress;
   }

   /**
    * Getter for progress.
    * @return progress.
    */
   public float getProgress()
   {
      return mProgress;
   }

   /**
    * progress color getter.
    * @return progress color
    */
   public int getProgressColor()
   {
      return mProgressColor;
   }

   /**
    * Getter that indicates whether the marker is enabled or not.
    * @return true if enabled, false otherwise
    */
   public boolean isMarkerEnabled()
   {
      return mIsMarkerEnabled;
   }

   /**
    * Getter for thumb enabled flag.
    * @return true if enabled, false otherwise
    */
   public boolean isThumbEnabled()
   {
      return mIsThumbEnabled;
   }

   public HoloCircularProgressBar(final Context context)
   {
      this(context, null);
   }

   public HoloCircularProgressBar(final Context context, final AttributeSet attrs)
   {
      this(context, attrs, R.attr.circularProgressBarStyle);
   }

   public HoloCircularProgressBar(final Context context, final AttributeSet attrs, final int defStyle)
   {
      super(context, attrs, defStyle);
      this.context = context;
      final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.HoloCircularProgressBar, defStyle, 0);

      // These setters run while mCircleStrokeWidth still holds its default of 3, so their paints
      // are rebuilt below once setWheelSize has stored the attribute's width.
      setProgressColor(attributes.getColor(R.styleable.HoloCircularProgressBar_progress_color, context.getResources().getColor(R.color.work_center_pager_cicle_edge)));
      setProgressBackgroundColor(attributes.getColor(R.styleable.HoloCircularProgressBar_progress_background_color, Color.MAGENTA));
      setProgress(attributes.getFloat(R.styleable.HoloCircularProgressBar_progress, 0f));
      setMarkerProgress(attributes.getFloat(R.styleable.HoloCircularProgressBar_marker_progress, 0f));
      setWheelSize((int) attributes.getDimension(R.styleable.HoloCircularProgressBar_stroke_width, 2));
      mIsThumbEnabled = attributes.getBoolean(R.styleable.HoloCircularProgressBar_thumb_visible, false);
      // Read after setMarkerProgress, which forces the marker on, so this attribute decides the
      // final value.
      mIsMarkerEnabled = attributes.getBoolean(R.styleable.HoloCircularProgressBar_marker_visible, true);
      mGravity = attributes.getInt(R.styleable.HoloCircularProgressBar_android_gravity, Gravity.CENTER);
      attributes.recycle();
      // The thumb radius also shrinks the drawn radius in onMeasure: a stroke width of 4 gives 8
      // and, in a 200 px square, a radius of 92.
      mThumbRadius = mCircleStrokeWidth * 2;
      // Rebuild all three paints with the stroke width read above.
      updateBackgroundColor();
      updateMarkerColor();
      updateProgressColor();
      // The disc paint starts at alpha 70, the same value onTouchEvent restores on release.
      initBgPaint();
      mIsInitializing = false;
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {

         // ACTION_DOWN raises the disc to alpha 140 and UP or CANCEL returns it to 70; the event
         // is still passed to View.onTouchEvent, whose result is returned.
         if (bgPaint != null) {
            switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN:
                  bgPaint.setAlpha(140);
                  invalidate();
                  break;
               case MotionEvent.ACTION_CANCEL:
               case MotionEvent.ACTION_UP:
                  bgPaint.setAlpha(70);
                  invalidate();
                  break;
            }
         }
      return super.onTouchEvent(event);
   }

   @Override
   protected void onDraw(final Canvas canvas)
   {
      // The draw filter turns on anti-aliasing and bitmap filtering for every paint drawn on this
      // canvas.
      canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
      // After this, (0, 0) is the square's center, matching mCircleBounds, so the disc below is
      // centered there with radius mRadius.
      canvas.translate(mTranslationOffsetX, mTranslationOffsetY);

      float currentRotation = getCurrentRotation();

      /* draw bg color*/
      canvas.drawCircle(mCircleBounds.left+(mCircleBounds.right-mCircleBounds.left)/2, mCircleBounds.top+(mCircleBounds.bottom-mCircleBounds.top)/2, (mCircleBounds.right-mCircleBounds.left)/2, bgPaint);

      // Only the disc is drawn unless setCanDrawEdge(true) was called. The arc starts at 270
      // degrees, which is twelve o'clock in Canvas angles, and sweeps currentRotation degrees
      // clockwise, or a full 360 once progress has gone above 1; progress 0.3 sweeps 108 degrees.
      if (isCanDrawEdge()) {
         /* Draw progress */

         canvas.drawArc(mCircleBounds, 270.0f, mOverrdraw ? 360 : currentRotation, false, mProgressColorPaint);

         /* Draw progress thumb */
         if (isThumbEnabled()) {
            canvas.save();
            // The thumb point (mRadius, 0) sits at three o'clock, so rotating by currentRotation
            // minus 90 puts it at the arc's end: progress 0 at twelve o'clock, 0.25 at three
            // o'clock.
            canvas.rotate(currentRotation - 90);
            canvas.rotate(45, mThumbPosX, mThumbPosY);
            // The square is centered on the thumb point, so x and y below equal mThumbPosX and
            // mThumbPosY; mThumbRadius / 3 is integer division, so 6 gives 2.
            mSquareRect.left = mThumbPosX - mThumbRadius / 3;
            mSquareRect.right = mThumbPosX + mThumbRadius / 3;
            mSquareRect.top = mThumbPosY - mThumbRadius / 3;
            mSquareRect.bottom = mThumbPosY + mThumbRadius / 3;
            float x = mSquareRect.left + (mSquareRect.right - mSquareRect.left) / 2;
            float y = mSquareRect.top + (mSquareRect.bottom - mSquareRect.top) / 2;
            canvas.drawCircle(x, y, 2, mThumbColorPaint);
            canvas.restore();
         }
      }
   }

   @Override
   protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
   {
      // Height stays as measured while the width shrinks to min, so the circle fits a min-by-min
      // square at the top of the spare height, moved by gravity.
      final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
      final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
      final int min = Math.min(width, height);

      setMeasuredDimension(min, height);

      // Leaves mThumbRadius of margin between the circle and the square's edge.
      mRadius = 0.5f * min - mThumbRadius;

      mCircleBounds.set(-mRadius, -mRadius, mRadius, mRadius);
      // cos(0) and sin(0) place the thumb at (mRadius, 0), three o'clock before onDraw's rotation.
      mThumbPosX = (float) (mRadius * Math.cos(0));
      mThumbPosY = (float) (mRadius * Math.sin(0));

      // dx is 0, so the horizontal inset is 0 and only vertical gravity moves the square within
      // the spare height - min.
      computeInsets(0, height - min);

      // Moves the origin to the square's center. A 200x300 view with centered gravity gives 0 +
      // 100 = 100 and 50 + 100 = 150.
      mTranslationOffsetX = mHorizontalInset + 0.5f * min;
      mTranslationOffsetY = mVerticalInset + 0.5f * min;
   }

   @Override
   protected void onRestoreInstanceState(final Parcelable state)
   {
      // Only a Bundle is unpacked; any other Parcelable goes straight to the base class.
      if (state instanceof Bundle)
      {
         final Bundle bundle = (Bundle) state;
         // mOverrdraw is not saved and the saved mProgress is already below 1, so a value that had
         // gone above 1 comes back as its fractional part without the full ring.
         setProgress(bundle.getFloat(INSTANCE_STATE_PROGRESS));
         setMarkerProgress(bundle.getFloat(INSTANCE_STATE_MARKER_PROGRESS));
         final int progressColor = bundle.getInt(INSTANCE_STATE_PROGRESS_COLOR);
         // Paints are rebuilt only when a restored color differs from the current one.
         if(progressColor != mProgressColor)
         {
            mProgressColor = progressColor;
            updateProgressColor();
         }
         final int progressBackgroundColor = bundle.getInt(INSTANCE_STATE_PROGRESS_BACKGROUND_COLOR);
         if(progressBackgroundColor != mProgressBackgroundColor)
         {
            mProgressBackgroundColor = progressBackgroundColor;
            updateBackgroundColor();
         }

         // The base View state is unwrapped from the Bundle before being handed to super.
         super.onRestoreInstanceState(bundle.getParcelable(INSTANCE_STATE_SAVEDSTATE));
      }
      else
      {
         super.onRestoreInstanceState(state);
      }
   }

   @Override
   protected Parcelable onSaveInstanceState()
   {
      final Bundle bundle = new Bundle();
      bundle.putParcelable(INSTANCE_STATE_SAVEDSTATE, super.onSaveInstanceState());
      bundle.putFloat(INSTANCE_STATE_PROGRESS, mProgress);
      bundle.putFloat(INSTANCE_STATE_MARKER_PROGRESS, mMarkerProgress);
      bundle.putInt(INSTANCE_STATE_PROGRESS_COLOR, mProgressColor);
      bundle.putInt(INSTANCE_STATE_PROGRESS_BACKGROUND_COLOR, mProgressBackgroundColor);
      return bundle;
   }

   /**
    * Sets the marker enabled or disabled.
    * <p>If disabled, the marker is not drawn.</p>
    * @param enabled flag to enable/disable the marker
    */
   public void setMarkerEnabled(final boolean enabled)
   {
      mIsMarkerEnabled = enabled;
   }

   /**
    * Sets the marker progress.
    * <p>As a side effect, the marker is enabled if it was disabled.</p>
    * @param progress marker progress
    */
   public void setMarkerProgress(final float progress)
   {
      mIsMarkerEnabled = true;
      mMarkerProgress = progress;
   }

   public void setProgress(float progress) {
      // Equal values do nothing; the test compares with the stored fraction, so calling with 1.25
      // twice recomputes the same 0.25.
      if (progress != mProgress) {

         // Exactly 1 stays 1 for a full arc. Above 1 sets overdraw and keeps the fraction: 1.25
         // stores 0.25, and 2.0 stores 0, giving a full ring with the thumb at the top. Below 1
         // the value is kept, and negative input keeps its sign.
         if(progress == 1f) {
            mOverrdraw = false;
            mProgress = 1f;
         }else if(progress >= 1) {
            mOverrdraw = true;
            mProgress = progress % 1.0f;
         }else {
            mOverrdraw = false;
            mProgress = progress % 1.0f;
         }
         if (!mIsInitializing)
         {
            invalidate();
         }
      }
   }

   public void setProgressBackgroundColor(int progressBackgroundColor) {
      this.mProgressBackgroundColor = progressBackgroundColor;
      // The marker paint also takes the background color, so both are rebuilt.
      updateMarkerColor();
      updateBackgroundColor();
   }

   /**
    * Sets the progress color and the thumb color as well.
    * @param color progress color
    */
   public void setProgressColor(final int color) {
      // updateProgressColor builds both the arc paint and the thumb paint from this one color.
      mProgressColor = color;
      updateProgressColor();
   }

   /**
    * Enables or disables the progress thumb.
    * @param enabled true to enable, false to disable
    */
   public void setThumbEnabled(final boolean enabled) {
      mIsThumbEnabled = enabled;
   }

   /**
    * Sets the stroke width of the wheel.
    * @param diameter stroke width in pixels
    */
   private void setWheelSize(final int diameter)
   {
	   mCircleStrokeWidth = diameter;
   }

   /**
    * Setup drawing elements for the background wheel.
    */
   private void updateBackgroundColor()
   {
      // Each update method builds a fresh Paint that reads mCircleStrokeWidth at that moment, then
      // invalidates.
      mBackgroundColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      mBackgroundColorPaint.setColor(mProgressBackgroundColor);
      mBackgroundColorPaint.setStyle(Paint.Style.STROKE);
      mBackgroundColorPaint.setStrokeWidth(mCircleStrokeWidth);
      mBackgroundColorPaint.setAntiAlias(true);

      invalidate();
   }

   /**
    * Setup drawing elements for the marker.
    */
   private void updateMarkerColor()
   {
      mMarkerColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      mMarkerColorPaint.setColor(mProgressBackgroundColor);
      mMarkerColorPaint.setStyle(Paint.Style.STROKE);
      // Integer division: a wheel width of 3 gives a marker width of 1.
      mMarkerColorPaint.setStrokeWidth(mCircleStrokeWidth / 2);
      mMarkerColorPaint.setAntiAlias(true);

      invalidate();
   }

   /**
    * Setup drawing elements for the progress bar.
    */
   private void updateProgressColor()
   {
      mProgressColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      mProgressColorPaint.setColor(mProgressColor);
      mProgressColorPaint.setStyle(Paint.Style.STROKE);
      mProgressColorPaint.setStrokeWidth(mCircleStrokeWidth);
      mProgressColorPaint.setAntiAlias(true);

      mThumbColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      mThumbColorPaint.setColor(mProgressColor);
      mThumbColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      mThumbColorPaint.setStrokeWidth(mCircleStrokeWidth*2);
      mThumbColorPaint.setAntiAlias(true);

      invalidate();
   }

   public void setBgPaintColorAndAlpha(int color, int alpha){
      // bgPaint is created in the constructor, so this works any time afterwards; the alpha set
      // here lasts until the next press, which sets 140 and then 70.
      bgPaint.setColor(color);
      bgPaint.setAlpha(alpha);
      invalidate();
   }

   private void initBgPaint() {
      // The null check means the disc paint is created only once.
      if (bgPaint == null) {
         bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
         bgColor = context.getResources().getColor(R.color.work_center_pager_item);
         bgPaint.setColor(bgColor);
         bgPaint.setAlpha(70);
         bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
         bgPaint.setStrokeWidth(mCircleStrokeWidth);
         bgPaint.setAntiAlias(true);
      }
   }

   private boolean canDrawEdge;
   public boolean isCanDrawEdge() {
      return canDrawEdge;
   }

   /**
    * Does not invalidate, so the change shows at the next redraw.
    */
   public void setCanDrawEdge(boolean canDrawEdge) {
      this.canDrawEdge = canDrawEdge;
   }
}
