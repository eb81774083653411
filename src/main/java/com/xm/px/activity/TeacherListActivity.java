/*
 * Lists teachers, first filtered by the lable extra sent as keywords, and builds a row of category
 * buttons from a second request that needs no login. Tapping a category swaps the keywords filter
 * for its typeId, retitles the screen and reloads the list from empty. Tapping a teacher opens
 * their space by userId.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.NoLoginFormAction;
import com.xm.px.util.StringUtils;
import com.xm.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 按分类查到的名师（上方可换名师分类），点开看他的空间
 */
public class TeacherListActivity extends BaseActivity {
	TeacherListActivity me = this;

	public static void showActivity(Activity context, String lable) {
		Intent intent = new Intent();
		intent.setClass(context, TeacherListActivity.class);
		intent.putExtra("lable", lable);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.teacher_list);
		String lable = getIntent().getStringExtra("lable");
		((TextView) findViewById(R.id.title)).setText(lable);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		final PagedList list = new PagedList(me, (PullToRefreshListView) findViewById(R.id.listView),
				"http://203.0.113.10:8080/pxs/front/famous/getTeacherList.htm", "createtime", "userId",
				R.layout.teacher_list_item, new String[] { "name", "describe" }, new int[] { R.id.name, R.id.content });
		// This is put before load, so the very first page request already carries the keyword.
		list.params.put("keywords", lable);
		list.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> data = list.row(position);
				if (data != null)
					HomeOtherActivity.show(me, StringUtils.chagneToString(data.get("userId")), R.id.listView);
			}
		});
		list.load();
		// 名师分类：点一类只看这一类的老师
		final LinearLayout types = (LinearLayout) findViewById(R.id.menu);
		// The categories load independently of the list, so the first page may show before the
		// buttons appear.
		new NoLoginFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/front/famous/getClassType.htm");
				return super.start();
			}

			@Override
			public void doUI(String body) {
				HashMap<String, Object> result = RegiestActivity.parse(me, body);
				// A refused answer has already alerted in parse, and an answer without data just
				// leaves the bar empty.
				if (result == null || result.get("data") == null)
					return;
				for (final HashMap<String, Object> type : (ArrayList<HashMap<String, Object>>) result.get("data")) {
					final TextView tv = new TextView(me);
					// setPadding takes pixels, so each side gets 20 pixels.
					tv.setPadding(20, 20, 20, 20);
					tv.setText(StringUtils.chagneToString(type.get("name")));
					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// keywords is removed so the two filters never go together. put
							// replaces any typeId from an earlier tap, so only the last category
							// applies.
							list.params.remove("keywords");
							list.params.put("typeId", StringUtils.chagneToString(type.get("id")));
							((TextView) findViewById(R.id.title)).setText(tv.getText());
							list.load();
						}
					});
					types.addView(tv);
				}
			}
		}.start();
	}
}
