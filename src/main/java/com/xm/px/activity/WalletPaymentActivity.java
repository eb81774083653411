/*
 * Pays an order from the wallet balance. The caller fills an Intent with the order id and price,
 * and the screen shows the price and a password field. Submit posts the id, the price and the MD5
 * digest of the entered password. On a success reply the screen toasts and closes; otherwise the
 * server's info is shown in an alert and the screen stays open for another try.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.util.MD5Util;
import com.xm.px.util.MessageBox;
import com.xm.px.util.StringUtils;

import java.util.HashMap;

/**
 * 微豆支付：extras "id"（订单号）、"price"，输入支付密码后从钱包余额付款
 */
public class WalletPaymentActivity extends BaseActivity {
	WalletPaymentActivity me = this;

	/**
	 * Takes the caller's Intent so that its "id" and "price" extras travel with it; this method
	 * only sets the target class.
	 */
	public static void showActivity(Activity context, Intent intent) {
		intent.setClass(context, WalletPaymentActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wallet_payment);
		final String id = getIntent().getStringExtra("id");
		// The price string is both displayed and posted back unchanged, so what the user sees is
		// what is sent.
		final String price = getIntent().getStringExtra("price");
		((TextView) findViewById(R.id.price)).setText("￥" + price);
		final EditText password = (EditText) findViewById(R.id.password);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				me.finish();
			}
		});
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty password stops here, and no request is made.
				if (StringUtils.isEmpty(password.getText())) {
					MessageBox.alert(me, "请输入支付密码");
					return;
				}
				new AsyncFormAction(me) {
					@Override
					public boolean start() {
						setUrl("http://203.0.113.10:8080/pxs/eback/PayController/payMoneny.htm");
						addParam("biinId", id);
						addParam("price", price);
						// The password is sent only as its MD5 digest, not as the typed text.
						addParam("payPwd", MD5Util.encode(StringUtils.chagneToString(password.getText())));
						return super.start();
					}

					@Override
					public void handle(HashMap<String, Object> result) {
						// A missing or non-Boolean success counts as failure, and the alert shows
						// the reply's info field.
						if (!Boolean.TRUE.equals(result.get("success"))) {
							MessageBox.alert(me, StringUtils.chagneToString(result.get("info")));
							return;
						}
						MessageBox.toast(me, "支付成功");
						me.finish();
					}
				}.start();
			}
		});
	}
}
