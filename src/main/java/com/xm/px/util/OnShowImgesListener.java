/*
 * Callback interface that receives an array of image strings to show.
 */
package com.xm.px.util;

public interface OnShowImgesListener {
    public void onShowImges(String[] imges);
}
