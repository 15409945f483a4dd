/*
 * Static helpers that turn dp values into pixels, bitmaps into in-memory PNG streams, bitmaps into
 * rotated copies and drawables into bitmaps. The methods share no state, and each result is built
 * fresh from its arguments.
 */
package com.garsarel.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ConvertUtils
{
    /**
     * Density-independent pixels to pixels on this device's display.
     */
    public static int dip(int dp)
    {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static InputStream bitmapToInputStream(Bitmap bitmap)
    {
        // PNG is lossless, so Bitmap.compress ignores the quality value here, and 100 only fills
        // the argument.
        return bitmapToInputStream(bitmap, 100);
    }

    /**
     * The bitmap as a PNG stream, which keeps transparency.
     */
    public static InputStream bitmapToInputStream(Bitmap bitmap, int quality)
    {
        // The whole encoded image is held in memory, and toByteArray makes a second copy, so the
        // returned stream needs no file or other outside resource.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * A new bitmap of the same size, its content turned by degrees about the centre.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees)
    {
        // The copy keeps the source's width and height, so content turned past the edges is cut
        // off and uncovered corners stay transparent. A 100x50 bitmap turned 90 degrees keeps only
        // its middle 50 columns, with empty strips 25 px wide on each side.
        Bitmap rotated = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rotated);
        // The rotation must be set before drawBitmap, because a canvas transform applies only to
        // draws made after it.
        canvas.rotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return rotated;
    }

    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        // Drawables with no intrinsic size report -1, and createBitmap rejects sizes below 1, so
        // such drawables are drawn into a 1x1 bitmap.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A drawable paints into its bounds, which start empty, so without this call nothing would
        // be drawn.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
