/*
 * Third main tab for the user's own area: seven buttons share one click listener that opens the
 * matching screen, with this activity as the launch context. Settings is the only button that
 * checks the login first.
 */
package com.xm.px.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.xm.px.R;
import com.xm.px.util.PXUtils;

/**
 * 我的微课（主界面第三个选项卡）：关注、收藏、学习、订单、接课、钱包、设置
 */
public class MyActivity extends BaseActivity {
	MyActivity me = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my);
		// Every id here must exist in the my layout, because the result of findViewById is used
		// directly; an id also needs a case in the switch below, or its click does nothing.
		int[] ids = { R.id.btn_attention, R.id.btn_collecton, R.id.btn_learn, R.id.btn_book,
				R.id.btn_sell_order, R.id.btn_wallet, R.id.btn_setting };
		for (int id : ids)
			findViewById(id).setOnClickListener(onClickListener);
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 关注
			case R.id.btn_attention:
				AttentionActivity.showActivity(me, PXUtils.getUid(me));
				break;
			// 收藏
			case R.id.btn_collecton:
				CollectionActivity.showActivity(me);
				break;
			// 学习
			case R.id.btn_learn:
				MyLearnActivity.showActivity(me);
				break;
			// 订单
			case R.id.btn_book:
				MyOrderActivity.showActivity(me);
				break;
			// 接课
			case R.id.btn_sell_order:
				SellOrderActivity.showActivity(me);
				break;
			// 我的钱包
			case R.id.btn_wallet:
				MyWalletActivity.showActivity(me);
				break;
			// 设置
			case R.id.btn_setting:
				// No user id means nobody is logged in, so the login screen opens instead of
				// settings.
				if (PXUtils.getUid(me) == null) {
					LoginActivity.showActivity(me);
				} else {
					SetUpActivity.showActivity(me);
				}
				break;
			}
		}
	};
}
