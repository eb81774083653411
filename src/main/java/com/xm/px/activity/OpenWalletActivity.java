/*
 * Opens the user's wallet by setting a payment password. The entry is checked locally for length
 * and for a matching confirmation, and then only its MD5 digest from MD5Util is sent. The server's
 * info text is always shown, and the screen closes only when success is true.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.util.MD5Util;
import com.xm.px.util.MessageBox;
import com.xm.px.util.StringUtils;

import java.util.HashMap;

/**
 * 开通微豆钱包：设置支付密码（同 EditWalletPasswordActivity，MD5 后发送）
 */
public class OpenWalletActivity extends BaseActivity {
	OpenWalletActivity me = this;

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, OpenWalletActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.open_wallet);
		final EditText password = (EditText) findViewById(R.id.password);
		final EditText confirm = (EditText) findViewById(R.id.textView);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String psw = StringUtils.chagneToString(password.getText());
				// The length bound is inclusive: 6 and 16 characters pass, while 5 or 17 are
				// refused before anything is sent.
				if (psw.length() < 6 || psw.length() > 16) {
					MessageBox.alert(me, "请输入6--16位数字或字母组成的密码");
				} else if (!psw.equals(StringUtils.chagneToString(confirm.getText()))) {
					MessageBox.alert(me, "两次输入的密码不同");
				} else {
					new AsyncFormAction(me) {
						@Override
						public boolean start() {
							setUrl("http://203.0.113.10:8080/pxs/microlecture/user/weidou.htm");
							// psw is final and captured by the action, so the digest is of the
							// text read at the moment of the tap.
							addParam("payPwd", MD5Util.encode(psw));
							return super.start();
						}

						@Override
						public void handle(HashMap<String, Object> result) {
							// The toast comes before the success check, so a refusal shows the
							// server's reason and leaves the screen open for another try.
							MessageBox.toast(me, StringUtils.chagneToString(result.get("info")));
							if (Boolean.TRUE.equals(result.get("success")))
								me.finish();
						}
					}.start();
				}
			}
		});
	}
}
