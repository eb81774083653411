/*
 * Binds the list given at construction to exercise rows. On a click it starts ExerciseActivity
 * with the row's micrId as an Intent extra.
 */
package com.xm.px.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.activity.ExerciseActivity;
import com.xm.px.util.BaipeiContext;

import java.util.ArrayList;
import java.util.HashMap;

/** 有习题的微课（exercise_item）：封面、标题、讲师、题数；点开做题 */
public class ExerciseAdapter extends BaseAdapter {
	private Activity activity;
	/**
	 * No setter replaces this list, so new rows must be added to this same list.
	 */
	private ArrayList<HashMap<String, Object>> data;

	public ExerciseAdapter(Activity activity, ArrayList<HashMap<String, Object>> data) {
		this.activity = activity;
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
			convertView = activity.getLayoutInflater().inflate(R.layout.exercise_item, parent, false);
		}
		final HashMap<String, Object> row = data.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		// Cleared first, so a recycled row does not keep the previous cover.
		icon.setImageDrawable(null);
		BaipeiContext.loadSDCardIcon(activity, icon, Rows.text(row, "cover"));
		((TextView) convertView.findViewById(R.id.title)).setText(Rows.text(row, "title"));
		((TextView) convertView.findViewById(R.id.teacher)).setText(Rows.text(row, "nickname"));
		((TextView) convertView.findViewById(R.id.course_count)).setText("共" + Rows.text(row, "count") + "题");
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// The extra name and the row key are both spelled micrId.
				intent.putExtra("micrId", Rows.text(row, "micrId"));
				ExerciseActivity.showActivity(activity, intent);
			}
		});
		return convertView;
	}
}
