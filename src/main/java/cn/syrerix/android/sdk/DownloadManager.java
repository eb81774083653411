/*
 * Keeps a Context, a token and a storage directory for downloads. release drops only the Context
 * reference and keeps the token and directory.
 */
package cn.syrerix.android.sdk;

import android.content.Context;

import java.io.File;

public class DownloadManager {

    private Context mContext;
    private String mToken;
    private File mStorageDirectory;

    public DownloadManager(Context context, String token, File storageDirectory) {
        mContext = context;
        mToken = token;
        mStorageDirectory = storageDirectory;
    }

    public void release() {
        mContext = null;
    }
}
