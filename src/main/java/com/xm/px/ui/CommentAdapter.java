/*
 * Binds each review row: avatar, name with its rating word, time, face-rendered content, optional
 * follow-up and reply lines, and a reply button. setData swaps the rows together with the flag
 * that decides whether the button shows. The button hands the review id and its raw text to an
 * OnReplyClickListener.
 */
package com.xm.px.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.PXUtils;
import com.xm.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 课程评价列表（comment_item）：评价、追加评价、课程发布者的回复。
 * setData 的 flag 为 1（当前用户是课程发布者）时，还没回复的评价显示“回复”。
 */
public class CommentAdapter extends BaseAdapter {

	public interface OnReplyClickListener {
		void onClick(String id, String content);
	}

	/**
	 * Indexed by the row's type, so "1" selects the second word.
	 */
	private static final String[] TYPES = { "好评", "中评", "差评" };

	private Activity activity;
	private PullToRefreshListView listView;
	private ArrayList<HashMap<String, Object>> data;
	/**
	 * Stays 0 until setData is called, which keeps the reply button hidden.
	 */
	private int flag;
	private OnReplyClickListener onReplyClickListener;

	public CommentAdapter(Activity activity, ArrayList<HashMap<String, Object>> data, String microId,
			PullToRefreshListView listView, int commentType) {
		this.activity = activity;
		this.data = data;
		this.listView = listView;
	}

	public void setData(ArrayList<HashMap<String, Object>> data, int flag) {
		this.data = data;
		this.flag = flag;
	}

	public void setOnOnReplyClickListener(OnReplyClickListener listener) {
		this.onReplyClickListener = listener;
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

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.comment_item, parent, false);
		}
		final HashMap<String, Object> row = data.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.user_head);
		BaipeiContext.loadIcon(activity, listView, icon, Rows.icon(row, "userId"), position);
		String type = Rows.text(row, "type");
		String name = Rows.text(row, "nickname");
		// The regex guards both parseInt and the array index; a type such as "3" or an empty one
		// leaves the name without a rating.
		if (type.matches("[012]")) {
			name += "  " + TYPES[Integer.parseInt(type)];
		}
		((TextView) convertView.findViewById(R.id.name)).setText(name);
		((TextView) convertView.findViewById(R.id.time)).setText(Rows.time(row, "createtime"));
		final String content = Rows.text(row, "content");
		TextView tvContent = (TextView) convertView.findViewById(R.id.content);
		// Visibility is restored and the audio panel hidden on every bind, so recycled views start
		// from the same layout.
		tvContent.setVisibility(View.VISIBLE);
		tvContent.setText(PXUtils.getFaceText(activity, content));
		convertView.findViewById(R.id.audio_panel).setVisibility(View.GONE);
		show(convertView, R.id.again_content, "追加评价：", Rows.text(row, "againContent"));
		String reply = Rows.text(row, "replyContent");
		show(convertView, R.id.reply_content, "回复：", reply);
		View btn = convertView.findViewById(R.id.reply);
		// Shown only to the publisher (flag 1), and only while the review has no reply yet.
		btn.setVisibility(flag == 1 && reply.length() == 0 ? View.VISIBLE : View.GONE);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onReplyClickListener != null) {
					// Passes the raw content, not the face-rendered text shown in the row.
					onReplyClickListener.onClick(Rows.text(row, "id"), content);
				}
			}
		});
		return convertView;
	}

	/**
	 * Hides the view when text is empty; otherwise it shows label plus text, so againContent "ok"
	 * becomes "追加评价：ok".
	 */
	private void show(View convertView, int id, String label, String text) {
		TextView tv = (TextView) convertView.findViewById(id);
		tv.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
		tv.setText(PXUtils.getFaceText(activity, label + text));
	}
}
