/*
 * Collects storage folder paths without duplicates, checking that each one exists as a directory.
 */
package cn.syrerix.android.sdk.util;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class Utils {

    /** Mounted storage folders of the device: the primary one, then those SECONDARY_STORAGE names. */
    public static ArrayList<String> getStorageDirectories() {
        ArrayList<String> dirs = new ArrayList<String>();
        File primary = Environment.getExternalStorageDirectory();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && primary.isDirectory()) {
            dirs.add(primary.getPath());
        }
        // Split on File.pathSeparator. Example: "/a:/b" is checked as /a and /b, and each is kept
        // only if it is a directory not already listed.
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            for (String path : secondary.split(File.pathSeparator)) {
                if (new File(path).isDirectory() && !dirs.contains(path)) {
                    dirs.add(path);
                }
            }
        }
        // Empty when no primary storage is mounted and no listed path exists.
        return dirs;
    }
}
