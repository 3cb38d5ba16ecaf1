package com.elnovex.widget.inkEditor.undoRedo;

import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;

import java.util.HashSet;

/**
 * UndoRedoAction 撤销/重做管理 Action
 */
public class UndoRedoAction
{

    /**
     * Action 的名字
     */
    private String name = "";

    /**
     * Action的执行操作
     */
    private Runnable executeRunnable;

    /**
     * Action的重做操作
     */
    private Runnable redoRunnable;

    /**
     * Action的撤销操作
     */
    private Runnable undoRunnable;

    /**
     * Action的节点对象集合
     */
    private HashSet<GraphicsNode> elements;

    /**
     * 构造
     * 
     * @param executeRunnable Action的执行操作
     * @param undoRunnable Action的撤销操作
     * @param redoRunnable Action的重做操作
     * @param elements Action的节点集合
     */
    public UndoRedoAction(String name, Runnable executeRunnable, Runnable undoRunnable, Runnable redoRunnable, HashSet<GraphicsNode> elements)
    {
        // Set the name.
        this.name = name;

        // Set the execute operation.
        this.executeRunnable = executeRunnable;
        // Set the redo operation.
        this.redoRunnable = redoRunnable;
        // Set the undo operation.
        this.undoRunnable = undoRunnable;

        // Set the elements.
        this.elements = elements;
    }

    /**
     * Gets the undoRedo name.
     * 
     * @return the undoRedo name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the undoRedo name.
     * 
     * @param name the undoRedo name.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Gets the UndoRedo elements.
     * 
     * @return the set of elements in this undoRedo.
     */
    public HashSet<GraphicsNode> getElements()
    {
        // Returns the stored set itself, so changes made by the caller show up in this action.
        return elements;
    }

    /**
     * 执行操作
     */
    public void execute()
    {
        // Each step may be null and is then skipped without error, so an action can supply any
        // subset of execute, undo and redo.
        if (executeRunnable != null)
        {
            executeRunnable.run();
        }
    }

    /**
     * Undoes this undoRedo.
     */
    public void undo()
    {
        if (undoRunnable != null)
        {
            undoRunnable.run();
        }
    }

    /**
     * Redoes this undoRedo.
     */
    public void redo()
    {
        if (redoRunnable != null)
        {
            redoRunnable.run();
        }
    }

    /**
     * toString 返回 Action 的名字
     */
    @Override
    public String toString()
    {
        // Returns the name exactly as given to the constructor, so it is null if a null name was
        // passed in.
        return this.getName();
    }

    /**
     * get ExecuteRunnable
     */
    public Runnable getExecuteRunnable()
    {
        return executeRunnable;
    }
}
