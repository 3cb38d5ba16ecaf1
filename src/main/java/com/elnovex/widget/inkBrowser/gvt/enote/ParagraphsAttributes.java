/*
 * Holds the paragraph layout settings: text paint, line spacing, base shift, layout size, input
 * baselines and stroke width. It builds Layouts from them. Line height is measured lazily from a
 * one-space StaticLayout and cached until a paint-size, typeface or spacing setter marks it stale.
 * makeLayout pushes the current shift, baselines, line height and stroke width into a
 * ParagraphEditable before laying it out, so settings must be in place before layouts are built.
 */
package com.elnovex.widget.inkBrowser.gvt.enote;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.elnovex.pennable.enote.content.EnoteAttributes;
import com.elnovex.util.DynamicLayout;

public class ParagraphsAttributes implements EnoteAttributes {
	
	public static final float DEFAULT_STROKE_WIDTH = 3.0f;

	float mSpaceAdd = 0.0f;
	float mSpaceMul = 1.0f;
	int mLinebaseShift = 0;
	int mLayoutWidth = 0;
	int mLayoutHeight = 0;
	
	float mInputTopBaseline = 0;
	float mInputBottomBaseline = 0;
    float mStrokeWidth = DEFAULT_STROKE_WIDTH;
	
    TextPaint mTextPaint = null;
    public ParagraphsAttributes(){
    	// The paint is anti-aliased, uses linear text and starts at size 30 until
    	// setDefaultTextSize changes it.
    	mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG);
        mTextPaint.setTextSize(30);
    }
    
    
    public TextPaint getTextPaint() {
		return mTextPaint;
	}

    /**
     * This editable is static, so every instance shares it for measuring. getLineHeight sets its
     * base shift before each measurement.
     */
    private static final ParagraphEditable CONST_PEDITABLE = new ParagraphEditable(" ");
    private float lineHeight = 0;
    /**
     * It starts true so the first getLineHeight call measures.
     */
    private boolean lineHeightChange = true;
    
	@Override
	public float getLineHeight() {
		if(lineHeightChange){
			// measure a single-space line to get the current line height
			CONST_PEDITABLE.setLinebaseShift(mLinebaseShift);
			Layout testLayout = new StaticLayout(CONST_PEDITABLE, mTextPaint, mLayoutWidth, Layout.Alignment.ALIGN_NORMAL, mSpaceMul, mSpaceAdd, true);
			lineHeight = testLayout.getLineBottom(0);
			lineHeightChange = false;
		}
		return lineHeight;
	}
    
    /**
     * Every field is copied, including the cached line height and its stale flag, so the copy
     * reuses the measurement instead of remeasuring. Paint settings are copied into this
     * instance's own TextPaint rather than sharing the object.
     */
    public void set(ParagraphsAttributes attr ){
    	this.mSpaceAdd = attr.mSpaceAdd;
    	this.mSpaceMul = attr.mSpaceMul;
    	this.mLinebaseShift = attr.mLinebaseShift;
    	this.mLayoutWidth = attr.mLayoutWidth;
    	this.mLayoutHeight = attr.mLayoutHeight;
    	this.mInputTopBaseline = attr.mInputTopBaseline;
    	this.mInputBottomBaseline = attr.mInputBottomBaseline;
    	this.mStrokeWidth = attr.mStrokeWidth;
    	
    	this.mTextPaint.set(attr.mTextPaint);
    	
    	this.lineHeight = attr.lineHeight;
		this.lineHeightChange = attr.lineHeightChange;
    }
    
	@Override
	public void setLayoutSize(int width, int height) {
		mLayoutWidth  = width;
		mLayoutHeight = height;
	}

	@Override
	public int getLayoutWidth() {
		return mLayoutWidth;
	}

	@Override
	public int getLayoutHeight() {
		return mLayoutHeight;
	}

	@Override
	public void setDefaultTextSize(float textSize) {
		mTextPaint.setTextSize(textSize);
		lineHeightChange = true;
	}

	@Override
	public float getDefaultTextSize() {
		return mTextPaint.getTextSize();
	}

	@Override
	public void setTypeface(Typeface tf) {
		mTextPaint.setTypeface(tf);
		lineHeightChange = true;
	}

	@Override
	public Typeface getTypeface() {
		return mTextPaint.getTypeface();
	}

	@Override
	public void setLineSpaceing(float mul, float add) {
		mSpaceAdd = add;
		mSpaceMul = mul;
		lineHeightChange = true;
	}

	@Override
	public float getLineSpaceingMul() {
		return mSpaceMul;
	}

	@Override
	public float getLineSpaceingAdd() {
		return mSpaceAdd;
	}

	@Override
	public void setLinebaseShift(int shift) {
		mLinebaseShift = shift;
	}

	@Override
	public float getLineBaseShift() {
		return mLinebaseShift;
	}

	@Override
	public void setInputBaseline(float topBaseLine, float bottomBaseLine) {
		mInputTopBaseline = topBaseLine;
		mInputBottomBaseline = bottomBaseLine;
	}

	@Override
	public float getInputTopBaseline() {
		return mInputTopBaseline;
	}

	@Override
	public float getInputBottomBaseline() {
		return mInputBottomBaseline;
	}
	
	public float getStrokeWidth() {
        return mStrokeWidth;
	}

	public void setStrokeWidth(float strokeWidth) {
        this.mStrokeWidth = strokeWidth;
	}
	
    Layout makeLayout(CharSequence text, boolean dynamic, int align) {
    	Layout newLayout = null;
    	// null is returned while the width is 0 or negative, before the text is touched.
    	if(mLayoutWidth <= 0){
    		return newLayout;
    	}
    	if(text instanceof ParagraphEditable){
    		ParagraphEditable pe = (ParagraphEditable) text;
    		pe.setLinebaseShift(mLinebaseShift);
    		// getLineHeight may remeasure here, so a stale height is refreshed before it is handed
    		// on.
    		pe.setInputAttribute(mInputTopBaseline,mInputBottomBaseline,getLineHeight(),mStrokeWidth);
    	}
    	// The text is wrapped in the project's DynamicLayout or StaticLayout at full width, with
    	// normal alignment and the current spacing.
    	if (dynamic) {
			newLayout = (new DynamicLayout(text, mTextPaint, mLayoutWidth, Layout.Alignment.ALIGN_NORMAL, mSpaceMul, mSpaceAdd, true)).getLayout();
		} else {
			newLayout = (new com.elnovex.util.StaticLayout(text, mTextPaint, mLayoutWidth, Layout.Alignment.ALIGN_NORMAL, mSpaceMul, mSpaceAdd, true)).getLayout();
		}
		return newLayout;
	}
}
