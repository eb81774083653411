/*
 * Profile-completion screen that collects nickname, avatar, birthday, sex, account type, area and
 * signature, and posts them with the avatar file to the server. init binds the views to one shared
 * click listener, sets up the birthday picker, and then calls initData, which prefills nickname
 * and avatar from the QQ profile when a QQ session exists. The avatar path ends up in iconUrl,
 * either from that QQ fetch or from an ImageCrop result in onActivityResult. The area comes from a
 * two-step CityActivity round trip that shares request code 3006 and the _city field. submits
 * validates the fields in order and, on success, updates the local user record and opens
 * MainActivity.
 */
package com.xm.px.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.http.RequestModel;
import com.xm.px.ui.PopupWinDialog;
import com.xm.px.util.AccessQQBaseKeeper;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.ImageCrop;
import com.xm.px.util.MessageBox;
import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneDAO;
import com.xm.px.util.QQLoginHelper;
import com.xm.px.util.StringUtils;
import com.xm.px.util.UserDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PerfectUserActivity extends BaseActivity {
	/**
	 * Parent-level row picked in the first city step, kept so that the second step can build the
	 * "parent-child" label.
	 */
	private String[] _city;
	private ImageCrop imageCrop;
	private TextView content;// 个人简介
	ImageView headerIcon;
	private TextView name;//昵称
	protected String iconPath;//头像地址
	private TextView birthday;//生日
	private TextView address;//地址
	private PopupWinDialog pop;
	PerfectUserActivity me = this;
	/**
	 * Sent as userType; the personal and enterprise radio images update it.
	 */
	private int isPersonal = 0;// 0 个人 1 企业
	/**
	 * Sent as sex; the man and woman radio images update it.
	 */
	private int isMan = 0;// 0 男 1女
	private ImageView personal = null;
	private ImageView enterprise = null;
	private ImageView man = null;
	private ImageView woman = null;
	/**
	 * Local file path of the avatar to upload; submits refuses to send while it is empty.
	 */
	private String iconUrl = null;
	BroadcastReceiver mQQUserUpdate = null;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.perfect_user);
		init();
	}

	/**
	 * 简单的显示页面
	 * 
	 * @param context
	 */
	public static void showActivity(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, PerfectUserActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		personal = (ImageView) findViewById(R.id.imageView);
		enterprise = (ImageView) findViewById(R.id.imageView1);
		man = (ImageView) findViewById(R.id.man);
		woman = (ImageView) findViewById(R.id.woman);
		imageCrop = new ImageCrop(this, true);
		headerIcon = (ImageView) findViewById(R.id.icon);
		name = (TextView) findViewById(R.id.name);
		content = (TextView) findViewById(R.id.content);
		birthday = (TextView) findViewById(R.id.birthday);
		address = (TextView) findViewById(R.id.address);
		findViewById(R.id.cancel).setOnClickListener(clicklistener);
		findViewById(R.id.submit).setOnClickListener(clicklistener);
		personal.setOnClickListener(clicklistener);
		enterprise.setOnClickListener(clicklistener);
		findViewById(R.id.layout).setOnClickListener(clicklistener);
		man.setOnClickListener(clicklistener);
		woman.setOnClickListener(clicklistener);
		findViewById(R.id.address).setOnClickListener(clicklistener);
		// The birthday view must already be bound above, because initDateBtn attaches its click
		// handler to it.
		initDateBtn();// 初始化时间选择器
		initData();//获取个人qq信息
	}

	private void initData() {
		final Dialog proDialog;
		final UserInfo mInfo;
		// Without a QQ session the method returns early and the fields stay empty for the user to
		// fill in.
		if (QQLoginHelper.mQQAuth == null) return;// 没有用QQ登录（如邮箱注册后）时没有QQ资料可取
		// The stored "user_qq" id is set as the open id before UserInfo is built, so the profile
		// request is made for that account.
		QQLoginHelper.mQQAuth.setOpenId(me,PXUtils.getUserInfo(me).get("user_qq"));
		mInfo = new UserInfo(me, QQLoginHelper.mQQAuth,QQLoginHelper.mQQAuth.getQQToken());
		if (QQLoginHelper.mTencent != null) {
			proDialog = new ProgressDialog(me);
			((ProgressDialog) proDialog).setMessage("请求中,请稍等...");
			// Every callback path cancels this dialog: error, cancel, success, and a JSON parse
			// failure.
			proDialog.setCanceledOnTouchOutside(false);
			proDialog.show();
			mInfo.getUserInfo(new IUiListener() {

				@Override
				public void onError(UiError error) {
					proDialog.cancel();
					MessageBox.alert(me, error.errorMessage);
				}

				@Override
				public void onComplete(Object obj) {
					JSONObject response = (JSONObject) obj;
					try {
						// A missing "nickname" or "figureurl_qq_2" key throws JSONException; the
						// dialog is then closed and the fields keep their current values.
						final String nick_name = response.getString("nickname");
						final String image = response.getString("figureurl_qq_2");
						//保存QQ头像和昵称
						AccessQQBaseKeeper.keepAccessBase(me, nick_name,image,PXUtils.getUserInfo(me).get("user_qq"));
						name.setText(nick_name);
						//设置头像
						BaipeiContext.loadSDCardIcon(me, headerIcon, image);
                        //这里设置头像在缓存中的地址
    					String iconName = image.substring(image.lastIndexOf("/")) + "img";
    					File imgFile = new File(BaipeiContext.getImgCacheDir() , iconName);
                        iconUrl = imgFile.getAbsolutePath();
						proDialog.cancel();
					} catch (JSONException e) {
						proDialog.cancel();
						e.printStackTrace();
					}

				}

				@Override
				public void onCancel() {
					proDialog.cancel();
				}
			});
		}
	}

	/**
	 * 初始化生日选择器
	 */
	private void initDateBtn() {
		// The picker opens on today's date; Calendar.MONTH is zero-based, which is why onDateSet
		// adds 1.
		Calendar c = Calendar.getInstance();
		int _year = c.get(Calendar.YEAR);
		int _month = c.get(Calendar.MONTH);
		int _day = c.get(Calendar.DAY_OF_MONTH);

		final DatePickerDialog dpd = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// For 5 March 2000 the picker reports month 2, so the text becomes
						// "2000-3-5" without zero padding.
						birthday.setText(year + "-" + (monthOfYear + 1) + "-"
								+ dayOfMonth);
					}
				}, _year, _month, _day);

		// The dialog is built once and shown again on each tap, so it reopens on the last date
		// picked.
		birthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dpd.show();
			}
		});
	}

	private View.OnClickListener clicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				me.finish();
				break;
			case R.id.submit:
				submits();
				break;
			case R.id.imageView:// 个人
				isPersonal = 0;
				personal.setBackgroundResource(R.drawable.radio_select);
				enterprise.setBackgroundResource(R.drawable.radio);
				// Personal accounts show the four extra menu rows; choosing enterprise hides them
				// again.
				findViewById(R.id.menu_1).setVisibility(View.VISIBLE);
				findViewById(R.id.menu_2).setVisibility(View.VISIBLE);
				findViewById(R.id.menu_3).setVisibility(View.VISIBLE);
				findViewById(R.id.menu_4).setVisibility(View.VISIBLE);
				break;
			case R.id.imageView1:// 企业
				isPersonal = 1;
				enterprise.setBackgroundResource(R.drawable.radio_select);
				personal.setBackgroundResource(R.drawable.radio);
				findViewById(R.id.menu_1).setVisibility(View.GONE);
				findViewById(R.id.menu_2).setVisibility(View.GONE);
				findViewById(R.id.menu_3).setVisibility(View.GONE);
				findViewById(R.id.menu_4).setVisibility(View.GONE);
				break;
			case R.id.layout:
				// The avatar popup is built lazily on the first tap, with an 80 by 80 crop size,
				// and is reused after that.
				if (pop == null) {
					imageCrop.setCropWidth(80);
					imageCrop.setCropHeight(80);
					pop = imageCrop.getAppleDialog();
					pop.setTitle("设置头像");
				}
				pop.show(v);
				break;
			case R.id.man:// 男
				isMan = 0;
				man.setBackgroundResource(R.drawable.radio_select);
				woman.setBackgroundResource(R.drawable.radio);
				break;
			case R.id.woman:// 女
				isMan = 1;
				woman.setBackgroundResource(R.drawable.radio_select);
				man.setBackgroundResource(R.drawable.radio);
				break;
			case R.id.address:
				// 弹出城市选择
				ArrayList<String[]> data = PhoneDAO.getAreas(me, null);
				Intent intent = new Intent();
				intent.setClass(me, CityActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("citys", data);
				intent.putExtra("citys", bundle);
				me.startActivityForResult(intent, 3006);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ImageCrop is offered every result first; only its REQUEST_CROP result replaces the
		// avatar, and the URI is cleared so the new bitmap is drawn.
		if (imageCrop.capituredImage(requestCode, resultCode, data)) {
			switch (requestCode) {
			case ImageCrop.REQUEST_CROP:
				headerIcon.setImageURI(null);
				iconUrl = imageCrop.getImageCaptureUriCutted().getPath();//获取更换的图片地址
				headerIcon
						.setImageBitmap(BaipeiContext.getHeadIcon(me, iconUrl));
				break;
			}
		}
		// Index 0 of the returned row is the label, index 1 its id, and index 2 says whether it
		// has children. A null result, as on back, is ignored.
		if (requestCode == 3006 && data != null) {//从个人选择地址中返回
			String[] city = data.getStringArrayExtra("city");
			Boolean isParent = Boolean.valueOf(city[2]);
			// A parent pick is stored and the picker reopens with its child areas; for example,
			// parent {"A","10","true"} and then child {"B","11","false"} give text "A-B" and tag
			// "A-B,11".
			if (isParent) {
				_city = city;
				ArrayList<String[]> areas = PhoneDAO.getAreas(this, _city[1]);
				Intent intent = new Intent();
				intent.setClass(this, CityActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("citys", areas);
				intent.putExtra("citys", bundle);
				startActivityForResult(intent, 3006);
			} else {
				address.setText(_city[0] + "-" + city[0]);
				address.setTag(_city[0] + "-" + city[0] + "," + city[1]);
			}
		}
	}

	public void submits() {
		final String nickName = StringUtils.chagneToString(name
				.getText());//获取昵称
		// Checks run in order and stop at the first failure: empty nickname, digits only, an "@",
		// no avatar, a signature over 70 characters, and no area.
		if (StringUtils.isEmpty(nickName)) {
			MessageBox.alert(me, "请输入昵称");
		} else {
			// matches tests the whole string, so "12345" is rejected while "ab12" passes.
			Pattern pattern = Pattern.compile("[0-9]*");
			Matcher isNum = pattern.matcher(nickName);
			if (isNum.matches()) {
				MessageBox.alert(me, "昵称不能只包含数字");
			} else if (nickName.contains("@")) {
				MessageBox.alert(me, "昵称不能包含数字@字符");
			}else if (StringUtils.isEmpty(iconUrl)) {
				MessageBox.alert(me, "请设置头像");
			}  else if(StringUtils.chagneToString(content.getText()).length() > 70 ){
				MessageBox.alert(me, "签名不能超过70个字");
			} else {
				String city = StringUtils.chagneToString(address.getText());
				if(StringUtils.isEmpty(city)){
					MessageBox.alert(me, "请选择所在地");
				}else{
					new AsyncFormAction(me, 0, new RequestModel(true)) {
						public boolean start() {
							setUrl("http://203.0.113.10:8080/pxs/base/regiest/perfactUser.htm");
							addParam("userId",PXUtils.getUid(me));
							addParam("userType", isPersonal + "");
							addParam("icon", new File(iconUrl));
							addParam("nickname", nickName);
							addParam(
									"birthday",
									StringUtils.chagneToString(birthday.getText()));
							addParam("sex", isMan + "");
							// The area id is taken after the comma in the tag written by the child
							// pick, such as "11" from "A-B,11".
							addParam("areaId", ((String) address.getTag()).split(",")[1]);
							addParam(
									"signature",
									StringUtils.chagneToString(content.getText()));
							return super.start();
						}
	
						@Override
						public void handle(HashMap<String, Object> result) {
							// Only the exact text "false" is treated as failure; any other value
							// takes the success path.
							if (StringUtils.chagneToString(result.get("success"))
									.equals("false")) {
								MessageBox.alert(me,
										StringUtils.chagneToString(result.get("info")));
							} else {
								// The local user record is rewritten with the new nickname,
								// keeping the stored password and user id, before MainActivity
								// opens.
								HashMap<String, String> user = UserDao.getCurrentUser(me);
								String[] params;
								params = new String[] {
										nickName,
										user.get("user_psd"), 
										user.get("user_id") ,
										user.get("user_id") };
								UserDao.updateUser(me, params);						
								PXUtils.clear();
								MainActivity.show(activity);						
							}
						}
					}.start();
				}
			}
		}
	}
}
