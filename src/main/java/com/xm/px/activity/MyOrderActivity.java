/*
 * Lists the user's purchase orders, paged by createtime and keyed by biinId, with the course name,
 * price, time and a paid or unpaid label. Tapping a paid order opens its course's micro-lectures.
 * Tapping an unpaid one sends its details to the payment screen, and a long press deletes the
 * order by biinId.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.xm.px.R;
import com.xm.px.util.StringUtils;
import com.xm.px.widget.PullToRefreshListView;

import java.util.HashMap;

/**
 * 我的订单：已付款的订单打开课程的微课列表，未付款的去付款，长按删除
 */
public class MyOrderActivity extends BaseActivity {
	MyOrderActivity me = this;

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, MyOrderActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_order);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		final PagedList list = new PagedList(me, (PullToRefreshListView) findViewById(R.id.listView),
				"http://203.0.113.10:8080/pxs/eback/IndentController/getBuyIndentList.htm", "createtime", "biinId",
				R.layout.my_order_item, new String[] { "courseName", "price", "createtime" },
				new int[] { R.id.name, R.id.price, R.id.time }) {
			@Override
			void bind(View view, HashMap<String, Object> data) {
				// Only a payStatus whose text is exactly "1" counts as paid; any other value, or
				// none, shows unpaid. The label is set on every bind, so a recycled row view never
				// keeps the previous row's label.
				setText(view, R.id.type, "1".equals(StringUtils.chagneToString(data.get("payStatus"))) ? "已付款" : "未付款");
			}
		};
		list.deletable("http://203.0.113.10:8080/pxs/eback/IndentController/deleteMyIndentInfo.htm", "biinId");
		list.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> data = list.row(position);
				if (data == null)
					return;
				Intent intent = new Intent();
				if ("1".equals(StringUtils.chagneToString(data.get("payStatus")))) {
					intent.putExtra("courseId", StringUtils.chagneToString(data.get("courseId")));
					MyOrderMicroActivity.showActivity(me, intent);
				} else {
					// Name, order id and price go as one-element arrays, one entry for this one
					// order. The order's biinId travels under the key bideId, and the course id
					// under bcinId.
					intent.putExtra("name", new String[] { StringUtils.chagneToString(data.get("courseName")) });
					intent.putExtra("bideId", new String[] { StringUtils.chagneToString(data.get("biinId")) });
					intent.putExtra("price", new String[] { StringUtils.chagneToString(data.get("price")) });
					intent.putExtra("bcinId", StringUtils.chagneToString(data.get("courseId")));
					PaymentActivity.showActivity(me, intent);
				}
			}
		});
		list.load();
	}
}
