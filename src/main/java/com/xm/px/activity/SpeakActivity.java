/*
 * Opens a title-less screen with the bookmark layout; showActivity launches it from any activity,
 * and init is an empty hook called after setContentView.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.xm.px.R;

public class SpeakActivity extends BaseActivity {
	SpeakActivity me = this;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bookmark);
		init();

	}
	
	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, SpeakActivity.class);
		context.startActivity(intent);
	}
	
	public void init() {		
	}
}
