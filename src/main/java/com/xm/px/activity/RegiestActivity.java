/*
 * Registers an account by mail and password without a login, then on success logs straight in with
 * the same pair. Input is checked locally first. The reply goes through parse, which alerts on any
 * problem, and only a success starts LoginAction.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.xm.px.R;
import com.xm.px.http.JsonHelper;
import com.xm.px.http.NoLoginFormAction;
import com.xm.px.util.MessageBox;
import com.xm.px.util.StringUtils;
import com.xm.px.webservice.LoginAction;

import java.util.HashMap;

/**
 * 邮箱注册，注册成功后直接登录（LoginAction 再转到完善资料或主界面）
 */
public class RegiestActivity extends BaseActivity {
	RegiestActivity me = this;
	private EditText mail;
	private EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.regiest);
		init();
	}

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, RegiestActivity.class);
		context.startActivity(intent);
	}

	/**
	 * The envelope of a NoLoginFormAction answer when it says success; otherwise shows why and
	 * gives null. The other screens that send before a login (MailFindPass, CitySelect,
	 * CourseType) use it too.
	 */
	static HashMap<String, Object> parse(Activity me, String body) {
		// A body that is not JSON shows a network alert, and an answer whose success is not
		// exactly true shows its info text. Either way null is returned, and callers simply stop.
		HashMap<String, Object> result = null;
		try {
			result = JsonHelper.getObject(body, HashMap.class);
		} catch (Exception e) {
			MessageBox.alert(me, "网络连接异常");
			return null;
		}
		if (!Boolean.TRUE.equals(result.get("success"))) {
			MessageBox.alert(me, StringUtils.chagneToString(result.get("info")));
			return null;
		}
		return result;
	}

	public void init() {
		mail = (EditText) findViewById(R.id.mail);
		password = (EditText) findViewById(R.id.password);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mail is trimmed but the password is taken as typed, so spaces count toward
				// its length.
				final String m = StringUtils.chagneToString(mail.getText()).trim();
				final String p = StringUtils.chagneToString(password.getText());
				if (StringUtils.isEmpty(m)) {
					MessageBox.alert(me, "请输入邮箱");
				} else if (!m.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
					MessageBox.alert(me, "邮箱格式不正确");
				} else if (p.length() < 6 || p.length() > 16) {
					MessageBox.alert(me, "请输入6--16位的密码");
				} else {
					// 还没有登录，所以用 NoLoginFormAction
					new NoLoginFormAction(me) {
						@Override
						public boolean start() {
							setUrl("http://203.0.113.10:8080/pxs/base/regiest/registerByMail.htm");
							addParam("mail", m);
							addParam("password", p);
							return super.start();
						}

						@Override
						public void doUI(String body) {
							HashMap<String, Object> result = parse(me, body);
							if (result == null)
								return;
							new LoginAction(me) {
								@Override
								public void submit() {
									// name and psw are set before super.submit, so the login uses
									// exactly the mail and password just registered.
									name = m;
									psw = p;
									super.submit();
								}
							}.submit();
						}
					}.start();
				}
			}
		});
	}
}
