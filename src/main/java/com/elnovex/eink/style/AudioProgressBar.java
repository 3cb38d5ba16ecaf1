/*
 * Carries audio progress and its maximum as a style attribute that leaves the paint untouched and
 * never asks for layout. Equality needs both values to match, with null handled safely, and the
 * hash combines them as max * 31 + progress.
 */
package com.elnovex.eink.style;

public class AudioProgressBar implements MetricAffectingAttribute {
    /**
     * The constructor sets only progress, so max stays 0 until setMax is called.
     */
    private Integer mMax = 0;
    private Integer mProgressBar = 0;

    public AudioProgressBar(Integer progressbar){
        mProgressBar = progressbar;
    }

    public Integer getProgressValue(){
        return mProgressBar;
    }
    public void setProgrees(int progress){
        mProgressBar = progress;
    }
    public void setMax(int max){
        mMax = max;
    }

    public Integer getMax(){
        return mMax;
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
        Integer max = getMax();
        Integer progress = getProgressValue();
        // Example: max 100 and progress 40 hash to 3100 + 40 = 3140.
        return (max == null ? 0 : max.hashCode()) * 31 + (progress == null ? 0 : progress.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if(obj!=null && obj instanceof AudioProgressBar){
            AudioProgressBar style = (AudioProgressBar)obj;
            Integer max = getMax();
            Integer progress = getProgressValue();
            return (max == null ? style.getMax() == null : max.equals(style.getMax()))
                    && (progress == null ? style.getProgressValue() == null : progress.equals(style.getProgressValue()));
        }
        return false;
    }
}
