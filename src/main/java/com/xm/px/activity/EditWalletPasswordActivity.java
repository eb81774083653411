/*
 * Lets the user change the wallet payment password by entering the old password, a new one and a
 * confirmation. The submit handler checks these in order and shows only the first problem it
 * finds. The old and new passwords are then MD5-encoded and posted, and the server's info message
 * is shown in either case. On success the screen closes. Two tabs split the screen width, and
 * tapping one moves the highlight and sets type.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.util.MD5Util;
import com.xm.px.util.MessageBox;
import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneUtils;
import com.xm.px.util.StringUtils;

import java.util.HashMap;

public class EditWalletPasswordActivity extends BaseActivity
{
	EditWalletPasswordActivity me = this;

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_wallet_password);
		initView();
	}

	public static void showActivity(final Activity context)
	{
		Intent intent = new Intent();
		intent.setClass(context, EditWalletPasswordActivity.class);
		context.startActivity(intent);
	}

	private TextView changeTab;

	private EditText oldPass, newPass, reNewPass;

	private TextView resetTab;

	/**
	 * 0 for the change tab, 1 for the reset tab; set alongside changeBtnColor in the tab click
	 * handlers.
	 */
	private int type = 0;

	public void initView()
	{// 获取设备的宽度
		// Each tab gets half of the display width, and both tabs share one LayoutParams.
		int widthPx = PhoneUtils.getDisplyer(me)[0];
		LinearLayout.LayoutParams lla = new LinearLayout.LayoutParams(widthPx / 2, LinearLayout.LayoutParams.MATCH_PARENT);
		changeTab = (TextView) this.findViewById(R.id.mic_course);
		changeTab.setLayoutParams(lla);
		changeTab.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				changeBtnColor(0);
				type = 0;
			}

		});
		resetTab = (TextView) this.findViewById(R.id.comment);
		resetTab.setLayoutParams(lla);
		resetTab.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				changeBtnColor(1);
				type = 1;
			}

		});

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				me.finish();
			}
		});

		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				if (StringUtils.isEmpty(oldPass.getText()))
				{
					MessageBox.alert(me, "请输入旧密码");
				} else if (StringUtils.isEmpty(newPass.getText()))
				{
					MessageBox.alert(me, "请输入新密码");
				} else if (StringUtils.isEmpty(reNewPass.getText()))
				{
					MessageBox.alert(me, "请确认新密码");
				} else if (!StringUtils.chagneToString(newPass.getText()).equals(StringUtils.chagneToString(reNewPass.getText())))
					MessageBox.alert(me, "两次输入的新密码不同");
				else if (reNewPass.length() >= 6 && reNewPass.length() <= 16)
				{

					new AsyncFormAction(me)
					{
						public boolean start()
						{
							setUrl("http://203.0.113.1:8080/pxs/microlecture/user/editPayPwd.htm");
							addParam("oldPayPwd", MD5Util.encode(StringUtils.chagneToString(oldPass.getText())));
							addParam("newPayPwd", MD5Util.encode(StringUtils.chagneToString(newPass.getText())));
							return super.start();
						};

						@Override
						public void handle(HashMap<String, Object> result)
						{
							// Only the exact value "true" closes the screen; otherwise the user
							// stays on it to correct the input.
							if (StringUtils.chagneToString(result.get("success")).equals("true"))
							{
								MessageBox.alert(me, StringUtils.chagneToString(result.get("info")));
								me.finish();
							} else
							{
								MessageBox.alert(me, StringUtils.chagneToString(result.get("info")));
							}
						}
					}.start();
				}
				else{
					MessageBox.alert(me, "请输入6--16位数字或字母组成的密码");			
				}
			}
		});
		// These fields are assigned after the listeners are set up, but they are only read when
		// submit is clicked, by which time they are in place.
		oldPass = (EditText) findViewById(R.id.password);
		newPass = (EditText) findViewById(R.id.password_label);
		reNewPass = (EditText) findViewById(R.id.textView);
	}

	/**
	 * Resets both tabs to white with grey text, then highlights the tab at index; any index other
	 * than 0 or 1 leaves both tabs plain.
	 */
	public void changeBtnColor(int index)
	{
		changeTab.setBackgroundResource(R.color.white);
		changeTab.setTextColor(Color.parseColor("#737373"));
		resetTab.setBackgroundResource(R.color.white);
		resetTab.setTextColor(Color.parseColor("#737373"));
		switch (index)
		{
		case 0:
			changeTab.setBackgroundResource(R.drawable.buy_course_green_btn);
			changeTab.setTextColor(Color.WHITE);
			break;
		case 1:
			resetTab.setBackgroundResource(R.drawable.buy_course_green_btn);
			resetTab.setTextColor(Color.WHITE);
			break;
		}
	}

	/**
	 * Routes the profile menu buttons to their screens; the wallet and setting buttons both open
	 * SetUpActivity, and attention is opened for the current user's uid.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
			case R.id.btn_wallet:
				SetUpActivity.showActivity(me);
				break;
			case R.id.btn_book:
				MyOrderActivity.showActivity(me);
				break;
			case R.id.btn_sell_order:
				SellOrderActivity.showActivity(me);
				break;
			case R.id.btn_learn:
				MyLearnActivity.showActivity(me);
				break;
			case R.id.btn_attention:
				AttentionActivity.showActivity(me, PXUtils.getUid(me));
				break;
			case R.id.btn_collecton:
				CollectionActivity.showActivity(me);
				break;
			case R.id.btn_setting:
				SetUpActivity.showActivity(me);
				break;

			}
		}

	};

}
