/*
 * Offers two ways to recover a password: init binds one shared listener to the cancel, phone and
 * mail views, and the listener either closes the screen or opens the phone or mail recovery screen
 * according to the view id.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.xm.px.R;

//检索密码
public class RetrievePasswordActivity extends BaseActivity {
	RetrievePasswordActivity me = this;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.retrieve_password);
		init();
	}
	
	public static void showActivity(Activity context){
		Intent intent = new Intent();
		intent.setClass(context, RetrievePasswordActivity.class);
		context.startActivity(intent);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				me.finish();
				break;
			case R.id.phone:
				PhoneFindPassActivity.showActivity(me);
				break;
			// The mail case has no break and falls through to default, which only breaks, so
			// nothing further runs.
			case R.id.mail:
				MailFindPassActivity.showActivity(me);
			default:
				break;
			}
		}
	};
	
	public void init(){
		findViewById(R.id.cancel).setOnClickListener(clickListener);
		//手机找回密码
		findViewById(R.id.phone).setOnClickListener(clickListener);
		//电子邮件找回密码
		findViewById(R.id.mail).setOnClickListener(clickListener);
	}
}
