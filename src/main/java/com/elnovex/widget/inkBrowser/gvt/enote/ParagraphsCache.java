/*
 * Keeps rendered paragraph bitmaps in a size-limited LRU cache and fills it in the background on a
 * Timer thread. ParagraphsNode.updateViewRange passes the scroll position and visible index range
 * to loadCache. When the scroll has changed, the range is recorded and a timer is either created,
 * firing 800 ms later, or pushed back to WAIT. The task renders the visible paragraphs first and
 * then works outward above and below them until about 80 MB has been touched, then cancels its
 * timer. The UI thread and the timer thread share the status and the range fields, with
 * CACHE_TIMER_SYNC_SEM guarding the timer field.
 */
package com.elnovex.widget.inkBrowser.gvt.enote;

import android.graphics.Bitmap;
import android.util.Log;

import com.elnovex.pennable.enote.content.EnoteException;

import java.util.Map;
import java.util.Timer;

public class ParagraphsCache {
    private static final int INVALID_VALUE = -1;
    private static final String TAG = "ParagraphsCache";
    /**
     * Limit in bytes, because sizeOf counts each bitmap's byte count: 120*1024*1024 = 125,829,120.
     */
    private static final int MAX_CACHE_SIZE = 120*1024*1024;
    /**
     * Per-run budget for the outward pass; bytes of bitmaps that were already cached also count
     * toward it.
     */
    private static final int ONCE_LOAD_CACHE_SIZE = 80*1024*1024;
    private static ParagraphsCache mInstance;
    private ParagraphsNode mParagraphsNode;
    private CreateCacheTimer mCreateCacheTimer;
    private boolean mEnable = true;

    private float mScrollY = INVALID_VALUE;
    private int mShowingStartIndex = INVALID_VALUE;
    private int mShowingEndIndex = INVALID_VALUE;

    /**
     * Lock object for replacing or clearing mCreateCacheTimer and changing its status from the UI
     * thread.
     */
    private final Integer CACHE_TIMER_SYNC_SEM = 1;

    private LruCache<ParagraphNode, Bitmap> mLruCache;

    private ParagraphsCache(ParagraphsNode paragraphsNode) {
        this.mParagraphsNode = paragraphsNode;
        mLruCache = new LruCache<ParagraphNode, Bitmap>(MAX_CACHE_SIZE);
    }

    /**
     * Before the singleton is replaced, the previous instance's running timer is marked CANCEL so
     * its task stops at its next check; setNull only drops the reference.
     */
    public static ParagraphsCache newInstance(ParagraphsNode paragraphsNode) {
        if (mInstance != null) {
            mInstance.stopCreateCache();
        }
        mInstance = new ParagraphsCache(paragraphsNode);
        return mInstance;
    }

    public static ParagraphsCache getInstance() {
        return mInstance;
    }

    public static void setNull() {
        mInstance = null;
    }

    /**
     * Only a change of scroll starts work, so a new visible range at the same scroll is ignored.
     * Mode 0 stops creation instead of starting it.
     */
    public void internalLoadCache(float scroolY, int showingStartIndex,
            int showingEndIndex) {
        if (mEnable) {
            if (mParagraphsNode.getMode() == 0) {
                stopCreateCache();
            } else {
                if (isNeedCreate(scroolY)) {
                    mScrollY = scroolY;
                    mShowingStartIndex = showingStartIndex;
                    mShowingEndIndex = showingEndIndex;
                    // A missing timer is created and scheduled. An existing one is set to WAIT,
                    // which makes a running build stop and a pending one wait another period, so
                    // fast scrolling keeps postponing the build. A timer already marked CANCEL
                    // whose task has not yet seen the flag is switched back to WAIT here and keeps
                    // going.
                    synchronized (CACHE_TIMER_SYNC_SEM) {
                        if (mCreateCacheTimer == null || mCreateCacheTimer.mStatus == STATUS.CANCEL) {
                            if (mCreateCacheTimer == null) {
                                mCreateCacheTimer = new CreateCacheTimer();
                                mCreateCacheTimer.scheduleDelay();
                            }
                        }
                        mCreateCacheTimer.mStatus = STATUS.WAIT;
                    }
                }
            }
        }
    }

    public static void loadCache(float scroolY, int showingStartIndex,
            int showingEndIndex) {
        if (mInstance != null) {
            mInstance.internalLoadCache(scroolY, showingStartIndex, showingEndIndex);
        }
    }

    /**
     * ParagraphsNode calls this after changing a paragraph's text (divide, combine) so that its
     * old bitmap is not drawn again.
     */
    public static void removeCache(ParagraphNode paragraphNode) {
        if(mInstance != null) {
            mInstance.mLruCache.remove(paragraphNode);
        }
    }

    public Bitmap getCache(ParagraphNode paragraph) {
        Bitmap bitmap = mLruCache.get(paragraph);
        return bitmap;
    }

    public void clear() {
        mLruCache.evictAll();
    }

    /**
     * Only sets the flag; the timer stops itself the next time the task checks the status.
     */
    public void stopCreateCache() {
        synchronized (CACHE_TIMER_SYNC_SEM) {
            if (mCreateCacheTimer != null) {
                mCreateCacheTimer.mStatus = STATUS.CANCEL;
            }
        }
    }

    /**
     * While disabled, internalLoadCache does nothing, and any active build is flagged to stop.
     */
    public void setEnable(boolean isEnable) {
        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~setEnable "+isEnable);
        mEnable = isEnable;

        if (!isEnable) {
            stopCreateCache();
        }
    }

    public boolean isEnable() {
        return mEnable;
    }

    /**
     * Exact float comparison against the last requested scroll; mScrollY starts at -1, so the
     * first call at any other scroll triggers a build.
     */
    private boolean isNeedCreate(float newScrollY) {
        return mScrollY != newScrollY;
    }

    /**
     * READY means a build may start, RUNNING means one is in progress, WAIT means postpone one
     * period, and CANCEL means tear the timer down.
     */
    private enum STATUS {
           READY, RUNNING, WAIT, CANCEL;
    }

    /**
     * A single-shot Timer; instead of periodic scheduling, the task loops by sleeping on the timer
     * thread and calling run again.
     */
    private class CreateCacheTimer extends Timer {
        private static final long PERIOD = 800;
        private volatile STATUS mStatus = STATUS.READY;
        private int mOnceLoadSize; //一次加载多大的bitmap
        private TimerTask mTask = new TimerTask();

        public void scheduleDelay() {
            mStatus = STATUS.READY;
            schedule(mTask, PERIOD);
        }

        @Override
        public void cancel() {
            super.cancel();
            super.purge();
            synchronized (CACHE_TIMER_SYNC_SEM) {
                if (mCreateCacheTimer == this) {
                    mCreateCacheTimer = null;
                }
            }
        }

        private class TimerTask extends java.util.TimerTask {
            @Override
            public boolean cancel() {
                CreateCacheTimer.this.cancel();
                return true;
            }

            @Override
            public void run() {
                if (mStatus == STATUS.CANCEL) {
                    cancel();
                } else if (mStatus == STATUS.WAIT) {
                    mStatus = STATUS.READY;
                    runDelay(PERIOD);
                } else if (mStatus == STATUS.RUNNING) {
                    // donothing;
                } else {
                    mStatus = STATUS.RUNNING;
                    int showingStartIndex = mShowingStartIndex;
                    int showingEndIndex = mShowingEndIndex;
                    try {
                        // The snapshot is taken once per run. Bitmaps put during this run are not
                        // in it, but each index is visited once per run.
                        Map<ParagraphNode, Bitmap> lruMap = mLruCache.snapshot();
                        mOnceLoadSize = 0;
                        if (createShowingCache(lruMap, showingStartIndex, showingEndIndex)) {
                            if (!createPrepareCache(lruMap, showingStartIndex, showingEndIndex)) {
                                runDelay(PERIOD);
                            }
                        } else {
                            runDelay(PERIOD);
                            return;
                        }
                    } catch (EnoteException e) {
                        Log.w(TAG, "[CreateCacheTimer] CreateShowingCache EnoteException!");
                    } catch (StackOverflowError e) {
                        Log.w(TAG, "[CreateCacheTimer] CreateShowingCache StackOverflowError!");
                    }
                    // Both a finished build and a failed one end by tearing the timer down; the
                    // next scroll change creates a new one.
                    mStatus = STATUS.CANCEL;
                    cancel();
                }
            }

            /**
             * Sleeps on the timer thread and then re-runs the state machine. An interrupt skips
             * the re-run.
             */
            private void runDelay(long delay) {
                try {
                    Thread.sleep(delay);
                    run();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            /**
             * Renders every visible index in order and returns false as soon as the status is no
             * longer RUNNING, for example after a new scroll set WAIT.
             */
            private boolean createShowingCache(Map<ParagraphNode, Bitmap> lruMap, int showingStartIndex,
                    int showingEndIndex) throws EnoteException {
                for (int i = showingStartIndex; i <= showingEndIndex; i++) {
                    mOnceLoadSize += createCacheToLru(lruMap, i);
                    if (mStatus != STATUS.RUNNING) {
                        return false;
                    }
                }
                return true;
            }

            /**
             * Alternates one step up and one step down while the budget allows. With visible 5..7
             * and 10 paragraphs, it loads 4, 8, 3, 9, 2 (down stops at 10), 1, 0, and then up
             * stops at -1. Returns false only when interrupted by a status change.
             */
            private boolean createPrepareCache(Map<ParagraphNode, Bitmap> lruMap, int showingStartIndex,
                    int showingEndIndex) throws EnoteException {
                boolean isStopUp = false;
                boolean isStopDown = false;
                int upIndex = showingStartIndex;
                int downIndex = showingEndIndex;
                while (!isStopUp || !isStopDown) {
                    if (mOnceLoadSize <= ONCE_LOAD_CACHE_SIZE) {
                        if (!isStopUp) {
                            --upIndex;
                            if (upIndex < 0) {
                                isStopUp = true;
                            } else {
                                mOnceLoadSize += createCacheToLru(lruMap, upIndex);
                            }

                            if (mStatus != STATUS.RUNNING) {
                                return false;
                            }
                        }
                        
                        if (!isStopDown) {
                            ++downIndex;
                            if (downIndex >= mParagraphsNode.count()) {
                                isStopDown = true;
                            } else {
                                mOnceLoadSize += createCacheToLru(lruMap, downIndex);
                            }

                            if (mStatus != STATUS.RUNNING) {
                                return false;
                            }
                        }
                    } else {
                        return true;
                    }
                }

                return true;
            }

            /**
             * Renders only on a snapshot miss. It returns the byte count even for a bitmap that is
             * already cached, so the budget counts everything this run touched. A stale index
             * gives 0 instead of aborting the run.
             */
            private int createCacheToLru(Map<ParagraphNode, Bitmap> lruMap, int paragraphIndex)
                    throws EnoteException {
                try {
                    Bitmap bitmap;
                    ParagraphNode paragraphNode = (ParagraphNode) mParagraphsNode
                            .getParagraph(paragraphIndex);
                    bitmap = lruMap.get(paragraphNode);
                    if (bitmap == null) {
                        bitmap = paragraphNode.createDrawingCache();
                        if (bitmap != null) {
                            mLruCache.put(paragraphNode, bitmap);
                        }
                    }
                    if (bitmap != null) {
                        return bitmap.getByteCount();
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                return 0;
            }
        }
    }

    /**
     * Weighs entries by bitmap byte count so the max size is a byte limit; a null value weighs 0.
     */
    private class LruCache<K, V> extends android.util.LruCache<K, V> {

        public LruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(K key, V value) {
            return value != null ? ((Bitmap) value).getByteCount() : 0;
        }
    }
}
