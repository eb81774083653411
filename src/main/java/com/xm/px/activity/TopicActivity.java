/*
 * Shows one topic with its author header, media, share menu and a pull-to-refresh list of
 * comments, and lets the user comment, reply, delete their own comments and play audio.
 * showActivity fetches the topic from the server and starts this activity with the result
 * parcelled under "result"; onCreate reads that map into data, then init wires the views and
 * listeners before initData fills the header from the map. Comment pages are fetched by reflash,
 * merged into datas capped at 30 rows, and pushed to the adapter by onRefreshComplete. One
 * AudioPlayer is kept in player so a second tap on the same clip toggles it and a tap on another
 * clip stops the old one.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.entity.AudioPlayer;
import com.xm.px.entity.IntentEntity;
import com.xm.px.entity.MenuItem;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.http.RequestModel;
import com.xm.px.ui.PopMenuView;
import com.xm.px.ui.PopupWinDialog;
import com.xm.px.ui.RoundAngleImageView;
import com.xm.px.ui.TopicCommentAdapter;
import com.xm.px.util.AudioHelper;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.CollectionDao;
import com.xm.px.util.FileDownloading;
import com.xm.px.util.ImageUtil;
import com.xm.px.util.ListHelper;
import com.xm.px.util.MessageBox;
import com.xm.px.util.OnPlayerListener;
import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneUtils;
import com.xm.px.util.QQWBPush;
import com.xm.px.util.StringUtils;
import com.xm.px.util.WxUtil;
import com.xm.px.widget.MsgEditPanel;
import com.xm.px.widget.MultimediaPanel;
import com.xm.px.widget.PullToRefreshListView;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class TopicActivity extends BaseActivity implements View.OnClickListener {

	TopicActivity me = this;
	private PullToRefreshListView mListView;
	TopicCommentAdapter adapter = null;
	/**
	 * Comment rows shown by the adapter; reflash replaces this reference with the merged list, so
	 * onRefreshComplete must hand the new list to the adapter.
	 */
	private ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();
	/**
	 * Topic fields from the server, set once in onCreate and read by the header, share menu,
	 * submit, delete and refresh requests.
	 */
	private HashMap<String, Object> data;
	private ImageView authorIcon;
	private TextView authorText;
	private TextView tvCreatetime;
	private TextView content;
	private MultimediaPanel multPanel;
	private TextView reprintCount;
	private TextView commentCount;
	private View wranPanel;
	private ViewGroup warnClient;

	private View closeReply;
	private TextView replyedUser;
	private View replyPanel;
	private MsgEditPanel tool;
	private PopMenuView<String> rightMenus;
	/**
	 * Kept after a QQ share so onActivityResult can pass the result back to it.
	 */
	private QQWBPush push;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or Android throws when the window feature is requested.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.topic);
		IntentEntity ie = getIntent().getParcelableExtra("result");
		// data has to be set before init, because initRightMenu reads data.get("userId") while
		// building the menu.
		data = ie.getMap();
		init();
		initData();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops any audio still playing when the screen is no longer visible; player stays null
		// until the first clip is played.
		if (player != null) {
			player.stop();
		}
	}

	/**
	 * Fetches the topic by id and, on success, opens this activity with the "data" map wrapped in
	 * an IntentEntity under the "result" key that onCreate reads back.
	 */
	public static void showActivity(final Activity context, final int resId, final String topicId) {
		new AsyncFormAction(context, resId) {
			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/topic/TopicController/getTopicInfo.htm");
				addParam("topicId", topicId);
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				Intent intent = new Intent();
				Bundle mBundle = new Bundle();
				IntentEntity ie = new IntentEntity(
						(HashMap<String, Object>) result.get("data"));
				mBundle.putParcelable("result", ie);
				intent.putExtras(mBundle);
				intent.setClass(context, TopicActivity.class);
				context.startActivity(intent);
			}
		}.start();
	}

	public void init() {
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		initCommentPanel();
		initRightMenu();
		closeReply = findViewById(R.id.close);
		closeReply.setOnClickListener(this);
		replyedUser = (TextView) findViewById(R.id.reply_text);
		replyPanel = findViewById(R.id.reply_panel);
		replyPanel.setVisibility(View.GONE);

		mListView = (PullToRefreshListView) findViewById(R.id.listView);
		// -----add head---
		ViewGroup vg = (ViewGroup) getLayoutInflater().inflate(R.layout.topic_top, null);
		// A long press on the topic header offers one choice, which stores the whole topic map
		// through CollectionDao.
		vg.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				final PopupWinDialog pop = new PopupWinDialog(me, "请选择");
				pop.addItems(new String[] { "添加收藏" });
				pop.setItemOnClickListener(new PopupWinDialog.OnClickListener() {
					
					@Override
					public void onClick(int i, View v) {
						CollectionDao.addCollection(me, data);
						pop.dismiss();
					}
				});
				pop.show(LayoutInflater.from(me).inflate(R.layout.setting_item, null));
				return true;
			}
		});
		authorIcon = (ImageView) vg.findViewById(R.id.author_icon);
		authorIcon.setOnClickListener(this);
		authorText = (TextView) vg.findViewById(R.id.author_text);
		tvCreatetime = (TextView) vg.findViewById(R.id.create_time);
		content = (TextView) vg.findViewById(R.id.content);
		multPanel = (MultimediaPanel) vg.findViewById(R.id.midea_panel);
		warnClient = (ViewGroup) vg.findViewById(R.id.gallery);
		wranPanel = vg.findViewById(R.id.call_me);
		reprintCount = (TextView) vg.findViewById(R.id.reprint_count);
		commentCount = (TextView) vg.findViewById(R.id.comment_count);
		// The header becomes list position 0, so list positions are one ahead of indexes into
		// datas; the long-click handler subtracts getHeaderViewsCount for this.
		mListView.addHeaderView(vg);
		mListView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			@Override
			public void onSlide(int direction) {
				// Every pull or slide of the list is routed to reflash, which loads a page of
				// comments in that direction.
				reflash(direction);
			}
		});
		adapter = new TopicCommentAdapter(me, mListView, datas);
		adapter.setOnPlayerListener(new OnPlayerListener() {
			@Override
			public void onPlayer(String file, TextView tv, ImageView icon,
					ImageView icon2, ProgressBar loadPb) {
				// Comment audio has no playback progress bar, so null is passed for it.
				me.palyer(mListView, file, null, tv, icon, icon2, loadPb);
			}
		});
		adapter.setOnOnReplyClickListener(new TopicCommentAdapter.OnReplyClickListener() {
			
			@Override
			public void onClick(String userName) {
				// A reply tap on a comment shows the reply bar naming that user; submit then sends
				// a reply instead of a plain comment while adapter.selUid is set.
				replyedUser.setText("回复:" + userName);
				replyPanel.setVisibility(View.VISIBLE);
			}
		});
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				position = position - mListView.getHeaderViewsCount();
				final HashMap<String, Object> data = datas.get(position);
				String uid = String.valueOf(data.get("uid"));
				// The delete menu is only offered when the comment's uid equals the logged-in
				// user's id; for other rows the long press does nothing.
				if (PXUtils.getUid(me).equals(uid)) {
					final PopupWinDialog pop = new PopupWinDialog(me, "请选择");
					ArrayList<MenuItem<Object>> longClickMenus = new ArrayList<MenuItem<Object>> ();
					longClickMenus.add(new MenuItem<Object> (1, "删除", 1));
					pop.addMenuItems(longClickMenus);
					// The row is removed once the server confirms the delete, wherever a refresh has
					// moved it meanwhile.
					pop.setItemOnClickListener(new PopupWinDialog.OnClickListener() {

						@Override
						public void onClick(int i, View v) {
							pop.dismiss();
							new AsyncFormAction(me, R.id.listview) {
								@Override
								public boolean start() {
									setUrl("http://203.0.113.10:8080/pxs/topic/TopicCommentController/deleteTopicComment.htm");
									addParam("commentId", (String) data.get("commentId"));
									addParam("topicId", String.valueOf(data.get("topicId")));
									return super.start();
								}

								@Override
								public void handle(HashMap<String, Object> result) {
									datas.remove(data);
									adapter.notifyDataSetChanged();
									MessageBox.alert(me, "删除成功。");
								}
							}.start();
						}
					});
					pop.show(LayoutInflater.from(me).inflate(R.layout.setting_item, null));
				}
				return false;
			}
		});
		// Issued once at the end of setup, so the first page of comments is requested as soon as
		// the screen opens.
		mListView.onSlideUp();
	}
	
	private void initCommentPanel() {
		tool = (MsgEditPanel) findViewById(R.id.msg_tool);
		HashMap<String, Object> item = new HashMap<String, Object>();
		// The panel gets a single tool item, so position 0 in the click handler below is always
		// this face button.
		item.put("icon", R.drawable.msg_face);
		item.put("caption", "表情");
		tool.datas.add(item);
		tool.adapter.notifyDataSetChanged();
		tool.tools.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				switch (position) {
				case 0:
					tool.initFaceWall();
					break;
				}
			}
		});
		tool.setOnSubmitLisenter(new MsgEditPanel.OnSubmitLisenter() {
			@Override
			public void onSubmit(String text) {
				// Text and recorded audio go through the same submit path; a null file means a
				// text comment, a null text means audio.
				submit(text, null);
			}
		});
		tool.setOnCompletedAudioListener(new MsgEditPanel.OnCompletedAudioListener() {
			@Override
			public void onCompleted(String file) {
				submit(null, file);
			}
		});
	}
	
	/**
	 * 点击分享
	 */
	protected void initRightMenu() {
		rightMenus = new PopMenuView<String>(me, null, R.layout.pop_listview);

		rightMenus.setOnMenuItemSelectedListener(new PopMenuView.OnMenuItemSelectedListener<String>() {
			@Override
			public void onItemSelected(View v, int p, MenuItem<String> result) {
				// A null result means no menu item was chosen, so nothing is shared.
				if (result != null) {//分享了话题
					String topicContent = (String) data.get("topicContent");//获取话题内容
					if (topicContent == null) topicContent = "";
					
					String topicImg = (String) data.get("topicImg");//获取话题图片
					String topicVideoImg = (String) data.get("topicVideoImg");//获取话题视频截图
					String url = null;
					String topicId = (String) data.get("topicId");//获得话题Id
					// The share picture is the video thumbnail if present, otherwise the first
					// image of the "*"-separated topicImg with "_big.jpg" appended; with neither,
					// url stays null.
					if (StringUtils.isNotBlank(topicVideoImg)) {
						url = PXUtils.getUrl(topicVideoImg);
					} else if (StringUtils.isNotBlank(topicImg)) {
						String[] topicImgs = topicImg.split("\\*");
						url = PXUtils.getUrl(topicImgs[0] + "_big.jpg");
					}
					
					switch(result.getId()) {
					case 2://分享到腾讯微博
						push = new QQWBPush(me, 
								"我喜欢了云课堂上的话题，很有意思哦",
								"云课堂话题", "http://203.0.113.10:8080/topic/" + topicId,topicContent,url, "来自云课堂",
								"http://203.0.113.10:8080/topic/" + topicId);
						push.share();
						break;
					case 3:
						push = new QQWBPush(me, "我喜欢了云课堂上的话题，很有意思哦",
								"云课堂话题",  "http://203.0.113.10:8080/topic/" + topicId,topicContent,url, "来自云课堂",
								"http://203.0.113.10:8080/topic/" + topicId);
						push.shareQzone();
						break;
					case 4:
						new AsyncFormAction(me, R.id.listview) {
							@Override
							public boolean start() {
								setUrl("http://203.0.113.10:8080/pxs/topic/TopicController/addReprint.htm");
								addParam("topicId", String.valueOf(data.get("topicId")));
								return super.start();
							}

							@Override
							public void handle(HashMap<String, Object> result) {
								MessageBox.toast(me, "分享成功。");
							}
						}.start();
						break;
					case 5:
						// Both WeChat options need a logged-in user; otherwise the login screen
						// opens and nothing is shared.
						if (BaipeiContext.loginState != BaipeiContext.LOGIN_IN) {
							LoginActivity.showActivity(me);
							break;
						}
						WxUtil wx = new WxUtil();
						Bitmap thumb = null;
						// The thumbnail comes only from the local image cache, scaled to 90x90; if
						// the image was never cached thumb stays null, and the built-in icon is
						// used only when there is no picture url at all.
						if (url != null) {
							 String fileName = PXUtils.getLocalFileName(url);
							 File imgFile = new File(BaipeiContext.getImgCacheDir(), fileName);
							 if (imgFile != null && imgFile.exists()) {
								 thumb = ImageUtil.zoomBitmap(wx.getBitmap(imgFile.getAbsolutePath()), 90, 90);
							 }
						} else {
							 thumb = BitmapFactory.decodeResource(getResources(), R.drawable.wjt_icon);
						}
						// Options 5 and 6 differ only in the final argument to shareByWXToSpace, 1
						// for option 5 and 0 for option 6.
						wx.shareByWXToSpace(me, "http://203.0.113.10:8080/topic/" + topicId,"我喜欢了云课堂上的话题,很有意思哦",topicContent, thumb, 1);
						break;
					case 6:
						if (BaipeiContext.loginState != BaipeiContext.LOGIN_IN) {
							LoginActivity.showActivity(me);
							break;
						}
						WxUtil wxs = new WxUtil();
						Bitmap thumbs = null;
						if (url != null) {
							String fileNames = PXUtils.getLocalFileName(url);
						    File imgFiles = new File(BaipeiContext.getImgCacheDir(), fileNames);
							if (imgFiles != null && imgFiles.exists()) {
								thumbs = wxs.getBitmap(imgFiles.getAbsolutePath());
								 thumbs = ImageUtil.zoomBitmap(thumbs, 90, 90);
							}
						} else {
							 thumbs = BitmapFactory.decodeResource(getResources(), R.drawable.wjt_icon);
						}
						wxs.shareByWXToSpace(me, "http://203.0.113.10:8080/topic/" + topicId,"我喜欢了云课堂上的话题,很有意思哦",topicContent, thumbs, 0);
						break;
					}
				}
			}
		});
		ArrayList<MenuItem<String>> menuDatas = new ArrayList<MenuItem<String>>();

		menuDatas.add(new MenuItem<String>(2,"分享到腾讯微博",R.drawable.qq_1));
		menuDatas.add(new MenuItem<String>(3,"分享到腾讯空间",R.drawable.qq_1));
		
		// Reposting to one's own space is only listed when the viewer is not the topic's author,
		// so menu ids can be 2,3,5,6 or 2..6.
		if (!PXUtils.getUid(me).equals("" + data.get("userId"))) {
			menuDatas.add(new MenuItem<String>(4, "分享到我的空间",0));
		}
		
		menuDatas.add(new MenuItem<String>(5, "分享到微信好友",R.drawable.wx_1));
		menuDatas.add(new MenuItem<String>(6, "分享到微信朋友圈",R.drawable.wx_1));
		
		rightMenus.setData(menuDatas);
	}
	
	private void submit(final String text, final String file) {
		// Posts a new comment, or a reply when the adapter holds a selected user; the RequestModel
		// flag set to true goes to the request handler.
		new AsyncFormAction(me, R.id.listview, new RequestModel(true)) {
			@Override
			public boolean start() {
				if (adapter.selUid == null) {
					setUrl("http://203.0.113.10:8080/pxs/topic/TopicCommentController/addTopicComment.htm");
				} else {
					setUrl("http://203.0.113.10:8080/pxs/topic/TopicCommentController/addTopicCommentReply.htm");
					addParam("toUid", adapter.selUid);
					addParam("commentId", adapter.selCommentId);
				}
				addParam("topicId", String.valueOf(data.get("topicId")));
				// An audio file wins over text and is sent with its length in seconds; empty text
				// with no file shows an alert and returns false, so no request is made.
				if (file != null) {
					addParam("audio", new File(file));
					addParam("audioSize",  "" + PXUtils.getSecond(file));
				} else if (text == null || text.length() == 0) {
					MessageBox.alert(me, "请输入内容。");
					return false;
				} else {
					addParam("content", text);
				}
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				// After a successful post the reply state, panel and input are reset and the list
				// is slid down, the same call used elsewhere to reload comments.
				adapter.clear();
				closeReply();
				tool.closePanel();
				MessageBox.toast(me, "操作成功.");
				mListView.onSlideDown();
				tool.clearText();
			}
		}.start();
	}

	// ////////////// 头像

	private void createWaringIcon(ViewGroup viewGroup, String[] towarns) {
		// Each id in towarns gets a 32dp rounded avatar with a default image until the icon loads;
		// tapping it opens that user's page. A null array adds nothing.
		if (towarns != null) {
			for (String warnId : towarns) {
				RoundAngleImageView imageView = new RoundAngleImageView(me);
				imageView.roundWidth = 5;
				imageView.roundHeight = 5;
				imageView.setImageResource(R.drawable.user_head);
				BaipeiContext.loadSDCardIcon(
						me, imageView,
						PXUtils.getHeaderUrl(Long.valueOf(warnId)));
				int w = PhoneUtils.DpToPix(me, 32);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, w);
				lp.setMargins(5, 0, 5, 0);
				imageView.setLayoutParams(lp);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				viewGroup.addView(imageView);
				final String uid = warnId;
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						HomeOtherActivity.show(me, uid, R.id.listview);
					}
				});
			}
		}
	}

	private void initData() {
		// An empty topic map closes the screen at once and leaves the header views unfilled.
		if (data.isEmpty()) {
			me.finish();
		} else {
			String userId = StringUtils.chagneToString(data.get("userId"));
			String url = PXUtils.getHeaderUrl(Long.valueOf(userId));
			BaipeiContext.loadSDCardIcon(me, authorIcon, url);
			String authorName = StringUtils.chagneToString(data.get("nickname"));
			authorText.setText(authorName);
			try {
				// If the creation time cannot be parsed, the trace is printed and the time view
				// keeps its layout text.
				Date date = PXUtils.simpleDf.parse(StringUtils.chagneToString(data
						.get("topicCreatetime")));
				tvCreatetime.setText(PXUtils.parseTime(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			String warnString = StringUtils.chagneToString(data.get("topicToUsers"));
			// The check below needs isNotBlank because splitting an empty string still yields one
			// empty element; "12*34" gives two avatars, an empty value hides the mentioned-users
			// panel.
			String[] towarns = warnString.split("\\*");
			if (StringUtils.isNotBlank(warnString) && towarns != null && towarns.length > 0) {
				createWaringIcon(warnClient, towarns);
			} else {
				wranPanel.setVisibility(View.GONE);
			}

			final String extInfo = (String) data.get("extInfo");
			String topicImg = (String) data.get("topicImg");
			String topicVideoImg = (String) data.get("topicVideoImg");
			String videoUrl = (String) data.get("topicVideo");
			final String topicAudio = (String) data.get("topicAudio");

			String[] imges = null;
			if (StringUtils.isNotBlank(topicImg)) {
				// Each image name gets the large-size suffix, so "a*b" becomes "a_big.jpg" and
				// "b_big.jpg" before being handed to the media panel.
				imges = topicImg.split("\\*");
				for (int i = 0; i < imges.length; i++) {
					imges[i] = imges[i] + "_big.jpg";
				}
			}

			if (StringUtils.isNotBlank(topicVideoImg)) {
				topicVideoImg = topicVideoImg + "_big.jpg";
			}

			multPanel.initData(extInfo, imges, topicVideoImg, videoUrl,
					topicAudio);
			multPanel.setAudioPlayListener(new MultimediaPanel.AudioPlayListener() {
				@Override
				public void doPlay(View v, ProgressBar audioPb, TextView tv,
						ImageView audioIcon, ImageView audioIcon2, ProgressBar loadPb) {
					// The topic's own audio is played through the same palyer path as comment
					// audio, with the panel's progress bar passed in.
					me.palyer(v, topicAudio, audioPb, tv, audioIcon, audioIcon2, loadPb);
				}
			});
			String reprintNum = (String) data.get("reprintNum");
			// Counts are only written when present; reflash later overwrites both with the values
			// from each comment fetch.
			if (StringUtils.isNotEmpty(reprintNum)) {
				reprintCount.setText("转载 " + reprintNum);
			}
			
			String commentNum = (String) data.get("commentNum");
			if (StringUtils.isNotEmpty(commentNum)) {
				commentCount.setText("评论 " + commentNum);
			}
			String topicContent = (String) data.get("topicContent");
			if (StringUtils.isNotEmpty(topicContent)) {
				content.setVisibility(View.VISIBLE);
				content.setText(PXUtils.getFaceText(me, topicContent));
			} else {
				content.setVisibility(View.GONE);
			}
		}
	}

	// *************加载中功能***************/
	public void onMore(int slide) {
	}

	public void onRefresh(int slide) {
	}

	/**
	 * List position to restore after each refresh, computed in the request callbacks and applied
	 * in onRefreshComplete.
	 */
	private int oldPostion = 0;
	private void reflash(final int slide) {
		String time = null;
		// Direction 2 asks for items after the newest row's createtime, or after two minutes ago
		// when the list is empty; any other direction asks from the oldest row, with a null time
		// when the list is empty.
		if (slide == 2) {
			if (datas.isEmpty()) {
				Date date = new Date(System.currentTimeMillis() - 2 * 60 * 1000);
				time = PXUtils.simpleDf.format(date);
			} else {
				time = (String) datas.get(0).get("createtime");
			}
		} else {
			if (!datas.isEmpty()) {
				time = (String) datas.get(datas.size() - 1).get("createtime");
			}
		}
		final String tt = time;
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/topic/TopicCommentController/getTopicComment.htm");
				addParam("topicId", String.valueOf(data.get("topicId")));
				addParam("time", tt);
				addParam("direction", "" + slide);
				addParam("results", "10");
				// If the request does not start, the current scroll spot is kept and the refresh
				// indicator is closed; start always returns true here.
				if (!super.start()) {
					oldPostion = mListView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			}

			@SuppressWarnings("unchecked")
			@Override
			public void handle(HashMap<String, Object> result) {
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result
						.get("data");
				String commentNum = StringUtils.chagneToString(result.get("commentNum"));
				String reprintNum = StringUtils.chagneToString(result.get("reprintNum"));
				commentCount.setText("评论 " + commentNum);
				reprintCount.setText("转载 " + reprintNum);
				if (slide == 2) {
					// For direction 2 the kept position moves down by the number of fetched rows,
					// so the rows the user was viewing stay in place.
					oldPostion = mListView.getFirstVisiblePosition() + datas.size();
				} else {
					int oldSize = me.datas.size();
					int newSize = datas.size();
					// For other directions the view goes to where new rows begin, limited by the
					// 30-row cap: 15 old plus 10 new gives 15, 25 old plus 10 new gives 30 - 10 =
					// 20.
					if (oldSize + newSize <= 30) {
						oldPostion = oldSize;
					} else {
						oldPostion = 30 - newSize;
					}
				}
				// Merges by commentId and keeps at most 30 rows; the result replaces me.datas,
				// which is why onRefreshComplete re-sets the adapter's data.
				me.datas = ListHelper.fillData(me.datas, datas, "commentId", 30, slide);
				me.onRefreshComplete(slide);
			}

			@Override
			protected void failure(HashMap<String, Object> result) {
				super.failure(result);
				// On failure or error the list is left as it was and only the refresh indicator is
				// closed at the current scroll position.
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}

			@Override
			protected void error(HashMap<String, Object> result) {
				oldPostion = mListView.getFirstVisiblePosition();
				me.onRefreshComplete(slide);
			}
		}.start();
	}
	
	private void onRefreshComplete(int state) {
		// Must come before notifyDataSetChanged, since reflash may have swapped datas for a new
		// list the adapter does not yet hold.
		adapter.setData(datas);
		adapter.notifyDataSetChanged();
		mListView.onRefreshComplete();
		mListView.setSelection(oldPostion);
	}

	// ======================================
	// *************菜单监听***************/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case -1:
			mListView.onSlideDown();
			break;
		case -2:
			TopicCommentEditActivity.show(me, String.valueOf(data.get("topicId")));
			break;
		case R.id.cancel:
			me.finish();
			break;
		case R.id.share:
			int[] location = new int[2];
			View client = findViewById(R.id.share);
			client.getLocationOnScreen(location);
			final float w = me.getResources().getDimensionPixelSize(R.dimen.share_pop_width);
			final float scale = PhoneUtils.getScale(me);
			int btnW = client.getRight() - client.getLeft();
			// The arrow sits half a button width plus 20dp-equivalent in from the popup's right
			// edge: with w 300, button 40 and scale 2, start is 240 and the arrow ends at 260.
			int start = (int) (w - btnW / 2 - 20 * scale);
			Log.i("home...", "start:" + start);
			LinearLayout.LayoutParams lpc = (LinearLayout.LayoutParams) rightMenus.client
					.getLayoutParams();
			lpc.width = (int) w;
			rightMenus.client.setArrowEndX((int) (start + 10 * scale));
			rightMenus.client.setArrowStartX(start);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rightMenus.panel
					.getLayoutParams();
			// The left margin is the first value from PhoneUtils.getDisplyer minus the popup
			// width, which puts the popup flush against the right side.
			lp.leftMargin = (int) (PhoneUtils.getDisplyer(me)[0] - w);
			rightMenus.showAtLocation(client);
			break;
		case R.id.close://关闭回复框
			// closeReply already clears the adapter; the extra clear and notify redraw the rows
			// without the reply selection.
			closeReply();
			adapter.clear();
			adapter.notifyDataSetChanged();
			break;
		case R.id.author_icon:
			HomeOtherActivity.show(me, (String) data.get("userId"), R.id.author_icon);
			break;
		}
	}

	private void closeReply() {
		adapter.clear();
		replyPanel.setVisibility(View.GONE);
	}

	private AudioPlayer player;
	private void palyer(View v, String url, final ProgressBar pb,
			final TextView tv, final ImageView icon, final ImageView icon2, final ProgressBar loadPb) {
		FileDownloading downloading = new FileDownloading(me, v, BaipeiContext.getAudioCacheDir(), false);
		downloading.setOnComplationLoading(new FileDownloading.OnComplationLoading() {
			@Override
			public void onDownloaded(String result, boolean isNotDown) {
				if (loadPb != null) {
					loadPb.setVisibility(View.GONE);
				}
				// The same clip is recognised by its icon view: state 1 pauses, state 2 resumes
				// and state 3 starts again.
				if (player != null && player.icon.equals(icon)) {// 同一条音频，切换播放状态
					switch (player.state) {
					case 1:
						player.pause();
						break;
					case 2:
						player.resume();
						break;
					case 3:
						player.start();
						break;
					}
				} else {
					// A different clip stops the previous player unless it is already in state 3,
					// then replaces it, so at most one player is held.
					if (player != null && player.state != 3) {// 上次未停止的音乐
						player.stop();// 停止上次的音乐
					}
					player = new AudioPlayer(result, new AudioHelper(), pb, tv,
							icon, icon2);
					player.start();
				}
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void progress(long progress, long size) {
				if (loadPb != null) {
					loadPb.setVisibility(View.VISIBLE);
				}
				// Progress text is built from the downloaded amount and total size reported by
				// FileDownloading.
				tv.setText(progress / 1024 * 100 / size + "%");
			}
		});
		downloading.start(url);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled; the QQ share gets them first, and request code 3016
		// reloads the comment list.
		if (resultCode == Activity.RESULT_OK) {
			if (push != null) {
				push.onActivityResult(requestCode, resultCode, data);
			}
			switch(requestCode) {
			case 3016:
				mListView.onSlideDown();
			}
		}
	}
}
