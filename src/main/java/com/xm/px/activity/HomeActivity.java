/*
 * Runs the user's own space: a header with the profile name, the icon and shortcut buttons, the
 * user's paged topics below it, and an input bar that posts new topics. onCreate builds the views
 * in init and registers a "home_updated" receiver that reloads the profile and the topics;
 * onDestroy unregisters it. Pictures picked through ImageCrop return in onActivityResult and are
 * saved as a large file and a 160×160 file. They wait in bigPics and pics until post sends them
 * together with text or recorded audio. topicList is also the topic list builder that the other
 * topic screens share.
 */
package com.xm.px.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.ImageCrop;
import com.xm.px.util.ImageUtil;
import com.xm.px.util.MessageBox;
import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneUtils;
import com.xm.px.util.StringUtils;
import com.xm.px.webservice.TopicCreateForm;
import com.xm.px.widget.MsgEditPanel;
import com.xm.px.widget.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的空间（主界面第四个选项卡）：个人信息、好友/课程/提醒入口和自己的话题，收到 home_updated 广播时刷新；
 * 底部输入条发表话题（文字、“图片”工具选的图片、按住说话的语音）
 */
public class HomeActivity extends BaseActivity {
	HomeActivity me = this;
	/**
	 * This list is rebuilt from the server each time the screen is created or updated.
	 */
	private PagedList topics;
	private View head;
	private BroadcastReceiver updateReceiver;
	private MsgEditPanel tool;
	private LinearLayout imgPanel;
	private ImageCrop imageCrop;
	/**
	 * Thumbnail paths, kept parallel to bigPics: index i in each list refers to the same picked
	 * picture.
	 */
	private ArrayList<String> pics = new ArrayList<String>();
	private ArrayList<String> bigPics = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		init();
		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loadSpace();
				topics.load();
			}
		};
		// The receiver is registered here and unregistered in onDestroy, so it lives exactly as
		// long as the activity.
		registerReceiver(updateReceiver, new IntentFilter("home_updated"));
		loadSpace();
		topics.load();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(updateReceiver);
		super.onDestroy();
	}

	public void init() {
		PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.listView);
		// The header is inflated and added to the list before topicList wraps that list.
		head = getLayoutInflater().inflate(R.layout.home_top, null);
		listView.addHeaderView(head);
		topics = topicList(me, listView, "http://203.0.113.10:8080/pxs/topic/TopicController/getTopicList.htm", "topicId");
		topics.params.put("userId", PXUtils.getUid(me));
		// Topics in this list can be deleted, and the delete request names a topic by its topicId.
		topics.deletable("http://203.0.113.10:8080/pxs/topic/TopicController/deleteTopic.htm", "topicId");
		int[] ids = { R.id.btn_friend, R.id.btn_family, R.id.btn_course, R.id.call_me, R.id.reply, R.id.notice };
		// All six header buttons share clickListener, which switches on the view id.
		for (int id : ids)
			head.findViewById(id).setOnClickListener(clickListener);
		imgPanel = (LinearLayout) findViewById(R.id.img_panel);
		imageCrop = new ImageCrop(me, false);
		tool = (MsgEditPanel) findViewById(R.id.msg_tool);
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("icon", R.drawable.msg_photo);
		item.put("caption", "图片");
		// One "图片" tool item is added, and the adapter is told about it.
		tool.datas.add(item);
		tool.adapter.notifyDataSetChanged();
		tool.tools.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every tool item opens the image dialog, whatever its position.
				imageCrop.getAppleDialog().show(view);
			}
		});
		tool.setOnSubmitLisenter(new MsgEditPanel.OnSubmitLisenter() {
			@Override
			public void onSubmit(String text) {
				// Text may be empty as long as at least one picture is picked; only when both are
				// empty does the user get an alert.
				if (text.length() == 0 && pics.isEmpty())
					MessageBox.alert(me, "请输入内容。");
				else
					post(text, null);
			}
		});
		tool.setOnCompletedAudioListener(new MsgEditPanel.OnCompletedAudioListener() {
			@Override
			public void onCompleted(String file) {
				// A voice post carries no text, but any pictures already picked still go with it,
				// because post always attaches pics.
				post("", file);
			}
		});
	}

	/** 发表话题：文字，已选的图片（小图、大图），语音文件 */
	private void post(String text, String audio) {
		TopicCreateForm form = new TopicCreateForm(me) {
			@Override
			public void handle(HashMap<String, Object> result) {
				super.handle(result);
				// The picked pictures are cleared whether the post succeeds or fails. The typed
				// text is cleared only on success.
				pics.clear();
				bigPics.clear();
				imgPanel.removeAllViews();
				if (!Boolean.TRUE.equals(result.get("success"))) {
					failure(result);
					return;
				}
				tool.clearText();
				topics.load();
			}
		};
		form.setContent(text);
		form.setPics(pics);
		form.setBigPics(bigPics);
		// An empty warns list is always sent, so posts from here name nobody.
		form.setWarns(new ArrayList<Long>());
		form.setAudioPath(audio);
		form.initParams();
		form.start();
	}

	/** 选好的图片存为大图和 160×160 的小图，小图显示在输入条上方 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that imageCrop does not accept are ignored.
		if (!imageCrop.capituredImage(requestCode, resultCode, data))
			return;
		// A fresh UUID gives each picture its own pair of files: for name u, they are u_big.jpg
		// and u.jpg in the image cache.
		String name = PXUtils.getUUID();
		File big = new File(BaipeiContext.getImgCacheDir(), name + "_big.jpg");
		// The cropped file is moved into the image cache as the large picture, and the thumbnail
		// is then decoded from it.
		new File(imageCrop.getImageCaptureUriCutted().getPath()).renameTo(big);
		Bitmap small = ImageUtil.zoomBitmap(BitmapFactory.decodeFile(big.getPath()), 160, 160);
		bigPics.add(big.getPath());
		pics.add(BaipeiContext.saveBitmap(small, name + ".jpg"));
		ImageView iv = new ImageView(me);
		iv.setImageBitmap(small);
		// Each thumbnail is a square 48 dp on a side.
		int w = PhoneUtils.DpToPix(me, 48);
		imgPanel.addView(iv, new LinearLayout.LayoutParams(w, w));
	}

	/**
	 * A list of topics (rows topicId, nickname, topicContent, createtime; idKey tells rows apart) in
	 * home_topic_panel rows; a row opens the topic. The other topic lists (HomeOther, NewShare, CallMe, Reply) use it too.
	 */
	static PagedList topicList(final BaseActivity me, PullToRefreshListView listView, String url, String idKey) {
		// This overload shows topicContent as the text under the name.
		return topicList(me, listView, url, idKey, "topicContent");
	}

	/** contentKey: the row's text under the name (a reply notice shows the reply) */
	static PagedList topicList(final BaseActivity me, PullToRefreshListView listView, String url, String idKey, String contentKey) {
		// Rows use createtime as their time field. The columns nickname, contentKey and createtime
		// fill name, content and time.
		final PagedList topics = new PagedList(me, listView, url, "createtime", idKey, R.layout.home_topic_panel,
				new String[] { "nickname", contentKey, "createtime" }, new int[] { R.id.name, R.id.content, R.id.time });
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> data = topics.row(position);
				// Clicks always open the row's topicId, whatever idKey is, so lists whose rows
				// have another identity field still open the right topic.
				if (data != null)
					TopicActivity.showActivity(me, R.id.listView, StringUtils.chagneToString(data.get("topicId")));
			}
		});
		return topics;
	}

	private void loadSpace() {
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/base/base/findSpace.htm");
				addParam("userId", PXUtils.getUid(me));
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				// When data is not a map, the header is left as it is and no error is shown.
				if (!(result.get("data") instanceof HashMap))
					return;
				HashMap<String, Object> data = (HashMap<String, Object>) result.get("data");
				((TextView) head.findViewById(R.id.name)).setText(StringUtils.chagneToString(data.get("nickname")));
				// The icon URL is built from the current user's uid rather than taken from the
				// response.
				BaipeiContext.loadUserIcon(me, PXUtils.getHeaderUrl(Long.valueOf(PXUtils.getUid(me))),
						(ImageView) head.findViewById(R.id.icon), 0);
			}
		}.start();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_friend:
				FriendsActivity.showActivity(me);
				break;
			case R.id.btn_family:
				AddMemberActivity.showActivity(me, 2, null);
				break;
			case R.id.btn_course:
				HomeCourseActivity.showActivity(me, PXUtils.getUid(me));
				break;
			case R.id.call_me:
				startActivity(new Intent(me, CallMeActivity.class));
				break;
			case R.id.reply:
				startActivity(new Intent(me, ReplyActivity.class));
				break;
			case R.id.notice:
				startActivity(new Intent(me, NoticeActivity.class));
				break;
			}
		}
	};
}
