/*
 * Builds a title-less Dialog pinned to the bottom of the screen at full width, holding a title
 * line, a column of buttons and a Cancel button that dismisses it. addItems and addMenuItems
 * append buttons, and each button reports its position to one shared listener.
 */
package com.xm.px.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.entity.MenuItem;

import java.util.ArrayList;

/**
 * 底部弹出的选择菜单：标题、若干选项、取消。用 Dialog 显示，show 的参数只是触发的 View。
 * 选项点击后由调用方自己 dismiss。
 */
public class PopupWinDialog {

	public interface OnClickListener {
		void onClick(int position, View v);
	}

	private Activity activity;
	private Dialog dialog;
	private TextView title;
	private LinearLayout items;
	private OnClickListener itemOnClickListener;

	public PopupWinDialog(Activity activity, String title) {
		this.activity = activity;
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = activity.getLayoutInflater().inflate(R.layout.setting_openup_items, null);
		this.title = (TextView) view.findViewById(R.id.setting_openup_opencontent);
		this.items = (LinearLayout) view.findViewById(R.id.setting_openup_item);
		view.findViewById(R.id.setting_openup_opencancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setTitle(title);
		dialog.setContentView(view);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		// Set after setContentView so the window spans the full width at its content's height.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setTitle(String text) {
		title.setText(text);
		// A null title hides the title line.
		title.setVisibility(text == null ? View.GONE : View.VISIBLE);
	}

	public void addItems(String[] texts) {
		for (String text : texts) {
			addItem(text, false, null);
		}
	}

	/** 第三个参数为 1 的菜单项（如“删除”）显示成红色 */
	public void addMenuItems(ArrayList<MenuItem<Object>> menus) {
		for (MenuItem<Object> menu : menus) {
			addItem(menu.getCaption(), menu.getIcon() == 1, menu);
		}
	}

	private void addItem(String text, boolean red, Object tag) {
		// The position is the number of buttons already present, so indexes run 0, 1, 2 across all
		// addItems and addMenuItems calls in order.
		final int position = items.getChildCount();
		Button btn = new Button(activity);
		btn.setText(text);
		btn.setTextColor(activity.getResources().getColor(red ? R.color.red : R.color.blackText));
		// Holds the MenuItem for addMenuItems and null for addItems, so the listener can read it
		// back with v.getTag().
		btn.setTag(tag);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read at click time, so the listener can be set after the items are added.
				if (itemOnClickListener != null) {
					itemOnClickListener.onClick(position, v);
				}
			}
		});
		items.addView(btn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setItemOnClickListener(OnClickListener listener) {
		this.itemOnClickListener = listener;
	}

	public void show(View v) {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
