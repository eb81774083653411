/*
 * Shows and sends the messages of one conversation, either with a user (toUid) or with a group
 * (groupId). Both values go as params to the list and send requests, and the unused one is null.
 * PagedList pages the messages. Sending posts the text and then refreshes the list, and a
 * chat_updated broadcast refreshes it the same way. The receiver registered in onCreate is
 * unregistered in onDestroy.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.util.MessageBox;
import com.xm.px.util.StringUtils;
import com.xm.px.widget.PullToRefreshListView;

import java.util.HashMap;

/**
 * 对话内容：和一个用户（toUid）或一个群（groupId）的消息，可发送文字，长按删除
 */
public class ChatActivity extends BaseActivity {
	ChatActivity me = this;
	/**
	 * Kept as a field so the send handler and the broadcast receiver can both refresh the same
	 * list.
	 */
	private PagedList msgs;
	private String toUid, groupId;
	private BroadcastReceiver updateReceiver;

	/** 和某个用户对话 */
	public static void showByUid(Activity context, int resId, String uid) {
		// Opens a one-to-one chat: groupId is null, and the title is the fixed "对话".
		show(context, uid, null, "对话");
	}

	/**
	 * Callers pass exactly one of toUid or groupId. BeginGroupChatActivity passes a null toUid,
	 * and ChatGroupActivity chooses by row type.
	 */
	static void show(Activity context, String toUid, String groupId, String name) {
		Intent intent = new Intent();
		intent.setClass(context, ChatActivity.class);
		intent.putExtra("toUid", toUid);
		intent.putExtra("groupId", groupId);
		intent.putExtra("name", name);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat);
		toUid = getIntent().getStringExtra("toUid");
		groupId = getIntent().getStringExtra("groupId");
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("name"));
		PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.listView);
		msgs = new PagedList(me, listView, "http://203.0.113.10:8080/pxs/chat/content/findchatcontent.htm",
				"createtime", "id", R.layout.chat_text, new String[] { "nickname", "content", "createtime" },
				new int[] { R.id.name, R.id.content, R.id.time });
		// Both ids are put even when one is null, so every page request carries both keys.
		msgs.params.put("toUid", toUid);
		msgs.params.put("groupId", groupId);
		msgs.deletable("http://203.0.113.10:8080/pxs/chat/content/deletechatcontent.htm", "id");
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		// Only group chats show the add-member button, and it passes this group's id.
		if (groupId != null) {// 群聊：添加成员
			View add = findViewById(R.id.btn_add);
			add.setVisibility(View.VISIBLE);
			add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AddMemberActivity.showActivity(me, 3, groupId);
				}
			});
		}
		final EditText edit = (EditText) findViewById(R.id.edit);
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String content = StringUtils.chagneToString(edit.getText());
				// Blank text returns silently, and nothing is sent.
				if (StringUtils.isBlank(content))
					return;
				new AsyncFormAction(me) {
					@Override
					public boolean start() {
						setUrl("http://203.0.113.10:8080/pxs/chat/content/sendchatcontent.htm");
						addParam("toUid", toUid);
						addParam("groupId", groupId);
						addParam("content", content);
						addParam("type", "0");
						return super.start();
					}

					@Override
					public void handle(HashMap<String, Object> result) {
						// A failure alerts the server's info text and keeps the typed text, so the
						// user can resend it.
						if (!Boolean.TRUE.equals(result.get("success"))) {
							MessageBox.alert(me, StringUtils.chagneToString(result.get("info")));
							return;
						}
						// The input is cleared only after success, and then the list is refreshed
						// through the same onSlideDown call the broadcast uses.
						edit.setText("");
						msgs.listView.onSlideDown();
					}
				}.start();
			}
		});
		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				msgs.listView.onSlideDown();
			}
		};
		// Registered before the first load, so an update that arrives while the first page loads
		// still triggers a refresh.
		registerReceiver(updateReceiver, new IntentFilter("chat_updated"));
		msgs.load();
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy. Without this, the registered receiver would outlive
		// the activity.
		unregisterReceiver(updateReceiver);
		super.onDestroy();
	}
}
