/*
 * Implements List over one volatile array that mutators never write into once it is installed.
 * Each change builds a new array and assigns it to mElements, and readers such as indexOf and
 * containsAll take one snapshot of the field for the whole operation. Iterators walk the snapshot
 * they were created with, so later changes never reach them, and they reject remove, set and add.
 * Lookups compare with equals, with null matching only null. replace swaps old nodes for new ones
 * in place, and subList is not supported.
 */
package com.elnovex.eink.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public class CopyOnWriteArrayList<E> implements List<E> ,Cloneable{
    protected volatile Object[] mElements;

    public CopyOnWriteArrayList() {
        mElements = EmptyArray.OBJECT;
    }

    /**
     * The given array is stored as it is, so a caller that later writes into it changes the list
     * too.
     */
    public CopyOnWriteArrayList(Object[] ob) {
    	mElements = ob == null ? EmptyArray.OBJECT : ob;
    }

    public CopyOnWriteArrayList<E> clone() {
        try {
            @SuppressWarnings("unchecked")
            CopyOnWriteArrayList<E> result = (CopyOnWriteArrayList<E>) super.clone();
            result.mElements = result.mElements.clone();
            return result;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
    
    @Override
	public int size() {
		return mElements.length;
	}
    
    @Override
	public E get(int index) {
		return (E) mElements[index];
	}
    
    @Override
	public boolean contains(Object o) {
        return indexOf(o) != -1;
	}
    
    @Override
	public boolean containsAll(Collection<?> collection) {
        boolean result = false;
        // A single snapshot means every element is checked against the same contents even if the
        // list is replaced meanwhile; an empty collection gives true.
        Object[] snapshot = mElements;
        for (Object o : collection) {
            if (indexOf(o, snapshot, 0, snapshot.length) == -1) {
                return result;
            }
        }
        
        result = true;
		return result;
	}
    @Override
	public int indexOf(Object object) {
        Object[] snapshot = mElements;
        return indexOf(object, snapshot, 0, snapshot.length);
	}
    @Override
	public int lastIndexOf(Object object) {
        Object[] snapshot = mElements;
        return lastIndexOf(object, snapshot, 0, snapshot.length);
	}
    @Override
	public boolean isEmpty() {
		return mElements.length == 0;
	}
    @Override
	public Iterator<E> iterator() {
		Object[] snapshot = mElements;
        return new CowIterator<E>(snapshot, 0, snapshot.length);
	}
    @Override
	public ListIterator<E> listIterator() {
		 Object[] snapshot = mElements;
	        return new CowIterator<E>(snapshot, 0, snapshot.length);
	}
    @Override
	public ListIterator<E> listIterator(int index) {
    	Object[] snapshot = mElements;
        if (index < 0 ||index > snapshot.length) {
            throw new IndexOutOfBoundsException("index=" + index + ", length=" + snapshot.length);
        }

        CowIterator<E> ret = new CowIterator<E>(snapshot, 0, snapshot.length);
        // Setting mIndex after construction makes next() start at index and previous() return the
        // element before it; index may equal the size, giving an iterator positioned at the end.
        ret.mIndex = index;
        return ret;
	}
    @Override
	public boolean add(E node) {
		Object[] newElements = new Object[mElements.length + 1];
        System.arraycopy(mElements, 0, newElements, 0, mElements.length);
        newElements[mElements.length] = node;
        mElements = newElements;
		return true;
	}
    @Override
	public void add(int index, E e) {
		Object[] newElements = new Object[mElements.length + 1];
        // An index outside 0..size makes arraycopy throw IndexOutOfBoundsException before
        // mElements changes.
        System.arraycopy(mElements, 0, newElements, 0, index);
        newElements[index] = e;
        System.arraycopy(mElements, index, newElements, index + 1, mElements.length - index);
        mElements = newElements;
	}
    @Override
	public boolean addAll(Collection<? extends E> collection) {
        return addAll(mElements.length, collection);
	}
    @Override
	public boolean addAll(int index, Collection<? extends E> collection) {
        Object[] toAdd = collection.toArray();
        Object[] newElements = new Object[mElements.length + toAdd.length];
        System.arraycopy(mElements, 0, newElements, 0, index);
        System.arraycopy(toAdd, 0, newElements, index, toAdd.length);
        System.arraycopy(mElements, index, newElements, index + toAdd.length, mElements.length
                - index);
        mElements = newElements;
        
		// Returns false for an empty collection, although a new array with the same contents was
		// still installed.
		return toAdd.length > 0;
	}
    @Override
	public void clear() {
        mElements = EmptyArray.OBJECT;
	}
    @Override
	public E remove(int index) {
		E removed = (E) mElements[index];
        removeRange(index, index + 1);
        return removed;
	}
    @Override
	public boolean remove(Object o) {
        int index = indexOf(o);
        
        boolean result;
		if (index == -1) {
            result = false;
        } else {
            remove(index);
            result = true;
        }
		return result;
	}
    @Override
	public boolean removeAll(Collection<?> collection) {
        return removeOrRetain(collection, false, 0, mElements.length) != 0;
	}
    @Override
	public boolean retainAll(Collection<?> collection) {
        return removeOrRetain(collection, true, 0, mElements.length) != 0;
	}
    @Override
	public E set(int index, E e) {
        // Copying first means a snapshot held by an iterator still sees the old element.
        Object[] newElements = mElements.clone();
        E result = (E) newElements[index];
        newElements[index] = e;
        mElements = newElements;
        
		return result;
	}

	@Override
	public List<E> subList(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object[] toArray() {
		 return mElements.clone();
	}

	@Override
	public <T> T[] toArray(T[] contents) {
		Object[] os;
		Object[] snapshot = mElements;
        if (snapshot.length > contents.length) {
            os = Arrays.copyOf(snapshot, snapshot.length, (Class<? extends T[]>) contents.getClass());
        } else {
            System.arraycopy(snapshot, 0, contents, 0, snapshot.length);
            if (snapshot.length < contents.length) {
                contents[snapshot.length] = null;
            }
            os = contents;
        }
        
        return (T[]) os;
	} 
	
	/**
	 * Builds the result in list order. An element equal to a newNode entry is replaced by that
	 * entry, an element equal to an oldNode entry is dropped, and others stay; then newNode
	 * entries not yet placed are appended. Example: [a, b, c] with old [b] and new [d] becomes [a,
	 * c], then [a, c, d]. The array is sized size + new - old up front, so when the counts don't
	 * fit, the method throws before mElements is assigned and the list is unchanged.
	 */
	public void replace(E[] oldNode, E[] newNode) {
		int i;
		Object[] newElements = new Object[mElements.length + newNode.length - oldNode.length];
		int destOffset = 0;
		for ( i = 0;i < mElements.length; i++) {
			E src = (E) mElements[i];
			int index = indexOf(src, newNode, 0, newNode.length);
			if (index != -1) {
				newElements[destOffset++] = newNode[index];
			} else {
				index = indexOf(src, oldNode, 0, oldNode.length);
				if (index == -1) {
					newElements[destOffset++] = src;
				}
			}
		}
		
		for (i = 0 ; i < newNode.length; i++) {
			// Searching only the filled prefix stops a node already placed in the first pass, or
			// repeated in newNode, from being added twice.
			int index = indexOf(newNode[i], newElements, 0, destOffset);
			if (index == -1) {
				newElements[destOffset++] = newNode[i];
			}
		}
		
		if (destOffset != newElements.length) {
			throw new IllegalArgumentException();
		}
		mElements = newElements;
	}
    
    /**
     * Finds the first element in from..to whose membership in collection differs from retain;
     * everything before it stays, so those elements are copied in one block. Example: [a, b, c, d]
     * with removeAll {b, d} skips a, stops at b, keeps c, drops d and trims to [a, c], returning
     * 2. With nothing to drop it returns 0 and leaves the array untouched.
     */
    private int removeOrRetain(Collection<?> collection, boolean retain,
            int from, int to) {
		for (int i = from; i < to; i++) {
            if (collection.contains(mElements[i]) == retain) {
                continue;
            }
            
            int newSize = i;
            // Sized for at least one removal, then trimmed below once the final count is known.
            Object[] newElements = new Object[mElements.length - 1];
            System.arraycopy(mElements, 0, newElements, 0, newSize);
            for (int j = i + 1; j < to; ++j) {
                if (collection.contains(mElements[j]) == retain) {
                    newElements[newSize++] = mElements[j];
                }
            }

            System.arraycopy(mElements, to, newElements, newSize, mElements.length - to);
            newSize += mElements.length - to;
            if (newSize < newElements.length) {
                newElements = Arrays.copyOfRange(newElements, 0, newSize);
            }
            
            int removed = mElements.length - newElements.length;
            mElements = newElements;
            return removed;
        }
		
        return 0;
	}
    
    private void removeRange(int from, int to) {
        Object[] newElements = new Object[mElements.length - (to - from)];
        System.arraycopy(mElements, 0, newElements, 0, from);
        System.arraycopy(mElements, to, newElements, from, mElements.length - to);
        mElements = newElements;
    }
	
	/**
	 * Works on the range from..to of any array, so it serves both the list's own snapshot and the
	 * arrays passed to replace; null matches only null, otherwise o.equals decides.
	 */
	static int lastIndexOf(Object o, Object[] data, int from, int to) {
    	if (o == null) {
    		for (int i=to-1; i>=from; i--) {
    			if (data[i] == null) {
    				return i;
    			}
    		}
    	} else {
    		for (int i=to-1; i>=from; i--) {
    			if (o.equals(data[i])) {
    				return i;
    			}
    		}
    	}
    	return -1;
    }
    
    static int indexOf(Object o, Object[] data, int from, int to) {
    	if (o == null) {
    		for (int i=from; i<to; i++) {
    			if (data[i] == null) {
    				return i;
    			}
    		}
    	} else {
    		for (int i=from; i<to; i++) {
    			if (o.equals(data[i])) {
    				return i;
    			}
    		}
    	}
    	return -1;
    }

    /**
     * Iterates a fixed snapshot between mFrom and mTo; mIndex is the position of the next element,
     * so previousIndex is mIndex - 1, which is -1 at the start.
     */
    static class CowIterator<E> implements ListIterator<E> {
        private final Object[] mSnapshot;
        private final int mFrom;
        private final int mTo;
        private int mIndex = 0;

        CowIterator(Object[] snapshot, int from, int to) {
            mSnapshot = snapshot;
            mFrom = from;
            mTo = to;
            mIndex = from;
        }
        @Override
		public void add(E object) {
			throw new UnsupportedOperationException();
		}
        @Override
		public boolean hasNext() {
            return mIndex < mTo;
        }
        @Override
		public boolean hasPrevious() {
            return  mIndex > mFrom;
		}
        @Override
		public E next() {
            if (mIndex >= mTo) {
                throw new NoSuchElementException();
            }

            return (E) mSnapshot[mIndex++];
        }
        @Override
		public int nextIndex() {
			return mIndex;
		}
        @Override
		public E previous() {
			if (mIndex <= mFrom) {
                throw new NoSuchElementException();
            }
            
            return (E) mSnapshot[--mIndex];
		}
        @Override
		public int previousIndex() {
            return mIndex - 1;
		}
        @Override
		public void remove() {
            throw new UnsupportedOperationException();
		}
        @Override
		public void set(Object object) {
            throw new UnsupportedOperationException();
		}
    }

}
