package com.elnovex.widget.inkBrowser.gvt;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

import com.elnovex.util.EditableImpl;

public class SpannedTextImpl extends EditableImpl implements SpannedText {
    
    /**
     * Holds the start position. As a LeadingMarginSpan, its left value indents only the first
     * line; top is just stored. NoCopySpan marks it as a span that copies of the text should not
     * carry along.
     */
    public static class LeftTopSpan 
    implements LeadingMarginSpan, Span.Storable, NoCopySpan {
        private static final long serialVersionUID = 1L;
        
        private int mLeft;
        private int mTop;
        
        public LeftTopSpan(int left, int top) {
            mLeft = left;
            mTop = top;
        }
        
        public int getLeft() {
            return mLeft;
        }
        
        public int getTop() {
            return mTop;
        }
        
        public LeftTopSpan(int every) {
            this(every, every);
        }


        /**
         * Expects left and then top, in that order, from the parcel.
         */
        public LeftTopSpan(Parcel src) {
            mLeft = src.readInt();
            mTop = src.readInt();
        }

        public int getLeadingMargin(boolean first) {
            return first ? mLeft : 0;
        }

        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
                int top, int baseline, int bottom,
                CharSequence text, int start, int end,
                boolean first, Layout layout) {
        }
    }
    
    /**
     * Each instance owns its own span object, and setStartLeftTop mutates it in place.
     */
    private LeftTopSpan mLeftTopSpan = new LeftTopSpan(0, 0);
    
    public SpannedTextImpl(CharSequence source, int start, int end) {
        super(source, start, end);
        
        // Only the position values are copied, into this instance's own span; any other kind of
        // source leaves the default (0, 0).
        if (source instanceof SpannedText) {
            SpannedText text = (SpannedText)source;
            setStartLeftTop(text.getStartLeft(), text.getStartTop());
        }
    }

    public SpannedTextImpl() {
        this("");
    }

    public SpannedTextImpl(CharSequence source) {
        this(source, 0, source.length());
    }

    /* 插入的文本不保留其起始左上角的span */
    @Override
    public EditableImpl replace(int start, int end, CharSequence tb,
            int tbstart, int tbend) {
        
        // An inserted SpannedTextImpl is copied and its position span removed, so the piece's own
        // start position does not land inside this text.
        if (tb instanceof SpannedTextImpl) {
            SpannedTextImpl new_tb = new SpannedTextImpl(tb);
            new_tb.removeSpan(new_tb.mLeftTopSpan);            
            tb = new_tb;
        }
        EditableImpl et = super.replace(start, end, tb, tbstart, tbend);
        // An edit at offset 0 can move the first character, so the span is re-attached to the new
        // character 0; on empty text no span is set.
        if (start == 0 && length() > 0)
            setSpan(mLeftTopSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return et;
    }

    @Override
    public SpannedText trim() {
        SpannedText sb = this;
        int i = lastIndexOf('\u007f');
        if (i > -1) {
            sb = clone();
            i = lastIndexOf('\u007f');
            // Deletes from the back so lower indexes stay valid; the index was found in this text,
            // which matches the clone character for character.
            for (; i >= 0; i--)
                if (sb.charAt(i) == '\u007f')
                    sb.delete(i, i + 1);
            if (sb.length() > 0) {
                // After the deletions several LeftTopSpans may cover character 0. The first one
                // returned is kept, the rest are removed, and it is re-attached at 0..1.
                LeftTopSpan[] spans = sb.getSpans(0, 1, LeftTopSpan.class);
                LeftTopSpan tp = spans[0];
                for (LeftTopSpan p: spans)
                    sb.removeSpan(p);
                sb.setSpan(tp, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return sb;
    }

    @Override
    public void setStartLeftTop(int left, int top) {
        // Updates the span in place. Empty text keeps the values but carries no span until replace
        // inserts at offset 0.
        mLeftTopSpan.mLeft = left;
        mLeftTopSpan.mTop = top;
        if (length() > 0)
            setSpan(mLeftTopSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);  
    }

    @Override
    public void setCandidates(int offset, char[] candiates) {
        // Any candidate span touching [offset, offset+1) is removed first, so each character holds
        // at most the list set here.
        Span.CandidateSpan[] spans = getSpans(offset, offset + 1, Span.CandidateSpan.class);
        for (Span.CandidateSpan span: spans)
            removeSpan(span);
        Span.CandidateSpan span = new Span.CandidateSpan(candiates);
        setSpan(span, offset, offset + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);        
    }  

    @Override
    public char[] getCandidate(int offset) {
        int length = length();       
        char[] candidates = null;
        // An offset outside the text returns null without scanning.
        if (offset >= 0 && offset < length) {
            Class<Span.CandidateSpan> kind = Span.CandidateSpan.class;
            final int count = mSpanCount;
            final Object[] spans = mSpans;
            final int[] starts = mSpanStarts;
            final int[] ends = mSpanEnds;
            final int[] flags = mSpanFlags;
            // Scans EditableImpl's raw arrays instead of calling getSpans. A stored position above
            // mGapStart lies past the gap and loses mGapLength; with gap start 5 and length 10,
            // stored start 16 maps to offset 6.
            final int textstart = mGapStart;
            final int gaplen = mGapLength;
            for (int i = 0; i < count; i++) {
                int spanstart = starts[i];
                int spanend = ends[i];
                if (spanstart > textstart)
                    spanstart -= gaplen;
                if (spanend > textstart)
                    spanend -= gaplen;

                // Only a span covering exactly this one character matches, and the first one in
                // array order wins.
                if (spanstart == offset  && spanstart + 1 == spanend && kind.isInstance(spans[i])) {
                    candidates = ((Span.CandidateSpan)spans[i]).getCandidates();
                    break;
                }
            }
        }        
        
        return candidates;
    }

    @Override
    public SpannedText clone() {
        return new SpannedTextImpl(this);
    }
            
    public int lastIndexOf(char ch) {
        for (int i = length() - 1; i >= 0; i--)
            if (charAt(i) == ch)
                return i;
        return -1;
    }

    @Override
    public Object[] getAllSpans() {
        // Only the first mSpanCount entries are copied. The three getAllSpans arrays share index
        // order, so entry i in each describes the same span.
        Object[] spans = new Object[mSpanCount];
        System.arraycopy(mSpans, 0, spans, 0, mSpanCount);
        return spans;
    }

    @Override
    public int[] getAllSpansStarts() {
        int[] starts = new int[mSpanCount];
        for (int i = 0; i < mSpanCount; i++) {
            starts[i] = mSpanStarts[i];
            // Applies the same gap correction as getCandidate; a position equal to mGapStart is
            // left unchanged.
            if (starts[i] > mGapStart) {
                starts[i] -= mGapLength;
            }
        }
        return starts;
    }

    @Override
    public int[] getAllSpansEnds() {
        int[] ends = new int[mSpanCount];
        for (int i = 0; i < mSpanCount; i++) {
            ends[i] = mSpanEnds[i];
            if (ends[i] > mGapStart) {
                ends[i] -= mGapLength;
            }
        }
        return ends;
    }

    @Override
    public int getStartLeft() {
        return mLeftTopSpan.mLeft;
    }
    
    @Override
    public int getStartTop() {
        return mLeftTopSpan.mTop;
    }
}
