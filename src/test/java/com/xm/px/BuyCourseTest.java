/*
 * Tests the paid-course screen, course reviews, and the micro-course lists, using the login, menu,
 * row and rows helpers imported from CourseTest. course opens BuyCourseContentActivity for a
 * courseId and returns only after its list has rows. Payment is never carried out: the bideId from
 * the payment intent is passed to Backend.markPaid, and the course is opened again to see the paid
 * state. list follows the screen that one of the screens' static show methods started from a host
 * activity, and waits for its rows in the same way.
 */
package com.xm.px;

import static com.xm.px.CourseTest.login;
import static com.xm.px.CourseTest.menu;
import static com.xm.px.CourseTest.row;
import static com.xm.px.CourseTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xm.px.activity.BuyCourseContentActivity;
import com.xm.px.activity.CourseContentActivity;
import com.xm.px.activity.HomeCourseActivity;
import com.xm.px.activity.HomeMicroCourseActivity;
import com.xm.px.activity.MicroCourseActivity;
import com.xm.px.activity.MicroCourseListActivity;
import com.xm.px.activity.PaymentActivity;
import com.xm.px.activity.ReplyCommentActivity;
import com.xm.px.activity.WebViewActivity;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.PXUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

public class BuyCourseTest extends AppTest {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The paid-course screen of a course, its lessons loaded. */
	static Activity course(String courseId) throws Exception {
		// The course id goes in as a string extra. The wait on rows means a course without lessons
		// fails by timeout.
		Intent i = new Intent();
		i.putExtra("courseId", courseId);
		Activity a = open(BuyCourseContentActivity.class, i);
		final ListView list = a.findViewById(R.id.listView);
		waitFor(() -> rows(list) > 0);
		return a;
	}

	@Test
	public void unpaidCourseBuysThenOpensItsLessonsAndPlaysAudio() throws Exception {
		login("xiaoming", "123456");
		final Activity course = course("40001");
		assertEquals("新概念英语第一册", text(course, R.id.name));
		assertEquals("￥198.0", text(course, R.id.money));
		ListView list = course.findViewById(R.id.listView);
		assertEquals(3, rows(list));
		row(list, 0).performClick();
		// The toast is read without waiting, because the locked-lesson click shows it at once.
		assertEquals("购买后才能观看", toast());
		click(course, R.id.send_comment);
		assertEquals("购买后才能发表评价", toast());

		click(course, R.id.collection);
		// The favourite click adds exactly one row to the enshrines table.
		waitFor(() -> backend.table("enshrines").size() == 1);
		assertEquals("40001", backend.table("enshrines").get(0).get("courseId"));
		click(course, R.id.share);
		menu("分享到我的空间");
		waitFor(() -> { synchronized (backend) { return backend.table("topics").stream().anyMatch(t -> "class://40001".equals(t.get("uri"))); } });

		click(course, R.id.buy);
		waitFor(() -> shadowOf(course).peekNextStartedActivity() != null);
		Intent pay = shadowOf(course).getNextStartedActivity();
		assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
		// The price goes to the payment screen as the first entry of a string array with two
		// decimals, while the course screen shows one decimal.
		assertEquals("198.00", pay.getStringArrayExtra("price")[0]);
		// Reopening before payment still shows the price, so the buy click alone does not mark the
		// course bought.
		Activity again = course("40001");
		assertEquals("￥198.0", text(again, R.id.money));

		// markPaid returns true for the bideId taken from the payment intent, and from then on the
		// course shows as bought.
		assertTrue(server.Backend.markPaid(pay.getStringArrayExtra("bideId")[0]));
		final Activity paid = course("40001");
		assertEquals("已购买", text(paid, R.id.money));
		ListView lessons = paid.findViewById(R.id.listView);
		row(lessons, 0).performClick();
		waitFor(() -> shadowOf(paid).peekNextStartedActivity() != null);
		Activity page = follow(paid);
		assertEquals("Lesson 3 Sorry, sir", text(page, R.id.title));
		assertEquals(1, ((ViewGroup) page.findViewById(R.id.img_panel)).getChildCount());

		File local = new File(BaipeiContext.getAudioCacheDir(), "50003.amr");
		// Registers the cached audio path with the shadow media player, with a 5000 ms duration
		// and no preparation delay, so the lesson's audio can be prepared.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		final ImageView icon = page.findViewById(R.id.audio_icon);
		click(page, R.id.audio_panel);
		// The first click starts playback and swaps the icon to audio_doing; the second click
		// stops it and restores voice_green.
		waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.audio_doing);
		click(page, R.id.audio_panel);
		assertEquals(R.drawable.voice_green, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void reviewsFiltersFollowUpAndTheTeachersReply() throws Exception {
		login("xiaoming", "123456");
		Activity course = course("40002");
		click(course, R.id.send_comment);
		click(course, R.id.ok);
		// Submitting with no text gives a toast at once.
		assertEquals("请输入评论内容", toast());
		// The rating chosen with menu_8 is the one counted under the menu_5 filter below.
		click(course, R.id.menu_8);
		type(course, R.id.comment_content, "发音讲得细");
		click(course, R.id.ok);
		final ListView list = course.findViewById(R.id.listView);
		waitFor(() -> "评价成功".equals(toast()) && rows(list) == 1);
		assertEquals("中评(1)", text(course, R.id.menu_5));
		assertEquals("全部(1)", text(course, R.id.menu_3));
		click(course, R.id.menu_4);
		// The menu_4 filter shows no rows and a count of 0, since the only review falls under
		// menu_5.
		waitFor(() -> rows(list) == 0 && "好评(0)".equals(text(course, R.id.menu_4)));
		click(course, R.id.menu_5);
		waitFor(() -> rows(list) == 1);

		// After a first review the button offers a follow-up. Once the follow-up is sent the
		// button is hidden, and the text is stored as againContent on the same row.
		assertEquals("追加评价", text(course, R.id.send_comment));
		click(course, R.id.send_comment);
		type(course, R.id.comment_content, "第二遍更清楚了");
		click(course, R.id.ok);
		waitFor(() -> "追加评价成功".equals(toast()));
		assertEquals(View.GONE, course.findViewById(R.id.send_comment).getVisibility());
		assertEquals("第二遍更清楚了", backend.table("appraises").get(0).get("againContent"));

		// the course's school answers the review
		login("qihang", "qh2014");
		final Activity own = course("40002");
		click(own, R.id.comment);
		final ListView reviews = own.findViewById(R.id.listView);
		waitFor(() -> rows(reviews) == 1);
		row(reviews, 0).findViewById(R.id.reply).performClick();
		// Peeking keeps the request so the reply screen's result can be handed back with it.
		Intent asked = shadowOf(own).peekNextStartedActivity();
		Activity reply = follow(own);
		assertTrue(reply instanceof ReplyCommentActivity);
		type(reply, R.id.content, "谢谢支持");
		click(reply, R.id.send);
		assertTrue(reply.isFinishing());
		// The reply reaches the backend only after the result is delivered to the course screen.
		shadowOf(own).receiveResult(asked, Activity.RESULT_OK, shadowOf(reply).getResultIntent());
		waitFor(() -> "回复成功".equals(toast()));
		assertEquals("谢谢支持", backend.table("appraises").get(0).get("replyContent"));
	}

	/** Opens what a static show method started from host, and waits for its list. */
	static Activity list(Activity host) throws Exception {
		final Activity a = follow(host);
		final ListView list = a.findViewById(R.id.listView);
		waitFor(() -> rows(list) > 0);
		return a;
	}

	static String title(Activity a, int i) {
		return ((TextView) row((ListView) a.findViewById(R.id.listView), i).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void microCourseListsBuyAndAUsersCourses() throws Exception {
		login("xiaoming", "123456");
		final Activity host = course("40002");
		MicroCourseListActivity.showHot(host, "推荐微课");
		Activity hot = list(host);
		assertEquals("推荐微课", text(hot, R.id.caption));
		// The hot list shows at most 10 lessons, or fewer when the table holds fewer.
		assertEquals(Math.min(10, backend.table("lessons").size()), rows((ListView) hot.findViewById(R.id.listView)));
		assertEquals("鸡兔同笼", title(hot, 0));
		MicroCourseListActivity.showBySchoolType(host, "10002", "12", "日语");
		Activity japanese = list(host);
		assertEquals(1, rows((ListView) japanese.findViewById(R.id.listView)));
		assertEquals("あ行到な行", title(japanese, 0));
		MicroCourseListActivity.showBySchool(host, "10003", "艺术培训");
		final Activity art = list(host);
		ListView artList = art.findViewById(R.id.listView);
		assertEquals(1, rows(artList));
		// The position passed counts the list's header views, so the first data row sits after
		// them.
		artList.performItemClick(row(artList, 0), artList.getHeaderViewsCount(), 0);

		final Activity micro = follow(art);
		assertTrue(micro instanceof MicroCourseActivity);
		waitFor(() -> "认识五线谱".equals(text(micro, R.id.title)));
		assertEquals("￥300.00", text(micro, R.id.price));
		click(micro, R.id.buy);
		waitFor(() -> shadowOf(micro).peekNextStartedActivity() != null);
		Intent pay = shadowOf(micro).getNextStartedActivity();
		assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
		assertTrue(server.Backend.markPaid(pay.getStringArrayExtra("bideId")[0]));
		// Once paid, the buy button opens the course content instead of the payment screen.
		click(micro, R.id.buy);
		waitFor(() -> shadowOf(micro).peekNextStartedActivity() != null);
		assertEquals(CourseContentActivity.class.getName(), shadowOf(micro).getNextStartedActivity().getComponent().getClassName());

		HomeCourseActivity.showActivity(host, "30001");
		final Activity mine = list(host);
		assertEquals(1, rows((ListView) mine.findViewById(R.id.listView)));
		assertEquals("钢琴基础", title(mine, 0));
		row((ListView) mine.findViewById(R.id.listView), 0).performClick();
		assertEquals("40003", shadowOf(mine).getNextStartedActivity().getStringExtra("courseId"));

		HomeMicroCourseActivity.showActivity(host, "40001", "新概念英语第一册");
		final Activity lessons = list(host);
		assertEquals(3, rows((ListView) lessons.findViewById(R.id.listView)));
		// The third row opens lesson 50001 and carries the course price as an extra.
		row((ListView) lessons.findViewById(R.id.listView), 2).performClick();
		Intent open = shadowOf(lessons).getNextStartedActivity();
		assertEquals("50001", open.getStringExtra("id"));
		assertEquals("198.00", open.getStringExtra("coursePrice"));

		// A wkcinfo link opens WebViewActivity, which loads the same path and query under
		// rootService instead of the link's own host.
		PXUtils.paserUrl(host, "http://203.0.113.10:8080/pxs/front/wkcinfo.htm?id=40001", 0);
		Activity web = follow(host);
		assertTrue(web instanceof WebViewActivity);
		assertEquals(PXUtils.rootService + "/pxs/front/wkcinfo.htm?id=40001", shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
	}
}
