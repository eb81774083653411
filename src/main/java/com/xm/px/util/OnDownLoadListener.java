/*
 * Callback receiving a parent view, a target directory and a file name.
 */
package com.xm.px.util;

import android.view.View;

import java.io.File;

public interface OnDownLoadListener {
	
	void onDownload(View parent, File parentDir, String fileName);
}
