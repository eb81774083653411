/*
 * Robolectric tests for a user's own space, another user's space and the list of followed users,
 * run against the shared backend's tables. Each test logs in from the launcher and then opens the
 * screen it tests directly. The screens load their lists asynchronously, so tests wait on the row
 * count before acting. The helpers find views by text, long-press list rows, confirm dialogs,
 * record a voice clip and read the newest table row.
 */
package com.xm.px;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xm.px.activity.AttentionActivity;
import com.xm.px.activity.FriendsActivity;
import com.xm.px.activity.HomeActivity;
import com.xm.px.activity.HomeCourseActivity;
import com.xm.px.activity.HomeOtherActivity;
import com.xm.px.activity.LoginActivity;
import com.xm.px.activity.MyActivity;
import com.xm.px.activity.WelcomeActivity;
import com.xm.px.util.ReceiverUtils;
import com.xm.px.widget.MsgEditPanel;
import com.xm.px.widget.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Issue 9, jobs 1, 2 and 4: my space, another user's space, the people I follow. */
public class SpaceTest extends AppTest {

	static Activity login() throws Exception {
		// The login's started intent is taken off the queue, so later checks of started activities
		// begin with an empty queue.
		Activity login = loginFromLauncher("xiaoming", "123456");
		shadowOf(login).getNextStartedActivity();
		return login;
	}

	static int rows(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.listView);
		// Header and footer views are excluded, so the result counts data rows only. The
		// pull-to-refresh header, for example, is not counted.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Clicks the view showing text under root (a menu's button or row). */
	static boolean clickText(View root, String text) {
		// A plain TextView with no click listener returns false from performClick, so the click
		// falls through to its parent row.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root.performClick() || ((View) root.getParent()).performClick();
		// The search is depth-first and stops at the first view whose text matches.
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				if (clickText(((ViewGroup) root).getChildAt(i), text))
					return true;
		return false;
	}

	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static void longPress(Activity a, int row) {
		ListView lv = (ListView) a.findViewById(R.id.listView);
		// The row is a data index, so the header count is added to get the list position. No item
		// view is passed, so the listener must not rely on one.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, row + lv.getHeaderViewsCount(), 0);
	}

	static Activity next(Activity a) throws Exception {
		// The wait covers starts that happen after the triggering call returns.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return follow(a);
	}

	/** Holds "按住 说话" on a MsgEditPanel; the microphone's bytes are written into the file it records to. */
	static void speak(Activity a) throws Exception {
		// The voice button switches the panel to hold-to-talk mode before the hold view is
		// touched.
		click(a, R.id.btn_voice);
		View hold = a.findViewById(R.id.voice_begin);
		hold.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		// audioFile is private, so reflection reads the file the panel began recording into on
		// ACTION_DOWN.
		Field f = MsgEditPanel.class.getDeclaredField("audioFile");
		f.setAccessible(true);
		try (FileOutputStream out = new FileOutputStream((File) f.get(a.findViewById(R.id.msg_tool)))) {
			// The file is filled before ACTION_UP, so the panel finds a non-empty recording when
			// the hold is released.
			out.write(new byte[] {'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
		}
		hold.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** The audio icon shows the playing picture. */
	static boolean playing(View icon) {
		// The icon is compared by the resource it was created from, because a fresh drawable
		// instance would never be equal.
		return shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId() == R.drawable.audio_doing;
	}

	static Map<String, Object> newest(List<Map<String, Object>> table) {
		// The tables append, so the last row is the newest. An empty table would throw here.
		return table.get(table.size() - 1);
	}

	@Test
	public void postsATopicAsTextPictureOrAudio() throws Exception {
		login();
		HomeActivity home = open(HomeActivity.class, new Intent());
		// One seeded topic is present before any posting.
		waitFor(() -> rows(home) == 1);
		int seeded = backend.table("topics").size();

		click(home, R.id.btn_send);
		// An empty send is refused with a toast and adds nothing to the table.
		assertEquals("请输入内容。", toast());
		assertEquals(seeded, backend.table("topics").size());

		type(home, R.id.edit, "今天学了第二课");
		click(home, R.id.btn_send);
		waitFor(() -> rows(home) == 2);
		assertEquals("今天学了第二课", newest(backend.table("topics")).get("topicContent"));
		assertEquals("30001", newest(backend.table("topics")).get("userId"));
		assertEquals("", text(home, R.id.edit));

		GridView grid = (GridView) home.findViewById(R.id.tools_panel);
		click(home, R.id.btn_add);
		// The first tool in the panel opens the picture source dialog, and the album entry is
		// chosen by its text.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择"));
		Intent pick = shadowOf(home).getNextStartedActivity();
		File png = new File(home.getCacheDir(), "pick.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		}
		// The picker's result is delivered by hand with a file URI, and the panel then shows one
		// thumbnail.
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertEquals(1, ((ViewGroup) home.findViewById(R.id.img_panel)).getChildCount());
		click(home, R.id.btn_send);
		waitFor(() -> rows(home) == 3);
		String img = (String) newest(backend.table("topics")).get("topicImg");
		// After sending, the picture is stored under the topic upload path and the panel is
		// emptied.
		assertTrue(img.startsWith("/pxs_/topic/"));
		assertEquals(0, ((ViewGroup) home.findViewById(R.id.img_panel)).getChildCount());

		speak(home);
		waitFor(() -> rows(home) == 4);
		assertTrue(((String) newest(backend.table("topics")).get("topicAudio")).endsWith("_audio.amr"));
		assertEquals("提交完成", toast());

		// The list is newest first, so row 0 is the audio topic and row 1 is the picture topic.
		Activity voice = TopicTest.openTopic(home, 0);
		// Giving the media a duration of 3000 ms lets the player prepare, so the click can reach
		// the playing state.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		click(voice, R.id.audio_panel);
		waitFor(() -> playing(voice.findViewById(R.id.audio_icon)));
		Activity picture = TopicTest.openTopic(home, 1);
		assertEquals(1, ((ViewGroup) picture.findViewById(R.id.img_panel)).getChildCount());
	}

	@Test
	public void mySpaceDeletesOpensAndReloads() throws Exception {
		login();
		HomeActivity home = open(HomeActivity.class, new Intent());
		waitFor(() -> rows(home) == 1);
		assertEquals("小明", text(home, R.id.name));

		// Eleven topics are added (ids 79910 to 79920), for 12 rows in all with the seeded topic.
		for (int i = 10; i <= 20; i++)
			backend.table("topics").add(Map.of("topicId", "799" + i, "userId", "30001", "topicContent", "话题" + i,
					"topicCreatetime", "2014-05-01 08:00:" + i + ".000"));
		ReceiverUtils.sendHomeUpdate(home);
		// The first load shows 10 rows. Sliding up loads the remaining 2.
		waitFor(() -> rows(home) == 10);
		((PullToRefreshListView) home.findViewById(R.id.listView)).onSlideUp();
		waitFor(() -> rows(home) == 12);

		// Row 0 is the newest topic, 79920, and confirming the dialog deletes it from the backend
		// too.
		longPress(home, 0);
		confirm();
		waitFor(() -> rows(home) == 11);
		assertEquals(null, backend.table("topics").stream().filter(t -> t.get("topicId").equals("79920")).findAny().orElse(null));

		click(home, R.id.btn_friend);
		assertEquals(FriendsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		click(home, R.id.btn_course);
		Intent course = shadowOf(home).getNextStartedActivity();
		assertEquals(HomeCourseActivity.class.getName(), course.getComponent().getClassName());
	}

	@Test
	public void anotherUsersSpaceFollowsUnfollowsAndBefriends() throws Exception {
		login();
		Activity home = open(HomeActivity.class, new Intent());
		// Opens the space of user 20001 from the home screen's list.
		HomeOtherActivity.show(home, "20001", R.id.listView);
		Activity other = next(home);
		assertEquals("张老师", text(other, R.id.title));
		waitFor(() -> rows(other) == 1);

		// The follow button toggles. Following adds an attentions row for user 20001 and relabels
		// the button, and the second click removes the row and restores the label.
		click(other, R.id.btn_attention);
		waitFor(() -> "关注成功".equals(toast()));
		assertEquals("取消关注", text(other, R.id.btn_attention));
		assertEquals("20001", backend.table("attentions").get(0).get("attentionId"));
		click(other, R.id.btn_attention);
		waitFor(() -> "已取消关注".equals(toast()));
		assertEquals("关注", text(other, R.id.btn_attention));
		assertTrue(backend.table("attentions").isEmpty());

		click(other, R.id.btn_add);
		waitFor(() -> "添加好友成功".equals(toast()));
		// Adding a friend leaves two rows in the friends table.
		assertEquals(2, backend.table("friends").size());
		click(other, R.id.btn_course);
		assertEquals(HomeCourseActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void followingListOpensASpaceAndUnfollows() throws Exception {
		login();
		// A followed user is seeded, so the list opens with exactly one row.
		backend.table("attentions").add(new java.util.HashMap<>(Map.of("id", "1", "userId", "30001", "attentionId", "20001",
				"createtime", "2014-05-01 08:00:00.000")));
		MyActivity my = open(MyActivity.class, new Intent());
		click(my, R.id.btn_attention);
		Activity list = follow(my);
		assertTrue(list instanceof AttentionActivity);
		waitFor(() -> rows(list) == 1);
		ListView lv = (ListView) list.findViewById(R.id.listView);
		assertEquals("张老师", text(lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv), R.id.name));

		// Clicking the row opens that user's space. Long-pressing it and confirming unfollows,
		// which empties both the list and the table.
		lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		Activity o = next(list);
		assertEquals(HomeOtherActivity.class, o.getClass());

		longPress(list, 0);
		confirm();
		waitFor(() -> rows(list) == 0);
		assertTrue(backend.table("attentions").isEmpty());
	}
}
