/*
 * Shows the current city passed in and a list of cities fetched from the server. Picking one
 * returns its name and szcode with RESULT_OK. The list field backs a SimpleAdapter. The reply of
 * the no-login request is parsed by RegiestActivity.parse, and when it holds data, it replaces the
 * list contents and notifies the adapter.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.NoLoginFormAction;
import com.xm.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 选择城市：返回 RESULT_OK 和 "name"、"szcode"（请求码 3006）
 */
public class CitySelectActivity extends BaseActivity {
	CitySelectActivity me = this;
	/**
	 * The same list object is handed to the adapter. It is only ever cleared and refilled, never
	 * reassigned, so the adapter keeps showing it.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	public static void showActivity(Activity context, String cityName, String szcode) {
		Intent intent = new Intent();
		intent.setClass(context, CitySelectActivity.class);
		intent.putExtra("name", cityName);
		intent.putExtra("szcode", szcode);
		context.startActivityForResult(intent, 3006);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.city_select);
		((TextView) findViewById(R.id.now_city)).setText("当前城市：" + StringUtils.chagneToString(getIntent().getStringExtra("name")));
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.listView);
		// Only each row's name is displayed. szcode stays in the map for the click handler.
		final BaseAdapter adapter = new SimpleAdapter(this, list, R.layout.city_select_item, new String[] { "name" }, new int[] { R.id.city_item_label });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// Both values go through chagneToString, so the caller always gets Strings
				// whatever types the server sent.
				intent.putExtra("name", StringUtils.chagneToString(list.get(position).get("name")));
				intent.putExtra("szcode", StringUtils.chagneToString(list.get(position).get("szcode")));
				setResult(RESULT_OK, intent);
				me.finish();
			}
		});
		new NoLoginFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/sys/area/city.htm");
				return super.start();
			}

			@Override
			public void doUI(String body) {
				// doUI receives the raw body. If parse yields null or the reply has no data, the
				// list stays as it was.
				HashMap<String, Object> result = RegiestActivity.parse(me, body);
				if (result != null && result.get("data") != null) {
					// The list is cleared before refilling, so a repeated reply does not duplicate
					// cities.
					list.clear();
					list.addAll((ArrayList<HashMap<String, Object>>) result.get("data"));
					adapter.notifyDataSetChanged();
				}
			}
		}.start();
	}
}
