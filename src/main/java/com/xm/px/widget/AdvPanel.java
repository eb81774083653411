/*
 * Shows a list of ad maps in a Gallery, with one dot per ad marking the current page. setAdvImgs
 * replaces the list, rebuilds the dots and refreshes the adapter. The selection listener recolours
 * the dots, and the click listener hands the ad's "uri" and index to the page. onStart posts a
 * self-rescheduling Runnable on a Handler and onStop removes it; a started flag stops repeated
 * onStart calls from queuing a second timer.
 */
package com.xm.px.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xm.px.R;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.OnItemSubjectClickListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 广告轮播：每条广告的图片为 img，点击打开 uri。onStart 后每 4 秒翻一页，onStop 停止。
 * 点击回调 OnItemSubjectClickListener，参数为 {uri, 第几条}。
 */
public class AdvPanel extends FrameLayout {
	private static final int DELAY = 4000;

	private ArrayList<HashMap<String, Object>> advs = new ArrayList<HashMap<String, Object>>();
	private Gallery gallery;
	private LinearLayout dots;
	private OnItemSubjectClickListener onItemSubjectClickListener;
	private Handler handler = new Handler();
	private boolean started;

	private Runnable next = new Runnable() {
		public void run() {
			if (!advs.isEmpty()) {
				// Wraps with modulo: with three ads, position 2 moves to 0.
				gallery.setSelection((gallery.getSelectedItemPosition() + 1) % advs.size(), true);
			}
			// Reposts itself even when the list is empty, so the cycle keeps running until onStop
			// removes it.
			handler.postDelayed(this, DELAY);
		}
	};

	private BaseAdapter adapter = new BaseAdapter() {
		public int getCount() {
			return advs.size();
		}

		public Object getItem(int position) {
			return advs.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = new ImageView(getContext());
			iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setBackgroundResource(R.color.gray);
			// The context is cast to Activity, so this view must be inflated inside an Activity.
			BaipeiContext.loadSDCardIcon((Activity) getContext(), iv, (String) advs.get(position).get("img"));
			return iv;
		}
	};

	public AdvPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.adv_list, this, true);
		gallery = (Gallery) findViewById(R.id.gallery);
		dots = (LinearLayout) findViewById(R.id.viewGroup);
		gallery.setUnselectedAlpha(1f);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				for (int i = 0; i < dots.getChildCount(); i++) {
					// Assumes one dot per ad, as setAdvImgs builds them; the selected dot turns
					// white and the rest grey.
					dots.getChildAt(i).setBackgroundColor(i == position ? Color.WHITE : Color.GRAY);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (onItemSubjectClickListener != null) {
					onItemSubjectClickListener.onClick(view, 0, position, advs.get(position).get("uri"),
							Integer.valueOf(position));
				}
			}
		});
	}

	public void setAdvImgs(ArrayList<HashMap<String, Object>> advs) {
		// Null becomes an empty list, so the adapter and the runnable never see null.
		this.advs = advs == null ? new ArrayList<HashMap<String, Object>>() : advs;
		dots.removeAllViews();
		// Dots are 8dp square with half that as left and right margin. At density 2 that gives
		// 16px dots with 8px on each side.
		int size = (int) (8 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < this.advs.size(); i++) {
			View dot = new View(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(size / 2, 0, size / 2, 0);
			dot.setBackgroundColor(i == 0 ? Color.WHITE : Color.GRAY);
			dots.addView(dot, lp);
		}
		adapter.notifyDataSetChanged();
		if (!this.advs.isEmpty()) {
			// Skipped when the list is empty, since there is no position 0 to select.
			gallery.setSelection(0);
		}
	}

	public void setOnItemSubjectClickListener(OnItemSubjectClickListener listener) {
		this.onItemSubjectClickListener = listener;
	}

	public void onStart() {
		if (!started) {
			started = true;
			// The first page change comes after one full DELAY, not immediately.
			handler.postDelayed(next, DELAY);
		}
	}

	public void onStop() {
		started = false;
		// Removing the callback stops the chain even if a run is already queued. Clearing started
		// lets the next onStart post again.
		handler.removeCallbacks(next);
	}
}
