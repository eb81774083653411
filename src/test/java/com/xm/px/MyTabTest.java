/*
 * Drives tab 2, the "my" screen, and the lists it opens, through Robolectric against the backend's
 * in-memory tables. Each test seeds rows with the key, value row builder, opens a screen by
 * pressing a button, then polls with waitFor, because lists fill in only after a request answers.
 * The list helpers all read the screen's R.id.listView and shift data indexes past its header
 * rows. Deletes go through the list's long-click listener and then the newest AlertDialog, so no
 * other dialog may appear in between.
 */
package com.xm.px;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.xm.px.activity.*;
import com.xm.px.util.CollectionDao;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Tab 2 "我的微课": its buttons, learning and answer records, collections. */
public class MyTabTest extends AppTest {

	/** Logs xiaoming in through the screens, then opens tab 0 (it keeps the school choice) and tab 2. */
	static MyActivity myTab() throws Exception {
		follow(loginFromLauncher("xiaoming", "123456"));
		// Tab 0 has to run before tab 2, so that the choice it stores already exists when
		// MyActivity loads.
		open(FindNewActivity.class, shadowOf(shadowOf(MainActivity.tabHost).getSpecByTag("0")).getContentAsIntent());
		return open(MyActivity.class, shadowOf(shadowOf(MainActivity.tabHost).getSpecByTag("2")).getContentAsIntent());
	}

	/**
	 * Clicks the view with that id and returns follow(a), the screen the click led to, so
	 * press(press(...)) walks one screen at a time.
	 */
	static Activity press(Activity a, int id) {
		click(a, id);
		return follow(a);
	}

	/** Rows of a list screen (the pull head, footer and header rows left out). */
	static int rows(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.listView);
		// Example: one header, one footer and two records give an adapter count of 4, so rows
		// returns 2.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	static View row(Activity a, int i) {
		// Turns data index i into an adapter position, so row(a, 0) is the first record whatever
		// heads the list.
		return item(a, ((ListView) a.findViewById(R.id.listView)).getHeaderViewsCount() + i);
	}

	/** The list's view at position p, header rows included. */
	static View item(Activity a, int p) {
		ListView lv = (ListView) a.findViewById(R.id.listView);
		// A null convertView makes the adapter inflate a fresh, detached row, so performClick on
		// it runs only listeners the adapter set on that row.
		return lv.getAdapter().getView(p, null, lv);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Long-presses row i and confirms the delete dialog. */
	static void deleteRow(Activity a, int i) {
		ListView lv = (ListView) a.findViewById(R.id.listView);
		int p = lv.getHeaderViewsCount() + i;
		// The listener is called directly, skipping touch handling, with both position and id set
		// to the adapter position p.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(a, i), p, p);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Reads alternating keys and values. An odd count throws on the last key, and a repeated key
	 * keeps its later value.
	 */
	static Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void buttonsOpenTheirScreensAndSettingsAsksForLogin() throws Exception {
		// Opened before any login, so the settings button leads to LoginActivity, not
		// SetUpActivity.
		MyActivity out = open(MyActivity.class, new Intent());
		assertTrue(press(out, R.id.btn_setting) instanceof LoginActivity);

		MyActivity my = myTab();
		// ids and screens are parallel arrays, and every press is made on the same open tab.
		int[] ids = {R.id.btn_attention, R.id.btn_collecton, R.id.btn_learn, R.id.btn_book, R.id.btn_sell_order, R.id.btn_wallet, R.id.btn_setting};
		Class<?>[] screens = {AttentionActivity.class, CollectionActivity.class, MyLearnActivity.class, MyOrderActivity.class,
				SellOrderActivity.class, MyWalletActivity.class, SetUpActivity.class};
		for (int i = 0; i < ids.length; i++)
			assertEquals(screens[i], press(my, ids[i]).getClass());
	}

	@Test
	public void learningRecordsOpenTheLessonAndDelete() throws Exception {
		backend.table("learnt").add(row("id", "1", "userId", "30001", "lessonId", "50002", "createtime", "2014-05-01 10:00:00"));
		backend.table("learnt").add(row("id", "2", "userId", "30001", "lessonId", "50003", "createtime", "2014-05-01 11:00:00"));
		Activity learn = press(myTab(), R.id.btn_learn);
		waitFor(() -> rows(learn) == 2);
		// Row 1 is the lessonId 50002 record, the older one, so the list puts the newest first.
		// Deleting it must leave only 50003 in the table.
		assertEquals("Lesson 2 Is this your handbag?", text(row(learn, 1), R.id.title));
		deleteRow(learn, 1);
		waitFor(() -> rows(learn) == 1);
		assertEquals(1, backend.table("learnt").size());
		assertEquals("50003", backend.table("learnt").get(0).get("lessonId"));

		((ListView) learn.findViewById(R.id.listView)).performItemClick(row(learn, 0), 1, 1);
		waitFor(() -> shadowOf(learn).peekNextStartedActivity() != null);
		Intent lesson = shadowOf(learn).getNextStartedActivity();
		assertEquals(CourseContentActivity.class.getName(), lesson.getComponent().getClassName());
	}

	@Test
	public void answerRecordsPageAndOpenTheirDetail() throws Exception {
		// Twelve records, i from 10 to 21: correct runs from 10 to 21, and only i == 21 has
		// complete 100 and the latest time.
		for (int i = 10; i < 22; i++) {
			List<Map<String, Object>> marks = new ArrayList<>();
			marks.add(row("index", 1, "bcprId", "60001", "answer", "A", "rightAnswer", "B", "isRight", "0"));
			backend.table("answerRecords").add(row("id", "7" + i, "userId", "30001", "lessonId", "50001", "marks", marks,
					"correct", "" + i, "complete", i == 21 ? "100" : "50", "createtime", "2014-05-01 10:00:" + i));
		}
		Activity records = press(press(myTab(), R.id.btn_learn), R.id.answer_rescord);
		// The first page shows 10 of the 12 records. onSlideUp loads the other 2.
		waitFor(() -> rows(records) == 10);
		View first = row(records, 0);
		assertEquals("Lesson 1 Excuse me", text(first, R.id.title));
		assertEquals("完成率:100%", text(first, R.id.complete1));
		// Row 0 is record i == 21, the only one complete at 100%. Row 1 is i == 20, so its correct
		// value reads 20%.
		assertEquals("正确率:20%", text(row(records, 1), R.id.correct));
		((com.xm.px.widget.PullToRefreshListView) records.findViewById(R.id.listView)).onSlideUp();
		waitFor(() -> rows(records) == 12);
		ListView lv = (ListView) records.findViewById(R.id.listView);
		lv.getOnItemLongClickListener().onItemLongClick(lv, first, lv.getHeaderViewsCount(), 0);
		// A long press here shows a popup window instead of a delete dialog, so the check reads
		// the application's latest popup.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		first.performClick();
		Activity detail = follow(records);
		assertTrue(detail instanceof AnswerRecordDetailedActivity);
		waitFor(() -> rows(detail) == 1);
		// Adapter position 1 is a header that holds the record's summary with 21%, which means the
		// detail list has at least two headers. row(detail, 0) is the record's single mark.
		assertEquals("正确率:21%", text(item(detail, 1), R.id.correct));
		assertEquals("你的答案：A", text(row(detail, 0), R.id.answer));
		assertEquals("正确答案：B", text(row(detail, 0), R.id.correct));
	}

	@Test
	public void collectionsListServerAndLocalOnesAndOpenThem() throws Exception {
		backend.table("enshrines").add(row("id", "1", "userId", "30001", "courseId", "40001", "sid", "", "createtime", "2014-05-01 10:00:00"));
		MyActivity my = myTab();
		HashMap<String, Object> local = new HashMap<>(row("microId", "50004", "microTitle", "あ行到な行", "microLecture", "张老师",
				"microPrice", "0", "coursePrice", "0", "userId", "30001"));
		CollectionDao.addCollection(my, local);
		Activity col = press(my, R.id.btn_collecton);
		waitFor(() -> rows(col) == 1);
		// The server row is clicked at position 2, so the list has two headers. The local
		// collection sits in header position 1, which rows does not count.
		assertEquals("新概念英语第一册", text(row(col, 0), R.id.name));
		ListView lv = (ListView) col.findViewById(R.id.listView);
		View localRow = item(col, 1);
		assertEquals("あ行到な行", text(localRow, R.id.name));
		localRow.performClick();
		// The local row starts the screen without any request, so the intent is read straight away
		// with its microId as extra "id".
		Intent micro = shadowOf(col).getNextStartedActivity();
		assertEquals(MicroCourseActivity.class.getName(), micro.getComponent().getClassName());
		assertEquals("50004", micro.getStringExtra("id"));
		lv.performItemClick(row(col, 0), 2, 2);
		Intent course = shadowOf(col).getNextStartedActivity();
		assertEquals(BuyCourseContentActivity.class.getName(), course.getComponent().getClassName());
		assertEquals("40001", course.getStringExtra("courseId"));

		deleteRow(col, 0);
		waitFor(() -> rows(col) == 0);
		// Only the server collection lives in the enshrines table. Deleting row 0 empties that
		// table, and rows drops to 0.
		assertTrue(backend.table("enshrines").isEmpty());
	}
}
