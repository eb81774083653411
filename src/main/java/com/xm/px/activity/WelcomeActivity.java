package com.xm.px.activity;

import android.os.Bundle;
import android.view.Window;

import com.xm.px.R;
import com.xm.px.util.UserDao;

/**
 * 启动页：有保存的用户时进入主界面（MainActivity 自动登录），否则进入登录页。
 * 通知带来的 "index" 交给主界面选中对应选项卡。
 */
public class WelcomeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		if (UserDao.getCurrentUser(this) != null) {
			MainActivity.show(this, getIntent().getIntExtra("index", 0));
		} else {
			LoginActivity.showActivity(this);
		}
		finish();
	}
}
