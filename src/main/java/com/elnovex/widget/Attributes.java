package com.elnovex.widget;

import java.util.Hashtable;

/**
 * String-keyed attribute values kept in a Hashtable, so each single get or put is synchronized.
 * The table rejects null keys and null values with NullPointerException.
 */
public final class Attributes {

	public static final String KEY_STROKE_COLOR = "KEY_STROKE_COLOR";
	
	public static final String KEY_STROKE_WIDTH = "KEY_STROKE_WIDTH";

	public static final String KEY_TEXTBLOCK_SCROLL = "KEY_TEXTBLOCK_SCROLL";

	private Hashtable<String, Object> mData;
	
	private AttributesChangeListener mAttributesChangeListener;

	/**
	 * @param listener Attributes the attributes listener to be notified when the attributes has been changed.
	 */
	public void setAttributesChangeListener(AttributesChangeListener listener) {
		mAttributesChangeListener = listener;
	}

	/**
	 * Listener notified before an attribute value is stored.
	 * 
	 * @see {@link #setAttributesChangeListener(AttributesChangeListener)}
	 */
	public interface AttributesChangeListener {

		/**
		 * @param key String the key of the attributes be changed.
		 * @param oldValue Object the old value.
		 * @param newValue Object the new value.
		 */
		void onChange(String key, Object oldValue, Object newValue);
	}
	
	public Attributes() {
		mData = new Hashtable<String, Object>();
	}

	/**
	 * @param key String the key of the value.
	 * @param value Object the new value.
	 */
	public void putValue(String key, Object value) {
		// The listener runs before the store, so during onChange this object still returns the old
		// value (null if absent). If the listener throws, nothing is stored. A null value still
		// reaches the listener before put throws.
		Object oldValue = mData.get(key);
		if (mAttributesChangeListener != null)
			mAttributesChangeListener.onChange(key, oldValue, value);
		mData.put(key, value);
	}
	
	/**
	 * @param key String the key of the value.
	 * @param defaultValue Object the default value.
	 * @return Object
	 */
	public Object getValue(String key, Object defaultValue) {
		// The table never holds null, so a missing key is the only case that yields defaultValue.
		Object value = mData.get(key);
		if (value != null)
			return value;
		return defaultValue;
	}

	/**
	 * @param key String the key of the value.
	 * @param defaultValue String the default value.
	 * @return String
	 */
	public String getString(String key, String defaultValue) {
		// The cast is not checked against the stored type. A value put as another type throws
		// ClassCastException instead of falling back to the default.
		Object value = mData.get(key);
		if (value != null)
			return (String) value;
		return defaultValue;
	}
	
	/**
	 * @param key String the key of the value.
	 * @param defaultValue byte the default value.
	 * @return byte
	 */
	public byte getByte(String key, byte defaultValue) {
		Object value = mData.get(key);
		// Only an exact Byte unboxes here. An Integer stored under this key throws
		// ClassCastException instead of narrowing.
		if (value != null)
			return ((Byte)value).byteValue();
		return defaultValue;
	}

	/**
	 * @param key String the key of the value.
	 * @param defaultValue byte[] the default.
	 * @return byte[]
	 */
	public byte[] getByteArray(String key, byte[] defaultValue) {
		Object value = mData.get(key);
		// The stored array itself is returned, so changes made by the caller show in later reads.
		if (value != null)
			return (byte[])value;
		return defaultValue;
	}

	/**
	 * @param key String the key of the value
	 * @param defaultValue short the default value.
	 * @return short
	 */
	public short getShort(String key, short defaultValue) {
		Object value = mData.get(key);
		if (value != null)
			return ((Short)value).shortValue();
		return defaultValue;
	}
	

	/**
	 * @param key String the key of the value.
	 * @param defaultValue short[] the default value.
	 * @return short[]
	 */
	public short[] getShortArray(String key, short[] defaultValue) {
		Object value = mData.get(key);
		if (value != null)
			return (short[])value;
		return defaultValue;
	}
	
	/**
	 * @param key String the key of the value.
	 * @param defaultValue int the default value.
	 * @return int
	 */
	public int getInt(String key, int defaultValue) {
		Object value = mData.get(key);
		if (value != null)
			return ((Integer)value).intValue();
		return defaultValue;
	}
	
	/**
	 * @param key String the key of the value.
	 * @param defaultValue int[] the default value.
	 * @return int[]
	 */
	public int[] getIntArray(String key, int[] defaultValue) {
		Object value = mData.get(key);
		if (value != null)
			return (int[])value;
		return defaultValue;
	}

	/**
	 * @param key String the key of the value.
	 * @param defaultValue long the default value.
	 * @return long
	 */
	public long getLong(String key, long defaultValue) {
		Object value = mData.get(key);
		if (value != null)
			return ((Long)value).longValue();
		return defaultValue;
	}
	
	/**
	 * @param key String the key of the value.
	 * @param defaultValue long[] the default value.
	 * @return long[]
	 */
	public long[] getLongArray(String key, long[] defaultValue) {
		Object value = mData.get(key);
		if (value != null)
			return (long[])value;
		return defaultValue;
	}

	/**
	 * @param key String the key of the value.
	 * @param defaultValue float the default value.
	 * @return float
	 */
	public float getFloat(String key, float defaultValue) {
		Object value = mData.get(key);
		if (value != null)
			return ((Float)value).floatValue();
		return defaultValue;
	}

	/**
	 * @param key String the key of the value.
	 * @param defaultValue float[] the default value.
	 * @return float[]
	 */
	public float[] getFloatArray(String key, float[] defaultValue) {
		Object value = mData.get(key);
		if (value != null)
			return (float[])value;
		return defaultValue;
	}

	/**
	 * @param key String the key of the value.
	 * @param defaultValue double the default value.
	 * @return double
	 */
	public double getDouble(String key, double defaultValue) {
		Object value = mData.get(key);
		if (value != null)
			return ((Double)value).doubleValue();
		return defaultValue;
	}
	
	/**
	 * @param key String the key of the value.
	 * @param defaultValue double[] the default value.
	 * @return double[]
	 */
	public double[] getDoubleArray(String key, double[] defaultValue) {
		Object value = mData.get(key);
		if (value != null)
			return (double[])value;
		return defaultValue;
	}
}
