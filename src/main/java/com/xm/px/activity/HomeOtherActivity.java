/*
 * Shows another user's space. show first fetches that user's space data and opens the screen only
 * once it arrives, passing it as an IntentEntity under "result" together with "uid". onCreate
 * reads both extras to fill the header and load the user's topics through HomeActivity.topicList.
 * The attention field mirrors the follow state: it sets the button text and chooses between the
 * follow and unfollow requests, and it flips only after a successful follow request.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.entity.IntentEntity;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.MessageBox;
import com.xm.px.util.PXUtils;
import com.xm.px.util.StringUtils;
import com.xm.px.widget.PullToRefreshListView;

import java.util.HashMap;

/**
 * 别人的空间：资料、关注/取消关注、加好友、对话、课程和他的话题
 */
public class HomeOtherActivity extends BaseActivity {
	HomeOtherActivity me = this;
	private String uid;
	/**
	 * The value is true while the current user follows this user, and it changes only through
	 * showAttention.
	 */
	private boolean attention;

	/**
	 * 先取到空间资料，再打开页面（资料放在 "result"）
	 */
	public static void show(final Activity context, final String uid, int resId) {
		new AsyncFormAction(context, resId) {
			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/base/base/findSpace.htm");
				addParam("userId", uid);
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				// When the space data is not a map, failure is called and the screen is never
				// opened.
				if (!(result.get("data") instanceof HashMap)) {
					failure(result);
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("result", new IntentEntity((HashMap<String, Object>) result.get("data")));
				intent.putExtra("uid", uid);
				intent.setClass(context, HomeOtherActivity.class);
				context.startActivity(intent);
			}
		}.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_other);
		uid = getIntent().getStringExtra("uid");
		// onCreate depends on both extras that show puts in.
		HashMap<String, Object> data = ((IntentEntity) getIntent().getParcelableExtra("result")).getMap();
		PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.listView);
		View head = getLayoutInflater().inflate(R.layout.home_other_top, null);
		listView.addHeaderView(head);
		String nickname = StringUtils.chagneToString(data.get("nickname"));
		((TextView) findViewById(R.id.title)).setText(nickname);
		((TextView) head.findViewById(R.id.name)).setText(nickname);
		BaipeiContext.loadUserIcon(me, PXUtils.getHeaderUrl(Long.valueOf(uid)), (ImageView) head.findViewById(R.id.icon), 1);
		int[] ids = { R.id.cancel, R.id.btn_attention, R.id.btn_add, R.id.btn_request, R.id.btn_course };
		for (int id : ids)
			findViewById(id).setOnClickListener(clickListener);
		// Only the String "1" counts as already followed; any other value, including a missing
		// one, starts as not followed.
		showAttention("1".equals(data.get("isAttention")));
		PagedList topics = HomeActivity.topicList(me, listView, "http://203.0.113.10:8080/pxs/topic/TopicController/getTopicList.htm", "topicId");
		topics.params.put("userId", uid);
		topics.load();
	}

	/**
	 * Sends the viewed uid under the given key and toasts the server's info text, whatever the
	 * outcome.
	 */
	private void send(final String url, final String key) {
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl(url);
				addParam(key, uid);
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				MessageBox.toast(me, StringUtils.chagneToString(result.get("info")));
				// Only follow requests flip the stored state; a friend request just shows the
				// toast.
				if (Boolean.TRUE.equals(result.get("success")) && key.equals("attentionId"))
					showAttention(!attention);
			}
		}.start();
	}

	/** 已关注时按钮为“取消关注” */
	private void showAttention(boolean on) {
		attention = on;
		((TextView) findViewById(R.id.btn_attention)).setText(on ? "取消关注" : "关注");
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every button except cancel first requires assertUser to pass.
			if (v.getId() != R.id.cancel && !PXUtils.assertUser(me))
				return;
			switch (v.getId()) {
			case R.id.cancel:
				me.finish();
				break;
			case R.id.btn_attention:
				// The request is chosen from the current state: unfollow when following, follow
				// otherwise.
				send(attention ? "http://203.0.113.10:8080/pxs/base/base/deleteAttention.htm"
						: "http://203.0.113.10:8080/pxs/base/base/addAttention.htm", "attentionId");
				break;
			case R.id.btn_add:
				send("http://203.0.113.10:8080/pxs/base/base/addFriend.htm", "friendId");
				break;
			case R.id.btn_request:
				ChatActivity.showByUid(me, R.id.btn_request, uid);
				break;
			case R.id.btn_course:
				HomeCourseActivity.showActivity(me, uid);
				break;
			}
		}
	};
}
