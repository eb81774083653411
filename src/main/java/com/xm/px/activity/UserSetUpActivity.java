/*
 * Lets a logged-in user change the login password. Submit checks the three fields in order: old
 * password present, new password length, then confirmation match. It then posts the old and new
 * password through AsyncFormAction. On a success reply it rewrites the saved user with the new
 * password and reloads it, so later automatic logins use the new one. Cancel only closes the
 * screen.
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
import com.xm.px.util.MessageBox;
import com.xm.px.util.PXUtils;
import com.xm.px.util.StringUtils;
import com.xm.px.util.UserDao;

import java.util.HashMap;

/**
 * 用户设置：修改登录密码（保存的密码一并更新，自动登录才能继续）
 */
public class UserSetUpActivity extends BaseActivity {
	/**
	 * Self-reference, so the anonymous listeners and the anonymous form action can name the
	 * activity without an outer-class qualifier.
	 */
	UserSetUpActivity me = this;

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, UserSetUpActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_setup);
		final EditText oldPsw = (EditText) findViewById(R.id.password);
		final EditText newPsw = (EditText) findViewById(R.id.password_label);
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
				// Read once and captured by the form action, so the value posted and the value
				// saved locally are always the same string.
				final String psw = StringUtils.chagneToString(newPsw.getText());
				if (StringUtils.isEmpty(oldPsw.getText())) {
					MessageBox.alert(me, "请输入旧密码");
				} else if (psw.length() < 6 || psw.length() > 16) {
					MessageBox.alert(me, "请输入6--16位的新密码");
				} else if (!psw.equals(StringUtils.chagneToString(confirm.getText()))) {
					MessageBox.alert(me, "两次输入的新密码不同");
				} else {
					new AsyncFormAction(me) {
						@Override
						public boolean start() {
							setUrl("http://203.0.113.10:8080/pxs/base/regiest/editPassword.htm");
							// The old password goes through the CharSequence overload, which sends
							// the field's text.
							addParam("oldPassword", oldPsw.getText());
							addParam("newPassword", psw);
							return super.start();
						}

						@Override
						public void handle(HashMap<String, Object> result) {
							// Anything but a Boolean TRUE, including a missing key, counts as
							// failure, and failure toasts the reply's info if it has any.
							if (!Boolean.TRUE.equals(result.get("success"))) {
								failure(result);
								return;
							}
							HashMap<String, String> user = PXUtils.getUserInfo(me);
							// The saved record keeps nickname, icon and id from the current user
							// info and changes only the password.
							UserDao.updateUser(me, new String[] { user.get("user_nickname"), psw, user.get("user_icon"),
									user.get("user_id") });
							PXUtils.reloadUser(me);
							MessageBox.toast(me, "密码修改成功");
							me.finish();
						}
					}.start();
				}
			}
		});
	}
}
