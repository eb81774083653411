/*
 * Lists the micro-lessons of a course and highlights the one whose id matches microId. A row click
 * either opens that lesson or shows a purchase toast. setData replaces the rows and recomputes the
 * single canWatch flag that every row's click handler reads.
 */
package com.xm.px.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.activity.CourseContentActivity;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.MessageBox;
import com.xm.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 课程里的微课列表（buy_course_content_item），microId 那一条高亮。
 * 能看（学校类型 "0"、已购买或免费课程）时点开微课，否则提示购买。
 */
public class BuyCourseContentAdapter extends BaseAdapter {
	private Activity activity;
	private PullToRefreshListView listView;
	private ArrayList<HashMap<String, Object>> data;
	private String microId;
	/**
	 * Stays false until setData is called, so rows bound only from the constructor's data show the
	 * toast.
	 */
	private boolean canWatch;

	public BuyCourseContentAdapter(Activity activity, ArrayList<HashMap<String, Object>> data, String microId,
			PullToRefreshListView listView) {
		this.activity = activity;
		this.data = data;
		this.microId = microId;
		this.listView = listView;
	}

	public void setData(ArrayList<HashMap<String, Object>> data, String schoolType, String payStatus, String isFree) {
		this.data = data;
		// Any one condition is enough. schoolType "1", payStatus "0" and isFree "1" give false;
		// changing payStatus to "1" gives true.
		canWatch = "0".equals(schoolType) || "1".equals(payStatus) || "0".equals(isFree);
	}

	public int getCount() {
		return data == null ? 0 : data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.buy_course_content_item, parent, false);
		}
		final HashMap<String, Object> row = data.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		// Cleared first, so a recycled row does not show the previous cover.
		icon.setImageDrawable(null);
		BaipeiContext.loadIcon(activity, listView, icon, Rows.text(row, "bmchCover"), position);
		((TextView) convertView.findViewById(R.id.title)).setText(Rows.text(row, "bmchTitle"));
		((TextView) convertView.findViewById(R.id.teacher)).setText(Rows.text(row, "nickname"));
		((TextView) convertView.findViewById(R.id.lable)).setText(Rows.text(row, "bmchLable"));
		((TextView) convertView.findViewById(R.id.content)).setText("简介：" + Rows.text(row, "bmchDescribe"));
		// Both colours are set explicitly, because a recycled view may still carry the highlight
		// from another row.
		convertView.setBackgroundResource(Rows.text(row, "bmchId").equals(microId) ? R.color.search_city_select
				: R.color.white);
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Read when clicked, not when bound, so a later setData changes the behaviour of
				// rows already on screen.
				if (canWatch) {
					CourseContentActivity.showActivity(activity, Rows.text(row, "bmchId"), R.id.listView);
				} else {
					MessageBox.toast(activity, "购买后才能观看");
				}
			}
		});
		return convertView;
	}
}
