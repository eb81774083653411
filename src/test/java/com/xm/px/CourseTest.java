/*
 * Covers the course, lesson and comment screens: paging lessons and comments, posting text, reply
 * and voice comments, sharing, the attachment, the teacher links and video playback. Its helpers
 * reach a lesson page the way a user does. login clears any restored session first, lessonPage
 * opens a course and clicks its first row, and row lays a list out so real child views can be
 * clicked. After login, the started intents are drained so later checks see only what the test's
 * own clicks start.
 */
package com.xm.px;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.xm.px.activity.BuyCourseContentActivity;
import com.xm.px.activity.WelcomeActivity;
import com.xm.px.activity.FindNewActivity;
import com.xm.px.activity.HomeOtherActivity;
import com.xm.px.activity.LoginActivity;
import com.xm.px.activity.MainActivity;
import com.xm.px.util.BaipeiContext;
import com.xm.px.widget.MsgEditPanel;

import cn.syrerix.android.sdk.httpserver.LocalHttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public class CourseTest extends AppTest {

	/**
	 * Leaves the app logged in as the given user on the first tab, whatever session the welcome
	 * screen restored.
	 */
	static void login(String name, String password) throws Exception {
		Activity first = follow(open(WelcomeActivity.class, new Intent()));
		if (!(first instanceof LoginActivity)) { // a stored user logged in by itself: log out
			while (shadowOf(first).getNextStartedActivity() != null);
			MainActivity.startLoginOut(first);
			// After logout, the login screen is two started activities away.
			first = follow(follow(first));
		}
		final Activity login = first;
		type(login, R.id.name, name);
		type(login, R.id.password, password);
		click(login, R.id.login);
		// The login screen finishing marks the login as done. The loop after it throws away what
		// it started, so those intents do not show up in the test's later lookups.
		waitFor(() -> login.isFinishing());
		while (shadowOf(login).getNextStartedActivity() != null);
		open(FindNewActivity.class, new Intent()); // the first tab; it keeps the chosen school
	}

	/** The list's row views (header rows skipped), laid out. */
	static View row(ListView list, int i) {
		// Measuring at exactly 480 by 4000 pixels and laying out creates real child views, so a
		// row is clicked through the listeners the list gave it.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		// getChildAt counts only laid-out children from the first visible position, so the adapter
		// position (headers plus i) is shifted by it. For example, with one header and no
		// scrolling, row 0 is child 1.
		return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
	}

	/** How many rows the list's adapter holds (headers and footers not counted). */
	static int rows(ListView list) {
		ListAdapter a = list.getAdapter();
		// A null adapter, before data arrives, counts as zero. A HeaderViewListAdapter is
		// unwrapped, so header and footer views are not counted.
		return a == null ? 0 : a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter().getCount() : a.getCount();
	}

	/** Clicks the entry of the last popup menu that reads caption. */
	static void menu(String caption) {
		// Takes the latest popup recorded for the application and clicks every entry whose title
		// matches, not only the first.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup client = p.getContentView().findViewById(R.id.client);
		for (int i = 0; i < client.getChildCount(); i++)
			if (((TextView) client.getChildAt(i).findViewById(R.id.pop_title)).getText().toString().equals(caption))
				client.getChildAt(i).performClick();
	}

	/** Opens the free course's lesson page from its paid-course screen, as a user does. */
	Activity lessonPage(String courseId) throws Exception {
		Intent i = new Intent();
		i.putExtra("courseId", courseId);
		final Activity course = open(BuyCourseContentActivity.class, i);
		final ListView list = course.findViewById(R.id.listView);
		// The rows arrive asynchronously, so the click waits for at least one.
		waitFor(() -> rows(list) > 0);
		row(list, 0).performClick();
		// The lesson screen starts asynchronously after the click, so follow is called only once
		// an intent is pending.
		waitFor(() -> shadowOf(course).peekNextStartedActivity() != null);
		return follow(course);
	}

	@Test
	public void lessonsAndCommentsPage() throws Exception {
		login("xiaoming", "123456");
		List<Map<String, Object>> lessons = backend.table("lessons");
		// Adds eleven copies of lesson 3, ids 59010 to 59020 with minutes 10 to 20, and one
		// comment on lesson 59020 per copy. The copies keep every other field of lesson 3,
		// including its course.
		for (int i = 10; i < 21; i++) {
			Map<String, Object> l = new java.util.HashMap<>(lessons.get(3));
			l.put("id", "590" + i);
			l.put("createtime", "2014-05-01 10:" + i + ":00");
			lessons.add(l);
			backend.table("courseComments").add(new java.util.HashMap<>(Map.of("commentId", "690" + i, "courseId", "59020", "uid", "30002",
					"content", "评论" + i, "audio", "", "audioSize", "", "toUid", "", "replyTo", "", "createtime", "2014-05-01 10:" + i + ":00")));
		}
		Intent i = new Intent();
		i.putExtra("courseId", "40002");
		// the course's newest lesson, 59020, is its first row, and the one lessonPage opens
		for (Activity a : new Activity[] {open(BuyCourseContentActivity.class, i), lessonPage("40002")}) {
			final ListView list = a.findViewById(R.id.listView);
			waitFor(() -> rows(list) == 10);
			((com.xm.px.widget.PullToRefreshListView) list).onSlideUp();
			// The course holds one earlier lesson plus the 11 copies, so 10 + 2 = 12 rows. Lesson
			// 59020 has the 11 new comments, so 10 + 1 = 11.
			waitFor(() -> rows(list) == (a instanceof BuyCourseContentActivity ? 12 : 11));
		}
	}

	@Test
	public void lessonCommentsTextAudioReplyDelete() throws Exception {
		login("xiaoming", "123456");
		final Activity page = lessonPage("40002");
		assertEquals("あ行到な行", ((TextView) page.findViewById(R.id.title)).getText().toString());
		assertEquals("张老师", ((TextView) page.findViewById(R.id.teacher)).getText().toString());

		click(page, R.id.btn_send);
		// Sending with an empty edit only shows this toast and posts nothing.
		assertEquals("请输入数据。", toast());
		type(page, R.id.edit, "讲得很清楚");
		click(page, R.id.btn_send);
		final ListView list = page.findViewById(R.id.listView);
		waitFor(() -> rows(list) > 0);
		assertEquals("操作成功.", toast());
		List<Map<String, Object>> comments = backend.table("courseComments");
		// The new comment is the first entry of the comments table.
		assertEquals("讲得很清楚", comments.get(0).get("content"));

		row(list, 0).findViewById(R.id.reply).performClick();
		// Pressing a row's reply button marks the edit with the commented user's name. The reply
		// sent next carries that comment's id in replyTo.
		assertEquals("回复:小明", ((TextView) page.findViewById(R.id.reply_text)).getText().toString());
		type(page, R.id.edit, "补充一句");
		click(page, R.id.btn_send);
		waitFor(() -> comments.size() == 2);
		assertEquals(comments.get(0).get("commentId"), comments.get(1).get("replyTo"));
		waitFor(() -> rows(list) == 2);

		// A comment's long press opens a popup menu, not a dialog, so it is confirmed through
		// menu.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), list.getHeaderViewsCount(), 0);
		menu("你确定删除该评论吗？");
		waitFor(() -> "删除成功。".equals(toast()));
		assertEquals(1, comments.size());

		GridView tools = page.findViewById(R.id.tools_panel);
		// Tools item 0 leaves a grid of 20 faces as msg_tool's last child, and face 1 puts its
		// character into the edit.
		tools.performItemClick(null, 0, 0);
		ViewGroup panel = page.findViewById(R.id.msg_tool);
		GridView faces = (GridView) panel.getChildAt(panel.getChildCount() - 1);
		assertEquals(20, faces.getAdapter().getCount());
		faces.performItemClick(null, 1, 1);
		assertEquals("\ue002", ((TextView) page.findViewById(R.id.edit)).getText().toString());

		// hold "说话", the microphone records, release: the recording is sent, then played back
		click(page, R.id.btn_voice);
		View voice = page.findViewById(R.id.voice_begin);
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The panel records into its private audioFile. Reading that field by reflection lets the
		// test write the clip itself before the touch is released.
		Field f = MsgEditPanel.class.getDeclaredField("audioFile");
		f.setAccessible(true);
		File rec = (File) f.get(page.findViewById(R.id.msg_tool));
		Files.write(rec.toPath(), "#!AMR\n voice".getBytes());
		// Registers a 3000 ms duration for the recording's path, so the metadata retriever can
		// report its length.
		ShadowMediaMetadataRetriever.addMetadata(rec.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor(() -> comments.size() == 2 && rows(list) == 2);
		// 3000 ms is stored as audioSize "3", in whole seconds.
		assertEquals("3", comments.get(1).get("audioSize"));
		// Playback uses a copy in the audio cache named comment_ plus the comment id plus .amr.
		// The check below shows it holds the recorded bytes.
		File local = new File(BaipeiContext.getAudioCacheDir(), "comment_" + comments.get(1).get("commentId") + ".amr");
		// ShadowMediaPlayer needs media info for a data source before it can prepare it: 3000 ms
		// long, no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		View audio = ((ViewGroup) row(list, 0).findViewById(R.id.audio_panel)).getChildAt(0);
		final ImageView icon = audio.findViewById(R.id.audio_image);
		audio.performClick();
		// The icon shows audio_doing while playing, and each later click toggles it between
		// voice_green and audio_doing.
		waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.audio_doing);
		assertEquals("#!AMR\n voice", new String(Files.readAllBytes(local.toPath())));
		audio.performClick();
		assertEquals(R.drawable.voice_green, shadowOf(icon.getDrawable()).getCreatedFromResId());
		audio.performClick();
		assertEquals(R.drawable.audio_doing, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void lessonSharesOpensAttachmentAndPlaysVideo() throws Exception {
		login("xiaoming", "123456");
		final Activity page = lessonPage("40002");
		click(page, R.id.share);
		menu("分享到腾讯微博");
		// QQShare.SHARED and WXAPIFactory.SENT collect every share in order, so the newest is the
		// last entry. Each one points at the page of lesson 50004.
		assertTrue(QQShare.SHARED.get(QQShare.SHARED.size() - 1).getString("summary").endsWith(" http://203.0.113.10:8080/pxs/front/weicourseinfo.htm?id=50004"));
		click(page, R.id.share);
		menu("分享到腾讯空间");
		assertTrue(QQShare.SHARED.get(QQShare.SHARED.size() - 1).getString("targetUrl").endsWith("wkcinfo.htm?id=50004"));
		click(page, R.id.share);
		menu("分享到微信好友");
		assertTrue(WXAPIFactory.SENT.get(WXAPIFactory.SENT.size() - 1).message.mediaObject.webpageUrl.endsWith("weicourseinfo.htm?id=50004"));
		click(page, R.id.share);
		menu("分享到微信朋友圈");
		SendMessageToWX.Req moments = WXAPIFactory.SENT.get(WXAPIFactory.SENT.size() - 1);
		// The moments share differs from the friend share in its scene.
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
		assertTrue(moments.message.mediaObject.webpageUrl.endsWith("weicourseinfo.htm?id=50004"));
		click(page, R.id.share);
		menu("分享到我的空间");
		// Sharing to the app's own space stores a topic whose uri names lesson 50004. The topics
		// table is streamed while holding the backend's monitor.
		waitFor(() -> { synchronized (backend) { return "分享成功。".equals(toast()) && backend.table("topics").stream().anyMatch(t -> "course://50004".equals(t.get("uri"))); } });

		((ViewGroup) page.findViewById(R.id.att_panel)).getChildAt(0).performClick();
		// The first attachment opens as an ACTION_VIEW intent on a local file holding the
		// attachment's bytes.
		waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
		Intent view = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("file of lesson 50004", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath())));

		click(page, R.id.btn_request);
		// The request button starts an intent with toUid 20001, and the answer button one with the
		// lesson id as courseId.
		assertEquals("20001", shadowOf(page).getNextStartedActivity().getStringExtra("toUid"));
		click(page, R.id.answer);
		assertEquals("50004", shadowOf(page).getNextStartedActivity().getStringExtra("courseId"));
		click(page, R.id.teacher);
		// The teacher's space is started asynchronously, unlike the two buttons before it, so it
		// is waited for.
		waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
		assertEquals(HomeOtherActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		page.findViewById(R.id.video_btn).performClick();
		waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
		Activity play = follow(page);
		final VideoView video = play.findViewById(R.id.video_view);
		// The video URI is set asynchronously. It points at LocalHttpServer on LOCAL_PORT, and
		// reading from it returns the lesson's video bytes.
		waitFor(() -> shadowOf(video).getVideoURIString() != null);
		String url = shadowOf(video).getVideoURIString();
		assertEquals("http://127.0.0.1:" + LocalHttpServer.LOCAL_PORT + "/pxs_/video/50004.mp4", url);
		try (InputStream in = new URL(url).openStream()) {
			assertEquals("androidVideo of lesson 50004", new String(in.readAllBytes()));
		}

		click(page, R.id.question);
		assertEquals("50004", shadowOf(page).getNextStartedActivity().getStringExtra("micrId"));
		// Asking a question passes the lesson id as micrId and closes the lesson page.
		assertTrue(page.isFinishing());
	}
}
