package com.xm.px.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 图片内存缓存，按文件路径（表情按资源 id）存放，内存紧张时可被回收
 */
public class BitmapCache {

    private static BitmapCache instance;

    private final HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    private synchronized Bitmap get(String key) {
        SoftReference<Bitmap> ref = cache.get(key);
        return ref == null ? null : ref.get();
    }

    private synchronized void put(String key, Bitmap bitmap) {
        if (bitmap != null) {
            cache.put(key, new SoftReference<Bitmap>(bitmap));
        }
    }

    /** @return 路径为空或文件无法解码时返回 null */
    public Bitmap getBitmap(String path) {
        if (path == null)
            return null;
        Bitmap bitmap = get(path);
        if (bitmap == null) {
            try {
                InputStream in = new FileInputStream(path);
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                return null;
            }
            put(path, bitmap);
        }
        return bitmap;
    }

    public Bitmap getFaceById(Context context, int drawableId) {
        String key = "face:" + drawableId;
        Bitmap bitmap = get(key);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
            put(key, bitmap);
        }
        return bitmap;
    }

    public synchronized void clearCache(String path) {
        cache.remove(path);
    }

    public synchronized void clearAllCache() {
        cache.clear();
    }
}
