/*
 * Lets the user walk down a category tree one level at a time, starting from the pid and name
 * given to showActivity. initData fetches each level; the reply's list becomes the adapter's data
 * and is appended to findMoreLists, whose index follows nowIndex. Tapping an entry of sortType "1"
 * goes a level deeper, sortType "0" opens the course list for the breadcrumb path, and cancel
 * steps back a level or closes the screen at the top.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.JsonHelper;
import com.xm.px.http.NoLoginFormAction;
import com.xm.px.util.PhoneDAO;
import com.xm.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FindMoreActivity extends BaseActivity {
	FindMoreActivity me = this;

	private ListView listView;

	private courseAdapter courseAdapter;
	private ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
	private Intent intent;
	private String name = null;
	private int type = 0;

	private TextView label;

	public static void showActivity(Activity context,long pid,String name) {
		Intent intent = new Intent();
		intent.putExtra("pid", pid+"");
		intent.putExtra("name", name);
		intent.setClass(context, FindMoreActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.find_more);
		initView();
		initData();

	}

	private void initView() {
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going back drops the current level's list, shows the previous one and trims the
				// last word of the breadcrumb, so "A B C" becomes "A B".
				if(nowIndex<=0){
					me.finish();
				}else {
					findMoreLists.remove(nowIndex);
					nowIndex--;
					mList = findMoreLists.get(nowIndex);
					courseAdapter.setData(mList);
					courseAdapter.notifyDataSetChanged();
					String[] text = alltName.split(" ");
					alltName = "";
					for (int i = 0; i < (text.length-1); i++) {
						if(StringUtils.isBlank(alltName)){
							alltName = text[i];
						}else {
							alltName = alltName+" "+text[i];
						}
					}
					label.setText(alltName);
				}
			}
		});
		ListView listView = (ListView) findViewById(R.id.listView);
		courseAdapter = new courseAdapter(mList);

		listView.setAdapter(courseAdapter);
	}

	public void initData() {
		intent = getIntent();
		// selectId is blank only on the first call, so the extras are read once; deeper calls
		// append selectName to the breadcrumb instead.
		if(StringUtils.isBlank(selectId)){
			selectId = intent.getStringExtra("pid");
			selectName = intent.getStringExtra("name");
			alltName = intent.getStringExtra("name");
		}else{
			alltName = alltName+" "+selectName;
		}
		label = (TextView) findViewById(R.id.lable);
		label.setText(alltName);
		new NoLoginFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://" + "203.0.113.10:8080"
						+ "/pxs/base/base/newSort.htm");
				// tp is the level plus two, so the first level sends 2; sid is the second
				// comma-separated field of the stored schoolId.
				addParam("tp","" + (nowIndex+2));
				addParam("pid",selectId);
				addParam("lable",selectName);
				addParam("sid", PhoneDAO.getParamValue(me, "schoolId").split(",")[1]);
				addParam("currentPage", 1+"");
				addParam("pageResults", 100+"");
				return super.start();
			}

			@Override
			public void handle(String result) {
				HashMap<String, Object> resultData = null;
				try {
					resultData = (HashMap<String, Object>) JsonHelper.getObject(result, HashMap.class);
				} catch (Exception e) {
					// An unparseable reply leaves the list as it was, kept as this level's list.
					findMoreLists.add(mList);
					return;
				}
				mList = (ArrayList<HashMap<String, Object>>) resultData.get("data");
				findMoreLists.add((ArrayList<HashMap<String, Object>>) resultData.get("data"));
			}

			@Override
			public void doUI(String result) {
				courseAdapter.setData(mList);
				courseAdapter.notifyDataSetChanged();
			}
		}.start();
	}

	private class courseAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<HashMap<String, Object>> mData;

		public courseAdapter(List<HashMap<String, Object>> mData2) {
			mData = mData2;
			mInflater = getLayoutInflater();
		}

		public void setData(List<HashMap<String, Object>> mData) {
			this.mData = mData;
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final HashMap<String, Object> datas = mData.get(position);
			View view = mInflater.inflate(R.layout.course_type_item, parent, false);// 获得View对象
			TextView tv = (TextView) view.findViewById(R.id.name);
			tv.setText((String)datas.get("name"));

			// The breadcrumb is captured when the row is bound, so tapping a sortType "0" row
			// passes the current path with this entry's name appended.
			final String text = alltName +" "+datas.get("name");

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(((String) datas.get("sortType")).equals("0")){
						CourseListActivity.showActivity(me,text);
					}else if(((String) datas.get("sortType")).equals("1")){
						// Level and selection are advanced before the fetch, since initData builds
						// the request from selectId and selectName.
						nowIndex++;
						selectId = datas.get("id").toString();
						selectName = datas.get("name").toString();
						initData();
					}
				}
			});
			return view;
		}
	}

	/**
	 * nowIndex counts levels below the starting one, selectId and selectName hold the entry being
	 * fetched, and alltName is the space-joined path shown in the label.
	 */
	private int nowIndex = 0;
	private String selectId = "";
	private String selectName = "";
	private String alltName = "";

	private ArrayList<ArrayList<HashMap<String, Object>>> findMoreLists = new ArrayList<ArrayList<HashMap<String, Object>>>();
}
