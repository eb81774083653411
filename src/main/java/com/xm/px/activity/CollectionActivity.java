package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.xm.px.R;

/**
 * 我收藏的课程：点开进入课程，长按取消收藏
 */
public class CollectionActivity extends BaseActivity {
	CollectionActivity me = this;

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, CollectionActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.collection);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		PagedList list = CourseListActivity.courseList(me, "http://203.0.113.10:8080/pxs/course/enshrine/list.htm", "createtime", "id");
		list.deletable("http://203.0.113.10:8080/pxs/course/enshrine/delete.htm", "id");
		list.load();
	}
}
