/*
 * Runs the app from its launcher against the seeded backend. It logs in with the px.user and
 * px.password system properties, or the seeded defaults when they are not set, then prints the
 * visible text of each screen and saves a numbered picture of it. After the tabs, it sets the
 * login state to logged out and opens the welcome screen again, so a second start with the stored
 * user is shown too. show lays out the decor view at 480 by 800, draws it into a bitmap, and
 * writes a PNG under target/screens; collect gathers the text of visible TextViews depth-first.
 */
package com.xm.px;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xm.px.activity.MainActivity;
import com.xm.px.activity.WelcomeActivity;
import com.xm.px.util.BaipeiContext;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, run by the README's start command: the backend stand-in with its seed data, then
 * the app from its launcher. Prints what each screen shows and saves a picture of it under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		Activity login = follow(show(open(WelcomeActivity.class, new Intent())));
		show(login);
		type(login, R.id.name, System.getProperty("px.user", "xiaoming"));
		type(login, R.id.password, System.getProperty("px.password", "123456"));
		click(login, R.id.login);
		// Either outcome ends the wait: the login screen finishes, or a toast shows the refusal.
		waitFor(() -> login.isFinishing() || toast() != null);
		if (!login.isFinishing()) {
			System.out.println("login refused: " + toast());
			return;
		}
		showTabs(follow(login));
		System.out.println("== next start, with the stored user");
		// The flag is reset so the welcome screen takes the stored-user path; the test then waits
		// for the flag to turn back to logged in.
		BaipeiContext.loginState = BaipeiContext.LOGIN_OUT;
		Activity main = follow(show(open(WelcomeActivity.class, new Intent())));
		waitFor(() -> BaipeiContext.loginState == BaipeiContext.LOGIN_IN);
		showTabs(main);
	}

	private void showTabs(Activity main) throws Exception {
		show(main);
		for (int i = 0; i < 5; i++) {
			// Tab specs are tagged "0" to "4". Each tab's activity is opened on its own from the
			// content intent of its spec.
			Intent content = shadowOf(shadowOf(MainActivity.tabHost).getSpecByTag("" + i)).getContentAsIntent();
			Activity tab = open(Class.forName(content.getComponent().getClassName()).asSubclass(Activity.class), content);
			// The sleep gives request threads time to answer, and waitFor with an always-true
			// condition then runs the main looper once to apply the answers.
			Thread.sleep(500);
			waitFor(() -> true);
			show(tab);
			// Only the second tab also has its search button clicked, and the page it opens is
			// shown.
			if (i == 1) { // 资源分类's 搜索 opens the find page
				click(tab, R.id.search);
				show(follow(tab));
			}
		}
	}

	/**
	 * The counter numbers the pictures across all calls in the run, so names never collide and
	 * sort in the order the screens were shown.
	 */
	private static int shots = 0;

	private static Activity show(Activity a) throws Exception {
		View root = a.getWindow().getDecorView();
		StringBuilder text = new StringBuilder();
		collect(root, text);
		System.out.println("[" + a.getClass().getSimpleName() + "]" + text);
		// EXACTLY specs force the view tree to 480 by 800 whatever its content asks for.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + (++shots) + "-" + a.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return a;
	}

	private static void collect(View v, StringBuilder text) {
		// A view that is not visible is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			text.append(" | ").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), text);
			}
		}
	}
}
