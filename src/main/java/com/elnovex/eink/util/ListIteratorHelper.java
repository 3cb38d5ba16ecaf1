/*
 * Gives indexed reads over a held ListIterator by rewinding it to the front and stepping forward
 * on each get, so each call walks from the start and leaves the iterator just past the returned
 * element.
 */
package com.elnovex.eink.util;

import java.util.ListIterator;

public class ListIteratorHelper<E> {
    private ListIterator<E> mListIterator;
    
    public ListIteratorHelper(ListIterator<E> listIterator) {
        mListIterator = listIterator;
    }
    
    /**
     * A negative or too-large index returns null, but index 0 on an empty list throws from next().
     */
    public E get(int index){
        while (mListIterator.hasPrevious()) {
            mListIterator.previous();
        }
        if(index == 0){
            return mListIterator.next();
        }
        
        int i = 0;
        while (mListIterator.hasNext()) {
            E e = mListIterator.next();
            if (index == i) {
                return e;
            }
            i ++;
        }        
        return null;
    }
    
    public ListIterator<E> getListIterator(){
        return mListIterator;
    }
    
    public void setListIterator(ListIterator<E> listIterator) {
        mListIterator = listIterator;
    }
}
