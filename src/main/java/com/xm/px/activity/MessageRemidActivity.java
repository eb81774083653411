/*
 * Shows the user's notification settings as checkboxes and a two-way radio choice, loads their
 * current values from the server when the screen opens, and sends them back when the cancel
 * control is pressed. Each setting is an int flag, 1 for on and 0 for off, and these flags drive
 * both the drawn state and the submitted parameters. Sound and vibration are also stored on the
 * device through PhoneDAO; on load they come from there, not from the server reply.
 */
package com.xm.px.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.xm.px.R;
import com.xm.px.http.AsyncFormAction;
import com.xm.px.util.MessageBox;
import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneDAO;
import com.xm.px.util.StringUtils;

import java.util.HashMap;

/**
 * 消息提醒
 */
public class MessageRemidActivity extends BaseActivity {
	MessageRemidActivity me = this;
	private int isCallMe = 0;
	private int isReply = 0;
	private int isMessage = 0;
	private int isFans = 0;
	private int isCourse = 0;
	private int isNotic = 0;
	/**
	 * Sound and vibration flags come from local storage and default to 1 when nothing is stored
	 * there.
	 */
	private int isVoice = 0;
	private int isShock = 0;
	/**
	 * 0 shows all_message as selected and 1 part_message; it is sent as isAllUser.
	 */
	private int messageType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.message_remid);
		init();
	}

	public static void showActivity(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, MessageRemidActivity.class);
		context.startActivity(intent);
	}

	public void init() {
		TextView textView = (TextView) this.findViewById(R.id.textView);
		textView.setText("@我的");

		findViewById(R.id.cancel).setOnClickListener(clickListener);
		findViewById(R.id.menu_1).setOnClickListener(clickListener);
		findViewById(R.id.menu_2).setOnClickListener(clickListener);
		findViewById(R.id.menu_3).setOnClickListener(clickListener);
		findViewById(R.id.menu_4).setOnClickListener(clickListener);
		findViewById(R.id.menu_5).setOnClickListener(clickListener);
		findViewById(R.id.menu_6).setOnClickListener(clickListener);
		findViewById(R.id.menu_7).setOnClickListener(clickListener);
		findViewById(R.id.menu_8).setOnClickListener(clickListener);
		findViewById(R.id.menu_9).setOnClickListener(clickListener);
		findViewById(R.id.menu_10).setOnClickListener(clickListener);
		// Listeners are attached before loading, so a tap before the reply arrives toggles from
		// the starting 0 flags.
		initDate();

	}

	public void initDate() {
		new AsyncFormAction(me) {
			@Override
			public boolean start() {
				// Only the endpoint is set and no parameters are added; the request just fetches
				// the current settings.
				setUrl("http://203.0.113.41:8080/pxs/sys/msg/readMsg.htm");
				return super.start();
			}

			@SuppressWarnings("unchecked")
			@Override
			public void handle(HashMap<String, Object> result) {
				// The settings sit under the "data" key. A flag becomes 1 only when its value
				// converts to the string "1"; any other value leaves the flag and its view
				// unchanged.
				HashMap<String, Object> map = (HashMap<String, Object>) result
						.get("data");
				// 初始化

				String _isVoice = PhoneDAO.getParamValue(me, "isVoice");
				String _isShock = PhoneDAO.getParamValue(me, "isShock");
				// A blank stored value counts as on; e.g. nothing stored gives isVoice 1 and a
				// checked voice box.
				isVoice = StringUtils.isBlank(_isVoice) ? 1 : Integer
						.valueOf(_isVoice);
				isShock = StringUtils.isBlank(_isShock) ? 1 : Integer
						.valueOf(_isShock);

				if (isShock == 1) {
					findViewById(R.id.shock).setBackgroundResource(
							R.drawable.checkbox_select);
				}
				if (isVoice == 1) {
					findViewById(R.id.voice).setBackgroundResource(
							R.drawable.checkbox_select);
				}

				if (StringUtils.chagneToString(map.get("isSystemNotify"))
						.equals("1")) { // 系统通知
					isNotic = 1;
					findViewById(R.id.notice).setBackgroundResource(
							R.drawable.checkbox_select);
				}
				if (StringUtils.chagneToString(map.get("isNewSubscribe"))
						.equals("1")) { // 新的课程
					isCourse = 1;
					findViewById(R.id.course).setBackgroundResource(
							R.drawable.checkbox_select);
				}
				if (StringUtils.chagneToString(map.get("isPrivate")).equals("1")) { // 私信
					isMessage = 1;
					findViewById(R.id.message).setBackgroundResource(
							R.drawable.checkbox_select);
				}
				if (StringUtils.chagneToString(map.get("isNewFan")).equals("1")) { // 新的粉丝
					isFans = 1;
					findViewById(R.id.fans).setBackgroundResource(
							R.drawable.checkbox_select);
				}
				if (StringUtils.chagneToString(map.get("isMy")).equals("1")) { // 提到我
					isCallMe = 1;
					findViewById(R.id.call_me).setBackgroundResource(
							R.drawable.checkbox_select);

				}

				if (StringUtils.chagneToString(map.get("isReplyMy")).equals(
						"1")) { // 回复我
					isReply = 1;
					findViewById(R.id.reply).setBackgroundResource(
							R.drawable.checkbox_select);

				}

				// Both radio views are set in each branch, so exactly one shows as selected.
				if (StringUtils.chagneToString(map.get("isAllUser")).equals("1")) {
					messageType = 1;
					findViewById(R.id.part_message).setBackgroundResource(
							R.drawable.radio_select);
					findViewById(R.id.all_message).setBackgroundResource(
							R.drawable.radio);
				} else {
					findViewById(R.id.all_message).setBackgroundResource(
							R.drawable.radio_select);
					findViewById(R.id.part_message).setBackgroundResource(
							R.drawable.radio);
				}

			}
		}.start();
	}

	/** 监听 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each checkbox row toggles its own flag through change, which also redraws the
			// matching view.
			switch (v.getId()) {
			case R.id.menu_1:
				isCallMe = change(isCallMe, findViewById(R.id.call_me));
				break;
			case R.id.menu_2:
				isReply = change(isReply, findViewById(R.id.reply));
				break;
			case R.id.menu_3:
				isMessage = change(isMessage, findViewById(R.id.message));
				break;
			case R.id.menu_4:
				isFans = change(isFans, findViewById(R.id.fans));
				break;
			case R.id.menu_5:
				isCourse = change(isCourse, findViewById(R.id.course));
				break;
			case R.id.menu_6:
				isNotic = change(isNotic, findViewById(R.id.notice));
				break;
			case R.id.menu_7:
				isVoice = change(isVoice, findViewById(R.id.voice));
				break;
			case R.id.menu_8:
				isShock = change(isShock, findViewById(R.id.shock));
				break;
			case R.id.menu_9:
				// menu_9 and menu_10 form a radio pair: tapping the one already selected does
				// nothing.
				if (messageType == 1) {
					messageType = 0;
					findViewById(R.id.all_message).setBackgroundResource(
							R.drawable.radio_select);
					findViewById(R.id.part_message).setBackgroundResource(
							R.drawable.radio);
				}
				break;
			case R.id.menu_10:
				if (messageType == 0) {
					messageType = 1;
					findViewById(R.id.part_message).setBackgroundResource(
							R.drawable.radio_select);
					findViewById(R.id.all_message).setBackgroundResource(
							R.drawable.radio);
				}
				break;
			case R.id.cancel:
				// This control saves rather than discards. It posts every flag as a "0" or "1"
				// string, and once the server answers it shows a message and closes the screen.
				new AsyncFormAction(me) {
					@Override
					public boolean start() {
						setUrl("http://203.0.113.41:8080/pxs/sys/msg/settingMsg.htm");
						addParam("isMy", "" + isCallMe);
						addParam("isReplyMy", "" + isReply);
						addParam("isPrivate", "" + isMessage);
						addParam("isNewFan", "" + isFans);
						addParam("isNewSubscribe", "" + isCourse);
						addParam("isSystemNotify", "" + isNotic);
						addParam("isSoundRemind", "" + isVoice);
						addParam("isVibrationRemind", "" + isShock);

						addParam("isAllUser", "" + messageType);
						return super.start();
					}

					@Override
					public void handle(HashMap<String, Object> result) {
						MessageBox.alert(me, "操作成功");
						me.finish();
					}
				}.start();
				// The local sound and vibration values are replaced at once, without waiting for
				// the server reply.
				PhoneDAO.delParam(me, "isShock");
				PhoneDAO.delParam(me, "isVoice");
				PhoneDAO.insertParam(me, "isShock", "" + isShock);
				PhoneDAO.insertParam(me, "isVoice", "" + isVoice);
				PXUtils.reSetNoiteSet = true;
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Flips a 1/0 flag and redraws v to match: 1 becomes 0 with the plain checkbox, and any other
	 * value becomes 1 with the selected checkbox.
	 */
	public int change(int state, View v) {
		int newState = 1;
		if (state == 1) {
			v.setBackgroundResource(R.drawable.checkbox);
			newState = 0;
		} else {
			v.setBackgroundResource(R.drawable.checkbox_select);
		}
		return newState;
	}
}
