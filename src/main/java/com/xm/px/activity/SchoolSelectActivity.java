/*
 * Lets a user pick among the schools linked to their account and returns the chosen school id to
 * the caller. On start it reads the saved selection from PhoneDAO, fetches the user's school list
 * from the server and hands it to the inner adapter, which marks the row that matches the current
 * schoolId. A tap saves the new choice and finishes with RESULT_OK. A long press offers leaving
 * the school, which calls the server and reloads the list from its reply, or adding a home-screen
 * shortcut whose icon is downloaded in the background. The list field and the adapter's data must
 * be replaced together, because the click handlers index into the field while rows are drawn from
 * the adapter.
 */
package com.xm.px.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.entity.MenuItem;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.ui.ConfirmDialog;
import com.xm.px.ui.PopupWinDialog;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.BitmapCache;
import com.xm.px.util.MessageBox;
import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneDAO;
import com.xm.px.util.ShortcutHelper;
import com.xm.px.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SchoolSelectActivity extends BaseActivity {

	SchoolSelectAdatper adapter;
	SchoolSelectActivity me = this;
	/**
	 * Rows as returned by the server, read through the keys schoolId, schoolName and isOfficial;
	 * each load replaces the whole list rather than editing it in place.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Id of the currently selected school; the adapter compares each row against it to decide
	 * which row shows the icon.
	 */
	private String schoolId = "";
	private String schoolType = "";
	private PopupWinDialog longClickPopMenu = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.school_select);
		initView();
		initData();
	}

	/**
	 * Request code 3022 is fixed here, so a caller can match on it when it reads the schoolId
	 * extra.
	 */
	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, SchoolSelectActivity.class);
		context.startActivityForResult(intent, 3022);
	}

	@SuppressLint("ParserError")
	private void initView() {
		String schId = PhoneDAO.getParamValue(me, "schoolId");
		// The stored value has the form uid,schoolId, as written by the item click handler, so
		// index 1 holds the school id: "15,42" gives "42".
		String schIds[]=schId.split(",");
		schoolId=schIds[1];
		schoolType = PhoneDAO.getParamValue(me, "schoolType");
		final ListView mListView = (ListView) findViewById(R.id.listView);
		adapter = new SchoolSelectAdatper(me, list);
		mListView.setAdapter(adapter);

		findViewById(R.id.cancel).setOnClickListener(onClickListener);
		findViewById(R.id.ok).setOnClickListener(onClickListener);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Turns the list position into a data index by skipping header rows; with no
				// headers the two are equal.
				final int p  = position - mListView.getHeaderViewsCount();
				HashMap<String, Object> data = list.get(p);
				schoolId = StringUtils.chagneToString(data.get("schoolId"));
				schoolType = StringUtils.chagneToString(data.get("isOfficial"));
				// Deleting before inserting keeps one value per key, and the id is saved with the
				// uid prefix that initView later splits off.
				PhoneDAO.delParam(me, "schoolId");
				PhoneDAO.delParam(me, "schoolType");
				PhoneDAO.insertParam(me, "schoolId", PXUtils.getUid(me)+","+schoolId);
				PhoneDAO.insertParam(me, "schoolType", schoolType);
				adapter.notifyDataSetChanged();
				Intent intent = new Intent();
				intent.putExtra("schoolId", schoolId);
				setResult(Activity.RESULT_OK, intent);
				me.finish();
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int point, long id) {
				final int p = point - mListView.getHeaderViewsCount();
				final HashMap<String, Object> data = list.get(p);
				ArrayList<MenuItem<Object>> longClickMenus = new ArrayList<MenuItem<Object>>();
				longClickMenus.add(new MenuItem<Object>(1, "退出学校", 1));
				longClickMenus.add(new MenuItem<Object>(2, "创建快捷方式到桌面", 0));
				longClickPopMenu = new PopupWinDialog(me, "请选择");
				longClickPopMenu.addMenuItems(longClickMenus);
				longClickPopMenu.setItemOnClickListener(new PopupWinDialog.OnClickListener() {
					@Override
					public void onClick(int i, View v) {
						@SuppressWarnings("unchecked")
						final MenuItem<Object> item = (MenuItem<Object>) v.getTag();
						switch (item.getId()) {
						case 1:
							ConfirmDialog cd = new ConfirmDialog(me,"您确定要退出该学校吗？");
							cd.setOnOkClickListener(new ConfirmDialog.OnOkClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// After a successful removal the reply carries the remaining
									// schools under schList, which replaces both the field and the
									// adapter's data; on failure only the info message is shown.
									new AsyncFormAction(me, R.id.cancel) {
										@Override
										public boolean start() {
											setUrl("http://203.0.113.1:8080/pxs/school/UserSchool/delUserSchool.htm");
											addParam("schoolId", StringUtils.chagneToString(data.get("schoolId")));
											return super.start();
										}

										@Override
										public void handle(HashMap<String, Object> result) {
											MessageBox.toast(me, (String) result.get("info"));
											if(StringUtils.chagneToString(result.get("success")).equals("true")){
												list = (ArrayList<HashMap<String, Object>>) result.get("schList");
												adapter.setData(list);
												adapter.notifyDataSetChanged();
											}
										}

										public void doUI(HashMap<String, Object> result) {
											adapter.notifyDataSetChanged();
										}
									}.start();
								}
							});
							cd.showConfirm();
							break;
						case 2:
							// A shortcut is added only when none exists yet for this school name,
							// so repeated long presses do not create duplicates.
							boolean sc = ShortcutHelper.hasShortcut(me, (String) data.get("schoolName"));
							if(!sc){
								addShortcut(data);
							}
							break;
						default:
							break;
						}
						// The popup is dismissed for every choice, including the removal case,
						// whose confirmation runs on in its own dialog.
						longClickPopMenu.dismiss();
					}
				});
				longClickPopMenu.show(view);
				return true;
			}
		});
	}

	/**
	 * Loads the user's schools by uid; it runs at start and again whenever a launched screen
	 * returns RESULT_OK.
	 */
	public void initData() {
		new AsyncFormAction(me, R.id.cancel) {
			@Override
			public boolean start() {
				setUrl("http://203.0.113.1:8080/pxs/school/School/getUserSchoolList.htm");
				addParam("uid", PXUtils.getUid(me));
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				// The data entry of the reply becomes the new list, and the field is reassigned as
				// well so that tap handlers index the same rows the adapter shows.
				list = (ArrayList<HashMap<String, Object>>) result.get("data");
				adapter.setData(list);
				adapter.notifyDataSetChanged();
			}

			public void doUI(HashMap<String, Object> result) {
				adapter.notifyDataSetChanged();
			}

		}.start();
	}

	public View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Cancel still reports RESULT_OK with the unchanged schoolId, so the caller always
			// receives the current id.
			case R.id.cancel:
				Intent intent = new Intent();
				intent.putExtra("schoolId", schoolId);
				setResult(Activity.RESULT_OK, intent);
				me.finish();
				break;
			case R.id.ok:
				// Opens the bind screen; its RESULT_OK comes back through onActivityResult and
				// reloads the list.
				BindSchoolActivity.showActivity(me);
				break;
			default:
				break;
			}
		}
	};

	public class SchoolSelectAdatper extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<HashMap<String, Object>> mData;

		public SchoolSelectAdatper(Context context, List<HashMap<String, Object>> mData) {
			this.mData = mData;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setData(List<HashMap<String, Object>> mData) {
			this.mData = mData;
		}

		@Override
		public int getCount() {
			// A null data list, for example when a reply lacked its data entry, counts as empty.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			HashMap<String, Object> data = mData.get(position);
			ViewCache cache;
			if (convertView == null || convertView.getTag() == null) {
				cache = new ViewCache();
				convertView = mInflater.inflate(R.layout.school_select_item, parent, false);
				cache.icon = (ImageView) convertView.findViewById(R.id.icon);
				cache.title = (TextView) convertView.findViewById(R.id.title);
				cache.quitSchool = (LinearLayout) convertView.findViewById(R.id.line_1);
			} else {
				cache = (ViewCache) convertView.getTag();
			}
			// Only the row whose schoolId equals the current selection shows its icon; INVISIBLE
			// keeps the icon's space in the other rows.
			if (schoolId.equals(StringUtils.chagneToString(data.get("schoolId")))) {
				cache.icon.setVisibility(View.VISIBLE);
			} else {
				cache.icon.setVisibility(View.INVISIBLE);
			}
			// The part of the row held in quitSchool is shown only while the login state is
			// LOGIN_IN.
			if (BaipeiContext.loginState != BaipeiContext.LOGIN_IN) {
				cache.quitSchool.setVisibility(View.INVISIBLE);
			}else{
				cache.quitSchool.setVisibility(View.VISIBLE);
			}
			cache.title.setText(StringUtils.chagneToString(data.get("schoolName")));
			return convertView;
		}

	}

	/**
	 * Groups the three views that getView fills for each row.
	 */
	public class ViewCache {
		private ImageView icon;
		private TextView title;
		private LinearLayout quitSchool;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK, whatever the request code, triggers a fresh fetch so the list reflects
		// changes made on the other screen.
		if (resultCode == Activity.RESULT_OK) {
			initData();
		}
	}
	private void addShortcut(HashMap<String, Object> data) {
		// Picks the largest logo size that does not exceed the launcher icon size. For an icon
		// size of 72, the values 36, 48 and 72 pass, 96 stops the loop, and the result is 72; an
		// icon size below 36 leaves it at 0.
		int[] size = {36,48,72,96,144};
		int iconSize = (int) me.getResources().getDimension(android.R.dimen.app_icon_size);
		int logoSize=0;
		for (int s : size) {
			if(s-iconSize>0){
				break;
			}
			logoSize=s;
		}
		// This local id shadows the selection field, so building a shortcut never changes which
		// school is selected.
		String schoolId = StringUtils.chagneToString(data.get("schoolId"));
		String url = "http://203.0.113.1:8080" + PXUtils.getSchoolUrl(Long.valueOf(schoolId)) + "logo"+logoSize+".png";
		new AsyncTask<String, Void, Bitmap>(){
			@Override
			protected Bitmap doInBackground(String... param) {
				return loadImageFile(param[0]);
			}

			/**
			 * 得到图片的文件路径
			 */
			protected String getImage(String url) throws IOException {
				String s = null;
				if (StringUtils.isBlank(url))
					s = null;
				else {
					File imgFile = new File(url);
					if (imgFile.exists()) {
						s = imgFile.getAbsolutePath();
					} else {
						// A URL ending in /logo72.png yields the cache name /logo72.pngimg inside
						// the image cache directory.
						String fileName = url.substring(url.lastIndexOf("/")) + "img";
						File cacheFile = new File(BaipeiContext.getImgCacheDir(), fileName);
						// Exceptions while downloading are caught here, and the cache path is
						// returned in either case.
						try {
							URL picUrl = new URL(PXUtils.getUrl(url));
							URLConnection conn = picUrl.openConnection();
							conn.connect();
							InputStream is = conn.getInputStream();
							BaipeiContext.saveFileTo(is, cacheFile);
						} catch (Exception e) {
						}
						s = cacheFile.getAbsolutePath();
					}
				}
				return s;
			}

			protected Bitmap loadImageFile(String url) {
				Bitmap bitmap;
				try {
					String fn = getImage(url);
					bitmap = BitmapCache.getInstance().getBitmap(fn);
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), "fetchDrawable failed", e);
					bitmap = null;

				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A cancelled task passes null instead of the bitmap, and the shortcut call is
				// made in both cases.
				Bitmap shortcutIcon = isCancelled() ? null : bitmap;
				ShortcutHelper.addShortcut(me, shortcutIcon, StringUtils.chagneToString(data.get("schoolName")), StringUtils.chagneToString(data.get("schoolId")), StringUtils.chagneToString(data.get("isOfficial")));
			}
		}.execute(url);
	}
}
