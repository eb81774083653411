/*
 * Shows a local list of areas passed in by the caller and returns the one picked. Each entry is a
 * String array whose first element is displayed. The whole array comes back as "city" with
 * RESULT_OK. Cancel finishes without setting a result, which gives RESULT_CANCELED.
 */
package com.xm.px.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.xm.px.R;

import java.util.ArrayList;

/**
 * 选择地区（本地数据）：调用方把 PhoneDAO.getAreas 的结果放在 "citys"，
 * 选中后返回 "city" = {名称, id, 是否还有下一级}
 */
public class CityActivity extends BaseActivity {
	CityActivity me = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.city);
		// The list sits in a Bundle extra named citys, under the key citys, and is cast without a
		// check.
		final ArrayList<String[]> citys = (ArrayList<String[]>) getIntent().getBundleExtra("citys").getSerializable("citys");
		ArrayList<String> names = new ArrayList<String>();
		// names is filled in the same order as citys, so a list position indexes both.
		for (String[] city : citys)
			names.add(city[0]);
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new ArrayAdapter<String>(me, R.layout.city_item, R.id.city, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// A String array is Serializable, so the whole entry is returned as is, not just
				// its displayed name.
				intent.putExtra("city", citys.get(position));
				setResult(RESULT_OK, intent);
				me.finish();
			}
		});
		// No result is set, so the caller sees RESULT_CANCELED.
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
	}
}
