/*
 * Shows the first level of resource categories, fetched from the server, in a plain list. Tapping
 * a category either lists its courses or drills down through FindMoreActivity, and search opens
 * FindActivity. init binds a SimpleAdapter to the shared list field before initData sends the
 * request. The response then replaces the list contents and notifies the adapter.
 */
package com.xm.px.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.xm.px.R;
import com.xm.px.http.NoLoginFormAction;
import com.xm.px.util.PhoneDAO;
import com.xm.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 资源分类（主界面第二个选项卡）：第一级分类，点开后由 FindMoreActivity 逐级往下；标题栏的搜索进入发现页 FindActivity
 */
public class CourseTypeActivity extends BaseActivity {
	CourseTypeActivity me = this;
	/**
	 * These are the adapter's backing rows; doUI replaces them all at once instead of appending.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.course_type);
		init();
		initData();
	}

	public void init() {
		findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FindActivity.showActivity(me);
			}
		});
		ListView listView = (ListView) findViewById(R.id.listView);
		adapter = new SimpleAdapter(this, list, R.layout.course_type_item, new String[] { "name" }, new int[] { R.id.name });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> data = list.get(position);
				String name = StringUtils.chagneToString(data.get("name"));
				// 同 FindMoreActivity：0 是最后一级，直接查课程
				if ("0".equals(StringUtils.chagneToString(data.get("sortType")))) {
					CourseListActivity.showActivity(me, name);
				} else {
					// Every other category passes its numeric id and name to FindMoreActivity,
					// which loads the next level.
					FindMoreActivity.showActivity(me, Long.valueOf(StringUtils.chagneToString(data.get("id"))), name);
				}
			}
		});
	}

	public void initData() {
		new NoLoginFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/base/base/newSort.htm");
				addParam("tp", "1");
				String schoolId = PhoneDAO.getParamValue(me, "schoolId");
				// sid is sent only when a school id is stored. The stored value is comma-separated
				// and its second field is used, so "x,42" sends "42".
				if (schoolId != null)
					addParam("sid", schoolId.split(",")[1]);
				addParam("currentPage", "1");
				// Only page 1 with up to 100 rows is requested, and no further pages are loaded.
				addParam("pageResults", "100");
				return super.start();
			}

			@Override
			public void doUI(String body) {
				HashMap<String, Object> result = RegiestActivity.parse(me, body);
				// When parse returns null or the result has no data, the current list stays
				// unchanged.
				if (result != null && result.get("data") != null) {
					list.clear();
					list.addAll((ArrayList<HashMap<String, Object>>) result.get("data"));
					adapter.notifyDataSetChanged();
				}
			}
		}.start();
	}
}
