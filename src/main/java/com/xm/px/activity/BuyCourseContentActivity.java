/*
 * Shows one course in a pull-to-refresh list whose header holds the course details, a lessons tab,
 * a comments tab with rating filters, a comment composer and a share popup. onCreate calls
 * initData, which fixes sendType (from the server when a uid exists, otherwise "0") and only then
 * runs init to wire the views and initRightMenu to build the share menu. Every load goes through
 * reflash, which picks the request by type. Its handle merges rows into the shared list and sets
 * the scroll target, and doUI fills the header and counters and hands off to onRefreshComplete,
 * which attaches the adapter for the current tab. The intent extras courseMoney and courseName are
 * written by initCourseData and later read by the buy button and buy().
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.xm.px.R;
import com.xm.px.entity.MenuItem;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.http.JsonHelper;
import com.xm.px.http.NoLoginFormAction;
import com.xm.px.ui.BuyCourseContentAdapter;
import com.xm.px.ui.CommentAdapter;
import com.xm.px.ui.PopMenuView;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.ImageUtil;
import com.xm.px.util.ListHelper;
import com.xm.px.util.MessageBox;
import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneDAO;
import com.xm.px.util.PhoneUtils;
import com.xm.px.util.QQWBPush;
import com.xm.px.util.StringUtils;
import com.xm.px.util.UserDao;
import com.xm.px.util.WxUtil;
import com.xm.px.widget.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BuyCourseContentActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Alias for the activity, so the anonymous listeners and form actions can reach its fields and
	 * methods.
	 */
	BuyCourseContentActivity me = this;
	/**
	 * Row buffer shared by both adapters and both tabs. It is cleared on every tab or filter
	 * switch and replaced after each load by ListHelper.fillData, which is given the key "id" and
	 * a cap of 30.
	 */
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	PullToRefreshListView listView = null;
	private View head;
	private TextView courseType, courseCount, micCourse, comment, send,
			courseTeacher, courseContent, courseBuy, coursePrice, courseTitle,
			menu3, menu4, menu5, menu6, content;
	/**
	 * Position that onRefreshComplete scrolls to after each load; reflash computes it before the
	 * rows are merged.
	 */
	private int oldPostion = 0;
	BuyCourseContentAdapter bccAdapter;
	CommentAdapter comAdapter;
	/**
	 * Stays true until initCourseData has filled the header once, so only the first lesson page
	 * writes the course details.
	 */
	private boolean headDataIsEmplt = true;
	/**
	 * Also set to 1 for a course already bought; the send tab reads it together with payStatus and
	 * schoolType.
	 */
	private int isFree = 0; // 是否收费课程：免费0 收费1
	private Intent intent;
	private ImageView courseIcon, menu7, menu8, menu9;
	private LinearLayout menu1, menu2;
	/**
	 * Owner id taken from the course data. onRefreshComplete compares it with the logged-in uid to
	 * pick the comment adapter mode, and the request button passes it to ChatActivity; it stays
	 * empty until the first lesson page loads.
	 */
	private String buinId = "";
	private CheckBox isTimelineCb;
	/**
	 * Chooses the request in reflash, the cursor field in onMore and onRefresh, and the adapter in
	 * onRefreshComplete. The send tab leaves it unchanged.
	 */
	private int type = 0; // 0微课程 1评价
	/**
	 * Rating picked with menu7 to menu9 (0, 1 or 2) and sent as "type" only with a first comment.
	 */
	private int commentType = 0;
	/**
	 * Comment state: "0" allows a first comment, "1" allows an appended one, and "2" hides the
	 * send tab. It stays empty when the server check fails, and then the ok button posts nothing.
	 */
	private String sendType = "";
	/**
	 * Filter sent as "type" with the comment list request. 0 is all, 1 good, 2 middle and 3 bad,
	 * as set by changeColor.
	 */
	private int findCommentType = 0;
	private PopMenuView<String> rightMenus;
	private QQWBPush push;
	/**
	 * Last decoded lesson-page response. The share menu reads title, describe and icon from it,
	 * and doUI reads payStatus from it.
	 */
	private HashMap<String, Object> mdata = new HashMap<String, Object>();
	/**
	 * 1 means the course is bought. It is read once from the first lesson response and passed to
	 * the lesson adapter as a string.
	 */
	private int payStatus = 0;
	/**
	 * Taken from "bschType". "0" hides the price and buy button, "1" shows them, and a missing
	 * value falls back to "0".
	 */
	private String schoolType = "0";
	/**
	 * Full icon URL built in initCourseData. Its local file name is used to find the cached
	 * thumbnail for WeChat shares.
	 */
	private String imgUrl = "";

	/**
	 * Built when the field is initialised, with the activity as context. init registers the app id
	 * before any share can run.
	 */
	IWXAPI api = WXAPIFactory.createWXAPI(me, WxUtil.APP_ID, true);
	WXWebpageObject webpage = new WXWebpageObject();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.buy_course_content);

		// Must follow setContentView, because init looks up listView and cancel in this layout.
		initData();
	}

	/**
	 * The caller's intent must carry courseId and microId. The courseMoney and courseName extras
	 * are overwritten once the course data loads.
	 */
	public static void showActivity(Activity context, Intent intent) {
		intent.setClass(context, BuyCourseContentActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Called only after sendType is known, because it applies the send-tab state once. It runs
	 * before initRightMenu, which the share button depends on.
	 */
	public void init() {
		intent = getIntent();
		api.registerApp(WxUtil.APP_ID);
		
		head = getLayoutInflater().inflate(R.layout.buy_course_content_head,
				null);
		courseIcon = (ImageView) head.findViewById(R.id.icon);
		courseTitle = (TextView) head.findViewById(R.id.name);
		coursePrice = (TextView) head.findViewById(R.id.money);
		courseBuy = (TextView) head.findViewById(R.id.buy);
		courseType = (TextView) head.findViewById(R.id.type);
		courseCount = (TextView) head.findViewById(R.id.course_count);
		courseTeacher = (TextView) head.findViewById(R.id.teacher);
		courseContent = (TextView) head.findViewById(R.id.content);

		menu1 = (LinearLayout) head.findViewById(R.id.menu_1);
		menu2 = (LinearLayout) head.findViewById(R.id.menu_2);
		menu3 = (TextView) head.findViewById(R.id.menu_3);
		menu4 = (TextView) head.findViewById(R.id.menu_4);
		menu5 = (TextView) head.findViewById(R.id.menu_5);
		menu6 = (TextView) head.findViewById(R.id.menu_6);
		menu7 = (ImageView) head.findViewById(R.id.menu_7);
		menu8 = (ImageView) head.findViewById(R.id.menu_8);
		menu9 = (ImageView) head.findViewById(R.id.menu_9);

		content = (TextView) head.findViewById(R.id.comment_content);
		int widthPx;
		// Uses the shorter screen side, so the tab widths do not change with orientation. For a
		// 1080x1920 screen widthPx is 1080, which gives 360px thirds and 270px quarters.
		if (PhoneUtils.getDisplyer(me)[0] > PhoneUtils.getDisplyer(me)[1]) {
			widthPx = PhoneUtils.getDisplyer(me)[1];
		} else {
			widthPx = PhoneUtils.getDisplyer(me)[0];
		}

		// A single params object is shared by the three tabs and the three action buttons, so all
		// six are one third of widthPx wide.
		LinearLayout.LayoutParams lin = new LinearLayout.LayoutParams(
				widthPx / 3, LinearLayout.LayoutParams.MATCH_PARENT);
		micCourse = (TextView) head.findViewById(R.id.mic_course);
		micCourse.setLayoutParams(lin);
		comment = (TextView) head.findViewById(R.id.comment);
		comment.setLayoutParams(lin);
		send = (TextView) head.findViewById(R.id.send_comment);
		send.setLayoutParams(lin);

		LinearLayout req = (LinearLayout) head.findViewById(R.id.btn_request);
		req.setLayoutParams(lin);
		req.setOnClickListener(this);

		LinearLayout collection = (LinearLayout) head
				.findViewById(R.id.collection);
		collection.setLayoutParams(lin);
		collection.setOnClickListener(this);
		
		LinearLayout share = (LinearLayout) head.findViewById(R.id.share);
		share.setLayoutParams(lin);
		share.setOnClickListener(this);

		LinearLayout.LayoutParams lln = new LinearLayout.LayoutParams(
				widthPx / 4, LinearLayout.LayoutParams.MATCH_PARENT);
		menu3.setLayoutParams(lln);
		menu3.setOnClickListener(this);
		menu4.setLayoutParams(lln);
		menu4.setOnClickListener(this);
		menu5.setLayoutParams(lln);
		menu5.setOnClickListener(this);
		menu6.setLayoutParams(lln);
		menu6.setOnClickListener(this);

		findViewById(R.id.cancel).setOnClickListener(this);
		micCourse.setOnClickListener(this);
		comment.setOnClickListener(this);
		send.setOnClickListener(this);
		// The server-provided comment state is applied here once. Later changes are applied by
		// sendComment's handle.
		if (sendType.equals("1")) {
			send.setText("追加评价");
			head.findViewById(R.id.linearLayout2)
					.setVisibility(View.GONE);
		} else if (sendType.equals("2")) {
			send.setVisibility(View.GONE);
		}
		courseBuy.setOnClickListener(this);
		head.findViewById(R.id.ok).setOnClickListener(this);

		menu7.setOnClickListener(this);
		menu8.setOnClickListener(this);
		menu9.setOnClickListener(this);

		// The header is added before setAdapter, so it stays above the rows whichever adapter is
		// attached.
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		listView.addHeaderView(head);
		// Both adapters wrap the same list object; onRefreshComplete decides which one is shown.
		bccAdapter = new BuyCourseContentAdapter(me, list,
				intent.getStringExtra("microId"),listView);
		comAdapter = new CommentAdapter(me, list,
				intent.getStringExtra("microId"),listView,commentType);
		listView.setAdapter(bccAdapter);

		// Direction 2 is treated as a refresh from the first row, and any other value as loading
		// more from the last row. The value is also sent to the server as "direction".
		listView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
			@Override
			public void onSlide(int direction) {
				if (direction == 2) {
					me.onRefresh(direction);
				} else {
					me.onMore(direction);
				}
			}
		});

		// Reply clicks open ReplyCommentActivity. The typed reply returns through onActivityResult
		// and is posted by sendComment with type 2.
		comAdapter
				.setOnOnReplyClickListener(new CommentAdapter.OnReplyClickListener() {

					@Override
					public void onClick(String id, String content) {
						ReplyCommentActivity.showActivity(me, id, content,R.id.ok);
					}
				});

		// Called last, after the listener and both adapters exist; each tab and filter switch
		// calls it the same way after clearing the list.
		listView.onSlideUp();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			me.finish();
			break;
		case R.id.share:
			// Places the share popup and its arrow. For w=300, scale=2 and a 200px button,
			// start=(300-40)/2=130. Because 300 > 200/3+200 = 266, start grows by 100-40 = 60 to
			// 190, so the arrow spans 190 to 210.
			int[] location = new int[2];
			View client = findViewById(R.id.share);
			client.getLocationOnScreen(location);
			float w = me.getResources().getDimensionPixelSize(
					R.dimen.share_pop_width);
			float scale = PhoneUtils.getScale(me);
			int start = (int) ((w - (10 + 10) * scale) / 2);
			int btnW = client.getRight() - client.getLeft();

			if (w > btnW / 3 + btnW) {
				start += btnW / 2 - 20 * scale;
			}

			Log.i("home...", "start:" + start);
			// rightMenus exists only after initRightMenu, which runs once initData has its answer.
			LinearLayout.LayoutParams lpc = (LinearLayout.LayoutParams) rightMenus.client
					.getLayoutParams();
			lpc.width = (int) w;
			rightMenus.client.setArrowEndX((int) (start + 10 * scale));
			rightMenus.client.setArrowStartX(start);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rightMenus.panel
					.getLayoutParams();
			// Pins the popup to the right screen edge. On a 1080px-wide screen with w=300 the left
			// margin is 780.
			lp.leftMargin = (int) (PhoneUtils.getDisplyer(me)[0] - w);
			rightMenus.showAtLocation(client);
			
			break;
		case R.id.menu_3:
			changeColor(0);
			break;
		case R.id.menu_4:
			changeColor(1);
			break;
		case R.id.menu_5:
			changeColor(2);
			break;
		case R.id.menu_6:
			changeColor(3);
			break;
		case R.id.menu_7:
			CommentType(0);
			break;
		case R.id.menu_8:
			CommentType(1);
			break;
		case R.id.menu_9:
			CommentType(2);
			break;
		// Comments tab: shows the filter row menu1, hides the composer and reloads with type 1
		// under the current filter.
		case R.id.comment:
			menu1.setVisibility(View.VISIBLE);
			menu2.setVisibility(View.GONE);
			changeBtnColor(1);

			list.clear();
			type = 1;
			listView.onSlideUp();
			break;
		// Lessons tab: hides both menus and reloads with type 0.
		case R.id.mic_course:
			menu1.setVisibility(View.GONE);
			menu2.setVisibility(View.GONE);
			changeBtnColor(0);
			list.clear();
			type = 0;
			listView.onSlideUp();
			break;
		case R.id.send_comment:
			// Blocks the composer only when the course is not bought, is paid and the school type
			// is not "0". Only payStatus 0 with school type "1" shows the toast; for example, type
			// "2" with the same values does nothing.
			if (payStatus != 1 && isFree != 0 && !schoolType.equals("0")) {
				if (payStatus == 0 && schoolType.equals("1")) {
					MessageBox.toast(me, "购买后才能发表评价");
				}
			} else {
				// Shows the composer and gives both adapters an empty list, so only the header is
				// visible. type is unchanged, so the next slide still loads the previous tab.
				menu1.setVisibility(View.GONE);
				menu2.setVisibility(View.VISIBLE);
				changeBtnColor(2);
				list.clear();
				bccAdapter.setData(list, schoolType, payStatus + "", isFree
						+ "");
				comAdapter.setData(list, 0);
				bccAdapter.notifyDataSetChanged();
				comAdapter.notifyDataSetChanged();
			}
			break;
		case R.id.btn_request:
			// buinId is empty until the first lesson page has loaded.
			ChatActivity.showByUid(me, 0, buinId);
			break;
		case R.id.buy:
			// The price comes from the courseMoney extra written by initCourseData. A zero price
			// just closes the screen, and anything else starts an order.
			if (Float.valueOf(me.intent.getStringExtra("courseMoney")) == 0) {
				me.finish();
				break;
			} else {
				buy();
			}
			break;
		case R.id.collection:
			// Adds the course to favourites. sid is the second comma-separated field of the stored
			// schoolId value, and a toast appears only when success is true.
			new AsyncFormAction(me, R.id.listview) {
				@Override
				public boolean start() {
					setUrl("http://203.0.113.10:8080/pxs/" + "course/enshrine/add.htm");
					addParam("courseId",
							me.intent.getStringExtra("courseId"));
					addParam(
							"sid",
							PhoneDAO.getParamValue(me, "schoolId")
									.split(",")[1]);
					return super.start();
				}

				@Override
				public void handle(HashMap<String, Object> result) {
					if ((Boolean) result.get("success")) {
						MessageBox.toast(me,
								StringUtils.chagneToString(result.get("info")));
					}
				}
			}.start();

			break;
		case R.id.ok:
			// Text goes out as a first comment when sendType is "0" and as an appended one when it
			// is "1". With any other value nothing is sent.
			String text = StringUtils.chagneToString(content.getText());
			if (StringUtils.isBlank(text)) {
				MessageBox.toast(me, "请输入评论内容");
			} else {
				if (sendType.equals("0")) {
					sendComment(text, null, 0);
				} else if (sendType.equals("1")) {
					sendComment(text, null, 1);
				}

			}
			break;
		default:
			break;
		}
	}

	// 切换评价筛选类型 0全部 1好评 2中评 3差评
	public void changeColor(int type) {

		// All four filter buttons are reset first, so exactly one stays highlighted for values 0
		// to 3; any other value leaves none highlighted but still reloads. The counts in their
		// labels come from doUI.
		menu3.setBackgroundResource(R.drawable.course_comment_back);
		menu4.setBackgroundResource(R.drawable.course_comment_back);
		menu5.setBackgroundResource(R.drawable.course_comment_back);
		menu6.setBackgroundResource(R.drawable.course_comment_back);
		findCommentType = type;
		switch (type) {
		case 0:
			menu3.setBackgroundResource(R.drawable.course_comment_select);
			break;
		case 1:
			menu4.setBackgroundResource(R.drawable.course_comment_select);
			break;
		case 2:
			menu5.setBackgroundResource(R.drawable.course_comment_select);
			break;
		case 3:
			menu6.setBackgroundResource(R.drawable.course_comment_select);
			break;
		default:
			break;
		}
		list.clear();
		listView.onSlideUp();
	}

	/**
	 * Same reset-then-highlight pattern for the tabs: 0 lessons, 1 comments, 2 composer.
	 */
	public void changeBtnColor(int i) {
		micCourse.setBackgroundResource(R.color.white);
		micCourse.setTextColor(Color.BLACK);
		comment.setBackgroundResource(R.color.white);
		comment.setTextColor(Color.BLACK);
		send.setBackgroundResource(R.color.white);
		send.setTextColor(Color.BLACK);
		switch (i) {
		case 0:
			micCourse.setBackgroundResource(R.drawable.head_bgp);
			micCourse.setTextColor(Color.WHITE);
			break;
		case 1:
			comment.setBackgroundResource(R.drawable.head_bgp);
			comment.setTextColor(Color.WHITE);
			break;
		case 2:
			send.setBackgroundResource(R.drawable.head_bgp);
			send.setTextColor(Color.WHITE);
			break;
		default:
			break;
		}
	}

	public void buy() {
		// A guest is sent to the login screen and no order is created.
		if (BaipeiContext.loginState != BaipeiContext.LOGIN_IN) {
			LoginActivity.showActivity(me);
		} else {
			new AsyncFormAction(me, R.id.listview) {
				@Override
				public boolean start() {
					setUrl("http://203.0.113.10:8080/pxs/"
							+ "eback/IndentController/addIndentInfo.htm");
					// Creates the order from the courseId extra and the courseMoney price extra,
					// with the same sid as the favourite request.
					addParam("bcinId", me.intent.getStringExtra("courseId"));
					addParam("price", me.intent.getStringExtra("courseMoney"));
					addParam(
							"sid",
							PhoneDAO.getParamValue(me, "schoolId")
									.split(",")[1]);
					return super.start();
				}

				@Override
				public void handle(HashMap<String, Object> result) {
					// Payment starts only when indentInfo is false. Name, order id and price go as
					// one-element arrays and the course id as a plain string, and then this screen
					// closes; when it is true nothing happens.
					if (!(Boolean) result.get("indentInfo")) {
						Intent inte = new Intent();
						inte.putExtra("name", new String[] { me.intent
								.getStringExtra("courseName") });// 课程名字
						inte.putExtra(
								"bideId",
								new String[] { StringUtils
										.chagneToString(result.get("biinId")) });// 订单号
						inte.putExtra("bcinId",
								intent.getStringExtra("courseId"));
						inte.putExtra(
								"price",
								new String[] { StringUtils
										.chagneToString(result
												.get("tranPrice")) });
						PaymentActivity.showActivity(me, inte);
						me.finish();
					}
				}
			}.start();
		}
	}

	/**
	 * 初始化分享菜单
	 */
	protected void initRightMenu() {
		// Builds the share popup. Item ids 2 to 6 set in menuDatas are the values switched on in
		// onItemSelected.
		rightMenus = new PopMenuView<String>(me, null, R.layout.pop_listview);
		rightMenus
				.setOnMenuItemSelectedListener(new PopMenuView.OnMenuItemSelectedListener<String>() {

					@Override
					public void onItemSelected(View v, int p,
							MenuItem<String> result) {
						if (result != null) {

							String title = (String) mdata.get("title");
							String content = (String) mdata.get("describe");

							if (content == null)
								content = "";

							String img = (String) mdata.get("icon");
							String videoImg = "";
							String url = null;
							if (StringUtils.isNotBlank(videoImg)) {
								url = PXUtils.getUrl(videoImg);
							} else if (StringUtils.isNotBlank(img)) {
								// Only the part of the icon before the first '*' is used;
								// "a.jpg*b.jpg" gives "a.jpg". url stays null when there is no
								// icon.
								url = PXUtils.getUrl(img.split("\\*")[0]);
							}

							switch (result.getId()) {
							case 2:

								// QQ分享
								push = new QQWBPush(
										me,
										"我喜欢了云课堂上的微课程,很有意思哦",
										title,
										"http://203.0.113.10:8080/pxs/"
												+ "front/wkcinfo.htm?id="
												+ getIntent().getStringExtra(
														"courseId"), content,
										url, "来自云课堂", "http://203.0.113.10:8080/pxs/"
												+ "front/wkcinfo.htm?id="
												+ getIntent().getStringExtra(
														"courseId"));
								push.share();
								break;
							case 3:
								// QQ分享-空间
								push = new QQWBPush(
										me,
										"我喜欢了云课堂上的微课程,很有意思哦",
										title,
										"http://203.0.113.10:8080/pxs/"
												+ "front/wkcinfo.htm?id="
												+ getIntent().getStringExtra(
														"courseId"), content,
										url, "来自云课堂", "http://203.0.113.10:8080/pxs/"
												+ "front/wkcinfo.htm?id="
												+ getIntent().getStringExtra(
														"courseId"));
								push.shareQzone();
								break;
							case 4:
								// 分享到我的空间
								if (BaipeiContext.loginState != BaipeiContext.LOGIN_IN) {
									LoginActivity.showActivity(me);
								} else {
									new AsyncFormAction(me, R.id.listview) {
										public boolean start() {
											setUrl("http://203.0.113.10:8080/pxs/"
													+ "course/CourseController/addCourseReprint.htm");
											addParam(
													"courseId",
													getIntent()
															.getStringExtra(
																	"courseId"));
											return super.start();
										};

										@Override
										public void handle(
												HashMap<String, Object> result) {
											MessageBox.toast(me, "分享成功。");
										};
									}.start();
								}
								break;
							case 5:
								// 微信好友
								if (BaipeiContext.loginState != BaipeiContext.LOGIN_IN) {
									LoginActivity.showActivity(me);
								} else {
									// The thumbnail is used only when the cached icon file exists,
									// scaled to 90x90; otherwise null is passed. This case and the
									// next differ only in the final argument, 1 here and 0 below.
									Bitmap thumb = null;
									File imgFile = null;
									WxUtil wx = new WxUtil();
									if (url != null) {
										String fileName = PXUtils
												.getLocalFileName(imgUrl);
										imgFile = new File(
												BaipeiContext.getImgCacheDir(),
												fileName);// 本地缓存的图片文件
									}

									if (imgFile != null && imgFile.exists()) {// 检测是否存在
										thumb = wx.getBitmap(imgFile
												.getAbsolutePath());
										thumb = ImageUtil.zoomBitmap(thumb, 90,
												90);

									}
									wx.shareByWXToSpace(me, "http://203.0.113.10:8080/pxs/"
											+ "front/wkcinfo.htm?id="
											+ getIntent().getStringExtra(
													"courseId"), "我喜欢了云课堂上的微课程,很有意思哦",
											"", thumb, 1);
								}
								break;
							case 6:
								// 微信朋友圈
								if (BaipeiContext.loginState != BaipeiContext.LOGIN_IN) {
									LoginActivity.showActivity(me);
								} else {
									Bitmap thumbs = null;
									File imgFiles = null;
									WxUtil wxs = new WxUtil();
									if (url != null) {
										String fileNames = PXUtils
												.getLocalFileName(imgUrl);
										imgFiles = new File(
												BaipeiContext.getImgCacheDir(),
												fileNames);// 本地缓存的图片文件
									}

									if (imgFiles != null && imgFiles.exists()) {// 检测是否存在
										thumbs = wxs.getBitmap(imgFiles
												.getAbsolutePath());
										thumbs = ImageUtil.zoomBitmap(thumbs,
												90, 90);

									}
									wxs.shareByWXToSpace(me, "http://203.0.113.10:8080/pxs/"
											+ "front/wkcinfo.htm?id="
											+ getIntent().getStringExtra(
													"courseId"), "我喜欢了云课堂上的微课程,很有意思哦",
											"", thumbs, 0);
								}
								break;
							}
						}
					}
				});
		ArrayList<MenuItem<String>> menuDatas = new ArrayList<MenuItem<String>>();

		menuDatas.add(new MenuItem<String>(2, "分享到腾讯微博",
				R.drawable.qq_1));
		menuDatas.add(new MenuItem<String>(3, "分享到腾讯空间",
				R.drawable.qq_1));
		menuDatas.add(new MenuItem<String>(4, "分享到我的空间", 0));
		menuDatas.add(new MenuItem<String>(5, "分享到微信好友",
				R.drawable.wx_1));
		menuDatas.add(new MenuItem<String>(6, "分享到微信朋友圈",
				R.drawable.wx_1));

		rightMenus.setData(menuDatas);

		// The scale is truncated to an int, so 1.5 becomes 1. These starting arrow offsets are
		// replaced each time the share button positions the popup.
		int scale = (int) PhoneUtils.getScale(me);
		rightMenus.client.setArrowEndX(scale * -45);
		rightMenus.client.setArrowStartX(scale * -60);
	}

	public void initCourseData(HashMap<String, Object> result) {
		// Runs once, from doUI, for the first lesson response. Besides the header it writes the
		// courseMoney and courseName extras that buy() reads.
		buinId = StringUtils.chagneToString(result.get("buinId"));
		BaipeiContext.loadUserIcon(me,
				StringUtils.chagneToString(result.get("icon")), courseIcon, 1);
		imgUrl=PXUtils.getUrl(StringUtils.chagneToString(result.get("icon")));
		courseTitle.setText(StringUtils.chagneToString(result.get("title")));
		me.intent.putExtra("courseMoney",
				StringUtils.chagneToString(result.get("price")));
		me.intent.putExtra("courseName",
				StringUtils.chagneToString(result.get("title")));
		// Price cases: payStatus "0" with price "12.5" gives isFree 1 and the label ￥12.5.
		// payStatus "1" shows the bought label and hides buy. Anything else, such as price "0", is
		// shown as free with isFree 0.
		if (StringUtils.chagneToString(result.get("payStatus")).equals("0")
				&& result.get("price") != null
				&& Float.valueOf(StringUtils.chagneToString(result.get("price"))) > 0) {
			isFree = 1;
			coursePrice.setText("￥"
					+ Float.valueOf(StringUtils.chagneToString(result
							.get("price"))));
		} else if (StringUtils.chagneToString(result.get("payStatus")).equals("1")) {
			isFree = 1;
			courseBuy.setVisibility(View.GONE);
			coursePrice.setText("已购买");
		} else {
			isFree = 0;
			courseBuy.setVisibility(View.GONE);
			coursePrice.setText("免费");
		}
		// Repeated in doUI, which also handles the buy button.
		if (schoolType.equals("0")) {
			coursePrice.setVisibility(View.GONE);
		} else if (schoolType.equals("1")) {
			coursePrice.setVisibility(View.VISIBLE);
		}

		courseCount.setText((String) result.get("lesson"));
		courseTeacher.setText((String) result.get("nickname"));
		courseContent.setText("教学大纲：" + (String) result.get("describe"));
		headDataIsEmplt = false;

	}

	/**
	 * Only records the rating and updates the radio images; nothing is sent until ok is pressed.
	 */
	public void CommentType(int type) {
		menu7.setBackgroundResource(R.drawable.radio);
		menu8.setBackgroundResource(R.drawable.radio);
		menu9.setBackgroundResource(R.drawable.radio);
		switch (type) {
		case 0:
			menu7.setBackgroundResource(R.drawable.radio_select);
			commentType = 0;
			break;
		case 1:
			menu8.setBackgroundResource(R.drawable.radio_select);
			commentType = 1;
			break;
		case 2:
			menu9.setBackgroundResource(R.drawable.radio_select);
			commentType = 2;
			break;
		default:
			break;
		}
	}

	// 发送评论、追加评论或回复评论
	public void sendComment(final String text, final String bccoId,
			final int type) {
		// A guest is sent to the login screen and the text stays in the input.
		if (BaipeiContext.loginState != BaipeiContext.LOGIN_IN) {
			LoginActivity.showActivity(me);
		} else {
			new AsyncFormAction(me, R.id.listview) {
				@Override
				public boolean start() {
					// type 0 posts a first comment with its rating, 1 appends to the user's
					// comment, and 2 replies to comment bccoId; all three send the text as
					// "content".
					if (type == 0) {
						setUrl("http://203.0.113.10:8080/pxs/"
								+ "front/appraise/addAppraiseInfo.htm");
						addParam("bcinId",
								me.intent.getStringExtra("courseId"));
						addParam("type", commentType + "");
					} else if (type == 1) {
						setUrl("http://203.0.113.10:8080/pxs/"
								+ "front/appraise/addChaseAppriseInfo.htm");
						addParam("bcinId",
								me.intent.getStringExtra("courseId"));
					} else if (type == 2) {
						setUrl("http://203.0.113.10:8080/pxs/"
								+ "front/appraise/addAppriseReply.htm");
						addParam("bccoId", bccoId);
					}
					addParam("content", text);
					return super.start();
				}

				@Override
				public void handle(HashMap<String, Object> result) {
					// Runs for any response. It clears the input, advances sendType from "0" to
					// "1" to "2", and switches to the comments tab to reload.
					content.setText("");
					MessageBox.toast(me,
							StringUtils.chagneToString(result.get("info")));
					if (sendType.equals("0")) {
						sendType = "1";
						send.setText("追加评价");
						head.findViewById(R.id.linearLayout2).setVisibility(
								View.GONE);
					} else if (sendType.equals("1")) {
						sendType = "2";
						send.setVisibility(View.GONE);
					}
					menu1.setVisibility(View.VISIBLE);
					menu2.setVisibility(View.GONE);
					changeBtnColor(1);

					list.clear();
					me.type = 1;
					listView.onSlideUp();

				}

			}.start();
		}
	}

	public void initData() { // 初始化评论信息
		// A guest can post a first comment, so setup runs at once. Otherwise the views stay
		// unwired until the server reports the comment state.
		if (PXUtils.getUid(me) == null) {
			sendType = "0";
			init();
			initRightMenu();
		} else {
			new AsyncFormAction(me, R.id.listview) {
				@Override
				public boolean start() {
					setUrl("http://203.0.113.10:8080/pxs/"
							+ "front/appraise/isApprise.htm");
					addParam("bcinId", getIntent().getStringExtra("courseId"));
					return super.start();
				}

				@Override
				public void handle(HashMap<String, Object> result) {
					// On failure sendType keeps its empty value, so init neither relabels nor
					// hides the send tab.
					if ((Boolean) result.get("success")) {
						sendType = StringUtils.chagneToString(result
								.get("type"));
					}
					init();
					initRightMenu();
				}
			}.start();
		}
	}

	/**
	 * Loads older rows using the time of the last row as a cursor: bmchTime for lessons and
	 * createtime for comments. An empty list uses the current time formatted by PXUtils.df.
	 */
	public void onMore(final int slide) {
		if (list.isEmpty()) {
			reflash(slide, PXUtils.df.format(new Date()));
		} else {
			if (type == 0) {
				reflash(slide, StringUtils.chagneToString(list.get(
						list.size() - 1).get("bmchTime")));
			} else if (type == 1) {
				reflash(slide, StringUtils.chagneToString(list.get(
						list.size() - 1).get("createtime")));
			}
		}
	}

	/**
	 * Same as onMore, but the cursor is the first row's time.
	 */
	public void onRefresh(final int slide) {
		if (list.isEmpty()) {
			reflash(slide, PXUtils.df.format(new Date()));
		} else {
			if (type == 0) {
				reflash(slide,
						StringUtils.chagneToString(list.get(0).get("bmchTime")));
			} else if (type == 1) {
				reflash(slide, StringUtils.chagneToString(list.get(0)
						.get("createtime")));
			}
		}

	}

	/**
	 * Asks for 10 rows at a time. The request depends on the type at the moment of the call, so a
	 * tab switch while a load is running changes which adapter the result reaches.
	 */
	private void reflash(final int slide, final String time) {
		new NoLoginFormAction(me) {
			@Override
			public boolean start() {
				if (type == 0) {
					setUrl("http://203.0.113.10:8080/pxs/"
							+ "microlecture/findHtmlCourseList.htm");
					addParam("results", "10");
					addParam("time", time);
					addParam("direction", slide + "");
					addParam("courseId", intent.getStringExtra("courseId"));
				} else if (type == 1) {
					setUrl("http://203.0.113.10:8080/pxs/"
							+ "front/appraise/getAppriseList.htm");
					addParam("bcinId", me.intent.getStringExtra("courseId"));
					addParam("results", "10");
					addParam("time", time);
					addParam("type", findCommentType + "");
					addParam("direction", slide + "");
				}

				// When the request does not start, the refresh indicator is closed at once. The
				// method always reports true.
				if (!super.start()) {
					oldPostion = listView.getFirstVisiblePosition();
					me.onRefreshComplete(slide);
				}
				return true;
			};

			@Override
			public void handle(String result) {
				HashMap<String, Object> resultData;
				try{
				 resultData = JsonHelper.getObject(result,
						 HashMap.class);
				}catch(Exception e){
					// An undecodable response leaves the list untouched.
					return;
				}
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) resultData
						.get("data");
				if (type == 0)
					mdata = resultData;
				// For direction 2 the target moves down by the number of new rows to keep the same
				// rows in view; first visible 3 plus 10 new gives 13. Otherwise it is the old
				// size, or 30 minus the new count when the total would pass 30: 25 old plus 10 new
				// gives 20.
				if (slide == 2) {
					oldPostion = listView.getFirstVisiblePosition()
							+ datas.size();
				} else {
					int oldSize = me.list.size();
					int newSize = datas.size();
					if (oldSize + newSize <= 30) {
						oldPostion = oldSize;
					} else {
						oldPostion = 30 - newSize;
					}
				}
				// The merged list replaces the field, so both adapters get the new object through
				// setData in onRefreshComplete.
				me.list = ListHelper.fillData(me.list, datas, "id",
						30, slide);
			}

			@Override
			public void doUI(String result) {
				HashMap<String, Object> resultData;
				try{
				 resultData = JsonHelper.getObject(result,
						 HashMap.class);
				}catch(Exception e){
					// A bad response still closes the refresh indicator.
					me.onRefreshComplete(slide);
					return;
				}
				// payStatus is read from mdata before initCourseData, and it is taken only on the
				// first lesson page.
				if (headDataIsEmplt && type == 0) {
					String str = StringUtils
							.chagneToString(mdata.get("payStatus"));
					payStatus = Integer.parseInt(str == "" ? "0" : str);
					initCourseData(resultData);

				}
				if (type == 0) {
					if (resultData.get("bschType") != null) {
						schoolType = (String) resultData.get("bschType");
					} else {
						schoolType = "0";
					}
					if (schoolType.equals("0")) {
						coursePrice.setVisibility(View.GONE);
						courseBuy.setVisibility(View.GONE);
					} else if (schoolType.equals("1")) {
						coursePrice.setVisibility(View.VISIBLE);
						courseBuy.setVisibility(View.VISIBLE);
					}
					String price = StringUtils.chagneToString(resultData
							.get("price"));
					price = price == "" ? "0" : price;
					// The buy button is hidden again for a zero or negative price or a bought
					// course, even when school type "1" just showed it.
					if (Float.valueOf(price) <= 0
							|| StringUtils.chagneToString(
									resultData.get("payStatus")).equals("1")) {
						courseBuy.setVisibility(View.GONE);
					}
				} else if (type == 1) {
					// The comment response carries totals in dataNum, which label the four filter
					// buttons.
					HashMap<String, Object> map = (HashMap<String, Object>) resultData
							.get("dataNum");
					menu3.setText("全部("
							+ StringUtils.chagneToString(map
									.get("appraiseNum")) + ")");
					menu4.setText("好评("
							+ StringUtils.chagneToString(map.get("goodNum"))
							+ ")");
					menu5.setText("中评("
							+ StringUtils
									.chagneToString(map.get("middleNum")) + ")");
					menu6.setText("差评("
							+ StringUtils.chagneToString(map.get("badNum"))
							+ ")");
				}
				me.onRefreshComplete(slide);
			}
		}.start();
	}

	private void onRefreshComplete(int state) {
		// The adapter is reattached on every load, because both tabs share one list view.
		if (type == 0) {
			bccAdapter.setData(list, schoolType, payStatus + "", isFree + "");
			listView.setAdapter(bccAdapter);
			bccAdapter.notifyDataSetChanged();
		} else if (type == 1) {
			// Comments are shown in mode 1 when the logged-in user's uid equals the course's
			// buinId, and in mode 0 otherwise.
			if (buinId.equals(UserDao.getuid(me))) {
				comAdapter.setData(list, 1);
			} else {
				comAdapter.setData(list, 0);
			}
			listView.setAdapter(comAdapter);
			comAdapter.notifyDataSetChanged();
		}
		listView.onRefreshComplete();
		// Restores the position that reflash computed, after the new data is attached.
		listView.setSelection(oldPostion);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result with request code 3021 is posted, as a reply to the returned comment
		// id.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == 3021) {
			sendComment(data.getStringExtra("content"),
					data.getStringExtra("id"), 2);
		}
	}

	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

}
