/*
 * Shows the search results handed over by the search screen and fetches more pages by replaying
 * the recorded request. onCreate parses the reply's data list and feeds it to sequenceData as a
 * slide-2 load. Later slides call onRefresh or onMore, which move currentPage and call findMore,
 * whose reply again passes through sequenceData. Type "4" marks micro-course results, which get
 * their own adapter, item click and a long-click menu for saving favorites; every other type uses
 * SearchAdapter. onRefreshComplete pushes seaList into whichever adapter is active, stops the pull
 * indicator and scrolls to oldPostion.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.xm.px.R;
import com.xm.px.entity.MenuItem;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.http.JsonHelper;
import com.xm.px.ui.PopMenuView;
import com.xm.px.ui.SearchAdapter;
import com.xm.px.ui.SearchCourseAdapter;
import com.xm.px.util.CollectionDao;
import com.xm.px.util.ListHelper;
import com.xm.px.util.MessageBox;
import com.xm.px.util.PXUtils;
import com.xm.px.util.StringUtils;
import com.xm.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchResultActivity extends BaseActivity {
	SearchResultActivity me = this;
	SearchAdapter seaAdapt = null;
	SearchCourseAdapter seaCouAdapt = null;
	// 查询状态
	private int currentPage = 1;
	private String type;
	private PullToRefreshListView listview;
	private ArrayList<HashMap<String, Object>> seaList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<String> findList = new ArrayList<String>();
	/**
	 * Row to scroll to after each load, set by sequenceData or, when a request fails, from the
	 * current scroll position.
	 */
	private int oldPostion = 0;
	/**
	 * The first slide-2 event only stops the indicator and requests nothing; every later one goes
	 * to onRefresh.
	 */
	private boolean firstCome = true;
	private PopMenuView<Object> longClickPopMenu = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_result);
		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		String data = intent.getStringExtra("data");
		HashMap<String, Object> datamap = JsonHelper.getObject(data,
				HashMap.class);
		ArrayList<HashMap<String, Object>> res = (ArrayList<HashMap<String, Object>>) datamap
				.get("data");
		// init must run before sequenceData, which reads listview and the adapter that init
		// creates.
		init();
		initLongClick();
		sequenceData(2, res);
		listview.setSelection(0);
	}

	public static void showActivity(Activity act, Intent intent) {
		intent.setClass(act, SearchResultActivity.class);
		act.startActivity(intent);
	}

	/**
	 * The adapter is chosen once from type, and onRefreshComplete must update that same adapter.
	 */
	public void init() {
		findList = getIntent().getStringArrayListExtra("findList");
		findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						me.finish();
					}
				});
		listview = (PullToRefreshListView) findViewById(R.id.listView);
		// 根据type技术查询微课
		if (type.equals("4")) {
			seaCouAdapt = new SearchCourseAdapter(me,listview, seaList);
			listview.setAdapter(seaCouAdapt);
		} else {
			seaAdapt = new SearchAdapter(me, seaList, type);
			listview.setAdapter(seaAdapt);
		}
		// 监听事件
		listview.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			@Override
			public void onSlide(final int slide) {
				// Slide 2 steps back a page through onRefresh; any other value steps forward
				// through onMore.
				if (slide == 2) {
					// 上滑，上拉刷新
					if (firstCome) {
						firstCome = false;
						listview.onRefreshComplete();
					} else {
						me.onRefresh(slide);
					}
				} else {
					me.onMore(slide);
				}
			}
		});
		// 单机微课展示微课界面
		if (type.equals("4")) {
			listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// Subtracting the header count maps the list position to an index in seaList.
					int p = arg2 - listview.getHeaderViewsCount();
					HashMap<String, Object> item = seaList.get(p);
					ArrayList<MenuItem<Object>> longClickMenus = new ArrayList<MenuItem<Object>>();
					longClickMenus.add(new MenuItem(1, "添加收藏",
							R.drawable.plus));
					longClickPopMenu.setData(longClickMenus);
					longClickPopMenu.setIndex(p);
					longClickPopMenu.setMap(item);
					longClickPopMenu.showAtLocation(arg1);
					return true;
				}
			});
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					Intent intent = new Intent();
					intent.putExtra("id",
							StringUtils.chagneToString(seaList.get(arg2 - 1)
									.get("long_id")));
					//类型接收（ 判断是否是免费还是报名	） 
					intent.putExtra("coursePrice", (String)seaList.get(arg2-1).get("string_price_t"));
					MicroCourseActivity.showActivity(me, intent);
				}
			});
		}
	}

	/**
	 * Rebuilds the original request from findList: entry 0 becomes the URL and each later
	 * "name,value" entry is split on commas. An entry that splits into one part, such as "area,"
	 * with an empty value, is skipped. The caller has already moved currentPage.
	 */
	public void findMore(final int slide) {
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				this.setUrl(findList.get(0));
				for (int i = 1; i < findList.size(); i++) {
					if (findList.get(i).split(",").length != 1) {
						this.addParam(findList.get(i).split(",")[0], findList
								.get(i).split(",")[1]);
					}
				}
				this.addParam("currentPage", "" + currentPage);
				this.addParam("pageResults", "10");
				// If the request does not start, the page step is undone and the list is still
				// completed so the refresh indicator stops.
				if (!super.start()) {
					currentPage = slide == 2 ? currentPage + 1 : currentPage - 1;
					oldPostion = listview.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result
						.get("data");
				sequenceData(slide, list);
			}

			@Override
			protected void error(HashMap<String, Object> result) {
				super.error(result);
				currentPage = slide == 2 ? currentPage + 1 : currentPage - 1;
				oldPostion = listview.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
		}.start();
	}

	/**
	 * For slide 2, the view keeps its place by offsetting the first visible row by the new row
	 * count. Otherwise it lands on the first new row, unless the total would pass 30, when it aims
	 * at 30 minus the new count; e.g. 30 held plus 10 new gives row 20. The same 30 and long_id go
	 * to ListHelper.fillData, whose result replaces seaList.
	 */
	private void sequenceData(final int slide,
			ArrayList<HashMap<String, Object>> list) {
		if (slide == 2) {
			oldPostion = listview.getFirstVisiblePosition() + list.size();
		} else {
			int oldSize = me.seaList.size();
			int newSize = list.size();
			if (oldSize + newSize <= 30) {
				oldPostion = oldSize;
			} else {
				oldPostion = 30 - newSize;
			}
		}
		if (type.equals("4")) {
			seaList = ListHelper.fillData(seaList, list, "long_id", 30, slide);
		} else {
			seaList = ListHelper.fillData(seaList, list, "long_id", 30, slide);
		}
		me.onRefreshComplete(slide);
	}
	private void initLongClick(){
		longClickPopMenu = new PopMenuView<Object>(me);
		longClickPopMenu.setOnMenuItemSelectedListener(new PopMenuView.OnMenuItemSelectedListener<Object>() {
			public void onItemSelected(View view, int position, MenuItem<Object> result) {
				HashMap<String, Object> item = longClickPopMenu.getMap();
				switch (result.getId()) {
				case 1:
					// The toasts below show that true means the item is not yet saved and false
					// means it already is.
					boolean canCollect = CollectionDao.findCollectionByMicroId(me,StringUtils.chagneToString(item.get("long_id")),PXUtils.getUid(me));
					if(canCollect){
						HashMap<String,Object> map = new HashMap<String,Object>();
						map.put("microId", StringUtils.chagneToString(item.get("long_id")));
						map.put("courseId", StringUtils.chagneToString(item.get("long_bcin_id")));
						map.put("microCover", StringUtils.chagneToString(item.get("string_cover")));
						// microType takes the first flag equal to "1" in the order video, audio,
						// file, image (1–4); if none is set, no microType is stored.
						if(item.get("int_is_video")!=null&&String.valueOf(item.get("int_is_video")).equals("1")){
							map.put("microType", "1");
						}else if(item.get("int_is_audio")!=null&&String.valueOf(item.get("int_is_audio")).equals("1")){
							map.put("microType", "2");
						}else if(item.get("int_is_file")!=null&&String.valueOf(item.get("int_is_file")).equals("1")){
							map.put("microType", "3");
						}else if(item.get("int_is_img")!=null&&String.valueOf(item.get("int_is_img")).equals("1")){
							map.put("microType", "4");
						}
						map.put("microTitle", (String) item.get("text_title"));
						map.put("microPrice", (String) item.get("string_price"));
						map.put("coursePrice", (String) item.get("string_price_t"));
						map.put("microLable", (String) item.get("text_lable"));
						map.put("microLecture", (String) item.get("text_uname"));
						map.put("userId", PXUtils.getUid(me));
						CollectionDao.addCollection(me,map);
						MessageBox.toast(me, "课程收藏成功");
					}else{
						MessageBox.toast(me, "该课程已经收藏");
					}
					break;
				}
			}
		});
	}
	public void onMore(int slide) {
		currentPage = currentPage + 1;
		findMore(slide);
	}

	/**
	 * At page 1 there is no earlier page: currentPage drops to 0, is reset to 1, and only the
	 * indicator stops, with no request.
	 */
	public void onRefresh(int slide) {
		currentPage = currentPage - 1;
		if (currentPage < 1) {
			currentPage = 1;
			listview.onRefreshComplete();
		} else {
			findMore(slide);
		}

	}

	/**
	 * Shared completion step for loads and failed requests: refreshes the active adapter from
	 * seaList, then restores the scroll to oldPostion.
	 */
	private void onRefreshComplete(int state) {
		// 区别微课和别的东西
		if (type.equals("4")) {
			seaCouAdapt.setData(seaList);
			seaCouAdapt.notifyDataSetChanged();
		} else {
			seaAdapt.setData(seaList);
			seaAdapt.notifyDataSetChanged();
		}
		listview.onRefreshComplete();
		listview.setSelection(oldPostion);
	}

}
