/*
 * Walks through a lesson's exercises: the exercise list, answering each question, the result
 * screen and the solution list. It also checks how the result screen groups right answers. Rows
 * and texts are read with MyTabTest's helpers, and shown reads a view anywhere in an activity's
 * window.
 */
package com.xm.px;

import static com.xm.px.MyTabTest.row;
import static com.xm.px.MyTabTest.rows;
import static com.xm.px.MyTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;

import com.xm.px.activity.AnswerActivity;
import com.xm.px.activity.ExerciseActivity;
import com.xm.px.activity.ExerciseListActivity;
import com.xm.px.activity.ResolveContentActivity;
import com.xm.px.activity.ResolveListActivity;
import com.xm.px.activity.ViewImgActivity;
import com.xm.px.widget.PullToRefreshListView;

import org.junit.Test;

/** Exercises, their result and the solutions. */
public class ExerciseTest extends AppTest {

	/**
	 * Searches the window's whole decor view for the id and returns that TextView's text.
	 */
	static String shown(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	@Test
	public void answerTheExercisesOfALessonAndSeeTheResult() throws Exception {
		MyTabTest.myTab();
		Activity list = open(ExerciseListActivity.class, new Intent().putExtra("courseId", "40001"));
		// Checks that the adapter is set before counting rows, since the list fills in
		// asynchronously.
		waitFor(() -> ((ListView) list.findViewById(R.id.listView)).getAdapter() != null && rows(list) == 1);
		assertEquals("共3题", text(MyTabTest.row(list, 0), R.id.course_count));
		MyTabTest.row(list, 0).performClick();
		final Activity ex = follow(list);
		waitFor(() -> "3题".equals(shown(ex, R.id.course_count)));

		click(ex, R.id.imageView);
		Intent img = shadowOf(ex).getNextStartedActivity();
		assertEquals(ViewImgActivity.class.getName(), img.getComponent().getClassName());
		// The picture button opens the image viewer with the problem picture's url, and that
		// viewer's gallery holds one image.
		assertTrue(img.getStringArrayExtra("urls")[0].endsWith("/pxs_/problem/60001.jpg"));
		assertEquals(1, ((Gallery) open(ViewImgActivity.class, img).findViewById(R.id.gallery)).getCount());

		click(ex, R.id.ok);
		assertEquals("请选择", toast());
		// The option views carry ids 0, 1 and 2 for A, B and C.
		ex.findViewById(1).performClick(); // B, single choice
		click(ex, R.id.ok);
		ex.findViewById(0).performClick(); // A and C, multiple choice
		ex.findViewById(2).performClick();
		click(ex, R.id.ok);
		// On the last of the three questions the button reads 提交.
		assertEquals("提交", shown(ex, R.id.ok));
		click(ex, R.id.button);
		assertEquals("请先完成习题", toast());
		ex.findViewById(0).performClick(); // A (C is right)
		click(ex, R.id.ok);
		waitFor(() -> shadowOf(ex).peekNextStartedActivity() != null);
		Activity result = follow(ex);
		assertTrue(result instanceof AnswerActivity);
		assertEquals("3", shown(result, R.id.menu_1));
		assertEquals("3", shown(result, R.id.menu_2));
		// Of three questions only number 3 is wrong. menu_3 lists the right answers B, AC and C.
		assertEquals("1--3：B,AC,C", shown(result, R.id.menu_3).trim());
		// Two of three right gives 2 / 3 = 66.7%, stored as 67.
		assertEquals("67", backend.table("answerRecords").get(0).get("correct"));

		// Submitting again, or pressing R.id.button, starts the result screen again with question
		// 3 still marked wrong.
		click(ex, R.id.ok); // submitted again: the same result
		waitFor(() -> shadowOf(ex).peekNextStartedActivity() != null);
		assertEquals("3", follow(ex).getIntent().getStringExtra("errorQuestion"));
		click(ex, R.id.button);
		assertEquals("3", follow(ex).getIntent().getStringExtra("errorQuestion"));

		click(result, R.id.toVideo);
		Activity solutions = follow(result);
		assertTrue(solutions instanceof ResolveListActivity);
		// The solution list has one row per exercise, three here.
		waitFor(() -> rows(solutions) == 3);

		Activity none = open(ExerciseActivity.class, new Intent().putExtra("micrId", "50002")); // a lesson without exercises
		waitFor(() -> "0题".equals(shown(none, R.id.course_count)));
	}

	@Test
	public void rightAnswersAreShownInGroupsOfFive() {
		// The errors "2 6" are shown as "2,6". The seven answers are split by spaces and grouped
		// five per line: 1--5 holds A to E, and 6--7 holds F and G.
		Intent in = new Intent().putExtra("questionCount", "7").putExtra("errorQuestion", "2 6")
				.putExtra("trueAnswer", "A B C D E F G").putExtra("micrId", "50001");
		Activity result = open(AnswerActivity.class, in);
		assertEquals("2,6", shown(result, R.id.menu_2));
		assertEquals("1--5：A,B,C,D,E\n6--7：F,G", shown(result, R.id.menu_3).trim());
	}

	@Test
	public void solutionsPageAndShowAVideoOrAPicture() throws Exception {
		// Adds eleven exercises for lesson 50006, ids 61010 to 61020. Only 61010 has solutionType
		// 1, which the assertions show as the video kind; the rest have 2, the picture kind.
		for (int i = 10; i < 21; i++)
			backend.table("exercises").add(row("bcprId", "610" + i, "lessonId", "50006", "bcprImg", "", "bcprIsRadio", "0",
					"bcprAnswerCount", "2", "bcprRightAnswer", "A", "solutionType", i == 10 ? "1" : "2", "imgUrl", "/pxs_/problem/610" + i + "_s.jpg",
					"createtime", "2014-05-01 10:00:" + i));
		MyTabTest.myTab();
		Activity list = open(ResolveListActivity.class, new Intent().putExtra("courseId", "50006"));
		// With the one earlier exercise there are 12 rows: a page of ten, then two more.
		waitFor(() -> rows(list) == 10);
		((PullToRefreshListView) list.findViewById(R.id.listView)).onSlideUp();
		waitFor(() -> rows(list) == 12);

		View picture = MyTabTest.row(list, 0), video = MyTabTest.row(list, 11);
		assertEquals("图片解析", text(picture, R.id.type));
		assertEquals("视频解析", text(video, R.id.type));
		picture.performClick();
		final Activity pic = follow(list);
		waitFor(() -> ((ViewGroup) pic.findViewById(R.id.img_panel)).getChildCount() == 1);

		MyTabTest.row(list, 10).performClick(); // a video solution with no video
		final Activity none = follow(list);
		waitFor(() -> "该视频暂时无法播放。".equals(toast()));
		// A video solution without a video shows the toast and hides its button.
		assertEquals(View.GONE, none.findViewById(R.id.video_btn).getVisibility());

		video.performClick();
		final Activity vid = follow(list);
		assertTrue(vid instanceof ResolveContentActivity);
		waitFor(() -> vid.findViewById(R.id.video_btn).getVisibility() == View.VISIBLE);
		click(vid, R.id.video_btn);
		Intent player = shadowOf(vid).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("video/*", player.getType());
		// This player intent goes straight to the backend's own port on the local host.
		assertEquals("http://127.0.0.1:" + backend.port() + "/pxs_/video/60004.mp4", player.getDataString());

		// a newer solution pulled in keeps the old rows in place; more rows are selected from the first new one
		PullToRefreshListView lv = (PullToRefreshListView) list.findViewById(R.id.listView);
		backend.table("exercises").add(row("bcprId", "61021", "lessonId", "50006", "solutionType", "2", "createtime", "2014-05-01 10:00:21"));
		lv.onSlideDown();
		waitFor(() -> rows(list) == 13);
		assertEquals(2, lv.getSelectedItemPosition());
		// Adds twelve exercises dated a month earlier, so they load after the existing rows. The
		// count goes 13 + 10 = 23, then 23 + 2 = 25.
		for (int i = 10; i < 22; i++)
			backend.table("exercises").add(row("bcprId", "620" + i, "lessonId", "50006", "solutionType", "2", "createtime", "2014-04-01 10:00:" + i));
		lv.onSlideUp();
		waitFor(() -> rows(list) == 23);
		lv.onSlideUp();
		waitFor(() -> rows(list) == 25);
		assertEquals(23, lv.getSelectedItemPosition());
	}
}
