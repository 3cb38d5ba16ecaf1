/*
 * Keeps the audio nodes of an InkView in an ordered list without duplicates, and mirrors them into
 * views through the view's node-view listener, which onLoad fetches and onUnload drops. Adding
 * nodes resets their AudioSelected value to 0 and asks the listener to create their views;
 * removing nodes takes them out of both the list and the views. Selection lives in each node's
 * AudioSelected attribute, where 1 marks a selected node, and setToSelected redraws the nodes
 * whose state changed. Touches are never consumed here, since onTouch returns false.
 */
package com.elnovex.widget.ui;

import android.view.MotionEvent;
import android.view.View;

import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.style.AudioSelected;
import com.elnovex.eink.style.AudioStatus;
import com.elnovex.eink.util.ArraysUtil;
import com.elnovex.widget.InkView;
import com.elnovex.widget.UI;

import java.util.ArrayList;
import java.util.List;

public class AudioOnlyUI extends UI.AbstractUI
{

    /**
     * Listener taken from the InkView; it is null before onLoad and after onUnload, so every call
     * on it is guarded by a null check.
     */
    private ConnectionOfNodeWithView mAudioViewHandler;

    protected AudioViewCollection mEventCollection = new AudioViewCollection();

    @Override
    public void onLoad(InkView view)
    {
        super.onLoad(view);
        // Fetched right after the base load so that later add, remove and redraw calls can reach
        // the views.
        resetAudioViewListener(view);
    }

    public void resetAudioViewListener(InkView view)
    {
        // register the handler of addview and removeview..
        mAudioViewHandler = view.getNodeViewListener();
    }

    @Override
    public void onUnload()
    {
        // With the listener gone, every later add, remove or redraw skips its view step and only
        // changes the node list.
        mAudioViewHandler = null;
        super.onUnload();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return false;
    }

    @Override
    public void endEdit()
    {

    }

    /**
     * Rebuilds audio state from scratch: refresh the listener, clear the list and all views, then
     * add every audio node of the view; the listener comes from getInkView() while the nodes come
     * from the argument.
     */
    public void loadEventCollection(InkView view)
    {
        resetAudioViewListener(getInkView());
        removeAudioNodes(view);
        NodeSequence audioNodes = view.getAllAudioNode();
        // With no audio nodes the add step is skipped, leaving the cleared state.
        if (audioNodes.length() >= 1)
        {
            handleAddAudioNodes(audioNodes);
        }
    }

    public void handleAddAudioNode(GraphicsNode node, InkView view)
    {
        // add and init the nodeview..
        if (mAudioViewHandler != null)
        {
        	mAudioViewHandler.addNodeView(node);
        }
        
        // The list ignores a node that is already present; passing false next deselects every
        // other node whose value is 1, setting it to 0 and redrawing it.
        mEventCollection.addAudioNode(node);
        setToSelected(node, false);
    }

    /**
     * Unlike the single add, this uses initNodeView, and it does not deselect other nodes. Each
     * node is forced to unselected, so nodes holding values 1, none and 0 all end at 0, with a new
     * attribute created where one was missing; the whole batch then joins the list.
     */
    public void handleAddAudioNodes(NodeSequence audioNodes)
    {
        List<GraphicsNode> audios = ArraysUtil.toList(audioNodes);
        int size = audios.size();
        if (size >= 1)
        {
            for (int i = 0; i < size; i++)
            {
                AudioSelected as = audios.get(i).getAttribute(
                        AudioSelected.class);

                if (as != null)
                {
                    as.setSelected(0);
                }
                else
                {
                    audios.get(i).setAttribute(new AudioSelected(0));
                }
                // add and initThe node view..
                if (mAudioViewHandler != null)
                {
                	mAudioViewHandler.initNodeView(audios.get(i));
                }
            }

            mEventCollection.addAudioNodes(audios);
        }
    }

    /**
     * The node leaves the list first, then its view is removed if a listener is present.
     */
    public void handleRemoveAudioNode(GraphicsNode node)
    {
        mEventCollection.removeAudioNode(node);
        if (mAudioViewHandler != null)
        {
        	mAudioViewHandler.removeOneView(node);
        }
    }

    public void removeAudioNodes(InkView view)
    {
        mEventCollection.clearAudioNodes();
        // remove the all nodeViews
        if (mAudioViewHandler != null)
        {
        	mAudioViewHandler.removeAllView();
        }
    }

    /**
     * With true, only the given node is redrawn and its attribute is left unchanged. With false,
     * getSelectedAudioView resets each other node with value 1 to 0 and returns it, and each
     * returned node is redrawn in its new state.
     */
    public void setToSelected(GraphicsNode node, boolean selected)
    {
        if (selected)
        {
            if (mAudioViewHandler != null && node != null)
            {
                // redraw the selected state of this node
            	mAudioViewHandler.onDrawSelected(node);
            }
        }
        else
        {
            // other node need to return to normal state.
            GraphicsNode[] nodes = mEventCollection
                    .getSelectedAudioView(node);
            // nodes is empty when no other node is selected; nothing is redrawn then.
            if (mAudioViewHandler != null && nodes != null && nodes.length >= 1)
            {
                for (GraphicsNode audiot : nodes)
                {
                	mAudioViewHandler.onDrawSelected(audiot);
                }
            }
        }
    }

    /**
     * Returns the first node in list order whose AudioSelected value is 1, or null if there is
     * none.
     */
    public GraphicsNode getSelectAudioNode()
    {
        return mEventCollection.getSelectedStatusNode();
    }

    public void stopPatternAction()
    {
        if (mAudioViewHandler != null)
        {
        	mAudioViewHandler.stopPatternAction();
        }
    }

    /**
     * Ordered node list kept free of duplicates by the contains checks in both add methods.
     */
    protected class AudioViewCollection
    {

        private List<GraphicsNode> mAudioNodeList = new ArrayList<GraphicsNode>();

        boolean isHasAudioNode()
        {
            return !mAudioNodeList.isEmpty();
        }

        void clearAudioNodes()
        {
            mAudioNodeList.clear();
        }

        void addAudioNodes(List<GraphicsNode> audioList)
        {

            for (GraphicsNode audio : audioList)
            {
                if (!mAudioNodeList.contains(audio))
                    mAudioNodeList.add(audio);
            }
        }

        void addAudioNode(GraphicsNode audio)
        {
            if (!mAudioNodeList.contains(audio))
                mAudioNodeList.add(audio);
        }

        void removeAudioNode(GraphicsNode audio)
        {
            if (mAudioNodeList.contains(audio))
                mAudioNodeList.remove(audio);
        }

        /**
         * Returns the first node other than self whose AudioStatus value is 4 or 1, else null.
         */
        GraphicsNode getOtherRunStatusAudioNode(GraphicsNode self)
        {

            for (GraphicsNode node : mAudioNodeList)
            {
                if (node == self)
                {
                    continue;
                }
                AudioStatus as = node.getAttribute(AudioStatus.class);
                // Every other node in the list must carry an AudioStatus attribute, since its
                // value is read here without a null check.
                if (as.getValue() == 4 || as.getValue() == 1)
                {
                    return node;
                }
            }
            return null;
        }

        /**
         * Returns the other nodes whose selected value is 1 and resets each to 0 as a side effect.
         * Returns an empty array if none are selected. Nodes without the attribute are
         * skipped.
         */
        public GraphicsNode[] getSelectedAudioView(GraphicsNode audio)
        {

            List<GraphicsNode> mSelectedListElements = new ArrayList<GraphicsNode>();
            for (GraphicsNode node : mAudioNodeList)
            {
                if (node == audio)
                {
                    continue;
                }
                else
                {
                    AudioSelected as = node
                            .getAttribute(AudioSelected.class);
                    if (as != null)
                    {
                        if (as.getValue() == 1)
                        {
                            as.setSelected(0);
                            mSelectedListElements.add(node);
                        }
                    }
                    else
                    {
                        continue;
                    }
                }
            }
            GraphicsNode[] nodes = mSelectedListElements
                    .toArray(new GraphicsNode[0]);
            return nodes;
        }

        /**
         * A node with no AudioSelected attribute ends the scan with null, so nodes after it are
         * not checked even if one of them is selected.
         */
        public GraphicsNode getSelectedStatusNode()
        {
            for (GraphicsNode node : mAudioNodeList)
            {
                AudioSelected as = node
                        .getAttribute(AudioSelected.class);
                if (as != null)
                {
                    if (as.getValue() == 1)
                    {
                        return node;
                    }
                }
                else
                {
                    return null;
                }
            }
            return null;
        }

    }

}
