/*
 * Loads the current user's profile from the server, opens an editing screen filled with it, and
 * posts the edited nickname, sex, birthday, signature, area and avatar back. showActivity fetches
 * the profile and passes its "data" map as the parcelable "result" extra, which init reads into
 * the views and fields. Avatar cropping and the two-level city/area picker report back through
 * onActivityResult, which stores the cropped file path in iconUrl and the chosen area in the
 * address view's text and tag. submits checks the nickname and signature, uploads the fields, and
 * on success updates the stored user, drops the cached avatar and finishes with result 123.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.entity.IntentEntity;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.http.RequestModel;
import com.xm.px.ui.PopupWinDialog;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.BitmapCache;
import com.xm.px.util.ImageCrop;
import com.xm.px.util.MessageBox;
import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneDAO;
import com.xm.px.util.StringUtils;
import com.xm.px.util.UserDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditUserActivity extends BaseActivity
{
	/**
	 * Outer-instance reference used by the anonymous listeners and requests below.
	 */
	EditUserActivity me = this;

	private ImageView man;

	/**
	 * 0 means man and 1 means woman; set from the loaded profile and by the radio clicks, and sent
	 * as the "sex" parameter.
	 */
	private int sex = 0;

	private ImageView woman;

	/**
	 * Path of the cropped avatar file; stays null until a crop finishes, and only then is an
	 * "icon" file part sent on submit.
	 */
	private String iconUrl = null;

	private TextView name, content, birthday, address;

	private ImageCrop imageCrop;

	/**
	 * Replaced in init by the profile map carried in the launch intent; submits falls back to its
	 * "areaId" when no new area was picked.
	 */
	private HashMap<String, Object> map = new HashMap<String, Object>();

	private ImageView icon;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.perfect_user);

		init();
	}

	/**
	 * The request runs asynchronously, so the screen opens only once handle receives the profile;
	 * the caller later gets onActivityResult with request code 123.
	 */
	public static void showActivity(final Activity context, int requetCode)
	{
		new AsyncFormAction(context, requetCode)
		{

			@Override
			public boolean start()
			{
				this.setUrl("http://203.0.113.1:8080/pxs/base/regiest/findPerfectUser.htm");
				return super.start();
			}

			public void handle(HashMap<String, Object> result)
			{
				Intent intent = new Intent();
				Bundle mBundle = new Bundle();
				// The response's "data" map is wrapped in IntentEntity so it can travel as a
				// parcelable extra; init reads it back under the same "result" key.
				IntentEntity ie = new IntentEntity((HashMap<String, Object>) result.get("data"));
				mBundle.putParcelable("result", ie);
				intent.putExtras(mBundle);
				intent.setClass(context, EditUserActivity.class);
				context.startActivityForResult(intent, 123);
			};

		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			// capituredImage sees every result first; the preview and iconUrl change only when it
			// reports a capture and the request was the crop step.
			if (imageCrop.capituredImage(requestCode, resultCode, data))
			{
				if (requestCode == ImageCrop.REQUEST_CROP)
				{
					ImageView icon = (ImageView) findViewById(R.id.icon);
					icon.setImageURI(null);
					iconUrl = imageCrop.getImageCaptureUriCutted().getPath();
					icon.setImageBitmap(BaipeiContext.getHeadIcon(me, iconUrl));
				}
			}

			// 3006 is the request code used both for the first-level picker from the address click
			// and for the sub-area picker launched below, so this one branch handles both levels.
			if (requestCode == 3006)
			{
				// 获取返回的城市数据，再次发请求，并跳到选择城市界面
				String[] city = data.getStringArrayExtra("city");
				// 如果还有下一级区域
				if (Boolean.valueOf(city[2]))
				{
					// The returned array holds a display name at [0], an id at [1] and a flag
					// string at [2] that Boolean.valueOf reads as whether sub-areas exist; the
					// first pick is kept so the second pick can be prefixed with its name.
					_city = city;
					ArrayList<String[]> areas = PhoneDAO.getAreas(this, _city[1]);
					Intent intent = new Intent();
					intent.setClass(this, CityActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("citys", areas);
					intent.putExtra("citys", bundle);
					startActivityForResult(intent, 3006);
				} else
				{
					// The tag keeps the id after a comma, and submits splits it back out: a city
					// "A" with an area "B" of id "7" gives the text "A-B" and the tag "A-B,7", so
					// "7" is sent as areaId.
					address.setText(_city[0] + "-" + city[0]);
					address.setTag(_city[0] + "-" + city[0] + "," + city[1]);
				}
			}
		}
	}

	public void init()
	{
		// Relies on the "result" extra that showActivity puts on the intent.
		IntentEntity ie = getIntent().getParcelableExtra("result");
		map = ie.getMap();
		((TextView) findViewById(R.id.title)).setText("修改用户资料");
		findViewById(R.id.menu_5).setVisibility(View.GONE);
		man = (ImageView) this.findViewById(R.id.man);
		woman = (ImageView) this.findViewById(R.id.woman);
		imageCrop = new ImageCrop(this, true);
		name = (TextView) findViewById(R.id.name);
		content = (TextView) findViewById(R.id.content);
		birthday = (TextView) findViewById(R.id.birthday);
		address = (TextView) findViewById(R.id.address);
		icon = (ImageView) findViewById(R.id.icon);
		findViewById(R.id.cancel).setOnClickListener(clicklistener);
		findViewById(R.id.submit).setOnClickListener(clicklistener);
		findViewById(R.id.layout).setOnClickListener(clicklistener);
		man.setOnClickListener(clicklistener);
		woman.setOnClickListener(clicklistener);
		findViewById(R.id.address).setOnClickListener(clicklistener);

		// 昵称
		name.setText(StringUtils.chagneToString(map.get("nickname")));

		// 性别
		if (StringUtils.chagneToString(map.get("sex")).equals("0"))
		{
			man.setBackgroundResource(R.drawable.radio_select);
			woman.setBackgroundResource(R.drawable.radio);
			sex = 0;
		} else
		{
			// Any sex value other than "0" selects woman and sets sex to 1.
			man.setBackgroundResource(R.drawable.radio);
			woman.setBackgroundResource(R.drawable.radio_select);
			sex = 1;
		}

		// 生日
		String bir = (String) map.get("birthday");
		if (StringUtils.isNotBlank(bir))
			birthday.setText(bir);

		// 签名
		String sig = (String) map.get("signature");
		if (StringUtils.isNotBlank(sig))
			content.setText(sig);

		// 地区
		String area = (String) map.get("areaId");
		if (StringUtils.isNotBlank(area))
			address.setText(PhoneDAO.findAreaNameById(me, area));

		// The profile id is parsed as a long to build the avatar URL loaded into the icon view.
		BaipeiContext.loadUserIcon(me, PXUtils.getHeaderUrl(Long.valueOf(StringUtils.chagneToString(map.get("id")))), icon, 0);

		initDateBtn();
	}

	private PopupWinDialog pop;

	/**
	 * The dialog is built once, preset to today, and reshown on every tap of the birthday field.
	 * DatePicker counts months from 0, so one is added and nothing is zero-padded: picking 5 March
	 * 2020 gives monthOfYear 2 and the text "2020-3-5".
	 */
	private void initDateBtn()
	{
		Calendar c = Calendar.getInstance();
		int _year = c.get(Calendar.YEAR);
		int _month = c.get(Calendar.MONTH);
		int _day = c.get(Calendar.DAY_OF_MONTH);

		final DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
		{
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				EditUserActivity.this.birthday.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
			}
		}, _year, _month, _day);

		birthday.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dpd.show();
			}
		});
	}

	/**
	 * 监听器实现
	 */
	private View.OnClickListener clicklistener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.cancel:
				me.finish();
				break;
			case R.id.submit:
				submits();
				break;
			case R.id.layout:
				// The avatar popup is built on the first tap with an 80 by 80 crop size, then
				// reused on later taps.
				if (pop == null)
				{
					imageCrop.setCropWidth(80);
					imageCrop.setCropHeight(80);
					pop = imageCrop.getAppleDialog();
					pop.setTitle("设置头像");
				}
				pop.show(v);
				break;
			case R.id.man:
				sex = 0;
				man.setBackgroundResource(R.drawable.radio_select);
				woman.setBackgroundResource(R.drawable.radio);
				break;
			case R.id.woman:
				sex = 1;
				woman.setBackgroundResource(R.drawable.radio_select);
				man.setBackgroundResource(R.drawable.radio);
				break;
			case R.id.address:
				// A null parent loads the top-level areas; the pick returns to onActivityResult
				// under request code 3006.
				ArrayList<String[]> data = PhoneDAO.getAreas(me, null);
				Intent intent = new Intent();
				intent.setClass(me, CityActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("citys", data);
				intent.putExtra("citys", bundle);
				startActivityForResult(intent, 3006);
				break;
			}
		}

	};

	/**
	 * Set only when the picked city has sub-areas; while it is null, submits sends the profile's
	 * original areaId instead of reading the address tag.
	 */
	private String[] _city;

	public void submits()
	{

		String nickName = StringUtils.chagneToString(name.getText());
		if (StringUtils.isEmpty(nickName))
		{
			MessageBox.alert(me, "请输入昵称");
		} else
		{
			// With matches(), "[0-9]*" rejects nicknames made only of digits, such as "12345"; an
			// empty nickname would also match, but the isEmpty check above catches it first.
			Pattern pattern = Pattern.compile("[0-9]*");
			Matcher isNum = pattern.matcher(nickName);
			if (isNum.matches())
			{
				MessageBox.alert(me, "昵称不能只包含数字");
			} else if (nickName.indexOf("@") > -1)
			{
				MessageBox.alert(me, "昵称不能包含数字@字符");
			} else if (StringUtils.chagneToString(content.getText()).length() > 70)
			{
				MessageBox.alert(me, "签名不能超过70个字");
			} else
			{
				new AsyncFormAction(me, 0, new RequestModel(true))
				{
					@Override
					public boolean start()
					{
						// The parameters are read here, when the request starts, so they carry the
						// views' values at the moment of the submit click.
						this.setUrl("http://203.0.113.1:8080/pxs/base/regiest/editPerfactUser.htm");
						if (iconUrl != null)
							this.addParam("icon", new File(iconUrl));
						this.addParam("nickname", nickName);
						this.addParam("birthday", StringUtils.chagneToString(birthday.getText()));
						this.addParam("sex", sex + "");
						if (_city == null)
							this.addParam("areaId", StringUtils.chagneToString(map.get("areaId")));
						else
							this.addParam("areaId", ((String) address.getTag()).split(",")[1]);
						this.addParam("signature", StringUtils.chagneToString(content.getText()));
						return super.start();
					}

					@Override
					public void handle(HashMap<String, Object> result)
					{
						// Only an explicit "false" is treated as failure; any other success value
						// goes on to update the local user.
						if (StringUtils.chagneToString(result.get("success")).equals("false"))
						{
							MessageBox.alert(me, StringUtils.chagneToString(result.get("info")));
							return;
						}
						HashMap<String, String> user = UserDao.getCurrentUser(me);
						// 清除图片
						try
						{
							// The cached avatar, named from the uid with ".jpgimg", is deleted and
							// evicted from BitmapCache so the new icon is fetched again; any error
							// is ignored so saving still completes.
							File imgFile = new File(BaipeiContext.getImgCacheDir(), PXUtils.getUid(me) + ".jpgimg");
							imgFile.delete();
							BitmapCache.getInstance().clearCache(imgFile.getAbsolutePath());
						} catch (Exception e)
						{
						}

						// Only the nickname changes in the stored user; password, icon and id are
						// copied from the current record in this order.
						String[] params = { nickName, user.get("user_psd"), user.get("user_icon"), user.get("user_id") };
						UserDao.updateUser(me, params);
						setResult(123);
						me.finish();
					}
				}.start();
			}
		}
	}

}
