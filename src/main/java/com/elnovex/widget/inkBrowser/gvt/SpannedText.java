/*
 * Editable text with extra operations: a start position (left, top), candidate lists for single
 * characters, removal of one marker character, and raw access to its spans. Factory builds the
 * SpannedTextImpl implementation.
 */
package com.elnovex.widget.inkBrowser.gvt;

import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public interface SpannedText extends Editable {
    public class Factory {
        public static SpannedText newInstance(String str) {
            return new SpannedTextImpl(str);
        }
        
        public static SpannedText newInstance(String str, float font_size, int color, String face) {
            SpannedTextImpl sb = new SpannedTextImpl(str);
            // The color covers the whole string; SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at
            // either edge from taking on the color.
            sb.setSpan(new ForegroundColorSpan(color), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        }
    }
    
    public SpannedText trim();
    public void setStartLeftTop(int left, int top);
    public void setCandidates(int offset, char[] candiates);
    public char[] getCandidate(int offset);
    public SpannedText clone();
    
    public Object[] getAllSpans();
    public int[] getAllSpansStarts();
    public int[] getAllSpansEnds();
    
    public int getStartLeft();
    public int getStartTop();


}
