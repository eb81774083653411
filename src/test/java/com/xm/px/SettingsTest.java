/*
 * Robolectric tests that log in through AccountTest's helpers, drive the settings screen and each
 * screen it opens, and check the results against the backend's tables (lists of row maps) and the
 * app's local user data. The `opened` helper clicks a menu row and reports which activity class
 * that click started. The `shows` helper checks which drawable a toggle view displays. The `badge`
 * helper finds the unread marker on a tab of the main screen. QQ login state is static, so it is
 * reset before every test.
 */
package com.xm.px;

import static com.xm.px.AccountTest.classOf;
import static com.xm.px.AccountTest.expect;
import static com.xm.px.AccountTest.next;
import static com.xm.px.AccountTest.settings;
import static com.xm.px.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import com.tencent.connect.auth.QQAuth;
import com.xm.px.activity.AuthorizeActivity;
import com.xm.px.activity.CallMeActivity;
import com.xm.px.activity.LoginActivity;
import com.xm.px.activity.MainActivity;
import com.xm.px.activity.MessageRemidActivity;
import com.xm.px.activity.NoticeActivity;
import com.xm.px.activity.ReplyActivity;
import com.xm.px.activity.SetUpActivity;
import com.xm.px.activity.SysUpdateACtivity;
import com.xm.px.activity.TopicActivity;
import com.xm.px.activity.UserInformationActivity;
import com.xm.px.activity.UserSetUpActivity;
import com.xm.px.activity.WebViewActivity;
import com.xm.px.activity.WelcomeActivity;
import com.xm.px.util.PXUtils;
import com.xm.px.util.QQLoginHelper;
import com.xm.px.util.UserDao;

import org.androidpn.px.client.ServiceManager;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.util.Map;

public class SettingsTest extends AppTest {

	@Before
	public void noQq() {
		// With no test account set, a QQ login attempt reports not logged in until a test sets
		// one, as the authorize test relies on.
		QQAuth.setTestAccount(null, null, null);
		// These helper fields are static and outlive a test, so a QQ instance cached by an earlier
		// test would otherwise carry over.
		QQLoginHelper.mQQAuth = null;
		QQLoginHelper.mTencent = null;
	}

	static Class<?> opened(final Activity a, int id) throws Exception {
		// The queue is cleared first, so the peek below can only see the activity started by this
		// click and not one left over from an earlier step.
		shadowOf(a).clearNextStartedActivities();
		click(a, id);
		// The start may happen after the click returns, so the wait polls until an intent is
		// queued.
		waitFor(() -> next(a) != null);
		// Peeking leaves the intent in the queue, so a caller can still take it with
		// getNextStartedActivity.
		return classOf(shadowOf(a).peekNextStartedActivity());
	}

	@Test
	public void eachSettingOpensItsScreenAndLogOutReturnsToLogin() throws Exception {
		SetUpActivity setup = settings("xiaoming", "123456");
		assertEquals(UserInformationActivity.class, opened(setup, R.id.menu_1));
		assertEquals(AuthorizeActivity.class, opened(setup, R.id.menu_2));
		assertEquals(UserSetUpActivity.class, opened(setup, R.id.menu_3));
		assertEquals(MessageRemidActivity.class, opened(setup, R.id.menu_4));
		assertEquals(TopicActivity.class, opened(setup, R.id.menu_5));
		// Menu rows 5 and 6 both open TopicActivity.
		assertEquals(TopicActivity.class, opened(setup, R.id.menu_6));

		click(setup, R.id.menu_8);
		Activity help = follow(setup);
		assertTrue(help instanceof WebViewActivity);
		// The help page is a bundled asset loaded into the WebView, so the test checks both the
		// URL and the asset's text.
		String url = shadowOf((WebView) help.findViewById(R.id.webView1)).getLastLoadedUrl();
		assertEquals("file:///android_asset/text.txt", url);
		InputStream in = help.getAssets().open("text.txt");
		assertTrue(new String(in.readAllBytes(), "UTF-8").contains("使用帮助"));

		expect(setup, R.id.menu_9, "清除缓存成功。");

		click(setup, R.id.menu_10);
		// Logging out finishes the settings screen. The screen it starts then starts LoginActivity
		// itself, which is why the assertion looks one step further.
		assertTrue(setup.isFinishing());
		Activity main = follow(setup);
		assertEquals(LoginActivity.class, classOf(shadowOf(main).getNextStartedActivity()));
		settings("xiaoming", "123456"); // the next start shows the login screen, and logging in works again
	}

	@Test
	public void softwareUpdateOffersANewerVersionOnly() throws Exception {
		SetUpActivity setup = settings("xiaoming", "123456");
		// With only the seeded version rows, the check reports that no newer version exists and
		// opens nothing.
		expect(setup, R.id.menu_7, "当前已经是最新版本");

		// The added row has versionNum 1.1 with minNum 1.0, so the app is now offered this
		// version.
		backend.table("versions").add(new java.util.HashMap<String, Object>(Map.of("id", "2", "type", "0",
				"versionNum", "1.1", "minNum", "1.0", "describe", "新增收藏", "filePath", "/pxs_/apk/px-1.1.apk",
				"createtime", "2014-06-01 00:00:00")));
		assertEquals(SysUpdateACtivity.class, opened(setup, R.id.menu_7));
		// opened only peeked, so this call takes the same intent off the queue to launch the
		// update screen by hand.
		Intent request = shadowOf(setup).getNextStartedActivity();
		Activity update = open(SysUpdateACtivity.class, request);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's message is the row's describe field.
		assertEquals("新增收藏", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> update.isFinishing());
		// Robolectric does not hand the finished screen's result back by itself, so the test
		// passes it on. The settings screen then starts an ACTION_VIEW on rootService plus the
		// row's filePath.
		shadowOf(setup).receiveResult(request, shadowOf(update).getResultCode(), null);
		Intent down = shadowOf(setup).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, down.getAction());
		assertEquals(PXUtils.rootService + "/pxs_/apk/px-1.1.apk", down.getDataString());
	}

	static boolean shows(Activity a, int id, int drawable) {
		View v = a.findViewById(id);
		// Every getDrawable call returns a new instance, but drawables from one resource share a
		// constant state, so the states are compared. A view with no background never matches.
		return v.getBackground() != null && v.getBackground().getConstantState() == a.getDrawable(drawable).getConstantState();
	}

	@Test
	public void notificationSettingsLoadToggleAndSave() throws Exception {
		SetUpActivity setup = settings("xiaoming", "123456");
		click(setup, R.id.menu_4);
		final Activity remid = follow(setup);
		// The screen loads the stored settings first. The test waits until the "call me" box
		// appears checked, so that the clicks below toggle loaded values.
		waitFor(() -> shows(remid, R.id.call_me, R.drawable.checkbox_select));
		click(remid, R.id.menu_1);
		click(remid, R.id.menu_7);
		click(remid, R.id.menu_10);
		// Cancel saves the settings as well as closing the screen, which is why the saved row is
		// read only after the screen finishes.
		click(remid, R.id.cancel);
		waitFor(() -> remid.isFinishing());
		Map<String, Object> saved = backend.table("msgSettings").get(0);
		// 30001 is the user id the backend holds for the logged-in account.
		assertEquals("30001", saved.get("userId"));
		assertEquals("0", saved.get("isMy"));
		assertEquals("1", saved.get("isReplyMy"));
		assertEquals("0", saved.get("isSoundRemind"));
		assertEquals("1", saved.get("isVibrationRemind"));
		assertEquals("1", saved.get("isAllUser"));
		// The locally kept pair must agree with the saved row: index 0 is the sound flag (0) and
		// index 1 is the vibration flag (1).
		int[] set = PXUtils.getNoiteSet(remid);
		assertEquals(0, set[0]);
		assertEquals(1, set[1]);

		// A fresh screen must show the saved choices again: the partial-message radio selected,
		// "call me" cleared and "reply" checked.
		final Activity again = open(MessageRemidActivity.class, new Intent());
		waitFor(() -> shows(again, R.id.part_message, R.drawable.radio_select));
		assertTrue(shows(again, R.id.call_me, R.drawable.checkbox) && shows(again, R.id.reply, R.drawable.checkbox_select));
	}

	@Test
	public void authorizeBindsQqAndUserSettingsChangeThePassword() throws Exception {
		SetUpActivity setup = settings("xiaoming", "123456");
		click(setup, R.id.menu_2);
		final Activity auth = follow(setup);
		// Before binding, the screen shows the unbound label, taken from the seeded user.
		waitFor(() -> "未绑定".equals(text(auth, R.id.qq)));
		expect(auth, R.id.qq_login, "未登录QQ");
		// Once a test account exists, the same button binds it. Both the server row and the local
		// user then hold the QQ open id.
		QQAuth.setTestAccount("QQ-OPEN-9", "小明QQ", null);
		expect(auth, R.id.qq_login, "绑定成功");
		waitFor(() -> "已绑定".equals(text(auth, R.id.qq)));
		Map<String, Object> u = backend.table("users").stream().filter(r -> "30001".equals(r.get("userId"))).findFirst().get();
		assertEquals("QQ-OPEN-9", u.get("qq"));
		assertEquals("QQ-OPEN-9", UserDao.getCurrentUser(auth).get("user_qq"));
		u.put("qq", "");// unbound elsewhere: the screen shows what the server says
		// Reopening the screen must fetch the binding again. After the server row is cleared, the
		// screen shows unbound despite the local copy.
		click(setup, R.id.menu_2);
		final Activity again = follow(setup);
		waitFor(() -> "未绑定".equals(text(again, R.id.qq)));

		click(setup, R.id.menu_3);
		Activity psw = follow(setup);
		// The fields are password for the old value, password_label for the new one and textView
		// for the repeat. Each submit reports only the first rule that fails: old password empty,
		// new length outside 6 to 16 ("654" has 3 characters), repeat mismatch, then wrong old
		// password.
		expect(psw, R.id.submit, "请输入旧密码");
		type(psw, R.id.password, "000000");
		type(psw, R.id.password_label, "654");
		expect(psw, R.id.submit, "请输入6--16位的新密码");
		type(psw, R.id.password_label, "654321");
		type(psw, R.id.textView, "654320");
		expect(psw, R.id.submit, "两次输入的新密码不同");
		type(psw, R.id.textView, "654321");
		expect(psw, R.id.submit, "原密码错误");
		type(psw, R.id.password, "123456");
		expect(psw, R.id.submit, "密码修改成功");
		// A successful change updates both the backend row and the locally stored user.
		assertEquals("654321", u.get("password"));
		assertEquals("654321", UserDao.getCurrentUser(psw).get("user_psd"));
	}

	static View badge(int tab) {
		// MainActivity.tabHost is static. Tabs are tagged by their index, and new_num is the
		// unread marker inside each tab's indicator view.
		return shadowOf(shadowOf(MainActivity.tabHost).getSpecByTag("" + tab)).getIndicatorAsView().findViewById(R.id.new_num);
	}

	@Test
	public void pushStartsOnNetworkAndNoticesOpenTheirScreensAndBadgeTheTabs() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// startCount is a static counter, so the test compares against a snapshot rather than
		// zero.
		int started = ServiceManager.startCount;
		// With the default active network, a connectivity broadcast starts the push service
		// exactly once.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> ServiceManager.startCount == started + 1);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// An always-true condition only gives the second broadcast a chance to be handled before
		// the count is checked. Without a network, the count must not change.
		waitFor(() -> true);
		assertEquals(started + 1, ServiceManager.startCount);

		settings("xiaoming", "123456");
		Activity main = follow(open(WelcomeActivity.class, new Intent()));
		assertTrue(main instanceof MainActivity);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both badges are hidden first, so a visible badge afterwards can only come from the
		// notification posted below.
		badge(3).setVisibility(View.GONE);
		badge(4).setVisibility(View.GONE);

		// Type 1 is a picture message. Tapping it reopens WelcomeActivity with index 4, and only
		// tab 4's badge appears.
		PXUtils.notification(app, nm, "小红", 1, null);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("你有图片消息", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(WelcomeActivity.class, classOf(tap));
		assertEquals(4, tap.getIntExtra("index", -1));
		waitFor(() -> badge(4).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, badge(3).getVisibility());

		Class<?>[] screens = {CallMeActivity.class, ReplyActivity.class, NoticeActivity.class};
		// Types 2, 3 and 4 open CallMeActivity, ReplyActivity and NoticeActivity in that order,
		// and all of them badge tab 3. The badge is hidden before each pass so that the wait
		// checks that pass.
		for (int type = 2; type <= 4; type++) {
			badge(3).setVisibility(View.GONE);
			PXUtils.createNotification(app, nm, "云课堂", "新消息", type);
			assertEquals(screens[type - 2], classOf(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent()));
			waitFor(() -> badge(3).getVisibility() == View.VISIBLE);
		}
	}
}
