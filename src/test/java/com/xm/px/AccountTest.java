/*
 * Robolectric tests of the account screens: links from the login screen, QQ login, registering by
 * mail and completing the profile, viewing and editing the profile, binding a mail, and retrieving
 * a password. Each test drives the screens through AppTest's helpers, then checks the rows the
 * backend stored and the user UserDao keeps locally. The fresh backend from AppTest and the
 * cleared QQ state from noQq give every test the same seed data and no QQ session. Started
 * activities are consumed in order with follow or pickCity, or only peeked when a test must hand a
 * result back later.
 */
package com.xm.px;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.connect.auth.QQAuth;
import com.xm.px.activity.CityActivity;
import com.xm.px.activity.EditUserActivity;
import com.xm.px.activity.LoginActivity;
import com.xm.px.activity.MainActivity;
import com.xm.px.activity.MyActivity;
import com.xm.px.activity.PerfectUserActivity;
import com.xm.px.activity.RetrievePasswordActivity;
import com.xm.px.activity.RegiestActivity;
import com.xm.px.activity.SetUpActivity;
import com.xm.px.activity.WelcomeActivity;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.QQLoginHelper;
import com.xm.px.util.UserDao;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class AccountTest extends AppTest {

	@Before
	public void noQq() {
		// Clearing the test account and the helper's static fields keeps a QQ login from one test
		// from reaching the next one.
		QQAuth.setTestAccount(null, null, null);
		QQLoginHelper.mQQAuth = null;
		QQLoginHelper.mTencent = null;
	}

	/**
	 * The welcome screen is opened with an empty intent, and the screen it starts is cast to the
	 * login screen, because no user is stored at this point.
	 */
	static LoginActivity loginScreen() {
		return (LoginActivity) follow(open(WelcomeActivity.class, new Intent()));
	}

	/** Logs in through the login screen and opens the settings from the "my" tab. */
	static SetUpActivity settings(String name, String password) throws Exception {
		// The queue of started activities is shared, so the start left behind by the login is
		// dropped here; otherwise follow(my) would return that start instead of the settings
		// screen.
		shadowOf(loginFromLauncher(name, password)).clearNextStartedActivities();
		Activity my = open(MyActivity.class, new Intent());
		click(my, R.id.btn_setting);
		return (SetUpActivity) follow(my);
	}

	/**
	 * Peeking leaves the intent queued for a later follow, which lets waitFor poll with this. It
	 * returns null when nothing was started or the intent has no component.
	 */
	static Class<?> next(Activity a) throws Exception {
		Intent i = shadowOf(a).peekNextStartedActivity();
		return i == null || i.getComponent() == null ? null : classOf(i);
	}

	static Class<?> classOf(Intent i) throws Exception {
		return Class.forName(i.getComponent().getClassName());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks and waits for the toast the click gives. */
	static void expect(Activity a, int id, String message) throws Exception {
		// The reset keeps an identical toast from an earlier click from satisfying the wait.
		org.robolectric.shadows.ShadowToast.reset();
		click(a, id);
		waitFor(() -> message.equals(toast()));
	}

	/**
	 * Returns the first row of the users table whose key field equals value. Calling equals on
	 * value copes with rows that lack the field; get() throws NoSuchElementException when no row
	 * matches.
	 */
	Map<String, Object> user(String key, String value) {
		return backend.table("users").stream().filter(u -> value.equals(u.get(key))).findFirst().get();
	}

	@Test
	public void loginScreenOpensForgotAndRegisterAndSignsInWithQq() throws Exception {
		final LoginActivity login = loginScreen();
		click(login, R.id.forgot_password);
		assertEquals(RetrievePasswordActivity.class, classOf(shadowOf(login).getNextStartedActivity()));
		click(login, R.id.regiest);
		assertEquals(RegiestActivity.class, classOf(shadowOf(login).getNextStartedActivity()));

		// With no QQ account set by noQq, the QQ button only shows a toast and the login screen
		// stays open.
		expect(login, R.id.qq_login, "未登录QQ");
		assertTrue(!login.isFinishing());

		// With an account set, the QQ click logs in, creates a backend user keyed by the open id,
		// and finishes the login screen.
		QQAuth.setTestAccount("QQ-OPEN-1", "QQ小红", "http://203.0.113.10:8080/pxs_/qq/1.jpg");
		click(login, R.id.qq_login);
		waitFor(() -> login.isFinishing());
		Map<String, Object> u = user("qq", "QQ-OPEN-1");
		// The new row starts with an empty nickname; the QQ nickname shows up only in the profile
		// form checked below.
		assertEquals("", u.get("nickname"));
		assertEquals(u.get("userId"), UserDao.getCurrentUser(login).get("user_id"));
		// a new QQ user completes the profile, which starts from the QQ nickname
		final Activity perfect = follow(login);
		assertTrue(perfect instanceof PerfectUserActivity);
		waitFor(() -> "QQ小红".equals(text(perfect, R.id.name)));
	}

	/**
	 * Writes an 8x8 PNG that stands in for a picked or cropped picture. The stream is not closed
	 * if compress throws.
	 */
	static void png(File f) throws Exception {
		FileOutputStream os = new FileOutputStream(f);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
	}

	/** Picks the row named name on the CityActivity the screen opened, and hands its result back. */
	static void pickCity(Activity from, String name) {
		// getNextStartedActivity removes the request, so two calls in a row see the province
		// picker and then the picker the screen starts after the first result.
		Intent request = shadowOf(from).getNextStartedActivity();
		Activity city = open(CityActivity.class, request);
		ListView list = (ListView) city.findViewById(R.id.listView);
		// Every row whose item equals name is clicked. If none matches, nothing is clicked and the
		// picker's current result is handed back as it is.
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(list.getItemAtPosition(i)))
				list.performItemClick(null, i, i);
		// Delivers the picker's result code and intent to the opener, as the system would deliver
		// onActivityResult.
		shadowOf(from).receiveResult(request, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
	}

	@Test
	public void registerByMailThenCompleteTheProfile() throws Exception {
		LoginActivity login = loginScreen();
		click(login, R.id.regiest);
		final Activity reg = follow(login);
		type(reg, R.id.mail, "xiaohong");
		type(reg, R.id.password, "abcdef");
		// The expected toasts follow the order of the screen's checks: mail format first, then a
		// password length of 6 to 16.
		expect(reg, R.id.submit, "邮箱格式不正确");
		type(reg, R.id.mail, "xiaohong@mail.example");
		type(reg, R.id.password, "abc");
		expect(reg, R.id.submit, "请输入6--16位的密码");
		type(reg, R.id.password, "abcdef");
		click(reg, R.id.submit);
		waitFor(() -> reg.isFinishing());
		// The password is stored exactly as typed.
		assertEquals("abcdef", user("mail", "xiaohong@mail.example").get("password"));
		Activity p = follow(reg);
		assertTrue(p instanceof PerfectUserActivity);

		// each field's check, in the order the screen makes them
		expect(p, R.id.submit, "请输入昵称");
		type(p, R.id.name, "12345");
		expect(p, R.id.submit, "昵称不能只包含数字");
		type(p, R.id.name, "红@");
		expect(p, R.id.submit, "昵称不能包含数字@字符");
		type(p, R.id.name, "小红");
		expect(p, R.id.submit, "请设置头像");
		// The avatar check has fired with one name, and the field now gets the nickname that is
		// asserted at the end; the avatar is still unset.
		type(p, R.id.name, "小花");

		// avatar: a gallery picture, then the crop screen
		click(p, R.id.layout);
		ViewGroup items = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.setting_openup_item);
		// The second item of the chooser dialog leads to the gallery request taken next.
		items.getChildAt(1).performClick();
		Intent gallery = shadowOf(p).getNextStartedActivity();
		File picked = new File(BaipeiContext.getImgCacheDir(), "picked.png");
		png(picked);
		shadowOf(p).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
		Intent crop = shadowOf(p).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop result carries no intent, so the cropped file is written under the image cache
		// directory before the result is delivered.
		png(new File(BaipeiContext.getImgCacheDir(), "head_cutted.jpg"));
		shadowOf(p).receiveResult(crop, Activity.RESULT_OK, null);

		// Builds 71 copies of one character, one more than the 70 the signature limit allows.
		type(p, R.id.content, new String(new char[71]).replace('\0', '字'));
		expect(p, R.id.submit, "签名不能超过70个字");
		type(p, R.id.content, "爱画画");
		expect(p, R.id.submit, "请选择所在地");

		click(p, R.id.imageView1);
		assertEquals(View.GONE, p.findViewById(R.id.menu_1).getVisibility());
		click(p, R.id.woman);
		click(p, R.id.birthday);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month argument is zero-based, so month 4 appears as 5 in the birthday text checked
		// below.
		date.updateDate(2003, 4, 6);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "2003-5-6".equals(text(p, R.id.birthday)));
		click(p, R.id.address);
		pickCity(p, "北京市");
		pickCity(p, "海淀区");
		assertEquals("北京市-海淀区", text(p, R.id.address));

		click(p, R.id.submit);
		final Map<String, Object> u = user("mail", "xiaohong@mail.example");
		// The row is read before the wait and its fields are checked after it. This relies on the
		// same map object holding the update once the screen has moved on.
		waitFor(() -> next(p) != null);
		assertEquals("小花", u.get("nickname"));
		// These are the codes the backend stores for the district picked, the woman button, and
		// the account type of a mail registration.
		assertEquals("110108", u.get("areaId"));
		assertEquals("1", u.get("sex"));
		assertEquals("1", u.get("userType"));
		assertEquals("2003-5-6", u.get("birthday"));
		assertEquals("爱画画", u.get("signature"));
		assertEquals(MainActivity.class, next(p));
		assertEquals("小花", UserDao.getCurrentUser(p).get("user_nickname"));
	}

	/** 设置 → 个人信息 of the user logged in. */
	static Activity profile(String name, String password) throws Exception {
		// The profile screen is reached from the settings through menu_1, waiting for its start
		// because that start comes from a request.
		SetUpActivity setup = settings(name, password);
		click(setup, R.id.menu_1);
		waitFor(() -> next(setup) != null);
		return follow(setup);
	}

	@Test
	public void profileShowsTheAreaOfAUserInADistrictOfShenzhen() throws Exception {
		// The seeded user logged in here has an area in a district of Shenzhen.
		assertEquals("深圳市-南山区", text(profile("xiaohong", "654321"), R.id.address));
	}

	@Test
	public void profileShowsTheUserAndEditsAndBindsTheMail() throws Exception {
		final Activity info = profile("xiaoming", "123456");
		assertEquals("小明", text(info, R.id.name));
		assertEquals("北京市-海淀区", text(info, R.id.address));
		assertEquals("xiaoming@mail.example", text(info, R.id.mail));

		click(info, R.id.btn_edit);
		waitFor(() -> next(info) != null);
		// Peeking before follow consumes the intent keeps it available for the receiveResult call
		// further down.
		Intent editIntent = shadowOf(info).peekNextStartedActivity();
		final Activity edit = follow(info);
		assertTrue(edit instanceof EditUserActivity);
		assertEquals("好好学习", text(edit, R.id.content));
		type(edit, R.id.name, "");
		expect(edit, R.id.submit, "请输入昵称");
		type(edit, R.id.name, "2014");
		expect(edit, R.id.submit, "昵称不能只包含数字");
		type(edit, R.id.name, "小明@");
		expect(edit, R.id.submit, "昵称不能包含数字@字符");
		type(edit, R.id.name, "小红");
		// The nickname of another seeded user is refused, and the edit screen stays open.
		expect(edit, R.id.submit, "该昵称已被使用");
		assertTrue(!edit.isFinishing());
		type(edit, R.id.name, "小明同学");
		click(edit, R.id.address);
		pickCity(edit, "上海市");
		pickCity(edit, "徐汇区");
		click(edit, R.id.submit);
		waitFor(() -> edit.isFinishing());
		// The edit screen finishes with result code 123, which is handed back to the profile
		// screen so it shows the saved name and area.
		assertEquals(123, shadowOf(edit).getResultCode());
		Map<String, Object> u = user("userId", "30001");
		assertEquals("小明同学", u.get("nickname"));
		assertEquals("310104", u.get("areaId"));
		shadowOf(info).receiveResult(editIntent, 123, null);
		waitFor(() -> "小明同学".equals(text(info, R.id.name)));
		assertEquals("上海市-徐汇区", text(info, R.id.address));

		click(info, R.id.btn_mail);
		final Activity mail = follow(info);
		// Submitting with an empty mail gives the string resource bind_mail_null.
		expect(mail, R.id.submit, mail.getString(R.string.bind_mail_null));
		type(mail, R.id.mail, "service@yunketang.example");
		expect(mail, R.id.submit, "该邮箱已被绑定");
		// A refused binding leaves the mail stored locally for the current user unchanged.
		assertEquals("xiaoming@mail.example", UserDao.getCurrentUser(mail).get("user_mail"));
		type(mail, R.id.mail, "ming@mail.example");
		click(mail, R.id.submit);
		waitFor(() -> mail.isFinishing());
		assertEquals("ming@mail.example", u.get("mail"));
		// The first row of the mails table records the newly bound address.
		assertEquals("ming@mail.example", backend.table("mails").get(0).get("mail"));
		assertEquals("ming@mail.example", UserDao.getCurrentUser(mail).get("user_mail"));
	}

	@Test
	public void retrievePasswordByPhoneOrMail() throws Exception {
		LoginActivity login = loginScreen();
		click(login, R.id.forgot_password);
		Activity retrieve = follow(login);
		click(retrieve, R.id.phone);
		Activity phone = follow(retrieve);
		click(phone, R.id.btn_send_message);
		// The SMS button starts a SENDTO intent whose body comes from the message_phone resource.
		Intent sms = shadowOf(phone).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(phone.getString(R.string.message_phone), sms.getStringExtra("sms_body"));

		// The retrieve screen stays the host, so its second start opens the mail page.
		click(retrieve, R.id.mail);
		final Activity mail = follow(retrieve);
		expect(mail, R.id.submit, "请输入邮箱");
		type(mail, R.id.mail, "nobody@mail.example");
		expect(mail, R.id.submit, "该邮箱未注册");
		type(mail, R.id.mail, "xiaoming@mail.example");
		expect(mail, R.id.submit, "新密码已发送到您的邮箱");
		// Finishing is checked right after the toast, because the page finishes together with the
		// success toast.
		assertTrue(mail.isFinishing());
		// The mail sent with the new password is logged with the seeded user's id.
		assertEquals("30001", backend.table("mails").get(0).get("userId"));
	}
}
