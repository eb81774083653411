/*
 * Holds the app's single SQLite database, "px.db" at version 1, behind a lazily made
 * SQLiteOpenHelper shared by every static method. The first open creates all tables at once,
 * including those used by UserDao, SysNotifyDao, SubsrcibeDao and others, and fills the areas
 * table from an asset file. The params table works as a simple name/value store where the newest
 * row for a name wins, and the areas table is a parent/child tree whose top level has parent_id
 * "0".
 */
package com.xm.px.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * 手机本地数据库：参数表、地区表；UserDao 等也用这里的同一个库
 */
public class PhoneDAO {

    /**
     * Kept across calls so every caller shares one helper and one open database; access goes
     * through the synchronized getDB.
     */
    private static DBHelper helper;

    private static class DBHelper extends SQLiteOpenHelper {
        final Context context;

        DBHelper(Context context) {
            super(context, "px.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS params (name TEXT, value TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS areas (id TEXT, parent_id TEXT, name TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS user (user_id TEXT, user_nickname TEXT, user_psd TEXT, user_icon TEXT,"
                    + " user_phone TEXT, user_mail TEXT, user_qq TEXT, user_sina TEXT, first_bind_type TEXT, isBind_create TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS city (city_name TEXT, city_code TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS notify (type TEXT, chatTime INTEGER, sysMsgTime INTEGER,"
                    + " replyTime INTEGER, hTime INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS collection (microId TEXT, courseId TEXT, microCover TEXT, microType TEXT,"
                    + " microTitle TEXT, microPrice TEXT, coursePrice TEXT, microLable TEXT, microLecture TEXT, topicId TEXT,"
                    + " topicContent TEXT, nickname TEXT, userId TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS subscribe (typeId TEXT, time TEXT)");
            // The area rows are inserted inside the transaction that SQLiteOpenHelper wraps around
            // onCreate.
            loadAreas(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /** 地区数据来自 assets/areas.txt，每行 id,parentId,name */
        private void loadAreas(SQLiteDatabase db) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        context.getAssets().open("areas.txt"), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] s = line.split(",");
                    // Comment lines and lines with fewer than three fields are skipped; fields
                    // after the third are ignored, so a name containing a comma is cut at it.
                    if (line.startsWith("#") || s.length < 3)
                        continue;
                    db.execSQL("INSERT INTO areas (id, parent_id, name) VALUES (?, ?, ?)",
                            new Object[]{s[0].trim(), s[1].trim(), s[2].trim()});
                }
                reader.close();
            } catch (IOException e) {
                // A read error leaves only the rows inserted so far, and since onCreate does not
                // run again they are not reloaded.
                e.printStackTrace();
            }
        }
    }

    /** 应用共用的数据库连接 */
    static synchronized SQLiteDatabase getDB(Context context) {
        Context app = context.getApplicationContext();
        // Reference comparison with the application context, which is one object per process, so
        // normally the helper is built once.
        if (helper == null || helper.context != app) {
            helper = new DBHelper(app);
        }
        return helper.getWritableDatabase();
    }

    /** 由调用者关闭 */
    public static SQLiteDatabase getWriteDB(Context context) {
        return getDB(context);
    }

    public static String getParamValue(Context context, String name) {
        // insertParam never replaces rows, so the highest rowid is the latest value; null comes
        // back when the name has none.
        return queryString(getDB(context), "SELECT value FROM params WHERE name = ? ORDER BY rowid DESC LIMIT 1", name);
    }

    public static void insertParam(Context context, String name, String value) {
        insertParam(getDB(context), name, value);
    }

    public static void insertParam(SQLiteDatabase db, String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        db.insert("params", null, values);
    }

    public static void delParam(Context context, String name) {
        delParam(getDB(context), name);
    }

    public static void delParam(SQLiteDatabase db, String name) {
        // Removes every row with the name, which callers use before insertParam to keep one row
        // per name.
        db.delete("params", "name = ?", new String[]{name});
    }

    /**
     * 下级地区，parentId 为 null 时取省份
     *
     * @return 每行 {名称, id, 是否还有下级 "true"/"false"}
     */
    public static ArrayList<String[]> getAreas(Context context, String parentId) {
        ArrayList<String[]> list = new ArrayList<String[]>();
        Cursor c = getDB(context).rawQuery("SELECT a.name, a.id, EXISTS (SELECT 1 FROM areas b WHERE b.parent_id = a.id)"
                + " FROM areas a WHERE a.parent_id = ? ORDER BY a.rowid", new String[]{parentId == null ? "0" : parentId});
        while (c.moveToNext()) {
            list.add(new String[]{c.getString(0), c.getString(1), c.getInt(2) > 0 ? "true" : "false"});
        }
        c.close();
        return list;
    }

    /** 地区名，有上级时为 "省-市" */
    public static String findAreaNameById(Context context, String id) {
        SQLiteDatabase db = getDB(context);
        String name = queryString(db, "SELECT name FROM areas WHERE id = ?", id);
        // Only the direct parent is joined, so a three-level id gives "parent-name" without the
        // top level, and a top-level id gives just its own name.
        String parent = queryString(db, "SELECT p.name FROM areas a, areas p WHERE a.id = ? AND p.id = a.parent_id", id);
        return parent == null ? name : parent + "-" + name;
    }

    /**
     * Returns the first column of the first row, or null when there is no row or the value is
     * NULL.
     */
    static String queryString(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }
}
