/*
 * Converts between the document's typed Value objects and plain Java or Android types: ints,
 * booleans, floats, strings, arrays, matrices, rectangles, paint styles and bitmaps. Each reader
 * accepts a Value only when its getType() code matches the expected one. Otherwise it returns the
 * caller's default or null. Each toValue overload builds the matching Value subclass, so a value
 * written here can be read back by the paired reader.
 */
package com.elnovex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.elnovex.dom.ByteArrayValue;
import com.elnovex.dom.CharArrayValue;
import com.elnovex.dom.FloatArrayValue;
import com.elnovex.dom.FloatValue;
import com.elnovex.dom.IntArrayValue;
import com.elnovex.dom.IntValue;
import com.elnovex.dom.Value;

import java.io.ByteArrayOutputStream;

/**
 * <Code>Value</Code> related operations sets. 
 */
public class ValueUtils {

    /**
     * Only a value with type code 1 is read, and any nonzero int counts as true, so 2 gives true
     * and 0 gives false. A null value or any other type returns defaultValue.
     */
    public static boolean toBoolean(Value value, boolean defaultValue) {
        if (value != null && value.getType() == 1) {
        	defaultValue = value.getInt() != 0;
        }
        return defaultValue;
    }
    
    /**
     * rhs is unboxed, so a null Boolean throws NullPointerException; true is stored as 1 and false
     * as 0, which toBoolean reads back.
     */
    public static Value toValue(Boolean rhs) {
        return new IntValue(rhs ? 1 : 0);
    }

    public static int toInt(Value value, int defaultValue) {
        if (value != null && value.getType() == 1) {
        	defaultValue = value.getInt();
        } 
        return defaultValue;
    }
    
    public static Value toValue(int rhs) {
        return new IntValue(rhs);
    }

    /**
     * Only type code 3 is accepted; getFloat's result is cast to float, and anything else returns
     * defaultValue.
     */
    public static float toFloat(Value value, float defaultValue) {
        if (value != null && value.getType() == 3) {
            defaultValue = (float) value.getFloat();
        }
        return defaultValue;
    }
    
    public static Value toValue(float rhs) {
        return new FloatValue(rhs);
    }

    /**
     * Null comes back only for a null value or a type other than 11. If the float array is null or
     * holds fewer than 9 entries, a new Matrix is returned untouched, which is the identity
     * matrix.
     */
    public static Matrix toTransform(Value value) {
    	Matrix transform = null;
        if (value != null && value.getType() == 11) {
        	transform = new Matrix();
        	float[] vals = value.getFloatArray();
        	if (vals != null && vals.length >= 9) {
        		transform.setValues(vals);
        	}
        }
        return transform;
    }
    /**
     * The nine matrix values are stored in Matrix.getValues order, which toTransform feeds
     * straight back to setValues.
     */
    public static Value toValue(Matrix matrix) {
        if (matrix == null) {
            return null;
        }
        float[] values = new float[9];
        matrix.getValues(values);
        return new FloatArrayValue(values);
    }
    
    /**
     * A type-11 value whose array is null or shorter than 4 yields an all-zero RectF rather than
     * null. Entries are read as left, top, right, bottom, the same order toValue(RectF) writes.
     */
    public static RectF toRectF(Value value) {
        RectF bounds = null;
        if (value != null && value.getType() == 11) {
        	bounds = new RectF();
        	float[] vals = value.getFloatArray();
        	if (vals != null && vals.length >= 4) {
        		bounds.set(vals[0], vals[1], vals[2], vals[3]);
        	}
        }
        return bounds;
    }
    
    public static Value toValue(RectF rect) {
        if (rect == null) {
            return null;
        }
        float[] rectArray = new float[] {
            rect.left, rect.top,
            rect.right, rect.bottom
        };
        return new FloatArrayValue(rectArray);
    }
    
    /**
     * The fallback passed to toInt is values().length, one past the last ordinal, so a null or
     * non-int value fails the range check and keeps the default. For example, 1 gives STROKE,
     * while 3 or -1 keep defaultPaintStyle.
     */
    public static Paint.Style toPaintStyle(Value value, Paint.Style defaultPaintStyle) {
        int paintStyleOrdinal = toInt(value, Paint.Style.values().length);
        if (paintStyleOrdinal < Paint.Style.values().length && paintStyleOrdinal >= 0) {
            defaultPaintStyle = Paint.Style.values()[paintStyleOrdinal];
        }
        return defaultPaintStyle;
    }
    
    /**
     * Only type code 6 bytes are decoded. An empty array, or bytes BitmapFactory cannot decode,
     * give null.
     */
    public static Bitmap toBitmap(Value value) {
        Bitmap bitmap = null;
        if (value != null && value.getType() == 6) {
            byte[] array = value.getByteArray();
            if (array != null && array.length != 0) {
                bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
            }
        }
        return bitmap;
    }

    public static Value toValue(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
        // PNG is chosen for bitmaps with alpha so transparency survives, and JPEG otherwise; the
        // quality of 80 only affects JPEG, since PNG is lossless.
        Bitmap.CompressFormat cf = bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        bitmap.compress(cf, 80, dataOut);
        return new ByteArrayValue(dataOut.toByteArray());
    }
    
    /**
     * For type code 7, a null char array gives "" rather than null, so null here means the value
     * was missing or of another type.
     */
    public static String toString(Value value) {
        String string = null;
        if (value != null && value.getType() == 7) {
            string = value.getCharArray() == null ? "" : (new String(value.getCharArray()));
        }
        return string;
    }
    
    public static Value toValue(String string) {
        return string == null ? null : new CharArrayValue(string.toCharArray());
    }
    
    /**
     * Only type code 9 is accepted; anything else gives null.
     */
    public static int[] toIntArray(Value value) {
        return (value != null && value.getType() == 9) ? value.getIntArray() : null;
    }
    
    public static Value toValue(int[] intArray) {
        return intArray == null ? null : new IntArrayValue(intArray);
    }
    
    public static Value toValue(byte[] array) {
    	return array == null ? null : new ByteArrayValue(array); 
    }
    
    /**
     * Only type code 6 is accepted; anything else gives null.
     */
    public static byte[] toBytes(Value value) {
    	return (value != null && value.getType() == 6) ? value.getByteArray() : null;
    }

    public static Value toValue(float[] floatArray) {
        return floatArray == null ? null : new FloatArrayValue(floatArray);
    }
}
