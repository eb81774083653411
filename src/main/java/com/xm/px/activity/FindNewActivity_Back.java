/*
 * Shows a list screen headed by an advertisement panel, filled from JSON cached through PhoneDAO
 * and then from a server request keyed by the stored school. The server's flat category list is
 * regrouped into pairs, which are cached and kept in memory, and initView flattens them again for
 * the adapter. onCreate runs init, initData and clearCache in that order. The data map lets a
 * later initData redraw without a request; request code 3022 in onActivityResult clears it to
 * reload. The "schoolId" param, kept as "uid,schoolId", ties together init, the request's start
 * and handle.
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
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.JsonHelper;
import com.xm.px.http.NoLoginFormAction;
import com.xm.px.ui.FindNewAdapter;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.OnItemSubjectClickListener;
import com.xm.px.util.OnLoadImgListener;
import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneDAO;
import com.xm.px.util.PhoneUtils;
import com.xm.px.util.StringUtils;
import com.xm.px.util.UserDao;
import com.xm.px.widget.AdvPanel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FindNewActivity_Back extends BaseActivity {
	private TextView title;
	private AdvPanel advPanel;
	/**
	 * Replaced, saved through UserDao and shown only on a RESULT_OK result for request code 3006.
	 */
	private String szcode = "500000";
	private String cityName = "重庆市";
	SharedPreferences sharedPrefs;
	FindNewAdapter mAdapter = null;
	/**
	 * Holds the rows as pairs; the adapter is built with null instead, and initView hands it a
	 * flattened list.
	 */
	ArrayList<ArrayList<HashMap<String,Object>>> datas=new ArrayList<ArrayList<HashMap<String,Object>>>();
	FindNewActivity_Back me=this;
	private String schoolName;
	
	@Override
	protected void onStart() {
		// advPanel exists by now because onCreate, which calls init, runs before onStart.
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
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
		setContentView(R.layout.find_new);
		
		// initView, reached from initData, uses title, advPanel and mAdapter, so init must come
		// first.
		init();
		initData();
		clearCache();
		
	}
	
	public void init() {
		title = (TextView) findViewById(R.id.title);
		View head = getLayoutInflater().inflate(R.layout.find_new_head, null);
		advPanel = (AdvPanel) head.findViewById(R.id.adv_panel);
		advPanel.setOnItemSubjectClickListener(new OnItemSubjectClickListener() {
			@Override
			public void onClick(View view, int type, int itemType, Object... onClickListenerParams) {
				// Casts assume the panel passes a URL string and an Integer; other argument types
				// throw.
				PXUtils.paserUrl(me,(String) onClickListenerParams[0],(Integer)onClickListenerParams[1]);
			}
		});
		int w = PhoneUtils.getDisplyer(me)[0] - getResources().getDimensionPixelSize(R.dimen.index_topic_margin2);
		// Integer math keeps a 430:215 ratio: w=860 gives 184900/430=430.
		int h = w * 215 / 430;
		ViewGroup.LayoutParams lp = advPanel.getLayoutParams();
		lp.height = h;
		
		// Reset the stored school when it was saved for another user
		if ((PhoneDAO.getParamValue(me,"schoolId") == null) || (!PhoneDAO.getParamValue(me,"schoolId").split(",")[0].equals(PXUtils.getUid(me)))) {
			// The first token of "uid,schoolId" must be the current uid; otherwise both school
			// params are reset to defaults.
			PhoneDAO.delParam(me,"schoolId");
			PhoneDAO.delParam(me,"schoolType");
			PhoneDAO.insertParam(me,"schoolId","-1, 1");
			PhoneDAO.insertParam(me,"schoolType","0");
		}
		
		
		ListView mListView = (ListView) findViewById(R.id.listView);
		// Added before setAdapter below, as older Android ListView versions require.
		mListView.addHeaderView(head);
		
		mAdapter = new FindNewAdapter(me.getApplicationContext(), null, me);
		mAdapter.setOnItemSubjectClickListener(new OnItemSubjectClickListener() {

			@Override
			public void onClick(View view, int position, int type, Object... onClickListenerParams) {
				String uri = (String) onClickListenerParams[0];
				PXUtils.paserUrl(me,uri,R.id.listview);
			}
		});
		
		
		mAdapter.setOnLoadImgListener(new OnLoadImgListener() {
			
			@Override
			public void onLoadImg(ImageView img, String url, int position, Object... params) {
				BaipeiContext.loadSDCardIcon(me,img,url);
			}
		});
		
		findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainActivity.show(me, 1);
			}
		});
		mListView.setAdapter(mAdapter);
		
		findViewById(R.id.school).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SchoolSelectActivity.showActivity(me);
			}
		});
	}
	
	private void clearCache() {
		sharedPrefs=getSharedPreferences("chache_cleartime",Context.MODE_PRIVATE);
		String time = sharedPrefs.getString("cleartime", "0");
		String now = PXUtils.shortDf.format(new Date());
		// Runs PXUtils.clearCache only when today's formatted date differs from the saved one; "0"
		// guarantees a clear on first use.
		if (!now.equals(time)) {
			PXUtils.clearCache(me);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString("cleartime", now);
			editor.commit();
		}
	}
	
	/**
	 * The last shown lists under "advList" and "sortList"; null forces initData to read the cache
	 * and call the server.
	 */
	private HashMap<String, Object> data = null;
	public void initData() {
		// A second call with loaded data only redraws; no request is made.
		if(data != null) {
			ArrayList<HashMap<String, Object>> advs = (ArrayList<HashMap<String, Object>>) data.get("advList");
			ArrayList<ArrayList<HashMap<String, Object>>> sortList = (ArrayList<ArrayList<HashMap<String, Object>>>) data.get("sortList");
			initView(advs, sortList);
		} else {
			String str = PhoneDAO.getParamValue(me,"sortList");
			ArrayList<HashMap<String, Object>> advs = null;
			data = new HashMap<String, Object>();
			ArrayList<ArrayList<HashMap<String, Object>>> types ;
			// A blank cache gives an empty list and advs remains null, so initView receives a
			// non-null row list.
			if(StringUtils.isNotBlank(str)) {
				types = JsonHelper.getObject(str, ArrayList.class);
			} else {
				types = new  ArrayList<ArrayList<HashMap<String, Object>>>();
			}
			
			str = PhoneDAO.getParamValue(me,"advList");
			if(str != null && !str.equals(""))
				advs = JsonHelper.getObject(str, ArrayList.class);
			// The cached rows are shown at once, then refreshed when the request completes.
			initView(advs, types);
			
			data.put("advList", advs);
			data.put("sortList", types);
			
			new NoLoginFormAction(me){
				ArrayList<HashMap<String, Object>> advs;
				// Parsed results passed from handle to doUI; items stays null unless the response
				// held a sortList.
				ArrayList<ArrayList<HashMap<String, Object>>> items;
				@Override
				public boolean start() {
					setUrl("http://203.0.113.10:8080/pxs/base/home/index.htm");
					// Sends the school id part of "uid,schoolId" when the uid part matches, e.g.
					// "42,7" for uid "42" gives sid=7; any other case sends "0".
					if ((PhoneDAO.getParamValue(me,"schoolId") != null) && (PhoneDAO.getParamValue(me,"schoolId").split(",")[0].equals(PXUtils.getUid(me)))) {
						addParam("sid", PhoneDAO.getParamValue(me,"schoolId").split(",")[1]);
					} else {
						addParam("sid", "0");
					}
					return super.start();
				}

				@Override
				public void handle(String result) {
					HashMap<String,Object> resultData;
					try {
						resultData = JsonHelper.getObject(result, HashMap.class);
					} catch (Exception e) {
						// Parse errors drop the response without updating the screen, since items
						// remains null.
						return;
					}
					if (Boolean.TRUE.equals(resultData.get("success"))) {
						// The stored school is rewritten from a successful response that names one. It is
						// tagged with the current uid so the ownership checks in init and start accept it.
						if (resultData.get("schoolId") != null) {
							PhoneDAO.delParam(me,"schoolId");
							PhoneDAO.delParam(me,"schoolType");
							PhoneDAO.insertParam(me,"schoolId",PXUtils.getUid(me) + "," + resultData.get("schoolId"));
							PhoneDAO.insertParam(me,"schoolType","" + resultData.get("isOfficial"));
						}
						if (resultData.get("data") != null) {
							HashMap<String, Object> meatData = (HashMap<String, Object>) resultData.get("data");
							schoolName = StringUtils.chagneToString(resultData.get("schoolName"));
							
							advs = (ArrayList<HashMap<String, Object>>) meatData.get("advList");
							ArrayList<HashMap<String, Object>> sortList = (ArrayList<HashMap<String, Object>>) meatData.get("sortList");
							if(sortList != null) {
								// Group the entries in pairs; the second slot is null for an odd tail
								items = new ArrayList<ArrayList<HashMap<String, Object>>>();
								// Steps by two: five entries give i=0, 2, 4, so three pairs, the
								// last being [entry 4, null]. Only "img" and "uri" are copied.
								for(int i = 0 ; i < sortList.size(); i += 2) {
									HashMap<String, Object>map = new HashMap<String, Object>();
									HashMap<String,Object>map1 = new HashMap<String, Object>();
									map.put("img", sortList.get(i).get("img"));
									map.put("uri", sortList.get(i).get("uri"));
									
									if(i + 1 < sortList.size()) {
										map1.put("img", sortList.get(i + 1).get("img"));
										map1.put("uri", sortList.get(i + 1).get("uri"));
									} else {
										map1 = null;
									}
									ArrayList<HashMap<String,Object>> maps = new ArrayList<HashMap<String,Object>>(2); 
									maps.add(map);
									maps.add(map1);
									items.add(maps);
								}
								// The pairs replace both the in-memory lists and the JSON caches,
								// so a cold start later reads them back as pairs.
								data.put("advList", advs);
								data.put("sortList", items);
								
								
								PhoneDAO.delParam(me,"advList");
								PhoneDAO.insertParam(me, "advList", JsonHelper.createJson(advs));
								
								PhoneDAO.delParam(me,"sortList");
								PhoneDAO.insertParam(me, "sortList", JsonHelper.createJson(items));
							}
						}
					}
				}
				@Override
				public void doUI(String result) {
					// Only a response that yielded pairs triggers a redraw.
					if (items != null)
						initView(advs, items);
				}
			}.start();
		}
	}
	/**
	 * datas is replaced and the adapter gets its entries before it is notified. schoolName stays
	 * null until a server response supplies it.
	 */
	private void initView(ArrayList<HashMap<String, Object>> advs,ArrayList<ArrayList<HashMap<String, Object>>> sortList) {
		title.setText(schoolName);
		advPanel.setAdvImgs(advs);
		datas = sortList;
		// the adapter shows the pairs' items one by one (a cached list may hold plain items)
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		// A null list is treated as empty. Rows that are maps are added as is, and pair rows
		// contribute their non-null members, so [[a,b],[c,null]] becomes [a,b,c].
		for (Object row : sortList == null ? new ArrayList<Object>() : (ArrayList<?>) sortList)
			if (row instanceof HashMap) items.add((HashMap<String, Object>) row);
			else for (Object m : (ArrayList<?>) row) if (m != null) items.add((HashMap<String, Object>) m);
		mAdapter.setData(items);
		mAdapter.notifyDataSetChanged();
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			
			}
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			if (requestCode == 3006) {
				cityName = data.getStringExtra("name");
				szcode = data.getStringExtra("szcode");
				UserDao.insertCity(me, cityName, szcode);
				((TextView)findViewById(R.id.city)).setText(cityName);
			}
			
			if (requestCode == 3022) {
				// With data cleared, initData rebuilds from the cache and asks the server again.
				me.data = null;
				initData();
			}
		}
		
	}
}
