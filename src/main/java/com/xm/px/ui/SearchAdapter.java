package com.xm.px.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.activity.AgencyActivity;
import com.xm.px.activity.HomeOtherActivity;
import com.xm.px.activity.TopicActivity;
import com.xm.px.util.BaipeiContext;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 学校、话题、群、用户的搜索结果（search_result_item）。type："0" 学校，"1" 话题，"2" 群，"3" 用户。
 * 点学校打开学校主页，点话题打开话题，点用户打开他的空间。
 */
public class SearchAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<HashMap<String, Object>> data;
	private String type;

	public SearchAdapter(Activity activity, ArrayList<HashMap<String, Object>> data, String type) {
		this.activity = activity;
		this.data = data;
		this.type = type;
	}

	public void setData(ArrayList<HashMap<String, Object>> data) {
		this.data = data;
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
			convertView = activity.getLayoutInflater().inflate(R.layout.search_result_item, parent, false);
		}
		HashMap<String, Object> row = data.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.user_head);
		BaipeiContext.loadSDCardIcon(activity, icon, Rows.text(row, "string_cover"));
		((TextView) convertView.findViewById(R.id.title)).setText(Rows.text(row, "text_title"));
		String content;
		if ("1".equals(type)) {
			content = Rows.text(row, "text_uname");
		} else if ("2".equals(type)) {
			content = Rows.text(row, "int_count") + "人";
		} else {
			content = Rows.text(row, "text_describe");
		}
		((TextView) convertView.findViewById(R.id.content)).setText(content);
		String distance = Rows.text(row, "string_distance");
		((TextView) convertView.findViewById(R.id.time)).setText(
				distance.length() > 0 ? distance : Rows.time(row, "string_time"));
		final String id = Rows.text(row, "long_id");
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ("0".equals(type)) {
					AgencyActivity.showActivity(activity, id, R.id.listView);
				} else if ("1".equals(type)) {
					TopicActivity.showActivity(activity, R.id.listView, id);
				} else if ("3".equals(type)) {
					HomeOtherActivity.show(activity, id, R.id.listView);
				}
			}
		});
		return convertView;
	}
}
