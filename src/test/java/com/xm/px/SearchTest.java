/*
 * Tests the find and search screens against the in-process backend. It checks the link schemes
 * PXUtils.paserUrl routes, the find grid, the home page's cache when the server fails, searches
 * for schools, topics, users, courses and home codes, city and area choice, and the QR scanner. It
 * reuses SchoolTest's static helpers for login, rows, clicks and results. It adds a GPS fix set on
 * the shadow LocationManager, a long press made from touch events on the main looper, and direct
 * access to the scanner's camera through its shadow. locate must run before the find page opens
 * for the fix to matter, as searchInShenzhen shows.
 */
package com.xm.px;

import static com.xm.px.SchoolTest.back;
import static com.xm.px.SchoolTest.itemClick;
import static com.xm.px.SchoolTest.login;
import static com.xm.px.SchoolTest.rows;
import static com.xm.px.SchoolTest.started;
import static com.xm.px.SchoolTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.xm.px.activity.*;
import com.xm.px.ui.PopMenuView;
import com.xm.px.util.PXUtils;
import com.xm.px.widget.PullToRefreshListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

public class SearchTest extends AppTest {

	/** The phone's position, as the system's location service gives it. */
	static void locate(double longitude, double latitude) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(longitude);
		here.setLatitude(latitude);
		here.setTime(1);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider's last known location is set, and a screen that asks it gets this
		// fix.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** Logs in from the launcher, then 资源分类 (tab 1) → 搜索: the find page. */
	static Activity findPage() throws Exception {
		login();
		Activity types = open(CourseTypeActivity.class, new Intent());
		// The find page is reached through the category screen's search button.
		click(types, R.id.search);
		return follow(types);
	}

	/** Picks the city at a row of the city list that screen a opens with its button id. */
	static void pickCity(Activity a, int id, int city) throws Exception {
		click(a, id);
		final Activity cities = follow(a);
		waitFor(() -> rows(cities) > 0);
		itemClick((ListView) cities.findViewById(R.id.listView), city);
		// The city row goes through the item listener, and its result is handed back so screen a
		// shows the chosen city.
		back(cities, a);
	}

	/** With the phone in 深圳 南山区: the find page's city set to 深圳市, then its search page. */
	static Activity searchInShenzhen() throws Exception {
		locate(113.95, 22.54);
		Activity find = findPage();
		pickCity(find, R.id.city, 4); // 深圳市
		click(find, R.id.search);
		return follow(find);
	}

	@Test
	public void everyLinkSchemeOpensItsScreen() throws Exception {
		login();
		Activity home = open(FindNewActivity.class, new Intent());
		// Link and expected screen class alternate, so the loop steps by 2 and reads the class
		// right after each link.
		Object[] links = {"space://10002", HomeOtherActivity.class, "teacher://20001", HomeOtherActivity.class,
				"topic://18578736504608864", TopicActivity.class,
				"course://50001", MicroCourseActivity.class,
				"http://203.0.113.10:8080/pxs/about.htm", WebViewActivity.class,
				"channel://1", FindNewColumnActivity.class,
				"class://40001", BuyCourseContentActivity.class,
				"teacherSearch://英语", TeacherListActivity.class,
				"courseSearch://英语", CourseListActivity.class};
		for (int i = 0; i < links.length; i += 2) {
			PXUtils.paserUrl(home, (String) links[i], R.id.listview);
			// started both waits for the start and consumes it, so each link begins with an empty
			// queue.
			assertTrue((String) links[i], ((Class<?>) links[i + 1]).isInstance(started(home)));
		}
	}

	@Test
	public void findGridAndTwoPerRowHomeDoTheirJobs() throws Exception {
		RuntimeEnvironment.setQualifiers("+h900dp"); // a phone with room for several categories
		final Activity out = open(FindActivity.class, new Intent());
		click(out, R.id.login);
		// While logged out, FindActivity's login and register buttons open their screens.
		assertTrue(follow(out) instanceof LoginActivity);
		click(out, R.id.regiest);
		assertTrue(follow(out) instanceof RegiestActivity);
		final Activity find = findPage();
		final ViewGroup grid = (ViewGroup) find.findViewById(R.id.client);
		// the reply's categories, though the list cached from out's reply held only two
		waitFor(() -> grid.getChildCount() > 1 && "日语".equals(text(grid.getChildAt(1), R.id.caption))
				&& "英语".equals(text(grid.getChildAt(1), R.id.caption1)));
		// Grid child 0 holds two fixed entries. Child 1 holds the first two categories, each
		// button with its own caption.
		grid.getChildAt(0).findViewById(R.id.menu_1).performClick();
		assertEquals("推荐微课", follow(find).getIntent().getStringExtra("title"));
		grid.getChildAt(0).findViewById(R.id.menu_2).performClick();
		assertTrue(follow(find) instanceof NewShareActivity);
		grid.getChildAt(1).findViewById(R.id.menu_1).performClick(); // the first category
		Activity result = started(find);
		assertTrue(rows(result) > 0);
		grid.getChildAt(1).findViewById(R.id.menu_2).performClick(); // then 英语: its pages are 英语's
		final Activity english = started(find);
		// All of 英语's results fit on page one.
		assertEquals(3, rows(english));
		PullToRefreshListView pages = (PullToRefreshListView) english.findViewById(R.id.listView);
		pages.onSlideUp();
		pages.onSlideDown();
		pages.onSlideDown(); // page 1 again
		// The sleep lets any late page replies land, and the count must still be 3.
		Thread.sleep(1000);
		waitFor(() -> rows(english) == 3);
		click(find, R.id.search);
		assertTrue(follow(find) instanceof SearchActivity);
		click(find, R.id.city);
		assertTrue(follow(find) instanceof CitySelectActivity);

		final Activity back = open(FindNewActivity_Back.class, new Intent());
		waitFor(() -> "启航外语培训学校".equals(text(back, R.id.title)) && rows(back) > 0);
		ListView lv = (ListView) back.findViewById(R.id.listView);
		lv.getAdapter().getView(1, null, lv).performClick();
		// The second home screen loads the same school. Tapping its row at position 1 opens a
		// column.
		assertTrue(follow(back) instanceof FindNewColumnActivity);
	}

	@Test
	public void homeKeepsItsSchoolAndRowsWhenTheServerFails() throws Exception {
		login();
		final FindNewActivity home = open(FindNewActivity.class, new Intent());
		click(home, R.id.school);
		final Activity select = follow(home);
		waitFor(() -> rows(select) == 2);
		itemClick((ListView) select.findViewById(R.id.listView), 0); // 云课堂, not the user's own school
		back(select, home);
		waitFor(() -> "云课堂".equals(text(home, R.id.title)));
		// The rows are copied so the table can be restored after it is cleared.
		List<Map<String, Object>> schools = new ArrayList<>(backend.table("schools"));
		Class<?>[] screens = {FindNewActivity.class, FindNewActivity_Back.class};
		for (Class<?> screen : screens) {
			backend.table("schools").clear(); // with no school to show, the server answers failure
			final Activity failed = open(screen.asSubclass(Activity.class), new Intent());
			final int n = rows(failed); // the cached page
			assertTrue(n > 0);
			// The sleep lets the failure reply arrive. The count must still be the cached n, so a
			// failure does not clear the page.
			Thread.sleep(1000);
			waitFor(() -> rows(failed) == n);
			backend.table("schools").addAll(schools);
			final Activity again = open(screen.asSubclass(Activity.class), new Intent());
			waitFor(() -> !text(again, R.id.title).isEmpty());
			// With schools restored, the title is the school chosen earlier, not the user's own.
			assertEquals("云课堂", text(again, R.id.title));
		}
	}

	@Test
	public void searchFindsSchoolsTopicsUsersCoursesAndHomeCodes() throws Exception {
		final Activity search = searchInShenzhen();
		assertEquals("深圳市", text(search, R.id.city));
		type(search, R.id.home_code, "999999");
		click(search, R.id.search);
		// An unknown home code only toasts. 100002 opens the page whose uid extra is 10002.
		waitFor(() -> "该云课堂号不存在".equals(toast()));
		type(search, R.id.home_code, "100002");
		click(search, R.id.search);
		assertEquals("10002", started(search).getIntent().getStringExtra("uid"));

		click(search, R.id.find);
		Activity schools = started(search);
		assertEquals(1, rows(schools)); // the schools near the phone in 深圳市
		// Position 1 is the first school after a single header row.
		assertEquals("启航外语培训学校", text(((ListView) schools.findViewById(R.id.listView)).getAdapter().getView(1, null, null), R.id.title));

		// menu_2 switches to topic search and menu_4 to user search, and both share the key field
		// and search1.
		click(search, R.id.menu_2);
		type(search, R.id.key, "云课堂");
		click(search, R.id.search1);
		Activity topics = started(search);
		assertEquals(1, rows(topics));
		((ListView) topics.findViewById(R.id.listView)).getAdapter().getView(1, null, null).performClick();
		assertTrue(started(topics) instanceof TopicActivity);

		click(search, R.id.menu_4);
		type(search, R.id.key, "小红");
		click(search, R.id.search1);
		Activity users = started(search);
		((ListView) users.findViewById(R.id.listView)).getAdapter().getView(1, null, null).performClick();
		assertEquals("30002", started(users).getIntent().getStringExtra("uid"));

		// menu_1 switches to course search, which has its own field micro_key and button search2.
		click(search, R.id.menu_1);
		type(search, R.id.micro_key, "英语");
		click(search, R.id.search2);
		final Activity micro = started(search);
		assertEquals(3, rows(micro));
		PullToRefreshListView lv = (PullToRefreshListView) micro.findViewById(R.id.listView);
		lv.onSlideUp(); // page 2 of the same search: nothing more
		lv.onSlideDown();
		lv.onSlideDown(); // back to page 1
		Thread.sleep(1000);
		waitFor(() -> rows(micro) == 3);
		// Position 1's item click opens the course, while a long press on position 2 opens the
		// pop-up instead.
		itemClick(lv, 1);
		assertTrue(follow(micro) instanceof MicroCourseActivity);
		longPress(lv, 2);
		assertNull(shadowOf(micro).getNextStartedActivity()); // the pop-up, not the course
		Field pop = SearchResultActivity.class.getDeclaredField("longClickPopMenu");
		pop.setAccessible(true);
		((PopMenuView<?>) pop.get(micro)).client.getChildAt(0).performClick(); // 添加收藏
		assertEquals("课程收藏成功", toast());
		((PopMenuView<?>) pop.get(micro)).client.getChildAt(0).performClick();
		assertEquals("该课程已经收藏", toast());

		backend.stop(); // no network: the next page fails and the list stops loading
		lv.onSlideUp();
		// With no server, the next page fails and the more indicator is hidden.
		waitFor(() -> micro.findViewById(R.id.more).getVisibility() == View.GONE);
		backend = server.Backend.start(0);
	}

	/** Holds a finger on the list's row (header rows counted) for a long press, then lifts it. */
	static void longPress(ListView lv, int position) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		lv.getViewRootImpl().windowFocusChanged(true); // the screen the finger is on
		looper.idleFor(Duration.ofMillis(100)); // laid out
		// getChildAt counts only laid-out children, so the adapter position is shifted by the
		// first visible one.
		View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
		// The touch lands at the row's centre, in the list's own coordinates.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling for twice the long-press timeout lets the check posted on ACTION_DOWN fire before
		// the finger lifts.
		looper.idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		lv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// Runs whatever ACTION_UP posted. After a long press has fired, that must not turn into a
		// click on the row.
		looper.idle();
	}

	@Test
	public void citiesAndAreasAreChosen() throws Exception {
		locate(121.45, 31.2);
		Activity find = findPage();
		click(find, R.id.search);
		final Activity search = follow(find);
		// The phone is placed in 上海, yet the search page opens on 重庆市, so the city is picked by
		// hand next.
		assertEquals("重庆市", text(search, R.id.city));
		pickCity(search, R.id.city, 1); // 上海市
		assertEquals("上海市", text(search, R.id.city));
		assertEquals(0, rows(searchInArea(search, 1))); // 浦东新区: 上海's one school is in 徐汇区
		assertEquals(1, rows(searchInArea(search, 0)));
		assertEquals("徐汇区", text(search, R.id.address));

		click(search, R.id.address); // the area screen changes the city to 北京市, then 海淀区
		final Activity pick = started(search);
		final ListView left = (ListView) pick.findViewById(R.id.listView);
		pickCity(pick, R.id.btn_icon, 5); // 天津市, whose areas are not in yet
		assertEquals(0, left.getCount()); // 上海's areas are gone at once
		final Object shanghai = left.getAdapter();
		// Waits for 天津's adapter to replace 上海's. Since 天津 has no areas, the list stays empty.
		waitFor(() -> left.getAdapter() != shanghai);
		assertEquals(0, left.getCount());
		pickCity(pick, R.id.btn_icon, 0);
		assertEquals("北京", text(pick, R.id.city));
		waitFor(() -> left.getAdapter().getCount() == 2); // 朝阳区, 海淀区
		// Choosing a district on the left fills the right list with its areas. Area 0 is clicked,
		// and the result goes back to search.
		itemClick(left, 1);
		ListView right = (ListView) pick.findViewById(R.id.listView1);
		right.getAdapter().getView(0, null, right).performClick();
		back(pick, search);
		assertEquals("海淀区", text(search, R.id.address));
		click(search, R.id.find);
		Activity schools = started(search);
		assertEquals(1, rows(schools)); // 云课堂 in 北京市海淀区
		assertEquals("云课堂", text(((ListView) schools.findViewById(R.id.listView)).getAdapter().getView(1, null, null), R.id.title));

		pickCity(search, R.id.city, 5); // 天津市: no area to choose yet
		click(search, R.id.address);
		// For a city with no areas, the area screen opens with an empty list.
		assertEquals(0, rows(started(search)));
	}

	/** Chooses the district's first area in AddressSelectActivity, then searches nearby schools. */
	static Activity searchInArea(Activity search, int district) throws Exception {
		click(search, R.id.address);
		Activity pick = started(search);
		// district is an adapter position in the left list, and area 0 on the right is clicked by
		// inflating its row.
		itemClick((ListView) pick.findViewById(R.id.listView), district);
		ListView right = (ListView) pick.findViewById(R.id.listView1);
		right.getAdapter().getView(0, null, right).performClick();
		back(pick, search);
		click(search, R.id.find);
		return started(search);
	}

	/** The scan screen's preview surface is ready; the camera it shows. */
	static Camera preview(Activity scan) throws Exception {
		// The preview SurfaceView is cameraPreview's first child. Calling surfaceChanged at 320 by
		// 240 on every callback of its fake holder makes the screen treat the surface as ready,
		// after which mCamera is read.
		SurfaceHolder holder = ((ShadowSurfaceView) shadowOf((android.view.SurfaceView) ((ViewGroup) scan.findViewById(R.id.cameraPreview)).getChildAt(0))).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : ((org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())
			c.surfaceChanged(holder, 0, 320, 240);
		Field f = Scan2DCodeActivity.class.getDeclaredField("mCamera");
		f.setAccessible(true);
		// mCamera is private and read by reflection. After a restart it can be a different camera,
		// which is why preview is called again.
		return (Camera) f.get(scan);
	}

	@Test
	public void scanReturnsTheCodeAndKeepsScanningWithoutOne() throws Exception {
		login();
		Activity home = open(FindNewActivity.class, new Intent());
		click(home, R.id.school); // 学校 → 绑定学校 → 扫描班级二维码
		Activity select = follow(home);
		click(select, R.id.ok);
		Activity bind = follow(select);
		click(bind, R.id.btn_camera);
		// Built with an ActivityController instead of open, so the same instance can be paused,
		// stopped, restarted and resumed later.
		ActivityController<Scan2DCodeActivity> screen = Robolectric.buildActivity(Scan2DCodeActivity.class, shadowOf(bind).getNextStartedActivity()).setup();
		Activity scan = screen.get();
		Camera camera = preview(scan);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A YUV 4:2:0 frame: width × height luma bytes plus half that again for chroma, so 320 ×
		// 240 gives 115200. Filled with 255, it is blank white with no code, so the screen has to
		// keep scanning.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 255);
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(!scan.isFinishing());
		int[] crop = new int[4]; // the frame area the screen's centre frame covers
		String[] names = {"dstLeft", "dstTop", "dstWidth", "dstHeight"};
		for (int i = 0; i < 4; i++) {
			Field c = Scan2DCodeActivity.class.getDeclaredField(names[i]);
			c.setAccessible(true);
			// These crop fields are static, hence get(null). They hold the part of the frame the
			// scanner decodes.
			crop[i] = (Integer) c.get(null);
		}
		// The code is drawn square, sized to the crop's smaller side, so it fits inside the crop.
		int side = Math.min(crop[2], crop[3]);
		BitMatrix qr = new QRCodeWriter().encode("QH0002", BarcodeFormat.QR_CODE, side, side);
		screen.pause().stop().restart().resume(); // the user leaves the screen and comes back
		camera = preview(scan);
		// After the lifecycle round trip, the new camera must be previewing and not released.
		assertTrue(shadowOf(camera).isPreviewing() && !shadowOf(camera).isReleased());
		for (int y = 0; y < side; y++)
			for (int x = 0; x < side; x++)
				frame[(y + crop[1]) * size.width + x + crop[0]] = qr.get(x, y) ? 0 : (byte) 255;
		shadowOf(camera).invokePreviewCallback(frame);
		// A decodable frame finishes the scanner with the code as its result, and back passes that
		// code to the bind screen's field.
		assertTrue(scan.isFinishing());
		back(scan, bind);
		assertEquals("QH0002", text(bind, R.id.code));
	}
}
