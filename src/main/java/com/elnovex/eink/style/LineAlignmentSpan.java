/*
 * Paragraph style holding a vertical line alignment, top, center or bottom by its constants. A
 * change needs layout, and the int serves as both the equality key and the hash.
 */
package com.elnovex.eink.style;

public class LineAlignmentSpan implements ParagraphStyle {
    public static final int ALIGN_TOP = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_BOTTOM = 2;
    private int mAlign;

    /**
     * Any int is accepted; nothing checks it against the constants.
     */
    public LineAlignmentSpan (int align){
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
        if(obj!=null && obj instanceof LineAlignmentSpan){
            LineAlignmentSpan style = (LineAlignmentSpan)obj;
            return (getValue() == style.getValue());
        }
        return false;
    }
}
