/*
 * Shows the latest shared topics: HomeActivity.topicList builds the list for the share-topic
 * endpoint with topicId as its key argument, and the list is loaded once. The back button only
 * closes the screen.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.xm.px.R;
import com.xm.px.widget.PullToRefreshListView;

/**
 * 最新分享的话题
 */
public class NewShareActivity extends BaseActivity {
	NewShareActivity me = this;

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, NewShareActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_share);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		// The returned PagedList has already attached itself as adapter and slide listener, so
		// only load is needed to fetch the first page.
		PagedList list = HomeActivity.topicList(me, (PullToRefreshListView) findViewById(R.id.listView),
				"http://203.0.113.10:8080/pxs/topic/TopicController/getShareTopicListByAndroid.htm", "topicId");
		list.load();
	}
}
