/*
 * Shows friend rows with a checkbox and keeps the ticked ids in a set that survives view
 * recycling. A row click toggles its id in that set, and getList joins the set into one string.
 */
package com.xm.px.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.util.BaipeiContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/** 勾选好友（begin_group_chat_item），getList() 返回选中的 id，每个后面跟一个逗号 */
public class AddByFriendAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<HashMap<String, Object>> data;
	/**
	 * Insertion-ordered, so getList lists ids in the order they were ticked; unticking and then
	 * re-ticking an id moves it to the end.
	 */
	private LinkedHashSet<String> selected = new LinkedHashSet<String>();

	public AddByFriendAdapter(Activity activity, ArrayList<HashMap<String, Object>> data) {
		this.activity = activity;
		this.data = data;
	}

	/**
	 * Every id is followed by a comma, including the last: ticking "3" then "7" gives "3,7,". With
	 * nothing ticked the builder stays empty.
	 */
	public String getList() {
		StringBuilder sb = new StringBuilder();
		for (String id : selected) {
			sb.append(id).append(",");
		}
		return sb.toString();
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
			convertView = activity.getLayoutInflater().inflate(R.layout.begin_group_chat_item, parent, false);
		}
		HashMap<String, Object> row = data.get(position);
		final String id = Rows.text(row, "id");
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		// Reset to the default head first, so a recycled row does not keep the previous friend's
		// avatar.
		icon.setImageResource(R.drawable.user_head);
		BaipeiContext.loadSDCardIcon(activity, icon, Rows.icon(row, "id"));
		String remark = Rows.text(row, "remark");
		((TextView) convertView.findViewById(R.id.name)).setText(remark.length() > 0 ? remark : Rows.text(row, "nickname"));
		final CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
		// Restored from the set on every bind, because the CheckBox belongs to a recycled view and
		// not to the row.
		check.setChecked(selected.contains(id));
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// remove returns false when the id was absent, so one click either unticks or
				// ticks.
				if (!selected.remove(id)) {
					selected.add(id);
				}
				check.setChecked(selected.contains(id));
			}
		});
		return convertView;
	}
}
