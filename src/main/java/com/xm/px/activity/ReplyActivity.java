/*
 * Lists replies to the user via HomeActivity.topicList with the reply endpoint and the arguments
 * id and content, then makes rows deletable and loads once.
 */
package com.xm.px.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.xm.px.R;
import com.xm.px.widget.PullToRefreshListView;

/**
 * 回复我的（通知栏消息类型 3 打开）：回复人和回复的内容，点开话题，长按删除
 */
public class ReplyActivity extends BaseActivity {
	ReplyActivity me = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reply);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		PagedList list = HomeActivity.topicList(me, (PullToRefreshListView) findViewById(R.id.listView),
				"http://203.0.113.10:8080/pxs/base/UserInformController/getReplyWarn.htm", "id", "content");
		// Deletion sends a parameter named id that holds the row's value for the list's idKey.
		list.deletable("http://203.0.113.10:8080/pxs/base/UserInformController/deleteReplyWarn.htm", "id");
		list.load();
	}
}
