/*
 * Scales a bitmap to an exact width and height with filtering, ignoring its aspect ratio.
 */
package com.xm.px.util;

import android.graphics.Bitmap;

public class ImageUtil {

    /** 缩放到指定大小，bitmap 为 null 时返回 null */
    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null)
            return null;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
