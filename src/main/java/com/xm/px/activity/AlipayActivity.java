/*
 * Shows a web page, typically a payment page, inside a WebView with a progress bar, and lets that
 * page run under the app's logged-in session. show() passes the target in the "url" extra.
 * onCreate copies the session cookie held in PhoneUtils.cookie into the WebView cookie store,
 * resolves the url, inflates the layout and hands the WebView to initWebView, which loads the page
 * and exposes a "phoneTool" object to its scripts. The back key and the cancel button both lead to
 * the same confirmation dialog, and the refresh button reloads the page.
 */
package com.xm.px.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.xm.px.R;
import com.xm.px.util.DefaultWebChromeClient;
import com.xm.px.util.DefaultWebViewClient;
import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneUtils;
import com.xm.px.util.StringUtils;

import org.apache.http.cookie.Cookie;

public class AlipayActivity extends BaseActivity implements View.OnClickListener {
	private WebView wv = null;
	private ProgressBar pb = null;
	/**
	 * Lets the nested WebViewTool and other inner code reach the activity directly.
	 */
	private AlipayActivity me = this;
	String url;

	/**
	 * Opens the page in url, which may be an absolute http URL or a path (onCreate resolves both
	 * through PXUtils.getUrl), or an android_asset file.
	 */
	static public void show(Activity context, String url) {
		Intent intent = new Intent();
		intent.setClass(context, AlipayActivity.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so these calls stay ahead of
		// the layout being set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		url = getIntent().getStringExtra("url");
		//同步cookie
		CookieSyncManager.createInstance(AlipayActivity.this);
		Cookie sessionCookie = PhoneUtils.cookie;
		CookieManager cookieManager = CookieManager.getInstance();
		// Without a stored session cookie the page loads with no cookie copied in.
		if (sessionCookie != null) {

			String cookieName = sessionCookie.getName();

			String valName = sessionCookie.getValue();

			String domain = sessionCookie.getDomain();

			// For example, name "JSESSIONID", value "abc" and domain "example.com" give
			// "JSESSIONID=abc;domain=example.com".
			String web_cookie = cookieName + "=" + valName + ";domain="

			+ domain;

			cookieManager.setCookie(PXUtils.getUrl(url), web_cookie);

			CookieSyncManager.getInstance().sync();

			Log.i("web_jsessionid", cookieName + ";domain=" + domain);
		}

		setProgressBarVisibility(true);
		// Bundled asset URLs are loaded as given; the rest goes through PXUtils.getUrl.
		if (StringUtils.isNotBlank(url) && !url.startsWith("file:///android_asset/")) {
			url = PXUtils.getUrl(url);
		}

		setContentView(R.layout.alipay);

		wv = (WebView) findViewById(R.id.webView1);
		pb = (ProgressBar) findViewById(R.id.progressBar1);
		pb.setMax(100);
		initWebView(wv);
		this.findViewById(R.id.common_canel).setOnClickListener(this);
		this.findViewById(R.id.common_reflash).setOnClickListener(this);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(WebView mWebView) {
		// Clearing the cache and history means each opening starts without cached content or back
		// history from an earlier page.
		wv.clearCache(true);
		wv.clearHistory();
		wv.getSettings().setBuiltInZoomControls(true);
		// 启用js脚本
		wv.getSettings().setJavaScriptEnabled(true);
		wv.requestFocus();
		mWebView.setWebViewClient(new DefaultWebViewClient(this, pb));
		mWebView.setWebChromeClient(new DefaultWebChromeClient(this, pb));
		mWebView.loadUrl(url);

		// 本地js交互
		mWebView.addJavascriptInterface(new WebViewTool(), "phoneTool");
	}

	/**
	 * Exposed to page scripts as "phoneTool", so a page can call phoneTool.close() to end this
	 * activity.
	 */
	class WebViewTool {
		public void close() {
			me.finish();
		}
	}

	private void initExit() {
		AlertDialog.Builder exitDialog = new AlertDialog.Builder(this);
		exitDialog.setMessage("是否确定退出支付程序？");
		exitDialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		exitDialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		// The dialog can only be left through its buttons; the negative button does nothing, so
		// choosing it just dismisses the dialog.
		exitDialog.setCancelable(false);
		exitDialog.create();
		exitDialog.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().sync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_canel:
			initExit();
			break;
		case R.id.common_reflash:
			wv.reload();
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first key-down of a back press opens the dialog, so a held key does not stack
		// dialogs. Returning true consumes the event, so the default back handling does not close
		// the activity without confirmation.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			// Do end process
			initExit();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
