/*
 * Builds a full-screen, transparent PopupWindow whose panel holds one row per menu item. setData
 * fills the rows, and showAtLocation moves the panel next to an anchor view and opens the window.
 * A row click dismisses the window before calling the listener.
 */
package com.xm.px.ui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.entity.MenuItem;
import com.xm.px.widget.MyLinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 弹出菜单：显示在触发的 View 下方（放不下时在上方）。
 * panel 的 leftMargin 和 client 的宽度、箭头位置可由页面在显示前调整。
 * index / map 记下是哪一行弹出的菜单。
 */
public class PopMenuView<T> {

	public interface OnMenuItemSelectedListener<T> {
		void onItemSelected(View v, int position, MenuItem<T> item);
	}

	public View panel;
	public MyLinearLayout client;
	private Activity activity;
	private PopupWindow popup;
	private OnMenuItemSelectedListener<T> listener;
	private int index;
	private HashMap<String, Object> map;

	public PopMenuView(Activity activity) {
		this(activity, null, R.layout.pop_listview);
	}

	public PopMenuView(Activity activity, ViewGroup root, int layoutId) {
		this.activity = activity;
		View content = activity.getLayoutInflater().inflate(layoutId, root, false);
		panel = content.findViewById(R.id.panel);
		client = (MyLinearLayout) content.findViewById(R.id.client);
		// Full screen and focusable, so taps outside the panel land on content and close the menu.
		popup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(0));
		// 点菜单外面关闭
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
	}

	public void setData(ArrayList<MenuItem<T>> data) {
		// Old rows are removed first, so calling setData again replaces the menu instead of
		// appending to it.
		client.removeAllViews();
		for (int i = 0; i < data.size(); i++) {
			final int position = i;
			final MenuItem<T> item = data.get(i);
			View row = activity.getLayoutInflater().inflate(R.layout.pop_list_item, client, false);
			ImageView icon = (ImageView) row.findViewById(R.id.popul_img);
			// An icon of 0 means no image and hides the ImageView.
			if (item.getIcon() != 0) {
				icon.setImageResource(item.getIcon());
			} else {
				icon.setVisibility(View.GONE);
			}
			((TextView) row.findViewById(R.id.pop_title)).setText(item.getCaption());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissed first; the listener then receives the row view, its index and the
					// item.
					popup.dismiss();
					if (listener != null) {
						listener.onItemSelected(v, position, item);
					}
				}
			});
			client.addView(row);
		}
	}

	public void setOnMenuItemSelectedListener(OnMenuItemSelectedListener<T> listener) {
		this.listener = listener;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public void setMap(HashMap<String, Object> map) {
		this.map = map;
	}

	public HashMap<String, Object> getMap() {
		return map;
	}

	public void showAtLocation(View anchor) {
		int[] location = new int[2];
		anchor.getLocationInWindow(location);
		// Unspecified specs give the panel's natural height, which is needed before the panel has
		// been laid out.
		panel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Below the anchor by default; if that runs past the screen the panel goes above it,
		// clamped at 0. For an anchor at 1700 with height 100, a panel of 300 and a screen of
		// 1920, 1800+300 exceeds 1920, so top becomes 1400.
		int top = location[1] + anchor.getHeight();
		if (top + panel.getMeasuredHeight() > activity.getResources().getDisplayMetrics().heightPixels) {
			top = Math.max(0, location[1] - panel.getMeasuredHeight());
		}
		((RelativeLayout.LayoutParams) panel.getLayoutParams()).topMargin = top;
		panel.requestLayout();
		popup.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, 0, 0);
	}
}
