/*
 * Binds analysis rows, choosing the image key and type label from the row's type. A click opens
 * ResolveContentActivity with the row's bcprId. setData replaces the list.
 */
package com.xm.px.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.activity.ResolveContentActivity;
import com.xm.px.util.BaipeiContext;
import com.xm.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/** 习题解析列表（resolve_item）：点开解析内容。type "1" 视频解析，"2" 图片解析 */
public class ResolveAdapter extends BaseAdapter {
	private Activity activity;
	private PullToRefreshListView listView;
	private ArrayList<HashMap<String, Object>> data;

	/**
	 * listView is passed on to loadIcon together with the row position.
	 */
	public ResolveAdapter(Activity activity, PullToRefreshListView listView, ArrayList<HashMap<String, Object>> data) {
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
			convertView = activity.getLayoutInflater().inflate(R.layout.resolve_item, parent, false);
		}
		final HashMap<String, Object> row = data.get(position);
		// Only "1" counts as video; "2" and any other or empty value are shown as image analysis.
		boolean video = "1".equals(Rows.text(row, "type"));
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		// Cleared before loading, so a recycled row does not keep the previous picture.
		icon.setImageDrawable(null);
		// Video rows load from cover, image rows from imgUrl.
		BaipeiContext.loadIcon(activity, listView, icon, Rows.text(row, video ? "cover" : "imgUrl"), position);
		((TextView) convertView.findViewById(R.id.title)).setText(Rows.text(row, "title"));
		((TextView) convertView.findViewById(R.id.type)).setText(video ? "视频解析" : "图片解析");
		((TextView) convertView.findViewById(R.id.time)).setText(Rows.time(row, "time"));
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Read at click time from the row map captured when the view was bound.
				ResolveContentActivity.showActivity(activity, Rows.text(row, "bcprId"));
			}
		});
		return convertView;
	}
}
