/*
 * Every subclass inherits these lifecycle hooks. onResume and onPause hand the activity to
 * PXUtils, and onStop hands it to PhoneUtils, each after the framework's own call. Subclasses that
 * override them must call super to keep the hooks.
 */
package com.xm.px.activity;

import android.app.Activity;

import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneUtils;

/**
 * Superclass of the app's screens: the umeng and phone hooks that MainActivity and ShowMapActivity
 * call themselves. It sets no content, since subclasses request window features first.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		PXUtils.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PXUtils.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		PhoneUtils.onStop(this);
	}
}
