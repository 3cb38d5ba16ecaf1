/*
 * Extends the scrawl UI with handwriting recognition and long-press detection. onTouch first runs
 * isLongClick. A press held still for LONG_CLICK_TIME calls handleLongClickEvent once per gesture;
 * otherwise stylus events go to the inherited stroke painter and every other tool type goes to
 * handleFingerEvent. The stroke hooks collect finished strokes into mStrokesDataList and feed them
 * to mRecognizer. Its completion callback is posted to mRecognizerHandler and delayed to at least
 * RECOGNIZE_WAITING_MILLIONS after the last stroke. A result is applied only if its serial still
 * equals mRecognizeID, and subclasses receive it through doRecognizerChar and doRecognizerResult.
 */
package com.elnovex.widget.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elnovex.eink.recognizer.InkRecognizer;
import com.elnovex.eink.recognizer.InkRecognizerFactory;
import com.elnovex.epen.Strokes;
import com.elnovex.epen.StrokesRenderer;
import com.elnovex.widget.InkView;

import java.util.ArrayList;
import java.util.List;

public class FullScreenWritingUI extends ScrawlOnlyUI {

    private final static int REQUEST_RECOGNIZER = 1;
    private final static int FINISH_RECOGNIZER = 2;
    /**
     * Minimum quiet time, in milliseconds, between the end of the last stroke and the delivery of
     * a recognition result.
     */
    private final static long RECOGNIZE_WAITING_MILLIONS = 600L;
    /**
     * Hold time in milliseconds after which a press that still counts as a click becomes a long
     * click.
     */
    private final static long LONG_CLICK_TIME = 600L;
    private ArrayList<Strokes> mStrokesDataList = new ArrayList<Strokes>();;
    private RecognizerCallBack mCallback = new RecognizerCallBack();
    /**
     * Serial of the latest stroke sent to the recognizer, or -1 when no result should be applied;
     * a result with any other serial is dropped.
     */
    private int mRecognizeID = -1;
    /**
     * elapsedRealtime at the end of the last recognized stroke; the delivery delay is counted from
     * it.
     */
    private long mLatestRtime = 0;
    /**
     * True once a batch of strokes is done, so the next stroke start clears the painter and the
     * stroke list.
     */
    protected boolean mIsFinishReco = true;
    /**
     * True only when the factory created the recognizer here, which makes this class responsible
     * for disposing of it.
     */
    protected boolean mIsMyselfRecognizer = false;
    private Clicker mClicker = new Clicker();
    private InkRecognizerFactory mRecognizerFactory = new InkRecognizerFactory();
    /**
     * Ensures handleLongClickEvent runs once per long press; it is reset on up or cancel.
     */
    private boolean mIsExecuteOnce = true;
    private InkRecognizer mRecognizer;
    private long mCurrentTime = 0;
    /**
     * While true, events are consumed without reaching the pen or finger handlers, until up or
     * cancel.
     */
    private boolean mIsLongClick = false;

    public FullScreenWritingUI() {
    }

    public FullScreenWritingUI(InkRecognizer pRecognizer) {
        mRecognizer = pRecognizer;
    }

    @Override
    public void onLoad(InkView view) {
        super.onLoad(view);
        // The list is recreated here because onUnload sets it to null.
        mStrokesDataList = new ArrayList<Strokes>();
        mClicker.setDensity(view.getWindowdensity());
        initRecognizer(view.getContext());
    }

    private void initRecognizer(Context context) {
        if (mRecognizer == null) {
            mRecognizer = mRecognizerFactory.createRecognizer(context);
            mIsMyselfRecognizer = true;
        }
    }

    @Override
    public void onUnload() {
        mIsFinishReco = true;
        mStrokePainter.setHandwritingEventListener(null);
        if (mStrokePainter.getDrawable() != null) {
            InkView inkView = getInkView();
            if (inkView != null) {
                // Removes the painter's drawable from layer 2 of the ink canvas, so leftover ink
                // goes away with the UI.
                inkView.getInkCanvas().removeDrawable(2,
                    mStrokePainter.getDrawable());
            }
        }

        if (mStrokesDataList != null) {
            mStrokesDataList.clear();
            mStrokesDataList = null;
        }

        // Dropping pending results and resetting the serial keeps a late callback from applying to
        // an unloaded UI.
        mRecognizerHandler.removeMessages(FINISH_RECOGNIZER);
        mRecognizeID = -1;
        disposeRecognizer();
        super.onUnload();
    }

    private void disposeRecognizer() {
        // A recognizer supplied through the constructor is left alone. Only a factory-made one is
        // disposed of and cleared, so the next onLoad creates a new one.
        if (mIsMyselfRecognizer && mRecognizer != null) {
            mRecognizer.dispose();
            mIsMyselfRecognizer = false;
            mRecognizer = null;
        }
    }

    protected boolean isHandlePenEvent(MotionEvent event) {
        return event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
    }

    protected boolean isHandleFingerEvent(MotionEvent event) {
        // Every non-stylus tool type, erasers included, counts as a finger.
        return event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS;
    }

    protected boolean handlePenEvent(MotionEvent event) {
        return mStrokePainter.onTouch(getInkView(), event);
    }

    protected boolean handleFingerEvent(MotionEvent event) {
        // Finger events are not handled by default; subclasses may override this.
        return false;
    }

    protected boolean handleLongClickEvent(PointF pointF) {
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean isHandlerEvent = false;
        // isLongClick must see every event because it runs the press timer. It also resets the
        // flags on up or cancel before these branches, so the up that ends a long press goes to
        // the pen or finger handler.
        if (isLongClick(event)) {
            isHandlerEvent = true;
            if (mIsExecuteOnce) {
                isHandlerEvent = handleLongClickEvent(new PointF(mClicker.getX(), mClicker.getY()));
                mIsExecuteOnce = false;
            }
        } else if (isHandleFingerEvent(event) && !mIsLongClick) {
            isHandlerEvent = handleFingerEvent(event);
        } else if (isHandlePenEvent(event) && !mIsLongClick) {
            isHandlerEvent = handlePenEvent(event);
        } else {
            // Events that arrive while a long press is active, but are not reported as one, are
            // consumed.
            isHandlerEvent = true;
        }
        return isHandlerEvent;
    }

    private boolean isLongClick(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mCurrentTime = System.currentTimeMillis();
            // The press timer starts at pen down, and the Clicker begins tracking from this point.
            mClicker.stratTrace(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            mIsLongClick = false;
            mIsExecuteOnce = true;
            break;
        case MotionEvent.ACTION_MOVE:
            long time = System.currentTimeMillis() - mCurrentTime;
            // While the Clicker still reports a click, a move before 600 ms only updates tracking,
            // and a move at or after 600 ms marks a long click. For example, down at 0 and moves
            // at 300 and 650 ms give false, then true. If it no longer reports a click, timing
            // restarts from this move.
            if (mClicker.isClick()) {
                if (time < LONG_CLICK_TIME) {
                    mClicker.trace(event.getX(), event.getY());
                } else if (time >= LONG_CLICK_TIME) {
                    mIsLongClick = true;
                    return true;
                }
            } else {
                mCurrentTime = System.currentTimeMillis();
                mClicker.stratTrace(event.getX(), event.getY());
            }
            break;
        }
        return false;
    }

    @Override
    public void endEdit() {
        mStrokePainter.stopCurrentStroke();
    }

    private class RecognizerCallBack implements InkRecognizer.InkEventListener {

        @Override
        public void onCancel(int requestSerial) {
        }

        @Override
        public void onComplete(int requestSerial, InkRecognizer.InkResult result) {
            // The message carries the request serial, so the handler can drop results for outdated
            // requests.
            Message msg = Message.obtain();
            msg.arg1 = requestSerial;
            msg.obj = result;
            msg.what = FINISH_RECOGNIZER;
            // Delivery waits until RECOGNIZE_WAITING_MILLIONS after the last stroke. A stroke
            // ending at 1000 ms with a result at 1250 ms gives a 350 ms delay; a result at 1700 ms
            // gives -100 and is sent at once.
            long waiting = RECOGNIZE_WAITING_MILLIONS -
                (SystemClock.elapsedRealtime() - mLatestRtime);
            if (waiting > 0) {
                mRecognizerHandler.sendMessageDelayed(msg, waiting);
            } else {
                mRecognizerHandler.sendMessage(msg);
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mRecognizerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case REQUEST_RECOGNIZER:
                break;
            case FINISH_RECOGNIZER:
                // handStrokeStart and onUnload set mRecognizeID to -1, so the result for a stroke
                // that was followed by a new stroke is ignored.
                if (msg.arg1 == mRecognizeID) {
                    InkRecognizer.InkResult result = (InkRecognizer.InkResult) msg.obj;
                    onResponseRecognizer(result);
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Callback Recognizer response result
     * 
     * @param result
     *     Recognizer results 
     */
    private void onResponseRecognizer(InkRecognizer.InkResult result) {
        InkView view = getInkView();
        if (view != null) {
            // Marks the batch finished, so the next stroke start clears the painter and the list.
            mRecognizeID = -1;
            mIsFinishReco = true;
            if (mStrokePainter.getDrawable() != null) {
                view.getInkCanvas().removeDrawable(2,
                    mStrokePainter.getDrawable());
            }
            String bestResult = result.getBestResult();
            // The hooks are skipped for a null or empty best result, but the collected strokes are
            // still cleared.
            if (bestResult != null && bestResult.length() != 0) {
                doRecognizerChar(bestResult);
                doRecognizerResult(result, mStrokesDataList);
            }
            mStrokesDataList.clear();
        }
    }

    /**
     * Recognizer complete callback
     * 
     * @param bestResult
     *        Recognizer results string
     */
    protected void doRecognizerChar(String bestResult) {

    }

    /**
     * Recognizer complete callback
     * 
     * @param result
     *     Recognizer results
     * @param strokesList
     *     User input strokes list
     */
    protected void doRecognizerResult(InkRecognizer.InkResult result, List<Strokes> strokesList) {

    }

    @Override
    protected int handStrokeStart(MotionEvent event) {
        if (mIsFinishReco) {
            mStrokePainter.clear();
            mStrokesDataList.clear();
            mIsFinishReco = false;
        }
        // A new stroke cancels any pending result; the batch continues, and the next handStrokeEnd
        // provides a new serial.
        mRecognizerHandler.removeMessages(FINISH_RECOGNIZER);
        if (mRecognizer != null) {
            mRecognizeID = -1;
        }
        super.handStrokeStart(event);
        // Returns 0 whatever the parent hook returned.
        return 0;
    }

    @Override
    protected int handStrokeEnd(StrokesRenderer stroke) {
        int touchReult = 0;
        Strokes strokesData = stroke.getData();
        // Only the first stroke of a batch goes to onScrawlFinished. If it returns 1, the batch
        // closes at once and the stroke is neither listed nor recognized.
        if (mStrokesDataList.size() == 0) {
            int result = onScrawlFinished(strokesData);
            if (result == 1) {
                mIsFinishReco = true;
                touchReult = 1;
                return touchReult;
            }
        }
        mStrokesDataList.add(strokesData);
        if (null == mRecognizer) {
            // Returns 2 once the stroke is listed, whether or not a recognizer exists.
            touchReult = 2;
        } else {
            mLatestRtime = SystemClock.elapsedRealtime();
            if (mStrokesDataList.size() == 1) {
                // The recognizer is cleared at the first stroke of each batch, so earlier strokes
                // stay out of the new request.
                mRecognizer.clear();
            }
            mRecognizer.setEventListener(mCallback);
            // The value returned by addStroke becomes the only serial the handler will accept.
            mRecognizeID = mRecognizer.addStroke(strokesData.getPoints());
            touchReult = 2;
        }
        return touchReult;
    }

    protected int onScrawlFinished(Strokes Stroke) {
        // The default returns 2, so every stroke goes on to recognition.
        return 2;
    }

    public InkRecognizer getRecognizer() {
        return mRecognizer;
    }
}
