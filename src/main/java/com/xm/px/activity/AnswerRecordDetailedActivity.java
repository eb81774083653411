/*
 * Shows one course's answer record. A header gives the course title and the correct and completion
 * percentages, and below it a paged list of questions with the user's answer and the right one.
 * PagedList fetches pages with courseId as a parameter. bind fills each row, and loaded fills the
 * header from the whole response.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.xm.px.R;
import com.xm.px.util.StringUtils;
import com.xm.px.widget.PullToRefreshListView;

import java.util.HashMap;

/**
 * 一门课的答题记录：课程的正确率、完成率和每道题的作答
 */
public class AnswerRecordDetailedActivity extends BaseActivity {
	AnswerRecordDetailedActivity me = this;

	public static void showActivity(Activity context, String courseId) {
		Intent intent = new Intent();
		intent.setClass(context, AnswerRecordDetailedActivity.class);
		intent.putExtra("courseId", courseId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.answer_record);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.listView);
		// Older ListView versions accept header views only before an adapter is set, so the header
		// is added before the PagedList is built. It is final because loaded writes into it.
		final View head = getLayoutInflater().inflate(R.layout.answer_record_detailed_head, null);
		listView.addHeaderView(head);
		// The empty key and view-id arrays leave nothing to automatic binding, so bind sets every
		// text in the row itself.
		PagedList list = new PagedList(me, listView, "http://203.0.113.10:8080/pxs/microlecture/findProblemStaticId.htm",
				"createtime", "bcprId", R.layout.answer_record_detailed_item, new String[0], new int[0]) {
			@Override
			void bind(View view, HashMap<String, Object> data) {
				// Example: index 3, answer B and rightAnswer C give "第3题", "你的答案：B" and "正确答案：C".
				setText(view, R.id.title, "第" + StringUtils.chagneToString(data.get("index")) + "题");
				setText(view, R.id.answer, "你的答案：" + StringUtils.chagneToString(data.get("answer")));
				setText(view, R.id.correct, "正确答案：" + StringUtils.chagneToString(data.get("rightAnswer")));
			}

			@Override
			void loaded(HashMap<String, Object> result) {
				setText(head, R.id.title, result.get("courseTitle"));
				// Example: correct 80 and complete 50 show as "正确率:80%" and "完成率:50%". The title
				// is passed through unconverted.
				setText(head, R.id.correct, "正确率:" + StringUtils.chagneToString(result.get("correct")) + "%");
				setText(head, R.id.complete, "完成率:" + StringUtils.chagneToString(result.get("complete")) + "%");
			}
		};
		// courseId has to be in params before load, which issues the first request.
		list.params.put("courseId", getIntent().getStringExtra("courseId"));
		list.load();
	}
}
