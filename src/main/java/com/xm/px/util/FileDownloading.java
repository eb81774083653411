/*
 * Fetches a url into a local directory once, keeping the name after the last "/", and reports to
 * one OnComplationLoading listener. start() runs on the caller's thread and either answers at once
 * from an existing file or starts a worker thread that streams into a ".part" file and renames it
 * on success. Every listener call from the worker goes through runOnUiThread, so the listener and
 * the ProgressBar are touched only on the UI thread. The listener must be set before start,
 * because both the early answer and the worker call it without a null check.
 */
package com.xm.px.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a url (through PXUtils.getUrl) into a directory on a worker thread; the callbacks run on the
 * UI thread. A file that is already there is handed back at once with isNotDown = true.
 */
public class FileDownloading {
    private Activity activity;
    private View view;
    private File dir;
    private boolean showProgress;
    private OnComplationLoading listener;

    public FileDownloading(Activity activity, View view, File dir) {
        this(activity, view, dir, true);
    }

    /** showProgress: show the progress in the view if it is, or directly holds, a ProgressBar. */
    public FileDownloading(Activity activity, View view, File dir, boolean showProgress) {
        this.activity = activity;
        this.view = view;
        this.dir = dir;
        this.showProgress = showProgress;
    }

    public void setOnComplationLoading(OnComplationLoading listener) {
        this.listener = listener;
    }

    public void start(final String url) {
        // Everything after the last "/" becomes the local name, so two urls ending in the same
        // segment share one file.
        final File file = new File(dir, url.substring(url.lastIndexOf("/") + 1));
        // An existing file is trusted as complete because only a finished download is ever renamed
        // to this name.
        if (file.exists()) {
            listener.onDownloaded(file.getAbsolutePath(), true);
            return;
        }
        // The bar is found once here on the UI thread and handed to the worker, which only uses it
        // through runOnUiThread.
        final ProgressBar pb = showProgress ? findProgressBar(view) : null;
        if (pb != null) {
            pb.setMax(100);
            pb.setProgress(0);
            pb.setVisibility(View.VISIBLE);
        }
        new Thread() {
            @Override
            public void run() {
                // Writing to a side file keeps a half-finished download from ever appearing under
                // the final name that start() checks.
                File part = new File(dir, file.getName() + ".part");
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(PXUtils.getUrl(url)).openConnection();
                    // getContentLength gives -1 when the server sends no length, and the size > 0
                    // test below then skips progress reports entirely.
                    final long size = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(part);
                    try {
                        byte[] buf = new byte[8192];
                        long done = 0;
                        int n;
                        // read returns -1 at end of stream, and with a non-empty buffer it never
                        // returns 0, so the loop ends only at end of data.
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            done += n;
                            if (size > 0) {
                                progress(pb, done, size);
                            }
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                    // Only a successful rename makes the file visible under its final name; a
                    // failed rename is treated like any I/O error below.
                    if (!part.renameTo(file)) {
                        throw new IOException("rename failed: " + file);
                    }
                    finish(pb, file.getAbsolutePath());
                } catch (IOException e) {
                    // The partial file is removed on any IOException so the next attempt starts
                    // fresh.
                    part.delete();
                    finish(pb, null);
                }
            }
        }.start();
    }

    /** progress(done bytes, size in KB): the callers' percentage is done / 1024 * 100 / size. */
    private void progress(final ProgressBar pb, final long done, final long size) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (pb != null) {
                    pb.setProgress((int) (done * 100 / size));
                }
                // Bytes are turned into KB, rounded up: a 2,000,000-byte file gives 1954, and at
                // 500,000 bytes done the bar reads 25.
                listener.progress(done, (size + 1023) / 1024);
            }
        });
    }

    /** path null: the download failed, reported as onCancel. */
    private void finish(final ProgressBar pb, final String path) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (pb != null) {
                    pb.setVisibility(View.GONE);
                }
                if (path != null) {
                    listener.onDownloaded(path, false);
                } else {
                    listener.onCancel();
                }
            }
        });
    }

    /**
     * Only the view itself or its direct children are searched, not deeper descendants; with no
     * match there is no bar and only the listener is told.
     */
    private static ProgressBar findProgressBar(View v) {
        if (v instanceof ProgressBar) {
            return (ProgressBar) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (g.getChildAt(i) instanceof ProgressBar) {
                    return (ProgressBar) g.getChildAt(i);
                }
            }
        }
        return null;
    }

    public interface OnComplationLoading {
        void onDownloaded(String localPath, boolean isNotDown);

        void progress(long progress, long size);

        void onCancel();
    }
}
