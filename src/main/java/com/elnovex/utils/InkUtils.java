package com.elnovex.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.elnovex.eink.BasicInkEditor;
import com.elnovex.eink.InkEditor;
import com.elnovex.eink.data.CanvasGraphicsNode;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.GraphicsNodeFactory;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.RootGraphicsNode;
import com.elnovex.eink.data.StrokesNode;
import com.elnovex.eink.renderer.InkRenderer;
import com.elnovex.epen.Strokes;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements facilities intended to manipulate the ink data
 * such as the {@link RootGraphicsNode}.
 * 
 * @see RootGraphicsNode
 */
public class InkUtils {
	
	/**
	 * This is shared by all callers. A transform set here applies to the next exportBitmap and is
	 * reset after it succeeds.
	 */
	private static Matrix viewTransform = new Matrix();
	private static float screenDensity = 1.0f;

	/**
	 * Get all the strokes points that is contained in the rootGraphicsNode.
	 * @param rootNode the rootGraphicsNode.
	 * @return the point arrays of all strokes, or null if rootNode is null.
	 */
	public static List<float[]> allStrokesPoints(RootGraphicsNode rootNode) {
		// A null root gives null, not an empty list. Any exception, such as a StrokesNode without
		// stroke data, is caught and the points gathered so far are returned.
		List<float[]> strokePoints = new ArrayList<float[]>();
		if (rootNode == null)
			return null;
		try {
			NodeSequence nodeSequence = rootNode.getNodeSequence();
			if (nodeSequence != null && nodeSequence.length() > 0) {
				int nodeLen = nodeSequence.length();
				for (int i = 0; i < nodeLen; i++) {
					GraphicsNode node = nodeSequence.nodeAt(i);
					if (node instanceof StrokesNode) {
						StrokesNode strokesNode = (StrokesNode) node;
						strokePoints.add(strokesNode.getStrokeData()
								.getPoints());
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return strokePoints;
	}
	
	/**
	 * Get all the strokes that is contained in the rootGraphicsNode.
	 * @param rootNode the rootGraphicsNode.
	 * @return the list of strokes, or null if rootNode is null.
	 */
	public static List<Strokes> getStrokes(RootGraphicsNode rootNode){
		List<Strokes> strokeList = new ArrayList<Strokes>();
		if (rootNode == null)
			return null;
		try {
			NodeSequence nodeSequence = rootNode.getNodeSequence();
			if (nodeSequence != null && nodeSequence.length() > 0) {
				int nodeLen = nodeSequence.length();
				for (int i = 0; i < nodeLen; i++) {
					GraphicsNode node = nodeSequence.nodeAt(i);
					if (node instanceof StrokesNode) {
						StrokesNode strokesNode = (StrokesNode) node;
						// An entry may be null for a node that carries no stroke data.
						strokeList.add(strokesNode.getStrokeData());
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return strokeList;
	}

    /**
     * Export ink data to a bitmap.
     * 
     * @param width The width of the bitmap when export the ink data.
     * @param height The height of the bitmap when export the ink data.
     * @param rootNode The ink data to export.
     * @return  The corresponding bitmap.
     */
	public static Bitmap exportBitmap(int width, int height, RootGraphicsNode rootNode) {
		InkEditor inkEditor = new BasicInkEditor();
		if (rootNode == null) {
			rootNode = GraphicsNodeFactory
					.newEditableRootGraphicsNode();
		}
		inkEditor.setInkData(rootNode);
		InkRenderer inkRenderer = inkEditor.getInkRenderer();
		
		// The focus node must be a CanvasGraphicsNode. Its size is truncated to whole pixels.
		int docWidth = (int) ((CanvasGraphicsNode) rootNode.getFocusNode())
				.getCanvasWidth();

		int docHeight = (int) ((CanvasGraphicsNode) rootNode.getFocusNode())
				.getCanvasHeight();

		Rect rect = new Rect(0, 0, docWidth, docHeight);
		
		if (viewTransform != null) {
			inkRenderer.setExportTransform(viewTransform);
			inkRenderer.setExportDrawTransform(screenDensity);
		}
		Bitmap bitmap = null;
		try {
			// Scaled export needs both sizes, and -1 in either falls back to the canvas size.
			if (width != -1 && height != -1)
				bitmap = inkRenderer.exportBitmap(rect, width, height);
			else
				bitmap = inkRenderer.exportBitmap(rect);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// This return skips setDefaultSetting, so the shared transform and density stay set.
			return null;
		}
		
		setDefaultSetting();
		return bitmap;
	}
	
	/**@hide*/
	public static void setBitmapTransform(Matrix mTransform, float mScreenDensity){
		// Copies the matrix values, so later changes to the caller's matrix do not affect exports.
		viewTransform.set(mTransform);
		screenDensity = mScreenDensity;
	}
	
	/**@hide*/
	public static void setDefaultSetting(){
		// Passing null resets the matrix to identity.
		viewTransform.set(null);
		screenDensity = 1.0f;
	}
}
