/*
 * Holds attribute objects keyed mostly by class, and every change installs a new array in
 * mAttributes instead of writing into the current one. set replaces an attribute of the same
 * class, or for UnknownAttribute the same class and name, in place and appends the rest; remove
 * drops one, and get/getAll look attributes up by type through ArraysUtil. Because nothing writes
 * into an installed array, a set built from another set's array keeps its own contents. clone
 * rebuilds each attribute through a BridgeContext bridge, and equals and hashCode ignore order.
 */
package com.elnovex.eink.util;

import com.elnovex.dom.Value;
import com.elnovex.eink.builder.bridge.Bridge;
import com.elnovex.eink.builder.bridge.BridgeContext;
import com.elnovex.eink.style.UnknownAttribute;

import java.util.Arrays;

/**
 * 属性集合类
 * 
 *
 */
public class AttributeSet implements Cloneable{
	private Object[] mAttributes = EmptyArray.OBJECT;
	
	private Object[] mTempAttribute;

	public AttributeSet() {
	}
	
	public AttributeSet(AttributeSet init) {
		mAttributes = init.mAttributes;
	}
	
	public AttributeSet(Object[] init) {
		if (init != null && init.length > 0) {
			mAttributes = init;
		}
	}
	
	/**
	 * Each attribute is round-tripped through its bridge's buildValue and buildAttribute to make
	 * an independent copy; a slot whose attribute has no bridge is left null in the clone.
	 */
	public Object clone() throws CloneNotSupportedException{
		AttributeSet clone = (AttributeSet)super.clone();
		final BridgeContext bc = new BridgeContext();
		clone.mAttributes = new Object[mAttributes.length];
		for (int i=0; i<mAttributes.length; i++) {
			final Object attr = mAttributes[i];
			final Bridge bridge = bc.getBridge(attr);
			if (bridge != null) {
				final Value value = bridge.buildValue(attr);
				final Object newAttr = bridge.buildAttribute(value);
				clone.mAttributes[i] = newAttr;
			}
		}
		return clone;
	}

	/**
	 * 设置属性。
	 * 
	 * @param attrs
	 *            要设置的属性。
	 */
	public void set(Object[] attrs) {
		if (attrs == null || attrs.length == 0) {
			return;
		}
		
		// Each incoming attribute takes the index of a matching existing one or the next free slot
		// past the old end. Example: existing [A, B] and attrs [B2, C], with B2 of B's class,
		// gives position [1, 2] and the result [A, B2, C]. When two incoming attributes match the
		// same slot, the later one ends up there, because the inner loop below doesn't stop at its
		// first hit. Two new ones of the same class are both appended, since indexOf searches only
		// the old array.
		int oldAttrsCount = mAttributes.length;
		int incAttrsCount = 0;
		int length = attrs.length;
		int[] position = new int[length];
		for (int i=0; i<length; i++) {
			int index = indexOf(attrs[i]);
			if (index != -1) {
				position[i] = index;
			} else {
				position[i] = oldAttrsCount + incAttrsCount;
				incAttrsCount++;
			}
		}

		Object[] newAttrs = new Object[oldAttrsCount + incAttrsCount];
		for (int i=0; i<newAttrs.length; i++) {
			boolean replace = false;
			for (int j=0; j<length; j++) {
				if (position[j] == i) {
					newAttrs[i] = attrs[j];
					replace = true;
				}
			}
			if (!replace) {
				newAttrs[i] = mAttributes[i];
			}
		}
		
		mAttributes = newAttrs;
	}

	/**
	 * 设置属性。
	 * 
	 * @param attr
	 *            要设置的属性。
	 */
	public void set(Object attr) {
		// The one-slot scratch array avoids an allocation for a single attribute; clearing it
		// afterwards keeps it from holding on to the attribute.
		if (attr != null) {
			final Object[] array = getSingleObjectArray();
			array[0] = attr;
			set(array);
			array[0] = null;
		}
	}
	
	public void replace(Object[] attrs) {
		if (attrs != null && attrs.length > 0) {
			mAttributes = attrs;
		} else {
			mAttributes = EmptyArray.OBJECT;
		}
	}
	
	public void clear() {
		mAttributes = EmptyArray.OBJECT;
	}

	/**
	 * 删除属性。
	 * 
	 * @param attr
	 *            要删除的属性。
	 */
	public void remove(Object attr) {
		if (attr == null) {
			return;
		}

		// Matching goes by class as in set, so the first attribute of attr's class is removed even
		// when it is not equal to attr.
		int index = indexOf(attr);
		if (index != -1) {
			if (mAttributes.length == 1) {
				mAttributes = EmptyArray.OBJECT;
			} else {
				Object[] newAttrs = new Object[mAttributes.length - 1];
				System.arraycopy(mAttributes, 0, newAttrs, 0, index);
				System.arraycopy(mAttributes, index + 1, newAttrs, index, mAttributes.length - index - 1);
				mAttributes = newAttrs;
			}
		}
	}

	/**
	 * 获得属性。
	 * 
	 * @param clazz
	 *            属性的类对象。
	 * @return 对应的属性。
	 */
    public<T> T[] getAll( Class<T> clazz) {
    	return ArraysUtil.getArrays(mAttributes, clazz);
    }
	
	public<T> T get( Class<T> type) {
	    return ArraysUtil.getObject(mAttributes, type);
    }
	
	/**
	 * 返回全部属性。
	 */
	public Object[] getAll() {
		return mAttributes;
	}
	
	/**
	 * An existing entry matches when it is an instance of attr's class; for an UnknownAttribute
	 * the names must also be the same object, since they are compared with ==. Returns -1 when
	 * nothing matches.
	 */
	private int indexOf(Object attr) {
		int index = -1;
		Class<?> clazz = attr.getClass();
		for (int i=0; i<mAttributes.length; i++) {
			if (clazz.isInstance(mAttributes[i])
				&& (!(attr instanceof UnknownAttribute) || ((UnknownAttribute)attr).getName() == ((UnknownAttribute)mAttributes[i]).getName())){
				index = i;
				break;
			}
		}
		return index;
	}
	
	private Object[] getSingleObjectArray() {
		if (mTempAttribute == null) {
			mTempAttribute = new Object[1];
		}
		return mTempAttribute;
	}

	/**
	 * Summing element hashes makes the hash independent of order, which agrees with equals
	 * treating the sets as unordered.
	 */
	public int hashCode() {
		int h = 0;
		for (Object attr : mAttributes) {
			if (attr != null) {
				h += attr.hashCode();
			}
		}
		return h;
	}

	public boolean equals(Object attributeSet) {
		boolean ret = false;
		if (attributeSet == null) {
			return ret;
		}
		
		if (attributeSet instanceof AttributeSet) {
			Object[] objects = ((AttributeSet)attributeSet).getAll();
			int length = objects.length;
			if (length != mAttributes.length) {
				return ret;
			}
			
			if (length == 0) {
				ret = true;
				return ret;
			}
			
			// Elements are matched regardless of order; neither array is modified.
			boolean[] matched = new boolean[length];
			// Each element of the other set must claim a distinct unmatched slot, so [A, B] equals
			// [B, A] but [A, A] doesn't equal [A, B].
			for (int i = 0; i < length; i++) {
				Object o = objects[i];
				boolean found = false;
				for (int j = 0; j < length; j++) {
					Object a = mAttributes[j];
					if (!matched[j] && (o == null ? a == null : o.equals(a))) {
						matched[j] = true;
						found = true;
						break;
					}
				}
				if (!found) {
					return ret;
				}
			}
			return true;
		}
		
		return ret;
	}

}
