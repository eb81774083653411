/*
 * Shows a user's profile. showActivity fetches it first and opens the screen only when the answer
 * holds a data map, passing that map as an IntentEntity parcel. onCreate reads the parcel back and
 * fills the fields, and the edit and mail buttons open their own screens.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.entity.IntentEntity;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneDAO;
import com.xm.px.util.StringUtils;

import java.util.HashMap;

/**
 * 个人信息：先取到资料再打开；可修改资料（EditUserActivity）和绑定邮箱（AgainBindMailActivity），
 * 两者都返回 123，返回后重新取资料
 */
public class UserInformationActivity extends BaseActivity {
	UserInformationActivity me = this;

	public static void showActivity(final Activity context, final String uid, int resId) {
		// The fetch runs with the caller's context and resId before this activity exists, so a
		// failed fetch never opens an empty screen.
		new AsyncFormAction(context, resId) {
			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/base/regiest/findPerfectUser.htm");
				addParam("userId", uid);
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				if (!(result.get("data") instanceof HashMap)) {
					failure(result);
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("result", new IntentEntity((HashMap<String, Object>) result.get("data")));
				intent.setClass(context, UserInformationActivity.class);
				context.startActivity(intent);
			}
		}.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_information);
		show(((IntentEntity) getIntent().getParcelableExtra("result")).getMap());
		findViewById(R.id.cancel).setOnClickListener(clickListener);
		findViewById(R.id.btn_edit).setOnClickListener(clickListener);
		findViewById(R.id.btn_mail).setOnClickListener(clickListener);
	}

	private void show(HashMap<String, Object> map) {
		setText(R.id.name, map.get("nickname"));
		// Only a sex of "0" shows 男; anything else, including a missing value, shows 女.
		setText(R.id.sex, "0".equals(StringUtils.chagneToString(map.get("sex"))) ? "男" : "女");
		setText(R.id.birthday, map.get("birthday"));
		setText(R.id.content, map.get("signature"));
		String area = StringUtils.chagneToString(map.get("areaId"));
		// A blank areaId shows empty text; any other value is turned into an area name by
		// PhoneDAO.findAreaNameById.
		setText(R.id.address, StringUtils.isBlank(area) ? "" : PhoneDAO.findAreaNameById(me, area));
		setText(R.id.mail, map.get("mail"));
		setText(R.id.phone, map.get("phone"));
		// The icon URL is built from the logged-in id returned by PXUtils.getUid, which must be a
		// numeric string for Long.valueOf.
		BaipeiContext.loadUserIcon(me, PXUtils.getHeaderUrl(Long.valueOf(PXUtils.getUid(me))), (ImageView) findViewById(R.id.icon), 0);
	}

	private void setText(int id, Object text) {
		((TextView) findViewById(id)).setText(StringUtils.chagneToString(text));
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				me.finish();
				break;
			case R.id.btn_edit:
				EditUserActivity.showActivity(me, R.id.btn_edit);
				break;
			case R.id.btn_mail:
				AgainBindMailActivity.showActivity(me);
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code counts here, even a cancel. The profile is fetched again for the
		// logged-in id and redrawn only if data is a map; otherwise the screen stays as it was.
		if (requestCode == 123) {
			new AsyncFormAction(me) {
				@Override
				public boolean start() {
					setUrl("http://203.0.113.10:8080/pxs/base/regiest/findPerfectUser.htm");
					addParam("userId", PXUtils.getUid(me));
					return super.start();
				}

				@Override
				public void handle(HashMap<String, Object> result) {
					if (result.get("data") instanceof HashMap)
						show((HashMap<String, Object>) result.get("data"));
				}
			}.start();
		}
	}
}
