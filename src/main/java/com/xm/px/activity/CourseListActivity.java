/*
 * Lists server courses that match a category label, and provides the course list builder and
 * course opener that other screens share. courseList wraps the screen's listView in a PagedList
 * with course rows and sends item clicks to openCourse. Callers add their own params, delete URL
 * or headers and then call load themselves. This screen sends the label as keywords.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.util.StringUtils;
import com.xm.px.widget.PullToRefreshListView;

import java.util.HashMap;

/**
 * 按分类（多个分类名用空格隔开）查到的课程，点开进入课程
 */
public class CourseListActivity extends BaseActivity {
	CourseListActivity me = this;

	/**
	 * The label, possibly several category names separated by spaces, becomes both the title and
	 * the search keywords.
	 */
	public static void showActivity(Activity context, String lable) {
		Intent intent = new Intent();
		intent.setClass(context, CourseListActivity.class);
		intent.putExtra("lable", lable);
		context.startActivity(intent);
	}

	/** Opens a course row (keys long_id, text_title, string_price, as search rows) as BuyCourseContentActivity reads it. */
	static void openCourse(Activity me, HashMap<String, Object> data) {
		Intent intent = new Intent();
		intent.putExtra("courseId", StringUtils.chagneToString(data.get("long_id")));
		// The microId extra is always "0" for courses opened from these lists.
		intent.putExtra("microId", "0");
		intent.putExtra("courseName", StringUtils.chagneToString(data.get("text_title")));
		intent.putExtra("courseMoney", StringUtils.chagneToString(data.get("string_price")));
		BuyCourseContentActivity.showActivity(me, intent);
	}

	/** A course list whose rows open the course. */
	static PagedList courseList(final Activity me, String url, String timeKey, String idKey) {
		// The columns text_title, text_uname and string_price fill name, teacher and money in that
		// order. timeKey and idKey are passed through, so each caller can name its own fields:
		// CollectionActivity uses createtime and id, and this screen uses string_time and long_id.
		final PagedList list = new PagedList(me, (PullToRefreshListView) me.findViewById(R.id.listView), url,
				timeKey, idKey, R.layout.course_list_item, new String[] { "text_title", "text_uname", "string_price" },
				new int[] { R.id.name, R.id.teacher, R.id.money });
		list.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// row returns null for a position with no data row, and such a click does nothing.
				HashMap<String, Object> data = list.row(position);
				if (data != null)
					openCourse(me, data);
			}
		});
		// The list is returned before load, so callers can configure it first.
		return list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.course_list);
		String lable = getIntent().getStringExtra("lable");
		((TextView) findViewById(R.id.title)).setText(lable);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		PagedList list = courseList(me, "http://203.0.113.10:8080/pxs/course/CourseController/getCourseList.htm", "string_time", "long_id");
		// The label is added as keywords before load, so the first request already carries it.
		list.params.put("keywords", lable);
		list.load();
	}
}
