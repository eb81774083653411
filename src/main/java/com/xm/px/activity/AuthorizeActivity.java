/*
 * Shows whether a QQ account is bound to the current user and lets the user bind one. showState
 * fetches the binding rows on create and again after each successful bind. The QQ button runs
 * QQLoginHelper.RegQQ, and its completion passes the openid to bind. bind posts it, writes the
 * openid into the local user record, reloads the user and refreshes the state. QQ errors appear in
 * an alert; cancelling does nothing.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.util.MessageBox;
import com.xm.px.util.PXUtils;
import com.xm.px.util.QQLoginHelper;
import com.xm.px.util.StringUtils;
import com.xm.px.util.UserDao;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 授权管理：显示已绑定的第三方帐号，把 QQ 帐号绑定到当前用户，之后可以用 QQ 登录
 */
public class AuthorizeActivity extends BaseActivity {
	AuthorizeActivity me = this;

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, AuthorizeActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.authoritze);
		showState();
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		findViewById(R.id.qq_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QQLoginHelper.RegQQ(me, new IUiListener() {
					@Override
					public void onComplete(Object obj) {
						// The completion object is cast to JSONObject. optString returns a default
						// instead of throwing when openid is missing.
						bind(((JSONObject) obj).optString("openid"));
					}

					@Override
					public void onError(UiError error) {
						// Only the error message text is shown. No retry is started.
						MessageBox.alert(me, error.errorMessage);
					}

					@Override
					public void onCancel() {
					}
				});
			}
		});
	}

	/** 各平台的绑定状态（type 1 = QQ） */
	private void showState() {
		// Runs both on create and after bind, so the label always reflects the latest server
		// reply.
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/sys/SysBsOpenController/getAppkey.htm");
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				if (!(result.get("data") instanceof ArrayList)) {
					failure(result);
					return;
				}
				// type and isBind are compared as strings after chagneToString. Only rows of type
				// "1" touch the qq label, and if several match, the last one wins. If none
				// matches, the label keeps its layout text.
				for (HashMap<String, Object> row : (ArrayList<HashMap<String, Object>>) result.get("data"))
					if ("1".equals(StringUtils.chagneToString(row.get("type"))))
						((TextView) findViewById(R.id.qq)).setText("1".equals(StringUtils.chagneToString(row.get("isBind"))) ? "已绑定" : "未绑定");
			}
		}.start();
	}

	private void bind(final String openId) {
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/base/regiest/bindAuthorize.htm");
				addParam("warrCode", openId);
				addParam("type", "1");
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				// Only a real Boolean TRUE counts as success. A missing flag or any other value
				// goes to failure, and the local record is left untouched.
				if (!Boolean.TRUE.equals(result.get("success"))) {
					failure(result);
					return;
				}
				HashMap<String, String> user = PXUtils.getUserInfo(me);
				// The array follows the field order UserDao.updateUsers takes: phone, mail, QQ id,
				// sina, user id. The new openId replaces the third value, and the rest are copied
				// from the current user info.
				UserDao.updateUsers(me, new String[] { user.get("user_phone"), user.get("user_mail"), openId,
						user.get("user_sina"), user.get("user_id") });
				// Reloads the user after the database write, so PXUtils sees the new binding
				// before the state is fetched again.
				PXUtils.reloadUser(me);
				showState();
				MessageBox.toast(me, "绑定成功");
			}
		}.start();
	}
}
