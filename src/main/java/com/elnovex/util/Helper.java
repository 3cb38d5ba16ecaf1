package com.elnovex.util;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.elnovex.pennable.content.ink.Stroke;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Comparator;

/**
 * Stroke points are flat arrays of x,y pairs: x at even indices, y at the following odd index.
 */
public class Helper {
    /**
     * Bounding-box side limit, in stroke coordinates, below which a stroke counts as a tap.
     */
    static final float POINT_WITDH = 15;
    
    /**
     * A tap when the stroke's bounding box is under 15 on both sides; for example, points spanning
     * 10 × 3 pass and 20 × 3 do not.
     */
    public static boolean isPointTouch(Stroke stroke) {
        final float[] ps = stroke.getPoints();
        if (ps == null || ps.length < 1) {
            return false;
        }

        final RectF r = new RectF();
        // Starts from a 1 × 1 box at the first point, so a single point gives width and height 1.
        r.set(ps[0], ps[1], ps[0] + 1, ps[1] + 1);
        for (int i = 2; i < ps.length; i += 2) {
            r.union(ps[i], ps[i + 1]);
        }
        
        return r.width() < POINT_WITDH && r.height() < POINT_WITDH;
    }
    
    /**
     * 比较是否为删除手势
     */
    public static boolean isDeleteSymbol (Stroke stroke) {
        // A delete gesture is either a wide, flat stroke or a long stroke with many points per
        // unit of width.
        final float[] pts = stroke.getPoints();
        if (pts.length > 1) {
            float lm = pts[0], rm = pts[0], lt = pts[1], rt = pts[1];
            float x = 0;
            for (int i = 2; i < pts.length; i += 2) {
                lm = Math.min(lm, pts[i]);
                rm = Math.max(rm, pts[i]);
                lt = Math.min(lt, pts[i + 1]);
                rt = Math.max(rt, pts[i + 1]);
                x += pts[i] - pts[i - 2];
                x = Math.max(0, x);
            }
            final float dirX = rm - lm;
            final float dirY = rt - lt;
            
            // Float division never throws: a flat stroke (dirY 0) gives Infinity for the ratio and
            // counts as delete.
            float dt = pts.length / dirX;
            // For example, width 40 and height 20 give ratio 2 ≥ 1.732; 80 floats over width 40
            // give dt 2 > 1.5 with more than 70 floats (35 points).
            return (dirX / dirY) >= 1.732 || (dt > 1.5 && pts.length > 70);
        } else {
            return false;
        }
        
    }

    /**
     * 判断画的是否为插入手势
     */
    public static PointF isInsertSymbol(Stroke stroke) {

        // Needs at least 5 points. Returns the tip of a V or caret shape that keeps one horizontal
        // direction, or null.
        float[] pts = stroke.getPoints();
        if (pts.length < 10)
            return null;        
        
        // True when the stroke ends to the right of where it started, i.e. it travels toward
        // larger x.
        boolean down = pts[0] - pts[pts.length - 2] < 0;
        float ddx = 5;
        float threshold = 10;
        float x = 0, y = pts[1];
        int peak = 1;                                       // 顶部索引
        int bottom = 1;                                     // 底部索引

        for (int i = 2; i < pts.length; i += 2) {
            // Running x travel, capped at 10 in the travel direction. Going back more than 5 past
            // zero rejects the stroke, so at most 15 of backtracking is allowed after the cap;
            // after travelling right 30, going back 16 gives -6 and returns null.
            x += pts[i] - pts[i - 2];

            if (down){
                if (x < -ddx){
                    return null;                            // 方向逆向
                }else if (x > threshold)
                    x = threshold;

            }else{
                if (x > ddx)
                    return null;                            // 方向逆向
                else if (x < -threshold)
                    x = -threshold;
            }

            // peak and bottom hold odd (y) indices of the largest and smallest y; index - 1 is
            // that point's x.
            if (pts[peak] < pts[i + 1])
                peak = i + 1;
            if (pts[bottom] > pts[i + 1])
                bottom = i + 1;
            y += pts[i + 1];                                // Y坐标的总和
        }
        // Mean y: sum of all y over the point count, which is length / 2; 10 floats give 5 points.
        y = 2 * y / pts.length;
        
        // Start and end must lie on one side of the mean and the extreme point on the other. A dip
        // returns the lowest-y point shifted by the threshold of 10; a rise returns the highest-y
        // point as it is.
        if (pts[1] > y){
            if (pts[pts.length - 1] > y && pts[bottom] < y){
                return new PointF(pts[bottom - 1], pts[bottom] - threshold);
            }
        }else if (pts[1] < y){
            if (pts[pts.length - 1] < y && pts[peak] > y){
                return new PointF(pts[peak - 1], pts[peak]);
            }
        }
        
        return null;
    }
    
    /**
     * @category 判断RectF的大部分是不是在指定区域内部
     */
    private static RectF tmpRect = new RectF();

    /**
     * True when more than half of source's area lies inside area; for example, a 10 × 10 source
     * with an 8 × 7 overlap gives 56 × 2 = 112 > 100.
     */
    public static boolean mostlyInArea(RectF area, RectF source) {
        RectF intersectRect = tmpRect;
        // Calls share tmpRect, so they must come from one thread at a time. With no overlap
        // setIntersect returns false and the area test is skipped.
        return intersectRect.setIntersect(area, source) &&
            intersectRect.width() * intersectRect.height() * 2 > source.width() * source.height();
    }
    /**
     * @category 比较器 top > bottom > left > right
     */
    public static Comparator<RectF> getRectComparator(final float t) {
        // Orders by top, then bottom, then left, then right, treating values within the tolerance
        // as equal.
        Comparator<RectF> com = new Comparator<RectF>() {
            final float _tolerance = t;
            @Override
            public int compare(RectF arg0, RectF arg1) {
                return Helper.compareTo(arg0, arg1, _tolerance);
            }
         };
        
        return com;
    }
    
    /**
     * Strict comparisons: a difference of exactly the tolerance is neither equal, larger nor
     * smaller, so compareTo treats it as neither larger nor smaller.
     */
    public static boolean equals(float f1, float f2, float tolerance) {
        return Math.abs(f1 - f2) < tolerance;
    }
    
    public static boolean larger(float f1, float f2, float tolerance) {
        return f1 - f2 > tolerance;
    }
    
    public static boolean smaller(float f1, float f2, float tolerance) {
        return f1 - f2 < -tolerance;
    }
    
    public static boolean equals(RectF rect1, RectF rect2, float tolerance) {
        return Math.abs(rect1.left - rect2.left) < tolerance
               && Math.abs(rect1.top - rect2.top) < tolerance
               && Math.abs(rect1.right - rect2.right) < tolerance
               && Math.abs(rect1.bottom - rect2.bottom) < tolerance;
    }
    
    public static int compareTo(RectF r, RectF other, float tolerance) {
        // 先比赛上下
        if (smaller(r.top, other.top, tolerance)) {
            return -1;
        } else if (!larger(r.top, other.top, tolerance)) {
            if (smaller(r.bottom, other.bottom, tolerance)) {
                return -1;
            } else if (!larger(r.bottom, other.bottom, tolerance)) {
                // compare left/right
                if (smaller(r.left, other.left, tolerance)) {
                    return -1;
                } else if (!larger(r.left, other.left, tolerance)) {
                    // The right edges are compared by the integer-truncated difference, so
                    // differences under 1 give 0: 10.7 against 10.2 gives (int) 0.5 = 0.
                    return (int) (r.right - other.right);
                } else
                    return 1;
            } else
                return 1;
        } else
            return 1;
    }
    
    private static float[] tempPoints = new float[2];
    
    /**
     * src is copied into tempPoints before dst is written, so src and dst may be the same object.
     * tempPoints is shared, so calls must not overlap across threads.
     */
    public static void transform(Matrix matrix, PointF src, PointF dst) {
        tempPoints[0] = src.x;
        tempPoints[1] = src.y;
        matrix.mapPoints(tempPoints);
        dst.x = tempPoints[0];
        dst.y = tempPoints[1];
    }
    
    
    
    /**
     * Serializes an <code>Object</code> to the specified stream.
     * 
     * <p>
     * The stream will be closed once the object is written.
     * </p>
     * 
     * <p>
     * The stream passed in is not buffered internally within this method.
     * </p>
     * 
     * @param obj
     *            the object to serialize to bytes, may be null
     * @param outputStream
     *            the stream to write to, must not be null
     */
    public static void serialize(final Serializable obj, final OutputStream outputStream) {
        if (outputStream == null) {
            throw new IllegalArgumentException("The OutputStream must not be null");
        }
        ObjectOutputStream out = null;
        try {
            // stream closed in the finally
            out = new ObjectOutputStream(outputStream);
            out.writeObject(obj);

        } catch (IOException ex) {
            // Checked IOException becomes a RuntimeException; an error while closing is ignored.
            throw new RuntimeException(ex);
        } finally {
            if(null != out) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Serializes an <code>Object</code> to a byte array.
     * 
     * @param obj
     *            the object to serialize to bytes
     * @return a byte[] with the converted Serializable
     * @throws RuntimeException
     *             if the serialization fails
     */
    public static byte[] serialize(final Serializable obj) {
        // 512 is only the starting capacity; the buffer grows as needed.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        serialize(obj, baos);
        return baos.toByteArray();
    }

    /**
     * <p>
     * Deserializes a single <code>Object</code> from the specified stream.
     * The stream is closed afterwards.
     * </p>
     * 
     * @param inputStream
     *            the serialized object, must not be null
     * @return the deserialized object
     */
    public static Object deserialize(final InputStream inputStream) {
        if (inputStream == null) {
            throw new IllegalArgumentException("The InputStream must not be null");
        }
        ObjectInputStream in = null;
        Object o = null;
        try {
            // stream closed in the finally
            in = new ObjectInputStream(inputStream);
            // Both ClassNotFoundException and IOException are rethrown wrapped in
            // RuntimeException, after the finally block closes the stream.
            o = in.readObject();

        } catch (final ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        } catch (final IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (final IOException ignored) {
                }
            }
        }
        return o;
    }

    /**
     * <p>
     * Deserializes a single <code>Object</code> from an array of bytes.
     * </p>
     * 
     * @param objectData
     *            the serialized object, must not be null
     * @return the deserialized object
     * @throws IllegalArgumentException
     *             if {@code objectData} is {@code null}
     * @throws RuntimeException
     *             if the deserialization fails
     */
    public static Object deserialize(final byte[] objectData) {
        if (objectData == null) {
            throw new IllegalArgumentException("The byte[] must not be null");
        }
        return deserialize(new ByteArrayInputStream(objectData));
    }
}
