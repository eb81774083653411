/*
 * Lets the user tick friends and create a chat group from them, then opens the new group chat. On
 * create, the friend list is fetched and wrapped in AddByFriendAdapter. Submit reads the selection
 * from that adapter and posts it to createChatGroup. When the reply holds the group's id and name,
 * it opens ChatActivity for that group and closes this screen.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.ui.AddByFriendAdapter;
import com.xm.px.util.MessageBox;
import com.xm.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 发起群聊：选好友建对话组，建好后进入对话（groupId "0" 表示新建）
 */
public class BeginGroupChatActivity extends BaseActivity {
	BeginGroupChatActivity me = this;
	/**
	 * Stays null until the friend list reply arrives, and the submit handler checks for that.
	 */
	private AddByFriendAdapter adapter;

	public static void showActivity(Activity context, String groupId) {
		Intent intent = new Intent();
		intent.setClass(context, BeginGroupChatActivity.class);
		intent.putExtra("groupId", groupId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.begin_group_chat);
		((TextView) findViewById(R.id.title)).setText("发起群聊");
		final ListView listView = (ListView) findViewById(R.id.listView);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If submit is pressed before the friend list loads, the selection counts as
				// empty, so the toast appears instead of a crash.
				final String idList = adapter == null ? "" : StringUtils.chagneToString(adapter.getList());
				if (idList.length() == 0) {
					MessageBox.toast(me, "请选择好友");
					return;
				}
				new AsyncFormAction(me) {
					@Override
					public boolean start() {
						setUrl("http://203.0.113.10:8080/pxs/chat/groups/createChatGroup.htm");
						// The last character of the selection string is cut before sending. Empty
						// input was rejected above, so the length is at least 1 and the substring
						// end is never negative.
						addParam("userIdList", idList.substring(0, idList.length() - 1));
						return super.start();
					}

					@Override
					public void handle(HashMap<String, Object> result) {
						// A reply without a data map goes to failure, and the screen stays open so
						// the user can try again.
						if (!(result.get("data") instanceof HashMap)) {
							failure(result);
							return;
						}
						HashMap<String, Object> data = (HashMap<String, Object>) result.get("data");
						// A null toUid opens ChatActivity in group mode. finish removes this
						// picker, so Back skips it.
						ChatActivity.show(me, null, StringUtils.chagneToString(data.get("groupId")), StringUtils.chagneToString(data.get("groupName")));
						me.finish();
					}
				}.start();
			}
		});
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/base/base/findFriendList.htm");
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				// If data is missing, an empty list is used, so the adapter exists once any reply
				// arrives.
				ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result.get("data");
				adapter = new AddByFriendAdapter(me, list == null ? new ArrayList<HashMap<String, Object>>() : list);
				listView.setAdapter(adapter);
			}
		}.start();
	}
}
