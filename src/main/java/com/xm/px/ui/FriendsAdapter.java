/*
 * Binds friend rows with an avatar, a display name and a signature. Both row buttons go through
 * one OnItemSubjectClickListener call that carries the friend id. Avatar loading is left to an
 * optional OnLoadImgListener.
 */
package com.xm.px.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.util.OnItemSubjectClickListener;
import com.xm.px.util.OnLoadImgListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 好友列表（friends_item）：头像（由 OnLoadImgListener 加载）、备注或昵称、签名，
 * “备注”回调 itemId 0，“聊天”回调 itemId 1，参数为好友 id。
 */
public class FriendsAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<HashMap<String, Object>> data;
	private OnLoadImgListener onLoadImgListener;
	private OnItemSubjectClickListener onItemSubjectClickListener;

	public FriendsAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
		this.context = context;
		this.data = data;
	}

	public void setData(ArrayList<HashMap<String, Object>> data) {
		this.data = data;
	}

	public void setOnLoadImgListener(OnLoadImgListener listener) {
		this.onLoadImgListener = listener;
	}

	public void setOnItemSubjectClickListener(OnItemSubjectClickListener listener) {
		this.onItemSubjectClickListener = listener;
	}

	public int getCount() {
		return data == null ? 0 : data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates through LayoutInflater.from(context), so any Context works here, unlike the
			// adapters that inflate through an Activity.
			convertView = LayoutInflater.from(context).inflate(R.layout.friends_item, parent, false);
		}
		HashMap<String, Object> row = data.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		// Default head first, so a recycled row does not keep another friend's picture when no
		// listener loads one.
		icon.setImageResource(R.drawable.user_head);
		if (onLoadImgListener != null) {
			onLoadImgListener.onLoadImg(icon, Rows.icon(row, "id"), position);
		}
		// An empty remark falls back to the nickname.
		String remark = Rows.text(row, "remark");
		((TextView) convertView.findViewById(R.id.name)).setText(remark.length() > 0 ? remark : Rows.text(row, "nickname"));
		((TextView) convertView.findViewById(R.id.content)).setText(Rows.text(row, "signature"));
		final String id = Rows.text(row, "id");
		// One listener serves both buttons and derives the item id from the clicked view: btn_edit
		// gives 0 and btn_send_message gives 1.
		View.OnClickListener click = new View.OnClickListener() {
			public void onClick(View v) {
				if (onItemSubjectClickListener != null) {
					// Any other view id would also map to 1, but only these two buttons are given
					// this listener.
					onItemSubjectClickListener.onClick(v, position, v.getId() == R.id.btn_edit ? 0 : 1, id);
				}
			}
		};
		convertView.findViewById(R.id.btn_edit).setOnClickListener(click);
		convertView.findViewById(R.id.btn_send_message).setOnClickListener(click);
		return convertView;
	}
}
