/*
 * Shows the user's friend list and returns RESULT_OK when the cancel view closes it. Rows load in
 * pages of 10 through reflash, keyed on the createtime of the first row for direction 2 or of the
 * last row otherwise. The result is merged by ListHelper.fillData with a limit of 30, and the list
 * then scrolls to oldPostion. Deleting a friend, adding one from a scanned code and returning from
 * any other started screen all clear the list, set refresData and reload through onMore(1) with no
 * time. The add menu sends invites by QQ, WeChat or SMS using text from the getSms call, or opens
 * a scanner whose answer comes back under request 3013.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.xm.px.R;
import com.xm.px.entity.MenuItem;
import com.xm.px.http.AsyncAction;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.http.JsonHelper;
import com.xm.px.ui.FriendsAdapter;
import com.xm.px.ui.PopMenuView;
import com.xm.px.ui.PopupWinDialog;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.ListHelper;
import com.xm.px.util.MessageBox;
import com.xm.px.util.OnItemSubjectClickListener;
import com.xm.px.util.OnLoadImgListener;
import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneUtils;
import com.xm.px.util.QQLoginHelper;
import com.xm.px.util.StringUtils;
import com.xm.px.util.WxUtil;
import com.xm.px.widget.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FriendsActivity extends BaseActivity {

	private TextView title;

	private PullToRefreshListView listView;

	FriendsActivity me = this;

	FriendsAdapter friendAdapt = null;

	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	private boolean refresData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friends);

		this.init();
		this.initLongClick();
	}

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, FriendsActivity.class);
		// Started for a result under request code 3019, so the caller learns when this screen
		// closes.
		context.startActivityForResult(intent, 3019);
	}

	public void init() {
		title = (TextView) findViewById(R.id.title);
		listView = (PullToRefreshListView) findViewById(R.id.listView);

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				me.setResult(RESULT_OK, intent);
				me.finish();
			}
		});

		findViewById(R.id.textView).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final PopupWinDialog pop = new PopupWinDialog(me, "请选择");
				pop.addItems(new String[]{"QQ好友中添加", "微信好友中添加", "从通讯录中添加", "通过二维码扫描"});
				pop.setItemOnClickListener(new PopupWinDialog.OnClickListener() {

					@Override
					public void onClick(int position, View v) {
						// Positions 0 to 2 are passed to sendInvite unchanged as its invite type.
						// Position 3 opens the scanner, whose answer onActivityResult routes to
						// twoCode by request code 3013.
						switch(position) {
							case 0:
								me.sendInvite(position);
								break;
							case 1:
								me.sendInvite(position);
								break;
							case 2:
								me.sendInvite(position);
								break;
							case 3:
								Scan2DCodeActivity.startForResult(me,
										3013,
										Scan2DCodeActivity.SCAN_TREE);
								break;
						}
						pop.dismiss();
					}
				});
				
				pop.show(LayoutInflater.from(me).inflate(R.layout.setting_item, null));
			}
		});
		findViewById(R.id.textView1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BeginGroupChatActivity.showActivity(me, "0");
			}
		});

		friendAdapt = new FriendsAdapter(me.getApplicationContext(), list);

		friendAdapt.setOnLoadImgListener(new OnLoadImgListener() {

			@Override
			public void onLoadImg(ImageView headImg, String imgurl, int position, Object... objs) {
				BaipeiContext.loadIcon(me, me.listView, headImg, imgurl, position);
			}
		});

		friendAdapt.setOnItemSubjectClickListener(new OnItemSubjectClickListener() {

			@Override
			public void onClick(View v, int position, int type, Object... objs) {
				// Type 0 opens remark editing for the id in objs[0], and type 1 opens a chat with
				// that uid. Any other type is ignored.
				switch (type) {
				case 0:
					EditRemarkActivity.showActivity(me, (String) objs[0], "1");
					break;
				case 1:
					ChatActivity.showByUid(me, R.id.listView, (String) objs[0]);
					break;
				}
			}
		});

		listView.setAdapter(friendAdapt);

		listView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {

			@Override
			public void onSlide(int direction) {
				// Direction 2 goes to onRefresh, keyed on the newest row. Any other direction goes
				// to onMore, keyed on the last row.
				if (direction == 2) me.onRefresh(direction);
				else me.onMore(direction);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The list view counts header rows in its positions, so they are subtracted to
				// index into list.
				position = position - listView.getHeaderViewsCount();
				HashMap<String, Object> map = list.get(position);
				ArrayList<MenuItem<Object>> longClickMenus = new ArrayList<MenuItem<Object>>();
				// The menu item id 1 is the id that initLongClick treats as delete.
				longClickMenus.add(new MenuItem<Object>(1, "删除", R.drawable.mainmenu_del));
				longClickPopMenu.setData(longClickMenus);
				longClickPopMenu.setIndex(position);
				longClickPopMenu.setMap(map);
				longClickPopMenu.showAtLocation(arg1);
				return true;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				position = position - listView.getHeaderViewsCount();
				HomeOtherActivity.show(me, StringUtils.chagneToString(list.get(position).get("id")), arg1.getId());
			}
		});

		listView.onSlideUp();
	}

	public void sendInvite(final int type) {
		new AsyncFormAction(me) {

			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/base/base/getSms.htm");
				addParam("type", "1");
				addParam("groupId", "0");
				return super.start();
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				if (StringUtils.chagneToString(result.get("success")).equals("true")) {
					HashMap<String, Object> map = (HashMap<String, Object>)result.get("data");
					// The server text must contain the marker "接受邀请:". The part before it, with
					// "接受邀请" added back, becomes the message, and the part after it, text[1],
					// becomes the link.
					String[] text = StringUtils.chagneToString(map.get("content")).split("接受邀请:");
					final String content = text[0] + "接受邀请";
					switch(type) {
					case 0:
						// QQ and WeChat invites need a logged-in user; otherwise the login screen
						// opens and nothing is shared.
						if(BaipeiContext.loginState != BaipeiContext.LOGIN_IN) {
							LoginActivity.showActivity(me);
							return;
						}

						// The app icon is written to a file so its path can serve as the share
						// image. The file is deleted if the user cancels.
						String iconUrl = BaipeiContext.saveBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.appicon), "app.png");
						
						final File file = new File(iconUrl);
						final Bundle params = new Bundle();
						params.putString("title", getString(R.string.app_name) + "邀请您");
						params.putString("targetUrl", text[1]);
						params.putString("summary", content);
						params.putString("imageUrl", iconUrl);
						params.putString("appName", getString(R.string.app_name));
						params.putInt("req_type", 1);
						
						// The shared QQAuth instance is created on first use and then reused by
						// later shares.
						if (QQLoginHelper.mQQAuth == null) {
							QQLoginHelper.mQQAuth = QQAuth.createInstance(QQLoginHelper.mAppid,me.getApplicationContext());
						}
						final QQShare mQQShare = new QQShare(me, QQLoginHelper.mQQAuth.getQQToken());
						new Thread(new Runnable() {

							@Override
							public void run() {
								mQQShare.shareToQQ(me, params, new IUiListener() {

									@Override
									public void onCancel() {
										file.delete();
									}

									@Override
									public void onComplete(Object response) {
										System.out.println(123);
									}

									@Override
									public void onError(UiError e) {
										System.out.println(123);
									}
								});
							}
						}).start();
						
						break;
					case 1:
						if(BaipeiContext.loginState != BaipeiContext.LOGIN_IN) {
							LoginActivity.showActivity(me);
							return;
						}
						Bitmap thumb = null;
						WxUtil wx = new WxUtil();
						wx.shareByWXToSpace(me, text[1], content, "", thumb, 1);
						break;
					case 2:
						// SMS invites send the full content from the server, marker and link
						// included, rather than the split text.
						PhoneUtils.sms(me, StringUtils
								.chagneToString(map.get("content")));
						break;
					}

				} else {
					MessageBox.alert(me, StringUtils.chagneToString(result.get("info")));
				}
			}
		}.start();
	}

	private PopMenuView<Object> longClickPopMenu = null;
	
	/**
	 * onCreate runs this right after init, so longClickPopMenu exists before any long press can
	 * reach it.
	 */
	private void initLongClick() {
		longClickPopMenu = new PopMenuView<Object>(me);

		longClickPopMenu.setOnMenuItemSelectedListener(new PopMenuView.OnMenuItemSelectedListener<Object>() {

			public void onItemSelected(View v, int itemPos, MenuItem<Object> item) {
				// The row map was stored on the menu by the long-click handler, so this is the
				// friend that was pressed.
				final HashMap<String, Object> friendMap = longClickPopMenu.getMap();
				switch (item.getId()) {
				case 1:
					new AsyncFormAction(me) {

						@Override
						public boolean start() {
							setUrl("http://203.0.113.10:8080/pxs/base/base/deleteFriend.htm");
							addParam("friendId", StringUtils.chagneToString(friendMap.get("id")));
							return super.start();
						}

						public void handle(String string) {
							HashMap<String, Object> map = JsonHelper.getObject(string, HashMap.class);
							MessageBox.alert(me, StringUtils.chagneToString(map.get("info")));
							// Reloads from the newest rows after the server answers the delete.
							list.clear();
							refresData = true;
							me.onMore(1);
						}
					}.start();
					break;
				}
			}
		});
	}

	/**
	 * The list position selected after each load finishes, set by reflash on success and on every
	 * failure path.
	 */
	private int oldPostion = 0;

	/**
	 * refresData forces one request with no time, so a reload after list.clear starts from the
	 * newest rows; the flag is then reset. An empty list does the same. Otherwise the last row's
	 * createtime, read as epoch milliseconds in a Long, is formatted by PXUtils.df as the paging
	 * key.
	 */
	public void onMore(int direction) {
		if(refresData) {
			me.reflash(direction, null);
			refresData = false;
		} else if(list.isEmpty()) {
			me.reflash(direction, null);
		} else {
			Date createtime = new Date((Long) list.get(list.size() - 1).get("createtime"));
			me.reflash(direction, PXUtils.df.format(createtime));
		}
	}

	/**
	 * Pulling down keys on the first, newest row; with no rows the request carries no time.
	 */
	public void onRefresh(int direction) {
		if (list.isEmpty()) {
			me.reflash(direction, null);
		} else {
			Date createtime = new Date((Long) list.get(0).get("createtime"));
			me.reflash(direction, PXUtils.df.format(createtime));
		}
	}

	/**
	 * Requests 10 rows older or newer than createtime, depending on direction. When start fails,
	 * or failure or error is called, the current scroll position is kept and the refresh indicator
	 * is closed through onRefreshComplete.
	 */
	private void reflash(final int direction, final String createtime) {
		new AsyncAction(me) {

			@Override
			public boolean start() {
				setUrl("http://203.0.113.10:8080/pxs/base/base/findFriendList.htm");
				addParam("results", "10");
				addParam("time", createtime);
				addParam("direction", direction + "");
				boolean flag = super.start();
				if (!flag) {
					oldPostion = me.listView.getFirstVisiblePosition();
					me.onRefreshComplete(direction);
				}
				return true;
			}

			@Override
			public void handle(HashMap<String, Object> result) {
				ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) result.get("data");
				if (direction == 2) {
					// The new rows come above, so the first visible row moves down by their count.
					oldPostion = me.listView.getFirstVisiblePosition() + (datas == null ? 0 : datas.size());
				} else {
					int i = me.list.size();
					int j = datas == null ? 0 : datas.size();
					// i rows are held and j arrive: the new rows start at i, or at 30 − j once
					// fillData cuts the head to 30. For example, 20 held and 10 arriving give 20.
					if (i + j <= 30) {
						oldPostion = i;
					} else {
						oldPostion = 30 - j;
					}
				}

				// The merged list replaces me.list, so the adapter only sees it once
				// onRefreshComplete runs.
				me.list = ListHelper.fillData(me.list, datas, "createtime", 30, direction);
			}

			@Override
			public void doUI(HashMap<String, Object> data) {
				// The title shows the friend count that the server sends in the same reply.
				title.setText("好友(" + StringUtils.chagneToString(data.get("friendCount")) + ")");
				me.onRefreshComplete(direction);
			}

			@Override
			protected void failure(HashMap<String, Object> map) {
				super.failure(map);
				oldPostion = me.listView.getFirstVisiblePosition();
				me.onRefreshComplete(direction);
			}

			@Override
			protected void error(HashMap<String, Object> map) {
				oldPostion = me.listView.getFirstVisiblePosition();
				me.onRefreshComplete(direction);
			}
		}.start();
	}

	/**
	 * Hands the current list to the adapter before selecting oldPostion, so the selection indexes
	 * the updated rows.
	 */
	private void onRefreshComplete(int direction) {
		friendAdapt.setData(list);
		friendAdapt.notifyDataSetChanged();
		listView.onRefreshComplete();
		listView.setSelection(oldPostion);
	}
	
	
	/**
	 * A scanned code is Base64 text holding JSON. It is accepted only when both nickname and
	 * userId are present and not blank; otherwise an invalid-code alert is shown. A null intent
	 * does nothing.
	 */
	public void twoCode(Intent data) {
		if (data != null) {
			String resultValue = data.getStringExtra("resultValue");
			HashMap<String, Object> map = new HashMap<String, Object>();
			try {
				// Text that Base64 cannot decode throws IllegalArgumentException, which leaves the
				// empty map, so the code is reported as invalid.
				map = JsonHelper.getObject(new String(Base64.decode(resultValue.getBytes(), Base64.DEFAULT)), HashMap.class);
			} catch (IllegalArgumentException e) {
				// not a code of this app: shown as invalid below
			}
			final String name = (String) map.get("nickname");
			Object idval = map.get("userId");
			String id1 = null;
			// userId may arrive as a number from the JSON, so it is read with toString rather than
			// a String cast.
			if(idval != null) {
				id1 = idval.toString();
			}
			final String id = id1;
			if(!StringUtils.isBlank(name) && !StringUtils.isBlank(id)) {
				String tsContent = "您是否要邀请[" + name + "]成为您的好友";
				Dialog alertDialog = new AlertDialog.Builder(me). 
										setTitle("提示").
										setMessage(tsContent).
										setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// After confirmation the addFriend request is sent, and its reply triggers
						// a full reload from the newest rows.
						new AsyncFormAction(me) {
							
							@Override
							public boolean start() {
								setUrl("http://203.0.113.10:8080/pxs/base/base/addFriend.htm");
								addParam("friendId", id);
								return super.start();
							}
							
							@Override
							public void handle(HashMap<String, Object> result) {
								MessageBox.alert(me, StringUtils.chagneToString(result.get("info")));
								list.clear();
								refresData = true;
								me.onMore(1);
							}
						}.start();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				}).create(); 
				alertDialog.show();
			} else {
				MessageBox.alert(me, "无效的二维码");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code other than 3013 reloads the list from scratch, whatever resultCode the
		// closed screen returned.
		if(requestCode == 3013) {
			twoCode(data);
		} else {
			list.clear();
			refresData = true;
			me.onMore(1);
		}
	}
}
