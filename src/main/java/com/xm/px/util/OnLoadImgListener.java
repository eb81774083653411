/*
 * Callback receiving an ImageView, a file name, a type and extra arguments.
 */
package com.xm.px.util;

import android.widget.ImageView;

public interface OnLoadImgListener {
	
	void onLoadImg(ImageView iv, String fileName, int type, Object...args);
}
