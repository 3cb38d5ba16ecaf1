/*
 * Holds a selection state, STATE_NONE or STATE_SELECTED by its constants, as an attribute that
 * leaves the paint alone and needs no layout. Equality and the hash follow that state.
 */
package com.elnovex.eink.style;

public class AudioSelected implements MetricAffectingAttribute {
    public static final int STATE_NONE = 0;
    public static final int STATE_SELECTED = 1;
    /**
     * The constructor's argument, which may be null, replaces this default.
     */
    private Integer mStatus = STATE_NONE;

    public AudioSelected(Integer status){
        mStatus = status;
    }
    /**
     * Any int is stored; nothing limits it to the two constants.
     */
    public void setSelected(int value){
        mStatus = value;
    }
    public Integer getValue(){
        return mStatus;
    }

    @Override
    public boolean updateDrawState(InkPaint drawState) {
        return false;
    }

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
        if(obj!=null && obj instanceof AudioSelected){
            AudioSelected style = (AudioSelected)obj;
            return (getValue() == style.getValue());
        }
        return false;
    }
}
