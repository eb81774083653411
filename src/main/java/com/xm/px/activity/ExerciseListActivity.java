/*
 * Lists a course's exercises in a pull-to-refresh list that loads pages of 30 from the server. A
 * pull calls onRefresh or onMore, which take a creation-time anchor from the first or last loaded
 * item and pass it to reflash with the slide direction. Success, failure and error each set
 * oldPostion before onRefreshComplete, which restores the list's scroll position from it.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.ui.ExerciseAdapter;
import com.xm.px.util.ListHelper;
import com.xm.px.util.StringUtils;
import com.xm.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

public class ExerciseListActivity extends BaseActivity {
	
	ExerciseListActivity me = this;
	private PullToRefreshListView mListView;
	private ArrayList<HashMap<String, Object>> datas =new ArrayList<HashMap<String, Object>>();
	private ExerciseAdapter exeAdapter;
	private String courseId = "";
	
	/**
	 * Row to scroll to once a load ends, set by reflash on every path.
	 */
	int oldPostion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 窗口没有标题
		setContentView(R.layout.micro_course_list);
		init();
	}
	
	public static void showActivity(Activity context, Intent intent) {	
		intent.setClass(context, ExerciseListActivity.class);
		context.startActivity(intent);
	}
	
	public void init(){
		courseId = getIntent().getStringExtra("courseId");
		
		((TextView)findViewById(R.id.caption)).setText("习题列表");
		
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				me.finish();				
			}
		});
		
		mListView = (PullToRefreshListView)findViewById(R.id.listView);
		mListView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			@Override
			public void onSlide(int slide) {
				// Slide value 2 means a refresh; any other value loads more.
				if (slide == 2) {
					me.onRefresh(slide);
				}else {
					me.onMore(slide);
				}
			}
		});
		// Triggers the first load.
		mListView.onSlideUp();
	}
	
	public void onMore(int slide){
		String time = null;
		// With nothing loaded the anchor stays null and the request is sent without a time.
		if(!datas.isEmpty()){
			time = StringUtils.chagneToString(datas.get(datas.size()-1).get("bpinCreatetime"));
		}
		reflash(slide, time);
	}
	
	public void onRefresh(int slide){
		String time = null;
		if(!datas.isEmpty()){
			time = StringUtils.chagneToString(datas.get(0).get("bpinCreatetime"));
		}
		reflash(slide, time);
	}
	
	/**
	 * Posts courseId, a page size of 30, the direction and the time anchor.
	 */
	private void reflash(final int slide,final String time){
		//掉接口啊
		new AsyncFormAction(me) {
			public boolean start() {
				setUrl("http://203.0.113.1:8080/pxs/microlecture/findHtmlProblemList.htm");
				addParam("courseId", courseId);
				addParam("results", "30");
				addParam("direction", ""+slide);
				addParam("time", time);
				
				// If the request does not start, the list is still finished off so the pull
				// indicator does not stay visible; start then returns true regardless.
				if(!super.start()){
					oldPostion = mListView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				
				return true;
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				final ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) result.get("data");
				
				if(slide==2){
					// Adds the number of new items to the first visible position.
					oldPostion = mListView.getFirstVisiblePosition()+(data == null ? 0 : data.size());
				}else{
					int oldSize = me.datas.size();
					int newSize = data == null ? 0 : data.size();
					// With old 10 and new 5 the list lands on row 10, the first new one; with old
					// 25 and new 10 the total exceeds 30, so it lands on 30 - 10 = 20.
					if(oldSize+newSize<=30){
						oldPostion = oldSize;
					}else{
						oldPostion = 30-newSize;
					}
				}
				
				me.datas = ListHelper.fillData(me.datas, data, "bpinCreatetime", 30, slide);
				
				// A new adapter is set on each load, so the list shows the merged data.
				exeAdapter = new ExerciseAdapter(me, datas);
				mListView.setAdapter(exeAdapter);
				me.onRefreshComplete(slide);
			}
			
			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				// On failure or error the list keeps its current position.
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
			
			protected void error(HashMap<String, Object> result) {
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}

		}.start();
	}
	
	private void onRefreshComplete(int state) {
		if (exeAdapter != null) {
			exeAdapter.notifyDataSetChanged();
		}
		mListView.onRefreshComplete();
		mListView.setSelection(oldPostion);
	}
	
	

}
