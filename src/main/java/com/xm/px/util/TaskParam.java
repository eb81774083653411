/*
 * Immutable pair of an image url and optional layout params, handed to ListImageLoaderTask.
 */
package com.xm.px.util;

import android.view.ViewGroup;

/**
 * What ListImageLoaderTask loads: the image url, and layout params for the image view (or null
 * to leave them).
 */
public class TaskParam {
    private final String filename;
    private final ViewGroup.LayoutParams params;

    public TaskParam(String filename, ViewGroup.LayoutParams params) {
        this.filename = filename;
        this.params = params;
    }

    public String getFilename() {
        return filename;
    }

    public ViewGroup.LayoutParams getParams() {
        return params;
    }
}
