/*
 * Sends a new remark name for a friend to the server and, on success, returns RESULT_OK to the
 * screen that started it. The id extra identifies the friend. The caller receives the outcome
 * through onActivityResult.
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

import java.util.HashMap;

/**
 * 修改好友备注名（type "1" 好友，同 AddMemberActivity 的类型）。成功后返回 RESULT_OK，FriendsActivity 重新加载
 */
public class EditRemarkActivity extends BaseActivity {
	EditRemarkActivity me = this;

	public static void showActivity(Activity context, String id, String type) {
		Intent intent = new Intent();
		intent.setClass(context, EditRemarkActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("type", type);
		// The caller gets the result back under request code 3014.
		context.startActivityForResult(intent, 3014);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_remark);
		final EditText remark = (EditText) findViewById(R.id.remark);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AsyncFormAction(me) {
					@Override
					public boolean start() {
						setUrl("http://203.0.113.10:8080/pxs/base/base/editFriendRemark.htm");
						addParam("friendId", getIntent().getStringExtra("id"));
						// The text is sent exactly as typed, and no empty check is made first.
						addParam("remark", remark.getText());
						return super.start();
					}

					@Override
					public void handle(HashMap<String, Object> result) {
						// A success value that is missing or not Boolean TRUE goes to failure, and
						// the screen stays open.
						if (!Boolean.TRUE.equals(result.get("success"))) {
							failure(result);
							return;
						}
						// The result is set before finish so that it reaches the caller.
						setResult(RESULT_OK);
						me.finish();
					}
				}.start();
			}
		});
	}
}
