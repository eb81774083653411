/*
 * Loads one image for a ListView row off the UI thread. doInBackground takes the first TaskParam,
 * and getImage maps its file name to a file in the image cache directory, downloading it first
 * when that file is absent. loadImageFile then turns the path into a Bitmap through BitmapCache.
 * onPostExecute finds the row's ImageView by the tag point + file name, applies optional layout
 * params, and shows either the bitmap or the fallback resource. The param field is written on the
 * background thread and read again on the UI thread, so doInBackground must have run before
 * onPostExecute.
 */
package com.xm.px.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * ListView中的异步加载图片类
 */

public class ListImageLoaderTask extends AsyncTask<TaskParam, Void, Bitmap> {

    /**
     * The list whose children are searched by tag once loading finishes; it is held for the task's
     * whole life.
     */
    protected ListView listView;

    /**
     * Row position that, with the file name, forms the lookup tag: point 3 and file a.jpg give the
     * tag "3a.jpg".
     */
    protected int point;

    /**
     * Fallback drawable resource. Only values above 0 are applied, so the default of 0 leaves the
     * ImageView unchanged when loading fails.
     */
    private int defaultImg = 0;

    public interface OnComplateImgLoad {
        void onComplateLoad(Bitmap bp);
    }
    
    /**
     * Set from the first execute argument; extra arguments are ignored.
     */
    private TaskParam param;
    
    /**
     * Optional callback, run after the view update with the bitmap, which is null on failure or
     * cancellation.
     */
    private OnComplateImgLoad onComplateImgLoad;
    
    public void setOnComplateImgLoad(OnComplateImgLoad onComplateImgLoad){
        this.onComplateImgLoad = onComplateImgLoad;
    }

    public ListImageLoaderTask(ListView listView, int point) {
        this.listView = listView;
        this.point = point;

    }

    public ListImageLoaderTask(ListView listView, int point, int defaultImg) {
        this(listView, point);
        this.defaultImg = defaultImg;
    }

    @Override
    protected Bitmap doInBackground(TaskParam... params) {
        // Calling execute with no arguments throws here, because params[0] is read unchecked.
        param = params[0];
        return loadImageFile(param.getFilename());
    }

    /**
     * 根据图片名称获取手机上的图片路径，如果不存在则从网络加载
     * 
     * @param fileName 图片名称
     * @return 本地图片路径，名称为空时返回 null
     * @throws IOException
     */
    protected String getImage(String fileName) throws IOException {
        if (StringUtils.isBlank(fileName))
            return null;

        String localFileName = PXUtils.getLocalFileName(fileName);
        File imgFile = new File(BaipeiContext.getImgCacheDir(), localFileName);
        // Any file already present in the cache directory counts as a hit, and then no network
        // access happens.
        if (!imgFile.exists()) {
            URL picUrl = new URL(PXUtils.getUrl(fileName));
            // 获得连接
            URLConnection conn = picUrl.openConnection();
            // Connection and read errors propagate as IOException to loadImageFile, which logs
            // them and returns null.
            conn.connect();
            InputStream is = conn.getInputStream();
            BaipeiContext.saveFileTo(is, imgFile);
        }
        return imgFile.getAbsolutePath();
    }

    /**
     * 加载图片
     * 
     * @param url 图片名称
     * @return 加载失败时返回 null
     */
    protected Bitmap loadImageFile(String url) {
        Bitmap bmp = null;
        try {
            String filePath = getImage(url);
            // A blank name makes getImage return null, and that null path is passed to BitmapCache
            // as is.
            bmp = BitmapCache.getInstance().getBitmap(filePath);
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "fetchDrawable failed", e);
        }
        return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
        // A cancelled result is treated like a failed load, so only the default image and the
        // callback with null follow.
        if (isCancelled()) {
            bmp = null;
        }
        // The view is looked up by tag instead of being kept as a reference. A recycled row whose
        // tag now names another position or file is not found, so the image is dropped rather than
        // shown in the wrong row.
        ImageView imageView = (ImageView) listView.findViewWithTag(point + param.getFilename());
        if (imageView != null) {
            if(param.getParams() != null)
                imageView.setLayoutParams(param.getParams());
            if (bmp != null) {
                imageView.setImageBitmap(bmp);
            } else if (defaultImg > 0) {
                imageView.setImageResource(defaultImg);
            }
        }
        if(onComplateImgLoad != null){
            onComplateImgLoad.onComplateLoad(bmp);
        }
    }

}
