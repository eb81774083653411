/*
 * Covers the school screens: the chosen school's home page and its cache, the category drill-down,
 * choosing, quitting and binding a school, a school's own page, and the teacher and share lists.
 * The helpers log in through the launcher, follow started screens, click rows inflated from the
 * adapter or fire the list's item listener, and hand a finished screen's result back to its caller
 * with receiveResult. SearchTest imports these static helpers too, so changing them affects both
 * classes. Tests that stop the backend start a new one afterwards and store it back in the shared
 * backend field.
 */
package com.xm.px;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.xm.px.activity.*;
import com.xm.px.util.PhoneDAO;
import com.xm.px.util.PXUtils;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SchoolTest extends AppTest {

	/** Logs xiaoming in through the login screen. */
	static void login() throws Exception {
		Activity login = loginFromLauncher("xiaoming", "123456");
		while (shadowOf(login).getNextStartedActivity() != null) // the main screen is not needed
			;
	}

	/** The screen the given one starts, once its request has answered. */
	static Activity started(final Activity from) throws Exception {
		// The start happens only after a request answers, so the shadow's queue is polled before
		// follow builds the screen.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return follow(from);
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Clicks the list row (header rows counted) as the user taps it. */
	static void tapRow(ListView lv, int position) {
		// A detached row's performClick reaches only listeners the adapter set on it, not the
		// ListView's item listener.
		lv.getAdapter().getView(position, null, lv).performClick();
	}

	static int rows(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.listView);
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	@Test
	public void homePageShowsTheChosenSchoolAndOpensItsLinks() throws Exception {
		login();
		final FindNewActivity home = open(FindNewActivity.class, new Intent());
		waitFor(() -> "启航外语培训学校".equals(text(home, R.id.title)));
		ListView lv = (ListView) home.findViewById(R.id.listView);
		// Kept so the count can be compared with the cached page once the server is stopped.
		int n = rows(home); // its categories, then its courses
		// Loading the home page stores the category list under sortList through PhoneDAO.
		assertTrue(PhoneDAO.getParamValue(home, "sortList").contains("新概念英语第一册"));
		// Position 1 is the first category row, after the advert gallery at position 0.
		assertEquals("日语", text(lv.getAdapter().getView(1, null, lv), R.id.title));
		tapRow(lv, 1);
		Activity column = follow(home);
		assertTrue(column instanceof FindNewColumnActivity);
		waitFor(() -> "日语".equals(text(column, R.id.caption)) && rows(column) > 0);
		tapRow((ListView) column.findViewById(R.id.listView), 1);
		// A course row starts the buy screen with no request in between.
		assertEquals(BuyCourseContentActivity.class.getName(), shadowOf(column).getNextStartedActivity().getComponent().getClassName());

		AdapterView<?> advs = (AdapterView<?>) lv.getAdapter().getView(0, null, lv).findViewById(R.id.gallery); // the advert 新概念英语开课
		advs.performItemClick(null, 0, 0);
		assertEquals("40001", shadowOf(home).getNextStartedActivity().getStringExtra("courseId"));
		click(home, R.id.search);
		// The search button starts its screen with index 1 as an extra.
		assertEquals(1, shadowOf(home).getNextStartedActivity().getIntExtra("index", -1));

		backend.stop(); // the next opening shows the cached page
		FindNewActivity again = open(FindNewActivity.class, new Intent());
		assertEquals(n, rows(again));
		// A fresh backend replaces the stopped one, so later tests have a server again.
		backend = server.Backend.start(0);
	}

	/** Hands the finished screen's result back to the screen that started it. */
	static void back(Activity from, Activity to) {
		// from's own starting intent is passed as the request, together with the result code and
		// data the finished screen set, so the caller's result handling runs.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	static void itemClick(ListView lv, int position) {
		// Unlike tapRow, this goes through the ListView's item listener, with position and id both
		// equal to the adapter position.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	@Test
	public void categoriesGoDownLevelByLevelToACourse() throws Exception {
		login();
		open(FindNewActivity.class, new Intent()); // tab 0 opens first
		final Activity types = open(CourseTypeActivity.class, new Intent());
		waitFor(() -> rows(types) == 3);
		itemClick((ListView) types.findViewById(R.id.listView), 1); // 艺术
		final Activity more = follow(types);
		waitFor(() -> rows(more) == 2);
		ListView lv = (ListView) more.findViewById(R.id.listView);
		tapRow(lv, 1); // 音乐
		waitFor(() -> rows(more) == 1);
		// Each tap goes one level down inside the same screen, and the label joins the path with
		// spaces. Cancel goes back up one level.
		assertEquals("艺术 音乐", text(more, R.id.lable));
		click(more, R.id.cancel);
		assertEquals(2, rows(more));
		assertEquals("艺术", text(more, R.id.lable));
		tapRow(lv, 0); // 美术
		waitFor(() -> rows(more) == 1 && "素描".equals(text(lv.getAdapter().getView(0, null, lv), R.id.name)));
		tapRow(lv, 0); // 素描
		waitFor(() -> "静物".equals(text(lv.getAdapter().getView(0, null, lv), R.id.name)));
		click(more, R.id.cancel); // back to 美术's level, not 音乐's
		assertEquals("艺术 美术", text(more, R.id.lable));
		assertEquals("素描", text(lv.getAdapter().getView(0, null, lv), R.id.name));
		click(more, R.id.cancel);
		tapRow(lv, 1); // 音乐
		waitFor(() -> rows(more) == 1);
		tapRow(lv, 0); // 钢琴
		// The last level has no sub-level, so tapping it leaves the drill-down and starts the
		// course list, titled with the full path.
		final Activity courses = follow(more);
		assertEquals("艺术 音乐 钢琴", text(courses, R.id.title));
		waitFor(() -> rows(courses) == 1);
		itemClick((ListView) courses.findViewById(R.id.listView), 1);
		Intent course = shadowOf(courses).getNextStartedActivity();
		assertEquals("40003", course.getStringExtra("courseId"));
	}

	@Test
	public void schoolsAreChosenQuitAndBoundAndTheHomeReloads() throws Exception {
		login();
		final FindNewActivity home = open(FindNewActivity.class, new Intent());
		waitFor(() -> "启航外语培训学校".equals(text(home, R.id.title)));
		click(home, R.id.school);
		final Activity select = follow(home);
		waitFor(() -> rows(select) == 2);
		itemClick((ListView) select.findViewById(R.id.listView), 0); // 云课堂
		// Choosing a school finishes the select screen with a result, and back hands it to home so
		// the home page reloads with that school.
		assertTrue(select.isFinishing());
		back(select, home);
		waitFor(() -> "云课堂".equals(text(home, R.id.title)));

		final Activity select2 = open(SchoolSelectActivity.class, new Intent());
		waitFor(() -> rows(select2) == 2);
		ListView lv = (ListView) select2.findViewById(R.id.listView);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1); // 启航 → 退出学校 → 确定
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.setting_openup_item)).getChildAt(0).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(select2) == 1);
		assertEquals("已退出该学校", toast());
		// No userSchools row of user 30001 is left after quitting.
		assertTrue(backend.table("userSchools").stream().noneMatch(m -> "30001".equals(m.get("userId"))));

		click(select2, R.id.ok);
		final Activity bind = follow(select2);
		type(bind, R.id.code, "NOSUCH");
		click(bind, R.id.submit);
		// An unknown code may show either a toast or an alert dialog, and the wait accepts either
		// one.
		waitFor(() -> "学校代码不存在".equals(toast()) || ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		type(bind, R.id.code, "QH0002");
		click(bind, R.id.submit);
		waitFor(() -> bind.isFinishing());
		back(bind, select2);
		// Binding a known code finishes the bind screen, and its result makes the select list
		// reload with two schools.
		waitFor(() -> rows(select2) == 2);
	}

	@Test
	public void schoolPageCallsShowsTheMapCoursesAndSubscribes() throws Exception {
		// The school page is reached through a search in 深圳 and its nearby-school list.
		Activity search = SearchTest.searchInShenzhen();
		click(search, R.id.find);
		Activity schools = started(search);
		tapRow((ListView) schools.findViewById(R.id.listView), 1);
		final Activity agency = started(schools);
		assertTrue(agency.toString(), agency instanceof AgencyActivity);
		assertEquals("启航外语培训学校", text(agency, R.id.title));

		click(agency, R.id.menu_3);
		ViewGroup numbers = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.setting_openup_item);
		// The call menu has one entry per phone number. Choosing one fires ACTION_DIAL, which
		// opens the dialer without calling.
		assertEquals(2, numbers.getChildCount());
		numbers.getChildAt(1).performClick();
		Intent dial = shadowOf(agency).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000001", dial.getDataString());

		click(agency, R.id.menu_4);
		final Activity map = follow(agency);
		final View mapView = map.findViewById(R.id.bmapView);
		// The map's center field is read by reflection and stays null until the school's position
		// arrives. Its latitude in E6 units is 22.54 × 1e6 = 22540000.
		Field center = mapView.getClass().getDeclaredField("center");
		center.setAccessible(true);
		waitFor(() -> center.get(mapView) != null);
		assertEquals(22540000, ((com.baidu.mapapi.GeoPoint) center.get(mapView)).getLatitudeE6());

		click(agency, R.id.menu_2);
		final Activity micro = follow(agency);
		waitFor(() -> rows(micro) > 0);
		itemClick((ListView) micro.findViewById(R.id.listView), 1);
		assertEquals(MicroCourseActivity.class.getName(), shadowOf(micro).getNextStartedActivity().getComponent().getClassName());

		click(agency, R.id.btn_course);
		final Activity sub = started(agency);
		waitFor(() -> rows(sub) == 2);
		ListView lv = (ListView) sub.findViewById(R.id.listView);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.menu_1).performClick();
		// The per-row button adds one subscription, and submit adds a second.
		waitFor(() -> backend.table("subscriptions").size() == 1);
		click(sub, R.id.submit);
		waitFor(() -> backend.table("subscriptions").size() == 2);
	}

	@Test
	public void callingASchoolThatGaveNoPhoneNumberDialsNothing() throws Exception {
		// Every school's phone is blanked before the search, so the school page loads with no
		// number.
		for (java.util.Map<String, Object> school : backend.table("schools"))
			school.put("phone", "");
		Activity search = SearchTest.searchInShenzhen();
		click(search, R.id.find);
		Activity schools = started(search);
		tapRow((ListView) schools.findViewById(R.id.listView), 1);
		Activity agency = started(schools);
		click(agency, R.id.menu_3);
		// With no number, the call button starts nothing and no intent is queued.
		assertEquals(null, shadowOf(agency).getNextStartedActivity());
	}

	@Test
	public void teachersAndNewSharesAreListed() throws Exception {
		login();
		Activity home = open(FindNewActivity.class, new Intent());
		// paserUrl routes the teacherSearch link from the home screen, opening the teacher list
		// for 英语.
		PXUtils.paserUrl(home, "teacherSearch://英语", R.id.listview);
		final Activity teachers = follow(home);
		waitFor(() -> rows(teachers) == 1);
		itemClick((ListView) teachers.findViewById(R.id.listView), 1);
		assertEquals("20001", started(teachers).getIntent().getStringExtra("uid"));
		final ViewGroup types = (ViewGroup) teachers.findViewById(R.id.menu);
		// The subject bar fills in from the server. Clicking its second subject reloads the list
		// with that subject's one teacher.
		waitFor(() -> types.getChildCount() == 2); // 英语, 钢琴
		types.getChildAt(1).performClick();
		waitFor(() -> rows(teachers) == 1 && "钢琴".equals(text(teachers, R.id.title)));
		itemClick((ListView) teachers.findViewById(R.id.listView), 1);
		assertEquals("20002", started(teachers).getIntent().getStringExtra("uid"));
		final Activity shares = open(NewShareActivity.class, new Intent());
		waitFor(() -> rows(shares) > 0);
	}
}
