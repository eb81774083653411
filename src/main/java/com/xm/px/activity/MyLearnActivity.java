/*
 * Shows the user's learnt micro-lectures in a PagedList that is keyed by id and paged by
 * createtime, with a title, nickname and time on each row. A tap opens the course by its courseId,
 * a long press deletes the record, and a separate button opens the answer records.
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
 * 我的学习：学过的微课（点开再学，长按删除记录），"答题记录" 打开 AnswerRecordActivity
 */
public class MyLearnActivity extends BaseActivity {
	MyLearnActivity me = this;

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, MyLearnActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_learn);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		findViewById(R.id.answer_rescord).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnswerRecordActivity.showActivity(me);
			}
		});
		// Keys and ids pair by position: title goes to R.id.title, nickname to R.id.teacher, and
		// createtime to R.id.time, which PagedList formats as a time.
		final PagedList list = new PagedList(me, (PullToRefreshListView) findViewById(R.id.listView),
				"http://203.0.113.10:8080/pxs/microlecture/findLearntList.htm", "createtime", "id",
				R.layout.learn_record_item, new String[] { "title", "nickname", "createtime" },
				new int[] { R.id.title, R.id.teacher, R.id.time });
		list.deletable("http://203.0.113.10:8080/pxs/microlecture/delLearnt.htm", "id");
		list.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// row gives null for header rows, so a tap on the pull-to-refresh header opens
				// nothing.
				HashMap<String, Object> data = list.row(position);
				if (data != null)
					CourseContentActivity.showActivity(me, StringUtils.chagneToString(data.get("courseId")), R.id.listView);
			}
		});
		// Loading comes last, after the delete and tap listeners are in place.
		list.load();
	}
}
