/*
 * Shows only a dialog, with no layout, naming the new version from the version extra and showing
 * the stored release text. All three ways out close the activity, and only the update button sets
 * RESULT_OK.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.xm.px.util.PhoneDAO;
import com.xm.px.util.StringUtils;

/**
 * 新版本提示：选"立即更新"返回 RESULT_OK，调用方再用 BaipeiContext.downVersion 下载
 */
public class SysUpdateACtivity extends BaseActivity {
	SysUpdateACtivity me = this;

	public static void start(Activity context, String knowVersion) {
		Intent intent = new Intent();
		intent.setClass(context, SysUpdateACtivity.class);
		intent.putExtra("version", knowVersion);
		// Started for a result with request code 3020, so the caller learns the choice through
		// onActivityResult.
		context.startActivityForResult(intent, 3020);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(me).setTitle("发现新版本 V" + getIntent().getStringExtra("version"))
				.setMessage(StringUtils.chagneToString(PhoneDAO.getParamValue(me, "max_version_info")))
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_OK);
						me.finish();
					}
				}).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Leaving without setting a result, like cancelling with back, gives the
						// caller the default result rather than RESULT_OK.
						me.finish();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						me.finish();
					}
				}).show();
	}
}
