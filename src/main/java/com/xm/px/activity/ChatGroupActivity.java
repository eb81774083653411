/*
 * Lists conversations from dynamicchatcontent, each row showing name, last content and time, and
 * opens ChatActivity when a row is tapped. A chat_updated broadcast reloads the whole list. The
 * receiver lives from onCreate until onDestroy.
 */
package com.xm.px.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.xm.px.R;
import com.xm.px.util.StringUtils;
import com.xm.px.widget.PullToRefreshListView;

import java.util.HashMap;

/**
 * 对话（主界面第五个选项卡）：有新消息的对话排在前面，收到 chat_updated 广播时刷新
 */
public class ChatGroupActivity extends BaseActivity {
	ChatGroupActivity me = this;
	/**
	 * Kept as a field because the click listener and the receiver both use it.
	 */
	private PagedList groups;
	private BroadcastReceiver updateReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_group);
		PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.listView);
		groups = new PagedList(me, listView, "http://203.0.113.10:8080/pxs/chat/content/dynamicchatcontent.htm",
				"createtime", "id", R.layout.chat_group_item, new String[] { "name", "content", "createtime" },
				new int[] { R.id.name, R.id.content, R.id.time });
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> data = groups.row(position);
				// A position without a row is ignored. Group rows open with a null toUid and their
				// groupId, and other rows with toUid and a null groupId, which matches
				// ChatActivity's two modes. The row's name becomes the chat title.
				if (data == null)
					return;
				// type 1 是群
				if ("1".equals(StringUtils.chagneToString(data.get("type"))))
					ChatActivity.show(me, null, StringUtils.chagneToString(data.get("groupId")), StringUtils.chagneToString(data.get("name")));
				else
					ChatActivity.show(me, StringUtils.chagneToString(data.get("toUid")), null, StringUtils.chagneToString(data.get("name")));
			}
		});
		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Calls load again, where ChatActivity uses onSlideDown for the same broadcast.
				groups.load();
			}
		};
		registerReceiver(updateReceiver, new IntentFilter("chat_updated"));
		groups.load();
	}

	@Override
	protected void onDestroy() {
		// Paired with registerReceiver in onCreate, so the receiver does not outlive the screen.
		unregisterReceiver(updateReceiver);
		super.onDestroy();
	}
}
