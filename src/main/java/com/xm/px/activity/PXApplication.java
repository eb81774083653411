/*
 * Application startup: sets the server root that PXUtils uses, then creates and initialises the
 * single map manager that is kept on the application for the screens that need maps.
 */
package com.xm.px.activity;

import android.app.Application;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.xm.px.util.NetUrl;
import com.xm.px.util.PXUtils;

public class PXApplication extends Application {
	private static MainActivity mainActivity;
	/** 百度地图：启动页用它定位，ShowMapActivity 用它显示地图 */
	public BMapManager mBMapMan = null;
	public String mStrKey;

	@Override
	public void onCreate() {
		super.onCreate();
		// 服务器地址：系统属性 px.server，默认 NetUrl.ROOT
		PXUtils.rootService = System.getProperty("px.server", NetUrl.ROOT);
		mBMapMan = new BMapManager(this);
		mBMapMan.init(mStrKey, new MyGeneralListener());
	}

	/**
	 * Stores the main activity in a static field shared across the process.
	 */
	public static void setMainActivity(MainActivity activity) {
		mainActivity = activity;
	}

	public static class MyGeneralListener implements MKGeneralListener {
		@Override
		public void onGetNetworkState(int iError) {
		}

		@Override
		public void onGetPermissionState(int iError) {
		}
	}
}
