/*
 * Shows the user's collected courses as a paged server list whose rows open the course and can be
 * deleted, and places favourites stored on the device above that list. The server list is built by
 * CourseListActivity.courseList and given a delete request. Each local micro course or topic
 * record from CollectionDao then becomes its own header row. Loading starts only after all headers
 * are added.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.xm.px.R;
import com.xm.px.util.CollectionDao;
import com.xm.px.util.PXUtils;
import com.xm.px.util.StringUtils;

import java.util.HashMap;

/**
 * 我收藏的课程：点开进入课程，长按取消收藏；本地收藏的微课和话题在前，点开微课或话题
 */
public class CollectionActivity extends BaseActivity {
	CollectionActivity me = this;

	/**
	 * No extras are needed, because everything is loaded for the current user.
	 */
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
		// Server rows use createtime as their time field and id as their identity field.
		PagedList list = CourseListActivity.courseList(me, "http://203.0.113.10:8080/pxs/course/enshrine/list.htm", "createtime", "id");
		// Rows can be deleted, and the delete request names a row by its id field.
		list.deletable("http://203.0.113.10:8080/pxs/course/enshrine/delete.htm", "id");
		// 本地收藏的微课和话题列在前面，点开微课或话题
		for (final HashMap<String, Object> data : CollectionDao.getCollections(me, PXUtils.getUid(me))) {
			View row = getLayoutInflater().inflate(R.layout.course_list_item, list.listView, false);
			final String topicId = StringUtils.chagneToString(data.get("topicId"));
			// A record counts as a topic when its topicId is not blank. A topic row shows
			// topicContent, nickname and an empty price, while a micro course row shows its title,
			// lecturer and price.
			final boolean topic = StringUtils.isNotBlank(topicId);
			PagedList.setText(row, R.id.name, data.get(topic ? "topicContent" : "microTitle"));
			PagedList.setText(row, R.id.teacher, data.get(topic ? "nickname" : "microLecture"));
			PagedList.setText(row, R.id.money, topic ? "" : data.get("microPrice"));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (topic) {
						TopicActivity.showActivity(me, R.id.listView, topicId);
						return;
					}
					Intent intent = new Intent();
					// A micro course opens with the id and coursePrice extras, which are the two
					// MicroCourseActivity reads.
					intent.putExtra("id", StringUtils.chagneToString(data.get("microId")));
					intent.putExtra("coursePrice", StringUtils.chagneToString(data.get("coursePrice")));
					MicroCourseActivity.showActivity(me, intent);
				}
			});
			// Headers are added in the order CollectionDao returns them, so local favourites stay
			// ahead of every server row.
			list.listView.addHeaderView(row);
		}
		list.load();
	}
}
