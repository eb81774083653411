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

/** 销售记录（sell_order_item）：买家头像、课程名、买家、金额、时间 */
public class SellOrderAdapter extends BaseAdapter {
	private Activity activity;
	private PullToRefreshListView listView;
	private ArrayList<HashMap<String, Object>> data;

	public SellOrderAdapter(Activity activity, ArrayList<HashMap<String, Object>> data, PullToRefreshListView listView) {
		this.activity = activity;
		this.data = data;
		this.listView = listView;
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
			convertView = activity.getLayoutInflater().inflate(R.layout.sell_order_item, parent, false);
		}
		HashMap<String, Object> row = data.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.user_head);
		BaipeiContext.loadIcon(activity, listView, icon, Rows.icon(row, "buyerId"), position);
		((TextView) convertView.findViewById(R.id.title)).setText(Rows.text(row, "courseName"));
		((TextView) convertView.findViewById(R.id.name)).setText("买家：" + Rows.text(row, "buyerName"));
		((TextView) convertView.findViewById(R.id.price)).setText("￥" + Rows.text(row, "price"));
		((TextView) convertView.findViewById(R.id.time)).setText(Rows.time(row, "createtime"));
		return convertView;
	}
}
