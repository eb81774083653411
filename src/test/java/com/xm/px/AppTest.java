/*
 * Base class for the app's Robolectric tests. Before each test it starts a fresh Backend on a free
 * loopback port, points PXUtils.rootService at that port, and calls PXUtils.clear; after the test
 * it stops the backend. The static helpers open activities, follow the starts they make, type into
 * and click views, and read the latest toast. waitFor ties these together, because the app's
 * requests finish on other threads and post their results to the main looper.
 */
package com.xm.px;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.xm.px.activity.LoginActivity;
import com.xm.px.activity.WelcomeActivity;
import com.xm.px.util.PXUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import server.Backend;

/** Base of the app's tests: the backend stand-in on a free loopback port, and the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Backend backend;

	@Before
	public void startBackend() {
		// Port 0 lets the system choose a free port, which port() then reports.
		backend = Backend.start(0);
		PXUtils.rootService = "http://127.0.0.1:" + backend.port();
		PXUtils.clear();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Runs the main looper until the condition holds; requests run on real threads. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 10 seconds. The condition is checked after each idle and before the
		// deadline test, so a condition met exactly at the deadline still passes.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs the tasks that request threads have posted to the main looper, so their effects
			// are visible to the condition.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent);
		// setup takes the activity through create, start, resume and becoming visible, so its
		// views can be found and clicked at once.
		return c.setup().get();
	}

	/** The activity the given one started last, as the system would open it. */
	protected static Activity follow(Activity from) {
		// The start is removed from the queue, so each started screen can be followed only once.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError("nothing was started from " + from);
		}
		try {
			// The intent must name a component; an implicit intent would fail here with a
			// NullPointerException.
			return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Logs in from the launcher through the login screen; returns that screen, finished. */
	protected static Activity loginFromLauncher(String name, String password) throws Exception {
		final Activity login = follow(open(WelcomeActivity.class, new Intent()));
		assertTrue(login instanceof LoginActivity);
		type(login, R.id.name, name);
		type(login, R.id.password, password);
		click(login, R.id.login);
		// A refused login never finishes the screen, so this fails with waitFor's timeout.
		waitFor(() -> login.isFinishing());
		return login;
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
