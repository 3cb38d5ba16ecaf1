/*
 * Stacks an EditText under a full-size ScrawlView so that pen input lands on the ink layer first.
 * Each finished stroke is added to a StrokesRecognizer and submitted, and submit returns a session
 * id. Only the newest session's best candidate is kept. It is committed into the EditText through
 * an InputConnection once the configured waiting time has passed since the last stroke ended, and
 * then the ink and the recognizer are cleared. A stroke whose bounding box stays under about 5 dp
 * is treated as a tap. If that tap lands away from the caret, the caret moves there and the stroke
 * is not recognized.
 */
package com.elnovex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.elnovex.epen.R;
import com.elnovex.epen.StrokesRecognizer;
import com.elnovex.epen.StrokesRenderer;
import com.elnovex.epen.scrawl.Scrawl;
import com.elnovex.epen.scrawl.ScrawlView;
import com.elnovex.recognizer.latest.EventListener;
import com.elnovex.recognizer.latest.Result;
import com.elnovex.util.Disposable;

public class HandwritingTextEditor extends FrameLayout implements Disposable {

    private static final String TAG = "HandwritingTextEditor";

    private static final boolean DEBUG = false;

    private static final float DEFALUT_STROKE_WIDTH = 3;

    /**
     * Milliseconds. It is compared against differences of SystemClock.elapsedRealtime.
     */
    private static final long DEFAULT_WAITING_TIME = 1000;

    private static final float DEFAULT_TEXT_SIZE = 30;

    /**
     * Five density-independent pixels converted to pixels once, at class load, using the system
     * display metrics.
     */
    private static final float IS_PEN_CLICK_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
            Resources.getSystem().getDisplayMetrics());

    private final EditText mEditText;

    private ScrawlView mInkCanvas;

    private StrokesRecognizer mRecognizer;

    /**
     * Holds the id returned by the latest submit, or -1 before any submit and after dispose.
     * Results from any other session are dropped.
     */
    private int mCurrentRecognizeId;

    /**
     * Set to elapsedRealtime at the end of each stroke sent to the recognizer. It is the base of
     * the commit delay.
     */
    private long mLastStrokeEndTime;

    /**
     * Set at a non-eraser stroke start and cleared when a stroke is sent for recognition. While it
     * is true, results are neither stored nor committed.
     */
    private boolean mIsWritting = false;

    private long mRecognizerWaitingTime = DEFAULT_WAITING_TIME;

    public HandwritingTextEditor(Context context) {
        super(context);
        mEditText = new EditText(context);
        init(context);
    }

    public HandwritingTextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEditText = new EditText(context, attrs);
        init(context);
    }

    public HandwritingTextEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mEditText = new EditText(context, attrs, defStyle);
        init(context);
    }

    /**
     * The EditText is added before the ink canvas, so the FrameLayout draws the ink on top and
     * dispatches touches to it first. The recognizer listener is created last and takes its
     * InputConnection from the EditText that already exists.
     */
    private void init(Context context) {
        initEditText();
        initInkCanvas();
        initRecognizer();
    }

    private void initEditText() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        addView(mEditText, layoutParams);
        mEditText.setTextSize(DEFAULT_TEXT_SIZE);
        mEditText.setId(R.id_2.edit_text);
    }

    private void initInkCanvas() {
        mInkCanvas = new ScrawlView(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        addView(mInkCanvas, layoutParams);
        mInkCanvas.setHandwritingEventListener(new MyHandwritingEventListener());
        mInkCanvas.setStrokeWidth(DEFALUT_STROKE_WIDTH);
        mInkCanvas.setId(-1);
    }

    private void initRecognizer() {
        mCurrentRecognizeId = -1;
        mRecognizer = new StrokesRecognizer(getContext());
        mRecognizer.setEventListener(new RecognizerEventListener());
    }

    public EditText getEditText() {
        return mEditText;
    }

    public Scrawl getInkCanvas() {
        return mInkCanvas;
    }

    /**
     * An invisible canvas receives no touch events, so input then goes to the EditText below.
     */
    public void enableHandwriting(boolean fEnable) {
        if (fEnable) {
            mInkCanvas.setVisibility(VISIBLE);
        } else {
            mInkCanvas.setVisibility(INVISIBLE);
        }
    }

    /**
     * When showSoftInput reports that the keyboard was not shown, a forced toggle through the
     * window token is tried instead.
     */
    public void showSoftInput(boolean fShow) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (fShow) {
            if (!imm.showSoftInput(mEditText, 0)) {
                imm.toggleSoftInputFromWindow(getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        } else {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /**
     * Takes effect from the next onComplete. A submit that is already posted keeps its old delay.
     */
    public void setRecognizerWaitingTime(int time) {
        mRecognizerWaitingTime = time;
    }

    @Override
    public void dispose() {
        disposeRecognizer();
    }

    /**
     * Resetting the session id makes later results with an earlier id fail the session checks.
     */
    private void disposeRecognizer() {
        mCurrentRecognizeId = -1;
        if (mRecognizer != null) {
            mRecognizer.dispose();
            mRecognizer = null;
        }
    }

    /**
     * Holds the latest accepted candidate and its session id between onComplete and the possibly
     * delayed commit.
     */
    private class RecognizerEventListener implements EventListener {

        private String mResult;

        private int mResultId;

        private final InputConnection mInputConnection;

        private final Handler mResultHandler;

        public RecognizerEventListener() {
            EditorInfo editorInfo = new EditorInfo();
            mInputConnection = mEditText.onCreateInputConnection(editorInfo);
            // The no-argument Handler binds to the looper of the thread that builds the editor.
            // The delayed commit runs on that thread.
            mResultHandler = new Handler();
        }

        private final Runnable mSubmitResultRunnable = new Runnable() {

            @Override
            public void run() {
                submitRecognizeResult();
            }

        };

        private void submitRecognizeResult() {
            // Re-checked when the delayed run fires. A stroke started or a newer session submitted
            // since the post turns this into a no-op. A cursor position of 1 puts the caret
            // after the committed text.
            if (mResult != null && !mIsWritting && mResultId == mCurrentRecognizeId) {
                mInputConnection.commitText(mResult, 1);
                mResult = null;
                // The ink and the recognizer are cleared only after a commit, so the strokes of
                // one word build up across sessions until their text is committed. Setting mResult
                // to null keeps a second run from committing the same text again.
                mInkCanvas.clear();
                mRecognizer.clear();
            }
        }

        @Override
        public void onComplete(int session, Result result) {
            if (!mIsWritting && mCurrentRecognizeId == session) {
                mResult = result.getBestCandidate();
                mResultId = session;
                long delayTime = SystemClock.elapsedRealtime() - mLastStrokeEndTime;
                mResultHandler.removeCallbacks(mSubmitResultRunnable);
                if (delayTime >= mRecognizerWaitingTime) {
                    submitRecognizeResult();
                } else {
                    mResultHandler.postDelayed(mSubmitResultRunnable, mRecognizerWaitingTime - delayTime);
                }
            }
        }

        @Override
        public void onCancel(int session) {
        }

    }

    /**
     * The int values returned to the ScrawlView are flags that it interprets. Its code defines
     * their meaning.
     */
    private class MyHandwritingEventListener extends Scrawl.AbstractHandwritingEventListener {

        private final RectF mStrokeRegion = new RectF();
        
        private boolean mIsPenClick = true;
        
        private final PointF mClickPoint =  new PointF();

        @Override
        public int onStrokeStart(MotionEvent event) {
            // Eraser strokes leave the writing flag and the tap tracking untouched.
            if (event.getToolType(0) != MotionEvent.TOOL_TYPE_ERASER) {
                mIsWritting = true;
                mIsPenClick = true;
                float x = event.getX();
                float y = event.getY();
                mStrokeRegion.set(x, y, x, y);
                mClickPoint.set(x, y);
                return 18;
            }
            return 1;
        }

        /**
         * The bounding box grows with every batched historical sample and with the current point.
         * Once either side reaches the threshold, the tap flag stays false for the rest of the
         * stroke because the check is skipped. For example, with a 10 px threshold, a 12 × 3 px
         * box is no longer a tap.
         */
        @Override
        public int onPenMove(MotionEvent event) {
            int result = 2;
            if(mIsPenClick) {
                final int count = event.getHistorySize();
                for (int i = 0; i < count; i++) {
                    mStrokeRegion.union(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                mStrokeRegion.union(event.getX(), event.getY());
                mIsPenClick = mStrokeRegion.width() < IS_PEN_CLICK_WIDTH
                        && mStrokeRegion.height() < IS_PEN_CLICK_WIDTH;
                if(mIsPenClick) {
                    result |= 0x30;
                    mClickPoint.set(event.getX(), event.getY());
                }
            }
            return result;
        }

        @Override
        public int onStrokeEnd(StrokesRenderer stroke) {
            if(mIsPenClick) {
                // Both views fill the same frame, so canvas coordinates serve directly as EditText
                // coordinates. A tap on the caret's current offset falls through and is recognized
                // like any other stroke.
                int newOffset = mEditText.getOffsetForPosition(mClickPoint.x, mClickPoint.y);
                int currentOffset = mEditText.getSelectionStart();
                if(currentOffset != newOffset) {
                    mEditText.setSelection(newOffset);
                    // This early return skips recognition and leaves mIsWritting and
                    // mLastStrokeEndTime unchanged.
                    return 1;
                }
            }
            
            
            // The flag and the timestamp are set before submit, so an onComplete for this session
            // sees writing as finished and measures its delay from this stroke's end.
            mIsWritting = false;
            mLastStrokeEndTime = SystemClock.elapsedRealtime();
            // recognize the stroke.
            mRecognizer.addStroke(stroke);
            mCurrentRecognizeId = mRecognizer.submit();
            return 2;
        }

    }

}
