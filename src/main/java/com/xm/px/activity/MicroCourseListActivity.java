/*
 * Shows a paged micro course list used for three sources: a teacher's courses of one type, hot
 * courses and a school's new courses. Each static entry passes a title, a URL and flat key/value
 * params through extras. onCreate builds a PagedList, copies the params into it pair by pair and
 * loads it. A tapped row opens MicroCourseActivity.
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
 * 微课列表：某老师某类的课、推荐微课或某学校的课，点开看微课
 */
public class MicroCourseListActivity extends BaseActivity {
	MicroCourseListActivity me = this;

	/**
	 * params alternate key and value, for example "userId", id, "bsorId", type.
	 */
	private static void show(Activity context, String title, String url, String... params) {
		Intent intent = new Intent();
		intent.setClass(context, MicroCourseListActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		intent.putExtra("params", params);
		context.startActivity(intent);
	}

	public static void showBySchoolType(Activity context, String userId, String bsorId, String bsorName) {
		show(context, bsorName, "http://203.0.113.10:8080/pxs/microlecture/findCourseInfoByUserId.htm", "userId", userId,
				"bsorId", bsorId);
	}

	public static void showHot(Activity context, String title) {
		// No params are given, so an empty array is passed and no extra parameters are sent.
		show(context, title, "http://203.0.113.10:8080/pxs/course/CourseController/getCourseHot.htm");
	}

	public static void showBySchool(Activity context, String schoolId, String typeName) {
		show(context, typeName, "http://203.0.113.10:8080/pxs/microlecture/findNewCoursList.htm", "schoolId", schoolId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.micro_course_list);
		((TextView) findViewById(R.id.caption)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		// Rows use string_time as their time field and long_id as their identity. The columns
		// text_title, text_uname and string_price fill title, teacher and price.
		final PagedList list = new PagedList(me, (PullToRefreshListView) findViewById(R.id.listView),
				getIntent().getStringExtra("url"), "string_time", "long_id", R.layout.micro_course_list_item,
				new String[] { "text_title", "text_uname", "string_price" }, new int[] { R.id.title, R.id.teacher, R.id.price });
		String[] params = getIntent().getStringArrayExtra("params");
		// Params are taken in pairs, and a trailing key without a value is dropped:
		// ["userId","7","bsorId"] adds only userId=7.
		for (int i = 0; i + 1 < params.length; i += 2)
			list.params.put(params[i], params[i + 1]);
		list.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> data = list.row(position);
				// A position without a data row does nothing.
				if (data == null)
					return;
				Intent intent = new Intent();
				intent.putExtra("id", StringUtils.chagneToString(data.get("long_id")));
				// The price passed on is read from string_price_t, while the row itself shows
				// string_price.
				intent.putExtra("coursePrice", StringUtils.chagneToString(data.get("string_price_t")));
				MicroCourseActivity.showActivity(me, intent);
			}
		});
		list.load();
	}
}
