/*
 * Robolectric tests of signing in, driven from the welcome screen. The login helper opens
 * WelcomeActivity and expects it to lead to LoginActivity. It then types the credentials, taps
 * login and waits for either outcome. Each test then checks what that outcome left behind: the
 * user stored through UserDao, the static BaipeiContext.loginState and the static
 * MainActivity.tabHost. The third test needs the user stored by a real sign-in, so it signs in
 * before it resets the login state.
 */
package com.xm.px;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.xm.px.activity.ChatGroupActivity;
import com.xm.px.activity.CourseTypeActivity;
import com.xm.px.activity.FindNewActivity;
import com.xm.px.activity.HomeActivity;
import com.xm.px.activity.LoginActivity;
import com.xm.px.activity.MainActivity;
import com.xm.px.activity.MyActivity;
import com.xm.px.activity.WelcomeActivity;
import com.xm.px.util.BaipeiContext;
import com.xm.px.util.UserDao;

import org.junit.Test;

public class StartTest extends AppTest {

	private Activity login(String name, String password) throws Exception {
		final Activity login = follow(open(WelcomeActivity.class, new Intent()));
		assertTrue(login instanceof LoginActivity);
		type(login, R.id.name, name);
		type(login, R.id.password, password);
		click(login, R.id.login);
		// && binds tighter than ||, so this waits for one of two things. Either the state has left
		// LOGIN_ING and the login screen is finishing, which is success, or any toast has
		// appeared, which is how a refused password shows. The screen is returned in both cases so
		// that callers can inspect it.
		waitFor(() -> BaipeiContext.loginState != BaipeiContext.LOGIN_ING && login.isFinishing() || toast() != null);
		return login;
	}

	@Test
	public void loginShowsTheFiveTabsEachOfWhichOpens() throws Exception {
		Activity login = login("xiaoming", "123456");
		// The stored current user must carry the id expected for this account; TopicTest expects
		// the same 30001 as the owner of a reprint.
		assertEquals("30001", UserDao.getCurrentUser(login).get("user_id"));
		follow(login);
		Class<?>[] screens = {FindNewActivity.class, CourseTypeActivity.class, MyActivity.class, HomeActivity.class, ChatGroupActivity.class};
		for (int i = 0; i < screens.length; i++) {
			// Tabs are tagged by their index as a string, "0" to "4". Each tag's intent must name
			// the class at the same index, so tag "2" must open MyActivity.
			Intent content = shadowOf(shadowOf(MainActivity.tabHost).getSpecByTag("" + i)).getContentAsIntent();
			assertEquals(screens[i].getName(), content.getComponent().getClassName());
			// The tab is opened with the tab's own intent, so whatever that intent carries reaches
			// the screen.
			Activity tab = open(screens[i].asSubclass(Activity.class), content);
			// The tab must have a content view and must not be finishing.
			assertTrue(tab.getWindow().getDecorView().findViewById(android.R.id.content) != null && !tab.isFinishing());
		}
	}

	@Test
	public void wrongPasswordStaysOnTheLoginScreen() throws Exception {
		Activity login = login("xiaoming", "wrong");
		assertEquals("用户名密码错误", toast());
		// No screen was started from the login screen, and no user was stored.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(UserDao.getCurrentUser(login));
	}

	@Test
	public void storedUserLogsInByItself() throws Exception {
		login("xiaoming", "123456");
		// Clearing the static state makes the next welcome screen act as after a restart. With a
		// stored user it must skip the login screen and go to MainActivity, then finish signing in
		// while that screen is shown.
		BaipeiContext.loginState = BaipeiContext.LOGIN_OUT;
		Activity main = follow(open(WelcomeActivity.class, new Intent()));
		assertTrue(main instanceof MainActivity);
		waitFor(() -> BaipeiContext.loginState == BaipeiContext.LOGIN_IN);
		// Tag "4", the fifth tab, must exist once the automatic sign-in has reached LOGIN_IN.
		assertNotNull(shadowOf(MainActivity.tabHost).getSpecByTag("4"));
	}
}
