/*
 * Hosts the app's five bottom tabs, each backed by its own activity, and keeps a small marker on
 * the chat tab (index 4) and the personal-space tab (index 3) in step with stored notification
 * times. Two timestamp maps are kept through SysNotifyDao: key "2" holds the newest times received
 * and key "1" the times already seen, and a marker shows when a "2" time is later than its "1"
 * time. "main_updated" broadcasts write new times into "2", and opening the chat tab copies its
 * chat time into "1". On creation the activity also registers with PXApplication and tries an
 * automatic login from stored account details.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.xm.px.R;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.MessageBox;
import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneUtils;
import com.xm.px.util.QQLoginHelper;
import com.xm.px.util.ReceiverUtils;
import com.xm.px.util.StringUtils;
import com.xm.px.util.SysNotifyDao;
import com.xm.px.webservice.LoginAction;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends TabActivity {
	/**
	 * Static so other screens can switch tabs; init reassigns it, so it refers to the most
	 * recently created instance.
	 */
	public static TabHost tabHost;
	/** 选项卡上的新消息提示 */
	private ArrayList<View> numViews = new ArrayList<View>(5);
	MainActivity me = this;
	BroadcastReceiver mUpdateReceiver = null;
	View mainView = null;

	@Override
	protected void onPause() {
		super.onPause();
		PXUtils.onPause(this);
	}

	public static void show(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, MainActivity.class);
		context.startActivity(intent);
	}

	/**
	 * 显示第几个选项卡
	 */
	public static void show(Context context, int index) {
		Intent intent = new Intent();
		intent.setClass(context, MainActivity.class);
		intent.putExtra("index", index);
		context.startActivity(intent);
	}

	/**
	 * onResume reads the "login_out" flag set here, marks the user logged out, opens the login
	 * screen and finishes this activity.
	 */
	public static void startLoginOut(Activity activity) {
		Intent intent = new Intent();
		intent.setClass(activity, MainActivity.class);
		intent.putExtra("login_out", 1);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mainView = getLayoutInflater().inflate(R.layout.main,
				null);
		setContentView(mainView);
		init();
		PXApplication.setMainActivity(me);
		// Must follow init, because the receiver indexes numViews and tabHost, which init fills.
		registerReceiver();
		backLogin();//自动登录
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Replacing the stored intent lets onResume read the "index" and "login_out" extras of the
		// latest launch rather than the first one.
		this.setIntent(intent);
		BaipeiContext.updateVersion(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.getIntent().getIntExtra("login_out", 0) == 1) {
			BaipeiContext.loginState = BaipeiContext.LOGIN_OUT;
			LoginActivity.showActivity(me);
			me.finish();
		}
		PXUtils.onResume(me);
		// -1 means no tab was requested. The extra is reset after switching so a later resume does
		// not switch again; e.g. show(context, 4) selects the chat tab once.
		int index = this.getIntent().getIntExtra("index", -1);
		if (index > -1) {
			this.getIntent().putExtra("index", -1);
			tabHost.setCurrentTab(index);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		PhoneUtils.onStop(this);
	}

	protected void onDestroy() {
		// Only non-null once registerReceiver has run in onCreate.
		if (mUpdateReceiver != null) {
			this.unregisterReceiver(mUpdateReceiver);
		}
		super.onDestroy();
	}

	private void init() {
		tabHost = getTabHost();
		// 学校
		Intent intent = new Intent(this, FindNewActivity.class);
		// Tags "0" to "4" are parsed as ints in onTabChanged and must match the order in which
		// initTabitem fills numViews.
		TabHost.TabSpec spec = tabHost
				.newTabSpec("0")
				// 设置第一个 Tab
				.setIndicator(
						initTabitem("学校",
								R.drawable.tab_select_home, 0)).setContent(
						intent);
		tabHost.addTab(spec);

		// 资源分类
		Intent intent1 = new Intent(this, CourseTypeActivity.class);
		spec = tabHost.newTabSpec("1")
				.setIndicator(
						initTabitem("资源分类",
								R.drawable.tab_select_type, 0)).setContent(
						intent1);
		tabHost.addTab(spec);

		// 微课
		Intent intent2 = new Intent(this, MyActivity.class);
		spec = tabHost.newTabSpec("2")
				.setIndicator(
						initTabitem("我的微课",
								R.drawable.tab_select_my, 0)).setContent(
						intent2);
		tabHost.addTab(spec);

		// 我的空间
		Intent intent3 = new Intent(this, HomeActivity.class);
		spec = tabHost
				.newTabSpec("3")
				.setIndicator(
						initTabitem("我的空间",
								R.drawable.tab_select_myhome, 0)).setContent(
						intent3);
		tabHost.addTab(spec);

		// 对话
		Intent intent4 = new Intent(this, ChatGroupActivity.class);
		spec = tabHost
				.newTabSpec("4")
				.setIndicator(
						initTabitem("对话",
								R.drawable.tab_select_chat, 0)).setContent(
						intent4);
		tabHost.addTab(spec);
		tabHost.setPadding(0, 0, 0, 0);
		// Selected before the change listener is attached, so this first selection clears no
		// marker and writes no stored times.
		tabHost.setCurrentTab(0);

		// tab 获得焦点时记为选项卡点击
		tabHost.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					BaipeiContext.isTabHostClick = true;
				}
			}
		});
		// tabHost监听事件
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// The tag equals the tab position, so it indexes numViews directly; a tab's marker
				// hides as soon as the tab is shown.
				int index = Integer.valueOf(tabId);
				numViews.get(index).setVisibility(View.GONE);
				HashMap<String, Long> data = SysNotifyDao.getNotify(me, "1");
				if (data == null) {
					data = new HashMap<String, Long>();
				}
				HashMap<String, Long> newData = SysNotifyDao.getNotify(me, "2");
				switch (index) {
				// Opening chat marks it as read by copying the newest chatTime from "2" into "1",
				// so initNotify shows no chat marker until a later time arrives.
				case 4:
					if (newData != null) {
						data.put("chatTime", newData.get("chatTime"));
						SysNotifyDao.insertNotify(me, data, "1");
					}
					break;

				default:
					break;
				}
			}

		});

		initNotify();
	}

	private void initNotify() {
		HashMap<String, Long> oldNotifyEntity = SysNotifyDao.getNotify(me, "1");
		HashMap<String, Long> newNotifyEntity = SysNotifyDao.getNotify(me, "2");
		// Without both maps there is nothing to compare, so no marker is shown.
		if (oldNotifyEntity == null || newNotifyEntity == null)
			return;
		long oldChatTime = oldNotifyEntity.get("chatTime");
		long newChatTime = newNotifyEntity.get("chatTime");
		// e.g. a seen chatTime of 1000 and a newest of 1500 shows the chat marker.
		if (newChatTime > oldChatTime) {
			numViews.get(4).setVisibility(View.VISIBLE);
		}
		long oldsysMsgTime = oldNotifyEntity.get("sysMsgTime");
		long newsysMsgTime = newNotifyEntity.get("sysMsgTime");
		long oldreplyTime = oldNotifyEntity.get("replyTime");
		long newreplyTime = newNotifyEntity.get("replyTime");
		long oldhTime = oldNotifyEntity.get("hTime");
		long newhTime = newNotifyEntity.get("hTime");
		// Any one of the three newer times shows the personal-space marker.
		if (newsysMsgTime > oldsysMsgTime || newhTime > oldhTime
				|| newreplyTime > oldreplyTime) {
			numViews.get(3).setVisibility(View.VISIBLE);
		}
	}

	private void registerReceiver() {
		mUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// 0 means the broadcast carried no value for that kind. Only positive times
				// overwrite the stored newest values, so a broadcast with only chatTime leaves the
				// other three as they were.
				long chatTime = intent.getLongExtra("chatTime", 0);
				long sysMsgTime = intent.getLongExtra("sysMsgTime", 0);
				long hTime = intent.getLongExtra("hTime", 0);
				long replyTime = intent.getLongExtra("replyTime", 0);
				HashMap<String, Long> newDatas = SysNotifyDao
						.getNotify(me, "2");
				if (newDatas == null) {
					newDatas = new HashMap<String, Long>();
				}
				if (chatTime > 0) {
					newDatas.put("chatTime", chatTime);
					// When the chat tab is already showing, no marker appears and the chat screen
					// is asked to refresh instead.
					if (tabHost.getCurrentTab() != 4) {
						numViews.get(4).setVisibility(View.VISIBLE);
					} else {
						ReceiverUtils.sendChatUpdate(context);
					}
				}
				if (sysMsgTime > 0) {
					newDatas.put("sysMsgTime", sysMsgTime);
				}
				if (hTime > 0) {
					newDatas.put("hTime", hTime);
				}
				if (replyTime > 0) {
					newDatas.put("replyTime", replyTime);
				}
				SysNotifyDao.insertNotify(me, newDatas, "2");
				// The home refresh is sent even while tab 3 is showing; only the marker depends on
				// the current tab.
				if (sysMsgTime > 0 || hTime > 0 || replyTime > 0) {
					if (tabHost.getCurrentTab() != 3) {
						numViews.get(3).setVisibility(View.VISIBLE);
					}
					// 消息刷新
					ReceiverUtils.sendHomeUpdate(context);
				}
			}
		};
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("main_updated");
		this.registerReceiver(mUpdateReceiver, myIntentFilter);
	}

	/**
	 * 初始化底部选项
	 */
	private View initTabitem(String caption, int iconImg, int num) {
		// Each call appends its marker view, so the n-th tab added owns numViews.get(n). The num
		// argument is not read.
		View tabItem = LayoutInflater.from(this).inflate(
				R.layout.tabhost_main, null);
		TextView title = (TextView) tabItem.findViewById(R.id.title);
		ImageView icon = (ImageView) tabItem.findViewById(R.id.icon);

		title.setText(caption);
		icon.setImageResource(iconImg);

		ImageView view = (ImageView) tabItem.findViewById(R.id.new_num);
		numViews.add(view);
		return tabItem;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		Log.i("tabwidget", "" + event.getKeyCode() + event.getAction()
				+ "count:" + event.getRepeatCount() + "isTaskRoot"
				+ this.isTaskRoot());
		// Only the first down event of a back press counts; repeats, key-ups and all other keys go
		// to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {

			long curTime = System.currentTimeMillis();
			// A second press within 2000 ms exits. Presses at 10000 and 11500 exit; presses at
			// 10000 and 12500 only show the toast again and restart the window.
			if (curTime - exittime > 2000) {
				exittime = curTime;
				MessageBox.toast(me, "再按一次返回键退出云课堂");
			} else {
				ReceiverUtils.sendExplain(me);
				finish();

			}
			ret = true;
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	/**
	 * Milliseconds of the last back press that showed the exit prompt. The starting 0 makes the
	 * first press always prompt.
	 */
	public long exittime = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are passed on, with the root view, to BaipeiContext.downVersion.
		if (resultCode == RESULT_OK) {
			BaipeiContext.downVersion(me, mainView, requestCode, resultCode);
		}
	}
	
	private void backLogin() {
		HashMap<String, String> userInfo = PXUtils.getUserInfo(me
				.getApplicationContext());
		if (userInfo != null) {// 有账号
			String psw = userInfo.get("user_psd");// 密码
			String type = userInfo.get("first_bind_type");
			// An empty stored password with a bind type other than "-1" is taken as a third-party
			// account and goes through QQLoginHelper. Every other case submits the stored nickname
			// and password through LoginAction.
			if (StringUtils.isEmpty(psw) && !"-1".equals(type)) {// 第三方登录
				IUiListener linistener = new IUiListener() {
					@Override
					public void onError(UiError error) {
						MessageBox.alert(me, error.errorMessage);
					}

					@Override
					public void onComplete(Object obj) {
						// After a third-party login, a missing nickname sends the user to
						// PerfectUserActivity.
						if (StringUtils.isEmpty(PXUtils.getNickName(me))) {// 没有完善个人信息
							PerfectUserActivity.showActivity(me);
						}
					}

					@Override
					public void onCancel() {
					}

				};
				QQLoginHelper.RegQQ(me, linistener);
			} else {
				new LoginAction(me) {
					@Override
					public void submit() {
						// The credentials are set inside submit, just before the base submission
						// runs; afterLogin then calls BaipeiContext.updateVersion.
						name = PXUtils.getNickName(me);
						this.psw = userInfo.get("user_psd");
						super.submit();
					}

					@Override
					protected void afterLogin() {
						BaipeiContext.updateVersion(me);
					}
				}.submit();
			}
		}
	}
}
