/*
 * Posts a comment on the topic named by the topicId extra. Blank text is refused locally. On
 * success the screen returns RESULT_OK and closes; a refusal goes to failure and leaves the text
 * in place for another try.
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
 * 评论话题，成功后返回 RESULT_OK（请求码 3016，TopicActivity 据此刷新评论）
 */
public class TopicCommentEditActivity extends BaseActivity {
	TopicCommentEditActivity me = this;

	public static void show(Activity context, String topicId) {
		Intent intent = new Intent();
		intent.setClass(context, TopicCommentEditActivity.class);
		intent.putExtra("topicId", topicId);
		context.startActivityForResult(intent, 3016);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.topic_comment_edit);
		final EditText edit = (EditText) findViewById(R.id.edit);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The blank check runs before any request, so a refused entry never reaches the
				// server.
				if (StringUtils.isBlank(edit.getText())) {
					MessageBox.alert(me, "请输入评论内容");
					return;
				}
				new AsyncFormAction(me) {
					@Override
					public boolean start() {
						setUrl("http://203.0.113.10:8080/pxs/topic/TopicCommentController/addTopicComment.htm");
						addParam("topicId", getIntent().getStringExtra("topicId"));
						// The text is read when the action starts, after the blank check, so it is
						// what the user typed at the tap.
						addParam("content", edit.getText());
						return super.start();
					}

					@Override
					public void handle(HashMap<String, Object> result) {
						if (!Boolean.TRUE.equals(result.get("success"))) {
							failure(result);
							return;
						}
						// RESULT_OK is set only here, so any other way out returns the default
						// result.
						setResult(RESULT_OK);
						me.finish();
					}
				}.start();
			}
		});
	}
}
