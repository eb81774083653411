package com.xm.px.ui;

import android.app.Activity;

import com.xm.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/** 话题的评论列表 */
public class TopicCommentAdapter extends UserCommentAdapter {

	public interface OnReplyClickListener {
		void onClick(String userName);
	}

	private OnReplyClickListener onReplyClickListener;

	public TopicCommentAdapter(Activity activity, PullToRefreshListView listView,
			ArrayList<HashMap<String, Object>> data) {
		super(activity, listView, data);
	}

	public void setOnOnReplyClickListener(OnReplyClickListener listener) {
		this.onReplyClickListener = listener;
	}

	@Override
	void onReply(String userName) {
		if (onReplyClickListener != null) {
			onReplyClickListener.onClick(userName);
		}
	}
}
