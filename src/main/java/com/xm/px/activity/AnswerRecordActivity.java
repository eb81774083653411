/*
 * Lists the user's answer records with pull-to-refresh and load-more paging and opens a record's
 * detail on click. A slide on the list calls onRefresh or onMore. Both call reflash with the
 * courseTime of the first or last row as a paging key. reflash posts a request through
 * AsyncFormAction, merges the returned rows into list through ListHelper.fillData with a cap of
 * 30, and every outcome ends in onRefreshComplete. That method rebinds the adapter, closes the
 * refresh state and scrolls to oldPostion, which each branch sets beforehand. A long press shows a
 * delete menu for the pressed row.
 */
package com.xm.px.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import com.xm.px.entity.MenuItem;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.ui.PopMenuView;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.ListHelper;
import com.xm.px.util.PhoneDAO;
import com.xm.px.util.StringUtils;
import com.xm.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class AnswerRecordActivity extends BaseActivity implements View.OnClickListener {
	AnswerRecordActivity me = this;
	private PullToRefreshListView listView;
	AnswerRecordAdatper adapter = null;
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private PopMenuView<Object> longClickPopMenu = null;
	/**
	 * Row to scroll to after each load; set by every branch of reflash before onRefreshComplete
	 * runs.
	 */
	private int oldPostion = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.answer_record);

		init();
	}

	/**
	 * Started for a result, so the caller receives the request code 3019 back when this activity
	 * finishes.
	 */
	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, AnswerRecordActivity.class);
		context.startActivityForResult(intent, 3019);
	}

	public void init() {
		findViewById(R.id.cancel).setOnClickListener(this);
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		adapter = new AnswerRecordAdatper(list);
		listView.setAdapter(adapter);
		listView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			@Override
			public void onSlide(int direction) {
				// Direction 2 refreshes from the top of the list. Any other direction loads more
				// from the bottom.
				if (direction == 2) {
					me.onRefresh(direction);
				} else {
					me.onMore(direction);
				}
			}
		});
		longClickPopMenu = new PopMenuView<Object>(me);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The list's positions count its header views, so they are subtracted to index
				// into list.
				int p = arg2 - listView.getHeaderViewsCount();
				HashMap<String, Object> data = list.get(p);
				ArrayList<MenuItem<Object>> longClickMenus = new ArrayList<MenuItem<Object>>();
				longClickMenus
						.add(new MenuItem<Object>(1, "删除收藏", R.drawable.mainmenu_del));
				longClickMenus
						.add(new MenuItem<Object>(2, "删除全部收藏", R.drawable.mainmenu_del));
				longClickPopMenu.setData(longClickMenus);
				longClickPopMenu.setIndex(p);
				longClickPopMenu.setMap(data);
				longClickPopMenu.showAtLocation(arg1);
				return false;
			}
		});
		// Runs last, once the adapter and the slide listener are in place.
		listView.onSlideUp();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			me.finish();
			break;
		}
	}

	public void onMore(int slide) {
		// With no rows yet there is no courseTime to page from, so the time parameter is sent as
		// null.
		if (list.isEmpty()) {
			reflash(slide, null);
		} else {
			reflash(
					slide,
					StringUtils.chagneToString(list.get(list.size() - 1).get(
							"courseTime")));
		}
	}

	public void onRefresh(int slide) {
		if (list.isEmpty()) {
			reflash(slide, null);
		} else {
			reflash(
					slide,
					StringUtils.chagneToString(list.get(0).get("courseTime")));
		}
	}

	private void reflash(final int slide, final String time) {
		new AsyncFormAction(me) {
			// 开始执行前
			@Override
			public boolean start() {
				setUrl("http://203.0.113.1:8080"
						+ "/pxs/microlecture/findProblemStaticAll.htm");
				addParam("results", "10");
				addParam("time", time);
				// The second comma-separated part of the stored schoolId value is sent as the
				// school id.
				addParam("sid", PhoneDAO.getParamValue(me, "schoolId").split(
						",")[1]);
				addParam("direction", slide + "");
				// If the request does not start, the list is left where it is and the refresh
				// state is closed so the spinner does not hang. start() still returns true.
				if (!super.start()) {
					oldPostion = listView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			@SuppressWarnings("unchecked")
			// 执行过后
			@Override
			public void handle(HashMap<String, Object> result) {
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result
						.get("data");
				// On a refresh the position moves down by the number of fetched rows. For example,
				// first visible row 3 plus 10 fetched rows gives 13.
				if (slide == 2) {
					oldPostion = listView.getFirstVisiblePosition()
							+ datas.size();
				} else {
					int oldSize = me.list.size();
					int newSize = datas.size();
					// 30 matches the cap passed to fillData. With 25 old rows and 10 new ones the
					// total of 35 exceeds it, so the position becomes 30-10=20, where the new rows
					// start. With 12 old rows it stays at 12.
					if (oldSize + newSize <= 30) {
						oldPostion = oldSize;
					} else {
						oldPostion = 30 - newSize;
					}
				}
				// fillData's result replaces list, and onRefreshComplete rebinds the adapter to
				// it.
				me.list = ListHelper.fillData(me.list, datas, "id",
						30, slide);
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
				// On error or failure the current scroll position is kept, and the refresh state
				// is still closed.
				oldPostion = listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}

		}.start();
	}

	/**
	 * setData is needed because list may be a new object after fillData. Otherwise the adapter
	 * would keep showing the old one.
	 */
	private void onRefreshComplete(int state) {
		adapter.setData(list);
		adapter.notifyDataSetChanged();
		listView.onRefreshComplete();
		listView.setSelection(oldPostion);
	}

	// 加载课程列表的数据的adapter
	public class AnswerRecordAdatper extends BaseAdapter {
		private List<HashMap<String, Object>> mData;
		private LayoutInflater mInflater;

		public AnswerRecordAdatper(List<HashMap<String, Object>> mData) {
			this.mData = mData;
			mInflater = (LayoutInflater) me
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setData(List<HashMap<String, Object>> mData) {
			this.mData = mData;
		}

		public int getCount() {
			// A null data list shows as empty.
			return mData == null ? 0 : mData.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final HashMap<String, Object> data = mData.get(position);
			ViewCache cache = null;
			if (convertView == null || convertView.getTag() == null) {
				cache = new ViewCache();
				convertView = mInflater.inflate(R.layout.answer_record_item,
						parent, false);
				cache.icon = (ImageView) convertView.findViewById(R.id.icon);
				cache.title = (TextView) convertView.findViewById(R.id.title);
				cache.teacher = (TextView) convertView
						.findViewById(R.id.teacher);
				cache.correct = (TextView) convertView
						.findViewById(R.id.correct);
				cache.complete = (TextView) convertView
						.findViewById(R.id.complete);
				cache.complete1 = (TextView) convertView
						.findViewById(R.id.complete1);
			} else {
				cache = (ViewCache) convertView.getTag();
			}
			BaipeiContext.loadIcon(me, listView, cache.icon,
					StringUtils.chagneToString(data.get("courseCover")),
					position);
			cache.title.setText((String) data.get("courseTitle"));
			cache.teacher.setText((String) data.get("courseTeacher"));
			// Only type "1" records show the correct and completion rates. A completion of exactly
			// 100 is shown in complete1 instead of complete. complete is parsed as a float, so
			// "100" and "100.0" both count.
			if (StringUtils.chagneToString(data.get("type")).equals("1")) {
				cache.correct.setVisibility(View.VISIBLE);
				cache.complete.setVisibility(View.VISIBLE);
				cache.correct.setText("正确率:" + (String) data.get("correct") + "%");
				if (Float.parseFloat((String) data.get("complete")) == 100) {
					cache.complete1.setText("完成率:"
							+ (String) data.get("complete") + "%");
					cache.complete.setVisibility(View.GONE);
					cache.complete1.setVisibility(View.VISIBLE);
				} else {
					cache.complete.setText("完成率:"
							+ (String) data.get("complete") + "%");
					cache.complete1.setVisibility(View.GONE);
					cache.complete.setVisibility(View.VISIBLE);
				}
			} else {
				cache.correct.setVisibility(View.GONE);
				cache.complete.setVisibility(View.GONE);
				cache.complete1.setVisibility(View.GONE);
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click opens the detail for this row's courseId. The listener captures
					// the row's own data map, so each row opens its own record.
					AnswerRecordDetailedActivity.showActivity(me,
							StringUtils.chagneToString(data.get("courseId")));
				}
			});
			return convertView;
		}
	}

	static class ViewCache {
		private ImageView icon;
		private TextView title;
		private TextView teacher;
		private TextView correct;
		private TextView complete;
		private TextView complete1;
	}
}
