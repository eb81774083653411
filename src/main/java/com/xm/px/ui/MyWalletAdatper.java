/*
 * Binds wallet records to my_wallet_item rows showing a title, a signed amount and a time. The
 * same row layout serves both record types, so setData only replaces the list.
 */
package com.xm.px.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/** 钱包收支记录（my_wallet_item）：标题、金额（收入 +，支出 -）、时间；两个页签同一种行 */
public class MyWalletAdatper extends BaseAdapter {
	private Activity activity;
	private ArrayList<HashMap<String, Object>> data;

	public MyWalletAdatper(Activity activity, ArrayList<HashMap<String, Object>> data, PullToRefreshListView listView,
			int type) {
		this.activity = activity;
		this.data = data;
	}

	public void setData(ArrayList<HashMap<String, Object>> data, int type) {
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
			convertView = activity.getLayoutInflater().inflate(R.layout.my_wallet_item, parent, false);
		}
		HashMap<String, Object> row = data.get(position);
		((TextView) convertView.findViewById(R.id.title)).setText(Rows.text(row, "title"));
		// 金额带符号：支出为负
		String m = Rows.text(row, "money");
		// The sign comes from the first character only: "-12.5" shows "-￥12.5" in red, and "30"
		// shows "+￥30" in the title colour.
		boolean out = m.startsWith("-");
		TextView money = (TextView) convertView.findViewById(R.id.money);
		// substring(1) drops the minus so it is not printed twice; an empty amount shows "+￥".
		money.setText((out ? "-￥" + m.substring(1) : "+￥" + m));
		// The colour is set on every bind, so a recycled row does not keep the red of an expense.
		money.setTextColor(activity.getResources().getColor(out ? R.color.red : R.color.title));
		((TextView) convertView.findViewById(R.id.time)).setText(Rows.time(row, "time"));
		return convertView;
	}
}
