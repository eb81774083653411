/*
 * Binds home and column entries to find_new_item rows. Image loading goes to an OnLoadImgListener
 * and clicks go to an OnItemSubjectClickListener. Both listeners are optional and are read at bind
 * or click time.
 */
package com.xm.px.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.util.OnItemSubjectClickListener;
import com.xm.px.util.OnLoadImgListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 首页、栏目页的条目（find_new_item）：图片 img（由 OnLoadImgListener 加载）、名称、标签，
 * 点击回调 OnItemSubjectClickListener，参数为条目的 uri
 */
public class FindNewAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<HashMap<String, Object>> data;
	private OnLoadImgListener onLoadImgListener;
	private OnItemSubjectClickListener onItemSubjectClickListener;

	public FindNewAdapter(Context context, ArrayList<HashMap<String, Object>> data, Activity activity) {
		this.data = data;
		this.activity = activity;
	}

	public void setData(ArrayList<HashMap<String, Object>> data) {
		this.data = data;
	}

	public void setOnLoadImgListener(OnLoadImgListener listener) {
		this.onLoadImgListener = listener;
	}

	public void setOnItemSubjectClickListener(OnItemSubjectClickListener listener) {
		this.onItemSubjectClickListener = listener;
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

	/**
	 * position is final so the click handler reports the row it was bound for.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.find_new_item, parent, false);
		}
		HashMap<String, Object> row = data.get(position);
		ImageView img = (ImageView) convertView.findViewById(R.id.img);
		// Cleared so a recycled row does not keep the previous image; without a listener the image
		// stays empty.
		img.setImageDrawable(null);
		if (onLoadImgListener != null) {
			onLoadImgListener.onLoadImg(img, Rows.text(row, "img"), position);
		}
		((TextView) convertView.findViewById(R.id.title)).setText(Rows.text(row, "name"));
		((TextView) convertView.findViewById(R.id.lable)).setText(Rows.text(row, "lable"));
		// Captured at bind time, so the click reports the uri of the row this view was last bound
		// to.
		final String uri = Rows.text(row, "uri");
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onItemSubjectClickListener != null) {
					// The item id is always 0 here; FriendsAdapter uses this argument to tell its
					// two buttons apart.
					onItemSubjectClickListener.onClick(v, position, 0, uri);
				}
			}
		});
		return convertView;
	}
}
