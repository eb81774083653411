/*
 * Login screen that accepts a name and password or QQ authorization, with links to password
 * recovery and registration. All buttons share one listener that switches on the view id. Both
 * login paths go through LoginAction subclasses, which fill in their fields inside submit before
 * calling super. A checkbox switches the password field between hidden and visible.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.xm.px.R;
import com.xm.px.util.MessageBox;
import com.xm.px.util.QQLoginHelper;
import com.xm.px.util.StringUtils;
import com.xm.px.webservice.LoginAction;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	LoginActivity me = this;
	private EditText name;
	private EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		init();
	}

	public static void showActivity(Activity context) {
		// The cast selects the Context overload, so this does not call itself.
		showActivity((Context) context);
	}

	public static void showActivity(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, LoginActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		name = (EditText) findViewById(R.id.name);
		password = (EditText) findViewById(R.id.password);
		findViewById(R.id.login).setOnClickListener(clickListener);
		findViewById(R.id.forgot_password).setOnClickListener(clickListener);
		findViewById(R.id.regiest).setOnClickListener(clickListener);
		findViewById(R.id.qq_login).setOnClickListener(clickListener);
		((CheckBox) findViewById(R.id.show_password)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// TYPE_CLASS_TEXT is kept in both cases, and only the password variation switches
				// between visible and hidden.
				password.setInputType(InputType.TYPE_CLASS_TEXT | (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
						: InputType.TYPE_TEXT_VARIATION_PASSWORD));
			}
		});
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.login:
				// The name is trimmed, but the password is taken as typed, so its spaces stay in
				// it.
				final String loginName = StringUtils.chagneToString(name.getText()).trim();
				final String loginPsw = StringUtils.chagneToString(password.getText());
				// The name is checked first, so at most one alert appears per click.
				if (StringUtils.isEmpty(loginName)) {
					MessageBox.alert(me, "请输入用户名");
				} else if (StringUtils.isEmpty(loginPsw)) {
					MessageBox.alert(me, "请输入密码");
				} else {
					new LoginAction(me) {
						@Override
						public void submit() {
							// Inside this subclass, name and psw are LoginAction fields that hide
							// the activity's EditText fields. That is why the values are copied
							// into final locals beforehand.
							name = loginName;
							psw = loginPsw;
							super.submit();
						}
					}.submit();
				}
				break;
			case R.id.forgot_password:
				RetrievePasswordActivity.showActivity(me);
				break;
			case R.id.regiest:
				RegiestActivity.showActivity(me);
				break;
			case R.id.qq_login:
				QQLoginHelper.RegQQ(me, new IUiListener() {
					@Override
					public void onComplete(Object obj) {
						// QQ 授权后用 openid 做授权登录（绑定类型 1 = QQ）
						final String openId = ((JSONObject) obj).optString("openid");
						new LoginAction(me, true) {
							@Override
							public void submit() {
								code = openId;
								// Bind type "1" marks the login as a QQ login.
								bindType = "1";
								super.submit();
							}
						}.submit();
					}

					@Override
					public void onError(UiError error) {
						MessageBox.alert(me, error.errorMessage);
					}

					@Override
					public void onCancel() {
					}
				});
				break;
			}
		}
	};
}
