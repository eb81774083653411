/*
 * Launch screen that starts location updates, then at once forwards to the main screen or the
 * login screen and finishes itself.
 */
package com.xm.px.activity;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.Window;

import com.baidu.mapapi.LocationListener;
import com.xm.px.R;
import com.xm.px.util.PhoneDAO;
import com.xm.px.util.UserDao;

/**
 * 启动页：有保存的用户时进入主界面（MainActivity 自动登录），否则进入登录页。
 * 通知带来的 "index" 交给主界面选中对应选项卡。手机的位置存为 lon_loc（"经度,纬度"），
 * 查找附近的学校、发话题和登录时发送。
 */
public class WelcomeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		// The listener keeps running after this activity finishes, so it holds the application
		// context rather than the activity.
		final Context app = getApplicationContext();
		((PXApplication) getApplication()).mBMapMan.getLocationManager().requestLocationUpdates(new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// Deleted before inserting so that only the latest position is kept. For example,
				// longitude 118.1 and latitude 24.5 are stored as "118.1,24.5".
				PhoneDAO.delParam(app, "lon_loc");
				PhoneDAO.insertParam(app, "lon_loc", location.getLongitude() + "," + location.getLatitude());
			}
		});
		if (UserDao.getCurrentUser(this) != null) {
			// The tab index is 0 when the intent has no "index" extra.
			MainActivity.show(this, getIntent().getIntExtra("index", 0));
		} else {
			LoginActivity.showActivity(this);
		}
		finish();
	}
}
