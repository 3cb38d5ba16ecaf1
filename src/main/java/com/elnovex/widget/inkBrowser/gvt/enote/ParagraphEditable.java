/*
 * Holds one paragraph of a handwritten note as gap-buffered text whose spans tie ink words
 * (WordSpan) to stroke and paragraph formatting. Text and spans come in through the copying
 * constructor, which subSequence reuses, and through replace, which first strips, clones or
 * rebinds the incoming text's spans. Every setSpan first pushes stroke attributes (color, bold,
 * italic, underline, size) onto the WordSpans already in its range, then stores the span, then
 * merges or trims overlapping ISpans of the same class. Paragraph settings (mode, baselines,
 * stroke width, baseline shift) travel between copies and are applied to WordSpans, and a single
 * whole-text span carries the baseline shift.
 */
package com.elnovex.widget.inkBrowser.gvt.enote;

import android.text.Layout.Alignment;
import android.text.NoCopySpan;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.MetricAffectingSpan;
import android.text.style.UpdateLayout;

import com.elnovex.pennable.content.ink.InkFactory;
import com.elnovex.pennable.enote.content.Word;
import com.elnovex.util.ArrayUtils;
import com.elnovex.util.EditableImpl;
import com.elnovex.util.Helper;
import com.elnovex.widget.inkBrowser.gvt.StrokeNode;
import com.elnovex.widget.inkBrowser.gvt.enote.SpanCollection.AbsImageSpan;
import com.elnovex.widget.inkBrowser.gvt.enote.SpanCollection.AbsParaAlignSpan;
import com.elnovex.widget.inkBrowser.gvt.enote.SpanCollection.AbsParaIndentSpan;

import java.util.ArrayList;
import java.util.List;

public class ParagraphEditable extends EditableImpl implements Peditable {
    /**
     * 每当有Span发生变化时调用
     */
    public static final Object UPDATE_SPAN = new UpdateLayout(){};

    /**
     * Only the value 1 is tested, in setSpecialSpan, where it makes each newly set WordSpan take
     * this paragraph's baselines and stroke width.
     */
    private int mMode = 0;
    private float mInputTopBaseline = 0;
    private float mInputBottomBaseline = 0;
    /**
     * Stored, copied and compared in setInputAttribute, but never passed to WordSpans.
     */
    private float mLineHight = 0;
    private float mStrokeWidth = 3.f;
    /**
     * Added to the paint's baselineShift by LinebaseShiftSpan; zero means the shift span is
     * removed.
     */
    private float mLinebaseShift = 0.0f;
    private ContentListener listener = null;

    /**
     * One per instance; being a NoCopySpan it is skipped when the constructor copies spans, and
     * replace strips it from an incoming ParagraphEditable.
     */
    private final Object LINE_BASE_SHIFT_SPAN = new LinebaseShiftSpan();
    
    /**
     * Copies text[start, end) into a new buffer whose gap sits right after the copied characters,
     * then copies the spans clipped to that range.
     */
    public ParagraphEditable(CharSequence text, int start, int end) {
        int len = end - start;

        // Requesting len + 1 characters leaves spare capacity, all of which becomes the gap.
        mText = new char[ArrayUtils.idealCharArraySize(len + 1)];
        mGapStart = len;
        mGapLength = mText.length - len;

        TextUtils.getChars(text, start, end, mText, 0);

        mSpanCount = 0;
        int alloc = ArrayUtils.idealIntArraySize(0);
        mSpans = new Object[alloc];
        mSpanStarts = new int[alloc];
        mSpanEnds = new int[alloc];
        mSpanFlags = new int[alloc];

        if (text instanceof Spanned) {
            Spanned sp = (Spanned) text;

            Object[] spans = sp.getSpans(start, end, Object.class);

            // Paragraph settings are inherited only from another ParagraphEditable; other Spanned
            // sources keep the defaults.
            if (text instanceof ParagraphEditable) {
                ParagraphEditable p = (ParagraphEditable) text;
                
                mMode = p.mMode;
                mLinebaseShift = p.mLinebaseShift;
                mInputTopBaseline = p.mInputTopBaseline;
                mInputBottomBaseline = p.mInputBottomBaseline;
                mLineHight = p.mLineHight;
                mStrokeWidth = p.mStrokeWidth;
            }
            
            for (int i = 0; i < spans.length; i++) {
                if (spans[i] instanceof NoCopySpan)
                    continue;

                Object span = spans[i];
                // Positions are rebased to start and clamped into [0, len]; copying 3..8 from a
                // source with a span at 1..6 yields a span at 0..3.
                int st = sp.getSpanStart(span) - start;
                int en = sp.getSpanEnd(span) - start;
                int fl = sp.getSpanFlags(span);

                if (st < 0)
                    st = 0;
                if (st > end - start)
                    st = end - start;

                if (en < 0)
                    en = 0;
                if (en > end - start)
                    en = end - start;
                
                // WordSpans are duplicated so the copy's ink is not shared, and dropped when
                // clamping leaves them empty; every other span is shared by reference.
                if (span instanceof WordSpan) {
                	if (st < en) {
                		WordSpan ws = new WordSpan((WordSpan) span);
                		setSpan(false, ws, st, en, fl);
                	}
                } else {
                	setSpan(false, span, st, en, fl);
                }

            }
            
            // Re-creates the shift span over the new length, since the source's one was skipped as
            // a NoCopySpan.
            updateLinebaseShiftSpan();
        }
    }

    public ParagraphEditable() {
        this("");
    }

    public ParagraphEditable(CharSequence text) {
        // A null text is treated as empty.
        this(text == null ? "" : text, 0, text == null ? 0 : text.length());

    }

    /**
     * The shift span is re-applied only when the value actually changes.
     */
    public void setLinebaseShift(float shift) {
        if (mLinebaseShift != shift) {
            mLinebaseShift = shift;
            updateLinebaseShiftSpan();
        }
    }

    public void setInputAttribute(float top, float bottom, float lineHeight,
            float strokeWidth) {

        // WordSpans are refreshed only when some value fails Helper.equals against the stored one
        // with a 0.1f tolerance.
        if (!Helper.equals(mInputTopBaseline, top, 0.1f)
                || !Helper.equals(mInputBottomBaseline, bottom, 0.1f)
                || !Helper.equals(mLineHight, lineHeight, 0.1f)
                || !Helper.equals(mStrokeWidth, strokeWidth, 0.1f)) {

            mInputTopBaseline = top;
            mInputBottomBaseline = bottom;
            mLineHight = lineHeight;
            mStrokeWidth = strokeWidth;

            WordSpan[] spans = getSpans(0, length(), WordSpan.class);

            if (spans != null) {
                for (int i = 0; i < spans.length; i++)
                    updateWordSpan(spans[i]);
            }
        }
    }

    /**
     * Pushes baselines and stroke width, but not line height, onto one WordSpan.
     */
    private void updateWordSpan(WordSpan ws) {
        ws.setLineParam(mInputTopBaseline, mInputBottomBaseline);
        ws.setStrokeWidth(mStrokeWidth);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // Returns a ParagraphEditable so the slice keeps its spans and paragraph settings.
        return new ParagraphEditable(this, start, end);
    }

    @Override
    public ParagraphEditable replace(int start, int end, CharSequence tb,
            int tbstart, int tbend) {
        int originLen = length();
        
        if (tb instanceof ParagraphEditable) {
            ParagraphEditable pet = (ParagraphEditable)tb;
            // Keeps the source's shift span from being copied in by super.replace; this editable's
            // own shift span is refreshed afterwards.
            pet.removeSpan(pet.LINE_BASE_SHIFT_SPAN);
        }

        if (tb instanceof ParagraphEditable) {
            // resetSpan swaps each non-word ISpan in the source for a clone, so the spans inserted
            // here are not shared with any earlier holder; cloned image spans are pointed at this
            // editable.
            List<ISpan> resetSpanList = ((ParagraphEditable) tb).resetSpan();
            for (ISpan span : resetSpanList) {
                if (span instanceof AbsImageSpan) {
                    ((AbsImageSpan) span).setEditable(this);
                }
            }
            
            // When this paragraph already has text, alignment spans touching offset 0 of the
            // incoming text are removed from it, so only this paragraph's alignment stays in
            // force.
            if (this.length() > 0) {
                for (AbsParaAlignSpan paraAlignSpan : ((ParagraphEditable) tb).getSpans(0, 0, AbsParaAlignSpan.class)) {
                    ((ParagraphEditable) tb).removeSpan(paraAlignSpan);
                }
            }
        } else if (tb instanceof Spannable) {
            for (Object span : ((Spannable) tb).getSpans(0, end, Object.class)) {
                if (!(span instanceof WordSpan)) {
                    this.removeSpan(span);
                }
            }
        }

        super.replace(start, end, tb, tbstart, tbend);

        // The shift span is EXCLUSIVE_INCLUSIVE over [0, length), so text inserted at offset 0 or
        // into empty text is not covered until the span is set again.
        if (start == 0 || originLen == 0) {
            updateLinebaseShiftSpan();
        }

        return this;
    }

    @Override
    public void setSpan(boolean send, Object what, int start, int end,
            int flags) {
        // Runs before the span is stored, so the WordSpan lookups in setSpecialSpan see only spans
        // already present.
        setSpecialSpan(what, start, end);

        super.setSpan(send, what, start, end, flags);

        // 格式话必须放到super.setSpan之后，否则由于此时span并没添加到spanlist长度少一个长度，不足以满足isContainsSpan, 返回为false, 不执行formatSpan
        if (what instanceof ISpan) {
            formatSpan((ISpan) what);
        }
    }

    @Override
    public void setMode(int mode) {
        mMode = mode;
    }

    @Override
    public int getMode() {
        return mMode;
    }

    @Override
    public int addWords(int offset, List<Word> words, boolean setWordSpan) {
        if (words == null || words.size() <= 0) {
            return 0;
        }

        String text = toString(words);

        if (text == null)
            return 0;

        insert(offset, text);

        if (setWordSpan) {
            int wOffset = offset;

            for (Word word : words) {
                String w = word.penText;

                int l = w.length();

                if (word.penContent != null) {
                    WordSpan ws = new WordSpan((StrokeNode) InkFactory.mergerStorkes(word.penContent));

                    // Style lookup happens only when the text reaches past wOffset, which holds
                    // for any non-empty word just inserted.
                    if (length() >= (wOffset + 1)) {
                        SpanCollection.EStrokeColorSpan[] colorSpans = getSpans(
                                wOffset, wOffset + l, SpanCollection.EStrokeColorSpan.class);
                        if (colorSpans != null && colorSpans.length > 0) {
                            // For each style kind, the last span returned in the word's range
                            // wins.
                            ws.setStrokeColor(colorSpans[colorSpans.length - 1].getStrokeColor());
                        }
                        ws.setStrokeWidth(mStrokeWidth);
                        SpanCollection.EStrokeAbsoluteSizeSpan[] sizeSpans = getSpans(
                                wOffset, wOffset + l, SpanCollection.EStrokeAbsoluteSizeSpan.class);
                        if (sizeSpans != null && sizeSpans.length > 0) {
                            ws.setStrokeSize(sizeSpans[sizeSpans.length - 1].getSize());
                        }
                        SpanCollection.EStrokeBoldSpan[] boldSpans = getSpans(
                                wOffset, wOffset + l, SpanCollection.EStrokeBoldSpan.class);
                        if (boldSpans != null && boldSpans.length > 0) {
                            ws.setBold(boldSpans[boldSpans.length - 1].isBold());
                        }
                        SpanCollection.EStrokeItalicSpan[] italicSpans = getSpans(
                                wOffset, wOffset + l, SpanCollection.EStrokeItalicSpan.class);
                        if (italicSpans != null && italicSpans.length > 0) {
                            ws.setItalic(italicSpans[italicSpans.length - 1].isItalic());
                        }
                        SpanCollection.EStrokeUnderlineSpan[] underlineSpans = getSpans(
                                wOffset, wOffset + l, SpanCollection.EStrokeUnderlineSpan.class);
                        if (underlineSpans != null && underlineSpans.length > 0) {
                            ws.setUnderline(underlineSpans[underlineSpans.length - 1].isUnderline());
                        }
                    }

                    // EXCLUSIVE_EXCLUSIVE keeps typing at either edge of the word from extending
                    // its ink; this setSpan also runs setSpecialSpan, which in mode 1 resets
                    // baselines and width.
                    setSpan(false, ws, wOffset, wOffset + l, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // The offset advances for words without ink too, keeping later words aligned with
                // their characters.
                wOffset += l;
            }
        }
        return text.length();
    }

    @Override
    protected void sendTextHasChanged(TextWatcher[] recip) {
        // The content listener is told only after the text watchers have run.
        super.sendTextHasChanged(recip);

        if (listener != null) {
            listener.onTextModified();
        }
    }

    @Override
    public Object[] getAllSpans() {
        // A copy of the first mSpanCount table entries, in table order, not sorted by position.
        Object[] spans = new Object[mSpanCount];
        System.arraycopy(mSpans, 0, spans, 0, mSpanCount);
        return spans;
    }

    @Override
    public int[] getAllSpansStarts() {
        int[] starts = new int[mSpanCount];
        for (int i = 0; i < mSpanCount; i++) {
            starts[i] = mSpanStarts[i];
            // Converts stored positions into logical ones; with mGapStart 5 and mGapLength 10, a
            // stored 17 becomes 7, while a stored 5 stays 5.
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

    /**
     * Unlike setInputAttribute, this applies the width to every WordSpan even when it has not
     * changed.
     */
    public void setStrokeWidth(float strokeWidth) {
        mStrokeWidth = strokeWidth;
        WordSpan[] wordSpans = getSpans(0, length(), WordSpan.class);
        for (WordSpan wordSpan : wordSpans)
            wordSpan.setStrokeWidth(mStrokeWidth);

    }

    private void updateLinebaseShiftSpan() {
        // A zero shift removes the span; a non-zero shift on empty text sets nothing until text
        // arrives.
        if (mLinebaseShift == 0.0f) {
            removeSpan(LINE_BASE_SHIFT_SPAN);
        } else {
            if (length() != 0)
                setSpan(true, LINE_BASE_SHIFT_SPAN, 0, length(),
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }
  
    
///////////////////////////////////////////////////////////////////////////////////////////////////
// private
///////////////////////////////////////////////////////////////////////////////////////////////////
    private void setTextMode() {
        clearSpans(WordSpan.class);
    }

    /**
     * Compacts the parallel span arrays in place, dropping every span of the given kind; for [A,
     * W, B, W] with kind W, B moves to slot 1, slots 2 and 3 are cleared and the count falls from
     * 4 to 2.
     */
    private void clearSpans(Class kind) {
        int oldSpanCount = mSpanCount;
        int start = -1;
        // clear span from set
        for (int i = 0; i < oldSpanCount; i++) {
            if (kind.isInstance(mSpans[i])) {
                start = i;
                mSpans[i] = null;
                break;
            }
        }
        
        if (start != -1) {
            int index = start;
            // 其他的位置调整
            for (int i = start + 1; i < oldSpanCount; i++) {
                if (!kind.isInstance(mSpans[i])) {
                    mSpans[index] = mSpans[i];
                    mSpanStarts[index] = mSpanStarts[i];
                    mSpanEnds[index] = mSpanEnds[i];
                    mSpanFlags[index] = mSpanFlags[i];
                    index++;
                }
            }
            
            for (int i = index; i < oldSpanCount; i++) {
                mSpans[i] = null;
                mSpanCount--;
            }
            // One UPDATE_SPAN removal over the whole text is sent instead of one notification per
            // dropped span.
            sendSpanRemoved(UPDATE_SPAN, 0, length());
        }
    }

    /**
     * Returns null for a null or empty list; null words are skipped.
     */
    private String toString(List<Word> words) {
        StringBuffer buffer = new StringBuffer();
        if (words != null && words.size() > 0) {
            for (Word word : words) {
                if (word != null) {
                    buffer.append(word.penText);
                }
            }
            return buffer.toString();
        }
        return null;
    }

    @Override
    public void setContentListener(ContentListener contentListener) {
        this.listener = contentListener;
    }

    private boolean isContainsSpan(Object span) {
        // Identity scan over the whole array, unused slots included; null slots never match a
        // non-null span.
        for (Object itemSpan : mSpans) {
            if (itemSpan == span) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each non-word ISpan, a clone is set over the same range and flags and the original
     * removed; zero-length ones are only removed. Iterating a snapshot keeps the new clones from
     * being visited again.
     */
    private List<ISpan> resetSpan() {
        ArrayList<ISpan> cloneSpanList = new ArrayList<ISpan>(mSpans.length);

        for (Object span : getAllSpans()) {
            if (span instanceof WordSpan) {
                continue;
            }

            if (span instanceof ISpan) {
                int spanStart = getSpanStart(span);
                int spanEnd = getSpanEnd(span);
                int spanFlag = getSpanFlags(span);
                if (spanStart != spanEnd) {
                    ISpan cloneSpan = ((ISpan) span).cloneSpan();
                    this.setSpan(cloneSpan, spanStart, spanEnd, spanFlag);
                    cloneSpanList.add(cloneSpan);
                }
                removeSpan(span);
            }
        }

        return cloneSpanList;
    }

    /**
     * Resolves overlaps between the new span and other spans of its exact class in its range:
     * equal values merge, differing values make the older span give way. Setting bold=false on
     * 3..6 over bold=true on 0..10 keeps 0..3 and adds a clone on 6..10.
     */
    private void formatSpan(ISpan span) {
        // if there is no span in mSpans or it does not exist in mSpans, just do nothing
        if (null == span || !isContainsSpan(span)) {
            return;
        }
        
        int spanStart = getSpanStart(span);
        int spanEnd = getSpanEnd(span);
        int spanFlag = getSpanFlags(span);
        
        @SuppressWarnings("unchecked")
        ISpan[] arr = (ISpan[]) getSpans(spanStart, spanEnd, span.getClass());
        for (ISpan cs : arr) {
            int css = getSpanStart(cs);
            // A negative position means an earlier step of this loop already removed the span.
            if (css < 0) {
                continue;
            }

            int cse = getSpanEnd(cs);
            if (cse < 0) {
                continue;
            }
            
            if (cs.equals(span)) {
                if (cs != span) {
                    this.removeSpan(cs);
                    // Widened to the union; this nested setSpan runs formatSpan again over the
                    // larger range.
                    this.setSpan(span, Math.min(spanStart, css),
                            Math.max(spanEnd, cse), spanFlag);
                }
            } else {
                // css2 means the older span starts after the new one, cse2 that it ends after it.
                boolean css2 = css > spanStart;
                boolean cse2 = cse > spanEnd;
                // Lies inside the new span's right part, so it disappears entirely.
                if (css2 && !cse2) {
                    this.removeSpan(cs);
                } else if (!css2 && !cse2) {
                    // Ends inside the new span: trimmed to its left part, or removed when both
                    // start together.
                    if (spanStart == css) {
                        this.removeSpan(cs);
                    } else {
                        this.setSpan(cs, css, spanStart,
                                this.getSpanFlags(cs));
                    }
                } else if (css2 && cse2) {
                    // Starts inside and runs past the end: moved to begin where the new span ends.
                    this.setSpan(cs, spanEnd, cse, this.getSpanFlags(cs));
                } else {
                    // Covers the new span: the left part stays (if any) and a clone takes the
                    // right part, using flags saved before cs could be removed.
                    int csFlags = this.getSpanFlags(cs);
                    if (css != spanStart) {
                        this.setSpan(cs, css, spanStart, this.getSpanFlags(cs));
                    } else {
                        this.removeSpan(cs);
                    }

                    this.setSpan(cs.cloneSpan(), spanEnd, cse,
                            csFlags);
                }
            }
        }
    }

    /**
     * Called before the span is stored, so each stroke attribute reaches the WordSpans already
     * within [start, end).
     */
    private void setSpecialSpan(Object what, int start, int end) {
        if (what instanceof WordSpan) {
            if (mMode == 1) {
                WordSpan ws = (WordSpan) what;
                updateWordSpan(ws);
            }
        } else if (what instanceof SpanCollection.EStrokeColorSpan) {
            int strokeColor = ((SpanCollection.EStrokeColorSpan) what).getStrokeColor();
            WordSpan[] wordSpans = getSpans(start, end, WordSpan.class);
            if (wordSpans != null) {
                for (WordSpan wordSpan : wordSpans) {
                    wordSpan.setStrokeColor(strokeColor);
                }
            }
        } else if (what instanceof SpanCollection.EStrokeBoldSpan) {
            boolean isBold = ((SpanCollection.EStrokeBoldSpan) what).isBold();
            WordSpan[] wordSpans = getSpans(start, end, WordSpan.class);
            if (wordSpans != null) {
                for (WordSpan wordSpan : wordSpans) {
                    wordSpan.setBold(isBold);
                }
            }
        } else if (what instanceof SpanCollection.EStrokeItalicSpan) {
            boolean isItalic = ((SpanCollection.EStrokeItalicSpan) what).isItalic();
            WordSpan[] wordSpans = getSpans(start, end, WordSpan.class);
            if (wordSpans != null) {
                for (WordSpan wordSpan : wordSpans) {
                    wordSpan.setItalic(isItalic);
                }
            }
        } else if (what instanceof SpanCollection.EStrokeUnderlineSpan) {
            boolean isUnderline = ((SpanCollection.EStrokeUnderlineSpan) what).isUnderline();
            WordSpan[] wordSpans = getSpans(start, end, WordSpan.class);
            if (wordSpans != null) {
                for (WordSpan wordSpan : wordSpans) {
                    wordSpan.setUnderline(isUnderline);
                }
            }
        } else if (what instanceof SpanCollection.EStrokeAbsoluteSizeSpan) {
            int strokeSize = ((SpanCollection.EStrokeAbsoluteSizeSpan) what).getSize();
            WordSpan[] wordSpans = getSpans(start, end, WordSpan.class);
            if (wordSpans != null) {
                for (WordSpan wordSpan : wordSpans) {
                    wordSpan.setStrokeSize(strokeSize);
                }
            }
        } else if (what instanceof AbsImageSpan) {
            ((AbsImageSpan) what).setEditable(this);
        } else if (what instanceof AbsParaAlignSpan) {
            AbsParaAlignSpan as = (AbsParaAlignSpan) what;
            
            // Any alignment other than ALIGN_NORMAL disables every indent span in the paragraph;
            // ALIGN_NORMAL enables them.
            boolean isEnable = as.getAlignment() != Alignment.ALIGN_NORMAL;
            for (AbsParaIndentSpan is : getSpans(0, length(), AbsParaIndentSpan.class)) {
                is.setEnable(!isEnable);
            }
        } else if (what instanceof AbsParaIndentSpan) {
            // if there is any ParaAlignSpans at the first position, the ParaIndentSpan should be calculated
            // else this ParaIndentSpan's result should be of no use, so disable it
            if (((AbsParaIndentSpan) what).isIndentFirstLine()) {
                // Only the first alignment span returned is consulted.
                AbsParaAlignSpan[] paraAlignSpans = getSpans(0, length(), AbsParaAlignSpan.class);
                // align left as default
                if (paraAlignSpans.length > 0 && paraAlignSpans[0] != null) {
                    if (paraAlignSpans[0].getAlignment() != Alignment.ALIGN_NORMAL) {
                        ((AbsParaIndentSpan) what).setEnable(false);
                    } else {
                        ((AbsParaIndentSpan) what).setEnable(true);
                    }
                } else {
                    ((AbsParaIndentSpan) what).setEnable(true);
                }
            }
        }
    }

    /**
     * Reads mLinebaseShift at measure and draw time, so a new value takes effect once the span is
     * set again; shifting in both methods keeps layout and drawing in step.
     */
    class LinebaseShiftSpan extends MetricAffectingSpan implements NoCopySpan {
        @Override
        public void updateMeasureState(TextPaint p) {
            p.baselineShift += mLinebaseShift;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.baselineShift += mLinebaseShift;
        }
    }
}
