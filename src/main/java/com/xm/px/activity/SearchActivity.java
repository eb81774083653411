/*
 * Runs a search screen with four tabs (training institution, topic, group, user), plus a
 * micro-course search, an account lookup and a city and area picker. Each search button sends a
 * FormAction request. Alongside it, the button records the URL and every name/value pair it sent
 * in findList, which goes with the response to SearchResultActivity so later pages can be fetched
 * by replaying it. The selected tab lives in type, which changeMenu sets and the requests read
 * when they send. szcode, cityName and area start from the launching intent and are replaced by
 * results from the city and area screens in onActivityResult.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.http.FormAction;
import com.xm.px.http.JsonHelper;
import com.xm.px.util.MessageBox;
import com.xm.px.util.PhoneDAO;
import com.xm.px.util.PhoneUtils;
import com.xm.px.util.StringUtils;
import com.xm.px.util.UserDao;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchActivity extends BaseActivity {

	SearchActivity me = this;
	private int type = 0;// 0 培训机构 1 话题 2 群组 3 用户
	/**
	 * These defaults last only until init runs, which overwrites both from the launching intent's
	 * extras; they become null if the screen was started without those extras.
	 */
	private String szcode = "500000";
	private String cityName = "重庆市";
	/**
	 * District filter, sent only by the type-0 find request; cleared whenever a new city is chosen
	 * and set from the area screen's result.
	 */
	private String area = "";
	private TextView content;
	private TextView menu1;
	private TextView menu2;
	private TextView menu3;
	private TextView menu4;
	private LinearLayout menu5;
	private LinearLayout menu6;
	private LinearLayout menu7;
	private LinearLayout find;
	private TextView key;
	/**
	 * Request code matched in onActivityResult for a result that carries both a city and an area.
	 */
	public static int ADDRESS = 1001;
	public static int TYPE = 1002;
	/**
	 * Log of the last request: entry 0 is the URL and later entries are "name,value" strings.
	 * Paging params are not recorded because the result screen appends its own currentPage and
	 * pageResults. It is cleared before each search so entries from an earlier request are not
	 * replayed.
	 */
	final ArrayList<String> findList = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);
		init();
	}
	public void text(){
	}
	/**
	 * Passes the city to search in under the keys that init reads back.
	 */
	public static void showActivity(Activity act, String cityName,
			String cityCode) {
		Intent intent = new Intent();
		intent.putExtra("cityName", cityName);
		intent.putExtra("cityCode", cityCode);
		intent.setClass(act, SearchActivity.class);
		act.startActivity(intent);
	}

	/**
	 * Must run after setContentView, since every lookup here needs the inflated layout.
	 */
	public void init() {
		Intent intent = getIntent();
		cityName = intent.getStringExtra("cityName");
		szcode = intent.getStringExtra("cityCode");
		((TextView) findViewById(R.id.city)).setText(cityName);
		content = (TextView) findViewById(R.id.content);
		menu1 = (TextView) findViewById(R.id.menu_1);
		menu2 = (TextView) findViewById(R.id.menu_2);
		menu3 = (TextView) findViewById(R.id.menu_3);
		menu4 = (TextView) findViewById(R.id.menu_4);
		menu5 = (LinearLayout) findViewById(R.id.menu_5);
		menu6 = (LinearLayout) findViewById(R.id.menu_6);
		menu7 = (LinearLayout) findViewById(R.id.menu_7);
		key = (TextView) findViewById(R.id.key);
		find = (LinearLayout) findViewById(R.id.find);
		
		// The four tab headers split the screen width evenly, e.g. 1080 px gives each 270 px, with
		// integer division dropping any remainder.
		int widthPx = PhoneUtils.getDisplyer(me)[0];
		menu1.setLayoutParams(new LinearLayout.LayoutParams(widthPx/4, LinearLayout.LayoutParams.MATCH_PARENT));
		menu2.setLayoutParams(new LinearLayout.LayoutParams(widthPx/4, LinearLayout.LayoutParams.MATCH_PARENT));
		menu3.setLayoutParams(new LinearLayout.LayoutParams(widthPx/4, LinearLayout.LayoutParams.MATCH_PARENT));
		menu4.setLayoutParams(new LinearLayout.LayoutParams(widthPx/4, LinearLayout.LayoutParams.MATCH_PARENT));
		
		// One shared listener dispatches on view id for every button and tab.
		findViewById(R.id.cancel).setOnClickListener(clickListener);
		findViewById(R.id.city).setOnClickListener(clickListener);
		findViewById(R.id.search).setOnClickListener(clickListener);
		findViewById(R.id.search1).setOnClickListener(clickListener);
		findViewById(R.id.search2).setOnClickListener(clickListener);
		findViewById(R.id.find).setOnClickListener(clickListener);
		findViewById(R.id.address).setOnClickListener(clickListener);
		menu1.setOnClickListener(clickListener);
		menu2.setOnClickListener(clickListener);
		menu3.setOnClickListener(clickListener);
		menu4.setOnClickListener(clickListener);
	}
	
	/**
	 * Keyword search for the topic, group and user tabs. Each case sets its endpoint and sends the
	 * key text only when it is non-empty, so an empty box queries the endpoint with no keyword
	 * filter.
	 */
	public void search() {
		findList.clear();
		new FormAction(me, R.id.find) {
			@Override
			public void send(Handler handler) {
				switch (type) {
				case 1:
					this.setUrl("http://203.0.113.10:8080/pxs/search/course/searchtopic.htm");
					findList.add("http://203.0.113.10:8080/pxs/search/course/searchtopic.htm");
					String key1 = StringUtils.chagneToString(key.getText());
					if(!StringUtils.isEmpty(key1)){
						addParam("keywords", key1);
						findList.add("keywords,"+key1);
					}
					break;
				case 2:
					this.setUrl("http://203.0.113.10:8080/pxs/search/course/searchgroups.htm");
					findList.add("http://203.0.113.10:8080/pxs/search/course/searchgroups.htm");
					String key2 = StringUtils.chagneToString(key.getText());
					if(!StringUtils.isEmpty(key2)){
						addParam("keywords", key2);
						findList.add("keywords,"+key2);
					}
					break;
				case 3:
					this.setUrl("http://203.0.113.10:8080/pxs/search/course/searchuser.htm");
					findList.add("http://203.0.113.10:8080/pxs/search/course/searchuser.htm");
					String key3 = StringUtils.chagneToString(key.getText());
					if(!StringUtils.isEmpty(key3)){
						addParam("keywords", key3);
						findList.add("keywords,"+key3);
					}
					break;
				}
				// Always page 1 with 10 rows; the result screen requests any further pages.
				addParam("currentPage", "1");
				addParam("pageResults", "10");
				super.send(handler);
			}

			@Override
			public void handle(String result) {
				// type is read when the response arrives and passed as a string, which the result
				// screen uses to choose its adapter.
				Intent intent = new Intent();
				intent.putExtra("data", result);
				intent.putExtra("type", "" + type);
				intent.putStringArrayListExtra("findList", findList);
				SearchResultActivity.showActivity(me, intent);
			}
		}.submit();
	}

	/**
	 * def first restores all four headers to the unselected look, then the chosen header loses its
	 * background and turns gray. Topic (1) and user (3) share the menu6 panel and the find button
	 * and differ only in the prompt text. Institution (0) and group (2) each show their own panel
	 * and hide find. A position outside 0–3 leaves every header unselected and type unchanged.
	 */
	public void changeMenu(int postion) {
		def();
		if (postion == 0) {
			type = 0;
			menu1.setBackgroundDrawable(null);
			menu1.setTextColor(getBaseContext().getResources().getColorStateList(
					R.color.grayText));
			menu5.setVisibility(View.VISIBLE);
			menu6.setVisibility(View.GONE);
			menu7.setVisibility(View.GONE);
			find.setVisibility(View.GONE);
		} else if (postion == 1) {
			type = 1;
			// Clearing the keyword keeps text typed under another tab from being sent with this
			// one.
			key.setText("");
			menu2.setBackgroundDrawable(null);
			menu2.setTextColor(getBaseContext().getResources().getColorStateList(
					R.color.grayText));
			menu5.setVisibility(View.GONE);
			menu6.setVisibility(View.VISIBLE);
			menu7.setVisibility(View.GONE);
			find.setVisibility(View.VISIBLE);
			content.setText("查找附近的话题");
		} else if (postion == 2) {
			type = 2;
			key.setText("");
			menu3.setBackgroundDrawable(null);
			menu3.setTextColor(getBaseContext().getResources().getColorStateList(
					R.color.grayText));
			menu5.setVisibility(View.GONE);
			menu6.setVisibility(View.GONE);
			menu7.setVisibility(View.VISIBLE);
			find.setVisibility(View.GONE);
		} else if (postion == 3) {
			type = 3;
			key.setText("");
			menu4.setBackgroundDrawable(null);
			menu4.setTextColor(getBaseContext().getResources().getColorStateList(
					R.color.grayText));
			menu5.setVisibility(View.GONE);
			menu6.setVisibility(View.VISIBLE);
			menu7.setVisibility(View.GONE);
			find.setVisibility(View.VISIBLE);
			content.setText("查找附近的人");
		}
	}

	/**
	 * Unselected look for all four headers; changeMenu relies on it running first so only one
	 * header stays highlighted.
	 */
	public void def() {
		menu1.setBackgroundResource(R.drawable.regiest_background);
		menu1.setTextColor(getBaseContext().getResources().getColorStateList(
				R.color.whiteTextColor));
		menu2.setBackgroundResource(R.drawable.regiest_background);
		menu2.setTextColor(getBaseContext().getResources().getColorStateList(
				R.color.whiteTextColor));
		menu3.setBackgroundResource(R.drawable.regiest_background);
		menu3.setTextColor(getBaseContext().getResources().getColorStateList(
				R.color.whiteTextColor));
		menu4.setBackgroundResource(R.drawable.regiest_background);
		menu4.setTextColor(getBaseContext().getResources().getColorStateList(
				R.color.whiteTextColor));
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				me.finish();
				break;
			case R.id.city:
				CitySelectActivity.showActivity(me, cityName, szcode);
				break;
			case R.id.menu_1:
				changeMenu(0);
				break;
			case R.id.menu_2:
				changeMenu(1);
				break;
			case R.id.menu_3:
				changeMenu(2);
				break;
			case R.id.menu_4:
				changeMenu(3);
				break;
			// Looks up a user by the account typed in home_code. A buinId of "0" in the reply
			// means no match; any other value opens that user's home screen.
			case R.id.search:
				final EditText code = (EditText) findViewById(R.id.home_code);
				new AsyncFormAction(me) {
					@Override
					public boolean start() {
						this.setUrl("http://203.0.113.10:8080/pxs/front/apply/getUserId.htm");
						addParam("account", code.getText());
						return super.start();
					}

					@Override
					public void handle(HashMap<String, Object> result) {
						if (StringUtils
								.chagneToString(result.get("buinId"))
								.equals("0")) {
							MessageBox.toast(me, "该云课堂号不存在");
						} else {
							HomeOtherActivity.show(me, StringUtils
									.chagneToString(result.get("buinId")),
									R.id.search);
						}
					}
				}.start();
				break;
			case R.id.search1:
				search();
				break;
			// Fetches the areas of the current city and opens the area picker with the reply's
			// data list; a blank reply opens nothing.
			case R.id.address:
				new FormAction(me) {
					@Override
					public void send(Handler handler) {
						setUrl("http://203.0.113.10:8080/pxs/search/course/findschoolarea.htm");
						addParam("szcode", szcode);
						super.send(handler);
					}

					@Override
					public void handle(String result) {
						if (StringUtils.isNotBlank(result)) {
							AddressSelectActivity.showActivity(me, cityName, szcode,
									(ArrayList<HashMap<String, Object>>) JsonHelper.getObject(result, HashMap.class).get("data"));
						}
					}
				}.submit();
				break;
			// Micro-course search; its result screen always opens with type "4", whatever tab is
			// selected.
			case R.id.search2:
				findList.clear();
				new FormAction(me, R.id.find) {
					@Override
					public void send(Handler handler) {
						this.setUrl("http://203.0.113.10:8080/pxs/search/course/searchcourse.htm");
						findList.add("http://203.0.113.10:8080/pxs/search/course/searchcourse.htm");
						TextView microKey = (TextView) findViewById(R.id.micro_key);
						TextView teacher = (TextView) findViewById(R.id.teacher);
						String lable = StringUtils.chagneToString(microKey.getText());
						// Text equal to this prompt string is treated as unfilled, so no label
						// filter is sent; the lecturer field below follows the same rule.
						if(!lable.equals("请输入关键字")){
							addParam("lable", lable);
							findList.add("lable,"+lable);
						}
						String lecturer = StringUtils.chagneToString(teacher.getText());
						if(!lecturer.equals("教师名称")){
							addParam("lecturer", lecturer);
							findList.add("lecturer,"+lecturer);
						}
						
						addParam("isJxsp", "1");
						findList.add("isJxsp,1");
						addParam("currentPage", "1");
						addParam("pageResults", "10");
						super.send(handler);
					}

					@Override
					public void handle(String result) {
						// 4 表示微课搜索结果
						Intent intent = new Intent();
						intent.putExtra("data", result);
						intent.putExtra("type", "4");
						intent.putStringArrayListExtra("findList", findList);
						SearchResultActivity.showActivity(me, intent);
					}
				}.submit();
				break;
			// Nearby search: type 0 filters by city code and area, while types 1–3 send only their
			// endpoint. Every branch then adds searchType 1 and the stored coordinates.
			case R.id.find:
				findList.clear();
				new FormAction(me) {
					@Override
					public void send(Handler handler) {
						switch (type) {
						case 0:
							this.setUrl("http://203.0.113.10:8080/pxs/search/course/searchschool.htm");
							findList.add("http://203.0.113.10:8080/pxs/search/course/searchschool.htm");
							// schools of the chosen city
							addParam("szcode", szcode);
							findList.add("szcode," + szcode);
							addParam("area", area);
							findList.add("area," + area);
							break;
						case 1:
							this.setUrl("http://203.0.113.10:8080/pxs/search/course/searchtopic.htm");
							findList.add("http://203.0.113.10:8080/pxs/search/course/searchtopic.htm");
							break;
						case 2:
							this.setUrl("http://203.0.113.10:8080/pxs/search/course/searchgroups.htm");
							findList.add("http://203.0.113.10:8080/pxs/search/course/searchgroups.htm");
							break;
						case 3:
							this.setUrl("http://203.0.113.10:8080/pxs/search/course/searchuser.htm");
							findList.add("http://203.0.113.10:8080/pxs/search/course/searchuser.htm");
							break;
						}

						addParam("searchType", "1");
						findList.add("searchType,1");
						// The stored location is split as "longitude,latitude"; when it is blank,
						// both go out empty. An entry such as "longitude," splits into a single
						// part on the result screen, so empty values are not replayed on later
						// pages.
						String location = PhoneDAO.getParamValue(me, "lon_loc");
						String longitude = "";
						String latitude = "";
						if (StringUtils.isNotBlank(location)) {
							String[] maps = location.split(",");
							longitude = maps[0];
							latitude = maps[1];
						}
						addParam("longitude", longitude);
						findList.add("longitude,"+longitude);
						addParam("latitude", latitude);
						findList.add("latitude,"+latitude);

						addParam("currentPage", "1");
						addParam("pageResults", "10");
						super.send(handler);
					}

					@Override
					public void handle(String result) {
						Intent intent = new Intent();
						intent.putExtra("data", result);
						intent.putExtra("type", "" + type);
						intent.putStringArrayListExtra("findList", findList);
						SearchResultActivity.showActivity(me, intent);
					}
				}.submit();

				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (3006 == requestCode) {
				cityName = data.getStringExtra("name");
				szcode = data.getStringExtra("szcode");
				UserDao.insertCity(me, cityName, szcode);
				((TextView) findViewById(R.id.city)).setText(cityName);
				area = ""; // the area belonged to the old city
				((TextView) findViewById(R.id.address)).setText(area);
			} else if (ADDRESS == requestCode) {
				// the area screen may have changed the city too
				cityName = data.getStringExtra("cityName");
				szcode = data.getStringExtra("szcode");
				((TextView) findViewById(R.id.city)).setText(cityName);
				area = data.getStringExtra("name");
				((TextView) findViewById(R.id.address)).setText(area);
			}
		}
	}
}
