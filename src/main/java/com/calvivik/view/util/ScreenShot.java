/*
 * Draws a view or WebView into a bitmap and writes it as a PNG to AnnotationWithZoneActivity.PATH.
 * The three public methods build the bitmap in different ways: a measured layout, a captured
 * Picture, or the drawing cache. Each hands the bitmap to savePic, which creates missing parent
 * folders, writes the file and recycles the bitmap. After drawing, the shared mFreeBitmap is
 * swapped into each Canvas, so the canvas no longer points at the bitmap being saved.
 */
package com.calvivik.view.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.view.View;
import android.webkit.WebView;

import com.calvivik.view.AnnotationWithZoneActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 用于截图屏幕，并保存为文件
 */
public class ScreenShot
{
    /**
     * A 1x1 target for Canvas.setBitmap once drawing is finished; it is created once and shared by
     * every capture.
     */
    private static Bitmap mFreeBitmap = Bitmap.createBitmap( 1, 1, Bitmap.Config.RGB_565 );
    
    /**
     * Returns true only when compress, flush and close finish without an IOException. The finally
     * block recycles pBmp on every path, so callers must not use the bitmap after this call.
     */
    private static boolean savePic( Bitmap pBmp, String pStrFileName )
    {
        FileOutputStream fos = null;
        try
        {
            File file = new File( pStrFileName );
            File parent = file.getParentFile();
            if ( parent != null && !parent.exists() )
            {
                parent.mkdirs();
            }
            fos = new FileOutputStream( pStrFileName );
            if ( fos == null )
            {
                return false;
            }
            pBmp.compress( Bitmap.CompressFormat.PNG, 100, fos );
            fos.flush();
            fos.close();
            
            return true;
        }
        catch ( FileNotFoundException e )
        {
            e.printStackTrace();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
        finally
        {
            if ( pBmp != null && !pBmp.isRecycled() )
            {
                pBmp.recycle();
                pBmp = null;
                System.gc();
            }
        }
        
        return false;
    }

    /**
     * 截取view的内容并保存为图片
     * 
     * @param pWebView 需要截屏的webview
     * @return saveResult 是否保存成功
     */
    public static boolean saveWebviewContent1( View pWebView )
    {
        // Measuring with UNSPECIFIED and size 0 lets the view report its full content height
        // rather than its visible height. The width still comes from the current layout.
        pWebView.measure( View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ),
                View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ) );
        int measuredHeight = pWebView.getMeasuredHeight();
        Bitmap bmp = Bitmap.createBitmap( pWebView.getWidth(), measuredHeight, Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( bmp );
        // Lays the view out at the measured height, so draw covers all of the content and not just
        // the visible part.
        pWebView.layout( 0, 0, pWebView.getWidth(), measuredHeight );
        pWebView.draw( canvas );
        canvas.setBitmap( mFreeBitmap );
        return savePic( bmp, AnnotationWithZoneActivity.PATH );
    }
    
    /**
     * 截取webview的全部内容并保存
     * @param pWebView
     */
    public static void saveWebviewContent( WebView pWebView )
    {
        // Any exception is swallowed silently. For example, a picture of zero width or height
        // makes createBitmap throw.
        try
        {
            Picture picture = pWebView.capturePicture();
            Bitmap bmp = Bitmap.createBitmap( picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888 );
            Canvas canvas = new Canvas( bmp );
            picture.draw( canvas );
            canvas.setBitmap( mFreeBitmap );
            savePic( bmp, AnnotationWithZoneActivity.PATH );
            return;
        }
        catch ( Exception e )
        {
            
        }
    }
    
    /**
     * 截取webview当前的绘制缓存并保存
     * @param pWebView
     */
    public static void saveWebCurrentContent( WebView pWebView )
    {
        Bitmap pBmp = null;

        // If the drawing cache is not enabled, getDrawingCache can return null. createBitmap then
        // throws, and the exception is only printed.
        try
        {
            // A copy of the drawing-cache bitmap goes to savePic, which recycles it after writing.
            pBmp = Bitmap.createBitmap( pWebView.getDrawingCache() );
            savePic( pBmp, AnnotationWithZoneActivity.PATH );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }
}
