/*
 * One shared instance holding a Context. getInstance is synchronized and keeps the context of the
 * first call. release clears both, so the next getInstance builds a fresh instance.
 */
package cn.syrerix.android.sdk.impl;

import android.content.Context;

public class ImageManager {

    private static ImageManager mInstance;
    private Context mContext;

    private ImageManager(Context context) {
        mContext = context;
    }

    public static synchronized ImageManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ImageManager(context);
        }
        return mInstance;
    }

    public void release() {
        mContext = null;
        mInstance = null;
    }
}
