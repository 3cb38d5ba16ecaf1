/*
 * Holds a spacing type, MULTIPLE or AMOUNT by its constants, as an attribute that leaves the paint
 * untouched but needs layout. The type int serves as both the equality key and the hash.
 */
package com.elnovex.eink.style;

public class LineSpacingType implements MetricAffectingAttribute {
    public static final int MULTIPLE = 1;
    public static final int AMOUNT = 2;

    /**
     * The default 1 equals MULTIPLE, but the constructor always replaces it.
     */
    private int mType = 1;

    public LineSpacingType (int type){
        mType = type;
    }

    public int getType(){
        return mType;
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
        return true;
    }

    @Override
    public int hashCode() {
        return mType;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj!=null && obj instanceof LineSpacingType){
            LineSpacingType style = (LineSpacingType)obj;
            return (getType() == style.getType());
        }
        return false;
    }
}
