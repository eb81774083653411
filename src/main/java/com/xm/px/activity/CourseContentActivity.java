/*
 * Shows one course: a header with its media, attachments, teacher and counts, and below it a
 * pull-to-refresh list of comments that can be paged, replied to, deleted and shared. The static
 * showActivity overloads fetch the course map first and hand it over as a parcelable extra, and
 * every onResume rebuilds the header from that extra and empties the list. Loading starts from
 * initData's onSlideUp, which reaches reflash through the slide listener; reflash merges pages
 * into datas and onRefreshComplete pushes them to the adapter. Comments are posted by submit, and
 * deletions and shares go through two PopMenuView menus built once in init.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.entity.AudioPlayer;
import com.xm.px.entity.FileProperty;
import com.xm.px.entity.IntentEntity;
import com.xm.px.entity.MenuItem;
import com.xm.px.entity.TopicAtt;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.http.JsonHelper;
import com.xm.px.http.RequestModel;
import com.xm.px.ui.CourseCommentAdapter;
import com.xm.px.ui.CourseCommentAdapter.OnReplyClickListener;
import com.xm.px.ui.PopMenuView;
import com.xm.px.ui.PopMenuView.OnMenuItemSelectedListener;
import com.xm.px.util.AudioHelper;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.FileDownloading;
import com.xm.px.util.FileDownloading.OnComplationLoading;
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
import com.xm.px.widget.MsgEditPanel.OnCompletedAudioListener;
import com.xm.px.widget.MsgEditPanel.OnSubmitLisenter;
import com.xm.px.widget.MultimediaPanel;
import com.xm.px.widget.MultimediaPanel.AudioPlayListener;
import com.xm.px.widget.MultimediaPanel.VideoPlayListener;
import com.xm.px.widget.PullToRefreshListView;
import com.xm.px.widget.PullToRefreshListView.OnSlideListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CourseContentActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * Alias for this activity, used from the many anonymous listeners where a bare this would mean
	 * the listener.
	 */
	private CourseContentActivity me = this;
	private PullToRefreshListView mListView;
	/**
	 * Comment rows in display order; reflash replaces the reference with the list merged by
	 * ListHelper.fillData, so other code reads the field rather than keeping its own copy.
	 */
	private ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();
	private TextView tvCourseTitle,tvCourseContent;
	private CourseCommentAdapter adapter;
	private MultimediaPanel multPanel;
	private Button btnRequest;
	private TextView lable, describe, question, answer,teacher;
	private TextView tvUserName, replyedUser;

	private View head, closeReply;

	private MsgEditPanel tool;

	/**
	 * parentId is the course that numbered index buttons navigate under; initData sets it to
	 * courseId when the server sends "0".
	 */
	private String courseId, userId = "",parentId;
	private String imgUrl = "";
	private AudioPlayer player;
	private ImageView ivUserIcon;
	/**
	 * Course map taken from the launching intent, read again by the share, delete and chat
	 * actions.
	 */
	private HashMap<String, Object> data;
	/**
	 * oldPostion is the list row restored after each load; isResolve picks the video endpoint in
	 * setHeadData and is read from the intent in init.
	 */
	private int oldPostion = 0, isResolve;
	private ViewGroup attPanel;
	private LinearLayout lin1;
	private TextView tvCommentCount, tvReprintCount;
	private CheckBox isTimelineCb;
	private View replyPanel;
	private PopMenuView<String> rightMenus,longMenus;
	private QQWBPush push;
	private LinearLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		init();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent is only stored here; onResume then calls initData, which reads it and
		// rebuilds the header and list for the new course.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so returning from another screen reloads the header and restarts
		// the comment list from empty.
		initData();
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops any comment or header audio so playback does not continue once the screen is
		// hidden.
		if (player != null) {
			player.stop();
		}
	}

	public static void showActivity(Activity context, String cid, int resId) {
		loadCourseInfo(context, cid, null, null, resId,0,null);
	}
	public static void showActivity(Activity context, String cid, int resId,int isResolve,String id) {
		loadCourseInfo(context, cid, null, null, resId,isResolve,id);
	}

	public static void showActivity(Activity context, String pid, String index,
			int resId) {
		loadCourseInfo(context, null, pid, index, resId,0,null);
	}

	/**
	 * Loads the course before the activity opens; a non-null cid selects lookup by course id,
	 * otherwise the course is found by parentId plus index. isResolve is always put as a string,
	 * which init depends on because it parses it without a null check.
	 */
	private static void loadCourseInfo(final Activity context,
			final String cid, final String pid, final String index, int resId,final int isResolve,final String id) {
		new AsyncFormAction(context, resId) {
			@Override
			public boolean start() {
				if (cid != null) {
					setUrl("http://203.0.113.10:8080/pxs/course/CourseController/getCourseInfo.htm");
					addParam("courseId", cid);
				} else {
					setUrl("http://203.0.113.10:8080/pxs/course/CourseController/findCourseInfo.htm");
					addParam("parentId", pid);
					addParam("index", index);
				}
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				Intent intent = new Intent();
				Bundle mBundle = new Bundle();
				IntentEntity ie = new IntentEntity(
						(HashMap<String, Object>) result.get("data"));
				mBundle.putParcelable("result", ie); // 压入数据
				intent.putExtras(mBundle);
				// Stored as a string and turned back into an int in init with Integer.parseInt.
				intent.putExtra("isResolve", ""+ isResolve);
				intent.putExtra("id", id);
				intent.setClass(context, CourseContentActivity.class);
				context.startActivity(intent);
			}
		}.start();
	}

	public void init() {
		this.setContentView(R.layout.course_content);
		findViewById(R.id.share).setOnClickListener(this);
		replyPanel = findViewById(R.id.reply_panel);
		replyPanel.setVisibility(View.GONE);
		replyedUser = (TextView) findViewById(R.id.reply_text);
		closeReply = findViewById(R.id.close);
		closeReply.setOnClickListener(this);
		mListView = (PullToRefreshListView) findViewById(R.id.listView);
		// Direction 2 loads newer comments through onRefresh; any other direction pages older ones
		// through onMore.
		mListView.setOnSlideListener(new OnSlideListener() {

			@Override
			public void onSlide(int direction) {
				if (direction == 2) {
					me.onRefresh(direction);
				} else {
					me.onMore(direction);
				}
			}
		});
		// The header scrolls as the list's first row, which is why list positions are shifted by
		// getHeaderViewsCount below.
		head = getLayoutInflater().inflate(R.layout.course_content_head_item,
				null);
		multPanel = (MultimediaPanel) head.findViewById(R.id.midea_panel);
		ivUserIcon = (ImageView) head.findViewById(R.id.icon);
		tvUserName = (TextView) head.findViewById(R.id.name);
		btnRequest = (Button) head.findViewById(R.id.btn_request);
		btnRequest.setOnClickListener(this);
		teacher = (TextView) head.findViewById(R.id.teacher);
		lable = (TextView) head.findViewById(R.id.lable);
		describe = (TextView) head.findViewById(R.id.textView);
		
		question = (TextView) head.findViewById(R.id.question);
		answer = (TextView) head.findViewById(R.id.answer);
		 layout = (LinearLayout) head.findViewById(R.id.layout);
		// The question and answer buttons each get half the screen width, e.g. a 720 px screen
		// gives each 360 px.
		int widthPx =PhoneUtils.getDisplyer(me)[0];
		LinearLayout.LayoutParams lla = new LinearLayout.LayoutParams(widthPx/2,LinearLayout.LayoutParams.MATCH_PARENT);
		question.setLayoutParams(lla);
		answer.setLayoutParams(lla);
		
		isResolve = Integer.parseInt(getIntent().getStringExtra("isResolve"));
		question.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the exercise screen for this course and finishes this one, so Back does
				// not return here.
				Intent intent=new Intent();
				intent.putExtra("micrId", courseId);
				ExerciseActivity.showActivity(me,intent);
				me.finish();
			}
		});
		
		answer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.putExtra("courseId", courseId);
				ResolveListActivity.showActivity(me,intent);
			}
		});
		
		teacher.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HomeOtherActivity.show(me, userId,R.id.cancel);
			}
		});
		
		tvCourseTitle = (TextView) head.findViewById(R.id.title);
		tvCourseTitle.setText("");
		tvCourseContent = (TextView) head.findViewById(R.id.content);
		tvCourseContent.setText("");
		attPanel = (ViewGroup) head.findViewById(R.id.att_panel);
		lin1 = (LinearLayout) head.findViewById(R.id.line_1);
		tvCommentCount = (TextView) head.findViewById(R.id.comment_count);
		tvReprintCount = (TextView) head.findViewById(R.id.reprint_count);
		mListView.addHeaderView(head);
		adapter = new CourseCommentAdapter(me, mListView, datas, 0);
		// Audio tapped inside a comment row is played through the same palyer path as header
		// audio, so only one AudioPlayer is active at a time.
		adapter.setOnPlayerListener(new OnPlayerListener() {

			@Override
			public void onPlayer(String file, TextView btn, ImageView icon,
					ImageView icon2, ProgressBar loadPb) {
				me.palyer(mListView, file, null, btn, icon, icon2, loadPb);
			}
		});
		adapter.setOnOnReplyClickListener(new OnReplyClickListener() {

			@Override
			public void onClick(String userName) {
				replyedUser.setText("回复:" + userName);
				replyPanel.setVisibility(View.VISIBLE);
			}
		});
		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {


			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Converts the list position to an index into datas by removing the header rows;
				// with one header, position 3 maps to datas index 2.
				int p = position
						- mListView.getHeaderViewsCount();
				// long press on a header or footer row has no comment behind it
				if (p < 0 || p >= datas.size()) {
					return false;
				}
				HashMap<String, Object> data = datas.get(p);
				String uid = String.valueOf(data.get("uid"));
				// The delete menu opens only on the user's own comments; the index and row are
				// stored in longMenus so the delete callback can use them after the request
				// returns.
				if (PXUtils.getUid(me).equals(uid)) {
					longMenus.setIndex(p);
					longMenus.setMap(data);
					longMenus.showAtLocation(view);
				}
				// Returns false either way, so the long press is not reported as consumed.
				return false;
			}
		});
		mListView.setAdapter(adapter);
		findViewById(R.id.cancel).setOnClickListener(this);
		initCommentPanel();
		initRightMenu();
		initLongMenu();
	}
	
	/**
	 * Builds the share menu; the selected item's id picks the target, and ids 2 to 6 match the
	 * items added at the end of this method.
	 */
	protected void initRightMenu() {
		rightMenus = new PopMenuView<String>(me, null, R.layout.pop_listview);
		rightMenus
				.setOnMenuItemSelectedListener(new OnMenuItemSelectedListener<String>() {

					@Override
					public void onItemSelected(View v, int p,
							MenuItem<String> result) {
						if (result != null) {
							String title = (String)data.get("title");
							// The share summary comes from the courseCount field, with a missing
							// value replaced by an empty string.
							String content = (String)data.get("courseCount");
							if(content==null){
								content ="";
							}
							String img = (String)data.get("img");
							String videoImg = (String)data.get("videoImg");
							String url  = null;
							// The share image prefers the video cover; otherwise the first entry
							// of the star-separated img list is used, e.g. "a.jpg*b.jpg" gives
							// "a.jpg".
							if(StringUtils.isNotBlank(videoImg)){
								url = PXUtils.getUrl(videoImg);
							}else if(StringUtils.isNotBlank(img)){
								url = PXUtils.getUrl(img.split("\\*")[0]);
							}
							switch (result.getId()) {
							case 2:
								push = new QQWBPush(
										me,
										"我喜欢了云课堂上的微课程,很有意思哦",
										title,
										"http://203.0.113.10:8080/pxs/front/weicourseinfo.htm?id="
												+ courseId,
										content,
										url,
										"来自云课堂",
										"http://203.0.113.10:8080/pxs/front/weicourseinfo.htm?id="
												+ courseId);
								push.share();
								break;
							case 3:
								push = new QQWBPush(
										me,
										"我喜欢了云课堂上的微课程,很有意思哦",
										title,
										"http://203.0.113.10:8080/pxs/front/wkcinfo.htm?id="
												+ courseId,
										content,
										url,
										"来自云课堂",
										"http://203.0.113.10:8080/pxs/front/wkcinfo.htm?id="
												+ courseId);
								push.shareQzone();
								break;
							case 4:
								// Records a reprint of this course on the server and shows a toast
								// when it succeeds.
								new AsyncFormAction(me, R.id.listview) {

									@Override
									public boolean start() {
										setUrl("http://203.0.113.10:8080/pxs/course/CourseController/addWkcReprint.htm");
										addParam("courseId", String.valueOf(data.get("courseId")));
										return super.start();
									}

									@Override
									public void handle(
											HashMap<String, Object> result) {
										MessageBox.toast(me, "分享成功。");
									}
								}.start();
								break;
							case 5:
								// Both WeChat shares need a logged-in user; otherwise the login
								// screen opens and nothing is shared.
								if(BaipeiContext.loginState != BaipeiContext.LOGIN_IN){
									LoginActivity.showActivity(me);
								}else{
									Bitmap thumb = null;
									File imgFile = null;
									WxUtil wx = new WxUtil();
									// When a share image URL exists, the thumbnail is read from
									// the image cache file named after imgUrl, the cover address
									// set in setHeadData, and scaled to 90 by 90 before sharing;
									// if no cached file exists the share goes out without a
									// thumbnail.
									if(url!=null){
										String fileName = PXUtils.getLocalFileName(imgUrl);
										imgFile = new File(BaipeiContext.getImgCacheDir(), fileName);
									}
									if(imgFile!=null&&imgFile.exists()){
										thumb = wx.getBitmap(imgFile.getAbsolutePath());
										thumb=ImageUtil.zoomBitmap(thumb,90,90);
									}
									wx.shareByWXToSpace(me,"http://203.0.113.10:8080/pxs/front/weicourseinfo.htm?id="
													+ courseId, "我喜欢了云课堂上的微课程,很有意思哦","",thumb,1);
								}
								break;
							case 6:
								if(BaipeiContext.loginState != BaipeiContext.LOGIN_IN){
									LoginActivity.showActivity(me);
								}else{
									Bitmap thumbs = null;
									File imgFiles = null;
									WxUtil wxs = new WxUtil();
									if(url!=null){
										String fileNames = PXUtils.getLocalFileName(imgUrl);
										imgFiles = new File(BaipeiContext.getImgCacheDir(), fileNames);
									}
									if(imgFiles!=null&&imgFiles.exists()){
										thumbs = wxs.getBitmap(imgFiles.getAbsolutePath());
										thumbs=ImageUtil.zoomBitmap(thumbs,90,90);
									}
									// Identical to case 5 except for the final argument passed to
									// shareByWXToSpace, which selects the other WeChat
									// destination.
									wxs.shareByWXToSpace(me,"http://203.0.113.10:8080/pxs/front/weicourseinfo.htm?id="
													+ courseId, "我喜欢了云课堂上的微课程,很有意思哦","",thumbs,0);
								}
								break;
							}
						}
					}
				});
		ArrayList<MenuItem<String>> menuDatas = new ArrayList<MenuItem<String>>();
		menuDatas.add(new MenuItem<String>(2, "分享到腾讯微博", R.drawable.qq_1));
		menuDatas.add(new MenuItem<String>(3, "分享到腾讯空间", R.drawable.qq_1));
		menuDatas.add(new MenuItem<String>(4, "分享到我的空间", 0));
		menuDatas.add(new MenuItem<String>(5, "分享到微信好友", R.drawable.wx_1));
		menuDatas.add(new MenuItem<String>(6, "分享到微信朋友圈", R.drawable.wx_1));
		rightMenus.setData(menuDatas);
	}
	
	
	/**
	 * Builds the single-item delete confirmation shown on a long press of one's own comment.
	 */
	protected void initLongMenu(){
		longMenus = new PopMenuView<String>(me);
		longMenus.setOnMenuItemSelectedListener(new OnMenuItemSelectedListener<String>() {

			@Override
			public void onItemSelected(View v, int p, MenuItem<String> result) {
				// Reads the row stored by the long-press handler; commentId is cast straight to
				// String, so the server must send it as text.
				final HashMap<String,Object> commentMap = longMenus.getMap();
				new AsyncFormAction(me, R.id.listview) {

					@Override
					public boolean start() {
						setUrl("http://203.0.113.10:8080/pxs/course/CourseCommentController/deleteCourseComment.htm");
						addParam("commentId", (String)commentMap.get("commentId"));
						addParam("courseId", String.valueOf(data.get("courseId")));
						return super.start();
					}

					@Override
					public void handle(HashMap<String, Object> result) {
						// Removes by the index saved at long-press time, which assumes datas has
						// not been reloaded while the request was running.
						datas.remove(longMenus.getIndex());
						adapter.notifyDataSetChanged();
						MessageBox.alert(me, "删除成功。");
					}
				}.start();
			}
		});
		ArrayList<MenuItem<String>> menuDatas = new ArrayList<MenuItem<String>>();
		menuDatas.add(new MenuItem<String>(1, "你确定删除该评论吗？",
				R.drawable.mainmenu_del));
		longMenus.setData(menuDatas);
	}

	/**
	 * Requires the "result" parcelable extra set by loadCourseInfo; without it getMap would be
	 * called on null.
	 */
	private void initData() {
		IntentEntity ie = getIntent().getParcelableExtra(
				"result");
		data = ie.getMap();
		userId = StringUtils
				.chagneToString(data.get("userId"));
		setHeadData(data);
		courseId = StringUtils.chagneToString(data.get("courseId"));
		parentId = StringUtils.chagneToString(data.get("parentId"));
		// If the course has neither exercises (bpinType) nor resolve videos (videoType), the whole
		// button row is hidden; otherwise only the missing button is made INVISIBLE, so the
		// remaining one keeps its half-width slot.
		if(StringUtils.chagneToString(data.get("bpinType")).equals("0")&&StringUtils.chagneToString(data.get("videoType")).equals("0")){
			layout.setVisibility(View.GONE);
		}else{
			if(StringUtils.chagneToString(data.get("bpinType")).equals("0")){
				question.setVisibility(View.INVISIBLE);
			}
			if(StringUtils.chagneToString(data.get("videoType")).equals("0")){
				answer.setVisibility(View.INVISIBLE);
			}
		}
		if("0".equals(parentId)){
			parentId=courseId;
		}
		// Clears old comments before asking the list to load, so rows from a previous course are
		// not merged with the new ones.
		datas.clear();
		adapter.setData(datas);
		adapter.notifyDataSetChanged();
		mListView.onSlideUp();
	}
	
	/**
	 * Adds a numbered lesson button, highlighted when index equals currentSort.
	 */
	private void createIndexBtn(ViewGroup parent,final String index,String currentSort,LinearLayout.LayoutParams lp){
		Button result = new Button(me);
		if(index.equals(currentSort)){
			result.setBackgroundResource(R.drawable.couser_current_index);
		}else{
			result.setBackgroundResource(R.drawable.couser_btn_index);
		}
		result.setTextColor(Color.parseColor("#ffffffff"));
		result.setTextSize(15);
		result.setText(index);
		result.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Lesson "1" opens by course id, so parentId itself is loaded as the first lesson;
				// other numbers are looked up by parentId and index.
				if("1".equals(index)){
					showActivity(me, parentId, R.id.cancel);
				}else{
					showActivity(me, parentId, index, R.id.cancel);
				}
			}
		});
		parent.addView(result, lp);
	}

	private void setHeadData(HashMap<String, Object> data) {
		// filedescribe holds JSON that is parsed into TopicAtt and describes the attachments; when
		// it is blank, no attachment rows are shown.
		String extInfo = (String) data.get("filedescribe");
		TopicAtt tatt = null;
		if (StringUtils.isNotBlank(extInfo)) {
			tatt = JsonHelper.getObject(extInfo, TopicAtt.class);
		}
		String imgStr = (String) data.get("img");
		String videoImg = (String) data.get("videoImg");
		String url = (String) data.get("androidVideo");
		final String audio = (String) data.get("audio");
		String[] imges = null;
		if(StringUtils.isNotBlank(imgStr)){
			imges = imgStr.split("\\*");
		}
		multPanel.initData(null, imges, videoImg, url, audio);
		multPanel
				.setAudioPlayListener(new AudioPlayListener() {

					@Override
					public void doPlay(View v, ProgressBar audioPb,
							TextView tv, ImageView audioIcon,
							ImageView audioIcon2, ProgressBar loadPb) {
						palyer(v, audio, audioPb, tv, audioIcon, audioIcon2,
								loadPb);
					}
				});
		multPanel.setVideoPlayListener(new VideoPlayListener() {

			@Override
			public void doPlay() {
				// isResolve 0 looks up the course video by courseId; isResolve 1 looks up a
				// problem video by the "id" extra passed to showActivity. The returned id is then
				// handed to PlayVideoActivity.
				new AsyncFormAction(me, R.id.reply_panel) {

					@Override
					public boolean start() {
						if (isResolve == 0) {
							setUrl("http://203.0.113.10:8080/pxs/base/findVideoByCourseId.htm");
							addParam("courseId", courseId);
						}else if (isResolve == 1){
							setUrl("http://203.0.113.10:8080/pxs/base/findProblemVideo.htm");
							addParam("bcprId", getIntent().getStringExtra("id"));
						}
						
						return super.start();
					}

					@Override
					public void handle(HashMap<String, Object> result) {
						String videoId = (String) result.get("id");
						Intent intent = new Intent();
						intent.setClass(me, PlayVideoActivity.class);
						intent.putExtra("courseId", courseId);
						intent.putExtra("videoId", videoId);
						startActivity(intent);
					}
				}.start();
			}
		});
		tvUserName.setText(StringUtils.chagneToString(data.get("title")));
		teacher.setText(StringUtils.chagneToString(data.get("nickname")));
		// describe is HTML; it is converted to plain text first, and PXUtils.getFaceText then
		// renders any emoticon codes in it.
		String describeText = String.valueOf(Html.fromHtml((String)data.get("describe")));
		describe.setText("简介："+ PXUtils.getFaceText(me, describeText));
		BaipeiContext.loadSDCardIcon(me, ivUserIcon,
				(String) data.get("cover"));
		// Kept so the WeChat shares can find the cover image in the local image cache.
		imgUrl = PXUtils.getUrl((String) data.get("cover"));
		tvCourseTitle.setText((String) data.get("title"));
		initFilePanel(data, tatt);
		tvCommentCount.setText("提问 " + data.get("replyNum"));
		tvReprintCount.setText("浏览 "+data.get("aviewNum"));
	}

	/**
	 * Rebuilds attachment rows from scratch, pairing each FileProperty with the star-separated
	 * "file" entry at the same position; "file" must have at least as many entries as the list, or
	 * files[i++] throws.
	 */
	private void initFilePanel(HashMap<String, Object> data, TopicAtt tatt) {
		attPanel.removeAllViews();
		if (tatt != null) {
			int i = 0;
			String[] files = ((String) data.get("file")).split("\\*");
			ArrayList<FileProperty> fileList = tatt.getFile();
			if (fileList != null) {
				for (FileProperty fp : fileList) {
					View panel = getLayoutInflater().inflate(
							R.layout.course_att_item, null);
					TextView caption = (TextView) panel
							.findViewById(R.id.att_caption);
					caption.setText(fp.getFilename());
					final String filePath = files[i++];
					panel.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							openFile(v, filePath);
						}
					});
					attPanel.addView(panel);
				}
			}
		}
	}

	/**
	 * Downloads the attachment into the file cache and opens it with a system viewer when done;
	 * progress and cancel are ignored.
	 */
	private void openFile(View v, String file) {
		FileDownloading downloading = new FileDownloading(me, v,
				BaipeiContext.getFileCacheDir());
		downloading.setOnComplationLoading(new OnComplationLoading() {

			@Override
			public void onDownloaded(String result, boolean isNotDown) {
				PhoneUtils.openFile(me, new File(result));
			}

			@Override
			public void progress(long progress, long size) {

			}

			@Override
			public void onCancel() {

			}
		});
		downloading.start(file);
	}

	/**
	 * Resets the adapter and hides the reply bar, so the next submit is no longer sent as a reply.
	 */
	private void closeReply() {
		adapter.clear();
		replyPanel.setVisibility(View.GONE);
	}

	/**
	 * Pages older comments, using the createtime of the last row as the cursor; an empty list
	 * sends a null time.
	 */
	public void onMore(int slide) {
		if (datas.isEmpty()) {
			reflash(slide, null);
		} else {
			reflash(slide, (String) datas.get(datas.size() - 1).get("createtime"));
		}
	}

	/**
	 * Loads newer comments after the first row's createtime; with an empty list the cursor is two
	 * minutes ago (1000 * 120 ms), so comments from the last two minutes come back.
	 */
	public void onRefresh(int slide) {
		if (datas.isEmpty()) {
			Date date = new Date(System.currentTimeMillis() - 1000 * 120);
			reflash(slide, PXUtils.simpleDf.format(date));
		} else {
			reflash(slide, (String) datas.get(0).get("createtime"));
		}
	}

	/**
	 * Fetches up to 10 comments around time in the given direction and merges them into datas,
	 * keeping at most 30 rows.
	 */
	private void reflash(final int slide, final String time) {
		new AsyncFormAction(me) {

			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/course/CourseCommentController/getCommentList.htm");
				addParam("courseId", courseId);
				addParam("time", time);
				addParam("results", "10");
				addParam("direction", "" + slide);
				// If the request is not started, the pull indicator is still reset; returning true
				// afterwards reports start as handled either way.
				if (!super.start()) {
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
				String aviewNum = StringUtils.chagneToString(result.get("aviewNum"));
				// When the server returns nothing and nothing is shown, the counts row is hidden;
				// otherwise the counts are updated from this response.
				if (datas.size() == 0 && me.datas.size() == 0) {
					lin1.setVisibility(View.GONE);
				} else {
					tvCommentCount.setText("提问 "+commentNum);
					tvReprintCount.setText("浏览 "+aviewNum);
				}
				// For a refresh, the first visible row is offset by the number of rows fetched, so
				// the view stays on the same comments when the new ones go above them.
				if (slide == 2) {
					oldPostion = mListView.getFirstVisiblePosition()
							+ datas.size();
				} else {
					int oldSize = me.datas.size();
					int newSize = datas.size();
					// For paging, the list jumps to the first new row, and the jump is corrected
					// for the 30-row cap: e.g. 25 old plus 10 new exceeds 30, so the position
					// becomes 30 - 10 = 20.
					if (oldSize + newSize <= 30) {
						oldPostion = oldSize;
					} else {
						oldPostion = 30 - newSize;
					}
				}
				me.datas = ListHelper.fillData(me.datas, datas, "commentId",
						30, slide);
				me.onRefreshComplete(slide);
			}
		}.start();
	}

	/**
	 * Pushes the merged datas to the adapter, ends the pull state and restores the position worked
	 * out in reflash; state is not used.
	 */
	private void onRefreshComplete(int state) {
		adapter.setData(datas);
		adapter.notifyDataSetChanged();
		mListView.onRefreshComplete();
		mListView.setSelection(oldPostion);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			me.finish();
			break;
		case R.id.btn_request:
			ChatActivity.showByUid(me, R.id.btn_request,
					(String) data.get("userId"));
			break;
		// Places the share popup at the right edge with its arrow under the share button. With w
		// 300, a 60 px button and scale 2, start is 300 - 30 - 40 = 230, the arrow ends at 250,
		// and on a 720 px screen the left margin is 420.
		case R.id.share:
		{
			int[] location = new int[2];
			View client = findViewById(R.id.share);
			client.getLocationOnScreen(location);
			float w = me.getResources().getDimensionPixelSize(
					R.dimen.share_pop_width);
			float scale = PhoneUtils.getScale(me);
			int btnW = client.getRight() - client.getLeft();
			int start = (int) (w - btnW / 2 - 20 * scale); // 图标位置
			Log.i("home...", "start:" + start);
			LinearLayout.LayoutParams lpc = (LinearLayout.LayoutParams) rightMenus.client
					.getLayoutParams();
			lpc.width = (int) (w);
			rightMenus.client.setArrowEndX((int) (start + 10 * scale));
			rightMenus.client.setArrowStartX(start);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rightMenus.panel
					.getLayoutParams();
			lp.leftMargin = (int) (PhoneUtils.getDisplyer(me)[0] - w);
			rightMenus.showAtLocation(client);
		}
			break;
		case R.id.close:
			closeReply();
			adapter.clear();
			adapter.notifyDataSetChanged();
			break;
		case R.id.btn_course:
			MicroCourseListActivity.showBySchoolType(me,(String)data.get("userId"),(String)data.get("bsorId"),(String)data.get("bsorName"));
			break;
		}
	}

	/**
	 * Ranks the course's media in priority order: video cover gives 1, then audio gives 2, then
	 * files give 3, and 4 when none are present.
	 */
	private int parseCousreType(HashMap<String, Object> data) {
		int result = 4;
		String topicVideoImg = (String) data.get("videoImg");
		String topicAudio = (String) data.get("audio");
		String fileStr = (String) data.get("file");
		if (StringUtils.isNotEmpty(topicVideoImg)) {
			result = 1;
		} else if (StringUtils.isNotEmpty(topicAudio)) {
			result = 2;
		} else if (StringUtils.isNotEmpty(fileStr)) {
			result = 3;
		}
		return result;
	}

	/**
	 * Downloads the audio into the audio cache, then decides on the same player or a new one; the
	 * icon identifies which row's audio is playing.
	 */
	private void palyer(View v, final String url, final ProgressBar pb,
			final TextView tv, final ImageView icon, final ImageView icon2,
			ProgressBar loadPb) {
		final FileDownloading downloading = new FileDownloading(me, v,
				BaipeiContext.getAudioCacheDir());
		downloading.setOnComplationLoading(new OnComplationLoading() {

			@Override
			public void onDownloaded(String result, boolean isNotDown) {
				// A second tap on the same audio toggles it: state 1 leads to pause, 2 to resume,
				// 3 to a fresh start.
				if (player != null && player.icon.equals(icon)) {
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
					// Different audio: any player not in state 3 is stopped first, so two clips
					// never play together.
					if (player != null && player.state != 3) {
						player.stop();
					}
					player = new AudioPlayer(result, new AudioHelper(), pb, tv,
							icon, icon2);
					player.start();
				}
			}

			@Override
			public void progress(long progress, long size) {

			}

			@Override
			public void onCancel() {

			}
		});
		downloading.start(url);

	}

	/**
	 * Adds one emoticon tool to the message panel; its position 0 opens the face wall. Text and
	 * recorded audio both go to submit.
	 */
	private void initCommentPanel() {
		tool = (MsgEditPanel) findViewById(R.id.msg_tool);
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("icon", R.drawable.msg_face);
		item.put("caption", "表情");
		tool.datas.add(item);
		tool.adapter.notifyDataSetChanged();
		tool.tools.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					tool.initFaceWall();
					break;
				}
			}
		});
		tool.setOnSubmitLisenter(new OnSubmitLisenter() {

			@Override
			public void onSubmit(String text) {
				submit(text, null);
			}
		});
		tool.setOnCompletedAudioListener(new OnCompletedAudioListener() {

			@Override
			public void onCompleted(String file) {
				submit(null, file);

			}
		});

	}

	/**
	 * Posts a new comment, or a reply when the adapter holds a selected user. An audio file takes
	 * precedence over text; with neither, an alert is shown and start returns false so no request
	 * is sent.
	 */
	private void submit(final String text, final String file) {
		new AsyncFormAction(me, R.id.listview, new RequestModel(true)) {

			@Override
			public boolean start() {
				if (adapter.selUid == null) {
					setUrl("http://203.0.113.10:8080/pxs/course/CourseCommentController/addCourseComment.htm");
				} else {
					setUrl("http://203.0.113.10:8080/pxs/course/CourseCommentController/addCommentReply.htm");
					addParam("toUid", adapter.selUid);
					addParam("commentId", adapter.selCommentId);
				}
				addParam("courseId", courseId);
				if (file != null) {
					addParam("audio", new File(file));
					// The clip length in seconds is sent with the file.
					addParam("audioSize", "" + PXUtils.getSecond(file));
				} else if (text != null && text.length() != 0) {
					addParam("content", text);
				} else {
					MessageBox.alert(me, "请输入数据。");
					return false;
				}
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				// After a successful post, the reply state and input panel are reset and
				// onSlideDown runs the list's load again so the new comment shows.
				adapter.clear();
				closeReply();
				tool.closePanel();
				MessageBox.toast(me, "操作成功.");
				lin1.setVisibility(View.VISIBLE);
				mListView.onSlideDown();
				tool.clearText();
			}
		}.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards results to the QQ share client only after a QQ share has created it.
		if(push!=null){
			push.onActivityResult(requestCode, resultCode, data);
		}
	}
	/**
	 * Makes a unique tag from the current milliseconds, with type as an optional prefix, e.g. type
	 * "img" gives "img" followed by the millisecond count.
	 */
	private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
