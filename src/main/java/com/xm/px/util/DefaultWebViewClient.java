/*
 * Routes a WebView's link clicks and drives a ProgressBar from page start and finish events. Web
 * links are reloaded in the same WebView after PXUtils.getUrl rewrites them, and the bar is shown
 * on start and hidden on finish, so it reflects only whether a page is loading, not how far.
 */
package com.xm.px.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/** Keeps links inside the WebView (through PXUtils.getUrl) and shows the progress bar while a page loads. */
public class DefaultWebViewClient extends WebViewClient {
    private ProgressBar progressBar;

    public DefaultWebViewClient(Activity activity, ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The "http" prefix covers both http and https; other schemes return false and are left to
        // the WebView's default handling.
        if (!url.startsWith("http")) {
            return false;
        }
        view.loadUrl(PXUtils.getUrl(url));
        // Returning true tells the WebView the click was handled, since the rewritten url was
        // already loaded just above.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);
    }
}
