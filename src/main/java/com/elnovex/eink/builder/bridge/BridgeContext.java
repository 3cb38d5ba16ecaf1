/*
 * Registry that finds bridges in two ways: by the int local name a bridge reports, and by the
 * runtime class of the node or style object being converted. The constructor registers a fixed
 * set, each through registerBridge, which writes both maps in one step so both directions reach
 * the same instance. Several entries are keyed on a bridge class rather than a data class. For
 * those, getBridge(Object) only matches when it is handed an instance of that bridge. A later
 * registration replaces an earlier one that has the same key in either map.
 */
package com.elnovex.eink.builder.bridge;

import android.util.SparseArray;

import com.elnovex.eink.data.impl.AudioNodeImpl;
import com.elnovex.eink.data.impl.CanvasGraphicsNodeImpl;
import com.elnovex.eink.data.impl.CharNodeImpl;
import com.elnovex.eink.data.impl.HandwritingTextNodeImpl;
import com.elnovex.eink.data.impl.ImageNodeImpl;
import com.elnovex.eink.data.impl.ParagraphNodeImpl;
import com.elnovex.eink.data.impl.PictGraphicsNodeImpl;
import com.elnovex.eink.data.impl.ShapeNodeImpl;
import com.elnovex.eink.data.impl.SpanTextNodeImpl;
import com.elnovex.eink.data.impl.StrokesNodeImpl;
import com.elnovex.eink.data.impl.TextBlockNodeImpl;
import com.elnovex.eink.style.AudioDuration;
import com.elnovex.eink.style.AudioProgressBar;
import com.elnovex.eink.style.AudioStatus;
import com.elnovex.eink.style.DefaultLineHeight;
import com.elnovex.eink.style.ForegroundColor;
import com.elnovex.eink.style.LayoutRectF;
import com.elnovex.eink.style.Padding;
import com.elnovex.eink.style.ParagraphAlignmentSpan;
import com.elnovex.eink.style.StrokeWidth;
import com.elnovex.eink.style.TextBlockBackground;
import com.elnovex.eink.style.TextBlockStyle;
import com.elnovex.eink.style.TextFont;
import com.elnovex.eink.style.TextIndent;
import com.elnovex.eink.style.TextSize;
import com.elnovex.eink.style.Transform;

import java.util.HashMap;

public class BridgeContext {
    /**
     * Maps local name to bridge. SparseArray.get returns null for a name that was never
     * registered.
     */
    protected SparseArray<Bridge> mIntMap;
    /**
     * Maps exact runtime class to bridge. Lookup uses getClass() as the HashMap key, so a subclass
     * of a registered class is not matched.
     */
    protected HashMap<Class<?>, Bridge> mObjectMap;
    
    public BridgeContext() {
        mIntMap = new SparseArray<Bridge>();
        mObjectMap = new HashMap<Class<?>, Bridge>();
        
        // Registration order only matters when two bridges share a local name or a class; then the
        // later one wins in that map.
        registerBridge(ParagraphAlignmentSpan.class, new AlignmentSpanBridge());
        registerBridge(CanvasGraphicsNodeImpl.class, new CanvasGraphicsNodeBridge());
        registerBridge(CharNodeImpl.class, new CharNodeBridge());
        registerBridge(DefaultLineHeight.class, new DefaultLineHeightBridge());
        registerBridge(ForegroundColor.class, new ForegroundColorBridge());
        registerBridge(ImageNodeImpl.class, new ImageNodeBridge());
        registerBridge(LayoutRectF.class, new LayoutRectFBridge());
        registerBridge(ParagraphNodeImpl.class, new ParagraphNodeBridge());
        registerBridge(StrokesNodeImpl.class, new StrokesBridge());
        registerBridge(StrokeWidth.class, new StrokesWidthBridge());
        registerBridge(TextBlockBackground.class, new TextBlockBackgroundBridge());
        registerBridge(TextBlockNodeImpl.class, new TextBlockNodeBridge());
        registerBridge(TextBlockStyle.class, new TextBlockStyleBridge());
        registerBridge(TextFont.class, new TextFontBridge());
        registerBridge(TextIndent.class, new TextIndentBridge());
        registerBridge(TextSize.class, new TextSizeBridge());
        registerBridge(Transform.class, new TransformBridge());
        registerBridge(HandwritingTextNodeImpl.class, new HandwritingTextBridge());
        registerBridge(PictGraphicsNodeImpl.class, new PictGraphicsNodeBridge());
        registerBridge(SpanTextNodeImpl.class, new SpanTextBridge());
        registerBridge(TextBridge.class, new TextBridge());
        registerBridge(ShapeNodeImpl.class, new ShapeBridge());
        registerBridge(SpanText5Bridge.class, new SpanText5Bridge());
        registerBridge(TextBlock5Bridge.class, new TextBlock5Bridge());
        registerBridge(Padding.class, new PaddingBridge());
        registerBridge(AudioNodeImpl.class, new AudioNodeBridge());
        registerBridge(AudioStatus.class, new AudioStatusBridge());
        registerBridge(AudioDuration.class, new AudioDurationBridge());
        registerBridge(AudioProgressBar.class, new AudioProgressBarBridge());

        // For unknown nodes
        registerBridge(UnknownNodeBridge.class, new UnknownNodeBridge());
    }

    /**
     * The two counts differ when registrations collide on a local name but not on a class, or the
     * other way round.
     */
    public String dump() {
        return "element bridge size = " + mIntMap.size() + ", graphicsNode bridge size = "
                + mObjectMap.size();
    }

    /**
     * True only if some bridge was registered under exactly this local name.
     */
    public boolean containsBridge(int name) {
        return getBridge(name) != null;
    }

    /**
     * Same rule as getBridge(Object): pass the object to convert, not its Class.
     */
    public boolean containsBridge(Object clazz) {
        return getBridge(clazz) != null;
    }

    /**
     * Uses the argument's runtime class, so a Class object passed here is looked up as Class
     * itself, a key none of the constructor's entries uses. A null argument gives null.
     */
    public Bridge getBridge(Object clazz) {
        return clazz == null ? null : mObjectMap.get(clazz.getClass());
    }

    public Bridge getBridge(int name) {
        return mIntMap.get(name);
    }

    /**
     * Calls getLocalName() right away, so the bridge must report its final name when it is
     * registered.
     */
    public <T> void registerBridge(Class<T> clazz, Bridge bridge) {
        mIntMap.put(bridge.getLocalName(), bridge);
        mObjectMap.put(clazz, bridge);
    }
}
