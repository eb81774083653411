/*
 * Tests course payment and the wallet end to end against the in-process backend. Orders are
 * created either by posting to the app's add-order URL in the logged-in session or by adding rows
 * straight to the orders table. The tests then drive the payment, Alipay web, open-wallet,
 * wallet-payment, password-change, orders and sales screens. Backend.markPaid marks orders and
 * top-ups as paid without any screen, and the tests read the tables afterwards to check payStatus
 * and the MD5 of payPwd. Server replies arrive later than clicks, so steps wait on a toast, on a
 * screen finishing or on a row count.
 */
package com.xm.px;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.xm.px.activity.AlipayActivity;
import com.xm.px.activity.BuyCourseContentActivity;
import com.xm.px.activity.CourseContentActivity;
import com.xm.px.activity.LoginActivity;
import com.xm.px.activity.MyActivity;
import com.xm.px.activity.MyOrderMicroActivity;
import com.xm.px.activity.OpenWalletActivity;
import com.xm.px.activity.PaymentActivity;
import com.xm.px.activity.WalletPaymentActivity;
import com.xm.px.activity.WelcomeActivity;
import com.xm.px.http.JsonHelper;
import com.xm.px.http.Request;
import com.xm.px.http.RequestModel;
import com.xm.px.util.MD5Util;
import com.xm.px.util.NetUrl;
import com.xm.px.util.PXUtils;
import com.xm.px.util.PhoneUtils;
import com.xm.px.widget.PullToRefreshListView;

import org.apache.http.client.methods.HttpPost;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import server.Backend;

public class PayTest extends AppTest {

	/** Logs in through the login screen, then opens the "my" tab. */
	Activity login(String name, String password) throws Exception {
		Activity login = loginFromLauncher(name, password);
		// Drains every activity the login started, so later getNextStartedActivity calls see only
		// screens started afterwards.
		while (shadowOf(login).getNextStartedActivity() != null)
			;
		return open(MyActivity.class, new Intent());
	}

	/** An unpaid course order of the user, as addIndentInfo.htm leaves it. */
	Map<String, Object> order(String uid, String courseId, String price) {
		// The biinId is "7", then the table's size, then the user id. For example, a third order
		// of 30001 gets "7230001", which stays unique only while no order is removed. The Map.of
		// result is immutable, so it is copied into a HashMap that payStatus can later be changed
		// in.
		Map<String, Object> o = new HashMap<>(Map.of("biinId", "7" + backend.table("orders").size() + uid, "userId", uid,
				"kind", "course", "courseId", courseId, "courseName", "课程" + courseId, "price", price, "payStatus", "0",
				"createtime", PXUtils.df.format(new Date())));
		backend.table("orders").add(o);
		return o;
	}

	/** Posts to the backend in the logged-in session, as the app's forms do. */
	static HashMap<?, ?> post(String url, String... kv) throws Exception {
		RequestModel m = new RequestModel();
		for (int i = 0; i < kv.length; i += 2)
			m.addParam(kv[i], kv[i + 1]);
		// An odd number of kv values throws on the last key. The reply is parsed as a HashMap, and
		// the tests read keys such as biinId and success from it.
		return JsonHelper.getObject(Request.getTimeOutInstence(5000).send(new HttpPost(url), m), HashMap.class);
	}

	/** A wallet top-up of xiaoming, paid by the test; a few ms apart, so that no record's time runs
	 * ahead of the clock that the wallet screen's first page is asked before. */
	void topUp(String money) throws InterruptedException {
		// The assert fails the test if the id returned by topUp cannot be marked paid.
		assertTrue(Backend.markPaid(backend.topUp("30001", money)));
		Thread.sleep(5);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Rows the list shows, without its own header and footer. */
	static int rows(Activity a) {
		ListView l = (ListView) a.findViewById(R.id.listView);
		return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	static TextView cell(Activity a, int row, int id) {
		ListView l = (ListView) a.findViewById(R.id.listView);
		// Inflates a fresh row at the data position, past the headers, and returns the cell with
		// that id.
		return (TextView) l.getAdapter().getView(l.getHeaderViewsCount() + row, null, l).findViewById(id);
	}

	/** Opens the order from "my orders" as a user does: the only row is clicked. */
	Activity payScreen(Activity my) throws Exception {
		click(my, R.id.btn_book);
		final Activity orders = follow(my);
		final ListView list = (ListView) orders.findViewById(R.id.listView);
		// Three adapter items in all, header and footer included, which assumes the user has
		// exactly one order.
		waitFor(() -> list.getAdapter().getCount() == 3);
		// A null view is passed, so the orders list's item listener must work from the position
		// alone.
		list.performItemClick(null, 1, 0);
		Activity pay = follow(orders);
		assertTrue(pay instanceof PaymentActivity);
		return pay;
	}

	@Test
	public void alipayOpensTheCashierInTheSessionUnlessPaid() throws Exception {
		Activity my = login("xiaoming", "123456");
		// The biinId is kept so the cashier URL can be checked against it.
		String id = (String) post(NetUrl.ADD_COURSE_ORDER, "bcinId", "40001").get("biinId");
		Activity pay = payScreen(my);
		ListView rows = (ListView) pay.findViewById(R.id.listView);
		assertEquals(1, rows.getAdapter().getCount());
		TextView price = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.money);
		assertEquals("￥198.00", price.getText().toString());

		click(pay, R.id.submit);
		// The payment screen finishes before it hands over to the Alipay screen.
		waitFor(() -> pay.isFinishing());
		Activity ali = follow(pay);
		assertTrue(ali instanceof AlipayActivity);
		WebView wv = (WebView) ali.findViewById(R.id.webView1);
		String url = shadowOf(wv).getLastLoadedUrl();
		assertTrue(url, url.startsWith(PXUtils.rootService + "/pxs/eback/PayController/phonePay.htm?biinId=" + id));
		String cookie = CookieManager.getInstance().getCookie(url);
		// The WebView's cookie store must carry the same session cookie as the app's HTTP client.
		// The page is then fetched with that cookie to show that the server sees this user's
		// unpaid order.
		assertTrue(cookie, cookie.contains(PhoneUtils.cookie.getName() + "=" + PhoneUtils.cookie.getValue()));
		// toASCIIString percent-encodes any non-ASCII characters before URL parses the address.
		URLConnection c = new URL(new URI(url).toASCIIString()).openConnection();
		c.setRequestProperty("Cookie", cookie);
		try (InputStream in = c.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("状态：未支付"));
		}

		click(ali, R.id.common_reflash);
		assertEquals(1, shadowOf(wv).getReloadInvocations());
		// The back key asks for confirmation. The negative button has to leave the Alipay screen
		// open.
		ali.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否确定退出支付程序？", shadowOf(exit).getMessage().toString());
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !exit.isShowing());
		assertTrue(!ali.isFinishing());
		click(ali, R.id.common_canel);
		// The cancel button asks the same question, and the positive button here does finish the
		// screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ali.isFinishing());

		Backend.markPaid(id);
		// Once the order is paid, a fresh payment screen built from the same intent refuses to
		// submit and stays open.
		Activity again = open(PaymentActivity.class, pay.getIntent());
		click(again, R.id.submit);
		waitFor(() -> "该订单已经付款".equals(toast()));
		assertTrue(!again.isFinishing());
	}

	@Test
	public void walletOpensThenPaysWithItsPasswordAndBalance() throws Exception {
		Activity my = login("xiaoming", "123456");
		post(NetUrl.ADD_COURSE_ORDER, "bcinId", "40001");
		// Read right after the post, this map is the order's only row. payStatus is later checked
		// on this same map.
		Map<String, Object> o = backend.table("orders").get(0);
		final Activity pay = payScreen(my);
		click(pay, R.id.wallet);
		waitFor(() -> "你还没有开通微豆".equals(toast()));
		final Activity open = follow(pay);
		assertTrue(open instanceof OpenWalletActivity);
		type(open, R.id.password, "abc12");
		type(open, R.id.textView, "abc12");
		click(open, R.id.submit);
		// These toasts come without a wait, so validation happens locally. Length is checked
		// before the two fields are compared, so a 5-character password fails on length even
		// though both fields agree.
		assertEquals("请输入6--16位数字或字母组成的密码", toast());
		type(open, R.id.password, "abc123");
		click(open, R.id.submit);
		assertEquals("两次输入的密码不同", toast());
		type(open, R.id.textView, "abc123");
		click(open, R.id.submit);
		waitFor(() -> open.isFinishing());
		// Only the MD5 of the password is stored. Row 5 of users is the row these tests treat as
		// the logged-in user.
		assertEquals(MD5Util.encode("abc123"), backend.table("users").get(5).get("payPwd"));

		// Clears earlier toasts, so toast() can only report what the second wallet click shows.
		ShadowToast.reset();
		click(pay, R.id.wallet);
		waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
		final Activity wallet = follow(pay);
		assertTrue(wallet.getClass() + " " + toast(), wallet instanceof WalletPaymentActivity);
		assertEquals("￥198.00", text(wallet, R.id.price));
		type(wallet, R.id.password, "abc124");
		click(wallet, R.id.submit);
		waitFor(() -> "支付密码错误".equals(toast()));
		type(wallet, R.id.password, "abc123");
		click(wallet, R.id.submit);
		waitFor(() -> "微豆余额不足".equals(toast()));
		// The right password with no balance leaves the order unpaid.
		assertEquals("0", o.get("payStatus"));

		// 200 covers the 198.00 price, so the same screen's next submit pays and payStatus becomes
		// "1".
		topUp("200");
		click(wallet, R.id.submit);
		waitFor(() -> wallet.isFinishing());
		assertEquals("支付成功", toast());
		assertEquals("1", o.get("payStatus"));
	}

	@Test
	public void walletShowsBalanceAndRecordsAndChangesItsPassword() throws Exception {
		Activity my = login("xiaoming", "123456");
		// Sets the pay password directly, skipping the open-wallet screen.
		backend.table("users").get(5).put("payPwd", MD5Util.encode("abc123"));
		// Eleven top-ups of 10 make 110, and paying 98.00 leaves the ￥12.00 shown. Eleven records
		// also need a second page of 10.
		for (int i = 0; i < 11; i++)
			topUp("10");
		Map<String, Object> o = order("30001", "40001", "98.00");
		// SEND_MONEY takes the MD5 of the pay password, the same form the wallet screen sends.
		assertEquals(true, post(NetUrl.SEND_MONEY, "biinId", (String) o.get("biinId"), "payPwd", MD5Util.encode("abc123")).get("success"));
		click(my, R.id.btn_wallet);
		final Activity wallet = follow(my);
		waitFor(() -> rows(wallet) == 1); // 微课消费
		assertEquals("￥12.00", text(wallet, R.id.textView));
		assertEquals("-￥98.00", cell(wallet, 0, R.id.money).getText().toString());
		click(wallet, R.id.comment); // 充值记录
		waitFor(() -> rows(wallet) == 10);
		assertEquals("+￥10.00", cell(wallet, 0, R.id.money).getText().toString());
		((PullToRefreshListView) wallet.findViewById(R.id.listView)).onSlideUp();
		waitFor(() -> rows(wallet) == 11);

		click(wallet, R.id.edit);
		final Activity edit = follow(wallet);
		// Each step holds old, new and confirm values plus the expected toast. Fields are checked
		// in order: empty old, empty new, empty confirm, mismatch, and the 6 to 16 length rule
		// last, once new and confirm agree.
		String[][] steps = {{"", "", "", "请输入旧密码"}, {"abc123", "", "", "请输入新密码"}, {"abc123", "654321", "", "请确认新密码"},
				{"abc123", "654321", "654320", "两次输入的新密码不同"}, {"abc123", "65432", "65432", "请输入6--16位数字或字母组成的密码"}};
		for (String[] step : steps) {
			type(edit, R.id.password, step[0]);
			type(edit, R.id.password_label, step[1]);
			type(edit, R.id.textView, step[2]);
			click(edit, R.id.submit);
			assertEquals(step[3], toast());
		}
		type(edit, R.id.password, "abc124");
		type(edit, R.id.password_label, "654321");
		type(edit, R.id.textView, "654321");
		click(edit, R.id.submit);
		// A wrong old password passes every local check and is rejected by the server, hence the
		// wait for its toast.
		waitFor(() -> "旧密码错误".equals(toast()));
		// Only the old field changes, so new and confirm still hold 654321.
		type(edit, R.id.password, "abc123");
		click(edit, R.id.submit);
		waitFor(() -> edit.isFinishing());
		assertEquals("支付密码修改成功", toast());
		assertEquals(MD5Util.encode("654321"), backend.table("users").get(5).get("payPwd"));
	}

	@Test
	public void myOrdersDeleteAndOpenTheBoughtCoursesLessons() throws Exception {
		Activity my = login("xiaoming", "123456");
		// Course 40001's order is paid, and course 40003's is left unpaid.
		Backend.markPaid((String) post(NetUrl.ADD_COURSE_ORDER, "bcinId", "40001").get("biinId"));
		post(NetUrl.ADD_COURSE_ORDER, "bcinId", "40003");
		click(my, R.id.btn_book);
		final Activity orders = follow(my);
		waitFor(() -> rows(orders) == 2);
		// Row 0 is the newer order, the unpaid 40003 one.
		assertEquals("未付款", cell(orders, 0, R.id.type).getText().toString());
		ListView list = (ListView) orders.findViewById(R.id.listView);
		// A long press on position 1 with a null view, then the dialog's positive button, deletes
		// that unpaid order, leaving only the paid one.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(orders) == 1);
		assertEquals(1, backend.table("orders").size());
		assertEquals("已付款", cell(orders, 0, R.id.type).getText().toString());

		list.performItemClick(null, 1, 0);
		final Activity lessons = follow(orders);
		assertTrue(lessons instanceof MyOrderMicroActivity);
		// The paid course lists three lessons. Typing a key and pressing the button filters them
		// down to one.
		waitFor(() -> rows(lessons) == 3);
		type(lessons, R.id.keys, "Sorry");
		click(lessons, R.id.button);
		waitFor(() -> rows(lessons) == 1);
		assertEquals("Lesson 3 Sorry, sir", cell(lessons, 0, R.id.title).getText().toString());
		// The cell's root view is the row itself. Because the course is paid, clicking it opens
		// the lesson content.
		cell(lessons, 0, R.id.title).getRootView().performClick();
		waitFor(() -> shadowOf(lessons).peekNextStartedActivity() != null);
		Intent content = shadowOf(lessons).getNextStartedActivity();
		assertEquals(CourseContentActivity.class.getName(), content.getComponent().getClassName());

		// The unpaid course is opened by its courseId extra. Its lesson leads to the buy screen
		// instead, and the courseId is passed on.
		final Activity unpaid = open(MyOrderMicroActivity.class, new Intent().putExtra("courseId", "40003"));
		waitFor(() -> rows(unpaid) == 1);
		cell(unpaid, 0, R.id.title).getRootView().performClick();
		waitFor(() -> shadowOf(unpaid).peekNextStartedActivity() != null);
		Intent buy = shadowOf(unpaid).getNextStartedActivity();
		assertEquals(BuyCourseContentActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals("40003", buy.getStringExtra("courseId"));
	}

	@Test
	public void salesShowTotalsMonthAndTheSoldList() throws Exception {
		Activity my = login("qihang", "qh2014");
		click(my, R.id.btn_sell_order);
		final Activity none = follow(my);
		waitFor(() -> "￥0.00".equals(text(none, R.id.menu_1)));
		// Before any sale, the content view shows and the list is hidden.
		assertEquals(View.VISIBLE, none.findViewById(R.id.content).getVisibility());
		assertEquals(View.GONE, none.findViewById(R.id.listView).getVisibility());

		for (int i = 0; i < 11; i++)
			Backend.markPaid((String) order("30001", "40001", "198.00").get("biinId"));
		Thread.sleep(30); // no sale is timed after the clock that the screen's first page is asked before
		click(my, R.id.btn_sell_order);
		final Activity sales = follow(my);
		waitFor(() -> "￥2178.00".equals(text(sales, R.id.menu_1)) && rows(sales) == 10);
		assertEquals("￥2178.00", text(sales, R.id.menu_2));
		// Row 9 is the last row of page one and shows the buyer's name.
		assertEquals("买家：小明", cell(sales, 9, R.id.name).getText().toString());
		((PullToRefreshListView) sales.findViewById(R.id.listView)).onSlideUp();
		waitFor(() -> rows(sales) == 11);

		click(sales, R.id.search);
		// An empty field and the four-character "2014" are both refused locally. Only a six-digit
		// yyyyMM month is sent.
		assertEquals("请输入查询内容", toast());
		type(sales, R.id.search_time, "2014");
		click(sales, R.id.search);
		assertEquals("请输入正确的查询内容", toast());
		type(sales, R.id.search_time, "201404");
		click(sales, R.id.search);
		// April 2014 has no sales, so the month total reads ￥0.00 and the list is empty. The
		// current month, in the same yyyyMM form, brings back page one and ￥2178.00.
		waitFor(() -> sales.findViewById(R.id.month_sell).getVisibility() == View.VISIBLE && rows(sales) == 0);
		assertEquals("￥0.00", ((TextView) sales.findViewById(R.id.month_sell).findViewById(R.id.content)).getText().toString());
		type(sales, R.id.search_time, new SimpleDateFormat("yyyyMM").format(new Date()));
		click(sales, R.id.search);
		waitFor(() -> rows(sales) == 10);
		assertEquals("￥2178.00", ((TextView) sales.findViewById(R.id.month_sell).findViewById(R.id.content)).getText().toString());
	}
}
