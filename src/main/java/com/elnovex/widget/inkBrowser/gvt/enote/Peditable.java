/*
 * Defines an Android Editable that also hands out all of its spans together with their start and
 * end offsets, holds an integer mode, notifies one ContentListener, and inserts a list of Word
 * objects at an offset; each Factory method builds a ParagraphEditable from nothing, from text, or
 * from a start..end range of text.
 */
package com.elnovex.widget.inkBrowser.gvt.enote;

import android.text.Editable;

import com.elnovex.pennable.enote.content.Word;

import java.util.List;

public interface Peditable extends Editable {
    
    public Object[] getAllSpans();
    
    public int[] getAllSpansStarts();
    
    public int[] getAllSpansEnds();
    
    public int getMode();

    public void setMode(int mode);
    
    public void setContentListener(ContentListener listener);
    
    public int addWords(int offset, List<Word> words, boolean scroll);
    
    abstract public static class Factory {
        public static Peditable newInstance()
        {
            return new ParagraphEditable();
        }

        public static Peditable newInstance(final CharSequence text)
        {
            return new ParagraphEditable(text);
        }

        public static Peditable newInstance(final CharSequence text, int start, int end)
        {
            return new ParagraphEditable(text, start, end);
        }
    }
    
    public interface ContentListener {
        public void onTextModified();
    }
    
}
