/*
 * Reuses UserCommentAdapter for the rows and only adds a listener that receives a user name when a
 * reply is requested.
 */
package com.xm.px.ui;

import android.app.Activity;

import com.xm.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/** 微课的评论列表（type 未用） */
public class CourseCommentAdapter extends UserCommentAdapter {

	public interface OnReplyClickListener {
		void onClick(String userName);
	}

	private OnReplyClickListener onReplyClickListener;

	public CourseCommentAdapter(Activity activity, PullToRefreshListView listView,
			ArrayList<HashMap<String, Object>> data, int type) {
		super(activity, listView, data);
	}

	public void setOnOnReplyClickListener(OnReplyClickListener listener) {
		this.onReplyClickListener = listener;
	}

	/**
	 * Overrides the base adapter's onReply hook and forwards the name when a listener is set; with
	 * none the request is dropped.
	 */
	@Override
	void onReply(String userName) {
		if (onReplyClickListener != null) {
			onReplyClickListener.onClick(userName);
		}
	}
}
