package com.xm.px;

import static com.xm.px.SpaceTest.clickText;
import static com.xm.px.SpaceTest.next;
import static com.xm.px.SpaceTest.rows;
import static com.xm.px.SpaceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.xm.px.activity.HomeActivity;
import com.xm.px.activity.HomeOtherActivity;
import com.xm.px.activity.MyActivity;
import com.xm.px.activity.TopicActivity;
import com.xm.px.activity.TopicCommentEditActivity;
import com.xm.px.widget.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.Map;

/** Issue 9, job 3: a topic, its comments, its share menu. */
public class TopicTest extends AppTest {

	/** Opens a topic from a row of the list on screen a. */
	static Activity openTopic(Activity a, int row) throws Exception {
		// Rows load asynchronously, so this waits until the wanted row exists; for row 0, at least
		// one row must be loaded.
		waitFor(() -> rows(a) > row);
		ListView lv = (ListView) a.findViewById(R.id.listView);
		// Item positions count the header views, so with one header, row 0 is position 1.
		lv.performItemClick(null, row + lv.getHeaderViewsCount(), 0);
		Activity topic = next(a);
		assertTrue(topic instanceof TopicActivity);
		return topic;
	}

	/**
	 * The adapter builds a fresh view for comment row i, since no recycled view is passed in.
	 * Tests can then click the controls the adapter sets up in it, but this is not the view shown
	 * on screen.
	 */
	static View row(Activity a, int i) {
		ListView lv = (ListView) a.findViewById(R.id.listView);
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	static void send(Activity topic, String text) {
		type(topic, R.id.edit, text);
		click(topic, R.id.btn_send);
	}

	@Test
	public void commentsAsTextReplyOrAudioPlaysDeletesAndCollects() throws Exception {
		SpaceTest.login();
		Activity topic = openTopic(open(HomeActivity.class, new Intent()), 0);
		assertEquals("小明", text(topic, R.id.author_text));
		assertEquals("今天学会了问路：Excuse me, where is the station?", text(topic, R.id.content));
		assertEquals(1, ((ViewGroup) topic.findViewById(R.id.gallery)).getChildCount());
		waitFor(() -> "评论 0".equals(text(topic, R.id.comment_count)));

		// Empty text is refused with a toast.
		send(topic, "");
		assertEquals("请输入内容。", toast());
		send(topic, "问得好");
		// Posting adds one row and raises the count shown in comment_count to 1; the edit box is
		// then cleared.
		waitFor(() -> rows(topic) == 1 && "评论 1".equals(text(topic, R.id.comment_count)));
		assertEquals("", text(topic, R.id.edit));

		// The reply is aimed at the comment in row 0, and reply_text names that comment's author.
		row(topic, 0).findViewById(R.id.reply).performClick();
		assertEquals("回复:小明", text(topic, R.id.reply_text));
		send(topic, "谢谢");
		waitFor(() -> rows(topic) == 2);
		// Newest comments come first, so row 0 is now the reply, shown as "author 回复 replied-to
		// author".
		assertEquals("小明 回复 小明", text(row(topic, 0), R.id.name));
		List<Map<String, Object>> comments = backend.table("topicComments");
		// In the backend, the reply (the second row inserted) points at the first comment's
		// commentId through replyTo.
		assertEquals(comments.get(0).get("commentId"), comments.get(1).get("replyTo"));
		// Sending the reply also hides the reply panel.
		assertEquals(View.GONE, topic.findViewById(R.id.reply_panel).getVisibility());

		SpaceTest.speak(topic);
		waitFor(() -> rows(topic) == 3);
		// Robolectric's MediaPlayer can only play a source that has media info registered. Here
		// every source lasts 3000 ms and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Row 0 is the voice comment just added.
		View voice = row(topic, 0);
		((ViewGroup) voice.findViewById(R.id.audio_panel)).getChildAt(0).performClick();
		waitFor(() -> SpaceTest.playing(voice.findViewById(R.id.audio_image)));

		ListView lv = (ListView) topic.findViewById(R.id.listView);
		// This calls the long-press listener directly at position getHeaderViewsCount(), which is
		// the first comment row, the voice comment.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, lv.getHeaderViewsCount(), 0);
		assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除"));
		waitFor(() -> rows(topic) == 2 && "删除成功。".equals(toast()));
		// The deletion also reaches the backend table, which now holds the text comment and the
		// reply.
		assertEquals(2, backend.table("topicComments").size());

		((View) topic.findViewById(R.id.author_icon).getParent().getParent()).performLongClick();
		// The long press on the view two levels above the author icon opens the topic's own menu.
		// Adding the topic to the collection makes it show in 我的收藏.
		assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "添加收藏"));
		Activity collections = MyTabTest.press(open(MyActivity.class, new Intent()), R.id.btn_collecton);
		View kept = MyTabTest.item(collections, 1); // 我的收藏 lists the topic and opens it
		assertEquals("今天学会了问路：Excuse me, where is the station?", text(kept, R.id.name));
		kept.performClick();
		assertTrue(next(collections) instanceof TopicActivity);

		// This opens the separate comment editor for topic 70002.
		TopicCommentEditActivity.show(topic, "70002");
		// peek leaves the intent queued for follow to open. The kept intent is the request that
		// the result is delivered against below.
		Intent request = shadowOf(topic).peekNextStartedActivity();
		Activity edit = follow(topic);
		click(edit, R.id.submit);
		assertEquals("请输入评论内容", toast());
		type(edit, R.id.edit, "再评一条");
		click(edit, R.id.submit);
		waitFor(() -> edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// Robolectric does not route the editor's result back, so the test delivers it to the
		// topic screen by hand; the screen then reloads its comments.
		shadowOf(topic).receiveResult(request, Activity.RESULT_OK, null);
		// The three rows are the text comment, the reply and the comment written in the editor.
		waitFor(() -> rows(topic) == 3 && "评论 3".equals(text(topic, R.id.comment_count)));
	}

	@Test
	public void pagesCommentsSharesReprintsAndOpensTheAuthorsSpace() throws Exception {
		SpaceTest.login();
		// Seeds 11 comments, 79010 to 79020, on topic 70001, the one opened below. The createtime
		// seconds 10 to 20 order them, so 79020 is the newest.
		for (int i = 10; i <= 20; i++)
			backend.table("topicComments").add(Map.of("commentId", "790" + i, "topicId", "70001", "uid", "20002",
					"content", "评论" + i, "createtime", "2014-05-01 08:00:" + i + ".000"));
		Activity home = open(HomeActivity.class, new Intent());
		// Opens the space of user 20001, whose row 0 is topic 70001.
		HomeOtherActivity.show(home, "20001", R.id.listView);
		Activity topic = openTopic(next(home), 0);
		// Only the first page of 10 rows is loaded, although the count reports all 11.
		waitFor(() -> rows(topic) == 10 && "评论 11".equals(text(topic, R.id.comment_count)));
		((PullToRefreshListView) topic.findViewById(R.id.listView)).onSlideUp();
		// Sliding up loads the next page, which holds the one remaining comment.
		waitFor(() -> rows(topic) == 11);
		// Newest first, rows 0 to 9 hold 评论20 down to 评论11, so row 10 holds 评论10.
		assertEquals("评论10", text(row(topic, 10), R.id.content));
		// SHARED and SENT are static lists that keep their entries across tests, so they are
		// emptied before sharing.
		QQShare.SHARED.clear();
		WXAPIFactory.SENT.clear();

		click(topic, R.id.share);
		// The share menu is a popup window, and the same content view is used for each option
		// clicked below.
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertTrue(clickText(menu, "分享到我的空间"));
		waitFor(() -> "分享成功。".equals(toast()));
		// The reprint is the newest row of topics. It points back at 70001 and belongs to the
		// signed-in user 30001.
		Map<String, Object> copy = backend.table("topics").get(backend.table("topics").size() - 1);
		assertEquals("70001", copy.get("reprintId"));
		assertEquals("30001", copy.get("userId"));

		assertTrue(clickText(menu, "分享到腾讯微博"));
		// The Weibo option goes through QQShare, so the test waits until that share is recorded.
		waitFor(() -> QQShare.SHARED.size() == 1);
		assertTrue(QQShare.SHARED.get(0).getString("targetUrl").endsWith("/topic/70001"));
		assertTrue(clickText(menu, "分享到微信好友"));
		assertTrue(clickText(menu, "分享到微信朋友圈"));
		// WeChat requests are recorded in click order: friends as WXSceneSession, then Moments as
		// WXSceneTimeline.
		assertEquals(SendMessageToWX.Req.WXSceneSession, WXAPIFactory.SENT.get(0).scene);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.SENT.get(1).scene);

		// Tapping the author icon opens the author's space, titled with the author's name.
		click(topic, R.id.author_icon);
		Activity author = next(topic);
		assertTrue(author instanceof HomeOtherActivity);
		assertEquals("张老师", text(author, R.id.title));
	}
}
