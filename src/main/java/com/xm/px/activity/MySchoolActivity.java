/*
 * Lists the schools linked to the current user and offers a button that leads to binding another.
 * onCreate builds the list, then initData requests the schools for PXUtils.getUid and swaps the
 * response into list and the adapter. When any activity started for a result comes back with
 * RESULT_OK, the list is reloaded. The cancel button finishes with RESULT_CANCELED for the caller
 * that opened this screen.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.util.PXUtils;
import com.xm.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Function: 学校 
 */
public class MySchoolActivity extends BaseActivity {

	SchoolSelectAdatper adapter;
	MySchoolActivity me = this;
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_school);
		initView();
		initData();
	}

	/**
	 * Started for a result with request code 3022, so the caller's onActivityResult can recognise
	 * the reply.
	 */
	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, MySchoolActivity.class);
		context.startActivityForResult(intent, 3022);
	}

	@SuppressWarnings("unchecked")
	private void initView() {
		ListView mListView = (ListView) findViewById(R.id.listView);
		adapter = new SchoolSelectAdatper(me, list);
		mListView.setAdapter(adapter);
		findViewById(R.id.cancel).setOnClickListener(onClickListener);	
		findViewById(R.id.ok).setOnClickListener(onClickListener);	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other result codes leave the current list untouched.
		if (resultCode == RESULT_OK)
			initData();
	}

	public void initData() {
		new AsyncFormAction(me) {
			@SuppressWarnings("unchecked")
			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/school/School/getUserSchoolList.htm");
				addParam("uid", PXUtils.getUid(me));
				return super.start();
			}
			@Override
			public void handle(HashMap<String, Object> result) {
				// The response's "data" list replaces the field, so it is passed to setData before
				// the notify.
				list = (ArrayList<HashMap<String, Object>>) result
						.get("data");
				adapter.setData(list);
				adapter.notifyDataSetChanged();
			};
			

			// Only asks the adapter to redraw; the data was already swapped in handle.
			public void doUI(HashMap<String, Object> result) {
				adapter.notifyDataSetChanged();
			};
		}.start();
	}

	public View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ok:
				BindSchoolActivity.showActivity(me);
				break;
			case R.id.cancel:
				// Tells the caller that nothing was chosen before this screen closes.
				setResult(RESULT_CANCELED);
				me.finish();
				break;
			default:
				break;
			}
		}
	};

	public class SchoolSelectAdatper extends BaseAdapter {
		private List<HashMap<String, Object>> mData;
		private LayoutInflater mInflater;

		public void setData(List<HashMap<String, Object>> mData) {
			this.mData = mData;
		}
		public SchoolSelectAdatper(Context context,
				List<HashMap<String, Object>> mData) {
			this.mData = mData;
			this.mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return null == mData ? 0 : mData.size();
		}

		/**
		 * Rows are read directly from mData by position, so no item object is returned.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			HashMap<String, Object> data = mData.get(position);
			ViewCache cache = null;
			// A new row view is inflated whenever there is no recycled view or the recycled view
			// has no tag.
			if (convertView == null || convertView.getTag() == null) {
				cache = new ViewCache();
				convertView = mInflater.inflate(R.layout.my_school_item,
						parent, false);
				cache.icon = (ImageView) convertView.findViewById(R.id.icon);
				cache.title = (TextView) convertView.findViewById(R.id.title);
			} else {
				cache = (ViewCache) convertView.getTag();
			}
			// The icon is hidden on every row; only the school name is shown, passed through
			// chagneToString.
			cache.icon.setVisibility(View.INVISIBLE);
			cache.title.setText(StringUtils.chagneToString(data.get("schoolName")));
			return convertView;
		}

	}

	public class ViewCache {
		private ImageView icon;
		private TextView title;

	}

}
