/*
 * Pages through a course's lecture videos in a pull-to-refresh list. init reads courseId, binds a
 * ResolveAdapter over the datas list, and ends by calling the list's onSlideUp. Each slide calls
 * onRefresh for direction 2 and onMore otherwise. Both take a time anchor from the first or last
 * row and call reflash, which requests ten rows in that direction and merges them through
 * ListHelper.fillData with a limit of 30. onRefreshComplete then rebinds the adapter and jumps to
 * the position saved in oldPostion.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.ui.ResolveAdapter;
import com.xm.px.util.ListHelper;
import com.xm.px.util.StringUtils;
import com.xm.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

public class ResolveListActivity extends BaseActivity {
	private PullToRefreshListView mListView;
	private ResolveAdapter resAdapter;
	private ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();
	ResolveListActivity me = this;
	private String courseId = "";
	int oldPostion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.resolve_list);
		init();
	}

	public static void showActivity(Activity context, Intent intent) {
		intent.setClass(context, ResolveListActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		courseId = this.getIntent().getStringExtra("courseId");

		findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						me.finish();
					}
				});
		mListView = (PullToRefreshListView) findViewById(R.id.listView);
		resAdapter = new ResolveAdapter(me, mListView, datas);
		mListView.setAdapter(resAdapter);
		mListView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {

			@Override
			public void onSlide(int direction) {
				if (direction == 2) {
					me.onRefresh(direction);
				} else {
					me.onMore(direction);
				}
			}
		});
		mListView.onSlideUp();
	}

	public void onMore(int slide) {
		// With an empty list, time stays null, so the first request is sent without a time anchor.
		String time = null;
		if (!datas.isEmpty())
			time = StringUtils.chagneToString(datas.get(datas.size() - 1).get(
					"time"));

		reflash(slide, time);
	}

	public void onRefresh(int slide) {
		String time = null;
		// Refresh anchors on the first row's time, while load-more anchors on the last row's.
		if (!datas.isEmpty())
			time = StringUtils.chagneToString(datas.get(0).get("time"));

		reflash(slide, time);
	}

	private void reflash(final int slide, final String time) {
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/microlecture/findHtmlVideoList.htm");
				addParam("courseId", courseId);
				addParam("results", "10");
				addParam("direction", "" + slide);
				addParam("time", time);
				// When the base start returns false, the refresh is closed at once with the
				// current position kept; this override itself always returns true.
				if (!super.start()) {
					oldPostion = mListView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) result
						.get("data");
				// The saved position is the first visible row plus the number of returned rows,
				// e.g. first visible 3 with 10 rows returned gives 13.
				if (slide == 2) {
					// onRefresh
					oldPostion = mListView.getFirstVisiblePosition()
							+ (data == null ? 0 : data.size());
				} else {
					// onMore
					int oldSize = me.datas.size();
					int newSize = data == null ? 0 : data.size();
					// Load-more points at the first new row: 20 old plus 10 new gives 20. Past the
					// 30 passed to fillData, e.g. 25 old plus 10 new, it becomes 30 - 10 = 20.
					if (oldSize + newSize <= 30) {
						oldPostion = oldSize;
					} else {
						oldPostion = 30 - newSize;
					}
				}
				me.datas = ListHelper.fillData(me.datas, data, "bmchTime", 30,
						slide);
				me.onRefreshComplete(slide);
			}

			@Override
			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}

			@Override
			protected void error(HashMap<String, Object> result) {
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
		}.start();

	}

	/**
	 * Every outcome of reflash ends here after setting oldPostion, so the adapter always shows the
	 * current datas and the list jumps to that row.
	 */
	private void onRefreshComplete(final int state) {
		resAdapter.setData(datas);
		resAdapter.notifyDataSetChanged();
		mListView.onRefreshComplete();
		mListView.setSelection(oldPostion);
	}
}
