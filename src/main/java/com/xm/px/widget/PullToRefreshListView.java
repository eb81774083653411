/*
 * Adds pull-down refresh and load-more to ListView through a small state machine: IDLE, PULL,
 * RELEASE and LOADING. Touch moves at the top expose the header by changing its top padding.
 * Releasing past the header's full height calls onSlideDown, and reaching the last row while idle
 * calls onSlideUp. Both set LOADING, which stops touch tracking and further load-more until the
 * page calls onRefreshComplete.
 */
package com.xm.px.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.util.PXUtils;

import java.util.Date;

/**
 * 下拉刷新、滚到底部加载更多的列表。自带一个头（slide_list_head）和一个尾（slide_list_footer）。
 * OnSlideListener.onSlide(2) 刷新，onSlide(1) 加载更多；加载完由页面调 onRefreshComplete()。
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnSlideListener {
		void onSlide(int direction);
	}

	private static final int IDLE = 0, PULL = 1, RELEASE = 2, LOADING = 3;

	private OnSlideListener onSlideListener;
	private View head;
	private ProgressBar headProgress;
	private TextView headTips;
	private TextView headTime;
	private View footer;
	private int headHeight;
	private int state = IDLE;
	private float startY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		head = inflater.inflate(R.layout.slide_list_head, this, false);
		headProgress = (ProgressBar) head.findViewById(R.id.head_progressBar);
		headTips = (TextView) head.findViewById(R.id.head_tipsTextView);
		headTime = (TextView) head.findViewById(R.id.head_lastUpdatedTextView);
		// The header is measured without constraints to learn its height before layout; that
		// height is needed to hide it with a negative top padding.
		head.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = head.getMeasuredHeight();
		setHeadPadding(-headHeight);
		// Added as not selectable, as is the footer below.
		addHeaderView(head, null, false);
		footer = inflater.inflate(R.layout.slide_list_footer, this, false);
		footer.findViewById(R.id.more).setVisibility(View.GONE);
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setOnSlideListener(OnSlideListener onSlideListener) {
		this.onSlideListener = onSlideListener;
	}

	/** 加载更多（空列表时作为第一次加载） */
	public void onSlideUp() {
		// Showing the footer's "more" view marks the load; onRefreshComplete hides it again.
		state = LOADING;
		footer.findViewById(R.id.more).setVisibility(View.VISIBLE);
		if (onSlideListener != null) {
			onSlideListener.onSlide(1);
		}
	}

	/** 刷新：显示头部的加载状态并回到顶部 */
	public void onSlideDown() {
		state = LOADING;
		showHead();
		setSelection(0);
		if (onSlideListener != null) {
			onSlideListener.onSlide(2);
		}
	}

	public void onRefreshComplete() {
		state = IDLE;
		footer.findViewById(R.id.more).setVisibility(View.GONE);
		setHeadPadding(-headHeight);
		headTime.setText("最近更新：" + PXUtils.simpleDf.format(new Date()));
	}

	private void showHead() {
		setHeadPadding(0);
		headProgress.setVisibility(View.VISIBLE);
		headTips.setText("正在刷新...");
	}

	private void setHeadPadding(int top) {
		head.setPadding(head.getPaddingLeft(), top, head.getPaddingRight(), head.getPaddingBottom());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (state != LOADING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Tracking starts only when the first row is visible; -1 means no pull is in
				// progress.
				startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (startY < 0 && getFirstVisiblePosition() == 0) {
					startY = ev.getY();
				}
				if (startY >= 0) {
					// 拉动距离的一半作为头部露出的高度
					int pull = (int) (ev.getY() - startY) / 2;
					// With a header 60px tall, dragging 90px gives pull 45, state PULL and padding
					// -15. Dragging 130px gives pull 65, state RELEASE and padding 5.
					if (pull > 0) {
						state = pull >= headHeight ? RELEASE : PULL;
						headProgress.setVisibility(View.GONE);
						headTips.setText(state == RELEASE ? "松开刷新" : "下拉刷新");
						setHeadPadding(pull - headHeight);
					} else if (state != IDLE) {
						state = IDLE;
						setHeadPadding(-headHeight);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				startY = -1;
				// Only a release past the full header height refreshes; a shorter pull springs
				// back.
				if (state == RELEASE) {
					onSlideDown();
				} else if (state == PULL) {
					state = IDLE;
					setHeadPadding(-headHeight);
				}
				break;
			}
		}
		// The event always reaches ListView, so normal scrolling keeps working.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 用户滚到最后一行时加载更多
		if (scrollState == SCROLL_STATE_IDLE && state == IDLE && getAdapter() != null
				&& getLastVisiblePosition() == getAdapter().getCount() - 1
				&& getAdapter().getCount() > getHeaderViewsCount() + getFooterViewsCount()) {
			// The adapter count includes the header and footer, so the last position is the
			// footer, and the size check requires at least one data row. For example, one header,
			// one footer and 10 rows give count 12, and loading starts when position 11 is
			// visible.
			onSlideUp();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
