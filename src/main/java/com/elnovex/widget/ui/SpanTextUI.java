/*
 * Handles stylus, hover and eraser input on a fixed 768 by 976 page, turning recognized strokes
 * into per-character handwriting nodes and laying them out in span text nodes (each holding a
 * paragraph) on a fixed line grid. Touch and hover move a caret computed from the grid and from
 * nearby nodes, and the pen-down point kept in mDownPointF later decides, in doRecognizerResult,
 * whether a result creates a span, joins an intersecting span or fills a placeholder gap. Erasing,
 * by eraser tool or delete gesture, swaps words for blank placeholder nodes held in mPlaceHolders,
 * which share one parent; an insert gesture adds placeholders too, and a stylus tap on one arms
 * inserting mode. Edits are recorded as undo/redo actions, and a tap on a word opens a candidate
 * editor that replaces its character. onLoad must run before input because it wires the canvas,
 * renderer, selection and caret.
 */
package com.elnovex.widget.ui;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;

import com.elnovex.eink.data.Editable;
import com.elnovex.eink.data.Flattenable;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.GraphicsNodeFactory;
import com.elnovex.eink.data.HandwritingTextNode;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.RootGraphicsNode;
import com.elnovex.eink.data.SpanTextNode;
import com.elnovex.eink.data.StrokesNode;
import com.elnovex.eink.data.draft.CharNode;
import com.elnovex.eink.data.draft.ParagraphNode;
import com.elnovex.eink.data.impl.ArrayNodeSequence;
import com.elnovex.eink.data.impl.CompositeGraphicsNodeImpl;
import com.elnovex.eink.data.impl.EditableImpl;
import com.elnovex.eink.recognizer.InkRecognizer;
import com.elnovex.eink.recognizer.InkRecognizer.InkInputRange;
import com.elnovex.eink.recognizer.InkRecognizer.InkResult;
import com.elnovex.eink.renderer.GraphicsNodeRenderer;
import com.elnovex.eink.renderer.InkRenderer;
import com.elnovex.eink.renderer.LayoutInfo;
import com.elnovex.eink.renderer.Selection;
import com.elnovex.eink.renderer.impl.HandwritingWordNodeRI;
import com.elnovex.eink.style.ForegroundColor;
import com.elnovex.eink.style.LayoutRectF;
import com.elnovex.eink.style.LineSpacing;
import com.elnovex.eink.style.LineSpacingType;
import com.elnovex.eink.style.TextFont;
import com.elnovex.eink.style.TextIndent;
import com.elnovex.eink.style.TextIndentType;
import com.elnovex.eink.style.TextSize;
import com.elnovex.eink.undoredo.ActionHelper;
import com.elnovex.eink.util.ArraysUtil;
import com.elnovex.eink.util.Helper;
import com.elnovex.eink.util.undoredo.UndoRedo.Action;
import com.elnovex.eink.util.undoredo.UndoRedo.ActionList;
import com.elnovex.epen.Strokes;
import com.elnovex.widget.InkCanvas;
import com.elnovex.widget.InkView;
import com.elnovex.widget.ui.painter.PenInputCaret;

import java.util.ArrayList;
import java.util.List;

public class SpanTextUI extends FullScreenWritingUI implements CandidateCharEditor.OnSelectedLinstener
{
  //页面宽高
  private static final float SCREEN_WIDTH = 768f;
  /**
   * Fixed page height. With SCREEN_WIDTH it bounds the caret box, the span layout rectangle and
   * the right-hand clamp of the search windows, whatever the real view size is.
   */
  private static final float SCREEN_HEIGHT = 976f;

  /**
   * Starting value of mParagraphSpace. Line n of the grid runs from mMarginTop + n*space to
   * mMarginTop + (n+1)*space.
   */
  private static final float DEFAULT_LINE_HEIGHT = 50f;  //默认行高
  private static final float DEFAULT_TEXT_SIZE = 30f;  //默认字号
  
  private float mParagraphSpace = DEFAULT_LINE_HEIGHT;  //行高,也是插入符的高度
  /**
   * Reach of the horizontal search: getIntersectingRectF looks this far left of the pen point, and
   * getCheckRectF looks this far to one side of a node's centre.
   */
  private static final float DEFAULT_INTERSECT_RANGE = 55f; //默认相交区域
  private float mIntersectRange = DEFAULT_INTERSECT_RANGE;
  private float mTextSize = DEFAULT_TEXT_SIZE;  //字号

  private static final int DEFAULT_STROKE_COLOR = 0xFF000000;  //默认文字颜色

  /**
   * Shrinks the search rectangles by this much at top and bottom so that words on neighbouring
   * lines are not caught. It is also the tap tolerance given to both Clickers.
   */
  private static final float  TOLERANCE        = 10F;
  
  // VIEW 相关
  private InkCanvas mInkCanvas; 
  private InkRenderer mInkRenderer;
  private Editable mEditable;
  //光标相关
  private PenInputCaret mInputCaret; //光标
  /**
   * Writable box taken from the caret. isOutBounds tests node bounds against it, and setMargin
   * refreshes it.
   */
  private RectF mCaretBounds; 
  private boolean mIsHover = false; //是否处于悬停状态
  //是否可以写字的范围,默认是整个页面除去margin
  private float mMarginLeft = 0f;
  private float mMarginTop = 0f;
  private float mMarginRight = 0f;
  private float mMarginBottom = 0f;
  //文字字体
  private String mTextFont = null;
  
  //橡皮擦相关
  private static final float ERASE_MIN_MOVE =  3.0f;  
  /**
   * Stroke width of mEarsePaint. The fill path of the eraser trail at this width is the area
   * tested for erasing.
   */
  private static final int DEFAULT_ERASER_WIDTH = 5;
  /**
   * Eraser trail since the last erase pass. It is rewound after each pass, so each check covers
   * only new movement.
   */
  private Path mErasePath = new Path();
  private PointF mErasePoint = new PointF();
  private Paint mEarsePaint = new Paint();
  /**
   * True while placeholders are shown after an erase or insert gesture. The next stylus down
   * either lands on a placeholder, which arms inserting, or clears them all.
   */
  private boolean mIsErasing;

  /**
   * Set together with mInsertAfterNode by a stylus tap on a placeholder. The next
   * doRecognizerResult uses them and then resets the flag.
   */
  private boolean mIsInserting;
  private GraphicsNode mInsertAfterNode;

  //擦除占位字点
  private List<GraphicsNode> mPlaceHolders;
  /**
   * mPlaceHolders stays ordered by each node's index in their common parent (see
   * getInsertPosition). mPlaceHolderCarets holds one caret per run of consecutive placeholders.
   */
  private List<PenInputCaret> mPlaceHolderCarets;
  private boolean mIsShowCandidteEditor;

  private CandidateCharEditor mCandidateEditor;
  private Selection mSelection;
  /**
   * Word whose character the candidate editor replaces. It is set by doSelectCandidteGesture and
   * read by onCandidateSelected.
   */
  private HandwritingTextNode mHandwritingTextNode;
  private PointF mPosPointF;

  /**
   * Filled by getMatrixRect from the renderer, and replaced by a pure translation for very tall
   * views. Both the eraser region and the per-node intersection test use it.
   */
  private Matrix mViewTransform;
  
  //保存最后落笔的点，用来获取插入符当前点所在行
  private PointF mDownPointF = new PointF();

  //点击判断
  private final Clicker mClicker;
  /**
   * mClicker traces stylus touches so that onScrawlFinished can tell a tap from writing.
   * mHoverClicker limits how often the hover caret is re-anchored.
   */
  private final Clicker mHoverClicker;

  public SpanTextUI()
  {
    super();
    mPosPointF = new PointF();
    mViewTransform = new Matrix();
    // A STROKE-style paint makes getFillPath return an outline of the given width around the
    // eraser trail, rather than the trail's enclosed area.
    mEarsePaint.setStrokeWidth(DEFAULT_ERASER_WIDTH);
    mEarsePaint.setStyle(Style.STROKE);
    mIsErasing = false;
    mIsInserting = false;
    mInsertAfterNode = null;
    mPlaceHolders = new ArrayList<GraphicsNode>();
    mPlaceHolderCarets = new ArrayList<PenInputCaret>();
    mIsShowCandidteEditor = false;
    mClicker = new Clicker();
    mHoverClicker = new Clicker();
    mCandidateEditor = null;
    mHandwritingTextNode = null;
  }

  /**
   * Passes the recognizer to the base class and sets the same state as the no-argument
   * constructor.
   */
  public SpanTextUI(InkRecognizer recognizer) {
	  super(recognizer);
	  mEarsePaint.setStrokeWidth(DEFAULT_ERASER_WIDTH);
      mEarsePaint.setStyle(Style.STROKE);
      mIsErasing = false;
      mIsInserting = false;
      mInsertAfterNode = null;
      mPlaceHolders = new ArrayList<GraphicsNode>();
      mPlaceHolderCarets = new ArrayList<PenInputCaret>();
      mIsShowCandidteEditor = false;
      mClicker = new Clicker();
      mHoverClicker = new Clicker();
      mCandidateEditor = null;
      mHandwritingTextNode = null;
      mPosPointF = new PointF();
      mViewTransform = new Matrix();
  }

  /**
   * Wires the canvas, renderer, selection and document root before any input handler runs, then
   * bounds the caret by the current margins. The base onLoad is called after this class's own
   * state is set.
   */
  @Override
  public void onLoad(InkView view)
  {
    mInkCanvas = view.getInkCanvas();
    mInkRenderer = view.getInkEditor().getInkRenderer();
    mSelection = view.getInkEditor().getInkRenderer().getSelection();
    // The root's node sequence is cast to Editable; createSpanTextNode appends new spans to it.
    mEditable = (Editable)view.getInkData().getNodeSequence();
    mInputCaret = new PenInputCaret(mInkCanvas);
    mInputCaret.setBoundingBox(mMarginLeft, mMarginTop, SCREEN_WIDTH - mMarginRight,  SCREEN_HEIGHT - mMarginBottom);
    mCaretBounds = mInputCaret.getBoundingBox();
    mInputCaret.setLineHeight(mParagraphSpace);

    // Both click detectors share one tolerance and scale by the window density.
    mClicker.setTolearte(TOLERANCE);
    mClicker.setDensity(view.getWindowdensity());
    mHoverClicker.setTolearte(TOLERANCE);
    mHoverClicker.setDensity(view.getWindowdensity());
    
    super.onLoad(view);
  }
  
  @Override
  public void onUnload() {
    // The null check covers an unload that happens without a prior onLoad.
    super.onUnload();
    if (mInputCaret != null) {
      mInputCaret.setVisible(false);
    }
  }
  
  /**
   * Cancels every pending mode: the candidate editor is closed, placeholder nodes are removed from
   * the document and the erase and insert flags are reset, all before the base endEdit.
   */
  @Override
  public void endEdit() {
    hideCandidateEditor();
    clearPlaceHolders();
    mIsErasing = false;
    mIsInserting = false;
    if (mInputCaret != null) {
      mInputCaret.setVisible(false);
    }
    super.endEdit();
  }
  
  /**
   * Starts click tracing, makes the stylus-down decisions before the base class sees the event,
   * and then sends eraser-tool events to dealEraseEvent, always reporting those as consumed.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
     final float x = event.getX();
     final float y = event.getY();
     switch(event.getAction()) {
     case MotionEvent.ACTION_DOWN:
     {
       // Tracing starts here; onScrawlFinished later asks mClicker.isClick() whether the stroke
       // was a tap.
       mClicker.stratTrace(x, y);
       if (mIsShowCandidteEditor) {
         hideCandidateEditor();
       }
       break;
     }

     case MotionEvent.ACTION_MOVE:
       mClicker.trace(x, y);
       break;

     default:
       break;
    }   
    
    // Stylus-down decisions are made only while the inherited mIsFinishReco flag is true.
    if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS && event.getAction () == MotionEvent.ACTION_DOWN && mIsFinishReco){
      // While placeholders are shown, a tap on one arms insertion at it. Any other tap drops all
      // placeholders and returns before super.onTouch, so that tap is not passed on as writing.
      if (mIsErasing) {
        GraphicsNode node = getPlaceHolder(x, y);
        if (node != null) {
          mIsInserting = true;
          mInsertAfterNode = node;
        }
        if (!mIsInserting) {
          clearPlaceHolders();
          mIsErasing = false;
          return true;
        }
      } else {
        // The pen-down point chooses the line, indent and target span for the next recognition
        // result.
        mDownPointF.x = x;
        mDownPointF.y = y;
        if (isCursorRectF(event)) {
          anchorCursor(x, y);
        }
      }
    }
    
    boolean consumed = super.onTouch(v, event);
     

    // Eraser events have already gone through super.onTouch; here they also drive node erasing.
    if (event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER)
    {
      dealEraseEvent(event);
      consumed = true;
    }
    return consumed;
  }
  
  /**
   * Checks gestures in this order: tap on a word for the candidate editor, delete symbol, insert
   * symbol. It returns 1 when one was handled; otherwise the base class gets the strokes.
   */
  @Override
  public int onScrawlFinished(Strokes strokes)
  {
    //判断是否点击了候选字编辑器
    if (mClicker.isClick()) {
      // The last point of the strokes is used as the tap position: a one-point substroke whose
      // points array starts with x then y.
      int pointCount = strokes.getPointCount();
      float[] flt = strokes.subStrokes(pointCount - 1, pointCount).getPoints();
      mPosPointF.x = flt[0];
      mPosPointF.y = flt[1];
      if (doSelectCandidteGesture(mPosPointF)) {
        return 1;
      }
    }
    // Erases the handwriting nodes under the symbol's bounds. Placeholders are filtered out so
    // that blanks already shown are not erased again.
    if (Helper.isDeleteSymbol(strokes))
    {
      RectF bound = new RectF();
      strokes.getBounds(bound);
      NodeSequence seq = mSelection.getIntersectingNodes(bound, mHandwritingWordNodeFilter);
      seq = filterPlaceHolder(seq);
      if (seq != null && seq.length() != 0) {
        erasing(seq);
        return 1;
      }
    }
    
    // A non-null point means an insert symbol; the probe around it is 10 units wide and one grid
    // line tall.
    PointF pt = Helper.isInsertSymbol(strokes);
    if (pt != null) {
      RectF inspectingRF = getProbeRectF(pt);
      // The span under the point is captured before placeholders change the layout, so that it can
      // be checked for merges afterwards.
      SpanTextNode spanTextNodeAfter = (SpanTextNode)mSelection.getNode(pt, mSpanNodeFilter);
      NodeSequence seq = mSelection.getIntersectingNodes(inspectingRF, mHandwritingWordNodeFilter);
      // Nothing is inserted when the probe already touches a placeholder.
      if (seq != null && seq.length() != 0 && noPlaceHolder(seq)) {
        GraphicsNode node = seq.nodeAt(0);
        // The placeholder goes after the first hit node, unless the probe's left edge is at or
        // inside the left margin, at line start, where it goes before it.
        insertPlaceHolder(node, inspectingRF.left > mMarginLeft);
        checkAndMergeSpanNodeAfter(spanTextNodeAfter);
        return 1;
      }
    }
    return super.onScrawlFinished(strokes);
  }

  /**
   * Does nothing while the candidate editor is shown, and always reports the hover event as
   * consumed.
   */
  @Override
  public boolean onHover(View v, MotionEvent e)
  {
    float x = e.getX();
    float y = e.getY();

    if (!mIsShowCandidteEditor) {
      switch(e.getAction()) {
      case MotionEvent.ACTION_HOVER_ENTER:
        // Entering starts a new hover trace and anchors the caret when inside the writable box,
        // recognition is finished and no placeholders are shown.
        mHoverClicker.stratTrace(x, y);
        mIsHover = true;

        if (isCursorRectF(e) && mIsFinishReco && !mIsErasing) {
          anchorCursor(x, y);
        }
        break;
      case MotionEvent.ACTION_HOVER_MOVE:
        mHoverClicker.trace(x, y);
        mIsHover = true;

        if (isCursorRectF(e) && mIsFinishReco) {
          if (!mIsErasing) {
            // Re-anchors only when mHoverClicker does not report a click since the trace start,
            // then restarts the trace here, so the caret follows in steps rather than on every
            // move event.
            if (!mHoverClicker.isClick()) {
              anchorCursor(x, y);
              mHoverClicker.stratTrace(x, y);
            }
          }
        }
        break;
      case MotionEvent.ACTION_HOVER_EXIT:
        // On exit the caret hides unless placeholders are shown; placeholder carets stay as they
        // are.
        mIsHover = false;
        if (mIsFinishReco) {
          if (!mIsErasing) {
            mInputCaret.setVisible(false);
            getInkView().invalidate();
          }
        }
        break;
      }
    }
    return true;
  }
  
  //光标定位
  private void anchorCursor(float x, float y)
  {
    // Hides the caret when the point is over a word. Otherwise it searches the point's line: with
    // words nearby the caret is placed between neighbours, and with none it stands freely at the
    // point.
    PointF hoverPointF = new PointF(x, y);
    GraphicsNode node = mSelection.getNode(hoverPointF, mHandwritingWordNodeFilter);
    if (node != null)
    {
      mInputCaret.setVisible(false);
    }
    else
    {
      // With a text count of 0 the window runs from x - 55 to x plus the caret length, between the
      // line's top and bottom less TOLERANCE.
      RectF intersectRectF = getIntersectingRectF(hoverPointF, 0);
      NodeSequence handNodes = mSelection.getIntersectingNodes(intersectRectF, mHandwritingWordNodeFilter);
      if (handNodes.length() != 0) {
        anchorCursorByNode(handNodes, hoverPointF);
      } else {
        anchorCursorByHover(hoverPointF);
      }
    }
  }

  //如果没相交的节点
  private void anchorCursorByHover(PointF hoverPointF)
  {
    int lineNum = getLine(hoverPointF);
    float locationY = (lineNum + 1) * mParagraphSpace + mMarginTop;
    mInputCaret.setPosition(new PointF(hoverPointF.x, locationY), true);
    mInputCaret.setVisible(true);
  }

  private void anchorCursorByNode(NodeSequence handNodes,PointF pointF)
  {
    // Finds the word with the nearest centre on each side of x. The caret then spans from the left
    // word's right edge to the right word's left edge, or sits at the left word's right edge, or
    // spans from x to the right word's left edge.
    if (handNodes != null && handNodes.length() != 0)
    {
      int lineNum = getLine(pointF);
      float locationY = (lineNum + 1) * mParagraphSpace + mMarginTop;
      boolean leftHave = false;
      boolean rightHave = false;
      int leftRecentlyIndex = -1;
      int rightRecentlyIndex = -1;
      // SCREEN_WIDTH as the starting distance exceeds any horizontal distance within the page.
      float leftDistance = SCREEN_WIDTH;
      float rightDistance = SCREEN_WIDTH;
      for (int i = 0; i < handNodes.length(); ++i)
      {
        float tmp = getMid(handNodes.nodeAt(i));
        float distance = getDistance(handNodes.nodeAt(i), pointF);
        // A word centred exactly at x counts on neither side. getMid returns -1 for a word that
        // cannot be measured, so such a word counts as left.
        if ((tmp < pointF.x) && (leftDistance > distance)) {
          leftHave = true;
          leftRecentlyIndex = i;
          leftDistance = distance;
        } else if ((tmp > pointF.x) && (rightDistance > distance)) {
          rightHave = true;
          rightRecentlyIndex = i;
          rightDistance = distance;
        }
      }

      if ((leftHave) && (rightHave)) {
        RectF leftRectF = mInkRenderer.measure(handNodes.nodeAt(leftRecentlyIndex), true);
        RectF rightRectF = mInkRenderer.measure(handNodes.nodeAt(rightRecentlyIndex), true);
        mInputCaret.setPosition(new PointF(leftRectF.right, locationY), new PointF(rightRectF.left, locationY), true);
      } else if (leftHave) {
        RectF leftRectF = mInkRenderer.measure(handNodes.nodeAt(leftRecentlyIndex), true);
        mInputCaret.setPosition(leftRectF.right, locationY, true);
      } else if (rightHave) {
        RectF rightRectF = mInkRenderer.measure(handNodes.nodeAt(rightRecentlyIndex), true);
        mInputCaret.setPosition(new PointF(pointF.x, locationY), new PointF(rightRectF.left, locationY), true);
      }

      // Shown even when no side matched, and then it keeps its previous position.
      mInputCaret.setVisible(true);
    }
  }

  //判断事件点是否在可书写区域内,防止在边界定位光标
  private boolean isCursorRectF(MotionEvent e)
  {
    final float x = e.getX();
    final float y = e.getY();

    // The margin edges themselves count as inside.
    return !((x < mMarginLeft) || (x > SCREEN_WIDTH - mMarginRight) || (y < mMarginTop) || (y > SCREEN_HEIGHT - mMarginBottom));
  }

  private int getLine(PointF point)
  {
    return (int)((point.y - mMarginTop) / mParagraphSpace);
  }

  private RectF getIntersectingRectF(PointF downPointF,int textCount)
  {
    // Height is the line less TOLERANCE at each end. Left is x - 55, clamped at 0. Right is x +
    // textCount*mTextSize + caret length, clamped at SCREEN_WIDTH. For x = 300, 3 characters and
    // size 30, right = 390 + caret length.
    float right;
    float left;
    float top;
    float bottom;
    float maxRight = SCREEN_WIDTH;

    int lineNum = getLine(downPointF);//按照中心算
    top = lineNum * mParagraphSpace + mMarginTop + TOLERANCE;
    bottom = (lineNum + 1) * mParagraphSpace + mMarginTop - TOLERANCE;
    //由于插入符下写很短的字,所以相交区域也取决于插入符大小
    left = downPointF.x - mIntersectRange < 0 ? 0: downPointF.x - mIntersectRange;
    float textLength = textCount * mTextSize;
    float tmpRigth = downPointF.x + textLength + mInputCaret.getCaretLength();

    right = tmpRigth > maxRight ? maxRight : tmpRigth;
    return new RectF(left, top, right, bottom);
  }

  private float getDistance(GraphicsNode node,PointF pointF) {
    // Only horizontal distance counts, since candidates are already limited to one line.
    return Math.abs(pointF.x - getMid(node));
  }

  private float getMid(GraphicsNode node)
  {
    // Uses the renderer's measured bounds and returns -1 when the node has no bounds.
    RectF rectF = mInkRenderer.measure(node, true);
    if (rectF == null) {
      return -1f;
    }
    return (rectF.right + rectF.left) / 2;
  }


  /**
   * Builds span, then paragraph, then words, and appends the span through an action, so the edit
   * is undoable. Then it merges any span the new words now overlap.
   */
  private void createSpanTextNode(NodeSequence handNodes) {
    SpanTextNode spanTextNode = newSpanTextNode();
    ParagraphNode paragraphNode = newParagraphNode();
    GraphicsNodeFactory.addChildren(spanTextNode, ArraysUtil.toList(paragraphNode));
    GraphicsNodeFactory.addChildren(paragraphNode, ArraysUtil.toList(handNodes));

    Action action = ActionHelper.createAppendAction(mEditable, spanTextNode);
    addAndDoAction(action);

    checkAndMergeSpanNodeAfter(spanTextNode);
  }

  private SpanTextNode newSpanTextNode()
  {
    SpanTextNode spanTextNode = GraphicsNodeFactory.newSpanTextNode();
    int startLine = getLine(mDownPointF);
    // The layout box starts at the top of the pen-down line and reaches the page bottom between
    // the margins.
    spanTextNode.setAttribute(new LayoutRectF(new RectF(mMarginLeft, mMarginTop + startLine * mParagraphSpace,
        SCREEN_WIDTH - mMarginRight, SCREEN_HEIGHT - mMarginBottom)));
    spanTextNode.setAttribute(new TextSize(mTextSize));

    if(mTextFont != null){
    	spanTextNode.setAttribute(new TextFont(mTextFont));
    }
    return spanTextNode;
  }

  private ParagraphNode newParagraphNode()
  {
    ParagraphNode paragraphNode = GraphicsNodeFactory.newParagraphNode();
    paragraphNode.setAttribute(new TextIndentType(1));
    // The first-line indent places the first character where the pen went down, floored at 0.
    // Margin 40 and x = 160 give an indent of 120.
    float indent = mDownPointF.x - mMarginLeft > 0 ? mDownPointF.x -  mMarginLeft:0;
    paragraphNode.setAttribute(new TextIndent(indent));
    paragraphNode.setAttribute(new LineSpacingType(2));//固定行高
    paragraphNode.setAttribute(new LineSpacing(mParagraphSpace)); //重设行高
    return paragraphNode;
  }
  
  private HandwritingTextNode getHandwritingTextNode(String text, Strokes strokes)
  {
    // A word node holds one character node and one strokes node. Its colour comes from the view
    // attribute, with black as the default.
    CharNode charNode = GraphicsNodeFactory.newCharNode();
    charNode.setText(text);
    StrokesNode strokesNode = GraphicsNodeFactory.newStrokesNode();
    strokesNode.setStrokeData(strokes);
    HandwritingTextNode handNode = GraphicsNodeFactory.newStrokesTextNode();
    GraphicsNodeFactory.addChildren(handNode, ArraysUtil.toList(charNode));
    GraphicsNodeFactory.addChildren(handNode, ArraysUtil.toList(strokesNode));
    int color = (int)getInkView().getAttributes().getInt("KEY_STROKE_COLOR", DEFAULT_STROKE_COLOR);
    handNode.setAttribute(new ForegroundColor(color));
    return handNode;
  }
  
  private HandwritingTextNode getEmptyHandwritingTextNode() {
    // Placeholder word: four spaces of text and no strokes. Its width comes from laying out that
    // text.
    return getHandwritingTextNode("    ", new Strokes());
  }
  
  private NodeSequence getEmptyHandwritingTextNodes()
  {
    HandwritingTextNode handNode = getEmptyHandwritingTextNode();
    return new ArrayNodeSequence(ArraysUtil.toList(handNode));
  }

  /**
   * Makes one word node per recognized character, taking the top candidate as its text and the
   * strokes in that character's range as its ink.
   */
  private NodeSequence getHandwritingTextNodes(InkResult result, List<Strokes> strokesList) {
    List<GraphicsNode> handNodes =  new ArrayList<GraphicsNode>();
    InkInputRange[] inputRanges = result.splitStrokesByCharacters();

    for (int i = 0; i < inputRanges.length; i++) {
      InkInputRange inputRange = inputRanges[i];
      int startStroke = inputRange.getStartStroke();
      int endStroke = inputRange.getEndStroke();
      int startPoint = inputRange.getStartPoint();
      int endPoint = inputRange.getEndPoint();
      List<Strokes> segmentStrokes = getSegmentStrokes(startStroke, endStroke, startPoint, endPoint, strokesList);
      List<float[]> segmentPoints = new ArrayList<float[]>();
      for (int j = 0; j < segmentStrokes.size(); j++) {
        segmentPoints.add(segmentStrokes.get(j).getPoints());
      }
      Strokes strokes = mergeStrokes(segmentStrokes);
      HandwritingTextNode handNode = getHandwritingTextNode(result.getCharCandidates(i)[0], strokes);
      handNodes.add(handNode); 
    }
    return new ArrayNodeSequence(handNodes);
  }

  /**
   * Collects the slices for one character: the first stroke from startPoint to its end, middle
   * strokes whole, and the last stroke up to endPoint inclusive. Start (1,4) and end (2,7) give
   * stroke1[4..] and stroke2[0..7]; equal start and end strokes give one slice.
   */
  private List<Strokes> getSegmentStrokes(int startStroke, int endStroke, int startPoint, int endPoint,List<Strokes> strokesList)
  {
    // A range past the input list is clamped to the last point of the last stroke.
    if(endStroke >= strokesList.size()) {
      endStroke = strokesList.size() - 1;
      endPoint = strokesList.get(endStroke).getPointCount() - 1;
    }

    int index = startStroke;
    int startPointIndex = startPoint;
    int endPointIndex = endPoint;
    List<Strokes> segmentStrokes = new ArrayList<Strokes>();
    while (index < endStroke) {
      Strokes strokes = strokesList.get(index);
      segmentStrokes.add(strokes.subStrokes(startPointIndex, strokes.getPointCount()));
      index++;
      startPointIndex = 0;
    }
    Strokes strokes = strokesList.get(index);
    segmentStrokes.add(strokes.subStrokes(startPointIndex, endPointIndex + 1));
    return segmentStrokes;
  }
  
  private float getSpanNodeCurrentLineLeft(SpanTextNode spanNode) {
    float left = -1f;
    LayoutInfo layoutInfo = mInkRenderer.getLayoutInfo(spanNode);
    int pointLine = getLine(mDownPointF);
    LayoutRectF spanBounds = (LayoutRectF) spanNode.getAttribute(LayoutRectF.class);
    if (spanBounds != null) {
      RectF spanRectF = spanBounds.getValue();
      int spanTextStartLine = (int)((spanRectF.top + mParagraphSpace / 3 - mMarginTop) / mParagraphSpace);
      int currentLineInSpan = pointLine - spanTextStartLine;
      if (currentLineInSpan >= 0) {
        NodeSequence spanCurrentLineNode = layoutInfo.getLineNodes(currentLineInSpan);
        if ((spanCurrentLineNode != null) && (spanCurrentLineNode.length() != 0)) {
          GraphicsNode currentLineFirstNode = spanCurrentLineNode.nodeAt(0);
          left = mInkRenderer.measure(currentLineFirstNode, false).left;
        }
      }
    }
    return left;
  }

  /**
   * Same as above, but always for the span's first laid-out line.
   */
  private float getSpanNodeFirstLineLeft(SpanTextNode spanNode)
  {
    LayoutInfo layoutInfo = mInkRenderer.getLayoutInfo(spanNode);
    NodeSequence spanCurrentLineNode = layoutInfo.getLineNodes(0);
    if ((spanCurrentLineNode != null) && (spanCurrentLineNode.length() != 0)) {
      GraphicsNode currentLineFirstNode = spanCurrentLineNode.nodeAt(0);
      return mInkRenderer.measure(currentLineFirstNode, false).left;
    }
    return -1f;
  }
  
  private ParagraphNode getParagraphNode(SpanTextNode spanTextNode) {
    NodeSequence nodes = spanTextNode.select(ParagraphNode.class);
    // Returns the first ParagraphNode found by select, or null when there is none.
    return nodes.length() > 0 ? (ParagraphNode)nodes.nodeAt(0) : null;
    
  }
  
  /**
   * Puts one merge per listed span into a single undoable list. The span itself is skipped by the
   * equality check in mergeSpanTextNode.
   */
  private Action mergeSpanTextNodes(SpanTextNode beforeNode, NodeSequence spanNodes) {
    ActionList actionList = new ActionList();
    for (int i = 0; i < spanNodes.length(); i++) {
      actionList.addAction(mergeSpanTextNode(beforeNode, (SpanTextNode) spanNodes.nodeAt(i)));
    }
    return actionList;
  }

  /**
   * Appends afterNode's child sequence to beforeNode's paragraph and removes afterNode from the
   * root at once. The returned action replays the same steps. It returns null when the spans are
   * equal or beforeNode has no paragraph.
   */
  private Action mergeSpanTextNode(SpanTextNode beforeNode,final SpanTextNode afterNode)
  {
    Action action = null;
    if (!beforeNode.equals(afterNode)) {
      ParagraphNode beforeParaNode = getParagraphNode(beforeNode);
      if (beforeParaNode != null) {
        final Editable beforeEditable = (Editable)beforeParaNode.getNodeSequence();
        final NodeSequence handTextNodes = afterNode.getNodeSequence();
        beforeEditable.append(handTextNodes);
        RootGraphicsNode root = getInkView().getInkData();
        // The root is wrapped as an Editable so that the span can be removed from the root list.
        // Its index is read before deletion so that undo reinserts it in place.
        final Editable editable = new EditableImpl((CompositeGraphicsNodeImpl)root);
        final int where = editable.posAt(afterNode);
        editable.delete(afterNode);
        action = new Action() {
          public void redo() {
            beforeEditable.append(handTextNodes);
            editable.delete(afterNode);
          }

          public void undo() {
            beforeEditable.delete(handTextNodes);
            editable.insert(where, afterNode);
          }
        };
      }
    }
    return action;
  }
  
  private SpanTextNode getSpanNode(NodeSequence nodes, boolean isBefore) {
    // Handles only one or two spans. With two, "before" is the one whose current line starts
    // further left and "after" the other. On a tie, before gives node1 and after gives node2.
    if ((nodes.length() == 0) || (nodes.length() >= 3)) {
      return null;
    }
    if (nodes.length() == 1) {
      return (SpanTextNode) nodes.nodeAt(0);
    }
    SpanTextNode node1 = (SpanTextNode) nodes.nodeAt(0);
    SpanTextNode node2 = (SpanTextNode) nodes.nodeAt(1);
    float node1Left = getSpanNodeCurrentLineLeft(node1);
    float node2Left = getSpanNodeCurrentLineLeft(node2);
    if (isBefore) {
      if (node1Left > node2Left) {
        return node2;
      }
      return node1; 
    } 
    if (node1Left > node2Left) {
      return node1;
    }
    return node2; 
  }

  private boolean isFirstLine(SpanTextNode spanNode)
  {
    boolean first = false;
    int pointLine = getLine(mDownPointF);
    LayoutRectF spanBounds = (LayoutRectF)spanNode.getAttribute(LayoutRectF.class);
    if (spanBounds != null) {
      RectF spanRectF = spanBounds.getValue();
      // Same start-line rounding as getSpanNodeCurrentLineLeft.
      int spanTextStartLine = (int)((spanRectF.top + mParagraphSpace / 3 - mMarginTop) / mParagraphSpace);
      if (pointLine == spanTextStartLine) {
        first = true;
      }
    }
    return first;
  }

  /**
   * Puts new words into an existing span. When the pen lands on the span's first line at or left
   * of its first word, the words are prepended and the indent moves to the pen x; otherwise they
   * are appended. A second intersecting span is merged into the first, and the steps are recorded
   * as one list.
   */
  private void appendInSpanTextNode(NodeSequence spanTextNodes, NodeSequence handNodes) {
    Action action;
    ActionList actions = new ActionList();

    //先清空占位字点
    action = createClearPlaceHolderAction();
    actions.addAction(action);

    //获取两个相交的spanTextNode,其中顺序前的那个spanTextNode作为before
    SpanTextNode beforeSpanNode = getSpanNode(spanTextNodes, true/*是beforeSpanNode*/);
    // No single usable span, or no laid-out first line, falls back to a new span.
    if (beforeSpanNode == null) {
      createSpanTextNode(handNodes);
      return;
    }
    float spanFirstLineLeft = getSpanNodeFirstLineLeft(beforeSpanNode);
    if (spanFirstLineLeft == -1f) {
      createSpanTextNode(handNodes);
      return;
    }

    ParagraphNode beforeParaNode = getParagraphNode(beforeSpanNode);
    if (beforeParaNode == null) {
      return;
    }
    Editable beforeEditable = (Editable)beforeParaNode.getNodeSequence();
    // A first word at x 200 and pen down at x 120 on the span's first line: the indent becomes 120
    // minus the margin, and the new words go in at index 0.
    if (mDownPointF.x <= spanFirstLineLeft && isFirstLine(beforeSpanNode)) {
      float indent = mDownPointF.x - mMarginLeft > 0 ? mDownPointF.x - mMarginLeft:0;
      beforeParaNode.setAttribute(new TextIndent(indent));
      beforeEditable.insert(0, handNodes);
      // Undo restores the indent from the old first word's left edge; redo uses the pen x.
      action = ActionHelper.createSetAttributeAction(beforeParaNode, new TextIndent(spanFirstLineLeft - mMarginLeft), new TextIndent(mDownPointF.x - mMarginLeft));
      actions.addAction(action);
      action = ActionHelper.createInsertAction(beforeEditable, 0, handNodes);
      actions.addAction(action);
    } else {
      beforeEditable.append(handNodes);
      action = ActionHelper.createAppendAction(beforeEditable, handNodes);
      actions.addAction(action);
    }

    if (spanTextNodes.length() > 1) {
      //如果有第二个spanTextNode,则进行合并
      SpanTextNode afterSpanNode = getSpanNode(spanTextNodes, false);
      action = mergeSpanTextNode(beforeSpanNode, afterSpanNode);
      actions.addAction(action);
    }
    // The edits above are already applied directly, so the list is only recorded here.
    // createSpanTextNode instead passes its unapplied append to addAndDoAction.
    addAction(actions);
    checkAndMergeSpanNodeAfter(beforeSpanNode);
  }

  //检查添加进来的hand是否有相交的节点,有,那么合并
  private void checkAndMergeSpanNodeAfter(SpanTextNode spanNode) {
    if (spanNode == null) return;
    NodeSequence handNodes = spanNode.getNodeSequence();
    if (handNodes == null || handNodes.length() == 0) return;

    NodeSequence intersectSpan;
    RectF mChecRectF;

    for (int i = 0; i < handNodes.length(); i++) {
      GraphicsNode handNode = handNodes.nodeAt(i);
      RectF nodeRect = mInkRenderer.measure(handNode, true);
      intersectSpan = getIntersectingSpanNodes(nodeRect);
      if(intersectSpan != null && intersectSpan.length() != 0){
        addAction(mergeSpanTextNodes(spanNode, intersectSpan));
      }
    }
    //检查最后一个字的后方
    GraphicsNode lastHandNode = handNodes.nodeAt(handNodes.length() - 1);
    mChecRectF = getCheckRectF(lastHandNode, false);
    if(mChecRectF != null && !mChecRectF.isEmpty()){
      NodeSequence beforeSpanNode = getIntersectingSpanNodes(mChecRectF);
      if (beforeSpanNode != null && beforeSpanNode.length() != 0) {
        addAction(mergeSpanTextNodes(spanNode, beforeSpanNode));
        if (isOutBounds(spanNode)) {
          // These deletions go straight to each word's paragraph and are not recorded as actions.
          checkNodesOutBounds(spanNode.getNodeSequence());
        }
      }
    }
  }
  
  private boolean isOutBounds(GraphicsNode node) {
    RectF bounds = mInkRenderer.measure(node, true);
    return !mCaretBounds.contains(bounds);
  }
  
  private void checkNodesOutBounds(NodeSequence handNodes) {
    for (int i = 0; i < handNodes.length(); i++) {
      GraphicsNode handNode = handNodes.nodeAt(i);
      if (isOutBounds(handNode)) {
        ParagraphNode parent = (ParagraphNode) handNode.getParent();
        Editable tmpEditabel = (Editable)parent.getNodeSequence();
        tmpEditabel.delete(handNode);
      }
    }
  }

  /**
   * before=true covers from centre minus 55 (at least 0) to the centre; false covers from the
   * centre to centre plus 55 (at most 768). A centre of 740 gives 740 to 768. Height is the node's
   * bounds less TOLERANCE at each end.
   */
  private RectF getCheckRectF(GraphicsNode node, boolean before)
  {
    RectF nodeRect = mInkRenderer.measure(node, true);
    float nodeMid = getMid(node);
    RectF rect = new RectF();
    float left, right;
    if (before) {
      if (nodeMid - mIntersectRange < 0) {
        left = 0;
      } else {
        left = nodeMid - mIntersectRange;
      }
      right = nodeMid;
    } else {
      left = nodeMid;
      float tmp = nodeMid + mIntersectRange;
      if (tmp > SCREEN_WIDTH) {
        right = SCREEN_WIDTH;
      } else {
        right = tmp;
      }
    }
    rect.set(left, nodeRect.top + TOLERANCE, right, nodeRect.bottom - TOLERANCE);
    return rect;
  }
  
  /**
   * Walks back from the armed placeholder over the run of placeholders to the slot just after the
   * last real word, or to 0, and inserts the new words there. For [A, P1, P2, B] with P2 armed,
   * index 0 holds A, so the words go in at 1, before P1. Layout and placeholder carets are then
   * refreshed.
   */
  private void insertOnPlaceHolder(NodeSequence handNodes) {
    GraphicsNode parent = mInsertAfterNode.getParent();
    ActionList actions = new ActionList();
    Action action;
    action = createClearPlaceHolderAction();
    actions.addAction(action);
    Editable editable = getEditable(parent);
    if (editable != null) {
      int where = editable.indexOf(mInsertAfterNode);
      for (int i = where; i >= 0; i--) {
        GraphicsNode node = editable.nodeAt(i);
        if (mPlaceHolders.indexOf(node) == -1) {
          where = i + 1;
          break;
        } else if(i == 0) {
          where = 0;
          break;
        }
      }
      editable.insert(where, handNodes);
      action = createInsertOnPlaceHolderAction(editable, where, handNodes);
      actions.addAction(action);
    }
    getInkView().getInkEditor().getInkRenderer().prepareDraw();
    refreshPlaceHolderCarets();
    addAction(actions);
  }
  
  /**
   * Inserting mode wins. Otherwise the spans intersecting a window on the pen-down line, sized for
   * the recognized characters, choose between a new span and appendInSpanTextNode.
   */
  @Override
  protected void doRecognizerResult(InkResult result, List<Strokes> strokeList) {
    if(!mIsHover) {
      // A caret under an active hover stays visible.
      mInputCaret.setVisible(false);
    }
    
    NodeSequence handNodes = getHandwritingTextNodes(result, strokeList);
    //判断插入符所在的位置(所在的行)
    RectF intersectRectF = getIntersectingRectF(mDownPointF, handNodes.length());
    //判断插入符区域相交的节点
    NodeSequence spanTextNodes = getIntersectingSpanNodes(intersectRectF);

    if (mIsInserting) {
      insertOnPlaceHolder(handNodes);
      mIsInserting = false;
    } else if (spanTextNodes == null || spanTextNodes.length() == 0) {
      createSpanTextNode(handNodes);
    } else {
      appendInSpanTextNode(spanTextNodes, handNodes);
    }
  }
  
  /**
   * Walks up from the node itself to the nearest SpanTextNode ancestor.
   */
  private SpanTextNode getParentSpanTextNode(GraphicsNode handNode) {
    while (handNode != null) {
      if ((handNode instanceof SpanTextNode)) {
        return (SpanTextNode)handNode;
      }
      handNode = handNode.getParent();
    }
    return null;
  }
  
  /**
   * Returns null when no words are hit. Otherwise it returns the spans holding the hit words,
   * without duplicates and in hit order, which may be empty when none has a span ancestor.
   */
  private NodeSequence getIntersectingSpanNodes(RectF intersect) {
    NodeSequence handwritingNodes = mSelection.getIntersectingNodes(intersect, mHandwritingWordNodeFilter);
    ArrayNodeSequence sequence = null;
    if ((handwritingNodes != null) && (handwritingNodes.length() != 0)) {
      List<GraphicsNode> nodeList = new ArrayList<GraphicsNode>();
      for (int i = 0; i < handwritingNodes.length(); i++) {
        SpanTextNode spanNode = getParentSpanTextNode(handwritingNodes.nodeAt(i));
        if ((spanNode != null) && (!nodeList.contains(spanNode))) {
          nodeList.add(spanNode);
        }
      }
      sequence = new ArrayNodeSequence(nodeList);
    }
    return sequence;
  }

  private Strokes mergeStrokes(List<Strokes> strokesList) {
    Strokes stroke = new Strokes();
    for (Strokes s:strokesList) {
      stroke.merge(s);
    }
    return stroke;
  }
  
  /**
   * Down starts the trail. Move adds each historical and current point that moved far enough, and
   * if any was added it erases the words the trail touches, then restarts the trail at the last
   * point. Up and cancel discard the trail.
   */
  private void dealEraseEvent(MotionEvent event)
  {
    boolean isErase = false;
    switch (event.getAction())
    {
    case MotionEvent.ACTION_DOWN:
      mErasePoint.set(event.getX(), event.getY());
      mErasePath.moveTo(event.getX(), event.getY());
      break;

    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      mErasePath.rewind();
      break;

    case MotionEvent.ACTION_MOVE:
      int size = event.getHistorySize();
      for (int i = 0; i < size; i++)
      {
        float x = event.getHistoricalX(i);
        float y = event.getHistoricalY(i);
        isErase = addErasePoint(x, y) || isErase;
      }
      isErase = addErasePoint(event.getX(), event.getY()) || isErase;

      if (isErase) {
        NodeSequence seq = getIntersectingNodes(mErasePath);
        seq = filterPlaceHolder(seq);
        if (seq.length() > 0) {
          erasing(seq);
        }
        mErasePath.rewind();
        mErasePath.moveTo(mErasePoint.x, mErasePoint.y);
      }
    }
  }

  /**
   * Ignores moves under 3 units on both axes: dx 2 and dy -2 are ignored, dx 3 is accepted and
   * becomes the new reference point.
   */
  private boolean addErasePoint(float x, float y)
  {
    float offsetX = x - mErasePoint.x;
    float offsetY = y - mErasePoint.y;
    if (offsetX < ERASE_MIN_MOVE && offsetX > -ERASE_MIN_MOVE &&
        offsetY < ERASE_MIN_MOVE && offsetY > -ERASE_MIN_MOVE ) {
      return false;
    }
    mErasePath.lineTo(x, y);
    mErasePoint.set(x, y);
    return true;
  }
  
  /**
   * For each word, records an erase action, deletes the word, inserts a placeholder at the same
   * index, re-lays out and registers the placeholder. If the paragraph then holds only
   * placeholders, erasing mode ends and they are removed.
   */
  private void erasing(NodeSequence seq) {
    Action action;
    ActionList actions = new ActionList();
    action = createClearPlaceHolderAction();
    actions.addAction(action);
    int length = seq.length();
    for (int i = 0; i < length; i++) {
      GraphicsNode node = seq.nodeAt(i);
      GraphicsNode parent = node.getParent();
      Editable editable = getEditable(parent);
      if (editable != null) {
        // The action is built before the delete, so its reference word is found from the current
        // positions.
        action = createEraseAction(editable, node);
        actions.addAction(action);
        int where = editable.indexOf(node);

        editable.delete(node);
        final NodeSequence placeHolders = getEmptyHandwritingTextNodes();
        editable.insert(where, placeHolders);
        // Layout is prepared before addToPlaceHolders so that the placeholder carets measure the
        // new positions.
        getInkView().getInkEditor().getInkRenderer().prepareDraw();
        addToPlaceHolders(placeHolders);

        if (noText(editable)) {
          mIsErasing = false;
          clearPlaceHolders();
        } else {
          mIsErasing = true;
          mInputCaret.setVisible(false);
        }
      }
    }
    addAction(actions);
  }
  
  /**
   * Inserts one placeholder next to the node and enters erasing mode with the normal caret hidden.
   */
  private void insertPlaceHolder(GraphicsNode node, boolean after) {
    GraphicsNode parent = node.getParent();
    Editable editable = getEditable(parent);
    if (editable != null) {
      int where = (after ? editable.indexOf(node) + 1 : editable.indexOf(node));
      final NodeSequence placeHolders = getEmptyHandwritingTextNodes();
      editable.insert(where, placeHolders);
      getInkView().getInkEditor().getInkRenderer().prepareDraw();
      addToPlaceHolders(placeHolders);
      mIsErasing = true;
      mInputCaret.setVisible(false);
    }
  }

  /**
   * Placeholders must share one parent: new ones from another paragraph first remove the old ones
   * from the document. New ones are spliced in so that the list stays in document order.
   */
  private void addToPlaceHolders(NodeSequence seq){
    if (seq == null || seq.length() == 0) {
      return;
    }
    GraphicsNode node = seq.nodeAt(0);
    if (mPlaceHolders.size() > 0) {
      GraphicsNode parent = mPlaceHolders.get(0).getParent();
      if ((parent != null) && (!parent.equals(node.getParent()))) {
        clearPlaceHolders();
      }
    }

    int where = getInsertPosition(node);
    mPlaceHolders.addAll(where, ArraysUtil.toList(seq));
    refreshPlaceHolderCarets();
  }

  /**
   * Returns the first list position whose placeholder comes later in the parent than the node.
   * Existing indices [2, 5] and a new node at 3 give position 1.
   */
  private int getInsertPosition(GraphicsNode node) {
    GraphicsNode parent = node.getParent();
    NodeSequence seq = getNodeSequence(parent);
    if (seq != null){
    int index = seq.indexOf(node);
    int size = mPlaceHolders.size();
    for (int i = 0; i < size; i++) {
      GraphicsNode curNode = mPlaceHolders.get(i);
      if(seq.indexOf(curNode) > index) {
        return i;
      }
    }
    return size;
    } else {
      return mPlaceHolders.size();
    }
  }

  /**
   * Deletes every placeholder from the first one's parent, which relies on their sharing one
   * parent, then empties the list and hides their carets.
   */
  private void clearPlaceHolders() {
    if (mPlaceHolders.size() == 0) return;
    GraphicsNode parent = ((GraphicsNode)mPlaceHolders.get(0)).getParent();
    Editable editable = getEditable(parent);
    if (editable != null) {
        editable.delete(new ArrayNodeSequence(mPlaceHolders));
    }
    mPlaceHolders.clear();
    clearPlaceHolderCarets();
  }

  /**
   * Rebuilds one caret per run of consecutive placeholders, spanning from the run's first left
   * edge to its last right edge at the bottom. Placeholders at indices 3, 4 and 7 give runs [3,4]
   * and [7], so two carets.
   */
  private void refreshPlaceHolderCarets(){
    clearPlaceHolderCarets();
    if (mPlaceHolders.size() == 0) return;
    NodeSequence seq = getNodeSequence(mPlaceHolders.get(0).getParent());
    if (seq == null) return;

    int end = 0;
    int start = 0;
    while (true) {
      end  = getSequentialPlaceHolder(seq, start);
      GraphicsNode statrtNode = mPlaceHolders.get(start);
      RectF startRect = mInkRenderer.measure(statrtNode, false);
      GraphicsNode endNode = mPlaceHolders.get(end);
      RectF endRect = mInkRenderer.measure(endNode, false);

      PenInputCaret caret = new PenInputCaret(mInkCanvas);
      caret.setBoundingBox(mMarginLeft, mMarginTop, SCREEN_WIDTH - mMarginRight,  SCREEN_HEIGHT - mMarginBottom);
      caret.setLineHeight(mParagraphSpace);
      caret.setPosition(new PointF(startRect.left, startRect.bottom), new PointF(endRect.right, endRect.bottom), true);
      caret.setVisible(true);
      mPlaceHolderCarets.add(caret);
      start = end + 1;

      if (end == mPlaceHolders.size() - 1) break;
    }
  }

  /**
   * Returns the list position where the run starting at startPos ends: the last entry whose
   * successor is not at the next parent index.
   */
  private int getSequentialPlaceHolder(NodeSequence seq, int startPos){
    int index = seq.indexOf(mPlaceHolders.get(startPos));
    for (int i =  startPos; i < mPlaceHolders.size(); i++) {
      if (i == mPlaceHolders.size() - 1) {
        return i;
      }
      GraphicsNode nextNode = mPlaceHolders.get(i + 1);
      int nextIndex = seq.indexOf(nextNode);
      if( nextIndex - index != 1) {
        return i;
      }
      index = nextIndex;
    }
    return startPos;
  }

  private void clearPlaceHolderCarets(){
    for(int i = 0; i < mPlaceHolderCarets.size(); i++){
      mPlaceHolderCarets.get(i).setVisible(false);
    }
    mPlaceHolderCarets.clear();
  }
  
  /**
   * Returns the first placeholder inside a 10-unit-wide, one-line probe at the tap, or null.
   */
  private GraphicsNode getPlaceHolder(float x, float y) {
    RectF intersectingRectF = getProbeRectF(new PointF(x,y));
    NodeSequence nodes = mSelection.getIntersectingNodes(intersectingRectF, mHandwritingWordNodeFilter);
    if (nodes == null || nodes.length() == 0) {
      return null;
    }
    for (int i = 0; i < nodes.length(); i++) {
      GraphicsNode node = nodes.nodeAt(i);
      if(mPlaceHolders.indexOf(node) != -1) {
        return node;
      }
    }
    return null;
  }
  
  /**
   * One grid line tall. Left is x - 5, clamped at 0; right is left + 10, or margin + 10 when left
   * lies inside the margin. Margin 40 and x 20 give 15 to 50.
   */
  private RectF getProbeRectF(PointF pt) {
    float left = 0;
    float range = 5;
    int lineNum = getLine(pt);// 按照中心算
    float top = lineNum * mParagraphSpace + mMarginTop;
    float bottom = (lineNum + 1) * mParagraphSpace + mMarginTop;
    
    left = pt.x - range < 0 ? 0 : pt.x -range;
    float right = left < mMarginLeft ? mMarginLeft + range * 2 : left + range * 2;
    return new RectF(left, top, right, bottom);
  }
  
  private NodeSequence filterPlaceHolder(NodeSequence seq) {
    List<GraphicsNode> list = new ArrayList<GraphicsNode>();
    int length = seq.length();
    for (int i = 0; i < length; i++) {
      GraphicsNode node = seq.nodeAt(i);
      if(mPlaceHolders.indexOf(node) == -1) {
        list.add(node);
      }
    }
    return new ArrayNodeSequence(list);
  }
  
  /**
   * True when the sequence is empty or every node in it is a placeholder.
   */
  private boolean noText(NodeSequence seq) {
    if (seq == null || seq.length() == 0) {
      return true;
    }
    int length = seq.length();
    for (int i = 0; i < length; i++) {
      GraphicsNode node = seq.nodeAt(i);
      if(mPlaceHolders.indexOf(node) != -1){
        continue; 
      } else {
        return false;
      }
    }
    return true;
  }
  
  /**
   * True when no node in the sequence is a placeholder.
   */
  private boolean noPlaceHolder(NodeSequence seq) {
    if (seq == null || seq.length() == 0) {
      return true;
    }
    int length = seq.length();
    for (int i = 0; i < length; i++) {
      GraphicsNode node = seq.nodeAt(i);
      if (mPlaceHolders.indexOf(node) != -1) {
        return false;
      }
      continue; 
    }
    return true;
  }
  
  /**
   * The paint's fill path outlines the trail. Its bounds give a coarse query, and the region is
   * used to test each handwriting word exactly under the view transform.
   */
  private NodeSequence getIntersectingNodes(Path path)
  {
    final RectF bounds = new RectF();
    Path fillPath = new Path();
    this.mEarsePaint.getFillPath(path, fillPath);
    fillPath.computeBounds(bounds, true);

    final Region region = new Region();
    computeRegion(region, fillPath);

    NodeSequence intersectNode = this.mSelection.getIntersectingNodes(bounds, new Selection.Filter(){
      public boolean onSelect(GraphicsNode node) {
        return ((node instanceof HandwritingTextNode)) && (mSelection.isNodeIntersecting(node, region, mViewTransform));
      }
    });
    return intersectNode;
  }
  
  /**
   * Loads the renderer's view transform. When the visible bottom reaches Short.MAX_VALUE, the
   * transform is replaced by a translation and the rect is shifted by the same amount. Top 40000
   * and bottom 41000 give 40000 - 8233 - 3000 = 28767.
   */
  private void getMatrixRect(Rect nodeRect) {
    Rect viewRect = new Rect();
    InkView inkView = getInkView();
    inkView.getLocalVisibleRect(viewRect);
    getInkView().getInkEditor().getInkRenderer().getViewTransform(mViewTransform);
    if(viewRect.bottom >= Short.MAX_VALUE) {
        int disCap = 3000;
        int distanceMatrix = viewRect.top - (viewRect.bottom - Short.MAX_VALUE) - disCap;
        if (mViewTransform != null) {
            mViewTransform.setTranslate(0, -distanceMatrix);
        }
        nodeRect.bottom -= distanceMatrix;
        nodeRect.top -= distanceMatrix;
    }
  }
  
  /**
   * Clips to the rounded-out bounds after the getMatrixRect shift, then sets the region to the
   * transformed path within that clip. The path passed in is transformed in place.
   */
  private void computeRegion(Region region, Path path) {
    RectF bound = new RectF();
    Rect tmpRect = new Rect();
    path.computeBounds(bound, true);
    bound.roundOut(tmpRect);

    getMatrixRect(tmpRect);
    region.set(tmpRect);
    if (mViewTransform != null) {
      path.transform(mViewTransform);
    }

    region.setPath(path, region);
  }
  
  private NodeSequence getNodeSequence(GraphicsNode node) {
    return (node instanceof Flattenable) ? ((Flattenable)node).getNodeSequence() : null;
  }
  
  /**
   * Returns null unless the node exposes an editable child sequence.
   */
  private Editable getEditable(GraphicsNode node) {
    if (node instanceof Flattenable) {
      NodeSequence seq = ((Flattenable)node).getNodeSequence();
      if (seq instanceof Editable) {
        return (Editable)seq;
      }
    }
    return null;
  }
  
  /**
   * Both directions only remove whatever placeholders are current; neither restores any.
   */
  private Action createClearPlaceHolderAction() {
    Action action = new Action() {
      @Override
      public void undo() {
        clearPlaceHolders();
      }

      @Override
      public void redo() {
        clearPlaceHolders();
      }
    };
    return action;
  }

  /**
   * Undo reinserts after the nearest earlier non-placeholder word, found again at undo time so
   * that shifting placeholders do not misplace it, or at 0 when there is none. Redo deletes again.
   */
  private Action createEraseAction(final Editable editable, final GraphicsNode node) {
    final GraphicsNode referNode = getReferNode(editable, node);
    Action action = new Action() {
      @Override
      public void undo() {
        int where = 0;
        if (referNode != null) {
          int index = editable.indexOf(referNode);
          where = index >= 0 ? index + 1 :0;
        }
        editable.insert(where, node);
      }

      @Override
      public void redo() {
        editable.delete(node);
      }
    };
    return action;
  }

  /**
   * In [A, P, node], the nearest earlier word that is not a placeholder is A. With only
   * placeholders before the node it returns null.
   */
  private GraphicsNode getReferNode(Editable editable, GraphicsNode node) {
    int referIndex = editable.indexOf(node) - 1;
    if (referIndex < 0)  return null;
    for (int i = referIndex; i >= 0; i--) {
      GraphicsNode item = editable.nodeAt(i);
      if(mPlaceHolders.indexOf(item) == -1){
      referIndex = i;
      break;
      } else if(i == 0){
        referIndex = -1;
        break;
      }
    }
    return referIndex >= 0 ? editable.nodeAt(referIndex) : null;
  }

  private Action createInsertOnPlaceHolderAction(final Editable editable, final int where, final NodeSequence seq) {
    // Computed after the insert: the node just before the inserted words, when where lies strictly
    // inside the sequence. Redo reinserts after it, or at 0 without it.
    final GraphicsNode referNode = (where > 0) && (where < editable.length()) ? editable.nodeAt(where - 1) : null;
    Action action = new Action() {
      @Override
      public void undo() {
        editable.delete(seq);
      }

      @Override
      public void redo() {
        int where = 0;
        if (referNode != null) {
          int index = editable.indexOf(referNode);
          where = index >= 0 ? index + 1 :0;
        }
        editable.insert(where, seq);
      }
    };
    return action;
  }

  /**
   * A tap on a word that has strokes and a word renderer re-recognizes its strokes, shows the
   * candidates and cancels placeholder modes. It returns true so that the tap is not treated as
   * writing.
   */
  private boolean doSelectCandidteGesture(PointF downPointF) {
    boolean selected = false;
    mHandwritingTextNode = getCandidateCharEditorHandwritingTextNode(downPointF);
    if (mHandwritingTextNode != null) {
      StrokesNode strokesNode = mHandwritingTextNode.getStrokesNode();
      if (strokesNode != null) {
        Strokes strokes = strokesNode.getStrokeData();
        GraphicsNodeRenderer graphicsNodeRenderer = mInkRenderer.getGraphicsNodeRenderer(mHandwritingTextNode);
        if ((graphicsNodeRenderer instanceof HandwritingWordNodeRI)) {
          RectF rectF = mInkRenderer.measure(mHandwritingTextNode, true);
          recognizerStrokes(strokes, rectF);
          clearPlaceHolders();
          mIsErasing = false;
          mIsInserting = false;
          selected = true;
        }
      }
    }
    return selected;
  }

  public void recognizerStrokes(Strokes strokes, RectF rectF) {
    if (strokes == null || strokes.isEmpty()) {
      return;
    }
    // Recognition runs synchronously on the word's strokes, split into one array per stroke.
    InkResult result = getRecognizer().recognizeSynchronous(detachStrokes(strokes));
    showCandidateEditor(dealWithCandidteEditorResult(result), rectF);
  }

  /**
   * Splits the interleaved x,y array at zero-pressure points, each of which closes its chunk.
   * Pressures [.5, .6, 0, .4, .7] give points 0 to 2 and 3 to 4; a zero at a chunk's first point
   * does not split.
   */
  private List<float[]> detachStrokes(Strokes strokes) {
    if ((strokes == null) || (strokes.isEmpty())) {
      return null;
    }
    List strokesFltList = new ArrayList<float[]>();
    float[] points = strokes.getPoints();
    float[] pressures = strokes.getPressures();
    int pressuresLen = pressures.length;
    int start = 0;
    for(int end = 0;end < pressuresLen; end++) {
      if((pressures[end] == 0 && (end - start != 0)) 
          || end == pressuresLen - 1) {
        int lenght = (end - start + 1) * 2;
        float[] strokeFlt = new float[lenght];
        for (int i = 0; i < lenght; i++) {
          strokeFlt[i] = points[start * 2 + i];
        }
        strokesFltList.add(strokeFlt);
        start = end + 1;
      }
    }
    return strokesFltList;
  }

  public String[] dealWithCandidteEditorResult(InkResult result) {
    if(result == null) {
      return null;
    }
    // Only the first recognized character's candidates are offered; null when recognition returned
    // nothing.
    return result.getCharCandidates(0);
  }

  private HandwritingTextNode getCandidateCharEditorHandwritingTextNode(PointF point) {
    GraphicsNode node = mSelection.getNode(point, mHandwritingWordNodeFilter);
    if ((node != null) && ((node instanceof HandwritingTextNode))) {
      node = (HandwritingTextNode)node;
    } else {
       node = null;
    }

    return (HandwritingTextNode)node;
  }
  
  /**
   * Creates the editor once, with this class as its listener, and closes a shown one before
   * loading new candidates placed by the word's area and the view's bottom and right.
   */
  private void showCandidateEditor(String[] candidates, RectF area) {
    if (candidates == null || candidates.length == 0) {
      return;
    }
    if(mCandidateEditor == null) {
      mCandidateEditor = new CandidateCharEditor(mInkCanvas.getInkView());
      mCandidateEditor.setOnSelectedLinstener(this);
    }
    if(mIsShowCandidteEditor) {
      hideCandidateEditor();
    }
    mCandidateEditor.load(candidates, area, mInkCanvas.getInkView().getBottom(), mInkCanvas.getInkView().getRight());
    mCandidateEditor.show();
    mIsShowCandidteEditor = true;
  }

  private void hideCandidateEditor(){
    if(mIsShowCandidteEditor) {
      mCandidateEditor.dismiss();
      mIsShowCandidteEditor =false;
    }
  }

  /**
   * Swaps only the word's character node; its strokes are kept, and no undo action is recorded.
   */
  @Override
  public void onCandidateSelected(String selectedChar) {
    hideCandidateEditor();
    if(mHandwritingTextNode !=null){
      CharNode newCharNode = GraphicsNodeFactory.newCharNode();
      newCharNode.setText(selectedChar);
      mHandwritingTextNode.setCharNode(newCharNode);
    }
  }
  
  private Selection.Filter mHandwritingWordNodeFilter = new Selection.Filter()
  {
    public boolean onSelect(GraphicsNode node)
    {
      return node instanceof HandwritingTextNode;
    }
  };
  
  private Selection.Filter mSpanNodeFilter = new Selection.Filter()
  {
    public boolean onSelect(GraphicsNode node)
    {
      return node instanceof SpanTextNode;
    }
  };
  
  /**
   * Affects the grid for later operations; the main caret's line height is set only in onLoad.
   */
  public void setLineHeight(float lineHeight) {
    mParagraphSpace = lineHeight;
  }
  
  public void setTextFont(String textFont){
    mTextFont = textFont;
  }
  
  /**
   * Affects new spans and the width of the recognition search window.
   */
  public void setTextSize(int textSize){
    mTextSize = textSize;
  }
  
  /**
   * Before onLoad the values are only stored, and onLoad applies them; afterwards the caret box
   * and mCaretBounds are refreshed at once.
   */
  public void setMargin(float left, float top, float right, float bottom) {
    mMarginRight = right;
    mMarginBottom =bottom;
    mMarginLeft = left;
    mMarginTop = top;
    if (mInputCaret != null) {
      mInputCaret.setBoundingBox(left, top, SCREEN_WIDTH - right, SCREEN_HEIGHT - bottom);
      mCaretBounds = mInputCaret.getBoundingBox();
    }
  }
}
