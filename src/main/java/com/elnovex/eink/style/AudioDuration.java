/*
 * Holds an optional audio length as a style attribute that never changes the paint or asks for
 * layout. Equality and hashing follow the stored value, with null treated as a value of its own.
 */
package com.elnovex.eink.style;

public class AudioDuration implements MetricAffectingAttribute {
    private Integer mDuration;

    public AudioDuration(Integer duration){
        mDuration = duration;
    }
    /**
     * Replaces the value the constructor set, and the hash changes with it.
     */
    public void setValue(int max){
        mDuration = max;
    }
    public Integer getValue(){
        return mDuration;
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
        Integer value = getValue();
        return (value == null ? 0 : value.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if(obj!=null && obj instanceof AudioDuration){
            AudioDuration style = (AudioDuration)obj;
            Integer value = getValue();
            return (value == null ? style.getValue() == null : value.equals(style.getValue()));
        }
        return false;
    }
}
