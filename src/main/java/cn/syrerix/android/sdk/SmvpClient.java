/*
 * Lazily builds one process-wide client holding a token and an Application, and hands out video,
 * upload and download managers created on first request. Building the client also starts a
 * loopback HTTP server, kept in a static field so it can be fetched without a client. Everything
 * lives until release, which tears it all down and clears the singleton so the next getInstance
 * builds a fresh client.
 */
package cn.syrerix.android.sdk;

import android.app.Application;
import android.content.Context;

import cn.syrerix.android.sdk.httpserver.LocalHttpServer;
import cn.syrerix.android.sdk.impl.ImageManager;
import cn.syrerix.android.sdk.util.Logger;

import java.io.File;
import java.io.IOException;

public class SmvpClient {

    /**
     * Volatile so the unlocked null check in getInstance sees a client fully built under init's
     * lock.
     */
    private static volatile SmvpClient mClient = null;

    private final static String LOG_TAG = SmvpClient.class.getSimpleName();
    private UploadManager mUploadManager = null;
    private DownloadManager mDownloadManager = null;
    private VideoManager mVideoManager = null;
    private static LocalHttpServer mLocalHttpServer;
    private String mToken;
    private Application mApplication;

    private SmvpClient(Application application, String token) {
        Logger.i(LOG_TAG, "init SmvpClient++++++++++++++++");
        mToken = token;
        mApplication = application;
        startLocalHttpServer();
    }

    /**
     * Only the first call's application and token are used; later calls return the existing client
     * and ignore both arguments until release clears it.
     */
    public static SmvpClient getInstance(Application application, String token) {
        if (mClient == null) {
            init(application, token);
        }
        return mClient;
    }

    private static synchronized void init(Application application, String token) {
        if (mClient == null) {
            mClient = new SmvpClient(application, token);
        }
    }

    public String getToken() {
        return mToken;
    }

    /**
     * Checked outside the lock and again inside initVideoManager, so concurrent first calls create
     * a single VideoManager.
     */
    public VideoManager getVideoManager() {
        if (mVideoManager == null) {
            initVideoManager(this, mApplication.getApplicationContext());
        }
        return mVideoManager;
    }

    private synchronized void initVideoManager(SmvpClient client, Context context) {
        if (mVideoManager == null) {
            mVideoManager = new VideoManager(client, context);
        }
    }

    public UploadManager getUploadManager() {
        if (mUploadManager == null) {
            initUploadManager(mApplication.getApplicationContext());
        }
        return mUploadManager;
    }

    private synchronized void initUploadManager(final Context context) {
        if (mUploadManager == null) {
            mUploadManager = new UploadManager(context, getToken());
        }
    }

    /**
     * The directory matters only on the call that creates the manager; later calls return the
     * existing one whatever they pass.
     */
    public DownloadManager getDownloaderManager(File storageDirectoryFile) {
        if (mDownloadManager == null) {
            initDownloadManager(mApplication.getApplicationContext(), storageDirectoryFile);
        }
        return mDownloadManager;
    }

    private synchronized void initDownloadManager(final Context context, File storageDirectoryFile) {
        if (mDownloadManager == null) {
            mDownloadManager = new DownloadManager(context, getToken(), storageDirectoryFile);
        }
    }

    /**
     * mApplication is cleared last because the image manager lookup below still needs it; clearing
     * mClient makes the next getInstance construct a new client and start a new server.
     */
    public void release() {
        Logger.i(LOG_TAG, "Client release");

        if (mVideoManager != null) {
            mVideoManager.release();
            mVideoManager = null;
        }

        if (mUploadManager != null) {
            mUploadManager.release();
            mUploadManager = null;
        }

        if (mDownloadManager != null) {
            mDownloadManager.release();
            mDownloadManager = null;
        }

        ImageManager imageLoader = ImageManager.getInstance(mApplication.getApplicationContext());
        if (imageLoader != null) {
            imageLoader.release();
        }

        if (mLocalHttpServer != null) {
            mLocalHttpServer.stop();
            mLocalHttpServer = null;
            Logger.i(LOG_TAG, "release mLocalHttpServer");
        }

        mClient = null;
        mApplication = null;
    }

    public static LocalHttpServer getLocalHttpServer() {
        if (mLocalHttpServer == null) {
            startLocalHttpServer();
        }

        return mLocalHttpServer;
    }

    /**
     * Class-level lock so concurrent callers neither build two servers nor start one twice; a
     * running server is left alone, and an IOException from start stops it and is logged.
     */
    private static synchronized void startLocalHttpServer() {
        try {
            if (mLocalHttpServer == null) {
                mLocalHttpServer = new LocalHttpServer(LocalHttpServer.LOCAL_IP_ADDRESS, LocalHttpServer.LOCAL_PORT);
            }
            if (!mLocalHttpServer.wasStarted())
                mLocalHttpServer.start();
        } catch (IOException e) {
            Logger.e(LOG_TAG, "NanoWebSocketServer exception:", e);
            mLocalHttpServer.stop();
        }
    }
}
