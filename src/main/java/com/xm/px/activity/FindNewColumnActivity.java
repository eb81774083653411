/*
 * Shows one channel's contents: a list whose header holds an ad panel, filled from a single
 * request keyed by the "url" extra held in itemId. The network action parses the reply twice. Its
 * handle step copies advList and sortList into the action's own advs and items fields. Its doUI
 * step reads channelTitle for the caption, shows or hides the ad panel, and gives items to the
 * adapter. Tapping an item passes its first extra argument, a URI string, to PXUtils.paserUrl, and
 * the cancel view closes the screen.
 */
package com.xm.px.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.JsonHelper;
import com.xm.px.http.NoLoginFormAction;
import com.xm.px.ui.FindNewAdapter;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.OnItemSubjectClickListener;
import com.xm.px.util.OnLoadImgListener;
import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneUtils;
import com.xm.px.widget.AdvPanel;

import java.util.ArrayList;
import java.util.HashMap;

public class FindNewColumnActivity extends BaseActivity {
	

	SharedPreferences sharedPrefs;

	private ListView mListView;
	FindNewAdapter mAdapter = null;

	ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();

	FindNewColumnActivity me = this;
	private AdvPanel advPanel;
	private TextView title;
	private String itemId;

	/**
	 * advPanel is only assigned in init during onCreate, so these forwards depend on onCreate
	 * having already run, which the activity lifecycle ensures.
	 */
	@Override
	protected void onStart() {
		advPanel.onStart();
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		advPanel.onStop();
		super.onStop();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.find_new_column);
		title = (TextView) findViewById(R.id.caption);
		// Activities started through showActivity carry no "title" extra, so for them the caption
		// is filled only when doUI finds a channelTitle.
		title.setText(getIntent().getStringExtra("title"));
		this.init();
		this.initData();
	}

	public static void showActivity(Context context, String itemId) {
		Intent intent = new Intent();
		// Concatenating with "" turns a null itemId into the text "null" rather than a missing
		// extra.
		intent.putExtra("url", itemId + "");
		intent.setClass(context, FindNewColumnActivity.class);
		context.startActivity(intent);
	}

	public void init() {

		View head = getLayoutInflater().inflate(R.layout.find_new_head, null);
		itemId = getIntent().getStringExtra("url");
		advPanel = (AdvPanel) head.findViewById(R.id.adv_panel);
		// The panel spans the screen width less 20dp and keeps a 430:215 shape; for example, w =
		// 1040 px gives h = 1040 * 215 / 430 = 520 px.
		int w = PhoneUtils.getDisplyer(me)[0] - PhoneUtils.DpToPix(me, 20);
		int h = w * 215 / 430;

		ViewGroup.LayoutParams lp = advPanel.getLayoutParams();
		lp.height = h;

		// The panel stays hidden until doUI finds at least one ad, so an empty ad list takes no
		// space.
		advPanel.setVisibility(View.GONE);

		mListView = (ListView) findViewById(R.id.listView);
		// The header is added before setAdapter, which older ListView versions require.
		mListView.addHeaderView(head);
		mAdapter = new FindNewAdapter(me.getApplicationContext(), mList, me);
		mAdapter.setOnItemSubjectClickListener(new OnItemSubjectClickListener() {
			@Override
			public void onClick(View v, int type, int position, Object... obj) {
				String uri = (String) obj[0];
				PXUtils.paserUrl(me, uri, R.id.listview);
			}
		});

		mAdapter.setOnLoadImgListener(new OnLoadImgListener() {
			
			@Override
			public void onLoadImg(ImageView img, String imgurl, int position, Object... objs) {
				BaipeiContext.loadSDCardIcon(me, img, imgurl);
			}
		});
		
		mListView.setAdapter(mAdapter);
		
		findViewById(R.id.cancel).setOnClickListener(onClickListener);
	}

	public void footerButton(int pos) {
	}

	/**
	 * The spinner is hidden on each way out: when start fails, when doUI cannot parse the reply,
	 * and after doUI fills the views.
	 */
	public void initData() {
		final ProgressBar pb = (ProgressBar) findViewById(R.id.loading);
		new NoLoginFormAction(me) {
			ArrayList<HashMap<String, Object>> advs;

			ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/base/home/items.htm");
				addParam("itemId", itemId + "");
				boolean flag = super.start();
				// A false result from super.start means no request went out and doUI will not
				// come, so the spinner is cleared here.
				if (!flag) {
					pb.setVisibility(View.GONE);
				}
				return flag;
			}

			@Override
			public void handle(String string) {
				HashMap<String, Object> map = null;
				try {
					map = JsonHelper.getObject(string, HashMap.class);
				} catch (Exception e) {
					return;
				}
				// Only a Boolean TRUE success flag fills the lists; otherwise advs stays null and
				// items stays the empty list created above.
				if (Boolean.TRUE.equals(map.get("success"))) {
					HashMap<String, Object> data = (HashMap) map.get("data");
					if (data != null) {
						advs = (ArrayList) data.get("advList");
						items = (ArrayList) data.get("sortList");
					}
				}
				
			}
			
			@Override
			public void doUI(String string) {
				HashMap<String, Object> map = null;
				try {
					map = JsonHelper.getObject(string, HashMap.class);
				} catch (Exception e) {
					pb.setVisibility(View.GONE);
					return;
				}
				if (Boolean.TRUE.equals(map.get("success"))) {
					HashMap<String, Object> data = (HashMap) map.get("data");
					if(data != null && data.get("channelTitle") != null)
						title.setText(data.get("channelTitle").toString());
				}
				// A null or empty ad list keeps the header panel hidden; one or more ads are
				// handed to the panel and shown.
				if (advs == null || advs.size() == 0) {
					advPanel.setVisibility(View.GONE);
				} else {
					advPanel.setAdvImgs(advs);
					advPanel.setVisibility(View.VISIBLE);
				}
				// The adapter gets the list built by handle, so this step must follow handle for
				// rows to appear.
				mList = items;
				mAdapter.setData(mList);
				mAdapter.notifyDataSetChanged();
				pb.setVisibility(View.GONE);
			}
		}.start();
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				me.finish();
				break;
			}
		}
	};

}
