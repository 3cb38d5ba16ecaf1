/*
 * Holds the state of audio recording or playback as an attribute that never touches the paint or
 * asks for layout. Equality and the hash follow the stored state.
 */
package com.elnovex.eink.style;

public class AudioStatus implements MetricAffectingAttribute {

    /**
     * 录音状态
     */
    public static final int STATE_RECORD_PREPARE = 0;
    public static final int STATE_RECORDING = 1;
    public static final int STATE_RECORD_PAUSE = 2;

    public static final int STATE_PLAY_PREPARE = 3;
    public static final int STATE_PLAYING = 4;
    /**
     * Evaluates to 5, so the states run from STATE_NONE at -1 up to 5 with no gaps.
     */
    public static final int STATE_PLAY_PAUSE = STATE_RECORD_PREPARE + 5;
    public static final int STATE_NONE = -1;

    /**
     * The constructor always overwrites this default with its argument, which may be null;
     * hashCode then gives 0.
     */
    private Integer mStatus = STATE_NONE;

    public AudioStatus(Integer status){
        mStatus = status;
    }

    public Integer getValue() {
        return mStatus;
    }

    public void setState(int value){
        mStatus  = value;
    }
    @Override
    public boolean updateDrawState(InkPaint drawState) {
        return false;
    }

    /**
     *
     * @return  是否需要重布局
     */
    @Override
    public boolean isNeedLayout() {
        return false;
    }

    @Override
    public int hashCode() {
        return mStatus == null ? 0 : mStatus.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if(obj!=null && obj instanceof AudioStatus){
            AudioStatus style = (AudioStatus)obj;
            return (getValue() == style.getValue());
        }
        return false;
    }
}
