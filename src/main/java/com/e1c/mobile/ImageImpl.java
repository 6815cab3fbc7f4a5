/*
 * Converts between encoded bytes, raw pixels and Android bitmaps. read decodes and optionally
 * rescales, the create methods build blank or pixel-filled bitmaps, write encodes to JPEG or PNG,
 * and two helpers derive bit depth and pixel count from the row size. Scaling draws through one
 * Paint and one Canvas, kept in static fields, created on first use and reused by every later
 * call.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

public class ImageImpl {
    static Paint sPaint;
    static Canvas sCanvas;

    // Decodes the image and scales it unless the scale is 1 or the
    // image is not smaller than the screen.
    public static Bitmap read(byte[] aData, float scale) {
        // Data that cannot be decoded gives null.
        Bitmap source = BitmapFactory.decodeByteArray(aData, 0, aData.length);
        if (source == null)
            return null;

        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();

        Bitmap bmp;
        int maxDim = Utils.maxScreenDimention();
        if (scale == 1 || srcWidth >= maxDim || srcHeight >= maxDim) {
            return source;
        }

        if (sPaint == null) {
            sPaint = new Paint();
            // Bitmap filtering smooths the image when it is resized.
            sPaint.setFilterBitmap(true);
            sCanvas = new Canvas();
        }

        int dstWidth, dstHeight;

        // When one side is an exact whole multiple of the other, only the shorter side is rounded
        // and the longer one is derived, so the ratio stays exact: 100x300 at scale 1.5 gives
        // 150x450. Otherwise both sides are rounded separately: 100x150 at 1.5 gives 150x225, and
        // square images always take this branch.
        if (srcWidth < srcHeight && srcHeight/srcWidth * srcWidth == srcHeight) {
          dstWidth = Math.round(srcWidth * scale);
          dstHeight = (dstWidth * srcHeight / srcWidth);
        } else if (srcWidth > srcHeight && srcWidth/srcHeight * srcHeight == srcWidth) {
          dstHeight = Math.round(srcHeight * scale);
          dstWidth = (dstHeight * srcWidth / srcHeight);
        } else {
          dstWidth = Math.round(srcWidth * scale);
          dstHeight = Math.round(srcHeight * scale);
        }

        bmp = Bitmap.createBitmap(dstWidth, dstHeight, source.getConfig());
        bmp.setDensity(source.getDensity());

        // Alpha is copied through reflection from API 12 and premultiplied state from API 19;
        // failures are ignored and leave the defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            try {
                Method method;
                method = Bitmap.class.getMethod("setHasAlpha", boolean.class);
                method.invoke(bmp, source.hasAlpha());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    method = Bitmap.class.getMethod("isPremultiplied");
                    Boolean premultiplied = (Boolean)method.invoke(source);
                    method = Bitmap.class.getMethod("setPremultiplied", boolean.class);
                    method.invoke(bmp, premultiplied);
                }
            } catch (Throwable tr) {
            }
        }

        sCanvas.setBitmap(bmp);
        sCanvas.drawBitmap(source,
                new Rect(0, 0, srcWidth, srcHeight),
                new RectF(0, 0, dstWidth, dstHeight),
                sPaint);
        // Detaches the shared canvas from the result so that it keeps no reference to the returned
        // bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            sCanvas.setBitmap(null);
        }

        return bmp;
    }

    // ALPHA_8 holds only the alpha channel; color components are missing.
    public static Bitmap create(
            int aW, int aH, int aBitsPerPixel, boolean aHasAlpha) {
        // Any depth other than 16 gives ARGB_8888, and so does 8 without alpha.
        Bitmap.Config config =
                aHasAlpha && aBitsPerPixel == 8
                ? Bitmap.Config.ALPHA_8
                : aBitsPerPixel == 16
                    ? Bitmap.Config.RGB_565
                    : Bitmap.Config.ARGB_8888;
        return Bitmap.createBitmap(aW, aH, config);
    }

    public static Bitmap create(int[] pixels, int aW, int aH) {
        return Bitmap.createBitmap(pixels, aW, aH, Bitmap.Config.ARGB_8888);
    }

    public static byte[] write(Bitmap aBmp, boolean aIsJPG) {
        byte[] res = null;
        Bitmap.CompressFormat format =
                aIsJPG
                ? Bitmap.CompressFormat.JPEG
                : Bitmap.CompressFormat.PNG;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality is 100, which PNG ignores; a failed compression returns null.
        if (aBmp.compress(format, 100, stream)) {
            res = stream.toByteArray();
        }
        return res;
    }

    public static int getBitsPerPixel(Bitmap aBmp) {
        // Integer division of row bytes by width: a 100-pixel ARGB_8888 row of 400 bytes gives 4 *
        // 8 = 32.
        return aBmp.getRowBytes() / aBmp.getWidth() * 8;
    }

    public static int getPixelCount(Bitmap aBmp) {
        // Counts four-byte units per row times the rows, so 400 row bytes and 50 rows give 5000.
        return aBmp.getRowBytes() / 4 * aBmp.getHeight();
    }
}
