/*
 * Converts between the document's typed Value objects and Android or Java types, with a reader and
 * a writer for most kinds. Each reader checks the Value's type code and returns a supplied default
 * or null when the value is null or of another type. Each writer wraps its data in the matching
 * Value subclass and returns null for null input. convertTransform and convertRectF hand back one
 * shared static Matrix or RectF, so a later call overwrites an earlier result.
 */
package com.elnovex.widget.inkBrowser.bridge;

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

public class SVGUtilities {

    /**
     * Scratch objects created on first use and reused by every convertTransform and convertRectF
     * call.
     */
    private static Matrix gMatrix;
    private static RectF gRectF;

    public static boolean convertBoolean(Value v, boolean defaultValue) {
        boolean b = defaultValue;
        // Type 1 holds integers, and any non-zero integer reads as true, so 2 gives true.
        if (v != null && v.getType() == 1) {
            b = v.getInt() == 0 ? false : true;
        }
        return b;
    }

    public static Value convertBoolean(Boolean flag) {
        return new IntValue(flag ? 1 : 0);
    }

    public static int convertInt(Value v, int defaultValue) {
        int val = defaultValue;
        if (v != null && v.getType() == 1) {
            val = v.getInt();
        }
        return val;
    }

    public static Value convertInt(int v) {
        return new IntValue(v);
    }

    public static float convertFloat(Value v, float defaultValue) {
        float f = defaultValue;
        if (v != null && v.getType() == 3) {
            f = v.getFloat();
        }
        return f;
    }

    public static Value convertFloat(float v) {
        return new FloatValue(v);
    }

    /**
     * Returns null unless the value has type 11. A type-11 value without a float array yields a
     * fresh identity Matrix instead of the shared one. Otherwise the array must hold at least the
     * nine floats that Matrix.setValues reads.
     */
    public static Matrix convertTransform(Value v) {
        Matrix transform = null;

        if (v != null && (v.getType() == 11)) {
            transform = getTempMatrix();
            if (v.getFloatArray() != null) {
                transform.setValues(v.getFloatArray());
            } else {
                transform = new Matrix();
            }
        }
        return transform;
    }

    public static Value convertTransform(Matrix t) {
        if (t == null) {
            return null;
        }

        // getValues fills the nine entries in the same order that setValues reads them back in
        // convertTransform.
        float tt[] = new float[9];
        t.getValues(tt);
        return new FloatArrayValue(tt);
    }

    public static RectF convertRectF(Value v) {
        RectF r = null;
        // Type 11 is the float-array type also used by convertTransform. A four-element array is
        // read as left, top, right, bottom, the order convertRectF(RectF) writes.
        if (v != null && (v.getType() == 11)) {
            r = getTempRectF();
            float[] f = v.getFloatArray();
            if (f != null && f.length == 4) {
                r.set(f[0], f[1], f[2], f[3]);
            } else {
                // fall back to a default canvas size
                r.set(0, 0, 800, 1024);
            }
        }
        return r;
    }

    public static Value convertRectF(RectF rect) {
        if (rect == null) {
            return null;
        }

        float[] content = {
                rect.left, rect.top, rect.right, rect.bottom
        };
        return new FloatArrayValue(content);
    }

    public static Paint.Style convertPaintStyle(Value v, Paint.Style defaultPaintStyle) {
        Paint.Style[] styles = Paint.Style.values();
        // A missing or non-integer value becomes styles.length, one past the last index, so it
        // fails the range test and the default is chosen. A negative or too-large ordinal such as
        // 7 takes the same path.
        int value = convertInt(v, styles.length);
        return (value < styles.length && value >= 0) ? styles[value] : defaultPaintStyle;
    }

    private static RectF getTempRectF() {
        if (gRectF == null) {
            gRectF = new RectF();
        }
        return gRectF;
    }

    private static Matrix getTempMatrix() {
        if (gMatrix == null) {
            gMatrix = new Matrix();
        }
        return gMatrix;
    }

    public static Bitmap convertBitmap(Value v) {
        Bitmap bitmap = null;
        // Type 6 holds byte arrays; BitmapFactory.decodeByteArray returns null when the bytes are
        // not a decodable image.
        if (v != null && v.getType() == 6 && v.getByteArray() != null) {
            byte[] data = v.getByteArray();
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return bitmap;
    }

    public static Value convertBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Bitmaps with alpha are stored as PNG so transparency survives, and the rest become JPEG
        // at quality 80. PNG ignores the quality value.
        Bitmap.CompressFormat format = bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG;
        bitmap.compress(format, 80, os);
        return new ByteArrayValue(os.toByteArray());
    }

    public static String convertString(Value v) {
        if (v == null || v.getType() != 7) {
            return null;
        }

        // A type-7 value whose char array is null reads as the empty string rather than null,
        // which keeps "present but empty" apart from "absent".
        return v.getCharArray() == null ? "" : new String(v.getCharArray());
    }

    public static Value convertString(String string) {
        if (string == null) {
            return null;
        }

        return new CharArrayValue(string.toCharArray());
    }

    public static int[] convertIntArray(Value v) {
        if (v == null || v.getType() != 9) {
            return null;
        }

        return v.getIntArray();
    }

    public static Value convertIntArray(int[] data) {
        if (data == null) {
            return null;
        }

        return new IntArrayValue(data);
    }

    public static Value convertByteArray(byte[] data) {
        if (data == null) {
            return null;
        }
        return new ByteArrayValue(data);
    }

    public static byte[] convertByteArray(Value v) {
        if (v == null || v.getType() != 6) {
            return null;
        }
        return v.getByteArray();
    }

    public static Value convertFloatArray(float[] data) {
        if (data == null) {
            return null;
        }
        return new FloatArrayValue(data);
    }

}
