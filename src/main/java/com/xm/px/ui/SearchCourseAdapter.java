package com.xm.px.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.util.BaipeiContext;
import com.xm.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/** 微课搜索结果（search_course_result_item）：封面、标题、标签、讲师、类型、价格；点击由页面处理 */
public class SearchCourseAdapter extends BaseAdapter {
	private Activity activity;
	private PullToRefreshListView listView;
	private ArrayList<HashMap<String, Object>> data;

	public SearchCourseAdapter(Activity activity, PullToRefreshListView listView, ArrayList<HashMap<String, Object>> data) {
		this.activity = activity;
		this.listView = listView;
		this.data = data;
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
			convertView = activity.getLayoutInflater().inflate(R.layout.search_course_result_item, parent, false);
		}
		HashMap<String, Object> row = data.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		icon.setImageDrawable(null);
		BaipeiContext.loadIcon(activity, listView, icon, Rows.text(row, "string_cover"), position);
		((TextView) convertView.findViewById(R.id.title)).setText(Rows.text(row, "text_title"));
		((TextView) convertView.findViewById(R.id.lable)).setText(Rows.text(row, "text_lable"));
		((TextView) convertView.findViewById(R.id.teacher)).setText(Rows.text(row, "text_uname"));
		// 和收藏时一样，按视频、音频、文件、图片的顺序取第一个
		String type = "";
		if ("1".equals(Rows.text(row, "int_is_video"))) {
			type = "视频";
		} else if ("1".equals(Rows.text(row, "int_is_audio"))) {
			type = "音频";
		} else if ("1".equals(Rows.text(row, "int_is_file"))) {
			type = "文件";
		} else if ("1".equals(Rows.text(row, "int_is_img"))) {
			type = "图片";
		}
		((TextView) convertView.findViewById(R.id.type)).setText(type);
		String price = Rows.text(row, "string_price");
		boolean free = price.length() == 0 || Float.valueOf(price) == 0;
		((TextView) convertView.findViewById(R.id.price)).setText(free ? "免费" : "￥" + price);
		return convertView;
	}
}
