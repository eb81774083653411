/*
 * Shows a sales screen: a header with total and current-month sales, an optional lookup of one
 * month's sales, and a pull-to-refresh list of sale records fetched ten at a time. initData
 * fetches the totals and chooses between the list and the empty-content view. findMouseSell checks
 * a yyyyMM entry, fetches that month's total, clears the list and reloads it from the start of the
 * following month. Slide events go to onRefresh or onMore, which pick a time cursor for reflash.
 * reflash merges each page into list, capped at 30 rows, and onRefreshComplete hands list to the
 * adapter and restores the scroll position kept in oldPostion.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.ui.SellOrderAdapter;
import com.xm.px.util.ListHelper;
import com.xm.px.util.MessageBox;
import com.xm.px.util.PXUtils;
import com.xm.px.util.StringUtils;
import com.xm.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

public class SellOrderActivity extends BaseActivity
{
	SellOrderActivity me = this;
	private Intent intent;
	/**
	 * Backing rows shared by all loaders; reflash replaces this reference, so the adapter only
	 * sees new data through setData in onRefreshComplete.
	 */
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	SellOrderAdapter sellAdapter;
	LinearLayout content;
	
	private TextView allSales;
	private TextView nowMouthSales;
	private TextView mouthSales;
	private TextView serchTime;
	private TextView search;
	private LinearLayout monthSell;
	PullToRefreshListView listView = null;

	/**
	 * Scroll position worked out in the reflash callbacks and applied by onRefreshComplete after
	 * the adapter is updated.
	 */
	private int oldPostion = 0;
	private boolean headDataIsEmplt = true;
	private boolean sellIsEmpty = false;
	/**
	 * Cursor built by the last valid month search; while it stays empty, a load on an empty list
	 * uses the current date instead.
	 */
	private String showTime = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sell_order);

		init();
	}

	public static void showActivity(Activity context)
	{
		Intent intent = new Intent();
		intent.setClass(context, SellOrderActivity.class);
		context.startActivity(intent);
	}

	public void init()
	{
		intent = getIntent();
		content = (LinearLayout)findViewById(R.id.content);
		View head = getLayoutInflater().inflate(R.layout.sell_order_head, null);
		allSales = (TextView)head.findViewById(R.id.menu_1);
		nowMouthSales = (TextView)head.findViewById(R.id.menu_2);
		// Looked up in the inflated header, so this is the header's R.id.content view, not the
		// activity-level content found above.
		mouthSales = (TextView)head.findViewById(R.id.content);
		search = (TextView)head.findViewById(R.id.search);
		serchTime = (TextView)head.findViewById(R.id.search_time);
		monthSell = (LinearLayout)head.findViewById(R.id.month_sell);
        
        listView = (PullToRefreshListView)findViewById(R.id.listView);
        // The header is attached before setAdapter, which older ListView versions require.
        listView.addHeaderView(head);
		search.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				findMouseSell();
			}
		});

		sellAdapter = new SellOrderAdapter(me, list, listView);
		listView.setAdapter(sellAdapter);
		listView.setOnSlideListener(new PullToRefreshListView.OnSlideListener(){
			@Override
			public void onSlide(int direction)
			{
				// Direction 2 uses the first record's time as the cursor; any other value uses the
				// last record's.
				if(direction == 2){
					me.onRefresh(direction);
				}else{
					me.onMore(direction);
				}
			}
			});
		
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				me.finish();
			}
		});
		
		listView.onSlideUp();
		
		//初始
		initData();
	}
	
	//初始化销售总额等信息
	public void initData(){
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/eback/IndentController/getTotalPrice.htm");
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				allSales.setText("￥" + StringUtils.chagneToString(result.get("totalMoney")));
				nowMouthSales.setText("￥" + StringUtils.chagneToString(result.get("monthMoney")));
				// A total that parses to zero, such as "0" or "0.00", hides the list and shows the
				// empty-content view instead.
				if(Float.valueOf(StringUtils.chagneToString(result.get("totalMoney"))) == 0f){
					listView.setVisibility(View.GONE);
					content.setVisibility(View.VISIBLE);
				}
				else{
					listView.setVisibility(View.VISIBLE);
					content.setVisibility(View.GONE);
				}
			}
			
		}.start();
	}
	
	//查询月销售额
	public void findMouseSell(){
		final String time = StringUtils.chagneToString(serchTime.getText());
		if(time.equals("")){
			MessageBox.toast(me, "请输入查询内容");
		}
		else{
			// matches() needs the whole text to fit, so "202403" passes while "20243" and "202413"
			// are rejected.
			Pattern pattern=Pattern.compile("[0-9]{4}(0[1-9]|1[0-2])");
			if(pattern.matcher(time).matches() && time.length() == 6){
				new AsyncFormAction(me) {
					@Override
					public boolean start() {
						setUrl("http://203.0.113.10:8080/pxs/eback/IndentController/getMonthPrice.htm");
						addParam("time",time);
						return super.start();
					}
	
					@Override
					public void handle(HashMap<String, Object> result) {
						monthSell.setVisibility(View.VISIBLE);
						mouthSales.setText("￥" + StringUtils.chagneToString(result.get("totalMoney")));
							int year = Integer.parseInt(time.substring(0,4));
							int mouth = Integer.parseInt(time.substring(4,6));
							// The old rows are dropped so the searched month's records replace
							// them, loaded with slide 1 from the next month's start.
							me.list.clear();
							showTime = showTime(year, mouth);
							me.reflash(1, showTime);
						}
				}.start();
				
			}
			else{
				MessageBox.toast(me, "请输入正确的查询内容");
				return;
			}
		}
	}
	
	/**
	 * Returns the first instant of the month after the given one, without zero padding; (2024, 3)
	 * gives "2024-4-1 00:00:00" and (2024, 12) rolls over to "2025-1-1 00:00:00". A month outside
	 * 1 to 12 returns "".
	 */
	public String showTime(int year,int mouth){
		String time = "";
		switch (mouth){
			case 1: 
				time = year + "-2-1 00:00:00";
				break;
			case 2: 
				time = year + "-3-1 00:00:00";
				break;
			case 3:
				time = year + "-4-1 00:00:00";
				break;
			case 4:
				time = year + "-5-1 00:00:00";
				break;
			case 5:
				time = year + "-6-1 00:00:00";
				break;
			case 6:
				time = year + "-7-1 00:00:00";
				break;
			case 7:
				time = year + "-8-1 00:00:00";
				break;
			case 8:
				time = year + "-9-1 00:00:00";
				break;
			case 9:
				time = year + "-10-1 00:00:00";
				break;
			case 10:
				time = year + "-11-1 00:00:00";
				break;
			case 11:
				time = year + "-12-1 00:00:00";
				break;
			case 12:
				time = (year + 1) + "-1-1 00:00:00";
				break;		
			}
		return time;
	}

	public void onMore(int slide)
	{
		if (this.list.isEmpty())
		{
			if(showTime.equals(""))
                reflash(slide, PXUtils.df.format(new Date()));
			else
                reflash(slide, showTime);
		}
		else
		{
			// With rows present, the cursor is the createtime of the last row.
			reflash(slide, StringUtils.chagneToString(list.get(list.size() - 1).get("createtime")));
		}
	}

	public void onRefresh(int slide)
	{
		if (this.list.isEmpty())
		{
			if(showTime.equals(""))
				reflash(slide, PXUtils.df.format(new Date()));
			else
				reflash(slide, showTime);
		}
		else
		{
			// With rows present, the cursor is the createtime of the first row.
			reflash(slide, StringUtils.chagneToString(list.get(0).get("createtime")));
		}
	}

	/**
	 * Requests ten records around time in the given slide direction; every outcome ends in
	 * onRefreshComplete so the pull indicator is closed.
	 */
	private void reflash(final int slide, final String time)
	{
		new AsyncFormAction(me)
		{
			@Override
			public boolean start()
			{
				setUrl("http://203.0.113.10:8080/pxs/eback/IndentController/getBuyCourseInfo.htm");
				addParam("results", "10");
				addParam("time", time);
				addParam("direction", "" + slide);
				
				// If the request is not started, the refresh is still completed at the current
				// position, and true is returned either way.
				if (!super.start())
				{
					oldPostion = listView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			@Override
			public void handle(HashMap<String, Object> result)
			{
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>)result.get("data");
				if(slide == 2){
					// The saved position moves down by the rows received; first visible 3 with 10
					// new rows gives 13.
					oldPostion = listView.getFirstVisiblePosition() + datas.size();
				}else{
					int oldSize = me.list.size();
					int newSize = datas.size();
					// For example, 12 old plus 10 new gives position 12, while 25 old plus 10 new
					// exceeds 30 and gives 30 - 10 = 20.
					if (oldSize + newSize <= 30)
					{
						oldPostion = oldSize;
					}
					else
					{
						oldPostion = 30 - newSize;
					}
				}
				me.list = ListHelper.fillData(me.list, datas, "biinId", 30, slide);
				me.onRefreshComplete(slide);
			}

			@Override
			protected void failure(HashMap<String, Object> result)
			{
				super.failure(result);
				// On failure or error the list stays where it is.
				oldPostion = listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}

			@Override
			protected void error(HashMap<String, Object> result)
			{
				oldPostion = listView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
		}.start();
	}

	private void onRefreshComplete(int state)
	{
    	// The adapter is given the current list reference before notifying, because reflash may
    	// have replaced it.
    	sellAdapter.setData(list);
    	sellAdapter.notifyDataSetChanged();
        listView.onRefreshComplete();  
        listView.setSelection(oldPostion);
	}
}
