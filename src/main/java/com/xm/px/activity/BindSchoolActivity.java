/*
 * Binds a school to the user by a code that is typed in or scanned. The camera button starts
 * Scan2DCodeActivity in class mode, and onActivityResult copies the scanned resultValue into the
 * field. Submit rejects blank input, posts the code, and on success sets RESULT_OK and finishes,
 * so the caller that used showActivity gets the result.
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
import com.xm.px.util.StringUtils;

import java.util.HashMap;

/**
 * 绑定学校：输入或扫描班级二维码得到的学校码，成功后返回 RESULT_OK（学校列表据此刷新）
 */
public class BindSchoolActivity extends BaseActivity {
	BindSchoolActivity me = this;
	/**
	 * Kept as a field because both the submit handler and onActivityResult use it.
	 */
	private EditText code;

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, BindSchoolActivity.class);
		// Started for a result, so the RESULT_OK set after a successful bind goes back to the
		// caller under request code 3023.
		context.startActivityForResult(intent, 3023);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bind_school);
		code = (EditText) findViewById(R.id.code);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 3013 is the request code that onActivityResult checks before it trusts the
				// returned value.
				Scan2DCodeActivity.startForResult(me, 3013, Scan2DCodeActivity.SCAN_CLASS);
			}
		});
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked before any request, so an empty or whitespace-only code never reaches
				// the server.
				if (StringUtils.isBlank(code.getText())) {
					MessageBox.alert(me, "请输入学校码");
					return;
				}
				new AsyncFormAction(me) {
					@Override
					public boolean start() {
						setUrl("http://203.0.113.10:8080/pxs/school/UserSchool/addUserSchool.htm");
						addParam("code", code.getText());
						return super.start();
					}

					@Override
					public void handle(HashMap<String, Object> result) {
						if (!Boolean.TRUE.equals(result.get("success"))) {
							failure(result);
							return;
						}
						MessageBox.toast(me, "绑定成功");
						// setResult has to come before finish, or the caller would get
						// RESULT_CANCELED.
						setResult(RESULT_OK);
						me.finish();
					}
				}.start();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this screen's scan request with RESULT_OK and data fills the field. A cancelled
		// scan leaves the typed text as it was.
		if (requestCode == 3013 && resultCode == RESULT_OK && data != null)
			code.setText(data.getStringExtra("resultValue"));
	}
}
