/*
 * Callback interface that receives an audio file path together with the views that show its
 * playback state.
 */
package com.xm.px.util;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public interface OnPlayerListener {
    void onPlayer(String file, TextView tvSecond, ImageView imageView, ImageView btnDelete, ProgressBar animation);
}
