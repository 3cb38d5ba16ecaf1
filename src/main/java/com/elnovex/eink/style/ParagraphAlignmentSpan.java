/*
 * Paragraph style holding a horizontal alignment, left, center, right or justify by its constants.
 * A change needs layout, and the int is both the equality key and the hash.
 */
package com.elnovex.eink.style;

public class ParagraphAlignmentSpan implements ParagraphStyle {
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    public static final int ALIGN_JUSTIFY = 3;
    private int mAlign;

    /**
     * Values outside 0 to 3 are stored unchecked.
     */
    public ParagraphAlignmentSpan (int align){
        mAlign = align;
    }

    public int getValue(){
        return mAlign;
    }
    @Override
    public boolean isNeedLayout() {
        return true;
    }

    @Override
    public int hashCode() {
        return mAlign;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj!=null && obj instanceof ParagraphAlignmentSpan){
            ParagraphAlignmentSpan style = (ParagraphAlignmentSpan)obj;
            return (getValue() == style.getValue());
        }
        return false;
    }
}
