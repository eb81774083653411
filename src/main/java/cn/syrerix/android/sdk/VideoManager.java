/*
 * Keeps an SmvpClient and a Context. release nulls both, so the manager holds no references
 * afterward.
 */
package cn.syrerix.android.sdk;

import android.content.Context;

public class VideoManager {

    private SmvpClient mClient;
    private Context mContext;

    public VideoManager(SmvpClient client, Context context) {
        mClient = client;
        mContext = context;
    }

    public void release() {
        mClient = null;
        mContext = null;
    }
}
