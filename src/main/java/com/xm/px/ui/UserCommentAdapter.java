package com.xm.px.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.OnPlayerListener;
import com.xm.px.util.PXUtils;
import com.xm.px.util.StringUtils;
import com.xm.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 话题、微课的评论列表（comment_item）：头像、昵称（回复谁）、时间、文字或语音、“回复”。
 * 点“回复”记下 selUid / selCommentId，之后发出的评论就是对这条的回复；clear() 取消。
 */
abstract class UserCommentAdapter extends BaseAdapter {
	public String selUid;
	public String selCommentId;
	protected Activity activity;
	private PullToRefreshListView listView;
	private ArrayList<HashMap<String, Object>> data;
	private OnPlayerListener onPlayerListener;

	UserCommentAdapter(Activity activity, PullToRefreshListView listView, ArrayList<HashMap<String, Object>> data) {
		this.activity = activity;
		this.listView = listView;
		this.data = data;
	}

	/** 点了某条评论的“回复” */
	abstract void onReply(String userName);

	public void setData(ArrayList<HashMap<String, Object>> data) {
		this.data = data;
	}

	public void clear() {
		selUid = null;
		selCommentId = null;
	}

	public void setOnPlayerListener(OnPlayerListener listener) {
		this.onPlayerListener = listener;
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
		final String nickname = Rows.text(row, "nickname");
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.user_head);
		BaipeiContext.loadIcon(activity, listView, icon, Rows.icon(row, "uid"), position);
		String toNickname = Rows.text(row, "toNickname");
		((TextView) convertView.findViewById(R.id.name)).setText(
				toNickname.length() == 0 ? nickname : nickname + " 回复 " + toNickname);
		((TextView) convertView.findViewById(R.id.time)).setText(Rows.time(row, "createtime"));
		TextView content = (TextView) convertView.findViewById(R.id.content);
		content.setText(PXUtils.getFaceText(activity, Rows.text(row, "content")));
		content.setVisibility(Rows.text(row, "content").length() == 0 ? View.GONE : View.VISIBLE);

		ViewGroup audioPanel = (ViewGroup) convertView.findViewById(R.id.audio_panel);
		audioPanel.removeAllViews();
		final String audio = Rows.text(row, "audio");
		if (StringUtils.isNotBlank(audio)) {
			String size = Rows.text(row, "audioSize");
			View panel = PXUtils.createAudioPanel(activity, audio, size.matches("\\d+") ? Integer.parseInt(size) : 0);
			final TextView tvSecond = (TextView) panel.findViewById(R.id.tv_audio_second);
			final ImageView audioIcon = (ImageView) panel.findViewById(R.id.audio_image);
			final ImageView btnDelete = (ImageView) panel.findViewById(R.id.btn_delete);
			panel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (onPlayerListener != null) {
						onPlayerListener.onPlayer(audio, tvSecond, audioIcon, btnDelete, null);
					}
				}
			});
			audioPanel.addView(panel);
			audioPanel.setVisibility(View.VISIBLE);
		} else {
			audioPanel.setVisibility(View.GONE);
		}
		convertView.findViewById(R.id.again_content).setVisibility(View.GONE);
		convertView.findViewById(R.id.reply_content).setVisibility(View.GONE);
		View reply = convertView.findViewById(R.id.reply);
		reply.setVisibility(View.VISIBLE);
		reply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selUid = Rows.text(row, "uid");
				selCommentId = Rows.text(row, "commentId");
				onReply(nickname);
			}
		});
		return convertView;
	}
}
