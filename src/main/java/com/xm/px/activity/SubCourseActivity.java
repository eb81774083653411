/*
 * Lets the user subscribe a school to course sort types. showActivity fetches the sort list, then
 * the current subscriptions, and starts this activity only when both have arrived, packed into the
 * intent. init unpacks them, fills the list, and wires the cancel and submit buttons. submit sends
 * the chosen bsorId values in one request. On success it records each one in SubsrcibeDao with a
 * timestamp and adds it to list, which the adapter checks to choose each row's subscribed or
 * subscribe control.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.entity.IntentEntity;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.util.PXUtils;
import com.xm.px.util.StringUtils;
import com.xm.px.util.SubsrcibeDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SubCourseActivity extends BaseActivity {
	SubCourseActivity me = this;
	private String content = "";
	subCourseAdapter subCourse = null;

	private HashMap<String, Object> data;
	ArrayList<HashMap<String, Object>> subCourseList = new ArrayList<HashMap<String, Object>>();
	ArrayList<String> list = new ArrayList<String>();
	private String nickName = "";
	private String schoolId = "";
	private int isAll = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.subcourse);
		init();
	}

	/**
	 * Nothing is launched until both requests have completed, because the intent is built inside
	 * the inner handle.
	 */
	public static void showActivity(final Activity context, final String schoolId, final String nickName, final int resId) {
		new AsyncFormAction(context, resId) {
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/base/user/findSortList.htm");
				addParam("userId", schoolId);
				return super.start();
			}

			@Override
			public void handle(final HashMap<String, Object> sortResult) {
				// The second request starts only after the first one's handle(). Both sortResult
				// (sort list) and result (current subscriptions) are available when the intent is
				// built.
				new AsyncFormAction(context, resId) {
					public boolean start() {
						setUrl("http://203.0.113.10:8080/pxs/course/CourseController/getSubscribeById.htm");
						addParam("schoolId", schoolId);
						addParam("uid", PXUtils.getUid(context));
						return super.start();
					}

					@Override
					public void handle(final HashMap<String, Object> result) {
						Intent intent = new Intent();
						Bundle mBundle = new Bundle();
						IntentEntity ie = new IntentEntity(sortResult);
						mBundle.putParcelable("result", ie);
						// Each current subscription is reduced to its typeId string, which getView
						// later compares with each row's bsorId.
						ArrayList<HashMap<String, Object>> courseList = (ArrayList<HashMap<String, Object>>) result
								.get("data");
						ArrayList<String> list = new ArrayList<String>();
						for (int i = 0; i < courseList.size(); i++) {
							list.add(StringUtils.chagneToString(courseList
									.get(i).get("typeId")));
						}
						intent.putExtras(mBundle);
						intent.putExtra("schoolId", schoolId);
						intent.putExtra("nickName", nickName);
						intent.putStringArrayListExtra("typeList", list);
						intent.setClass(context, SubCourseActivity.class);
						context.startActivity(intent);
					}
				}.start();

			}
		}.start();

	}

	public void init() {
		Intent intent = getIntent();
		IntentEntity ie = intent
				.getParcelableExtra("result");
		// The "data" entry holds the sort rows the adapter shows; each row is read for bsorName
		// and bsorId.
		data = ie.getMap();
		subCourseList = (ArrayList<HashMap<String, Object>>) data.get("data");
		schoolId = intent.getStringExtra("schoolId");
		nickName = intent.getStringExtra("nickName");
		// Replaces the field's empty default list; submit later appends newly subscribed ids to
		// it.
		list = intent.getStringArrayListExtra("typeList");
		((TextView) findViewById(R.id.title)).setText(nickName);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				me.finish();
			}
		});
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				content = "";
				// Joins every row's bsorId with commas, e.g. ids 2, 5 and 9 give "2,5,9", so
				// submit subscribes to all of them.
				for (int i = 0; i < subCourseList.size(); i++) {
					if (content == "")
						content += StringUtils.chagneToString(subCourseList
								.get(i).get("bsorId"));
					else
						content += ("," + StringUtils
								.chagneToString(subCourseList.get(i).get(
										"bsorId")));
				}
				submit();
			}
		});
		ListView listView = (ListView) findViewById(R.id.listView);
		subCourse = new subCourseAdapter(subCourseList);
		listView.setAdapter(subCourse);
	}
//	提交订阅列表（多选）
	public void submit() {
		// Splits the comma list back into ids, and each one is sent as a repeated typeIdList
		// parameter.
		final String[] con = content.split(",");
		new AsyncFormAction(me) {
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/course/CourseController/addCourseSubscribe.htm");
				addParam("schoolId", schoolId);
				for (int i = 0; i < con.length; i++) {
					addParam("typeIdList", con[i]);
				}
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				// Only a success field of "true" updates local state; any other reply leaves list
				// and the stored subscriptions unchanged.
				if (StringUtils.chagneToString(result.get("success")).equals(
						"true")) {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					// One timestamp is shared by every id in this submission.
					String time = sdf.format(new Date());
					for (int i = 0; i < con.length; i++) {
						list.add(con[i]);
						SubsrcibeDao.addSubsrcibe(me, con[i], time);
						// Redraws the rows so getView checks each bsorId against the grown list
						// again.
						subCourse.notifyDataSetChanged();
					}
				}
			}
		}.start();
	}

	static class ViewCache {
		private ImageView icon;
		private TextView title;
	}

	private class subCourseAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<HashMap<String, Object>> mData;

		public subCourseAdapter(List<HashMap<String, Object>> mData) {
			this.mData = mData;
			mInflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			// A null list shows as empty rather than throwing.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			final HashMap<String, Object> data = mData.get(position);
			ViewCache cache = null;
			// A new row is inflated when there is no recycled view or the recycled view has no
			// tag.
			if (convertView == null || convertView.getTag() == null) {
				cache = new ViewCache();
				convertView = mInflater.inflate(
						R.layout.subcourse_item, parent, false);
				cache.icon = (ImageView) convertView
						.findViewById(R.id.imageView);
				cache.title = (TextView) convertView
						.findViewById(R.id.textView);
			} else {
				cache = (ViewCache) convertView.getTag();
			}
			cache.title.setText(StringUtils.chagneToString(data.get("bsorName")));
			final String id = StringUtils.chagneToString(data.get("bsorId"));
			final TextView button = (TextView) convertView.findViewById(R.id.menu_1);
			final TextView text = (TextView) convertView.findViewById(R.id.menu_2);
			
			// A row whose bsorId is already in list shows menu_2; any other row shows menu_1, the
			// subscribe button.
			if (list.contains(id)) {
				text.setVisibility(View.VISIBLE);
			}else{
				button.setVisibility(View.VISIBLE);
			}
			// An isAll of 1 makes menu_2 visible on every row, whatever list holds.
			if(isAll == 1){
				text.setVisibility(View.VISIBLE);
			}
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Subscribes just this row: content becomes this single id, so submit sends
					// one typeIdList value.
					content = id;
					submit();
				}
			});
			return convertView;
		}
	}
}
