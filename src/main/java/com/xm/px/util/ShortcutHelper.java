/*
 * Adds launcher shortcuts that open WelcomeActivity with a school id and official flag, and
 * records each one under "shortcut_" plus its name in PhoneDAO's params table so hasShortcut can
 * answer later.
 */
package com.xm.px.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.xm.px.R;
import com.xm.px.activity.WelcomeActivity;

/** Home-screen shortcuts that open the app on a school. */
public class ShortcutHelper {

    /** Whether addShortcut has already made a shortcut with this name (kept as a PhoneDAO param). */
    public static boolean hasShortcut(Activity context, String name) {
        // Checks the latest param row for the name; only the exact value "1" counts.
        return "1".equals(PhoneDAO.getParamValue(context, "shortcut_" + name));
    }

    /** Asks the launcher for a shortcut; icon null means the app icon. */
    public static void addShortcut(Activity context, Bitmap icon, String name, String schoolId, String isOfficial) {
        Intent launch = new Intent(context, WelcomeActivity.class);
        // ACTION_MAIN on the launch intent makes the launcher start WelcomeActivity the same way
        // it starts an app.
        launch.setAction(Intent.ACTION_MAIN);
        launch.putExtra("schoolId", schoolId);
        launch.putExtra("isOfficial", isOfficial);

        Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        add.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        // duplicate false asks the launcher not to add a second shortcut with the same name.
        add.putExtra("duplicate", false);
        add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        if (icon != null) {
            add.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        } else {
            add.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(context, R.drawable.appicon));
        }
        context.sendBroadcast(add);
        // Deleting first keeps a single row for the name before writing "1"; the mark is written
        // once the broadcast is sent.
        PhoneDAO.delParam(context, "shortcut_" + name);
        PhoneDAO.insertParam(context, "shortcut_" + name, "1");
    }
}
