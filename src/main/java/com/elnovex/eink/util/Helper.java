package com.elnovex.eink.util;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.elnovex.eink.builder.InkInputStream;
import com.elnovex.eink.builder.InkOutputStream;
import com.elnovex.eink.builder.hand.HandInkBuilder;
import com.elnovex.eink.builder.impl.InkSerializeReadStream;
import com.elnovex.eink.builder.impl.InkSerializeWriteStream;
import com.elnovex.eink.data.GraphicsNodeFactory;
import com.elnovex.eink.data.RootGraphicsNode;
import com.elnovex.epen.Strokes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Comparator;

public class Helper {
    private static final int MIN_NUM = 10;
    private static final float MAX_DX = 12;
    private static final float POINT_WITDH = 15; // a number, please adjust it if necessary.

    public static boolean isPointTouch(Strokes stroke){
        float[] points = stroke.getPoints();
        if (points == null || points.length < 1) {
            return false;
        }
        RectF rect = new RectF();
        rect.set(points[0], points[1], points[0] + 1, points[1] + 1);
        for (int i = 2; i < points.length; i+= 2) {
            rect.union(points[i], points[i+1]);
        }
        if ( ( rect.width() < POINT_WITDH ) && ( rect.height() < POINT_WITDH ) ) {
            return true;
        }
        return false;
    }


    public static boolean isDeleteSymbol(Strokes stroke) {
        float[] pts = stroke.getPoints();
        if (pts.length < MIN_NUM) {
            return false;
        }
        if (pts[0] < pts[pts.length - 2] || Math.abs(pts[pts.length - 1] - pts[1]) > MAX_DX) {
            return false;
        }

        float average = (pts[1] + pts[pts.length-1]) / 2;
        for (int i = 0; i < pts.length / 2; ++i) {
            if (Math.abs(pts[2 * i + 1] - average) > (MAX_DX / 2)) {
                return false;
            }
        }
        return true;
    }

    public static PointF isInsertSymbol(Strokes stroke) {
        float[] pts = stroke.getPoints();
        if (pts.length < MIN_NUM) {
            return null;
        }
        boolean left = pts[0] - pts[pts.length - 2] < 0;

        float dx = 0;
        float dxMax = 10;
        float dxFactor = 0.5f;
        float dw =  dxMax * dxFactor; // dx border.
        float sum = pts[1];
        int top = 1;
        int bottom = 1;
        for (int index = 2; index < pts.length; index += 2) {
            dx += pts[index] - pts[index-2];
            if (left) {
                if (dx < -dw) {
                    return null;
                } else if (dx > dxMax) {
                    dx = dxMax;
                }
            } else {
                if (dx > dw) {
                    return null;
                } else if (dx < -dxMax) {
                    dx = -dxMax;
                }
            }
            if (pts[top] < pts[index + 1]) {
                top = index + 1;
            }
            if (pts[bottom] > pts[index + 1]) {
                bottom = index + 1;
            }
            sum += pts[index + 1];
        }
        PointF pointF = null;
        float avgY = sum * 2 / pts.length;

        if (pts[1] > avgY) {
            if (pts[pts.length - 1] > avgY && pts[bottom] < avgY) {
                pointF = new PointF(pts[bottom - 1], pts[bottom] - dxMax);
            }
        } else if (pts[1] < avgY) {
            if (pts[pts.length - 1] < avgY && pts[top] > avgY) {
                pointF = new PointF(pts[top - 1], pts[top]);
            }
        }

        return pointF;
    }

    private static RectF gTmpRect = new RectF();

    // Returns true only when more than half of source lies inside area.
    public static boolean mostlyInArea(RectF area, RectF source) {
        final RectF tmp = gTmpRect;
        return tmp.setIntersect(area, source)
                && ( tmp.width() * tmp.height() * 2 > source.width() * source.height() );
    }

    public static Comparator<RectF> getRectComparator(final float m) {
        Comparator<RectF> c = new Comparator<RectF>() {
            @Override
            public int compare(RectF lhs, RectF rhs) {
                return compareTo(lhs, rhs, m);
            }
        };
        return c;
    }

    public static boolean equals(float a, float b, float m) {
        return Math.abs(a - b) < m;
    }

    public static boolean larger(float a, float b, float m) {
        return (a - b) > m;
    }

    public static boolean smaller(float a, float b, float m) {
        return (a - b) < -m;
    }

    public static boolean equals(RectF a, RectF b, float m) {
        return (Math.abs(a.left - b.left) < m)
                && (Math.abs(a.top - b.top) < m)
                && (Math.abs(a.right - b.right) < m)
                && (Math.abs(a.bottom - b.bottom) < m);
    }

    public static int compareTo(RectF a, RectF b, float m) {
        if (smaller(a.top, b.top, m)) {
            return -1;
        }
        if (!larger(a.top, b.top, m)) {
            if (smaller(a.bottom, b.bottom, m)) {
                return - 1;
            } else if (!larger(a.bottom, b.bottom, m)) {
                if (smaller(a.left, b.left, m)) {
                    return -1;
                } else if (!larger(a.left, b.left, m)) {
                    return (int) (a.right - b.right);
                }
            }
        }
        return 1;
    }

    private static float[] gTempPoints = new float[2];
    public static void transform(Matrix matrix, PointF src, PointF dst) {
        gTempPoints[0] = src.x;
        gTempPoints[1] = src.y;
        matrix.mapPoints(gTempPoints);
        dst.x = gTempPoints[0];
        dst.y = gTempPoints[1];
    }

    /**
     * <p>Serializes an <code>Object</code> to the specified stream.</p>
     * <p/>
     * <p>The stream will be closed once the object is written.
     * This avoids the need for a finally clause, and maybe also exception
     * handling, in the application code.</p>
     * <p/>
     * <p>The stream passed in is not buffered internally within this method.
     * This is the responsibility of your application if desired.</p>
     *
     * @param obj          the object to serialize to bytes, may be null
     * @param outputStream the stream to write to, must not be null
     * @throws IllegalArgumentException if <code>outputStream</code> is <code>null</code>
     * @throws RuntimeException         (runtime) if the serialization fails
     */
    public static void serialize(Serializable obj, OutputStream outputStream) {
        if (outputStream == null) {
            throw new IllegalArgumentException("The OutputStream must not be null");
        }
        ObjectOutputStream out = null;
        try {
            // stream closed in the finally
            out = new ObjectOutputStream(outputStream);
            out.writeObject(obj);

        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) { // NOPMD
                    // ignore close exception
                }
            }
        }
    }

    /**
     * <p>Serializes an <code>Object</code> to a byte array for
     * storage/serialization.</p>
     *
     * @param obj the object to serialize to bytes
     * @return a byte[] with the converted Serializable
     * @throws RuntimeException (runtime) if the serialization fails
     */
    public static byte[] serialize(Serializable obj) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        serialize(obj, baos);
        return baos.toByteArray();
    }


    /**
     * <p>Deserializes an <code>Object</code> from the specified stream.</p>
     * <p/>
     * <p>The stream will be closed once the object is read. This
     * avoids the need for a finally clause, and maybe also exception
     * handling, in the application code.</p>
     * <p/>
     * <p>The stream passed in is not buffered internally within this method.
     * This is the responsibility of your application if desired.</p>
     *
     * @param inputStream the serialized object input stream, must not be null
     * @return the deserialized object
     * @throws IllegalArgumentException if <code>inputStream</code> is <code>null</code>
     * @throws RuntimeException         (runtime) if the serialization fails
     */
    public static Object deserialize(InputStream inputStream) {
        if (inputStream == null) {
            throw new IllegalArgumentException("The InputStream must not be null");
        }
        ObjectInputStream in = null;
        Object obj = null;
        try {
            // stream closed in the finally
            in = new ObjectInputStream(inputStream);
            obj = in.readObject();

        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) { // NOPMD
                    // ignore close exception
                }
            }
        }
        return obj;
    }

    /**
     * <p>Deserializes a single <code>Object</code> from an array of bytes.</p>
     *
     * @param objectData the serialized object, must not be null
     * @return the deserialized object
     * @throws IllegalArgumentException if <code>objectData</code> is <code>null</code>
     * @throws RuntimeException         (runtime) if the serialization fails
     */
    public static Object deserialize(byte[] objectData) {
        if (objectData == null) {
            throw new IllegalArgumentException("The byte[] must not be null");
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(objectData);
        return deserialize(bais);
    }

    final static PointF TMP_POINTF = new PointF();
    /**
     * Computes the sine and cosine of the angle between the vectors
     * p0->p1 and p0->p2.
     *
     * @param p0 center point
     * @param p1 compute the angle of point
     * @param p2 reference point
     * @return sin(a) in x, cos(a) in y; the returned object is shared
     */
    public static PointF getAngleSincos(PointF p0, PointF p1, PointF p2) {
        float x0 = p0.x, y0 = p0.y;
        float x1 = p1.x, y1 = p1.y;
        float x2 = p2.x, y2 = p2.y;

        float ux = x1 - x0, uy = y1 - y0;
        float vx = x2 - x0, vy = y2 - y0;
        float uv = ux * vx + uy * vy;
        float uv2 = ux*ux + uy*uy;
        float uv3 = vx*vx + vy*vy;
        float uxv = ux * vy - uy * vx;
        float cos2t = (float)Math.sqrt(uv2 * uv3);

        TMP_POINTF.x = uxv / cos2t; TMP_POINTF.y = uv / cos2t;
        return TMP_POINTF;
    }

    final static float[] TMP_POINT = new float[2];
    public static void mapPoint(float inX, float inY, Matrix m, PointF result){
        TMP_POINT[0] = inX;
        TMP_POINT[1] = inY;
        m.mapPoints(TMP_POINT);
        result.set(TMP_POINT[0], TMP_POINT[1]);
    }

    public static void mapRect(RectF srtRectF, Matrix m, RectF destRectF) {
        if (destRectF != null ) {
            destRectF.set(srtRectF);
        }
        if (m != null) {
            m.mapRect(destRectF);
        }
    }

    public static RectF getComputedRectangle(float x1, float y1, float x2, float y2) {
        RectF rectF = new RectF(x1, y1, x2, y2);
        rectF.sort();

        return rectF;
    }

    public static RectF getComputedSquare(float x1, float y1, float x2, float y2) {
        float left, top, width, height;
        if(x1 > x2 && y1 > y2) {
            width = x1 - x2;
            height = y1 - y2;
            left = x2;
            top = y2;
            if(width < height) {
                top += height - width;
                height = width;
            } else {
                left += width - height;
                width = height;
            }
        } else if(x1 > x2 && y1 <= y2) {
            width = x1 - x2;
            height = y2 - y1;
            left = x2;
            top = y1;
            if(width < height) {
                height = width;
            } else {
                left += width - height;
                width = height;
            }
        } else if(x1 <= x2 && y1 > y2) {
            width = x2 - x1;
            height = y1 - y2;
            left = x1;
            top = y2;
            if(width < height) {
                top += height - width;
                height = width;
            } else {
                width = height;
            }
        } else {
            width = x2 - x1;
            height = y2 - y1;
            left = x1;
            top = y1;
            if(width < height) {
                height = width;
            } else {
                width = height;
            }
        }
        return new RectF(left, top, left + width, top + height);
    }

    private static final int BUFFER_SIZE = 512;

    public static RootGraphicsNode loadToRootNode(byte[] inkdata){
        RootGraphicsNode gn = GraphicsNodeFactory.newEditableRootGraphicsNode();
        InkInputStream inputStream = null;
        try {
            HandInkBuilder hib = new HandInkBuilder();
            inputStream = new InkSerializeReadStream(inkdata);
            hib.buildInkData(inputStream, gn);
        } catch (Exception e) {
            e.printStackTrace();
            gn = null;
        }finally{
            if(inputStream!=null){
                try{
                    inputStream.close();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        return gn;
    }

    public static byte[] getGraphicsNodeBytes(RootGraphicsNode nodeData){
        RootGraphicsNode gn = nodeData;
        InkOutputStream outputStream = null;
        byte[] docReport = null;

        try {
            HandInkBuilder hib = new HandInkBuilder();
            outputStream = new InkSerializeWriteStream();
            hib.serialize(gn, outputStream);
            docReport = ((InkSerializeWriteStream) outputStream).toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(outputStream!=null){
                try{
                    outputStream.close();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        return docReport;
    }
}
