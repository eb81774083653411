/*
 * Shows a searchable, pull-to-refresh list of course entries for the "courseId" carried in the
 * launching intent. Tapping an entry checks whether it was bought before opening a purchase screen
 * or the content screen. A slide calls onRefresh or onMore, which take a time anchor from the
 * first or last row and pass it to reflash. reflash posts the query and, whatever the outcome,
 * ends in onRefreshComplete, which gives list to the adapter and scrolls to oldPostion. The search
 * button clears list and reloads with the keyword as the name filter, which then stays in effect
 * for every later slide.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.ListHelper;
import com.xm.px.util.PXUtils;
import com.xm.px.util.StringUtils;
import com.xm.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MyOrderMicroActivity extends BaseActivity {

	private OrderMicroAdapter order;
	private PullToRefreshListView mListView;
	private EditText editText;
	private MyOrderMicroActivity me = this;
	/**
	 * Rows as key/value maps; each load replaces this reference with the result of
	 * ListHelper.fillData, so the adapter must be handed it again before it can see new rows.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Name filter sent with every request; it stays empty until the search button stores the
	 * keyword.
	 */
	private String name = "";
	private Intent intent;
	/**
	 * Row index scrolled to after every load, set by whichever reflash callback runs.
	 */
	private int oldPostion = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_order_micro);
		init();
	}

	/**
	 * Only the target class is set, so the caller's extras, including "courseId", reach this
	 * screen.
	 */
	public static void showActivity(Activity context, Intent intent) {
		intent.setClass(context, MyOrderMicroActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		// Kept so that every request and every row click can read the "courseId" extra.
		intent = this.getIntent();
		findViewById(R.id.cancel).setOnClickListener(clickListener);
		findViewById(R.id.button).setOnClickListener(clickListener);
		editText = (EditText) findViewById(R.id.keys);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mListView = (PullToRefreshListView) findViewById(R.id.listView);
		order = new OrderMicroAdapter(me, list);
		mListView.setAdapter(order);

		mListView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			public void onSlide(int direction) {
				// Direction 2 reloads from the newest row's time; any other value loads from the
				// oldest row's time.
				if (direction == 2) {
					me.onRefresh(direction);
				} else {
					me.onMore(direction);
				}

			}
		});
		// Runs only after the adapter and slide listener are set, so any slide it produces goes
		// through that listener.
		mListView.onSlideUp();

	}

	/**
	 * Anchors on the last row's "bmchTime"; an empty list falls back to the current time formatted
	 * by PXUtils.df.
	 */
	public void onMore(int slide) {
		if (list.isEmpty()) {
			reflash(slide, PXUtils.df.format(new Date()));
		} else {
			reflash(slide, StringUtils.chagneToString(list.get(list.size() - 1)
					.get("bmchTime")));
		}
	}

	/**
	 * Same as onMore, but anchors on the first row's "bmchTime".
	 */
	public void onRefresh(int slide) {
		if (list.isEmpty()) {
			reflash(slide, PXUtils.df.format(new Date()));
		} else {
			reflash(slide, StringUtils.chagneToString(list.get(0)
					.get("bmchTime")));
		}
	}

	private void reflash(final int slide, final String time) {
		new AsyncFormAction(me) {
			@Override
			public boolean start() {

				setUrl("http://203.0.113.10:8080/pxs/microlecture/findHtmlCourseList.htm");
				addParam("results", "30");
				addParam("time", time);
				addParam("direction", slide + "");
				addParam("courseId", intent.getStringExtra("courseId"));
				addParam("name", name);
				// When super.start() returns false, the pull indicator is closed here and the
				// current scroll position kept, because no callback below will run; start itself
				// always reports true.
				if (!super.start()) {
					oldPostion = mListView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}

				return true;
			}

			@SuppressWarnings("unchecked")
			public void handle(HashMap<String, Object> result) {
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result
						.get("data");

				// For a refresh the position moves down by the number of rows received, e.g. first
				// visible row 4 with 10 new rows gives 14.
				if (slide == 2) {
					oldPostion = mListView.getFirstVisiblePosition()
							+ datas.size();
				} else {
					// For any other direction it jumps to the first new row, capped by the 30-row
					// limit: 25 old plus 10 new is 35, above 30, so the position is 30 - 10 = 20.
					int oldSize = me.list.size();
					int newSize = datas.size();
					if (oldSize + newSize <= 30) {
						oldPostion = oldSize;
					} else {
						oldPostion = 30 - newSize;
					}
				}

				// Merges by the "id" key with a 30-row cap and the slide direction, and the merged
				// list replaces the field.
				me.list = ListHelper.fillData(me.list, datas, "id", 30, slide);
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
				// Unlike failure, this does not call super before resetting the list state.
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
		}.start();
	}

	/**
	 * setData must come before the notify, since list may be a new object; setSelection goes last
	 * so the position applies to the updated rows.
	 */
	private void onRefreshComplete(int state) {
		order.setData(list);
		order.notifyDataSetChanged();
		mListView.onRefreshComplete();
		mListView.setSelection(oldPostion);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				me.finish();
				break;
			case R.id.button:
				// The keyword is stored before list is cleared, so the new query uses it and
				// onMore anchors on the current time.
				name = StringUtils.chagneToString(editText.getText());
				me.list.clear();
				me.onMore(1);
			default:
				break;
			}
		}
	};

	/**
	 * Rows are read straight from mData by position; getItem and getItemId return fixed values.
	 */
	class OrderMicroAdapter extends BaseAdapter {

		private List<HashMap<String, Object>> mData;
		private LayoutInflater mInflater;

		public void setData(List<HashMap<String, Object>> mData) {
			this.mData = mData;
		}

		public OrderMicroAdapter(Activity me, List<HashMap<String, Object>> mData) {
			this.mData = mData;
			this.mInflater = me.getLayoutInflater();
		}

		public int getCount() {
			return null == mData ? 0 : mData.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewCache cache = null;
			// A new row view is inflated only when none is recycled; its child views are kept in
			// the tag for reuse.
			if (null == convertView) {
				cache = new ViewCache();
				convertView = mInflater.inflate(R.layout.my_order_micro_item,
						parent, false);
				cache.icon = (ImageView) convertView.findViewById(R.id.icon);
				cache.title = (TextView) convertView.findViewById(R.id.title);
				cache.teacher = (TextView) convertView
						.findViewById(R.id.teacher);
				cache.lable = (TextView) convertView.findViewById(R.id.lable);
				cache.content = (TextView) convertView
						.findViewById(R.id.content);
				convertView.setTag(cache);
			} else {
				cache = (ViewCache) convertView.getTag();
			}
			final HashMap<String, Object> data = mData.get(position);
			BaipeiContext.loadIcon(me, mListView, cache.icon,
					(String) data.get("bmchCover"), position);
			cache.title.setText((String) data.get("bmchTitle"));
			cache.teacher.setText((String) data.get("nickname"));
			cache.lable.setText((String) data.get("bmchLable"));
			cache.content.setText("简介："+data.get("bmchDescribe"));
			// The listener is set again on every bind, so it always captures the map of the row
			// now shown.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Sends the course id from the intent and the current user id to check the
					// purchase state.
					new AsyncFormAction(me, R.id.cancel) {
						@Override
						public boolean start() {
							setUrl("http://203.0.113.10:8080/pxs/microlecture/isBuyCourse.htm");
							addParam("bcinId",
									intent.getStringExtra("courseId"));
							addParam("buinId", PXUtils.getUid(me));
							return super.start();
						}

						@Override
						public void handle(HashMap<String, Object> result) {
							// Acts only when "success" is "true": payStatus "0" opens the purchase
							// screen with courseId, "1" opens the content screen with this row's
							// "bmchId", and any other value does nothing.
							if (StringUtils.chagneToString(result
									.get("success")).equals("true")) {
								if (StringUtils.chagneToString(
										result.get("payStatus")).equals("0")) {
									Intent in = new Intent();
									in.putExtra("courseId", intent
											.getStringExtra("courseId"));
									BuyCourseContentActivity.showActivity(me,
											in);
								} else if (StringUtils.chagneToString(
										result.get("payStatus")).equals("1")) {
									CourseContentActivity.showActivity(
											me,
											StringUtils.chagneToString(data
													.get("bmchId")),
											R.id.textView);
								}
							}
						}
					}.start();
				}
			});
			return convertView;
		}

		class ViewCache {
			private ImageView icon;
			private TextView title;
			private TextView teacher;
			private TextView lable;
			private TextView content;

		}
	}

}
