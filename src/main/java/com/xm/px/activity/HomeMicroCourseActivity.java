/*
 * Lists the items of one course, named by the course id and title that showActivity passes in, in
 * a pull-to-refresh list. init reads both extras, sets the title and wires the list; a slide value
 * of 2 goes to onRefresh and any other value goes to onMore, and both pass a time cursor to
 * reflash. reflash requests ten rows for the course, merges them into list through
 * ListHelper.fillData, capped at 30 and keyed on long_id, sets oldPostion, and always ends in
 * onRefreshComplete. Tapping a row opens MicroCourseActivity with that row's id and price.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.ListHelper;
import com.xm.px.util.StringUtils;
import com.xm.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeMicroCourseActivity extends BaseActivity {
	HomeMicroCourseActivity me = this;
	homeCourseAdatper attAdapt = null;
	/**
	 * Reassigned by reflash to the merged list, so onRefreshComplete hands it to the adapter
	 * again.
	 */
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	private PullToRefreshListView listView;
	private TextView title;

	private String courseName = "";
	private String courseId = "";
	/**
	 * Scroll target set by each outcome of reflash and applied in onRefreshComplete.
	 */
	private int oldPostion = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_course);
		init();
	}

	public static void showActivity(Activity context, String courseId, String courseName) {
		Intent intent = new Intent();
		intent.putExtra("courseId", courseId);
		intent.putExtra("courseName", courseName);
		intent.setClass(context, HomeMicroCourseActivity.class);
		// Started for a result with request code 3019.
		context.startActivityForResult(intent, 3019);
	}

	public void init() {

		// Both extras are read before onSlideUp, so the first request already carries courseId as
		// cid; either one is null if the intent lacks it.
		courseId = getIntent().getStringExtra("courseId");
		courseName = getIntent().getStringExtra("courseName");

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				me.finish();
			}
		});
		title = (TextView) findViewById(R.id.title);
		title.setText(courseName);
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		attAdapt = new homeCourseAdatper(list);
		listView.setAdapter(attAdapt);
		listView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {

			public void onSlide(int slide) {
				if (slide == 2) {
					me.onRefresh(slide);
				} else {
					me.onMore(slide);
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				// Header rows are part of the position, so they are removed before indexing list.
				int p = position - listView.getHeaderViewsCount();
				HomeOtherActivity.show(me, StringUtils.chagneToString(list.get(p).get("id")), view.getId());
			}
		});
		// Called only after the adapter and slide listener are attached.
		listView.onSlideUp();
	}

	public void onMore(int slide) {
		if (list.isEmpty()) {
			reflash(slide, null);
		} else {
			// Older rows are requested from the last row's string_time; an empty list sends null.
			reflash(slide, StringUtils.chagneToString(list.get(list.size() - 1).get("string_time")));
		}
	}

	public void onRefresh(int slide) {
		if (list.isEmpty()) {
			reflash(slide, null);
		} else {
			// Newer rows are requested from the first row's string_time; an empty list sends null.
			reflash(slide, StringUtils.chagneToString(list.get(0).get("string_time")));
		}
	}

	private void reflash(final int slide, final String time) {
		new AsyncFormAction(me) {
			@SuppressWarnings("unchecked")
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/microlecture/findCourseInfoByCId.htm");
				addParam("cid", courseId);
				addParam("results", "10");
				addParam("time", time);
				addParam("direction", slide + "");
				// A false result from super.start() ends the refresh at once with the current
				// position; start still returns true.
				if (!super.start()) {
					oldPostion = listView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			public void handle(HashMap<String, Object> result) {
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result.get("data");
				if (slide == 2) {
					// The saved position moves down by the count received, e.g. first visible 5
					// with 4 new rows gives 9.
					oldPostion = listView.getFirstVisiblePosition() + datas.size();
				} else {
					int oldSize = me.list.size();
					int newSize = datas.size();
					// Holding 28 rows and receiving 10 exceeds the cap of 30, so the target
					// becomes 30 - 10 = 20; holding 12 and receiving 10 gives 12.
					if (oldSize + newSize <= 30) {
						oldPostion = oldSize;
					} else {
						oldPostion = 30 - newSize;
					}
				}
				// fillData keys rows on long_id, keeps at most 30 and takes the slide direction;
				// its result replaces list.
				me.list = ListHelper.fillData(me.list, datas, "long_id", 30, slide);
				me.onRefreshComplete(slide);
			}

			@Override
			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				oldPostion = listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}

			@Override
			protected void error(HashMap<String, Object> result) {
				// No super call here, unlike failure; the position is kept and the refresh closed.
				oldPostion = listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
		}.start();
	}

	private void onRefreshComplete(int state) {
		// Rebinding is required since list may now be a different object from the one the adapter
		// holds.
		attAdapt.setData(list);
		attAdapt.notifyDataSetChanged();
		listView.onRefreshComplete();
		// Applied after the data change so the index refers to the merged rows.
		listView.setSelection(oldPostion);
	}

	static class ViewCache {
		private ImageView icon;
		private TextView title;
		private TextView teacher;
		private TextView lable;
	}

	private class homeCourseAdatper extends BaseAdapter {

		@SuppressWarnings("unused")
		private LayoutInflater mInflater;
		private List<HashMap<String, Object>> mData;

		public void setData(List<HashMap<String, Object>> mData) {
			this.mData = mData;
		}

		public homeCourseAdatper(List<HashMap<String, Object>> mData) {
			this.mData = mData;
			mInflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final HashMap<String, Object> data = mData.get(position);
			ViewCache cache;

			if (convertView == null || convertView.getTag() == null) {

				cache = new ViewCache();
				convertView = mInflater.inflate(R.layout.home_micro_item, parent, false);
				cache.icon = (ImageView) convertView.findViewById(R.id.icon);
				cache.title = (TextView) convertView.findViewById(R.id.title);
				cache.teacher = (TextView) convertView.findViewById(R.id.teacher);
				cache.lable = (TextView) convertView.findViewById(R.id.lable);

			} else {
				cache = (ViewCache) convertView.getTag();
			}

			// The cover is loaded with the list view and position passed to
			// BaipeiContext.loadIcon.
			BaipeiContext.loadIcon(me, listView, cache.icon, (String) data.get("string_cover"), position);
			cache.title.setText((String) data.get("text_title"));
			cache.lable.setText((String) data.get("text_lable"));
			cache.teacher.setText((String) data.get("text_uname"));

			// Each bind sets a new listener bound to this row's map, so a reused view opens its
			// current item.
			convertView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("id", StringUtils.chagneToString(data.get("long_id")));
					// MicroCourseActivity receives long_id as id and string_price_t as
					// coursePrice.
					intent.putExtra("coursePrice", (String) data.get("string_price_t"));
					MicroCourseActivity.showActivity(me, intent);
				}
			});

			return convertView;
		}

	}

}
