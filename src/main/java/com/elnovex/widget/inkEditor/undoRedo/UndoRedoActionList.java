/*
 * A named, ordered list of UndoRedoAction entries built on LinkedList, with a flag for whether the
 * list is to be run on the UI thread; the flag is set only in the constructor and has a getter but
 * no setter.
 */
package com.elnovex.widget.inkEditor.undoRedo;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * UndoRedoActionList
 */
public class UndoRedoActionList extends LinkedList<UndoRedoAction>
{

    /**
     * ActionList 的名字
     */
    private String name = "";

    /**
     * 执行 ActionList 是否切换线程
     */
    private boolean invokeInUIThread = false;

    public UndoRedoActionList(String name, boolean invokeInUIThread)
    {
        this.name = name;
        this.invokeInUIThread = invokeInUIThread;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isInvokeInUIThread()
    {
        return invokeInUIThread;
    }

    /**
     * Builds "name=[a, b, ]" by appending each action's name and a comma with a space, so a
     * non-empty list keeps a trailing separator and an empty one gives "name=[]".
     */
    @Override
    public synchronized String toString()
    {
        // String
        String toString = getName() + "=[";
        // traverse
        for (Iterator<UndoRedoAction> it = this.iterator(); it.hasNext();)
        {
            UndoRedoAction action = it.next();
            toString += action.toString() + ", ";
        }
        // end
        toString += "]";
        // return
        return toString;
    }
}
