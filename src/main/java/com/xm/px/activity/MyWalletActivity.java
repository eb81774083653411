/*
 * Shows the user's money records in a pull-to-refresh list with two tabs and a balance label, and
 * links to a wallet password screen. A tab sets type to 1 or 0, clears list, recolours the buttons
 * and slides the list again. A slide goes to onRefresh or onMore, which take the time of the first
 * or last row and call reflash. reflash requests a page of 10, updates the balance, merges rows
 * through ListHelper.fillData keyed by "bcinId" with a 30-row cap, and always ends in
 * onRefreshComplete.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.http.RequestModel;
import com.xm.px.ui.MyWalletAdatper;
import com.xm.px.util.ListHelper;
import com.xm.px.util.PXUtils;
import com.xm.px.util.StringUtils;
import com.xm.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MyWalletActivity extends BaseActivity {
	private TextView allOrder;
	private TextView Paid;
	private TextView textView;
	MyWalletActivity me = this;
	private MyWalletAdatper myWallet;
	private PullToRefreshListView mListView;
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Sent as the "type" parameter and passed to the adapter; it starts at 1, matching the first
	 * tab.
	 */
	private int type = 1;
	private int oldPostion = 0;
	/**
	 * The first direction-2 slide is used up by closing the indicator without a request; later
	 * ones refresh normally.
	 */
	private boolean firstCome = true;

	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				me.finish();
				break;
			case R.id.mic_course:
				// list is cleared before the slide, so onMore anchors on the current time for the
				// new tab.
				changeBtnColor(0);
				me.list.clear();
				type = 1;
				mListView.onSlideUp();
				break;
			case R.id.comment:
				changeBtnColor(1);
				me.list.clear();
				type = 0;
				mListView.onSlideUp();
				break;

			case R.id.edit:
				EditWalletPasswordActivity.showActivity(me);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_wallet);
		initView();
	}

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, MyWalletActivity.class);
		context.startActivity(intent);
	}

	public void initView() {

		allOrder = (TextView) findViewById(R.id.mic_course);
		allOrder.setOnClickListener(onClickListener);
		Paid = (TextView) findViewById(R.id.comment);
		Paid.setOnClickListener(onClickListener);
		findViewById(R.id.edit).setOnClickListener(onClickListener);
		findViewById(R.id.cancel).setOnClickListener(onClickListener);
		textView = (TextView) findViewById(R.id.textView);
		mListView = (PullToRefreshListView) findViewById(R.id.listView);
		// Built with the starting type; onRefreshComplete passes the current type on every load.
		myWallet = new MyWalletAdatper(me, list, mListView, type);
		mListView.setAdapter(myWallet);
		mListView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			public void onSlide(int direction) {
				if (direction == 2) {
					if (firstCome) {
						firstCome = false;
						mListView.onRefreshComplete();
					} else {
						me.onRefresh(direction);
					}
				} else {
					me.onMore(direction);
				}
			}
		});
		mListView.onSlideUp();

	}

	/**
	 * Both tabs are reset to white with grey text, then 0 highlights the mic_course tab and 1 the
	 * comment tab; any other value leaves both plain.
	 */
	public void changeBtnColor(int i) {
		allOrder.setBackgroundResource(R.color.white);
		allOrder.setTextColor(Color.parseColor("#737373"));
		Paid.setBackgroundResource(R.color.white);
		Paid.setTextColor(Color.parseColor("#737373"));
		switch (i) {
		case 0:
			allOrder.setBackgroundResource(R.drawable.buy_course_green_btn);
			allOrder.setTextColor(Color.WHITE);
			break;
		case 1:
			Paid.setBackgroundResource(R.drawable.buy_course_green_btn);
			Paid.setTextColor(Color.WHITE);
			break;
		default:
			break;
		}
	}

	public void onMore(int slide) {
		if (list.isEmpty()) {
			reflash(slide, PXUtils.df.format(new Date()));
		} else {
			reflash(slide, StringUtils.chagneToString(list.get(list.size() - 1)
					.get("time")));
		}
	}

	public void onRefresh(int slide) {
		if (list.isEmpty()) {
			reflash(slide, PXUtils.df.format(new Date()));
		} else {
			reflash(slide, StringUtils.chagneToString(list.get(0).get("time")));
		}
	}

	private void reflash(final int slide, final String time) {
		new AsyncFormAction(me, R.id.listview, new RequestModel(true)) {
			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/microlecture/findUserMoneyList.htm");
				addParam("time", time);
				addParam("results", "10");
				addParam("direction", slide + "");
				addParam("type", type + "");
				// When super.start() returns false, the indicator is closed here and the scroll
				// position kept, since no callback will follow.
				if (!super.start()) {
					oldPostion = mListView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			@SuppressWarnings("unchecked")
			public void handle(HashMap<String, Object> result) {
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result
						.get("data");
				// A refresh moves the position down by the rows received; otherwise it goes to the
				// first new row within the cap, e.g. 28 old plus 10 new gives 30 - 10 = 20.
				if (slide == 2) {
					oldPostion = mListView.getFirstVisiblePosition()
							+ datas.size();
				} else {
					int oldSize = me.list.size();
					int newSize = datas.size();
					if (oldSize + newSize <= 30) {
						oldPostion = oldSize;
					} else {
						oldPostion = 30 - newSize;
					}

				}
				// The balance is rewritten on every successful response, even one with no new
				// rows, with a currency sign in front.
				textView.setText("￥"+StringUtils.chagneToString(result.get("balance")));
				me.list = ListHelper.fillData(me.list, datas, "bcinId", 30,
						slide);
				me.onRefreshComplete(slide);
			}

			@Override
			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}

			@Override
			protected void error(HashMap<String, Object> result) {
				// Unlike failure, super is not called before resetting the list state.
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
		}.start();
	}

	private void onRefreshComplete(int state) {
		// The type goes along so the adapter renders rows for the tab now selected; setSelection
		// runs last so it applies to the updated rows.
		myWallet.setData(list, type);
		myWallet.notifyDataSetChanged();
		mListView.onRefreshComplete();
		mListView.setSelection(oldPostion);
	}

}
