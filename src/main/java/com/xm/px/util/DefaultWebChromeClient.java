/*
 * Mirrors the WebView's loading progress into a ProgressBar given by the host, with no other state
 * than that bar.
 */
package com.xm.px.util;

import android.app.Activity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/** Shows the page's load progress (0 to 100) in the progress bar and hides it when done. */
public class DefaultWebChromeClient extends WebChromeClient {
    private ProgressBar progressBar;

    public DefaultWebChromeClient(Activity activity, ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        progressBar.setProgress(newProgress);
        // The bar is hidden only at exactly 100, and any later value below 100, as on the next
        // page load, shows it again.
        progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }
}
