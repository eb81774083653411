/*
 * Sends a mail address to the server, without login, to have a new password sent to it. An empty
 * field shows an alert and sends nothing. RegiestActivity.parse decides the outcome: a null result
 * keeps the screen open, and anything else shows a toast and closes it.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.xm.px.R;
import com.xm.px.http.NoLoginFormAction;
import com.xm.px.util.MessageBox;
import com.xm.px.util.StringUtils;


/**
 * 通过邮箱找回密码
 */
public class MailFindPassActivity extends BaseActivity {
	MailFindPassActivity me = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mail_find_pass);
		init();
	}

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, MailFindPassActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		final EditText mail = (EditText) findViewById(R.id.mail);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check is made on the raw text, so whitespace alone passes.
				if (StringUtils.isEmpty(StringUtils.chagneToString(mail.getText()))) {
					MessageBox.alert(me, "请输入邮箱");
					return;
				}
				new NoLoginFormAction(me) {
					@Override
					public boolean start() {
						setUrl("http://203.0.113.10:8080/pxs/base/regiest/editPasswordByMail.htm");
						// The field is read again when the request starts, so the value sent is
						// the current text.
						addParam("mail", StringUtils.chagneToString(mail.getText()));
						return super.start();
					}

					@Override
					public void doUI(String body) {
						// A null parse result returns early, and the screen stays open for another
						// try.
						if (RegiestActivity.parse(me, body) == null)
							return;
						MessageBox.toast(me, "新密码已发送到您的邮箱");
						me.finish();
					}
				}.start();
			}
		});
	}
}
