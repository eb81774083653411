/*
 * Shows the people a given user follows, paged from the server with that uid as userId. Tapping a
 * row opens HomeOtherActivity for the row's id. deletable registers the removal endpoint, keyed by
 * attentionId. All params and handlers are in place before load runs.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.xm.px.R;
import com.xm.px.util.StringUtils;
import com.xm.px.widget.PullToRefreshListView;

import java.util.HashMap;

/**
 * 我关注的人：点开看他的空间，长按取消关注
 */
public class AttentionActivity extends BaseActivity {
	AttentionActivity me = this;

	public static void showActivity(Activity context, String uid) {
		Intent intent = new Intent();
		intent.setClass(context, AttentionActivity.class);
		intent.putExtra("uid", uid);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.attention);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		// The nickname and createtime fields of each row fill the name and time views.
		final PagedList list = new PagedList(me, (PullToRefreshListView) findViewById(R.id.listView),
				"http://203.0.113.10:8080/pxs/base/base/findAttentionList.htm", "createtime", "id",
				R.layout.attention_item, new String[] { "nickname", "createtime" }, new int[] { R.id.name, R.id.time });
		// The uid extra comes from showActivity and must be set before load sends the first page
		// request.
		list.params.put("userId", getIntent().getStringExtra("uid"));
		list.deletable("http://203.0.113.10:8080/pxs/base/base/deleteAttention.htm", "attentionId");
		list.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// row can return null for a position, and then the tap is ignored.
				HashMap<String, Object> data = list.row(position);
				if (data != null)
					HomeOtherActivity.show(me, StringUtils.chagneToString(data.get("id")), R.id.listView);
			}
		});
		list.load();
	}
}
