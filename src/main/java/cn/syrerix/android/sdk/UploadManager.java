/*
 * Keeps a Context and a token. release drops only the Context reference, and the token stays set.
 */
package cn.syrerix.android.sdk;

import android.content.Context;

public class UploadManager {

    private Context mContext;
    private String mToken;

    public UploadManager(Context context, String token) {
        mContext = context;
        mToken = token;
    }

    public void release() {
        mContext = null;
    }
}
