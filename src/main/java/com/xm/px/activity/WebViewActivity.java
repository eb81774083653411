/*
 * Shows a web page in a WebView with a progress bar. The "url" extra is either an http(s) address,
 * which is first rewritten by PXUtils.getUrl, or a local asset page, which is loaded as given.
 * Back steps through the page history before it closes the screen.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.xm.px.R;
import com.xm.px.util.DefaultWebChromeClient;
import com.xm.px.util.DefaultWebViewClient;
import com.xm.px.util.PXUtils;

/**
 * 网页：http(s) 地址或应用自带的 file:///android_asset/ 页面
 */
public class WebViewActivity extends BaseActivity {
	WebViewActivity me = this;
	private WebView wv;

	public static void show(Activity context, String url) {
		Intent intent = new Intent();
		intent.setClass(context, WebViewActivity.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);
		String url = getIntent().getStringExtra("url");
		if (url.startsWith("http"))
			url = PXUtils.getUrl(url);
		ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
		// The max is 100, which is the range of WebView page progress.
		pb.setMax(100);
		wv = (WebView) findViewById(R.id.webView1);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new DefaultWebViewClient(me, pb));
		wv.setWebChromeClient(new DefaultWebChromeClient(me, pb));
		wv.loadUrl(url);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
	}

	/**
	 * While the WebView has history, back goes to the previous page; the activity closes only from
	 * the first page.
	 */
	@Override
	public void onBackPressed() {
		if (wv.canGoBack())
			wv.goBack();
		else
			super.onBackPressed();
	}
}
