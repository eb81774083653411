/*
 * Callback interface that receives a single url string for a map view.
 */
package com.xm.px.util;

public interface OnShowMapListener {
    public void onShowMap(String url);
}
