/*
 * Shows system notices as a PagedList of content and time, paged by createtime and keyed by id; a
 * long press deletes a notice by sending its id.
 */
package com.xm.px.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.xm.px.R;
import com.xm.px.widget.PullToRefreshListView;

/**
 * 系统通知（通知栏消息类型 4 打开），长按删除
 */
public class NoticeActivity extends BaseActivity {
	NoticeActivity me = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notice);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		PagedList list = new PagedList(me, (PullToRefreshListView) findViewById(R.id.listView),
				"http://203.0.113.10:8080/pxs/base/UserInformController/getInform.htm", "createtime", "id",
				R.layout.notice_item, new String[] { "content", "createtime" }, new int[] { R.id.content, R.id.time });
		// The delete parameter is also named id and carries the row's id value, the same key the
		// list uses to merge pages.
		list.deletable("http://203.0.113.10:8080/pxs/base/UserInformController/deleteInform.htm", "id");
		list.load();
	}
}
